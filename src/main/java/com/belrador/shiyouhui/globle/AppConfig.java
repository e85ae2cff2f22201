package com.belrador.shiyouhui.globle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings (properties), kept in the SharedPreferences file "app_config".
 * GlobleContext reads and writes them through getProperty/setProperty.
 */
public class AppConfig {

	private static final String APP_CONFIG = "app_config";

	/**
	 * The backend's address, for example "http://127.0.0.1:8080/". When set, it replaces the
	 * api_base_url string resource for every request, image, download and websocket.
	 */
	public static final String CONF_API_BASE_URL = "api_base_url";

	private SharedPreferences preferences;

	private AppConfig(Context context) {
		preferences = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	public static AppConfig getAppConfig(Context context) {
		return new AppConfig(context);
	}

	/**
	 * Returns null for a key never set.
	 */
	public String get(String key) {
		return preferences.getString(key, null);
	}

	public void set(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
