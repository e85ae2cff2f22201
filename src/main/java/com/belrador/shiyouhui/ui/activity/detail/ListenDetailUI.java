/*
 * Shows one listen lesson, passed in through the intent extra "itemInfo", and lets its owner
 * delete, edit, price, share, broadcast or review it. onCreate reads the lesson, initView fills
 * the label and value rows, and initControler picks which of five controller buttons appear from
 * info.type and info.listen_state; onClick then dispatches on the clicked view id. Each server
 * action goes through SokeApi.loadData with an AsyncHttpResponseHandler and, on success, sets a
 * result code (2 after delete, 3 after an edit or restart) and finishes. A live broadcast runs
 * getLiveStreamPath, then live, then PublishActivity, then getLiveRecorderInfo when it returns.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.LiveListenEndRecorderInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.PublishActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class ListenDetailUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;

	/**
	 * The lesson on screen, taken from the launching intent; restartLive writes title, tokens and
	 * is_free into it before sending the request.
	 */
	private ListenLessons info;
	/**
	 * Checked by finish to decide whether to return result code 1 with the lesson and its list
	 * position.
	 */
	private boolean isupdated;

	/**
	 * Taken by position from the controler layout in initView. onClick treats btn1 as delete, btn2
	 * as change, btn3 as live, btn4 as edit and btn5 as audience management.
	 */
	private Button audience;
	private Button update;
	private Button change;
	private Button live;
	private Button delete;

	/**
	 * Type labels: index 0 is shown for info.type 1 (on demand), index 1 for info.type 2 (live).
	 */
	private String[] types = { "点播", "直播" };
	/**
	 * Shared loading dialog for live requests, created on first use in onClick. It is dismissed
	 * when the stream request fails or when the camera chooser in live closes.
	 */
	private ProgressDialog dialog;


	/**
	 * Each row's child 0 is the label and child 1 the value, both filled by setTextInfo. The
	 * tokens field holds the join_time row and resourceType holds the out_time row.
	 */
	private LinearLayout tokens;
	private LinearLayout resourceType;
	private LinearLayout grade;
	private LinearLayout subject;
	private LinearLayout type;
	private LinearLayout create_time;
	private LinearLayout builder;
	private LinearLayout decr;
	private LinearLayout title;
	private LinearLayout controler;
	

	/**
	 * 选择的摄像头：0后置，1前置
	 */
	int cameraID = -1;
	
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later method dereferences info, so the launching intent must carry a ListenLessons
		// under "itemInfo".
		info = (ListenLessons) getIntent().getSerializableExtra("itemInfo");
		initView();
	}

	/**
	 * Builds the screen by child position. Title bar child 0 gets the title, child 1 becomes the
	 * share icon and child 2 is shown; both are wired to onClick.
	 */
	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("听课详情");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		//设置分享图标类型
		title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);

		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		controler =(LinearLayout) findViewById(R.id.controler);
		title =(LinearLayout) findViewById(R.id.title);
		grade =(LinearLayout) findViewById(R.id.grade);
		tokens =(LinearLayout) findViewById(R.id.join_time);
		resourceType =(LinearLayout) findViewById(R.id.out_time);
		tokens.setVisibility(View.VISIBLE);
		findViewById(R.id.line6).setVisibility(View.VISIBLE);
		
		builder =(LinearLayout) findViewById(R.id.builder);
		subject =(LinearLayout) findViewById(R.id.subject);
		type =(LinearLayout) findViewById(R.id.type);
		create_time =(LinearLayout) findViewById(R.id.create_time);
		decr =(LinearLayout) findViewById(R.id.dicr);
		decr.setVisibility(View.VISIBLE);
		((TextView)decr.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		
		// A null recommend is shown as an empty description.
		if (info.recommend!=null) {
			setTextInfo(decr, "资源描述", info.recommend);
		}else {
			setTextInfo(decr, "资源描述", "");
		}
		
		// Buttons are chosen by child index, so reordering the layout's children changes which
		// button gets which role.
		delete = (Button) controler.getChildAt(0);
		update = (Button) controler.getChildAt(3);
		audience = (Button) controler.getChildAt(4);
		change = (Button) controler.getChildAt(1);
		live = (Button) controler.getChildAt(2);
		
		setTextInfo(title, "标题", info.title);
		
		// Type 1 shows publish time and resource type and reveals that row and its divider. Type 2
		// shows the live time, with a suffix for listen_state 2 (ended) or 3 (expired). Any other
		// type leaves the type value blank.
		switch (info.type) {
		case 1:
			setTextInfo(type, "类型", types[0]);
			
			// Server timestamps put 'T' between date and time; replacing it with a space gives the
			// "date time" text shown.
			setTextInfo(create_time, "发布时间", info.create_time.replace("T", " "));
			setTextInfo(resourceType, "资源类型", info.resource_type);
			
			resourceType.setVisibility(View.VISIBLE);
			findViewById(R.id.line7).setVisibility(View.VISIBLE);
			break;
		case 2:
			setTextInfo(type, "类型", types[1]);
			String time = info.time.replace("T", " ");
			switch (info.listen_state) {
			case 2:
				time += "(直播结束)";
				break;
			case 3:
				time += "(直播过期)";
				break;

			}
			setTextInfo(create_time, "直播时间", time);
			break;
		default:
			setTextInfo(type, "类型", "");
			break;
		}
		setTextInfo(builder, "创建人", info.display_name);
		// is_free 0 means free. Otherwise tokens, a double, goes through string concatenation, so
		// 5 shows as "5.0".
		if (info.is_free == 0) {
			setTextInfo(tokens, "价格(元)", "免费");
		} else {
			setTextInfo(tokens, "价格(元)", ""+info.tokens);
		}
		setTextInfo(grade, "年级", info.grade);
		setTextInfo(subject, "学科", info.subject);
		// Must run after the five buttons above are assigned.
		initControler();
	}
	

	/**
	 * Delete and update always start visible. For a live lesson: state 0 adds price setting, live
	 * and, when allowed, audience management; state 1 adds continue-live only. States 2 and 3 turn
	 * change into a record viewer, hide update and offer a restart unless live_operation_state is
	 * 1. An on-demand lesson gets price setting and a view button. Buttons not touched keep their
	 * layout visibility.
	 */
	private void initControler() {

		delete.setVisibility(View.VISIBLE);
		delete.setText("删除");
		delete.setOnClickListener(this);

		update.setVisibility(View.VISIBLE);
		update.setText("修改");
		update.setOnClickListener(this);
		
		
		if (info.type == 2) {//直播课程

			switch (info.listen_state) {
			case 0:// 未开始

				change.setVisibility(View.VISIBLE);
				change.setText("设置价格");
				change.setOnClickListener(this);

				live.setVisibility(View.VISIBLE);
				live.setText("直播");
				live.setOnClickListener(this);

				// A null limitType or "NOTLIMIT" hides audience management.
				if (!"NOTLIMIT".equals(info.limitType) && info.limitType != null) {

					audience.setVisibility(View.VISIBLE);
					audience.setText("观众管理");
					audience.setOnClickListener(this);
				}

				break;
			case 1:// 进行中

				live.setVisibility(View.VISIBLE);
				live.setText("继续直播");
				live.setOnClickListener(this);
				break;

			case 2:// 直播已结束
			case 3:// 直播已过期
				change.setVisibility(View.VISIBLE);
				change.setText("查看记录");
				change.setOnClickListener(this);
				update.setVisibility(View.GONE);

				if (!(info.live_operation_state == 1)) {
					live.setVisibility(View.VISIBLE);
					live.setText("重启直播");
					live.setOnClickListener(this);
				}
				break;
			}

		} else {// 点播

			change.setVisibility(View.VISIBLE);
			change.setText("设置价格");
			change.setOnClickListener(this);

			live.setVisibility(View.VISIBLE);
			live.setText("查看");
			live.setOnClickListener(this);

		}
	}

	/**
	 * Assumes children 0 and 1 of the row are TextViews; any other child type throws
	 * ClassCastException.
	 */
	private void setTextInfo(LinearLayout l,String name,String value){
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			delete();
			break;

		case R.id.btn2:
			// btn2 serves both the price role and the record role, told apart only by the label
			// set in initControler, so a change to that label must be matched here.
			if ("查看记录".equals(change.getText().toString())) {
				Intent intent = new Intent(this, LiveListenRecorderInfo.class);
				intent.putExtra("id", info.id);
				startActivity(intent);

			} else {
				change();
			}
			break;
		// A live lesson in state 1 fetches the stream at once. States other than 1, 2 and 3 fetch
		// it only once the scheduled time is reached, else show a toast. States 2 and 3 open the
		// restart dialog. On-demand lessons open a video preview.
		case R.id.btn3:// 直播or查看 ，重启直播
			if (info.type == 2) { // 直播
				if (info.listen_state == 1) {
					if (dialog == null) {
						dialog = new ProgressDialog(this);
						dialog.setMessage("正在加载,请稍等...");
					}
					dialog.show();
					getLiveStreamPath(info.id);
				} else if (!(info.listen_state == 2 || info.listen_state == 3)) {
					String currentTime = StringUtils.getCurTimeStr();
					// A non-negative difference between the scheduled time and now is taken to
					// mean the broadcast may start.
					long dif = StringUtils.calDateDifferent(info.time.replace("T", " "), currentTime);
					TLog.log("currentTime=" + currentTime + "===========直播时间："+info.time.replace("T", " ")+"======dif="	+ dif);
					if (dif>=0) {

						if (dialog == null) {
							dialog = new ProgressDialog(this);
							dialog.setMessage("正在加载,请稍等...");
						}
						dialog.show();
						getLiveStreamPath(info.id);
					}else {
						ToastUtils.show("亲，还没到直播时间哦");
					}
				}else {
					restartLive();
				}				
			} else {
				Intent intent = new Intent(this, VedioUI.class);
				// store_path is made absolute through ApiHttpClient before the player gets it.
				intent.putExtra("vediopath",ApiHttpClient.getAbsoluteApiUrl(info.store_path));
				intent.putExtra("id", info.id);
				intent.putExtra("preview", true);
				intent.putExtra("resourceID", info.resource_id);
				startActivity(intent);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			TLog.log("share");
			// On-demand lessons share their title and description. Live lessons share a notice
			// headline built from display_name.
			if (info.type == 1) {// 点播
				AppCenterUI.afterCreate(info.title, info.recommend, this, info.id, 3);
			}else {
				AppCenterUI.afterCreate(info.display_name + "发布了一个直播预告", "点击查看详情", this, info.id, 3);
			}

			break;
		// The edit dialog is prefilled from info. The blank check trims the title, but the
		// untrimmed text is what gets sent.
		case R.id.btn4:// 修改标题，描述
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("修改信息");
			LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.update_listen_info, null);
			final EditText title = (EditText) layout.findViewById(R.id.title);
			title.setText(info.title);
			final EditText desc = (EditText) layout.findViewById(R.id.desc);
			desc.setText(info.recommend);
			builder.setView(layout);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (TextUtils.isEmpty(title.getText().toString().trim())) {
						ToastUtils.show("标题不能为空");
					} else {
						updateListenInfo(title.getText().toString(), desc.getText().toString());
					}
				}
			});
			builder.show();
			break;
		// Opens audience management for this lesson, with "listen" flagging it as a listen lesson.
		case R.id.btn5:// 观众管理
			Intent show_act_aud = new Intent(this, AudienceRangeManageUI.class);
			show_act_aud.putExtra("id", info.id);
			show_act_aud.putExtra("listen", true);
			startActivity(show_act_aud);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts id, title and recommend to updateListenLesson.html. Utils.isOK judges the reply; an
	 * exception while checking it counts as failure and shows the same toast.
	 */
	protected void updateListenInfo(final String title, final String desc) {
		RequestParams params = new RequestParams();
		params.put("listenLesson.id", info.id);
		params.put("listenLesson.title", title);
		params.put("listenLesson.recommend", desc);
		SokeApi.loadData("updateListenLesson.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						// Result code 3 is set with no data intent.
						setResult(3);
						finish();
					} else {
						ToastUtils.show("修改信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("修改信息失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Validates in order: non-empty title, a chosen time, a time not before now, then a numeric
	 * price. info.title is overwritten before the later checks, so a rejected attempt still
	 * changes the title held in memory.
	 */
	private void restartLive() {
		TLog.log("info=" + info);
		LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.restart_live, null);
		final EditText title = (EditText) layout.findViewById(R.id.title);
		final EditText price = (EditText) layout.findViewById(R.id.price);
		final TextView livetime = (TextView) layout.findViewById(R.id.livetime);
		livetime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker is seeded with the current time in "yyyy-MM-dd HH:mm" form and writes
				// the chosen value into livetime.
				long current_time = System.currentTimeMillis();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String date = dateFormat.format(new Date(current_time));
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(ListenDetailUI.this, date);
				dateTimePicKDialog.dateTimePicKDialog(livetime);
			}
		});
		title.setText(info.title);
		if (info.is_free == 0) {
			price.setText("0");
		} else {
			price.setText("" + info.tokens);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("重启直播");
		builder.setView(layout);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TextUtils.isEmpty(title.getText())) {
					ToastUtils.show("标题不能为空");
				} else {
					info.title = title.getText().toString();
					if (TextUtils.isEmpty(livetime.getText())) {
						ToastUtils.show("您还没有设置直播时间");
					} else {
						String currentTime = StringUtils.getCurTimeStr();
						TLog.log("当前时间：" + currentTime);
						// Here the arguments run from now to the chosen time, and a negative
						// difference is rejected as lying in the past.
						if (StringUtils.calDateDifferent(currentTime, livetime.getText().toString()) < 0) {
							ToastUtils.show("请选择当前时间之后");
						} else {
							// Only an empty field or exactly "0" makes the lesson free. Text like
							// "0.0" takes the paid branch with tokens 0.0 and is_free 1.
							// Text that is not a number is refused with a toast.
							if (TextUtils.isEmpty(price.getText()) || "0".equals(price.getText().toString())) {
								info.tokens = 0.0;
								info.is_free = 0;
							} else {
								if (!StringUtils.isNumber(price.getText().toString())) {
									ToastUtils.show("请设置付费金额");
									return;
								}
								info.tokens = Double.valueOf(price.getText().toString());
								info.is_free = 1;
							}
							RequestParams params = new RequestParams();
							params.put("listenLesson.id", info.id);
							params.put("listenLesson.title", info.title);
							// tokens is sent as a Double, so a free lesson sends 0.0.
							params.put("listenLesson.tokens", Double.valueOf(info.tokens));
							params.put("listenLesson.is_free", info.is_free);
							// The picker yields minutes only, so ":00" adds seconds; "14:30" is
							// sent as "14:30:00".
							params.put("listenLesson.time", livetime.getText().toString() + ":00");
							SokeApi.loadData("restartListenLesson.html", params, new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
									try {
										if (Utils.isOK(arg2)) {
											setResult(3);
											finish();
										} else {
											ToastUtils.show("修改失败");
										}
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtils.show("修改失败");
									}

								}

								@Override
								public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
									ToastUtils.show("网络异常");
								}
							});

						}
					}

				}
			}
		});
		builder.show();
	};

	/**
	 * The reply body is read as plain text with backslashes and double quotes removed, so a JSON
	 * string like "\"abc\"" becomes abc. An empty result or "Error!" is refused with a toast.
	 */
	protected void getLiveStreamPath(int listen_id) {
		SokeApi.loadData("liveConfig/getLiveStream", new RequestParams("liveId", listen_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String stream_path = new String(arg2).replace("\\", "").replace("\"", "");
					if (stream_path == null || "".equals(stream_path) || "Error!".equals(stream_path)) {
						ToastUtils.show("服务器繁忙，请稍后再试");
						dialog.dismiss();
					} else {
						// The loading dialog stays up on success; live dismisses it once the
						// camera chooser closes.
						live(stream_path);
					}
				} catch (Exception e) {
					ToastUtils.show("服务器繁忙，请稍后再试");
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
				dialog.dismiss();
			}
		});
	}

	@SuppressLint("NewApi")
	private void live(String stream_path) {

		cameraID = -1;
		
		final Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("streamName", stream_path);
		intent.putExtra("id", info.id);

		AlertDialog.Builder builder = new AlertDialog.Builder(ListenDetailUI.this);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the chooser in any way also hides the loading dialog. The qualified name
				// is needed because the callback parameter hides the field.
				ListenDetailUI.this.dialog.dismiss();
			}
		});
		builder.setTitle("选择摄像头");
		String[] cameras = { "后置", "前置" };
		builder.setItems(cameras, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cameraID = which;
				if (cameraID >= 0) {
					intent.putExtra("camera", cameraID);
					startActivityForResult(intent, 1);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Only request code 1, the broadcast, triggers the statistics fetch, which receives
		// PublishActivity's result code.
		if (arg0 == 1) {
			getLiveRecorderInfo(arg1);
		}
		super.onActivityResult(arg0, arg1, arg2);
	}

	/**
	 * The request id comes from the activity's lesson, since it is evaluated outside the handler.
	 * Inside the handler, info is the handler's own field, so it stays null on failure or on a
	 * rejected reply.
	 */
	private void getLiveRecorderInfo(final int resultCode) {
		SokeApi.loadData("selectLiveStreamInfoById", new RequestParams("listenLesson.id", info.id), new AsyncHttpResponseHandler() {
			private LiveListenEndRecorderInfo info;

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						info = GsonUtils.fromJson(arg2, LiveListenEndRecorderInfo.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}

			@Override
			public void onFinish() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ListenDetailUI.this);
				builder.setCancelable(false);
				builder.setTitle("直播信息");
				String msg;
				if (info == null) {
					msg = "获取信息失败";
				} else {
					// An empty allListenTime shows zero for both duration and viewer count.
					if (TextUtils.isEmpty(info.allListenTime)) {
						msg = "被观看时长：0\n观看人数：0";
					} else {
						msg = "被观看时长：" + info.allListenTime + "\n观看人数：" + info.nums;
					}
				}
				builder.setMessage(msg);
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only result code 2 from PublishActivity closes this screen with result
						// 3; any other code leaves it open.
						if (resultCode == 2) {
							setResult(3);
							finish();
						}
					}
				});
				builder.show();
				super.onFinish();
			}

		});
	}

	/**
	 * Opens ShareDetailUI for this lesson, with "fromListen" marking where it was opened from.
	 */
	private void change() {
		Intent intent = new Intent(this, ShareDetailUI.class);
		intent.putExtra("fromListen", true);
		intent.putExtra("id", info.id);
		startActivity(intent);
	}

	/**
	 * Deletes by sending is_delete -1 to updateListenLesson.html instead of calling a separate
	 * endpoint. On success it returns result 2 with the list position from the launching intent,
	 * or -1 if there was none.
	 */
	private void delete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示信息");
		builder.setMessage("确定删除该听课吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestParams params = new RequestParams();
				params.put("listenLesson.id", info.id);
				params.put("listenLesson.is_delete", -1);
				SokeApi.loadData("updateListenLesson.html", params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								ToastUtils.show("删除成功");
								Intent data = new Intent();
								data.putExtra("position", getIntent().getIntExtra("position", -1));
								setResult(2, data);
								finish();
							} else {
								ToastUtils.show("删除失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("删除失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
			}
		});
		builder.show();
	}

	/**
	 * Every close path in this class passes through here. When isupdated is set, result 1 with the
	 * position and the lesson replaces any result set earlier, because setResult still takes
	 * effect before super.finish.
	 */
	@Override
	public void finish() {
		if (isupdated) {
			Intent data = new Intent();
			data.putExtra("position", getIntent().getIntExtra("position", -1));
			data.putExtra("info", info);
			setResult(1, data);
		}
		super.finish();
	}

}
