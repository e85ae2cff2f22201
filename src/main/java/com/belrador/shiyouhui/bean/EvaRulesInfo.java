/*
 * Holds a rule tree response: a Rule node with its id, level, parentId, root and title, a children
 * list, and a creation time broken into calendar parts in CreateTime. CreateTime keeps month and
 * dayOfWeek as Strings and the other parts as ints, so a caller that needs one moment must rebuild
 * it from the parts. toString at each level lists public fields reflectively, so the printed Rule
 * includes its CreateTime, and the children list is printed through List.toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaRulesInfo implements Serializable {

    public Rule rule;

    public class Rule implements Serializable {
        public CreateTime createTime;
        public int id;
        public int level;
        public int parentId;
        public int root;
        public String evaluateTitle;//规则名称

        /**
         * When the rule is printed, List.toString calls each element's own toString.
         */
        public List<ActivityEvaluateRule> children;

        public class CreateTime implements Serializable {
            /**
             * Every part is a separate field; nothing here checks that the parts form a valid
             * date.
             */
            public int dayOfMonth;
            public String dayOfWeek;
            public int dayOfYear;
            public int hour;
            public int minute;
            public String month;
            public int monthValue;
            public int nano;
            public int second;
            public int year;
            @Override
            public String toString() {
                String string = "";
                Field[] fields = this.getClass().getFields();

                for(Field field : this.getClass().getFields()){
                    // A null createTime prints as createTime=null rather than failing, because
                    // string concatenation turns null into the text null.
                    try {
                        string += field.getName() + "=" + field.get(this) + "\n" + ",";
                    }catch (Exception e){

                    }

                }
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
            // Without any public field the method would return CreateTime[] style output; with
            // fields it cuts only the final comma.
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }



    public String state;

    @Override
    public String toString() {
        String string = "";
        Field[] fields = this.getClass().getFields();

        for(Field field : this.getClass().getFields()){
            try {
                // The outer rule and state are read the same way; a field whose read throws is
                // left out without notice.
                string += field.getName() + "=" + field.get(this) + "\n" + ",";
            }catch (Exception e){

            }

        }
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
