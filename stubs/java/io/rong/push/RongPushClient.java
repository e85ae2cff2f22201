/*
 * Stand-in for io.rong.push.RongPushClient of the RongCloud Push SDK, which can't be had here.
 * There is no push service whose manifest entries could be checked.
 */
package io.rong.push;

import android.content.Context;

public class RongPushClient {

	public static void checkManifest(Context context) {
	}
}
