/*
 * Stand-in for com.tencent.livesdk.ILVLiveManager of the Tencent LiveSDK, which can't be had here.
 * Plain stand-in: init and the video view are kept; there is no live service, so creating,
 * joining, role changes and commands report a failure through the callback's onError.
 */
package com.tencent.livesdk;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.view.AVRootView;

public class ILVLiveManager {

	private static final ILVLiveManager instance = new ILVLiveManager();

	private ILVLiveConfig config;
	private AVRootView avRootView;

	public static ILVLiveManager getInstance() {
		return instance;
	}

	public void init(ILVLiveConfig config) {
		this.config = config;
	}

	public void setAvVideoView(AVRootView view) {
		this.avRootView = view;
	}

	public void createRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void joinRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void upToVideoMember(String role, boolean camera, boolean mic, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void downToNorMember(String role, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void quitRoom(ILiveCallBack callBack) {
		ILiveSDK.reportNotAvailable("ILVLiveManager", callBack);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestory() {
	}
}
