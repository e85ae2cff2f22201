// Stand-in for the pickerview module's com.jock.pickerview.view.OptionsPickerView, written from
// this app's callers.
package com.jock.pickerview.view;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A dialog at the bottom of the screen with up to three linked wheels: the second shows the
 * entries under the first wheel's choice, the third those under the first two. 确定 reports the
 * three positions to the listener and closes; 取消 closes. Items show their toString().
 */
public class OptionsPickerView<T> {
	private final Dialog mDialog;
	private final TextView mTitle;
	private final NumberPicker mWheel1, mWheel2, mWheel3;
	private ArrayList<T> mItems1;
	private ArrayList<ArrayList<T>> mItems2;
	private ArrayList<ArrayList<ArrayList<T>>> mItems3;
	private boolean mCyclic1, mCyclic2, mCyclic3;
	private OnOptionsSelectListener mListener;

	public OptionsPickerView(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (10 * density);

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(Color.rgb(238, 238, 238));
		bar.setGravity(Gravity.CENTER_VERTICAL);
		Button cancel = new Button(context);
		cancel.setText("取消");
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(16);
		Button submit = new Button(context);
		submit.setText("确定");
		bar.addView(cancel);
		bar.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		bar.addView(submit);

		LinearLayout wheels = new LinearLayout(context);
		wheels.setPadding(padding, padding, padding, padding);
		mWheel1 = new NumberPicker(context);
		mWheel2 = new NumberPicker(context);
		mWheel3 = new NumberPicker(context);
		for (NumberPicker wheel : new NumberPicker[] { mWheel1, mWheel2, mWheel3 }) {
			wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(root);
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mWheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fillWheel2(0);
				fillWheel3(0);
			}
		});
		mWheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fillWheel3(0);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Nothing to choose from until setPicker has been given items.
				if (mListener != null && mItems1 != null && !mItems1.isEmpty()) {
					mListener.onOptionsSelect(mWheel1.getValue(), valueOf(mWheel2), valueOf(mWheel3));
				}
			}
		});
	}

	/**
	 * Sets the wheels' items: options2Items.get(i) are the entries under options1Items.get(i), and
	 * options3Items.get(i).get(j) those under options2Items.get(i).get(j). A null list leaves its
	 * wheel out. The wheels are always linked this way, as every caller asks (linkage true).
	 */
	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
			ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage) {
		mItems1 = options1Items;
		mItems2 = options2Items;
		mItems3 = options3Items;
		fill(mWheel1, mItems1, 0, mCyclic1);
		fillWheel2(0);
		fillWheel3(0);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** Whether each wheel wraps round from its last entry to its first. */
	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
		mCyclic1 = cyclic1;
		mCyclic2 = cyclic2;
		mCyclic3 = cyclic3;
		mWheel1.setWrapSelectorWheel(cyclic1);
		mWheel2.setWrapSelectorWheel(cyclic2);
		mWheel3.setWrapSelectorWheel(cyclic3);
	}

	/** Turns the wheels to these positions. */
	public void setSelectOptions(int option1, int option2, int option3) {
		fill(mWheel1, mItems1, option1, mCyclic1);
		fillWheel2(option2);
		fillWheel3(option3);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		mListener = listener;
	}

	public void show() {
		mDialog.show();
	}

	private void fillWheel2(int selected) {
		fill(mWheel2, childrenOf(mItems2, mWheel1), selected, mCyclic2);
	}

	private void fillWheel3(int selected) {
		ArrayList<ArrayList<T>> lists = childrenOf(mItems3, mWheel1);
		fill(mWheel3, childrenOf(lists, mWheel2), selected, mCyclic3);
	}

	/** The list at the wheel's position, or null when there is none. */
	private <E> E childrenOf(List<E> lists, NumberPicker wheel) {
		if (lists == null || wheel.getVisibility() != View.VISIBLE || wheel.getValue() >= lists.size()) {
			return null;
		}
		return lists.get(wheel.getValue());
	}

	private static int valueOf(NumberPicker wheel) {
		return wheel.getVisibility() == View.VISIBLE ? wheel.getValue() : 0;
	}

	private static void fill(NumberPicker wheel, List<?> items, int selected, boolean cyclic) {
		wheel.setDisplayedValues(null);
		if (items == null || items.isEmpty()) {
			wheel.setVisibility(View.GONE);
			return;
		}
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(items.get(i));
		}
		wheel.setMinValue(0);
		wheel.setMaxValue(names.length - 1);
		wheel.setDisplayedValues(names);
		wheel.setValue(Math.min(selected, names.length - 1));
		wheel.setWrapSelectorWheel(cyclic);
		wheel.setVisibility(View.VISIBLE);
	}

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}
}
