/*
 * Carries one page of users: a Page of paging values, a count and two lists, basicUserList and
 * basicUserTwoList, that share the BasicUser element type. All classes hold public fields and
 * print them through the same reflective toString, one name=value line per field, with lists
 * printed through their elements' toString. The nested classes are inner classes and need an
 * enclosing RecommendedListInfo instance.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * _获取推荐人列表信息
 */
public class RecommendedListInfo implements Serializable {

    public Page page;
    public int nums ;
    public List<BasicUser> basicUserList;
    /**
     * basicUserTwoList has the same BasicUser shape as basicUserList; this class does not relate
     * or merge the two lists.
     */
    public List<BasicUser> basicUserTwoList;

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
     * Same five fields as RechargeRecordInfo.Page, but a separate type.
     */
    public class Page implements Serializable{
        public int perPageCount ;
        public int currentPage ;
        public int startRow ;
        public int sumPage ;
        public String user_stag ;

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

    public class BasicUser implements Serializable{
        public int id ;
        public String user_stag ;  //注册手机号
        public String display_name ; //昵称
        public String real_name ;
        public String sex ;
        public String birth_date ;
        public String file_path ;
        /**
         * recommendor_id is a String, matching RecommendInfo.Recommendor, while id is an int.
         */
        public String recommendor_id;
        public String location_province ;
        public String location_town ;
        public String location_city ;
        public String personPic ;
        /**
         * newsValue is a primitive double and reads 0.0 when unset.
         */
        public double newsValue;  // 贡献值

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
