/*
 * Stand-in for cn.sharesdk.onekeyshare.ShareContentCustomizeCallback of ShareSDK's one-key share,
 * which can't be had here.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
