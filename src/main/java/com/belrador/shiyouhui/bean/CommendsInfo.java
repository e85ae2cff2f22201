/*
 * Holds one page of comments for a resource: the logged-in user, a status string, the
 * ListenComments list, a count and a Page with paging numbers and a resource id. Each of the four
 * classes turns its public fields into name=value text by reflection, and the outer toString shows
 * the nested user, page and list through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CommendsInfo implements Serializable{

	/**
	 * Stays null when the answer has no user, and then prints as null without error.
	 */
	public LoginUser loginUser;
	public String state;
	/**
	 * The list prints through List.toString, which calls each comment's toString in order.
	 */
	public List<ListenComments> listenComments;
	public int nums;
	public Page page;
	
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
    
    
    public class Page implements Serializable{
    	public int currentPage;
    	public int perPageCount;
    	/**
    	 * This Page carries a resource id alongside the paging numbers, so it is not
    	 * interchangeable with the Page types of other holders, which are separate nested classes.
    	 */
    	public int resource_id;
    	public int startRow;
    	public int sumPage;
		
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
    
    public class ListenComments implements Serializable{
    	
    	public int id;
    	public String user_stag;
     	public String display_name;
    	public String content;
    	public String create_time;

		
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
    
    
    public class LoginUser implements Serializable{
    	
    	public int id;
    	public String phone;
    	public String mail;
    	public String display_name;
    	public String user_stag;
    	public String personPic;
    	/**
    	 * states is a string while org_states is an int, so they cannot be compared directly.
    	 */
    	public String states;
    	public int org_states;
    	public String file_path;
		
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

	        // Uses getFields, so any field made private or protected would drop out of this text.
	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    }
    }
}
