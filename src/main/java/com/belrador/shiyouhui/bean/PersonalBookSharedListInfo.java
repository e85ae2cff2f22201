/*
 * Holds a list of CoordinaryIndividualShares rows, a Page of paging numbers, a count and a status
 * string, and each type prints its public fields by reflection. This Page mixes int fields with
 * Boolean ones. An unset flag therefore stays null rather than false, while an unset int falls
 * back to 0.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PersonalBookSharedListInfo implements Serializable {

	public class CoordinaryIndividualShares implements Serializable {
		public String createTime;
		public int incoId;
		public int id;
		public String shareObj;
		public int shareType;
		public String display_name;

		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			// Because the exception is swallowed, a field that cannot be read is left out of the
			// text silently instead of failing the whole call.
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this)
							+ "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()
					+ "["
					+ (fields.length == 0 ? result : result.substring(0,
					result.length() - 1)) + "]";
		}
	}

	public class Page implements Serializable {
		public int perPageCount;
		public int currentPage;
		/**
		 * isLimit and alive are Boolean objects, so toString prints null when they are unset.
		 * Unboxing either one into a boolean while it is null throws NullPointerException.
		 */
		public Boolean isLimit;
		public int id;
		public Boolean alive;
		public int sumPage;
		public int startRow;

		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this)
							+ "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()
					+ "["
					+ (fields.length == 0 ? result : result.substring(0,
					result.length() - 1)) + "]";
		}
	}

	public List<CoordinaryIndividualShares> coordinaryIndividualShares;
	public Page page;
	public int nums;
	public String state;

	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {

				result += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName() + "["
				+ (fields.length == 0 ? result : result.substring(0, result.length() - 1)) + "]";
	}
}
