/*
 * Holds a state string, one OrgInfo record and a list of OrgInfo records, and both types print by
 * reflecting over their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SponorsInfo implements Serializable{
	public String state;
	public OrgInfo orgInfo1;
	public List<OrgInfo> orgInfoList;

	/**
	 * Inner class; an instance needs an outer SponorsInfo.
	 */
	public class OrgInfo implements Serializable {
		public String user_stag;
		public int id;
		public String org_name;
		@SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				// With user_stag=a, id=7 and org_name=null read in that order, data ends as
				// user_stag=a\n,id=7\n,org_name=null\n, and the result is
				// OrgInfo[user_stag=a\n,id=7\n,org_name=null\n].
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {

				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}
	@SuppressWarnings("rawtypes")
	@Override
	public String toString() {
		Class class1 = this.getClass();
		Field[] fields = class1.getFields();
		String data = "";
		for (Field f : fields) {
			try {
				data += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {

			}
		}
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1)) + "]";
	}
}
