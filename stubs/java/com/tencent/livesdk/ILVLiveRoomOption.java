/*
 * Stand-in for com.tencent.livesdk.ILVLiveRoomOption of the Tencent LiveSDK, which can't be had
 * here. Keeps the room options the app sets.
 */
package com.tencent.livesdk;

/**
 * Options are only stored, never read, unlike the LiveSDK, which applies them on entering a room.
 */
public class ILVLiveRoomOption {

	private String hostId;
	private int cameraId;
	private int audioCategory;
	private boolean autoCamera;
	private boolean autoMic;
	private boolean autoFocus;
	private String controlRole;

	public ILVLiveRoomOption(String hostId) {
		this.hostId = hostId;
	}

	public ILVLiveRoomOption cameraId(int cameraId) {
		this.cameraId = cameraId;
		return this;
	}

	public ILVLiveRoomOption audioCategory(int audioCategory) {
		this.audioCategory = audioCategory;
		return this;
	}

	public ILVLiveRoomOption autoCamera(boolean autoCamera) {
		this.autoCamera = autoCamera;
		return this;
	}

	public ILVLiveRoomOption autoMic(boolean autoMic) {
		this.autoMic = autoMic;
		return this;
	}

	public ILVLiveRoomOption autoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
		return this;
	}

	public ILVLiveRoomOption controlRole(String controlRole) {
		this.controlRole = controlRole;
		return this;
	}
}
