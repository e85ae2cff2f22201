/*
 * Holds state and info strings, a nums count, a Page with paging and sort settings, a LoginUser
 * profile, and a list of FriendInfos. Each of the four classes prints its public fields through
 * reflection. The outer toString pulls the page, the user and the list into one string through
 * their own toString methods.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class MyFriendInfo implements Serializable{

    public String state;
    public String info;
    /**
     * nums is kept apart from friendInfos and page, so it may differ from the list length; nothing
     * here reconciles them.
     */
    public int nums;
    public Page page;
    public LoginUser loginUser;
    public List<FriendInfos> friendInfos;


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
     * Adds user_stag, status and the sort strings order_filed and order_type to the usual paging
     * ints. startRow and currentPage are stored as given, not derived from each other.
     */
    public class Page implements Serializable{

        public String user_stag;
        public int status;
        public String order_filed;
        public String order_type;
        public int currentPage;
        public int perPageCount;
        public int sumPage;
        public int startRow;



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


    /**
     * Profile of one user with id, tags, display name, picture paths, mail and phone; its toString
     * prints all seven public fields.
     */
    public class LoginUser implements Serializable{

        public int id;
        public String user_stag;
        public String display_name;
        public String personPic;
        public String file_path;
        public String mail;
        public String phone;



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

    /**
     * Holds both user_stag and friend_stag together with profile, remark, location and status
     * fields. status and org_states are ints that read 0 when unset.
     */
    public class FriendInfos implements Serializable{

        public String user_stag;
        public String friend_stag;
        public String display_name;
        public String personPic;
        public String file_path;
        public int status;
        public String sex;
        public String create_time;
        public String remark;
        public String location_province;
        public String location_city;
        public String location_town;
        public int org_states;
        public String states;




        /**
         * Prints fourteen public fields, each followed by a newline, so one entry spans fourteen
         * lines.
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
