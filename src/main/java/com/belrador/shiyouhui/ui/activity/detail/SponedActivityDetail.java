/*
 * Shows the detail of one sponsored activity, read from the "info" intent extra, as tab pages
 * under a title bar. getLayoutId stores that object and copies its two ids before returning the
 * layout, and the title bar and the adapter both read it afterwards. An extra "参加" action appears
 * only for one approval state and attend state. That action opens CreateListenFromActivityUI with
 * both ids and the limit type. The page adapter picks two or three tabs from applyState.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CreateListenFromActivityUI;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityLiveList;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponActivitiyOrgList;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponActivityBaseInfoFragment;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class SponedActivityDetail extends BaseActivity implements View.OnClickListener{
	public SponorActivityList.ActivitySponsorshipTOs info;
	public MyActPageAdapter adapter;
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public int id,spon_id;
	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		// info must be set before the other methods run. If the extra is absent, reading
		// activityId on the next line throws NullPointerException.
		info = (SponorActivityList.ActivitySponsorshipTOs) getIntent().getSerializableExtra("info");
		id = info.activityId;
		spon_id = info.id;
		return R.layout.myactivities;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// The title bar's children are addressed by position: 0 holds the title text, 1 an
		// optional action text, and 2 is made visible and clickable here.
		title_bar = (RelativeLayout) this.findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("活动详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Both conditions must hold, for example applyState "AUTHORIZEBYMANAGER" with attend_state
		// 11. Otherwise child 1 keeps its layout visibility and gets no click listener. Putting
		// the constant first means a null applyState simply fails the test.
		if("AUTHORIZEBYMANAGER".equals(info.applyState)&&info.attend_state==11){
			((TextView)title_bar.getChildAt(1)).setText("参加");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		initView();
	}
	private void initView(){
		indicator = (PagerSlidingTab) this.findViewById(R.id.indicator);
		pager = (ViewPager) this.findViewById(R.id.contentPager);
		// The null check means a second call reuses the existing adapter instead of attaching a
		// new one to the pager and indicator.
		if(adapter==null){
			adapter = new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		// The sponsorship record's own id goes out under "activity_id", and the activity's id
		// under "activityId".
		case R.id.bar_right_button:
			Intent intent = new Intent(this,CreateListenFromActivityUI.class);
			intent.putExtra("activity_id",spon_id);
			intent.putExtra("activityId",id);
			intent.putExtra("limitType",info.limitType);
			startActivity(intent);
			break;
		}
	}
	class MyActPageAdapter extends ContentBaseAdapter{
		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public String[] getTabs() {
			String[] tabsWithOrgs={"活动基本信息","参与机构","直播列表"};
			String[] tabsWithoutOrgs={"活动基本信息","直播列表"};
			// "AUTHORIZEWITHORGS" gives three tabs including the organisation list. Any other
			// value, null included, gives two.
			return "AUTHORIZEWITHORGS".equals(info.applyState)?tabsWithOrgs:tabsWithoutOrgs;
		}
		@Override
		public Fragment[] getPagers() {
			// Both arrays are built on each call and only one is returned, so fresh fragments are
			// created every time.
			BasePagerFragment[] pagers1 = new BasePagerFragment[3];
			pagers1[0] = new SponActivityBaseInfoFragment();
			pagers1[1] = new SponActivitiyOrgList();
			pagers1[2] = new ActivityLiveList();
			
			BasePagerFragment[] pagers2 = new BasePagerFragment[2];
			pagers2[0] = new SponActivityBaseInfoFragment();
			pagers2[1] = new ActivityLiveList();
			return "AUTHORIZEWITHORGS".equals(info.applyState)?pagers1:pagers2;
		}
	}
}
