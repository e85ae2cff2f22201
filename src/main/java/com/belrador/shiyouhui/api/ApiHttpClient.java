package com.belrador.shiyouhui.api;

import android.content.Context;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.globle.AppConfig;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Holds the one AsyncHttpClient of the app and the backend's address. Callers pass paths relative
 * to that address ("userLogin.html", "upload/commonUser/..."); the address is the api_base_url
 * string resource unless the AppConfig property of the same name overrides it.
 */
public class ApiHttpClient {

	/**
	 * Set once by GlobleContext.onCreate. SokeApi attaches its cookie store to it before each call.
	 */
	public static AsyncHttpClient client;

	public static void setHttpClient(AsyncHttpClient c) {
		client = c;
	}

	public static void post(String partUrl, RequestParams params, AsyncHttpResponseHandler handler) {
		String url = getAbsoluteApiUrl(partUrl);
		TLog.log("POST " + url + "?" + params);
		client.post(url, params, handler);
	}

	public static void get(String partUrl, RequestParams params, AsyncHttpResponseHandler handler) {
		String url = getAbsoluteApiUrl(partUrl);
		TLog.log("GET " + url + "?" + params);
		client.get(url, params, handler);
	}

	/**
	 * "upload/a.png" gives "http://host:port/upload/a.png". A leading slash on the path is not
	 * doubled.
	 */
	public static String getAbsoluteApiUrl(String partUrl) {
		String base = getApiBaseUrl();
		if (partUrl != null && partUrl.startsWith("/")) {
			partUrl = partUrl.substring(1);
		}
		return base + partUrl;
	}

	/**
	 * The websocket address on the same server: "http://host:port/" gives "ws://host:port/" +
	 * partUrl, and "https://" gives "wss://".
	 */
	public static String getWebSocketUrl(String partUrl) {
		return getAbsoluteApiUrl(partUrl).replaceFirst("^http", "ws");
	}

	/**
	 * Always ends with "/".
	 */
	private static String getApiBaseUrl() {
		Context context = GlobleContext.getInstance();
		String url = AppConfig.getAppConfig(context).get(AppConfig.CONF_API_BASE_URL);
		if (StringUtils.isEmpty(url)) {
			url = context.getString(R.string.api_base_url);
		}
		return url.endsWith("/") ? url : url + "/";
	}
}
