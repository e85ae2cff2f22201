/*
 * Stand-in for com.tencent.TIMManager of the Tencent IM SDK (v2), which can't be had here.
 * Plain stand-in: there is no IM service, so there is nothing to report to.
 */
package com.tencent;

public class TIMManager {

	private static final TIMManager instance = new TIMManager();

	public static TIMManager getInstance() {
		return instance;
	}

	public void disableBeaconReport() {
	}
}
