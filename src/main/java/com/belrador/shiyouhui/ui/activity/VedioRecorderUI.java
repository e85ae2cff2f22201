/*
 * Records the camera preview and microphone into one MP4 or FLV file with javacv's
 * FFmpegFrameRecorder, then hands the file path and length back to the caller. Pressing start asks
 * which camera to use, adds a CameraView, builds the recorder and starts the audio thread; each
 * preview frame is converted from NV21 to BGR, turned upright and recorded with a wall-clock
 * timestamp, while the audio thread feeds PCM blocks to the same recorder. The shared recording
 * flag gates both producers, and runAudioThread ends the audio loop. A handler counts seconds, and
 * endRecorder joins the audio thread, closes the recorder and finishes with the result.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

@SuppressWarnings("deprecation")
public class VedioRecorderUI extends Activity implements View.OnClickListener{
	private final static String LOG_TAG = "VedioRecorderUI";
	private PowerManager.WakeLock mWakeLock;
	private RelativeLayout main;
	private TextView recoder_time;
	/**
	 * Used by the UI thread, the audio thread and the preview callback; closeRecorder sets it to
	 * null after stopping it.
	 */
	private volatile FFmpegFrameRecorder recorder;
	private Button start,stop;
	private AudioRecord audioRecord;
	/**
	 * Used as both the AudioRecord capture rate and the recorder's audio sample rate, so the two
	 * agree.
	 */
	private int sampleAudioRateInHz = 44100;
	private Thread audioThread;
	/**
	 * The non-null check in onPreviewFrame reads this; it is first made in initRecorder and made
	 * again in surfaceChanged and on each recorded frame.
	 */
	private opencv_core.IplImage yuvIplimage = null;
	/**
	 * The recorder takes whatever value this has when initRecorder runs; surfaceChanged later
	 * overwrites it with the preview rate.
	 */
	private int frameRate = 30;
	/**
	 * Wall-clock milliseconds at recorder.start(); video timestamps are counted from here.
	 */
	long startTime = 0;
	/**
	 * Cleared by endRecorder and onDestroy; once false the audio loop exits and releases the
	 * microphone, and nothing sets it back to true.
	 */
	volatile boolean runAudioThread = true;
	private CameraView cameraView;
	/**
	 * Passed back to the caller as the "time" extra.
	 */
	private int recorderSec=0;//视频总时长
	private int imageWidth=0;
	private int imageHeight=0;
	/**
	 * Camera id for Camera.open; stays 1 unless the user picks the second item, and it also
	 * chooses the flip mode in onPreviewFrame.
	 */
	private int currentCamera=1;
	/**
	 * Only the directory at first; init appends the file name, so after init this is the full
	 * output path.
	 */
	private String path =DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/";
	/**
	 * Message 1 is a once-per-second tick that re-posts itself while recording; removeMessages(1)
	 * in endRecorder, onPause and the start-failure path stops it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			recorderSec++;
			// 45分钟上限
			if (recorderSec==2700) {
				AlertDialog.Builder builder=new AlertDialog.Builder(VedioRecorderUI.this);
				builder.setTitle("提示");
				builder.setMessage("视频时长限制45分钟");
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						endRecorder();
					}
				});
				// show() can throw if the window is no longer usable; the error is only logged.
				try {
					builder.show();
				} catch (Exception e) {
					TLog.log("录制超时弹窗错误");
				}
			}else {
				recoder_time.setText("录制时间："+Utils.getFormatTima(recorderSec));
				sendEmptyMessageDelayed(1,1000);
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		main=(RelativeLayout) View.inflate(this, R.layout.vedio_recorder, null);
		setContentView(main);
		// The display size is only the starting frame size; initRecorder uses it for the first
		// image and for the recorder.
		Display display = getWindowManager().getDefaultDisplay();
		imageHeight=display.getHeight();
		imageWidth=display.getWidth();
		TLog.log("w="+imageWidth+"  h="+imageHeight);
		init();
	}
	/**
	 * Any "format" extra other than exactly "MP4" gives an .flv name. Stop stays disabled until
	 * recording starts.
	 */
	private void init() {
		File file=new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		if ("MP4".equals(getIntent().getStringExtra("format"))) {
			path=path+ GlobleContext.getInstance().getInfo().basicUserTo.user_stag+".mp4";
		} else {
			path=path+GlobleContext.getInstance().getInfo().basicUserTo.user_stag+".flv";
		}
		start=(Button) findViewById(R.id.start);
		stop=(Button) findViewById(R.id.end);
		recoder_time=(TextView) findViewById(R.id.recorder_time);
		stop.setFocusable(false);
		stop.setClickable(false);
		start.setOnClickListener(this);
		stop.setOnClickListener(this);
	}
	private void initRecorder() {
		if (yuvIplimage == null) {
			yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight, opencv_core.IPL_DEPTH_8U, 3);
		}
		// The last argument is the audio channel count, 1 to match the mono AudioRecord.
		recorder = new FFmpegFrameRecorder(path, imageWidth, imageHeight, 1);
		recorder.setInterleaved(true);
		recorder.setVideoOption("preset", "ultrafast");
		recorder.setVideoOption("tune", "zerolatency");//保存flv不延时
		recorder.setVideoOption("crf", "28");
		recorder.setSampleRate(sampleAudioRateInHz);
		recorder.setFrameRate(frameRate);
		// H.264
		recorder.setVideoCodec(28);
		if ("MP4".equals(getIntent().getStringExtra("format"))) {
			recorder.setFormat("mp4");
		}else {
			recorder.setFormat("flv");
		}
		recorder.setVideoQuality(12);
		recorder.setAudioQuality(12);
		// AAC, 旧系统用 AMR-NB
		recorder.setAudioCodec(Build.VERSION.SDK_INT >= 10 ? 86018 : 73728);
		recorder.setVideoBitrate(1000000);
		recorder.setAudioBitrate(96000);
		// The thread is only created here; startCamera2Recorder starts it.
		audioRecordRunnable = new AudioRecordRunnable();
		audioThread = new Thread(audioRecordRunnable);
	}
	@Override
	public void onClick(View v) {
		TLog.log("videoRecorder_path :"+path);
		if (v==start) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("选择摄像头");
			String[] items={"前置摄像头","后置摄像头"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 1 is the second item; index 0 keeps the default id 1.
					if (which==1) {
						currentCamera=0;//调用后置摄像头
					}
					startCamera2Recorder();
				}
			});
			builder.show();
		}
		if (v==stop) {
			endRecorder();
		}
	}
	/**
	 * The audio loop and the timer are stopped before the recording check, so they stop even when
	 * nothing is closed. If closeRecorder fails, no result is set, but the activity still
	 * finishes.
	 */
	private void endRecorder() {
		stop.setFocusable(false);
		runAudioThread = false;
		handler.removeMessages(1);
		if (recorder != null && recording) {
			recording = false;
			if (closeRecorder()) {
				Intent intent=new Intent();
				intent.putExtra("filepath", path);
				intent.putExtra("time", recorderSec);
				setResult(1, intent);
			}
			finish();
		}
	}
	/** Waits for the audio loop to end and closes the recorder; true when it stopped cleanly. */
	private boolean closeRecorder() {
		// Joining first ensures the audio thread no longer calls recorder.record while stop and
		// release run. join returns at once for a thread that was never started, and an interrupt
		// restores the flag and carries on.
		if (audioThread != null) {
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		boolean stopped = false;
		try {
			recorder.stop();
			recorder.release();
			stopped = true;
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
		// Cleared whether or not stop succeeded, so a later start builds a new view and recorder.
		recorder = null;
		return stopped;
	}
	/**
	 * The timer starts before the recorder. If start() throws, the timer is removed and the
	 * buttons go back to their idle state.
	 */
	private void startCamera2Recorder() {
		start.setFocusable(false);
		start.setClickable(false);
		stop.setClickable(true);
		stop.setFocusable(true);
		handler.sendEmptyMessage(1);
		try {
			// The recorder is null only on the first start or after closeRecorder.
			if (recorder == null) {
				cameraView=new CameraView(this);
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				main.addView(cameraView, 0, layoutParam);
				initRecorder();
			}
			recorder.start();
			startTime = System.currentTimeMillis();
			recording = true;
			// When needResume is true the thread has already been started, and starting a Thread
			// twice throws IllegalThreadStateException.
			if (!needResume) {
				audioThread.start();
			}
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			handler.removeMessages(1);
			start.setFocusable(true);
			start.setClickable(true);
			stop.setClickable(false);
			stop.setFocusable(false);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The recorder keeps running across a pause; only the flag and the timer come back.
		// Timestamps still count from startTime, so time spent paused moves the next video
		// timestamp forward.
		if (needResume) {
			recording = true;
			handler.sendEmptyMessage(1);
			needResume = false;
		}
		
		if(mWakeLock == null) {
	        //获取唤醒锁,保持屏幕常亮
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VedioRecorderUI");
	        mWakeLock.acquire();
	    }
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing recording makes both producers drop data while paused; needResume tells
		// onResume to turn it back on.
		if (recording) {
			recording = false;
			needResume = true;
			handler.removeMessages(1);
		}
		if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
	}
	@Override
	protected void onDestroy() {
		runAudioThread = false;
		// With no recorder, endRecorder has already joined the audio thread, so only a live
		// recorder needs closeRecorder.
		handler.removeMessages(1);
		// recorder is created before audioThread and endRecorder joins the thread before clearing
		// recorder, so with no recorder there is no audio loop left to wait for.
		if (recorder != null) {
			closeRecorder();
		}
		super.onDestroy();
	}
	//---------------------------------------
	// audio thread, gets and encodes audio data
	//---------------------------------------
	class AudioRecordRunnable implements Runnable {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			// getMinBufferSize returns bytes, but the array holds that many shorts, so each read
			// asks for up to twice the minimum in bytes.
			bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioData = new short[bufferSize];
			audioRecord.startRecording();
			while (runAudioThread) {
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				// Reads go on while paused so the microphone keeps draining; those samples are
				// thrown away.
				if (bufferReadResult > 0 && recording) {
					try {
						Buffer[] buffer = {ShortBuffer.wrap(audioData, 0, bufferReadResult)};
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
	 * Set on the UI thread and read by the audio loop and onPreviewFrame to decide whether data is
	 * written.
	 */
	boolean recording = false;
	boolean needResume = false;
	private AudioRecordRunnable audioRecordRunnable;
	/**
	 * The preview surface; its callbacks open the camera, read the preview size and push each
	 * frame into the recorder.
	 */
	class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

        private SurfaceHolder holder;
        private Camera camera;

        long videoTimestamp = 0;

        Bitmap bitmap;
        Canvas canvas;

        public CameraView(Context _context) {
            super(_context);
            holder = this.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            camera = Camera.open(currentCamera);
           // This rotates only the on-screen preview; frames still arrive in sensor orientation
           // and are turned in onPreviewFrame.
           camera.setDisplayOrientation(90);
           
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
          //设置摄像头方向为竖直
            parameters.set("orientation", "portrait");
            camera.setParameters(parameters);
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(CameraView.this);
                bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                        Bitmap.Config.ALPHA_8);
                 camera.startPreview();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
           
        }

        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                int arg3) {
            // Replaces the display-derived size and rate with the real preview values, which
            // onPreviewFrame uses to read NV21 data.
            Camera.Parameters camParams = camera.getParameters();
            imageWidth = camParams.getPreviewSize().width;
            imageHeight = camParams.getPreviewSize().height;
            frameRate = camParams.getPreviewFrameRate();
            yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight, opencv_core.IPL_DEPTH_8U, 2);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {

            try {
                // The callback is cleared before release so no frame is delivered to a released
                // camera.
                camera.setPreviewCallback(null);
                camera.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (yuvIplimage != null && recording) {
                // Milliseconds times 1000 gives microseconds: 2.5 s after start gives 2,500,000.
                videoTimestamp = 1000 * (System.currentTimeMillis() - startTime);
                // NV21 is a full Y plane plus a half-height interleaved VU plane, so it is stored
                // as one channel with height × 3/2 rows; 640×480 gives 640×720, which is 460,800
                // bytes.
                yuvIplimage = opencv_core.IplImage
                        .create(imageWidth, imageHeight * 3 / 2, opencv_core.IPL_DEPTH_8U, 1);
                ByteBuffer b=yuvIplimage.getByteBuffer();
                b.put(data);
                opencv_core.IplImage rgbimage = opencv_core.IplImage
                        .create(imageWidth, imageHeight, opencv_core.IPL_DEPTH_8U, 3);

                opencv_imgproc.cvCvtColor(yuvIplimage, rgbimage, opencv_imgproc.CV_YUV2BGR_NV21);

                // Width and height are swapped for the transpose: 640×480 becomes 480×640.
                opencv_core.IplImage trainimage = opencv_core.IplImage.create(
                        rgbimage.height(), rgbimage.width(), rgbimage.depth(),
                        rgbimage.nChannels());

                opencv_core.cvTranspose(rgbimage, trainimage);

                // After the transpose, flip code 1 mirrors left-right and -1 mirrors both axes;
                // camera id 1 uses -1.
                opencv_core.cvFlip(trainimage, trainimage,currentCamera==1?-1:1);

                try {
                    // Each frame is stamped with wall-clock time rather than a frame count, so
                    // uneven preview rates keep their real timing.
                    recorder.setTimestamp(videoTimestamp);
                    recorder.record(trainimage);
                } catch (com.googlecode.javacv.FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
