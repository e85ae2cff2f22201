/*
 * A screen for creating a public activity, or editing one when an OpenActivities arrives as the
 * "info" extra. It collects a title, organizer, type, cover image, times, location, sign-up
 * settings and a rich-text description. Picked or captured images and videos are uploaded at once,
 * and the server URLs they return are inserted into the RichEditor. Numbered
 * startActivityForResult codes route each picker, crop, settings or location result back through
 * onActivityResult. On publish the form is checked in order and flattened into "openActivity.*"
 * parameters, which a worker thread posts to the launch or update endpoint; the reply comes back
 * through handler.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.OrgListInfo.OrgInfoList;
import com.belrador.shiyouhui.bean.PublicActInfoList.OpenActivities;
import com.belrador.shiyouhui.bean.PublicActivityTypes;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.view.ObservableScrollView;
import com.belrador.shiyouhui.ui.view.ObservableScrollView.ScrollViewListener;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 发起公开活动<br>
 * 此功能支持公开活动编辑
 */
public class CreatePublicActivityUI extends BaseActivity implements OnClickListener {

	/**
	 * Besides the layout id, this stores the logged-in user's basic record and the optional "info"
	 * extra. A non-null info puts initBarTint, getTypes and getMyOrgList into edit mode.
	 */
	@Override
	public int getLayoutId() {
		basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		info = (OpenActivities) getIntent().getSerializableExtra("info");
		return R.layout.create_public_activity;
	}

	private EditText title;
	private Spinner act_org;
	private Spinner type;
	private TextView act_start_time;
	private TextView act_end_time;
	private TextView join_start_time;
	private TextView join_end_time;
	private TextView act_location;
	private TextView price;
	private TextView set;
	private TextView read;
	private CheckBox agree;
	private RichEditor act_discription;
	private LinearLayout title_item;
	private LinearLayout act_start_time_item;
	private LinearLayout act_end_time_item;
	private LinearLayout join_start_time_item;
	private LinearLayout join_end_time_item;
	private LinearLayout act_location_item;
	private LinearLayout act_type;
	private LinearLayout act_price;
	private LinearLayout act_set;
	private RelativeLayout title_bar;
	private ImageView surface;

	/**
	 * Docked editor toolbar buttons. The views with the suffix 1 below are a floating copy, and
	 * onClick gives each pair the same action.
	 */
	private View add_surface;
	private View bold;
	private View underline;
	private View text_color;
	private View text_size;
	private View photo;
	private View video;

	/**
	 * sv scrolls the form. editor_control is the docked toolbar, whose top decides when the
	 * floating editor_control1 appears.
	 */
	private ObservableScrollView sv;
	private LinearLayout editor_control;
	private LinearLayout editor_control1;
	private View bold1;
	private View underline1;
	private View text_color1;
	private View text_size1;
	private View photo1;
	private View video1;

