/*
 * Holds one page of a person's past score reports: a list of per-report summaries, paging data, a
 * count and a state. The CoordinaryIndividualScoreList in this file is a different class from the
 * one with the same simple name in ScoreDetailInfo; it carries report-level statistics rather than
 * per-student scores. Everything prints reflectively, with the rows and the page nested inside the
 * outer text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 19 获取个人历年成绩报告统计
 * 
 * 
 */
public class ScoreHistoryInfo implements Serializable {

	public int num;
	public Page page;
	public String state;
	public List<CoordinaryIndividualScoreList> coordinaryIndividualScoreList;

	// ============================================
	
	public class CoordinaryIndividualScoreList implements Serializable{

		public String score;
		public int id;
		public int incoId;
		public double passRate;
		public String createTime;
		public double aveScore;
		public double excellentRate;
		public int unpassNum;
		public String title;
		public String className;	// 班级名称
		public int totalCount;		// 	总人数
		public double totalScore;	// 总分
		public double excellentScore;// 	优秀标准
		public double maxScore;		// 最高分
		public double minScore;		// 最低分
		
		@Override
		public String toString() {
			// The printed simple name is the same as that of ScoreDetailInfo's row class, so the
			// printed text alone does not tell the two apart.
			Class<? extends CoordinaryIndividualScoreList> clazz = CoordinaryIndividualScoreList.this.getClass();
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
	 * Holds only paging state, unlike the Page in SavedReportInfo, which also carries filters.
	 */
	public class Page implements Serializable{

		public int currentPage;
		/**
		 * Boolean is boxed, so alive and isLimit can be null and then print as null.
		 */
		public Boolean alive; 		//是否存活
		public int perPageCount; 	//每页多少条记录
		public int id; 				//对象id
		public int startRow; 		//起始行的行号
		public Boolean isLimit; 		//是否限制
		public int sumPage; 			//总页数

		@Override
		public String toString() {
			Class<? extends Page> clazz = Page.this.getClass();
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
		// The page prints as page=Page[...], or as page=null when it was not set.
		Class<? extends ScoreHistoryInfo> clazz = ScoreHistoryInfo.this.getClass();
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
