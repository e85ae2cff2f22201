/*
 * Holds a state string, an int nums, and a list of OrgAuthInfo entries pairing an org name and
 * user with a role name, value and id plus an agent_type; both classes print their fields
 * reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AgentListInfo implements Serializable {
	public String state;
	public int nums;
	public List<OrgAuthInfo> orgAuthInfo1;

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

	public class OrgAuthInfo implements Serializable {
		public String modify_time;
		public int id;
		public String org_name;
		public String real_name;
		public String user_stag;
		public String create_time;
		public String role_name;
		public String role_value;
		/**
		 * role_id is a String here, even though id and agent_type are ints.
		 */
		public String role_id;
		public int agent_type;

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
			// When fields exist, the text always ends with a comma, so removing exactly one
			// character leaves a trailing newline before the closing bracket.
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}

	}

}
