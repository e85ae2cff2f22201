package com.belrador.shiyouhui.bean;

import java.io.Serializable;

/**
 * One lesson evaluation row of the evaluation lists (EvaluateInfo, LivePersonsInfo). It is passed
 * between screens as a Serializable extra.
 */
public class EvaluateLessonList implements Serializable {

	public int id;
	public String title;
	public String grade;
	public String subject;
	public int type;
	/**
	 * Server state code of the evaluation, e.g. 0 under review, 1 not yet evaluated.
	 */
	public int state;
	public int handle_state;
	public int exorco_id;
	public String create_time;
	public String create_user_stag;
	public String create_display_name;
	public int evaluate_group_id;
	public String evaluate_group_name;
	public String evaluate_display_name;
	public int is_allpeople;
	/**
	 * 1 when the evaluation is open to everyone, priced by open_price; otherwise group_price.
	 */
	public int is_open;
	public double open_price;
	public double group_price;
	/**
	 * Null when the user has no evaluation record yet.
	 */
	public Integer is_evaluate;
	public int evaluate_type;
	public String displayName;
	public String picPath;
	public String resource_title;
	public String resource_grade;
	public String resource_subject;
	public String resource_path;
	public String close_reason;
	public String modify_time;
	public String end_time;
	public float star;
}
