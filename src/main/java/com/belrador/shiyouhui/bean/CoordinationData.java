/*
 * Carries a state code, an info message, a userStags string and CoordinationsInfo rows grouped
 * into inner lists.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CoordinationData implements Serializable{
	
	public int state;
	public String info;
	public String userStags;
	public List<List<CoordinationsInfo>> data;
	@Override
	public String toString() {
		// This local shadows the info field, but field.get still reads the field itself.
		String info = "";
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
