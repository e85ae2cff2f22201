/*
 * Holds an account response: a state string, a count, an OrgTokenInfo record and a top-level list
 * of OrgTokenSet entries. OrgTokenInfo carries its own list of the same entry type. OrgTokenSet is
 * an inner class nested two levels deep, so creating one requires an OrgTokenInfo instance, which
 * is itself created from an OrgAcountInfo. Each class formats itself by reading its public fields
 * reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgAcountInfo implements Serializable {

	/**
	 * Because this list is typed with the inner-inner class, it holds the same kind of entry as
	 * OrgTokenInfo.orgTokenSets.
	 */
	public List<OrgTokenInfo.OrgTokenSet> orgTokenSets;
	public int nums;
	public String state;
	public OrgTokenInfo orgTokenInfo;

	public class OrgTokenInfo implements Serializable {

		/**
		 * Boxed Double, so an unset amount prints as null rather than 0.0.
		 */
		public Double frozen;
		public List<OrgTokenSet> orgTokenSets;
		public String modify_time;
		public String create_time;
		public int id;
		public String org_name;
		public Double tokens;
		public int org_id;

		@Override
		public String toString() {
			String str = "";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName() + "=" + field.get(OrgTokenInfo.this)
							+ "\n,";
				} catch (Exception e) {
				}
			}
			// Only the last character, a comma, is removed; if id=1 and org_id=5 were the only
			// fields, the text would end as OrgTokenInfo[id=1\n,org_id=5\n].
			return getClass().getSimpleName() + "["
					+ (fields.length != 0 ? str.substring(0, str.length() - 1)
							: str) + "]";
		}

		public class OrgTokenSet implements Serializable {
			public Double toplimit;
			public int org_id;
			public String create_time;
			public int id;
			public Double all_left;
			public Double all_toplimit;

			@Override
			public String toString() {
				String str = "";
				Field[] fields = getClass().getFields();
				for (Field field : getClass().getFields()) {
					try {
						str += field.getName() + "="
								+ field.get(OrgTokenSet.this) + "\n,";
					} catch (Exception e) {
					}
				}
				return getClass().getSimpleName()
						+ "["
						+ (fields.length != 0 ? str.substring(0, str.length()
								- 1) : str) + "]";
			}
		}
	}

	@Override
	public String toString() {
		String str = "";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName() + "=" + field.get(OrgAcountInfo.this)
						+ "\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()
				+ "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
	}

}
