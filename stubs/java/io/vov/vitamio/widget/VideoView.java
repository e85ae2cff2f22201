/*
 * Stand-in for io.vov.vitamio.widget.VideoView of Vitamio (the app's patched copy), which can't be
 * had here. A view that shows nothing: there is no decoder, so a video that is set never
 * prepares; the error listener, when there is one, is told on the main thread.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {

	/** MediaPlayer.MEDIA_ERROR_UNKNOWN of the platform player. */
	private static final int MEDIA_ERROR_UNKNOWN = 1;

	public boolean live_need;

	private boolean needFull;
	private MediaController mediaController;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNeed_full(boolean needFull) {
		this.needFull = needFull;
	}

	public void setMediaController(MediaController controller) {
		this.mediaController = controller;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		this.onPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		this.onCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		this.onErrorListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		this.onBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		this.onSeekCompleteListener = l;
	}

	public void setVideoLayout(int layout, float aspectRatio, boolean full) {
	}

	public void setVideoPath(String path) {
		reportError();
	}

	public void setVideoURI(Uri uri) {
		reportError();
	}

	public void start() {
	}

	public void pause() {
	}

	public void seekTo(long msec) {
	}

	public boolean isPlaying() {
		return false;
	}

	public long getDuration() {
		return 0;
	}

	public long getCurrentPosition() {
		return 0;
	}

	private void reportError() {
		if (onErrorListener == null) {
			return;
		}
		final MediaPlayer.OnErrorListener l = onErrorListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(null, MEDIA_ERROR_UNKNOWN, 0);
			}
		});
	}
}
