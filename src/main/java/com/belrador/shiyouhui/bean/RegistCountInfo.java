/*
 * Holds a state string, a count and a list of DetailUserList entries, each pairing a location
 * string with an int count. Both classes print their public fields by reflection in toString.
 * DetailUserList is an inner class and needs an enclosing instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class RegistCountInfo implements Serializable {

    public String state;
    public int nums;
    public List<DetailUserList> detailUserList;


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

    public class DetailUserList implements Serializable{
        public String location;
        /**
         * count is a primitive int and reads 0 when unset; nothing here checks that the entries'
         * counts add up to nums.
         */
        public int count ;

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
