/*
 * Holds a response made of a user value, nested lists of group members and a list of lesson
 * groups, each kept in public fields. Every class here builds its toString by reflecting over its
 * own public fields, so adding a public field adds it to the text with no other change. The member
 * and group classes are inner classes, so each instance keeps a reference to an enclosing
 * LaunchPreparationInfo. That reference is a synthetic, non-public field, so it is left out of the
 * text.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class LaunchPreparationInfo implements Serializable {
    public String userStags;

    @Override
    public String toString() {
        String text = "";
        // getFields returns public fields, including inherited ones, in no guaranteed order. The
        // order of name=value pairs in the text can therefore differ from the declaration order.
        Field[] fs = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                // Each field adds name=value followed by a newline and a comma. A nested bean
                // prints through its own toString, and a null field prints as null. A field whose
                // read throws is skipped without any output.
                text += (field.getName() + "=" + field.get(this) + "\n" + ",");
            } catch (Exception e) {
            }
        }
        String str = this.getClass().getSimpleName() + "[";
        // The check is on the field count. With no public fields, text is empty and substring(0,
        // -1) would throw StringIndexOutOfBoundsException.
        if (fs.length != 0) {
            text = text.substring(0, text.length() - 1);
        }
        return str + text + "]";
    }

    /**
     * The outer list holds lists of members, and toString prints it in List's bracketed form, with
     * each element's own text inside.
     */
    public List<List<GroupUserList>> groupUserListList;
    public List<Lessongroup> lessongroup;


    public class GroupUserList implements Serializable {
        public int group_id;
        public String user_stag;
        public String group_name;
        public String display_name;

        @Override
        public String toString() {
            String text = "";
            Field[] fs = this.getClass().getFields();
            for (Field field : this.getClass().getFields()) {
                try {
                    // Example: group_id=3, user_stag=u1, group_name=null, display_name=Ann gives
                    // GroupUserList[group_id=3\n,user_stag=u1\n,group_name=null\n,display_name=Ann\n],
                    // in whatever order getFields yields. The trailing comma is cut but the last
                    // newline stays.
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

    public class Lessongroup implements Serializable {
        public int id;
        public String org_id;
        public String group_name;
        public String group_comment;
        public String create_user_stag;
        public String first_verify_user_stag;
        public String second_verify_user_stag;
        public int group_state;
        public int group_count;
        public String create_time;
        public String modify_time;
        public int join_authority;
        public int different_org;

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
}
