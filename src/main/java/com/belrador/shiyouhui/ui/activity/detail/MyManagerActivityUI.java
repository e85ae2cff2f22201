/*
 * Shows the detail of one activity as a ViewPager with a single page, a RankFragment. That
 * fragment gets its id from the "id" intent extra. The title bar gets fixed text, and its third
 * child is routed to onClick, where only the back id is handled.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.activity.RankFragment;

/**
 * 活动管理界面
 */
public class MyManagerActivityUI extends BaseActivity implements
		View.OnClickListener {
	public ViewPager pager;
	private RelativeLayout title_bar;
	private RankFragment rankFragment;
	private MyActPageAdapter adapter;

	@Override
	protected void initBarTint() {
		// The fragment is built before the adapter exists, so getItem can hand back this instance.
		// When the "id" extra is absent, the id is -1.
		rankFragment = new RankFragment();
		rankFragment.id=getIntent().getIntExtra("id", -1);
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	private void initView() {
		pager = (ViewPager) findViewById(R.id.contentPager);
		// The null check keeps repeated initView calls from replacing an adapter that is already
		// set.
		if (adapter == null) {
			adapter = new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.mymanage_activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	class MyActPageAdapter extends FragmentStatePagerAdapter {

		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int arg0) {
			// Every position returns the same instance. Because getCount is 1, only position 0 is
			// ever asked for.
			return rankFragment;
		}
		@Override
		public int getCount() {
			return 1;
		}
	}
}
