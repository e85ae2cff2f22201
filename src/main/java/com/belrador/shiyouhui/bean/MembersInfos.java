/*
 * Flat record of one member: identity and profile strings, teacher authentication ids and state,
 * organisation name and states, and a toString that lists every public field reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class MembersInfos implements Serializable{

    public int id;
    public String user_stag;
    public String display_name;
    public String real_name;
    public String teacher_prove;
    public int teacher_auth_id;
    public int teacher_auth_state;
    public String sex;
    public String file_path;
    public String personPic;
    public String mail;
    public String role_names;
    /**
     * Three separate status fields exist here: states and user_states as strings, and state as an
     * int. Other reply beans in this document use a String state instead.
     */
    public String states;
    public String user_states;
    public String create_time;
    public int org_states;
    public String org_name;
    public int state;



    @Override
    public String toString() {
        String text = "";
        Field[] declaredFields = this.getClass().getFields();
        for (Field declaredField : this.getClass().getFields()) {
            try {
                text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
            } catch (Exception e) {
                continue;
            }
        }
        return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
    }
}
