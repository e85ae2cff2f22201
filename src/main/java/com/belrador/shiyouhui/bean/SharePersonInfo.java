/*
 * Holds a state string, a count, two lists of BasicUserToList user rows and one
 * UserInfo.BasicUserTo object. Both lists share the same element type, and the outer toString
 * prints each list and the single object through its own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SharePersonInfo implements Serializable{
	public String state;
	public int nums;
	public List<BasicUserToList> basicUserToList;
	public List<BasicUserToList> userInfos;
	public UserInfo.BasicUserTo basicUserTo;
	/**
	 * Every field here is a String, so unset values print as null in toString.
	 */
	public class BasicUserToList implements Serializable{
		public String user_stag;
		public String mail;
		public String personPic;
		public String display_name;
		public String real_name;
		public String sex;
		public String file_path;
		public String remark_name;
		public String remark;
		public String states;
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
		// The trim removes only the comma after the last pair, so the closing bracket follows a
		// newline.
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
