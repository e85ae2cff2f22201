/*
 * Carries one page of collective preparation reports: a state string, a count, a Page of paging,
 * sort and filter values, and a list of CoordinaryReports rows. Each class stores public fields
 * only and prints them by reflection in toString, one name=value line per field. Page and
 * CoordinaryReports are inner classes and need an enclosing ReportPregroupInfo instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 *_获取集备报备信息
 */
public class ReportPregroupInfo implements Serializable {
    public String state;
    public int nums ;
    public Page page;
    public List<CoordinaryReports> coordinaryReports;

    @Override
    public String toString() {
        String reString = "";
        Field[] declaredFields = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                reString += field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
            }
        }
        return this.getClass().getSimpleName() + "[" + reString.substring(0, reString.length() - (declaredFields.length == 0 ? 0 : 1)) + "]";
    }

    public class Page implements Serializable{
        public int startRow ;
        public int currentPage ;
        /**
         * java.lang.String written out in full is the same type as the plain String used elsewhere
         * in this file.
         */
        public java.lang.String user_stag ;
        public java.lang.String order_filed ;
        public java.lang.String order_type ;
        public int perPageCount ;
        public java.lang.String coordinary_name ;
        public java.lang.String location_province ;
        public java.lang.String location_town ;
        public java.lang.String location_city ;
        public java.lang.String org_name ;
        /**
         * recent_time is an int, unlike the string time fields in CoordinaryReports, and this
         * class gives its value no meaning.
         */
        public int recent_time ;
        public int sumPage ;


        @Override
        public String toString() {
            String reString = "";
            Field[] declaredFields = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    reString += field.getName() + "=" + field.get(this) + "\n,";
                } catch (Exception e) {
                }
            }
            return this.getClass().getSimpleName() + "[" + reString.substring(0, reString.length() - (declaredFields.length == 0 ? 0 : 1)) + "]";
        }

    }

    public class CoordinaryReports implements Serializable{
        /**
         * Each count_ field is a primitive int that reads 0 when unset, so a missing count looks
         * the same as a real zero.
         */
        public int count_coordinary_finished ;
        public int count_explain_lesson  ;
        public int count_member    ;
        public String coordinary_no ;
        public int count_preparation_created ;
        /**
         * create_time_start and create_time_end are kept as strings; nothing here parses them or
         * checks their order.
         */
        public String create_time_start;
        public String create_time_end;
        public int count_second_preparation ;
        public String first_reviewer;
        public String second_reviewer;
        public String location_province ;
        public String location_town ;
        public String location_city ;
        public String coordinary_name ;   //"各主体部署的备考动员"
        public String org_name ;
        @Override
        public String toString() {
            String reString = "";
            Field[] declaredFields = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    reString += field.getName() + "=" + field.get(this) + "\n,";
                } catch (Exception e) {
                }
            }
            return this.getClass().getSimpleName() + "[" + reString.substring(0, reString.length() - (declaredFields.length == 0 ? 0 : 1)) + "]";
        }
    }
}
