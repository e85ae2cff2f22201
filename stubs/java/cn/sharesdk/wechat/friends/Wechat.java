/*
 * Stand-in for cn.sharesdk.wechat.friends.Wechat of ShareSDK, which can't be had here: only its
 * name.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {

	public static final String NAME = "Wechat";
}
