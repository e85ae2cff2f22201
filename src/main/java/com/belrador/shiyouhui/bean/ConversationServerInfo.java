/*
 * Holds a server answer with a status string and one nested service record with an id, a name, a
 * custom group field, a user identifier and type values. Both classes print by reflecting over
 * their public fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ConversationServerInfo implements Serializable {
	
	public String state;
	/**
	 * The field name ends in 1, so any name-based mapping must use rongCloudSdk1, not
	 * rongCloudSdk.
	 */
	public RongCloudSdk rongCloudSdk1;
	
    @Override
    public String toString() {

        String string = "";

        Field[] f = this.getClass().getFields();
        Field[] fields = this.getClass().getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];

            try {
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
	
    public class RongCloudSdk implements Serializable{
    	
    	public int id;
    	public String name;
    	public String group_name_information;//识游汇的自定义字段
    	public String identifier_id;//融云用户唯一标识
    	public String type;
    	/**
    	 * type and type_id are both strings, so no numeric check is made on them.
    	 */
    	public String type_id;
    	
    	  @Override
    	    public String toString() {

    	        String string = "";

    	        Field[] f = this.getClass().getFields();
    	        Field[] fields = this.getClass().getFields();
    	        int count = fields.length;

    	        for (int i = 0; i < count; ++i) {
    	            Field field = fields[i];

    	            try {
    	                string = string + field.getName() + "=" + field.get(this) + "\n,";
    	            } catch (Exception e) {
    	                ;
    	            }
    	        }

    	        // Ends with a newline before the closing bracket, since only the final comma is
    	        // cut.
    	        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    	    }
    }
    
    

}
