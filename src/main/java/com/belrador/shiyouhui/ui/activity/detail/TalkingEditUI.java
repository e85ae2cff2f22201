/*
 * Lets a user create or edit a lesson talk by entering a title, recording or picking an audio
 * file, picking or recording a video, and adding attachment files, then uploads everything as a
 * multipart post. The "info" extra decides between new and edit mode, and later the upload's URL,
 * type and id. Recording runs on a worker thread: it writes raw microphone data to a temp file,
 * and when the shared isRecording flag is cleared it copies that data to a timestamped .wav path.
 * The audio path, video path and the filenames list are filled by recording or by
 * onActivityResult, and commmitEditWithEnclosure reads them. The upload runs on a background
 * thread and reports back through handler2.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkingEditUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	/**
	 * popupWindow is the recorder panel, built in getAudioRecorder; popupWindow2 is the
	 * full-screen upload overlay.
	 */
	private PopupWindow popupWindow, popupWindow2;
	private TextView start, end, recorder_time;
	private AudioRecord audioRecord;
	private int recorderSec;
	/**
	 * Set by saveData on the worker thread; raw recorder bytes are written here before being
	 * copied to audio_file_path.
	 */
	private String temp_path;
	private String audio_file_path = "", vedio_file_path = "";
	/**
	 * The worker loop in saveData polls this flag; startAudioRecorder sets it and endAudioRecorder
	 * clears it.
	 */
	private boolean isRecording = false;

	private TextView audio_file, vedio_file, get_audio, get_vedio, addenclosure,
			cancel, commit;
	private EditText title;
	private ExplainLessonList info;
	private ListView enclosure;
	private EnclosureAdapter adapter;
	/**
	 * Attachment paths shown by EnclosureAdapter; a row's delete button removes its entry, and
	 * commit sends them all as one file group.
	 */
	private List<String> filenames = new ArrayList<String>();
	private TextView textView;
	/**
	 * Milliseconds: 900000 / 1000 = 900 seconds, the 15-minute cap used by the tick handler and by
	 * the commit duration check.
	 */
	private long durationLimit = 900000L;

	/**
	 * Recording clock: each message adds one second and normally schedules the next tick, so one
	 * message is pending at a time.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			recorderSec++;
			// At recorderSec 900 the dialog is shown instead of rescheduling, so ticking stops
			// there; its button ends the recording.
			if (recorderSec == (durationLimit / 1000)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TalkingEditUI.this);
				builder.setTitle("提示");
				builder.setMessage("音频时长限制15分钟");
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								endAudioRecorder();
							}
						});
				builder.show();

			} else {
				recorder_time.setText("录制时间："
						+ Utils.getFormatTima(recorderSec));
				// endAudioRecorder cancels this pending tick with removeMessages(1).
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		};
	};
	private Handler handler2 = new Handler() {

		public void handleMessage(Message msg) {
			// what 2 means the upload finished: the overlay closes, result code 2 is returned and
			// the screen closes.
			if (msg.what == 2) {
				if (popupWindow2 != null && popupWindow2.isShowing()) {
					popupWindow2.dismiss();
				}
				setResult(2);
				finish();
			} else if (msg.what == 3) {
				if (popupWindow2 != null && popupWindow2.isShowing()) {
					popupWindow2.dismiss();
				}
			} else {
				// Multiplying before dividing keeps integer precision: arg1 512 of arg2 2048 gives
				// 51200 / 2048 = 25%.
				textView.setText("当前上传进度：" + msg.arg1 * 100 / msg.arg2 + "%");
			}
		};
	};
	/**
	 * Minimum buffer size from getAudioRecorder; it sizes each read chunk and is passed to
	 * copyWaveFile.
	 */
	private int bufferSize;

	@Override
	public int getLayoutId() {
		return R.layout.talking_edit;
	}

	@Override
	protected void initBarTint() {
		// A null info means a new talk; otherwise the form edits info, and the title text is
		// chosen to match.
		info = (ExplainLessonList) getIntent().getSerializableExtra("info");
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if (info == null) {
			((TextView) title_bar.getChildAt(0)).setText("发起说课");
		} else {
			((TextView) title_bar.getChildAt(0)).setText("编辑说课");
		}
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Must run after info is read, because initView fills the title and hides the attachment
		// button from it.
		initView();
	}

	private void initView() {
		title = (EditText) findViewById(R.id.title);
		if (info != null) {
			title.setText(info.title);
		}
		get_audio = (TextView) findViewById(R.id.get_audio);
		get_vedio = (TextView) findViewById(R.id.get_vedio);
		addenclosure = (TextView) findViewById(R.id.addenclosure);
		cancel = (TextView) findViewById(R.id.cancel);
		commit = (TextView) findViewById(R.id.commit);
		get_audio.setOnClickListener(this);
		get_vedio.setOnClickListener(this);
		addenclosure.setOnClickListener(this);
		cancel.setOnClickListener(this);
		commit.setOnClickListener(this);
		audio_file = (TextView) findViewById(R.id.audio_file);
		vedio_file = (TextView) findViewById(R.id.vedio_file);
		enclosure = (ListView) findViewById(R.id.enclosure);
		adapter = new EnclosureAdapter(filenames, this);
		enclosure.setAdapter(adapter);
		if (info != null) {
			// In edit mode new attachments cannot be added through this button.
			addenclosure.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// start and end exist only after getAudioRecorder inflated the panel; toggling
		// clickability keeps one of them active at a time.
		case R.id.end:
			endAudioRecorder();
			start.setClickable(true);
			end.setClickable(false);
			break;
		case R.id.start:
			startAudioRecorder();
			start.setClickable(false);
			end.setClickable(true);
			break;
		case R.id.commit:
			commmitEditWithEnclosure();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.back:
			// The title-bar back first closes an open recorder panel, and only otherwise leaves
			// the screen.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				finish();
			}
			break;
		case R.id.get_audio:
			getAudio();
			break;
		case R.id.get_vedio:
			getVedio();
			break;
		case R.id.addenclosure:
			Intent addenclosure = new Intent(this, FolderActivity.class);
			addenclosure.putExtra("type", 1);
			// Request code 2 marks attachment results in onActivityResult.
			startActivityForResult(addenclosure, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order: at least one media file exists, each existing file is within the limit,
	 * the title is not empty. Then the params, URL and file groups are built and the upload
	 * starts.
	 */
	private void commmitEditWithEnclosure() {
		Map<String, String> parames = new HashMap<String, String>();
		List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
		TLog.log("audio_file_path=" + audio_file_path);
		TLog.log("vedio_file_path=" + vedio_file_path);
		File audio_file = new File(audio_file_path);
		File video_file = new File(vedio_file_path);
		if (!audio_file.exists() && !video_file.exists()) {
			ToastUtils.show("您没有选择任何的音视频文件");
			return;
		}
		try {
			// The 1000 subtracted gives one second of slack: a duration of 901000 passes (901000 -
			// 1000 = 900000, not above the limit), while 901001 is rejected.
			if (audio_file.exists()
					&& durationLimit < (Utils.getAudioDuration(this,
							audio_file_path) - 1000)) {
				ToastUtils.show("文件时长不得大于15分钟");
				return;
			} else if (video_file.exists()
					&& durationLimit < (Utils.getAudioDuration(this,
							vedio_file_path) - 1000)) {
				ToastUtils.show("文件时长不得大于15分钟");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("您所选的文件不是多媒体文件");
			return;
		}
		if (TextUtils.isEmpty(title.getText())) {
			ToastUtils.show("标题不能为空");
			return;
		}
		int type = -1;
		String uploadFile_w = null;
		if (info == null) {
			// Types 1 and 2 read "id" as an int extra. Type 3 reads it as a string, or, when an
			// uploadFile_w document is given, sends that document as its own file part.
			type = getIntent().getIntExtra("type", -1);
			switch (type) {
			case 1:
				parames.put("id", getIntent().getIntExtra("id", -1) + "");
				break;
			case 2:
				parames.put("id", getIntent().getIntExtra("id", -1) + "");
				break;
			case 3:
				uploadFile_w = getIntent().getStringExtra("uploadFile_w");
				if (uploadFile_w == null || TextUtils.isEmpty(uploadFile_w)) {
					parames.put("explainLesson_backup.preparation_lesson_id",
							getIntent().getStringExtra("id"));
				} else {
					File doc_file = new File(uploadFile_w);
					FormFile wFile = new FormFile(doc_file.getName(), doc_file,
							"uploadFile_w", "application/octet-stream");
					FormFile[] wfiles = { wFile };
					formFiles.add(wfiles);
				}
				break;

			}
		} else {
			type = info.type;
		}
		parames.put("title", title.getText().toString());
		parames.put("type", type + "");
		if (info != null) {
			// In edit mode the id always comes from info, whatever the intent holds.
			parames.put("id", info.preparation_lesson_id + "");
		}
		// isPre picks commitExplainLesson.html, otherwise the URL depends on whether a document is
		// attached; edit mode then overrides both with commitExplainLesson.html.
		if (getIntent().getBooleanExtra("isPre", false)) {
			url = "commitExplainLesson.html";
		} else {
			if (uploadFile_w == null || TextUtils.isEmpty(uploadFile_w))
				url = "relateResourceAndExplain";
			else
				url = "commitUploadResourceAndExplain.html";
		}
		if (info != null) {
			url = "commitExplainLesson.html";
		}
		// Each media file goes in its own one-element FormFile group, under "uploadFile" for audio
		// and "uploadFile_flv" for video.
		if (audio_file.exists()) {
			FormFile aFile = new FormFile(audio_file.getName(), audio_file,
					"uploadFile", "application/octet-stream");
			FormFile[] afiles = { aFile };
			formFiles.add(afiles);
		}
		if (video_file.exists()) {
			FormFile vFile = new FormFile(video_file.getName(), video_file,
					"uploadFile_flv", "application/octet-stream");
			FormFile[] vfiles = { vFile };
			formFiles.add(vfiles);
		}

		if (filenames.size() > 0) {
			FormFile[] enfiles = new FormFile[filenames.size()];
			for (int i = 0; i < filenames.size(); i++) {
				File file = new File(filenames.get(i));
				FormFile vFile = new FormFile(file.getName(), file,
						"exclosureFiles", "application/octet-stream");
				enfiles[i] = vFile;
			}
			formFiles.add(enfiles);
		}
		FrameLayout loading = (FrameLayout) View.inflate(this,
				R.layout.loading, null);
		// textView is kept in a field so handler2 can write progress into this overlay.
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("上传中，请稍等...");
		popupWindow2 = new PopupWindow(loading, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow2.setFocusable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setOutsideTouchable(false);
		popupWindow2.showAtLocation(main, Gravity.CENTER, 0, 0);
		// The network post runs off the UI thread; outcomes come back only as handler2 messages.
		ThreadUtils.runInThread(new Runnable() {

			@Override
			public void run() {
				try {
					SocketHttpRequester.post(
							ApiHttpClient.getAbsoluteApiUrl(url), parames,
							formFiles, handler2, null);
				} catch (Exception e) {
					e.printStackTrace();
					handler2.sendEmptyMessage(3);
				}

			}
		});

	}

	/**
	 * A field because commmitEditWithEnclosure assigns it several times, and the upload Runnable
	 * cannot capture a local that is not effectively final.
	 */
	String url = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key is always consumed and never closes the screen; it only dismisses the
		// recorder panel, whose dismiss listener ends any running recording.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The recorder is stopped and isRecording cleared so the writer loop in saveData leaves and
	 * closes its stream. The worker then releases the recorder and removes the temp file.
	 * popupWindow must already exist, which holds because this is only reached from the recorder
	 * popup or the limit dialog.
	 */
	private void endAudioRecorder() {
		audioRecord.stop();
		isRecording = false;
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		// Drops the pending tick so the clock stops.
		handler.removeMessages(1);
		// Shows only the name after the last "/", e.g. "/x/cache/123.wav" gives "123.wav".
		audio_file.setText(audio_file_path.substring(
				audio_file_path.lastIndexOf("/") + 1, audio_file_path.length()));
	}

	private void startAudioRecorder() {
		audioRecord.startRecording();
		recorderSec = 0;
		// The first tick comes after one second, counting from zero.
		handler.sendEmptyMessageDelayed(1, 1000);
		isRecording = true;
		// The worker releases the instance it started with, even if a later getAudioRecorder call
		// replaces the audioRecord field.
		final AudioRecord recorder = audioRecord;
		ThreadUtils.runInThread(new Runnable() {
			public void run() {
				saveData(); // 真正开始录音存放数据
				recorder.release();
				// Runs only after saveData returns, so the temp file is closed before it is copied
				// and then deleted.
				Utils.copyWaveFile(temp_path, audio_file_path, bufferSize); // 开始复制文件
				new File(temp_path).delete();
			}
		});
	}

	private void saveData() {
		// Every recording gets a new timestamped target, while the temp path is fixed and reused.
		audio_file_path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/"
				+ System.currentTimeMillis() + ".wav";
		temp_path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/temp.wav";
		byte[] audiodata = new byte[bufferSize];
		FileOutputStream fos = null;
		try {
			File file = new File(temp_path);
			// Deletes a leftover temp file so old data is not mixed in.
			if (file.exists())
				file.delete();
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
			// Reads block for recorder data and stop once endAudioRecorder clears isRecording.
			while (isRecording) {
				int read = audioRecord.read(audiodata, 0, bufferSize);// 获取录音程序写的数据序列
				// Only the bytes actually read are written, and error codes are skipped.
				if (read > 0 && fos != null) {
					fos.write(audiodata, 0, read);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();// 关闭写入流
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void getVedio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TalkingEditUI.this);
		builder.setTitle("请选择");
		// Both choices use request code 1, so onActivityResult tells them apart by result code.
		builder.setItems(new String[] { "录制视频", "本地文件" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(TalkingEditUI.this,
									VedioRecorderUI.class);
							startActivityForResult(intent, 1);
						} else {
							Intent intent = new Intent(TalkingEditUI.this,
									FolderActivity.class);
							intent.putExtra("type", 3);
							startActivityForResult(intent, 1);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void getAudio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TalkingEditUI.this);
		builder.setTitle("请选择");
		builder.setItems(new String[] { "录制语音", "本地文件" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							ToastUtils.show("录制音频");
							// Recording opens the in-screen panel instead of starting another
							// activity.
							getAudioRecorder();
						} else {
							Intent intent = new Intent(TalkingEditUI.this,
									FolderActivity.class);
							intent.putExtra("type", 2);
							startActivityForResult(intent, 1);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@SuppressLint("NewApi")
	protected void getAudioRecorder() {
		// The panel covers the whole display; its content view is set below.
		popupWindow = new PopupWindow(null, getWindowManager()
				.getDefaultDisplay().getWidth(), getWindowManager()
				.getDefaultDisplay().getHeight());
		View view = View.inflate(this, R.layout.audio_recoder, null);
		start = (TextView) view.findViewById(R.id.start);
		end = (TextView) view.findViewById(R.id.end);
		recorder_time = (TextView) view.findViewById(R.id.recorder_time);
		start.setOnClickListener(this);
		end.setOnClickListener(this);
		end.setClickable(false);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		// Dismissing the panel in any way while recording also ends the recording.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (isRecording)
					endAudioRecorder();
			}
		});
		popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);

		// 配置AudioRecord
		int audioSource = MediaRecorder.AudioSource.MIC; // 音频源
		// 44100 Hz stereo 16-bit PCM, with the smallest buffer the platform allows for this
		// format.
		int sampleRateInHz = 44100; // 采样率
		int channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 双声道
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 量化的精度
		bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat); // 缓存区
		// A new recorder is created each time the panel opens.
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSize); // 创建AudioRecorder对象

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the recorder panel shows, touches to the activity window are consumed here and
		// never reach its views.
		return popupWindow != null && popupWindow.isShowing() ? true : super
				.dispatchTouchEvent(ev);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored. Request 2 adds an attachment, and repeats are kept.
		// Other requests map result codes 1 and 2 to video and 3 to audio.
		if (data != null) {
			if (requestCode == 2) {
				filenames.add(data.getStringExtra("filepath"));
				adapter.notifyDataSetChanged();
			} else {
				switch (resultCode) {
				case 1:
					vedio_file_path = data.getStringExtra("filepath");
					vedio_file.setText(vedio_file_path.substring(
							vedio_file_path.lastIndexOf("/") + 1,
							vedio_file_path.length()));
					break;
				case 2:
					vedio_file_path = data.getStringExtra("filepath");
					vedio_file.setText(vedio_file_path.substring(
							vedio_file_path.lastIndexOf("/") + 1,
							vedio_file_path.length()));
					break;
				case 3:
					audio_file_path = data.getStringExtra("filepath");
					audio_file.setText(audio_file_path.substring(
							audio_file_path.lastIndexOf("/") + 1,
							audio_file_path.length()));
					break;
				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Binds each attachment path to a row showing its file name and a delete button.
	 */
	class EnclosureAdapter extends ListViewBaseAdapter<String> {

		public EnclosureAdapter(List<String> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.enclosure_item,
						null);
				holder.dele = ((TextView) convertView.findViewById(R.id.dele));
				holder.fileName = ((TextView) convertView
						.findViewById(R.id.filename));
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// The listener is set again on every bind so it uses this row's current position.
			holder.dele.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the entry from the shared filenames list, so the removed file is
					// left out of the upload; notifying the adapter redraws the rows.
					filenames.remove(position);
					adapter.notifyDataSetChanged();
				}
			});
			String path = filenames.get(position);
			holder.fileName.setText(path
					.substring(path.lastIndexOf("/") + 1, path.length()));
			return convertView;
		}

		class Holder {
			TextView dele;
			TextView fileName;
		}
	}
}
