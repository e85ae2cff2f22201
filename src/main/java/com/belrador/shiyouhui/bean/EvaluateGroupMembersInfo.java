/*
 * Holds a page of group members: each EvaluateGroupMembers entry links a user_stag and display
 * name to an evaluate_group_id with an int member type and state, and Page records the paging and
 * ordering values along with a group id of its own. nums and state describe the response as a
 * whole. Nested types are non-static inner classes bound to the enclosing object, and all three
 * classes render themselves through the same reflective toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaluateGroupMembersInfo implements Serializable{

    public List<EvaluateGroupMembers> evaluateGroupMembers;

    public String state;

    public int nums;
    public Page page;
    public class Page implements Serializable{
        public String order_filed;
        public int startRow;
        /**
         * Page also carries evaluate_group_id, so the group being paged can be read from the page
         * as well as from each member.
         */
        public int evaluate_group_id;
        public int sumPage;
        public int perPageCount;
        public String order_type;
        public int currentPage;
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    // Reads every public field, including ints such as startRow and sumPage, which
                    // show as 0 when unset.
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }

    public class EvaluateGroupMembers implements Serializable{
        public String user_stag;
        public int evaluate_group_id;
        public String display_name;

        public int member_type;
        /**
         * This state is an int, unlike the String state of the outer class.
         */
        public int state;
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
            // Fields are printed in the order reflection returns them, which the reflection API
            // does not promise to match source order.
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
        // The outer string contains the member list, which List.toString prints as [entry, entry],
        // each entry rendered by the method above.
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
