package com.belrador.shiyouhui.ui.activity.detail;

import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVText;

import java.util.ArrayList;
import java.util.List;

/**
 * The one live message listener given to ILVLiveConfig. It hands every text, custom and other
 * message on to the live screens that registered with addObserver, until they deleteObserver.
 */
public class MessageObservable implements ILVLiveConfig.ILVLiveMsgListener {

	private static MessageObservable instance;

	private List<ILVLiveConfig.ILVLiveMsgListener> observers = new ArrayList<ILVLiveConfig.ILVLiveMsgListener>();

	public static synchronized MessageObservable getInstance() {
		if (instance == null) {
			instance = new MessageObservable();
		}
		return instance;
	}

	public void addObserver(ILVLiveConfig.ILVLiveMsgListener listener) {
		synchronized (observers) {
			if (!observers.contains(listener)) {
				observers.add(listener);
			}
		}
	}

	public void deleteObserver(ILVLiveConfig.ILVLiveMsgListener listener) {
		synchronized (observers) {
			observers.remove(listener);
		}
	}

	/**
	 * A copy is walked, so an observer may unregister while it handles a message.
	 */
	private List<ILVLiveConfig.ILVLiveMsgListener> copyObservers() {
		synchronized (observers) {
			return new ArrayList<ILVLiveConfig.ILVLiveMsgListener>(observers);
		}
	}

	@Override
	public void onNewTextMsg(ILVText text, String SenderId, TIMUserProfile userProfile) {
		for (ILVLiveConfig.ILVLiveMsgListener listener : copyObservers()) {
			listener.onNewTextMsg(text, SenderId, userProfile);
		}
	}

	@Override
	public void onNewCustomMsg(ILVCustomCmd cmd, String id, TIMUserProfile userProfile) {
		for (ILVLiveConfig.ILVLiveMsgListener listener : copyObservers()) {
			listener.onNewCustomMsg(cmd, id, userProfile);
		}
	}

	@Override
	public void onNewOtherMsg(TIMMessage message) {
		for (ILVLiveConfig.ILVLiveMsgListener listener : copyObservers()) {
			listener.onNewOtherMsg(message);
		}
	}
}
