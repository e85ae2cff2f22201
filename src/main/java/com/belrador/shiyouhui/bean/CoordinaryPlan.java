/*
 * Holds one plan record in public fields, including its list of CoordinaryPlanUser entries, and
 * renders every public field as text by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CoordinaryPlan implements Serializable {
	public int lesson_group_id;
	public int id;
	public String create_time;
	public String create_user_stag;
	public String user_stags;
	public int type;
	public String group_name;
	public String title;
	/**
	 * Boxed, unlike the int fields, so an absent value stays null rather than 0.
	 */
	public Integer is_delete;
	public Integer state;
	public String modify_time;
	public String recommend;
	public String latest_time;

	public String display_name;
	public List<CoordinaryPlanUser> coordinaryPlanUsers;

	@Override
	public String toString() {
		String info = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				info += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}

		// Drops the final comma, so two fields a=1 and b=2 give a=1, newline, comma, b=2, newline
		// inside the brackets.
		info = this.getClass().getSimpleName() + "["
				+ (fields.length != 0 ? info.substring(0, info.length() - 1)

				: info) + "]";

		return info;
	}
}
