/*
 * Single-page group screen: MyAdapter gives the ContentBaseFragment pager one tab holding
 * FriendMyJoinGroup, and initBar hides the tab strip. The third title-bar child is shown and
 * routed to onClick, which finishes the activity when the tapped view's id is R.id.back.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.FriendMyJoinGroup;

public class FriendMyGroup extends ContentBaseFragment implements OnClickListener{
	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new MyAdapter(getFragmentManager());
	}
	@Override
	protected CharSequence getTitle() {
		return "我的群组";
	}

	@Override
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		indicator.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// This listener is registered only on the title bar's third child, and nothing happens
		// unless that child's id is R.id.back.
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	public class MyAdapter extends ContentBaseAdapter{
		private String[] prepareTabs = new String[]{"我加入的"};
		/**
		 * The page fragment is created in the field initializer, so each new MyAdapter holds its
		 * own FriendMyJoinGroup.
		 */
		public Fragment[] preparePagers = new Fragment[]{new FriendMyJoinGroup()};
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public String[] getTabs() {
			return prepareTabs;
		}

		@Override
		public Fragment[] getPagers() {
			return preparePagers;
		}
	}

}
