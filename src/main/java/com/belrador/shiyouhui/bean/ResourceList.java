/*
 * Describes one downloadable resource as public fields, with a reflective toString that lists
 * every public field as name=value. ResourceInfo keeps lists of this top-level type, while
 * ResourceDownableInfo uses its own nested class of the same name with fewer fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 13 资源下载 资源列表下载
 * 
 * 
 */
public class ResourceList implements Serializable {

	public int id;
	public String user_stag;
	public String subject;
	public String grade;
	public String store_path;
	public String store_path_pre;
	public String resource_type;
	public String res_version;
	public String res_name;
	public String create_user_stag;
	public String alias_name;
	public String school_type;
	public String doc_type;
	public int length;
	public int size;
	public String create_time;
	public int down_count;
	public int res_permission;
	public int preview_down_count; 						//下载数量？
	public int is_arrange;
	public int is_delete;
	public String res_chapter;
	public String res_section;
	public String w_res_name;
	public int favorite_resource_id;
	public int share_id;
	public int from_type;
	public int exclosure_id;
	public String res_description;
	/**
	 * Boxed Double, so this is null when unset, while the int fields default to 0.
	 */
	public Double tickets;
	public Double tokens;
	public String update_time;
	public String modify_time;
	public String res_lessonPeriod;
	public String display_name; 						//用户姓名

	
	@Override
	public String toString() {
		Class<? extends ResourceList> clazz = ResourceList.this.getClass();
		String str = "";
		Field[] fields = clazz.getFields();
		for (Field field : clazz.getFields()) {
			try {
				// Reading a field through reflection boxes primitive values, so an int prints as,
				// for example, length=120, and an unset String prints as res_name=null.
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
