/*
 * Holds one comment tied to a plan by coordinary_plan_id, and prints its public fields by
 * reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CoordinaryPlanComment implements Serializable {
	public int id;
	public int coordinary_plan_id;
	public String user_stag;
	public String content;
	public String create_time;

	public String display_name;

	@Override
	public String toString() {
		String info = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				// A field whose value cannot be read is skipped, because the catch block is empty.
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
