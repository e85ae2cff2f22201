/*
 * Holds a page of withdrawal records: a status string, the list of RechargeHistories, a count and
 * a Page that carries both paging numbers and the sort and filter values, including a user tag and
 * a status. Each of the three classes prints itself the same reflective way, so the outer text
 * embeds the list and the Page through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CashHistoryInfo implements Serializable{
	
	
	public String state;
	/**
	 * Printed via the list's toString, which calls each record's toString, so every record appears
	 * in brackets inside the outer text.
	 */
	public List<RechargeHistories> rechargeHistories;
	public int nums;//缺货卡个数
	public Page page;
	
	
    @Override
    public String toString() {

        String string = "";

        Field[] f = this.getClass().getFields();
        Field[] fields = this.getClass().getFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field field = fields[i];

            try {
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
    
    
	public class RechargeHistories implements Serializable{
		public int id;
		/**
		 * money is a boxed Double, so it stays null when absent and prints as null; the int fields
		 * default to 0 instead.
		 */
		public Double money;//提现金额
		public int status;//申请状态
		public int state;//申请微信回执
		public String create_time;//创建时间
		public String bank_card;//账号信息
		public String user_stag;//申请人员
		
	    @Override
	    public String toString() {

	        String string = "";

	        Field[] f = this.getClass().getFields();
	        Field[] fields = this.getClass().getFields();
	        int count = fields.length;

	        for(int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        // With fields present only the final comma is removed, so the text ends with a newline
	        // before the closing bracket.
	        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
	}
	
	public class Page implements Serializable{
		public int currentPage;
		public int perPageCount;
		public int startRow;
		public int sumPage;
		public String order_type;//排序类型
		public String order_filed;//限制字段
		public String user_stag;
		public int status;//申请状态
		
	    @Override
	    public String toString() {

	        String string = "";

	        Field[] f = this.getClass().getFields();
	        Field[] fields = this.getClass().getFields();
	        int count = fields.length;

	        for(int i = 0; i < count; ++i) {
	            Field field = fields[i];

	            try {
	                string = string + field.getName() + "=" + field.get(this) + "\n,";
	            } catch (Exception e) {
	                ;
	            }
	        }

	        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
	}
	
}
