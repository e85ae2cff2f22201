/*
 * Wraps a state string, a count and a list of CoordinaryPlanComment items, and toString prints
 * that list through each element's own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CoordinaryPlanComments implements Serializable {
	public String state;
	public int nums;
	public List<CoordinaryPlanComment> coordinaryPlanComments;

	@Override
	public String toString() {
		String info = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			// getFields returns only public fields, including inherited public ones, so private or
			// package-level fields never appear.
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
