// Stand-in for PictureSelector 2.x's com.luck.picture.lib.config.PictureMimeType, written from this
// app's callers.
package com.luck.picture.lib.config;

/**
 * The kinds of media the gallery can be opened for; images are the only kind the app asks for.
 */
public final class PictureMimeType {
	public static int ofImage() {
		return 1;
	}
}
