/*
 * Gathers a CoordinaryIndividualBook with a plan, a lesson-plan record, a progress record, a score
 * record, a list of curriculum slots and a status string. Each piece is its own inner class.
 * Several carry int ids such as bookId or incoId instead of object references, and nothing in this
 * code checks that those ids agree with the book's id. All seven types print their public fields
 * by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PersonalPreDetailInfo implements Serializable {

	public class CoordinaryIndividualPlan implements Serializable {

		public String pdfFilePath;
		public int id;
		public String uploadFile;
		public String swfFilePath;
		public int bookId;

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

	/**
	 * Like every inner class here, this type is non-static, so an instance exists only through an
	 * enclosing PersonalPreDetailInfo, written as outer.new CoordinaryIndividualLessonplanRe().
	 */
	public class CoordinaryIndividualLessonplanRe implements Serializable {
		public String relativePath;
		public int id;
		public String resourceName;
		public int uploadCount;
		public String resourcePath;
		public int incoId;
		public String createTime;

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

	public class CoordinaryIndividualScoreRe implements Serializable {

		/**
		 * The rates and most scores use the Double wrapper, so an absent value stays null and
		 * prints as null, while the int counts fall back to 0. score itself is a String, unlike
		 * totalScore and aveScore.
		 */
		public Double passRate;
		public Double totalScore;
		public int unjoinCount;
		public int id;
		public Double aveScore;
		public String title;
		public int incoId;
		public String score;
		public String className;
		public int totalCount;
		public Double excellentRate;
		public String createTime;
		public int unpassNum;
		public int allCount;
		public Double excellentScore;

		@Override
		public String toString() {
			String result="";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
		}
	}

	public class CoordinaryIndividualCurriculum implements Serializable {

		public int classId;
		/**
		 * dayOfWeek and lessonOfDay are plain ints with no range check here. Any number is kept as
		 * given, including 0 when unset.
		 */
		public int dayOfWeek;
		public int lessonOfDay;
		public String className;
		public int id;
		public int bookId;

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

	public class CoordinaryIndividualProgressRe implements Serializable {

		public int classNum;
		public int weekly;
		public String note;
		public String createTime;
		public String teachingContent;
		public int id;
		public int incoId;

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

	public class CoordinaryIndividualBook implements Serializable {

		public String clas;
		public int orgId;
		public String orgName;
		public String createUser;
		public String basicName;
		public int id;
		public String subject;
		public String semester;
		public String grade;
		public String dir;
		public String years;
		public int studentsNum;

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

	public CoordinaryIndividualBook coordinaryIndividualBook;
	public CoordinaryIndividualPlan coordinaryIndividualPlan;

	public CoordinaryIndividualLessonplanRe coordinaryIndividualLessonplanRe;

	public CoordinaryIndividualProgressRe coordinaryIndividualProgressRe;
	public String state;
	/**
	 * This field is a list rather than a single object, unlike the other parts, so one detail can
	 * hold several curriculum slots or none. A list that was never set stays null and prints as
	 * null.
	 */
	public List<CoordinaryIndividualCurriculum> coordinaryIndividualCurriculum;
	public CoordinaryIndividualScoreRe coordinaryIndividualScoreRe;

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
		// With seven public fields, the output has seven name=value pairs. Nested objects are
		// expanded through their own toString, and unset references are shown as null.
		return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
	}
}
