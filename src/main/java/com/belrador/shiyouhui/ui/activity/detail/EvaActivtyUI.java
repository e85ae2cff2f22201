/*
 * Hosts the evaluation activities as four swipeable tabs on a ViewPager with a PagerSlidingTab
 * indicator, plus a title-bar button for starting a new activity. That button first asks the
 * server for the user's organizations with powers and opens CreateActivityUI only when that list
 * is non-empty. When a result code of 5 comes back, the first two tabs are told to reload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.AllActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyEvaActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyJoinResearchActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyManageActivities;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class EvaActivtyUI extends BaseActivity implements OnClickListener {

	private RelativeLayout title_bar;
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public MyActPageAdapter adapter;
	public boolean after_edu_create=false;
	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("评课活动");
		((TextView) title_bar.getChildAt(1)).setText("发起活动");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		initView();
	}
	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager=(ViewPager) findViewById(R.id.contentPager);
		// The adapter and its fragments are built only once; a repeat call only looks up the views
		// again and rechecks the to_manage extra.
		if (adapter==null) {
			adapter=new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		// to_manage opens on page 1, the 我管理的活动 tab, instead of the first.
		if (getIntent().getBooleanExtra("to_manage", false)) {
			pager.setCurrentItem(1);
		}
	}
	public class MyActPageAdapter extends ContentBaseAdapter {
		/**
		 * The fragment order must match getTabs, and onActivityResult reaches the first two
		 * fragments by index through this array.
		 */
		public BasePagerFragment[] pagers=new BasePagerFragment[]{new AllActivities(),new MyManageActivities(),
				new MyJoinResearchActivities(),new MyEvaActivities()};
		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public String[] getTabs() {
			return new String[]{"所有活动","我管理的活动","我参加的活动","我评课的活动"};
		}

		@Override
		public Fragment[] getPagers() {
			return pagers;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager treat every page as changed, so
			// notifyDataSetChanged rebuilds them rather than keeping the old ones.
			return POSITION_NONE;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			SokeApi.loadData("getMyJoinOrgInfoWithPowerList", null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) 
							{
								OrgListInfo listInfo=GsonUtils.fromJson(responseBody, OrgListInfo.class);
								// A null or empty organization list stops here with a prompt to
								// join or create one.
								if (listInfo.orgInfoToList==null||listInfo.orgInfoToList.size()==0) {
									ToastUtils.show("您还没有加入任何机构，请先加入机构或者创建机构");
									return;
								}
								Intent intent=new Intent(EvaActivtyUI.this,CreateActivityUI.class);
								intent.putExtra("listInfo", listInfo);
								// The parsed list goes to CreateActivityUI as an extra, so
								// OrgListInfo must be Serializable or Parcelable; request code 6
								// is not checked on return.
								startActivityForResult(intent, 6);
							} else {
								ToastUtils.show("数据异常");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("网络错误");
					}
				});
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, not requestCode, so any child that finishes with 5 triggers
		// the reload; other codes do nothing here.
		switch (resultCode) {
		case 5:
			// after_edu_create is public and stays true for the rest of this activity's life.
			after_edu_create=true;
			adapter.pagers[0].reLoad();//所有活动
			adapter.pagers[1].reLoad();//我管理的活动
			break;
		default:
			break;
		}
		// super is called for every result, so FragmentActivity can still route results meant for
		// fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
