package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * The nested class is not a field, so toString lists only state and listenRecordInfoTo.
 */
public class ListenRecorderInfo implements Serializable {

    @Override
    public String toString() {
        String tag = "";
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                tag += (field.getName() + "=" + field.get(this) + "\n" + ",");
            } catch (Exception e) {
            }
        }
        String str = this.getClass().getSimpleName() + "[";
        if (fs.length != 0) {
            tag = tag.substring(0, tag.length() - 1);
        }
        return str + tag + "]";
    }

    /**
     * Non-static, so it is created as outer.new ListenRecordInfoTo().
     */
    public class ListenRecordInfoTo implements Serializable {


        @Override
        public String toString() {
            String tag = "";
            Field[] fs = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    tag += (field.getName() + "=" + field.get(this) + "\n" + ",");
                } catch (Exception e) {
                }
            }
            String str = this.getClass().getSimpleName() + "[";
            if (fs.length != 0) {
                tag = tag.substring(0, tag.length() - 1);
            }
            return str + tag + "]";
        }


        /**
         * Primitive, so it reads 0 when the value was never set.
         */
        public int time;
    }


    public String state;

    public ListenRecordInfoTo listenRecordInfoTo;
}
