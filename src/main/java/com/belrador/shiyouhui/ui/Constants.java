/*
 * Shared constants: string keys, role names, integer codes for custom live-room commands, and two
 * static maps that any class can read and change.
 */
package com.belrador.shiyouhui.ui;

import java.util.HashMap;
import java.util.Map;

//定义常量
public interface Constants {
	public static final String USERINFO = "userInfo";

	public static final String PWD = "password";
	public static final String ACCOUNT = "account";

	public static final String ROOM = "room";
	public static final String ROLE_MASTER = "hostUser";// 主讲
	public static final String ROLE_LIVEGUEST = "interactUser";// 连麦嘉宾
	public static final String ROLE_GUEST = "customUser";// 普通观众
	// 业务ID
	public static final int BIZID = 0;
	// 应用ID
	public static final int APPID = 0;

	/**
	 * Each command code has a distinct value, so a receiver can tell the commands apart by code
	 * alone.
	 */
	public static final int ILVLIVE_IMCMD_INVITE_CLOSE = 0x705;// 观众直播间退出时被关闭前响应的字段
	public static final int ILVLIVE_IMCMD_INTERACT_AGREE = 0x706;// 互动响应的字段，
	public static final int ILVLIVE_IMCMD_INTERACT_REJECT = 0x707;// 拒绝互动响应的字段，
	public static final int CUSTOM_APPLY_UP_VIDEO = 0x808;// 申请上麦
	public static final int ILVLIVE_IMCMD_ANCHOR_OUT = 0x807;// 主讲人退出教室
	public static final int ALLOW_CUSTOM_UP_VIDEO = 0x809;// 允许该自定义用户上麦
	public static final int FORBID_CUSTOM_UP_VIDEO = 0x80A;// 禁止该自定义用户上麦
	public static final int PAUSH_LIVE = 0x80B;//暂停直播
	public static final int HOST = 1;
	/**
	 * final only fixes the reference, so these HashMaps are app-wide mutable state with no
	 * synchronization.
	 */
	public static final Map<Integer, Boolean> selectState = new HashMap<Integer, Boolean>();
	public static final Map<String, String> selectFriend = new HashMap<String, String>();


}
