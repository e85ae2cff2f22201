/*
 * Wraps a single PersonReportInfo of counters together with a status string. The count_ fields are
 * ints, so a missing one reads 0. create_time, create_time_start and create_time_end stay Strings,
 * while recent_time is an int.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PersonalReportFiledsInfo implements Serializable {

	/**
	 * This type is separate from PersonalReportInfo.PersonReportInfo despite the same simple name.
	 * It adds id, title, type, org_name, user_stag, display_name, create_time, recent_time and the
	 * accepted and unaccepted coordinary counts. getSimpleName gives PersonReportInfo for both, so
	 * the printed text alone does not tell them apart.
	 */
	public class PersonReportInfo implements Serializable {
		public int count_preparation_finished;
		public int recent_time;
		
		public int count_preparation_created;
		public int count_evaluated_lesson;
		public String create_time_end;
		public int id;
		public int count_coordinary_accepted;
		public int count_explain_lesson;
		public String title;
		public int type;
		public String org_name;
		public int count_coordinary_preparation;
		public int count_resource_upload;
		public String user_stag;
		public int count_resource_download;
		public int count_second_preparation;
		public String display_name;
		public String create_time;
		public int count_recommend;
		public int count_evaluate_create;
		public int count_shared_lesson;
		public int count_coordinary_unaccepted;
		public int count_coordinary;
		public int count_login;
		public String create_time_start;
		public int count_listened_lesson;
		public int count_online;

		@Override
		public String toString() {
			String result="";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					
					result += field.getName() + "=" + field.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
		}
	}

	public PersonReportInfo personReportInfo;
	public String state;

	@Override
	public String toString() {
		String result="";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {

				result += field.getName() + "=" + field.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
	}
}
