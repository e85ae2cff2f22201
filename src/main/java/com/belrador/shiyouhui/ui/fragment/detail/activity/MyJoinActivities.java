/*
 * Lists the sponsorship activities the user has joined, one page per request, and lets the user
 * open an activity's attachment or its detail screen. getUrl and getParams give the endpoint and
 * the current page number. showListView parses the JSON held in result, clears the list unless
 * more pages are being appended, and binds the rows through MyAdpter. Tapping a row opens a
 * two-item dialog: the first item fetches the attachment's metadata, streams the file into
 * storePath and opens it in PDFPreviewUI once the download finishes; the second opens one of two
 * detail screens depending on attend_state. The download callbacks share the isError field, which
 * tells onFinish whether to open the file.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityPdfInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

/** 我参加的赞助活动 */
public class MyJoinActivities extends BasePagerFragment<SponorActivityList.ActivitySponsorshipTOs> {
	/**
	 * Created on the first non-empty page and reused afterwards, so later pages only trigger
	 * notifyDataSetChanged.
	 */
	private MyAdpter adapter;
	// 请求接口
	@Override
	protected String getUrl() {
		// Hides the sort control as a side effect each time the endpoint is asked for.
		sort.setVisibility(View.GONE);
		return "selectMyAttendSponsorshipActivityInfo.html";
	}

	// 查询数据
	@Override
	protected RequestParams getParams() {
		// Only the page number is sent, read from the base fragment's currentPage.
		return new RequestParams("page.currentPage", currentPage);
	}

	/**
	 * Last parsed response; its nums total decides between the empty view and the list.
	 */
	private SponorActivityList info;

