/*
 * Carries a state, a list of CoordinaryIndividualProgressList rows, a single
 * CoordinaryIndividualBook, a count and a Page. All three nested types are inner classes, so each
 * instance is bound to an enclosing EduStepsListInfo. Every type prints its public fields by
 * reflection, and the outer toString nests the text for the book, the list and the page inside its
 * brackets.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EduStepsListInfo implements Serializable {
	
	public String state;
	public List<CoordinaryIndividualProgressList> coordinaryIndividualProgressList;
	/**
	 * A single object, unlike the progress list beside it.
	 */
	public CoordinaryIndividualBook coordinaryIndividualBook;
	public int num;
	public Page page;
	
	public class CoordinaryIndividualBook implements Serializable {
		public int id;
		public int orgId;
		public String orgName;
		public String years;
		public String clas;
		public String subject;
		public String semester;
		public int studentsNum;
		public String createUser;
		public String dir;
		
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
	
	/**
	 * Each row carries the ints weekly and classNum, which print 0 unless set.
	 */
	public class CoordinaryIndividualProgressList implements Serializable {
		public int id;
		public int incoId;
		public String teachingContent;
		public String createTime;
		public int weekly;
		public int classNum;
		public String note;
		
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
	
	/**
	 * Has the same fields as EduDocHisInfo.Page but is a distinct inner type, so neither can be
	 * assigned to the other.
	 */
	public class Page implements Serializable {
		public int id;
		public int sumPage;
		public int startRow;
		public int currentPage;
		public int perPageCount;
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

		// A null list, book or page prints as the word null, since string concatenation converts
		// null that way.
		info = this.getClass().getSimpleName() + "["
				+ (fields.length != 0 ? info.substring(0, info.length() - 1)

				: info) + "]";

		return info;
	}
}
