/*
 * Carries a state string and a list of user-role-organization rows. Each row is a non-static inner
 * UserRoleOrgs holding int ids, a user_stag, a display_name and timestamps as strings. The outer
 * toString renders the list through List.toString, which calls each row's own reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class UserPowerListInfo implements Serializable {
		public String state;

		public List<UserRoleOrgs> userRoleOrgs; 

		public class UserRoleOrgs implements Serializable {
			public int id ;    
			public int role_id ;    
			public String user_stag;    
			public int org_id ;    
			public String modify_time ;
			public String create_time ;
			public String display_name ;
			
			/**
			 * A row with id=1, role_id=2, org_id=3 and the rest unset prints entries such as
			 * role_id=2 and user_stag=null, in whatever order getFields() returns them.
			 */
			public String toString() {
				String str = "";
				Field[] fields = this.getClass().getFields();
				for (Field field : this.getClass().getFields()) {
					try {
						String value = String.valueOf(field.get(this));
						str += (field.getName() +"="+ value+ "\n" +","); 
					} catch (Exception e) {
					}
				}
				str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
				return str;
			}
		}
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
	}
