/*
 * Holds one page of union member entries with a state string, two further strings, a count and a
 * paging block. The entry and page classes are non-static inner classes, so each instance keeps a
 * reference to its enclosing result and can only be created through one. Every class reports its
 * public fields by reflection, and the outer toString calls into the nested ones.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**联盟成员列表实体类*/
public class UnionMemberInfo implements Serializable{
	public String state;
	public String defaultString;
	public String info;
	public List<OrgAllianceToList> orgAllianceToList;
	public int nums;
	public Page page;
	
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

	/**
	 * Unlike the other paging classes in this package, this one carries an id field instead of a
	 * user_stag field.
	 */
	public  class Page implements Serializable{
		public int id;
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
	
	public class OrgAllianceToList implements Serializable{
	
		public String org_alliance_position;
		public String alliance_name;
		public String org_city;
		public String alliance_desc;
		public String alliance_city;
		public int id;
		public String org_province;
		public String org_town;
		public String create_time;
		public String alliance_province;
		public String alliance_town;
		public int org_id;
		public String states;
		public String alliance_user_stag;
		public String alliance_org_name;
		public String org_type;

		/**
		 * Each of the sixteen public fields sits on its own line. Every line after the first
		 * starts with a comma, and the closing bracket lands on a line of its own.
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
