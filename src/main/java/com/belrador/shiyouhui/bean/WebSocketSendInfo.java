/*
 * A small message body with two int fields, obj_id and type; both default to 0 and print through
 * the shared reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class WebSocketSendInfo implements Serializable {
	
	//obj_id = userID,type 0退出，1上线
	
	public int obj_id;    
	public int type;

	/**
	 * With obj_id=7 and type=1 it gives "WebSocketSendInfo[obj_id=7\n,type=1\n]" if getFields()
	 * keeps that order.
	 */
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
