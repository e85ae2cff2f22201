/*
 * Holds a secondary preparation page: one nested SecondPreparationTO with course, resource and
 * marking data, plus swf and pdf paths and a state string. The nested record is an inner class,
 * and its reflective text is embedded in the outer object's output when the outer object is
 * printed.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 11 获取二次备课的主页面，获取二次备课的评分详情结果
 * 
 * 
 */
public class SecondCoorInfo implements Serializable {

	public SecondPreparationTO secondPreparationTO;
	public String swfPath;
	public String pdfPath;
	public String state;

	// ============================================
	
	public class SecondPreparationTO implements Serializable{

		public String subject;
		public int co_id;
		public String co_title;
		public String res_name;
		public int resource_id;
		public String store_path;
		public String create_time;
		public String grade;
		public String verify_name;
		/**
		 * An int, so this field cannot hold a fractional mark.
		 */
		public int co_mark;
		public String introspection;
		/**
		 * This int state belongs to the record and is separate from the String state on the outer
		 * object.
		 */
		public int state;		//状态
		public int id; 			//二次备课ID
		public String file_path;
		
		@Override
		public String toString() {
			Class<? extends SecondPreparationTO> clazz = SecondPreparationTO.this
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
		// The nested record prints as secondPreparationTO=SecondPreparationTO[...], or as null
		// when unset.
		Class<? extends SecondCoorInfo> clazz = SecondCoorInfo.this.getClass();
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
