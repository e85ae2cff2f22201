/*
 * Edits an existing evaluation activity that the caller passes as the serializable extra "info".
 * getLayoutId reads that activity and the logged-in user. initBarTint then wires the form, the
 * rich-text editor and its toolbar popups, starts loading the user's organizations into the
 * spinner and fills the form through setInfo. Photos and videos that are captured or picked come
 * back through onActivityResult and are uploaded. The returned URL is inserted into the editor
 * HTML. On commit, updateAct validates the form and posts it on a worker thread through
 * SocketHttpRequester. The reply arrives in update_handler, which closes the screen with result
 * code 5 when the server's state is "1".
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.UserInfo.BasicUserTo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.view.ObservableScrollView;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the title bar button, both formatting toolbars, the two time
 * fields and the commit button all route through the single onClick switch.
 */
public class UpdateActivityUI extends BaseActivity implements OnClickListener {
	private TextView commit, end_time,act_end_time, tv1, tv2, cancel,set_act_end_time;
	private RelativeLayout title_bar, choice;
	private PopupWindow set_text_color, set_text_size, choice_pop,
			mul_select_pop;
	private LinearLayout editor_control, editor_control1, local_range, org_range;
	private RichEditor act_discription;

	private GridView selects;
	private TextView sub_select, grade_select, file_limit, selects_tv, act_range;
	private EditText limit_nums, name, remuneration;

	private CheckBox show_evaer, show_player;

	/**
	 * The activity being edited, read from the "info" extra in getLayoutId. setInfo, getMyOrgList
	 * and updateAct all read it, and updateAct resends several of its values unchanged.
	 */
	private EvaActivityListInfo.Activities act_info;

	/**
	 * The logged-in user. getMyOrgList uses it only to decide which organizations to offer.
	 */
	private BasicUserTo basicUserTo;

	private Spinner org, type;
	private TextView set_end_time;
	/**
	 * Each formatting control has a twin whose name ends in 1, placed in the pinned toolbar
	 * editor_control1. Every pair shares one case in onClick, so both copies act the same.
	 */
	private View bold, underline, text_color, text_size, photo, video, bold1,
			underline1, text_color1, text_size1, photo1, video1;
	private ProgressDialog dialog;
	private ObservableScrollView sv;

	/**
	 * The ten swatch colors. Index i paints the view colorN with N = i + 1 and is applied by
	 * color_picker, so this order must match both the ten swatch views and the switch in
	 * color_picker.
	 */
	private String[] colors = { "#C10000", "#FF4C40", "#920783", "#FF9C00",
			"#407600", "#408080", "#0070C1", "#004080", "#808080", "#000000" };

	/**
	 * Organizations in the same order as the spinner entries. updateAct takes the id at the
	 * spinner's selected position, so this list and the adapter must always be rebuilt together.
	 * It stays empty until getMyOrgList succeeds, and updateAct refuses to submit while it is
	 * empty.
	 */
	private List<OrgListInfo.OrgInfoList> orgList = new ArrayList<OrgListInfo.OrgInfoList>();

	/**
	 * Target file for the camera (request 3). A gallery pick (request 2) overwrites it in
	 * onActivityResult, which is why pic_picker resets it before every capture.
	 */
	private String path = DownloadUtils.DOWNLOAD_ROOTPATH
			+ "/cache/public_act_edit_cach.png";
	/**
	 * Runs on the main thread with the submit result posted from the worker thread. A what of 2
	 * carries the server JSON in obj. Any other what, including the 1 sent from the catch in
	 * updateAct, counts as failure. The progress dialog is dismissed first on every path.
	 */
	Handler update_handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			if (msg.what == 2) {
				String json = (String) msg.obj;
				TLog.log("json=" + json);
				try {
					JSONObject j = new JSONObject(json);
					// getString throws when "state" is absent. That case and unparsable JSON both
					// fall into the catch and show the same failure toast as a state other than
					// "1".
					String state = j.getString("state");
					if ("1".equals(state)) {
						// Result code 5 tells the calling screen that the update succeeded before
						// this screen closes.
						setResult(5);
						finish();
					} else {
						ToastUtils.show("提交失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("提交失败");
				}
			} else {
				ToastUtils.show("提交失败");
			}
		}
	};

