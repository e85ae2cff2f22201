/*
 * Wraps a PersonReportInfo that holds only int counters and a start and end time string, plus a
 * status string. It carries no ids or names.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PersonalReportInfo implements Serializable {

	/**
	 * Every counter is an int, so an absent value cannot be told apart from a real zero, and
	 * toString prints both as 0.
	 */
	public class PersonReportInfo implements Serializable {
		public int count_preparation_finished;
		public int count_preparation_created;
		public int count_evaluated_lesson;
		public String create_time_end;
		public int count_coordinary_preparation;
		public int count_resource_upload;
		public int count_resource_download;
		public int count_second_preparation;
		public int count_recommend;
		public int count_evaluate_create;
		public int count_shared_lesson;
		public int count_coordinary;
		public int count_login;
		public String create_time_start;
		public int count_listened_lesson;
		public int count_online;
		public int count_explain_lesson;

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
			// getSimpleName yields PersonReportInfo without the outer class name, the same name
			// the larger type in PersonalReportFiledsInfo prints.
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
