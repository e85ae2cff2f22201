package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of the tab screens. Subclasses give the tab titles and the pages, matched by
 * index; the titles are what PagerSlidingTab shows.
 */
public abstract class ContentBaseAdapter extends FragmentStatePagerAdapter {

	public ContentBaseAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract String[] getTabs();

	public abstract Fragment[] getPagers();

	@Override
	public Fragment getItem(int position) {
		return getPagers()[position];
	}

	/**
	 * No tabs (a null array) means no pages.
	 */
	@Override
	public int getCount() {
		String[] tabs = getTabs();
		return tabs == null ? 0 : tabs.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getTabs()[position];
	}
}
