/*
 * Holds a state string and a list of teaching book entries. Each entry has the ints id and
 * material_id, and strings for section, subject, version, grade, chapter, verse, period and more.
 */
package com.belrador.shiyouhui.bean;

import java.util.List;

public class MaterialListInfo {

    public String state;

    public List<TeachingBookTo> teachingBookToList;

    public class TeachingBookTo {
        public int id;
        public int material_id;
        public String section;
        public String subject;
        public String version;
        public String grade;
        public String material_code;
        public String chapter;
        public String verse;
        public String period;
        public String user_stag;
    }
}
