/*
 * Holds one page of per-person report rows: a state string, a count, a Page and a list of
 * PersonReports. Each row mixes int counters with name and time strings. This Page holds more than
 * paging numbers: next to currentPage, perPageCount, sumPage and startRow it also keeps name,
 * user_stag, recent_time and the order_type and order_filed strings. Every class prints its public
 * fields through the shared reflection toString, and the outer text nests the Page and row text
 * inside it.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgPersonReportInfo implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<PersonReports> personReports;
	
	/**
	 * Each field contributes one "\n," pair, and only the last comma is trimmed. For
	 * PersonReports' 21 fields that leaves 21 line breaks, the last one just before "]".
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
	 * Unset int counters stay 0 and unset strings stay null, so toString shows "count_login=0" or
	 * "org_name=null" rather than leaving those fields out.
	 */
	public class PersonReports implements Serializable{
		public int count_shared_lesson;
		public String display_name;
		public int count_evaluate_create;
		public int count_coordinary_accepted;
		public String create_time_end;
		public int count_second_preparation;
		public int count_coordinary_preparation;
		public int count_preparation_created;
		public int count_resource_download;
		public int count_online;
		public int count_recommend;
		public String org_name;
		public int count_explain_lesson;
		public int count_evaluated_lesson;
		public int count_preparation_finished;
		public int count_coordinary_unaccepted;
		public String create_time_start;
		public int count_listened_lesson;
		public int count_coordinary;
		public int count_login;
		public int count_resource_upload;
		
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
	
	/**
	 * This Page declares more fields than the other Page classes, and the extra string fields
	 * print as "null" until assigned.
	 */
	public class Page implements Serializable{
		public String org_name;
		public int currentPage;
		public int recent_time;
		public String order_type;
		public String display_name;
		public String user_stag;
		public int perPageCount;
		public int sumPage;
		public String order_filed;
		public int startRow;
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
