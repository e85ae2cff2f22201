/*
 * Public-field holder for a live-session status: an online count, the latest lesson message with
 * its sender, a boolean flag, the session id and a list of users.
 */
package com.belrador.shiyouhui.ui.activity.live;

import java.util.List;

public class SelectList2Bean {

    public int onLine;
    public ListenLessonMessageBean listenLessonMessage;
    public boolean isOk;
    public String listenId;
    public List<BasicUsersBean> basicUsers;

    public static class ListenLessonMessageBean {

        public String message;
        public String sendDate;
        public SendUserBean sendUser;

        public static class SendUserBean {

            public String display_name;
            public String user_stag;
            public String personPic;
            public String file_path;
            public int id;
            public String phone;
            public String mail;
        }
    }

    /**
     * Carries the same fields as SendUserBean but is a separate class, so the two cannot be used
     * in place of each other.
     */
    public static class BasicUsersBean {

        public String display_name;
        public String user_stag;
        public String personPic;
        public String file_path;
        public int id;
        public String phone;
        public String mail;
    }
}
