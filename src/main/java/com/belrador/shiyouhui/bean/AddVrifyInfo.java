/*
 * Carries group_id, co_id and a user_stag, and prints them reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class AddVrifyInfo implements Serializable {
	public int group_id;
	public int co_id;
	public String user_stag;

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
		// With group_id 3, co_id 5 and no user_stag, this yields
		// AddVrifyInfo[group_id=3\n,co_id=5\n,user_stag=null\n] in declaration order.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

}
