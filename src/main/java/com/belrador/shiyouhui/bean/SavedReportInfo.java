/*
 * Holds one page of organisation usage reports: a list of report rows, a state, a count and the
 * paging settings used for the query. Each of the three classes prints itself by reflecting over
 * its public fields, and the outer toString nests the row text and the page text inside its own
 * output. The nested types are inner classes, so each one needs an enclosing SavedReportInfo
 * before it can be created.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 6 获取历年使用报告统计
 * 
 * 
 */
public class SavedReportInfo implements Serializable {

	public List<OrgReports> orgReports;
	public String state;
	public int nums;
	public Page page;

	// ============================================
	
	public class OrgReports implements Serializable{

		public int id;
		public String org_name;
		public int count_login;
		public int count_listened_lesson;
		public int count_listened_person;
		public String create_time_start;
		public int count_coordinary_finished;
		public String location_province;
		public int count_member;
		public String create_time_end;
		public String location_town;
		public int count_second_preparation;
		public int count_coordinary_unfinished;
		public String grade;
		public String location_city;
		public int count_explain_lesson;
		public int count_resource;
		public int type;
		public String subject;
		public int count_online;
		public int count_shared_lesson;
		/**
		 * Held as a String, not a number, so it prints exactly as received and is never computed
		 * from the finished and unfinished counts.
		 */
		public String percentage_coordinary_finished;
		public int count_evaluate_lesson;
		public String create_time;
		public String title;
		
		@Override
		public String toString() {
			// Twenty-five public fields feed the loop; int fields print as numbers, and unset
			// Strings print as null.
			Class<? extends OrgReports> clazz = OrgReports.this.getClass();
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
	 * A different class from the Page nested in ScoreHistoryInfo: this one holds query filters and
	 * sort settings in addition to paging counters.
	 */
	public class Page implements Serializable{

		public String org_name;  		//"学校名称",
		public String user_stag;  		//String	"老师id",
		public String location_province;  //String	"省份",
		public String location_city;  	//String	"市",
		public String location_town;  	//String	"区",
		public int recent_time;  		//int	"最近的时间-time代表年，00代表月，00代表日",
		public int startRow;  			//每页的开始记录
		public int perPageCount;  		//每页记录数
		public int currentPage;  		//当前第几页
		public int sumPage;  			//总页数
		public String order_filed;  		//排序字段：null时不需要排序
		public String order_type;  		//升序 asc 降序 desc

		@Override
		public String toString() {
			// Filters that were never set print as null here, and unset int counters print as 0.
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
		// orgReports prints in the list's own format, with its brackets and a comma and space
		// between the rows' OrgReports[...] blocks, all inside this object's brackets.
		Class<? extends SavedReportInfo> clazz = SavedReportInfo.this.getClass();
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
