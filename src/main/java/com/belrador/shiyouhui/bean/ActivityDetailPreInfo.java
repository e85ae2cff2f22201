/*
 * Holds a state string, an int nums, a Page of paging, sort and location fields, and a list of
 * ActivityInfoToList rows describing activities with counts, names and org location. All three
 * classes share a reflective toString that prints every public field.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ActivityDetailPreInfo implements Serializable{
	public String state;
	public int nums;
	public Page page;
	public List<ActivityInfoToList> activityInfoToList;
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
		// Exceptions from reading a field are caught per field, so one unreadable value drops only
		// its own name=value pair.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	/**
	 * This is an inner class, not a static nested one: constructing it requires an
	 * ActivityDetailPreInfo instance, and serializing it also writes that enclosing instance.
	 */
	public class ActivityInfoToList implements Serializable{
		public int count_content;
		public int w_resource_id;
		public int activity_type;
		public String co_title;
		public String subject;
		public String org_town;
		public String org_province;
		public String org_city;
		public String grade;
		public String create_user_stag;
		public String display_name;
		public String org_name;
		public int count_nice;
		public int id;
		public String create_time;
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

	public class Page implements Serializable{
		public String order_type;
		public String order_filed;
		public int startRow;
		public int currentPage;
		public int perPageCount;
		public int id1;
		public String location_city;
		public String location_province;
		public String location_town;
		public int sumPage;
		public String defaultString;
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
			// getFields covers only public fields, inherited public ones included, so a non-public
			// field added here would not appear in this text.
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}
		
		
	}

}
