/*
 * Hosts an activity's detail screen as four swipeable tabs: details, groups, entries and ranking.
 * Tab views are set up from initBarTint, which also sets the title and wires back-id clicks to
 * finish. MyActPageAdapter pairs each tab label with the fragment at the same index. Fragments
 * reach shared state through the public getters and setters. The Back key is offered first to
 * attendActivityFragment, when one has been set, before normal handling.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityDetailFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.AttendActivityFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.EvaActGroups;
import com.belrador.shiyouhui.ui.fragment.detail.activity.EvaActPlayers;
import com.belrador.shiyouhui.ui.fragment.detail.activity.RankFragment;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class ActivityDetailUI extends BaseActivity implements View.OnClickListener {

    /**
     * Only set through setActInfo and has no default, so fragments reading it get null until
     * something sets it.
     */
    private EvaActivityListInfo.Activities actInfo;
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public MyActPageAdapter adapter;
    private RelativeLayout title_bar;
    private ActivityDetailFragment activityDetailFragment;
    /**
     * Only set through setAttendActivityFragment. While it is null, the Back key goes straight to
     * default handling.
     */
    private AttendActivityFragment attendActivityFragment;

    public EvaActivityListInfo.Activities getActInfo() {
        return actInfo;
    }

    public void setActInfo(EvaActivityListInfo.Activities actInfo) {
        this.actInfo = actInfo;
    }


    public ActivityDetailFragment getActivityDetailFragment() {
        return activityDetailFragment;
    }

    public AttendActivityFragment getAttendActivityFragment(){return attendActivityFragment;}
    public void setAttendActivityFragment(AttendActivityFragment attendActivityFragment){this.attendActivityFragment=attendActivityFragment;}

    public void setActivityDetailFragment(ActivityDetailFragment activityDetailFragment) {
        this.activityDetailFragment = activityDetailFragment;
    }

    @Override
	public int getLayoutId() {
		return R.layout.myactivities;
	}

    @Override
    protected void initBarTint() {
        super.initBarTint();
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("活动详情");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        // The pager is built here, after super.initBarTint and once the title bar is set up.
        initView();
    }

	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		// The null check stops a second call from replacing the adapter and rebinding the
		// indicator.
		if (adapter == null) {
			adapter = new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			// 1. 设置要保留的页面的范围, 前提条件: 设置缓存的个数>1
			// 2. 如果设置为0, 缓存1个
			pager.setOffscreenPageLimit(0);
		}
	}

	public class MyActPageAdapter extends ContentBaseAdapter {
		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Labels are matched to pagers by index, so both arrays must stay the same length and
		 * order.
		 */
		private String[] tabs = { "活动详情", "评课组", "参赛作品", "排行榜", };


		@Override
		public String[] getTabs() {
			return tabs;
		}




	    /**
	     * The four fragment instances are created when the adapter is constructed, one per tab, in
	     * tab order.
	     */
	    public Fragment[] pagers = {new ActivityDetailFragment(),
                new EvaActGroups(),
                new EvaActPlayers(),
	            new RankFragment()};
		@Override
		public Fragment[] getPagers() {
			return pagers;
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to attendActivityFragment.onKeyDown. If that returns true the key is
        // consumed and the activity stays open. Otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(null!=attendActivityFragment) {
                if (attendActivityFragment.onKeyDown()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data){
        super.onActivityResult( requestCode, resultCode, data);
    }
}
