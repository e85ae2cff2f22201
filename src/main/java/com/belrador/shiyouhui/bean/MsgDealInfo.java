/*
 * Pairs a state and an info string with one MessageInfoTo record. Both classes print themselves by
 * reading their public fields reflectively, and the outer toString expands the record through its
 * own.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 消息提交后,返回的消息信息
 */

public class MsgDealInfo implements Serializable{

    public String state;
    public String info;
    public MessageInfoTo messageInfoTo;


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
     * Has every field of MsgInfo.MessageInfoToList, plus actor_stag and eight extra ints such as
     * lessonGroup_id, org_id and apply_type. The two are distinct classes, so one can't be
     * assigned to the other.
     */
    public class MessageInfoTo implements Serializable{

        public String actor_stag;
        public String sendor_stag;
        public String receiver_stag;
        public String message_type;
        public String message_content;
        public String create_time;
        public String states;
        public String s_deal_states;
        public String r_deal_states;
        /**
         * These ints read 0 when unset, so a 0 id can't be told apart from an absent one.
         */
        public int lessonJoin_authority;
        public int lessonGroup_id;
        public int evaluateGroup_id;
        public int org_id;
        public int manage_org_id;
        public int different_org;
        public int s_id;
        public int r_id;
        public int apply_type;
        public int alliance_id;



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
