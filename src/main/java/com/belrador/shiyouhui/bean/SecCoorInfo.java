/*
 * Holds coordination stages as a list of lists of SecondCoorPicInfo, plus an id, a state and a
 * userStags string.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 10 课程协同环节列表，二次备课细化信息
 * 
 * 
 */
public class SecCoorInfo implements Serializable {

	public int id;
	/**
	 * Printing nests two list formats, as in data=[[SecondCoorPicInfo[...], ...], [...]], with one
	 * inner list per group.
	 */
	public List<List<SecondCoorPicInfo>> data;
	public String state;
	public String userStags;

	@Override
	public String toString() {
		Class<? extends SecCoorInfo> clazz = SecCoorInfo.this.getClass();
		String str = "";
		Field[] fields = clazz.getFields();
		for (Field field : clazz.getFields()) {
			try {
				str += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		// 加中括号、去掉“，”
		str = clazz.getSimpleName() + "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
		return str;
	}
}
