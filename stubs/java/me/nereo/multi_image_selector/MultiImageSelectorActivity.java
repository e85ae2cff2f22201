// Stand-in for MultiImageSelector's picker screen, written from this app's callers: it hands the
// picking on to the system's picture picker and shows nothing itself.
package me.nereo.multi_image_selector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

/**
 * Opens the system picker for images (Intent.ACTION_GET_CONTENT, several at once), copies each
 * picture picked into the app's cache, and returns their paths in the extra
 * MultiImageSelector.EXTRA_RESULT. Picking nothing returns RESULT_CANCELED without data.
 */
public class MultiImageSelectorActivity extends Activity {
	static final String EXTRA_SELECT_COUNT = "max_select_count";
	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen is still waiting for the picker it opened.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9) > 1);
			startActivityForResult(pick, REQUEST_PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> paths = new ArrayList<String>();
		if (resultCode == RESULT_OK && data != null) {
			int max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount() && uris.size() < max; i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
			for (int i = 0; i < uris.size(); i++) {
				try {
					paths.add(copyToCache(uris.get(i), i).getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (paths.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, paths);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	private File copyToCache(Uri uri, int index) throws IOException {
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		File dir = new File(getCacheDir(), "multi_image_selector");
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
}
