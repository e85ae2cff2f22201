/*
 * Holds a state string and a list of RongCloudSdkList entries. Each entry has the ints id and
 * type_id plus the strings type, name, group_name_information and identifier_id. Both classes
 * print their public fields through reflection in toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class MyJoinChatGroupInfos implements Serializable{

    public String state;
    /**
     * Printing the outer object prints this list by calling each entry's toString, so every entry
     * adds six name=value lines.
     */
    public List<RongCloudSdkList> rongCloudSdkList;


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


    public class RongCloudSdkList implements Serializable{

        /**
         * id and type_id are separate ints; type_id sits beside the string type, and nothing here
         * checks that they agree.
         */
        public int id;
        public int type_id;
        public String type;
        public String name;
        public String group_name_information;
        public String identifier_id;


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
