/*
 * Shows a paged, searchable list of public activities from the server, with a popup grid of
 * activity types used as a filter. The overridden hooks getUrl, getParams and showListView supply
 * the request and consume the parsed result for BasePagerFragment. Focusing the search field
 * slides the host screen up by pop_y_off and fades its title bar, then shows the type popup 500 ms
 * later. closePop hides the popup, copies the chosen type's key into search_type, clears the list
 * and reloads. The host activity must be AppCenterUI, whose fragment 3 is an ActvityFragment, or
 * MyActivitiesUI, for the slide animations to run.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.bean.PublicActInfoList.OpenActivities;
import com.belrador.shiyouhui.bean.PublicActivityTypes;
import com.belrador.shiyouhui.bean.PublicActivityTypes.Type;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.ActvityFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;

public class PublicActivities extends BasePagerFragment implements OnClickListener {

	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
	private TextView city;
	private EditText search_string;
	private TextView to_do;

	private Spinner type;

	private List<Type> types = new ArrayList<Type>();

	private TypeAdapter typeAdapter;

	private MyAdapter adapter;

	private PublicActInfoList info;

	/**
	 * Relative request path returned by getUrl for every page load.
	 */
	private String path = "activity/openActivity/getOpenActivityList.html";

	private boolean isError = false;

	/**
	 * Key of the type confirmed in closePop, sent as the "type" request parameter; selecting a
	 * type in the grid alone does not change it.
	 */
	private String search_type = "";

	public PopupWindow popupWindow;
	/**
	 * Slide distance in pixels: host title bar height plus indicator height, for example 48 + 40 =
	 * 88, so the screen moves up 88 px on focus and back on dismiss.
	 */
	private int pop_y_off = 0;

	/**
	 * Shows the popup 8 dp below the search field; the message is posted with a 500 ms delay so it
	 * appears after the 500 ms slide finishes, and its content is ignored.
	 */
	private Handler popHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			popupWindow.showAsDropDown(search_string, 0,
					Utils.dip2px(getActivity(), 8));
			super.handleMessage(msg);
		};
	};

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Guarded so the popup and its type list are built only once per fragment instance.
		if (popupWindow == null) {
			View pop_view = View
					.inflate(getActivity(), R.layout.search_friendinfo_list,
							null);
			GridView typeGrid = (GridView) pop_view.findViewById(R.id.infos);

			// The local "全部活动" entry sits at index 0, so the adapter's default select of 0 points
			// at it before server types arrive, and appended server types start at index 1.
			Type all = new PublicActivityTypes().new Type();
			all.name = "全部活动";
			all.key = "";
			types.add(all);
			typeAdapter = new TypeAdapter(types, getActivity());
			typeGrid.setAdapter(typeAdapter);
			typeGrid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only records and highlights the choice; the filter is applied later in
					// closePop.
					if (typeAdapter.select != position) {
						typeAdapter.select = position;
						typeAdapter.notifyDataSetChanged();
					}
				}
			});
			// Called after the adapter is attached because the response callback calls
			// notifyDataSetChanged on typeAdapter.
			getTypes();
			popupWindow = new PopupWindow(pop_view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			popupWindow.setFocusable(false);
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);
			popupWindow.setTouchable(true);
			// Reverses the focus animation: the host content moves from -pop_y_off back to 0 and
			// the title bar fades from 0 to 1, both over 500 ms.
			popupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (getActivity() instanceof AppCenterUI) {
						// Casts whatever AppCenterUI holds at index 3; any other fragment type
						// there makes this cast throw.
						ActvityFragment actvityFragment = (ActvityFragment) ((AppCenterUI) getActivity())
								.getFragment(3);
						ObjectAnimator.ofFloat(actvityFragment.rootView,
								"translationY", -pop_y_off, 0)
								.setDuration(500).start();
						ObjectAnimator.ofFloat(actvityFragment.title_bar,
								"alpha", 0, 1).setDuration(500).start();
					} else if (getActivity() instanceof MyActivitiesUI) {
						MyActivitiesUI activitiesUI = (MyActivitiesUI) getActivity();
						ObjectAnimator.ofFloat(activitiesUI.main,
								"translationY", -pop_y_off, 0).setDuration(500)
								.start();
						ObjectAnimator.ofFloat(activitiesUI.title_bar, "alpha",
								0, 1).setDuration(500).start();
					}
				}
			});
			// Lets a touch outside the popup dismiss it, which runs the slide-back in onDismiss.
			popupWindow.setOutsideTouchable(true);
			// 设置弹出窗体需要软键盘，
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			// 再设置模式，和Activity的一样，覆盖，调整大小。
			popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Measured only while still 0; if the host views have not been measured yet, both heights
		// read 0 and the value is computed again on the next onViewCreated.
		if (pop_y_off == 0) {
			if (getActivity() instanceof AppCenterUI) {
				ActvityFragment actvityFragment = (ActvityFragment) ((AppCenterUI) getActivity())
						.getFragment(3);
				pop_y_off = actvityFragment.title_bar.getMeasuredHeight()
						+ actvityFragment.indicator.getMeasuredHeight();
			} else if (getActivity() instanceof MyActivitiesUI) {
				MyActivitiesUI activitiesUI = (MyActivitiesUI) getActivity();
				pop_y_off = activitiesUI.title_bar.getMeasuredHeight()
						+ activitiesUI.indicator.getMeasuredHeight();
			}
		}
	}

	private void getTypes() {

		// Expects a JSON array of Type; a failed request or parse error is swallowed and leaves
		// only the local "全部活动" entry.
		SokeApi.loadData("activity/openActivity/getOpenActivityTypes", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							Gson gson = new Gson();
							Type[] list = gson.fromJson(new String(
									responseBody), Type[].class);
							// Appended after the local entry, so server types keep their response
							// order from index 1.
							types.addAll(Arrays.asList(list));
							typeAdapter.notifyDataSetChanged();
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	@Override
	protected void addOtherSearchCondition() {
		// Hides the base class sort control and, below, inserts the search bar as the first child
		// of rootView, which must be a LinearLayout.
		sort.setVisibility(View.GONE);
		View search = View.inflate(getActivity(), R.layout.public_act_search,
				null);
		type = (Spinner) search.findViewById(R.id.type);
		search_string = (EditText) search.findViewById(R.id.search_string);
		city = (TextView) search.findViewById(R.id.city);
		View line_blow = search.findViewById(R.id.line_blow);

		// Confirm control shown only while the popup is open; tapping it applies the chosen type
		// through closePop.
		to_do = (TextView) search.findViewById(R.id.to_do);
		to_do.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closePop();
			}
		});
		search_string.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The isShowing check stops a repeated focus gain from restarting the animations
				// or queuing a second popup show.
				if (hasFocus && !popupWindow.isShowing()) {
					to_do.setVisibility(View.VISIBLE);
					if (getActivity() instanceof AppCenterUI) {
						ActvityFragment actvityFragment = (ActvityFragment) ((AppCenterUI) getActivity())
								.getFragment(3);
						ObjectAnimator.ofFloat(actvityFragment.title_bar,
								"alpha", 1, 0).setDuration(500).start();
						ObjectAnimator.ofFloat(actvityFragment.rootView,
								"translationY", 0, -pop_y_off).setDuration(500)
								.start();
					} else if (getActivity() instanceof MyActivitiesUI) {
						MyActivitiesUI activitiesUI = (MyActivitiesUI) getActivity();
						ObjectAnimator.ofFloat(activitiesUI.title_bar,
								"alpha", 1, 0).setDuration(500).start();
						ObjectAnimator.ofFloat(activitiesUI.main,
								"translationY", 0, -pop_y_off).setDuration(500)
								.start();
					}
					// Switches the text from centred to left-aligned while editing; closePop
					// restores CENTER.
					search_string.setGravity(Gravity.CENTER_VERTICAL);
					popHandler.sendEmptyMessageDelayed(1, 500);
				}
			}
		});
		((LinearLayout) rootView).addView(search, 0);
	}

	
	/**
	 * Dismisses first so onDismiss slides the screen back, then reads the highlighted type, for
	 * example select 2 gives types.get(2).key, and clears the list before reLoad so the new
	 * results replace the old ones.
	 */
	public void closePop() {
		to_do.setVisibility(View.GONE);
		popupWindow.dismiss();
		search_string.setGravity(Gravity.CENTER);
		search_string.clearFocus();
		// If the type request failed, only index 0 exists and select can only be 0.
		search_type = types.get(typeAdapter.select).key;
		list.clear();
		reLoad();
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	private int getStatusBarHeight() {

		int sbar = 0;

		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			int x = Integer.parseInt(c.getField("status_bar_height")
					.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {

			e1.printStackTrace();
		}
		return sbar;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The typed search text, the confirmed type key and the base class page counter make up
		// each request.
		params.put("page.defaultString", search_string.getText());
		params.put("type", search_type);
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		// Stops the pull-to-refresh indicator before parsing so it also stops when the data is
		// bad.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, PublicActInfoList.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// A fresh load replaces the list; a load-more response appends to it.
		if (!isLoadMore) {
			list.clear();
		}
		if (info != null && info.page != null) {
			// A count of 0 hides the list and shows the empty view with a "no activities" message.
			if (info.page.nums == 0) {
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				((TextView) noDataView.findViewById(R.id.nodata_info))
						.setText("当前没有任何活动");
			} else {
				noDataView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				setTotal_nums(info.page.nums);
				list.addAll(info.openActivities);
				// The adapter wraps the same list instance, so later loads only need a notify.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new MyAdapter(list, getActivity());
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						}
					});
				}
				// Cleared after appending so the next response counts as a fresh load unless the
				// base class sets the flag again.
				if (isLoadMore) {
					isLoadMore = false;
				}
			}
		} else {
			ToastUtils.show("数据异常");
		}
	}

	protected void showControls(String[] controls, int position) {
		// Shows an "操作" dialog listing the given labels as items.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Picks each type's icon by matching its name against typenames and using the same index in
	 * type_icons, so "旅游与户外" at index 3 gives pub_type_icon4; the two arrays must stay the same
	 * length and order.
	 */
	class TypeAdapter extends ListViewBaseAdapter<Type> {
		private String[] typenames = { "全部活动", "会议与展览", "竞技与比赛", "旅游与户外", "亲子与幼教",
				"职业与培训" };
		/**
		 * Grid position shown highlighted; written by the grid click listener and read by
		 * closePop.
		 */
		public int select = 0;
		private int[] type_icons = { R.drawable.pub_type_icon1,
				R.drawable.pub_type_icon2, R.drawable.pub_type_icon3,
				R.drawable.pub_type_icon4, R.drawable.pub_type_icon5,
				R.drawable.pub_type_icon6 };

		public TypeAdapter(List<Type> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.public_search_type_item, null);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Type type = list.get(position);
			holder.type.setText(type.name);
			for (int i = 0; i < typenames.length; i++) {
				if (type.name.equals(typenames[i])) {
					holder.icon.setImageResource(type_icons[i]);
					break;
				}
			}
			if (position == select) {
				// The selected cell gets a grey background, every other cell a transparent one, so
				// recycled cells never keep a stale highlight.
				convertView.setBackgroundColor(Color.parseColor("#666666"));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}

		class Holder {
			ImageView icon;
			TextView type;
		}
	}

	/**
	 * Renders one row per OpenActivities item; tapping a row opens URLPreviewUI on that activity's
	 * detail page.
	 */
	public class MyAdapter extends ListViewBaseAdapter<OpenActivities> {
		public MyAdapter(List<OpenActivities> list, Context context) {
			super(list, context);
		}

		class Holder {
			TextView title;
			TextView name;
			ImageView head;
			TextView time;
			TextView location;
			TextView price;
			ImageView surface;
		}

		/**
		 * Reassigned on each getView call from either a new Holder or the row's tag.
		 */
		Holder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.public_act_other_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				// The price view is hidden when a row is first inflated; reused rows come from
				// this path, so it stays hidden.
				convertView.findViewById(R.id.price).setVisibility(View.GONE);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.head = (ImageView) convertView.findViewById(R.id.head);
				holder.surface = (ImageView) convertView
						.findViewById(R.id.surface);
				holder.location = (TextView) convertView
						.findViewById(R.id.location);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final OpenActivities infoList = list.get(position);
			// The cover uses the item's own picture, falling back to its activity type's image URL
			// when picAddress is null.
			if (infoList.picAddress == null) {
				ImageLoader.getInstance().displayImage(
						ApiHttpClient.getAbsoluteApiUrl(infoList.activityType.url),
						holder.surface,
						ImageLoaderOptionUtils.journal_options);
			} else {
				ImageLoader.getInstance().displayImage(
						ApiHttpClient.getAbsoluteApiUrl(infoList.picAddress),
						holder.surface,
						ImageLoaderOptionUtils.journal_options);
			}
			ImageLoader.getInstance().displayImage(
					ApiHttpClient.getAbsoluteApiUrl(infoList.userPic),
					holder.head,
					ImageLoaderOptionUtils.journal_options);
			// Organizer 0 shows the person's display name; any other value shows the organisation
			// name.
			if (infoList.activityOrganizer == 0) {
				holder.name.setText(infoList.displayName);
			} else {
				holder.name.setText(infoList.orgName);
			}
			holder.title.setText("主题：" + infoList.activityTitle);
			// Replaces the "T" separator in startTime with a space and appends "开始" ("starts").
			holder.time.setText(infoList.startTime.replace("T", " ") + "开始");
			holder.location.setText(infoList.address);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the absolute detail URL from the item id and passes the whole item as
					// the "info" extra, which putExtra accepts only for a Serializable or
					// Parcelable type.
					Intent intent = new Intent(mContext, URLPreviewUI.class);
					intent.putExtra(
							"content",
							ApiHttpClient
									.getAbsoluteApiUrl("phoneOpenActivity?id="
											+ infoList.id));
					intent.putExtra("title", "活动详情");
					intent.putExtra("info", infoList);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Required by the OnClickListener interface; the clickable views here use their own inline
	 * listeners.
	 */
	@Override
	public void onClick(View v) {
	}
}
