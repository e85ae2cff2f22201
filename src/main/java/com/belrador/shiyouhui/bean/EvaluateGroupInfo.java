/*
 * Carries a group listing response: the basic profile of one user, a list of group entries in
 * EvaluateLessonTOList, a total in nums, the page settings and an int state. Every nested type is
 * a non-static inner class, so each needs an enclosing EvaluateGroupInfo, and all of them are
 * Serializable. The group entries hold text, counts, a percentage, flags stored as ints and a
 * price as a double; nothing is computed here. Each toString lists public fields reflectively, and
 * the outer one prints basicUser, the list and page by calling down into theirs.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaluateGroupInfo implements Serializable{

    public BasicUser basicUser;

    public class BasicUser implements Serializable{
        public String phone;
        public String file_path;
        public String display_name;
        public int id;
        public String mail;
        public String personPic;
        public String user_stag;

        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    // Each pair ends in a newline and a comma, so phone and mail each land on
                    // their own line when printed.
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    public List<EvaluateLessonTOList> evaluateLessonTOList;

    /**
     * An int here, while several other response classes in this package keep state as a String.
     */
    public int state;

    public int nums;

    public Page page;
    public class Page implements Serializable{
        public String order_filed;
        public String user_stag;
        public int perPageCount;
        public int currentPage;
        public int startRow;
        public String order_type;
        public int sumPage;
        public String defaultString;
        /**
         * Same reflective format as BasicUser; order_filed and the other Strings print as null
         * when unset.
         */
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    public class EvaluateLessonTOList implements Serializable{

        public int contribute_limit;

        /**
         * Kept as an int, so callers compare it as a number; the class gives it no boolean
         * meaning.
         */
        public int is_allpeople;
        public String description;


        public int number;
        public String org_name;
        public String group_name;
        public String create_display_name;
        public String subject;
        public int group_percent;
        public String no;
        public String grade;
        public int org_id;
        public int id;
        public String state;

        /**
         * count and unDoCount are independent ints; nothing here keeps unDoCount at or below
         * count.
         */
        public int count;
        public int unDoCount;
        public String create_time;
        public String create_user_stag;
        public int member_type;

        /**
         * A double, so toString prints it with a decimal point, for example evaluate_price=0.0
         * when unset.
         */
        public double evaluate_price;
        public  String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            // Dropping only the final character leaves the output ending in a newline before the
            // closing bracket.
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }


    @Override
    public String toString() {
        String string = "";
        Field[] fields = this.getClass().getFields();

        for(Field field : this.getClass().getFields()){
            try {
                string += field.getName() + "=" + field.get(this) + "\n" + ",";
            }catch (Exception e){

            }

        }
        // The list field prints through List.toString, which wraps the entries in square brackets
        // separated by commas.
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
