package com.belrador.shiyouhui.utils;

import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * JSON to beans and back. Response bodies arrive as UTF-8 bytes.
 */
public class GsonUtils {

	private static final Gson gson = new Gson();

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static <T> T fromJson(byte[] json, Class<T> classOfT) {
		return gson.fromJson(new String(json, UTF_8), classOfT);
	}

	/**
	 * A null string gives null.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public static String toJson(Object src) {
		return gson.toJson(src);
	}
}
