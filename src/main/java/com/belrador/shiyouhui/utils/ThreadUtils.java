package com.belrador.shiyouhui.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Work off the main thread (uploads, file copies, recordings) and back onto it.
 */
public class ThreadUtils {

	/**
	 * Each task gets a thread of its own, so a task may prepare a Looper on it.
	 */
	public static void runInThread(Runnable task) {
		new Thread(task).start();
	}

	public static void runUIThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
