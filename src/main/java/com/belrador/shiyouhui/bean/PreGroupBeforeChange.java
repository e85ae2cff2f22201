/*
 * Holds one group record and a separate string. The nested Groupinfo carries the group's ids,
 * names and flags, and both classes print themselves by listing public fields reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PreGroupBeforeChange implements Serializable {

	public Groupinfo groupinfo;
	/**
	 * A plain String beside the typed groupinfo object; nothing here parses it into a Groupinfo.
	 */
	public String groupinfoByGroupId;

	public class Groupinfo implements Serializable {
		public int id;
		public int different_org;
		public String group_name;
		public String group_comment;
		/**
		 * org_id is a String here while id and different_org are ints, so it keeps whatever text
		 * it is given, including non-numeric values.
		 */
		public String org_id;
		public int join_authority;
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
