/*
 * Stand-in for io.vov.vitamio.widget.MediaController of Vitamio (the app's patched copy), which
 * can't be had here. Shows nothing; it only keeps its settings and whether it is shown.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;

public class MediaController {

	public interface onPauseListener {
		void onPause();

		void onPlay();
	}

	public boolean live_full;

	private final VideoView videoView;
	private View anchorView;
	private boolean liveFlag;
	private String fileName;
	private onPauseListener pauseListener;
	private boolean showing;

	public MediaController(Context context, VideoView videoView) {
		this.videoView = videoView;
	}

	public void setAnchorView(View view) {
		this.anchorView = view;
	}

	public void setLiveFlag(boolean liveFlag) {
		this.liveFlag = liveFlag;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}

	public void setOnPauseListener(onPauseListener listener) {
		this.pauseListener = listener;
	}

	public void show() {
		showing = true;
	}

	public void hide() {
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	public void release() {
		showing = false;
	}
}
