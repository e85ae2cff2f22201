/*
 * Holds the answer about one activity and its attendance: a status string, a single ActivityInfos
 * record, a count and a Page that carries paging numbers plus sort, user and location filters. All
 * three classes share one reflective toString that lists every public field as name=value, so the
 * outer text embeds the Page and activity text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CheckAttendInfo implements Serializable {
	
	public String state;
	/**
	 * A single record rather than a list; it stays null until set, and then prints as null.
	 */
	public ActivityInfos activityInfos;
	public int nums;
	public Page page;
	
    @Override
    public String toString() {


        String string = "";

        Field[] f = getClass().getFields();
        Field[] fields = getClass().getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];

            try {
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
	
    
    public class Page implements Serializable{
    	public int currentPage;
		public int perPageCount;
		public int startRow;
		public int sumPage;
		public String order_type;//排序类型
		public String order_filed;//限制字段
		public String user_stag;
		public String defaultString;
		public String location_province;
		public String location_city;
		public String location_town;
		
	    @Override
	    public String toString() {


	        String string = "";

	        Field[] f = getClass().getFields();
	        Field[] fields = getClass().getFields();
	        int count = fields.length;

	        for (int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
    }
	
	
	public class ActivityInfos implements Serializable{

		public int id;
		public String activity_title;//活动标题
		public String activity_user_stag;//创建人
		public int activity_organizer;//主办单位
		public String activity_org_name;//主办单位名字
		public String location_province; // 所在省
		public String location_city; // 所在市
		public String location_town; // 所在区
		public int activity_state;//活动状态
		public String activity_recommend;//推荐内容
		public int resource_id;//资源id
		/**
		 * Read this as 0, 1 or 2 per the note; an unset int also reads 0, the same as not joined,
		 * and other values are not described.
		 */
		public int attend_state;//是否参与，0是没参与，1是报名，2是已参与
		public int attend_authority;//控制扫码签到的权限
		/**
		 * Times are kept as strings, so any ordering or comparison needs parsing by the caller.
		 */
		public String start_time;
		public String end_time;//封装字段
		public String org_id;
		public String org_province;
		public String org_city;
		public String org_town;
		public String modify_time;
		public String create_time;
		public int state;
		
		
	    @Override
	    public String toString() {

	        String string = "";

	        Field[] f = getClass().getFields();
	        Field[] fields = getClass().getFields();
	        int count = fields.length;

	        for (int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        // For a class with fields, the trailing comma of the last entry is removed; the empty
	        // case returns the brackets alone.
	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
		
	}
}
