/*
 * Stand-in for com.tencent.ilivesdk.ILiveCallBack of the Tencent iLiveSDK, which can't be had here.
 */
package com.tencent.ilivesdk;

public interface ILiveCallBack<T> {

	void onSuccess(T data);

	void onError(String module, int errCode, String errMsg);
}
