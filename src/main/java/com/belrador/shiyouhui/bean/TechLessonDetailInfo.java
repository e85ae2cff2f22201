/*
 * Carries the detail of one lesson plan: a state string, a plan record object, four lists of
 * strings for related items and one string for the plan itself. The record type is a non-static
 * inner class that holds a reference to the enclosing detail object. All classes print their
 * public fields by reflection, so each string list appears in List.toString form within the outer
 * text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**查看教案详情信息实体类*/
public class TechLessonDetailInfo implements Serializable{
	public String state;
	public CoordinaryProfessorInfoRe coordinaryProfessorInfoRe;
	public List<String> bookString;
	public List<String> exerString;// 习题
	public List<String> tchString;//教材教学标准
	public List<String> testString;
	public String lessonPlanString;
	
	/**
	 * Field reads that throw are skipped, and the result gives no sign that they were skipped.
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
	
	public class CoordinaryProfessorInfoRe implements Serializable {
		
		public int id;
		public String coTitle;
		public String createTime;
		public int isAssociated;
		public int addType;
		public String dir;
		public String coType;
		public int coId;
		public String addFileAbs;
		public String addFileRel;
		public String createrUserStag;
	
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
