/*
 * Groups a list of OrgAllianceTo records with a Page of paging numbers, a count and a status
 * string, all as public fields that callers set and read directly. Each of the three types prints
 * itself with the same reflective toString, which walks its public fields, so adding a public
 * field changes the printed text with no other edit.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgsInUnionInfo implements Serializable {

	/**
	 * OrgAllianceTo is a non-static inner class, so an instance is built only through an enclosing
	 * OrgsInUnionInfo. Serializing it also writes out that enclosing object through the hidden
	 * outer reference.
	 */
	public class OrgAllianceTo implements Serializable {
		public int member_nums;
		public String user_stag;
		public int state;
		public String org_province;
		public String org_name;
		public int id;
		public String join_type;
		public int resource_nums;
		public String org_comments;
		public String create_time;
		public String org_no;
		public String org_type;
		public String org_town;
		public String display_name;
		public String org_city;
		public int alliance_id;

		@Override
		public String toString() {
			String result = "";
			// getFields returns only public fields, so the hidden outer reference is left out of
			// the text.
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					// An int that was never set prints as 0, and a String that was never set
					// prints as null.
					result += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			// The substring cuts only the final comma, so the text still ends with a newline
			// before the closing bracket. With no fields, the empty result is kept as it is.
			return this.getClass().getSimpleName() + "["
					+ (fields.length == 0 ? result : result.substring(0, result.length() - 1)) + "]";
		}
	}

	public class Page implements Serializable {
		public int perPageCount;
		public int startRow;
		public int currentPage;
		public int sumPage;
		public int alliance_id;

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

	public Page page;
	public String state;
	public int nums;
	public List<OrgAllianceTo> orgAllianceToList;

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
