/*
 * Holds a paged response: a state string, a count, a Page record and a list of OrgAuthInfo
 * records. That OrgAuthInfo is an inner class, distinct from the top-level OrgAuthInfo of the same
 * simple name. Every class prints itself by reflecting over its public fields, so printing the
 * outer object pulls in the text of the Page and of each list entry.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgAuthForAgentInfo implements Serializable{


	public String state;
	public Page page;
	/**
	 * Inside this class the name OrgAuthInfo resolves to the member class declared below, not to
	 * the top-level class in the same package.
	 */
	public List<OrgAuthInfo> orgAuthList;
	public int nums;
	
	public class Page implements Serializable{
		public int perPageCount;
		public String user_stag;
		public int startRow;
		public int currentPage;
		public int sumPage;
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
	public class OrgAuthInfo implements Serializable{
		public String file_path;
		public String org_name;
		public String id_card;
		public String pass_time;
		public String org_add_create_time;
		public String create_time;
		public String card_picture;
		public int org_auth_date_scope;
		public int org_add_member;
		/**
		 * A primitive double defaults to 0.0 and prints that way, so an absent amount looks the
		 * same as zero.
		 */
		public double org_add_money;
		public String org_description;
		public String phone_no;
		public int org_id;
		public int org_auth_id;
		public String organization_code;
		public int org_add_id;
		public int type;
		public double org_auth_money;
		public int state;
		public String auth_duration;
		public String user_stag;
		public String modify_time;
		public int id;
		public String handle_user_stag;
		public int org_add_state;
		public int org_auth_numbers;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgAuthInfo.this)+"\n,";
				} catch (Exception e) {
				}
			}
			// getSimpleName yields OrgAuthInfo here, the same label the top-level class prints, so
			// the text alone does not tell the two apart.
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
	
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(OrgAuthForAgentInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
