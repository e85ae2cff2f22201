/*
 * Collects review-state data: a VerifyMode with first and second names, a LessonGroupState with a
 * first reviewer tag and organization, creator and group names, and four strings including the
 * status. All three classes produce toString text by reflecting over their public fields, so the
 * outer text embeds the two nested objects through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CoorStateInfo implements Serializable{
	
	public VerifyMode verifyMode;
	/**
	 * verifyModeInfo, verifyModeByCoId and verifyModeInfoByGroup_id are plain strings next to the
	 * structured verifyMode object; nothing here keeps them in step.
	 */
	public String verifyModeInfo;
	public LessonGroupState lessonGroupState;
	public String verifyModeByCoId;
	public String verifyModeInfoByGroup_id;
	public String state;
	
	
	 @Override
	    public String toString() {

	        String string = "";

	        Field[] f = this.getClass().getFields();
	        Field[] fields = this.getClass().getFields();
	        int count = fields.length;

	        for(int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
	
	 /**
	  * Non-static inner class, so code that builds one needs an enclosing CoorStateInfo instance.
	  */
	 public class LessonGroupState implements Serializable{
		 
		 public String first_verify_user_stag;
		 public String org_creater_name;
		 public String org_name;
		 public String group_name;
		 
		    @Override
		    public String toString() {

		        String string = "";

		        Field[] f = this.getClass().getFields();
		        Field[] fields = this.getClass().getFields();
		        int count = fields.length;

		        for (int i = 0; i < count; ++i) {
		            Field field = fields[i];

		            try {
		                string = string + field.getName() + "=" + field.get(this) + "\n,";
		            } catch (Exception e) {
		                ;
		            }
		        }

		        // The substring drops only the final comma, leaving the last newline inside the
		        // brackets.
		        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		    }
	 }
	
	 /**
	  * An unset VerifyMode prints as verifyMode=null in the outer text.
	  */
	 public class VerifyMode implements Serializable {
		 public String first_name;
		 public String second_name;
		 
		    @Override
		    public String toString() {

		        String string = "";

		        Field[] f = this.getClass().getFields();
		        Field[] fields = this.getClass().getFields();
		        int count = fields.length;

		        for (int i = 0; i < count; ++i) {
		            Field field = fields[i];

		            try {
		                string = string + field.getName() + "=" + field.get(this) + "\n,";
		            } catch (Exception e) {
		                ;
		            }
		        }

		        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		    }
	 }
}
