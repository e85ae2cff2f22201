/*
 * Wraps one shared coordination record, CoordinaryInfoToback, together with a status string. The
 * record holds ids, state flags, reviewer user tags, titles, the linked resource names, subject,
 * document type, group name and a mark; both classes print through the same reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CoShareInfo implements Serializable{

	public CoordinaryInfoToback coordinaryInfoToback;
	public String state;
	
	
	 @Override
	    public String toString() {

	        String string = "";

	        Field[] f = getClass().getFields();
	        Field[] fields = getClass().getFields();
	        int count = fields.length;

	        for(int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
	 
	 /**
	  * A non-static inner class: an instance needs an enclosing CoShareInfo, and its toString
	  * lists only its own public fields, not the outer ones.
	  */
	 public class CoordinaryInfoToback implements Serializable{
		 
		 public int id;
		 public int co_state;
		 public int state;
		 public int resource_id;
		 public String user_stag;
		 public String create_user_stag;
		 public String create_time;
		 public String first_verify_user_stag;
		 public String second_verify_user_stag;
		 
		 /**
		  * Time strings such as this and create_time are not parsed here.
		  */
		 public String latest_time;
		 
		 public String grade;
		 public String co_title;
		 public int is_exceed;
		 public String res_name;
		 public int co_status;
		 public int w_resource_id;
		 public String w_res_name;
		 public String subject;//学科
		 public String doc_type;//文档类型, ppt , pdf , doc
		 public String group_name;
		 /**
		  * A boxed Double, so a missing mark stays null and prints as null, while the int flags
		  * around it fall back to 0.
		  */
		 public Double verify_mark;
		 public int info_co_state; 
		 public String display_name;
	
		 
		    @Override
		    public String toString() {

		        String string = "";

		        Field[] f = getClass().getFields();
		        Field[] fields = getClass().getFields();
		        int count = fields.length;

		        for(int i = 0; i < count; ++i) {
		            Field field = fields[i];

		            try {
		                string = string + field.getName() + "=" + field.get(this) + "\n,";
		            } catch (Exception e) {
		                ;
		            }
		        }

		        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		    }
	 }
	
}
