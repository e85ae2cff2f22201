/*
 * Carries a live lesson's creator record: a count, a state, a total listen time as text, and one
 * inner lesson object with id, type, title, share amount, creator and time. Both classes print
 * their public fields by reflection, and the lesson's text nests inside the outer one.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class LiveCreaterRecorderInfo implements Serializable {

    public int nums;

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

    public String state;

    public ListenLessonInfo listenLessonInfo;
    /**
     * Kept as a String, so it prints exactly as stored, with no numeric formatting.
     */
    public String allListenTime;

    public class ListenLessonInfo implements Serializable {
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
        public int type;
        public String title;
        /**
         * A boxed Double, so an unset value stays null and prints as null rather than 0.0.
         */
        public Double share_tokens;
        public String create_user_stag;
        public String create_time;
        public String display_name;
    }
}
