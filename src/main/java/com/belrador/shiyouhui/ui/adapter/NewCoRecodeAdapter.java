/*
 * Renders one list row per CoordinationsInfo record and plays audio records in a popup player.
 * getView picks each row's look from operation_type ("01" text, "02" image, "03" audio, any other
 * value a video thumbnail). The flag given to setFlag decides which action buttons, media length
 * and status label appear. Tapping an audio row calls initAudioView, which shows a full-screen
 * popup, prepares a MediaPlayer on a background thread and drives the time label and seek bar
 * through mediaHandler. Player, popup and controls are shared fields, so each new popup replaces
 * the previous one's references, and dismissing the popup releases the player. The Context must be
 * usable as Activity, BaseActivity and CoordinatorRecoderUI, since the click and popup code casts
 * it to each.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PhotoViewUI;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.vov.utils.StringUtils;

import java.util.List;

public class NewCoRecodeAdapter extends ListViewBaseAdapter {


	public NewCoRecodeAdapter(List list, Context context) {
		super(list, context);
	}

	/**
	 * Mode code set by the caller: 1, 2 and 6 give a delete action on the current user's own
	 * records, 3, 7, 8 and -1 give two handling actions plus a status label, and any other value
	 * gives no action.
	 */
	private int flag;
	/**
	 * Derived in setFlag; when true, getView never makes media_lenth visible on audio or video
	 * rows.
	 */
	private boolean is_public;

	public int getFlag() {
		return flag;
	}

	/**
	 * Recomputes is_public on every call, so it should run before rows are bound; for example
	 * setFlag(7) sets is_public true and setFlag(3) sets it false.
	 */
	public void setFlag(int flag) {
		is_public = flag == 6 || flag == 7 || flag == 8 || flag == 9;
		this.flag = flag;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Child views are looked up only for a newly inflated row; recycled rows reuse the Holder
		// kept in the tag, so each branch below sets visibility and content again.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.new_co_recode_item,
					null);
			holder = new Holder();
			holder.control = (LinearLayout) convertView
					.findViewById(R.id.control);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.media_lenth = (TextView) convertView
					.findViewById(R.id.media_lenth);
			holder.relate = (TextView) convertView.findViewById(R.id.relate);
			holder.recode = (TextView) convertView.findViewById(R.id.recode);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.user_head = (ImageView) convertView
					.findViewById(R.id.user_head);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final CoordinationsInfo info = (CoordinationsInfo) list.get(position);
		TLog.log("position=" + position + "-----" + "content=" + info.content
				+ "-----" + "type=" + info.operation_type + "----" + "page="
				+ info.page);
		// page 0 hides the location label; otherwise the label shows the page, and also the
		// passage when passages is nonzero (page 3 with passages 0 shows only 3, with passages 2
		// shows 3 and 2).
		if (info.page == 0) {
			holder.relate.setVisibility(View.GONE);
		} else {
			holder.relate.setVisibility(View.VISIBLE);
			if (info.passages == 0) {
				holder.relate.setText("关于：第" + info.page + "页");
			} else {
				holder.relate.setText("关于：第" + info.page + "页,第"
						+ info.passages + "段");
			}
		}
		// Text records hold HTML in content, shown as plain text after Html.fromHtml, with the
		// image hidden.
		if ("01".equals(info.operation_type)) {
			((FrameLayout) holder.recode.getParent())
					.setBackgroundResource(R.drawable.commend_other);
			holder.recode.setText(Html.fromHtml(info.content).toString());
			holder.media_lenth.setVisibility(View.GONE);
			holder.recode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			holder.img.setVisibility(View.GONE);
			holder.recode.setVisibility(View.VISIBLE);
		} else if ("02".equals(info.operation_type)) {
			holder.media_lenth.setVisibility(View.GONE);
			((FrameLayout) holder.recode.getParent())
					.setBackgroundResource(R.drawable.commend_other);
			holder.img.setVisibility(View.VISIBLE);
			holder.recode.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(
					ApiHttpClient.getAbsoluteApiUrl(info.store_path
							+ info.res_name), holder.img,
					ImageLoaderOptionUtils.img_options);
		} else if ("03".equals(info.operation_type)) {
			holder.media_lenth
					.setText(Utils.getTimeFormat(info.resource_time));
			if (!is_public) {
				holder.media_lenth.setVisibility(View.VISIBLE);
			}
			holder.img.setVisibility(View.GONE);
			holder.recode.setVisibility(View.GONE);
			((FrameLayout) holder.recode.getParent())
					.setBackgroundResource(R.drawable.ys);
		} else {
			if (!is_public) {
				holder.media_lenth.setVisibility(View.VISIBLE);
			}
			holder.media_lenth
					.setText(Utils.getTimeFormat(info.resource_time));
			((FrameLayout) holder.recode.getParent())
					.setBackgroundResource(R.drawable.commend_other);
			holder.img.setVisibility(View.VISIBLE);
			holder.recode.setVisibility(View.GONE);
			holder.img.setImageResource(R.drawable.icon_video);
			ImageLoader.getInstance().displayImage(
					ApiHttpClient.getAbsoluteApiUrl(info.store_path
							+ info.res_name.substring(0,
									info.res_name.indexOf("."))
							+ ".jpg"), holder.img,
					ImageLoaderOptionUtils.img_options);
		}
		// Only audio rows make the bubble frame clickable, opening the popup player for the
		// record's absolute URL; other rows disable the frame, so a listener left on a recycled
		// audio row does not fire.
		if ("03".equals(info.operation_type)) {
			((FrameLayout) holder.recode.getParent()).setEnabled(true);
			((FrameLayout) holder.recode.getParent())
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							initAudioView(ApiHttpClient
									.getAbsoluteApiUrl(info.store_path + info.res_name));
						}
					});
		} else {
			((FrameLayout) holder.recode.getParent()).setEnabled(false);
		}
		// The image tap routes by type: "02" opens PhotoViewUI with "uri", "03" and "04" open
		// EvaShowPdfUI with "media_path" plus an "audio" or "vedio" flag, and any other type
		// starts nothing.
		holder.img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EvaShowPdfUI.class);
				if ("02".equals(info.operation_type)) {
					intent = new Intent(mContext, PhotoViewUI.class);
					intent.putExtra("uri", ApiHttpClient
							.getAbsoluteApiUrl(info.store_path + info.res_name));
					mContext.startActivity(intent);
				} else if ("03".equals(info.operation_type)) {
					String uri = ApiHttpClient.getAbsoluteApiUrl(info.store_path
							+ info.res_name);
					intent.putExtra("audio", true);
					intent.putExtra("fromCoor", true);
					intent.putExtra("media_path", uri);
					mContext.startActivity(intent);
				} else if ("04".equals(info.operation_type)) {
					String uri = ApiHttpClient.getAbsoluteApiUrl(info.store_path
							+ info.res_name);
					intent.putExtra("vedio", true);
					intent.putExtra("fromCoor", true);
					intent.putExtra("media_path", uri);
					mContext.startActivity(intent);
				}
			}
		});
		holder.name.setText(info.display_name);
		// The "T" between date and time in create_time is replaced by a space before display.
		holder.time.setText(info.create_time.replace("T", " "));
		ImageLoader.getInstance().displayImage(
				Utils.getHeaderUri(info.file_path, info.user_stag,
						info.personPic), holder.user_head,
				ImageLoaderOptionUtils.options);
		// Child 1 of control becomes a delete action only when the record's user_stag equals the
		// one in GlobleContext's info; confirming the dialog calls deletRecoder on the hosting
		// activity.
		if (flag == 1 || flag == 2 || flag == 6) {
			if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag
					.equals(info.user_stag)) {
				holder.control.getChildAt(1).setVisibility(View.VISIBLE);
				holder.control.getChildAt(1).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Builder builder = new AlertDialog.Builder(
										mContext);
								builder.setTitle("提示");
								builder.setMessage("确定要删除该协同记录吗");
								builder.setNegativeButton("取消", null);
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												((CoordinatorRecoderUI) mContext)
														.deletRecoder(info);
											}
										});
								builder.show();
							}
						});
				((TextView) holder.control.getChildAt(1)).setText("删除");
			} else {
				holder.control.getChildAt(1).setVisibility(View.GONE);
			}
		} else if (flag == 8 || flag == 3 || flag == -1 || flag == 7) {
			holder.control.getChildAt(1).setVisibility(View.VISIBLE);
			holder.control.getChildAt(1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							TLog.log("info=" + info.content);
							((CoordinatorRecoderUI) mContext).dealRecorder(info,
									1);
						}
					});
			((TextView) holder.control.getChildAt(1)).setText("采纳");

			holder.control.getChildAt(2).setVisibility(View.VISIBLE);
			holder.control.getChildAt(2).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							TLog.log("info=" + info.content);
							((CoordinatorRecoderUI) mContext).dealRecorder(info,
									2);
						}
					});
			((TextView) holder.control.getChildAt(2)).setText("不采纳");
			// Both actions are then made INVISIBLE, keeping their space, for flags -1 and 8 and
			// for flag 3 on the current user's own records, so only flag 7, and flag 3 on others'
			// records, leave them tappable.
			if (flag == -1
					|| flag == 8
					|| (flag == 3 && info.user_stag
							.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag))) {
				holder.control.getChildAt(1).setVisibility(View.INVISIBLE);
				holder.control.getChildAt(2).setVisibility(View.INVISIBLE);
			}
			// The status label is hidden on records by the user passed to setCreater; if that was
			// never called, creater is null, equals returns false and the label shows.
			if (info.user_stag.equals(creater)) {
				holder.state.setVisibility(View.GONE);
			} else {
				holder.state.setVisibility(View.VISIBLE);
			}
			// is_accept 0 and 1 have their own labels; every other value gets the last label.
			if (info.is_accept == 0) {
				holder.state.setText("状态：未处理");
			} else if (info.is_accept == 1) {
				holder.state.setText("状态：采纳");
			} else {
				holder.state.setText("状态：不采纳");
			}
		} else {
			// All remaining flags hide child 1 and attach no action to it.
			holder.control.getChildAt(1).setVisibility(View.GONE);
		}
		return convertView;
	}

	private MediaPlayer audio_player;
	private TextView current_time;
	private ImageButton pause;
	private View show_audio;
	private PopupWindow popupWindow;
	/**
	 * A no-argument Handler uses the looper of the thread that constructs the adapter. Message 2
	 * refreshes time and seek bar, then reschedules itself at the next whole second of playback:
	 * at 2350 ms it waits 650 ms. Message 1 refreshes once and then pauses.
	 */
	private Handler mediaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				long pos = audio_player.getCurrentPosition();
				current_time.setText(StringUtils.generateTime(pos));
				seekBar.setProgress((int) pos);
				pauseAudio();
				break;
			case 2:
				pos = audio_player.getCurrentPosition();
				current_time.setText(StringUtils.generateTime(pos));
				seekBar.setProgress((int) pos);
				sendMessageDelayed(obtainMessage(2), 1000 - (pos % 1000));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Message 2 is removed before release so no refresh reads a released player. An
	 * IllegalStateException from stop() is caught so release() still runs. Calling it again does
	 * nothing because audio_player is cleared.
	 */
	public void releaseAudio() {
		if (audio_player != null) {
			mediaHandler.removeMessages(2);
			try {
				audio_player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audio_player.release();
			audio_player = null;
		}
	}

	private SeekBar seekBar;
	private String creater;

	private void initAudioView(final String uri) {
		show_audio = View.inflate(mContext, R.layout.show_audio, null);
		// The popup covers the display's width and height; with the BitmapDrawable background,
		// outside touch and focus set, outside touches and back can dismiss it.
		popupWindow = new PopupWindow(null, ((Activity) mContext)
				.getWindowManager().getDefaultDisplay().getWidth(),
				((Activity) mContext).getWindowManager().getDefaultDisplay()
						.getHeight());
		FrameLayout frameLayout = new FrameLayout(mContext);
		frameLayout.setBackgroundColor(Color.TRANSPARENT);
		frameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss listener below releases the player.
				popupWindow.dismiss();
			}
		});
		frameLayout.addView(show_audio);
		popupWindow.setContentView(frameLayout);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Dismissal by frame tap, outside touch or back goes through releaseAudio.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				releaseAudio();
			}
		});
		popupWindow.showAtLocation(((BaseActivity) mContext).main,
				Gravity.CENTER, 0, 0);
		// The final local copy lets the background thread and the failure path keep using this
		// player after audio_player is cleared or replaced by a later popup.
		final MediaPlayer player = new MediaPlayer();
		audio_player = player;

		pause = (ImageButton) show_audio
				.findViewById(R.id.mediacontroller_play_pause);
		pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audio_player.isPlaying()) {
					pauseAudio();
				} else {
					startAudio();
				}
			}
		});
		current_time = (TextView) show_audio
				.findViewById(R.id.mediacontroller_time_current);
		final TextView tatol_time = (TextView) show_audio
				.findViewById(R.id.mediacontroller_time_total);
		seekBar = (SeekBar) show_audio
				.findViewById(R.id.mediacontroller_seekbar);
		// Dragging stops the periodic refresh so it does not move the thumb; on release the player
		// seeks to the chosen position and resumes. Progress is in milliseconds because onPrepared
		// sets max to getDuration().
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				audio_player.seekTo(seekBar.getProgress());
				mediaHandler.removeMessages(2);
				startAudio();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mediaHandler.removeMessages(2);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					current_time.setText(StringUtils.generateTime(progress));
			}
		});
		// prepare() blocks on the network, so it runs off the main thread. The listeners are
		// registered before prepare() so that onPrepared cannot be missed. They run on the looper
		// of the thread that created the player. On failure the stack trace is printed and the
		// popup is closed.
		ThreadUtils.runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					player.setDataSource(uri);
					player
							.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									pauseAudio();
								}
							});
					player.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Starts playback, sets the seek bar range to the duration in
							// milliseconds and starts the refresh loop with an immediate message
							// 2.
							TLog.log("onPrepared");
							player.start();
							pause.setImageResource(R.drawable.play);
							seekBar.setMax(player.getDuration());
							tatol_time.setText(StringUtils
									.generateTime(player.getDuration()));
							current_time.setText(StringUtils
									.generateTime(0L));
							mediaHandler.sendEmptyMessage(2);
						}
					});
					player.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					// The cleanup runs on mediaHandler's thread. Fields are cleared and the popup
					// dismissed only if this player is still the current one, leaving a newer
					// popup alone. This player is released here directly because releaseAudio now
					// sees null.
					mediaHandler.post(new Runnable() {
						@Override
						public void run() {
							if (audio_player == player) {
								audio_player = null;
								popupWindow.dismiss();
							}
							player.release();
						}
					});
				}
			}
		});
	}

	/**
	 * Does nothing without a player. The delay aligns the next refresh to a whole second: at 4100
	 * ms it waits 900 ms.
	 */
	public void startAudio() {
		if (audio_player != null) {
			audio_player.start();
			mediaHandler.sendEmptyMessageDelayed(2,
					1000 - (audio_player.getCurrentPosition() % 1000));
			pause.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Removing message 2 before pausing stops the refresh loop; the completion listener also calls
	 * this, so the controls stop at the end of playback.
	 */
	public void pauseAudio() {
		if (audio_player != null) {
			pause.setImageResource(R.drawable.pause);
			mediaHandler.removeMessages(2);
			audio_player.pause();
		}
	}

	public void setCreater(String create_user_stag) {
		creater = create_user_stag;
	}

	/**
	 * Row view cache stored in each convertView's tag.
	 */
	class Holder {
		TextView name;
		TextView media_lenth;
		TextView relate;
		TextView recode;
		TextView time;
		ImageView img;
		ImageView user_head;
		TextView state;
		LinearLayout control;
	}

}
