/*
 * Holds a state string and a list of OrgInfoToList entries, each with an org_name, and prints both
 * through reflective toString methods.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AcReportOrgsInfo implements Serializable{
	public String state;
	public List<OrgInfoToList> orgInfoToList;
	@Override
	public String toString() {
		// The list field prints through List.toString, which calls each entry's own toString, so
		// the entries appear nested inside the outer brackets.
		String text = "";
		Field[] fields = getClass().getFields();
		for (Field f : getClass().getFields()) {
			try {
				text += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		// A field whose read throws is left out instead of failing the whole string.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}
	public class OrgInfoToList implements Serializable{
		public String org_name;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					text += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}
	}
	
}
