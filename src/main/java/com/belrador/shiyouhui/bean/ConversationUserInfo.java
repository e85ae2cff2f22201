/*
 * One conversation member with display name, user tag and picture path; toString reflects over
 * these public fields, so ConversationInfo's user list prints each member as
 * ConversationUserInfo[...].
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ConversationUserInfo implements Serializable {
	
	public String display_name;
	public String user_stag;
	public String person_pic;
	
    @Override
    public String toString() {

        String string = "";

        Field[] f = this.getClass().getFields();
        Field[] fields = this.getClass().getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];

            try {
                // A null name prints as display_name=null; a field read that throws is skipped.
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
	
}
