/*
 * Plays a recorded video or a live stream in a Vitamio VideoView, next to a comment list, a like
 * button and, for live streams, a list of current viewers. onCreate reads the intent extras, binds
 * the chat WebSocketService, starts live-state polling for live streams and wires the comment and
 * like panel, then runs PlayAsyncTask to find the player views and set the media source. Playback
 * controls are attached only when a VideoViewEvent reaches going(); after that, onPrepared starts
 * the video and a billing Timer whose ticks post to the updateRecorde handler, which calls the
 * billing endpoint. Pausing, resuming and finishing keep leftDuration, the milliseconds already
 * played in the current billing interval, so the next schedule starts where the last one stopped;
 * finish returns that value to the caller as the "left" extra.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CommendsInfo;
import com.belrador.shiyouhui.bean.LivePersonsInfo;
import com.belrador.shiyouhui.eventbus.VideoViewEvent;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.adapter.CommendsAdapter;
import com.belrador.shiyouhui.ui.adapter.LivePersonAdapter;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The activity passes itself as the VideoView's completion, error, buffering and seek listener in
 * initVideoView, and as its prepared listener in going.
 */
public class VedioUI extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {
	private String mPath;

	private VideoView mVideoView;
	private RelativeLayout mRl_PlayView;
	private View mLoadingView;

	/**
	 * Layout mode given unchanged to every setVideoLayout call in this class.
	 */
	private int mLayout = 1;
	private View mFl_Progress;
	private TextView mTv_progress;

	private GestureDetector mGestureDetector;
	private AudioManager mAudioManager;

	private int mMaxVolume;
	private float mFast_forward = 0;
	/**
	 * Times of the last two billing ticks: updateRecorde moves [1] into [0] and stores the current
	 * time in [1]. Both start at 0, so the first gap equals the current epoch time and always
	 * passes the 50-second check.
	 */
	private long[] duraton = new long[2];
	private TextView mTv_NoPlay;

	private View mVolumeBrightnessLayout;

	private ImageView mOperationBg;
	private ImageView mOperationPercent;

	public MediaController mMediaController;
	private int mVolume = -1;
	private float mBrightness = -1f;
	private boolean isFast_Forword, isUp_downScroll;
	private ListView commends;
	
	private CommendsAdapter adapter;
	
	/**
	 * Lesson or live id from the "id" extra, -1 when absent; used by the chat socket URL,
	 * comments, likes, billing and live-state checks.
	 */
	private int id;
	private int currentPage = 1;
	
	private List<CommendsInfo.ListenComments> listenComments = new ArrayList<CommendsInfo.ListenComments>();
	private TextView commit;
	private EditText input;
	private CommendsInfo info;
	private LinearLayout nice;
	private TextView icon_nice;
	/**
	 * Like state: 1 after the icon is set to icon_niced, 2 after it is set to icon_nice, and 0
	 * until the first like request answers.
	 */
	private int state = 0;
	private int resourceID;
	private View main;
	private boolean is_live;

	/**
	 * Cleared on the first onPlay; until then onResume does not seek.
	 */
	private boolean first = true;

	private HorizontalListView count_list;

	private TextView counts;

	private LivePersonAdapter livePersonAdapter;

	private List<LivePersonsInfo.ListenRecordInfo> list;

	/**
	 * 5 for recorded video, 4 for live; with the "preview" extra it stays 0, and finish and the
	 * back key still pass it to setResult.
	 */
	private int result_code;

	public long startPosition;
	/**
	 * Milliseconds between billing ticks. onCreate overwrites it with the "intervalTime" extra in
	 * minutes (default 1), e.g. 2 gives 120000.
	 */
	public int intervalTime = 60 * 1000;// 扣费间隔

