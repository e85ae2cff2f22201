/*
 * A base activity for the app's screens. On create it registers with GlobleContext, locks
 * portrait, removes the title bar, inflates the subclass layout and calls initBarTint. Its
 * navigation helpers use request code 1, and a result carrying "finish"=true also closes this
 * activity. Pause and resume are reported to StatService.
 */
package com.belrador.shiyouhui.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.belrador.shiyouhui.globle.GlobleContext;

public class BaseActivity extends FragmentActivity {
	/**
	 * Subclasses override this to supply their layout. It runs inside onCreate before any view
	 * exists, so it may read the intent but not views.
	 */
	public int getLayoutId() {
		return 0;
	}

	public View main;
	protected boolean noneed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleContext.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		main = View.inflate(this, getLayoutId(), null);
		setContentView(main);
		// This runs after setContentView, so subclasses can call findViewById here.
		initBarTint();
	}

	protected void initBarTint() {

	}

	public void goToOtherActivity(Class clz) {
		Intent mainIntent = new Intent(getApplicationContext(), clz);
		startActivity(mainIntent);
	}

	public void startCallBack(Class clz) {
		Intent mainIntent = new Intent(getApplicationContext(), clz);
		startActivityForResult(mainIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For example, a child started with code 1 that returns "finish"=true closes this activity
		// too, which unwinds a chain of screens.
		if (data != null && requestCode == 1
				&& data.getBooleanExtra("finish", false)) {
			finish();
		}
	}

	public void goToOtherActivityForResult(Class clz) {
		Intent mainIntent = new Intent(getApplicationContext(), clz);
		startActivityForResult(mainIntent, 1);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
}
