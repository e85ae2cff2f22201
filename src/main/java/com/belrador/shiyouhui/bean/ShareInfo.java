/*
 * Holds a paged list of ResourceToList rows with a state string, a count and a Page. Each row
 * carries ids, organisation location strings, flag ints and two double amounts, and the Page keeps
 * paging counters and search settings. All three types print themselves by reflecting over their
 * public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ShareInfo implements Serializable{
	 public String state;
	 public int nums;
	 public List<ResourceToList> resourceToList;
	 public Page page;
	 public class Page implements Serializable{
		 public int startRow;
		 public int id;
		 public int perPageCount;
		 public int currentPage;
		 public String search_type;
		 public String user_stag;
		 public int sumPage;
		 @SuppressWarnings("rawtypes")
		 @Override
		public String toString() {
			// Each field adds name=value, a newline and a comma, and the final substring drops the
			// last comma. With startRow=0 and id=5 as the only pairs, the result would be
			// Page[startRow=0\n,id=5\n]. getFields returns fields in no set order, so the order in
			// the output may vary.
			Class class1 = this.getClass();
			Field[] fields = class1.getFields();
			String data = "";
			for (Field f : fields) {
				try {
					data += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length()-1)) + "]";
		 }
	 }
	 
	 public class ResourceToList implements Serializable{
		 public String share_obj_id;
		 public int resource_id;
		 public String display_name;
		 public String share_obj_org;
		 public String org_town;
		 public String org_city;
		 public String org_province;
		 public int share_type;
		 public int is_free;
		 public String org_name;
		 public int id;
		 public double tickets;
		 public double tokens;
		 public String create_user_stag;
		 public String create_time;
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
			return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length()-1)) + "]";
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
		return class1.getSimpleName() + "[" + (fields.length == 0 ? data : data.substring(0, data.length()-1)) + "]";
	}
}
