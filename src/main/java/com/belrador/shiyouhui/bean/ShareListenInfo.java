/*
 * Holds a paged list of ShareListenLessonList rows with a state string, a count and a Page. Page
 * and ShareListenLessonList are inner classes, so they are created against an existing
 * ShareListenInfo. Each type's toString walks its own public fields by reflection and joins the
 * name=value pairs.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ShareListenInfo implements Serializable {
	public String state;
	public int nums;
	public List<ShareListenLessonList> shareListenLessonList;
	public Page page;

	public class Page implements Serializable {
		public int startRow;
		public int currentPage;
		public String create_user_stag;
		public int perPageCount;
		public int listen_lesson_id;
		public int sumPage;


		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			// A field whose get throws is skipped silently, so the string shows only the fields
			// that could be read.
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

	public class ShareListenLessonList implements Serializable {
		public String user_stag;
		public String display_name;
		public String org_name;
		public String org_province;
		public String share_obj;
		public String org_city;
		public int listen_lesson_id;
		public int is_free;
		public int share_type;
		public int id;
		/**
		 * tokens is a primitive double, so an unset value prints as 0.0 rather than null.
		 */
		public double tokens;
		public String org_town;
		public String create_user_stag;
		public int org_id;
		public String create_time;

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
				// shareListenLessonList is joined through concatenation, which uses the list's own
				// toString, and a null list prints as null.
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}

}
