/*
 * Carries a preview result: a state string plus one nested ResourceDetail holding the type, the
 * storage path and the ticket and token prices. Printing the outer object embeds the detail's own
 * reflective text, or resourceDetail=null when no detail was set.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 网络修改 15 资源下载 资源预览信息
 * 
 * 
 */
public class ResourcePreviewInfo implements Serializable {

	public ResourceDetail resourceDetail;
	public String state;

	// ============================================

	public class ResourceDetail implements Serializable {

		public String resource_type;
		public String store_path;
		/**
		 * Primitive here, so tickets and tokens read 0.0 when unset, whereas the list beans keep
		 * them as nullable Double.
		 */
		public double tickets;
		public double tokens;

		@Override
		public String toString() {
			// Printed on its own, the detail reads ResourceDetail[...] with its four entries in
			// whatever order getFields returns them.
			Class<? extends ResourceDetail> clazz = ResourceDetail.this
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
		Class<? extends ResourcePreviewInfo> clazz = ResourcePreviewInfo.this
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
