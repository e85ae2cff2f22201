/*
 * Stand-in for com.tencent.ilivesdk.core.ILiveLoginManager of the Tencent iLiveSDK, which can't be
 * had here. Never signs in: login and logout report a failure through onError.
 */
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;

public class ILiveLoginManager {

	private static final ILiveLoginManager instance = new ILiveLoginManager();

	public static ILiveLoginManager getInstance() {
		return instance;
	}

	/** Nobody is signed in, so there is no user id. */
	public String getMyUserId() {
		return null;
	}

	public void iLiveLogin(String id, String sig, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILiveLoginManager", callBack);
	}

	public void iLiveLogout(ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILiveLoginManager", callBack);
	}
}
