/*
 * Represents a tree of evaluation rules: each node carries ids, a level, a markStandard, texts,
 * and a list of child rules of the same type.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ActivityEvaluateRule implements Serializable {
	public int parentId;
	public int markStandard;
	public String desc;
	public String evaluateTitle;
	public int id;
	public int level;

	public List<ActivityEvaluateRule> children;

	@Override
	public String toString() {
		// Printing recurses through children via List.toString, so a deep tree produces one set of
		// nested brackets per level.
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
