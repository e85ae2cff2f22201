/*
 * Stand-in for com.tencent.rtmp.TXLivePlayer of the Tencent LiteAV player, which can't be had
 * here. Plays nothing: there is no decoder, and the app sets no play listener to report to.
 */
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {

	private TXCloudVideoView playerView;
	private int renderMode;

	public TXLivePlayer(Context context) {
	}

	public void setPlayerView(TXCloudVideoView view) {
		this.playerView = view;
	}

	public void setRenderMode(int mode) {
		this.renderMode = mode;
	}

	public void startPlay(String url, int type) {
	}

	public void stopPlay(boolean clearLastFrame) {
	}
}
