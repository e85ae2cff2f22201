/*
 * Wraps a list of textbook version entries with a state string, and each class describes itself
 * through one reflective toString over its public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**教材版本信息*/
public class TeachingBookVersionInfo implements Serializable {
	public String state;
	public List<TeachingBookVersion> versionList;

	/**
	 * Each field appends name=value, then a newline and a comma, and the substring drops only the
	 * last comma. For state="1" with an empty versionList, the text holds state=1 and
	 * versionList=[] and ends in a newline before the bracket.
	 */
	@Override
	public String toString() { 
		String str = "";
		Field fields[] = this.getClass().getFields();
		for(Field f : this.getClass().getFields() ){
			try {
				str = str + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
	}

	public class TeachingBookVersion implements Serializable {

		public String code;
		public int id;
		public String version;
		@Override
		public String toString() {
			String str = "";
			Field fields[] = this.getClass().getFields();
			for(Field f : this.getClass().getFields() ){
				try {
					str = str + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
		}
	}
}
