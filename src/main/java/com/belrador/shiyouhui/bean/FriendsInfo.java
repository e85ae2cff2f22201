package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class FriendsInfo implements Serializable {
	public static class UserInfos implements Serializable {
	}
}
