/*
 * Holds one page of organisation notices as plain public fields: a state string, a count, a Page
 * of paging numbers and a list of OrgNotices. Nothing is computed here. Values are set and read
 * directly on the fields, and each of the three classes prints itself with the same
 * reflection-based toString. OrgNotices and Page are non-static inner classes, so each instance is
 * tied to an enclosing OrgNoticesInfo.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgNoticesInfo implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<OrgNotices> orgNotices;
	/**
	 * Builds "name=value\n," for each public field and then drops only the last character. For
	 * state="ok" and nums=2, the loop yields "state=ok\n,nums=2\n,", and the result ends
	 * "...nums=2\n]", keeping the final line break. The orgNotices list prints through
	 * List.toString, which calls each OrgNotices.toString in turn.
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
	public class OrgNotices implements Serializable{
		public String create_user_stag;
		public int is_delete;
		public int id;
		public String content;
		public int org_id;
		public String create_time;
		public String title;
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
	public class Page implements Serializable{
		public int org_id;
		public int currentPage;
		public int perPageCount;
		public int sumPage;
		public int startRow;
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
}