	/**
	 * Seconds counter for live streams. onPlay posts the first message after 1000 -
	 * point_leftDuration ms, so a second that was only partly played before a pause is completed
	 * first.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			secondsCount++;
			TLog.log("secondsCount=" + secondsCount);
			// The report to updateLiveListen.html goes only while playing and when the tick count
			// is a multiple of 300; the next tick is posted one second later on every tick, until
			// the pause listener or onDestroy removes it.
			if (mVideoView.isPlaying() && secondsCount % 300 == 0) {
				TLog.log("加5分");
				RequestParams params = new RequestParams("id", getIntent().getIntExtra("id", -1));
				SokeApi.loadData("updateLiveListen.html", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						
					}
				});
			}
			sendEmptyMessageDelayed(1, 1000);
		}
	};
	public long mLastPosition;
	/**
	 * Milliseconds already played in the current interval. The next schedule waits intervalTime -
	 * leftDuration; e.g. interval 60000 with 10000 left gives a first tick after 50000 ms.
	 */
	public long leftDuration; // 剩余时间
	public long point_leftDuration; //剩余的不足一秒的时间
	/**
	 * Guards the tick and schedule paths, so a pause cancels billing once and a play schedules it
	 * once.
	 */
	private boolean timer_working = false;
	private Timer timer = new Timer();
	/**
	 * Runs on the Timer's own thread; posting to updateRecorde moves the billing work onto the
	 * main thread that owns the views.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (timer_working) {
				TLog.log("计费一次");
				updateRecorde.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * Receives each chat-socket message string forwarded by bindSocket. If it parses as an OK
	 * LivePersonsInfo, the viewer list is replaced with basicUsers. In every case the comment list
	 * is then reloaded from page 1.
	 */
	private Handler webSocketHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
				String message = (String) msg.obj;
				try {
					LivePersonsInfo info = GsonUtils.fromJson(message, LivePersonsInfo.class);
					if(info.isOk){
						list.clear();
						list.addAll(info.basicUsers);
						counts.setText("观看人数:"+list.size());
						if(livePersonAdapter==null){
							livePersonAdapter = new LivePersonAdapter(list, VedioUI.this);
							count_list.setAdapter(livePersonAdapter);
						}else{
							livePersonAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			// initCommends appends to listenComments, so the list is emptied and paging reset
			// here; without this, each socket message would duplicate every comment.
			listenComments.clear();
			currentPage = 1;
			initCommends();
		};
	};

	private int secondsCount;

	public Handler updateRecorde = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				updateRecorde();
				break;
			}
		};
	};
	/**
	 * Live-only poll, first posted 30 s after onCreate. States "3", "4" and "5" show a
	 * non-cancelable "live ended" dialog whose button finishes the activity, and no further poll
	 * is posted. Any other state, a parse error or a network failure posts the next check 20 s
	 * later.
	 */
	private Handler checkLive = new Handler(){
		public void handleMessage(android.os.Message msg) {
			final RequestParams params = new RequestParams();
			params.put("id", id);
			SokeApi.loadData("checkLiveState.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject jsonObject = new JSONObject(new String(arg2));
						String state = jsonObject.getString("state");
						if("3".equals(state) || "4".equals(state) || "5".equals(state)){
							AlertDialog.Builder builder = new AlertDialog.Builder(VedioUI.this);
							builder.setTitle("提示");
							builder.setMessage("直播已结束");
							builder.setCancelable(false);
							builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							builder.show();
						}else{
							sendEmptyMessageDelayed(1, 20000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendEmptyMessageDelayed(1, 20000);
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					sendEmptyMessageDelayed(1, 20000);
				}
			});
		};
	};


	/**
	 * doInBackground only runs initVideoView. onPostExecute runs on the main thread and sets the
	 * source: a URI for paths starting with "http:", a plain path otherwise. The task runs again
	 * from the retry text and from onPlay after a live pause.
	 */
	public class PlayAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			initVideoView();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mPath.startsWith("http:")) {
				mVideoView.setVideoURI(Uri.parse(mPath));
			} else {
				mVideoView.setVideoPath(mPath);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for VideoViewEvent, which reaches go() and attaches the media controller;
		// unregistered in onDestroy.
		EventBus.getDefault().register(this);
		GlobleContext.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		id = getIntent().getIntExtra("id", -1);
		// bindSocket builds its URL from id, so id has to be read before this call.
		bindSocket();
		intervalTime = getIntent().getIntExtra("intervalTime", 1)*60*1000;
		TLog.log("intervalTime="+intervalTime);
		is_live = getIntent().getBooleanExtra("isLive", false);
		if(is_live){
			mPath = getIntent().getStringExtra("streamName");
			checkLive.sendEmptyMessageDelayed(1, 30000);
		}
		else{
			mPath = getIntent().getStringExtra("vediopath");
		}
		// Preview sessions skip setting a result code here.
		if(!getIntent().getBooleanExtra("preview", false)){
			result_code = 5;
			if(is_live)result_code = 4;
			setResult(result_code);
		}

		TLog.log("mPath=" + mPath);
		main = View.inflate(this, R.layout.video_ui, null);
		setContentView(main);
		
		final LinearLayout layout = (LinearLayout) findViewById(R.id.commens_and_nice);
		// With "noCommends" the whole panel is hidden and none of the comment, like or viewer
		// setup below runs, so those fields stay null.
		if(getIntent().getBooleanExtra("noCommends", false)){
			layout.setVisibility(View.GONE);
		}
		else{
			commends = (ListView) layout.findViewById(R.id.commends);
			if(is_live){
				count_list = (HorizontalListView) layout.findViewById(R.id.count_list);
				counts = (TextView) layout.findViewById(R.id.counts);
				getLivePersonsInfo();
			}
			else findViewById(R.id.live_person_list).setVisibility(View.GONE);
			
			
			// Read before checkNiced and initCommends, which send it for non-live content.
			resourceID = getIntent().getIntExtra("resourceID", -1);
			adapter = new CommendsAdapter(listenComments, this);
			commends.setAdapter(adapter);
			commit = (TextView) layout.findViewById(R.id.commit);
			input = (EditText) layout.findViewById(R.id.input);
			commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty input sends nothing.
					if (!TextUtils.isEmpty(input.getText())) {
						final RequestParams params = new RequestParams();
						String url = "insertListenCommentForEx.html";
						// A positive id selects insertListenComment.html and adds the id;
						// otherwise the ForEx endpoint is used without an id.
						if(id>0){
							params.put("id", id);
							url  = "insertListenComment.html";
						}
						if(getIntent().getBooleanExtra("isLive", false)){
							params.put("listenComment.live_id", id);
						}
						else params.put("listenComment.resource_id", resourceID);
						params.put("listenComment.content", input.getText());
						SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									// On success only the input is cleared; the new comment is not
									// added here, and the list is rebuilt when a socket message
									// triggers webSocketHandler's reload.
									if(Utils.isOK(arg2)){
										input.setText("");
									}
									else ToastUtils.show("发表失败");
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("发表失败");
								}
								
							}
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								ToastUtils.show("网络异常");
							}
						});
					}
				}
			});
			// The request is asynchronous and its callback runs later on the main thread, after
			// icon_nice has been assigned on the following lines.
			checkNiced();
			nice = (LinearLayout) layout.findViewById(R.id.nice);
			icon_nice = (TextView) layout.findViewById(R.id.icon_nice);
			nice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doNice();
				}
			});
			initCommends();
		}
		new PlayAsyncTask().execute("");
	}

	private ServiceConnection conn;

	/**
	 * Binds WebSocketService with the chat URL. Once connected, it registers a listener that wraps
	 * each incoming string in a Message for webSocketHandler, so parsing and view updates happen
	 * on the main thread.
	 */
	private void bindSocket() {
		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				TLog.log("onServiceDisconnected");// 与webSocketService建立的连接断开的回调
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				WebSocketService.WebSocketBinder webSocketBinder = (WebSocketService.WebSocketBinder) service;
				webSocketBinder.sendInfo2Socket(new WebSocketService.OnMsgListener() {
					@Override
					public void onMsgReceive(String message) {
						TLog.log("onMsgReceive:" + message);
						Message msg = webSocketHandler.obtainMessage();
						msg.obj = message;
						msg.what = 1;
						webSocketHandler.sendMessage(msg);
					}
				});
			}
		};
		Intent intent = new Intent(this, WebSocketService.class);
		// For example, id 42 appends "42" to the "chatSocket?listenId=" socket URL.
		intent.putExtra("url", com.belrador.shiyouhui.api.ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + id);
		bindService(intent, conn , Context.BIND_AUTO_CREATE);
	}

	/**
	 * Loads the first viewer list over HTTP and fills the list and adapter that webSocketHandler
	 * later refreshes. The list and adapter are created on the first successful response.
	 */
	private void getLivePersonsInfo() {
		SokeApi.loadData("selectListeningUser", new RequestParams("listen_lesson_id", id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						LivePersonsInfo info = GsonUtils.fromJson(arg2, LivePersonsInfo.class);
						if(list==null){
							list = new ArrayList<LivePersonsInfo.ListenRecordInfo>();
						}
						list.clear();
						list.addAll(info.listenRecordInfos);
						counts.setText("观看人数:"+list.size());
						if(livePersonAdapter==null){
							livePersonAdapter = new LivePersonAdapter(list, VedioUI.this);
							count_list.setAdapter(livePersonAdapter);
						}else{
							livePersonAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	/**
	 * Asks whether this content is already liked. activity_id comes from the extra only when
	 * "activity" is set, otherwise -1, and either live_id or resource_id is sent. An OK reply
	 * shows icon_nice (state 2); any other reply shows icon_niced (state 1).
	 */
	private void checkNiced() {
		RequestParams params = new RequestParams();
		String url = "checkListenLike";
		if(getIntent().getBooleanExtra("activity", false)){
			params.put("listenComment.activity_id", getIntent().getIntExtra("activity_id", -1));
		}
		else params.put("listenComment.activity_id", -1);
		if(getIntent().getBooleanExtra("isLive", false)){
			params.put("listenComment.live_id", id);
		}
		else params.put("listenComment.resource_id", resourceID);
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						state = 2;
						icon_nice.setBackgroundResource(R.drawable.icon_nice);
					}
					else{
						state = 1;
						icon_nice.setBackgroundResource(R.drawable.icon_niced);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});

	}

	/**
	 * Sends a like (nice = 1) and picks the endpoint step by step: the ForEx endpoint by default,
	 * insertListenComment.html when id is positive, and insertListenCommentActivity.html whenever
	 * "activity" is set. The reply sets the icon the opposite way to checkNiced.
	 */
	private void doNice() {
		RequestParams params = new RequestParams();
		String url = "insertListenCommentForEx.html";
		if(id> 0){
			params.put("id", id);
			url  = "insertListenComment.html";
		}
		if(getIntent().getBooleanExtra("activity", false)){
			url = "insertListenCommentActivity.html";
			params.put("listenComment.activity_id", getIntent().getIntExtra("activity_id", -1));
		}
		else params.put("listenComment.activity_id", -1);
		if(getIntent().getBooleanExtra("isLive", false)){
			params.put("listenComment.live_id", id);
		}
		else params.put("listenComment.resource_id", resourceID);
		params.put("listenComment.nice", 1);
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						state = 1;
						icon_nice.setBackgroundResource(R.drawable.icon_niced);
					}
					else{
						state = 2;
						icon_nice.setBackgroundResource(R.drawable.icon_nice);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	/**
	 * Finds the player views, reads the music stream's maximum volume and registers the listeners.
	 * The prepared listener is left for going(), so playback cannot start before the
	 * VideoViewEvent arrives.
	 */
	private void initVideoView() {
		mRl_PlayView = (RelativeLayout) findViewById(R.id.rl_playView);
		mRl_PlayView.setOnClickListener(this);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mLoadingView = findViewById(R.id.video_loading);
		mTv_NoPlay = (TextView) findViewById(R.id.tv_noPlay);
		mTv_NoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PlayAsyncTask().execute("");
				mTv_NoPlay.setVisibility(View.INVISIBLE);
			}
		});
		
		mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
		mOperationBg = (ImageView) findViewById(R.id.operation_bg);
		mOperationPercent = (ImageView) findViewById(R.id.operation_percent);
		mTv_progress = (TextView) findViewById(R.id.tv_progress);
		mFl_Progress = (FrameLayout) findViewById(R.id.fl_set_progress);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.setOnSeekCompleteListener(this);
	}
	
	/**
	 * Fetches one comment page, appends it, scrolls to the end and calls itself for the next page.
	 * For example, with nums 25 and 10 comments per page, pages 1, 2 and 3 give 10, 20 and 25
	 * comments, and then paging stops.
	 */
	private void initCommends(){
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		if(getIntent().getBooleanExtra("isLive", false)){
			params.put("page.live_id", id);
		}
		else params.put("page.resource_id", resourceID);
		SokeApi.loadData("selectListenComment.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					new String(arg2);
					if(Utils.isOK(arg2)){
						info = GsonUtils.fromJson(arg2, CommendsInfo.class);
						// An empty page adds nothing and ends the paging, even while the
						// server's nums exceeds the loaded count.
						if(info.listenComments.size()>0){
							listenComments.addAll(info.listenComments);
							adapter.notifyDataSetChanged();
							commends.setSelection(adapter.getCount());
						}
						// load the next page until all comments are fetched
						if(info.listenComments.size()>0&&info.nums>listenComments.size()){
							currentPage++;
							initCommends();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
		
	}

	/**
	 * Rebuilds the media controller for the current orientation: portrait uses a 200 dp play area
	 * and sets the live flag, landscape fills the screen. The orientation is read from the
	 * resources, not from newConfig.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// 判断当前是横屏还是竖屏
        int mCurrentOrientation = getResources().getConfiguration().orientation;
 
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        	Utils.full(false, this);
        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(this, 200)));
			if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, false);
			
			// Each new controller gets mPauseListener again, so pause and play keep driving
			// billing after a rotation.
			mMediaController = new MediaController(this, mVideoView);
			if(is_live){
				mMediaController.setLiveFlag(is_live);
				mVideoView.live_need = true;
			}
			mMediaController.setOnPauseListener(mPauseListener);
			mVideoView.setMediaController(mMediaController);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        	Utils.full(true, this);
        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, true);
			mMediaController = new MediaController(this, mVideoView);
			mMediaController.setOnPauseListener(mPauseListener);
			mVideoView.setMediaController(mMediaController);
        }
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stores the leftover interval time as the result before the default back handling. That
		// handling calls finish(), which computes leftDuration again and sets the result a second
		// time.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (mVideoView != null) {
				mMediaController.release();
			}
			Intent intent = new Intent();
			TLog.log("leftDuration onKeyDown="+leftDuration);
			intent.putExtra("left", leftDuration);
			setResult(result_code, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	 /**
	  * Delivered on the main thread, so going() can touch the views.
	  */
	 @Subscribe(threadMode = ThreadMode.MAIN)
		public void go(VideoViewEvent event){
			going();
		}
	 
		/**
		 * Attaches the prepared listener and a new controller (live streams start with live_full
		 * false), then sizes the play area for the current orientation as onConfigurationChanged
		 * does.
		 */
		public void going() {
			Log.i("mpath---", "---------"+mPath+"++++++"+Thread.currentThread());
			mVideoView.setOnPreparedListener(this);
			mMediaController = new MediaController(this, mVideoView);
			
			mMediaController.setLiveFlag(is_live);
			if(is_live) mMediaController.live_full = false;
			mMediaController.setOnPauseListener(mPauseListener);
			mVideoView.setMediaController(mMediaController);
			
			mMediaController.setFileName("");
			int mCurrentOrientation = getResources().getConfiguration().orientation;
	 
	        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
	        	Utils.full(false, this);
	        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(this, 200)));
				if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, false);
	        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	Utils.full(true, this);
	        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, true);
	        }
			mVideoView.requestFocus();
		}
	 
	/**
	 * Called from onPause: pauses the video and cancels the billing Timer, if it is running.
	 */
	private void stopPlayer() {
		if (mVideoView != null) mVideoView.pause();
		if (timer_working) {
			timer.cancel();
			timer_working = false;
		}
	}

	/**
	 * Schedules the first tick after intervalTime - leftDuration and then every intervalTime.
	 * leftDuration is zeroed so a later start uses a full interval unless a pause computes it
	 * again.
	 */
	private void startPlayer() {
		TLog.log("startPlayer");
		if (mVideoView != null){
			if (!timer_working) {
				restartTimer();
				timer.schedule(timerTask, intervalTime-leftDuration, intervalTime);
				leftDuration = 0;
				timer_working = true;
			}
			mVideoView.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		TLog.log("onCompletion");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TLog.log("onPrepared");
		mFl_Progress.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		startPlayer();
		
	}

	/**
	 * Sends a billing record only when at least 50 s separate this tick from the previous one;
	 * e.g. ticks 60 s apart send, while a tick 20 s after a reschedule is skipped. The reply can
	 * change the interval or end the session.
	 */
	protected void updateRecorde(){
		TLog.log("intervalTime="+intervalTime);
		// The net effect is duraton[0] = old duraton[1] and duraton[1] = now; the swapped-in value
		// is overwritten at once.
		long temp = duraton[0];
		duraton[0] = duraton[1];
		duraton[1] = temp;
		duraton[1] = System.currentTimeMillis();
		TLog.log("duraton="+duraton);
		TLog.log("duraton[1]-duraton[0]"+(duraton[1]-duraton[0]));
		if(duraton[1]-duraton[0]>=50*1000){
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("interval", intervalTime/(60*1000));
			params.put("updat_record_type", 1);
			params.put("transactionNumber", getIntent().getStringExtra("transactionNumber"));
			// Sends an empty string when the "recorder.id" extra is missing.
			params.put("listenRecordInfo.id", getIntent().getIntExtra("recorder.id", -1)==-1?"":getIntent().getIntExtra("recorder.id", -1)+"");
			SokeApi.loadData("trafficRealTimeBillingBenefitSharing", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject jsonObject = new JSONObject(new String(arg2));
						String state = jsonObject.getString("state");
						String interval = jsonObject.getString("interval");
						// The server's interval is in minutes. A non-numeric value throws, and the
						// catch below then skips the state checks.
						if (interval!=null&&Integer.valueOf(interval)*60*1000!=intervalTime){
							TLog.log("intervalTime change!!!");
							intervalTime = Integer.valueOf(interval)*60*1000;
							if(!getIntent().getBooleanExtra("preview", false)){
								// A fresh Timer is needed here because the cancelled one cannot
								// take new tasks.
								if (timer_working) {
									timer.cancel();
									restartTimer();
									timer.schedule(timerTask, intervalTime-leftDuration, intervalTime);
									leftDuration = 0;
								}
							}
						}
						// For live streams, state "2" (sponsor balance) and state "3" (user
						// balance) show a toast and close the player.
						if(is_live){
							if("2".equals(state)){
								ToastUtils.show("本次直播赞助商余额不足，无法观看");
								finish();
								return;
							}
							else if("3".equals(state)){
								ToastUtils.show("您的账户余额不足，无法观看");
								finish();
								return;
							}
						}
						if("1".equals(state)){
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					// A failed billing call ends playback: toast, finish, then stop the player and
					// its Timer.
					ToastUtils.show("网络异常");
					finish();
					stopPlayer();
				}
			});
		}
	}

	/**
	 * Replaces both the Timer and its task; java.util.Timer rejects tasks after cancel, and a
	 * TimerTask can be scheduled only once.
	 */
	protected void restartTimer() {
		timer = null;
		timerTask = null;
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (timer_working) {
					TLog.log("计费一次");
					updateRecorde.sendEmptyMessage(1);
				}
			}
		};
	}

	/**
	 * Hides the loading view and shows the retry text, whose click runs PlayAsyncTask again.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
		TLog.log("onError===framework_err="+framework_err+"====impl_err="+impl_err);
		mLoadingView.setVisibility(View.GONE);
		mTv_NoPlay.setVisibility(View.VISIBLE);
		return false;
	}
	
	/**
	 * Any buffering progress hides the retry text again.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mTv_NoPlay.setVisibility(View.GONE);
}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		TLog.log("onSeekComplete");
	}


	/**
	 * Stops billing ticks, the seconds counter and the pending live-state poll, and unbinds the
	 * chat socket's service.
	 */
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		unbindService(conn);
		if (timer_working) {
			timer.cancel();
			timer = null;
			timer_working = false;
		}
		// Only live sessions post to checkLive and the seconds handler, so only they remove
		// pending messages.
		if(is_live){
			checkLive.removeMessages(1);
			handler.removeMessages(1);
		}
		super.onDestroy();
	}

	/**
	 * leftDuration = (current position - startPosition) % intervalTime; e.g. 200000 - 5000 =
	 * 195000, and 195000 % 60000 = 15000 ms returned as "left".
	 */
	@Override
	public void finish() {
		if(mVideoView!=null){
			leftDuration = (mVideoView.getCurrentPosition()-startPosition)%intervalTime;
		}
		Intent intent = new Intent();
		TLog.log("leftDuration finish="+leftDuration);
		intent.putExtra("left", leftDuration);
		setResult(result_code, intent);
		super.finish();
	}
	

	@Override
	protected void onPause() {
		stopPlayer();
		super.onPause();
	}
	
	/**
	 * Returns to the position saved by the controller's pause, but only after the first play.
	 */
	@Override
	protected void onResume() {
		if(!first){
			mVideoView.seekTo(mLastPosition); 
		}
		super.onResume();
	}
	
	
	/**
	 * Controller callbacks that keep billing and live counting in step with user pause and play.
	 * onPause calls the activity's onPause, which pauses the video and cancels the Timer, then
	 * stores the position, the leftover interval and sub-second time, and stops the live seconds
	 * counter. onPlay restarts both from those values.
	 */
	private MediaController.onPauseListener mPauseListener = new MediaController.onPauseListener(){

		@Override
		public void onPause() {
			TLog.log("onPause");
		    VedioUI.this.onPause();
			mLastPosition = mVideoView.getCurrentPosition();
			leftDuration = (mLastPosition-startPosition)%intervalTime;
			// Sub-second remainder; e.g. 130450 - 5000 = 125450 leaves 450, so onPlay delays the
			// next second tick by 550 ms.
			point_leftDuration = (mLastPosition-startPosition)%1000 ;
			if(getIntent().getBooleanExtra("isLive", false)){
				handler.removeMessages(1);
			}
			if(!getIntent().getBooleanExtra("preview", false)){
				if (timer_working) {
					timer.cancel();
					timer_working = false;
				}
			}
			if(getIntent().getBooleanExtra("isLive", false)){
				liveAgain = true;
			}
			
		}

		@Override
		public void onPlay() {
			TLog.log("onPlay");
				// Billing leftovers are measured from this position, so each play session counts
				// from its own start.
				startPosition = mVideoView.getCurrentPosition();
			TLog.log("startPosition="+startPosition);
			if(getIntent().getBooleanExtra("isLive", false)){
				handler.sendEmptyMessageDelayed(1, (int)(1000-point_leftDuration));
				point_leftDuration = 0;
			}
			if(!getIntent().getBooleanExtra("preview", false)){
				if (!timer_working) {
					restartTimer();
					timer.schedule(timerTask, intervalTime-leftDuration, intervalTime);
					leftDuration = 0;
					timer_working = true;
				}
			}
		    if (first) {
				first = false;
			}
			// After a live pause, the stream source is set again through PlayAsyncTask.
			if(liveAgain){
				new PlayAsyncTask().execute("");
			}
		}
	};
	/**
	 * Set to true only by a live pause and never cleared here, so every later onPlay reloads the
	 * stream.
	 */
	private boolean liveAgain = false;




	/**
	 * A tap on the play area toggles the controller's visibility.
	 */
	@Override
	public void onClick(View view) {
		if(view == mRl_PlayView){
			if(mMediaController.isShowing()){
				mMediaController.hide();
			}
			else mMediaController.show();
		}
	}
	
	/**
	 * Switches a live stream between the 200 dp layout and full screen, and builds a controller
	 * anchored to the root view with the matching live_full flag and the pause listener.
	 */
	public void setLiveMediaContriller(boolean live_full){
		if(!live_full){
			Utils.full(false, this);
        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(this, 200)));
			if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, false);
			mMediaController = new MediaController(this, mVideoView);
			mMediaController.setLiveFlag(is_live);
			mMediaController.live_full = false;
			mMediaController.setAnchorView(main);
			mMediaController.setOnPauseListener(mPauseListener);
			mVideoView.setMediaController(mMediaController);
		}
		else {
			Utils.full(true, this);
        	mRl_PlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        	if (mVideoView != null) mVideoView.setVideoLayout(mLayout, 0, true);
			mMediaController = new MediaController(this, mVideoView);
			mMediaController.setLiveFlag(is_live);
			mMediaController.live_full = true;
			mMediaController.setAnchorView(main);
			mMediaController.setOnPauseListener(mPauseListener);
			mVideoView.setMediaController(mMediaController);
		}
	}
	
}
