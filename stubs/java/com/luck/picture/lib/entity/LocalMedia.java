// Stand-in for PictureSelector 2.x's com.luck.picture.lib.entity.LocalMedia, written from this
// app's callers.
package com.luck.picture.lib.entity;

/**
 * One picked picture, as the app reads it: the path of its cropped copy (null when cropping was
 * not asked for).
 */
public class LocalMedia {
	private final String mCutPath;

	public LocalMedia(String cutPath) {
		mCutPath = cutPath;
	}

	public String getCutPath() {
		return mCutPath;
	}
}
