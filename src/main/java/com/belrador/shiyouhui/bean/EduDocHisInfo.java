/*
 * Carries a state, a list of CoordinaryIndividualLessonplanList rows, a count and a Page of paging
 * values. Both nested types are inner classes tied to an enclosing EduDocHisInfo. Each prints its
 * own public fields by reflection, so the outer toString embeds their text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EduDocHisInfo implements Serializable {
	
	public String state;
	public List<CoordinaryIndividualLessonplanList> coordinaryIndividualLessonplanList;
	public int num;
	/**
	 * This is EduDocHisInfo.Page, a type separate from the Page classes of the other beans even
	 * where the fields match.
	 */
	public Page page;
	
	public class CoordinaryIndividualLessonplanList implements Serializable {
		public int id;
		public int incoId;
		public String relativePath;
		public String name;
		public String resourceName;
		public String resourcePath;
		public int uploadCount;
		public String createTime;
		public String period;
		public String preTime;
		
		@Override
		public String toString() {
			String info = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					// A failed read of one field leaves that field out of the text instead of
					// failing the whole call.
					info += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}

			info = this.getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? info.substring(0,
							info.length() - 1)

					: info) + "]";

			return info;
		}
	}
	
	public class Page implements Serializable {
		public int id;
		public int sumPage;
		public int startRow;
		public int currentPage;
		public int perPageCount;
		/**
		 * Boolean wrappers, so either flag may be null and then prints as null.
		 */
		public Boolean alive;
		public Boolean isLimit;
		
		@Override
		public String toString() {
			String info = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					info += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}

			info = this.getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? info.substring(0,
							info.length() - 1)

					: info) + "]";

			return info;
		}
	}
	
	@Override
	public String toString() {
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
