/*
 * Holds the result for a single group record: an int state and one EvaluateLessonTO with the
 * group's names, description, grade, subject, limits, percentage, price and time fields. The
 * record is a non-static inner class, so it exists only with an enclosing EvaluateGroupUpdateInfo,
 * and both are Serializable. The only behaviour is toString, which prints the record's public
 * fields by reflection and is reached from the outer toString through the evaluateLessonTO field.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class EvaluateGroupUpdateInfo implements Serializable {


    public int state;
    public EvaluateLessonTO evaluateLessonTO;

    public class EvaluateLessonTO implements Serializable {

        public int contribute_limit;
        public String description;
        public int id;
        public int is_allpeople;
        public String create_time;
        public String create_user_stag;
        public int org_id;
        public String evaluate_group_name;
        public String grade;
        public String group_name;
        public String subject;
        public String no;
        public int group_percent;
        public int point_state;

        public int file_limit;
        public double evaluate_price;
        /**
         * An int, whereas create_time in the same record is a String; no conversion between them
         * happens here.
         */
        public int latest_time;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    // A read that throws is skipped by the empty catch, so the pair simply does
                    // not appear.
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
        // When evaluateLessonTO is null the output reads evaluateLessonTO=null instead of the
        // nested brackets.
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
