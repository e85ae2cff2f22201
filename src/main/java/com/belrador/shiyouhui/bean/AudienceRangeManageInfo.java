/*
 * Carries one paged answer about an audience range: a status string, the inner Page with paging
 * numbers, a count, a limit type, and lists of user and organization entries typed by classes
 * nested in SharePersonInfo and OrgListInfo. Both classes here print themselves by reflecting over
 * their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AudienceRangeManageInfo implements Serializable{

	public String state;//状态码
	public Page page;
	
	public int nums;
	public String limitType;
	public List<SharePersonInfo.BasicUserToList> basicUserToList;//见证人
	public List<OrgListInfo.OrgInfoList> orgInfoToList;//学校
	
	
	  @Override
	    public String toString() {

	        String string = "";

	        // getFields returns only public fields, in no guaranteed order, so the printed order
	        // can differ from the declaration order.
	        Field[] f = getClass().getFields();
	        Field[] fields = getClass().getFields();
	        int count = fields.length;

	        for (int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        // The empty-field check matters, since substring(0, -1) on an empty string would
	        // throw.
	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
	  
	  public class Page implements Serializable{
		  
		public int currentPage;//当前页
		public int sumPage;//总页数
		public int perPageCount;//条数
		public int startRow;//起始页
		
		@Override
		public String toString() {
			
			  String string = "";

		        Field[] f = getClass().getFields();
		        Field[] fields = getClass().getFields();
		        int count = fields.length;

		        for (int i = 0; i < count; ++i) {
		            Field field = fields[i];

		            try {
		                string = string + field.getName() + "=" + field.get(this) + "\n,";
		            } catch (Exception e) {
		                ;
		            }
		        }

		        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		}
	  }
}
