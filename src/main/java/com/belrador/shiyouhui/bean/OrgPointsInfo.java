/*
 * Holds one page of per-user point rows: a state string, a count, a Page and a list of UserPoints.
 * Each UserPoints row carries many int point fields, a display_name and an int state. The outer
 * toString is declared after the nested classes, which changes nothing; one call on the outer
 * object prints the Page and every row, because the list's toString calls each element's toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgPointsInfo implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<UserPoints> userPoints;
	/**
	 * sumPoint is a plain field. Nothing in this class derives it from the other point fields, so
	 * it holds only what is assigned.
	 */
	public class UserPoints implements Serializable{
		public int co_help;
		public int ev_over;
		public int co_over;
		public int listen_point;
		public int explain_point;
		public int nice;
		public int ex_dowm;
		public int evaluate_point;
		public int down;
		public int co_second_dowm;
		public int sumPoint;
		public int co_nice;
		public int co_dowm;
		public int co_second;
		public String display_name;
		/**
		 * This int state is separate from the outer String state. It prints as a number, and as 0
		 * when unset.
		 */
		public int state;
		public int ot_dowm;
		public int li_live_speak;
		public int li_nice;
		public int li_create;
		public int coordinary_point;
		public int ex_nice;
		public int ex_over;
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
	 * Paging numbers plus user_stag and the order_type and order_filed strings. Unset ints print
	 * as 0 and unset strings as null.
	 */
	public class Page implements Serializable{
		public String order_type;
		public String user_stag;
		public int perPageCount;
		public int sumPage;
		public int startRow;
		public int currentPage;
		public String order_filed;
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
	 * Concatenating userPoints calls List.toString, so a page of n rows produces n bracketed
	 * UserPoints blocks between the list's own "[" and "]".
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
