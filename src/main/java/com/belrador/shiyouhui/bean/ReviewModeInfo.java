/*
 * Holds a review scoring mode: one nested VerifyMode with its ids, content, type and score, plus
 * two string fields and an int state. Both levels print reflectively, and the mode's text appears
 * inside the outer object's output.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 14 获取群组课程协同审评分方式
 * 
 * 
 */
public class ReviewModeInfo implements Serializable {

	public VerifyMode verifyMode;
	public String verifyModeInfo;
	public String verifyModeByCoId;
	/**
	 * Unlike the String state in the other beans, this state is an int and reads 0 when unset.
	 */
	public int state;

	// ============================================

	public class VerifyMode implements Serializable {
		public int id;
		public int co_id;
		public String content;
		public int type;
		public int verify_score;

		@Override
		public String toString() {
			// For example, a mode with id 1, co_id 7 and nothing else set prints the entries id=1,
			// co_id=7, content=null, type=0 and verify_score=0, each followed by a newline and a
			// comma, and the final comma is trimmed.
			Class<? extends VerifyMode> clazz = VerifyMode.this.getClass();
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
		Class<? extends ReviewModeInfo> clazz = ReviewModeInfo.this.getClass();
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
