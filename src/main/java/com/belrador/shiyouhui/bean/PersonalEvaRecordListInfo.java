/*
 * Combines one EvaluateLessonRe record with a list of EvaluateQualifications entries and a status
 * string. EvaluateQualifications uses camelCase names, while EvaluateLessonRe mostly uses
 * snake_case but also has displayName and picPath. toString prints each name exactly as it is
 * spelled. Every class prints its public fields by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PersonalEvaRecordListInfo implements Serializable {

	public class EvaluateQualifications implements Serializable {

		public String userStag;
		public String displayName;
		public String createTime;
		/**
		 * isEvaluate and isAccept are ints rather than booleans, so toString shows them as
		 * numbers, and an unset value is 0.
		 */
		public int isEvaluate;
		public int isAccept;
		public String evaluateContent;
		public String picPath;
		public int evaluateId;
		public int id;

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

	public class EvaluateLessonRe implements Serializable {
		public String create_user_stag;
		public String create_time;
		public int eva_type;
		public String evaluate_group_name;
		public String title;
		public int evaluate_group_id;
		public int id;
		public String create_display_name;
		public String resource_path;
		public int evaluate_num;
		public String displayName;
		public String picPath;
		public int type;
		public int flag;
		public int state;
		public int star;
		public String resource_title;
		public int exorco_id;
		public String close_reason;
		/**
		 * star, flag, state, type and eva_type are plain ints, so any of them that was never set
		 * prints as 0.
		 */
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

	public String state;
	public List<EvaluateQualifications> evaluateQualifications;
	public EvaluateLessonRe evaluateLessonRe;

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
		// For a standard list such as ArrayList, the list field prints through the list's own
		// toString. That renders each EvaluateQualifications inside it in its own name=value form.
		return this.getClass().getSimpleName()+"["	+ (fields.length == 0 ? result : result.substring(0,result.length() - 1)) + "]";
	}
}
