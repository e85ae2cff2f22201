/*
 * Receives push-notification callbacks for arrival and click, and logs each payload's push data
 * through TLog.
 */
package com.belrador.shiyouhui.globle;

import android.content.Context;

import com.belrador.shiyouhui.utils.TLog;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class MyNotificationReceiver extends PushMessageReceiver {

	@Override
	public boolean onNotificationMessageArrived(Context context,
			PushNotificationMessage pushNotificationMessage) {
		TLog.log("onNotificationMessageArrived="+pushNotificationMessage.getPushData());
		// Returning false reports to the push library that this receiver did not handle the
		// arrival itself.
		return false;
	}

	@Override
	public boolean onNotificationMessageClicked(Context context,
			PushNotificationMessage pushNotificationMessage) {
		TLog.log("onNotificationMessageClicked="+pushNotificationMessage.getPushData());
		// Clicks are handled the same way: false leaves the click to the library.
		return false;
	}

}
