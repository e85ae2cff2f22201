/*
 * Publishes a live listening lesson tied to a sponsored activity. getLayoutId takes the section,
 * grade, subject and version option arrays from the global main object, or requests them from the
 * server when any is missing, and also starts loading the activity's sponsorship details.
 * initBarTint binds the views and fills the spinners. The async callbacks replace the shared
 * arrays and rebind the spinners, so each spinner position stays an index into its array. commit
 * checks the form against the current time and the activity window, then posts the lesson;
 * audience-range picks arrive through onActivityResult.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeListUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateListenFromActivityUI extends BaseActivity implements View.OnClickListener {

	private EditText title;
	private EditText desc;
	private RelativeLayout title_bar;
	private Spinner school_type, grade, material, subject;
	/**
	 * One-element placeholders keep every spinner adapter non-empty until server data arrives,
	 * since commit indexes these arrays by spinner position.
	 */
	private String[] sections = { "无信息" },
			grades = { "无信息" },
			subjects = { "无信息" },
			versions = {"无信息" };
	private Spinner audience_range;
	private EditText chapter, measure, clazz;
	private TextView live_time;
	private TextView sponsor;
	private TextView per_second;
	private SponorActivityList activityInfo;
	private TextView commit;
	private TextView set_audience_range, show_act_audience_range;
	private SharePersonInfo persons_for_range = new SharePersonInfo();
	private OrgListInfo org_for_range = new OrgListInfo();
	private CheckBox show_rang_set;
	/**
	 * Order matters: positions 0, 1 and 2 are the cases handled in the spinner listener, onClick
	 * and commit.
	 */
	private String[] audience_ranges = { "所有人", "指定机构", "指定用户" };
	/**
	 * Read from the "activity_id" extra, -1 when absent, and sent as "id" when loading the
	 * sponsorship details.
	 */
	private int activity_id;
	@Override
	public int getLayoutId() {
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;
		// If any one global array is null, all four are reset together and reloaded, so they
		// always come from a single source.
		if (sections == null || versions == null || grades == null
				|| subjects == null) {
			sections = new String[] { "无信息" };
			versions = new String[] { "无信息" };
			grades = new String[] { "无信息" };
			subjects = new String[] { "无信息" };
			getMaterialAllInfo();
		}
		activity_id = getIntent().getIntExtra("activity_id", -1);
		getSponsorActivityInfo();
		return R.layout.create_listen_from_activity;
	}

	/**
	 * Fills activityInfo, which commit requires before it will submit; until this returns, commit
	 * shows a network-error toast.
	 */
	private void getSponsorActivityInfo() {
		SokeApi.loadData("showActivityAllowAboutLive", new RequestParams("id",
				activity_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// Any exception here, including a parse failure, also ends in the
					// network-error toast.
					if (Utils.isOK(responseBody)) {
						activityInfo = GsonUtils.fromJson(responseBody,
								SponorActivityList.class);
						sponsor.setText("赞助活动："
								+ activityInfo.activitySponsorshipTO.activity_title);
						// The displayed amount is pricePerSec multiplied by 0.5; for example, a
						// pricePerSec of 4 shows 2.0.
						per_second.setText("直播被观看1分钟，您将获得"
								+ activityInfo.activitySponsorshipTO.sponsorshipName
								+ "提供的"
								+ activityInfo.activitySponsorshipTO.pricePerSec
								* 0.5 + "元");
					} else {
						ToastUtils.show("网络异常");
					}
				} catch (Exception e) {
					ToastUtils.show("网络异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}

		});
	}

	/**
	 * Rebuilds sections, subjects and versions from the full list response in list order, then
	 * rebinds the spinners through setMaterial. Grades are not filled here but per section by
	 * setGradeBySchool. A failed request leaves the placeholder arrays in place.
	 */
	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {
							if (Utils.isOK(responseBody)) {

								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(responseBody,
												MaterialAllInfo.class);
								// Each array is sized to its list, so spinner position i matches
								// list entry i.
								sections = new String[materialAllInfo.sectionList
										.size()];
								int i;
								for (i = 0; i < sections.length; i++) {
									sections[i] = materialAllInfo.sectionList
											.get(i).section;
								}

								subjects = new String[materialAllInfo.teachingBookSubjects
										.size()];
								for (i = 0; i < subjects.length; i++) {
									subjects[i] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
								}

								versions = new String[materialAllInfo.teachingBookVersions
										.size()];
								for (i = 0; i < versions.length; i++) {
									versions[i] = materialAllInfo.teachingBookVersions
											.get(i).version;
								}
								setMaterial();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * Rebinds the version, subject and section spinners to the current arrays and loads grades for
	 * the first section. Later section changes refetch grades through the listener.
	 */
	private void setMaterial() {
		material.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, subjects));
		school_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, sections));
		school_type
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						setGradeBySchool(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// With placeholder arrays this request sends the placeholder text as the section.
		setGradeBySchool(0);
	}

	/**
	 * Sends the section name at the given position and replaces grades and the grade adapter with
	 * the returned list. A failed request keeps the previous grades.
	 */
	private void setGradeBySchool(int position) {
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams(
				"section", sections[position]),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(
								responseBody, MaterialAllInfo.class);
						grades = new String[materialAllInfo.teachingBookGrades
								.size()];
						for (int i = 0; i < grades.length; i++) {
							grades[i] = materialAllInfo.teachingBookGrades
									.get(i).grade;
						}

						grade.setAdapter(new ArrayAdapter<String>(
								CreateListenFromActivityUI.this,
								R.layout.textview_normal, grades));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}

				});
	}

	/**
	 * The child at index 2 of the title bar is made visible and routed to onClick. The view setup
	 * then runs here through initView.
	 */
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发布直播");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	private void initView() {
		set_audience_range = (TextView) findViewById(R.id.set_audience_range);
		show_act_audience_range = (TextView) findViewById(R.id.show_act_audience_range);
		set_audience_range.setOnClickListener(this);
		show_act_audience_range.setOnClickListener(this);
		audience_range = (Spinner) findViewById(R.id.audience_range);
		show_rang_set = (CheckBox) findViewById(R.id.show_rang_set);
		// The checkbox shows or hides the range spinner. The set-range button is shown only while
		// the box is checked and a position above 0 is selected.
		show_rang_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					audience_range.setVisibility(View.VISIBLE);
					show_rang_set.setText("限定观众范围:");
					if (audience_range.getSelectedItemPosition() > 0) {
						set_audience_range.setVisibility(View.VISIBLE);
					} else {
						set_audience_range.setVisibility(View.INVISIBLE);
					}
				} else {
					audience_range.setVisibility(View.INVISIBLE);
					show_rang_set.setText("限定观众范围");
					// On uncheck, the button is hidden only when it could have been visible, which
					// is at position 1 or 2.
					if (audience_range.getSelectedItemPosition() > 0) {
						set_audience_range.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		audience_range.setAdapter(new ArrayAdapter<String>(this,
				R.layout.spinner_item, audience_ranges));
		audience_range
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 needs no list, so the set-range button is hidden. Positions 1
						// and 2 need one.
						switch (position) {
						case 0:
							set_audience_range.setVisibility(View.INVISIBLE);
							break;
						case 1:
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
		material = (Spinner) findViewById(R.id.material);
		material.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, versions));
		desc = (EditText) findViewById(R.id.resource_desc);
		title = (EditText) findViewById(R.id.title);
		subject = (Spinner) findViewById(R.id.subject);
		subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, subjects));
		commit = (TextView) findViewById(R.id.commit);
		per_second = (TextView) findViewById(R.id.per_second);
		sponsor = (TextView) findViewById(R.id.sponsor);
		live_time = (TextView) findViewById(R.id.live_time);
		live_time.setOnClickListener(this);
		commit.setOnClickListener(this);
		school_type = (Spinner) findViewById(R.id.school_type);
		school_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, sections));

		grade = (Spinner) findViewById(R.id.grade);

		// This repeats the three adapters set above with the same arrays and starts the first
		// grade request.
		setMaterial();

		chapter = (EditText) findViewById(R.id.chapter);
		measure = (EditText) findViewById(R.id.measure);
		clazz = (EditText) findViewById(R.id.clazz);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.live_time:
			setLastTime();
			break;
		case R.id.commit:
			commit(null);
			break;
		case R.id.set_audience_range:
			// Position 1 opens the organisation picker with request code 6 and flag 2. Any other
			// position opens the user picker with request code 5, flag 1 and "listen".
			// onActivityResult stores what comes back.
			if (audience_range.getSelectedItemPosition() == 1) {
				// 机构
				TLog.log("org_for_range=" + org_for_range);
				Intent intent = new Intent(this, AudienceRangeListUI.class);
				intent.putExtra("info", org_for_range);
				intent.putExtra("flag", 2);
				startActivityForResult(intent, 6);

			} else {
				// 用户
				TLog.log("persons_for_range=" + persons_for_range);
				Intent intent = new Intent(this, AudienceRangeListUI.class);
				intent.putExtra("info", persons_for_range);
				intent.putExtra("flag", 1);
				intent.putExtra("listen", true);
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.show_act_audience_range:
			// A null or "NOTLIMIT" limitType only shows a dialog. Any other value opens the range
			// screen in show mode with request code 7.
			if ("NOTLIMIT".equals(getIntent().getStringExtra("limitType"))
					|| getIntent().getStringExtra("limitType") == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("该活动未限制观众，所有人均可观看");
				builder.setNegativeButton("确定", null);
				builder.show();
			} else {
				Intent show_act_aud = new Intent(this,
						AudienceRangeManageUI.class);
				show_act_aud.putExtra("activity_id",
						getIntent().getIntExtra("activityId", -1));
				show_act_aud.putExtra("show", true);
				startActivityForResult(show_act_aud, 7);
			}
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Seeds the picker with the current time in "yyyy-MM-dd HH:mm", and the dialog writes the
	 * chosen value into live_time. commit relies on this minute-level layout.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setLastTime() {
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, date);
		dateTimePicKDialog.dateTimePicKDialog(live_time);
	}

	/**
	 * Checks run in order and stop at the first failure: title, description and time are filled,
	 * the time is not in the past, sponsorship details are loaded, the time lies in the activity
	 * window, a range list is chosen, and a grade is selected.
	 */
	private void commit(String code) {
		if (TextUtils.isEmpty(title.getText())) {
			ToastUtils.show("您没有填写标题");
			return;
		} else if (TextUtils.isEmpty(desc.getText())) {
			ToastUtils.show("您还没有描述您的直播");
			return;
		} else if (TextUtils.isEmpty(live_time.getText())) {
			ToastUtils.show("您还没有设置直播时间");
			return;
		} else {
			String currentTime = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + currentTime);
			if (StringUtils.calDateDifferent(currentTime,
					live_time.getText().toString()) < 0) {
				ToastUtils.show("请选择当前时间之后");
				return;
			} else {
				// activityInfo is still null if the sponsorship request failed or has not yet
				// returned.
				if (activityInfo == null) {
					ToastUtils.show("网络异常");
					return;
				}
				// Server times use a "T" between date and time. Replacing it with a space gives
				// the same layout as live_time, so calDateDifferent can compare them. As with the
				// check above, a positive endDiff means the live time is after the activity end, and
				// a negative startDiff means it is before the start.
				long endDiff = StringUtils.calDateDifferent(
						activityInfo.activitySponsorshipTO.end_time.replace(
								"T", " "), live_time.getText().toString());
				long startDiff = StringUtils.calDateDifferent(
						activityInfo.activitySponsorshipTO.start_time.replace(
								"T", " "), live_time.getText().toString());
				if (endDiff > 0) {
					ToastUtils.show("活动结束时间："
							+ activityInfo.activitySponsorshipTO.end_time
									.replace("T", " ") + "。直播时间不在活动时间内");
					return;
				} else if (startDiff < 0) {
					ToastUtils.show("活动开始时间："
							+ activityInfo.activitySponsorshipTO.start_time
									.replace("T", " ") + "。直播时间不在活动时间内");
					return;
				}
			}
		}
		// Range lists are required only while the checkbox is on. Position 2 needs at least one
		// user and position 1 at least one organisation.
		if (show_rang_set.isChecked()
				&& audience_range.getSelectedItemPosition() == 2
				&& (persons_for_range.userInfos == null || persons_for_range.userInfos
						.size() == 0)) {
			ToastUtils.show("您还没有设置听众范围");
			return;
		}
		if (show_rang_set.isChecked()
				&& audience_range.getSelectedItemPosition() == 1
				&& (org_for_range.orgInfoList == null || org_for_range.orgInfoList
						.size() == 0)) {
			ToastUtils.show("您还没有设置听众范围");
			return;
		}
		// Spinner returns -1 when nothing is selected, as happens while the grade adapter is
		// empty; indexing grades with it would throw.
		if (grade.getSelectedItemPosition() < 0) {
			ToastUtils.show("网络异常");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("listenLesson.type", 2);
		params.put("listenLesson.title", title.getText().toString());
		// Each spinner position indexes the array field its adapter was last built from.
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
		params.put("code", "");
		params.put("listenLessonLive.live_org_user_stag", "");
		params.put("listenLessonLive.live_org_name", "");
		// The picker gives minutes only, so seconds are appended; for example, a time ending 14:30
		// is sent as 14:30:00.
		params.put("listenLesson.time", live_time.getText() + ":00");
		params.put("id", activityInfo.activitySponsorshipTO.id);
		params.put("listenLesson.recommend", desc.getText().toString());
		// liveLimits is built as "1:", then a mode and a comma-joined list. For example,
		// organisations 3 and 8 give "1:0:3,8", while users give "1:1:" followed by their
		// user_stag values.
		if (show_rang_set.isChecked()) {
			StringBuffer sb = new StringBuffer();
			sb.append("1:");
			switch (audience_range.getSelectedItemPosition()) {
			case 0:
				sb.append("2:NOTLIMIT");
				break;
			case 1:
				sb.append("0:");
				// A comma follows every id except the last.
				for (int i = 0; i < org_for_range.orgInfoList.size(); i++) {
					if (i != org_for_range.orgInfoList.size() - 1) {
						sb.append(org_for_range.orgInfoList.get(i).id + ",");
					} else {
						sb.append(org_for_range.orgInfoList.get(i).id + "");
					}
				}
				params.put("liveLimits", sb.toString());
				break;
			case 2:
				sb.append("1:");
				for (int i = 0; i < persons_for_range.userInfos.size(); i++) {
					if (i != persons_for_range.userInfos.size() - 1) {
						sb.append(persons_for_range.userInfos.get(i).user_stag
								+ ",");
					} else {
						sb.append(persons_for_range.userInfos.get(i).user_stag);
					}
				}
				params.put("liveLimits", sb.toString());
				break;
			}
		}
		SokeApi.loadData("insertListenLesson.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// The "state" field of the JSON reply decides the outcome. "1" sets
							// result 1 and closes the screen, "7" shows the out-of-window toast,
							// and any other value or parse error shows a failure toast.
							String state = new JSONObject(new String(
									responseBody)).getString("state");
							if ("1".equals(state)) {
								CreateListenFromActivityUI.this.setResult(1);
								CreateListenFromActivityUI.this.finish();
							} else if ("7".equals(state)) {
								ToastUtils.show("不在活动时间范围内");
							} else {
								ToastUtils.show("发布失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("发布失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("发布失败");
					}

				});
	}

	/**
	 * Request and result codes must both match, 5 for users and 6 for organisations, before the
	 * stored selection is replaced. commit later validates that selection and turns it into
	 * liveLimits. Code 7 only shows a toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
}