	/**
	 * Binds every view, builds the three popups and the progress dialog, and fills the form from
	 * info in edit mode. It then starts the organization and type requests, whose callbacks fill
	 * the two spinners.
	 */
	@Override
	@SuppressLint("CutPasteId")
	protected void initBarTint() {
		// The dialog cannot be cancelled, so it stays up until the upload handler's onFinish
		// dismisses it.
		dialog = new ProgressDialog(CreatePublicActivityUI.this);
		dialog.setMessage("正在上传文件...");
		dialog.setCancelable(false);
		// Title bar children are addressed by index. Child 0 is the title text, child 1 the
		// right-hand publish button, and child 2 is shown and routed to onClick too.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发起活动");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("发布");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		surface = (ImageView) findViewById(R.id.surface);
		add_surface = findViewById(R.id.add_surface);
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

		agree = (CheckBox) findViewById(R.id.agree);
		title = (EditText) findViewById(R.id.title);
		act_discription = (RichEditor) findViewById(R.id.act_discription);
		act_discription.setEditorFontSize(14);
		act_discription.setEditorHeight(200);
		act_discription.setPadding(16, 16, 16, 16);
		act_discription.setPlaceholder("活动详细描述");
		act_org = (Spinner) findViewById(R.id.act_org);
		act_start_time = (TextView) findViewById(R.id.act_start_time);
		act_end_time = (TextView) findViewById(R.id.act_end_time);
		join_start_time = (TextView) findViewById(R.id.join_start_time);
		// Sign-up start defaults to the current time, so it passes the submit check even if the
		// user never touches it.
		join_start_time.setText(StringUtils.getCurTimeStr());
		join_end_time = (TextView) findViewById(R.id.join_end_time);
		act_location = (TextView) findViewById(R.id.act_location);
		type = (Spinner) findViewById(R.id.type);
		price = (TextView) findViewById(R.id.price);
		// Shows "none" as the price.
		price.setText("无");
		set = (TextView) findViewById(R.id.set);
		price = (TextView) findViewById(R.id.price);
		read = (TextView) findViewById(R.id.read);

		title_item = (LinearLayout) findViewById(R.id.title_item);
		act_start_time_item = (LinearLayout) findViewById(R.id.act_start_time_item);
		act_end_time_item = (LinearLayout) findViewById(R.id.act_end_time_item);
		// 什么时候开始报名,什么时候结束报名
		join_start_time_item = (LinearLayout) findViewById(R.id.join_start_time_item);
		join_end_time_item = (LinearLayout) findViewById(R.id.join_end_time_item);
		act_location_item = (LinearLayout) findViewById(R.id.act_location_item);
		act_type = (LinearLayout) findViewById(R.id.act_type);
		act_set = (LinearLayout) findViewById(R.id.act_set);

		sv = (ObservableScrollView) findViewById(R.id.sv);
		editor_control = (LinearLayout) findViewById(R.id.editor_control);
		editor_control1 = (LinearLayout) findViewById(R.id.editor_control1);
		// Shows the floating toolbar once the scroll offset reaches the docked toolbar's top and
		// hides it again at or above that top. For example, with a cached top of 600, y = 620
		// shows it and y = 580 hides it. On showing, the bold and underline checked states are
		// copied across so both toolbars agree.
		sv.setScrollViewListener(new ScrollViewListener() {
			// position caches editor_control's top on the first scroll event, and zero stands for
			// "not measured yet". floatingHidden makes the floating copy, editor_control1,
			// change visibility only when the scroll crosses that top, not on every scroll event.
			private int position;
			private boolean floatingHidden = true;

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				if (floatingHidden) {
					if (position == 0) {
						position = editor_control.getTop();
						TLog.log("getTop=" + position);
					}
					if (y >= position) {
						editor_control1.setVisibility(View.VISIBLE);
						((CheckBox) bold1).setChecked(((CheckBox) bold).isChecked());
						((CheckBox) underline1).setChecked(((CheckBox) underline).isChecked());
						floatingHidden = false;
					}
				}
				if (!floatingHidden) {
					if (y <= position) {
						editor_control1.setVisibility(View.INVISIBLE);
						floatingHidden = true;
					}
				}
			}
		});

		add_surface.setOnClickListener(this);
		act_start_time_item.setOnClickListener(this);
		act_end_time_item.setOnClickListener(this);
		join_start_time_item.setOnClickListener(this);
		join_end_time_item.setOnClickListener(this);
		act_location_item.setOnClickListener(this);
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

		read.setOnClickListener(this);
		agree.setOnClickListener(this);
		act_set.setOnClickListener(this);

