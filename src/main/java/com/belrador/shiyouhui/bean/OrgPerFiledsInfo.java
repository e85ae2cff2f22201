/*
 * Wraps a single OrgReportInfo record with a state string, with no list or paging involved. The
 * record keeps per-organisation counters as ints and times, locations and names as strings.
 * Printing the outer object embeds the inner object's own toString output, because string
 * concatenation calls it on the field value.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OrgPerFiledsInfo implements Serializable{

	public String state;
	public OrgReportInfo orgReportInfo;
	
	@Override
	public String toString() {
		String text = "";
		// fields is fetched only to test for emptiness. A class with no public fields leaves text
		// as "", and the check skips substring(0, -1), which would throw, returning "Name[]"
		// instead.
		Field[] fields = getClass().getFields();
		for(Field f: getClass().getFields()){
			try {
				text = text + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
	}
	/**
	 * As a non-static inner class, OrgReportInfo can only be created with an enclosing
	 * OrgPerFiledsInfo. Its hidden reference to that enclosing object is not public, so it never
	 * shows in toString.
	 */
	public class OrgReportInfo implements Serializable{
		public int org_id;
		public int count_listened_lesson;
		public int count_coordinary_finished;
		public int count_online;
		public String user_stag;
		public int count_resource;
		public int id;
		public int count_second_preparation;
		public int count_member;
		public int count_login;
		public String org_name;
		public int count_evaluate_lesson;
		public int count_explain_lesson;
		/**
		 * Kept as a String rather than a number, so it prints exactly as assigned and is null, not
		 * 0, when never set.
		 */
		public String percentage_coordinary_finished;
		public String grade;
		public String location_city;
		public String create_time;
		public String location_province;
		public String location_town;
		public String create_time_end;
		public int recent_time;
		public String title;
		public String subject;
		public String create_time_start;
		public int count_shared_lesson;
		public int type;
		public int count_coordinary_unfinished;
		public int count_listened_person;
		
		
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
