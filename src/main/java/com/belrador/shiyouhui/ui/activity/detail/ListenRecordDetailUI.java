/*
 * Shows one listen record passed in the launching intent under "itemInfo" as labelled rows, and
 * wires up delete, play and detail buttons. For on-demand records (type 1) it requests playback
 * data in the background. The reply fills listenLessonInfo, fileExist and isOk, which the play
 * handler reads later, so tapping play before the reply arrives reports a data error. Playback
 * opens VedioUI for a result, and result code 5 triggers a watch-time query shown in a dialog.
 * Delete asks for confirmation, posts the record id and returns result 1.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ListenPlayInfo;
import com.belrador.shiyouhui.bean.ListenRecordDetailInfo;
import com.belrador.shiyouhui.bean.ListenRecordInfo;
import com.belrador.shiyouhui.bean.ListenRecorderInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.adapter.ListenRecordDetailAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * 听课记录详情
 * 
 */
public class ListenRecordDetailUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	/**
	 * Each row is a LinearLayout whose child 0 is the label TextView and child 1 the value
	 * TextView, as setTextInfo expects; resourceType is bound to the out_time row and decr to the
	 * dicr row.
	 */
	private LinearLayout controler,title,grade,builder,subject,type,create_time,resourceType,decr;
	/**
	 * Every request in this screen reads listen_lesson_id or id from this record, so it must be
	 * present for the whole lifetime of the activity.
	 */
	private ListenRecordInfo.ListenRecords info;
	private Button delete,play,detail;
	/**
	 * Set only by a getInfo reply that parses and carries lesson info; it stays null for live
	 * records and until that reply arrives.
	 */
	private ListenPlayInfo.ListenLessonInfo listenLessonInfo;
	/**
	 * Starts true and is only ever set to false, by a failed request, an unparsable body or a
	 * reply without lesson info.
	 */
	private boolean isOk = true;
	/**
	 * Set false when the playback state is "5" and true when it is "1"; any other state keeps the
	 * previous value.
	 */
	private boolean fileExist = true;
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView dereferences this record at once, so launching without the "itemInfo" extra
		// fails with a NullPointerException.
		info = (ListenRecordInfo.ListenRecords) getIntent().getSerializableExtra("itemInfo");
		initView();
	}
	
	private void initView(){
		title_bar = (RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("听课详情");
		// Child 2 of the title bar is revealed and routed to onClick, which finishes the activity
		// for the back id.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		controler = (LinearLayout)findViewById(R.id.controler);
		title = (LinearLayout)findViewById(R.id.title);
		grade = (LinearLayout)findViewById(R.id.grade);
		builder = (LinearLayout)findViewById(R.id.builder);
		subject = (LinearLayout)findViewById(R.id.subject);
		type = (LinearLayout)findViewById(R.id.type);
		create_time = (LinearLayout)findViewById(R.id.create_time);
		resourceType = (LinearLayout)findViewById(R.id.out_time);
		decr = (LinearLayout)findViewById(R.id.dicr);
		decr.setVisibility(View.VISIBLE);
		((TextView)decr.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		if(info.recommend!=null){
			setTextInfo(decr,"资源描述",info.recommend);
		}else{
			setTextInfo(decr,"资源描述","");
		}
		setTextInfo(title,"标题",info.title);
		// A missing total listen time is shown as "0分钟".
		setTextInfo(create_time,"听课总时长",info.allListenTime==null?"0分钟":info.allListenTime);
		setTextInfo(builder,"发布人",info.display_name);
		setTextInfo(grade,"年级",info.grade);
		setTextInfo(subject,"学科",info.subject);
		// The type row first gets the publisher label; cases 1 and 2 overwrite it, so any other
		// type value leaves the publisher showing there.
		setTextInfo(type,"发布人",info.display_name);
		// Buttons are taken by position in controler: child 0 deletes, child 1 plays, child 2
		// opens the details.
		play = (Button)controler.getChildAt(1);
		resourceType.setVisibility(View.VISIBLE);
		findViewById(R.id.line7).setVisibility(View.VISIBLE);
		// Type 1 (on demand) gets a play button and a playback request; type 2 (live) shows the
		// creation timestamp as its broadcast time instead of a resource type.
		switch (info.type) {
		case 1:
			setTextInfo(type,"类型","点播");
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(this);
			play.setText("听课");
			setTextInfo(resourceType,"资源类型",info.resource_type);
			//获取视频数据
			getInfo();
			break;
		case 2:
			setTextInfo(type,"类型","直播");
			// Splits at the "T" separator and joins the date and time parts with a space; a value
			// without "T" throws ArrayIndexOutOfBoundsException.
			String time = info.create_time.split("T")[0]+" "+info.create_time.split("T")[1];
			setTextInfo(resourceType,"直播时间",time);
			break;
		}
		delete = (Button)controler.getChildAt(0);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(this);
		delete.setText("删除");
		detail = (Button)controler.getChildAt(2);
		detail.setVisibility(View.VISIBLE);
		detail.setOnClickListener(this);
		detail.setText("详情");
		initControler();
	}
	
	//获取视频信息数据
		private void getInfo(){
			// The reply only updates fields, never the UI; they are read when the play button is
			// tapped.
			RequestParams params = new RequestParams("id", info.listen_lesson_id);
			SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] content) {
							try {
								ListenPlayInfo info = GsonUtils.fromJson(content, ListenPlayInfo.class);
								if(info!=null && info.listenLessonInfo!=null){
									listenLessonInfo= info.listenLessonInfo;
									if("5".equals(info.state)){
										fileExist = false;
									}else if("1".equals(info.state)){
										fileExist = true;
									}
						}else{
							isOk = false;
						}
					} catch (Exception e) {
						isOk = false;
					}
				}
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
							isOk = false;
						}
					});
		}
	
	/**
	 * Writes the label into child 0 and the value into child 1; a row whose children are not
	 * TextViews throws ClassCastException.
	 */
	private void setTextInfo(LinearLayout l,String name,String value){
		((TextView)l.getChildAt(0)).setText(name);
		((TextView)l.getChildAt(1)).setText(value);
	}
	
	private void initControler(){
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn1:
			AlertDialog.Builder builder = new AlertDialog.Builder(ListenRecordDetailUI.this);
			builder.setTitle("提示");
			builder.setMessage("确定删除该记录吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					delete();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		case R.id.back:
				finish();
			break;
		case R.id.btn2:
			// A missing file takes precedence; otherwise playing needs both a successful reply and
			// lesson info.
			if(!fileExist){
				ToastUtils.show("文件不存在");
			}else if(isOk && listenLessonInfo!=null){
				// "音频" selects showAudio and anything else selects showVideo; both launch VedioUI
				// with the same extras.
				if("音频".equals(listenLessonInfo.resource_type)){
					showAudio();
				}else{
					showVideo();
				}
			}else{
				ToastUtils.show("资源数据异常");
			}
			break;
		case R.id.btn3:
			// Fetched again on each tap; a reply that fails Utils.isOK shows nothing, and only a
			// network failure produces a toast.
			SokeApi.loadData("selectListenRecordInfo.html", new RequestParams("listen_lesson_id",info.listen_lesson_id), new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] content) {
					try {
						if(Utils.isOK(content)){
							ListenRecordDetailInfo info = GsonUtils.fromJson(content, 
									ListenRecordDetailInfo.class);
							ListenRecordDetailAdapter adapter = new ListenRecordDetailAdapter(
									info.listenRecordsInfo,ListenRecordDetailUI.this);
							ListView listView = new ListView(ListenRecordDetailUI.this);
							listView.setAdapter(adapter);
							AlertDialog.Builder builder = new AlertDialog.Builder(ListenRecordDetailUI.this);
							builder.setTitle("听课记录详情");
							builder.setView(listView);
							builder.setNegativeButton("确定", null);
							builder.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					ToastUtils.show("获取听课记录信息失败");
				}
			});
			break;
		}
	}
	
	/**
	 * 删除听课记录
	 */
	private void delete(){
		RequestParams params = new RequestParams();
		// Sends the record's own id, not the lesson id, with is_delete set to -1.
		params.put("listenRecord.id", info.id);
		params.put("listenRecord.is_delete", -1);
		SokeApi.loadData("deleteListenRecord.html",params , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] content) {
				try {
					if(Utils.isOK(content)){
						ToastUtils.show("删除成功");
						// Returns result code 1 to the launching activity before closing.
						setResult(1);
						finish();
					}else{
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}
			}
			
			// A network failure gives no feedback and the screen stays open.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}
		});
	}
	
	/**
	 * 播放音频
	 */
	private void showAudio() {
		Intent intent = new Intent(getApplicationContext(), VedioUI.class);
		// The stored path is made absolute through ApiHttpClient; request code 1 lets
		// onActivityResult receive the player's result.
		intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(listenLessonInfo.store_path));
		intent.putExtra("resourceID", listenLessonInfo.resource_id);
		intent.putExtra("id", listenLessonInfo.id);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 播放视频
	 */
	private void showVideo() {
		Intent intent = new Intent(getApplicationContext(), VedioUI.class);
		intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(listenLessonInfo.store_path));
		intent.putExtra("resourceID", listenLessonInfo.resource_id);
		intent.putExtra("id", listenLessonInfo.id);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 5 triggers the watch-time query; super is still called for every
		// result.
		if (resultCode == 5) {
			// 获取当前听课的总时长
			getListenRecorderInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 获取听课时间
	 */
	private void getListenRecorderInfo() {
		SokeApi.loadData("selectListenTime", new RequestParams("listen_lesson_id", info.listen_lesson_id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] content) {
						try {
							if (Utils.isOK(content)) {
								ListenRecorderInfo info = 
										GsonUtils.fromJson(content,
												ListenRecorderInfo.class);
								// Splits seconds into parts, e.g. 3725 gives 3725/3600 = 1 hour,
								// (3725%3600)/60 = 2 minutes, 3725%60 = 5 seconds, so "1时2分5秒".
								int time = info.listenRecordInfoTo.time;
								StringBuffer sb = new StringBuffer();
								sb.append("本次观看时长：");
								int hours = time / 3600;
								int mins = (time % 3600) / 60;
								int seconds = time % 60;
								if (hours > 0) {
									sb.append(hours + "时");
								}
								if (mins > 0) {
									sb.append(mins + "分");
								}
								// Seconds are always appended, while hours and minutes appear only
								// when non-zero, so 3605 reads "1时5秒" and 0 reads "0秒".
								sb.append(seconds + "秒");
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ListenRecordDetailUI.this);
								builder.setTitle("提示");
								builder.setMessage(sb.toString());
								builder.setNegativeButton("确定", null);
								builder.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

}
