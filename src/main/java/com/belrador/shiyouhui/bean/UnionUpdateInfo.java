/*
 * Carries data for editing a research union: a state string, the union record, a details string,
 * an info string and a user record. Both record types are non-static inner classes that hold a
 * reference to the enclosing object, so Java serialization of either also writes that object. Each
 * class prints its public fields by reflection, so the outer toString embeds the text of both
 * records.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**教研联盟修改信息实体类*/
public class UnionUpdateInfo implements Serializable{
	public String state;
	public OrgAllianceTo orgAllianceTo;
	public String orgAllianceToDetails;
	public String info;
	public BasicUserTo basicUserTo;
	
	/**
	 * A null record prints as null; the nested toString is reached only when that record is set.
	 */
	@Override
	public String toString() { 
		String str = "";
		Field fields[] = this.getClass().getFields();
		for(Field f : this.getClass().getFields() ){
			try {
				str = str + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
	}

	/**
	 * Its toString prints every public field, including mail and phone, so the printed text of
	 * this object or of its enclosing one carries those values.
	 */
	public  class BasicUserTo implements Serializable{
		public String user_stag;
		public String real_name;
		public String display_name;
		public String mail;
		public String phone;
		public String introduction;
		public String location_province;
		public String location_city;
		public String location_town;
		public String sex;
		public String create_time;
		public String file_path;
		public String personPic;
		
		@Override
		public String toString() {
			String str = "";
			Field fields[] = this.getClass().getFields();
			for(Field f : this.getClass().getFields() ){
				try {
					str = str + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
		}
	}
	
	public class OrgAllianceTo implements Serializable{
		public int id;
		public int org_id;
		public String alliance_name;
		public String alliance_desc;
		public String alliance_province;
		public String alliance_city;
		public String alliance_town;
		public String alliance_user_stag;
		public String states;
		public String create_time;
		public String alliance_org_name;
		public String org_alliance_position;
		public String join_type;
	
		@Override
		public String toString() {
			String str = "";
			Field fields[] = this.getClass().getFields();
			for(Field f : this.getClass().getFields() ){
				try {
					str = str + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
		}
	}
}
