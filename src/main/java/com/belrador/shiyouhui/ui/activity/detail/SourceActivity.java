/*
 * Hosts the resource library: a ViewPager filled by SourcePagerAdapter and bound to a
 * PagerSlidingTab, under a title bar whose right button opens UploadResourceUI for a result. When
 * a started activity returns result code 1, all four entries of the public flags array are set to
 * true. This class never clears them.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.adapter.SourcePagerAdapter;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class SourceActivity extends BaseActivity implements View.OnClickListener {
	public ViewPager pager;
	public PagerSlidingTab indicator;
	private RelativeLayout title_bar;
	public ContentBaseAdapter adapter;
	/**
	 * Four public booleans that are set together after a result code 1. Nothing in this class
	 * reads them.
	 */
	public boolean flags[] = new boolean[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		// The null check keeps the pager's adapter from being replaced if initView runs again.
		if (adapter == null) {
			adapter = getAdapter();
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("资源库");
		((TextView) title_bar.getChildAt(1)).setText("上传资源");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
	}

	private ContentBaseAdapter getAdapter() {
		return new SourcePagerAdapter(getSupportFragmentManager());
	}

	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent(this, UploadResourceUI.class);
			intent.putExtra("isUpload", true);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Only resultCode is checked, so a result of 1 from any request code sets the flags. The
	 * superclass handler runs afterwards either way.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// an upload happened: mark every page for reloading
		if (resultCode == 1) {
			for (int i = 0; i < flags.length; i++) {
				flags[i] = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
