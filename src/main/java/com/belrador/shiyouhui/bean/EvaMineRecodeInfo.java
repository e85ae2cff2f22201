/*
 * Models a list of review records: each EvaluatePersonList entry carries one reviewer's name,
 * time, remark, total point and handling state, plus the per-criterion marks behind it in
 * EvaluateMarksList. The nesting is three levels of non-static inner classes, so each mark entry
 * belongs to a person entry, which belongs to the outer object. toString at each level prints the
 * public fields reflectively, so printing the outer object walks down through both lists.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaMineRecodeInfo implements Serializable {
    public List<EvaluatePersonList> evaluatePersonList;
    public class EvaluatePersonList implements Serializable {
        public String create_time;//评审时间
        public int evaluate_lesson_id;//课程id
        public String display_name;//评审人姓名

        public String remark;//评语
        /**
         * Boxed Double rather than double, so an absent point can stay null and prints as
         * point=null instead of 0.0.
         */
        public Double point;
        public String evaluate_user_stag;
        public int handle_state;//处理状态
        public List<EvaluateMarksList> evaluateMarksList;
        public class EvaluateMarksList implements Serializable {
            public String create_time;//评审时间
            public String evaluate_index;//评审指标
            public int evaluate_lesson_id;//评课id
            public int id;
            public String remark;//评语
            /**
             * Also boxed, so a missing score is held as null rather than read as zero.
             */
            public Double mark_get;//得到的评分
            public String mark_standard;//评分标准
            public String evaluate_user_stag;//评分user_stag
            @Override
            public String toString() {
                String string = "";
                Field[] fields = this.getClass().getFields();

                // getFields is called a second time instead of reusing fields; both calls see the
                // same public fields, so the length test in the return matches what the loop
                // added.
                for(Field field : this.getClass().getFields()){
                    try {
                        string += field.getName() + "=" + field.get(this) + "\n" + ",";
                    }catch (Exception e){

                    }

                }
                // Trimming one character removes the trailing comma; an entry with only id=5 set
                // still lists every other field, as name=null or a zero value.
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
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
