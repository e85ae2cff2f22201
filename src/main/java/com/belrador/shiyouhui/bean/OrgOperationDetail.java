/*
 * Carries one page of organisation operation records: a count, a Page of paging numbers and a list
 * of OrgOperationDetailsList entries. The entries hold ids and the user_stag strings. Values go in
 * and out through the public fields only. Each class's toString walks those fields by reflection,
 * so adding a public field makes it appear in the printed text with no other change.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgOperationDetail implements Serializable{

	public int nums;
	public Page page;
	public List<OrgOperationDetailsList> orgOperationDetailsList;
	/**
	 * getFields returns public fields only, and in no guaranteed order, so the printed order can
	 * differ from the declaration order.
	 */
	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for(Field f: getClass().getFields()){
			try {
				// Any exception from reading a field is dropped and that field is left out of the
				// text; every field here is public, so the reads go through.
				text = text + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
	}
	public class OrgOperationDetailsList implements Serializable{
		public String operator_type;
		public String user_stag_affect;
		public String user_stag_do;
		public int id;
		public String create_time;
		public int org_id;
		public String user_stag_do_name;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for(Field f: getClass().getFields()){
				try {
					text = text + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
		}
	}
	
	/**
	 * This Page declares the same five public fields as OrgNoticesInfo.Page but is a separate
	 * type, so neither can be assigned to the other.
	 */
	public class Page implements Serializable{
		public int org_id;
		public int currentPage;
		public int perPageCount;
		public int sumPage;
		public int startRow;
		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for(Field f: getClass().getFields()){
				try {
					text = text + f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {}
			}
			return getClass().getSimpleName() + "["+(fields.length==0? text : text.substring(0,text.length()-1))+"]";
		}
	}
}
