/*
 * Stand-in for com.tencent.ilivesdk.ILiveSDK of the Tencent iLiveSDK, which can't be had here.
 * Plain stand-in: initSdk keeps its values; there is no live service: uploading logs reports a
 * failure through the callback's onError on the main thread, and the room calls of the other
 * stand-ins report success there (reportSuccess) so that the app's own code goes on.
 */
package com.tencent.ilivesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ILiveSDK {

	private static final ILiveSDK instance = new ILiveSDK();

	/** Error code of every call that needs the live service. */
	private static final int ERR_NOT_AVAILABLE = -1;

	private Context context;
	private int appId;
	private int accountType;

	public static ILiveSDK getInstance() {
		return instance;
	}

	public void initSdk(Context context, int appId, int accountType) {
		this.context = context;
		this.appId = appId;
		this.accountType = accountType;
	}

	/** No audio/video context exists without the live service. */
	public Object getAVContext() {
		return null;
	}

	public void uploadLog(String desc, int dayOffset, ILiveCallBack callBack) {
		reportNotAvailable("ILiveSDK", callBack);
	}

	/** Posts onSuccess (with no data) to the main thread. */
	@SuppressWarnings("unchecked")
	public static void reportSuccess(final ILiveCallBack callBack) {
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(null);
			}
		});
	}

	/** Posts onError to the main thread, saying the live service isn't available here. */
	public static void reportNotAvailable(final String module, final ILiveCallBack callBack) {
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onError(module, ERR_NOT_AVAILABLE, "直播服务在此不可用");
			}
		});
	}
}
