/*
 * Groups a state string, a userStags string, one coordinaryInfoTO typed by CoordinaryInfo's nested
 * CoordinaryInfoTO, and two lists. One list holds coordinated users as inner CoordinaryUserList
 * rows, and the other holds CoordinationsInfo entries. Printing goes through the reflective
 * toString, which expands each nested value with that value's own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class VrifyInfo implements Serializable {
	public String userStags;

	public String state;

	public CoordinaryInfo.CoordinaryInfoTO coordinaryInfoTO;
	
	public List<CoordinaryUserList> coordinaryUserList;

	public List<CoordinationsInfo> coordinaryOperationTOList;

	/**
	 * A null list or object prints as "null", and an empty list prints as "[]".
	 */
	public String toString() {
		String str = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				String value = String.valueOf(field.get(this));
				str += (field.getName() +"="+ value+ "\n" +","); 
			} catch (Exception e) {
			}
		}
		str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
		return str;
	}

	public class CoordinaryUserList implements Serializable {
		         
		public int co_id;               
		public int group_id;       
		public int co_status;                
		public String group_name;       
		public String user_stag;        
		public int co_state;                 
		public String display_name;     
		/**
		 * The four marks are boxed Doubles, so missing values stay null and print as "null" rather
		 * than 0.0.
		 */
		public Double verify_mark;                 
		public Double pre_mark;                 
		public Double member_mark_modify;                 
		public Double member_mark_revise;
		
		/**
		 * The ids, co_status and co_state are ints, so they print 0 when unset.
		 */
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}

	}

}
