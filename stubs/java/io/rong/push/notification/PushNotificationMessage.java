/*
 * Stand-in for io.rong.push.notification.PushNotificationMessage of the RongCloud Push SDK, which
 * can't be had here.
 */
package io.rong.push.notification;

public class PushNotificationMessage {

	private String pushData;

	public String getPushData() {
		return pushData;
	}
}
