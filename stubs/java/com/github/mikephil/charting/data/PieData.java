// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData, written from this
// app's callers.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.PercentFormatter;

/**
 * The data a PieChart draws: one data set, and how its values are written on the slices.
 */
public class PieData {
	private PieDataSet mDataSet;
	private PercentFormatter mValueFormatter;
	private Typeface mValueTypeface;

	public void setDataSet(PieDataSet dataSet) {
		mDataSet = dataSet;
	}

	public PieDataSet getDataSet() {
		return mDataSet;
	}

	public void setValueFormatter(PercentFormatter formatter) {
		mValueFormatter = formatter;
	}

	public PercentFormatter getValueFormatter() {
		return mValueFormatter;
	}

	public void setValueTypeface(Typeface typeface) {
		mValueTypeface = typeface;
	}

	public Typeface getValueTypeface() {
		return mValueTypeface;
	}

	/** Sum of all slice values. */
	public float getYValueSum() {
		float sum = 0f;
		if (mDataSet != null) {
			for (PieEntry entry : mDataSet.getEntries()) {
				sum += entry.getValue();
			}
		}
		return sum;
	}
}
