/*
 * Holds one personal score report: a summary object with class, test and rate figures, plus a list
 * of per-student score rows. Both nested types are inner classes that print reflectively. The
 * outer toString includes their text, printing the summary directly and the rows in the list's
 * format.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 20 查看个人成绩报告
 * 
 * 
 */
public class ScoreDetailInfo implements Serializable{

	public String state;
	public CoordinaryIndividualScoreRe coordinaryIndividualScoreRe;
	public List<CoordinaryIndividualScoreList> coordinaryIndividualScoreList;

	// ============================================
	
	public class CoordinaryIndividualScoreList implements Serializable{

		/**
		 * A row for one student; score is a String, so entries that are not numbers print exactly
		 * as received.
		 */
		public String name;
		public String studentId;
		public int id;
		public int scoreId;
		public String score;

		@Override
		public String toString() {
			Class<? extends CoordinaryIndividualScoreList> clazz = CoordinaryIndividualScoreList.this
					.getClass();
			String str = "";
			Field[] fields = clazz.getFields();
			for (Field field : clazz.getFields()) {
				try {
					str += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			// 加中括号、去掉“，”
			str = clazz.getSimpleName() + "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
			return str;
		}
	}

	/**
	 * The summary figures arrive ready-made; this class computes none of them and does not check
	 * passRate or aveScore against the counts.
	 */
	public class CoordinaryIndividualScoreRe implements Serializable{

		public int id;
		public int incoId;
		public int scoreId;
		public String score; 					//"原始分数",
		public String title; 					//"标题",
		public String question; 				//"其他条件",
		public String skill; 					//"能力要求",
		public String opinion; 					// "反思意见",
		public String className; 				// "班级名称",
		public String classId;					// "班级id",
		public String testTime;					// "考试时间",
		public String createTime;				//"创建时间",
		public int totalCount;					// "总人数",
		public int unjoinCount;					//"未参加人数",
		public int unpassNum;					//"未及格人数",
		/**
		 * Primitive doubles default to 0.0, so a rate that is missing prints as 0.0 rather than
		 * null.
		 */
		public double passRate;					//"及格率",
		public double excellentRate;			//"优秀率",
		public double aveScore;					//"平均分",
		public double totalScore;				//"总分",
		public double excellentScore;			//"优秀标准"
		@Override
		public String toString() {
			// Nineteen public fields are printed, and a primitive double such as aveScore prints
			// in Double.toString form, for example 78.5.
			Class<? extends CoordinaryIndividualScoreRe> clazz = CoordinaryIndividualScoreRe.this
					.getClass();
			String str = "";
			Field[] fields = clazz.getFields();
			for (Field field : clazz.getFields()) {
				try {
					str += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			// 加中括号、去掉“，”
			str = clazz.getSimpleName() + "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
			return str;
		}

	}

	@Override
	public String toString() {
		// The summary prints as coordinaryIndividualScoreRe=CoordinaryIndividualScoreRe[...], or
		// as null when unset.
		Class<? extends ScoreDetailInfo> clazz = ScoreDetailInfo.this.getClass();
		String str = "";
		Field[] fields = clazz.getFields();
		for (Field field : clazz.getFields()) {
			try {
				str += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		// 加中括号、去掉“，”
		str = clazz.getSimpleName() + "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
		return str;
	}

}
