/*
 * Supplies five tab titles and their matching fragments to the shared pager base, where tabs[i]
 * labels pagers[i].
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.evaluate.AllEvaluateGroup;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.MyEvaluateGroup;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.PublicEvaluate;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.ReleaseEvaluate;

/*
 * 评课
 * */
public class CommentAdapter extends ContentBaseAdapter {
	private String[] tabs = { "我的评课", "我去评课", "我的评课组", "所有评课组", "评课活动" };

	/**
	 * A replacement array should keep the same five-entry order, because the titles in tabs do not
	 * change with it.
	 */
	public void setPagers(Fragment[] pagers) {
		this.pagers = pagers;
	}

	public Fragment[] pagers = { new ReleaseEvaluate(), new PublicEvaluate(),
			new MyEvaluateGroup(), new AllEvaluateGroup(), new Fragment() };

	public CommentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public String[] getTabs() {
		return tabs;
	}

	@Override
	public Fragment[] getPagers() {
		return pagers;
	}
}
