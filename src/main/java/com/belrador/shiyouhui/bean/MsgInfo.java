/*
 * Holds a state, a nums count and a list of MessageInfoToList records. Each record has sender and
 * receiver tags, type, content, time, three state strings and two int ids. Both classes print
 * their public fields reflectively in toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class MsgInfo implements Serializable{

    public String state;
    /**
     * nums is a separate int, so nothing here ties it to the list's size.
     */
    public int nums;
    public List<MessageInfoToList> messageInfoToList;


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

    public class MessageInfoToList implements Serializable{

        public String sendor_stag;
        public String receiver_stag;
        public String message_type;
        public String message_content;
        public String create_time;
        public String states;
        public String s_deal_states;
        public String r_deal_states;
        public int s_id;
        public int r_id;





        /**
         * With ten public fields this yields MessageInfoToList[sendor_stag=...\n,...,r_id=...\n],
         * in whatever order getFields returns. The last comma is trimmed, but the last newline
         * stays.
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
