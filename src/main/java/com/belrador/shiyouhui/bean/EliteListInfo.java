/*
 * Wraps a single Results object, which holds an info message, a state, a Page and a list of
 * BasicUserTo rows with user and organisation details. Results is an inner class of EliteListInfo,
 * and BasicUserTo and Page are inner classes of Results, so each row needs a Results instance to
 * exist. Every level prints its public fields by reflection, so the outer text nests Results[...]
 * with the page and rows inside.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EliteListInfo implements Serializable {

	public Results results;

	public class Results implements Serializable {
		public String info;
		public String state;
		public Page page;
		/**
		 * The field shares its name with the BasicUserTo type, which Java allows because field and
		 * type names are kept apart; toString prints it as BasicUserTo=.
		 */
		public List<BasicUserTo> BasicUserTo;

		public class BasicUserTo implements Serializable {
			public int id;
			public String real_name;
			public String display_name;
			public String user_stag;
			public String org_name;
			public String org_no;
			public String org_type;
			public String org_province;
			public String org_city;
			public String org_town;
			public String org_comments;
			public int org_id;
			public String join_type;
			public String create_time;
			/**
			 * Both an int state and a String states are kept as separate fields, and neither is
			 * derived from the other here.
			 */
			public int state;
			public String states;
			public String file_path;
			public String personPic;

			@Override
			public String toString() {
				String info = "";
				Field[] fields = this.getClass().getFields();
				for (Field field : this.getClass().getFields()) {
					try {
						// The pair spans two source lines but builds the same text: name=value,
						// then a newline, then a comma.
						info += field.getName() + "=" + field.get(this)
								+ "\n,";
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
			/**
			 * Unlike the Page in EduDocHisInfo, this one has nums and no id.
			 */
			public int sumPage;
			public int nums;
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
						info += field.getName() + "=" + field.get(this)
								+ "\n,";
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
