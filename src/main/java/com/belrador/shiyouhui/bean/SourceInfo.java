/*
 * Holds a paged set of entries with an int state, a count and a Page of paging settings.
 * resourceList and resources are two lists that share the element type ResourceList.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SourceInfo implements Serializable {
	public int nums;
	/**
	 * state is an int here, so it defaults to 0 and prints as a number.
	 */
	public int state;
	public Page page;
	public List<ResourceList> resourceList;
	public List<ResourceList> resources;

	public class Page implements Serializable {
		public int startRow;
		public String orgs;
		public int perPageCount;
		public String user_stag;
		public int sumPage;
		public int currentPage;
		public String defaultString;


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
				// Both lists and page are printed through their own toString when joined into
				// data.
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
