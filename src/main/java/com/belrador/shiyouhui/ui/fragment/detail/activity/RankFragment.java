/*
 * Shows a paged ranking of the entries signed up to an evaluation activity, fetched with the
 * activity id from the hosting intent and a sort type. The base pager fragment supplies listView,
 * list, currentPage, isLoadMore, result and reLoad; this class supplies the URL and parameters and
 * merges each parsed page into the shared list. Two header tabs flip byPopularity and reload, and
 * the adapter reads the same flag for medal images. Each row can open the entry's file, as a PDF
 * for swf paths or through a media viewer, and can cast a support vote that reloads this list and
 * the host's pager at index 2.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActSignList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActPlayerPointsUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Ranking list for an evaluation activity. byPopularity selects the order: false ranks by average score,
 * true by popularity, and it also picks the medal images in getView.
 */
public class RankFragment extends BasePagerFragment implements View.OnClickListener {
	private EvaActSignList info;
	private MyAdapter adapter;
	private TextView point_rank, hot_rank;
	/**
	 * Sent as activity.id; stays -1 until addOtherSearchCondition reads the intent, where a
	 * missing extra gives 0.
	 */
	public int id = -1;
	private boolean byPopularity;
	/**
	 * Loading overlay for downLoadPdf; each call replaces it, and every branch there dismisses it.
	 */
	private PopupWindow popupWindow;

	@Override
	protected String getUrl() {
		return "activity/evaluate/signList";
	}

	@Override
	protected void addOtherSearchCondition() {
		// Read before any request, because getParams sends it.
		id = getActivity().getIntent().getIntExtra("id", 0);
		// The base sort control is hidden because the two tabs added below choose the order.
		sort.setVisibility(View.GONE);
		// Inflated without a parent and inserted at index 0 of rootView, which must be a
		// LinearLayout, so the tabs sit above the list.
		LinearLayout otherConditions = (LinearLayout) View.inflate(getActivity(), R.layout.rank_choices, null);
		point_rank = (TextView) otherConditions.findViewById(R.id.point_rank);
		hot_rank = (TextView) otherConditions.findViewById(R.id.hot_rank);
		point_rank.setOnClickListener(this);
		hot_rank.setOnClickListener(this);
		((LinearLayout) rootView).addView(otherConditions, 0);
	}

	@Override
	public void onResume() {
		TLog.log("onResume");
		// Reloads on every resume, before the super call, so scores and votes changed on other
		// screens show up.
		reLoad();
		super.onResume();
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("activity.id", id);
		// Only these two sort values are sent; the page number comes from the base class's
		// currentPage.
		params.put("sortType", byPopularity ? "popularity" : "average");
		return params;
	}

