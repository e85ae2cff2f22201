/*
 * Groups a state string, a count and paging data with three independent lists of file records,
 * each typed by its own nested class with a different field set. Nothing here links a record in
 * one list to another or keeps nums in step with any list size. All nested classes and the outer
 * one share the same reflection-based toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PreForTeachFilesInfo implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<CoordinaryInfoTOs> coordinaryInfoTOs;//已共享//布置到空间里
	public List<CoordinaryInfoOpens> coordinaryInfoOpens;//已发布
	public List<CoordinaryIndividualLessonplans> coordinaryIndividualLessonplans;//个人教案
	
	public class Page implements Serializable{
		public int perPageCount;
		public int sumPage;
		public int currentPage;
		public int startRow;
		public String title;
		public String user_stag;
		/**
		 * These are boxed Booleans, so besides true and false they can be null and print as null.
		 */
		public Boolean isLimit;
		public Boolean alive;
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
	/**
	 * Element type of coordinaryInfoTOs. Besides ids and text it carries two nullable Double marks
	 * and several int flags that default to 0 if never set.
	 */
	public class CoordinaryInfoTOs implements Serializable{
		public int id;
		public int resource_id;
		public String co_title;
		public String create_time;
		public String latest_time;
		public String create_user_stag;
		public String store_path;
		public String file_path;
		public String grade;
		public String subject;
		public String school_type;
		public String master_critic_userstag;//第一人
		public int co_mark;//表示在当前表里的主键id
		public int co_state;
		public int state;
		public int is_allpeople;
		public int w_resource_id;
		public Double ave_pre_mark;
		public Double verify_mark;
		public int is_send;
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
	/**
	 * Element type of coordinaryInfoOpens. It repeats many fields of CoordinaryInfoTOs under the
	 * same names, but it is a separate class, so one cannot be assigned to the other.
	 */
	public class CoordinaryInfoOpens implements Serializable{
		public int id;
		public int w_resource_id;
		public int resource_id;
		public String co_title;
		public String create_time;
		public String modify_time;
		public String latest_time;
		public String create_user_stag;
		public String file_path;
		public String store_path;
		public int type;
		public int state;
		public int is_delete;
		public int resource_time;
		public String grade;
		public String subject;
		public int is_allpeople;
		public String school_type;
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
	/**
	 * Element type of coordinaryIndividualLessonplans. Unlike the other two it uses camelCase
	 * names, so anything that fills fields by name must match these exact spellings.
	 */
	public class CoordinaryIndividualLessonplans implements Serializable{
		public int id;
		public String resourceName;
		public String resourcePath;
		public int incoId;
		public String relativePath;
		public String createTime;
		public int uploadCount;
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
		// List and nested-object fields print through their own toString, which formats each
		// element with its class's method. An unset list prints as null.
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
