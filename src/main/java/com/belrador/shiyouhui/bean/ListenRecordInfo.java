/*
 * Holds a page of the user's listen records together with the logged-in user's profile, the paging
 * query, a count, a state and an info string. Four classes each build their toString by reflecting
 * over public fields, and the outer text nests the others' output. LoginUser, Page and
 * ListenRecords are inner classes, so each instance holds a hidden reference to an enclosing
 * ListenRecordInfo. Reflection over public fields never prints that reference.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ListenRecordInfo implements Serializable {

    public int nums;
    public LoginUser loginUser;
    public Page page;

    @Override
    public String toString() {
        String text = "";
        // Here getFields gives six fields: nums, loginUser, page, state, listenRecords and info,
        // in an order the JVM does not fix.
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                // A list value prints via List.toString, so listenRecords appears as
                // [ListenRecords[...], ListenRecords[...]], with each element's own text inside.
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

    public List<ListenRecords> listenRecords;
    public String info;


    public class LoginUser implements Serializable {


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
         * toString includes phone and mail like every public field, so printing the outer object
         * prints them too.
         */
        public String phone;
        public String mail;
        public String file_path;
        public String personPic;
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


        public int currentPage;
        public int startRow;
        public int perPageCount;
        public int sumPage;
        public String defaultString;
        public String user_stag;
        /**
         * The spelling order_filed is what reflection prints. Renaming the field changes both the
         * toString output and the serialized form.
         */
        public String order_filed;
        public String order_type;
    }


    public class ListenRecords implements Serializable {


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
        public int listen_lesson_id;
        /**
         * Held as a String, so any arithmetic on the total listen time needs parsing first.
         */
        public String allListenTime;
        public int is_delete;
        public String create_time;
        public String user_stag;
        public int type;
        public int resource_id;
        /**
         * A boxed Double, so it is null when absent and must be checked before unboxing.
         */
        public Double tokens;
        public int is_free;
        public String recommend;
        public String resource_type;
        public String title;
        public String grade;
        public String subject;
        public String school_type;
        public String res_version;
        public String res_chapter;
        /**
         * Typed String here, while ListenLessons holds listen_state as an int. Compare it as text,
         * not numerically.
         */
        public String listen_state;

        public String res_lessonPeriod;

        public String res_section;
        public String display_name;
    }
}
