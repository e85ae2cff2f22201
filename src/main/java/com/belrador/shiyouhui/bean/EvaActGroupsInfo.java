/*
 * Carries a state, a count and a list of Groups rows, each tied to a group and an activity, and
 * prints them by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaActGroupsInfo implements Serializable {

	public String state;
	public int nums;
	/**
	 * nums is a separate field and is not checked against the size of this list.
	 */
	public List<Groups> groups;

	public class Groups implements Serializable {
		public int id;
		public int groupId;
		public String subject;
		public String grade;
		public String endTimeFormat;
		public String groupName;
		/**
		 * Groups keeps its own String state apart from the outer state, so toString prints state
		 * at two nesting levels.
		 */
		public String state;
		public int activityId;
		public String activityTitle;
		
		@Override
		public String toString() {
			String info = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					info += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}

			info = this.getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? info.substring(0,
							info.length() - 1)

					: info) + "]";

			return info;
		}
	}

	@Override
	public String toString() {
		String info = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				info += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}

		info = this.getClass().getSimpleName() + "["
				+ (fields.length != 0 ? info.substring(0, info.length() - 1)

				: info) + "]";

		return info;
	}
}
