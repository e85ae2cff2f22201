/*
 * Binds rows of shared lesson entries (ExplainLessonList) and gives each row a look button that
 * opens a three-choice menu: play, view attachments or share. Play loads preView.html through
 * SokeApi with type 3 and the row's id, parses the body into ResourceInfo and passes it to
 * showDialog. showDialog builds a dialog with an audio section and a video section. Each offers a
 * free preview and a paid play, which first posts to updateUserTokenAndTicketWhenPlayEx.html and
 * opens VedioUI only when the reply's state is 1. The dialog field holds the one open dialog, so
 * listeners can close it and a new one replaces the old.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.bean.ResourceInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ExclosureUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class TalkingOtherShareAdapter extends
		ListViewBaseAdapter<ExplainLessonList> {

	public TalkingOtherShareAdapter(List list, Context context) {
		super(list, context);

	}

	boolean isPlaying = true;

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Reuses the recycled row's Holder when there is one, so findViewById runs only once per
		// inflated row.
		Holder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.talking_other_item,
					null);
			holder = new Holder();
			holder.look = (TextView) convertView.findViewById(R.id.look);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.display_name);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final so the click listeners below capture this row's item; the listener is set again on
		// every bind because a recycled view would otherwise still act on the item it showed
		// before.
		final ExplainLessonList info = list.get(position);

		holder.look.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("请选择");
				builder.setItems(manages, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into manages: 0 is 播放 (play), 1 is 查看附件 (view
						// attachments), 2 is 分享 (share).
						switch (which) {
						case 0:
							RequestParams params = new RequestParams();
							params.put("type", 3);
							params.put("id", info.id);
							SokeApi.loadData("preView.html", params,
									new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode,
												Header[] headers,
												byte[] responseBody) {
											try {
												// This local info is the parsed reply and shadows
												// the row item; a parse failure or an exception
												// thrown inside showDialog lands in the catch and
												// shows a data-error toast.
												ResourceInfo info = GsonUtils
														.fromJson(
																responseBody,
																ResourceInfo.class);
												showDialog(info, position);
											} catch (Exception e) {
												e.printStackTrace();
												ToastUtils
														.show("网络数据异常");
											}
										}

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												byte[] responseBody,
												Throwable error) {
											ToastUtils
													.show("网络错误");
										};
									});
							break;
						case 1:
							Intent intent2 = new Intent(mContext,
									ExclosureUI.class);
							intent2.putExtra("id", info.id);
							intent2.putExtra("others", true);
							mContext.startActivity(intent2);
							break;
						case 2:
							AppCenterUI.afterCreate(info.title,
									mContext.getString(R.string.share_talk),
									mContext, info.id, 2);
							break;
						}
					}
				});
				builder.show();
			}
		});

		holder.name.setText("创建人："+info.display_name);
		// A null subject shows as an empty value after the label rather than the text null.
		holder.subject.setText("学科："+(info.subject==null?"":info.subject));
		// Keeps the text before the first T, so a value like yyyy-MM-ddTHH:mm:ss shows only its
		// date part; a null create_time throws here.
		holder.time.setText("分享时间：" + info.create_time.split("T")[0]);
		holder.title.setText(info.title);
		return convertView;
	}

	/**
	 * Menu labels in the order the switch in getView expects; reordering them changes which action
	 * each index runs.
	 */
	private String[] manages = { "播放", "查看附件", "分享" };
	/**
	 * The dialog showDialog created last; play and preview listeners dismiss it, and showDialog
	 * closes it before replacing it.
	 */
	AlertDialog dialog = null;
	/**
	 * Sent unchanged with each paid play request as userTicketsInfo.id, alongside par_value as
	 * userTicketsInfo.par_value.
	 */
	private int tickets_id;
	private double par_value;

	protected void showDialog(final ResourceInfo info, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("说课案：");

		// Both sections start hidden; the loop below shows only the ones for which a resource
		// exists.
		View view = View.inflate(mContext, R.layout.share_look_dialog, null);
		LinearLayout audio = (LinearLayout) view.findViewById(R.id.audio);
		audio.setVisibility(View.GONE);
		LinearLayout video = (LinearLayout) view.findViewById(R.id.video);
		video.setVisibility(View.GONE);

		TextView audio_pre = (TextView) view.findViewById(R.id.audio_pre);
		TextView audio_play = (TextView) view.findViewById(R.id.audio_play);
		TextView audio_price = (TextView) view.findViewById(R.id.audio_price);
		TextView video_pre = (TextView) view.findViewById(R.id.video_pre);
		TextView video_play = (TextView) view.findViewById(R.id.video_play);
		TextView video_price = (TextView) view.findViewById(R.id.video_price);

		final List<ResourceList> resourceList = info.resourceList;
		final List<ResourceInfo.ResourceCostList> resourceCostList = info.resourceCostList;

		// Resources and their costs are paired by index, so resourceCostList needs at least as
		// many entries as resourceList or get(i) throws; an empty resourceList leaves both
		// sections hidden.
		for (int i = 0; i < resourceList.size(); i++) {
			final ResourceList resourceInfo = resourceList.get(i);
			final ResourceInfo.ResourceCostList resourceCostInfo = resourceCostList.get(i);

			// Type a goes to the audio section and any other type to the video section; if two
			// resources fall in one section, the later one overwrites its price and listeners, so
			// the last wins.
			if (resourceList.get(i).resource_type.equals("a")) {
				audio.setVisibility(View.VISIBLE);
				audio_price.setText("价格（元）："
						+ Utils.get2Number(resourceCostInfo.tokens.doubleValue()));

				// Paid play: the server answers with JSON whose state picks the outcome: 1 opens
				// VedioUI with resourceID and the absolute URL of store_path plus w_res_name and
				// closes the dialog, 2 toasts insufficient balance, 3 toasts incomplete user info,
				// and any other value toasts play failed.
				audio_play.setOnClickListener(new View.OnClickListener() {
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
						SokeApi.loadData(
								"updateUserTokenAndTicketWhenPlayEx.html",
								params, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int arg0,
											Header[] arg1, byte[] arg2) {
										// A non-JSON body or a missing state key throws into the
										// catch and shows the data-error toast instead of playing.
										try {
											JSONObject json = new JSONObject(
													new String(arg2));
											int state = json.getInt("state");
											switch (state) {
											case 1:
												Intent intent = new Intent(
														mContext,
														VedioUI.class);
												intent.putExtra("resourceID",
														resourceInfo.id);
												intent.putExtra(
														"vediopath",
														ApiHttpClient
																.getAbsoluteApiUrl(resourceInfo.store_path
																		+ resourceInfo.w_res_name));
												mContext.startActivity(intent);

												// dialog is the field assigned at the end of
												// showDialog, which has already run before any
												// button in that dialog can be clicked.
												dialog.dismiss();
												break;
											case 2:
												ToastUtils
														.show("对不起，您的余额不足");
												break;
											case 3:
												ToastUtils
														.show("您的信息未完善");
												break;
											default:
												ToastUtils.show("播放失败");
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
											ToastUtils
													.show("网络数据异常");
										}
									}

									@Override
									public void onFailure(int arg0,
											Header[] arg1, byte[] arg2,
											Throwable arg3) {

										ToastUtils
												.show("网络连接失败网络数据异常");
									}
								});
					}
				});

				// Preview skips the server call and sends noCommends instead of resourceID,
				// opening the same file URL without charge.
				audio_pre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, VedioUI.class);
						intent.putExtra("noCommends", true);
						intent.putExtra(
								"vediopath",
								ApiHttpClient
										.getAbsoluteApiUrl(resourceInfo.store_path
												+ resourceInfo.w_res_name));
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				});

			} else {
				video.setVisibility(View.VISIBLE);
				video_price.setText("价格（元）："
						+ Utils.get2Number(resourceCostInfo.tokens.doubleValue()));

				// Same request and state handling as the audio play button, bound to this
				// resource's cost entry.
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

						SokeApi.loadData(
								"updateUserTokenAndTicketWhenPlayEx.html",
								params, new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int arg0,
											Header[] arg1, byte[] arg2) {
										try {
											JSONObject json = new JSONObject(
													new String(arg2));
											int state = json.getInt("state");
											switch (state) {
											case 1:
												Intent intent = new Intent(
														mContext,
														VedioUI.class);
												intent.putExtra("resourceID",
														resourceInfo.id);
												intent.putExtra(
														"vediopath",
														ApiHttpClient
																.getAbsoluteApiUrl(resourceInfo.store_path
																		+ resourceInfo.w_res_name));
												mContext.startActivity(intent);

												dialog.dismiss();
												break;
											case 2:
												ToastUtils
														.show("对不起，您的余额不足");
												break;
											case 3:
												ToastUtils
														.show("您的信息未完善");
												break;
											default:
												ToastUtils.show("播放失败");
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
											ToastUtils
													.show("网络数据异常");
										}
									}

									@Override
									public void onFailure(int arg0,
											Header[] arg1, byte[] arg2,
											Throwable arg3) {

										ToastUtils
												.show("网络连接失败网络数据异常");

									}
								});
					}
				});

				// Free video preview, built the same way as the audio one.
				video_pre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, VedioUI.class);
						intent.putExtra("noCommends", true);
						intent.putExtra(
								"vediopath",
								ApiHttpClient
										.getAbsoluteApiUrl(resourceInfo.store_path
												+ resourceInfo.w_res_name));
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				});
			}
		}

		builder.setView(view);
		builder.setNegativeButton("取消", null);

		// Closes any dialog left from an earlier call so only one stays on screen and the field
		// always matches the shown dialog.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Caches the row's text views in the convertView tag.
	 */
	class Holder {
		TextView look;
		TextView title;
		TextView subject;
		TextView time;
		TextView name;
	}
}
