// Stand-in for MultiImageSelector's me.nereo.multi_image_selector.MultiImageSelector, written from
// this app's callers. The picking is handed on to the system's picture picker (see
// MultiImageSelectorActivity).
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * MultiImageSelector.create(context).showCamera(...).count(n).start(activity, requestCode) opens the
 * picker; the activity's onActivityResult then reads the picked files' paths from the string list
 * extra EXTRA_RESULT ("select_result"), or gets no data when nothing was picked.
 */
public class MultiImageSelector {
	public static final String EXTRA_RESULT = "select_result";
	private int mCount = 9;

	private MultiImageSelector() {
	}

	public static MultiImageSelector create(Context context) {
		return new MultiImageSelector();
	}

	/**
	 * The system picker decides what it offers; taking a photo is not added to it (that would need
	 * a FileProvider the app does not declare).
	 */
	public MultiImageSelector showCamera(boolean show) {
		return this;
	}

	/** At most this many pictures are returned. */
	public MultiImageSelector count(int count) {
		mCount = count;
		return this;
	}

	public void start(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, mCount);
		activity.startActivityForResult(intent, requestCode);
	}
}
