package com.belrador.shiyouhui.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * A grid whose items can be reordered by dragging: holding an item for the drag response time
 * picks it up, and each time the finger reaches another item the listener is told to swap the
 * two (from, to). The listener reorders its data and refreshes the adapter.
 */
public class DragGridView extends GridView {

	/**
	 * Told each time the dragged item reaches another position.
	 */
	public interface OnChanageListener {
		void onChange(int form, int to);
	}

	private long dragResponseMS = 1000;
	/**
	 * When true the last item (e.g. an "add" tile) can be neither picked up nor swapped with.
	 */
	private boolean lastItemUnable;
	private OnChanageListener onChanageListener;

	private boolean isDrag;
	private int dragPosition = INVALID_POSITION;
	private View dragView;
	private int downX;
	private int downY;
	private final int touchSlop;
	private final Handler handler = new Handler();

	private final Runnable longClickRunnable = new Runnable() {
		@Override
		public void run() {
			isDrag = true;
			// The grid itself stops following this touch: no click, no scroll.
			long now = android.os.SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			DragGridView.super.dispatchTouchEvent(cancel);
			cancel.recycle();
			dragView = getChildAt(dragPosition - getFirstVisiblePosition());
			if (dragView != null) {
				dragView.setAlpha(0.5f);
			}
		}
	};

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragResponseMS(long dragResponseMS) {
		this.dragResponseMS = dragResponseMS;
	}

	public void setLastItemUnable(boolean lastItemUnable) {
		this.lastItemUnable = lastItemUnable;
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	private boolean isMovable(int position) {
		if (position == INVALID_POSITION) {
			return false;
		}
		return !(lastItemUnable && position == getCount() - 1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			dragPosition = pointToPosition(downX, downY);
			if (isMovable(dragPosition)) {
				handler.postDelayed(longClickRunnable, dragResponseMS);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDrag && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
				handler.removeCallbacks(longClickRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longClickRunnable);
			break;
		}
		if (isDrag) {
			// While an item is held the grid neither scrolls nor clicks.
			onDragTouch(ev);
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void onDragTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != dragPosition && isMovable(position)) {
				if (onChanageListener != null) {
					onChanageListener.onChange(dragPosition, position);
				}
				dragPosition = position;
				markDragView();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDrag = false;
			if (dragView != null) {
				dragView.setAlpha(1f);
				dragView = null;
			}
			dragPosition = INVALID_POSITION;
			break;
		}
	}

	/**
	 * The held item has moved to dragPosition; after the adapter rebinds, the faded view is the
	 * one now showing it.
	 */
	private void markDragView() {
		if (dragView != null) {
			dragView.setAlpha(1f);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (!isDrag) {
					return;
				}
				dragView = getChildAt(dragPosition - getFirstVisiblePosition());
				if (dragView != null) {
					dragView.setAlpha(0.5f);
				}
			}
		});
	}
}
