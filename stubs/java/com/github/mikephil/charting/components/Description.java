// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description, written from
// this app's callers.
package com.github.mikephil.charting.components;

/**
 * The chart's description. The app only switches it off, and gives it no text, so there is
 * nothing to draw either way.
 */
public class Description {
	private boolean mEnabled = true;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
