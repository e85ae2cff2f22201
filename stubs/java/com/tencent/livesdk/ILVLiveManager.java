/*
 * Stand-in for com.tencent.livesdk.ILVLiveManager of the Tencent LiveSDK, which can't be had here.
 * Plain stand-in: init and the video view are kept; there is no live service: creating, joining
 * and leaving a room, role changes and custom commands report success through the callback (on the
 * main thread) so that the app's own code goes on, the video views show nothing and no command
 * reaches anyone (the other side's commands come only through the listener given to init).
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
		ILiveSDK.reportSuccess(callBack);
	}

	public void joinRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
		ILiveSDK.reportSuccess(callBack);
	}

	public void upToVideoMember(String role, boolean camera, boolean mic, ILiveCallBack callBack) {
		ILiveSDK.reportSuccess(callBack);
	}

	public void downToNorMember(String role, ILiveCallBack callBack) {
		ILiveSDK.reportSuccess(callBack);
	}

	public void sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack callBack) {
		ILiveSDK.reportSuccess(callBack);
	}

	public void quitRoom(ILiveCallBack callBack) {
		ILiveSDK.reportSuccess(callBack);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestory() {
	}
}
