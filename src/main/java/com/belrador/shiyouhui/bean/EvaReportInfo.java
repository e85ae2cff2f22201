/*
 * Carries a page of evaluation reports: a list of EvaluateReports rows with organisation,
 * location, counts and a start and end time, the total in nums, a Page with the paging values
 * together with name, location and ordering fields, and a state string. Nested types are
 * non-static inner classes, so each row and the page are bound to an enclosing EvaReportInfo; all
 * levels are Serializable so they can travel together. No field is computed; each toString only
 * renders the public fields reflectively as name=value pairs.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaReportInfo implements Serializable{
    public List<EvaluateReports> evaluateReports;

    public class EvaluateReports implements Serializable{
        public String org_name;//组织名称
        /**
         * Counts here are plain ints, so a missing value prints as 0 rather than null.
         */
        public int count_member;//参与人数
        public int avg_evaluated_lesson;//平均制定观察指标
        public String location_province;
        public String location_town;
        public String evaluate_no;
        public int count_evaluate_lesson;//评审点位数
        /**
         * Both ends of the time range are Strings; nothing in this class parses or compares them.
         */
        public String create_time_end;
        public String create_time_start;
        public String evaluate_name;
        public int count_evaluated_lesson;//评审内容数
        public String location_city;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    // field.get boxes primitive values, so count_member holding 12 prints as
                    // count_member=12 followed by a newline and a comma.
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    /**
     * Count for the whole result, kept beside the page rather than inside it.
     */
    public int nums;

    public Page page;
    public class Page implements Serializable{
        public int currentPage;
        public String order_filed;
        public String evaluate_name;
        /**
         * recent_time is an int while the other filter fields of the page are Strings.
         */
        public int recent_time;
        public String user_stag;
        public int startRow;
        public String order_type;
        public String org_name;
        public int perPageCount;
        public String location_province;
        public String location_town;
        public String location_city;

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
            // The substring drops just the last comma; the newline before it remains, so the
            // closing bracket starts a new line.
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    public String state;

    @Override
    public String toString() {
        String string = "";
        Field[] fields = this.getClass().getFields();

        // Printing the outer object prints evaluateReports and page through their own toString, so
        // the result nests brackets inside brackets.
        for(Field field : this.getClass().getFields()){
            try {
                string += field.getName() + "=" + field.get(this) + "\n" + ",";
            }catch (Exception e){

            }

        }
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
