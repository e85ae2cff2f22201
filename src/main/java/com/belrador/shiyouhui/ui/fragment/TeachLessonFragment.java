/*
 * Shows the teaching screen as two tabs, a preparation list and a teaching list, and ties the
 * title bar's create button to the selected tab. The button is hidden on tab 0 and shown on tab 1,
 * where it opens CreateTechFileUI. A result code of 5 coming back reloads the teaching list held
 * in the adapter's second pager.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.CreateTechFileUI;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.teach.MyTeachLessonList;
import com.belrador.shiyouhui.ui.fragment.detail.teach.PreForTeachLesson;

/**
 * 授课主页面
 *
 */
public class TeachLessonFragment extends ContentBaseFragment{
	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new MyAdapter(getFragmentManager());
	}
	
	@Override
	protected CharSequence getTitle() {
		return "授课";
	}
	@Override
	protected void initBar() {
		super.initBar();
		// Starts hidden because the pager opens on tab 0; the page listener below toggles it as
		// tabs change.
		title_bar.getChildAt(1).setVisibility(View.GONE);
		((TextView)title_bar.getChildAt(1)).setText("创建");
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					title_bar.getChildAt(1).setVisibility(View.GONE);
					break;
				case 1:
					title_bar.getChildAt(1).setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),CreateTechFileUI.class);
				// The result code, not this request code, decides whether onActivityResult
				// reloads.
				startActivityForResult(intent, 1);
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	
	class MyAdapter extends ContentBaseAdapter{
		private String[] tabs={"备课列表","授课列表"};
		/**
		 * The fragments are created once per adapter and are public, so onActivityResult can reach
		 * the teaching list at index 1.
		 */
		public Fragment[] pagers={new PreForTeachLesson(),new MyTeachLessonList()};  
		public MyAdapter(FragmentManager fm) {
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
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 5 reloads pagers[1]; adapter is cast to MyAdapter, the type getAdapter
		// returns.
		if (resultCode==5) {
			((MyTeachLessonList)((MyAdapter)adapter).pagers[1]).reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
