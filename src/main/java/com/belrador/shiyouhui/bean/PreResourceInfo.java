/*
 * Wraps a state string and a single resource record. The record's fields give names, owner,
 * storage path, timestamps, counters, prices and status flags. toString at both levels lists
 * public fields reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PreResourceInfo implements Serializable{

	public String state;
	public ResourceInfo resourceInfo;
	public class ResourceInfo implements Serializable{
		public int id;	
		public String w_res_name;
		public String res_name;
		public String doc_type;
		public String alias_name;
		public String display_name;
		public String user_stag;
		public String store_path;
		public int from_type;
		public int share_id;
		public String create_time;
		public String update_time;
		public int res_permission;//是否是团队空间文件（权限），0-否，1-是
		public int is_arrange;//是否布置，1-是，0-否
		/**
		 * An int field starts at 0, so a ResourceInfo whose is_delete was never set reads the same
		 * as one marked 0. The same holds for res_permission and is_arrange.
		 */
		public int is_delete;//0-删除,1-正常
		public int down_count;
		/**
		 * These are primitive doubles, so unlike the boxed Double fields in other beans they can
		 * never be null and default to 0.0.
		 */
		public double tickets;
		public double tokens;
		public String resource_type;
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
		result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
		return result;
	}
}
