/*
 * Lets the user write a new journal or edit one passed in the "info" extra. The body is a
 * rich-text editor, and a header holds the title, labels, linked organization, background music,
 * cover image and original/reprint fields. Labels and, in edit mode, the journal's stored details
 * load asynchronously, and whichever response arrives second fills in the label text; in edit mode
 * commit refuses to send until the details have loaded. Images and videos picked or recorded
 * through child activities are uploaded at once and their returned URLs are inserted into the
 * editor, while a new cover file is only sent with the final request. commit(0) saves and
 * commit(1) publishes, posting to updateJournal.html when editing and insertJournal.html
 * otherwise.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalDeatailInfo;
import com.belrador.shiyouhui.bean.JournalLabolsInfo;
import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.ChooseBgmUI;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.view.ObservableScrollView;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 发布/修改日志
 */
public class EditJournalUI extends BaseActivity implements View.OnClickListener {
	private EditText web_name, web_url;
	private TextView tv1, tv2, cancel;
	private RelativeLayout choice;
	/**
	 * Items of the cover dialog in getSurfaceImg: position 0 launches the camera and position 1
	 * the image picker.
	 */
	private String[] pickPhoto = {"拍摄", "相册"};
	private PopupWindow choice_pop;
	private PopupWindow set_text_color;
	private PopupWindow set_text_size;
	/**
	 * File the camera writes an in-body photo to for request 3; a gallery pick for request 2
	 * overwrites this field with the chosen file's path, so pic_picker resets it before each
	 * capture.
	 */
	private String path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/public_journal_edit_cach.png";
	private TextView title, journal_labol, journal_org, bgm_name, save, commit;
	private RelativeLayout title_bar;

	private TextView change_surface;
	private int recorder_type;
	private RichEditor journal_desc;
	private LinearLayout set_bgm;
	private LinearLayout editor_control, editor_control1;
	private View bold, bold1, underline, underline1, text_color, text_color1, text_size, text_size1, photo, photo1, video, video1;
	private ProgressDialog dialog;
	/**
	 * Checked means the journal is original: the reprint name and URL fields are hidden and commit
	 * sends is_reprint 0 without them.
	 */
	private CheckBox is_diy;
	/**
	 * Journal being edited, or null when writing a new one; this null check selects edit mode
	 * versus create mode throughout the class.
	 */
	private JournalsInfoList.Journal journal;
	private JournalLabolsInfo journalLabolsInfo;
	private String[] labols;//标签
	/**
	 * Local path of a chosen cover, set by request 5 or 6 in onActivityResult; while it is null
	 * commit sends no journal_pic.
	 */
	private String surface_path;
	private ImageView face;
	/**
	 * Fixed file the camera writes a new cover to for request 6.
	 */
	private String surface_cahce = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/surface.png";
	private int current = -1;
	private View head;
	/**
	 * The label dialog keeps this list ascending. Its first id is read as position id-1 in
	 * lableTagTypeList to pick the label text and the preview image.
	 */
	private List<Integer> labols_choosed_ids = new ArrayList<Integer>();//选中标签的id集合
	/**
	 * Dialog checks change only this copy, and they reach labols_choosed_ids only when the confirm
	 * button is pressed, so cancelling discards them.
	 */
	private List<Integer> labols_choosed_temp = new ArrayList<Integer>();//选中标签id集合的副本
	private List<OrgListInfo.OrgInfoList> orgList = new ArrayList<>();
	/**
	 * -1 means no organization was chosen, and it is sent as Org_id 0. getJournalInfo may also set
	 * 0 from the server, which shows the "关联机构" prompt.
	 */
	private int org_id = -1;
	/**
	 * 0 means no background music; the value is sent as music_id as it is.
	 */
	private int bgm_id = 0;
	/**
	 * Set only when getJournalInfo succeeds. In edit mode commit refuses to send until it is true,
	 * so organization, music and labels are never sent as untouched defaults.
	 */
	private boolean journal_info_loaded = false;
	/**
	 * Ascending order for label ids, applied after each insertion in the label dialog.
	 */
	private Comparator<Integer> comparator = new Comparator<Integer>() {
		@Override
		public int compare(Integer lhs, Integer rhs) {
			return lhs - rhs;
		}
	};
	/**
	 * Becomes 2 when the chosen organization's state is 2, 1 for any other organization, and 0
	 * after choosing none. Only the value 2 lets a user who fails the certification check in
	 * commit publish.
	 */
	private int org_state_type; // 是否是认证机构
	/**
	 * Current user's basic profile, read in getLayoutId; commit uses its org_states and states
	 * fields in the publishing check.
	 */
	private com.belrador.shiyouhui.bean.UserInfo.BasicUserTo basicUserTo;

