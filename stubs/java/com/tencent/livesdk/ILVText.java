/*
 * Stand-in for com.tencent.livesdk.ILVText of the Tencent LiveSDK, which can't be had here.
 */
package com.tencent.livesdk;

public class ILVText {

	public enum ILVTextType {
		eC2CMsg, eGroupMsg
	}
}
