/*
 * Supplies a tab pager with four tab titles and four fragment pages in matching order, so the
 * title at index i labels the fragment at index i.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.AllSourceFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyResourcesChoices;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.SchoolSourceFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.UnionSourceFragment;

public class SourcePagerAdapter extends ContentBaseAdapter {

	private String[] prepareTabs={"所有资源","我的资源","联盟资源","校本资源"};
	/**
	 * The fragments are created once with the adapter, and every call returns the same instances.
	 */
	public BasePagerFragment[] preparePagers={new AllSourceFragment(),new MyResourcesChoices(),new UnionSourceFragment(),
			new SchoolSourceFragment(),};
	
	public SourcePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public String[] getTabs() {
		return prepareTabs;
	}

	@Override
	public BasePagerFragment[] getPagers() {
		return preparePagers;
	}
	
	
}
