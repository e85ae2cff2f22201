// Stand-in for PictureSelector 2.x's picker screen, written from this app's callers: it hands the
// picking on to the system's picture picker and shows nothing itself.
package com.luck.picture.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

/**
 * Opens the system picker for images (Intent.ACTION_GET_CONTENT), copies each picture picked into
 * the app's cache, crops it if asked, and returns the cropped files' paths to the activity that
 * opened the selector (read there with PictureSelector.obtainMultipleResult). Picking nothing
 * returns RESULT_CANCELED.
 */
public class PictureSelectorActivity extends Activity {
	static final String EXTRA_MAX_SELECT_NUM = "maxSelectNum";
	static final String EXTRA_ENABLE_CROP = "enableCrop";
	static final String EXTRA_ASPECT_X = "aspectRatioX";
	static final String EXTRA_ASPECT_Y = "aspectRatioY";
	static final String EXTRA_CUT_PATHS = "cutPaths";
	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen is still waiting for the picker it opened.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9) > 1);
			startActivityForResult(pick, REQUEST_PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> cutPaths = new ArrayList<String>();
		if (resultCode == RESULT_OK && data != null) {
			boolean crop = getIntent().getBooleanExtra(EXTRA_ENABLE_CROP, false);
			List<Uri> uris = pickedUris(data, getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9));
			for (int i = 0; i < uris.size(); i++) {
				try {
					File file = copyToCache(uris.get(i), i);
					cutPaths.add(crop ? crop(file) : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (cutPaths.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putStringArrayListExtra(EXTRA_CUT_PATHS, cutPaths);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/** The pictures in the picker's answer, at most max of them. */
	private static List<Uri> pickedUris(Intent data, int max) {
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount() && uris.size() < max; i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		return uris;
	}

	private File copyToCache(Uri uri, int index) throws IOException {
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		File dir = new File(getCacheDir(), "picture_selector");
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + index + "."
				+ (extension != null ? extension : "jpg"));
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot read " + uri);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	/**
	 * Cuts the largest centred part of the asked aspect ratio (the whole picture when none was
	 * given) into a JPEG beside the picture, and returns its path.
	 */
	private String crop(File file) throws IOException {
		Bitmap source = BitmapFactory.decodeFile(file.getPath());
		if (source == null) {
			throw new IOException("not a picture: " + file);
		}
		int aspectX = getIntent().getIntExtra(EXTRA_ASPECT_X, 0);
		int aspectY = getIntent().getIntExtra(EXTRA_ASPECT_Y, 0);
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		File out = new File(file.getParent(), "CROP_" + file.getName().replaceAll("\\.[^.]*$", "") + ".jpg");
		OutputStream stream = new FileOutputStream(out);
		try {
			cut.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		} finally {
			stream.close();
		}
		return out.getPath();
	}
}
