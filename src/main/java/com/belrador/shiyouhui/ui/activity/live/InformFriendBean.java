/*
 * Shape of the friend-list response: a state, an info string, a count, paging data, the logged-in
 * user and one page of friends. The activity reads only friendInfos. In each entry, friend_stag is
 * the selection key and remark may be null.
 */
package com.belrador.shiyouhui.ui.activity.live;

import java.util.List;

public class InformFriendBean {

    public String state;
    public String info;
    public int nums;
    public PageBean page;
    public LoginUserBean loginUser;
    public List<FriendInfosBean> friendInfos;

    public static class PageBean {

        public int startRow;
        public int perPageCount;
        public boolean alive;
        public boolean isLimit;
        public int currentPage;
        public int sumPage;
        public String user_stag;
    }

    public static class LoginUserBean {

        public int id;
        public String mail;
        public String phone;
        public String display_name;
        public String picAddress;
        public String file_path;
        public String user_stag;
        public String personPic;
    }

    public static class FriendInfosBean {

        public String friend_stag;
        public String mail;
        public String display_name;
        public String personPic;
        public String file_path;
        public String remark;
        public int status;
    }
}
