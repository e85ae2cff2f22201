/*
 * Wraps a single Recommendor record with its id, names, sex, birth date and location. Both classes
 * hold public fields only and print them by reflection in toString. Recommendor is an inner class,
 * so it can exist only against a RecommendInfo instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * _获取推荐人信息
 */
public class RecommendInfo implements Serializable {
    public Recommendor recommendor ;


    /**
     * When recommendor is unset, the output shows recommendor=null.
     */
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

    public class Recommendor implements Serializable{
        /**
         * Every field is a String, recommendor_id included, so each unset field prints as null
         * rather than 0.
         */
        public String recommendor_id ;
        public String real_name ;
        public String display_name;
        public String sex ;
        public String birth_date ;
        public String location_province ;
        public String location_town ;
        public String location_city;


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
