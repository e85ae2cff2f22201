// Stand-in for PictureSelector 2.x's com.luck.picture.lib.PictureSelector, written from this app's
// callers. The picking is handed on to the system's picture picker (see PictureSelectorActivity).
package com.luck.picture.lib;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

/**
 * Entry point: PictureSelector.create(activity).openGallery(...)...forResult(requestCode) opens the
 * picker, and in onActivityResult obtainMultipleResult(data) gives the pictures picked.
 */
public class PictureSelector {
	private final Activity mActivity;

	private PictureSelector(Activity activity) {
		mActivity = activity;
	}

	public static PictureSelector create(Activity activity) {
		return new PictureSelector(activity);
	}

	/** Opens the gallery for PictureMimeType.ofImage(), the only kind there is. */
	public PictureSelectionModel openGallery(int mimeType) {
		return new PictureSelectionModel(mActivity);
	}

	/** The pictures in a result the picker returned; empty when there are none. */
	public static List<LocalMedia> obtainMultipleResult(Intent data) {
		List<LocalMedia> result = new ArrayList<LocalMedia>();
		if (data == null) {
			return result;
		}
		ArrayList<String> cutPaths = data.getStringArrayListExtra(PictureSelectorActivity.EXTRA_CUT_PATHS);
		for (int i = 0; cutPaths != null && i < cutPaths.size(); i++) {
			result.add(new LocalMedia(cutPaths.get(i)));
		}
		return result;
	}
}
