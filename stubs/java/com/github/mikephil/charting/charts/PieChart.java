// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart, written from this
// app's callers.
package com.github.mikephil.charting.charts;

import java.util.List;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Draws a PieData as a pie: one slice per entry in the data set's colours, each with its value
 * (through the data's formatter) and its label, a hole with the centre text, and the legend.
 * Dragging turns the pie when rotation is enabled; a tap selects a slice, which then stands out
 * by the data set's selection shift. Text sizes are in dp.
 */
public class PieChart extends View {
	private PieData mData;
	/**
	 * In this stub the description is kept but never drawn. MPAndroidChart draws the text of an
	 * enabled description on the chart.
	 */
	private final Description mDescription = new Description();
	private final Legend mLegend = new Legend();
	private float mHoleRadiusPercent = 50f;
	private float mTransparentCircleRadiusPercent = 55f;
	private boolean mDrawHole = true;
	private boolean mDrawCenterText = true;
	private String mCenterText = "";
	private float mRotationAngle = 270f;
	private boolean mRotationEnabled = true;
	private boolean mUsePercentValues = false;
	/** Animation progress: X opens the slices' angles, Y grows the radius. */
	private float mPhaseX = 1f, mPhaseY = 1f;
	private int mSelected = -1;

	// Where the pie was drawn last, for touches.
	private float mCenterX, mCenterY, mRadius, mHoleRadius;
	private float mTouchAngle;
	private boolean mTouchMoved;

	private final float mDensity;
	private final RectF mOval = new RectF();
	private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mHolePaint.setColor(Color.WHITE);
		mCenterTextPaint.setColor(Color.BLACK);
		mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
		mCenterTextPaint.setTextSize(12f * mDensity);
		mEntryLabelPaint.setColor(Color.WHITE);
		mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
		mEntryLabelPaint.setTextSize(13f * mDensity);
		mValuePaint.setColor(Color.WHITE);
		mValuePaint.setTextAlign(Paint.Align.CENTER);
		mLegendPaint.setColor(Color.DKGRAY);
		mLegendPaint.setTextSize(11f * mDensity);
	}

	public void setData(PieData data) {
		mData = data;
		mSelected = -1;
		invalidate();
	}

	public Description getDescription() {
		return mDescription;
	}

	public Legend getLegend() {
		return mLegend;
	}

	/** Hole radius in percent of the pie's radius. */
	public void setHoleRadius(float percent) {
		mHoleRadiusPercent = percent;
		invalidate();
	}

	/** Radius of the half-transparent ring round the hole, in percent of the pie's radius. */
	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadiusPercent = percent;
		invalidate();
	}

	public void setDrawHoleEnabled(boolean enabled) {
		mDrawHole = enabled;
		invalidate();
	}

	public void setDrawCenterText(boolean enabled) {
		mDrawCenterText = enabled;
		invalidate();
	}

	public void setCenterText(String text) {
		mCenterText = text;
		invalidate();
	}

	public void setCenterTextTypeface(Typeface typeface) {
		mCenterTextPaint.setTypeface(typeface);
		invalidate();
	}

	/** Where the first slice starts, in degrees clockwise from three o'clock. */
	public void setRotationAngle(float angle) {
		mRotationAngle = angle;
		invalidate();
	}

	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	/** Values are written as their share of the total, in percent, instead of as they are. */
	public void setUsePercentValues(boolean enabled) {
		mUsePercentValues = enabled;
		invalidate();
	}

	public void setEntryLabelColor(int color) {
		mEntryLabelPaint.setColor(color);
		invalidate();
	}

	public void setEntryLabelTypeface(Typeface typeface) {
		mEntryLabelPaint.setTypeface(typeface);
		invalidate();
	}

	public void setEntryLabelTextSize(float sizeDp) {
		mEntryLabelPaint.setTextSize(sizeDp * mDensity);
		invalidate();
	}

	/** Opens the slices over durationMillisX and grows the pie over durationMillisY. */
	public void animateXY(int durationMillisX, int durationMillisY) {
		ValueAnimator x = ValueAnimator.ofFloat(0f, 1f);
		x.setDuration(durationMillisX);
		x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		ValueAnimator y = ValueAnimator.ofFloat(0f, 1f);
		y.setDuration(durationMillisY);
		y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseY = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mPhaseX = 0f;
		mPhaseY = 0f;
		x.start();
		y.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getDataSet() == null) {
			return;
		}
		PieDataSet set = mData.getDataSet();
		List<PieEntry> entries = set.getEntries();
		float sum = mData.getYValueSum();
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (mLegend.isEnabled()) {
			// Here the legend is always a column against the right edge. MPAndroidChart places the
			// legend by the Legend's alignment and orientation.
			float legendWidth = drawLegend(canvas, set, right, top);
			if (!mLegend.isDrawInside()) {
				right -= legendWidth;
			}
		}
		float shift = set.getSelectionShift() * mDensity;
		mCenterX = (left + right) / 2f;
		mCenterY = (top + bottom) / 2f;
		mRadius = (Math.min(right - left, bottom - top) / 2f - shift) * mPhaseY;
		mHoleRadius = mDrawHole ? mRadius * mHoleRadiusPercent / 100f : 0f;
		if (mRadius <= 0f || sum <= 0f) {
			return;
		}

		// Slices, each narrowed by the slice space so a gap shows between neighbours.
		float gap = entries.size() > 1 ? (float) Math.toDegrees(set.getSliceSpace() * mDensity / mRadius) : 0f;
		float angle = mRotationAngle;
		for (int i = 0; i < entries.size(); i++) {
			float sweep = entries.get(i).getValue() / sum * 360f * mPhaseX;
			float r = i == mSelected ? mRadius + shift : mRadius;
			if (sweep > gap) {
				mOval.set(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);
				mSlicePaint.setColor(set.getColor(i));
				canvas.drawArc(mOval, angle + gap / 2f, sweep - gap, true, mSlicePaint);
			}
			angle += sweep;
		}

		if (mDrawHole) {
			float transparentRadius = mRadius * mTransparentCircleRadiusPercent / 100f;
			if (transparentRadius > mHoleRadius) {
				mHolePaint.setAlpha(100);
				canvas.drawCircle(mCenterX, mCenterY, transparentRadius, mHolePaint);
			}
			mHolePaint.setAlpha(255);
			canvas.drawCircle(mCenterX, mCenterY, mHoleRadius, mHolePaint);
		}

		// Value above label, half way across each slice's ring.
		mValuePaint.setTextSize(set.getValueTextSize() * mDensity);
		mValuePaint.setTypeface(mData.getValueTypeface());
		float textRadius = mDrawHole ? (mRadius + mHoleRadius) / 2f : mRadius * 0.7f;
		angle = mRotationAngle;
		for (int i = 0; i < entries.size(); i++) {
			PieEntry entry = entries.get(i);
			float sweep = entry.getValue() / sum * 360f * mPhaseX;
			if (sweep > 0f) {
				double middle = Math.toRadians(angle + sweep / 2f);
				float x = mCenterX + textRadius * (float) Math.cos(middle);
				float y = mCenterY + textRadius * (float) Math.sin(middle);
				float value = mUsePercentValues ? entry.getValue() / sum * 100f : entry.getValue();
				String text = mData.getValueFormatter() != null ? mData.getValueFormatter().getFormattedValue(value)
						: String.valueOf(value);
				canvas.drawText(text, x, y, mValuePaint);
				if (entry.getLabel() != null) {
					canvas.drawText(entry.getLabel(), x, y + mEntryLabelPaint.getTextSize(), mEntryLabelPaint);
				}
			}
			angle += sweep;
		}

		if (mDrawCenterText && mCenterText != null && mCenterText.length() > 0) {
			float y = mCenterY - (mCenterTextPaint.descent() + mCenterTextPaint.ascent()) / 2f;
			// The centre text is drawn here as one line, so a line break in it is not honoured.
			// MPAndroidChart lays the centre text out over several lines inside the hole.
			canvas.drawText(mCenterText, mCenterX, y, mCenterTextPaint);
		}
	}

	/**
	 * Draws one row per entry (colour box, then label) as a column against the right edge, and
	 * returns the column's width.
	 */
	private float drawLegend(Canvas canvas, PieDataSet set, float right, float top) {
		List<PieEntry> entries = set.getEntries();
		float box = mLegendPaint.getTextSize();
		float space = mLegend.getXEntrySpace() * mDensity;
		float width = 0f;
		for (PieEntry entry : entries) {
			width = Math.max(width, box + space + mLegendPaint.measureText(String.valueOf(entry.getLabel())));
		}
		float x = right - width;
		float y = top + mLegend.getYOffset() * mDensity;
		for (int i = 0; i < entries.size(); i++) {
			mSlicePaint.setColor(set.getColor(i));
			canvas.drawRect(x, y, x + box, y + box, mSlicePaint);
			canvas.drawText(String.valueOf(entries.get(i).getLabel()), x + box + space,
					y + box - mLegendPaint.descent(), mLegendPaint);
			y += box * 1.5f + mLegend.getYEntrySpace() * mDensity;
		}
		return width;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData == null || mData.getDataSet() == null) {
			return super.onTouchEvent(event);
		}
		float angle = (float) Math.toDegrees(Math.atan2(event.getY() - mCenterY, event.getX() - mCenterX));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchAngle = angle;
			mTouchMoved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float delta = angle - mTouchAngle;
			if (delta > 180f) {
				delta -= 360f;
			} else if (delta < -180f) {
				delta += 360f;
			}
			if (mRotationEnabled && (mTouchMoved || Math.abs(delta) > 3f)) {
				mTouchMoved = true;
				mRotationAngle += delta;
				mTouchAngle = angle;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			float distance = (float) Math.hypot(event.getX() - mCenterX, event.getY() - mCenterY);
			if (!mTouchMoved && distance >= mHoleRadius && distance <= mRadius) {
				int index = sliceAt(angle);
				mSelected = index == mSelected ? -1 : index;
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** The index of the slice drawn at the given angle. */
	private int sliceAt(float angle) {
		List<PieEntry> entries = mData.getDataSet().getEntries();
		float sum = mData.getYValueSum();
		float offset = ((angle - mRotationAngle) % 360f + 360f) % 360f;
		float end = 0f;
		for (int i = 0; i < entries.size(); i++) {
			end += entries.get(i).getValue() / sum * 360f;
			if (offset < end) {
				return i;
			}
		}
		return -1;
	}
}
