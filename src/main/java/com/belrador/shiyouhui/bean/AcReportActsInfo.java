package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AcReportActsInfo implements Serializable{
	public String state;
	public List<ActivityReports> activityReports;
	
	/**
	 * Prints each public field as "name=value\n," in getFields order, then drops the last comma.
	 * State "ok" with an empty list gives "AcReportActsInfo[state=ok\n,activityReports=[]\n]".
	 */
	@Override
	public String toString() {
		String temp = "";
		Field[] fields = getClass().getFields();
		for (Field f : getClass().getFields()) {
			try {
				temp += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		temp = getClass().getSimpleName() + "[" + (fields.length == 0 ? temp : temp.substring(0, temp.length() - 1)) + "]";
		return temp;
	}

	/**
	 * Non-static, so serializing an instance also writes its enclosing AcReportActsInfo.
	 */
	public class ActivityReports implements Serializable{
		public String activity_title;
		@Override
		public String toString() {
			String temp = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					temp += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			temp = getClass().getSimpleName() + "[" + (fields.length == 0 ? temp : temp.substring(0, temp.length() - 1)) + "]";
			return temp;
		}
		
	}

}
