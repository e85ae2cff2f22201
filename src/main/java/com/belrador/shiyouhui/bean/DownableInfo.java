/*
 * Groups three kinds of records under one state and a tokens amount: ResourceList, UserTicketsList
 * and CoordinaryInfoTolist entries. Each nested type is a non-static inner class, so every
 * instance holds a reference to an enclosing DownableInfo, and serializing one also writes that
 * enclosing object. The outer toString prints each list through its elements' toString, so the
 * output nests the inner class names and their brackets.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class DownableInfo implements Serializable {
	public String state;
	public Double tokens;
	public List<ResourceList> resourceList;
	public List<UserTicketsList> userTicketsList;
	public List<CoordinaryInfoTolist> coordinaryInfoTolist;

	/**
	 * Construction needs an enclosing DownableInfo, as in outer.new ResourceList().
	 */
	public class ResourceList implements Serializable {
		public int id;
		public String store_path;
		public String user_stag;
		public String alias_name;
		public String doc_type;
		public String resource_type;
		public String res_name;
		public String res_chapter;
		public String res_section;
		public String res_version;
		public String res_lessonPeriod;
		public Double tokens;
		public Double tickets;
		public int down_count;
		public int is_delete;
		public String create_time;
		public String modify_time;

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

			// getSimpleName gives only ResourceList, without the enclosing class name, so the text
			// reads ResourceList[...].
			info = this.getClass().getSimpleName()
					+ "["
					+ (fields.length != 0 ? info.substring(0,
							info.length() - 1)

					: info) + "]";

			return info;
		}
	}

	/**
	 * Each entry carries a Double par_value that may be null and an int state that prints 0 unless
	 * set.
	 */
	public class UserTicketsList implements Serializable {
		public int id;
		public Double par_value;
		public int state;
		public String create_time;
		public String modify_time;
		public String user_stag;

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

	public class CoordinaryInfoTolist implements Serializable {
		public int resource_id;
		public int state;
		public Double verify_mark;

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

			// With resource_id 5, state 1 and verify_mark unset, the pairs read resource_id=5,
			// state=1 and verify_mark=null, each followed by a newline and all but the last by a
			// comma, in whatever order getFields returns.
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
