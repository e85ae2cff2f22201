package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The live room the user was last in, kept in the app's preferences so it outlives the screen.
 */
public class UserInfo {

	private static final String CACHE_NAME = "live_user_info";
	private static final String KEY_ROOM = "room";

	private static UserInfo instance;

	private int room;

	public static synchronized UserInfo getInstance() {
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public void setRoom(int room) {
		this.room = room;
	}

	/**
	 * Loads what writeToCache last saved.
	 */
	public void getCache(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		room = sp.getInt(KEY_ROOM, 0);
	}

	public void writeToCache(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_ROOM, room);
		editor.apply();
	}
}
