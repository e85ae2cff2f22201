/*
 * A flat record of one alliance membership row, with no nested types. It holds ids, counts and
 * name, location and time strings. OrgUnionInfo uses it as the element type of its lists.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OrgUnionDetailInfo implements Serializable{

	public String quit_time;
	public int id;
	public int org_id;
	public String state;
	public String display_name;
	public String alliance_name;
	public String alliance_province;
	public String org_alliance_position;
	public int alliance_id;
	public int resource_nums;
	public int sum_nums;
	public int join_type;
	public String alliance_org_name;
	public String alliance_desc;
	public String create_time;
	public String alliance_city;
	public String alliance_user_stag;
	public int org_nums;
	public int alliance_org_id;
	public String alliance_town;
	/**
	 * states is a separate field from state. Both are strings and both are printed.
	 */
	public String states;
	
	/**
	 * Because every field is public, all 21 appear in the text, with ints as numbers and unset
	 * strings as "null".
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
	
}
