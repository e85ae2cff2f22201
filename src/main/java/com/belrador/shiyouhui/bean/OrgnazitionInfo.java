/*
 * Holds one page of organisation rows: state, info and defaultString strings, a count, a Page and
 * a list of OrgInfoToList entries. Each entry carries ids, an int state, a primitive double
 * balance and many name and location strings. OrgUnionInfo reuses this file's Page type for its
 * own page field. All three classes print their public fields through the same reflection
 * toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgnazitionInfo implements Serializable{

	public String defaultString;
	public int nums;
	public List<OrgInfoToList> orgInfoToList;
	public Page page;
	public String info;
	public String state;
	/**
	 * OrgUnionInfo also uses this Page as a field type, so adding or renaming a field here changes
	 * what both classes hold and print.
	 */
	public class Page implements Serializable{
		public int id;
		public String defaultString;
		public int perPageCount;
		public String user_stag;
		public int sumPage;
		public int startRow;
		public int currentPage;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for(Field f: getClass().getFields()){
				try {
					text = text + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
		}
	}
	public class OrgInfoToList implements Serializable{
		public int id;
		public int attention_id;
		public String quit_time;
		public String org_no;
		public String roleIds;
		public String create_time;
		public String display_name;
		public String join_type;
		public String org_city;
		/**
		 * An int, separate from the outer String state, so it prints as 0 when unset.
		 */
		public int state;
		public String org_name;
		public String org_town;
		public String org_comments;
		public String org_province;
		public String user_stag;
		public String user_states;
		public String org_type;
		public int member_nums;
		/**
		 * A primitive double, so it cannot be null; it defaults to 0.0 and prints as
		 * "available_balance=0.0" until set.
		 */
		public double available_balance;
		public String school_type;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for(Field f: getClass().getFields()){
				try {
					text = text + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
		}
	}
	/**
	 * The embedded page and row text comes from the nested classes' own toString, so each nested
	 * object appears wrapped in its simple class name and brackets.
	 */
	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for(Field f: getClass().getFields()){
			try {
				text = text + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
	}
	
}
