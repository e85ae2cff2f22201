/*
 * Holds one page of lesson-plan list results as public fields: a count, the plan entries, a paging
 * block and a state string. The two inner classes are non-static, so each entry or page object
 * keeps a hidden reference to an enclosing result, and Java serialization of one also writes that
 * result. All three classes share one reflective toString, so printing the outer object prints the
 * list and the page through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**教案列表信息实体类*/
public class TeachLessonListInfo implements Serializable{
	public int nums;
	public List<CoordinaryIndividualLessonplans> coordinaryIndividualLessonplans;
	public Page page;
	public String state;


	/**
	 * Builds ClassName[name=value\n,...] from the public fields. Only the final comma is cut, so
	 * the text ends with a newline just before the closing bracket.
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

	public class CoordinaryIndividualLessonplans implements Serializable{
	
		public String createTime;
		public int isAssociated;
		public String coTitle;
		public String addFileRel;
		public int addType;
		public String dir;		
		public String addFileAbs;
		public String createrUserStag;
		public int id;
		
		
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
	
	public  class Page implements Serializable{
	
		public String user_stag;
		/**
		 * Wrapper Boolean, so an unset value stays null and prints as null, unlike the int fields,
		 * which default to 0.
		 */
		public Boolean alive;
		public Boolean isLimit;
		public int currentPage;
		public int sumPage;
		public int startRow;
		public int perPageCount;
		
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
