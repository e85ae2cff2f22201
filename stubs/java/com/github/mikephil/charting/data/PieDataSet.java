// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet, written from this
// app's callers.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

/**
 * The slices of a pie with their look. Slice i takes colour i, wrapping round when there are
 * more slices than colours. Sizes are in dp.
 */
public class PieDataSet {
	private final List<PieEntry> mEntries;
	private final String mLabel;
	private List<Integer> mColors = new ArrayList<Integer>();
	private float mSliceSpace = 0f;
	private float mSelectionShift = 12f;
	private float mValueTextSize = 13f;

	public PieDataSet(List<PieEntry> entries, String label) {
		mEntries = entries == null ? new ArrayList<PieEntry>() : entries;
		mLabel = label;
		mColors.add(Color.rgb(140, 234, 255));
	}

	public List<PieEntry> getEntries() {
		return mEntries;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColors(List<Integer> colors) {
		mColors = colors;
	}

	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}

	/** Space left between two slices, in dp. */
	public void setSliceSpace(float spaceDp) {
		mSliceSpace = spaceDp;
	}

	public float getSliceSpace() {
		return mSliceSpace;
	}

	/** How far a tapped slice moves out of the pie, in dp. */
	public void setSelectionShift(float shiftDp) {
		mSelectionShift = shiftDp;
	}

	public float getSelectionShift() {
		return mSelectionShift;
	}

	public void setValueTextSize(float sizeDp) {
		mValueTextSize = sizeDp;
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}
}