	@Override
	public int getLayoutId() {
		basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		return R.layout.edit_journal_ui;
	}

	/**
	 * Binds every view, listener and popup. When a journal was passed in, it also prefills the
	 * form and requests the journal's details; getJournalLabols runs at the end in both modes.
	 */
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发表日志");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Shown while an image or video upload runs and dismissed in the upload handlers'
		// onFinish; it cannot be cancelled, so the user waits for the URL to be inserted.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在上传文件...");
		dialog.setCancelable(false);
		head = findViewById(R.id.head);
		journal_desc = (RichEditor) findViewById(R.id.act_discription);
		sv = (ObservableScrollView) findViewById(R.id.sv);
		editor_control = (LinearLayout) findViewById(R.id.editor_control);
		editor_control1 = (LinearLayout) findViewById(R.id.editor_control1);
		sv.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			private int position;
			private boolean floatingHidden = true;

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				// position stays 0 until the first scroll, then holds the top of the inline
				// toolbar. Once scrolled past it, the pinned copy editor_control1 is shown with
				// bold and underline state copied over. Clearing floatingHidden stops this from
				// running again until the user scrolls back above it.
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

				if (!floatingHidden && y <= position) {
					editor_control1.setVisibility(View.INVISIBLE);
					floatingHidden = true;
				}
			}
		});
		set_bgm = (LinearLayout) head.findViewById(R.id.set_bgm);
		bgm_name = (TextView) head.findViewById(R.id.bgm_name);
		save = (TextView) findViewById(R.id.save);
		commit = (TextView) findViewById(R.id.commit);
		set_bgm.setOnClickListener(this);
		save.setOnClickListener(this);
		commit.setOnClickListener(this);
		is_diy = (CheckBox) head.findViewById(R.id.is_diy);
		is_diy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking is_diy hides the reprint source fields, and unchecking shows them
				// again, matching what commit sends.
				if (isChecked) {
					web_name.setVisibility(View.GONE);
					web_url.setVisibility(View.GONE);
				} else {
					web_name.setVisibility(View.VISIBLE);
					web_url.setVisibility(View.VISIBLE);
				}
			}
		});
		web_name = (EditText) head.findViewById(R.id.web_name);
		web_url = (EditText) head.findViewById(R.id.web_url);
		change_surface = (TextView) head.findViewById(R.id.change_surface);
		title = (TextView) head.findViewById(R.id.title);
		journal_labol = (TextView) head.findViewById(R.id.journal_labol);
		journal_org = (TextView) head.findViewById(R.id.journal_org);
		face = (ImageView) head.findViewById(R.id.face);
		ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(JournalUtils.default_surface_img),
				face, ImageLoaderOptionUtils.journal_options);
		title.setOnClickListener(this);
		journal_labol.setOnClickListener(this);
		journal_org.setOnClickListener(this);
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

		// Zoom gestures are enabled, but the on-screen zoom buttons stay hidden.
		WebSettings settings = journal_desc.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Size 3 is the value size_picker uses for "normal", so the editor starts at normal size.
		journal_desc.setFontSize(3);
		journal_desc.setEditorHeight(100);
		journal_desc.setEditorWidth(getWindowManager().getDefaultDisplay().getWidth());
		journal_desc.setPadding(16, 16, 16, 48);
		journal_desc.setPlaceholder("日志详情");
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
		// 设置字体颜色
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

		// Each swatch is painted with colors[i], and color_picker maps its view id back to that
		// same index.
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

		// -2 is WRAP_CONTENT. A focusable, outside-touchable popup with a background drawable
		// closes on a tap outside it or on back.
		set_text_color = new PopupWindow(text_color_chioces, -2, -2);
		set_text_color.setFocusable(true);
		set_text_color.setOutsideTouchable(true);
		set_text_color.setBackgroundDrawable(new BitmapDrawable());

		LinearLayout text_size_chioces = (LinearLayout) View
				.inflate(this, R.layout.public_activity_editor_text_size, null);
		TextView big = (TextView) text_size_chioces.findViewById(R.id.big);
		TextView normal = (TextView) text_size_chioces.findViewById(R.id.normal);
		TextView small = (TextView) text_size_chioces.findViewById(R.id.small);
		big.setOnClickListener(size_picker);
		normal.setOnClickListener(size_picker);
		small.setOnClickListener(size_picker);
		set_text_size = new PopupWindow(text_size_chioces, -2, -2);
		set_text_size.setFocusable(true);
		set_text_size.setOutsideTouchable(true);
		set_text_size.setBackgroundDrawable(new BitmapDrawable());

		choice = (RelativeLayout) View.inflate(this, R.layout.public_activity_editor_pic, null);
		tv1 = (TextView) choice.findViewById(R.id.from_photo);
		tv2 = (TextView) choice.findViewById(R.id.from_sd);
		cancel = (TextView) choice.findViewById(R.id.cancel);
		// -1 is MATCH_PARENT, so this choice sheet covers the screen; the backdrop click handler
		// set in showChoice dismisses it.
		choice_pop = new PopupWindow(choice, -1, -1);
		choice_pop.setFocusable(true);
		choice_pop.setOutsideTouchable(true);
		choice_pop.setBackgroundDrawable(new BitmapDrawable());

		change_surface.setOnClickListener(this);
		journal = (JournalsInfoList.Journal) getIntent().getSerializableExtra("info");
		if (journal != null) {
			// Labels, organization and music come only from this detail request, while title,
			// body, reprint fields and cover below are filled from the journal passed in.
			getJournalInfo();
			((TextView) title_bar.getChildAt(1)).setText("修改日志");
			TLog.log("journal.content" + journal.content);
			if (journal.content != null) {
				journal_desc.setHtml(journal.content);
			}
			// is_reprint 1 fills in the reprint source. Any other value marks the journal
			// original, which hides those fields through the is_diy listener.
			if (journal.is_reprint == 1) {
				web_name.setText(journal.reprint_name);
				web_url.setText(journal.reprint_ref);
			} else {
				is_diy.setChecked(true);
			}
			title.setText(journal.title);

			// Cover preview priority: the uploaded store_path under
			// upload/commonUser/<file_path>/<create_user_stag>/journal/, else lable_phone_path,
			// else the default cover image.
			if (TextUtils.isEmpty(journal.store_path)) {
				if (TextUtils.isEmpty(journal.lable_phone_path)) {
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(JournalUtils.default_surface_img),
							face, ImageLoaderOptionUtils.journal_options);
				} else {
					ImageLoader.getInstance().displayImage(
							ApiHttpClient.getAbsoluteApiUrl(journal.lable_phone_path), face,
							ImageLoaderOptionUtils.journal_options);
				}
			} else {
				ImageLoader.getInstance().displayImage(
						ApiHttpClient.getAbsoluteApiUrl("upload/commonUser/" + journal.file_path + "/"
								+ journal.create_user_stag + "/journal/" + journal.store_path), face,
						ImageLoaderOptionUtils.journal_options);
			}
		}
		// In edit mode this races getJournalInfo. Each response updates the label text only when
		// the other's data is already present, so the later one renders it.
		getJournalLabols();
	}

	/**
	 * Fetches the full journal by id and copies its labels, organization and background music into
	 * fields. Success sets journal_info_loaded, which commit waits for; on failure only a toast
	 * shows.
	 */
	private void getJournalInfo() {
		SokeApi.loadData("selectJournalOnlyById", new RequestParams("id", journal.id), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						JournalDeatailInfo deatailInfo = GsonUtils.fromJson(responseBody, JournalDeatailInfo.class);
						// This local journal shadows the field and is the server's copy.
						JournalsInfoList.Journal journal = deatailInfo.journalTo;
						if (!TextUtils.isEmpty(journal.labletag_type_ids)) {
							// labletag_type_ids is '#'-separated, e.g. "3#7" gives [3, 7]. A
							// non-numeric part throws, the catch swallows it, and
							// journal_info_loaded stays false.
							String[] lable_insert = journal.labletag_type_ids.split("#");
							labols_choosed_ids.clear();
							for (int i = 0; i < lable_insert.length; i++) {
								labols_choosed_ids.add(Integer.valueOf(lable_insert[i]));
							}
							// Label names are needed to render the text; if they have not arrived
							// yet, getJournalLabols renders it when they do.
							if (journalLabolsInfo != null) {
								if (labols_choosed_ids.size() > 0) {
									// The text is the first id's name, read at position id-1, plus
									// the count. For example, ids [3, 7] show labols[2] + "(2)",
									// and label 3's image replaces the cover preview.
									journal_labol.setText(labols[labols_choosed_ids.get(0) - 1] + "("
											+ labols_choosed_ids.size() + ")");
									ImageLoader.getInstance().displayImage(
											ApiHttpClient.getAbsoluteApiUrl(journalLabolsInfo.lableTagTypeList
													.get(labols_choosed_ids.get(0) - 1).store_path), face,
											ImageLoaderOptionUtils.journal_options);
								} else {
									journal_labol.setText("选择标签");
								}
							}
						}

						org_id = journal.org_id;
						// The server reports no organization as 0, and that value is kept and sent
						// as Org_id 0.
						if (org_id == 0) {
							journal_org.setText("关联机构");
						} else {
							journal_org.setText(journal.org_name);
						}
						bgm_id = journal.music_id;
						if (bgm_id == 0) {
							bgm_name.setText("无背景音乐");
						} else {
							bgm_name.setText(journal.music_description);
						}
						journal_info_loaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads all label types into journalLabolsInfo and the parallel name array labols, whose
	 * positions match lableTagTypeList. Failures are silent; clicking the label field later
	 * retries.
	 */
	private void getJournalLabols() {
		SokeApi.loadData("selectAllLableTagType", null, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						journalLabolsInfo = GsonUtils.fromJson(responseBody, JournalLabolsInfo.class);
						labols = new String[journalLabolsInfo.lableTagTypeList.size()];
						for (int i = 0; i < labols.length; i++) {
							labols[i] = journalLabolsInfo.lableTagTypeList.get(i).lableTag_name;
						}
						// Covers the case where getJournalInfo finished first and already filled
						// labols_choosed_ids.
						if (labols_choosed_ids.size() > 0) {
							journal_labol.setText(labols[labols_choosed_ids.get(0) - 1] + "("
									+ labols_choosed_ids.size() + ")");
							ImageLoader.getInstance().displayImage(
									ApiHttpClient.getAbsoluteApiUrl(journalLabolsInfo.lableTagTypeList
											.get(labols_choosed_ids.get(0) - 1).store_path), face,
									ImageLoaderOptionUtils.journal_options);
						} else {
							journal_labol.setText("选择标签");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 设置字体颜色
	private String[] colors = new String[]{"#C10000", "#FF4C40", "#920783", "#FF9C00", "#407600", "#408080",
			"#0070C1", "#004080", "#808080", "#000000",};
	/**
	 * Maps a swatch id to its index in colors, with the default 9 falling back to the last color.
	 * The popup closes before the color is applied to the editor.
	 */
	private View.OnClickListener color_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int color = 9;
			switch (v.getId()) {
				case R.id.color1:
					color = 0;
					break;
				case R.id.color2:
					color = 1;
					break;
				case R.id.color3:
					color = 2;
					break;
				case R.id.color4:
					color = 3;
					break;
				case R.id.color5:
					color = 4;
					break;
				case R.id.color6:
					color = 5;
					break;
				case R.id.color7:
					color = 6;
					break;
				case R.id.color8:
					color = 7;
					break;
				case R.id.color9:
					color = 8;
					break;
				case R.id.color10:
					color = 9;
					break;
				default:
					break;
			}
			set_text_color.dismiss();
			journal_desc.setTextColor(Color.parseColor(colors[color]));
		}
	};
	/**
	 * Handles the photo sheet: from_photo captures to the cache file with request 3, and from_sd
	 * opens the image picker with request 2. Any click, including cancel, closes the sheet.
	 */
	private View.OnClickListener pic_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.from_photo:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 拍照总是写入缓存文件，不覆盖之前从相册选中的图片
					path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/public_journal_edit_cach.png";
					// Deleting the old capture first means a cancelled camera leaves no file
					// there, so addImgInfo's exists check skips the upload for request 3.
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, 3);
					break;
				case R.id.from_sd:
					Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
					intent1.addCategory(Intent.CATEGORY_OPENABLE);
					intent1.setType("image/*");
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						startActivityForResult(intent1, 2);
					} else {
						startActivityForResult(intent1, 2);
					}
					break;
			}

			choice_pop.dismiss();
		}
	};
	/**
	 * Sizes 2, 3 and 4 are small, normal and big; an unmatched id keeps 3.
	 */
	private View.OnClickListener size_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = 3;
			switch (v.getId()) {
				case R.id.normal:
					position = 3;
					break;
				case R.id.big:
					position = 4;
					break;
				case R.id.small:
					position = 2;
					break;
			}
			journal_desc.setFontSize(position);
			set_text_size.dismiss();
		}
	};
	/**
	 * Reuses the photo sheet's row ids. from_photo records an MP4 in VedioRecorderUI with request
	 * 7, and from_sd lists only videos in FolderActivity with request 4; both return the file in
	 * the "filepath" extra.
	 */
	private View.OnClickListener video_picker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.from_photo:
					Intent intent1 = new Intent(EditJournalUI.this, VedioRecorderUI.class);
					intent1.putExtra("format", "MP4");
					startActivityForResult(intent1, 7);
					break;
				case R.id.from_sd:
					Intent intent = new Intent(EditJournalUI.this, FolderActivity.class);
					intent.putExtra("only_vedio", true);
					startActivityForResult(intent, 4);
					break;
			}

			choice_pop.dismiss();
		}
	};
	private ObservableScrollView sv;
	// 滚动到底部
	Handler scroll_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			sv.fullScroll(View.FOCUS_DOWN);
		}
	};

	/**
	 * Each formatting and media button shares a case with its copy in the pinned toolbar (ids
	 * ending in 1), so both toolbars behave the same.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				// The title is edited in JournalTextinfoUI. Position -1 marks it as the title, and
				// request 1 in onActivityResult accepts only a result carrying that position.
				Intent intent1 = new Intent(this, JournalTextinfoUI.class);
				intent1.putExtra("position", -1);
				intent1.putExtra("text", title.getText());
				startActivityForResult(intent1, 1);
				break;
			case R.id.commit:
				commit(1);
				break;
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
				// Both popups drop below the tapped button, shifted 48dp to the left.
				set_text_color.showAsDropDown(v, -Utils.dip2px(this, 48), 0);
				break;
			case R.id.text_size:
			case R.id.text_size1:
				set_text_size.showAsDropDown(v, -Utils.dip2px(this, 48), 0);
				break;
			case R.id.photo:
			case R.id.photo1:
				showChoice("拍照", "从手机相册选择", pic_picker);
				break;
			case R.id.video:
			case R.id.video1:
				showChoice("录制", "从手机选择", video_picker);
				break;
			case R.id.save:
				commit(0);
				break;
			case R.id.journal_labol:
				// Labels are not loaded yet, so it warns and retries the request instead of
				// opening an empty dialog.
				if (journalLabolsInfo == null) {
					ToastUtils.show("日志标签信息获取失败");
					getJournalLabols();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("选择标签");
					// Checked flags come from matching each label's id, not its position, against
					// the saved ids.
					boolean[] select_flag = new boolean[journalLabolsInfo.lableTagTypeList.size()];
					for (int i = 0; i < select_flag.length; i++) {
						Integer id = journalLabolsInfo.lableTagTypeList.get(i).id;
						if (labols_choosed_ids.contains(id)) {
							select_flag[i] = true;
						} else {
							select_flag[i] = false;
						}
					}

					// Starts the dialog from a fresh copy so earlier cancelled edits do not carry
					// over.
					labols_choosed_temp.clear();
					labols_choosed_temp.addAll(labols_choosed_ids);
					builder.setMultiChoiceItems(labols, select_flag, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							Integer id = journalLabolsInfo.lableTagTypeList.get(which).id;
							if (isChecked) {
								if (!labols_choosed_temp.contains(id)) {
									labols_choosed_temp.add(id);
									Collections.sort(labols_choosed_temp, comparator);
								}
							} else {
								if (labols_choosed_temp.contains(id)) {
									// remove(Integer) removes by value rather than by index,
									// because id is an Integer object.
									labols_choosed_temp.remove(id);
								}
							}
						}
					});
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							labols_choosed_ids.clear();
							labols_choosed_ids.addAll(labols_choosed_temp);

							if (labols_choosed_ids.size() > 0) {
								journal_labol.setText(labols[labols_choosed_ids.get(0) - 1] + "("
										+ labols_choosed_ids.size() + ")");
								ImageLoader.getInstance().displayImage(
										ApiHttpClient.getAbsoluteApiUrl(journalLabolsInfo.lableTagTypeList
												.get(labols_choosed_ids.get(0) - 1).store_path), face,
										ImageLoaderOptionUtils.journal_options);
							} else {
								journal_labol.setText("选择标签");
							}
						}
					});
					builder.show();
				}
				break;
			case R.id.journal_org:
				getMyOrgList();
				break;
			case R.id.change_surface:
				getSurfaceImg();
				break;
			case R.id.set_bgm:
				Intent choose_bgm = new Intent(this, ChooseBgmUI.class);
				// Passes the current music only when one is set, so ChooseBgmUI can mark it.
				if (bgm_id > 0) {
					choose_bgm.putExtra("bgm_id", bgm_id);
				}
				startActivityForResult(choose_bgm, 8);
				break;
			case R.id.back:
				finish();
				break;
		}
	}

	/**
	 * Formatting applies only while the editor has focus. Tapping the CheckBox has already toggled
	 * it, so otherwise the inline underline box is toggled back before the hint toast.
	 */
	private void underLined() {
		View focus = main.findFocus();
		if (focus != null && focus.getId() == R.id.act_discription) {
			journal_desc.setUnderline();
		} else {
			((CheckBox) underline).toggle();
			ToastUtils.show("请先点击编辑处");
		}
	}

	/**
	 * Same focus rule as underLined: without editor focus, the inline bold box is toggled back and
	 * a hint is shown.
	 */
	private void setBold() {
		View focus = main.findFocus();
		if (focus != null && focus.getId() == R.id.act_discription) {
			journal_desc.setBold();
		} else {
			((CheckBox) bold).toggle();
			ToastUtils.show("请先点击编辑处");
		}
	}

	/**
	 * One sheet serves both photos and videos. Labels and listeners are rebound on each call, so
	 * the last listener passed decides what the two rows do; cancel goes to the same listener,
	 * matches no case, and only dismisses.
	 */
	private void showChoice(String item1, String item2, View.OnClickListener clickListener) {
		tv1.setText(item1);
		tv2.setText(item2);
		tv1.setOnClickListener(clickListener);
		tv2.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		choice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choice_pop.dismiss();
			}
		});
		choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
	}

	/**
	 * Validates, then sends. The title must be 1 to 20 characters, edit mode needs loaded details,
	 * and the body HTML must be non-empty. commit is 0 to save and 1 to publish, and is sent as
	 * journal.type.
	 */
	private void commit(int commit) {
		if (TextUtils.isEmpty(title.getText())) {
			ToastUtils.show("标题不能为空");
		} else if (title.getText().length() > 20) {
			ToastUtils.show("标题限20个字，请精简后重新发布");
		} else if (journal != null && !journal_info_loaded) {
			ToastUtils.show("日志信息获取失败");
			getJournalInfo();
		} else {
			if (journal_desc.getHtml() != null && !"".equals(journal_desc.getHtml())) {
				RequestParams params;
				String desc = journal_desc.getHtml();
				if (journal != null) {
					params = new RequestParams();
					params.put("journal.title", title.getText());
					params.put("id", journal.id);
					params.put("is_phone", 1);
					// Sends back the journal's existing status value unchanged.
					params.put("journal.status", journal.status);
					if (surface_path != null) {
						File file = new File(surface_path);
						if (file.exists()) {
							try {
								params.put("journal_pic", file);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}

					if (is_diy.isChecked()) {
						// 原创
						params.put("is_reprint", 0);
					} else {
						params.put("is_reprint", 1);
						params.put("reprint_name", web_name.getText());
						params.put("reprint_ref", web_url.getText());
					}

					if (org_id != -1) {
						params.put("Org_id", org_id);
					} else {
						params.put("Org_id", 0);
					}
					// Publishing check: with commit 1, org_states 1, states none of "b", "a" or
					// "f", and no linked organization of state 2, nothing is sent and a toast
					// explains. Saving with commit 0 always skips this check.
					if (commit == 1 && basicUserTo.org_states == 1
							&& !"b".equals(basicUserTo.states) && !"a".equals(basicUserTo.states)
							&& !"f".equals(basicUserTo.states) && org_state_type != 2) {
						// 发布日志时判断用户认没认证
						ToastUtils.show("您未进行个人认证，仅可关联认证机构才能发布公开日志");
					} else {
						params.put("journal.type", commit);
						String lobal_tags = "";

						// Joins ids with commas and no trailing comma, e.g. [2, 5] gives "2,5"; an
						// empty list sends "".
						if (labols_choosed_ids.size() > 0) {
							for (int i = 0; i < labols_choosed_ids.size(); i++) {
								if (i == labols_choosed_ids.size() - 1) {
									lobal_tags += String.valueOf(labols_choosed_ids.get(i));
								} else {
									lobal_tags += String.valueOf(labols_choosed_ids.get(i)) + ",";
								}
							}
						}
						TLog.log("content=" + desc);
						params.put("music_id",bgm_id);
						params.put("editorValue", desc);
						params.put("journal_lable", lobal_tags);
						SokeApi.loadData("updateJournal.html", params, new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								ToastUtils.show("网络异常");
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									if (Utils.isOK(responseBody)) {
										// Result 1 tells the calling screen the journal changed
										// before this screen closes.
										setResult(1);
										finish();
									} else {
										ToastUtils.show("修改失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("修改失败");
								}
							}
						});
					}
				} else {
					// Create path: same fields as editing, minus id and status; the cover is
					// attached only after the publishing check passes.
					params = new RequestParams();
					params.put("journal.title", title.getText());
					params.put("is_phone", 1);
					if (is_diy.isChecked()) {
						// 原创
						params.put("is_reprint", 0);
					} else {
						params.put("is_reprint", 1);
						params.put("reprint_name", web_name.getText());
						params.put("reprint_ref", web_url.getText());
					}
					if (org_id != -1) {
						params.put("Org_id", org_id);
					} else {
						params.put("Org_id", 0);
					}
					if (commit == 1 && basicUserTo.org_states == 1
							&& !"b".equals(basicUserTo.states) && !"a".equals(basicUserTo.states)
							&& !"f".equals(basicUserTo.states)&& org_state_type != 2) {
						// 发布日志时判断用户认没认证
						ToastUtils.show("您未进行个人认证，仅可关联认证机构才能发布公开日志");
					} else {
						params.put("journal.type", commit);
						if (surface_path != null) {
							File file = new File(surface_path);
							if (file.exists()) {
								try {
									params.put("journal_pic", file);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
						params.put("music_id",  bgm_id);
						TLog.log("content=" + desc);
						params.put("editorValue", desc);
						// Here every id is followed by a comma, e.g. [2, 5] gives "2,5,", and
						// journal_lable is left out when no label is chosen.
						if (labols_choosed_ids.size() > 0) {
							String labols_choosed = "";
							for (int i = 0; i < labols_choosed_ids.size(); i++) {
								labols_choosed += String.valueOf(labols_choosed_ids.get(i)) + ",";
							}
							params.put("journal_lable", labols_choosed);
						}
						SokeApi.loadData("insertJournal.html", params, new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								ToastUtils.show("网络异常");
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									// Insert responses carry a "state" string: "1" is success, "2"
									// and "3" are rejections shown with their own messages, and
									// anything else or a parse error counts as failure.
									String state = new JSONObject(new String(responseBody)).getString("state");
									if ("1".equals(state)) {
										setResult(1);
										finish();
									} else if ("2".equals(state)) {
										ToastUtils.show("未认证用户不能发布日志");
									} else if ("3".equals(state)) {
										ToastUtils.show("您未进行个人认证，仅可关联认证机构才能发布公开日志");
									} else {
										ToastUtils.show("发布失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("发布失败");
								}
							}
						});
					}
				}
			} else {
				ToastUtils.show("您还没有编辑内容");
			}
		}
	}

	/**
	 * Fetches the organizations the user joined, up to 999 in one page. It shows them in a dialog
	 * headed by a "none" option, and the choice sets org_id, org_state_type and the field text.
	 */
	private void getMyOrgList() {
		RequestParams params = new RequestParams("page.perPageCount", 999);
		SokeApi.loadData("selectMyJoinOrgInfoList", params, new AsyncHttpResponseHandler() {
			private List<OrgListInfo.OrgInfoList> temp = new ArrayList<>();

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						OrgListInfo orgListInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
						orgList.clear();
						temp.addAll(orgListInfo.orgInfoToList);
						orgList.addAll(temp);
						// Slot 0 is the "none" option, so dialog position which maps to
						// orgList.get(which - 1); e.g. which 2 is the second organization.
						String[] org_names = new String[orgList.size() + 1];
						org_names[0] = "不关联";
						for (int i = 0; i < orgList.size(); i++) {
							org_names[i + 1] = orgList.get(i).org_name;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(EditJournalUI.this);
						builder.setTitle("关联机构");
						builder.setItems(org_names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									// -1 rather than 0 marks no choice, though commit still sends
									// 0 for it.
									org_id = -1;
									org_state_type = 0;
									journal_org.setText("关联机构");
								} else {
									journal_org.setText(orgList.get(which - 1).org_name);
									if (orgList.get(which - 1).state == 2) {
										org_state_type = 2;
									} else {
										org_state_type = 1;
									}
									org_id = orgList.get(which - 1).id;
								}
							}
						});
						builder.show();
					} else {
						ToastUtils.show("获取机构列表失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取机构列表失败");
				}
			}
		});
	}

	/**
	 * Position 1 opens the image picker with request 5, and position 0 captures to surface_cahce
	 * with request 6.
	 */
	private void getSurfaceImg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更换封面");
		builder.setItems(pickPhoto, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
					intent1.addCategory(Intent.CATEGORY_OPENABLE);
					intent1.setType("image/*");
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						startActivityForResult(intent1, 5);
					} else {
						startActivityForResult(intent1, 5);
					}
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(surface_cahce)));
					startActivityForResult(intent, 6);
				}
			}
		});
		builder.show();
	}

	/**
	 * Dispatches by request code: 1 is the title, 2 and 3 are body images, 4 and 7 body videos, 5
	 * and 6 the cover, 8 the music. Only request 6 checks resultCode; the others depend on data
	 * being non-null or the file existing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && data != null) {
			int position = data.getIntExtra("position", -1);
			String text_info = data.getStringExtra("text_info");
			data.getBooleanExtra("add", false);
			if (position == -1) {
				title.setText(text_info);
			}
		}
		if (requestCode == 2 && data != null) {
			Uri originalUri = data.getData();
			// On KITKAT and later, PictureHelper resolves the document URI to a file path; earlier
			// versions read the MediaStore DATA column directly, returning at once if the query
			// yields no cursor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				path = PictureHelper.getPath(EditJournalUI.this, originalUri);
			} else {
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
				if (cursor == null) {
					return;
				}
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
			File file = new File(path);
			TLog.log("path=" + path);
			TLog.log("file.exists()=" + file.exists());
			addImgInfo(file);
		}
		// There is no data check, because the camera writes to path's file instead of returning
		// data.
		if (requestCode == 3) {
			File file = new File(path);
			TLog.log("path=" + path);
			TLog.log("file.exists()=" + file.exists());
			addImgInfo(file);
		}

		// Both the recorder and the folder picker return the chosen file's path in "filepath".
		if ((requestCode == 4 || requestCode == 7) && data != null) {
			String file_path = data.getStringExtra("filepath");
			File file = new File(file_path);
			TLog.log("path=" + file_path);
			TLog.log("file.exists()=" + file.exists());
			addVedioInfo(file);
		}
		if (requestCode == 5 && data != null) {
			Uri originalUri = data.getData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				surface_path = PictureHelper.getPath(EditJournalUI.this, originalUri);
			} else {
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
				if (cursor == null) {
					return;
				}
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				surface_path = cursor.getString(column_index);
				cursor.close();
			}
			// Only the preview changes here; the file itself is uploaded as journal_pic when
			// commit runs.
			ImageLoader.getInstance().displayImage("file:///" + surface_path, face,
					ImageLoaderOptionUtils.journal_options);
		}
		// The cover capture file is not deleted before launching, so RESULT_OK is checked before
		// it is taken.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			File file = new File(surface_cahce);
			if (file.exists()) {
				surface_path = surface_cahce;
				ImageLoader.getInstance().displayImage("file:///" + surface_cahce, face,
						ImageLoaderOptionUtils.journal_options);
			}
		}

		if (requestCode == 8 && data != null) {
			// A bgm_id of 0 or less clears the music and shows the "无背景音乐" text.
			bgm_id = data.getIntExtra("bgm_id", 0);
			if (bgm_id > 0) {
				bgm_name.setText(data.getStringExtra("bgm_name"));
			} else {
				bgm_name.setText("无背景音乐");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads one image as "upfile" while the progress dialog shows. A "SUCCESS" state inserts the
	 * returned url into the editor; anything else shows a toast, and a missing file does nothing.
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
					// onFinish runs after both success and failure, so the progress dialog closes
					// either way.
					dialog.dismiss();
					super.onFinish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("上传文件失败");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						String state = jsonObject.getString("state");
						if ("SUCCESS".equals(state)) {
							String surface_url = jsonObject.getString("url");
							journal_desc.insertImage(surface_url, "image");
						} else {
							ToastUtils.show("上传文件失败");
						}
					} catch (Exception e) {
						ToastUtils.show("上传文件失败");
					}
				}
			});
		}
	}

	/**
	 * Same flow as addImgInfo, using the uploadvideo action; the returned url is inserted as a
	 * video instead of an image.
	 */
	private void addVedioInfo(final File file) {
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
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("上传文件失败");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						String state = jsonObject.getString("state");
						if ("SUCCESS".equals(state)) {
							String path = jsonObject.getString("url");
							journal_desc.insertVideo(path);
						} else {
							ToastUtils.show("上传文件失败");
						}
					} catch (Exception e) {
						ToastUtils.show("上传文件失败");
					}
				}
			});

		}
	}
}
