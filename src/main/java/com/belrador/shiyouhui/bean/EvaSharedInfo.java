/*
 * Wraps a single lesson record, EvaluateLessonback, next to a state string. The record is a
 * non-static inner class holding group, subject, grade, creator, title and int state, type and
 * handling fields; it has no logic beyond a reflective toString, which the outer toString reaches
 * when it prints the evaluateLessonback field.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class EvaSharedInfo implements Serializable {
    public EvaluateLessonback evaluateLessonback;
    /**
     * This state is a String, while the nested record has its own int state; the two are separate
     * values.
     */
    public String state;

    public class EvaluateLessonback implements Serializable{

        public int evaluate_group_id;
        public String evaluate_group_name;
        public String subject;//学科
        public String create_display_name;//创建人名称
        public int id;
        public int exorco_id;
        public String grade;
        public String create_time;
        public String title;
        public int state;

        public String create_user_stag;
        public int type ;
        public int handle_state;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                // The catch is empty, so a failed read only drops that one pair from the output.
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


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
        // Removing the last character takes off the final comma, leaving name=value lines each
        // ending in a newline.
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
