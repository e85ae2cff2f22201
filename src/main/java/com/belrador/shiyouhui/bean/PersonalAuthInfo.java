/*
 * Wraps one UserAuthInfoForApp record next to two status strings, states and state. These are
 * separate fields, and toString prints both. Every value in the record is a String except
 * auth_count and id, which are int and so read 0 when never set.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PersonalAuthInfo implements Serializable {

	/**
	 * This inner class is not static, so an instance needs an enclosing PersonalAuthInfo.
	 */
	public class UserAuthInfoForApp implements Serializable {
		public String user_stag;
		public String auth_type;
		public String expire_time;
		public String phone_no;
		public String birth_day;
		public String pass_time;
		public String file_path;
		public String modify_time;
		public String sex;
		public String location_province;
		public String location_city;
		public String mail;
		public String card_type;
		public String auth_duration;
		public String location_town;
		public int auth_count;

		public String states;
		public String card_picture;
		public String real_name;
		public String create_time;
		public int id;
		public String card_no;

		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this)
							+ "\n,";
				} catch (Exception e) {
				}
			}
			// Cutting one character removes the trailing comma but keeps the last newline, so the
			// closing bracket lands on its own line.
			return this.getClass().getSimpleName()
					+ "["
					+ (fields.length == 0 ? result : result.substring(0,
					result.length() - 1)) + "]";
		}
	}

	public String states;
	public UserAuthInfoForApp userAuthInfoForApp;
	public String state;

	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {

				result += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName() + "["
				+ (fields.length == 0 ? result : result.substring(0, result.length() - 1)) + "]";
	}
}
