/*
 * Pairs paging data and a count with a list of CoordinaryInfoToList records and an extra string
 * keyed by user tag. Page here also carries order_filed, order_type and defaultString next to the
 * usual page counters. Every class prints itself by listing its public fields through reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PreToCreateTalking implements Serializable{

	public Page page;
	public int nums;
	/**
	 * Held as a plain String, separate from the typed coordinaryInfoToList below; nothing in this
	 * class converts between them.
	 */
	public String coordinaryInfoToListByUserStag;
	public List<CoordinaryInfoToList> coordinaryInfoToList;
	
	public class CoordinaryInfoToList implements Serializable{
		public int id;
		public int resource_id;
		public String co_title;
		public int state;
		public String create_time;
		public String grade;
		public String subject;
		public String create_user_stag;
		public int co_state;
		public String latest_time;
		/**
		 * co_status, co_state and info_co_state are three distinct int fields, all defaulting to
		 * 0, so each must be read by its own name.
		 */
		public int co_status;
		public String create_display_name;
		public Double verify_mark;
		public String doc_type;
		public int secondpreparation_state;
		public String display_name;
		public String first_verify_user_stag;
		public int w_resource_id;
		public int info_co_state;
		public String user_stag;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	public class Page implements Serializable{
		public int perPageCount;
		public int sumPage;
		public int currentPage;
		public int startRow;
		public String user_stag;
		/**
		 * order_filed and order_type are Strings stored as given; nothing here checks them against
		 * any set of allowed values.
		 */
		public String order_filed;
		public String order_type;
		public String defaultString;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for(Field f:this.getClass().getFields()){
			try {
				result+= f.getName()+"="+f.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
		return result;
	}
}
