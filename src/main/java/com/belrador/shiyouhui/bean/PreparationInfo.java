/*
 * Collects a user profile, paging data, a count and a string keyed by user tag, together with four
 * lists. Three lists share the CoordinaryInfoTOList element type and one holds schools. Because
 * the element type is shared, the same record object can be placed in more than one list, and
 * nothing here keeps the lists apart or in step with nums. Each class prints its public fields
 * through the same reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PreparationInfo implements Serializable {

	public BasicUserTo basicUserTo;
	public int nums;
	public Page page;
	public String coordinaryInfoToListByUserStag;
	public List<CoordinaryInfoTOList> coordinaryInfos;//coToListByUserStag
	public List<CoordinaryInfoTOList> coordinaryInfoTOList;//用于各学校团队展示教案
	public List<CoordinaryInfoTOList> coordinaryInfoOpenList;//分享过的
	public List<OrgInfoList> orgInfoList;//与我同校的学校
	
	public class OrgInfoList implements Serializable{
		public int id;
		public String org_name;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	/**
	 * Every profile field is a String, including create_time, so dates are kept as text and print
	 * exactly as stored.
	 */
	public class BasicUserTo implements Serializable{
		public String user_stag;
		public String display_name;
		public String real_name;
		public String phone;
		public String mail;
		public String location_province;
		public String location_city;
		public String location_town;
		public String sex;
		public String personPic;
		public String file_path;
		public String create_time;
		public String introduction;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	/**
	 * Declares the usual page counters in a different order than other Page classes. getFields
	 * returns no fixed order anyway, so printed output should not be relied on to follow either
	 * order.
	 */
	public class Page implements Serializable{
		public int currentPage;
		public int startRow;
		public int sumPage;
		public int perPageCount;
		public String user_stag;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for(Field f:this.getClass().getFields()){
			try {
				result+= f.getName()+"="+f.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		// With no public fields the ternary skips substring, which would otherwise fail on the
		// empty string. With fields present it cuts off the last comma.
		result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
		return result;
	}

}
