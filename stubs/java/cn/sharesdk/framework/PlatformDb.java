/*
 * Stand-in for cn.sharesdk.framework.PlatformDb of ShareSDK, which can't be had here.
 * Nobody ever signs in here, so it holds no user.
 */
package cn.sharesdk.framework;

public class PlatformDb {

	public String getUserId() {
		return null;
	}

	public String getUserName() {
		return null;
	}

	public String getUserIcon() {
		return null;
	}

	public String get(String key) {
		return null;
	}
}
