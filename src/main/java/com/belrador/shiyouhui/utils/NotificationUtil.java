package com.belrador.shiyouhui.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The unread count on the launcher icon. Xiaomi's launcher reads it from the notification itself;
 * other launchers take the badge broadcast. Launchers that know neither show no count.
 */
public class NotificationUtil {

	public static void setBadgeCount(Notification notification, Context context, int count) {
		try {
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, count);
			return;
		} catch (Exception e) {
			// not a Xiaomi phone
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName(context));
		context.sendBroadcast(intent);
	}

	private static String getLauncherClassName(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return launch == null || launch.getComponent() == null ? "" : launch.getComponent().getClassName();
	}
}
