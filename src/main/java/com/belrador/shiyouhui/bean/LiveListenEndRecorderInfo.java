/*
 * Holds a reply with a state, paging data in Page, the counters num, nums and onlineNums, lesson
 * details in ListenLessonInfo, a total time string, and a list of ListenLiveLesson entries that
 * pair a display_name with an int listenTimeOfPersonal. Each of the four classes overrides
 * toString to print its own public fields through reflection, so printing the outer object expands
 * every nested non-null value through that value's own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class LiveListenEndRecorderInfo implements Serializable{

    public String state;
    public Page page;
    public int num;
    public ListenLessonInfo listenLessonInfo;
    /**
     * Kept as a String, unlike the int counters around it, so any arithmetic on it needs parsing
     * first.
     */
    public String allListenTime;
    public int onlineNums;
    public int nums;
    public List<ListenLiveLesson> listenLiveLesson;

    /**
     * Produces ClassName[name=value\n,name=value\n]. getFields returns public fields only, and its
     * Javadoc promises no order. The trailing comma of the last entry is cut off, but that entry's
     * newline stays before the closing bracket.
     */
    @Override
    public String toString() {
        String text = "";
        // Read only for its length in the return statement; the loop fetches the field array
        // again.
        Field[] declaredFields = this.getClass().getFields();
        for (Field declaredField : this.getClass().getFields()) {
            try {
                // String concatenation prints a null as null and calls toString on nested beans
                // and lists.
                text += declaredField.getName() + "=" + declaredField.get(this) + "\n" + ",";
            } catch (Exception e) {
                // A field that can't be read is skipped instead of failing the whole string.
                continue;
            }
        }
        // Example: a Page with id=2, startRow=0, perPageCount=10, sumPage=1 and currentPage=1
        // builds text ending in currentPage=1 followed by a newline and a comma. Dropping the last
        // character and wrapping gives Page[...currentPage=1\n]. getSimpleName yields Page, not
        // the outer-qualified name.
        return this.getClass().getSimpleName() + "[" + ((declaredFields.length == 0) ? text : text.substring(0, text.length() - 1)) + "]";
    }

    /**
     * Non-static inner class, so each instance keeps a hidden reference to its enclosing instance.
     * Java serialization writes that reference too, and getFields leaves it out because it isn't
     * public.
     */
    public class Page implements Serializable{

        public int id;
        public int startRow;
        public int perPageCount;
        public int sumPage;
        public int currentPage;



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

    public class ListenLessonInfo implements Serializable {

        public int id;
        public String title;
        public String display_name;
        public String create_user_stag;
        public int type;
        public String create_time;
        public Double share_tokens;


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

    public class ListenLiveLesson implements Serializable{

        public String display_name;
        public int listenTimeOfPersonal;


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
