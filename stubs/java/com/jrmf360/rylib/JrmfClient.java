/*
 * Stand-in for com.jrmf360.rylib.JrmfClient of the JRMF red-packet SDK, which can't be had here.
 * There is no red-packet wallet service: opening the wallet does nothing.
 */
package com.jrmf360.rylib;

import android.app.Activity;

public class JrmfClient {

	public static void intentWallet(Activity activity) {
	}
}
