/*
 * Wraps a single Resourceback record with a state string. Resourceback holds one resource's
 * descriptive strings, several int counters and flags, and two Double amounts, and both types
 * print by reflecting over their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class SrcSharedInfo implements Serializable{
	public String state;
	public Resourceback resourceback;
	
	/**
	 * Inner class, created only with an outer SrcSharedInfo instance.
	 */
	public class Resourceback implements Serializable{
		 public String create_time;
		 public String user_stag;
		 public String display_name;
		 public String resource_type;
		 public String alias_name;
		 public String school_type;
		 public int for_android;
		 public int down_count;
		 public String modify_time;
		 public String update_time;
		 public int share_id;
		 public String res_chapter;
		 public String grade;
		 public String res_name;
		 public String res_version;
		 public String res_description;
		 public String res_lessonPeriod;
		 public int res_permission;
		 public int is_delete;
		 /**
		  * tickets and tokens are boxed Double and may be null, while int fields such as
		  * down_count default to 0.
		  */
		 public Double tickets;
		 public int from_type;
		 public String w_res_name;
		 public int is_arrange;
		 public String subject;
		 public String doc_type;
		 public Double tokens;
		 public int id;
		 public String res_section;
		 public String store_path;
		 @SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					// Each pair ends in a newline followed by a comma, so in the output every
					// field after the first starts its line with a comma.
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}
	@SuppressWarnings("rawtypes")
	@Override
	public String toString() {
		Class class1 = this.getClass();
		Field[] fields = class1.getFields();
		String data = "";
		for (Field f : fields) {
			try {
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}
}
