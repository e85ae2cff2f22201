/*
 * Models a shared-lesson response: a state string plus one lesson record whose fields cover
 * resource, pricing, creator and storage details. Both classes print themselves as
 * ClassName[name=value...] by reflecting over public fields. The lesson's text appears nested
 * inside the outer one through listenLessonback's toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class LisSharedInfo implements Serializable {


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
            // Example: with state=ok and listenLessonback=null, the loop builds
            // state=ok\n,listenLessonback=null\n, and this cut gives
            // LisSharedInfo[state=ok\n,listenLessonback=null\n]. Pair order follows getFields.
            text = text.substring(0, text.length() - 1);
        }
        return str + text + "]";
    }

    public String state;

    public ListenLessonback listenLessonback;


    public class ListenLessonback implements Serializable {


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
        /**
         * A primitive int here, whereas share_tokens is a boxed Double. When unset, tokens prints
         * 0 but share_tokens prints null.
         */
        public int tokens;
        public Double share_tokens;
        public String recommend;
        public String create_user_stag;
        public String create_time;
        public int is_delete;
        public int listen_state;
        public String grade;
        public String store_path;
        public String display_name;
        public String time;
        public String subject;
    }
}
