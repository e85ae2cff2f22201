// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.PercentFormatter, written
// from this app's callers.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Writes a value as a percentage with one decimal, e.g. 33.3 gives "33.3 %".
 */
public class PercentFormatter {
	private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

	public String getFormattedValue(float value) {
		return mFormat.format(value) + " %";
	}
}
