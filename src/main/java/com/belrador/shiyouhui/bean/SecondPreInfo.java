/*
 * Holds a paged set of entries: a state string, a count, a Page of paging and ordering settings,
 * and a list of SecondPreparationTOList items. Both nested types are inner classes, so each
 * instance is tied to an enclosing SecondPreInfo, and serializing one also carries that outer
 * object along. Every type builds its toString by reflection over its public fields, so the nested
 * Page and list values are printed through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SecondPreInfo implements Serializable {
	 public String state;
	 public int nums;
	 public String secondPreparationByPage;
	 public Page page;
	 public List<SecondPreparationTOList> secondPreparationTOList;
	 /**
	  * Non-static inner class: creating a Page needs an existing SecondPreInfo instance.
	  */
	 public class Page implements Serializable{
		public int perPageCount;
		public int sumPage;
		public String order_filed;
		public String user_stag;
		public int currentPage;
		public int startRow;
		public String defaultString;
		public String order_type;
		
		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			// getFields returns only public fields, so the implicit reference to the outer
			// instance is left out of the output.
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
	public class SecondPreparationTOList implements Serializable{
		public String grade;
		public int co_id;
		public String resource_id;
		public String co_title;
		public String doc_type;
		public String create_time;
		public int id;
		public String subject;
		public int co_mark;
		public int state;
		public String display_name;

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
