/*
 * Stores and reads string, boolean and int values in a preferences file private to the app, named
 * by NAME. Each write is committed before the method returns.
 */
package com.belrador.shiyouhui.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved values (login name and password, user_stag, cached user info, flags), in the
 * SharedPreferences file "config".
 */
public class SharedUtils {

	private static final String NAME = "config";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes on the calling thread, and its success flag is not used here; later reads
		// see the new value.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * defValue comes back when the key has never been written.
	 */
	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}
}
