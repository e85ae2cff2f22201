/*
 * Lists the sponsorship activities the current user created, loaded page by page from the server
 * through the base pager fragment, and offers actions for each item. getUrl and getParams supply
 * the endpoint and the query, which adds region, date-range and keyword filters only while
 * isSearch is set. showListView parses each response into info, fills the shared list, and
 * attaches the adapter and click listener on the first non-empty load. Tapping an item builds an
 * action menu from its state, and showControls dispatches on the chosen label: the attachment
 * action downloads a file into the cache folder and opens a PDF preview, while the others start
 * member, audience or detail screens.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityPdfInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.SponActivityMemberManageUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyManageSponnorActivities extends BasePagerFragment<SponorActivityList.ActivitySponsorshipTOs> implements
		View.OnClickListener {
	/**
	 * When true, getParams adds the province, city, town, date-range and keyword filters to the
	 * request; when false, only ordering and page number are sent.
	 */
	private boolean isSearch = false;
	private TextView picklocation, pickstart, pickend;
	private String provinceS, cityS, townS;
	/**
	 * Folder that downloaded attachments are written into; the attachment handler also uses it as
	 * the boundary a resolved file path must stay inside.
	 */
	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
	private String[] files_name = { "主题", "起止时间", "活动范围", "组织单位", "所在地区" };
	private String[] files = { "activity_title", "start_time",
			"location_province", "activity_org_name", "org_province" };
	/**
	 * path is the endpoint returned by getUrl, and file is the field name sent as the ordering
	 * column.
	 */
	private String path = "selectMyCreateSponsorshipActivityInfo", file = "id";

	private Spinner province, city, town;
	private String[][] ct = ProvinceUtil.getInstance().cities;
	private String[][][] t = ProvinceUtil.getInstance().districts;
	private String[] p, cs, ts;
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
	int provinceIndex, cityIndex, townIndex;
	private SponorActivityList info;
	private MyAdapter adapter;
	/**
	 * Shared between the callbacks of one attachment download: it is reset before the request
	 * starts, set by the success or failure callback, and read in onFinish to choose between the
	 * error toast and the preview.
	 */
	private boolean isError = false;

	@Override
	protected String getUrl() {
		// The sort control is hidden here, so this list always uses the fixed ordering column in
		// file.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		if (isSearch) {
			params.put("page.location_province", provinceS);
			params.put("page.location_city", cityS);
			params.put("page.location_town", townS);
			params.put("page.create_time_start", pickstart.getText());
			params.put("page.create_time_end", pickend.getText());
			params.put("page.defaultString", et.getText().toString());
		}
		// Ordering and paging are sent on every request, with or without search filters, so paging
		// still works on a filtered list.
		params.put("page.order_filed", file);
		params.put("page.order_type", sort_type);
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host activity raises after_spo_create once a sponsorship activity has been created.
		// Clearing it before reLoad ensures that each creation triggers only one reload, even if
		// the fragment is resumed again.
		if (getActivity() instanceof AppCenterUI
				&& ((AppCenterUI) getActivity()).after_spo_create) {
			((AppCenterUI) getActivity()).after_spo_create = false;
			reLoad();
		}
		if (getActivity() instanceof MyActivitiesUI
				&& ((MyActivitiesUI) getActivity()).after_spo_create) {
			((MyActivitiesUI) getActivity()).after_spo_create = false;
			reLoad();
		}
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		// If parsing fails, the method returns before the list is cleared, so the rows already
		// shown stay on screen.
		try {
			info = GsonUtils.fromJson(result, SponorActivityList.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load or refresh replaces the rows, while a load-more appends the next page to
		// the existing ones.
		if (!isLoadMore)
			list.clear();
		// A count of zero swaps the list for the empty view; the count is not passed to
		// setTotal_nums in that case.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何活动");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			super.setTotal_nums(info.nums);
			list.addAll(info.activitySponsorshipTOs);
			// The adapter and the item click listener are created together only once; later pages
			// and refreshes reuse them and just notify the change.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the list has a header row, so item positions are shifted by one
						final int listIndex = position - 1;
						// Positions past the last item, such as a footer row at list.size() + 1,
						// open no menu.
						if (position <= list.size()) {
							SponorActivityList.ActivitySponsorshipTOs info = list
									.get(position - 1);
							// The menu depends on the item's state. For example, state 0, result
							// PASS, applyState AUTHORIZEBYMANAGER and limitType NOTLIMIT give the
							// two entries participants and activity details. Details is always
							// added last.
							List<String> dos = new ArrayList<String>();
							if (info.state == 1)
								dos.add("查看附件");
							if ("PASS".equals(info.result)
									&& "AUTHORIZEBYMANAGER"
											.equals(info.applyState))
								dos.add("参与人");
							if (!"NOTLIMIT".equals(info.limitType))
								dos.add("观众管理");
							dos.add("活动详情");
							String controls[] = new String[dos.size()];
							dos.toArray(controls);
							// listIndex is the index into list, not the ListView position; showControls
							// reads the item by this index.
							showControls(controls, listIndex);
						}
					}
				});
			}
			// Clearing the flag here means the next load clears the list again unless a new
			// load-more sets the flag.
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	/**
	 * position is an index into list, not a ListView position. Actions are matched by label text
	 * rather than by index because the menu contents vary from item to item.
	 */
	protected void showControls(final String controls[], final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final SponorActivityList.ActivitySponsorshipTOs info = list.get(position);
				if ("查看附件".equals(controls[which])) {
					ToastUtils.show("正在加载数据，请稍等");
					// The first request fetches the attachment metadata, including the file name
					// and the server store path. The second request fetches the file bytes
					// themselves.
					RequestParams params = new RequestParams("id",
							Integer.valueOf(info.activityId));
					SokeApi.loadData("showActivityInfoDoc.html", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int arg0, Header[] arg1,
										byte[] arg2) {
									try {
										if (Utils.isOK(arg2)) {
											ActivityPdfInfo data = GsonUtils
													.fromJson(arg2,
															ActivityPdfInfo.class);
											String fileName = data.resourceInfo.res_name;
											// The canonical path must lie inside the cache folder.
											// For example, a res_name of "../x.pdf" resolves
											// outside that folder, so a data error is shown and
											// nothing is written.
											final File file = new File(
													storePath + "/" + fileName);
											String basePath = new File(storePath)
													.getCanonicalPath();
											if (!file.getCanonicalPath().startsWith(
													basePath + File.separator)) {
												ToastUtils.show("数据异常");
												return;
											}
											TLog.log(file.getPath());
											FileOutputStream stream;
											try {
												// The stream is opened, truncating any earlier file
												// of the same name, before the download starts. It
												// is captured by every callback below, and each of
												// them may close it.
												stream = new FileOutputStream(
														file);
												isError = false;
												// The server store path may use backslashes, so they
												// are turned into forward slashes before it is used
												// as the request path.
												SokeApi.loadData(
														data.resourceInfo.store_path
																.replace("\\",
																		"/"),
														null,
														new AsyncHttpResponseHandler() {
															@Override
															public void onFinish() {
																super.onFinish();
																try {
																	stream.close();
																} catch (IOException e) {
																	e.printStackTrace();
																}
																if (isError) {
																	ToastUtils
																			.show("资源异常");
																} else {
																	Intent intent = new Intent(
																			getActivity(),
																			PDFPreviewUI.class);
																	intent.putExtra(
																			"path",
																			file.getPath());
																	intent.setAction("android.intent.action.VIEW");
																	intent.putExtra(
																			"isActivity",
																			true);
																	startActivity(intent);
																}
															}

															@Override
															public void onSuccess(
																	int statusCode,
																	Header[] headers,
																	byte[] responseBody) {
																// A response with any status other than 200 is
																// treated as a failure. Only a 200 body is written
																// to the file.
																if (statusCode != 200) {
																	ToastUtils
																			.show("数据异常");
																	try {
																		stream.close();
																	} catch (IOException e) {
																		e.printStackTrace();
																	}
																	isError = true;
																} else {
																	try {
																		stream.write(responseBody);
																	} catch (IOException e) {
																		e.printStackTrace();
																		isError = true;
																	}
																}
															}

															@Override
															public void onFailure(
																	int statusCode,
																	Header[] headers,
																	byte[] responseBody,
																	Throwable error) {
																ToastUtils
																		.show("网络异常");
																isError = true;
																try {
																	stream.close();
																} catch (IOException e) {
																	e.printStackTrace();
																}
															}
														});
											} catch (FileNotFoundException e1) {
												e1.printStackTrace();
												ToastUtils.show("资源异常");
											}
										} else {
											ToastUtils.show("数据异常");
										}
									} catch (Exception e) {
										ToastUtils.show("数据异常");
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int arg0, Header[] arg1,
										byte[] arg2, Throwable arg3) {
									ToastUtils.show("网络异常");
								}
							});
				} else if ("参与人".equals(controls[which])) {
					Intent intent = new Intent(getActivity(),
							SponActivityMemberManageUI.class);
					intent.putExtra("info", info);
					startActivity(intent);
				} else if ("观众管理".equals(controls[which])) {
					Intent intent = new Intent(getActivity(),
							AudienceRangeManageUI.class);
					intent.putExtra("activity_id", info.activityId);
					// Request code 7 identifies the audience screen, and onActivityResult uses it
					// to recognise that screen's result.
					startActivityForResult(intent, 7);
				} else {
					Intent intent = new Intent(getActivity(),
							SponedActivityDetail.class);
					intent.putExtra("info", info);
					startActivity(intent);
				}
			}

		});
		builder.show();
	}

	@Override
	public void onClick(View arg0) {
	}

	public class MyAdapter extends ListViewBaseAdapter<SponorActivityList.ActivitySponsorshipTOs> {

		public MyAdapter(List<SponorActivityList.ActivitySponsorshipTOs> list, Context context) {
			super(list, context);
		}

		/**
		 * The holder is kept in a field and reassigned on each getView call. Views that are
		 * recycled get their holder back from the tag rather than looking up every child view
		 * again.
		 */
		Holder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_item,
						null);
				holder.create_org = (TextView) convertView
						.findViewById(R.id.create_org);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.nums = (TextView) convertView.findViewById(R.id.state);
				holder.nums.setVisibility(View.VISIBLE);
				holder.location = (TextView) convertView
						.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				holder.tokens = (TextView) convertView.findViewById(R.id.price);
				holder.tokens.setVisibility(View.VISIBLE);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.org_rang = (TextView) convertView
						.findViewById(R.id.org_rang);
				// The location row is always hidden in this list, while the count and price rows
				// are always shown.
				holder.location.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			SponorActivityList.ActivitySponsorshipTOs info = list
					.get(position);
			holder.title.setText("主题：" + info.activity_title);
			if (info.sponsorshipName != null) {
				holder.range.setVisibility(View.VISIBLE);
				holder.range.setText("赞助单位：" + info.sponsorshipName);
			} else {
				holder.range.setVisibility(View.GONE);
			}
			// Any result other than APPLICATION or PASS, including null, is shown as rejected.
			if ("APPLICATION".equals(info.result))
				holder.org_rang.setText("状态：审核中");
			else if ("PASS".equals(info.result))
				holder.org_rang.setText("状态：已通过");
			else
				holder.org_rang.setText("状态：被拒绝");
			holder.tokens.setText("剩余赞助金额（元）："
					+ Utils.get2Number(info.sponsorshipBalance));
			// A null organisation name is replaced with an empty string in the item itself, so the
			// label never shows the word null.
			if (info.activity_org_name == null)
				info.activity_org_name = "";
			holder.nums.setText("人数：" + info.count);
			holder.create_org.setText("组织单位：" + info.activity_org_name);
			// Only the part before the first T is kept from each timestamp, so a value such as "d
			// T h" is shown as just "d".
			holder.time.setText("活动时间：" + info.start_time.split("T")[0] + "~"
					+ info.end_time.split("T")[0]);
			return convertView;
		}

		class Holder {
			TextView create_org, title/* 活动标题 */, nums, tokens,
					range, time, location, org_rang;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and the result code must be 7. The result code 7 from the audience
		// screen means that the activity has no audience limit.
		if (requestCode == 7 && resultCode == 7)
			ToastUtils.show("当前活动未限制观众范围，所有人都可观看");
		super.onActivityResult(requestCode, resultCode, data);
	}
}
