/*
 * Shows the current user's own entry in an evaluation activity as a single list row, and lets the
 * user open the entry's file, vote for it or share it. getUrl and getParams supply the relative
 * path and the activity id from the host intent, and showListView parses the fetched result into
 * the info field. The adapter reads info.sign directly each time a row is bound, so info must be
 * parsed before the list draws. getView also writes the activityName and id fields that showShare
 * later reads, so sharing uses the values from the most recent binding. Tapping the detail button
 * either downloads and opens a PDF through a loading overlay or passes the file's absolute URL to
 * a media screen.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.artifex.mupdflib.MuPDFActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActMyBean;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActPlayerPointsUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaActMy extends BasePagerFragment implements OnClickListener{
	/**
	 * Parsed response; the row and all its click handlers read info.sign from this one bean rather
	 * than from the list.
	 */
	private EvaActMyBean info;
	
	private EvaActMy evamy;
	
	private TextView hot_rank,point_rank;
	
	private FrameLayout groups_in_org;
	
	private boolean manage,state;
	
	private MyAdapter adapter;
	
	@Override
	protected String getUrl() {
		return path;
	}
	
	private String activityName;
	private boolean isSearch = false;
	private String path = "activity/evaluate/mySign";
	
	@Override
	protected void addOtherSearchCondition() {
		// The manager flag comes from the host intent's "manager" extra and defaults to false; the
		// sort control is hidden on this tab.
		manage = getActivity().getIntent().getBooleanExtra("manager", false);
		sort.setVisibility(View.GONE);
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The activity id comes from the host intent's "id" extra, or 0 when it is absent.
		params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
		return params;
	}
	
	@Override
	protected void showListView() {
		Log.d("evaactplay", "---------次数--------");
		// The refresh indicator is stopped first, so it clears even when parsing fails and the
		// method returns early.
		listView.onRefreshComplete();
		try {
			Gson gson = new Gson();
			// A malformed body makes Gson throw; the user gets a toast, and the previous list and
			// adapter are left as they were.
			info = gson.fromJson(result, EvaActMyBean.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			return;
		}

		// A fresh load empties the list and a load-more keeps it, but the adapter's row count does
		// not depend on the list.
		if (!isLoadMore) {
			list.clear();
		}
	
		// A null bean, for example from an empty body, shows the no-entries message instead of the
		// list.
		if (info == null) {
			Log.d("appcenter", "7------------");
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何参赛作品");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// The adapter and item listener are created only once; later loads just notify, and
			// the rebound row then reads the newly parsed info.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(getActivity(),
								EvaActPlayerPointsUI.class);
						// The host must be ActivityDetailUI, because the activity id and the
						// public-judges flag are read from its detail fragment, and the sign id is
						// read from this entry.
						ActivityDetailUI act = (ActivityDetailUI) EvaActMy.this.getActivity();
						intent.putExtra("act_id", act.getActivityDetailFragment().act_info.id);
						intent.putExtra("public_judge", act.getActivityDetailFragment().act_info.makePublicJudges);
						intent.putExtra("sign_id", info.sign.id);
						startActivity(intent);
					}
				});
				
			}
			// The load-more flag is reset so that the next load clears the list again.
			if(isLoadMore) isLoadMore=false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public int getCount() {
			// The row count is always one, for the user's single sign-up, whatever the size of the
			// backing list.
			return 1;
		}

		public View getView(int position, View view, ViewGroup arg2) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.eva_act_sign_item, null);

				holder.share = (TextView) view.findViewById(R.id.share);// 分享
				holder.file_type = (TextView) view.findViewById(R.id.file_type);// 使用软件
				holder.title = (TextView) view.findViewById(R.id.title);// 标题
				holder.point = (TextView) view.findViewById(R.id.point);// 平均分
				holder.hot = (TextView) view.findViewById(R.id.hot);// 热度

				holder.show_detail = (TextView) view
						.findViewById(R.id.show_detail);
				holder.support = (TextView) view.findViewById(R.id.support);

				holder.progress = (TextView) view.findViewById(R.id.progress);

				// File type is hidden and name is shown only when the row is inflated; the later
				// visibility check on name depends on this.
				holder.file_type.setVisibility(View.GONE);

				holder.name = (TextView) view.findViewById(R.id.name);
				holder.name.setVisibility(View.VISIBLE);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			//项目名称
			activityName = info.sign.activityName;
			//参赛者的名字
			final String name = info.sign.displayName;
			//作品id
			id = info.sign.id;
			//主题
			final String title = info.sign.title;
			//判断是不是要显示分享按钮
			String uerStag = info.sign.userStag.trim();
			// The first owner check trims both stags, so values that differ only in outer
			// whitespace still count as a match here.
			String username = SharedUtils.getString(getContext(), "user_stag", "").trim();
			Log.d("------------", "userStag: " + uerStag + "uesrname: "+username);
			
			if(uerStag.equals(username)){
				holder.share.setVisibility(View.VISIBLE);
			} else {
				holder.share.setVisibility(View.GONE);
			}
			
			if(holder.name.getVisibility() == View.VISIBLE){
				// The contestant's name is shown only when the activity makes contestants public;
				// otherwise it is masked as "***".
				if(((ActivityDetailUI)mContext).getActInfo().makePublicContestant){
					holder.name.setText("参赛者：" + info.sign.displayName);
				} else {
					holder.name.setText("参赛者：" + "***");
				}
			}
			
			// An entry without a title counts as not yet submitted: share, detail and support are
			// hidden, which overrides the share visibility set above.
			if (info.sign.title == null) {
				holder.share.setVisibility(View.GONE);
				holder.show_detail.setVisibility(View.GONE);
				holder.support.setVisibility(View.GONE);
				
				holder.title.setText(info.sign.displayName + "暂未投稿");
			} else {
				holder.title.setText(info.sign.title);
				
				holder.show_detail.setVisibility(View.VISIBLE);
				holder.support.setVisibility(View.VISIBLE);

				// This second owner check does not trim, so a stag that differs only in whitespace
				// shows share above but hides it here.
				if(info.sign.userStag.equals(SharedUtils.getString(getContext(), "user_stag", ""))){
					holder.share.setVisibility(View.VISIBLE);
				} else {
					holder.share.setVisibility(View.GONE);
				}
			}
			
			// The score is labelled final only when every group has evaluated and there is at
			// least one group. For example, 3 of 3 is final, while 2 of 3 or 0 of 0 is current.
			if(info.sign.evaluateNum == info.sign.evaluateGroupNum && info.sign.evaluateGroupNum != 0){
				holder.point.setText("最终平均得分：" + (info.sign.average==0?0:info.sign.average));
			} else {
				holder.point.setText("目前平均得分：" + (info.sign.average==0?0:info.sign.average));
			}
			
			holder.hot.setText("已有：" + info.sign.popularity + "人支持");

			holder.show_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A path ending in swf, in any case, is swapped for a PDF of the same name.
					// For example, "doc\a.swf" becomes "doc\a.pdf" and then "doc/a.pdf". Any other
					// path goes to the media screen as an absolute API URL.
					if (info.sign.path.toLowerCase().endsWith("swf")) {
						showPdf((info.sign.path.substring(0, info.sign.path.length() - 3) + "pdf").replace(
								"\\", "/"));
					} else {
						Intent intent = new Intent(getActivity(),
								EvaShowPdfUI.class);
						intent.putExtra(
								"media_path",
								ApiHttpClient.getAbsoluteApiUrl(info.sign.path));
						intent.putExtra("vedio", true);
						intent.putExtra("fromRes", true);
						startActivity(intent);
					}
				}
			});

			holder.support.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The vote is sent by sign id alone.
					RequestParams params = new RequestParams();
					params.put("sign.id", info.sign.id);
					SokeApi.loadData("activity/evaluate/vote", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int arg0, Header[] arg1,
										byte[] arg2) {
									try {
										JSONObject json = new JSONObject(
												new String(arg2));
										String state = json.getString("state");
										// On state "1" the local popularity is incremented so the
										// row updates without a refetch, and the host's fourth
										// pager reloads. State "2" means the user already voted.
										// Any other state, or an unparsable body, reports failure.
										if ("1".equals(state)) {
											ToastUtils.show("支持成功");
											info.sign.popularity ++;
											MyAdapter.this.notifyDataSetChanged();
											((BasePagerFragment) ((ActivityDetailUI) getActivity())
													.adapter.pagers[3]).reLoad();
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
								public void onFailure(int arg0, Header[] arg1,
										byte[] arg2, Throwable arg3) {
									ToastUtils.show("网络异常");
								}
							});
				}
			});

			holder.share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// name and title were captured as finals when this row was bound.
					showShare(name, title);
				}
			});
			
			// Progress is shown as evaluated over groups, for example "2/3".
			holder.progress.setText("评分进度：" + info.sign.evaluateNum + "/" + info.sign.evaluateGroupNum);
			return view;
		}

		class Holder {
			TextView share, file_type, title, point, hot;

			TextView show_detail, support;

			TextView progress, name;
		}
	}
	
	protected void showPdf(String store_path) {
		
		TLog.log("显示pdf");
		downLoadPdf(store_path);
	}
	
	/**
	 * Full-screen loading overlay, kept in a field so the download callbacks can dismiss it.
	 */
	private PopupWindow popupWindow;
	
	protected void downLoadPdf(String url) {

		FrameLayout loadingView = (FrameLayout) View.inflate(getActivity(),
				R.layout.loading, null);
		final TextView textView = (TextView) loadingView.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");
		popupWindow = new PopupWindow(loadingView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The overlay is focusable and ignores outside touches, so it blocks the screen until it
		// is dismissed.
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(((BaseActivity) getActivity()).main,
				Gravity.CENTER, 0, 0);

		// The file name is the text after the last slash, for example "doc/a.pdf" gives "a.pdf"; a
		// URL with no slash uses the whole string.
		int index = url.lastIndexOf("/") + 1;
		String fileName = url.substring(index, url.length());
		TLog.log("fileName=" + fileName);
		// Cached copies are checked in order: a copy in the download folder opens in PDFPreviewUI,
		// a preview copy opens in MuPDF, and otherwise the file is fetched into the preview
		// folder.
		File tempFile = new File(DownloadUtils.PREVIEW, fileName);
		File localFile = new File(
				DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
		TLog.log("filepath=" + tempFile.getPath());
		// The preview directory is created first so that the output stream can create the file.
		if (!tempFile.getParentFile().exists()) {
			tempFile.getParentFile().mkdirs();
		}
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
			// The library calls onFinish after onSuccess or onFailure, so the viewer opens only if
			// onSuccess wrote the file, and the overlay is dismissed either way.
			SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					if (tempFile.exists()) {
						startThePdf(tempFile.getPath());
					}
					popupWindow.dismiss();
					super.onFinish();
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					// Only a non-empty 200 body is saved. Bodies of exactly "Error!" (6 bytes) or
					// {"state":"2"} (13 bytes) are server error replies, not files, and the length
					// test skips building a string for every other body.
					if (arg0 == 200 && arg2.length > 0) {
						if (arg2.length == 6
								&& "Error!".equals(new String(arg2))) {// 下载的文件为Error!，表示下载出错
							ToastUtils.show("获取数据失败");
							return;
						}
						if (arg2.length == 13
								&& "{\"state\":\"2\"}".equals(new String(arg2))) {// 返回state为2，表示获取失败
							ToastUtils.show("获取数据失败");
							return;
						}
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(tempFile);
							fos.write(arg2);
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
							// A failed write deletes the partial file, so onFinish does not open
							// it and a later tap does not treat it as a cached preview.
							tempFile.delete();
							ToastUtils.show("数据加载失败");
						} finally {
							if (fos != null) {
								try {
									fos.close();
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
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					ToastUtils.show("网络错误");
				}
			});
		}
	}

	/**
	 * Opens the local file in MuPDFActivity, passing the path both as intent data and as the
	 * "path" extra, with extras that mark it as a local preview.
	 */
	private void startThePdf(String path) {
		Intent intent = new Intent(getActivity(), MuPDFActivity.class);
		intent.setData(Uri.parse(path));
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", path);
		intent.putExtra("flag", 11);
		intent.putExtra("local", true);
		intent.putExtra("res_preview", true);
		startActivity(intent);
	}

	/**
	 * The id is written by getView from info.sign.id and becomes the share URL's id parameter.
	 */
	private int id;
	private String content = "请给TA投一票";
	private void showShare(String nameWho, String title) {
		// The share text joins the contestant name, the title and the activity name from the last
		// binding. The URL carries type 8, the entry id, and the URL-encoded text and content.
		String text = nameWho + "的" + title + "正在参加" + activityName + "活动";
		String share_url = "http://www.course-share.example/shareIndex.html?type=8&id="
				+ id + "&title=" + Uri.encode(text) + "&content=" + Uri.encode(content);
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(true);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(text);
		// titleUrl QQ和QQ空间跳转链接
		TLog.log("share_url=" + share_url);
		oks.setTitleUrl(share_url);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(content);
		oks.setImageUrl("http://www.course-share.example/download/app/logo.png");
		// url在微信、微博，Facebook等平台中使用
		oks.setUrl(share_url);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite("课程分享网");
		// Each share outcome, whether error, completion or cancel, is reported only as a toast.
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable paramThrowable) {
				ToastUtils.show("分享失败");
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				ToastUtils.show("分享成功");
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				ToastUtils.show("分享取消");
			}
		});

		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(share_url);

		// The customize callback only logs the platform and content type; the share parameters are
		// passed on unchanged.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform,
					Platform.ShareParams paramsToShare) {
				TLog.log("platform=" + platform.getName());
				TLog.log("paramsToShare=" + paramsToShare.getContentType());
			}
		});
		oks.show(getContext());
	}
}
