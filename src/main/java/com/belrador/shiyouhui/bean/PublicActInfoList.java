/*
 * Holds one page of activity listings: a Page of paging numbers, a count, a state string and four
 * lists that all use the OpenActivities element type. Each OpenActivities entry nests its activity
 * type, its sign-up start and end times and a list of sign-up attributes. Every class here only
 * stores public fields, and its toString lists them by reflection, so a whole listing with all its
 * nested objects prints in one call. The nested classes are inner (non-static) classes, so each
 * instance must be created against an instance of the class that encloses it.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 综合活动列表信息
 */
public class PublicActInfoList implements Serializable {
    public Page page;
    public int nums;
    public String state;
    public List<OpenActivities> openActivities;

    /**
     * These three lists use the same OpenActivities shape as openActivities, so their elements
     * carry and print the same fields.
     */
    public List<OpenActivities> activityTos;
    public List<OpenActivities> activityOpenCollectionReports;
    public List<OpenActivities> activitySigns;


    /**
     * Each public field is appended as name=value, then a newline and a comma. A null field prints
     * as null, and a nested object or list prints through its own toString. A field whose read
     * throws is left out of the text. The order of getFields() is not fixed by the language.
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
        // Only the final comma is cut, so the text ends in a newline before the bracket: fields
        // nums=3 and state=ok give PublicActInfoList[nums=3\n,state=ok\n]. With no public fields
        // the string is empty and nothing is cut, because substring(0, -1) would throw.
        return this.getClass().getSimpleName() + "[" + reString.substring(0, reString.length() - (declaredFields.length == 0 ? 0 : 1)) + "]";
    }

    /**
     * One activity entry; its toString and those of its nested types use the same reflective
     * format.
     */
    public class OpenActivities implements Serializable {

        public int id;
        public int activityOrganizer;
        public String activityTitle;
        public ActivityType activityType;
        public String startTime;
        public String endTime ;
        public String phone ;
        /**
         * price and isClose are boxed types and can be null, while int fields such as isPhone and
         * signLimitNum read 0 when unset.
         */
        public Double price ;
        public int isPhone ;
        public String address ;
        public String picAddress ;
        /**
         * 活动描述
         */
        public String activityRecommend;
        public int signLimitNum ;
        public Boolean isClose ; // 活动状态 是否报名
        /**
         * The sign-up window is held twice, as preformatted strings here and as date parts in
         * signStartTime and signEndTime; nothing here keeps the two in step.
         */
        public String signStartTimeFormat ;
        public String signEndTimeFormat ;
        public SignStartTime signStartTime ;
        public SignEndTime signEndTime ;
        /**
         * 参与用户年级
         */
        public String activityUserStag;
        /**
         * 创建时间
         */
        public String createTime ;
        /**
         * 参与人数
         */
        public int signCount ;
        /**
         * 组织者昵称
         */
        public String displayName ;
        public int count ;
        /**
         * 组织者头像
         */
        public String userPic ;
        public String orgName ;
        public List<SignAttrs> signAttrs;
        public String locationProvince ;
        public String locationTown ;
        public String locationCity ;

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



        /**
         * Same three fields as PublicActivityTypes.Type, but a separate class.
         */
        public class ActivityType implements Serializable {
            public String name;
            public String key;
            public String url;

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
         * A date and time split into fields: monthValue and dayOfMonth are ints, while month and
         * dayOfWeek are strings. SignEndTime has the same fields and output.
         */
        public class SignStartTime implements Serializable{

            public int year ;
            public int monthValue ;
            public int dayOfMonth ;
            public int hour ;
            public int minute ;
            public int second ;
            public int nano ;
            public String month;
            public String dayOfWeek;
            public int dayOfYear ;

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

        public class SignEndTime implements Serializable{

            public int year ;
            public int monthValue ;
            public int dayOfMonth ;
            public int hour ;
            public int minute ;
            public int second ;
            public int nano ;
            public String month;
            public String dayOfWeek;
            public int dayOfYear ;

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

        public class SignAttrs implements Serializable{
            public String type;
            public String name;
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

    /**
     * isLimit is a Boolean and can be null; the int paging fields read 0 when unset.
     */
    public class Page implements Serializable {


        public Boolean isLimit ;
        public int nums;
        public int perPageCount;
        public int currentPage;
        public int startRow;
        public int sumPage;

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
