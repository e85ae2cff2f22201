package com.belrador.shiyouhui.utils;

import android.widget.TextView;

public class TextViewUtils {

	/**
	 * The view's text without leading and trailing blanks.
	 */
	public static String getContent(TextView textView) {
		return textView.getText().toString().trim();
	}
}
