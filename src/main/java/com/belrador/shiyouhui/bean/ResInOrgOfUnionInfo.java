/*
 * Carries one page of resources: a state string, a count, a Page of paging values plus alliance_id
 * and org_id, and a list of OrgResourceList rows. Each row describes a resource's file, counts,
 * prices and timestamps. Every class holds public fields only and prints them by reflection in
 * toString as name=value lines. Page and OrgResourceList are inner classes and need an enclosing
 * ResInOrgOfUnionInfo instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class ResInOrgOfUnionInfo implements Serializable {
    public String state;
    public int nums;
    public Page page;
    public List<OrgResourceList> orgResourceList;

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

        public int perPageCount;
        public int currentPage;
        /**
         * alliance_id and org_id sit in the Page next to the paging numbers. OrgResourceList has
         * its own alliance_id, and nothing here keeps the two equal.
         */
        public int alliance_id;
        public int org_id;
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

    public class OrgResourceList implements Serializable{
        public int id;
        public String res_name ;  //资源名称（已提交审核）
        public String display_name ;
        public String user_stag ;
        public String doc_type ;
        public String res_description ;
        /**
         * md5 is stored as given; this class neither computes nor checks it.
         */
        public String md5 ;
        /**
         * length and size are ints in the units their comments give, seconds and kilobytes, and
         * both read 0 when unset.
         */
        public int length ; //时长 s
        public int size ; //kb
        public String res_chapter ;  //章节id
        public String res_section ; //节度id
        /**
         * tickets and tokens are boxed Doubles and can be null, unlike the int count fields.
         */
        public Double tickets ;
        public String store_path ;  //下载存储路径
        public String subject ;
        public int down_count ;  //！！！！！！！！预览的显示此字段
        public int from_type ;
        public String school_type ;
        public String res_version ;
        public String grade ;
        public String res_lessonPeriod ;
        public Double tokens;
        /**
         * create_time, update_time and modify_time are stored as strings and are not parsed here.
         */
        public java.lang.String create_time;
        public java.lang.String update_time;
        public int share_id;

        /**
         * is_delete, is_arrange and res_permission are ints, not booleans, and this class gives
         * their values no meaning.
         */
        public int is_delete;
        public java.lang.String modify_time;
        public int favorite_resource_id;
        public int preview_down_count;
        public int is_arrange;
        public String resource_type ;
        public int res_permission ;
        public String alias_name ;
        public int alliance_id ;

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
