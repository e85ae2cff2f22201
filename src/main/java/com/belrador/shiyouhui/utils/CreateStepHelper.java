package com.belrador.shiyouhui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrador.shiyouhui.globle.GlobleContext;

/**
 * What the steps of a lesson-preparation wizard have filled in so far, kept in the
 * SharedPreferences file "create_step" so a later step (or a step reopened) can read it. Each
 * wizard clears it when it starts afresh and when it is done. The two wizards use some keys with
 * different types ("grade" is a position in one and a name in the other), so a value of another
 * type reads as absent.
 */
public class CreateStepHelper {

	private static final String NAME = "create_step";

	/**
	 * Opened through the application: some steps read a value in a field initializer, before the
	 * activity has a base context.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return GlobleContext.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The value kept under key, or defValue when there is none or it has another type.
	 */
	private static <T> T get(Context context, String key, Class<T> type, T defValue) {
		Object value = getPreferences(context).getAll().get(key);
		return type.isInstance(value) ? type.cast(value) : defValue;
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return get(context, key, String.class, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return get(context, key, Integer.class, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return get(context, key, Boolean.class, defValue);
	}

	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
	}
}
