/*
 * Wraps one ShareResourceInfo record with a state string, and both print themselves by reflecting
 * over their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ShareToAllInfo implements Serializable{
	public String state;
	public ShareResourceInfo shareResourceInfo;

	/**
	 * Inner class, so each instance needs an enclosing ShareToAllInfo to be created.
	 */
	public class ShareResourceInfo implements Serializable{
		public String create_user_stag;
		public int resource_id;
		public String modify_time;
		public int share_type;
		public int is_free;
		public int id;
		/**
		 * tickets and tokens are boxed Double, so unlike the int fields they can be null and then
		 * print as null.
		 */
		public Double tickets;
		public Double tokens;

		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String toString() {
		Class class1 = this.getClass();
		Field[] fields = class1.getFields();
		String data = "";
		for (Field f : fields) {
			try {
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		// shareResourceInfo is printed through its own toString, nesting its bracketed text inside
		// this one.
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
