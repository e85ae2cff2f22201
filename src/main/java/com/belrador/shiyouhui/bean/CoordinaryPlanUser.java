/*
 * Holds one user's entry in a plan, linked by coordinary_plan_id, with the same reflective
 * toString as the other beans.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CoordinaryPlanUser implements Serializable {
	public int id;
	public int coordinary_plan_id;
	public String user_stag;
	public String create_time;
	public int state;
	public String modify_time;

	public String display_name;

	@Override
	public String toString() {
		String info = "";
		// Used only for its length, which decides whether the trailing comma is cut; the loop
		// fetches the fields again.
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				info += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}

		info = this.getClass().getSimpleName() + "["
				+ (fields.length != 0 ? info.substring(0, info.length() - 1)

				: info) + "]";

		return info;
	}
}
