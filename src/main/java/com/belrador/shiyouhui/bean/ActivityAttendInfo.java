/*
 * Holds a state string, an int nums, a Page of sort and paging fields, and a listenLessonList of
 * lessons with title, subject, grade, ids and int flags; each class prints its public fields
 * reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ActivityAttendInfo implements Serializable{
	public String state;
	public int nums;
	public Page page;
	public List<ListenLessonList> listenLessonList;
	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for (Field f : getClass().getFields()) {
			try {
				text += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		// The page and list fields print through their own toString methods, so a null page shows
		// as page=null and an empty standard list as listenLessonList=[].
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	public class ListenLessonList implements Serializable{
		public String title;
		public String create_time;
		public int resource_id;
		public String subject;
		public String grade;
		public int id;
		public int is_free;
		public int type;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					text += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			// With title "A" and every other field unset, the ints read 0 and the strings null, so
			// the text lists title=A, create_time=null, resource_id=0 and so on.
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}
		
	}

	public class Page implements Serializable{
		public String user_stag;
		public String order_type;
		public String order_filed;
		public int startRow;
		public int currentPage;
		public int perPageCount;
		public int sumPage;
		public int id1;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					text += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}
		
		
	}

}
