/*
 * Wraps a user's basic profile and a state string, with the profile held in a non-static inner
 * BasicUserTo of account, location, verification and organization fields. Both classes print
 * through the same reflective toString, and the outer one expands basicUserTo by calling its
 * toString through String.valueOf. This BasicUserTo is a different type from the one nested in
 * UserDetailPageInfo and has different fields, for example id as a String and tokens as a
 * primitive double.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class UserInfo implements Serializable {
	/**
	 * Typed as this file's own inner BasicUserTo, so a UserDetailPageInfo.BasicUserTo cannot be
	 * assigned here.
	 */
	public BasicUserTo basicUserTo;

	public String state;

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

    public class BasicUserTo implements Serializable {
    	/**
    	 * 用户基本信息
    	 * */

	public String id;
	public String nick_name; 
	public String edu_rank;   //普通：ordinary；认证：honor  		
	public String user_stag; 
	public String display_name;
	public String real_name;
	public String url;
	
	public String location_province; 
	public String location_city; 
	public String location_town;
	public String location_place;
	public String sex;         
	public String birth_date;
	/**
	 * The _start and _end strings sit beside birth_date, and likewise beside create_time below;
	 * nothing here links them or checks them.
	 */
	public String birth_date_start;
	public String birth_date_end;
	public String work_place; 
	public String recommendor_id; 
	public String tickets;
	/**
	 * A primitive double, so an unset value reads 0.0, while tickets above is a String.
	 */
	public double tokens;
	public String mail;          
	public String phone;         
	public String tel;
	public String file_path;  //好友头像     
	public String personPic;  //平台默认头像         
	public String create_time;   //注册时间 
	public String create_time_start;
	public String create_time_end;
	public String register_date;
	public String join_time;
	public String auth_time;
	public String states;  
	public String status;
	public int org_states;  //为0不提示，为1提示，为-1不出现         
	public String introduction;  //个性签名
	public String org_name;
	public String role_names;
	public String group_id;
	public String group_user_state;
	public String first_verify_user_stag;
	public String second_verify_user_stag;
	public String honor_prove;
	public String teacher_prove;
	public String teacher_auth_id;
	public String teacher_auth_state;
	public int is_third_party_users;



	/**
	 * Prints only the profile's own fields; the link to the enclosing UserInfo is not a public
	 * field, so getFields() leaves it out.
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

}
