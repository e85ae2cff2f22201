/*
 * Shows the user's activities as fragment pages under a sliding tab strip, in one of three sets
 * picked by the left, middle and right toggles in the title bar. The flag field chooses the set:
 * getTabs and getPagers both switch on it, and fragmentChange updates the toggles, sets flag and
 * makes the pager and tab strip rebuild. The title's right button fetches the user's organisations
 * and opens the create screen that matches flag. Results that come back from such screens set
 * after-create flags or reload pages.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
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
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyCollectionPublicActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyJoinActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyJoinResearchActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyManageActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyManagePublicActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyManageSponnorActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MyPublicJoinActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.MySponedActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.PublicActivities;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponnorActivities;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

//我的活动
public class MyActivitiesUI extends BaseActivity  implements View.OnClickListener{
	@Override
	public int getLayoutId() {
		return R.layout.myactivities;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("");
		((TextView) title_bar.getChildAt(1)).setText("发起活动");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		title_bar.getChildAt(3).setVisibility(View.VISIBLE);
		middle=(CheckedTextView) title_bar.findViewById(R.id.middle);
		// The middle toggle is hidden, so only the left and right toggles can be clicked to change
		// the set.
		middle.setVisibility(View.GONE);
		left = (CheckedTextView) title_bar.findViewById(R.id.left);
		right = (CheckedTextView) title_bar.findViewById(R.id.right);
		left.setText("公开");
		middle.setText("教研");
		right.setText("赞助");
		left.setOnClickListener(this);
		middle.setOnClickListener(this);
		right.setOnClickListener(this);
		// initView runs last, after the toggles are found, because the fragmentChange it may call
		// toggles them.
		initView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only with the public set on its first page is pagers[0] a PublicActivities, which
			// makes the cast hold. Returning true consumes the back press, so the popup closes and
			// the activity stays open.
			if((flag==MY_PUB)&&pager.getCurrentItem()==0){
				//当时发布活动的时候若此时筛选figure还未关闭时 此时点击返回键先关闭筛选figure 而不finish
				PublicActivities page= (PublicActivities) adapter.getPagers()[0];
				if(page.popupWindow.isShowing()){
					page.closePop();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
	public RelativeLayout title_bar;
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public MyActPageAdapter adapter;
	
	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		// Only the first call builds the adapter, so the eagerly created fragments are not made
		// twice.
		if(adapter==null){
			adapter = new MyActPageAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		// A to_manage extra opens the sponsor set on index 1, its managed-activities tab.
		if(getIntent().getBooleanExtra("to_manage", false)){
			fragmentChange(MY_SPO);
			pager.setCurrentItem(1);
		}
	}
	private CheckedTextView left, middle, right;

	private OrgListInfo listInfo;

	/**
	 * Every instance builds all eleven fragments up front, and flag only decides which array is
	 * handed out, so switching back to a set reuses the same fragment objects. For each flag,
	 * getTabs and getPagers must return arrays of equal length: 4, 3 and 4.
	 */
	public class MyActPageAdapter extends ContentBaseAdapter {
		public BasePagerFragment[] pagers1 = 
			{new PublicActivities(), new MyManagePublicActivities(), new MyPublicJoinActivities(), new MyCollectionPublicActivities()};
		public BasePagerFragment[] pagers2 = 
			{new AllActivities(), new MyManageActivities(), new MyJoinResearchActivities()};
		public BasePagerFragment[] pagers3 = 
			{new SponnorActivities(), new MyManageSponnorActivities(), new MyJoinActivities(), new MySponedActivities()};

		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returning POSITION_NONE lets the notifyDataSetChanged call in fragmentChange replace the
		 * pages already shown with those of the new set.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;//每次都重新加载
		}
		@Override
		public String[] getTabs() {
			String[] tabs = null;
			switch (flag) {
			case MY_PUB:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动", "我收藏的活动" };
				break;
			case MY_EDU:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动" };
				break;
			case MY_SPO:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动", "我赞助的活动" };
				break;
			}
			return tabs;
		}

		@Override
		public Fragment[] getPagers() {
			BasePagerFragment[] pagers = null;
			switch (flag) {
			case MY_PUB:
				pagers = pagers1;
				break;
			case MY_EDU:
				pagers = pagers2;
				break;
			case MY_SPO:
				pagers = pagers3;
				break;
			}
			return pagers;
		}

	}
	
	
	/**
	 * Values of flag, each matched by a case in getTabs, getPagers, fragmentChange and the create
	 * button.
	 */
	private final static int MY_PUB = 0;
	private final static int MY_EDU = 1;
	private final static int MY_SPO = 2;
	private int flag = MY_PUB;//标识当前fragment
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left :
			// Clicking the toggle that is already selected does nothing, which avoids a needless
			// rebuild of the pages.
			if (flag != MY_PUB) {
				fragmentChange(MY_PUB);
			}
			break;
		case R.id.right:
			if (flag != MY_SPO) {
				fragmentChange(MY_SPO);
			}
			break;
		case R.id.middle:
			if (flag != MY_EDU) {
				fragmentChange(MY_EDU);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Fetches the organisations the user has joined, keeps the parsed reply in listInfo
			// and passes it to the create screen.
			SokeApi.loadData("getMyJoinOrgInfoWithPowerList", null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							listInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
							//已加入机构时进入对应的创建页面
							if(listInfo.orgInfoToList!=null&&listInfo.orgInfoToList.size()!=0){
								Intent intent;
								// Request codes differ per set: 1 for public, 6 for MY_EDU and 2
								// for sponsor. onActivityResult here switches on resultCode
								// instead.
								switch (flag) {
								case MY_PUB:
									intent = new Intent(MyActivitiesUI.this,CreatePublicActivityUI.class);
									intent.putExtra("listInfo", listInfo);
									startActivityForResult(intent, 1);
									break;
								case MY_EDU:
									intent=new Intent(MyActivitiesUI.this,CreateActivityUI.class);
									intent.putExtra("listInfo", listInfo);
									startActivityForResult(intent, 6);
									break;
								case MY_SPO:
									intent = new Intent(MyActivitiesUI.this,CreateActivityBySponorUI.class);
									intent.putExtra("listInfo", listInfo);
									startActivityForResult(intent, 2);
									break;
								}
							}else{
								ToastUtils.show("您还没有加入任何机构，请先加入机构或者创建机构");
							}
						}else{
							ToastUtils.show("数据异常");
						}
					} catch (Exception e) {
						// A parse error, or a null listInfo, ends here and shows the same toast as
						// a non-OK reply.
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
					
						
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
			});
			break;
		}
	}

	/**
	 * Toggling the current view and then the target keeps exactly one toggle checked, as long as
	 * the view for the starting flag begins checked. Example: with flag MY_PUB and right clicked,
	 * left toggles off, right toggles on and flag becomes MY_SPO, so after the notify calls the
	 * pager shows pagers3 under four tabs.
	 */
	private void fragmentChange(int flag_to) {
		switch (flag) {
		case MY_PUB:
			left.toggle();
			break;
		case MY_EDU:
			middle.toggle();
			break;
		case MY_SPO:
			right.toggle();
			break;
		}
		switch (flag_to) {
		case MY_PUB:
			left.toggle();
			break;
		case MY_EDU:
			middle.toggle();
			break;
		case MY_SPO:
			right.toggle();
			break;
		}
		flag = flag_to;
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}
	
	public boolean after_pub_create=false;
	public boolean after_spo_create=false;
	public boolean after_edu_create=false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 3 and 4 only set their flags. Code 5 also reloads the first two MY_EDU pages at
		// once, and MyClassManage sets 5 after it adds or deletes a class.
		switch (resultCode) {
		case 3:
			after_spo_create=true;
			break;
		case 4:
			after_pub_create=true;
			break;
		case 5:
			after_edu_create=true;
			adapter.pagers2[0].reLoad();
			adapter.pagers2[1].reLoad();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
