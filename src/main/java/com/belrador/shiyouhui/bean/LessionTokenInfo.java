/*
 * Carries a token-payment response: a state, a payment key, a transaction number, a list of user
 * tickets, the lesson involved and the user's token balance. The three nested types are inner
 * classes, so each instance is tied to an enclosing LessionTokenInfo. Java serialization of one of
 * them also writes that enclosing object, which is Serializable too. Each class prints itself by
 * reflecting over its public fields, and nested objects and lists print through their own
 * toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class LessionTokenInfo implements Serializable {

    @Override
    public String toString() {
        String text = "";
        // fs holds the same public fields the loop visits. That includes the six declared below
        // this method, since getFields does not depend on where in the class a field is declared.
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                text += (field.getName() + "=" + field.get(this) + "\n" + ",");
            } catch (Exception e) {
            }
        }
        String str = this.getClass().getSimpleName() + "[";
        if (fs.length != 0) {
            // Drops only the comma after the last pair. The newline before it stays, so the text
            // ends with a line break just ahead of the closing bracket.
            text = text.substring(0, text.length() - 1);
        }
        return str + text + "]";
    }

    public String state;
    public String paymentKey;

    public List<UserTickets> userTickets;
    public String transactionNumber;
    public ListenLessonInfo listenLessonInfo;

    public UserTokenInfo userTokenInfo;

    public class UserTokenInfo implements Serializable {
        @Override
        public String toString() {
            String text = "";
            Field[] fs = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    text += (field.getName() + "=" + field.get(this) + "\n" + ",");
                } catch (Exception e) {
                }
            }
            String str = this.getClass().getSimpleName() + "[";
            if (fs.length != 0) {
                text = text.substring(0, text.length() - 1);
            }
            return str + text + "]";
        }


        public int id;
        public String user_stag;
        /**
         * tokens and frozen are primitive doubles, so an unset value prints as 0.0 rather than
         * null.
         */
        public double tokens;
        public double frozen;
        /**
         * Has the same name as the outer paymentKey but is a separate field; reflection on this
         * class prints only this one.
         */
        public String paymentKey;
        public String create_time;
        public String modify_time;
    }


    public class ListenLessonInfo implements Serializable {
        public int id;
        public int resource_id;
        public String resource_type;
        public int type;
        public String title;
        public int is_free;
        /**
         * A boxed Double, unlike the primitive doubles in UserTokenInfo. An absent value stays
         * null and prints as null, and unboxing it in arithmetic would throw NullPointerException.
         */
        public Double tokens;
        public Double share_tokens;
        public String recommend;
        public String create_user_stag;
        public String create_time;
        public String modify_time;
        public int is_delete;
        public int listen_state;
        public String grade;
        public String res_version;
        public String res_chapter;
        public String subject;
        public String store_path;
        public String flv_store_path;
        public String flvpre_store_path;
        public String school_type;

        @Override
        public String toString() {
            String text = "";
            Field[] fs = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    text += (field.getName() + "=" + field.get(this) + "\n" + ",");
                } catch (Exception e) {
                }
            }
            String str = this.getClass().getSimpleName() + "[";
            if (fs.length != 0) {
                text = text.substring(0, text.length() - 1);
            }
            return str + text + "]";
        }
    }


    public class UserTickets implements Serializable {
        @Override
        public String toString() {
            String text = "";
            Field[] fs = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    text += (field.getName() + "=" + field.get(this) + "\n" + ",");
                } catch (Exception e) {
                }
            }
            String str = this.getClass().getSimpleName() + "[";
            if (fs.length != 0) {
                text = text.substring(0, text.length() - 1);
            }
            return str + text + "]";
        }


        public int id;
        public String user_stag;
        public int state;
        /**
         * Boxed like the lesson token fields, so it is null when unset and must be checked before
         * unboxing.
         */
        public Double par_value;
        public String create_time;
        public String modify_time;

    }
}
