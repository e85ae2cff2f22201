/*
 * Streams the device camera and microphone live, as FLV, to an address the server hands out, using
 * JavaCV's FFmpegFrameRecorder. Pressing sure posts a lesson record, and its returned id is used
 * to fetch the stream path into ffmpeg_link. startRecording then opens the recorder and starts the
 * audio thread. From then on the preview callback converts, rotates and records each video frame,
 * while AudioRecordRunnable feeds microphone samples into the same recorder; both are gated by the
 * shared recording flag. While live, one handler counts seconds and another pings the server;
 * stopRecording halts both, the audio thread and the recorder.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.avcodec;
import com.googlecode.javacv.cpp.opencv_core.IplImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ShortBuffer;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;
import static com.googlecode.javacv.cpp.opencv_core.cvFlip;
import static com.googlecode.javacv.cpp.opencv_core.cvTranspose;
import static com.googlecode.javacv.cpp.opencv_imgproc.CV_YUV2BGR_NV21;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvCvtColor;

/**
 * Also handles clicks on the play/pause, end, switch-camera and confirm views wired up in
 * onCreate.
 */
public class LiveImmediatelyActivity extends Activity implements View.OnClickListener{
	private static final String LOG_TAG = "PublishActivity";

	private LinearLayout mainLayout;
	private CameraView cameraView;

	private ImageView control,end,change_camare;
	private Button sure;
	private EditText listen_title;
	private ProgressDialog dialog;
	/**
	 * Set by take_pic_handler; the next preview frame is then written as a JPEG to pic1, and the
	 * flag is cleared only after a successful write.
	 */
	private boolean need_take = false;
	/**
	 * Filled by getLiveStreamPath; initRecorder opens the recorder on this address, so it must be
	 * set before the first startRecording.
	 */
	private String ffmpeg_link="";
	/**
	 * Screen size in pixels, read once in onCreate; used to fit the capture size to the screen's
	 * aspect ratio and to size the camera view.
	 */
	private int w_width,w_height;
	private Camera camera;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * True from a successful recorder.start until stopRecording; the audio loop, the preview
	 * callback and the second counter all check it before recording or reposting.
	 */
	boolean recording = false;
	/**
	 * Set by onPause when it had to stop a live stream, so onResume knows to start it again.
	 */
	boolean needResume = false;
	long startTime = 0;

	// 声音数据获取
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRecordRunnable;
	private Thread audioThread;
	/**
	 * Loop condition of the audio thread; clearing it lets the thread leave its read loop and
	 * release the AudioRecord.
	 */
	volatile boolean runAudioThread = true;

	/**
	 * Used from the UI thread, the camera callback and the audio thread; stopRecording nulls it
	 * after a stop, and the next startRecording builds a fresh one through initRecorder.
	 */
	private volatile FFmpegFrameRecorder recorder;
	/**
	 * Becomes true after the first camera switch; from then on surfaceCreated skips the
	 * preview-size search and reuses the saved size.
	 */
	private boolean changed ;
	/**
	 * Preview size chosen by the first search in surfaceCreated; reapplied for the back camera and
	 * used to widen the view on large screens.
	 */
	private int w_befor_change,h_befor_change;
	/**
	 * Ensures listen state 1 is reported to the server only on the first successful start, not on
	 * each resume or replay.
	 */
	private boolean haschanged;
	/**
	 * Lesson id returned by insertListenLesson.html; stays 0 until then, and is sent with every
	 * later state, keep-alive and teardown request.
	 */
	private int listen_id;

	private int sampleAudioRateInHz = 44100;

	// 设置分辨率
	private int imageWidth = 480;
	private int imageHeight = 640;
	// 最终得出的分辨率
	private int record_w,record_h;


	/**
	 * Replaced by the camera's preview frame rate in surfaceChanged; it only takes effect when
	 * initRecorder builds the next recorder.
	 */
	private int frameRate = 30;

	// cameraDeviceIndex 摄像头 默认后置；
	private int currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;


	/**
	 * initRecorder allocates it only when still null; it must be non-null for onPreviewFrame to
	 * record anything.
	 */
	private IplImage yuvIplimage = null;

	// cameraView
	private SurfaceHolder holder;

	private int flag=0;
	private boolean previewRunning = false;

