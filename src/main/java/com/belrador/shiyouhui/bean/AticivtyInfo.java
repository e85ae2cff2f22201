/*
 * Holds a state string, an int nums, a Page of paging, sort and location filter fields, and a list
 * of ActivityInfoList rows describing activities: titles, organizer, org and location fields, time
 * bounds, and several int state and authority codes. The three classes render their public fields
 * through identical reflective toString methods, and the outer output nests the page and each row.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AticivtyInfo implements Serializable {
	public String state;
	public int nums;
	public Page page;
	public List<ActivityInfoList> activityInfoList;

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
		// For state "1", nums 0, a null page and an empty standard list, the text reads
		// AticivtyInfo[state=1\n,nums=0\n,page=null\n,activityInfoList=[]\n] in declaration order.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	public class Page implements Serializable {
		public String defaultString;
		public String location_city;
		public int startRow;
		public int perPageCount;
		public String location_province;
		public String location_town;
		public String user_stag;
		public String order_type;
		public String order_filed;

		public int sumPage;
		public int currentPage;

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

	public class ActivityInfoList implements Serializable {
		public String end_time;
		public String org_city;
		public int attend_state;
		public String activity_org_name;

		public String activity_user_stag;
		public String create_time;

		public String location_province;
		public String start_time;
		public String location_town;
		/**
		 * activity_organizer is an int here, whereas ActReportInfo and ActReportFiledsInfo hold it
		 * as a String.
		 */
		public int activity_organizer;
		public int resource_id;
		public int attend_authority;

		public String activity_recommend;
		public int state;
		public String activity_title;
		/**
		 * org_id is held as a String, while id and resource_id are ints.
		 */
		public String org_id;
		public String org_province;
		public String org_town;
		public String modify_time;
		public String location_city;
		public int id;
		public int activity_state;
		public String orgNames;
		public int time_over;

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
