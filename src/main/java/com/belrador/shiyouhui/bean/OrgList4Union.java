/*
 * Holds state and info strings plus a list of lists of OrgListInfo.OrgInfoList records, each of
 * which needs an enclosing OrgListInfo; toString prints these public fields reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgList4Union  implements Serializable{

	public List<List<OrgListInfo.OrgInfoList>> data;
	public String info;
	public String state;
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(OrgList4Union.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
