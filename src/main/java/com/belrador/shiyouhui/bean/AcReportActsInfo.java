/*
 * Holds a state string and a list of ActivityReports, each carrying an activity_title; both
 * classes print their public fields through the same reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AcReportActsInfo implements Serializable{
	public String state;
	public List<ActivityReports> activityReports;
	
	@Override
	public String toString() {
		// Joins each public field as name=value followed by a newline and a comma, then drops the
		// final comma; fields appear in whatever order getFields returns.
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

	public class ActivityReports implements Serializable{
		public String activity_title;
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
