/*
 * Describes one operation within a course coordination, including its type, status, resource and
 * user details. It prints every public field reflectively as a name=value entry.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 9 获取二次备课的主页面
 * 
 * 
 */
public class SecondCoorPicInfo implements Serializable {

	public String create_time;
	public int co_operation_id;	//“操作编号”,
	public String store_path;
	public int co_status;
	public String display_name;
	public int resource_id;			//“资源编号”
	public String personPic;
	public String res_name;
	public String file_path;
	public String user_stag;
	public String modify_time;
	public String operation_type;//String	"操作类型" 评议，二次备课，资源，申请组成员，课程协同环节 ，独立备课 
	public int co_id;		//“课程编号”
	@Override
	public String toString() {
		// This class is the element type of SecCoorInfo.data, so each entry in those nested lists
		// prints through this method.
		Class<? extends SecondCoorPicInfo> clazz = SecondCoorPicInfo.this.getClass();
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
