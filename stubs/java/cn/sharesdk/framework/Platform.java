/*
 * Stand-in for cn.sharesdk.framework.Platform of ShareSDK, which can't be had here.
 * Never signs in: authorize reports onError to the listener on the main thread.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 2;

	public static class ShareParams {

		private String title;

		public void setTitle(String title) {
			this.title = title;
		}

		public int getContentType() {
			return 0;
		}
	}

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean ssoDisabled;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void SSOSetting(boolean disabled) {
		this.ssoDisabled = disabled;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * In this stub authorize always answers onError on the main thread. ShareSDK instead runs the
	 * platform's sign-in and reports onComplete when it succeeds.
	 */
	public void authorize() {
		if (listener == null) {
			return;
		}
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, ACTION_AUTHORIZING, new Throwable(name + " 登录在此不可用"));
			}
		});
	}
}
