/*
 * Derives request metadata: the session id from the cookie store that SokeApi fills, and a
 * slash-joined User-Agent string.
 */
package com.belrador.shiyouhui.api;

import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.TLog;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class ApiClientHelper {
	/**
	 * Returns the first JSESSIONID cookie's value, or null if there is none; SokeApi.myCookieStore
	 * is null until a SokeApi request method runs, so call one of those first.
	 */
	public static String getSession(){
		List<Cookie> cookies=SokeApi.myCookieStore.getCookies();
		String sessionId = null;
		for(int i=0;i<cookies.size();i++){
			TLog.log("cookie"+i+"="+cookies.get(i));
			String name=cookies.get(i).getName();
			if("JSESSIONID".equals(name)){
				sessionId=cookies.get(i).getValue();
				break;
			}
		}
		return sessionId;
		
	}
	public static String getUserAgent(GlobleContext appContext) {
		// For example, version name 1.0, version code 3, release 4.4, model X and app id abc
		// produce Soke.Com/1.0_3/Android/4.4/X/abc.
		StringBuilder ua = new StringBuilder("Soke.Com");
		ua.append('/' + appContext.getPackageInfo().versionName + '_'
				+ appContext.getPackageInfo().versionCode);// Android客户端
		ua.append("/Android");// 手机系统平台
		ua.append("/" + android.os.Build.VERSION.RELEASE);// 手机系统版本
		ua.append("/" + android.os.Build.MODEL);
		ua.append("/" + appContext.getAppId());
		return ua.toString();
	}
}
