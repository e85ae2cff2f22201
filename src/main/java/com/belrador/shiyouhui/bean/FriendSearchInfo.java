/*
 * Holds the answer: a count and users with names, picture paths and organization state.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Users found by the invite search (findUserByMain).
 */
public class FriendSearchInfo implements Serializable {

	public int nums;
	public List<VerifyBasicUserToList> verifyBasicUserToList;

	/**
	 * Inner class; instances tie to an outer object.
	 */
	public class VerifyBasicUserToList implements Serializable {
		public String user_stag;
		public String display_name;
		public String personPic;
		public String file_path;
		public int org_states;
		public String states;
	}
}
