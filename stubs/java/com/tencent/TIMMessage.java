/*
 * Stand-in for com.tencent.TIMMessage of the Tencent IM SDK (v2), which can't be had here.
 * Plain stand-in: no message ever arrives, the app only names the type.
 */
package com.tencent;

public class TIMMessage {
}