	@Override
	public int getLayoutId() {
		// Both fields are read before the form is built. The caller must put the activity under
		// "info", because setInfo and updateAct dereference act_info without a null check.
		basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		act_info = (EvaActivityListInfo.Activities) getIntent()
				.getSerializableExtra("info");
		return R.layout.update_eva_activity_ui;
	}

	@Override
	@SuppressLint("NewApi")
	protected void initBarTint() {
		super.initBarTint();
		// One dialog is shared by the submit and both uploads. It is not cancelable, so it stays
		// up until the handler or an upload's onFinish dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在提交...");
		dialog.setCancelable(false);

		/* 标题栏 */
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("修改活动");
		// The title bar's third child is made visible and sent to onClick. There, only the id back
		// finishes the screen.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		commit = (TextView) findViewById(R.id.commit);
		name = (EditText) findViewById(R.id.name);
		show_evaer = (CheckBox) findViewById(R.id.show_evaer);
		show_player = (CheckBox) findViewById(R.id.show_player);
		remuneration = (EditText) findViewById(R.id.remuneration);
		// INVISIBLE hides the remuneration row but keeps its space in the layout. updateAct still
		// sends whatever text the field holds as activity.cost.
		View v = (View) remuneration.getParent();
		v.setVisibility(View.INVISIBLE);
		limit_nums = (EditText) findViewById(R.id.limit_nums);
		grade_select = (TextView) findViewById(R.id.grade_select);
		sub_select = (TextView) findViewById(R.id.sub_select);
		set_end_time = (TextView) findViewById(R.id.set_end_time);
		end_time = (TextView) findViewById(R.id.end_time);
		file_limit = (TextView) findViewById(R.id.file_limit);
		act_range = (TextView) findViewById(R.id.act_range);
		act_end_time = (TextView) findViewById(R.id.act_end_time);
		set_act_end_time = (TextView) findViewById(R.id.set_act_end_time);
		org = (Spinner) findViewById(R.id.org);
		// Both title labels get their second and third characters made transparent by setMidText.
		setMidText((TextView) findViewById(R.id.sub_title));
		setMidText((TextView) findViewById(R.id.grade_title));
		local_range = (LinearLayout) findViewById(R.id.local_range);
		org_range = (LinearLayout) findViewById(R.id.org_range);
		sv = (ObservableScrollView) findViewById(R.id.sv);

		editor_control = (LinearLayout) findViewById(R.id.editor_control);
		editor_control1 = (LinearLayout) findViewById(R.id.editor_control1);
		// editor_control1 is a pinned copy of the formatting toolbar. It is shown once the scroll
		// passes editor_control's top and hidden again when scrolling back up to it. floatingHidden is
		// true while the copy is hidden.
		sv.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			private int position;
			private boolean floatingHidden = true;

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				// position is read lazily on scroll events while it is still 0, because a view's
				// getTop is 0 until layout has run.
				if (floatingHidden) {
					if (position == 0) {
						position = editor_control.getTop();
						TLog.log("getTop=" + position);
					}
					// When the pinned copy appears, its bold and underline boxes are set from the
					// main toolbar so the two look alike. No state is copied back when the pinned
					// copy hides.
					if (y >= position) {
						floatingHidden = false;
						editor_control1.setVisibility(View.VISIBLE);
						((CheckBox) bold1).setChecked(((CheckBox) bold)
								.isChecked());
						((CheckBox) underline1)
								.setChecked(((CheckBox) underline)
										.isChecked());
					}
				}

				if (!floatingHidden) {
					// Example: with position 400, scrolling to y = 420 shows the copy, and
					// scrolling back to y = 400 or less hides it again.
					if (y <= position) {
						floatingHidden = true;
						editor_control1.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
		bold = findViewById(R.id.bold);
		underline = findViewById(R.id.underline);
		text_color = findViewById(R.id.text_color);
		text_size = findViewById(R.id.text_size);
		photo = findViewById(R.id.photo);
		video = findViewById(R.id.video);

		bold1 = findViewById(R.id.bold1);
		underline1 = findViewById(R.id.underline1);
		text_color1 = findViewById(R.id.text_color1);
		text_size1 = findViewById(R.id.text_size1);
		photo1 = findViewById(R.id.photo1);
		video1 = findViewById(R.id.video1);

		act_discription = (RichEditor) findViewById(R.id.act_discription);
		WebSettings settings = act_discription.getSettings();
		// Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Size 3 is the value that size_picker calls normal, so the editor starts at the normal
		// size.
		act_discription.setFontSize(3);
		act_discription.setEditorHeight(100);
		// The editor width is set to the full screen width in pixels, taken from the default
		// display.
		act_discription.setEditorWidth(getWindowManager().getDefaultDisplay()
				.getWidth());
		act_discription.setPadding(16, 16, 16, 48);
		act_discription.setPlaceholder("活动详细描述");

		underline.setOnClickListener(this);
		bold.setOnClickListener(this);
		text_color.setOnClickListener(this);
		text_size.setOnClickListener(this);
		photo.setOnClickListener(this);
		video.setOnClickListener(this);

		underline1.setOnClickListener(this);
		bold1.setOnClickListener(this);
		text_color1.setOnClickListener(this);
		text_size1.setOnClickListener(this);
		photo1.setOnClickListener(this);
		video1.setOnClickListener(this);
		set_end_time.setOnClickListener(this);
		set_act_end_time.setOnClickListener(this);
		commit.setOnClickListener(this);

		// The color popup is inflated once here and reused for every click on either text_color
		// button.
		LinearLayout text_color_chioces = (LinearLayout) View.inflate(this,
				R.layout.public_activity_editor_text_color, null);
		View color1 = text_color_chioces.findViewById(R.id.color1);
		View color2 = text_color_chioces.findViewById(R.id.color2);
		View color3 = text_color_chioces.findViewById(R.id.color3);
		View color4 = text_color_chioces.findViewById(R.id.color4);
		View color5 = text_color_chioces.findViewById(R.id.color5);
		View color6 = text_color_chioces.findViewById(R.id.color6);
		View color7 = text_color_chioces.findViewById(R.id.color7);
		View color8 = text_color_chioces.findViewById(R.id.color8);
		View color9 = text_color_chioces.findViewById(R.id.color9);
		View color10 = text_color_chioces.findViewById(R.id.color10);

		color1.setBackgroundColor(Color.parseColor(colors[0]));
		color2.setBackgroundColor(Color.parseColor(colors[1]));
		color3.setBackgroundColor(Color.parseColor(colors[2]));
		color4.setBackgroundColor(Color.parseColor(colors[3]));
		color5.setBackgroundColor(Color.parseColor(colors[4]));
		color6.setBackgroundColor(Color.parseColor(colors[5]));
		color7.setBackgroundColor(Color.parseColor(colors[6]));
		color8.setBackgroundColor(Color.parseColor(colors[7]));
		color9.setBackgroundColor(Color.parseColor(colors[8]));
		color10.setBackgroundColor(Color.parseColor(colors[9]));

		color1.setOnClickListener(color_picker);
		color2.setOnClickListener(color_picker);
		color3.setOnClickListener(color_picker);
		color4.setOnClickListener(color_picker);
		color5.setOnClickListener(color_picker);
		color6.setOnClickListener(color_picker);
		color7.setOnClickListener(color_picker);
		color8.setOnClickListener(color_picker);
		color9.setOnClickListener(color_picker);
		color10.setOnClickListener(color_picker);

		// Focusable plus outside-touchable with a background drawable lets a touch outside the
		// popup, or the back key, dismiss it. PopupWindow needs a non-null background for outside
		// touches to dismiss it on older platform versions.
		set_text_color = new PopupWindow(text_color_chioces,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		set_text_color.setFocusable(true);
		set_text_color.setOutsideTouchable(true);
		set_text_color.setBackgroundDrawable(new BitmapDrawable());

		LinearLayout text_size_chioces = (LinearLayout) View.inflate(this,
				R.layout.public_activity_editor_text_size, null);
		TextView big = (TextView) text_size_chioces.findViewById(R.id.big);
		TextView normal = (TextView) text_size_chioces
				.findViewById(R.id.normal);
		TextView small = (TextView) text_size_chioces.findViewById(R.id.small);
		big.setOnClickListener(size_picker);
		normal.setOnClickListener(size_picker);
		small.setOnClickListener(size_picker);

		set_text_size = new PopupWindow(text_size_chioces,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		set_text_size.setFocusable(true);
		set_text_size.setOutsideTouchable(true);
		set_text_size.setBackgroundDrawable(new BitmapDrawable());

		// A single full-screen chooser is shared by photo and video. showChoice relabels its two
		// entries and swaps in the matching listener before each show.
		choice = (RelativeLayout) View.inflate(this,
				R.layout.public_activity_editor_pic, null);
		tv1 = (TextView) choice.findViewById(R.id.from_photo);
		tv2 = (TextView) choice.findViewById(R.id.from_sd);
		cancel = (TextView) choice.findViewById(R.id.cancel);

		choice_pop = new PopupWindow(choice, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		choice_pop.setFocusable(true);
		choice_pop.setOutsideTouchable(true);
		choice_pop.setBackgroundDrawable(new BitmapDrawable());

		// getMyOrgList is asynchronous, so the spinner and orgList are filled later. setInfo fills
		// every other field right away.
		getMyOrgList();

		setInfo();
	}

	private void setInfo() {

		if (act_info.desc != null) {
			// The description counts as empty when, after stripping <p> and </p>, it is "" or the
			// text "null". For example, "<p></p>" shows the placeholder instead of loading HTML.
			String content=act_info.desc.replace("<p>", "").replace("</p>", "");
			if(content.equals("")||content.equals("null")){
				act_discription.setPlaceholder("无活动简介");
			}else{
				act_discription.setHtml(act_info.desc);
			}
		} else {
			act_discription.setPlaceholder("无活动简介");
		}
		name.setText(act_info.title);
		// A null or NOTLIMIT type shows as unrestricted, DOC shows as document, and any other
		// value shows as video.
		if (act_info.evaluateType == null
				|| "NOTLIMIT".equals(act_info.evaluateType)) {
			file_limit.setText("不限");
		} else if ("DOC".equals(act_info.evaluateType)) {
			file_limit.setText("文档");
		} else {
			file_limit.setText("视频");
		}
		// AREA joins province, city and town with null parts left out. ORG joins the organization
		// names. Any other limit type leaves the field empty.
		if ("NOTLIMIT".equals(act_info.limitType)) {
			act_range.setText("不限");
		} else if ("AREA".equals(act_info.limitType)) {
			act_range.setText((act_info.locationProvince == null ? ""
					: act_info.locationProvince)
					+ (act_info.locationCity == null ? ""
							: act_info.locationCity)
					+ (act_info.locationTown == null ? ""
							: act_info.locationTown));
		} else if ("ORG".equals(act_info.limitType)) {
			if (act_info.limitObjStrings == null) {
				act_range.setText("");
			} else {
				StringBuffer sb = new StringBuffer();
				// Items are joined with "、" and no trailing separator. For example, ["A","B","C"]
				// becomes "A、B、C".
				for (int i = 0; i < act_info.limitObjStrings.size(); i++) {
					if (i < act_info.limitObjStrings.size() - 1) {
						sb.append(act_info.limitObjStrings.get(i) + "、");
					} else {
						sb.append(act_info.limitObjStrings.get(i));
					}
				}
				act_range.setText(sb.toString());
			}

		} else {
			act_range.setText("");
		}
		StringBuffer grade_string = new StringBuffer();
		int i = 0;
		// grades and subjects must not be null. An empty list leaves the label empty.
		for (i = 0; i < act_info.grades.size(); i++) {
			if (i == act_info.grades.size() - 1) {
				grade_string.append(act_info.grades.get(i));
			} else {
				grade_string.append(act_info.grades.get(i));
				grade_string.append("、");
			}
		}
		StringBuffer subject_string = new StringBuffer();
		for (i = 0; i < act_info.subjects.size(); i++) {
			if (i == act_info.subjects.size() - 1) {
				subject_string.append(act_info.subjects.get(i));
			} else {
				subject_string.append(act_info.subjects.get(i));
				subject_string.append("、");
			}
		}
		grade_select.setText(grade_string.toString());
		sub_select.setText(subject_string.toString());
		// A limit of 0 is shown as an empty field. updateAct then sends the field's text as is,
		// which may be "".
		limit_nums.setText(act_info.signLimitNum == 0 ? ""
				: act_info.signLimitNum + "");
		// These preformatted times are later compared by StringUtils.calDateDifferent and sent
		// with their space changed to "T", so both steps must accept this format.
		end_time.setText(act_info.signEndTimeFormat);
		act_end_time.setText(act_info.evaluateEndTimeFormat);
		show_evaer.setChecked(act_info.makePublicJudges);
		show_player.setChecked(act_info.makePublicContestant);

	}

	/**
	 * Hides the characters at index 1 and 2 by painting them transparent, so the label keeps its
	 * width. The text must have at least three characters, because setSpan rejects an end beyond
	 * the text length.
	 */
	private void setMidText(TextView tv) {
		String text = tv.getText().toString();
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		style.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 1, 3,
				SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
	}

	private void getMyOrgList() {
		// A page size of 999 fetches the user's organizations in one request, with no paging.
		RequestParams params = new RequestParams("page.perPageCount", 999);
		SokeApi.loadData("getMyJoinOrgInfoWithPowerList", params,
				new AsyncHttpResponseHandler() {
					private List<OrgListInfo.OrgInfoList> temp = new ArrayList<OrgListInfo.OrgInfoList>();

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								OrgListInfo orgListInfo = GsonUtils.fromJson(
										arg2, OrgListInfo.class);
								// orgList is cleared before it is refilled. temp belongs to this
								// handler instance and is filled once per response.
								orgList.clear();
								temp.addAll(orgListInfo.orgInfoToList);
								int defaut = 0;
								// A user with org_states 1 whose states is none of "b", "a" or "f"
								// is offered only organizations with state 2. Every other user is
								// offered all of them.
								if (basicUserTo.org_states == 1
										&& !"b".equals(basicUserTo.states)
										&& !"a".equals(basicUserTo.states)
										&& !"f".equals(basicUserTo.states)) {
									for (int i = 0; i < temp.size(); i++) {
										if (temp.get(i).state == 2) {
											orgList.add(temp.get(i));
										}
									}
								} else {
									orgList.addAll(temp);
								}

								String[] org_names = new String[orgList.size()];
								// defaut becomes the index whose id equals act_info.orgId. If none
								// matches, the first entry stays selected.
								for (int i = 0; i < orgList.size(); i++) {
									org_names[i] = orgList.get(i).org_name;
									if (act_info != null
											&& act_info.orgId == orgList.get(i).id)
										defaut = i;
								}
								// The adapter is built from org_names in the same order as
								// orgList, which updateAct relies on when it indexes by selected
								// position.
								org.setAdapter(new ArrayAdapter(
										UpdateActivityUI.this,
										R.layout.textview_normal, org_names));
								org.setSelection(defaut);

							} else {
								ToastUtils.show("获取机构列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取机构列表失败");

						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	private OnClickListener color_picker = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Defaults to the last color if the clicked id matches no case.
			int color_position = 9;
			switch (arg0.getId()) {
			case R.id.color1:
				color_position = 0;
				break;
			case R.id.color2:
				color_position = 1;
				break;
			case R.id.color3:
				color_position = 2;
				break;
			case R.id.color4:
				color_position = 3;
				break;
			case R.id.color5:
				color_position = 4;
				break;
			case R.id.color6:
				color_position = 5;
				break;
			case R.id.color7:
				color_position = 6;
				break;
			case R.id.color8:
				color_position = 7;
				break;
			case R.id.color9:
				color_position = 8;
				break;
			case R.id.color10:
				color_position = 9;
				break;
			}
			set_text_color.dismiss();
			// The chosen color goes to the editor's current selection or the text typed next. The
			// popup is closed first.
			act_discription.setTextColor(Color.parseColor(colors[color_position]));
		}
	};

	/**
	 * from_photo starts the camera with request 3, writing to path. from_sd opens an image picker
	 * with request 2. The cancel entry has no case and only dismisses the chooser.
	 */
	private OnClickListener pic_picker = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.from_photo:
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				UpdateActivityUI.this.path = DownloadUtils.DOWNLOAD_ROOTPATH
						+ "/cache/public_act_edit_cach.png";
				// The old capture is deleted so that onActivityResult's exists check for request 3
				// passes only when the camera actually wrote a new file.
				File imagefile = new File(UpdateActivityUI.this.path);
				if (imagefile.exists()) {
					imagefile.delete();
				}
				i.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(UpdateActivityUI.this.path)));
				startActivityForResult(i, 3);
				break;
			case R.id.from_sd:
				Intent getImageByalbum = new Intent(Intent.ACTION_GET_CONTENT);
				getImageByalbum.addCategory(Intent.CATEGORY_OPENABLE);
				getImageByalbum.setType("image/*");
				// Both branches start the same intent with request 2.
				if (Build.VERSION.SDK_INT >= 19) {
					startActivityForResult(getImageByalbum, 2);
				} else {
					startActivityForResult(getImageByalbum, 2);
				}
				break;

			}
			choice_pop.dismiss();
		}
	};
	private OnClickListener size_picker = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// big maps to 4, normal to 3 and small to 2. An unmatched id falls back to 3.
			int size = 3;
			switch (arg0.getId()) {
			case R.id.big:
				size = 4;
				break;
			case R.id.normal:
				size = 3;
				break;
			case R.id.small:
				size = 2;
				break;
			}
			act_discription.setFontSize(size);
			set_text_size.dismiss();
		}
	};

	@SuppressLint("SimpleDateFormat")
	private void setTime(final TextView textView) {
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, date);
		dateTimePicKDialog.dateTimePicKDialog(textView);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			updateAct();
			break;
		case R.id.set_end_time:
			setTime(end_time);
			break;
		case R.id.set_act_end_time:
			setTime(act_end_time);
			break;
		case R.id.bold:
		case R.id.bold1:
			setBold(v);
			break;
		case R.id.underline:
		case R.id.underline1:
			underLined(v);
			break;
		case R.id.text_color:
		case R.id.text_color1:
			// The popup drops down under the tapped button, shifted 48 dp to the left.
			set_text_color.showAsDropDown(v, -Utils.dip2px(this, 48), 0);
			break;
		case R.id.text_size:
		case R.id.text_size1:
			set_text_size.showAsDropDown(v, -Utils.dip2px(this, 48), 0);
			break;
		case R.id.photo:
		case R.id.photo1:
			// The shared chooser is relabeled for photos, and its clicks go to pic_picker.
			showChoice("拍照", "从手机相册选择", pic_picker);
			break;
		case R.id.video:
		case R.id.video1:
			showChoice("录制", "从手机选择", video_picker);
			break;
		case R.id.back:
			this.finish();
			break;

		}
	}

	/**
	 * The checks run in order, and only the first failure's toast is shown. An empty name, an
	 * empty orgList or a missing time stops the submit before any date comparison.
	 */
	private void updateAct() {
		if (TextUtils.isEmpty(name.getText())) {
			ToastUtils.show("请填写活动主题");
		} else if (orgList.size() == 0) {
			ToastUtils.show("您没有任何可发起活动的机构");
		} else if (TextUtils.isEmpty(end_time.getText())) {
			ToastUtils.show("请设置投稿截止时间");
		} else if (TextUtils.isEmpty(act_end_time.getText())) {
			ToastUtils.show("请设置评课截止时间");
		} else {

			String currentTime = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + currentTime);

			// Only the evaluation end is compared with the current time. A negative difference
			// from now to act_end_time is rejected.
			if (StringUtils.calDateDifferent(currentTime,
					act_end_time.getText().toString()) < 0) {
				ToastUtils.show("需选择当前时间之后的时间");
			} else if (StringUtils.calDateDifferent(end_time.getText()
					.toString(), act_end_time.getText().toString()) < 0) {
				ToastUtils.show("评课截止时间不可在报名截止时间之前");
			} else {

			Map<String, String> params = new HashMap<String, String>();
			params.put("activity.title", name.getText().toString().trim());
			params.put("activity.id", act_info.id + "");
			String desc;
			if (act_discription.getHtml() == null) {
				desc = "";
			} else {
				desc = act_discription.getHtml();
			}
			TLog.log("desc=" + desc);
			params.put("activity.desc", desc);
			// The time text has the form yyyy-MM-dd HH:mm:ss, and its single space becomes "T" to
			// give yyyy-MM-ddTHH:mm:ss for the server.
			params.put("activity.signEndTime", end_time.getText().toString()
					.replace(" ", "T"));

			params.put("activity.evaluateEndTime", act_end_time.getText()
					.toString().replace(" ", "T"));

			// Evaluation type, location and limit type are resent from act_info unchanged, because
			// this form does not let the user edit them.
			String file_type = act_info.evaluateType == null ? ""
					: act_info.evaluateType;
			params.put("activity.evaluateType", file_type);
			params.put("activity.signLimitNum", limit_nums.getText().toString());
			params.put("activity.cost", remuneration.getText().toString());
			params.put("activity.makePublicJudges", show_evaer.isChecked() ? "1"
					: "0");
			params.put("activity.makePublicContestant",
					show_player.isChecked() ? "1" : "0");
			String province = act_info.locationProvince;
			String city = act_info.locationCity;
			String town = act_info.locationTown;
			// A null location part is sent as the literal "不限" rather than as an empty value.
			params.put("activity.locationProvince",
					province == null ? "不限" : province);
			params.put("activity.locationCity", city == null ? "不限" : city);
			params.put("activity.locationTown", town == null ? "不限" : town);
			// The spinner position indexes orgList. This works only while orgList and the adapter
			// keep the same order.
			params.put("activity.orgId", orgList.get(org.getSelectedItemPosition()).id
					+ "");
			// Multi-valued fields travel as "value=key" strings, because the HashMap can hold only
			// one value per key. For example, subjects [a, b] become "a=activity.subjects" and
			// "b=activity.subjects".
			List<String> other_infos = new ArrayList<String>();
			if ("ORG".equals(act_info.limitType)) {
				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < act_info.limitObjs.size(); i++) {
					other_infos.add(act_info.limitObjs.get(i)
							+ "=activity.limitObjs");
				}
			}
			int i = 0;
			for (i = 0; i < act_info.subjects.size(); i++) {
				other_infos.add(act_info.subjects.get(i)
						+ "=activity.subjects");
			}
			for (i = 0; i < act_info.grades.size(); i++) {
				other_infos.add(act_info.grades.get(i) + "=activity.grades");
			}
			params.put("activity.limitType", act_info.limitType);

			// The dialog is shown before the worker starts. update_handler dismisses it on every
			// outcome.
			dialog.show();
			ThreadUtils.runInThread(new Runnable() {

				@Override
				public void run() {
					try {
						List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
						// One empty FormFile array is passed, so the request carries form fields
						// only and no files.
						formFiles.add(new FormFile[] {});
						SocketHttpRequester
								.post(ApiHttpClient
										.getAbsoluteApiUrl("activity/evaluate/update"),
										params, formFiles, update_handler,
										other_infos);
					} catch (Exception e) {
						e.printStackTrace();
						// An exception thrown before a reply is handed over sends what = 1. The
						// handler treats that as failure and still dismisses the dialog.
						update_handler.sendEmptyMessage(1);
					}

				}
			});
			}
		}
	}

	/**
	 * Reuses the one chooser popup. The cancel entry also gets clickListener, whose switch has no
	 * case for it, so it only dismisses. A tap on the dimmed backdrop dismisses the popup too.
	 */
	private void showChoice(String item1, String item2,
			OnClickListener clickListener) {
		tv1.setText(item1);
		tv2.setText(item2);

		tv1.setOnClickListener(clickListener);
		tv2.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		choice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				choice_pop.dismiss();
			}
		});
		choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
	}

	/**
	 * A click on the CheckBox has already flipped its state. Without editor focus, the tapped
	 * underline box is toggled back, nothing is applied and a hint is shown.
	 */
	private void underLined(View box) {
		View v = main.findFocus();
		if (v != null && v.getId() == R.id.act_discription) {
			act_discription.setUnderline();
		} else {
			((CheckBox) box).toggle();
			ToastUtils.show("请先点击编辑处");
		}
	}

	/**
	 * Works like underLined but applies bold. Without editor focus, the tapped box is toggled back
	 * and a hint is shown.
	 */
	private void setBold(View box) {
		View v = main.findFocus();
		if (v != null && v.getId() == R.id.act_discription) {
			act_discription.setBold();
		} else {
			((CheckBox) box).toggle();
			ToastUtils.show("请先点击编辑处");
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) {
		// Request codes: 2 is a gallery image, 3 is a camera photo, 4 is a video picked by
		// FolderActivity and 7 is a recording from VedioRecorderUI. The result code is not
		// checked, so a cancelled pick is filtered out only by a null data or a missing file.
		if (arg0 == 2 && data != null) {
			Uri originalUri = data.getData();
			// On API 19 and later, the content Uri is resolved through PictureHelper.getPath.
			// Older versions query the media DATA column, and a null cursor aborts.
			if (Build.VERSION.SDK_INT >= 19) {
				path = PictureHelper.getPath(this, originalUri);
			} else {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(originalUri, proj, null, null,
						null);
				if (cursor == null) {
					return;
				}
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
			File file = new File(path);
			TLog.log("path=" + path);
			TLog.log("file.exists()=" + file.exists());

			addImgInfo(file);
		}
		// The camera returns no data because it wrote to path, so the result is detected by that
		// file existing.
		if (arg0 == 3) {
			File file = new File(path);
			TLog.log("path=" + path);
			TLog.log("file.exists()=" + file.exists());
			if (file.exists()) {
				addImgInfo(file);
			}
		}
		if ((arg0 == 4 || arg0 == 7) && data != null) {
			// Both video screens return the file location under the "filepath" extra.
			String file_path = data.getStringExtra("filepath");
			File file = new File(file_path);
			TLog.log("path=" + file_path);
			TLog.log("file.exists()=" + file.exists());
			if (file.exists()) {
				addVedioInfo(file);
			}
		}
		super.onActivityResult(arg0, arg1, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the rich editor holds focus, touches that reach the activity are forwarded to it.
		if (main.findFocus() != null
				&& main.findFocus().getId() == R.id.act_discription) {
			return act_discription.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Posts the file as "upfile" to the image upload action. A JSON reply with state "SUCCESS"
	 * supplies a url, which is inserted as an image into the editor. Any other reply, a parse
	 * error or a network failure shows the upload-failed toast.
	 */
	private void addImgInfo(File file) {
		if (file.exists()) {
			RequestParams params = new RequestParams();
			try {
				params.put("upfile", file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			dialog.show();
			SokeApi.loadData("bde/jsp/controller.jsp?action=uploadimage",
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onFinish() {
							// onFinish runs after success and failure alike, so the dialog opened
							// above always closes.
							dialog.dismiss();
							super.onFinish();
						}

						public void onSuccess(int i, Header[] headers, byte[] bs) {
							try {
								JSONObject jsonObject = new JSONObject(
										new String(bs));
								String state = jsonObject.getString("state");
								if ("SUCCESS".equals(state)) {
									String url = jsonObject
											.getString("url");
									act_discription
											.insertImage(url, "image");
								} else {
									ToastUtils.show("上传文件失败");
								}
							} catch (Exception e) {
								ToastUtils.show("上传文件失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtils.show("上传文件失败");
						}
					});
		}
	}

	/**
	 * Mirrors addImgInfo but uses the video upload action and inserts the returned url as a video.
	 */
	private void addVedioInfo(File file) {
		if (file.exists()) {
			RequestParams params = new RequestParams();
			try {
				params.put("upfile", file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			dialog.show();
			SokeApi.loadData("bde/jsp/controller.jsp?action=uploadvideo",
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onFinish() {
							dialog.dismiss();
							super.onFinish();
						}

						public void onSuccess(int i, Header[] headers, byte[] bs) {
							try {
								JSONObject jsonObject = new JSONObject(
										new String(bs));
								String state = jsonObject.getString("state");
								if ("SUCCESS".equals(state)) {
									String url = jsonObject.getString("url");
									act_discription.insertVideo(url);
								} else {
									ToastUtils.show("上传文件失败");
								}
							} catch (Exception e) {
								ToastUtils.show("上传文件失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtils.show("上传文件失败");
						}
					});

		}
	}

	/**
	 * from_photo opens VedioRecorderUI for MP4 recording with request 7. from_sd opens
	 * FolderActivity restricted to videos with request 4. Both results are handled in
	 * onActivityResult.
	 */
	private OnClickListener video_picker = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.from_photo:
				Intent intent1 = new Intent(UpdateActivityUI.this,
						VedioRecorderUI.class);
				intent1.putExtra("format", "MP4");
				UpdateActivityUI.this.startActivityForResult(intent1, 7);
				break;
			case R.id.from_sd:
				Intent i = new Intent(UpdateActivityUI.this, FolderActivity.class);
				i.putExtra("only_vedio", true);
				UpdateActivityUI.this.startActivityForResult(i, 4);
				break;
			}
			choice_pop.dismiss();
		}
	};
}
