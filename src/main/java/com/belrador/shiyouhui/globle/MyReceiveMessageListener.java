/*
 * Listens for incoming instant messages and posts a system notification only for private
 * conversations; other conversation types stay unhandled. onReceived checks the type and passes
 * the global context to addNotificaction. That method builds the notification, sets its badge from
 * the total unread count and posts it.
 */
package com.belrador.shiyouhui.globle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.utils.NotificationUtil;
import com.belrador.shiyouhui.utils.TLog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

	@Override
	public boolean onReceived(Message message, int left) {
		TLog.log("onReceived:" + message.getTargetId());
		boolean handled = false;
		Conversation.ConversationType type = message.getConversationType();
		if (type == Conversation.ConversationType.PRIVATE) {
			addNotificaction(message, GlobleContext.getInstance());
			handled = true;
		}
		// Returns true only when a notification was posted for a private message, and false for
		// group or any other type.
		return handled;
	}

	private void addNotificaction(Message message, Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Intent intent = new Intent(context, AppCenterUI.class);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setTicker(message.getTargetId());
		builder.setContentText("");
		builder.setContentTitle("您有一条新消息" + System.currentTimeMillis());
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so a tap
		// always uses this fresh intent.
		PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(intentPend);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		NotificationUtil.setBadgeCount(notification, context, RongIM.getInstance().getTotalUnreadCount());
		// Because the id is always 0, each new message replaces the previous notification instead
		// of stacking.
		manager.notify(0, notification);
	}
}
