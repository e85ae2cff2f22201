/*
 * Holds a state and a single SignBean with its title, path, scores and counts, and neither class
 * overrides toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;

public class EvaActMyBean implements Serializable{
    public SignBean sign;

    public String state;

    /**
     * Static, unlike the other nested beans, so a SignBean can be built without an EvaActMyBean
     * instance.
     */
    public static class SignBean implements Serializable {
        public int id;
        public String path;
        public String title;
        public int exorcoId;
        public String subject;
        public String grade;
        public String userStag;
        public String displayName;
        public int activityId;
        public String state;
        public String activityName;
        public int average;
        public int type;
        public int popularity;
        public String userPic;
        public int evaluateGroupNum;
        public int evaluateNum;
    }
}
