/*
 * Wraps one OrgAuthInfoTwo record and a state string. Both classes print their public fields
 * reflectively, so the outer text embeds the record's own formatted text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 组织 管理 机构认证
 */
public class OrgAuthInfo implements Serializable{

	public OrgAuthInfoTwo orgAuthInfoTwo;
	public String state;

	/**
	 * Inner class, created as outer.new OrgAuthInfoTwo() from an OrgAuthInfo. When unset, its int
	 * fields default to 0 and its String fields to null.
	 */
	public class OrgAuthInfoTwo implements Serializable{
		public String org_name;
		public String id_card;
		public String file_path;
		public String pass_time;
		public String create_time;
		public String card_picture;
		public String org_description;
		public String handle_user_stag;
		public int org_id;
		public String organization_code;
		public int type;
		public double org_auth_money;
		public int cancel_state;
		public String auth_duration;
		public String phone_no;
		public String user_stag;
		public String modify_time;
		public int id;
		public String display_name;
		public int org_auth_numbers;
		public int state;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgAuthInfoTwo.this)+"\n,";
				} catch (Exception e) {
				}
			}
			// An unreadable field is skipped and the last comma removed; with state=1 as the only
			// field this would read OrgAuthInfoTwo[state=1\n].
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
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
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
