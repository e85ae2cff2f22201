/*
 * Models a paged list of activity sign-ups: the outer object carries a state, a Page and a list of
 * ActivitySigns. Each sign-up holds ids, a sign code, form answers in Attrs, a creation time split
 * into parts in CreateTime, and an ActivityInfo whose Type gives a key, name and url. Gson maps
 * the numbered JSON keys of Attrs onto named fields through @SerializedName. All seven classes
 * print their public fields reflectively, so printing the outer object walks down every non-null
 * level.
 */
package com.belrador.shiyouhui.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class MyJoinPublicActs implements Serializable{

    public String state;
    public Page page;
    public List<ActivitySigns> activitySigns;


    /**
     * Output nests deeply: each ActivitySigns entry expands its Attrs, CreateTime and
     * ActivityInfo, and ActivityInfo expands its Type, with each level keeping its own
     * ClassName[...] brackets.
     */
    @Override
    public String toString() {
        String text = "";
        Field[] declaredFields = this.getClass().getFields();
        for (Field declaredField : this.getClass().getFields()) {
            try {
                text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
            } catch (Exception e) {
                continue;
            }
        }
        return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
    }


    public class Page implements Serializable{

        public int currentPage;
        public int perPageCount;
        public int sumPage;
        public int startRow;
        public int nums;

        /**
         * Boxed Boolean, unlike the ints above, so isLimit can be null, and unboxing it in a
         * condition then throws NullPointerException.
         */
        public Boolean isLimit;

        @Override
        public String toString() {
            String text = "";
            Field[] declaredFields = this.getClass().getFields();
            for (Field declaredField : this.getClass().getFields()) {
                try {
                    text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                } catch (Exception e) {
                    continue;
                }
            }
            return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
        }
    }

    /**
     * Uses camelCase names such as userStag and activityId, unlike the snake_case of the other
     * beans here, so any mapping by field name must match these spellings.
     */
    public class ActivitySigns implements Serializable{

        public int id;
        public String userStag;
        public int activityId;
        public String signCode;
        public Attrs attrs;
        public CreateTime createTime;
        public ActivityInfo activityInfo;


        @Override
        public String toString() {
            String text = "";
            Field[] declaredFields = this.getClass().getFields();
            for (Field declaredField : this.getClass().getFields()) {
                try {
                    text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                } catch (Exception e) {
                    continue;
                }
            }
            return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
        }

        /**
         * 报名表单的字段,以序号为键
         */
        public class Attrs implements Serializable{

            /**
             * Gson reads JSON key 0 into name and key 1 into phone. For example,
             * {"0":"A","1":"123"} fills only these two fields and leaves attrs2 to attrs7 null.
             */
            @SerializedName("0")
            public String name;
            @SerializedName("1")
            public String phone;
            @SerializedName("2")
            public String attrs2;
            @SerializedName("3")
            public String attrs3;
            @SerializedName("4")
            public String attrs4;
            @SerializedName("5")
            public String attrs5;
            @SerializedName("6")
            public String attrs6;
            /**
             * Only keys 0 to 7 have fields; Gson by default skips unknown keys, so a key such as 8
             * is dropped.
             */
            @SerializedName("7")
            public String attrs7;

            /**
             * toString uses the Java field names, so the output shows name=... and phone=..., not
             * the numeric JSON keys.
             */
            @Override
            public String toString() {
                String text = "";
                Field[] declaredFields = this.getClass().getFields();
                for (Field declaredField : this.getClass().getFields()) {
                    try {
                        text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                    } catch (Exception e) {
                        continue;
                    }
                }
                return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
            }
        }

        /**
         * The date and time arrive split into parts rather than as one string: month and dayOfWeek
         * are text, while monthValue, dayOfMonth, year and the clock parts are ints.
         */
        public class CreateTime implements Serializable{

            public String dayOfWeek;
            public int dayOfYear;
            public int nano;
            public int monthValue;
            public int hour;
            public int minute;
            public int second;
            public String month;
            public int year;
            public int dayOfMonth;

            @Override
            public String toString() {
                String text = "";
                Field[] declaredFields = this.getClass().getFields();
                for (Field declaredField : this.getClass().getFields()) {
                    try {
                        text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                    } catch (Exception e) {
                        continue;
                    }
                }
                return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
            }
        }

        /**
         * Keeps only the activity's type and title.
         */
        public class ActivityInfo implements Serializable{

            public Type type;
            public String title;


            @Override
            public String toString() {
                String text = "";
                Field[] declaredFields = this.getClass().getFields();
                for (Field declaredField : this.getClass().getFields()) {
                    try {
                        text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                    } catch (Exception e) {
                        continue;
                    }
                }
                return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
            }

            /**
             * Nested three levels inside ActivitySigns as a non-static inner class, so creating
             * one with new needs an enclosing ActivityInfo instance, as in info.new Type().
             */
            public class Type implements Serializable{

                public String key;
                public String name;
                public String url;


                @Override
                public String toString() {
                    String text = "";
                    Field[] declaredFields = this.getClass().getFields();
                    for (Field declaredField : this.getClass().getFields()) {
                        try {
                            text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
                }
            }
        }
    }
}
