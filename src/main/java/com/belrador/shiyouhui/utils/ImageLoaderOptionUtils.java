package com.belrador.shiyouhui.utils;

import com.belrador.shiyouhui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options for the server's images: cached in memory and on disk, with a placeholder while
 * loading and when there is no image.
 */
public class ImageLoaderOptionUtils {

	/**
	 * The default of the whole image loader (set in GlobleContext).
	 */
	public static final DisplayImageOptions options = build(R.drawable.img_default);

	/**
	 * Pictures: portraits, certificates, activity and record pictures.
	 */
	public static final DisplayImageOptions img_options = build(R.drawable.img_default);

	/**
	 * Journal covers and list portraits.
	 */
	public static final DisplayImageOptions journal_options = build(R.drawable.detail_page_default_journal);

	/**
	 * The cover of a public activity.
	 */
	public static final DisplayImageOptions public_act_options = build(R.drawable.img_default);

	/**
	 * Thumbnails of picture files in a teaching file.
	 */
	public static final DisplayImageOptions file_img_options = build(R.drawable.img_default);

	private static DisplayImageOptions build(int placeholder) {
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(true).build();
	}
}
