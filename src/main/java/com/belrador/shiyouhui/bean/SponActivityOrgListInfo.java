/*
 * Holds a paged list of OrgInActivityInfo organisation rows with a state string, a count and a
 * Page. Both nested types are inner classes tied to an outer instance, and all three types produce
 * their toString text by reflecting over their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SponActivityOrgListInfo implements Serializable {
	public String state;
	public int nums;
	public List<OrgInActivityInfo> orgInActivityInfos;
	public Page page; 
	
	public class OrgInActivityInfo implements Serializable{
		 public String orgName;
		 public int id;
		 public String org_city;
		 public String org_province;
		 /**
		  * own is a boxed Boolean, so it may be null as well as true or false, and it prints as
		  * null when unset.
		  */
		 public Boolean own;
		 public String org_town;
		 public int num;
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
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length() - 1))
					+ "]";
		}
	}
	public class Page implements Serializable{
		  public int startRow;
		  public int perPageCount;
		  public int sumPage;
		  public String user_stag;
		  public int currentPage;
		 @SuppressWarnings("rawtypes")
		@Override
		public String toString() {
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					// With startRow=0 and perPageCount=10 read first, data starts as
					// startRow=0\n,perPageCount=10\n, and after the last pair only the trailing
					// comma is cut.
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
