/*
 * Supplies a tab pager with two titles and two fragment pages in the same order, each fragment
 * created once with the adapter.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.talking.AllTalkingFragment;
import com.belrador.shiyouhui.ui.fragment.detail.talking.MyTalkingFragment;

public class TalkingAdapter extends ContentBaseAdapter {

	private String [] prepareTabs={"我的说课","所有说课"};
	/**
	 * Kept in the same order as prepareTabs.
	 */
	private Fragment[] preparePagers={new MyTalkingFragment(),new AllTalkingFragment()};
	
	
	public TalkingAdapter(FragmentManager fm) {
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
