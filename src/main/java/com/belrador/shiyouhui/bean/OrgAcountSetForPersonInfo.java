/*
 * Holds a paged listing: a state string, a count, a Page record and a list of FundSet entries. The
 * outer class and Page print their public fields reflectively. FundSet declares no toString, so
 * its entries in fundToList print in the default Object form of class name and hash code.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 经费设置
 */
public class OrgAcountSetForPersonInfo implements Serializable{

	public List<FundSet> fundToList;
	public Page page;
	public String state;
	public int nums;
	
	
	/**
	 * Inner class, so it must be created from an OrgAcountSetForPersonInfo instance; its int
	 * fields default to 0 when unset.
	 */
	public class Page implements Serializable{
		public int perPageCount;
		public int startRow;
		public String order_type;
		public String order_filed;
		public int currentPage;
		public int status;
		public int sumPage;
		public String user_stag;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(Page.this)+"\n,";
				} catch (Exception e) {
				}
			}
			// A Page with currentPage=2 shows currentPage=2 followed by a newline, with the next
			// field's entry starting after the comma.
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	public class FundSet implements Serializable{
		public Double amount;
		public String org_name;
		public Double tokens;
		public String userDisplayName;
		public int org_id;
		public String limitType;
		public int id;
		public String endDate;
		public String user_stag;
		public String startDate;
		public Double balance;
	}
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(OrgAcountSetForPersonInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
