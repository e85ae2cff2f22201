/*
 * Sends requests through the shared ApiHttpClient with one process-wide PersistentCookieStore
 * attached, so cookies the server sets, such as the session cookie ApiClientHelper reads, carry
 * over between calls.
 */
package com.belrador.shiyouhui.api.remote;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.globle.GlobleContext;

public class SokeApi {
	public static PersistentCookieStore myCookieStore; // 本地Cookie

	public static void login(String username, String password, AsyncHttpResponseHandler handler) {
			 
		// The store is created on first use with the GlobleContext instance as its context; each
		// request method repeats this check, so any of them can run first.
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(GlobleContext.getInstance());
		}
		
		// Emptying the store before logging in drops earlier session cookies, so only the new
		// login's cookies remain.
		myCookieStore.clear(); 
		
		// 把cookies添加到httpclient中
		ApiHttpClient.client.setCookieStore(myCookieStore);
		RequestParams params = new RequestParams();
		params.put("userDefault", username);
		params.put("pass_word", password);
		ApiHttpClient.post("userLogin.html", params, handler);
	}
	public static void loadData(String url,RequestParams params,AsyncHttpResponseHandler handler){
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(GlobleContext.getInstance());
		}
		
		// The store is reattached before every request so that cookies set by the response are
		// written into this store.
		ApiHttpClient.client.setCookieStore(myCookieStore);
		
		ApiHttpClient.post(url, params, handler);
	}
	public static void getData(String url,RequestParams params,AsyncHttpResponseHandler handler){
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(GlobleContext.getInstance());
		}
		
		ApiHttpClient.client.setCookieStore(myCookieStore);
		
		ApiHttpClient.get(url, params, handler);
	}



}
