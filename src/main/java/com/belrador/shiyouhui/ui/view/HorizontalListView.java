/*
 * Turns adapter rows into children, measures them and lays them out left to right, shifted left by
 * offset. Rows are rebuilt in onMeasure, or in onLayout if no measure came first, whenever
 * dataChanged is set; setAdapter and the adapter's observer set it. Each layout recomputes
 * maxOffset from the rows' total width. Drags seen in dispatchTouchEvent move the children
 * directly through scrollRows without a new layout, and taps become item clicks.
 */
package com.belrador.shiyouhui.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list whose rows stand side by side and scroll sideways (labels, colours, members). Every row
 * of the adapter is made once per data change; the lists shown this way are short.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * How far the rows are scrolled to the left, between 0 and maxOffset.
	 */
	private int offset;
	private int maxOffset;
	/**
	 * Starts true so the first measure builds the rows; only fillRows clears it.
	 */
	private boolean dataChanged = true;
	private final GestureDetector gestureDetector;

	/**
	 * Registered in setAdapter; any change marks the rows stale and asks for a new layout, so the
	 * next measure or layout rebuilds them.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down lets the detector go on to report scrolls and taps for the
				// gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the last x minus the current x, so a finger moving left gives a
				// positive value, raises offset and brings later rows into view.
				scrollRows((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				// Child index equals adapter position because fillRows adds one child per position
				// in order, which is why i serves as both position and id.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(dataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(dataObserver);
		}
		// A new adapter starts at the left edge.
		offset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void fillRows() {
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// No view is passed for reuse, so each row is built anew.
			View child = mAdapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// Adding in layout without requesting layout keeps a call from inside onMeasure or
			// onLayout from scheduling another pass.
			addViewInLayout(child, -1, params, true);
		}
		dataChanged = false;
	}

	private void measureRow(View child, int heightMeasureSpec) {
		LayoutParams params = child.getLayoutParams();
		// Without a fixed width a row is measured unconstrained and keeps its natural width; rows
		// are never squeezed to fit.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			// For example, a 100 px height with 8 px padding top and bottom leaves 84:
			// MATCH_PARENT rows get exactly 84, others at most 84.
			int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
			heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height),
					params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillRows();
		}
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureRow(child, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = maxHeight + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		// The width is what the parent offers, not the rows' total; any excess is reached by
		// scrolling.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rows rebuilt here have not been measured yet, so they are measured against the list's
		// current height before being placed.
		if (dataChanged) {
			fillRows();
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			}
		}
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		int width = right - left - getPaddingLeft() - getPaddingRight();
		// For example, rows of 120, 150 and 90 in a 300 px inner width give maxOffset 60; clamping
		// offset keeps it in range when the rows shrink.
		maxOffset = Math.max(0, total - width);
		offset = Math.max(0, Math.min(offset, maxOffset));
		int x = getPaddingLeft() - offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private void scrollRows(int dx) {
		// For example, with offset 50, maxOffset 60 and dx 30, newOffset is 60 and moved is -10,
		// shifting every child 10 px left.
		int newOffset = Math.max(0, Math.min(offset + dx, maxOffset));
		if (newOffset != offset) {
			int moved = offset - newOffset;
			offset = newOffset;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(moved);
			}
			invalidate();
		}
	}

	/**
	 * Every touch goes through the gesture detector first, so a sideways drag scrolls the list
	 * and a tap clicks a row whatever the row does with it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = gestureDetector.onTouchEvent(ev);
		// The child gets every event too, whether or not the detector used it, so rows still see
		// their own touches.
		boolean childHandled = super.dispatchTouchEvent(ev);
		return handled || childHandled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming events no child took keeps the rest of the gesture coming to the list.
		return true;
	}
}