	/**
	 * Counts whole seconds spent live; nothing here resets it, so the count carries on across
	 * pause and play.
	 */
	private int secondsCount;
	/**
	 * One-second ticker: each message adds a second and, while recording, reposts itself; once
	 * recording is false the chain stops.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			secondsCount++;
			TLog.log("secondsCount="+secondsCount);
			if(recording)
			{
				// Fires at 300, 600, 900 seconds and so on, i.e. once per five minutes of live
				// time.
				if(secondsCount%300==0)
				{
					TLog.log("加5分");
					SokeApi.loadData("updateLiveSpeak.html", null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

						}

						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								Throwable arg3) {

						}
					});	
				}
				// The reposted message keeps the count going; stopRecording removes it with
				// removeMessages(1).
				sendEmptyMessageDelayed(1, 1000);
			}
		}

	};
	/**
	 * Destination of takePic; each capture overwrites the same file.
	 */
	private String pic1=DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/take_pic1.jpg";
	private String pic2=DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/take_pic2.jpg";
	/**
	 * Keep-alive for the stream. It calls checkLive and then reposts itself every 20 s until
	 * stopRecording removes the pending message.
	 */
	private Handler check_live4server = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			checkLive();
			sendEmptyMessageDelayed(1, 1000*20);
			super.handleMessage(msg);

		}
	};
	/**
	 * Created lazily on the first confirmed lesson and dismissed in getLiveStreamPath's onFinish.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Any message simply arms need_take; the capture itself happens on the camera callback.
	 */
	private Handler take_pic_handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			need_take=true;

		}
	};

	/**
	 * Fire-and-forget request; the response and any failure are ignored.
	 */
	private void checkLive()
	{
		SokeApi.loadData("updateLiveState?id="+listen_id, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {

			}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobleContext.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		w_width=getWindowManager().getDefaultDisplay().getWidth();
		w_height=getWindowManager().getDefaultDisplay().getHeight();
		// Example: a 1080x1920 screen gives w_scale 0.5625 against scale 0.75, so imageHeight
		// becomes 640*0.75/0.5625 = 853 and the capture is 480x853, matching the screen.
		float scale=(float) (imageWidth*1.0/imageHeight);
		float w_scale=(float) (w_width*1.0/w_height);

		TLog.log("scale="+scale+"----w_scale="+w_scale);
		if(scale>w_scale)
		{
			imageHeight=(int) (imageHeight*scale/w_scale);
		}else
		{
			imageWidth=(int) (imageWidth*w_scale/scale);
		}

		// Must run before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.live_immediately_ui);



		record_w= imageWidth;
		record_h=imageHeight;

		// Shown by linkFail while the stream cannot be opened; its exit button finishes the
		// activity.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在尝试连接服务器...");
		dialog.setButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});

		mainLayout = (LinearLayout) findViewById(R.id.record_layout);
		control = (ImageView) findViewById(R.id.control);
		end=(ImageView) findViewById(R.id.end);
		change_camare=(ImageView) findViewById(R.id.change_camare);
		listen_title=(EditText) findViewById(R.id.title);
		sure=(Button) findViewById(R.id.sure);


		change_camare.setOnClickListener(this);
		sure.setOnClickListener(this);
		control.setOnClickListener(this);
		end.setOnClickListener(this);

		// Adds the camera view, whose surface callbacks open the camera and start the preview.
		initLayout();


	}

	private void linkFail() {
		dialog.show();

		// Tries again a second later, not at once, so a stream that keeps failing cannot recurse.
		handler.postDelayed(retryRecording, 1000);

	}

	/**
	 * Kept as a field so startRecording and onDestroy can cancel a pending retry by identity.
	 */
	private Runnable retryRecording = new Runnable() {
		@Override
		public void run() {
			startRecording();
		}
	};


	@Override
	protected void onResume() {
		super.onResume();

		// Restarts a stream that onPause stopped, before the wake lock is taken again.
		if (needResume) {
			startRecording();
			needResume = false;
		}

		// The screen-bright lock is held only between onResume and onPause.
		if (mWakeLock == null) {
			// 获取唤醒锁,保持屏幕常亮
			PowerManager pm = (PowerManager)  getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, LOG_TAG);
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping here releases the recorder and audio thread while the activity is hidden;
		// needResume records that it should come back.
		if (recording) {
			stopRecording();
			needResume = true;
		}


		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

	}
	@Override
	protected void onDestroy()
	{
		if (recording) {
			stopRecording();
		}
		// Cancels any pending retry, so startRecording cannot run after the activity is gone.
		handler.removeCallbacks(retryRecording);
		// Asks the server to tear down the stream for this lesson; the reply is ignored.
		SokeApi.loadData("liveConfig/destroyLiveStream", new RequestParams("liveId",listen_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {

			}
		});
		super.onDestroy();
	}

	/**
	 * Builds a new CameraView sized to the full screen; also used after a camera switch, once the
	 * old view has been removed.
	 */
	private void initLayout() {

		cameraView = new CameraView(this);

		// 添加控件
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		layoutParam.gravity=Gravity.CENTER;
		layoutParam.width=w_width;
		layoutParam.height=w_height;
		TLog.log("layoutParam.width="+w_width);
		mainLayout.addView(cameraView, layoutParam);

	}

	//---------------------------------------
	// initialize ffmpeg_recorder
	//---------------------------------------
	private void initRecorder() {


		// Created only on the first call; surfaceChanged normally has already set it.
		if (yuvIplimage == null) {
			yuvIplimage = IplImage.create(record_w, record_h , IPL_DEPTH_8U, 3);

		}

		// The last argument is the audio channel count, so the stream carries mono audio at
		// sampleAudioRateInHz.
		recorder = new FFmpegFrameRecorder(ffmpeg_link, record_w, record_h,
				1);

		recorder.setFormat("flv");
		recorder.setSampleRate(sampleAudioRateInHz);		

		recorder.setFrameRate(frameRate);
		recorder.setVideoQuality(12);
		recorder.setAudioQuality(12);

		// AAC on Android 2.3.3 and later, AMR-NB on older systems.
		recorder.setAudioCodec(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? avcodec.AV_CODEC_ID_AAC : avcodec.AV_CODEC_ID_AMR_NB);		

		// 设置视频码率
		recorder.setVideoBitrate(1000000);


		recorder.setAudioBitrate(96000);


		// A new thread per recorder, because a Java Thread can be started only once.
		audioRecordRunnable = new AudioRecordRunnable();
		audioThread = new Thread(audioRecordRunnable);


	}

	//---------------------------------------------
	// audio thread, gets and encodes audio data
	//---------------------------------------------
	class AudioRecordRunnable implements Runnable {

		@Override
		public void run() {
			// Audio priority reduces the chance that the read loop falls behind the microphone.
			android.os.Process
			.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Audio全局设置
			final int bufferSize = AudioRecord.getMinBufferSize(
					sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			// Sized from AudioRecord's minimum buffer, so each read returns at most that many
			// 16-bit samples.
			short[] audioData = new short[bufferSize];

			int bufferReadResult;

			audioRecord.startRecording();

			// Keeps reading even while recording is false, discarding the samples; only
			// runAudioThread ends the loop.
			while (runAudioThread) {
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				// Only the samples actually read are wrapped, so a short read does not send stale
				// data from the end of the array.
				if (bufferReadResult > 0 && recording) {
					try {
						ShortBuffer[] samples = new ShortBuffer[1];
						samples[0] = ShortBuffer.wrap(audioData, 0,
								bufferReadResult);
						recorder.record(samples);
					} catch (FrameRecorder.Exception e) {
						e.printStackTrace();
					}

				}

			}

			// Releasing here, on the audio thread after the loop, ensures the microphone is freed
			// only once reads have stopped.
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}

		}

	}

	//---------------------------------------
	// start recording
	//---------------------------------------
	public void startRecording() {
		TLog.log("startRecording");
		// A start, by play or by the retry, replaces any retry still pending.
		handler.removeCallbacks(retryRecording);
		// After stopRecording the recorder is null, so a replay builds a new recorder and audio
		// thread; after a failed start the same recorder is reused for the retry.
		if (recorder == null) {
			initRecorder();
		}

		try {
			// The camera can no longer be switched once streaming has been attempted.
			change_camare.setVisibility(View.GONE);
			recorder.start();
			audioThread.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();

			// If the stream cannot be opened, this shows the "connecting" dialog and tries
			// startRecording again a second later; until then nothing is recording.
			linkFail();
			return;

		}

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		// Base for video timestamps in onPreviewFrame; each restart begins again from zero.
		startTime = System.currentTimeMillis();
		recording = true;
		// Reports listen state 1 once per activity instance; later starts skip it.
		if(!haschanged)
		{
			haschanged=true;
			updateLiveState(1);
		}
		// stopRecording clears this flag; it is set again before the new audio thread starts
		// reading.
		if(runAudioThread==false)
		{
			runAudioThread=true;
		}
		// Starts the one-second ticker.
		handler.sendEmptyMessageDelayed(1, 1000);
		// Sends the first keep-alive at once; later ones follow every 20 seconds.
		check_live4server.sendEmptyMessage(1);
	}

	/**
	 * Reports the lesson's listen state: 1 when the first stream starts and 2 when the user ends
	 * the live session.
	 */
	private void updateLiveState(int ls)
	{
		String url="updateListenLesson.html?listenLesson.id="+listen_id+"&listenLesson.listen_state="+ls;
		SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {

			}
		});

	}
	//---------------------------------------
	// stop recording
	//---------------------------------------
	public void stopRecording() {
		if(flag>=0) {
			handler.removeMessages(1);
		}
		runAudioThread = false;
		// Waits for the audio loop to end: a start right after sets the flag again, which a loop
		// still blocked in read would never see as false.
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only a recorder that actually started is stopped and released; one that failed to start
		// stays for the retry.
		if (recorder != null && recording) {
			recording = false;
			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			// Nulling it makes the next startRecording build a fresh recorder.
			recorder = null;


		}
		// Removes the ticker and keep-alive messages, so neither handler fires after the stream
		// has stopped.
		handler.removeMessages(1);
		check_live4server.removeMessages(1);

	}

	//---------------------------------------
	// camera thread, gets and encodes video data
	//---------------------------------------
	class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {


		private byte[] previewBuffer;
		/**
		 * Microseconds since startTime, recomputed for every recorded frame.
		 */
		long videoTimestamp = 0;



		Canvas canvas;


		/**
		 * Stores the surface holder in the activity field and registers for surface callbacks;
		 * push buffers let the camera draw directly into the surface.
		 */
		public CameraView(Context _context) {
			super(_context);
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// 获取camera实例
			camera = Camera.open(currentCamera);

			//必须要设置的旋转角度，否则视频会横排播放
			camera.setDisplayOrientation(90);
			// 获取camera参数
			Camera.Parameters params = camera.getParameters();
			// Picks the supported preview size whose width is closest to imageHeight, since the
			// sensor's width maps to the portrait height. Example: with imageHeight 853 and widths
			// 1280, 960 and 640, the differences are 427, 107 and 213, so 960 is chosen.
			if(!changed){
				List<Camera.Size> size_list=params.getSupportedPreviewSizes();
				int bestDiff=0,position=0;
				int widthDiff;
				for(int i=0;i<size_list.size();i++)
				{
					Camera.Size size=size_list.get(i);
					// The first entry seeds bestDiff, and later entries replace it only when
					// strictly closer, so ties keep the earlier size.
					widthDiff=Math.abs(size.width-imageHeight);
					if(i==0)
					{
						bestDiff=widthDiff;
						continue;
					}
					if(bestDiff>widthDiff)
					{
						bestDiff=widthDiff;
						position=i;
					}
				}
				// Saved so that a later switch back to the back camera can reuse the same size.
				w_befor_change=size_list.get(position).width;
				h_befor_change=size_list.get(position).height;
				params.setPreviewSize(size_list.get(position).width, size_list.get(position).height);
			}
			// After a switch, only the back camera gets the saved size; the front camera keeps its
			// default preview size.
			if(changed && currentCamera==0)
			{
				params.setPreviewSize(w_befor_change, h_befor_change);
			}

			// On screens wider than 1080 pixels, the view is widened to the preview's aspect ratio
			// for the back camera.
			if(w_width>1080)
			{

				LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) getLayoutParams();//取当前的布局参数

				// Example: a 1440-pixel screen with a 960x720 preview gives a width of
				// 1440*960/720 = 1920.
				if(currentCamera==0)
				layoutParams.width =(int) (w_width*(w_befor_change*1.0f/h_befor_change));
				else
				layoutParams.width = w_width;

				setLayoutParams(layoutParams);
			}
			TLog.log("dpi="+getResources().getDisplayMetrics().densityDpi);

			TLog.log("sizes.get(position).width="+w_befor_change
					+"---sizes.get(position).height="+h_befor_change);



			// 设置自动对焦
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous-video focus keeps refocusing without explicit autofocus calls; other
			// devices keep their default focus mode.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				// 设置为连续对焦即可自动对焦（设置为自动对焦即手动，需通过代码聚焦）
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			params.set("orientation", "portrait");

			// 设置Parameters并开始预览
			camera.setParameters(params);
			// previewRunning is set only if preview setup does not throw.
			try {
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.startPreview();
				previewRunning = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// 对视频宽高进行设置
			Camera.Parameters currentParams = camera.getParameters();
			// Takes the size the camera actually uses; onPreviewFrame reads these to interpret
			// each NV21 buffer.
			imageWidth = currentParams.getPreviewSize().width;
			imageHeight = currentParams.getPreviewSize().height;
			frameRate=currentParams.getPreviewFrameRate();
			// A two-channel image; onPreviewFrame replaces it with its own single-channel buffer.
			yuvIplimage = IplImage.create(imageWidth, imageHeight,
					IPL_DEPTH_8U, 2);

		}


		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				// Camera stopped
				camera.setPreviewCallback(null);
				// Clears the callback first, so no frames arrive at a released camera.
				previewRunning = false;
				camera.release();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// A photo request is served even when not recording.
			if(need_take)
			{
				takePic(data);
			}
			// Frames are only encoded while recording.
			if (yuvIplimage != null && recording) {

				// Example: a frame 2.5 s after startTime gets timestamp 1000*2500 = 2,500,000
				// microseconds.
				videoTimestamp = 1000 * (System.currentTimeMillis() - startTime);

				// NV21 holds a full-size Y plane followed by interleaved VU at a quarter of the
				// size each, hence height*3/2 rows. Example: 960x720 needs 960x1080 = 1,036,800
				// bytes.
				yuvIplimage = IplImage.create(imageWidth, imageHeight*3/2, IPL_DEPTH_8U, 1);

				yuvIplimage.getByteBuffer().put(data);
				// The three-channel BGR image has the preview's size, before any rotation.
				IplImage rgbimage = IplImage.create(imageWidth, imageHeight, IPL_DEPTH_8U, 3);
				cvCvtColor(yuvIplimage, rgbimage, CV_YUV2BGR_NV21);//yuv转bgr
				// 转置后宽高互换
				IplImage img2 = IplImage.create(rgbimage.height(), rgbimage.width(), rgbimage.depth(), rgbimage.nChannels());

				// Transposing swaps width and height, so a landscape frame from the sensor becomes
				// portrait.
				cvTranspose(rgbimage, img2);
				// For the back camera, a flip around the vertical axis after the transpose makes a
				// 90° clockwise rotation; the front camera is flipped on both axes.
				cvFlip(img2,img2, currentCamera == Camera.CameraInfo.CAMERA_FACING_BACK?1:-1);


				try {

					// Setting the timestamp before each frame ties video to wall-clock time since
					// the start, not to a frame count.
					recorder.setTimestamp(videoTimestamp);

					recorder.record(img2);

				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}
		}


	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through the same confirmation as the end button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			endLive();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void endLive()
	{
		// While live, finishing needs confirmation; otherwise the activity closes at once.
		if(recording){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确定要结束直播吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("结束直播", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Checked again because the stream may have stopped while the dialog was open.
					if(recording)
					{
						stopRecording();
						updateLiveState(2);
					}
					// Result code 2 tells the caller the live session was ended here.
					setResult(2);
					finish();

				}
			});
			builder.show();

		}else
		{
			finish();
		}

	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.end:
			endLive();
			break;
		// Toggles the stream; the background resource is swapped before the state changes.
		case R.id.control:
			if(recording)
			{
				control.setBackgroundResource(R.drawable.ib_pause);
				stopRecording();

			}else
			{
				control.setBackgroundResource(R.drawable.ib_play);
				startRecording();

			}

			break;
		case R.id.sure:
			// Blocks double submission until the request finishes, whatever the outcome.
			sure.setClickable(false);
			RequestParams param = new RequestParams();
			param.put("listenLesson.type", 2);
			// With an empty title, a default is built from the user's display name.
			param.put("listenLesson.title", TextUtils.isEmpty(listen_title.getText())?
					(Object) (GlobleContext.getInstance().getInfo().basicUserTo.display_name+"的直播"):(Object) listen_title.getText());
			param.put("listenLesson.school_type", "");
			param.put("listenLesson.grade", "");
			param.put("listenLesson.subject", "");
			param.put("listenLesson.res_version", "");
			param.put("listenLesson.res_chapter","");
			param.put("listenLesson.res_section","");
			param.put("listenLesson.res_lessonPeriod","");
			param.put("listenLesson.time",
					StringUtils.getCurTimeStr());
			param.put("listenLesson.listen_url","");
			param.put("listenLesson.resource_id","");
			param.put("listenLesson.recommend", "");
			param.put("listenLesson.is_free", 0);
			param.put("uploadFile", "");
			// Registers the lesson; on success its id drives getLiveStreamPath, which then starts
			// the stream.
			SokeApi.loadData("insertListenLesson.html", param, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject jo = new JSONObject(new String(arg2));
						String state = jo.getString("state");
						// Only state "1" counts as success; any other value or unparsable JSON
						// shows a busy toast.
						if ("1".equals(state)) {
							findViewById(R.id.info).setVisibility(
									View.GONE);
							// Saved before getLiveStreamPath, since the keep-alive and state
							// requests reuse it.
							listen_id=jo.getInt("id");
							if (progressDialog==null) {
								progressDialog=new ProgressDialog(LiveImmediatelyActivity.this);
								progressDialog.setMessage("准备中，请稍等...");
							}
							progressDialog.show();
							getLiveStreamPath(listen_id);

						}else
						{
							ToastUtils.show("服务器繁忙");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("服务器繁忙");
					}


				}

				@Override
				public void onFinish() {
					super.onFinish();
					sure.setClickable(true);
				}
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
				}
			});

			break;
		case R.id.change_camare:
			// Marks the switch so that surfaceCreated reuses the saved size instead of searching
			// again.
			changed=true;
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			previewRunning=false;
			camera=null;
			// Toggles between camera ids 0 and 1, which match the back and front facing constants.
			if(currentCamera==0)
			{
				currentCamera=1;
			}else
			{
				currentCamera=0;
			}
			// Replacing the view triggers a new surfaceCreated, which opens currentCamera.
			mainLayout.removeAllViews();
			initLayout();
			break;
		}

	}
	/**
	 * Fetches the stream address for the lesson; a usable reply starts streaming, anything else
	 * closes the activity.
	 */
	protected void getLiveStreamPath(int listen_id) {
		SokeApi.loadData("liveConfig/getLiveStream", new RequestParams("liveId",listen_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String stream_path=new String(arg2);
				// Strips JSON quoting and escaped slashes, e.g. the body "\"a\\/b\"" becomes a/b.
				stream_path = stream_path.replace("\\", "").replace("\"","");
				if(stream_path!=null&&!"".equals(stream_path)&&!"Error!".equals(stream_path))
				{
					ffmpeg_link=stream_path;
					TLog.log("streamName:"+ffmpeg_link);
					startRecording();
				}else
				{
					ToastUtils.show("服务器繁忙，请稍后再试");
					finish();
				}
			}
			@Override
			public void onFinish() {
				// progressDialog was created in the sure branch before this request, so it is set
				// by the time this runs.
				progressDialog.dismiss();
				super.onFinish();
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
				finish();
			}
		});
	}
	private void takePic(byte[] img)
	{
		// The NV21 buffer is read using the camera's picture size as its width and height.
		Camera.Size size = camera.getParameters().getPictureSize();
		int w=size.width;
		int h=size.height;
		YuvImage image = new YuvImage(img, ImageFormat.NV21, w, h, null);
		try {
			ByteArrayOutputStream os1 = new ByteArrayOutputStream(img.length);
			// Quality 100 keeps the JPEG at maximum quality; if compression fails, need_take stays
			// set and the next frame tries again.
			if (image.compressToJpeg(new Rect(0, 0, w, h), 100, os1)) {

				byte[] tmp = os1.toByteArray();
				os1.close();

				OutputStream os = new FileOutputStream(pic1);
				os.write(tmp);
				os.close();
				// Cleared only after the file is written, so an I/O failure leaves the request
				// pending for the next frame.
				need_take=false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
