/*
 * Holds a list of PaySet entries, a Page, a count and two strings. Each PaySet in turn holds a
 * list of Fund entries and a LessionTokenInfo.UserTokenInfo, so the data nests three levels deep.
 * Every type prints its public fields by reflection, and each nested object is printed by its own
 * toString, so one call on the outer object renders the whole tree.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PaySetListInfo implements Serializable {

	public class PaySet implements Serializable {

		public String createTime;
		public int rank;
		public String type;
		public int id;
		public String modifyTime;
		public int giveOrgId;
		public List<Fund> fundTokens;
		public String useUserStag;
		public String giveOrgName;
		public String giveOrgNo;
		public String giveOrgCreateUserStag;

		public LessionTokenInfo.UserTokenInfo userToken;

		/**
		 * Fund is an inner class of the inner class PaySet, so creating one needs a PaySet, which
		 * in turn needs a PaySetListInfo.
		 */
		public class Fund implements Serializable {
			public int id;
			public String paymentKey;
			public String endDate;
			public String userStag;
			/**
			 * balance, frozen and amount are primitive doubles, so a value that was never set
			 * reads 0.0 rather than null.
			 */
			public double balance;
			public double frozen;
			public String startDate;
			public String limitType;
			public double amount;

			@Override
			public String toString() {
				String result = "";
				Field[] fields = this.getClass().getFields();
				for (Field field : this.getClass().getFields()) {
					try {

						result += field.getName() + "="
								+ field.get(this) + "\n,";
					} catch (Exception e) {
					}
				}
				return this.getClass().getSimpleName()
						+ "["
						+ (fields.length == 0 ? result : result.substring(0,
						result.length() - 1)) + "]";
			}
		}

		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName() + "["
					+ (fields.length == 0 ? result : result.substring(0, result.length() - 1)) + "]";
		}
	}

	public String state;
	public List<PaySet> personalPaymentSortings;
	public Page page;
	public int nums;
	public String transactionNumber;

	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {

				result += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName() + "["
				+ (fields.length == 0 ? result : result.substring(0, result.length() - 1)) + "]";
	}

	/**
	 * This Page is declared after the field that uses it, which Java allows. It is a different
	 * type from OrgsInUnionInfo.Page, because each is nested in its own outer class, and its
	 * fields differ.
	 */
	public class Page implements Serializable {
		public int currentPage;
		public int perPageCount;
		public int resource_id;
		public int startRow;
		public int sumPage;

		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {

					result += field.getName() + "=" + field.get(this)
							+ "\n,";
				} catch (Exception e) {
				}
			}
			return this.getClass().getSimpleName()
					+ "["
					+ (fields.length == 0 ? result : result.substring(0,
					result.length() - 1)) + "]";
		}
	}
}
