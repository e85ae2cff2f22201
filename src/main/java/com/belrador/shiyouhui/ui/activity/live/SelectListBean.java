/*
 * Public-field holder for a state string and a list of listening records, each with a user, start
 * and end times, an end type and a lesson id.
 */
package com.belrador.shiyouhui.ui.activity.live;

import java.util.List;

public class SelectListBean {

    public String state;
    public List<ListenRecordInfosBean> listenRecordInfos;

    public static class ListenRecordInfosBean {

        public String start_time;
        public String display_name;
        public String user_stag;
        public int time;
        public String personPic;
        public int end_type;
        public int listen_lesson_id;
        public String file_path;
        public int id;
        public String end_time;
    }
}
