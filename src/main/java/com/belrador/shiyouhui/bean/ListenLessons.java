/*
 * Describes one listen lesson as a flat set of public fields covering resource, pricing, subject,
 * creator, storage and live state. Its toString reflects over those fields. It is the element type
 * printed inside ListenInfo's two lesson lists.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ListenLessons implements Serializable {


    @Override
    public String toString() {
        String text = "";
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                text += (field.getName() + "=" + field.get(this) + "\n" + ",");
            } catch (Exception e) {
            }
        }
        String str = this.getClass().getSimpleName() + "[";
        if (fs.length != 0) {
            // Cuts only the final comma. With thirty-two public fields the text has thirty-two
            // name=value entries, and the last one ends in a newline before the bracket.
            text = text.substring(0, text.length() - 1);
        }
        return str + text + "]";
    }


    public int id;
    public int resource_id;
    public String resource_type;
    public int type;
    public String title;
    public int is_free;
    public int count;
    /**
     * A primitive double, so an unset value reads 0.0, whereas several other beans here hold token
     * amounts as a boxed Double that can be null.
     */
    public double tokens;
    public String recommend;
    public String create_user_stag;
    public String create_time;
    public int is_delete;
    public String grade;
    public String school_type;
    public String subject;
    public String res_version;
    public String res_chapter;
    public String store_path;
    public String listen_url;
    public int listen_state;
    public String time;
    public String display_name;
    public String personPic;
    public String file_path;
    public String modify_time;
    public int live_operation_state;
    public String limitString;
    public String limitType;
    public String states;
    public String res_section;
    public int listen_equipment;
    public String res_lessonPeriod;

}
