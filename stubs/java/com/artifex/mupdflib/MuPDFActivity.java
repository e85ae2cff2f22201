/*
 * Stand-in for com.artifex.mupdflib.MuPDFActivity of the MuPDF viewer, which can't be had here.
 * A plain placeholder screen: it renders no PDF and shows the name and path of the file it was
 * given (extra "path", else the intent's data).
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		Uri data = getIntent().getData();
		if (path == null && data != null) {
			path = data.getPath();
		}
		String name = path == null ? "" : new File(path).getName();
		setTitle(name);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(name + "\n" + (path == null ? "" : path));
		setContentView(text);
	}
}
