/*
 * Holds a state string, two further text fields, a UserInfo.BasicUserTo value and an OrgInfoTo
 * record, and prints all of them through reflection over public fields. Nested values appear
 * through their own toString, so part of the output depends on how UserInfo.BasicUserTo formats
 * itself.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 组织 管理 基本资料
 */
public class OrgIndexInfo implements Serializable{


	/**
	 * Reuses a type nested in UserInfo instead of declaring one here.
	 */
	public UserInfo.BasicUserTo basicUserTo;
	public String info;
	public OrgInfoTo orgInfoTo;
	public String state;
	public String orgInfoToDetails;
	
	public class OrgInfoTo implements Serializable{
		public String org_name;
		public String user_stag;
		public String org_city;
		public String create_time;
		public String org_comments;
		public String org_town;
		public String join_type;
		public int id;
		public String org_province;
		public String org_no;
		public String org_type;
		public String display_name;
		public int member_nums;
		/**
		 * Typed String here, while several other records in this package hold state as an int.
		 */
		public String state;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgInfoTo.this)+"\n,";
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
				str += field.getName()+"="+field.get(OrgIndexInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}

}
