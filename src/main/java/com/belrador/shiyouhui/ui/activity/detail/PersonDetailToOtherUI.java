/*
 * Shows another user's profile: avatar, id, name, verified badge, location, introduction, a
 * horizontal strip of label tags, and a five-tab pager. getLayoutId stores the "user_stag" extra,
 * and initBarTint later wires the views and adapters before calling getUserInfo. getUserInfo
 * fetches the profile for that user_stag. On success it refills lable_list in place, which the
 * label adapter was built on, and then fills the header through setUserInfo. Parse or display
 * errors show a data-error toast, and request failures show a network toast.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserDetailPageInfo;
import com.belrador.shiyouhui.bean.UserDetailPageInfo.LableTag11;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.journal.JournalsList;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PersonDetailToOtherUI extends BaseActivity implements View.OnClickListener {

	private ImageView surface;
	private ImageView icon;
	private ImageView authed;
	private TextView desc;
	private TextView sokeId;
	private TextView location;
	private HorizontalListView lables;
	/**
	 * This list is the one given to LableAdapter, so a reload must clear and refill it rather than
	 * replace it.
	 */
	private List<LableTag11> lable_list = new ArrayList<LableTag11>();

	private TextView bar_title;
	private TextView bar_right_button;
	private TextView back;

	private PagerSlidingTab indicator;
	private ViewPager contentPager;

	private LableAdapter lableAdapter;

	/**
	 * Set in getLayoutId; getUserInfo sends it as "basicUser.user_stag", so it is null if the
	 * extra was missing.
	 */
	private String user_stag;

	private UserDetailPageInfo info;

	@Override
	public int getLayoutId() {
		user_stag = getIntent().getStringExtra("user_stag");
		return R.layout.person_detail_to_other;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		surface = (ImageView) findViewById(R.id.surface);
		icon = (ImageView) findViewById(R.id.icon);
		authed = (ImageView) findViewById(R.id.authed);
		desc = (TextView) findViewById(R.id.desc);
		sokeId = (TextView) findViewById(R.id.sokeId);
		location = (TextView) findViewById(R.id.location);
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_right_button = (TextView) findViewById(R.id.bar_right_button);
		back = (TextView) findViewById(R.id.back);

		lables = (HorizontalListView) findViewById(R.id.lables);

		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		contentPager = (ViewPager) findViewById(R.id.contentPager);

		// The pager gets its adapter before indicator.setViewPager, so the tabs can read their
		// titles.
		contentPager.setAdapter(new ContentPagerAdapter(getSupportFragmentManager()));

		indicator.setViewPager(contentPager);

		back.setOnClickListener(this);

		lableAdapter = new LableAdapter(lable_list, this);
		lables.setAdapter(lableAdapter);

		getUserInfo();
	}

	private void getUserInfo() {
		SokeApi.loadData("getUserInFoToNew.html", new RequestParams("basicUser.user_stag", user_stag),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {

							// Parsing, the addAll on lableTag11 and setUserInfo all run inside
							// this try. An unparsable body or a null tag list therefore ends in
							// the "数据错误" toast, and the header is left unfilled.
							info = GsonUtils.fromJson(arg2, UserDetailPageInfo.class);
							lable_list.clear();
							lable_list.addAll(info.lableTag11);

							// The adapter is notified before the header is filled, so the tags
							// still update even if setUserInfo later throws.
							lableAdapter.notifyDataSetChanged();
							setUserInfo();
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据错误");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	private void setUserInfo() {
		// The avatar URL comes from Utils.getHeaderUri using the user's file path, user_stag and
		// picture name.
		ImageLoader.getInstance().displayImage(
				Utils.getHeaderUri(info.basicUserTo.file_path, info.basicUserTo.user_stag, info.basicUserTo.personPic),
				icon, ImageLoaderOptionUtils.journal_options);

		sokeId.setText(info.basicUserTo.user_stag);
		bar_title.setText(info.basicUserTo.display_name);

		// The badge is shown when org_states is 1 or states is "a", "b" or "f". Otherwise it keeps
		// its layout visibility; for example states "c" with org_states 0 leaves it untouched.
		if (info.basicUserTo.org_states == 1 || "b".equals(info.basicUserTo.states)
				|| "a".equals(info.basicUserTo.states) || "f".equals(info.basicUserTo.states)) {
			authed.setVisibility(View.VISIBLE);
		}

		// Only null hides the location row; an empty string leaves it visible with no text.
		if (info.basicUserTo.location_place == null) {
			location.setVisibility(View.GONE);
		} else {
			location.setText(info.basicUserTo.location_place);
		}
		desc.setText(info.basicUserTo.introduction);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.back:
				finish();
				break;
		}
	}

	class LableAdapter extends ListViewBaseAdapter<LableTag11> {

		public LableAdapter(List<LableTag11> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the inflated root is cast straight to TextView, so
			// lable_item's root must be a TextView.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.lable_item, null);
			}
			LableTag11 lable = list.get(position);
			((TextView) convertView).setText(lable.lable);
			((TextView) convertView).setTextColor(Color.WHITE);
			return convertView;
		}
	}

	class ContentPagerAdapter extends ContentBaseAdapter {
		/**
		 * Each tab title ends with a newline. Every tab, whatever its title, is backed by its own
		 * JournalsList instance, created when the adapter is built.
		 */
		private String[] prepareTabs = { "人脉\n", "相册\n", "日志\n", "活动\n", "资源\n" };
		public Fragment[] preparePagers = { new JournalsList(), new JournalsList(), new JournalsList(),
				new JournalsList(), new JournalsList() };

		public ContentPagerAdapter(FragmentManager fm) {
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
