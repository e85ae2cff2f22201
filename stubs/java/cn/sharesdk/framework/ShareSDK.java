/*
 * Stand-in for cn.sharesdk.framework.ShareSDK of ShareSDK, which can't be had here.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
