/*
 * Shows a message dialog with one confirm button that only dismisses it, returning the dialog
 * already shown.
 */
package com.belrador.shiyouhui.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain message dialogs.
 */
public class DlgMgr {

	public static AlertDialog showMsg(Context context, String msg) {
		return new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();
	}
}
