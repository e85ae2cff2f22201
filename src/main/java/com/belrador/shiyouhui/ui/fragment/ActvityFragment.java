/*
 * Hosts a tabbed pager of activity lists in three modes: public, teaching research and sponsored.
 * The user picks a mode with three checked buttons in the inherited title bar. The flag field
 * holds the current mode. MyActPageAdapter builds the tab titles and page fragments from flag, and
 * fragmentChange switches the checked buttons, updates flag and makes the adapter and indicator
 * rebuild. A create request fetches the user's joined organisations, then opens the creation
 * screen for the current mode. The research and sponsored modes first check membership or the
 * user's state.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.CreateActivityBySponorUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.CreatePublicActivityUI;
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
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class ActvityFragment extends ContentBaseFragment implements
		View.OnClickListener {
	private CheckedTextView left;
	private CheckedTextView middle;
	private CheckedTextView right;
	private OrgListInfo listInfo;
	public MyActPageAdapter adapter;
	/**
	 * Current mode: 0 is public, 1 is research, 2 is sponsored. getTabs, getPagers and the create
	 * request all read it, and the click handler changes it only through fragmentChange.
	 */
	public int flag = 0;

	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		// The adapter is kept in a field so fragmentChange can notify it after a mode switch.
		adapter = new MyActPageAdapter(getFragmentManager());
		return adapter;
	}

	@Override
	protected CharSequence getTitle() {
		return "";
	}

	@Override
	protected void initBar() {
		super.initBar();
		((TextView) title_bar.getChildAt(1)).setText("发起活动");
		title_bar.getChildAt(1).setOnClickListener(this);
		title_bar.getChildAt(3).setVisibility(View.VISIBLE);
		middle = (CheckedTextView) title_bar.findViewById(R.id.middle);
		middle.setVisibility(View.VISIBLE);
		left = (CheckedTextView) title_bar.findViewById(R.id.left);
		right = (CheckedTextView) title_bar.findViewById(R.id.right);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					title_bar.getChildAt(1).setVisibility(View.VISIBLE);
				} else {
					title_bar.getChildAt(1).setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		left.setText("公开");
		middle.setText("教研");
		right.setText("赞助");
		left.setOnClickListener(this);
		middle.setOnClickListener(this);
		right.setOnClickListener(this);
	}

	public class MyActPageAdapter extends ContentBaseAdapter {

		public MyActPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and recreate every page on
			// notifyDataSetChanged, so the fragments for the new mode replace the old ones.
			return POSITION_NONE;
		}

		@Override
		public String[] getTabs() {
			String[] tabs = null;
			// Modes 0 and 2 have four tabs and mode 1 has three. Each title matches the pager at
			// the same index in getPagers. A flag outside 0 to 2 returns null.
			switch (flag) {
			case 0:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动", "我收藏的活动" };
				break;
			case 1:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动" };
				break;
			case 2:
				tabs = new String[] { "所有活动", "我管理的活动", "我参加的活动", "我赞助的活动" };
				break;
			default:
				break;
			}
			return tabs;
		}

		@Override
		public Fragment[] getPagers() {
			BasePagerFragment[] pagers = null;
			// Each call builds new fragment instances rather than reusing earlier ones.
			switch (flag) {
			case 0:
				pagers = new BasePagerFragment[] { new PublicActivities(),
						new MyManagePublicActivities(),
						new MyPublicJoinActivities(),
						new MyCollectionPublicActivities() };
				break;
			case 1:
				pagers = new BasePagerFragment[] { new AllActivities(),
						new MyManageActivities(),
						new MyJoinResearchActivities() };
				break;
			case 2:
				pagers = new BasePagerFragment[] { new SponnorActivities(),
						new MyManageSponnorActivities(),
						new MyJoinActivities(), new MySponedActivities() };
				break;
			default:
				break;
			}
			return pagers;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			// Tapping the button of the mode already shown does nothing. This also keeps that
			// button from being toggled off with nothing checked.
			if (flag != 0) {
				fragmentChange(0);
			}
			break;
		case R.id.right:
			if (flag != 2) {
				fragmentChange(2);
			}
			break;
		case R.id.middle:
			if (flag != 1) {
				fragmentChange(1);
			}
			break;
		case R.id.bar_right_button:
			SokeApi.loadData("getMyJoinOrgInfoList.html", null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							try {
								if (Utils.isOK(arg2)) {
									// The parsed organisation list is kept in the field and passed
									// whole as the "listInfo" extra to the creation screen.
									listInfo = GsonUtils.fromJson(arg2,
											OrgListInfo.class);
									UserInfo.BasicUserTo basicUserTo = GlobleContext.getInstance()
											.getInfo().basicUserTo;
									Intent intent;
									switch (flag) {
									// Public activities open CreatePublicActivityUI with request
									// code 1 and no membership check.
									case 0:
										intent = new Intent(getActivity(),
												CreatePublicActivityUI.class);
										intent.putExtra("listInfo", listInfo);
										startActivityForResult(intent, 1);
										break;
									case 1:
										// Research creation needs a non-null orgInfoList plus
										// either at least one organisation, a states value of "b",
										// "a" or "f", or org_states equal to 1. For example, an
										// empty list with states "a" passes, but a null list never
										// does.
										if (listInfo.orgInfoList != null
												&& (listInfo.orgInfoList
														.size() != 0
														|| "b".equals(basicUserTo.states)
														|| "a".equals(basicUserTo.states)
														|| "f".equals(basicUserTo.states)
														|| basicUserTo.org_states==1)) {
											intent = new Intent(getActivity(),
													CreateActivityUI.class);
											intent.putExtra("listInfo",
													listInfo);
											startActivityForResult(intent, 1);
										} else {
											ToastUtils.show("您还没有加入任何机构，请先加入机构或者创建机构");
										}
										break;
									case 2:
										if (listInfo.orgInfoList != null
												&& (listInfo.orgInfoList
														.size() != 0
														|| "b".equals(basicUserTo.states)
														|| "a".equals(basicUserTo.states)
														|| "f".equals(basicUserTo.states)
														|| basicUserTo.org_states==1)) {
											intent = new Intent(
													getActivity(),
													CreateActivityBySponorUI.class);
											intent.putExtra("listInfo",
													listInfo);
											// Sponsored creation applies the same check as
											// research but uses request code 2.
											startActivityForResult(intent, 2);
										} else {
											ToastUtils.show("您还没有加入任何机构，请先加入机构或者创建机构");
										}
										break;
									default:
										break;
									}
								} else {
									ToastUtils.show("数据异常");
								}
							} catch (Exception e) {
								// Parse errors, and a missing global user when basicUserTo is
								// read, end here with the same "数据异常" toast as a rejected body.
								e.printStackTrace();
								ToastUtils.show("数据异常");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络错误");
						}
					});
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles off the current mode's button and then toggles on the target's. For example, going
	 * from 0 to 2 unchecks left and checks right, which keeps exactly one button checked. flag is
	 * set before notifying, so the rebuild reads the new mode.
	 */
	private void fragmentChange(int flag_to) {
		switch (flag) {
		case 0:
			left.toggle();
			break;
		case 1:
			middle.toggle();
			break;
		case 2:
			right.toggle();
			break;
		default:
			break;
		}
		switch (flag_to) {
		case 0:
			left.toggle();
			break;
		case 1:
			middle.toggle();
			break;
		case 2:
			right.toggle();
			break;
		default:
			break;
		}
		flag = flag_to;
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}
}