	// 添加信息给listview
	@Override
	protected void showListView() {
		// Ends the refresh indicator first, so it stops even when parsing fails and the method
		// returns early.
		listView.onRefreshComplete();
		
		try {
			// A parse failure shows a toast and leaves the current rows and adapter untouched.
			info = GsonUtils.fromJson(result, SponorActivityList.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// A fresh load replaces the rows; a load-more appends to them.
		if (!isLoadMore)
			list.clear();

		// nums is the total count, not this page's size; zero shows the no-data view with its
		// message instead of the list.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView textView = (TextView) noDataView.findViewById(R.id.nodata_info);
			textView.setText("您还没有参加任何活动");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// Passes the total to the base fragment before appending this page's rows.
			setTotal_nums(info.nums);
			list.addAll(info.activitySponsorshipTOs);

			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new MyAdpter(list, getActivity());
				listView.setAdapter(adapter);
				// The click listener is attached only once, together with the adapter.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Row positions run one ahead of list indices, so position 1 maps to index
						// 0; positions outside 1..size are ignored.
						if (position >= 1 && position <= list.size()) {
							String[] controls = new String[] { "活动附件", "活动详情" };
							showControls(controls, position - 1);
						}
					}
				});
			}
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	/**
	 * Shows a dialog whose first item loads the attachment and whose second opens the detail
	 * screen for the row at list index position.
	 */
	protected void showControls(String[] controls, int position) {
		// 弹出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is read when an item is picked, from the list as it stands at that
				// moment.
				final SponorActivityList.ActivitySponsorshipTOs activitySponsorshipTOs = list.get(position);
				if (which == 0) {
					// 活动附件
					ToastUtils.show("正在加载数据，请稍等");
					// This first request only returns the attachment's metadata, from which the
					// file name and server store path are taken.
					RequestParams params = new RequestParams("id",activitySponsorshipTOs.id);
					
					SokeApi.loadData("showActivityInfoDoc.html", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							ActivityPdfInfo activityPdfInfo = GsonUtils.fromJson(responseBody, ActivityPdfInfo.class);
							String fileName = activityPdfInfo.resourceInfo.res_name;
							// The cache directory is created on demand before the file is placed
							// in it.
							File storeFile = new File(storePath);
							if (!storeFile.exists())
								storeFile.mkdirs();
							File file = new File(storePath + "/" + fileName);
							TLog.log(file.getPath());
							// Rejects names that resolve outside the cache directory, e.g. a
							// res_name of ../x.pdf, before anything is written.
							if (!isInsideDir(storeFile, file)) {
								ToastUtils.show("资源异常");
								return;
							}

							try {
								// Opening the stream creates or truncates the file; it is closed
								// in onFinish and, on a non-200 status or a failure, earlier as
								// well.
								final FileOutputStream stream = new FileOutputStream(file);
								// Reset before each download because the flag is a field shared by
								// all downloads from this fragment.
								isError = false;
								// Backslashes in the server path are turned into forward slashes
								// so it can be requested as a URL path.
								SokeApi.loadData(activityPdfInfo.resourceInfo.store_path.replace("\\", "/"), null, new AsyncHttpResponseHandler() {

									@Override
									public void onFinish() {
										// Runs after onSuccess or onFailure, so the stream is
										// closed and isError is settled before the file is opened.
										super.onFinish();
										try {
											stream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										// A file that exists but came from a failed or non-200
										// response is not opened.
										if (!file.exists()) {
											ToastUtils.show("文件不存在");
										} else {
											if (isError)
												ToastUtils.show("资源异常");
											else {
												Intent intent = new Intent(getActivity(), PDFPreviewUI.class);
												intent.putExtra("path", file.getPath());
												intent.setAction(Intent.ACTION_VIEW);
												startActivity(intent);
											}
										}
									}

									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										// Non-200 bodies are not written; isError makes onFinish
										// show an error instead of the preview.
										if (statusCode != 200) {
											ToastUtils.show("数据异常");
											try {
												stream.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											isError = true;
										} else {
											try {
												// The whole body arrives in memory and is written in
												// one call.
												stream.write(responseBody);
											} catch (IOException e) {
												e.printStackTrace();
												isError = true;
											}
										}
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
										// A network failure marks the download as failed, so
										// onFinish, which still runs, skips the preview.
										ToastUtils.show("网络异常");
										isError = true;
										try {
											stream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (FileNotFoundException e) {
								// Raised when the file cannot be opened for writing; no download
								// request is sent then.
								e.printStackTrace();
								ToastUtils.show("资源异常");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
				} else {
					// attend_state 11 opens SponedActivityDetail; every other value opens
					// ActivityDetailUI, and both receive the row as the info extra.
					if (activitySponsorshipTOs.attend_state == 11) {
						Intent intent = new Intent(getActivity(), SponedActivityDetail.class);
						intent.putExtra("info", activitySponsorshipTOs);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), ActivityDetailUI.class);
						intent.putExtra("info", activitySponsorshipTOs);
						startActivity(intent);
					}
				}
			}
		});
		builder.show();
	}

	/** 活动存放路径 */
	private String storePath = (DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/");
	/**
	 * Shared by the callbacks of the current download; set true by any failure and read in
	 * onFinish.
	 */
	private boolean isError = false;

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. A separator is
	 * appended to the base so a sibling such as cacheX is not taken as inside cache. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	class MyAdpter extends ListViewBaseAdapter<SponorActivityList.ActivitySponsorshipTOs> {

		public MyAdpter(List<SponorActivityList.ActivitySponsorshipTOs> list, Context context) {
			super(list, context);
		}

		/**
		 * A single holder field reused across calls; each getView call overwrites it before use.
		 */
		Holder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_item, null);

				holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				// Range, org range and location rows are hidden once at inflation, so recycled
				// views keep them hidden.
				holder.range.setVisibility(View.GONE);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
				holder.org_rang.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			SponorActivityList.ActivitySponsorshipTOs infoList = list.get(position);
			holder.title.setText("主题：" + infoList.activity_title);
			// A null organisation name is replaced with an empty string in the row object itself,
			// so the label never shows null.
			if (infoList.activity_org_name == null) {
				infoList.activity_org_name = "";
			}

			holder.create_org.setText("组织单位：" + infoList.activity_org_name);
			// Only the part before the first T of each timestamp is shown, e.g. a value of the
			// form dayTtime shows just day, and the two are joined by ~.
			holder.time.setText("活动时间：" + infoList.start_time.split("T")[0] + "~" + infoList.end_time.split("T")[0]);

			return convertView;
		}

		class Holder {
			TextView title;
			TextView org_rang;
			TextView create_org;
			TextView location;
			TextView range;
			TextView time;
		}
	}
}
