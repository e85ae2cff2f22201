/*
 * Stand-in for com.tencent.ilivesdk.adapter.CommonConstants of the Tencent iLiveSDK, which can't be
 * had here. Only the constants the app reads.
 */
package com.tencent.ilivesdk.adapter;

public class CommonConstants {

	public static final int Const_AudioCategory_Host = 1;
	public static final int Const_AudioCategory_Guest = 2;
}
