/*
 * Wraps a list of textbook grade entries with a state string. Both classes print themselves by
 * reflecting over their public fields, so the outer toString includes each entry's text through
 * List.toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**教材年级信息*/
public class TeachingBookGradeInfo implements Serializable{
	public List<TeachingBookGrade> gradeList;
	public String state;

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

	public class TeachingBookGrade implements Serializable{
	
		public int id;
		public String code;
		public String grade;

		/**
		 * Example: id=3, code="g1" and grade=null give
		 * TeachingBookGrade[id=3\n,code=g1\n,grade=null\n]. The field order is whatever getFields
		 * returns.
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
	}
}
