/*
 * Holds a paged organization listing: a state string, a count, a Page record and two lists,
 * orgInfoToList and orgInfoList, both typed with the same OrgInfoList record. Every class prints
 * itself by reading its public fields reflectively, so the outer text contains the Page text and
 * each list entry. Because OrgInfoList is an inner class, any type that holds it, such as
 * OrgList4Union, still needs an OrgListInfo instance to construct entries.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgListInfo implements Serializable{

	public int nums;
	public String state;
	/**
	 * Both lists share one element type; this class does not decide which of them a response
	 * fills.
	 */
	public List<OrgInfoList> orgInfoToList;
	public Page page;
	public List<OrgInfoList> orgInfoList;

	public class OrgInfoList implements Serializable{
		public String modify_time;
		public String user_stag;
		public int auth_id;
		public String tel_no;
		public String org_comments;
		public String create_time;
		public String org_town;
		/**
		 * An int here, whereas join_type and org_type in MyOrgRelatedReqInfo's record are Strings.
		 */
		public int join_type;
		public int id;
		public String org_name;
		public String org_city;
		public String org_no;
		public int org_type;
		public String org_province;
		public int member_nums;
		public int state;
		public int child_state;
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgInfoList.this)+"\n,";
				} catch (Exception e) {
				}
			}
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}

	public class Page implements Serializable{
		public String order_filed;
		public String order_type;
		public String defaultString;
		public int sumPage;
		public int perPageCount;
		public int state;
		public String user_stag;
		public int org_id;
		public String orgs;
		public int startRow;
		public int currentPage;
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(Page.this)+"\n,";
				} catch (Exception e) {
				}
			}
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(OrgListInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
