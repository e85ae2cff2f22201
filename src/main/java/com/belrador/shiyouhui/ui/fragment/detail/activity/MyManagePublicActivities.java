/*
 * Lists the public activities the current user created, one page at a time, and lets the user
 * view, edit, follow sign-ups for or close each one. The base pager fragment requests the path
 * from getUrl with the page from getParams, then calls showListView, which parses the response
 * into the shared list that the inner adapter renders. Each row opens a choice dialog whose
 * options depend on whether the activity has expired or been closed. After an edit, a close, or
 * when the host activity's after_pub_create flag is set, the list is fetched again through reLoad.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.CreatePublicActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.PublicActivityPlayerInfoUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;

public class MyManagePublicActivities extends BasePagerFragment implements
		View.OnClickListener {
	private String path = "activity/openActivity/getMyCreateList";
	private MyAdapter adapter;
	private boolean isError = false;
	/**
	 * Holds the last parsed page; it is replaced on every response, including load-more pages.
	 */
	private PublicActInfoList info;

	@Override
	protected String getUrl() {
		// Hides the inherited sort control as a side effect each time the base fragment asks for
		// the URL.
		sort.setVisibility(View.GONE);
		return this.path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Only the page number is sent, under the key page.currentPage, so currentPage 3 goes out
		// as page.currentPage=3.
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		// Ends the refresh indicator before parsing so that it also stops when parsing fails.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, PublicActInfoList.class);
		} catch (Exception e) {
			// Returning here skips the clear below, so the rows already on screen stay when a
			// response cannot be parsed.
			ToastUtils.show("数据异常");
			return;
		}

		// A refresh replaces the rows, while a load-more appends the new page after the existing
		// ones.
		if (!isLoadMore) {
			list.clear();
		}
		if (info != null && info.page != null) {

			// A zero total switches to the empty view with its message instead of the list.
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
				// The adapter is built once over the same list object, so later pages only need a
				// change notification.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new MyAdapter(list, getActivity());
					listView.setAdapter(adapter);
					// This item listener does nothing; row taps are handled by the listener that
					// getView sets on each row view.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						}
					});
				}
				// isLoadMore is reset here only when the page reported a nonzero total.
				if (isLoadMore) {
					isLoadMore = false;
				}
			}
		} else {
			ToastUtils.show("数据异常");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// When a host's after_pub_create flag is set, it is cleared before reLoad so the list
		// reloads once rather than on every later resume; both host types are handled the same
		// way.
		if (getActivity() instanceof AppCenterUI
				&& ((AppCenterUI) getActivity()).after_pub_create) {
			((AppCenterUI) getActivity()).after_pub_create = false;
			reLoad();
		}

		if (getActivity() instanceof MyActivitiesUI
				&& ((MyActivitiesUI) getActivity()).after_pub_create) {
			((MyActivitiesUI) getActivity()).after_pub_create = false;
			reLoad();
		}
	}

	public class MyAdapter extends ListViewBaseAdapter<PublicActInfoList.OpenActivities> {
		/**
		 * Points at the holder of the row being bound and is reassigned on every getView call, so
		 * it is only meaningful within that call.
		 */
		Holder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once when a row is first inflated and cached in its tag;
			// recycled rows take them from the tag. The price view is hidden and never bound.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.public_act_mine_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				convertView.findViewById(R.id.price).setVisibility(View.GONE);
				holder.surface = (ImageView)convertView.findViewById(R.id.surface);
				holder.location = (TextView)convertView.findViewById(R.id.location);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final PublicActInfoList.OpenActivities infoList = list.get(position);

			// Without its own picture, the image of the activity's type is shown; either path is
			// made absolute against the API base.
			if (infoList.picAddress == null) {
				ImageLoader.getInstance().displayImage(
						ApiHttpClient.getAbsoluteApiUrl(infoList.activityType.url),
						holder.surface, ImageLoaderOptionUtils.journal_options);
			} else {
				ImageLoader.getInstance().displayImage(
						ApiHttpClient.getAbsoluteApiUrl(infoList.picAddress),
						holder.surface, ImageLoaderOptionUtils.journal_options);
			}
			holder.title.setText("主题：" + infoList.activityTitle);
			// 算活动是否关闭
			// Expired takes precedence over closed, and startTime is shown only when neither applies.
			if (isExpired(infoList)) {
				holder.time.setText("活动已过期");
			} else if (infoList.isClose) {
				holder.time.setText("活动已关闭");
			} else {
				// The T separator in startTime is shown as a space.
				holder.time.setText(infoList.startTime.replace("T", " ") + "开始");
			}

			holder.location.setText(infoList.address);

			// A new listener is set on each bind so that it captures this row's item, not the item
			// from an earlier use of the recycled view.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("请选择");
					String[] choices = null;
					// Expired or closed activities get two choices, so indexes shift: index 1
					// means sign-up progress here but details in the four-item menu.
					if (isExpired(infoList) || infoList.isClose) {
						choices = new String[] { "查看详情", "报名进度" };
					} else {
						choices = new String[] { "修改", "查看详情", "报名进度","关闭" };
					}
					builder.setItems(choices,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// User info is read at tap time, so a change in the user's
									// status applies without rebuilding the list.
									UserInfo.BasicUserTo basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
									// The same condition that built the menu decides which index
									// mapping applies to which.
									if (isExpired(infoList) || infoList.isClose) {
										switch (which) {
										case 0:
											Intent detailIntent = new Intent(mContext,
													URLPreviewUI.class);
											detailIntent.putExtra(
													"content",
													ApiHttpClient
															.getAbsoluteApiUrl("phoneOpenActivity?id="
																	+ infoList.id));
											detailIntent.putExtra("title", "活动详情");
											detailIntent.putExtra("info", infoList);

											startActivity(detailIntent);
											break;
										case 1:
											// Sign-up progress opens only when the user's states
											// is a, b or f; any other value, including null, shows
											// the prompt to complete personal certification.
											if ("b"
													.equals(basicUserTo.states)
													|| "a"
															.equals(basicUserTo.states)
													|| "f"
															.equals(basicUserTo.states)) {
												Intent progressIntent = new Intent(mContext,
														PublicActivityPlayerInfoUI.class);
												progressIntent.putExtra("info",
														infoList);
												startActivity(progressIntent);
											} else {
												ToastUtils.show("您需要进行个人认证");
											}
											break;
										default:
											break;
										}
									} else {
										switch (which) {
										case 0:

											Intent editIntent = new Intent(
													mContext,
													CreatePublicActivityUI.class);
											editIntent.putExtra("info", infoList);
											// Request code 1 is matched in onActivityResult, which
											// reloads the list when the editor returns result code
											// 4.
											startActivityForResult(editIntent, 1);

											break;
										case 1:
											Intent detailIntent = new Intent(mContext,
													URLPreviewUI.class);
											detailIntent.putExtra(
													"content",
													ApiHttpClient
															.getAbsoluteApiUrl("phoneOpenActivity?id="
																	+ infoList.id));
											detailIntent.putExtra("title", "活动详情");

											detailIntent.putExtra("info", infoList);

											startActivity(detailIntent);
											break;
										case 2:
											if ("b"
													.equals(basicUserTo.states)
													|| "a"
															.equals(basicUserTo.states)
													|| "f"
															.equals(basicUserTo.states)) {
												Intent progressIntent = new Intent(mContext,
														PublicActivityPlayerInfoUI.class);
												progressIntent.putExtra("info",
														infoList);
												startActivity(progressIntent);
											} else {
												ToastUtils.show("您需要进行个人认证");
											}
											break;
										case 3:

											// Status is checked again before the confirmation
											// dialog is shown.
											if (isExpired(infoList)) {
												ToastUtils.show("该活动已过期无需关闭");
											} else if (infoList.isClose) {
												ToastUtils.show("该活动已关闭");
											} else {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														mContext);
												builder.setTitle("提示");
												builder.setMessage("确定要关闭该活动吗");
												builder.setNegativeButton("取消",
														null);
												builder.setPositiveButton("确定",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface confirmDialog,
																	int button) {
																// Only the activity id is sent to the close
																// endpoint.
																RequestParams params = new RequestParams(
																		"id",
																		infoList.id);
																SokeApi.loadData(
																		"activity/openActivity/close",
																		params,
																		new AsyncHttpResponseHandler() {
																			
																			@Override
																			public void onSuccess(
																					int statusCode,
																					Header[] headers,
																					byte[] responseBody) {
																				try {
																					String result = new String(responseBody);
																					// Success requires the body to be exactly the quoted
																					// JSON string "1"; any other body, such as an
																					// unquoted 1, shows the failure toast.
																					if ("\"1\"".equals(result)) {
																						// The row shows as closed only after this reload;
																						// the local item is not changed.
																						reLoad();
																					} else {
																						ToastUtils.show("关闭活动失败");
																					}
																				} catch (Exception e) {
																					e.printStackTrace();
																					ToastUtils.show("关闭活动失败");
																				}
																			}
																			
																			@Override
																			public void onFailure(
																					int statusCode,
																					Header[] headers,
																					byte[] responseBody,
																					Throwable error) {
																				// Transport or HTTP errors are reported as a network
																				// problem, separately from a refused close.
																				ToastUtils.show("网络异常");
																			}
																		});
															}
														});
												builder.show();
											}
											break;

										default:
											break;
										}
									}
								}
							});
					builder.show();

				}
			});

			return convertView;
		}

		public MyAdapter(List<PublicActInfoList.OpenActivities> list, Context context) {
			super(list, context);
		}

		class Holder {
			TextView title;
			TextView price;
			TextView location;
			TextView time;
			ImageView surface;
		}

	}

	/**
	 * The end time is stored with a 'T' between date and time and is compared with it replaced by a
	 * space; a negative difference counts as expired. An activity without an end time never expires.
	 */
	private static boolean isExpired(PublicActInfoList.OpenActivities info) {
		return !TextUtils.isEmpty(info.endTime)
				&& StringUtils.calDateDifferent(StringUtils.getCurTimeStr(), info.endTime.replace("T", " ")) < 0;
	}

	protected void showControls(String[] controls, int index) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the edit screen launched with request code 1 triggers a reload, and only when it
		// returns result code 4; other results leave the list unchanged.
		if (requestCode == 1 && resultCode == 4) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
