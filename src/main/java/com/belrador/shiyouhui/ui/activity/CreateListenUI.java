/*
 * Runs the form for publishing a listening lesson, either a recorded lesson (type 1) or a live one
 * (type 2). getLayoutId starts the server loads, and their responses refill the section, subject,
 * version and grade spinners and the sponsored-activity spinner. On submit, onClick sends a lesson
 * that uses a library resource, or a live lesson, straight to commit. A type-1 lesson with a local
 * or recorded file first goes through checkUploadFile, which can hand the rest of the upload to
 * uploadBySocket; commit then runs with the returned code. Audio recording uses getAudioRecorder,
 * then startAudioRecorder with a background saveData loop, then endAudioRecorder or
 * releaseAudioRecorder, all sharing audioRecord under recorderLock. After an immediate live lesson
 * is stored, the screen fetches a stream name and opens the publisher with the chosen camera.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;
import com.codebutler.android_websockets.WebSocketClient.Listener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MediaResourceInfo;
import com.belrador.shiyouhui.bean.MediaResourceInfo.Resources;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.bean.SponorActivityList.ActivitySponsorshipTOs;
import com.belrador.shiyouhui.bean.SponorsInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeListUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateListenUI extends BaseActivity implements OnClickListener {
	private RadioGroup listen_type;
	private RadioButton play;
	private RadioButton live;
	private Spinner school_type;
	private Spinner grade;
	private Spinner activities;
	private Spinner subject;
	private Spinner material;
	private LinearLayout audience_item;
	private LinearLayout act_audience_range;
	private LinearLayout live_info;
	private FrameLayout pb;
	private LinearLayout choose_res;
	private LinearLayout normal_token_item;
	private LinearLayout sponor_item;
	private TextView audience_tip;
	private TextView commit;
	private TextView fromrecoder;
	private TextView live_time;
	private TextView set_audience_range;
	private TextView show_act_audience_range;
	private CheckedTextView immediately;
	private CheckBox show_rang_set;
	private EditText price;
	private Spinner isfree;
	private EditText chapter;
	private EditText measure;
	private EditText clazz;
	private Spinner audience_range;
	private EditText desc;
	/**
	 * 1 while the play radio button is checked and 2 for live. It is set in initView and by the
	 * radio group listener, and read by onClick and commit to choose the submit path and
	 * parameters.
	 */
	private int type;
	/**
	 * Path and file of the upload. They are set by onActivityResult for a picked or video-recorded
	 * file, and by saveData on the recording thread for audio.
	 */
	private String file_path;
	private File file;
	private EditText title;
	private TextView fromku;
	private TextView fromlocal;
	/**
	 * Seconds counted by handler while recording; each tick adds one.
	 */
	private int recorderSec;
	private TextView end;
	private TextView start;
	private TextView recorder_time;
	private TextView filename;
	/**
	 * Digest of the chosen file, sent to checkUploadFile so the server can match a partial or
	 * finished upload.
	 */
	private String md5;
	/**
	 * Stays null until a local, video or audio file is adopted; checkUploadFile refuses to go on
	 * while it is null.
	 */
	private String uploadFileName;
	private PopupWindow popupWindow;
	/**
	 * Minimum recorder buffer from AudioRecord.getMinBufferSize. It sizes both the AudioRecord and
	 * the read buffer in saveData.
	 */
	private int bufferSize;
	private RelativeLayout title_bar;
	private ProgressDialog dialog;
	/**
	 * Placeholders shown until server data arrives. commit indexes these arrays by spinner
	 * position, so each must match the adapter built from it.
	 */
	private String[] sections = { "无信息" };
	private String[] grades = { "无信息" };
	private String[] subjects = { "无信息" };
	private String[] versions = { "无信息" };
	private SponorsInfo sponorsInfo;
	private String[] sponor_names;
	private String[] ids;
	/**
	 * Users picked in AudienceRangeListUI under request code 5 and replaced in onActivityResult;
	 * commit reads userInfos when the range is "指定用户".
	 */
	private SharePersonInfo persons_for_range = new SharePersonInfo();
	private WebSocketClient client;
	/**
	 * Organisations picked under request code 6; commit reads orgInfoList when the range is
	 * "指定机构".
	 */
	private OrgListInfo org_for_range = new OrgListInfo();
	/**
	 * Positions 0, 1 and 2 are the cases tested by the range spinner listener, the range check in
	 * commit and the liveLimits builder.
	 */
	private String[] audience_ranges = { "所有人", "指定机构", "指定用户" };
	/**
	 * Activity spinner position p maps to element p - 1, because position 0 is the "未选择" entry.
	 */
	private List<ActivitySponsorshipTOs> myAttendAcivities = new ArrayList<ActivitySponsorshipTOs>();
	/**
	 * Position 0 is free and 1 is paid; costType stores the position, and commit sends it as
	 * is_free.
	 */
	private String[] cost_type = { "免费", "付费" };
	private String[] activity_choices = { "未选择" };
	private int costType;
	/**
	 * Id of a library resource chosen in showMediaResDialog. An empty string means the lesson uses
	 * an uploaded file, so commit sends the upload code. Adopting a local, video or recorded file
	 * resets it to empty.
	 */
	private String id = "";
	/**
	 * Volatile because the recording thread reads it in its loop while the UI thread clears it;
	 * saveData checks it again inside recorderLock.
	 */
	private volatile boolean isRecording = false;
	int cameraID = -1;
	/**
	 * Timer for recording, one what-1 message per second. Each message adds a second and schedules
	 * the next. At the limit the chain stops and a dialog offers to end the recording.
	 * endAudioRecorder and releaseAudioRecorder remove pending what-1 messages to stop the ticks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			recorderSec++;
			// 45 * 60 = 2700 seconds; on that tick the label is not updated and no further message
			// is queued.
			if (recorderSec == 45 * 60) {
				Builder builder = new Builder(CreateListenUI.this);
				builder.setTitle("提示");
				builder.setMessage("音频时长限制45分钟");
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
				recorder_time
						.setText("录制时间：" + Utils.getFormatTima(recorderSec));
				// Re-arms the timer for the next second; this self-posting is the only thing that
				// keeps the count going.
				sendEmptyMessageDelayed(1, 1000);
			}

		}

	};

	/**
	 * total is the number of file bytes sent so far, seeded with the server's endSize, and current
	 * is the size of the last chunk. The socket callbacks write them, and the UI thread reads
	 * total for progress.
	 */
	int total = 0;
	int current = 0;
	private ProgressDialog progressDialog;
	/**
	 * Opened per upload in uploadBySocket. It is closed on pause, socket error, disconnect, setup
	 * failure or completion.
	 */
	private RandomAccessFile fis = null;
	private AudioRecord audioRecord;
	/**
	 * Guards audioRecord so the recording thread never reads while endAudioRecorder or
	 * releaseAudioRecorder stops or releases it.
	 */
	private final Object recorderLock = new Object();

	/**
	 * Before returning the layout, copies the four material arrays from the global main object
	 * only when all four exist; otherwise it requests them. Either way it also requests the user's
	 * sponsored activities. The responses arrive later and rebind the spinners.
	 */
	@Override
	public int getLayoutId() {
		if (GlobleContext.getInstance().getMain().sections == null
				|| GlobleContext.getInstance().getMain().versions == null
				|| GlobleContext.getInstance().getMain().grades == null
				|| GlobleContext.getInstance().getMain().subjects == null) {
			getMaterialAllInfo();
		} else {
			this.sections = GlobleContext.getInstance().getMain().sections;
			this.versions = GlobleContext.getInstance().getMain().versions;
			this.grades = GlobleContext.getInstance().getMain().grades;
			this.subjects = GlobleContext.getInstance().getMain().subjects;
		}
		getMyActivities();
		return R.layout.create_listen;
	}

	/**
	 * Loads the activities the user takes part in. When there are none, hides the activity row and
	 * tip1 and shows the general audience hint. Otherwise it rebuilds activity_choices and
	 * attaches a listener that switches between normal pricing and activity-bound fields.
	 */
	private void getMyActivities() {

		SokeApi.loadData("getMyActivitySponsorshipInfo", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// 请求成功执行的操作
						try {
							if (Utils.isOK(responseBody)) {
								SponorActivityList activityList = GsonUtils
										.fromJson(responseBody,
												SponorActivityList.class);
								if (activityList.activitySponsorshipTOList
										.size() == 0) {
									((View) activities.getParent())
											.setVisibility(View.GONE);
									findViewById(R.id.tip1).setVisibility(
											View.GONE);
									audience_tip
											.setText("提示：若发布者不限定观众范围，则默认观看范围是所有人；若发布者限定观众范围，则观众范围为发布者限定范围");
								} else {
									myAttendAcivities
											.clear();
									myAttendAcivities
											.addAll(activityList.activitySponsorshipTOList);
									// One slot longer than the list, for the placeholder; for
									// example two activities give ["未选择", title1, title2].
									activity_choices = new String[myAttendAcivities
											.size() + 1];
									activity_choices[0] = "未选择";
									for (int i = 0; i < activity_choices.length - 1; i++) {
										activity_choices[i + 1] = myAttendAcivities
												.get(i).activity_title;
									}
									activities
											.setAdapter(new ArrayAdapter<String>(
													CreateListenUI.this,
													R.layout.textview_normal,
													activity_choices));
									activities
											.setOnItemSelectedListener(new OnItemSelectedListener() {

												@Override
												public void onItemSelected(
														AdapterView<?> parent,
														View view,
														int position, long id) {
													// No activity chosen: the user sets price and may go
													// live at once, and there is no activity audience to
													// show.
													if (position == 0) {
														normal_token_item
																.setVisibility(View.VISIBLE);
														immediately
																.setVisibility(View.VISIBLE);
														act_audience_range
																.setVisibility(View.GONE);
													} else {
														normal_token_item
																.setVisibility(View.GONE);
														act_audience_range
																.setVisibility(View.VISIBLE);
														// Subtract one to skip the placeholder entry.
														ActivitySponsorshipTOs activitySponsorship = myAttendAcivities
																.get(position - 1);
														String currentTime = StringUtils
																.getCurTimeStr();
														TLog.log("当前时间：" + currentTime);
														// Uses the sign convention noted in commit: a
														// negative result means the activity's start time is
														// already past, so going live immediately is
														// allowed. Otherwise the option is hidden, and if it
														// was checked it is cleared and the live time row is
														// shown again.
														if (StringUtils
																.calDateDifferent(
																		currentTime,
																		activitySponsorship.start_time
																				.replace(
																						"T",
																						" ")) < 0) {
															immediately
																	.setVisibility(View.VISIBLE);
														} else {
															immediately
																	.setVisibility(View.GONE);
															if (immediately
																	.isChecked()) {
																immediately
																		.toggle();
																live_info
																		.setVisibility(View.VISIBLE);
															}

														}
													}
												}

												@Override
												public void onNothingSelected(
														AdapterView<?> parent) {

												}
											});
								}

							}
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 请求失败执行的操作

					}
				});
	}

	/**
	 * 获取全部教材信息
	 */
	public void getMaterialAllInfo() {
		// Fills sections, subjects and versions from the full list. Grades are not set here;
		// setMaterial ends by calling setGradeBySchool(0), which loads the grades of the first
		// section.
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// 请求成功执行的操作
						try {
							// A response that is not OK leaves the placeholder or cached arrays in
							// place.
							if (!Utils.isOK(responseBody)) {
								return;
							}
							MaterialAllInfo materialAllInfo = GsonUtils
									.fromJson(responseBody,
											MaterialAllInfo.class);
							// Each array is rebuilt at the list's exact size, so spinner positions
							// line up with the indexes commit uses.
							sections = new String[materialAllInfo.sectionList
									.size()];
							for (int i = 0; i < sections.length; i++) {
								sections[i] = materialAllInfo.sectionList
										.get(i).section;
							}
							subjects = new String[materialAllInfo.teachingBookSubjects
									.size()];
							for (int i = 0; i < subjects.length; i++) {
								subjects[i] = materialAllInfo.teachingBookSubjects
										.get(i).subject;
							}
							versions = new String[materialAllInfo.teachingBookVersions
									.size()];
							for (int i = 0; i < versions.length; i++) {
								versions[i] = materialAllInfo.teachingBookVersions
										.get(i).version;
							}
							setMaterial();

						} catch (Exception e) {
							e.printStackTrace();
							// 数据异常

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 请求失败执行的操作

					}
				});
	}

	/**
	 * Rebinds the version, subject and section spinners from the current arrays. It also
	 * re-attaches the section listener so each section choice reloads grades. Called from initView
	 * with placeholder or cached arrays, and again after getMaterialAllInfo succeeds.
	 */
	private void setMaterial() {
		material.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, subjects));
		school_type.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, sections));
		school_type
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						setGradeBySchool(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// Loads grades for the first section straight away, since the grade spinner has no adapter
		// until this response arrives. During initView this sends whatever sections[0] holds at
		// that point.
		setGradeBySchool(0);
	}

	/**
	 * Asks for the same book list filtered by section name and replaces grades and the grade
	 * adapter; sectionIndex must lie within sections.
	 */
	private void setGradeBySchool(int sectionIndex) {
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams(
				"section", sections[sectionIndex]),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						MaterialAllInfo materialAllInfo = GsonUtils
								.fromJson(responseBody, MaterialAllInfo.class);
						// Replacing grades and rebinding together keeps grade positions valid as
						// indexes in commit.
						grades = new String[materialAllInfo.teachingBookGrades
								.size()];
						for (int i = 0; i < grades.length; i++) {
							grades[i] = materialAllInfo.teachingBookGrades
									.get(i).grade;
						}
						grade.setAdapter(new ArrayAdapter<String>(
								CreateListenUI.this, R.layout.textview_normal,
								grades));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * Sets the title text on child 0 of the bar and wires child 2 to onClick. It then calls
	 * initView, so all form views are bound here.
	 */
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发布听课");
		// Child 2 of the title bar is shown and sent to this activity's onClick.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	/**
	 * Finds and wires every form view and fills the spinners with their first arrays. No listener
	 * set up here acts before the user interacts, so views bound further down are ready when the
	 * listeners run.
	 */
	private void initView() {
		audience_tip = (TextView) findViewById(R.id.audience_tip);
		set_audience_range = (TextView) findViewById(R.id.set_audience_range);
		set_audience_range.setOnClickListener(this);
		show_act_audience_range = (TextView) findViewById(R.id.show_act_audience_range);
		immediately = (CheckedTextView) findViewById(R.id.immediately);
		show_act_audience_range.setOnClickListener(this);
		immediately.setOnClickListener(this);
		show_rang_set = (CheckBox) findViewById(R.id.show_rang_set);
		// Checking shows the range spinner, and shows the "set" link only when a limited range
		// (position 1 or 2) is selected. Unchecking hides the spinner and, for a limited range,
		// the link.
		show_rang_set.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					audience_range.setVisibility(View.VISIBLE);
					show_rang_set.setText("限定观众范围:");
					if (audience_range.getSelectedItemPosition() > 0)
						set_audience_range.setVisibility(View.VISIBLE);
					else
						set_audience_range.setVisibility(View.INVISIBLE);
				} else {
					audience_range.setVisibility(View.INVISIBLE);
					show_rang_set.setText("限定观众范围");
					if (audience_range.getSelectedItemPosition() > 0)
						set_audience_range.setVisibility(View.INVISIBLE);
				}
			}
		});
		audience_range = (Spinner) findViewById(R.id.audience_range);
		audience_range.setAdapter(new ArrayAdapter<String>(
				CreateListenUI.this, R.layout.spinner_item, audience_ranges));
		audience_item = (LinearLayout) findViewById(R.id.audience_item);
		act_audience_range = (LinearLayout) findViewById(R.id.act_audience_range);
		audience_range
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the organisation and user ranges need a list, so only they show the
						// link that opens the picker.
						switch (position) {
						case 0:
							set_audience_range.setVisibility(View.INVISIBLE);
							break;
						case 1:
							set_audience_range.setVisibility(View.VISIBLE);
							break;
						case 2:
							set_audience_range.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {


					}
				});
		listen_type = (RadioGroup) findViewById(R.id.listen_type);
		// check is called before the listener is attached, so it does not fire; type is therefore
		// set to 1 by hand to match.
		listen_type.check(R.id.play);
		type = 1;
		listen_type
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Play hides the live-only rows and shows the resource chooser. Live does
						// the reverse and clears the shown file name, although id and file keep
						// their values.
						if (checkedId == R.id.play) {
							type = 1;
							live_info.setVisibility(View.GONE);
							sponor_item.setVisibility(View.GONE);
							audience_item.setVisibility(View.GONE);
							choose_res.setVisibility(View.VISIBLE);
							audience_tip.setVisibility(View.GONE);
							immediately.setVisibility(View.GONE);
						} else {
							type = 2;
							immediately.setVisibility(View.VISIBLE);
							sponor_item.setVisibility(View.VISIBLE);
							live_info.setVisibility(View.VISIBLE);
							audience_item.setVisibility(View.VISIBLE);
							audience_tip.setVisibility(View.VISIBLE);
							choose_res.setVisibility(View.GONE);
							filename.setText("");
						}
					}
				});
		play = (RadioButton) findViewById(R.id.play);
		live = (RadioButton) findViewById(R.id.live);
		live_info = (LinearLayout) findViewById(R.id.live_info);
		choose_res = (LinearLayout) findViewById(R.id.choose_res);
		normal_token_item = (LinearLayout) findViewById(R.id.normal_token_item);
		sponor_item = (LinearLayout) findViewById(R.id.sponor_item);
		material = (Spinner) findViewById(R.id.material);
		activities = (Spinner) findViewById(R.id.activities);
		pb = (FrameLayout) findViewById(R.id.pb);
		material.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, versions));
		activities.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, activity_choices));
		filename = (TextView) findViewById(R.id.filename);
		desc = (EditText) findViewById(R.id.resource_desc);
		title = (EditText) findViewById(R.id.title);
		price = (EditText) findViewById(R.id.price);
		// Price can only be typed once "付费" is chosen in isfree.
		price.setEnabled(false);
		subject = (Spinner) findViewById(R.id.subject);
		subject.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, subjects));
		fromku = (TextView) findViewById(R.id.fromku);
		fromlocal = (TextView) findViewById(R.id.fromlocal);
		fromrecoder = (TextView) findViewById(R.id.fromrecoder);
		commit = (TextView) findViewById(R.id.commit);
		live_time = (TextView) findViewById(R.id.live_time);
		live_time.setOnClickListener(this);
		commit.setOnClickListener(this);
		fromku.setOnClickListener(this);
		fromlocal.setOnClickListener(this);
		fromrecoder.setOnClickListener(this);
		school_type = (Spinner) findViewById(R.id.school_type);
		school_type.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, sections));
		grade = (Spinner) findViewById(R.id.grade);
		// Binds the arrays held at this point and starts the grade load for the first section.
		setMaterial();
		chapter = (EditText) findViewById(R.id.chapter);
		measure = (EditText) findViewById(R.id.measure);
		clazz = (EditText) findViewById(R.id.clazz);
		isfree = (Spinner) findViewById(R.id.isfree);
		isfree.setAdapter(new ArrayAdapter<String>(CreateListenUI.this,
				R.layout.textview_normal, cost_type));
		isfree.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 1 is "付费"; costType keeps the raw position for commit.
				boolean canedit = position == 1 ? true : false;
				price.setEnabled(canedit);
				costType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Dispatches every click wired in initView, initBarTint and getAudioRecorder; the start, end
	 * and recorder_time views only exist once getAudioRecorder has inflated the popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.end:
			ToastUtils.show("录制语音结束");
			endAudioRecorder();
			break;
		case R.id.start:
			ToastUtils.show("开始录制语音");
			startAudioRecorder();
			// Start is disabled and end enabled so a second start cannot be pressed during a
			// recording.
			start.setClickable(false);
			end.setClickable(true);
			break;
		case R.id.live_time:
			setLastTime();
			break;
		case R.id.commit:
			// A library resource (non-empty id) or a live lesson needs no upload, so commit runs
			// with a null code. Only a type-1 lesson with a local or recorded file asks the server
			// about the upload first.
			if (!"".equals(id) || type != 1)
				commit(null);
			else
				checkUploadFile();
			break;
		case R.id.set_audience_range:
			// Position 1 opens the organisation picker (flag 2, request 6). Anything else opens
			// the user picker (flag 1, request 5). onActivityResult stores what comes back.
			if (audience_range.getSelectedItemPosition() == 1) {
				TLog.log("org_for_range=" + org_for_range);
				Intent intent = new Intent(this, AudienceRangeListUI.class);
				intent.putExtra("info", org_for_range);
				intent.putExtra("flag", 2);
				startActivityForResult(intent, 6);
			} else {
				TLog.log("persons_for_range=" + persons_for_range);
				Intent intent = new Intent(this, AudienceRangeListUI.class);
				intent.putExtra("info", persons_for_range);
				intent.putExtra("flag", 1);
				intent.putExtra("listen", true);
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.show_act_audience_range:
			// Expects an activity to be selected, since position 0 would give index -1. A
			// "NOTLIMIT" activity only shows a notice; otherwise its audience opens read-only.
			if ("NOTLIMIT".equals(myAttendAcivities
					.get(activities.getSelectedItemPosition() - 1).limitType)) {
				Builder builder = new Builder(this);
				builder.setTitle("提示");
				builder.setMessage("该活动未限制观众，所有人均可观看");
				builder.setNegativeButton("确定", null);
				builder.show();
			} else {
				Intent show_act_aud = new Intent(this,
						AudienceRangeManageUI.class);
				show_act_aud
						.putExtra(
								"activity_id",
								myAttendAcivities.get(
										activities.getSelectedItemPosition() - 1).activityId);
				show_act_aud.putExtra("show", true);
				startActivityForResult(show_act_aud, 7);
			}
			break;
		case R.id.immediately:
			// The CheckedTextView is toggled here by hand. Going live at once hides the live time
			// row, which commit then ignores.
			immediately.toggle();
			if (immediately.isChecked()) {
				live_info.setVisibility(View.GONE);
			} else {
				live_info.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.fromku:
			// The loading overlay stays up until getResource's callback hides it on success, parse
			// error or failure.
			pb.setVisibility(View.VISIBLE);
			getResource();
			break;
		case R.id.fromlocal:
			Intent intent = new Intent(this, FolderActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.fromrecoder:
			showChoiceDialog();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * Sends the digest, name and size so the server can report how much of the file it already
	 * has. State 1 carries endSize (bytes already received), the socket host and an upload code.
	 * The other states only produce a message.
	 */
	protected void checkUploadFile() {
		if (uploadFileName == null) {
			ToastUtils.show("您还未选择任何资源");
		} else {
			RequestParams params = new RequestParams();
			params.put("md5", md5);
			params.put("uploadFileFileName", uploadFileName);
			params.put("size", file.length());
			SokeApi.loadData("checkUploadFile.html", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								TLog.log("checkInfo="
										+ new String(responseBody));
								JSONObject jsonObject = new JSONObject(new String(
										responseBody));
								String state = jsonObject.getString("state");
								if ("1".equals(state)) {
									final int endSize = jsonObject
											.getInt("endSize");
									final String host = jsonObject.getString(
											"host");
									final String code = jsonObject
											.getString("code");
									// If the server already has every byte, the upload is skipped
									// and commit runs with the code.
									if (endSize == file.length()) {
										ToastUtils.show("文件已上传完成");
										commit(code);
									} else {
										// For example, a 250,000-byte file with endSize 100,000
										// opens a dialog with max 250,000 and progress 100,000,
										// and the socket upload resumes at byte 100,000.
										dialog = new ProgressDialog(
												CreateListenUI.this);
										dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										dialog.setMax((int) file.length());
										dialog.setCancelable(false);
										dialog.setTitle("正在上传文件");
										// Pause disconnects the socket and closes the file. A
										// later submit repeats this check and starts from whatever
										// endSize the server then reports.
										dialog.setButton2("暂停",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (client != null) {
															client.disconnect();
															try {
																fis.close();
															} catch (IOException e) {
																e.printStackTrace();
															}
														}
													}
												});
										dialog.show();
										dialog.setProgress(endSize);
										ThreadUtils.runInThread(new Runnable() {

											@Override
											public void run() {
												uploadBySocket(host, code,
														endSize);

											}
										});

									}

								} else if ("2".equals(state)) {
									ToastUtils.show("文件参数异常");
								} else if ("3".equals(state)) {
									ToastUtils.show("资源库中已有用户上传过该文件");
								} else if ("4".equals(state)) {
									ToastUtils.show("已在上传中");
								} else if ("5".equals(state)) {
									ToastUtils.show("用户信息未完善");
								} else {
									ToastUtils.show("服务器异常");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("文件参数异常");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});

		}
	}

	/**
	 * Runs on a background thread. After connecting it sends the code as text, then the first
	 * chunk from endSize. Each later text reply containing "ok" sends the next chunk. The first
	 * text reply after total reaches the file length disconnects and commits on the UI thread. The
	 * session cookie goes in the handshake headers.
	 */
	protected void uploadBySocket(String host, final String code,
			final int endSize) {
		total = endSize;
		// Chunk buffer of 1024 * 100 = 102,400 bytes.
		final byte[] sendBytes = new byte[1024 * 100];
		try {
			// Read-only file handle shared with the listener callbacks and the pause button.
			fis = new RandomAccessFile(file, "r");
			List<BasicNameValuePair> extraHeaders = Arrays
					.asList(new BasicNameValuePair("Cookie", "session="
							+ ApiClientHelper.getSession()));
			client = new WebSocketClient(URI.create(host),
					new Listener() {
						@Override
						public void onMessage(byte[] data) {

						}

						@Override
						public void onError(Exception error) {
							client.disconnect();
							ThreadUtils.runUIThread(new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									ToastUtils.show("文件上传终止");
								}
							});
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onDisconnect(int statusCode, String reason) {

							try {
								if (total == file.length()
										&& "stream close".equals(reason)) {
								}
								if (fis != null) {
									fis.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConnect() {
							TLog.log("onConnect");
							try {
								client.send(code);
								// current is the smaller of the remaining bytes and the buffer
								// size. For example, with 250,000 bytes and total 100,000, 150,000
								// remain, so the chunk is 102,400 and total becomes 202,400.
								if (file.length() - total > sendBytes.length) {
									current = sendBytes.length;
								} else {
									current = (int) (file.length() - total);
								}
								// Only the first chunk seeks; the file pointer then moves on by
								// itself with each later read.
								fis.seek(endSize);
								fis.read(sendBytes);
								total += current;
								TLog.log("total=" + total);
								ThreadUtils.runUIThread(new Runnable() {
									@Override
									public void run() {
										dialog.setProgress(total);
									}
								});
								client.send(Utils.subBytes(sendBytes,
										current));
							} catch (IOException e) {
								e.printStackTrace();
								client.disconnect();
								ThreadUtils.runUIThread(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
										ToastUtils.show("文件上传终止");
									}
								});
								try {
									fis.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}

						}

						@SuppressLint("DefaultLocale")
						@Override
						public void onMessage(String data) {
							// Checked before the "ok" test, so the reply to the last chunk ends
							// the upload instead of asking for more.
							if (total == file.length()) {
								client.disconnect();
								ThreadUtils.runUIThread(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
										ToastUtils.show("文件已上传完成");
										commit(code);
									}
								});
								try {
									fis.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							} else if (data.toLowerCase().contains("ok")) {
								try {
									if (file.length() - total > sendBytes.length) {
										current = sendBytes.length;
									} else {
										current = (int) (file.length() - total);
									}
									// The length computed above is replaced by the count read
									// returns. Continuing the example, the last read returns the
									// remaining 47,600 bytes and total reaches 250,000.
									current = fis.read(sendBytes);
									total += current;
									TLog.log("total=" + total);
									ThreadUtils.runUIThread(new Runnable() {

										@Override
										public void run() {
											dialog.setProgress(total);
										}
									});
									client.send(Utils.subBytes(sendBytes,
											current));
								} catch (IOException e) {
									e.printStackTrace();
									client.disconnect();
									ThreadUtils.runUIThread(new Runnable() {

										@Override
										public void run() {
											dialog.dismiss();
											ToastUtils.show("文件上传终止");
										}
									});
									try {
										fis.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}

						}
					}, extraHeaders);
			client.connect();
		} catch (Exception e) {
			e.printStackTrace();
			if (client != null) {
				client.disconnect();
			}
			ThreadUtils.runUIThread(new Runnable() {

				@Override
				public void run() {
					dialog.dismiss();
					ToastUtils.show("文件上传终止");
				}
			});
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Opens the date-time picker seeded with the current time in "yyyy-MM-dd HH:mm"; the picker
	 * writes its result into live_time. commit adds ":00" to this text.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setLastTime() {
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				CreateListenUI.this, date);
		dateTimePicKDialog.dateTimePicKDialog(live_time);
	}

	/**
	 * Disconnects any running upload so its callbacks stop acting on this screen.
	 */
	@Override
	protected void onDestroy() {
		if (client != null) {
			client.disconnect();
		}
		// Stops the recording timer and frees the microphone.
		releaseAudioRecorder();
		super.onDestroy();
	}

	/**
	 * Checks the form in order and stops at the first problem with a toast. It then posts the
	 * lesson. code is the upload code from checkUploadFile or uploadBySocket, and is null for
	 * library or live lessons.
	 */
	private void commit(final String code) {
		if (TextUtils.isEmpty(title.getText())) {
			ToastUtils.show("您没有填写标题");
			return;
		}
		if (TextUtils.isEmpty(desc.getText())) {
			ToastUtils.show("您还没有描述您的资源");
			return;
		}
		// A type-1 lesson needs a shown file or resource name, whichever path set it.
		if (type == 1 && TextUtils.isEmpty(filename.getText())) {
			ToastUtils.show("您还没有选择资源");
			return;
		}
		// A live lesson needs a time unless it starts immediately.
		if (type == 2 && TextUtils.isEmpty(live_time.getText())
				&& !immediately.isChecked()) {
			ToastUtils.show("您还没有设置直播时间");
			return;
		}
		if (type == 2 && !immediately.isChecked()) {
			String currentTime = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + currentTime);
			if (StringUtils.calDateDifferent(currentTime,
					live_time.getText().toString()) < 0) {
				ToastUtils.show("请选择当前时间之后");
				return;
			} else {
				if (activities.getSelectedItemPosition() > 0) {
					// The scheduled time must fall inside the chosen activity. endDiff > 0 means it
					// is after end_time, and startDiff < 0 means it is before start_time.
					long endDiff = StringUtils.calDateDifferent(myAttendAcivities
							.get(activities.getSelectedItemPosition() - 1).end_time
							.replace("T", " "), live_time.getText().toString());
					long startDiff = StringUtils.calDateDifferent(myAttendAcivities
							.get(activities.getSelectedItemPosition() - 1).start_time
							.replace("T", " "), live_time.getText().toString());
					if (endDiff > 0) {
						ToastUtils.show("活动结束时间："
								+ myAttendAcivities
										.get(activities.getSelectedItemPosition() - 1).end_time
										.replace("T", " ") + "。直播时间不在活动时间内");
						return;
					}
					if (startDiff < 0) {
						ToastUtils.show("活动开始时间："
								+ myAttendAcivities
										.get(activities.getSelectedItemPosition() - 1).start_time
										.replace("T", " ") + "。直播时间不在活动时间内");
						return;
					}

				}
			}
		}

		// A limited range must have something chosen: users for position 2, organisations for
		// position 1.
		if (show_rang_set.isChecked()
				&& audience_range.getSelectedItemPosition() == 2
				&& (persons_for_range.userInfos == null || persons_for_range.userInfos
						.size() == 0)) {
			ToastUtils.show("您还没有设置听众范围");
			return;
		} else if (show_rang_set.isChecked()
				&& audience_range.getSelectedItemPosition() == 1
				&& (org_for_range.orgInfoList == null || org_for_range.orgInfoList
						.size() == 0)) {
			ToastUtils.show("您还没有设置听众范围");
			return;
		}
		// A paid lesson (costType 1) must have a price.
		if (costType > 0 && TextUtils.isEmpty(price.getText())) {
			ToastUtils.show("您还没有设置价格");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("listenLesson.type", type);
		params.put("listenLesson.title", title.getText().toString());
		// Each spinner's position indexes the array its adapter was built from.
		params.put("listenLesson.school_type",
				sections[school_type.getSelectedItemPosition()]);
		params.put("listenLesson.grade",
				grades[grade.getSelectedItemPosition()]);
		params.put("listenLesson.subject",
				subjects[subject.getSelectedItemPosition()]);
		params.put("listenLesson.res_version",
				versions[material.getSelectedItemPosition()]);
		params.put("listenLesson.res_version",
				versions[material.getSelectedItemPosition()]);
		params.put("listenLesson.res_chapter", chapter.getText());
		params.put("listenLesson.res_section", measure.getText());
		params.put("listenLesson.res_lessonPeriod", clazz.getText());
		// A recorded lesson sends the library resource id, which is empty for an uploaded file. A
		// live lesson sends its start time and no resource.
		if (type == 1) {
			params.put("listenLesson.time", "");
			params.put("listenLesson.listen_url", "");
			params.put("listenLesson.resource_id", id);
		} else {
			if (immediately.isChecked())
				params.put("listenLesson.time", StringUtils.getCurTimeStr());
			else
				params.put("listenLesson.time", live_time.getText() + ":00");
			params.put("listenLesson.listen_url", "");
			params.put("listenLesson.resource_id", "");
		}
		params.put("listenLesson.recommend", desc.getText().toString());
		// A lesson tied to an activity sends the activity's sponsorship id in place of the
		// free/price fields.
		if (activities.getSelectedItemPosition() > 0) {
			params.put("id", myAttendAcivities.get(
					activities.getSelectedItemPosition() - 1).id);
		} else {
			params.put("listenLesson.is_free", costType);
			if (costType > 0) {
				params.put("listenLesson.tokens", price.getText());
			}
		}
		// liveLimits is "1:" followed by "2:NOTLIMIT", by "0:" and comma-joined organisation ids,
		// or by "1:" and comma-joined user_stag values. For example, organisations 3 and 7 give
		// "1:0:3,7".
		if (show_rang_set.isChecked()) {
			StringBuffer sb = new StringBuffer();
			sb.append("1:");
			switch (audience_range.getSelectedItemPosition()) {

			case 0:
				sb.append("2:NOTLIMIT");
				break;
			case 1:
				sb.append("0:");
				for (int i = 0; i < org_for_range.orgInfoList.size(); i++) {
					if (i != org_for_range.orgInfoList.size() - 1)
						sb.append(org_for_range.orgInfoList.get(i).id + ",");
					else
						sb.append(org_for_range.orgInfoList.get(i).id + "");
				}
				break;
			case 2:
				sb.append("1:");
				for (int i = 0; i < persons_for_range.userInfos.size(); i++) {
					if (i != persons_for_range.userInfos.size() - 1)
						sb.append(persons_for_range.userInfos.get(i).user_stag
								+ ",");
					else
						sb.append(persons_for_range.userInfos.get(i).user_stag);
				}
				break;
			}
			params.put("liveLimits", sb.toString());
		}
		// With a real file on disk, submit is disabled until onFinish runs; without one, an empty
		// uploadFile field is sent.
		if (file != null && file.exists()) {
			commit.setClickable(false);
		} else {
			params.put("uploadFile", "");
		}
		// The upload code is only sent for lessons that do not use a library resource.
		if ("".equals(id))
			params.put("code", code);
		SokeApi.loadData("insertListenLesson.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// 请求成功执行的操作
						try {
							JSONObject jsonObject = new JSONObject(new String(
									responseBody));
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								setResult(1);
								// Immediate live needs the new lesson id to fetch a stream and
								// then opens the publisher. Any other lesson just closes the
								// screen.
								if (type == 2 && immediately.isChecked()) {
									final int listen_id = jsonObject
											.getInt("id");
									// Created once and reused; getLiveStreamPath or the camera
									// dialog dismisses it.
									if (progressDialog == null) {
										progressDialog = new ProgressDialog(
												CreateListenUI.this);
										progressDialog
												.setMessage("正在加载，请稍等...");
									}
									progressDialog.show();
									getLiveStreamPath(listen_id);
								} else {
									finish();
								}
							} else {
								ToastUtils.show("发起听课失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("发起听课失败");
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish follows both success and failure, so submit is always
						// re-enabled after the request.
						commit.setClickable(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 请求失败执行的操作
						ToastUtils.show("网络异常");

					}
				});

	}

	/**
	 * Asks for the stream name of the new live lesson. On success the camera choice follows; on an
	 * empty, "Error!" or unreadable reply, or a network failure, the progress dialog closes and
	 * the screen finishes.
	 */
	protected void getLiveStreamPath(final int listen_id) {
		SokeApi.loadData("liveConfig/getLiveStream", new RequestParams(
				"liveId", listen_id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// Removes backslashes and double quotes, so a reply that is a JSON string
					// literal becomes the bare name.
					String stream_path = new String(responseBody).replace("\\",
							"").replace("\"", "");
					// An empty name or the literal "Error!" counts as a server-side failure.
					if (stream_path == null || "".equals(stream_path)
							|| "Error!".equals(stream_path)) {
						ToastUtils.show("服务器繁忙，请稍后再试");
						progressDialog.dismiss();
						finish();
					} else
						live(stream_path, listen_id);
				} catch (Exception e) {
					ToastUtils.show("服务器繁忙，请稍后再试");
					progressDialog.dismiss();
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				ToastUtils.show("网络异常");
				finish();
			}
		});

	}

	/**
	 * Starts the publisher with the stream name and lesson id once a camera is picked: index 0
	 * "后置", 1 "前置", passed as the "camera" extra. Dismissing the dialog, which also happens after
	 * a pick, closes the progress dialog and finishes this screen.
	 */
	@SuppressLint("NewApi")
	private void live(String stream_path, int listen_id) {
		cameraID = -1;
		final Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("streamName", stream_path);
		intent.putExtra("id", listen_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog.dismiss();
				CreateListenUI.this.finish();
			}
		});
		builder.setTitle("选择摄像头");
		String[] cameras = { "后置", "前置" };
		builder.setItems(cameras, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped item index, so the extra is 0 or 1.
				cameraID = which;
				if (cameraID >= 0) {
					intent.putExtra("camera", cameraID);
					startActivity(intent);
				}
			}
		});
		builder.show();
	}

	/**
	 * Fetches the user's media resources for showMediaResDialog; the loading overlay is hidden on
	 * every path.
	 */
	private void getResource() {
		SokeApi.loadData("selectMyMediaResource.html", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// 请求成功执行的操作
						try {
							MediaResourceInfo info = GsonUtils.fromJson(
									responseBody, MediaResourceInfo.class);

							pb.setVisibility(View.GONE);
							showMediaResDialog(info.resources);
						} catch (Exception e) {
							pb.setVisibility(View.GONE);
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 请求失败执行的操作
						pb.setVisibility(View.GONE);
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Lists resources with MediaResourceAdapter and keeps the selection in mediaRes_position.
	 * Confirming a selection sets the shown name and id, which makes submit skip the upload check.
	 */
	protected void showMediaResDialog(final List<Resources> resources) {
		if (resources.size() == 0) {
			ToastUtils.show("您当前没有任何可用资源");
		} else {
			Builder builder = new Builder(this);
			builder.setTitle("请选择上传的资源");
			builder.setSingleChoiceItems(new MediaResourceAdapter(resources,
					this), -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mediaRes_position = which;
				}
			});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// -1 means no row has been chosen.
							switch (mediaRes_position) {
							case -1:// 没有选择任何资源
								ToastUtils.show("您没有选择任何资源");
								break;

							default:
								filename.setText(resources
										.get(mediaRes_position).res_name);
								// Stored as a string; a non-empty id sends onClick straight to
								// commit.
								id = resources.get(mediaRes_position).id
										+ "";
								break;
							}

						}
					});
			builder.show();
		}
	}

	/**
	 * Closes the popup and stops the timer. Under the lock it stops and releases the recorder, so
	 * saveData cannot read from it after release. wasRecording is captured first, so the file is
	 * adopted only if a recording was really running. Clearing id makes submit upload this file.
	 */
	private void endAudioRecorder() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		handler.removeMessages(1);
		boolean wasRecording;
		// The same lock saveData holds for each read, so stop and release wait for any read in
		// progress.
		synchronized (recorderLock) {
			wasRecording = isRecording;
			isRecording = false;
			audioRecord.stop();
			audioRecord.release();

			audioRecord = null;
		}
		// Adopting the file sets the shown name, the upload name and the digest checkUploadFile
		// needs.
		if (wasRecording) {
			filename.setText(file.getName());
			uploadFileName = file.getName();
			md5 = Utils.getFileMD5(file);
			id = "";
		}
	}

	/**
	 * Stops the timer and frees the recorder without touching the popup or file fields. Because it
	 * checks for null, it can run before a recorder exists; getAudioRecorder and onDestroy call
	 * it.
	 */
	private void releaseAudioRecorder() {
		handler.removeMessages(1);
		synchronized (recorderLock) {
			isRecording = false;
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	/**
	 * Requires audioRecord from getAudioRecorder. It starts capture, schedules the first tick
	 * after one second and hands writing to saveData on a background thread.
	 */
	private void startAudioRecorder() {
		audioRecord.startRecording();
		handler.sendEmptyMessageDelayed(1, 1000);
		// Set before the thread starts, so saveData's loop sees it as true on entry.
		isRecording = true;
		ThreadUtils.runInThread(new Runnable() {

			@Override
			public void run() {
				saveData();
			}
		});
	}

	/**
	 * Runs on the recording thread. Creates a file named by the current milliseconds in
	 * "myDownload" on external storage and appends whatever each read returns until isRecording
	 * goes false. The stream is closed in finally.
	 */
	private void saveData() {
		file_path = Environment.getExternalStorageDirectory() + "/myDownload/"
				+ System.currentTimeMillis() + ".wav";
		byte[] audiodata = new byte[bufferSize];
		FileOutputStream fos = null;
		int len = 0;
		try {
			file = new File(file_path);
			fos = new FileOutputStream(file);
			// The outer check is unlocked; the inner check under the lock catches a stop that
			// happened in between.
			while (isRecording) {
				synchronized (recorderLock) {
					// endAudioRecorder may have released the recorder while this thread waited for
					// the lock.
					if (!isRecording) {
						break;
					}
					len = audioRecord.read(audiodata, 0, bufferSize);
					if (len > 0) {
						if (fos != null) {
							fos.write(audiodata, 0, len);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Choice in showChoiceDialog: -1 none, 0 audio, 1 video.
	 */
	int recorder_type = -1;

	private void showChoiceDialog() {
		Builder builder = new Builder(this);
		builder.setTitle("选择录制类型");
		String[] choice = { "录制音频", "录制视频" };
		builder.setSingleChoiceItems(choice, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						recorder_type = which;
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Audio opens the in-screen recorder popup. Video opens the recorder screen, whose
				// result code 1 or 4 is handled like a picked file in onActivityResult.
				switch (recorder_type) {
				case -1:
					ToastUtils.show("您没有选择录制类型");
					break;
				case 0:
					getAudioRecorder();
					break;
				case 1:
					Intent intent = new Intent(CreateListenUI.this,
							VedioRecorderUI.class);
					startActivityForResult(intent, 1);
				}

			}
		});
		builder.show();
	}

	/**
	 * Builds the full-screen popup with start, end and time views wired to this onClick, then
	 * creates the recorder. Capture only begins when start is pressed.
	 */
	@SuppressLint("NewApi")
	protected void getAudioRecorder() {
		// Frees any recorder left from an earlier popup before a new one is created.
		releaseAudioRecorder();
		popupWindow = new PopupWindow(null,
				getWindowManager().getDefaultDisplay().getWidth(),
				getWindowManager().getDefaultDisplay().getHeight());
		View view = View.inflate(this, R.layout.audio_recoder, null);
		start = (TextView) view.findViewById(R.id.start);
		end = (TextView) view.findViewById(R.id.end);
		recorder_time = (TextView) view.findViewById(R.id.recorder_time);
		start.setOnClickListener(this);
		end.setOnClickListener(this);
		popupWindow.setContentView(view);
		popupWindow.showAsDropDown(title_bar);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);

		// 44,100 Hz, stereo, 16-bit PCM, so saveData writes 44,100 × 2 × 2 = 176,400 bytes per
		// second of recording.
		bufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	/**
	 * Result code 4 or 1 carries a "filepath" from any request. The file, upload name and digest
	 * are replaced, and the size is shown next to the name. Clearing id routes submit through the
	 * upload check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is used by both the folder picker and the video recorder; only the result code
		// decides here.
		if (resultCode == 4 || resultCode == 1) {
			file_path = data.getStringExtra("filepath");
			file = new File(file_path);
			uploadFileName = file.getName();
			md5 = Utils.getFileMD5(file);
			String size = Formatter.formatFileSize(this, file.length());
			filename.setText(uploadFileName + "(" + size + ")");
			id = "";
		}
		// Each range result is taken only when both codes match and data is present; cancelling
		// leaves the earlier selection.
		if (requestCode == 5 && resultCode == 5 && data != null) {
			persons_for_range = (SharePersonInfo) data
					.getSerializableExtra("info");
		}
		if (requestCode == 6 && resultCode == 6 && data != null) {
			org_for_range = (OrgListInfo) data.getSerializableExtra("info");
		}
		if (requestCode == 7 && resultCode == 7) {
			ToastUtils.show("当前活动未限制观众范围，所有人都可观看");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * docNames and ids must be parallel arrays. A tap stores the matching name and id, and
	 * confirming shows the name or warns if nothing was tapped.
	 */
	protected void showResourceList(final String[] docNames) {
		pb.setVisibility(View.GONE);
		Builder builder = new Builder(this);
		builder.setTitle("请选择要上传的文件");
		builder.setSingleChoiceItems(docNames, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same index is used in both arrays.
						name = docNames[which];
						id = ids[which];
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (name == null)
					ToastUtils.show("您没有选择任何资源");
				else
					filename.setText(name);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Shared by showMediaResDialog and MediaResourceAdapter; -1 means no resource is selected.
	 * name holds the last choice in showResourceList.
	 */
	int mediaRes_position = -1;
	String name = null;

	/**
	 * Renders media resources as rows with a radio button checked only for the row at
	 * mediaRes_position; tapping a row stores its position and redraws the list so only one row
	 * stays checked. Row views are reused through MediaResHolder kept in the view tag.
	 */
	class MediaResourceAdapter extends
			ListViewBaseAdapter<Resources> {

		public MediaResourceAdapter(List<Resources> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MediaResHolder holder;
			if (convertView == null) {
				holder = new MediaResHolder();
				convertView = View.inflate(mContext, R.layout.media_rescource_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.res_name);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.check = (RadioButton) convertView.findViewById(R.id.check);
				convertView.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (MediaResHolder) convertView.getTag();
			}
			// Reused rows must always reset their check state, or an old row would keep showing as
			// selected.
			if (mediaRes_position == position) {
				holder.check.setChecked(true);
			} else {
				holder.check.setChecked(false);
			}
			holder.name.setText(list.get(position).alias_name);
			holder.type.setText(list.get(position).resource_type);
			// A new listener is attached on every bind so it captures this row's current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mediaRes_position = position;
					notifyDataSetChanged();

				}
			});

			return convertView;
		}

		/**
		 * Caches a row's views in its tag so reused rows skip findViewById.
		 */
		class MediaResHolder {
			TextView name;
			TextView type;
			RadioButton check;
		}

	}

}
