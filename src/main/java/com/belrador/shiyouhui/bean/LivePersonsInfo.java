/*
 * Carries a state, an isOk flag, an onLine count, an EvaluateLessonTO reused from
 * EvaluateGroupUpdateInfo, a list of EvaluateLessonList items, and two lists, listenRecordInfos
 * and basicUsers, that share the ListenRecordInfo shape. Both classes print their public fields
 * reflectively in toString, so the lists print element by element.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class LivePersonsInfo implements Serializable{

    public String state;
    /**
     * A primitive boolean, so it reads false until something sets it.
     */
    public boolean isOk;
    public EvaluateGroupUpdateInfo.EvaluateLessonTO evaluateLessonTO;
    public int onLine;
    public List<ListenRecordInfo> listenRecordInfos;
    public List<ListenRecordInfo> basicUsers;
    public List<EvaluateLessonList> evaluateLessonList;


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
     * Used for both lists above, so both kinds of entry carry the same fields. time and end_type
     * are ints that read 0 when unset.
     */
    public class ListenRecordInfo implements Serializable{

        public int id;
        public String user_stag;
        public int listen_lesson_id;
        public String file_path;
        public String display_name;
        public String personPic;
        public String start_time;
        public String end_time;
        public int time;
        public int end_type;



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
