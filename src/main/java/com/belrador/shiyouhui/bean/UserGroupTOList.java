/*
 * Describes one user group as a flat set of public fields, printable through a reflective
 * toString; nothing here sets or checks those fields.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class UserGroupTOList implements Serializable {
        public int group_count;
        public int id ;               
        public int group_state;     //组状态，按位表示
        public String group_type;
        public String modify_time;   
        public String user_stag;      
        public int state;                 
        public String group_comment;      
        public int status;                
        public String group_name;         
        public String display_name;
        public int join_authority ;         
        public String first_verify_user_stag;   // 第一个验证者stag  
        public int hint_count;
        public String no;
        
        public int different_org;
        public int is_creater ;    //是否为负责人
        public String create_time;
        public String org_name;
        
        /**
         * Lists each public field as name=value followed by a newline and a comma, then cuts the
         * final comma. A class holding only group_count=2 would read
         * "UserGroupTOList[group_count=2\n]". A field whose read throws is left out of the output.
         */
        @Override
        public String toString() {
        	String str = "";
        	Field[] fields = this.getClass().getFields();
        	for (Field field : this.getClass().getFields()) {
        		try {
        			String value = String.valueOf(field.get(this));
        			str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
        	}
        	str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
        	return str;
        }
    }
