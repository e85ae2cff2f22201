/*
 * Stand-in for com.tencent.ilivesdk.core.ILiveLoginManager of the Tencent iLiveSDK, which can't be
 * had here. There is no service to check a signature: login succeeds with any non-empty signature
 * (the user id is then getMyUserId) and fails without one; logout succeeds. Callbacks come on the
 * main thread.
 */
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;

public class ILiveLoginManager {

	private static final ILiveLoginManager instance = new ILiveLoginManager();

	private String userId;

	public static ILiveLoginManager getInstance() {
		return instance;
	}

	/** The signed-in user's id, null when nobody is signed in. */
	public String getMyUserId() {
		return userId;
	}

	public void iLiveLogin(String id, String sig, ILiveCallBack callBack) {
		if (id == null || sig == null || sig.length() == 0) {
			ILiveSDK.reportNotAvailable("ILiveLoginManager", callBack);
			return;
		}
		userId = id;
		ILiveSDK.reportSuccess(callBack);
	}

	public void iLiveLogout(ILiveCallBack callBack) {
		userId = null;
		ILiveSDK.reportSuccess(callBack);
	}
}
