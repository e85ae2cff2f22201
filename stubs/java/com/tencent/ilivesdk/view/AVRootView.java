/*
 * Stand-in for com.tencent.ilivesdk.view.AVRootView of the Tencent iLiveSDK, which can't be had
 * here. A plain view that shows nothing: without the live service no video arrives, so the
 * sub-view listener is kept but never called.
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AVRootView extends FrameLayout {

	public interface onSubViewCreatedListener {
		void onSubViewCreated();
	}

	private final AVVideoView[] videoViews = new AVVideoView[10];
	private onSubViewCreatedListener subCreatedListener;
	private int gravity;
	private int subMarginX;
	private int subMarginY;
	private int subPadding;
	private int subWidth;
	private int subHeight;

	public AVRootView(Context context) {
		super(context);
	}

	public AVRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setSubMarginX(int subMarginX) {
		this.subMarginX = subMarginX;
	}

	public void setSubMarginY(int subMarginY) {
		this.subMarginY = subMarginY;
	}

	public void setSubPadding(int subPadding) {
		this.subPadding = subPadding;
	}

	public void setSubWidth(int subWidth) {
		this.subWidth = subWidth;
	}

	public void setSubHeight(int subHeight) {
		this.subHeight = subHeight;
	}

	public void setSubCreatedListener(onSubViewCreatedListener listener) {
		this.subCreatedListener = listener;
	}

	public AVVideoView getViewByIndex(int index) {
		if (videoViews[index] == null) {
			videoViews[index] = new AVVideoView();
		}
		return videoViews[index];
	}

	public void swapVideoView(int src, int dst) {
		AVVideoView view = getViewByIndex(src);
		videoViews[src] = getViewByIndex(dst);
		videoViews[dst] = view;
	}
}
