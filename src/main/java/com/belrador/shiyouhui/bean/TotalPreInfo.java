/*
 * Holds counts, a path string and one nested record for submitted collaborative work. The nested
 * record is a non-static inner class, so it can only be created with an enclosing TotalPreInfo.
 * Its reflective toString is reached when the outer toString prints it.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**已提交的协同信息实体类*/
public class TotalPreInfo implements Serializable{

	public int hasSubmitNum;
	public CoordinaryInfoTO coordinaryInfoTO;
	public String pdfPath;
	public int hasJoinNum;
	public int down_count;

	/**
	 * The int counts never print as null; they show 0 when unset.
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

	public class CoordinaryInfoTO implements Serializable {
		public int id;
		public String subject;
		public String grade;
		/**
		 * Wrapper Double, so a missing value is null and prints as null rather than 0.0. The same
		 * holds for ave_pre_mark.
		 */
		public Double verify_mark;
		public String verify_name;
		public String create_user_stag;
		public String create_time;
		public int resource_id;
		public String res_name;
		public String display_name;
		public String doc_type;
		public String file_path;
		public String store_path;
		public String second_verify_user_stag;
		public String first_verify_user_stag;
		public String co_title;
		public int co_mark;
		public int state;
		public int w_resource_id;
		public Double ave_pre_mark;
		public int info_co_state;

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
