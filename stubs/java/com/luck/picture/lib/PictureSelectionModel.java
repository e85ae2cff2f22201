// Stand-in for PictureSelector 2.x's com.luck.picture.lib.PictureSelectionModel, written from this
// app's callers.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * The picker's settings, given one call at a time, then forResult(requestCode) opens it.
 */
public class PictureSelectionModel {
	private final Activity mActivity;
	private final Intent mIntent;

	PictureSelectionModel(Activity activity) {
		mActivity = activity;
		mIntent = new Intent(activity, PictureSelectorActivity.class);
	}

	/** At most this many pictures are returned. */
	public PictureSelectionModel maxSelectNum(int maxSelectNum) {
		mIntent.putExtra(PictureSelectorActivity.EXTRA_MAX_SELECT_NUM, maxSelectNum);
		return this;
	}

	/** Each picture also gets a cropped copy, cut to the aspect ratio given. */
	public PictureSelectionModel enableCrop(boolean enableCrop) {
		mIntent.putExtra(PictureSelectorActivity.EXTRA_ENABLE_CROP, enableCrop);
		return this;
	}

	public PictureSelectionModel withAspectRatio(int aspectRatioX, int aspectRatioY) {
		mIntent.putExtra(PictureSelectorActivity.EXTRA_ASPECT_X, aspectRatioX);
		mIntent.putExtra(PictureSelectorActivity.EXTRA_ASPECT_Y, aspectRatioY);
		return this;
	}

	/** Opens the picker; the caller's onActivityResult gets requestCode back with the result. */
	public void forResult(int requestCode) {
		mActivity.startActivityForResult(mIntent, requestCode);
	}
}
