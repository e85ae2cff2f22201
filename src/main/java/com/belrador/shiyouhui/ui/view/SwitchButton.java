/*
 * Paints the switch itself from isChecked, with no drawable: a pill-shaped track filling the
 * padded area and a white knob inset 2 dp. Without a fixed size it asks for 48 by 28 dp plus
 * padding. Taps are toggled by CompoundButton's own click handling.
 */
package com.belrador.shiyouhui.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track with a round knob, blue with the knob on the right when
 * checked, grey with the knob on the left when not. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {

	private static final int ON_COLOR = Color.parseColor("#2196F3");
	private static final int OFF_COLOR = Color.parseColor("#BDBDBD");

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private final int defaultWidth;
	private final int defaultHeight;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultWidth = dp(48);
		defaultHeight = dp(28);
		setClickable(true);
		// CompoundButton would otherwise draw the platform check box.
		setButtonDrawable(null);
		// With no background, only the painted track and knob show.
		setBackgroundDrawable(null);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
				.getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the default when unconstrained, caps it under AT_MOST and takes the
		// given size under EXACTLY.
		setMeasuredDimension(resolveSize(defaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redrawn because the colour and knob side depend only on the checked state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		// Half the track height makes the ends semicircles; a 28 dp track gives a 14 dp radius and
		// a 12 dp knob.
		float radius = (bottom - top) / 2f;
		track.set(left, top, right, bottom);
		paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(track, radius, radius, paint);

		float knobRadius = radius - dp(2);
		// The knob's centre sits one radius in from the chosen end, filling that rounded end.
		float cx = isChecked() ? right - radius : left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + radius, knobRadius, paint);
	}
}
