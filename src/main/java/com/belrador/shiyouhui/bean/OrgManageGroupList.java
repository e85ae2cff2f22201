/*
 * Holds a paged list of LessonGroup records together with a state string, a count and a Page
 * record. Each class prints its own public fields by reflection, and the outer toString pulls in
 * the Page and the list entries through their toString methods.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgManageGroupList implements Serializable {

	public int nums;
	public String state;
	public List<LessonGroup> lessonGroup;
	public Page page;

	public class LessonGroup implements Serializable {
		public String display_name;
		public int join_authority;
		public String first_verify_user_stag;
		public String create_time;
		public int group_state;
		public String create_user_stag;
		public String second_verify_user_stag;
		/**
		 * A String here, while the Page record below keeps org_id as an int.
		 */
		public String org_id;
		public int point_state;
		public String group_name;
		public String second_name;
		public int id;
		public int different_org;
		public String modify_time;
		public int group_count;
		public String group_comment;
		public String first_name;
		public String group_type;
		public String no;

		/**
		 * Builds the text by string concatenation in a loop over the 19 public fields, each
		 * contributing name=value plus a newline and a comma.
		 */
		@Override
		public String toString() {
			String str = "";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName() + "="
							+ field.get(LessonGroup.this) + "\n,";
				} catch (Exception e) {
				}
			}
			// With 19 fields the trim always applies, so the text ends with a newline just before
			// the closing bracket.
			return getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
		}
	}

	public class Page implements Serializable {
		public int perPageCount;
		public int sumPage;
		public int startRow;
		public int currentPage;
		public int org_id;

		/**
		 * Prints perPageCount, sumPage, startRow, currentPage and org_id in the order getFields
		 * returns them, which the reflection API does not fix.
		 */
		@Override
		public String toString() {
			String str = "";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName() + "=" + field.get(Page.this) + "\n,";
				} catch (Exception e) {
				}
			}
			return getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
		}
	}

	@Override
	public String toString() {
		String str = "";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName() + "="
						+ field.get(OrgManageGroupList.this) + "\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()
				+ "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
	}
}
