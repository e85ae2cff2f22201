package com.belrador.shiyouhui.ui.activity.live;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks again and again on a Handler: startPolling runs the task at once and then every
 * interval, until endPolling is called with the same task.
 */
public class PollingDevice {

	private Handler handler;
	private Map<Runnable, Runnable> pollings = new HashMap<Runnable, Runnable>();

	public PollingDevice(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Starting a task that is already polled restarts it with the new interval.
	 */
	public void startPolling(final Runnable task, final long interval) {
		endPolling(task);
		Runnable polling = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (pollings.get(task) == this) {
					handler.postDelayed(this, interval);
				}
			}
		};
		pollings.put(task, polling);
		handler.post(polling);
	}

	public void endPolling(Runnable task) {
		Runnable polling = pollings.remove(task);
		if (polling != null) {
			handler.removeCallbacks(polling);
		}
	}
}
