/*
 * Carries a page of listen-lesson results with a count, paging settings, state, a raw JSON string
 * and two lists of the top-level ListenLessons type. Both classes print all public fields by
 * reflection, so each lesson in either list appears through ListenLessons.toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ListenInfo implements Serializable {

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

    public List<ListenLessons> listenLessonList;
    public String jsonString;
    /**
     * A second list with the same element type as listenLessonList. The two are separate fields
     * and print separately, so either may be null regardless of the other.
     */
    public List<ListenLessons> listenLessons;

    public class Page implements Serializable {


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
    }
}
