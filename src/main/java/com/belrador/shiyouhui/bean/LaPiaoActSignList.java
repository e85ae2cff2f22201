package com.belrador.shiyouhui.bean;

import java.io.Serializable;

/**
 * One entry of a vote activity (activity/evaluate/signDetail), in the shape of EvaActMyBean.
 */
public class LaPiaoActSignList implements Serializable {

	public SignBean sign;

	/**
	 * Static nested, like EvaActMyBean.SignBean.
	 */
	public static class SignBean implements Serializable {
		public int id;
		public String path;
		public String title;
		public String userStag;
		public String displayName;
		public String activityName;
		/**
		 * Votes of support; raised locally after a counted vote.
		 */
		public int popularity;
		public int evaluateGroupNum;
		public int evaluateNum;
	}
}
