/*
 * Shows one shared lesson item taken from the "itemInfo" extra, with buttons to play it or view
 * its attachments. Play first rejects the user's own items, then asks "preView.html" which
 * resources the user may access. It opens a dialog offering a free preview and a paid play for the
 * audio and the video resource. Paid play posts a charge request and opens VedioUI only when the
 * reply state is 1. The dialog is kept in a field so click handlers can dismiss it and a later
 * showDialog can replace it.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.bean.ResourceInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class TalkingDetailUI extends BaseActivity implements View.OnClickListener {

	private LinearLayout creater, title, controler, subject, sharetime;
	private ExplainLessonList info;
	private double par_value;
	private int tickets_id;
	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.talking_detail_ui;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// info must be read before initView, which fills every field from it.
		info = (ExplainLessonList) getIntent().getSerializableExtra("itemInfo");
		initView();
	}

	private void initView() {
		title_bar = (RelativeLayout) this.findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("说课详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		controler = (LinearLayout) findViewById(R.id.controler);
		title = (LinearLayout) findViewById(R.id.title);
		creater = (LinearLayout) findViewById(R.id.creater);
		subject = (LinearLayout) findViewById(R.id.subject);
		sharetime = (LinearLayout) findViewById(R.id.sharetime);

		setTextInfo(title, "标题", info.title);
		setTextInfo(creater, "创建人", info.display_name);
		setTextInfo(subject, "学科", info.subject);
		// Replacing "T" turns a timestamp shaped like yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss
		// for display.
		setTextInfo(sharetime, "分享时间",
				info.create_time.replace("T", " "));

		((Button) controler.getChildAt(0)).setText("播放");
		((Button) controler.getChildAt(1)).setText("查看附件");
		controler.getChildAt(0).setOnClickListener(this);
		controler.getChildAt(1).setOnClickListener(this);
		controler.getChildAt(0).setVisibility(View.VISIBLE);
		controler.getChildAt(1).setVisibility(View.VISIBLE);
	}

	/**
	 * Each row is a LinearLayout whose child 0 shows the label and child 1 the value.
	 */
	private void setTextInfo(LinearLayout l, String name, String value) {
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			TLog.log("user_stag="
					+ GlobleContext.getInstance().getInfo().basicUserTo.user_stag
					+ "----create_user_stag=" + info.create_user_stag);
			// Matching stags mean the current user created this item, so only a toast is shown and
			// no request is made.
			if(GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(info.create_user_stag)){
				ToastUtils.show("这是您自己的资源，请到“我的说课”中查看");
			}else{
				RequestParams params = new RequestParams();
				// The type value 3 and the item id are sent as given to the preview endpoint.
				params.put("type", 3);
				params.put("id", info.id);// realted resource-ID
				SokeApi.loadData("preView.html", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								try {
									// This local info shadows the activity's info field inside the
									// callback and holds the parsed preview reply.
									ResourceInfo info = GsonUtils
											.fromJson(responseBody, ResourceInfo.class);
	
									// An empty resource list is read as no permission to play. A
									// parse failure, or an exception from showDialog, lands in the
									// catch and shows the data-error toast.
									if (info.resourceList.size() == 0) {
										ToastUtils.show("您没有播放该资源的权限");
									} else {
										showDialog(info);
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("网络数据异常");
								}
							}
	
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								// Any request failure, whatever the status code, gives the same
								// toast.
								ToastUtils.show("网络错误");
							}
						});
			}
			break;
		case R.id.btn2:
			Intent intent = new Intent(this, ExclosureUI.class);
			intent.putExtra("id", info.id);
			intent.putExtra("others", true);
			startActivity(intent);
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * The dialog field is shared by showDialog and the listeners it installs, which dismiss it
	 * after starting the player.
	 */
	AlertDialog dialog = null;

	/**
	 * Both sections start hidden and are revealed only for the resource types present in the
	 * reply.
	 */
	protected void showDialog(final ResourceInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("说课案：");
		View view = View.inflate(this, R.layout.share_look_dialog, null);
		LinearLayout audio, video;
		audio = (LinearLayout) view.findViewById(R.id.audio);
		audio.setVisibility(View.GONE);
		video = (LinearLayout) view.findViewById(R.id.video);
		video.setVisibility(View.GONE);
		// audio
		TextView audio_pre, audio_play, audio_price;
		audio_pre = (TextView) view.findViewById(R.id.audio_pre);
		audio_play = (TextView) view.findViewById(R.id.audio_play);
		audio_price = (TextView) view.findViewById(R.id.audio_price);
		// video
		TextView video_pre, video_play, video_price;
		video_pre = (TextView) view.findViewById(R.id.video_pre);
		video_play = (TextView) view.findViewById(R.id.video_play);
		video_price = (TextView) view.findViewById(R.id.video_price);

		// The two lists are paired by index, so the cost list must be at least as long as the
		// resource list. Otherwise get(i) throws, and the caller's catch reports a data error.
		List<ResourceList> resourceList = info.resourceList;
		List<ResourceInfo.ResourceCostList> resourceCostList = info.resourceCostList;
		for (int i = 0; i < resourceList.size(); i++) {
			final ResourceList resourceInfo = resourceList.get(i);
			final ResourceInfo.ResourceCostList resourceCostInfo = resourceCostList.get(i);
			// Type "a" fills the audio section and any other type the video section. If two
			// resources share a section, the later one overwrites its price and listeners.
			if (resourceList.get(i).resource_type.equals("a")) {
				audio.setVisibility(View.VISIBLE);
				audio_price.setText("价格（元）："+Utils.get2Number(resourceCostInfo.tokens
						.doubleValue()));
				audio_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A paid play sends the cost entry id, the creator's stag, the ticket
						// fields, the share id and the token amount.
						RequestParams params = new RequestParams();
						params.put("expenditureRecordInfo.resource_id",
								resourceCostInfo.id);
						params.put("expenditureRecordInfo.rec_user_stag",
								resourceInfo.create_user_stag);
						params.put("userTicketsInfo.id", tickets_id);
						params.put("userTicketsInfo.par_value", par_value);
						params.put("share_id", resourceCostInfo.share_id);
						params.put("tokens", resourceCostInfo.tokens);
						SokeApi.loadData("updateUserTokenAndTicketWhenPlayEx.html",
								params, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										try {
											JSONObject info = new JSONObject(
													new String(responseBody));
											// A missing or non-integer "state" throws
											// JSONException and is reported as a data error. State
											// 1 plays the item, state 2 means the balance is too
											// low, and any other value is a failure.
											int state = info.getInt("state");
											switch (state) {
											case 1:
												Intent intent = new Intent(
														TalkingDetailUI.this,
														VedioUI.class);
												intent.putExtra("resourceID",
														resourceInfo.id);
												// The playable URL is built from store_path followed
												// by w_res_name, made absolute by ApiHttpClient.
												intent.putExtra("vediopath",
														ApiHttpClient.getAbsoluteApiUrl(
																resourceInfo.store_path + resourceInfo.w_res_name));
												startActivity(intent);
												// dialog is assigned before any of its buttons can
												// be clicked, so here it refers to the dialog
												// holding this button.
												dialog.dismiss();
	
												break;
											case 2:
												ToastUtils.show("对不起，您的余额不足");
												break;
											default:
												ToastUtils.show("播放失败");
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
											ToastUtils.show("网络数据异常");
										}
	
									}
	
									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										ToastUtils.show("网络连接失败网络数据异常");
									}
								});
	
					}
				});
				// Preview starts the player without charging and without a resourceID, passing the
				// noCommends flag instead.
				audio_pre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TalkingDetailUI.this,
								VedioUI.class);
						intent.putExtra("noCommends", true);
						intent.putExtra("vediopath", ApiHttpClient
								.getAbsoluteApiUrl(resourceInfo.store_path
										+ resourceInfo.w_res_name));
						startActivity(intent);
						dialog.dismiss();
					}
				});

			} else {// video
				// The video branch repeats the audio steps with the video views.
				video.setVisibility(View.VISIBLE);
				video_price.setText("价格（元）："+Utils.get2Number(resourceCostInfo.tokens
						.doubleValue()));
				video_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RequestParams params = new RequestParams();
						params.put("expenditureRecordInfo.resource_id",
								resourceCostInfo.id);
						params.put("expenditureRecordInfo.rec_user_stag",
								resourceInfo.create_user_stag);
						params.put("userTicketsInfo.id", tickets_id);
						params.put("userTicketsInfo.par_value", par_value);
						params.put("share_id", resourceCostInfo.share_id);
						params.put("tokens", resourceCostInfo.tokens);
						SokeApi.loadData("updateUserTokenAndTicketWhenPlayEx.html",
								params, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										try {
											JSONObject info = new JSONObject(
													new String(responseBody));
											// The video play reply uses the same state meanings as
											// audio: 1 plays, 2 means low balance, anything else
											// fails.
											int state = info.getInt("state");
											switch (state) {
											case 1:
												Intent intent = new Intent(
														TalkingDetailUI.this,
														VedioUI.class);
												intent.putExtra("resourceID",
														resourceInfo.id);
												intent.putExtra("vediopath",
														ApiHttpClient.getAbsoluteApiUrl(
																resourceInfo.store_path + resourceInfo.w_res_name));
												startActivity(intent);
												dialog.dismiss();
												break;
											case 2:
												ToastUtils.show("对不起，您的余额不足");
												break;
											default:
												ToastUtils.show("播放失败");
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
											ToastUtils.show("网络数据异常");
										}
	
									}
	
									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										ToastUtils.show("网络连接失败网络数据异常");
									}
								});
	
					}
				});
				// Video preview, like audio preview, opens the player without a charge request.
				video_pre.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TalkingDetailUI.this,
								VedioUI.class);
						intent.putExtra("noCommends", true);
						intent.putExtra("vediopath", ApiHttpClient
								.getAbsoluteApiUrl(resourceInfo.store_path
										+ resourceInfo.w_res_name));
						startActivity(intent);
						dialog.dismiss();
					}
				});
			}
		}

		builder.setView(view);
		builder.setNegativeButton("取消", null);
		// Any dialog from an earlier play tap is dismissed before the field is replaced, so only
		// the newest one stays on screen.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = builder.create();
		dialog.show();
	}
}
