/*
 * Holds a state string and one ResourceInfo describing a stored resource: name, permission, path,
 * owner tag, token and ticket amounts, int flags, counts, times and type.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ActivityPdfInfo implements Serializable {
	public String state;
	public ResourceInfo resourceInfo;

	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for (Field f : getClass().getFields()) {
			try {
				text += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		// For state "ok" and no resourceInfo, the result reads
		// ActivityPdfInfo[state=ok\n,resourceInfo=null\n], taking fields in declaration order.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	public class ResourceInfo implements Serializable {
		public int id;
		public String res_name;
		public int res_permission;
		public String store_path;
		public String user_stag;
		/**
		 * Unlike the int fields, these boxed Double values can hold null, which prints as
		 * tokens=null or tickets=null.
		 */
		public Double tokens;
		public Double tickets;
		public int is_delete;
		public int is_arrange;
		public int down_count;
		public String create_time;
		public String modify_time;
		public String update_time;
		public String resource_type;

		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					text += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}

	}

}
