/*
 * Hosts four recommendation tabs in a ViewPager with a sliding tab strip above it. initBarTint
 * sets up the title bar and then calls initView, which builds the fragment adapter once and binds
 * the strip to the pager. MyAdapter supplies tab titles and fragments as two arrays read by
 * ContentBaseAdapter. Clicking the back control closes the screen.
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
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyRecommendList;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyReferee;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.SecondRecommendList;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.ToRecommend;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class RecommendUI extends BaseActivity implements View.OnClickListener{
	private PagerSlidingTab indicator;
	private ViewPager pager;
	private MyAdapter adapter;
	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("推荐");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}
	
	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		
		// The null check keeps a repeated initView call from attaching a second adapter and a
		// second set of fragments.
		if(adapter == null){
			adapter = getAdapter();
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
	
	private MyAdapter getAdapter(){
		return new MyAdapter(getSupportFragmentManager());
	}
	
	class MyAdapter extends ContentBaseAdapter{

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public String[] getTabs() {
			// Titles line up by index with getPagers, so tab i is shown over fragment i;
			// reordering one array needs the same change in the other.
			String[] tabs = {"推荐好友","我的推荐人","直接推荐人","间接推荐人"};
			return tabs;
		}

		@Override
		public Fragment[] getPagers() {
			// Each call builds new fragment instances.
			Fragment[] pagers = {new ToRecommend(),new MyReferee(),new MyRecommendList(),new SecondRecommendList()};
			return pagers;
		}
		
	}

}
