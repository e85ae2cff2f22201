/*
 * Stand-in for com.tencent.TIMUserProfile of the Tencent IM SDK (v2), which can't be had here.
 * Plain stand-in: no profile ever arrives, the app only names the type.
 */
package com.tencent;

public class TIMUserProfile {
}
