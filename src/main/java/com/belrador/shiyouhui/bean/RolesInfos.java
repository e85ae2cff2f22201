/*
 * Describes one role with an id, a name, a description and a value, and prints them by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 2 获取角色
 * 
 * 
 */
public class RolesInfos implements Serializable//有序列化，也有反序列化
{
	public int id;
	public String role_name;
	public String role_description;
	public String role_value;
	
	@Override
	public String toString() {
		// With id 2 and nothing else set, the text is RolesInfos[ followed by id=2,
		// role_name=null, role_description=null and role_value=null, in getFields order, each
		// ending in a newline and separated by commas, then ].
		Class<? extends RolesInfos> clazz = RolesInfos.this
				.getClass();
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
