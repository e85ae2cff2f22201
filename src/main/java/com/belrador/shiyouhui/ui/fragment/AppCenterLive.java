/*
 * Builds a live-streaming screen on ContentBaseFragment. getAdapter supplies a two-page pager
 * ("live now", "my live"), and initBar adds a floating button that is visible only on the second
 * page and opens the live broadcast screen. A result with code 1 opens the shared-item detail for
 * the returned id.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.LiveImmediatelyActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

public class AppCenterLive extends ContentBaseFragment {

	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new CenterLiveAdapter(getFragmentManager());
	}

	@Override
	protected CharSequence getTitle() {
		return "直播";
	}

	/**
	 * Tab titles and pager fragments are paired by index, so both arrays must stay the same length
	 * and order.
	 */
	public class CenterLiveAdapter extends ContentBaseAdapter {
		public CenterLiveAdapter(FragmentManager fm) {
			super(fm);
		}

		private String[] prepareTabs = new String[] { "正在直播", "我的直播" };
		/**
		 * The two page fragments are created anew with each adapter instance that getAdapter
		 * returns.
		 */
		public BasePagerFragment[] preparePagers = new BasePagerFragment[] {
				new AppCenterLiveOthers(), new AppCenterLiveMine() };

		@Override
		public String[] getTabs() {
			return prepareTabs;
		}

		@Override
		public BasePagerFragment[] getPagers() {
			return preparePagers;
		}

	}

	private RelativeLayout content;
	private ImageView imageView;

	@Override
	protected void initBar() {
		super.initBar();
		// The content field doubles as a once-only guard, so a repeated initBar call does not add
		// a second button or listener.
		if (content == null) {
			indicator
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int arg0) {
							// Page 0 ("live now") hides the button; any other page shows it.
							if (arg0 == 0) {
								imageView.setVisibility(View.GONE);
							} else {
								imageView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {

						}

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
			content = (RelativeLayout) rootView.findViewById(R.id.content);
			imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(R.drawable.app_center_to_live);
			// Added without explicit params, so the RelativeLayout creates its own
			// RelativeLayout.LayoutParams, which makes the cast below valid.
			content.addView(imageView);
			imageView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			layoutParams.width = Utils.dip2px(getActivity(), 64);
			layoutParams.height = Utils.dip2px(getActivity(), 64);
			layoutParams.setMargins(0, 0, 0, Utils.dip2px(getActivity(), 32));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			imageView.setLayoutParams(layoutParams);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(),
								LiveImmediatelyActivity.class);
						startActivity(intent);
					} catch (RuntimeException e) {
						e.printStackTrace();
						ToastUtils.show("请先开启相应的权限");
					}
				}
			});
			// Title-bar child 2 is made visible and acts as a back button that finishes the host
			// activity.
			title_bar.getChildAt(2).setVisibility(View.VISIBLE);
			title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getActivity().finish();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; if the "id" extra is missing, -1 is passed on to the
		// detail screen.
		if (resultCode == 1 && data != null) {
			Intent intent = new Intent(getActivity(), ShareDetailUI.class);
			intent.putExtra("id", data.getIntExtra("id", -1));
			startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
