/*
 * Holds a resource total together with the user's ticket list and cost list, as public fields with
 * two nested row types. Printing follows the same reflective scheme as the other beans: each
 * public field becomes a name=value entry, and each list prints its elements through the element's
 * own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 网络修改 21 资源下载的资源合计和个人分享树木（我要上传信息）
 * 
 * 
 */
public class ResourceInfo implements Serializable {

	public int type;
	/**
	 * No inner ResourceList is declared here, so this is the top-level
	 * com.belrador.shiyouhui.bean.ResourceList, not the inner type used by
	 * ResourceDownableInfo.resourceList.
	 */
	public List<ResourceList> resourceList;
	public List<UserTicketsList> userTicketsList;
	public List<ResourceCostList> resourceCostList;

	@Override
	public String toString() {
		// Uses the runtime class, so a subclass would print its own public fields too, under its
		// own simple name.
		Class<? extends ResourceInfo> clazz = ResourceInfo.this.getClass();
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


	/**
	 * Non-static inner class: a row can only be created with an enclosing ResourceInfo, as in
	 * info.new UserTicketsList().
	 */
	public class UserTicketsList implements Serializable {
		public int id;
		public String user_stag;
		/**
		 * Primitive double, so a missing value reads as 0.0, unlike the boxed tickets and tokens
		 * in ResourceCostList.
		 */
		public double par_value;
		public int state;
		public String create_time;
		public String modify_time;

		@Override
		public String toString() {
			Class<? extends UserTicketsList> clazz = UserTicketsList.this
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

	public class ResourceCostList implements Serializable {
		public int id;
		public int share_id;
		/**
		 * Boxed, so null is possible here and prints as tickets=null.
		 */
		public Double tickets;
		public Double tokens;

		@Override
		public String toString() {
			Class<? extends ResourceCostList> clazz = ResourceCostList.this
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

}
