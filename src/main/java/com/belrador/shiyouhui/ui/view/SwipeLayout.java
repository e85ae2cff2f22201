package com.belrador.shiyouhui.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row whose content slides left to uncover the actions behind it. The first child is the
 * actions (back), laid out at the right edge; the second is the content (front). Let go past half
 * of the actions' width, the row stays open; otherwise it closes.
 */
public class SwipeLayout extends FrameLayout {

	private View backView;
	private View frontView;
	private int range;
	private final ViewDragHelper dragHelper;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, callback);
	}

	private final ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == frontView;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return range;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.max(-range, Math.min(0, left));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (xvel < 0 || (xvel == 0 && frontView.getLeft() < -range / 2)) {
				open(true);
			} else {
				close(true);
			}
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		backView = getChildAt(0);
		frontView = getChildAt(1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		boolean wasOpen = frontView != null && frontView.getLeft() < 0;
		super.onLayout(changed, left, top, right, bottom);
		if (backView == null || frontView == null) {
			return;
		}
		range = backView.getMeasuredWidth();
		int width = getWidth();
		backView.layout(width - range, 0, width, backView.getMeasuredHeight());
		// An open row stays open across layouts.
		int frontLeft = wasOpen ? -range : 0;
		frontView.layout(frontLeft, 0, frontLeft + width, frontView.getMeasuredHeight());
	}

	public void open(boolean smooth) {
		slideTo(-range, smooth);
	}

	public void close(boolean smooth) {
		slideTo(0, smooth);
	}

	private void slideTo(int left, boolean smooth) {
		if (frontView == null) {
			return;
		}
		if (smooth) {
			if (dragHelper.smoothSlideViewTo(frontView, left, 0)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else {
			frontView.offsetLeftAndRight(left - frontView.getLeft());
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dragHelper.processTouchEvent(event);
		// A sideways drag keeps the list from scrolling under it.
		if (event.getAction() == MotionEvent.ACTION_MOVE && frontView != null && frontView.getLeft() != 0) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}
}
