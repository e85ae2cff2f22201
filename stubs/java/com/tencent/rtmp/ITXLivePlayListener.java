/*
 * Stand-in for com.tencent.rtmp.ITXLivePlayListener of the Tencent LiteAV player, which can't be
 * had here.
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {

	void onPlayEvent(int event, Bundle param);

	void onNetStatus(Bundle status);
}
