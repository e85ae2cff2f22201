/*
 * Holds group lists for several views: evaluateLessonList, evaluateLessons and evaluateLessons2
 * share one element type and differ only in which field a response fills. Page, nums and state
 * describe the paging and result, and evaluateLessonListInfo is a plain String. Page is the only
 * nested class and, like the outer class, prints its public fields through a reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaluateInfo implements Serializable {


    //组详情
    public List<EvaluateLessonList> evaluateLessonList;

    //我的组
    public List<EvaluateLessonList> evaluateLessons;

    //全部组
    public List<EvaluateLessonList> evaluateLessons2;




    public Page page;

    public String state;



    /**
     * A String, not a list; toString prints it as it stands, or as null when unset.
     */
    public String evaluateLessonListInfo;

    public int nums;
    public class Page implements Serializable{
        public int startRow;
        public String user_stag;
        public int perPageCount;
        public int sumPage;
        public int currentPage;
        public String order_filed;
        public String order_type;
        public String defaultString;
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
            // Only the trailing comma is removed, so each name=value pair still ends with a
            // newline.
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
        // All three lists print every element through List.toString, so a filled response gives a
        // long string with nested brackets.
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }


}
