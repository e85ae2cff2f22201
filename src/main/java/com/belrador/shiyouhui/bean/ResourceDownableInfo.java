/*
 * Holds the result of a resource download as public fields, along with three nested row types for
 * the lists it carries. Each class prints itself by reflecting over its public fields. Lists print
 * by calling each element's toString, so printing the outer object also prints every nested row.
 * The nested types are non-static inner classes, so a row can only be created through an enclosing
 * ResourceDownableInfo, and serializing a row also writes that enclosing object.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 资源下载 资源信息结果
 * 
 * 
 */
public class ResourceDownableInfo implements Serializable {

	public String state;
	/**
	 * Inside this class, ResourceList resolves to the nested class below, not to the top-level
	 * bean of the same name, so each element carries only the sixteen fields declared there.
	 */
	public List<ResourceList> resourceList;// 下载资源的时候用到的集合
	public String defaultString;
	public String resource_ids;
	public String shareIdString;
	public List<ResourceDetailList> resourceDetailList;
	public List<Resources> resources;// 不明确作用

	// ================================================

	public class ResourceList implements Serializable {
		public int id;
		public String user_stag;
		public String res_name;
		public String resource_type;
		public String store_path;
		public String create_time;
		public int down_count;
		public int res_permission;
		public int is_arrange;
		public int is_delete;
		public String w_res_name;
		public String alias_name;
		/**
		 * Boxed Double, so a value that was never set stays null and prints as null rather than
		 * 0.0.
		 */
		public Double tickets;
		public Double tokens;
		public String modify_time;
		public String update_time;

		@Override
		public String toString() {
			// ResourceList.this is the row itself, so this is its runtime class; getFields returns
			// only public fields, including inherited ones, in no order the JVM promises.
			Class<? extends ResourceList> clazz = ResourceList.this.getClass();
			String str = "";
			Field[] fields = clazz.getFields();
			for (Field field : clazz.getFields()) {
				try {
					// Each entry ends with a newline and a comma, so two fields build
					// "id=5\n,res_name=a\n," before the trim; a field whose read throws is skipped
					// silently.
					str += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			// 加中括号、去掉“，”
			str = clazz.getSimpleName() + "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
			// The trim cuts only the last character, the trailing comma, giving
			// ResourceList[id=5\n,res_name=a\n]; with no public fields the empty string is kept
			// and ResourceList[] is returned.
			return str;
		}

	}

	public class Resources implements Serializable {
		public int id;

		@Override
		public String toString() {
			Class<? extends Resources> clazz = Resources.this.getClass();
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
	 * Declares the same sixteen fields as the nested ResourceList and prints the same way; only
	 * the simple name at the start of the text differs.
	 */
	public class ResourceDetailList implements Serializable {
		public int id;
		public String user_stag;
		public String res_name;
		public String resource_type;
		public String store_path;
		public String create_time;
		public int down_count;
		public int res_permission;
		public int is_arrange;
		public int is_delete;
		public String w_res_name;
		public String alias_name;
		public Double tickets;
		public Double tokens;
		public String modify_time;
		public String update_time;

		@Override
		public String toString() {
			Class<? extends ResourceDetailList> clazz = ResourceDetailList.this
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
		// List fields print in the List.toString format, so the output reads like
		// resourceList=[ResourceList[...], ResourceList[...]] inside this object's own brackets,
		// and a null list prints as resourceList=null.
		Class<? extends ResourceDownableInfo> clazz = ResourceDownableInfo.this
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
