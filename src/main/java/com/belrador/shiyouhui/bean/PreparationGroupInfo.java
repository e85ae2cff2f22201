/*
 * Holds the logged-in user's profile, paging data, a count and a state string, together with two
 * lists of groups. Both lists use the same UserGroupTOList element type and differ only by the
 * field that holds them. The nested classes and the outer class share one reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PreparationGroupInfo implements Serializable {

	public LoginUser loginUser;
	public List<UserGroupTOList> userGroupTOList;//他创建的
	public int nums;
	public Page page;
	public String state;
	public List<UserGroupTOList> lessonGroupList;//他加入的
	
	/**
	 * Profile of the current user. id is an int that reads 0 when unset; the other fields are
	 * Strings that read null.
	 */
	public class LoginUser implements Serializable{
		public int id;
		public String phone;
		public String user_stag;
		public String display_name;
		public String mail;
		public String file_path;
		public String personPic;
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
	public class Page implements Serializable{
		public int perPageCount;
		public int sumPage;
		public int currentPage;
		public int startRow;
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
			// For a Page with perPageCount 10, sumPage 3, currentPage 1, startRow 0 and a null
			// user_stag, this yields
			// Page[perPageCount=10\n,sumPage=3\n,currentPage=1\n,startRow=0\n,user_stag=null\n]
			// when fields come back in declaration order.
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
