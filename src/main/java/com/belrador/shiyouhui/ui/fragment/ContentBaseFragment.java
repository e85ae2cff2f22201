/*
 * Base for tabbed screens. initView inflates a layout holding a PagerSlidingTab and a ViewPager,
 * binds both to the adapter from getAdapter, and reuses the same root on later calls. Subclasses
 * supply pages through getAdapter and may change the layout through getLayoutId.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

//所有这个基本类的TAB基页的父类
public class ContentBaseFragment extends BaseFragment {

	public PagerSlidingTab indicator;
	public FragmentStatePagerAdapter adapter;
	public ViewPager pager;

	@Override
	protected View initView() {
		// The root and adapter are built only once. On later calls the cached root is detached
		// from its old parent, because Android throws if a view that already has a parent is added
		// again.
		if (rootView == null) {
			rootView = View.inflate(getActivity(), getLayoutId(), null);
			indicator = (PagerSlidingTab) rootView.findViewById(R.id.indicator);
			pager = (ViewPager) rootView.findViewById(R.id.contentPager);
			if (adapter == null) {
				adapter = getAdapter();
				pager.setAdapter(adapter);
				indicator.setViewPager(pager);
				pager.setOffscreenPageLimit(0);
			}
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);
		return rootView;
	}


	protected int getLayoutId() {
		return R.layout.content_viewpager;
	}

	/**
	 * Subclasses override this, because the null default would be handed straight to the pager.
	 */
	protected FragmentStatePagerAdapter getAdapter() {
		return null;
	}

}
