/*
 * Base for the app's fragments. onCreateView builds the root with initView and only then runs
 * initBar, because initBar searches rootView for an optional title_bar and writes getTitle into
 * its first child. Subclasses override these three hooks.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;

//基本Fragment父类
public class BaseFragment extends Fragment {

	public View rootView;
	public RelativeLayout title_bar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = initView();
		initBar();
		return rootView;
	}

	// 设置标题
	protected void initBar() {
		title_bar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
		if (title_bar != null)
			((TextView) title_bar.getChildAt(0)).setText(getTitle());
	}

	protected CharSequence getTitle() {
		return "备课";
	}

	/**
	 * The default content is an empty TextView, so a subclass that overrides nothing still returns
	 * a view.
	 */
	protected View initView() {
		TextView view = new TextView(getActivity());
		view.setText("");
		return view;
	}

}
