/*
 * A screen for picking a lesson resource from a paged, filterable server list, or for choosing a
 * local video or document, uploading it and passing it on to an evaluation flow. getLayoutId reads
 * the "eva_for_act" extra first; it decides whether grade and subject filters come from the server
 * (getMaterialAllInfo) or from intent extras. initBarTint then builds the views and starts the
 * first list load. List loads go through initData, which sets a numeric state that switchContent
 * turns into visibility, with paging held in currentPage and isLoadMore. Uploads run
 * checkUploadFile, which either resumes sending over a WebSocket in uploadBySocket or goes
 * straight to commit; commit's reply arrives in handler, which opens the next screen or calls
 * evaForAct.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateClassInfo;
import com.belrador.shiyouhui.bean.EvaluateClassInfo.ListenLessonListTO;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.adapter.CreateEvaluateAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateEvaluate extends BaseActivity implements OnClickListener {

	public TextView sure;
	private Spinner grade;
	private Spinner subject;
	private Spinner upload_grade;
	private Spinner upload_subject;
	private EditText et;
	public TextView search;
	private EvaluateClassInfo info;
	/**
	 * When true, the next successful load appends to list instead of replacing it; set by a
	 * pull-up and cleared in showListView or closeRefresh.
	 */
	private boolean isLoadMore = false;
	private FrameLayout error;
	private PullToRefreshListView listView;
	protected TextView reload;
	public TextView click2refresh;
	/**
	 * Shared by the socket listener and the pause button, and closed on error, disconnect,
	 * completion or pause.
	 */
	private RandomAccessFile fis = null;
	/**
	 * Byte count sent so far, starting at the server's resume offset; reaching file.length() marks
	 * the upload as complete. current is the size of the last chunk.
	 */
	int total = 0;
	int current = 0;
	private FrameLayout loading;
	private LinearLayout success;
	private String result;
	/**
	 * 1 means loading, 2 loaded and 3 failed; read by switchContent and the res_type listener.
	 */
	private int state = 1;
	/**
	 * Set in onActivityResult; null means no file has been chosen, which checkUploadFile reports.
	 */
	private String filepath;
	private int currentPage = 1;
	private RelativeLayout titlebar;
	private CreateEvaluateAdapter adapter;

	/**
	 * Filter spinner entries. Index 0 "全部" means no filter and maps to an empty string, except in
	 * activity mode, where these arrays come from extras.
	 */
	private String[] grades = new String[] { "全部" };
	private String[] subjects = new String[] { "全部" };
	private String[] upload_subjects = new String[0];
	private String[] upload_grades = new String[0];
	/**
	 * Current filters, sent as page.grade and page.subject.
	 */
	private String grade_string = "";
	private String sub_string = "";
	public List<ListenLessonListTO> list = new ArrayList<ListenLessonListTO>();
	private View noDataView;
	/**
	 * The last entry is always "上传" and switches the screen to upload mode; in activity mode
	 * file_limit trims the list.
	 */
	private String[] res_types = new String[] { "备课", "说课", "听课", "资源", "上传" };
	private Spinner res_type;
	/**
	 * Value sent as page.type, derived from the res_type position.
	 */
	private String type = "1";
	/**
	 * While true, selection callbacks on the filter and type spinners skip reLoad; cleared at the
	 * end of initBarTint.
	 */
	private boolean first_load = true;
	public boolean eva_for_act;
	private LinearLayout choose_file_item;
	protected TextView choose_file;
	private PopupWindow file_choice_pop;
	private RelativeLayout file_choice;
	public CheckBox for_public;
	/**
	 * 0 after a document is picked and 1 after a video; forwarded to ReleaseEvaluate.
	 */
	private int limit_type;

	/**
	 * "VIDEO" or "DOC" from the intent in activity mode; it narrows res_types, the file picker and
	 * the otherType parameter.
	 */
	String file_limit;

	private TextView tv1;
	private TextView tv2;
	private TextView cancel;
	private RelativeLayout choice;
	private PopupWindow double_choice_pop;
	private ProgressDialog dialog;
	public TextView upload;
	private WebSocketClient client;
	private File file;

	/**
	 * Fetches the full grade and subject lists. Only runs outside activity mode, from getLayoutId.
	 * On failure or a non-OK reply nothing changes, so the filters keep {"全部"} and the upload
	 * spinners stay empty.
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
								// grades gets "全部" at index 0 followed by the server's grades.
								// upload_grades holds the same grades without it. Server grades [A,
								// B] give {全部, A, B} and {A, B}.
								grades = new String[materialAllInfo.teachingBookGrades.size() + 1];
								grades[0] = "全部";
								upload_grades = new String[materialAllInfo.teachingBookGrades.size()];
								int i = 0;
								for (i = 0; i < grades.length - 1; i++) {
									grades[i + 1] = materialAllInfo.teachingBookGrades
											.get(i).grade;
									upload_grades[i] = materialAllInfo.teachingBookGrades
											.get(i).grade;
								}
								subjects = new String[materialAllInfo.teachingBookSubjects
										.size() + 1];
								upload_subjects = new String[materialAllInfo.teachingBookSubjects
										.size()];
								subjects[0] = "全部";
								for (i = 0; i < subjects.length - 1; i++) {
									subjects[i + 1] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
									upload_subjects[i] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
								}
								// The adapters are replaced because initView first set them with
								// the placeholder arrays.
								grade.setAdapter(new ArrayAdapter<String>(
										CreateEvaluate.this,
										R.layout.textview_normal, grades));
								subject.setAdapter(new ArrayAdapter<String>(
										CreateEvaluate.this,
										R.layout.textview_normal, subjects));
								upload_grade
										.setAdapter(new ArrayAdapter<String>(
												CreateEvaluate.this,
												R.layout.textview_normal,
												upload_grades));
								upload_subject
										.setAdapter(new ArrayAdapter<String>(
												CreateEvaluate.this,
												R.layout.textview_normal,
												upload_subjects));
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
	 * Handles the record-or-pick popup. The recorder uses request code 7 and the folder picker
	 * code 4, both handled in onActivityResult; the popup is dismissed after any click, cancel
	 * included.
	 */
	private OnClickListener video_picker = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.from_photo:
				Intent intent1 = new Intent(CreateEvaluate.this,
						VedioRecorderUI.class);
				intent1.putExtra("format", "MP4");
				startActivityForResult(intent1, 7);

				break;
			case R.id.from_sd:
				Intent intent = new Intent(CreateEvaluate.this,
						FolderActivity.class);
				intent.putExtra("only_vedio", true);
				CreateEvaluate.this.startActivityForResult(intent, 4);
				break;
			}
			double_choice_pop.dismiss();

		}
	};

	/**
	 * Submits a resource to an activity. A reply that passes Utils.isOK closes the screen;
	 * anything else leaves it open with a toast.
	 */
	public void evaForAct(int id, int type, int exorcoId) {
		RequestParams params = new RequestParams();
		params.put("sign.activityId", id);
		params.put("sign.type", type);
		params.put("sign.exorcoId", exorcoId);
		SokeApi.loadData("activity/evaluate/launchEvaluate", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								ToastUtils.show("投稿成功");
								finish();
							} else {
								ToastUtils.show("投稿失败");
							}
						} catch (Exception e) {
							ToastUtils.show("投稿失败");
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
	 * Handles the file-type popup. Video opens the second popup, and document opens FolderActivity
	 * with type 4 under request code 10000. The type popup is dismissed in every case.
	 */
	private OnClickListener file_click_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				file_choice_pop.dismiss();
				break;
			case R.id.video:
				showChoice("录制", "从手机选择", video_picker);
				break;
			case R.id.doc:
				Intent addFileIntent = new Intent(CreateEvaluate.this,
						FolderActivity.class);
				addFileIntent.putExtra("type", 4);
				startActivityForResult(addFileIntent, 10000);
				break;

			default:
				break;
			}
			file_choice_pop.dismiss();
		}
	};

	/**
	 * Reads the intent extras before returning the layout, because initBarTint and every listener
	 * later branch on eva_for_act and file_limit.
	 */
	@Override
	public int getLayoutId() {

		eva_for_act = getIntent().getBooleanExtra("eva_for_act", false);
		if (!eva_for_act) {
			getMaterialAllInfo();
		} else {
			file_limit = getIntent().getStringExtra("limit_type");
		}

		return R.layout.create_evaluate_choose_res;
	}

	/**
	 * Sets the title from the mode and routes clicks on title-bar child 2 to onClick.
	 */
	@Override
	protected void initBarTint() {
		super.initBarTint();
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		if (eva_for_act)
			((TextView) titlebar.getChildAt(0)).setText("选择资源");
		else
			((TextView) titlebar.getChildAt(0)).setText("发布评课");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		if (eva_for_act) {
			// In activity mode the filters are "、"-separated extras with no "全部" entry, and the
			// first values become the initial filters: "一年级、二年级" gives {"一年级", "二年级"} and
			// grade_string "一年级".
			grades = getIntent().getStringExtra("grades").split("、");
			subjects = getIntent().getStringExtra("subjects").split("、");
			upload_subjects = subjects;
			upload_grades = grades;
			grade_string = grades[0];
			sub_string = subjects[0];
		}

		// initView must run before initData, since initData shows the loading view and getParams_2
		// reads et.
		initView();
		initData();
		first_load = false;
	}

	/**
	 * Reuses the single double_choice_pop for any two-option prompt. Both items and cancel share
	 * one listener, so that listener must dispatch on view id; tapping the backdrop dismisses the
	 * popup.
	 */
	private void showChoice(String item1, String item2,
			android.view.View.OnClickListener clickListener) {
		tv1.setText(item1);
		tv2.setText(item2);
		tv1.setOnClickListener(clickListener);
		tv2.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		choice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				double_choice_pop.dismiss();
			}
		});
		double_choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
	}

	/**
	 * Loads the current page with the current filters, showing the loading view first. A body of
	 * exactly "Error!" counts as a failure like a network error. The raw body is kept in result
	 * and parsed later by showListView.
	 */
	private void initData() {
		state = 1;
		switchContent();

		SokeApi.loadData("getMyLesson.html", getParams_2(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						result = new String(responseBody);
						if ("Error!".equals(result)) {
							state = 3;
						} else {
							state = 2;
						}
						switchContent();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						state = 3;
						switchContent();
					}
				});
	}

	/**
	 * Builds the list query from the search text, page and filters. In activity mode with type
	 * "3", file_limit "VIDEO" adds otherType 1 and "DOC" adds otherType 2; otherwise no otherType
	 * is sent.
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.put("page.create_time_start", "");
		params.put("page.create_time_end", "");
		params.put("page.defaultString", et.getText());
		params.put("page.currentPage", currentPage);
		params.put("page.grade", grade_string);
		params.put("page.type", type);
		params.put("page.subject", sub_string);
		if (eva_for_act && "3".equals(type)) {
			if (("VIDEO").equals(file_limit))
				params.put("otherType", 1);
			else if (("DOC").equals(file_limit))
				params.put("otherType", 2);

		}
		return params;
	}

	/**
	 * Hides all three content views, then shows the one matching state; state 2 also rebuilds the
	 * list.
	 */
	protected void switchContent() {
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state) {
		case 1:
			loading.setVisibility(View.VISIBLE);
			break;
		case 2:
			success.setVisibility(View.VISIBLE);
			showListView();
			break;
		case 3:
			error.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * Parses result into info. On a parse error it toasts and returns with list unchanged. A fresh
	 * load clears list first, and a load-more appends. The adapter is created once over the same
	 * list object and is only notified after that.
	 */
	private void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaluateClassInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// nums is the server's total count; onPullUpToRefresh compares it with list.size() to stop
		// paging.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何可发布评课的资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.listenLessonListTO);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new CreateEvaluateAdapter(list, this);
				listView.setAdapter(adapter);
			}
		}

	}

	/**
	 * Builds the two full-screen popups, finds and sizes the spinners, wires every listener and
	 * adds the empty-state view. It then inserts the resource-type row as child 2 of main.
	 */
	private void initView() {
		choice = (RelativeLayout) View.inflate(this,
				R.layout.public_activity_editor_pic, null);
		tv1 = (TextView) choice.findViewById(R.id.from_photo);
		tv2 = (TextView) choice.findViewById(R.id.from_sd);
		cancel = (TextView) choice.findViewById(R.id.cancel);
		double_choice_pop = new PopupWindow(choice, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		double_choice_pop.setFocusable(true);
		double_choice_pop.setOutsideTouchable(true);
		// A background drawable is set so touches outside the content can dismiss the popup.
		double_choice_pop.setBackgroundDrawable(new BitmapDrawable());

		file_choice = (RelativeLayout) View.inflate(this,
				R.layout.eva_choose_file_choices, null);
		TextView file_video = (TextView) file_choice.findViewById(R.id.video);
		TextView file_doc = (TextView) file_choice.findViewById(R.id.doc);
		TextView file_cancel = (TextView) file_choice.findViewById(R.id.cancel);
		file_video.setOnClickListener(file_click_listener);
		file_doc.setOnClickListener(file_click_listener);
		file_cancel.setOnClickListener(file_click_listener);
		file_choice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				file_choice_pop.dismiss();
			}
		});
		file_choice_pop = new PopupWindow(file_choice,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		file_choice_pop.setFocusable(true);
		file_choice_pop.setOutsideTouchable(true);
		file_choice_pop.setBackgroundDrawable(new BitmapDrawable());

		choose_file_item = (LinearLayout) findViewById(R.id.choose_file_item);
		choose_file = (TextView) findViewById(R.id.choose_file);
		upload = (TextView) findViewById(R.id.upload);
		sure = (TextView) findViewById(R.id.sure);
		for_public = (CheckBox) findViewById(R.id.for_public);
		choose_file.setOnClickListener(this);
		sure.setOnClickListener(this);

		grade = (Spinner) ((LinearLayout) findViewById(R.id.order_file))
				.getChildAt(0);
		subject = (Spinner) ((LinearLayout) findViewById(R.id.order_type))
				.getChildAt(0);
		upload_grade = (Spinner) ((LinearLayout) findViewById(R.id.upload_grade))
				.getChildAt(0);
		upload_subject = (Spinner) ((LinearLayout) findViewById(R.id.upload_subject))
				.getChildAt(0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) grade
				.getLayoutParams();
		// The filter spinners get fixed widths of 72dp and 96dp, while the upload spinners fill
		// their rows.
		lp.width = Utils.dip2px(this, 72);
		grade.setLayoutParams(lp);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) subject
				.getLayoutParams();
		lp1.width = Utils.dip2px(this, 96);
		subject.setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) upload_grade
				.getLayoutParams();
		lp2.width = LayoutParams.MATCH_PARENT;

		LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) upload_subject
				.getLayoutParams();
		lp3.width = LayoutParams.MATCH_PARENT;

		upload_grade.setLayoutParams(lp2);
		upload_subject.setLayoutParams(lp3);
		// The layout params of the upload_subject row, set to MATCH_PARENT, are applied to both
		// the grade and subject rows.
		LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) findViewById(
				R.id.upload_subject).getLayoutParams();
		lp4.width = LayoutParams.MATCH_PARENT;
		findViewById(R.id.upload_grade).setLayoutParams(lp4);
		findViewById(R.id.upload_subject).setLayoutParams(lp4);
		upload_grade.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, upload_grades));
		upload_subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, upload_subjects));
		subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, subjects));
		subject.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Outside activity mode, position 0 ("全部") sends an empty filter. In activity mode
				// every entry is a real value, so the position indexes it directly.
				if (position == 0) {
					sub_string = "";
				} else {
					sub_string = subjects[position];
				}
				if (eva_for_act)
					sub_string = subjects[position];
				if (!first_load || eva_for_act) {
					reLoad();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		grade.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, grades));
		grade.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					grade_string = "";
				} else {
					grade_string = grades[position];
				}
				if (eva_for_act)
					grade_string = grades[position];
				if (!first_load || eva_for_act) {
					reLoad();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		et = (EditText) findViewById(R.id.et);
		search = (TextView) findViewById(R.id.search);
		search.setOnClickListener(this);
		loading = (FrameLayout) findViewById(R.id.loading);
		error = (FrameLayout) findViewById(R.id.error);
		success = (LinearLayout) findViewById(R.id.success);
		listView = (PullToRefreshListView) success.findViewById(R.id.listview);
		listView.setMode(Mode.BOTH);
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新...");
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		setRefreshAndLoading();
		reload = (TextView) error.findViewById(R.id.reload);
		reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
		noDataView = View.inflate(this, R.layout.nodataview, null);
		click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);
		click2refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
		success.addView(noDataView);

		// Activity mode hides the public checkbox and limits the type list: VIDEO drops 备课, and
		// DOC keeps only 备课, 资源 and 上传.
		if (eva_for_act) {
			for_public.setVisibility(View.GONE);

			if (("VIDEO").equals(file_limit))
				res_types = new String[] { "说课", "听课", "资源", "上传" };
			else if (("DOC").equals(file_limit))
				res_types = new String[] { "备课", "资源", "上传" };
		}

		View view2 = View.inflate(this, R.layout.eva_kind, null);
		res_type = (Spinner) ((LinearLayout) view2.findViewById(R.id.res_type))
				.getChildAt(0);
		res_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, res_types));
		res_type.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The last entry switches to uploading a new file
				if (position == res_types.length - 1) {
					choose_file_item.setVisibility(View.VISIBLE);
					findViewById(R.id.sort).setVisibility(View.GONE);
					switch (state) {
					case 1:
						loading.setVisibility(View.GONE);
						break;
					case 2:
						success.setVisibility(View.GONE);
						showListView();
						break;
					case 3:
						error.setVisibility(View.GONE);
						break;

					default:
						break;
					}
				} else {
					choose_file_item.setVisibility(View.GONE);
					findViewById(R.id.sort).setVisibility(View.VISIBLE);

					switch (state) {
					case 1:
						loading.setVisibility(View.VISIBLE);
						break;
					case 2:
						success.setVisibility(View.VISIBLE);
						showListView();
						break;
					case 3:
						error.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
					// Maps the position to page.type. By default position p gives p+1 (备课 "1", 说课
					// "2", 听课 "3", 资源 "4"). With VIDEO the list starts at 说课, so p+2 keeps the
					// same codes. With DOC, position 0 gives "1" and position 1 gives "3".
					type = position + 1 + "";
					if (eva_for_act) {
						if (("VIDEO").equals(file_limit))
							type = position + 2 + "";
						else if (("DOC").equals(file_limit)) {
							if (position == 0)
								type = 1 + "";
							if (position == 1)
								type = 3 + "";
						}
					}

					// Selecting the upload entry never reloads; other entries reload once
					// first_load is cleared.
					if (!first_load) {
						reLoad();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((LinearLayout) main).addView(view2, 2);

	}

	/**
	 * Pull-down reloads page 1. Pull-up fetches the next page unless every item is loaded: with
	 * nums 25 and 20 items, currentPage goes from 1 to 2 and initData runs; at 25 of 25 the label
	 * changes and the refresh closes.
	 */
	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
				reLoad();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
				isLoadMore = true;
				TLog.log("total_nums=" + info.nums + "-----" + "list.size()="
						+ list.size());
				TLog.log("is_all=" + (info.nums == list.size()));
				if (info.nums == list.size()) {
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
							"已经没有了...");
					closeRefresh();
				} else {
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
							"放开以加载...");
					currentPage++;
					initData();
				}
			}
		});
	}

	/**
	 * After a load-more attempt it clears the flag and completes the refresh 500 ms later through
	 * the list's own queue; otherwise it completes at once.
	 */
	protected void closeRefresh() {
		if (isLoadMore) {
			isLoadMore = false;
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);
		} else {
			listView.onRefreshComplete();
		}
	}

	/**
	 * Resets to page 1; with isLoadMore false, showListView replaces the list instead of
	 * appending.
	 */
	public void reLoad() {
		currentPage = 1;
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			reLoad();
			break;
		case R.id.sure:
			checkUploadFile();
			break;
		// In activity mode the chooser follows file_limit: VIDEO opens the record-or-pick prompt,
		// DOC opens the document folder directly, and any other value falls back to the type
		// popup.
		case R.id.choose_file:
			if (eva_for_act) {
				if (("VIDEO").equals(file_limit)) {
					showChoice("录制", "从手机选择", video_picker);
				} else if (("DOC").equals(file_limit)) {
					Intent addFileIntent = new Intent(CreateEvaluate.this,
							FolderActivity.class);
					addFileIntent.putExtra("type", 4);
					startActivityForResult(addFileIntent, 10000);
				} else
					file_choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);

			} else
				file_choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
			break;
		case R.id.back:
			finish();
			break;

		}
	}

	/**
	 * Sends the chosen file's MD5, name and size to ask how much of it the server holds. With
	 * state "1", endSize is the byte count already stored. If it equals the file length the file
	 * goes straight to commit; otherwise the upload resumes from that offset. A 300 KB file with
	 * endSize 102400 resumes at byte 102400 with the progress bar already there.
	 */
	protected void checkUploadFile() {
		if (filepath == null) {
			ToastUtils.show("您还未选择任何资源");
		} else {
			file = new File(filepath);
			RequestParams params = new RequestParams();
			params.put("md5", Utils.getFileMD5(file));
			params.put("uploadFileFileName", file.getName());
			params.put("size", file.length());
			SokeApi.loadData("checkUploadFile.html", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								TLog.log("checkInfo=" + new String(responseBody));
								JSONObject jsonObject = new JSONObject(
										new String(responseBody));
								String state = jsonObject.getString("state");
								if ("1".equals(state)) {
									int endSize = jsonObject.getInt("endSize");
									final String host = jsonObject.getString(
											"host");
									final String code = jsonObject
											.getString("code");
									if (endSize == file.length()) {
										ToastUtils.show("文件已上传完成");
										commit(code);
									} else {
										showDialog(endSize, host, code);
									}
								} else if ("2".equals(state)) {
									ToastUtils.show("文件参数异常");
								} else if ("3".equals(state)) {
									// With state "3" the server's "code" text is shown to the user
									// in a dialog.
									String code = jsonObject.getString("code");
									AlertDialog.Builder builder = new Builder(
											CreateEvaluate.this);
									builder.setTitle("提示");
									builder.setMessage(code);
									builder.setPositiveButton("确定", null);
									builder.show();
								} else if ("4".equals(state)) {
									ToastUtils.show("已在上传中");
								} else if ("5".equals(state)) {
									ToastUtils.show("信息未完善");
								} else {
									ToastUtils.show("服务器异常");
								}

							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("文件参数异常");
							}
						}

						// Opens a non-cancelable progress dialog sized to the file length,
						// starting at endSize. Its "暂停" button disconnects the socket and closes
						// fis.
						private void showDialog(int endSize, final String host,
								final String code) {
							dialog = new ProgressDialog(CreateEvaluate.this);
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialog.setMax((int) file.length());
							dialog.setCancelable(false);
							dialog.setTitle("正在上传文件");
							dialog.setButton2("暂停",
									new DialogInterface.OnClickListener() {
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
							// The file open and socket connect run on a worker thread, not the UI
							// thread.
							ThreadUtils.runInThread(new Runnable() {

								@Override
								public void run() {
									uploadBySocket(host, code, endSize);
								}

							});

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
	 * Builds the resource form for the uploaded file and posts it on a worker thread with handler
	 * as the reply target. An exception here sends message 3, which handler reports as a failed
	 * submit.
	 */
	private void commit(final String code) {
		final Map<String, String> parames = new HashMap<String, String>();
		parames.put("resource.alias_name", file.getName());
		// upload_subjects and upload_grades have no "全部" entry, so the upload spinner positions
		// index them directly.
		int subPos = upload_subject.getSelectedItemPosition();
		// getSelectedItemPosition returns a negative value when nothing is selected, for example
		// when the upload lists are empty, so those fields fall back to "".
		int gradePos = upload_grade.getSelectedItemPosition();
		parames.put("resource.subject",
				subPos < 0 ? "" : upload_subjects[subPos]);
		parames.put("coordinaryInfo.school_type", "");
		parames.put("resource.grade",
				gradePos < 0 ? "" : upload_grades[gradePos]);
		parames.put("resource.res_version", "");
		parames.put("resource.doc_type", "其他");
		parames.put("resource.res_chapter", "");
		parames.put("resource.res_section", "");
		parames.put("resource.res_lessonPeriod", "");
		parames.put("resource.res_description", "");
		parames.put("code", code);
		ThreadUtils.runInThread(new Runnable() {

			@Override
			public void run() {
				try {
					SocketHttpRequester.post(
							ApiHttpClient
									.getAbsoluteApiUrl("commitUploadResource.html"),
							parames, new ArrayList(), handler, null);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	// Sends the file in 100 KB chunks, the next one after each "ok" from the server
	protected void uploadBySocket(final String host, final String code,
			final int endSize) {
		// total starts at the server's offset, so every completion check compares against the full
		// file length.
		total = endSize;
		byte[] sendBytes = new byte[1024 * 100];
		try {
			fis = new RandomAccessFile(file, "r");
			// The socket carries the session from ApiClientHelper as a cookie.
			List<BasicNameValuePair> extraHeaders = Arrays.asList(
					new BasicNameValuePair("Cookie",
							"session=" + ApiClientHelper.getSession()));
			WebSocketClient.Listener listener = new WebSocketClient.Listener() {
				@Override
				public void onMessage(byte[] data) {
					TLog.log("onMessage-byte");
				}

				@Override
				public void onError(Exception error) {
					TLog.log("onError");
					try {
						fis.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					client.disconnect();
					ThreadUtils.runUIThread(new Runnable() {

						@Override
						public void run() {

							dialog.dismiss();
							TLog.log("3");
							ToastUtils.show("文件上传中止");
						}
					});
				}

				@Override
				public void onDisconnect(int flag, String reason) {
					TLog.log("onDisconnect--" + "reason:" + reason);
					try {
						if (total == file.length()
								&& "stream close".equals(reason)) {
							dialog.dismiss();
							TLog.log("stream close");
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
						if (file.length() - total > sendBytes.length) {
							current = sendBytes.length;
						} else {
							current = (int) (file.length() - total);
						}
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
						client.send(Utils.subBytes(sendBytes, current));
					} catch (IOException e) {
						e.printStackTrace();
						try {
							fis.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						client.disconnect();
						ThreadUtils.runUIThread(new Runnable() {

							@Override
							public void run() {

								dialog.dismiss();
								TLog.log("5");
								ToastUtils.show("文件上传中止");
							}
						});
					}
				}

				@SuppressLint("DefaultLocale")
				@Override
				public void onMessage(String message) {
					TLog.log("onMessage");
					TLog.log(message);
					// Once total reaches the file length, the next message ends the upload: close,
					// disconnect, then toast and commit on the UI thread.
					if (total == file.length()) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						client.disconnect();
						ThreadUtils.runUIThread(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								TLog.log("1");
								ToastUtils.show("文件已上传完成");
								commit(code);
							}
						});
					} else if (message.toLowerCase().contains("ok")) {
						try {
							if (file.length() - total > sendBytes.length) {
								current = sendBytes.length;
							} else {
								current = (int) (file.length() - total);
							}
							// current becomes the count fis.read returns, reading on from the file
							// pointer. Continuing the 250,000-byte example, the third read returns
							// 45,200 and total becomes 250,000.
							current = fis.read(sendBytes);
							total += current;
							TLog.log("total=" + total);
							ThreadUtils.runUIThread(new Runnable() {

								@Override
								public void run() {
									dialog.setProgress(total);
								}
							});
							client.send(Utils.subBytes(sendBytes, current));
						} catch (IOException e) {
							e.printStackTrace();
							try {
								fis.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							client.disconnect();
							ThreadUtils.runUIThread(new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									TLog.log("2");
									ToastUtils.show("文件上传中止");
								}
							});
						}
					}
				}
			};
			client = new WebSocketClient(URI.create(host), listener,
					extraHeaders);
			client.connect();
		} catch (final Exception e) {
			e.printStackTrace();
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (client != null) {
				client.disconnect();
			}
			ThreadUtils.runUIThread(new Runnable() {

				@Override
				public void run() {
					dialog.dismiss();
					TLog.log("6");
					ToastUtils.show("文件上传中止");
				}
			});
		}
	}

	/**
	 * Receives commit's reply: what 2 carries the JSON text, and what 3 means the submit failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				try {
					String json = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(json);
					String state = jsonObject.getString("state");
					// id is read before state is checked, so a reply without an "id" goes to the
					// catch and shows "提交失败" whatever its state.
					int id = jsonObject.getInt("id");
					if ("1".equals(state)) {
						// On success, the new resource becomes a one-item EvaluateClassInfo of
						// type 5 with the upload grade and subject, serialized as "lessons". In
						// activity mode it goes to evaForAct with the "id" extra (default 0);
						// otherwise it opens ReleasePublicEvaUI when for_public is checked, or
						// ReleaseEvaluate.
						TLog.log("state=1");
						Intent intent = new Intent(getBaseContext(),
								ReleaseEvaluate.class);
						List<ListenLessonListTO> infos = new ArrayList<ListenLessonListTO>();
						EvaluateClassInfo classInfo = new EvaluateClassInfo();
						// ListenLessonListTO is an inner class, so it needs an EvaluateClassInfo
						// instance to be created.
						ListenLessonListTO info = classInfo.new ListenLessonListTO();
						info.id = id;
						int gradePos = upload_grade.getSelectedItemPosition();
						int subPos = upload_subject.getSelectedItemPosition();
						info.grade = gradePos < 0 ? "" : upload_grades[gradePos];
						info.subject = subPos < 0 ? "" : upload_subjects[subPos];
						info.type = 5;
						infos.add(info);
						classInfo.listenLessonListTO = infos;
						intent.putExtra("lessons", GsonUtils.toJson(classInfo));
						intent.putExtra("limit_type", limit_type);

						if (eva_for_act) {
							int activityId = getIntent().getIntExtra("id", 0);
							evaForAct(activityId, info.type, info.id);
						} else {
							if (for_public.isChecked()) {
								Intent pub_intent = new Intent(
										CreateEvaluate.this,
										ReleasePublicEvaUI.class);
								pub_intent.putExtra("type", 5);
								pub_intent.putExtra("id", id);
								pub_intent.putExtra("for_public", true);
								startActivityForResult(pub_intent, 1);
							} else {
								startActivityForResult(intent, 1);
							}
						}
					} else if ("2".equals(state)) {
						ToastUtils.show("您上传的文件过大");
					} else if ("3".equals(state)) {
						ToastUtils.show("您上传的资源已被上传");
					} else if ("7".equals(state)) {
						ToastUtils.show("上传的文件格式不符合要求");
					} else {
						ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("提交失败");
				}
			} else if (msg.what == 3) {
				ToastUtils.show("提交失败");
			}
		}
	};

	/**
	 * Result code 5 from any child closes this screen. Each picker branch stores the path and
	 * shows the part after the last "/": "/sdcard/a/b.mp4" shows "b.mp4". Documents set limit_type
	 * 0 and videos 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 5) {
			finish();
		}
		if (requestCode == 10000 && resultCode == 4) {
			filepath = data.getStringExtra("filepath");
			upload.setText(filepath.substring(filepath.lastIndexOf("/") + 1,
					filepath.length()));
			limit_type = 0;
		}
		// The recorder result is accepted whenever data is present, whatever its result code.
		if (requestCode == 7 && data != null) {
			filepath = data.getStringExtra("filepath");
			upload.setText(filepath.substring(filepath.lastIndexOf("/") + 1,
					filepath.length()));
			limit_type = 1;
		}
		if (requestCode == 4 && resultCode == 4) {
			filepath = data.getStringExtra("filepath");
			upload.setText(filepath.substring(filepath.lastIndexOf("/") + 1,
					filepath.length()));

			limit_type = 1;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Disconnects any open upload socket when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (client != null) {
			client.disconnect();
		}
		super.onDestroy();
	}
}
