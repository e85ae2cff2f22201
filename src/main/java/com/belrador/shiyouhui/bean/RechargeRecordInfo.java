/*
 * Carries one page of recharge records: a state string, a count, a Page of paging values and a
 * list of OrderInfos rows. Every class keeps public fields only and prints them through the shared
 * reflective toString, one name=value line per field. Both nested classes are inner classes and
 * need a RechargeRecordInfo instance before they can be created.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * _获取充值纪录
 */
public class RechargeRecordInfo implements Serializable {
    public String state;
    public int nums ;
    public Page page;
    public List<OrderInfos> orderInfos;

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
     * Paging values plus a user_stag string; RecommendedListInfo.Page has the same five fields but
     * is a distinct type.
     */
    public class Page implements Serializable {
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

    public class OrderInfos implements Serializable {
        public int id;
        public String title ; // 标题（后台生成）
        public String body ; // 描述
        /**
         * totle_price is a primitive double, so an unset value reads 0.0, not null.
         */
        public double totle_price ;
        public String payer_user_stag ;
        public String trade_no ;  // 交易号
        public String create_time ;
        /**
         * This state is an int, while the outer class's state is a String, so the two cannot be
         * compared directly.
         */
        public int state ; //pay_esult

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
