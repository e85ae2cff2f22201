/*
 * Stand-in for com.tencent.livesdk.ILVChangeRoleRes of the Tencent LiveSDK, which can't be had
 * here. Never produced: role changes report a failure.
 */
package com.tencent.livesdk;

public class ILVChangeRoleRes {
}
