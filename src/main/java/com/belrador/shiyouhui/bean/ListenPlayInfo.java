/*
 * Carries the playback response for a listen lesson: a state and one lesson record holding its
 * ids, flags, creator and storage paths. Both classes print their public fields by reflection, and
 * the lesson's text is nested inside the outer one's.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ListenPlayInfo implements Serializable {


    @Override
    public String toString() {
        String text = "";
        Field[] fs=this.getClass().getFields();
        for (Field field:this.getClass().getFields()) {
            try {
                text+=(field.getName()+"="+field.get(this)+"\n"+",");
            } catch (Exception e) {
            }}
        String str=this.getClass().getSimpleName() + "[";
        // For the outer class fs has two entries, state and listenLessonInfo. The result looks
        // like ListenPlayInfo[state=...\n,listenLessonInfo=ListenLessonInfo[...]\n], in getFields
        // order.
        if (fs.length!=0){text=text.substring(0,text.length()-1);}
        return str+text+"]";
    }
    
    public String state;
    
    public ListenLessonInfo listenLessonInfo;

    public class ListenLessonInfo implements Serializable{


        @Override
        public String toString() {
            String text = "";
            Field[] fs=this.getClass().getFields();
            for (Field field:this.getClass().getFields()) {
                try {
                    text+=(field.getName()+"="+field.get(this)+"\n"+",");
                } catch (Exception e) {
                }}
            String str=this.getClass().getSimpleName() + "[";
            if (fs.length!=0){text=text.substring(0,text.length()-1);}
            return str+text+"]";
        }
        
        public int id;
        public int resource_id;
        public String resource_type;
        public int type;
        public int is_free;
        public int listen_state;
        public int is_delete;
        public String create_user_stag;
        public String store_path;
        /**
         * Each storage path is a separate String field, and any of them can be null independently;
         * toString prints null for each one missing.
         */
        public String store_path_pre;
        public String flv_store_path;
        public String flvpre_store_path;
    }
}
