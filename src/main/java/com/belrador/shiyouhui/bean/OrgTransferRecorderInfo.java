/*
 * Holds one page of organisation token transfer rows: a state string, a count, a Page and a list
 * of OrgTokenTransfer entries. Each entry has ids, names, a create_time string and a boxed Double
 * for tokens. Values are set and read on the public fields, and each class prints itself through
 * the shared reflection toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgTransferRecorderInfo implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<OrgTokenTransfer> orgTokenTransfers;
	public class OrgTokenTransfer implements Serializable{
		public int org_id;
		public int type;
		public String org_name;
		public String create_time;
		/**
		 * Unlike the int fields, tokens is a boxed Double. It can be null and then prints
		 * "tokens=null", and unboxing it to double while null throws NullPointerException.
		 */
		public Double tokens;
		public String display_name;
		public int id;
		public String des_obj;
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
	 * Same five paging fields as the other org Page classes here, but a distinct type.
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
	
	/**
	 * The loop calls getFields a second time rather than reusing fields. Both calls see the same
	 * public fields, so the length test matches what was appended.
	 */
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
