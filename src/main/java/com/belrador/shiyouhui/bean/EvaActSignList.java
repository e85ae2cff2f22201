/*
 * Carries a state, a Page of paging values and a list of Signs rows with title, path, ratings and
 * counts. Page and Signs are inner classes of EvaActSignList. All three types print their public
 * fields by reflection, so the outer text embeds the page and each row.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaActSignList implements Serializable {

    public String state;
    public Page page;
    public List<Signs> signs;

    public class Page implements Serializable {

        public int sumPage;
        public int nums;
        public int startRow;
        public int currentPage;
        public int perPageCount;
        public Boolean alive;
        public Boolean isLimit;

        @Override
        public String toString() {
            String info = "";
            Field[] fields = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    info += field.getName() + "=" + field.get(this) + "\n,";
                } catch (Exception e) {
                }
            }

            // With only sumPage=3 and nums=20 the loop builds sumPage=3, newline, comma, nums=20,
            // newline, comma, and dropping the last character removes that final comma before the
            // brackets are added.
            info = this.getClass().getSimpleName() + "[" + (fields.length != 0 ? info.substring(0, info.length() - 1) : info) + "]";

            return info;
        }

    }

    public class Signs implements Serializable {
        public int id;
        public String path;
        public String title;
        public int activityId;
        public int exorcoId;
        public String userStag;
        public String displayName;
        public String state;
        /**
         * A double here, while EvaActMyBean.SignBean keeps average as an int, so this field can
         * hold a fractional average and SignBean's cannot.
         */
        public double average;
        public int type;
        public int popularity;
        public int evaluateNum;
        public int evaluateGroupNum;
        public String grade;
        public String subject;

        @Override
        public String toString() {
            String info = "";
            Field[] fields = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    info += field.getName() + "=" + field.get(this) + "\n,";
                } catch (Exception e) {
                }
            }

            info = this.getClass().getSimpleName() + "[" + (fields.length != 0 ? info.substring(0, info.length() - 1) : info) + "]";

            return info;
        }

    }

    /**
     * Each Signs element's toString runs when the signs list is converted, so a long list produces
     * long multi-line text.
     */
    @Override
    public String toString() {
        String info = "";
        Field[] fields = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                info += field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
            }
        }

        info = this.getClass().getSimpleName() + "[" + (fields.length != 0 ? info.substring(0, info.length() - 1) : info) + "]";

        return info;
    }
}
