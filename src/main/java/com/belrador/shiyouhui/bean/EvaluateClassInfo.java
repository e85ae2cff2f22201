/*
 * Holds a paged list of lesson entries: listenLessonListTO carries each lesson's subject, grade,
 * resource type and id, type, title and creation time, while nums, page and state describe the
 * response as a whole. Each nested type is a non-static inner class bound to the enclosing object.
 * All three classes print themselves the same way: each public field as name=value, then a newline
 * and a comma, with the final comma removed.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaluateClassInfo implements Serializable {

    public List<ListenLessonListTO> listenLessonListTO;

    public class ListenLessonListTO implements Serializable {
        public String subject;
        public String resource_type;
        public String grade;
        public int type;
        public int id;
        public String title;
        /**
         * resource_id is an int while resource_type is a String; the class does not relate the
         * two.
         */
        public int resource_id;
        public String create_time;

        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                // For a lesson with id 7 the entry reads id=7, a newline, then a comma before the
                // next field.
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }



    public String state;

    public int nums;

    public Page page;
    public class Page implements Serializable {
        /**
         * A plain String with no default set here; it stays null until filled.
         */
        public String defaultString;
        public String order_filed;
        public String user_stag;
        public String order_type;
        public int perPageCount;
        public int currentPage;

        public int startRow;
        public int sumPage;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            // Page[...] output keeps the newline after its last pair because only the comma is
            // trimmed.
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    @Override
    public String toString() {
        String string = "";
        Field[] fields = this.getClass().getFields();

        for(Field field : this.getClass().getFields()){
            try {
                // page and listenLessonListTO are printed through their own toString, so the outer
                // text contains the full page and every lesson.
                string += field.getName() + "=" + field.get(this) + "\n" + ",";
            }catch (Exception e){

            }

        }
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
