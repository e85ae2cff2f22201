/*
 * Wraps a single CoordinaryReportInfo with a state string. The record mixes int counters with
 * name, location and time strings. Both classes print their public fields by reflection, with the
 * inner text embedded in the outer through string concatenation.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OrgPregroupFiledsInfo implements Serializable{
	public String state;
	public CoordinaryReportInfo coordinaryReportInfo;

	/**
	 * A null coordinaryReportInfo prints as "coordinaryReportInfo=null", because concatenating a
	 * null reference yields "null" rather than throwing.
	 */
	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for(Field f: getClass().getFields()){
			try {
				text = text + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
	}
	
	/**
	 * A non-static inner class: an instance needs an enclosing OrgPregroupFiledsInfo, created as
	 * outer.new CoordinaryReportInfo().
	 */
	public class CoordinaryReportInfo implements Serializable{
		public int count_member;
		public int count_coordinary_finished;
		public int id;
		public String user_stag;
		public String create_time_end;
		public String location_city;
		public String location_province;
		public int count_second_preparation;
		public int count_explain_lesson;
		public int count_preparation_created;
		public String coordinary_name;
		public String location_town;
		public String title;
		public String org_name;
		/**
		 * Stored and printed as a plain string. Nothing here checks or parses it.
		 */
		public String first_reviewer;
		public String create_time_start;
		public int recent_time;
		public String create_time;

		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for(Field f: getClass().getFields()){
				try {
					text = text + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
		}
	}
	
	
}
