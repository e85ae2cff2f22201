/*
 * Shows the authentication screen as tabbed pages: a ViewPager filled by AuthAdapter with
 * PagerSlidingTab as its tab strip, under a title bar whose back control closes the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.AuthAdapter;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class AuthUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private AuthAdapter adapter;
	public PagerSlidingTab indicator;
	public ViewPager pager;

	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("认证");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);

		// The adapter is built only once, and the indicator is bound only after the pager has its
		// adapter.
		if (adapter == null) {
			adapter = getAdapter();
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
	}

	private AuthAdapter getAdapter() {
		return new AuthAdapter(getSupportFragmentManager());
	}

	@Override
	public void onClick(View v) {
		// Only the back control is handled; other clicks routed here do nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

}
