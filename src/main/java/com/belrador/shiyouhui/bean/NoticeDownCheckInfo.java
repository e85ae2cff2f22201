/*
 * Wraps a single Resource record and a state string. Each class prints its public fields
 * reflectively, and the nested record's values are rendered through its own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class NoticeDownCheckInfo  implements Serializable{


	public Resource resource;
	public String state;
	
	public class Resource implements Serializable{
		public int is_arrange;
		public int res_permission;
		public String alias_name;
		public String user_stag;
		public int is_delete;
		public String create_time;
		public String update_time;
		public String res_name;
		public String store_path;
		/**
		 * Unlike the int fields, a boxed Double stays null when no value is set, so it prints as
		 * null rather than 0.
		 */
		public Double tokens;
		public int id;
		public Double tickets;
		public String modify_time;
		public int down_count;
		public String resource_type;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(Resource.this)+"\n,";
				} catch (Exception e) {
				}
			}
			// With no public fields the empty text is left unchanged, giving Resource[]; otherwise
			// one trailing comma is cut.
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(NoticeDownCheckInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
