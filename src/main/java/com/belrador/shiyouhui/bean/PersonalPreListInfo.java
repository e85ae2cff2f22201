/*
 * Holds two lists of the same Books type, books and coordinaryIndividualBooks, together with a
 * Page, a status string and a count. Because both lists share the Books shape, one record type and
 * one toString serve either list.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PersonalPreListInfo implements Serializable {

	public class Books implements Serializable {

		public int orgId;
		public String subject;
		public String orgName;
		public String semester;
		public String textbook;
		public String grade;
		public int id;
		public String dir;
		public String years;
		public String createUser;
		public String display_name;
		public String clas;
		public int studentsNum;

		@Override
		public String toString() {
			String result="";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					// Any public field added to Books shows up in the printed text for both lists
					// without an edit here, since the names come from reflection.
					result += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
		}
	}

	public class Page implements Serializable {
		public int currentPage;
		public int perPageCount;
		public int resource_id;
		public int startRow;
		public int sumPage;
		/**
		 * This Page has its own nums field next to the outer num field, so a count can sit in
		 * either place. toString prints both, and each reads 0 when unset.
		 */
		public int nums;

		@Override
		public String toString() {
			String result="";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					
					result += field.getName() + "=" + field.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
		}
	}

	public List<Books> books;
	public List<Books> coordinaryIndividualBooks;
	public Page page;
	public String state;
	public int num;

	@Override
	public String toString() {
		String result="";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				
				result += field.getName() + "=" + field.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
	}
}
