/*
 * Carries a teacher-authentication result: a state string, one record object, a list of related
 * picture entries and a string field for an admin view. The record type and the list entry type
 * are non-static inner classes, so each keeps a reference to the enclosing result object. All
 * three classes share one reflective toString over their public fields, so nested objects and list
 * elements print through their own toString when the outer object is printed.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**教师认证信息实体类*/
public class TeacherAuthInfo implements Serializable{
	public String state;
	public TeacherAuthInfoTo teacherAuthInfoTo;
	public List<TeacherAuthInfoMoreList> teacherAuthInfoMoreList;
	public String teacherAuthInfoMoreListForAdmin;

	/**
	 * The fields array is used only to test for zero public fields. A field whose read throws is
	 * left out of the text without any trace.
	 */
	@Override
	public String toString() { 
		String str = "";
		Field fields[] = this.getClass().getFields();
		for(Field f : this.getClass().getFields() ){
			try {
				str = str + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
	}

	public class TeacherAuthInfoTo implements Serializable{

		public int id;
		public String user_stag;
		public int org_id;
		public String org_name;
		public String teacher_prove;
		public int state;
		public String file_path;
		public String create_time;
		public String handle_time;
		
		@Override
		public String toString() { 
			String str = "";
			Field fields[] = this.getClass().getFields();
			for(Field f : this.getClass().getFields() ){
				try {
					str = str + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
		}
		
	}
	
	public class TeacherAuthInfoMoreList implements Serializable{
	
		public int id;
		public int teacher_auth_info_id;
		public String teacher_auth_pic_name;
		public String teacher_auth_pic_description;
		public String create_time;
		public String modify_time;
		
		@Override
		public String toString() { 
			String str = "";
			Field fields[] = this.getClass().getFields();
			for(Field f : this.getClass().getFields() ){
				try {
					str = str + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
		}
		
	}
}
