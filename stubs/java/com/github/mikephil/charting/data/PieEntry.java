// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieEntry, written from this
// app's callers.
package com.github.mikephil.charting.data;

/**
 * One pie slice: its value and the label drawn on it.
 */
public class PieEntry {
	private final float mValue;
	private final String mLabel;

	public PieEntry(float value, String label) {
		mValue = value;
		mLabel = label;
	}

	public float getValue() {
		return mValue;
	}

	public String getLabel() {
		return mLabel;
	}
}
