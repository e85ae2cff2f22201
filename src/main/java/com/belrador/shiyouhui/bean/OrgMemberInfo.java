/*
 * Holds a state string, a count and a list of lists of MembersInfos values; toString reads these
 * three public fields reflectively and prints the nested lists through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class OrgMemberInfo implements Serializable {

	public String state;
	public List<List<MembersInfos>> data;
	public int nums;

	@Override
	public String toString() {
		String str = "";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName() + "="
						+ field.get(OrgMemberInfo.this) + "\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()
				+ "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
	}
	

}
