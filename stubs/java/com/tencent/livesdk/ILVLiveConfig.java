/*
 * Stand-in for com.tencent.livesdk.ILVLiveConfig of the Tencent LiveSDK, which can't be had here.
 * Keeps the message listener; no message ever arrives without the live service.
 */
package com.tencent.livesdk;

import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;

public class ILVLiveConfig {

	public interface ILVLiveMsgListener {
		void onNewTextMsg(ILVText text, String SenderId, TIMUserProfile userProfile);

		void onNewCustomMsg(ILVCustomCmd cmd, String id, TIMUserProfile userProfile);

		void onNewOtherMsg(TIMMessage message);
	}

	private ILVLiveMsgListener liveMsgListener;

	public ILVLiveConfig setLiveMsgListener(ILVLiveMsgListener listener) {
		this.liveMsgListener = listener;
		return this;
	}
}
