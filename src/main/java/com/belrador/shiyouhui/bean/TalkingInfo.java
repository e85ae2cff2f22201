/*
 * Holds a paged list of ExplainLessonList entries with an int state, a count and a Page of paging,
 * ordering and location settings. Both this class and Page print by reflecting over their public
 * fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class TalkingInfo implements Serializable {
	public List<ExplainLessonList> explainLessonList;
	public Page page;
	public int state;
	public int nums;
	/**
	 * Inner class, so a Page is created only through a TalkingInfo instance.
	 */
	public class Page implements Serializable{
		public int startRow;
		public String defaultString;
		public String user_stag;
		public int perPageCount;
		public int currentPage;
		public String order_filed;
		public String order_type;
		public int id1;
		public int sumPage;
		public String location_province;
		public String location_city;
		public String location_town;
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
			// fields.length is never 0 for Page, so the trimming branch always runs and removes
			// the last comma.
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
		// The list and page appear through their own toString, and int state prints 0 when unset.
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
