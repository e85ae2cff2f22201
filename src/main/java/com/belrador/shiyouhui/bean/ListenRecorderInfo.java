/*
 * Wraps a listen-time result: a state string and one inner object whose single int field holds the
 * time. Both classes print their public fields by reflection, and the outer text embeds
 * ListenRecordInfoTo[time=...\n].
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ListenRecorderInfo implements Serializable {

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

    public class ListenRecordInfoTo implements Serializable {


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


        /**
         * An int, so an unset time prints 0. Example: time=90 gives ListenRecordInfoTo[time=90\n].
         */
        public int time;
    }


    public String state;

    /**
     * Declared after the inner class and the method, yet still part of the outer toString, since
     * getFields covers all public fields.
     */
    public ListenRecordInfoTo listenRecordInfoTo;
}
