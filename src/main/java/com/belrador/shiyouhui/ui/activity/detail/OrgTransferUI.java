/*
 * Shows organization transfers as tabbed pages: initBarTint sets up the title bar with a back
 * control, then binds a single OrgTransferAdapter to the ViewPager and the PagerSlidingTab.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.OrgTransferAdapter;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

/**
 * 机构转账界面
 *
 */
public class OrgTransferUI extends BaseActivity implements View.OnClickListener{
	private RelativeLayout title_bar;
	private PagerSlidingTab indicator;
	private ViewPager pager;
	/**
	 * Null until initView creates it; the null check there keeps a second adapter from being
	 * built.
	 */
	public OrgTransferAdapter adapter;
	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构转账");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}
	private void initView() {
		indicator=(PagerSlidingTab) findViewById(R.id.indicator);
		pager=(ViewPager) findViewById(R.id.contentPager);
		if(adapter==null){
			adapter=getAdapter();
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
	}
	private OrgTransferAdapter getAdapter(){
		return new OrgTransferAdapter(getSupportFragmentManager());
	}
	@Override
	public void onClick(View v) {
		// A tap on the view with id back closes the screen; any other id is ignored.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
