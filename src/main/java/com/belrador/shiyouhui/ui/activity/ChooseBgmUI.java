/*
 * A screen for picking background music. Its list starts with a "no music" row and is then filled
 * from the "getAllBackGroundMusic" API. Tapping a track streams it in a loop through a single
 * MediaPlayer, and tapping row 0 stops playback. The done button returns the chosen name and id
 * with result code 1. check_position ties the list display, playback and the returned result
 * together.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.BgmListInfo;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

//选择背景音乐界面

public class ChooseBgmUI extends BaseActivity implements View.OnClickListener {
	private ProgressDialog dialog;
	private ListView listView;
	private BgmListAdapter adapter;
	private List<String> bgms = new ArrayList<String>();
	private List<BgmListInfo.BgmInfo> bgmInfos = new ArrayList<BgmListInfo.BgmInfo>();
	/**
	 * This indexes bgms. Row 0 is the "no music" entry, and row n>0 maps to bgmInfos n-1.
	 */
	private int check_position = 0;
	private int bgm_id = 0;
	private MediaPlayer mediaPlayer;
	private String bgm_path;
	private boolean needstart;

	@Override
	public int getLayoutId() {
		// BaseActivity calls this before initBarTint, so bgm_id is set before the list loads. The
		// default 0 means nothing is preselected.
		bgm_id = getIntent().getIntExtra("bgm_id", 0);
		return R.layout.choose_bgm_ui;
	}

	@Override
	protected void initBarTint() {
		// initBarTint serves as this screen's setup because the views already exist at this point.
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		listView = (ListView) findViewById(R.id.list);
		((TextView) title_bar.getChildAt(0)).setText("选择音乐");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("完成");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		// Added before any network data arrives, so index 0 always means no background music.
		bgms.add("无背景音乐（默认）");

		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载音乐，请稍等...");
		adapter = new BgmListAdapter(bgms, this);
		listView.setAdapter(adapter);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Called when prepareAsync completes; the loading dialog closes and the track
				// plays in a loop.
				dialog.dismiss();
				mediaPlayer.start();
				mediaPlayer.setLooping(true);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the row that is already selected does nothing.
				if (position != check_position) {
					check_position = position;
					adapter.notifyDataSetChanged();
					if (check_position == 0) {
						// reset stops playback and leaves the player idle.
						mediaPlayer.reset();
					} else {
						dialog.show();
						// For example, tapping position 2 resolves bgmInfos.get(1).store_path to
						// an absolute URL.
						bgm_path = ApiHttpClient
								.getAbsoluteApiUrl(bgmInfos.get(
										check_position - 1).store_path);
						try {
							// A data source can only be set while the player is idle, so reset
							// must come first.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(ChooseBgmUI.this,
									Uri.parse(bgm_path));
							mediaPlayer.prepareAsync();
						} catch (IllegalArgumentException e) {
							ToastUtils.show("加载音乐失败");
							dialog.dismiss();
							e.printStackTrace();
						} catch (SecurityException e) {
							ToastUtils.show("加载音乐失败");
							dialog.dismiss();
							e.printStackTrace();
						} catch (IllegalStateException e) {
							ToastUtils.show("加载音乐失败");
							dialog.dismiss();
							e.printStackTrace();
						} catch (IOException e) {
							ToastUtils.show("加载音乐失败");
							dialog.dismiss();
							e.printStackTrace();
						}
					}
				}
			}
		});
		getBgms();
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		// Once released, the player cannot be used again, so the field is cleared.
		mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			// needstart records that music was playing, so onResume restarts only in that case.
			needstart = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (needstart) {
			needstart = false;
			mediaPlayer.start();
		}
		super.onResume();
	}

	private void getBgms() {
		SokeApi.loadData("getAllBackGroundMusic", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// When the response is not OK, or parsing throws, the list keeps only
							// the default row.
							if (Utils.isOK(responseBody)) {
								BgmListInfo bgmListInfo = GsonUtils.fromJson(
										responseBody, BgmListInfo.class);
								bgmInfos.addAll(bgmListInfo.journals);
								for (int i = 0; i < bgmInfos.size(); i++) {
									bgms.add(bgmInfos.get(i).description);
									if (bgm_id > 0
											&& bgm_id == bgmInfos.get(i).id) {
										// For example, if bgm_id is 7 and matches bgmInfos index
										// 2, the preselected row becomes 3.
										check_position = i + 1;
									}
								}
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	class BgmListAdapter extends ListViewBaseAdapter<String> {

		public BgmListAdapter(List<String> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				TLog.log("mContext=" + mContext);
				convertView = View.inflate(mContext, R.layout.bgm_list_item, null);
				holder.bgm_name = (TextView) convertView.findViewById(R.id.bgm_name);
				holder.choosed = (TextView) convertView.findViewById(R.id.choosed);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.bgm_name.setText(list.get(position));
			// The check mark appears only on the row equal to check_position.
			if (check_position == position) {
				holder.choosed.setVisibility(View.VISIBLE);
			} else {
				holder.choosed.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView bgm_name, choosed, info2;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent();
			// With row 0 only the name is returned, and bgm_id is added only for a real track.
			intent.putExtra("bgm_name", bgms.get(check_position));
			if (check_position != 0) {
				intent.putExtra("bgm_id",
						bgmInfos.get(check_position - 1).id);
			}
			setResult(1, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
