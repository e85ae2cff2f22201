package com.belrador.shiyouhui.globle;

import android.content.Context;
import android.util.Log;

import com.belrador.shiyouhui.utils.DownloadUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught exceptions: logs the stack trace, keeps it as a file in DownloadUtils.CRASH (the folder
 * SettingsUI counts and clears with the cache) and hands the exception on to the handler that was
 * in place before.
 */
public class FaultHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "FaultHandler";

	private static FaultHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context mContext;

	private FaultHandler() {
	}

	public static FaultHandler getInstance() {
		if (instance == null) {
			instance = new FaultHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the first previous handler rather than chaining to itself.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		saveCrashInfo(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
		File dir = new File(DownloadUtils.CRASH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			writer.println(time + " " + mContext.getPackageName() + " thread " + thread.getName());
			ex.printStackTrace(writer);
		} catch (Exception e) {
			Log.e(TAG, "crash log not written", e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
