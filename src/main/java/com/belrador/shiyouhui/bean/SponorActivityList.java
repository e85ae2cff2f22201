/*
 * Holds sponsorship and activity rows in several shapes: three lists and one single
 * ActivitySponsorshipTOs record, an OInfo organisation record, a Page, and a state string with a
 * count. Every list uses the same row type, and any of them may be left null. All four types print
 * by reflecting over their public fields, and nested records and lists are shown through their own
 * toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SponorActivityList implements Serializable {
	public String state;
	public int nums;
	public List<ActivitySponsorshipTOs> activitySponsorshipTOs;
	public List<ActivitySponsorshipTOs> activitySponsorshipTOList;
	public Page page;
	public ActivitySponsorshipTOs activitySponsorshipTO;
	public OInfo oInfo;
	public List<ActivitySponsorshipTOs> activityInfoList;

	public class Page implements Serializable {
		public int currentPage;
		/**
		 * Page has its own nums, which is separate from the outer nums; the two are independent
		 * fields.
		 */
		public int nums;
		public int perPageCount;
		public String user_stag;
		public int startRow;
		public int sumPage;


		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}

	/**
	 * Inner class holding one sponsorship row: amounts and prices as primitive doubles, ids and
	 * states as ints, and times and locations as strings.
	 */
	public class ActivitySponsorshipTOs implements Serializable {
		/**
		 * own is a primitive boolean here, so it defaults to false and never prints as null.
		 */
		public boolean own;
		public String activity_user_stag;
		public int time_over;
		public int activityId;
		public double sponsorshipAmount;
		public double pricePerSec;
		public String activity_title;
		public String activity_recommend;
		public String end_time;
		public String sponsorshipName;
		public double oncePrice;
		public String org_id;
		public String location_city;
		public String org_name;
		public int resource_id;
		public String location_province;
		public String result;
		public String org_city;
		public String location_town;
		public String org_province;
		public String org_town;
		public String start_time;
		public int sponsorshipId;
		public String activity_org_name;
		public double sponsorshipBalance;
		public String limitType;
		/**
		 * state and activity_state are two distinct int fields, while the outer class's state is a
		 * String.
		 */
		public int state;
        public int activity_state;
		public int id;
		public String create_time;
		public String modify_time;
		public int activity_organizer;
		public int count ;
		public String applyState ;
		public int attend_state;
		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}
	/**
	 * OInfo describes one organisation; its state and id are ints and the other fields are
	 * strings.
	 */
	public class OInfo implements Serializable{
	 public String org_name;
	 public String modify_time;
	 public String join_type;
	 public String org_town;
	 public String org_city;
	 public String org_comments;
	 public int state;
	 public String org_no;
	 public int id;
	 public String org_province;
	 public String org_type;
	 public String user_stag;
	 public String create_time;
	 
		 @SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String toString() {
		// getFields includes all eight public fields, so each list, the single record, oInfo and
		// page appear, and those left unset print as null.
		Class class1 = this.getClass();
		Field[] fields = class1.getFields();
		String data = "";
		for (Field f : fields) {
			try {
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
