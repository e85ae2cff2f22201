/*
 * Holds one page of listening-group results: a count, the paging settings, a state, the group list
 * and the current user's basic profile. Each of the four classes builds its text by reflecting
 * over its public fields, so the outer text embeds the page, list and user texts through their own
 * toString. The three nested types are inner classes. Their hidden reference to the enclosing
 * object is not a public field, so it is not printed.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ListenGroupInfo implements Serializable {

    public int nums;
    public Page page;

    @Override
    public String toString() {
        String text = "";
        // Fields declared after this method, such as state and basicUser, are still included,
        // because getFields does not depend on declaration position. It also gives no fixed order.
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                // Concatenates with +=, building a new String on each pass. A null field value
                // becomes the word null through string conversion.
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

    public List<EvaluateLessonTOList> evaluateLessonTOList;

    public BasicUser basicUser;

    public class BasicUser implements Serializable {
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
        public String user_stag;
        public String display_name;
        /**
         * toString prints the contact fields in full like every other public field, so logging
         * this object writes out the phone and mail values.
         */
        public String phone;
        public String mail;
        public String file_path;
        public String personPic;
    }


    public class EvaluateLessonTOList implements Serializable {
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
        /**
         * count and number are separate primitive ints; both read 0 when not set, never null.
         */
        public int count;
        public String group_name;
        public String description;
        public String create_user_stag;
        public String create_time;
        public int member_type;
        public int number;
        public String create_display_name;
    }

    public class Page implements Serializable {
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


        /**
         * The paging values are plain ints, so a missing value reads as 0. From this object alone,
         * an unset page cannot be told apart from a page set to 0.
         */
        public int currentPage;
        public int startRow;
        public int perPageCount;
        public int sumPage;
        public String user_stag;
    }
}
