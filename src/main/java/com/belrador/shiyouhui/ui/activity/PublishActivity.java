/*
 * Streams the camera and microphone live as FLV to the address in the "streamName" extra, through
 * an FFmpegFrameRecorder fed from two sides. Camera preview callbacks send converted video frames,
 * and a separate audio thread sends microphone samples. startRecording builds a recorder when none
 * exists, starts it and the audio thread, and arms two handler loops: a seconds counter and a
 * server check every 20 seconds. stopRecording undoes all of this and drops the recorder, so the
 * next start builds a fresh one. A failed start shows a dialog and retries one second later.
 * onPause stops a running stream and onResume restarts it, and the server is told of the first
 * start, a confirmed end and the activity's destruction.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.TLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.List;

import org.apache.http.Header;

public class PublishActivity extends Activity implements View.OnClickListener {
	private final static String LOG_TAG = "PublishActivity";

	/**
	 * Set from the "streamName" extra in onCreate; it is null when that extra is absent.
	 */
	private String ffmpeg_link = "";

	/* audio data getting thread */
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRecordRunnable;
	/**
	 * A Thread can be started only once, so each new recorder made by initRecorder comes with a
	 * new audio thread.
	 */
	private Thread audioThread;
	/**
	 * Written by the UI thread and polled by the audio loop.
	 */
	volatile boolean runAudioThread = true;

	private volatile FFmpegFrameRecorder recorder;

	boolean recording = false;

	long startTime = 0;

	/**
	 * These are starting values only. onCreate stretches one side to the screen's aspect ratio,
	 * and surfaceChanged later replaces width, height and frame rate with the preview's values.
	 */
	private int sampleAudioRateInHz = 44100;
	private int imageWidth = 480;
	private int imageHeight = 640;
	private int frameRate = 30;

	private opencv_core.IplImage yuvIplimage = null;
	private ImageView control;
	private ImageView end;
	private LinearLayout mainLayout;
	private Camera camera;

	private int w_height;
	private int w_width;
	private CameraView cameraView;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Makes only the first successful start report state 1 to the server, not every restart.
	 */
	private boolean haschanged;
	private ProgressDialog dialog;
	private int currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;

	boolean needResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleContext.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		w_width = getWindowManager().getDefaultDisplay().getWidth();
		w_height = getWindowManager().getDefaultDisplay().getHeight();
		// Example on a 1080x1920 screen: scale is 480/640 = 0.75 and w_scale is 0.5625. Since
		// scale is larger, imageHeight becomes 640 * 0.75 / 0.5625 = 853 after truncation, and
		// imageWidth stays 480.
		float scale = (float) (imageWidth * 1.0 / imageHeight);
		float w_scale = (float) (w_width * 1.0 / w_height);
		TLog.log("scale=" + scale + "----w_scale=" + w_scale);
		if (scale > w_scale) {
			imageHeight = (int) (imageHeight * scale / w_scale);
		} else {
			imageWidth = (int) (imageWidth * w_scale / scale);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record);
		Intent intent = getIntent();
		ffmpeg_link = intent.getStringExtra("streamName");
		TLog.log("streamName:" + ffmpeg_link);
		currentCamera = intent.getIntExtra("camera",
				Camera.CameraInfo.CAMERA_FACING_FRONT);
		initLayout();
		// Streaming starts at once, before the camera surface exists, so the first recorder is
		// built with the dimensions computed above.
		startRecording();
	}

	/* 链接失败弹出提示 */
	private void linkFail() {
		// The dialog stays up across retries until a start succeeds and dismisses it. Its button
		// finishes the activity.
		dialog.show();

		// Tries again a second later, not at once, so a stream that keeps failing cannot recurse.
		handler.postDelayed(retryRecording, 1000);
	}

	/**
	 * Removed in onDestroy, so a pending retry cannot start a stream after the activity is gone.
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
		if (needResume) {
			startRecording();
			needResume = false;
		}
		// The wake lock is held only while in the foreground: it is taken here, then released and
		// cleared in onPause, so each resume takes a fresh one.
		if (mWakeLock == null) {
			// 保持使用摄像头不锁屏
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					LOG_TAG);
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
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
	protected void onDestroy() {
		// Streaming stops before the server is asked to destroy the live stream for the "id" extra
		// (-1 when missing). The reply is ignored.
		if (recording) {
			stopRecording();
		}
		handler.removeCallbacks(retryRecording);
		SokeApi.loadData("liveConfig/destroyLiveStream", new RequestParams(
				"liveId", Integer.valueOf(getIntent().getIntExtra("id", -1))),
				new AsyncHttpResponseHandler() {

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
	 * Drops to -1 only during the nested stop-and-start at the end of startRecording. This lets
	 * the inner call clear needRestart and bring flag back to 0.
	 */
	private int flag = 0;

	private void initLayout() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在尝试连接服务器...");
		dialog.setButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PublishActivity.this.finish();
			}
		});
		mainLayout = (LinearLayout) this.findViewById(R.id.record_layout);
		control = (ImageView) this.findViewById(R.id.control);
		end = (ImageView) this.findViewById(R.id.end);
		control.setOnClickListener(this);
		control.setVisibility(View.GONE);
		end.setOnClickListener(this);

		cameraView = new CameraView(this);

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		layoutParam.gravity = Gravity.CENTER;

		layoutParam.width = w_width;
		layoutParam.height = w_height;

		TLog.log("layoutParam.width=" + w_width);
		mainLayout.addView(cameraView, layoutParam);
	}

	private void initRecorder() {
		// Creating it here makes yuvIplimage non-null, which onPreviewFrame checks before encoding
		// anything.
		if (yuvIplimage == null) {
			yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight,
					opencv_core.IPL_DEPTH_8U, 3);
		}
		// One audio channel matches the mono AudioRecord used by the audio thread. The audio codec
		// id depends only on whether the SDK level is at least 10.
		recorder = new FFmpegFrameRecorder(ffmpeg_link, imageWidth, imageHeight,
				1);
		recorder.setFormat("flv");
		recorder.setSampleRate(sampleAudioRateInHz);
		recorder.setFrameRate(frameRate);

		recorder.setVideoQuality(12);
		recorder.setAudioQuality(12);

		recorder.setAudioCodec(Build.VERSION.SDK_INT >= 10 ? 86018 : 73728);
		recorder.setVideoBitrate(1000000);
		recorder.setAudioBitrate(96000);

		audioRecordRunnable = new AudioRecordRunnable();
		audioThread = new Thread(audioRecordRunnable);

	}

	@SuppressWarnings("deprecation")
	public void startRecording() {
		TLog.log("startRecording");

		// initRecorder runs before the width/height swap below, so this call's recorder uses the
		// dimensions as they were on entry.
		if (recorder == null) {
			initRecorder();
		}
		// Trace for a tap on control while stopped, with flag at 0. This call swaps width and
		// height and starts; at the end it sets flag to -1, stops and calls itself. The inner call
		// builds a recorder with the swapped sizes, swaps them back, sees flag < 0, clears
		// needRestart and resets flag to 0. Its own final check then does nothing.
		if (needRestart) {
			int temp = imageWidth;
			imageWidth = imageHeight;
			imageHeight = temp;
			if (flag < 0) {
				needRestart = false;
				flag++;
			}
		}
		try {
			// The recorder starts before the audio thread. If the recorder throws, the thread was
			// never started, and the retry reuses the same recorder and thread.
			recorder.start();
			audioThread.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			linkFail();
			return;
		}

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		// startTime is set before recording turns true, so a preview frame that sees recording
		// never computes its timestamp from an older start.
		startTime = System.currentTimeMillis();
		recording = true;

		if (!haschanged) {
			haschanged = true;
			updateLiveState(1);
		}

		// Re-arms the flag that stopRecording cleared. The new audio loop tests it only after
		// opening the microphone.
		if (!runAudioThread) {
			runAudioThread = true;
		}
		// The seconds counter first ticks one second from now. The first server check runs at once
		// and then repeats every 20 seconds.
		handler.sendEmptyMessageDelayed(1, 1000);
		check_live4server.sendEmptyMessage(1);
		if (needRestart) {
			flag--;
			stopRecording();
			startRecording();
		}
	}

	/**
	 * Reports a state code for the lesson in the "id" extra: 1 on the first start, 2 when the user
	 * confirms ending. The reply is ignored.
	 */
	private void updateLiveState(int state) {
		String url = "updateListenLesson.html?listenLesson.id="
				+ getIntent().getIntExtra("id", -1)
				+ "&listenLesson.listen_state=" + state;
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

	public void stopRecording() {
		// stop the recording thread
		if (flag >= 0) {
			handler.removeMessages(1);
		}
		// Lets the audio loop exit and release the AudioRecord, and waits for it: a start right after
		// sets the flag again, which a loop still blocked in read would never see as false.
		runAudioThread = false;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only a started recorder is stopped and released. Clearing the field makes the next
		// startRecording call initRecorder.
		if (recorder != null && recording) {
			recording = false;

			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
		// Both handler loops are cancelled, so neither keeps rescheduling after a stop.
		handler.removeMessages(1);
		check_live4server.removeMessages(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			endLive();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While streaming, ending asks for confirmation; on confirm it stops, reports state 2, sets
	 * result 2 and finishes. When not streaming it just finishes, with no state report.
	 */
	private void endLive() {
		if (recording) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确定要结束直播吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("结束直播", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Checked again because the stream may have stopped while the dialog was open,
					// for example through onPause.
					if (recording) {
						stopRecording();
						updateLiveState(2);
					}
					setResult(2);
					finish();
				}
			});
			builder.show();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.end:
			endLive();
			break;
		case R.id.control:
			// Every tap arms needRestart, so a start from here runs the swap-and-restart sequence
			// in startRecording.
			if (!needRestart) {
				needRestart = true;
			}
			if (recording) {
				control.setBackgroundResource(R.drawable.ib_pause);
				stopRecording();
			} else {
				control.setBackgroundResource(R.drawable.ib_play);
				startRecording();
			}
			break;
		}
	}

	/**
	 * Runs on audioThread. It opens the microphone at 44100 Hz, mono, 16-bit PCM and reads into
	 * one reused buffer until runAudioThread is false, then stops and releases the AudioRecord.
	 */
	class AudioRecordRunnable implements Runnable {

		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleAudioRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			// getMinBufferSize returns bytes, so a short array of that length holds twice that
			// many bytes of audio.
			audioData = new short[bufferSize];
			audioRecord.startRecording();

			while (runAudioThread) {
				bufferReadResult = audioRecord.read(audioData, 0,
						audioData.length);
				// Reading continues even while not recording, so the loop keeps reaching its exit
				// check. Zero or negative read counts are dropped.
				if (bufferReadResult > 0 && recording) {
					try {
						// Only the samples actually read are wrapped, so the stale rest of the
						// reused array is not sent.
						Buffer[] buffer = { ShortBuffer.wrap(audioData, 0,
								bufferReadResult) };
						recorder.record(buffer);
					} catch (FrameRecorder.Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	/**
	 * Owns the preview surface. Creating it opens and configures the camera, a change adopts the
	 * preview size, and destroying it releases the camera. Each preview frame is encoded while
	 * recording.
	 */
	class CameraView extends SurfaceView implements SurfaceHolder.Callback,
			Camera.PreviewCallback {
		Canvas canvas;
		private byte[] previewBuffer;
		private SurfaceHolder holder;
		private boolean previewRunning = false;
		long videoTimestamp = 0;

		public CameraView(Context _context) {
			super(_context);
			holder = this.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@SuppressWarnings({ "deprecation" })
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// setDisplayOrientation turns only the on-screen preview; the frame bytes stay in
			// sensor orientation, which is why onPreviewFrame transposes them.
			camera = Camera.open(currentCamera);
			camera.setDisplayOrientation(90); // 顺时针旋转90度
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			int position = 0;
			int bestDiff = 0;
			int widthDiff = 0;
			// 选择宽度最接近 imageHeight 的预览尺寸
			for (int i = 0; i < sizes.size(); i++) {
				// Example with imageHeight 853 and widths 640, 800 and 960: the differences are
				// 213, 53 and 107, so index 1 is chosen. On a tie the earlier size wins, since
				// only a strictly smaller difference replaces it.
				Camera.Size size = sizes.get(i);
				widthDiff = Math.abs(size.width - imageHeight);
				if (i == 0) {
					bestDiff = widthDiff;
				} else if (bestDiff > widthDiff) {
					bestDiff = widthDiff;
					position = i;
				}
			}
			TLog.log("sizes.get(position).width=" + sizes.get(position).width
					+ "---sizes.get(position).height="
					+ sizes.get(position).height);
			parameters.setPreviewSize(sizes.get(position).width,
					sizes.get(position).height);
			if (parameters.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			// On screens wider than 1080 pixels the view is widened by the preview's aspect ratio.
			// For example, w_width 1440 with a 1280x720 preview gives 2560.
			if (w_width > 1080) {
				LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) getLayoutParams();
				if (Camera.CameraInfo.CAMERA_FACING_BACK == currentCamera) {
					l.width = (int) (((float) w_width)
							* sizes.get(position).width / sizes.get(position).height);
				} else {
					
					l.width = (int) (((float) w_width)
							* sizes.get(position).width / sizes.get(position).height);
				}
				setLayoutParams(l);

			}
			parameters.set("orientation", "portrait"); // 选择portrait(竖屏),还是landscape(横屏)
			camera.setParameters(parameters);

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
			Camera.Parameters parameters = camera.getParameters();
			// The actual preview size and frame rate replace the earlier values. A recorder built
			// before this keeps the dimensions it was created with, and later recorders use these.
			imageWidth = parameters.getPreviewSize().width;
			imageHeight = parameters.getPreviewSize().height;
			frameRate = parameters.getPreviewFrameRate();
			yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight,
					opencv_core.IPL_DEPTH_8U, 2);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			try {
				// The callback is cleared before release so no frame reaches a released camera. A
				// failure here is only printed.
				camera.setPreviewCallback(null);
				previewRunning = false;
				camera.release();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {

			if (yuvIplimage != null && recording) {
				// Timestamps are in microseconds since startTime, so a frame 2.5 s in gets
				// 2,500,000.
				videoTimestamp = 1000 * (System.currentTimeMillis() - startTime);

				// An NV21 frame holds width*height luma bytes plus half as many chroma bytes, so a
				// single-channel image with height*3/2 rows fits it. For example, 640x480 needs
				// 640x720 = 460,800 bytes.
				yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight * 3 / 2,
						opencv_core.IPL_DEPTH_8U, 1);
				yuvIplimage.getByteBuffer().put(data);
				opencv_core.IplImage rgbimage = opencv_core.IplImage.create(imageWidth, imageHeight,
						opencv_core.IPL_DEPTH_8U, 3);
				opencv_imgproc.cvCvtColor(yuvIplimage, rgbimage, opencv_imgproc.CV_YUV2BGR_NV21);
				// Transposing swaps width and height, turning the landscape sensor frame into
				// portrait.
				opencv_core.IplImage img = opencv_core.IplImage.create(rgbimage.height(),
						rgbimage.width(), rgbimage.depth(),
						rgbimage.nChannels());
				opencv_core.cvTranspose(rgbimage, img);
				// When currentCamera is 1 the image is flipped around both axes; otherwise it is
				// mirrored left to right.
				opencv_core.cvFlip(img, img, currentCamera == 1 ? -1 : 1);
				try {

					recorder.setTimestamp(videoTimestamp);
					recorder.record(img);
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Ticks once a second while recording, and every 300th tick (5 minutes) calls updateLiveSpeak.
	 * secondsCount is never reset, so the 5-minute marks count total streamed time across
	 * restarts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			secondsCount++;
			TLog.log("secondsCount=" + secondsCount);
			if (recording) {
				if (secondsCount % (60 * 5) == 0) {
					TLog.log("加5分");
					SokeApi.loadData("updateLiveSpeak.html", null,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int arg0, Header[] arg1,
										byte[] arg2) {

								}

								@Override
								public void onFailure(int arg0, Header[] arg1,
										byte[] arg2, Throwable arg3) {
								}

							});
				}
				sendEmptyMessageDelayed(1, 1000);
			}
		};
	};

	private int secondsCount = 0;
	private boolean needRestart = false;
	private Handler check_live4server = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			checkLive();
			// Reschedules itself unconditionally; only removeMessages in stopRecording ends this
			// 20-second loop.
			sendEmptyMessageDelayed(1, 1000 * 20);
			super.handleMessage(msg);
		};
	};

	/**
	 * Sends the live id from the "id" extra (-1 when missing) as a query parameter. The reply is
	 * ignored.
	 */
	private void checkLive() {
		SokeApi.loadData("updateLiveState?id="
				+ getIntent().getIntExtra("id", -1), null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});

	}
}
