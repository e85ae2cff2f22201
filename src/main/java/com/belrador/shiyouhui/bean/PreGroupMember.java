/*
 * Holds three lists of user records for a group, each with its own nested element class: group
 * users and two kinds of verification records. The element classes share many field names, such as
 * user_stag, display_name and the verify user tags, but they are distinct types. Records therefore
 * cannot move between lists without copying field by field. Each class prints itself through the
 * same reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PreGroupMember implements Serializable {

	public List<VerifyBasicUserToList> verifyBasicUserToList;
	public List<GroupUserTOBasicUserList> groupUserTOBasicUserList;
	public List<VerifyUserTOBasicUserList> verifyUserTOBasicUserList;

	/**
	 * group_id is a String here, while the two verification classes have an int id and no
	 * group_id.
	 */
	public class GroupUserTOBasicUserList implements Serializable{
		public String display_name;
		public String group_id;
		public String user_stag;
		public String mail;
		public String real_name;
		public String sex;
		public String location_province;
		public String location_city;
		public String location_town;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	/**
	 * Keeps first_verify_user_stag and second_verify_user_stag as separate strings.
	 * group_user_state is an int that defaults to 0 when unset.
	 */
	public class VerifyUserTOBasicUserList implements Serializable{
		public int id;
		public String second_verify_user_stag;
		public String first_verify_user_stag;
		public String user_stag;
		public String join_time;
		public int group_user_state;
		public String sex;
		public String display_name;
		public String location_province;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	/**
	 * Holds every field of VerifyUserTOBasicUserList plus org_name, file_path and personPic,
	 * declared in a different order. The order does not matter here because toString does not
	 * depend on declaration order.
	 */
	public class VerifyBasicUserToList implements Serializable{
		public int id;
		public String second_verify_user_stag;
		public String org_name;
		public String file_path;
		public String join_time;
		public int group_user_state;
		public String sex;
		public String display_name;
		public String user_stag;
		public String personPic;
		public String first_verify_user_stag;
		public String location_province;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
		
	}
	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		// If reading a field throws, that pair is dropped silently, so the output can have fewer
		// entries than declared fields with no sign of an error.
		for(Field f:this.getClass().getFields()){
			try {
				result+= f.getName()+"="+f.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
		return result;
	}
	
}
