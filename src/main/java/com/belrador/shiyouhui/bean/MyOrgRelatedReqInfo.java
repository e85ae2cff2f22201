/*
 * Holds a state string and a list of OrgApplyTOList records as public fields. Each class formats
 * itself by reflecting over its own public fields, so printing the outer object also prints each
 * list entry through the list's own toString. OrgApplyTOList is a non-static inner class, created
 * as outer.new OrgApplyTOList().
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 我的相关机构请求
 */
public class MyOrgRelatedReqInfo implements Serializable{


	public String state;
	public List<OrgApplyTOList> orgApplyTOList;
	
	public class OrgApplyTOList implements Serializable{
		public int id;
		public String user_stag;
		public String join_type;
		public String create_time;
		public int type;
		public String display_name;
		public String org_info_modify_time;
		public String org_info_create_time;
		public int apply_org_id;
		public String org_town;
		public int org_info_state;
		public String org_name;
		public String org_type;
		public String org_city;
		public String org_province;
		public String org_comments;
		public int receive_org_id;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgApplyTOList.this)+"\n,";
				} catch (Exception e) {
				}
			}
			// Only the final comma is cut, so a record whose only fields were id=3 and type=1
			// would print as OrgApplyTOList[id=3\n,type=1\n].
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(MyOrgRelatedReqInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}

}
