/*
 * Wraps a single ResultInfo, which holds a state string, a Result and a page. Result holds a list
 * whose element type is SponorActivityList.ActivitySponsorshipTOs. Both the page and the list
 * elements use types nested in SponorActivityList rather than types declared here. Every class
 * prints itself with the same reflection toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgSponedActivities implements Serializable{

	public ResultInfo results;
	public class ResultInfo implements Serializable{
		public String state;
		public Result result;
		/**
		 * The page's type is SponorActivityList.Page, so whatever fields that class declares are
		 * what this holds and prints.
		 */
		public SponorActivityList.Page page;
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
		public class Result implements Serializable{
			/**
			 * toString prints this field under its own name, "ActivitySponsorshipTO", and the
			 * elements through their own toString.
			 */
			public List<SponorActivityList.ActivitySponsorshipTOs> ActivitySponsorshipTO;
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
	 * When results is null, the text is just "OrgSponedActivities[results=null\n]".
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
