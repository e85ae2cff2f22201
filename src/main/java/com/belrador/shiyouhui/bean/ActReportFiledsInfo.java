/*
 * Holds a state string plus one ActivityReportInfo with report details: titles, organizer, names,
 * location, times, and several integer point and count fields. Both classes render their public
 * fields by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ActReportFiledsInfo implements Serializable{
	public String state;
	public ActivityReportInfo activityReportInfo;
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
		// For state "ok" and a null activityReportInfo, taking fields in declaration order, the
		// text becomes state=ok\n,activityReportInfo=null\n, and dropping the final comma yields
		// ActReportFiledsInfo[state=ok\n,activityReportInfo=null\n].
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}
	/**
	 * As a non-static inner class, each instance needs an enclosing ActReportFiledsInfo to be
	 * created.
	 */
	public class ActivityReportInfo implements Serializable{
		public String title;
		public int id;
		public String activity_organizer;
		/**
		 * The int fields read 0 until assigned, so an unset point and a real zero print the same.
		 */
		public int listen_point;
		public String create_time_end;
		public String activity_title;
		public String display_name;
		public int other_point;
		public int explain_point;
		public int evaluate_point;
		public int coordinary_point;
		public String create_time;
		public int count_explain_lesson;
		public int recent_time;
		public int count_second_preparation;
		public String create_time_start;
		public String org_name;
		public String user_stag;
		public int sumPoint;
		public int count_coordinary;
		public String location_town;
		public String location_province;
		public String location_city;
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
