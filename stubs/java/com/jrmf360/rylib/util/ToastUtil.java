/*
 * Stand-in for com.jrmf360.rylib.util.ToastUtil of the JRMF red-packet SDK, which can't be had
 * here. Shows a real toast.
 */
package com.jrmf360.rylib.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