	@Override
	protected void showListView() {
		// The refresh indicator is stopped first so it also stops when parsing fails below.
		listView.onRefreshComplete();
		try {
			// On a parse failure only a toast is shown and the current list stays as it was.
			info = GsonUtils.fromJson(result, EvaActSignList.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load replaces the list; a load-more appends to it.
		if (!isLoadMore) {
			list.clear();
		}
		// A zero total shows the empty view with a ranking-specific message instead of the list.
		if (info.page.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何排名");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.page.nums);
			list.addAll(info.signs);
			// The adapter and click listener are made once, on the first non-empty page; later
			// pages only notify, since the adapter holds the same list object.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The activity id and judge-visibility flag come from the host
						// ActivityDetailUI's detail fragment, so this cast requires that host.
						Intent intent = new Intent(getActivity(), EvaActPlayerPointsUI.class);
						ActivityDetailUI act = (ActivityDetailUI) getActivity();
						intent.putExtra("act_id", act.getActivityDetailFragment().act_info.id);
						intent.putExtra("public_judge", act.getActivityDetailFragment().act_info.makePublicJudges);
						// 列表带有头部，位置需减一
						intent.putExtra("sign_id", ((EvaActSignList.Signs) list.get(position - 1)).id);
						startActivity(intent);
					}
				});
			}
			// Clears the flag so the next response counts as a refresh unless the base class sets
			// it again.
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	/**
	 * Binds each Signs entry to a recycled eva_act_sign_item row, keeping a Holder as the view
	 * tag.
	 */
	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;

			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.eva_act_sign_item, null);
				// Visibility of the rank block, file type and name is set only when a row is first
				// inflated; recycled rows keep it.
				convertView.findViewById(R.id.rank_item).setVisibility(View.VISIBLE);
				holder.file_type = (TextView) convertView.findViewById(R.id.file_type);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.rank_img = (ImageView) convertView.findViewById(R.id.rank_img);
				holder.point = (TextView) convertView.findViewById(R.id.point);
				holder.rank_position = (TextView) convertView.findViewById(R.id.rank_position);
				holder.hot = (TextView) convertView.findViewById(R.id.hot);
				holder.progress = (TextView) convertView.findViewById(R.id.progress);
				holder.show_detail = (TextView) convertView.findViewById(R.id.show_detail);
				holder.support = (TextView) convertView.findViewById(R.id.support);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.file_type.setVisibility(View.GONE);// 排名不显示文件类型
				holder.name.setVisibility(View.VISIBLE);// 这里要显示参赛者
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final EvaActSignList.Signs signs = (EvaActSignList.Signs) list.get(position);
			// The contestant name is shown only when the host activity's info has
			// makePublicContestant; otherwise it is masked.
			if (holder.name.getVisibility() == View.VISIBLE) {
				if (((ActivityDetailUI) mContext).getActInfo().makePublicContestant) {
					holder.name.setText("参赛者：" + signs.displayName);
				} else {
					holder.name.setText("参赛者：***");
				}
			}
			// Positions 0 to 2 get a medal from the set chosen by byPopularity and no number; from
			// position 3 the text is position + 1, e.g. position 3 shows 4, with a plain image.
			// Every branch sets both fields so a recycled row keeps no stale medal.
			if (position == 0) {
				holder.rank_img.setImageResource(byPopularity ? R.drawable.hot_rank1 : R.drawable.point_rank1);
				holder.rank_position.setText("");
			} else if (position == 1) {
				holder.rank_img.setImageResource(byPopularity ? R.drawable.hot_rank2 : R.drawable.point_rank2);
				holder.rank_position.setText("");
			} else if (position == 2) {
				holder.rank_img.setImageResource(byPopularity ? R.drawable.hot_rank3 : R.drawable.point_rank3);
				holder.rank_position.setText("");
			} else {
				holder.rank_position.setText((position + 1) + "");
				holder.rank_img.setImageResource(R.drawable.rank_other);
			}

			// A null title means nothing was submitted, so the detail button is hidden and the
			// title says so.
			if (signs.title == null) {
				holder.show_detail.setVisibility(View.GONE);
				holder.title.setText(signs.displayName + "暂未投稿");
			} else {
				holder.title.setText(signs.title);
				holder.show_detail.setVisibility(View.VISIBLE);
			}

			// Labelled final only when all group evaluations are in: 3 of 3 is final, 2 of 3 is
			// current, and 0 of 0 stays current.
			if (signs.evaluateNum == signs.evaluateGroupNum && signs.evaluateGroupNum != 0) {
				holder.point.setText("最终平均得分：" + signs.average);
			} else {
				holder.point.setText("目前平均得分：" + signs.average);
			}
			holder.hot.setText("已有：" + signs.popularity + "人支持");
			// Listeners are set again on every bind, so a recycled row acts on the entry it now
			// shows through the captured signs.
			holder.show_detail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// For a path ending in swf in any case, the last three characters become pdf,
					// e.g. a/b.SWF gives a/b.pdf, and that PDF is fetched or reused; any other
					// path opens in EvaShowPdfUI with the absolute URL.
					if (signs.path.toLowerCase().endsWith("swf")) {
						showPdf(signs.path.substring(0, signs.path.length() - 3) + "pdf");
					} else {
						Intent intent = new Intent(getActivity(), EvaShowPdfUI.class);
						intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(signs.path));
						intent.putExtra("vedio", true);
						intent.putExtra("fromRes", true);
						startActivity(intent);
					}
				}
			});
			holder.support.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RequestParams params = new RequestParams();
					params.put("sign.id", signs.id);
					// State 1 reloads this list and the host's pager at index 2; state 2 means
					// already voted; any other state or an unparsable body shows failure.
					SokeApi.loadData("activity/evaluate/vote", params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {
								String state = new JSONObject(new String(arg2)).getString("state");
								if ("1".equals(state)) {
									ToastUtils.show("支持成功");
									reLoad();
									// 同时刷新第三页
									((BasePagerFragment) ((ActivityDetailUI) getActivity()).adapter.pagers[2]).reLoad();
								} else if ("2".equals(state)) {
									ToastUtils.show("您已经支持过");
								} else {
									ToastUtils.show("操作失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("操作失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络异常");
						}
					});
				}
			});
			// Shows evaluations done over the group total, e.g. 2/3.
			holder.progress.setText("评分进度：" + signs.evaluateNum + "/" + signs.evaluateGroupNum);
			return convertView;
		}

		/**
		 * Caches the row's child views so lookups run only when a row is inflated.
		 */
		class Holder {
			TextView file_type, title, point, rank_position, hot, progress, show_detail, support, name;
			ImageView rank_img;
		}
	}

	/**
	 * The argument is a server path; downLoadPdf decides whether a local copy is reused.
	 */
	protected void showPdf(String store_path) {
		TLog.log("显示pdf");
		downLoadPdf(store_path);
	}

	protected void downLoadPdf(final String url) {

		// A full-screen focusable popup blocks input while the file is found or fetched, anchored
		// on the host BaseActivity's main view.
		FrameLayout loadingView = (FrameLayout) View.inflate(getActivity(), R.layout.loading, null);
		final TextView textView = (TextView) loadingView.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");
		popupWindow = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(((BaseActivity) getActivity()).main, Gravity.CENTER, 0, 0);

		// The url must contain a slash; the name keeps it, e.g. doc/x.pdf gives /x.pdf, which is
		// then placed under the preview and download directories.
		int index = url.lastIndexOf("/");// 根据/分割， 取出文件名称
		String fileName = url.substring(index, url.length());
		TLog.log("fileName=" + fileName);
		final File tempFile = new File(DownloadUtils.PREVIEW, fileName);
		File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
		TLog.log("filepath=" + tempFile.getPath());
		// The preview directory must exist before the download is written to tempFile.
		if (!tempFile.getParentFile().exists()) {
			tempFile.getParentFile().mkdirs();
		}
		// Lookup order: a copy in the download doc folder opens in PDFPreviewUI, else a cached
		// preview opens in MuPDF, and only otherwise is the file fetched.
		if (localFile.exists()) {
			Intent intent = new Intent(getActivity(), PDFPreviewUI.class);
			intent.putExtra("path", localFile.getPath());
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			popupWindow.dismiss();
		} else if (tempFile.exists()) {
			startThePdf(tempFile.getPath());
			popupWindow.dismiss();

		} else {
			SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					FileOutputStream out = null;
					// Only a non-empty 200 body is written; each length test comes before its
					// string compare, and a body that is exactly Error! or the state 2 JSON is
					// treated as a server error and not saved.
					if (statusCode == 200 && responseBody.length > 0) {
						if (responseBody.length == "Error!".length() && "Error!".equals(new String(responseBody))) {
							ToastUtils.show("获取数据失败");
							return;
						}
						if (responseBody.length == "{\"state\":\"2\"}".length()
								&& "{\"state\":\"2\"}".equals(new String(responseBody))) {
							ToastUtils.show("获取数据失败");
							return;
						}

						// On a write failure the partial file is deleted so onFinish does not open
						// it and later calls do not reuse it as a cached preview.
						try {
							out = new FileOutputStream(tempFile);
							out.write(responseBody);
							out.flush();

						} catch (Exception e) {
							e.printStackTrace();
							tempFile.delete();
							ToastUtils.show("数据加载失败");
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						ToastUtils.show("数据加载失败");
					}
				}

				@Override
				public void onFinish() {
					// onFinish runs after success or failure; it opens the file whenever one now
					// exists and dismisses the popup in every case.
					if (tempFile.exists()) {
						startThePdf(tempFile.getPath());
					}
					popupWindow.dismiss();
					super.onFinish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		// Each tab acts only when not already selected: it flips byPopularity, swaps the highlight
		// colours and reloads, so tapping the active tab does nothing.
		switch (v.getId()) {
		case R.id.point_rank:
			if (byPopularity) {
				byPopularity = byPopularity ? false : true;
				point_rank.setTextColor(Color.WHITE);
				point_rank.setBackgroundColor(Color.parseColor("#56ABE4"));
				hot_rank.setTextColor(Color.BLACK);
				hot_rank.setBackgroundColor(Color.WHITE);
				reLoad();
			}
			break;
		case R.id.hot_rank:
			if (!byPopularity) {
				byPopularity = byPopularity ? false : true;
				point_rank.setTextColor(Color.BLACK);
				point_rank.setBackgroundColor(Color.WHITE);
				hot_rank.setBackgroundColor(Color.parseColor("#56ABE4"));
				hot_rank.setTextColor(Color.WHITE);
				reLoad();
			}
			break;
		}
	}

	private void startThePdf(String path) {
		// Opens MuPDF on a local path given both as the data URI and as the path extra, with flag
		// 11 and the local and res_preview markers set.
		Intent intent = new Intent(getActivity(), MuPDFActivity.class);

		intent.setData(Uri.parse(path));
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", path);
		intent.putExtra("flag", 11);
		intent.putExtra("local", true);
		intent.putExtra("res_preview", true);
		startActivity(intent);

	}
}