		// Builds the ten colour swatches. Swatch n gets colors[n-1] as its background, and all of
		// them share color_picker.
		LinearLayout text_color_chioces = (LinearLayout) View.inflate(this, R.layout.public_activity_editor_text_color, null);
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
		set_text_color = new PopupWindow(text_color_chioces, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		set_text_color.setFocusable(true);
		set_text_color.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches and the back key to dismiss
		// it on older platform versions. An empty BitmapDrawable meets that without drawing
		// anything.
		set_text_color.setBackgroundDrawable(new BitmapDrawable());

		LinearLayout text_size_chioces = (LinearLayout) View.inflate(this, R.layout.public_activity_editor_text_size, null);
		TextView big = (TextView) text_size_chioces.findViewById(R.id.big);
		TextView normal = (TextView) text_size_chioces.findViewById(R.id.normal);
		TextView small = (TextView) text_size_chioces.findViewById(R.id.small);
		big.setOnClickListener(size_picker);
		normal.setOnClickListener(size_picker);
		small.setOnClickListener(size_picker);

		set_text_size = new PopupWindow(text_size_chioces, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		set_text_size.setFocusable(true);
		set_text_size.setOutsideTouchable(true);
		set_text_size.setBackgroundDrawable(new BitmapDrawable());

		// One full-screen chooser popup is reused for photos, videos and the cover. showChoice
		// relabels its two items and swaps their click listener each time.
		choice = (RelativeLayout) View.inflate(this, R.layout.public_activity_editor_pic, null);
		tv1 = (TextView) choice.findViewById(R.id.from_photo);
		tv2 = (TextView) choice.findViewById(R.id.from_sd);
		cancel = (TextView) choice.findViewById(R.id.cancel);
		choice_pop = new PopupWindow(choice, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		choice_pop.setFocusable(true);
		choice_pop.setOutsideTouchable(true);
		choice_pop.setBackgroundDrawable(new BitmapDrawable());

		// Edit mode: retitles the bar and button as "modify" and copies the existing activity into
		// the form fields and the state used on submit.
		if (info != null) {
			((TextView) title_bar.getChildAt(0)).setText("修改活动");
			((TextView) title_bar.getChildAt(1)).setText("修改");
			// Server times use "T" between date and time, and the text views show a space instead.
			// Submit turns the space back into "T" only for the two sign-up times.
			act_start_time.setText(info.startTime.replace("T", " "));
			act_end_time.setText(info.endTime.replace("T", " "));
			join_start_time.setText(info.signStartTimeFormat.replace("T", " "));
			join_end_time.setText(info.signEndTimeFormat.replace("T", " "));
			act_location.setText(info.address);
			// Keeping the existing cover URL means a type selection will not replace the cover
			// preview, and submit sends this URL.
			surface_url = info.picAddress;
			title.setText(info.activityTitle);
			set.setText("已设置");
			content = info.activityRecommend;
			// Only the names of the sign-up attributes are kept. Submit rebuilds each one with
			// type "text".
			limits = new String[info.signAttrs.size()];
			for (int i = 0; i < limits.length; i++) {
				limits[i] = info.signAttrs.get(i).name;
			}

			if (content != null) {
				act_discription.setHtml(content);
			}

			ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(surface_url), surface,
					ImageLoaderOptionUtils.public_act_options);

			phone=info.phone;
			// A limit of zero or less leaves limit_num null, so submit then omits signLimitNum.
			if(info.signLimitNum > 0){
				limit_num=""+info.signLimitNum;
			}
			
		}

		// Both requests are asynchronous. The spinners stay empty until their callbacks run.
		getMyOrgList();
		getTypes();
		act_discription.getContentDescription();
	}

	/**
	 * Organizations shown in act_org after filtering. Spinner position p > 0 maps to orgList.get(p
	 * - 1), because position 0 is the "none" entry.
	 */
	private List<OrgInfoList> orgList = new ArrayList<OrgInfoList>();

	/**
	 * Loads the activity types as a JSON array into types and fills the type spinner with their
	 * names in the same order. That way spinner position i and types.get(i) refer to the same
	 * type, which submit relies on. Any parse or UI error is swallowed and a failed request does
	 * nothing, so the spinner can stay empty.
	 */
	private void getTypes() {
		SokeApi.loadData("activity/openActivity/getOpenActivityTypes", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Gson gson = new Gson();
					PublicActivityTypes.Type[] list = gson.fromJson(new String(responseBody), PublicActivityTypes.Type[].class);
					types.addAll(Arrays.asList(list));
					String[] tps = new String[types.size()];
					int i = 0;
					for (i = 0; i < tps.length; i++) {
						tps[i] = types.get(i).name;
					}
					type.setAdapter(new ArrayAdapter(CreatePublicActivityUI.this, R.layout.textview_normal, tps));
					type.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// A type's own picture is previewed as the cover only while no cover
							// URL is set. Once an image upload sets surface_url, changing the type
							// leaves the preview alone.
							if (surface_url == null) {
								ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(types.get(position).url), surface,
										ImageLoaderOptionUtils.public_act_options);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					

					// Edit mode selects the type whose name equals the saved type's name. This
					// runs after the listener is attached, so the selection can also trigger the
					// preview above.
					if (info != null) {
						for (i = 0; i < tps.length; i++) {
							if (tps[i].equals(info.activityType.name)) {
								type.setSelection(i);
								break;
							}
						}
					}

				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	private PopupWindow set_text_color;
	private PopupWindow set_text_size;
	private PopupWindow choice_pop;
	private RelativeLayout choice;
	private TextView cancel;
	private TextView tv1;
	private TextView tv2;
	/**
	 * Maps the tapped swatch to its index in colors, closes the popup and applies that colour to
	 * the editor selection. For example, color4 gives index 3, which is "#FF9C00". Any unmatched
	 * id keeps the starting index 9.
	 */
	private View.OnClickListener color_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int color_position = 9;
			switch (v.getId()) {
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
			default:
				break;
			}
			set_text_color.dismiss();
			act_discription.setTextColor(Color.parseColor(colors[color_position]));
		}
	};
	//红 rgb(193, 0, 0)    #C10000
	//浅红rgb(255, 76, 64)  #FF4C40
	//紫rgb(146, 7, 131)	#920783
	//橙色rgb(255, 156, 0) 	#FF9C00
	//绿rgb(64, 118, 0)		#407600
	//深青rgb(64, 128, 128)	#408080
	//蓝rgb(0, 112, 193)	#0070C1
	//宝蓝rgb(0, 64, 128)	#004080
	//灰rgb(128, 128, 128)	#808080
	//黑rgb(0, 0, 0)		#000000
	private String[] colors = { "#C10000", "#FF4C40", "#920783", "#FF9C00", "#407600", "#408080", "#0070C1", "#004080", "#808080", "#000000" };

	/**
	 * Maps the three size labels to the font levels passed to RichEditor.setFontSize: small 2,
	 * normal 3, big 4. Any other id keeps 3.
	 */
	private View.OnClickListener size_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int size = 3;
			switch (v.getId()) {
			case R.id.normal:
				size = 3;
				break;
			case R.id.big:
				size = 4;
				break;
			case R.id.small:
				size = 2;
				break;
			default:
				break;
			}
			act_discription.setFontSize(size);
			set_text_size.dismiss();
		}
	};

	/**
	 * Handler for the video chooser. Picking from storage opens FolderActivity restricted to video
	 * (request 4), and recording opens VedioRecorderUI asking for MP4 (request 7). Both results
	 * are read from the "filepath" extra. Cancel falls to default and only closes the popup.
	 */
	private View.OnClickListener video_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.from_sd:
				intent = new Intent(CreatePublicActivityUI.this, FolderActivity.class);
				intent.putExtra("only_vedio", true);
				startActivityForResult(intent, 4);
				break;

			case R.id.from_photo:
				intent = new Intent(CreatePublicActivityUI.this, VedioRecorderUI.class);
				intent.putExtra("format", "MP4");
				startActivityForResult(intent, 7);
				break;

			default:
				break;
			}
			choice_pop.dismiss();
		}
	};

	/**
	 * Filled from the location screen's result (request 12). Only address is shown in
	 * act_location, and submit reads that text view rather than these fields.
	 */
	private String province;
	private String city;
	private String town;
	private String address;
	private ProgressDialog dialog;
	/**
	 * The camera writes in-text photos to this file. A gallery pick (request 2) replaces path with
	 * the picked file's path, so later captures use that value.
	 */
	private String path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/public_act_edit_cach.png";
	private String surface_path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/public_act_edit_surface.png";
	/**
	 * The cover camera file and the crop output are the same file, so the crop overwrites the raw
	 * photo and showResizeImage reads it back through imageCropUri.
	 */
	private Uri imageCropUri = Uri.fromFile(new File(surface_path));
	private String test_content = "<p><strong>asda</strong></p><p>asdasdasda<strong><br/></strong></p><p><span style=\"font-size: 18px;\">asdasdasdasda<img src=\"/35kk8/bde/upload/image/20170111/1484128924504028279.png\" title=\"1484128924504028279.png\" alt=\"_102.png\"/></span></p><p><span style=\"font-size: 18px;\"><img src=\"/35kk8/bde/upload/image/20170111/1484128927925062552.png\" title=\"1484128927925062552.png\" alt=\"_308.png\"/></span></p><p><span style=\"font-size: 18px;\"><video class=\"edui-upload-video vjs-default-skin video-js\" controls=\"\" preload=\"none\" width=\"420\" height=\"280\" src=\"/35kk8/bde/upload/video/20170111/1484128960677046969new.mp4\" data-setup=\"{}\"></video></span></p><p></p><p></p><p class='reliefState' >【免责声明：以上内容转自网络，版权归原作者所有。如有侵权或不实，请及时联系小编，我们将在24小时内删除。 】 </p>";

	private void underLined() {
		act_discription.setUnderline();
	}

	private void setBold() {
		act_discription.setBold();
	}

	/**
	 * Description HTML. In edit mode it is loaded from info, and on submit it is read back from
	 * the editor and possibly wrapped in a paragraph.
	 */
	private String content;
	private OpenActivities info;
	private UserInfo.BasicUserTo basicUserTo;
	private String phone;
	/**
	 * Sign-up limit as text. It is null when no limit is set, and then it is not sent.
	 */
	private String limit_num;
	private String[] limits;
	private int org_id = -1;
	private List<PublicActivityTypes.Type> types = new ArrayList<PublicActivityTypes.Type>();
	/**
	 * URL of the most recent image upload, or of the cover in edit mode. When it is null, submit
	 * falls back to the selected type's picture.
	 */
	private String surface_url;
	/**
	 * Receives the publish response. It only acts on what == 2 carrying a JSON string. A "state"
	 * of "1" returns result code 4 to the caller and closes the screen, "2" reports missing
	 * required fields, and anything else, including unparsable JSON, reports a data error.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				String json = (String) msg.obj;
				TLog.log("json=" + json);
				try {
					String state = new JSONObject(json).getString("state");
					if ("1".equals(state)) {
						setResult(4);
						finish();
					} else if ("2".equals(state)) {
						ToastUtils.show("有必填参数未设置");
					} else {
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}
		}
	};

	/**
	 * Set when the cover camera is launched, and read by request 6 to crop that capture.
	 */
	private File surface_file;

	/**
	 * Central click dispatcher. Toolbar pairs share actions, the four time rows open the same
	 * picker against their own text view, and location and sign-up settings open screens whose
	 * results come back as requests 12 and 11.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* ------------------------------底部控制栏------------------------------- */
		case R.id.bold:
		case R.id.bold1:
			setBold();
			break;
		case R.id.underline:
		case R.id.underline1:
			underLined();
			break;
		case R.id.text_color:
		case R.id.text_color1:
			// The colour and size popups drop below the tapped button, shifted 40dp left, for
			// either toolbar copy.
			set_text_color.showAsDropDown(v, -Utils.dip2px(this, 40), 0);
			break;
		case R.id.text_size:
		case R.id.text_size1:
			set_text_size.showAsDropDown(v, -Utils.dip2px(this, 40), 0);
			break;
		case R.id.photo:
		case R.id.photo1:
			showChoice("拍照", "从手机相册选择", pic_picker);
			break;
		case R.id.video:
		case R.id.video1:
			showChoice("录制", "从手机选择", video_picker);
			break;
		/* ****************************底部控制栏************************************ */

		case R.id.add_surface:
			// The cover chooser reuses the photo labels but uses surface_picker, whose requests 5
			// and 6 crop the image first.
			showChoice("拍照", "从手机相册选择", surface_picker);
			break;

		case R.id.act_start_time_item:
			setTime(act_start_time);
			break;
		case R.id.act_end_time_item:
			setTime(act_end_time);
			break;
		case R.id.join_start_time_item:
			setTime(join_start_time);
			break;
		case R.id.join_end_time_item:
			setTime(join_end_time);
			break;
		case R.id.act_location_item:
			Intent loc_intent = new Intent(this, ChooseLocationUI.class);
			startActivityForResult(loc_intent, 12);

			break;
		case R.id.act_set:
			Intent set = new Intent(this, PublicActAttendSet.class);
			set.putExtra("phone", phone);
			set.putExtra("limit_num", limit_num);
			set.putExtra("limits", limits);
			startActivityForResult(set, 11);
			break;
		case R.id.back:
			finish();
			break;
		// Publish. Each check shows a toast and breaks out of the switch on failure, so nothing is
		// sent until every check passes in this order: title, description, start times, end times
		// after start, sign-up settings, then location.
		case R.id.bar_right_button:
			
			TLog.log("OnClick");
			if (TextUtils.isEmpty(title.getText().toString().trim())) {
				ToastUtils.show("请设置活动主题");
				break;
			}
			
			// The description is read from the editor only now, so edits made after loading info
			// are what get sent.
			content = act_discription.getHtml();
			
			if (content == null) {
				ToastUtils.show("请设置活动详细描述");
				break;
			}
			
			// A description such as "abc" becomes "<p>abc</p>". HTML that already opens with a
			// paragraph is sent unchanged.
			if(!content.startsWith("<p>")){
				content="<p>"+content+"</p>";
			}

			if (TextUtils.isEmpty(act_start_time.getText().toString())) {
				ToastUtils.show("请设置活动开始时间");
				break;
			}
			if (TextUtils.isEmpty(join_start_time.getText().toString())) {
				ToastUtils.show("请设置报名开始时间");
				break;
			}
			// End times are optional. When present, a negative StringUtils.calDateDifferent result
			// between start and end rejects the form.
			if (!TextUtils.isEmpty(act_end_time.getText())) {
				if (StringUtils.calDateDifferent(act_start_time.getText().toString(), act_end_time.getText().toString()) < 0) {
					ToastUtils.show("请设置正确的活动结束时间");
					break;
				}
			}
			if (!TextUtils.isEmpty(join_end_time.getText())) {
				if (StringUtils.calDateDifferent(join_start_time.getText().toString(), join_end_time.getText().toString()) < 0) {
					ToastUtils.show("请设置正确的报名结束时间");
					break;
				}
			}

			// phone and limits are assigned together from the settings result or from info, so
			// passing this check means limits has been assigned as well.
			if (phone == null) {
				ToastUtils.show("请先进行报名设置");
				break;
			}
			if (TextUtils.isEmpty(act_location.getText().toString().trim())) {
				ToastUtils.show("请先填写活动地点");
				break;
			}

			// Builds the sign-up attributes as a JSON array. For example, names {"a","b"} give
			// [{"name":"a","type":"text"},{"name":"b","type":"text"}]. An empty limits array
			// leaves the string empty.
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < limits.length; i++) {
				if (i == 0) {
					buffer.append("[");
				}
				buffer.append("{\"name\":\"" + limits[i] + "\",\"type\":\"text\"}");
				if (i == limits.length - 1) {
					buffer.append("]");
				} else {
					buffer.append(",");
				}
			}

			final Map<String, String> parames = new HashMap<String, String>();
			parames.put("openActivity.activityTitle", title.getText().toString());
			// Position 0 is the "none" entry and sends "0". For position 2 the id comes from
			// orgList.get(1).
			parames.put("openActivity.activityOrganizer", act_org.getSelectedItemPosition() == 0 ? "0" : "" + orgList.get(act_org.getSelectedItemPosition() - 1).id);
			parames.put("openActivity.startTime", act_start_time.getText().toString());
			parames.put("openActivity.endTime", act_end_time.getText().toString());
			parames.put("openActivity.phone", phone);
			parames.put("openActivity.address", act_location.getText().toString().trim());
			// The cover is the last uploaded image URL, or the selected type's picture when
			// nothing was uploaded.
			parames.put("openActivity.picAddress", surface_url==null? types.get(type.getSelectedItemPosition()).url : surface_url);
			parames.put("openActivity.signStartTime", join_start_time.getText().toString().replace(" ", "T"));
			parames.put("openActivity.signEndTime", join_end_time.getText().toString().replace(" ", "T"));
			parames.put("openActivity.signAttrs", buffer.toString());
			parames.put("openActivity.activityType", types.get(type.getSelectedItemPosition()).key);
			if (limit_num != null) {
				parames.put("openActivity.signLimitNum", limit_num);
			}
			parames.put("openActivity.activityRecommend", content);
			if (info != null) {
				// Sending the existing id, together with the update URL below, makes the server
				// modify that activity instead of creating one.
				parames.put("openActivity.id", "" + info.id);
			}
			parames.put("openActivity.isPhone", "1");

			// The post runs off the main thread. Its outcome reaches the main thread only through
			// handler.
			ThreadUtils.runInThread(new Runnable() {
				@Override
				public void run() {
					try {
						handler.getLooper();
						// Gives this worker thread a Looper, so Looper-bound calls made on it,
						// such as the toast in the catch, have one to attach to.
						Looper.prepare();

						String url = null;
						if (info == null) {
							url = "activity/openActivity/launch";
						} else {
							url = "activity/openActivity/update";
						}

						SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl(url), parames, null, handler);

					} catch (Exception e) {
						ToastUtils.show("数据异常");
						e.printStackTrace();
					}
				}

			});
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the date-time picker, starting at the current time in "yyyy-MM-dd HH:mm:ss" form. The
	 * picker writes its choice straight into the given text view, which is where submit later
	 * reads it.
	 */
	private void setTime(final TextView textView) {
		long current_time = System.currentTimeMillis();
		@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(CreatePublicActivityUI.this, date);
		dateTimePicKDialog.dateTimePicKDialog(textView);
	}

	/**
	 * Relabels the shared chooser and points both items and the cancel button at clickListener.
	 * Each picker listener dismisses the popup itself after handling the tap.
	 */
	private void showChoice(String item1, String item2, OnClickListener clickListener) {
		tv1.setText(item1);
		tv2.setText(item2);
		tv1.setOnClickListener(clickListener);
		tv2.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		// Tapping the dimmed area around the items closes the popup without choosing anything.
		choice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				choice_pop.dismiss();
			}
		});

		choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
	}

	/**
	 * Handler for in-text photos. The gallery path returns as request 2 and the camera path as
	 * request 3, and both are uploaded and inserted into the editor.
	 */
	private View.OnClickListener pic_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.from_sd:
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivityForResult(intent, 2);
				} else {
					startActivityForResult(intent, 2);
				}
				break;

			case R.id.from_photo:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The old capture is deleted first because request 3 uploads whatever file exists
				// at path without checking resultCode. A cancelled capture therefore leaves
				// nothing to upload.
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 3);
				break;

			default:
				break;
			}
			choice_pop.dismiss();
		}
	};

	/**
	 * The first chooser item sets the location text to "online activity". Every tap closes the
	 * popup.
	 */
	private View.OnClickListener loc_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.from_photo:
				act_location.setText("线上活动");
				break;

			default:
				break;
			}
			choice_pop.dismiss();
		}
	};

	/**
	 * Handler for the cover image. A gallery pick (request 5) or a camera capture into
	 * surface_path (request 6) both go on to the crop step.
	 */
	private View.OnClickListener surface_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.from_sd:
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivityForResult(intent, 5);
				} else {
					startActivityForResult(intent, 5);
				}
				break;

			case R.id.from_photo:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Any earlier capture is removed so the camera writes a fresh file.
				surface_file = new File(surface_path);
				if (surface_file.exists()) {
					surface_file.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(surface_file));
				startActivityForResult(intent, 6);

				break;

			default:
				break;
			}
			choice_pop.dismiss();
		}
	};

	/**
	 * Routes each request code to its handling. Requests 2 to 7 upload media, 8 shows the cropped
	 * cover, 11 stores the sign-up settings and 12 stores the location. Requests 2, 3, 4 and 7
	 * ignore resultCode and depend on data or file presence instead. Requests 11 and 12 expect the
	 * custom result code 1 from their screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			if (data != null) {
				Uri originalUri = data.getData();
				String[] proj;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// From KitKat on, the picked URI may not map to MediaStore's DATA column
					// directly, so PictureHelper resolves a file path. Older versions query that
					// column.
					path = PictureHelper.getPath(CreatePublicActivityUI.this, originalUri);
				} else {
					proj = new String[] { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
					if (cursor == null) {
						return;
					}
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					path = cursor.getString(column_index);
					cursor.close();
				}
				File file = new File(path);
				TLog.log("path=" + path);
				TLog.log("file.exists()=" + file.exists());
				addImgInfo(file);
			}
		}
		// Uploads the camera capture only if the camera actually wrote the file at path.
		if (requestCode == 3) {
			File file = new File(path);
			TLog.log("path=" + path);
			TLog.log("file.exists()=" + file.exists());
			if (file.exists()) {
				addImgInfo(file);
			}
		}

		// Requests 4 (picked from storage) and 7 (recorded) both return a local file path that is
		// uploaded and inserted as a video.
		if (requestCode == 4 || requestCode == 7) {
			if (data != null) {
				String file_path = data.getStringExtra("filepath");
				File file = new File(file_path);
				TLog.log("path=" + file_path);
				TLog.log("file.exists()=" + file.exists());
				if (file.exists()) {
					addVedioInfo(file);
				}
			}
		}
		if (requestCode == 5 && resultCode == RESULT_OK) {
			if (null != data) {
				Uri originalUri = data.getData();
				resizeImage(originalUri);
			}
		}
		if (requestCode == 6 && resultCode == RESULT_OK) {
			resizeImage(Uri.fromFile(surface_file));
		}
		// The crop was asked not to return data, so the image is read from imageCropUri rather
		// than from the returned intent.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			// 判断是否返回数据
			if (data != null) {
				showResizeImage(data);
			}
		}
		// Stores the settings returned by the sign-up settings screen. After this, the submit
		// check on phone can pass.
		if (requestCode == 11 && resultCode == 1) {
			if (data != null) {
				set.setText("已设置");
				phone = data.getStringExtra("phone");
				limit_num = data.getStringExtra("limit_num");
				limits = data.getStringArrayExtra("limits");
			}
		}

		if (requestCode == 12 && resultCode == 1) {
			if (data != null) {
				province = data.getStringExtra("province");
				city = data.getStringExtra("city");
				town = data.getStringExtra("town");
				address = data.getStringExtra("address");
				TLog.log("province=" + province + "----city=" + city + "----town=" + town + "------address=" + address);
				act_location.setText(address);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes the cropped cover, shows it as the cover preview, and then uploads the same file.
	 * Through addImgInfo, the upload also sets surface_url and inserts the image into the
	 * description. Any failure shows an image-read error.
	 */
	@SuppressLint("NewApi")
	private void showResizeImage(Intent data) {
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageCropUri));
			TLog.log("size=" + bitmap.getByteCount());
			surface.setImageBitmap(bitmap);
			addImgInfo(new File(surface_path));
		} catch (Exception e) {
			ToastUtils.show("获取图片失败");
			e.printStackTrace();
		}
	}

	/**
	 * Asks a crop activity for a 12:7 region scaled to 840x450 JPEG. It writes to imageCropUri
	 * instead of returning a bitmap, and the result arrives as request 8.
	 */
	private void resizeImage(Uri data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 12);
		intent.putExtra("aspectY", 7);
		intent.putExtra("outputX", 840);
		intent.putExtra("outputY", 450);
		intent.putExtra("output", imageCropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 8);
	}

	/**
	 * Uploads a video as the multipart field "upfile". On a "SUCCESS" state it inserts the
	 * returned URL into the editor as a video; every other outcome shows an upload failure. The
	 * progress dialog is shown before the request and dismissed in onFinish, which runs after
	 * success or failure.
	 */
	private void addVedioInfo(File file) {
		if (file.exists()) {
			RequestParams params = new RequestParams();
			try {
				params.put("upfile", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			dialog.show();
			SokeApi.loadData("bde/jsp/controller.jsp?action=uploadvideo", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					dialog.dismiss();
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						String state = jsonObject.getString("state");
						if ("SUCCESS".equals(state)) {
							String path = jsonObject.getString("url");
							act_discription.insertVideo(path);
						} else {
							ToastUtils.show("上传文件失败");
						}
					} catch (Exception e) {
						ToastUtils.show("上传文件失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("上传文件失败");
				}
			});
		}
	}

	/**
	 * Loads the user's organizations (up to 999 in one page) into orgList and the organizer
	 * spinner, with "none" first. In edit mode it preselects the saved organizer.
	 */
	private void getMyOrgList() {
		RequestParams params = new RequestParams("page.perPageCount", 999);
		SokeApi.loadData("getMyJoinOrgInfoWithPowerList", params, new AsyncHttpResponseHandler() {

			private List<OrgInfoList> temp = new ArrayList<OrgInfoList>();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						OrgListInfo orgListInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
						orgList.clear();
						temp.addAll(orgListInfo.orgInfoToList);
						// With org_states 1 and a states value other than "a", "b" or "f", only
						// organizations whose state is 2 are offered. In every other case all
						// returned organizations are listed.
						if (basicUserTo.org_states == 1 && !"b".equals(basicUserTo.states) && !"a".equals(basicUserTo.states)
								&& !"f".equals(basicUserTo.states)) {
							for (int i = 0; i < temp.size(); i++) {
								if (temp.get(i).state == 2) {
									orgList.add(temp.get(i));
								}
							}
						} else {
							orgList.addAll(temp);
						}
						// The array is one longer than orgList because of the "none" entry. For
						// example, 3 organizations with the saved organizer at orgList[1] give
						// defaut 2. When no organization matches, defaut stays 0, which is "none".
						String[] org_names = new String[orgList.size() + 1];
						org_names[0] = "无";
						int defaut = 0;
						for (int i = 0; i < orgList.size(); i++) {
							org_names[i + 1] = orgList.get(i).org_name;
							if (info != null) {
								if (info.activityOrganizer == orgList.get(i).id) {
									defaut = i + 1;
								}
							}
						}
						act_org.setAdapter(new ArrayAdapter(CreatePublicActivityUI.this, R.layout.textview_normal, org_names));
						act_org.setSelection(defaut);
					} else {
						ToastUtils.show("获取机构列表失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取机构列表失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Uploads an image as the multipart field "upfile", under the same progress-dialog handling as
	 * addVedioInfo. This is used for both in-text photos and the cropped cover.
	 */
	private void addImgInfo(File file) {
		if (file.exists()) {
			RequestParams params = new RequestParams();
			try {
				params.put("upfile", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			dialog.show();
			SokeApi.loadData("bde/jsp/controller.jsp?action=uploadimage", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					dialog.dismiss();
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						String state = jsonObject.getString("state");
						if ("SUCCESS".equals(state)) {
							// Every successful image upload becomes the cover URL and is also
							// inserted into the description. Whichever image was uploaded last is
							// therefore the one submit sends as picAddress.
							surface_url = jsonObject.getString("url");
							act_discription.insertImage(surface_url, "image");
						} else {
							ToastUtils.show("上传文件失败");
						}

					} catch (Exception e) {
						ToastUtils.show("上传文件失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("上传文件失败");
				}
			});
		}
	}
}
