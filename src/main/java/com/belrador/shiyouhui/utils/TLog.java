package com.belrador.shiyouhui.utils;

import android.util.Log;

/**
 * The app's debug log, under one tag.
 */
public class TLog {

	public static final String LOG_TAG = "shiyouhui";

	public static boolean DEBUG = true;

	public static void log(String msg) {
		if (DEBUG) {
			Log.i(LOG_TAG, String.valueOf(msg));
		}
	}
}
