/*
 * Builds image loader display options that draw portraits through a circle-cropping displayer,
 * with one placeholder for loading, empty uri and failure, cached in memory and on disk.
 */
package com.belrador.shiyouhui.utils;

import com.belrador.shiyouhui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Portraits shown as circles.
 */
public class ImageLoaderUtils_circle {

	/**
	 * Each call builds a new options object.
	 */
	public static DisplayImageOptions MyDisplayImageOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();
	}
}
