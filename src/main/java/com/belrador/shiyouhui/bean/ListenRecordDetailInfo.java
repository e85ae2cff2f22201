/*
 * Carries one page of detailed listen records: a count, the paging query, a state, an info string
 * and the list of records. Each of the three classes turns its public fields into text by
 * reflection, so the outer string embeds the page and each record through their own toString. Page
 * and ListenRecordsInfo are inner classes bound to an enclosing ListenRecordDetailInfo.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ListenRecordDetailInfo implements Serializable {

    public int nums;
    public Page page;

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

    public List<ListenRecordsInfo> listenRecordsInfo;
    public String info;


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

        /**
         * Besides the four paging ints, the page holds a lesson id and a user value, and both
         * print alongside the paging fields. Being an int, an unset lesson id reads 0.
         */
        public int listen_lesson_id;
        public String user_stag;
    }


    public class ListenRecordsInfo implements Serializable {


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
         * Shares its name with Page.listen_lesson_id but is a field of each record, so every
         * record carries its own lesson id.
         */
        public int listen_lesson_id;
        public int id;
        public String start_time;
        public String end_time;
        public String title;
        /**
         * A boxed Double, so it is null when no amount was set and prints as null. Unboxing it
         * would throw NullPointerException.
         */
        public Double tokens;
        public String user_stag;

    }
}
