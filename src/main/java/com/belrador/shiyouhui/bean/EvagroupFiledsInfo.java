/*
 * Wraps one EvaluateReportInfo, a single report's organisation, location, counts, time range,
 * title and user field, next to a state string. The report is a non-static inner class, so it
 * needs an enclosing EvagroupFiledsInfo, and both implement Serializable so they serialize as one
 * object graph. Their toString methods only list public fields by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class EvagroupFiledsInfo implements Serializable{

    public String state;

    public EvaluateReportInfo evaluateReportInfo;

    public class EvaluateReportInfo implements Serializable{

        public int avg_evaluated_lesson;
        /**
         * The only time value stored as an int; create_time and the start and end of the range are
         * Strings, and none are parsed here.
         */
        public int recent_time;//最近时间
        public String evaluate_name;
        public String location_city;
        public int id;
        public int count_evaluated_lesson;//评审内容数
        public String org_name;//组织名称
        public String location_town;
        public String create_time;
        public int count_member;//参与人数
        public String create_time_end;
        public String user_stag;
        public String location_province;
        public int count_evaluate_lesson;//评审点位数
        public String title;
        public String create_time_start;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                // Reads each public field of the runtime class, so unset Strings show as null and
                // unset ints as 0.
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            // One character is removed only when fields exist, which here is always the trailing
            // comma.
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
