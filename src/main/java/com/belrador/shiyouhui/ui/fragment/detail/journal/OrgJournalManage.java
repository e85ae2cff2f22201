/*
 * Shows one organization's journals in a paged pull-to-refresh list and lets a manager view each
 * one or change whether it is public. The base pager fragment requests "orgJournalList.html" with
 * the current page and the org_id from the hosting activity's intent, then calls showListView,
 * which parses the result, fills the shared list and builds the adapter and click handling once.
 * Tapping a row opens a dialog that either opens the journal or, after a confirmation or a written
 * reason, calls dealJournal. A successful dealJournal reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.journal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalsInfoList.Journal;
import com.belrador.shiyouhui.bean.OrgManageJournalInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrgJournalManage extends BasePagerFragment<Journal> {

	/**
	 * Created on the first non-empty load and kept afterwards, so later loads only notify it.
	 */
	private MyAdapter adapter;
	/**
	 * Last parsed response; its page count feeds setTotal_nums for paging.
	 */
	private OrgManageJournalInfo info;

	@Override
	protected String getUrl() {
		return "orgJournalList.html";
	}

	@Override
	protected View initView() {
		View view = super.initView();
		// This list has no sort options, so the inherited sort control is hidden.
		sort.setVisibility(View.GONE);
		return view;
	}

	@Override
	protected RequestParams getParams() {
		// currentPage is kept by the base fragment, and org_id falls back to -1 when the intent
		// has none.
		RequestParams params = new RequestParams("page.currentPage",
				currentPage);
		params.put("org_id",
				getActivity().getIntent().getIntExtra("org_id", -1));
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		listView.getRefreshableView().setDivider(null);
		try {
			info = GsonUtils.fromJson(result, OrgManageJournalInfo.class);
			// State "3" means the user lacks permission: a toast is shown and the list stays as it
			// was.
			if ("3".equals(info.results.state)) {
				ToastUtils.show("您的权限不足");
				return;
			}
			TLog.log("info=" + info);
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure, including a missing field, switches the base view to its error
			// state.
			switchView(NetState.STATE_ERROR);
			return;
		}

		// A refresh replaces the rows, while a load-more keeps them and appends the next page.
		if (isLoadMore == false) {
			list.clear();
		}

		setTotal_nums(info.results.page.nums);
		if (info.results != null && info.results.JournalTo != null) {
			list.addAll(info.results.JournalTo);
		}

		// 适配器
		if (list.size() == 0) {
			// Empty list: the list and its controls are hidden and the no-data view shows its
			// message instead.
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有日志");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			// The click listener is attached only here, together with the first adapter, so it is
			// not added again on each reload.
			if (adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Click positions are one higher than list indices, so position 1 maps to
						// list.get(0).
						if (position <= list.size()) {
							final Journal journal = list.get(position - 1);

							String[] allowChoices = new String[] { "查看", "允许公开" };
							String[] refuseChoices = new String[] { "查看", "不允许公开" };

							// Statuses 2, 4 and 5 (labelled not allowed or pending) offer "allow
							// public"; any other status offers "not allowed". Menu index 1 is that
							// toggle either way.
							boolean canPublish = false;
							if (journal.status == 2 || journal.status == 4
									|| journal.status == 5) {
								canPublish = true;
							}
							final boolean publishable = canPublish;

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle("操作");
							builder.setItems(canPublish ? allowChoices : refuseChoices,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											// Opens the journal read-only, passing its id and
											// title along with flag 2.
											case 0:
												Intent intent = new Intent(
														getActivity(),
														ShowJournalUI.class);
												intent.putExtra("id",
														journal.id);
												intent.putExtra("flag", 2);
												intent.putExtra("title",
														journal.title);
												startActivity(intent);
												break;
											case 1:
												// Allowing asks for confirmation and then sends deal
												// code 3 with no reason.
												if (publishable) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															getActivity());
													builder.setTitle("提示");
													builder.setMessage("确定公开这篇日志吗?");
													builder.setNegativeButton(
															"取消", null);
													builder.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dealJournal(
																			journal.id,
																			3,
																			null);
																}
															});
													builder.show();
												} else {
													// Refusing needs a reason typed into an inflated
													// EditText layout.
													AlertDialog.Builder reasonBuilder = new AlertDialog.Builder(
															getActivity());
													final View view = View
															.inflate(
																	getActivity(),
																	R.layout.edittext,
																	null);
													final EditText editText = (EditText) view
															.findViewById(R.id.et);
													reasonBuilder.setView(view);
													reasonBuilder.setTitle("请填写不允许公开的理由");
													reasonBuilder.setNegativeButton(
															"取消", null);
													reasonBuilder.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// An empty reason only shows a toast; deal code 4 is
																	// sent only with non-empty text.
																	if (TextUtils
																			.isEmpty(editText
																					.getText()
																					.toString())) {
																		ToastUtils
																				.show("您需要填写不允许公开理由");
																	} else {
																		dealJournal(
																				journal.id,
																				4,
																				editText.getText()
																						.toString());
																	}
																}
															});
													reasonBuilder.show();
												}

												break;
											}
										}
									});
							builder.setNegativeButton("取消	", null);
							builder.show();

						}
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
			// The load-more flag is cleared once its page has been appended, so the next load is
			// treated as a refresh unless set again.
			if (isLoadMore) {
				isLoadMore = false;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with result code 1 triggers a full reload.
		if (requestCode == 1 && resultCode == 1) {
			reLoad();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Renders each journal row with its creation date, title, cover image and status label.
	 */
	class MyAdapter extends ListViewBaseAdapter<Journal> {

		public MyAdapter(List<Journal> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Holder lookups and the visibility of time and state are set once, when a row is
			// first inflated; recycled rows reuse them from the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.journal_item,
						null);
				holder.creater = (TextView) convertView
						.findViewById(R.id.creater);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.state.setVisibility(View.VISIBLE);
				holder.time.setVisibility(View.GONE);
				holder.surface = (ImageView) convertView
						.findViewById(R.id.surface);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Journal jl = list.get(position);
			// Keeps only the date part of an ISO-style timestamp, e.g. "yyyy-MM-ddTHH:mm:ss"
			// becomes "yyyy-MM-dd".
			holder.creater.setText(jl.create_time.split("T")[0]);
			holder.title.setText(jl.title);
			// Cover precedence: store_path builds
			// "upload/commonUser/<file_path>/<create_user_stag>/journal/<store_path>"; otherwise
			// lable_phone_path is used; otherwise the default cover. Every one is resolved against
			// the API base URL.
			if (TextUtils.isEmpty(jl.store_path)) {
				if (TextUtils.isEmpty(jl.lable_phone_path)) {
					ImageLoader.getInstance().displayImage(
							ApiHttpClient
									.getAbsoluteApiUrl(JournalUtils.default_surface_img),
							holder.surface,
							ImageLoaderOptionUtils.journal_options);
				} else {
					ImageLoader.getInstance().displayImage(
							ApiHttpClient
									.getAbsoluteApiUrl(jl.lable_phone_path),
							holder.surface,
							ImageLoaderOptionUtils.journal_options);
				}
			} else {
				ImageLoader.getInstance()
						.displayImage(
								ApiHttpClient.getAbsoluteApiUrl("upload/commonUser/"
										+ jl.file_path
										+ "/"
										+ jl.create_user_stag
										+ "/journal/" + jl.store_path),
								holder.surface,
								ImageLoaderOptionUtils.journal_options);
			}

			// Statuses 0, 1 and 3 read as public, 2 and 4 as not allowed, and 5 as pending review.
			switch (jl.status) {
			case 0:
			case 1:
			case 3:
				holder.state.setText("状态：已公开");
				break;
			case 2:
			case 4:
				holder.state.setText("状态：未允许公开");
				break;
			case 5:
				holder.state.setText("状态：待审核");
				break;
			}

			return convertView;
		}

		class Holder {
			TextView creater;
			TextView title;
			TextView time;
			ImageView surface;
			TextView state;
		}

	}
	
	/**
	 * Sends the manager's decision to "agreeOrResuce", with id as the journal id and nums as the
	 * deal code (3 allow, 4 refuse).
	 */
	private void dealJournal(int id ,int deal,String reason){
		RequestParams params = new RequestParams();
		// The reason is attached only for a refusal.
		if (deal == 4) {
			params.put("reason", reason);
		}
		params.put("id", id);
		params.put("nums", deal);
		SokeApi.loadData("agreeOrResuce", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					// "results" is itself read as a JSON string and parsed a second time.
					JSONObject jsonObject2 = new JSONObject(jsonObject.getString("results"));
					// State "1" reloads the list, "5" reports lack of permission, and any other
					// state or a parse error reports failure.
					if ("1".equals(jsonObject2.getString("state"))) {
						reLoad();
					} else if("5".equals(jsonObject2.getString("state"))){
						ToastUtils.show("您的权限不足");
					}else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Covers transport or HTTP failures, as opposed to a server-side refusal.
				ToastUtils.show("网络异常");
			}
		});
	}

}
