/*
 * Stand-in for com.tencent.ilivesdk.core.ILiveRoomManager of the Tencent iLiveSDK, which can't be
 * had here. No room is ever entered and no camera is opened.
 */
package com.tencent.ilivesdk.core;

public class ILiveRoomManager {

	private static final ILiveRoomManager instance = new ILiveRoomManager();

	private int curCameraId;

	public static ILiveRoomManager getInstance() {
		return instance;
	}

	public void enableCamera(int cameraId, boolean enable) {
	}

	/** -1: no camera is active. */
	public int getActiveCameraId() {
		return -1;
	}

	public int getCurCameraId() {
		return curCameraId;
	}

	public void switchCamera(int cameraId) {
		curCameraId = cameraId;
	}

	/** 0: not in a room. */
	public int getRoomId() {
		return 0;
	}
}
