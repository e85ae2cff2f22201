package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Users found by a person search (findFriendInfo), each with the friend status it has with the
 * current user.
 */
public class FriendsInfo implements Serializable {

	public int nums;
	public List<UserInfos> userInfos;

	/**
	 * status is the friend relation: 0 applied, 1 already friends, anything else none.
	 */
	public class UserInfos implements Serializable {
		public String user_stag;
		public String display_name;
		public String real_name;
		public String sex;
		public String birth_date;
		public String personPic;
		public String file_path;
		public String location_province;
		public String location_city;
		public String location_town;
		public int org_states;
		public String states;
		public int status;
	}
}
