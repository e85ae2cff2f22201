/*
 * Holds a page of live lesson listings with a state, a count, paging settings, a raw JSON string
 * and the lesson list.
 */
package com.belrador.shiyouhui.bean;

import java.util.List;

/**
 * Unlike the other beans here, it has no reflective toString and is not Serializable, so printing
 * it gives Object's class-name-and-hash form. Its nested types are static, so they hold no
 * reference to an outer instance and can be created on their own.
 */
public class LiveListBean {

    public String state;
    public int nums;
    public PageBean page;
    public String jsonString;
    public List<ListenLessonsBean> listenLessons;

    public static class PageBean {

        public int currentPage;
        public int startRow;
        public int perPageCount;
        public boolean isLimit;
        public int sumPage;
        public String user_stag;
        public int type;
        public String order_type;
        public String order_filed;
        /**
         * Like isLimit, a primitive boolean that defaults to false when not set.
         */
        public boolean alive;
    }

    public static class ListenLessonsBean {

        public int id;
        public int type;
        public String title;
        public int is_free;
        public String grade;
        public String res_version;
        public String subject;
        public int is_delete;
        public String create_user_stag;
        public String recommend;
        public int listen_state;
        public String create_time;
        public String modify_time;
        public String res_chapter;
        public String res_section;
        public String res_lessonPeriod;
        public String school_type;
        public String time;
        public String states;
        public String display_name;
        public String personPic;
        public String file_path;
        public String live_code;
        public int preview_count;
        /**
         * A primitive double, so an unset value reads 0.0 and is never null.
         */
        public double share_tokens;
        public int listen_equipment;
    }
}
