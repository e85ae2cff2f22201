/*
 * Holds one Results object, which carries a list of UserRoleOrgTo entries plus state and info
 * strings. Each entry pairs a roleName with an int role_id. The classes nest two levels deep as
 * non-static inner classes, so a UserRoleOrgTo needs a Results instance, which in turn needs an
 * OrgRoleList.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgRoleList implements Serializable{

	public Results results;
	public class Results implements Serializable{
		/**
		 * The field shares its name with the nested class. Java keeps field names and type names
		 * apart, so the element type still resolves to the UserRoleOrgTo class declared below.
		 */
		public List<UserRoleOrgTo> UserRoleOrgTo;
		public String state;
		public String info;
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
		public class UserRoleOrgTo implements Serializable{
			public String roleName;
			public int role_id;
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
	}
	/**
	 * The outer text embeds Results' text, which embeds the list and each entry, so the output
	 * nests square brackets several levels deep.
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
