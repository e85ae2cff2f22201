/*
 * Holds a state string and a list of users, each with identifiers, a display name, picture paths
 * and an int field named hashCode, which is separate from Object's hashCode() method.
 */
package com.belrador.shiyouhui.ui.activity.live;

import java.util.List;

public class LiveCreatBean {

    public String state;
    public List<BasicUserToListBean> basicUserToList;

    public static class BasicUserToListBean {

        public String user_stag;
        public String mail;
        public String display_name;
        public String personPic;
        public String userPic;
        public String file_path;
        public int hashCode;
    }
}
