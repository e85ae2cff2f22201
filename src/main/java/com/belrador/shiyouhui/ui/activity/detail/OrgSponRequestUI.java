/*
 * Shows sponsorship requests in two swipeable tabs. The organization id from the intent is kept in
 * a public field. MyAdapter pairs each tab title with one fragment, and initView wires it to the
 * ViewPager and the PagerSlidingTab.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MySponedActivities;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.PersonalSponRequest;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

/**
 * 赞助申请
 *
 */
public class OrgSponRequestUI extends BaseActivity implements View.OnClickListener{
	private RelativeLayout title_bar;
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public MyAdapter adapter;
	public int org_id;
	@Override
	public int getLayoutId() {
		// org_id comes from the "org_id" extra and is -1 when the extra is absent.
		org_id=getIntent().getIntExtra("org_id", -1);
		return R.layout.myactivities;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("赞助申请");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();		
	}
	private void initView() {
		indicator=(PagerSlidingTab) findViewById(R.id.indicator);
		pager=(ViewPager) findViewById(R.id.contentPager);
		// The adapter is built only once, so a repeated initView call keeps the existing pager
		// setup.
		if(adapter==null){
			adapter=new MyAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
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
	
	
	
	
	class MyAdapter extends ContentBaseAdapter{
		/**
		 * tabs and pagers are matched by index: "个人申请" labels PersonalSponRequest and "机构申请"
		 * labels MySponedActivities.
		 */
		private String[]tabs={"个人申请","机构申请"};
		public BasePagerFragment[]pagers={new PersonalSponRequest(),new MySponedActivities()};
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public String[] getTabs() {
			return tabs;
		}
		@Override
		public Fragment[] getPagers() {
			return pagers;
		}
		
	}
}
