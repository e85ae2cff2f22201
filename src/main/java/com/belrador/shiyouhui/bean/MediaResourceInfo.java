/*
 * All three classes print their public fields through reflection in toString, so printing the
 * outer object expands the page and then every resource in the list. Page records the slice as
 * currentPage, perPageCount, sumPage and startRow next to a user_stag, and nothing here derives
 * one of these from another.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 多媒体资源接口返回的结果:
 * <p/>
 * state
 * nums
 * resources:资源对象
 * page:分页
 */
public class MediaResourceInfo implements Serializable{

    public String state;
    public int nums;
    public Page page;

    public List<Resources> resources;


    /**
     * The Page and every list element appear through their own toString, because concatenation
     * calls toString on each non-null value.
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

    /**
     * Page and Resources are inner classes. getFields skips their hidden enclosing-instance field
     * since it isn't public, so that field never appears in the output.
     */
    public class Page implements Serializable{
        public String user_stag;
        public int currentPage;
        public int perPageCount;
        public int sumPage;
        public int startRow;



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

    public class Resources implements Serializable{
        public int id;
        public String user_stag;
        public String res_name;
        public String store_path;
        /**
         * Boxed Double, so tickets and tokens can be null, and unboxing them for arithmetic then
         * throws NullPointerException.
         */
        public Double tickets;
        public Double tokens;
        public String create_time;
        public String modify_time;
        public String resource_type;
        public String alias_name;
        public String res_section;
        public String res_version;
        public String res_lessonPeriod;
        public String res_chapter;
        public int res_permission;
        public String update_time;
        /**
         * is_arrange, down_count and is_delete are plain ints: nothing here limits their range,
         * and an unset one reads 0.
         */
        public int is_arrange;
        public int down_count;
        public int is_delete;


        /**
         * Resources has nineteen public fields, so its string runs to nineteen name=value entries,
         * each ending in a newline.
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
}
