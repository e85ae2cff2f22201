package com.belrador.shiyouhui.bean;

import java.io.Serializable;

/**
 * One talk on a lesson (说课) of TalkingInfo. The audio and video parts are optional; a part is
 * present when its res_name is not empty, and its file is store_path + w_res_name.
 */
public class ExplainLessonList implements Serializable {

	public int id;
	public String title;
	public String subject;
	public int type;
	public String create_time;
	public String modify_time;
	public String create_user_stag;
	public String display_name;
	public int preparation_lesson_id;
	public int resource_id;
	public int resource_id_flv;
	public String audio_res_name;
	public String audio_w_res_name;
	public String audio_store_path;
	public String video_res_name;
	public String video_w_res_name;
	public String video_store_path;
}
