/*
 * Holds one page of trade records: a count, the list of expenditure entries, a paging block and a
 * state string. Both inner classes are non-static and describe themselves with the same reflective
 * toString, so printing the outer object also prints each entry and the page.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**交易记录实体类*/
public  class TradeRecordInfo implements Serializable{
	public int nums;
	public List<ExpenditureRecordInfo> expenditureRecordInfo;
	public Page page;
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

	public class ExpenditureRecordInfo implements Serializable{
		
		public int id;
		public String user_stag;
		public String alias_name;
		public String display_name;
		/**
		 * Primitive double, so an unset cost reads as 0.0 and cannot be told apart from a real
		 * zero cost.
		 */
		public double cost;
		public String rec_user_stag;
		public int resource_id;
		public String resource_type;
		public int type;
		public String comment;
		public String create_time;
		public String title;
		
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

	/**
	 * This is a separate type from the Page in TeachLessonListInfo despite the same simple name.
	 * Both print as Page[...], so printed output alone does not tell which one it is.
	 */
	public  class Page implements Serializable{
	
		public String user_stag;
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
