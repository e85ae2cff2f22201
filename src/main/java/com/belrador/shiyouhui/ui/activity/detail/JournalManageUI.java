/*
 * Shows two list fragments as swipeable pages under a tab strip, with the pager and tab strip
 * wired to one adapter created the first time initBarTint runs. The boolean extra "collection"
 * opens the screen on the second page. The back control in the title bar closes the activity. A
 * result with request code 1 and result code 1 reloads the first page through the fragment
 * reference the adapter keeps current.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.journal.ManageJournalsList;
import com.belrador.shiyouhui.ui.fragment.detail.journal.MyCollectionJournalsList;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class JournalManageUI extends BaseActivity implements View.OnClickListener {
	
	public PagerSlidingTab indicator;
	public ViewPager pager;
	private MyActPageAdapter adapter;
	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.journal_manage_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("\u65e5\u5fd7\u7ba1\u7406");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		
		// The null check means the adapter, the pager binding and the tab binding are set up once
		// per activity instance, even if initBarTint runs again.
		if(adapter == null){
			adapter = new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		if(getIntent().getBooleanExtra("collection", false)){
			pager.setCurrentItem(1);
		}
	}
	
	class MyActPageAdapter extends ContentBaseAdapter{
		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * These fragments only seed the array; instantiateItem replaces each slot with the
		 * fragment the FragmentManager actually supplies, which may be a restored instance rather
		 * than one of these.
		 */
		public  BasePagerFragment pagers[] = new BasePagerFragment[]{
				new ManageJournalsList(),
				new MyCollectionJournalsList(),
		};
		private String tabs[] = {
			"\u6211\u53d1\u8868\u7684\u65e5\u5fd7", 
			"\u6211\u6536\u85cf\u7684\u65e5\u5fd7"
		};
		public String[] getTabs() {
			return tabs;
		}
		public Fragment[] getPagers() {
			return pagers;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// Keeping the live instance here is what lets onActivityResult call reLoad on the
			// fragment that is really on screen.
			pagers[position] = (BasePagerFragment) item;
			return item;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 answered with result code 1 causes a reload, and the cast relies on
		// slot 0 holding a ManageJournalsList.
		if(requestCode == 1){
			if(resultCode == 1){
				((ManageJournalsList) adapter.pagers[0]).reLoad();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
