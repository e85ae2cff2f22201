/*
 * Holds a state string and a list of contents, each with an int id plus period, chapter and verse
 * strings.
 */
package com.belrador.shiyouhui.bean;

import java.util.List;

public class MaterialContentInfo {

    public String state;

    public List<TeachingBookMaterialContent> teachingBookMaterialContents;

    public class TeachingBookMaterialContent {
        public int id;
        public String period;
        public String chapter;
        public String verse;
    }
}
