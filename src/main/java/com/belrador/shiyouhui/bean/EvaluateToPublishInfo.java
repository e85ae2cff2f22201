package com.belrador.shiyouhui.bean;

import java.io.Serializable;

/**
 * One entry of the jsonStr sent when an evaluation is published: the work (exorco_id, type), the
 * evaluate group (0 for a public evaluation), how many evaluations are wanted and the file limit.
 */
public class EvaluateToPublishInfo implements Serializable {

	public int exorco_id;
	public int type;
	public int evaluate_group_id;
	public int evaluate_num;
	public int file_limit;
}
