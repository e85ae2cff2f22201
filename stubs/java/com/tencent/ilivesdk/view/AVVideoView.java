/*
 * Stand-in for com.tencent.ilivesdk.view.AVVideoView of the Tencent iLiveSDK, which can't be had
 * here. One video slot of AVRootView; no video is rendered, so no user is ever shown in it.
 */
package com.tencent.ilivesdk.view;

import android.view.GestureDetector;

public class AVVideoView {

	private boolean rotate;
	private GestureDetector.SimpleOnGestureListener gestureListener;

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		this.gestureListener = listener;
	}

	/** Id of the user shown in this slot: none. */
	public String getIdentifier() {
		return null;
	}
}
