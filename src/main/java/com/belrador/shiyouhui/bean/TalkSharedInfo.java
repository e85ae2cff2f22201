/*
 * Wraps a single ExplainLessonback record with a state string, and both print by reflecting over
 * their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class TalkSharedInfo implements Serializable {
	public String state;
	public ExplainLessonback explainLessonback;

	/**
	 * Inner class holding one record's ids, strings and int flags; every int field prints 0 when
	 * unset.
	 */
	public class ExplainLessonback implements Serializable {
		public String create_time;
		public String create_user_stag;
		public String display_name;
		public int status;
		public String modify_time;
		public int id;
		public String subject;
		/**
		 * resource_id and resource_id_flv are separate int ids, and both are 0 when unset.
		 */
		public int resource_id;
		public int resource_id_flv;
		public int preparation_lesson_id;
		public String title;
		public int type;
		public int flag;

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
				// explainLessonback is printed through its own toString, so its bracketed text
				// sits inside this one, for example
				// TalkSharedInfo[state=...\n,explainLessonback=ExplainLessonback[...]\n] when
				// fields come back in declaration order.
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}
}
