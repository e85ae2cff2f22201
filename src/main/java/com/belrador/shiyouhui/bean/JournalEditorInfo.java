package com.belrador.shiyouhui.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One block of the description editor: type 1 text, 2 picture, 4 video.
 */
public class JournalEditorInfo implements Serializable {

	public int type;
	public String text;
	/**
	 * A colour string for Color.parseColor, null for the default colour.
	 */
	public String text_color;
	/**
	 * 0 means unset.
	 */
	public int text_size;
	/**
	 * The picture as uploaded (server path) and as picked on the phone.
	 */
	public String img_path;
	public String img_local_path;
	public String vedio_path;
	/**
	 * The video's thumbnail, shown only on this phone.
	 */
	public transient Bitmap vedioView;
}
