/*
 * Holds a state string, an int nums, a Page of paging, sort and filter fields, and a list of
 * ActivityReports rows with point totals and counts per activity. All three classes render their
 * public fields with the same reflective toString, and the outer one nests the output of the other
 * two through its page and list fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ActReportInfo implements Serializable{
	public String state;
	public int nums;
	public Page page;
	public List<ActivityReports> activityReports;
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
		// The ternary guards the empty case: with no public fields, text stays empty, and
		// substring(0, -1) would throw, so the text is left as it is.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	/**
	 * Page and ActivityReports are non-static inner classes, so each instance holds a reference to
	 * an enclosing ActReportInfo.
	 */
	public class Page implements Serializable{
		public String order_type;
		public String order_filed;
		public int startRow;
		public int currentPage;
		public int perPageCount;
		public int sumPage;
		public String activity_organizer;
		public int recent_time;
		public String location_city;
		public String org_name;
		public String activity_title;
		public String display_name;
		public String user_stag;
		public String location_province;
		public String location_town;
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

	public class ActivityReports implements Serializable{
		public int explain_point;
		public int listen_point;
		public String create_time_end;
		public String activity_title;
		public int other_point;
		public String display_name;
		public int evaluate_point;
		public String activity_organizer;
		public int coordinary_point;
		public int count_explain_lesson;
		public String create_time_start;
		public String org_name;
		public int sumPoint;
		public int count_coordinary;
		public String location_town;
		public String location_province;
		public String location_city;
		public int count_second_preparation;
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
			// Each value is followed by a newline and a comma, and only the last comma is cut, so
			// the output ends with a newline just before the closing bracket.
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}
		
		
	}

}
