/*
 * Holds a state string and a list of classes, each with an int id, an int bookId and a className.
 * Both levels print their public fields through reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class MyClassInfo implements Serializable{

    public String state;
    public List<Classes> classes;


    /**
     * Same format as the nested toString; a null classes list prints as classes=null.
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
        return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0)? text : text.substring(0, text.length() -1)) + "]";
    }

    public class Classes implements Serializable{

        public int id;
        public int bookId;
        public String className;


        /**
         * Example: id=3, bookId=7 and className=null give
         * Classes[id=3\n,bookId=7\n,className=null\n] when getFields returns them in that order.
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
            return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0)? text : text.substring(0, text.length() -1)) + "]";
        }
    }
}
