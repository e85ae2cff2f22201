package com.belrador.shiyouhui.ui.activity.live;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of the live module.
 */
public class MyToast {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
