/*
 * Holds a page of OrgUnionDetailInfo rows in two forms, a flat list and a list of lists. It also
 * keeps an int state, an info string, a count and a page typed as OrgnazitionInfo.Page.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgUnionInfo implements Serializable{
	public int state;
	public String info;
	public int nums;
	public OrgnazitionInfo.Page page;
	public List<OrgUnionDetailInfo> allianceList1;
	/**
	 * Printing nests List.toString calls, so data shows as [[...], [...]], with each row in its
	 * own brackets.
	 */
	public List<List<OrgUnionDetailInfo>> data;
	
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
