package com.belrador.shiyouhui.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrador.shiyouhui.globle.GlobleContext;

/**
 * Short toasts on the application context. Callable from any thread: off the main thread the toast
 * is posted to it.
 */
public class ToastUtils {

	public static void show(final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(GlobleContext.getContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(GlobleContext.getContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
