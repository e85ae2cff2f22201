// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend, written from this
// app's callers.
package com.github.mikephil.charting.components;

/**
 * The list of slice colours and labels beside a pie. It is drawn as a column in the top right
 * corner, the only placement the app asks for. Spaces and offsets are in dp.
 */
public class Legend {
	public enum LegendHorizontalAlignment {
		RIGHT
	}

	public enum LegendVerticalAlignment {
		TOP
	}

	public enum LegendOrientation {
		VERTICAL
	}

	private boolean mEnabled = true;
	private boolean mDrawInside = false;
	private float mXEntrySpace = 6f;
	private float mYEntrySpace = 0f;
	private float mYOffset = 3f;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/** Inside: drawn over the pie. Outside: the pie is made smaller to leave room for it. */
	public void setDrawInside(boolean drawInside) {
		mDrawInside = drawInside;
	}

	public boolean isDrawInside() {
		return mDrawInside;
	}

	// Each placement below has one value only, the one the legend is drawn with.
	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
	}

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
	}

	public void setOrientation(LegendOrientation orientation) {
	}

	/** Space between a colour box and its label. */
	public void setXEntrySpace(float space) {
		mXEntrySpace = space;
	}

	public float getXEntrySpace() {
		return mXEntrySpace;
	}

	/** Extra space between two rows. */
	public void setYEntrySpace(float space) {
		mYEntrySpace = space;
	}

	public float getYEntrySpace() {
		return mYEntrySpace;
	}

	/** Space above the first row. */
	public void setYOffset(float offset) {
		mYOffset = offset;
	}

	public float getYOffset() {
		return mYOffset;
	}
}
