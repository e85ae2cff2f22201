/*
 * Tabbed evaluation screen built on CommentAdapter. initBar makes the second title-bar child an
 * action button whose meaning depends on the current tab, makes the third child finish the
 * activity, and adds a page listener that relabels the action button. Screens started from the
 * action button return through onActivityResult. Request 1 with result 1 reloads page 0 of the
 * adapter's pagers array, and request 2 with result 2 reloads page 2.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluateGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActivtyUI;
import com.belrador.shiyouhui.ui.adapter.CommentAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.MyEvaluateGroup;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.ReleaseEvaluate;

public class EvaluateFragment extends ContentBaseFragment {

	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new CommentAdapter(getFragmentManager());
	}
	
	@Override
	protected CharSequence getTitle() {
		return "评课";
	}
	@Override
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only tabs 0 and 2 act: tab 0 starts CreateEvaluate with request 1, and tab 2
				// starts CreateEvaluateGroupUI with request 2. Other tabs ignore the tap, matching
				// their empty labels below.
				switch (pager.getCurrentItem()) {
				case 0:
					createEvaluate();
					break;
				case 2:
					Intent intent = new Intent(getActivity(),CreateEvaluateGroupUI.class);
					startActivityForResult(intent, 2);
					break;
				default:
					break;
				}
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					((TextView)title_bar.getChildAt(1)).setText("发布");
					break;
				case 1:
					((TextView)title_bar.getChildAt(1)).setText("");
					break;
				case 2:
					((TextView)title_bar.getChildAt(1)).setText("创建");
					break;
				case 3:
					((TextView)title_bar.getChildAt(1)).setText("");
					break;
				// The fifth tab opens EvaActivtyUI and moves the pager back to index count minus
				// 2, which is index 3 if there are five pages. The count is read from a newly
				// built CommentAdapter, not the one attached to the pager.
				case 4:
					((BaseActivity)getActivity()).goToOtherActivity(EvaActivtyUI.class);
					pager.setCurrentItem(getAdapter().getCount()-2);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	//创建评课
	protected void createEvaluate() {
		Intent intent = new Intent(getActivity(),CreateEvaluate.class);
		startActivityForResult(intent, 1);
	}
	//刷新UI
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and the result code must match, and the casts require pagers[0] to
		// be a ReleaseEvaluate and pagers[2] a MyEvaluateGroup.
		if(requestCode == 1&&resultCode==1)  
			((ReleaseEvaluate)((CommentAdapter) adapter).pagers[0]).reLoad();
		if(requestCode == 2&&resultCode==2)
			((MyEvaluateGroup)((CommentAdapter) adapter).pagers[2]).reLoad();
		super.onActivityResult(requestCode, resultCode, data);
	}

}
