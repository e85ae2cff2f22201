/*
 * Describes one conversation by id, target id, title, type and the list of its users; toString
 * reflects over the public fields and prints the users through each ConversationUserInfo's own
 * toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ConversationInfo implements Serializable{

	
	public int id;
	public String targitId;
	public String title;
	public int type;
	public List<ConversationUserInfo> users;
	
	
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

        // With no public fields the brackets would hold an empty string instead of failing on
        // substring.
        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
	
}
