/*
 * Carries a page of teacher ranking rows: a state string, a count, a Page of paging and filter
 * values, and a list of per-teacher ActivityInfoReports. Each class only stores public fields and
 * prints them by reflection in toString, one name=value line per field. Page and
 * ActivityInfoReports are inner classes, so each needs an enclosing RankInfo instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * _获取老师排名
 */
public class RankInfo implements Serializable {
    public String state ;
    public int nums;

    /**
     * This Page is RankInfo's own inner class, a different type with different fields from the
     * Page classes in the other holders.
     */
    public Page page;
    public List<ActivityInfoReports> activityInfoReports;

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

    public class ActivityInfoReports implements Serializable {
        public int id ;
        public String user_stag ; //电话号码
        public String display_name; //名称
        /**
         * sumPoint is stored next to five separate point fields; nothing here computes it from
         * them or derives ranking from any of them.
         */
        public int sumPoint ;
        public int coordinary_point ;
        public int explain_point ;
        public int listen_point ;
        public int evaluate_point ;
        public int other_point ;
        public int ranking ;
        public String location_province ;
        public String location_town;
        public String location_city;
        public String org_name ;
        public String create_time ;
        public int state ;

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

    /**
     * Besides the paging numbers, this Page holds location fields and the strings defaultString
     * and order_filed, all printed by name in toString.
     */
    public class Page implements Serializable {
        public int id;
        public int startRow ;
        public int perPageCount ;
        public String location_province ;
        public String location_town;
        public String location_city;
        public int currentPage;
        public String defaultString;
        public String order_filed;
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

}
