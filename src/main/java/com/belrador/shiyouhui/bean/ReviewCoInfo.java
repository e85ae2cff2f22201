/*
 * Holds the member scores for a course coordination review: a state string plus one row per
 * member, each row carrying several marks and a display name. Both classes print themselves
 * reflectively, and the outer toString shows the list with each row's own text inside it.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 3 课程协同审批列表，课程协同成员评分详细页
 * 
 * 
 */
public class ReviewCoInfo implements Serializable {

	public String state;
	public List<CoordinaryUserTOBasicUserList> coordinaryUserTOBasicUserList;

	// ============================================
	
	public class CoordinaryUserTOBasicUserList implements Serializable{
		
		/**
		 * Every mark is a boxed Double, so a mark left out of the data stays null instead of
		 * becoming 0.0.
		 */
		public Double member_mark;
		public Double pre_mark;
		public Double member_mark_modify;
		public Double member_mark_revise;
		public Double verify_mark;
		public String display_name;
		
		@Override
		public String toString() {
			// getSimpleName drops the enclosing class's name, so the text begins with
			// CoordinaryUserTOBasicUserList[ and not with ReviewCoInfo.
			Class<? extends CoordinaryUserTOBasicUserList> clazz = CoordinaryUserTOBasicUserList.this.getClass();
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
		Class<? extends ReviewCoInfo> clazz = ReviewCoInfo.this.getClass();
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
