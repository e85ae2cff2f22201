/*
 * Collects a title, an optional preparation, one courseware file and three lists of attachments,
 * then uploads them in one multipart post. getLayoutId reads "id", and the layout it returns is
 * what initBarTint's findViewById calls need, so id is set before initBarTint uses it for the
 * title and to decide whether a draft is loaded. Files picked in FolderActivity come back through
 * onActivityResult and are stored by request code into lesson_path or one of the three lists,
 * while their names are added as rows. commit turns each non-empty group into a FormFile array
 * under its own form field and hands it, with the text params, to UploadHandler.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.TechLessonDetailInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.UploadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Creates or edits a teaching file (授课): a title, the preparation it is based on, the
 * courseware file and the 素材/试题/练习 attachments, which are the groups TeachFilesDetailUI shows.
 * <ul>
 * <li>No extras: a new file ("新建" on the teaching screen).</li>
 * <li>"type", "pre_id", "title": a new file based on the preparation chosen in
 * PreForTeachLesson (type 0 集体, 1 公开, 2 个人).</li>
 * <li>"id": a saved draft, loaded with coordinaryProfessorInfo/findcoInfo; its files stay and new
 * ones are added.</li>
 * </ul>
 * "保存" keeps a draft (addType 0), "完成" finishes it (addType 1). Either returns result code 5,
 * which makes the teaching lists reload.
 */
public class CreateTechFileUI extends BaseActivity implements View.OnClickListener {

	/**
	 * These request codes are the only thing that tells the four FolderActivity picks apart;
	 * REQUEST_PRE also needs result code 4 from its screen.
	 */
	private static final int REQUEST_PRE = 4;
	private static final int REQUEST_LESSON = 10;
	private static final int REQUEST_MATERIAL = 11;
	private static final int REQUEST_TEST = 12;
	private static final int REQUEST_PRACTICE = 13;

	private RelativeLayout title_bar;
	private EditText title;
	private TextView co_title;
	private TextView lesson_file;
	private LinearLayout materials_list, tests_list, practice_list;
	private ProgressDialog dialog;

	/** Id of the saved teaching file, 0 for a new one. */
	private int id;
	/** The chosen preparation: its kind (0 集体, 1 公开, 2 个人) and id; coId 0 means none. */
	private int coType = -1;
	private int coId;
	/**
	 * Null until a courseware is picked here; a draft's saved courseware only shows its name and
	 * never sets this, so it is not uploaded again.
	 */
	private String lesson_path;
	/**
	 * The three lists hold only paths picked in this session; saved paths are shown as rows but
	 * never enter them.
	 */
	private List<String> materials = new ArrayList<String>();
	private List<String> tests = new ArrayList<String>();
	private List<String> practice = new ArrayList<String>();

	@Override
	public int getLayoutId() {
		// With no "id" extra this is 0, which every later check treats as a new file.
		id = getIntent().getIntExtra("id", 0);
		return R.layout.create_tech_file_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(id > 0 ? "编辑授课" : "新建授课");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		title = (EditText) findViewById(R.id.title);
		co_title = (TextView) findViewById(R.id.co_title);
		lesson_file = (TextView) findViewById(R.id.lesson_file);
		materials_list = (LinearLayout) findViewById(R.id.materials_list);
		tests_list = (LinearLayout) findViewById(R.id.tests_list);
		practice_list = (LinearLayout) findViewById(R.id.practice_list);
		co_title.setOnClickListener(this);
		lesson_file.setOnClickListener(this);
		findViewById(R.id.add_material).setOnClickListener(this);
		findViewById(R.id.add_test).setOnClickListener(this);
		findViewById(R.id.add_practice).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);

		if (getIntent().hasExtra("pre_id")) {
			coType = getIntent().getIntExtra("type", 0);
			coId = getIntent().getIntExtra("pre_id", 0);
			String preTitle = getIntent().getStringExtra("title");
			co_title.setText(preTitle);
			title.setText(preTitle);
		}
		// The draft is loaded after the intent's preparation, so saved values overwrite any
		// prefilled title.
		if (id > 0) {
			getSavedInfo();
		}
	}

	private void getSavedInfo() {
		dialog.setMessage("正在加载数据请稍等");
		// The dialog cannot be cancelled, so the screen stays blocked until onFinish dismisses it.
		dialog.show();
		SokeApi.loadData("coordinaryProfessorInfo/findcoInfo", new RequestParams("id", id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
						dialog.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// Parsing happens only after Utils.isOK accepts the body; a parse
							// exception falls into the catch with the same toast.
							if (Utils.isOK(responseBody)) {
								setSavedInfo(GsonUtils.fromJson(responseBody, TechLessonDetailInfo.class));
							} else {
								ToastUtils.show("获取数据失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取数据失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * The saved files are listed as they are and stay with the teaching file; they are not sent
	 * again.
	 */
	private void setSavedInfo(TechLessonDetailInfo info) {
		TechLessonDetailInfo.CoordinaryProfessorInfoRe re = info.coordinaryProfessorInfoRe;
		title.setText(re.coTitle);
		// A coId of 0 means the draft has no preparation, and the fields stay as they were; an
		// unparsable coType becomes -1, which commit sends as an empty string.
		if (re.coId > 0) {
			coId = re.coId;
			try {
				coType = Integer.parseInt(re.coType);
			} catch (Exception e) {
				coType = -1;
			}
			co_title.setText(re.coTitle);
		}
		// Only the first courseware path is shown, since a teaching file has one bookFile.
		if (info.bookString != null && info.bookString.size() > 0) {
			lesson_file.setText(nameOf(info.bookString.get(0)));
		}
		addSaved(materials_list, info.tchString);
		addSaved(tests_list, info.testString);
		addSaved(practice_list, info.exerString);
	}

	private void addSaved(LinearLayout group, List<String> paths) {
		// A missing list from the server simply adds no rows.
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			addFileRow(group, nameOf(path));
		}
	}

	private String nameOf(String path) {
		// Backslashes are turned into slashes only to find the last separator; the replace keeps
		// the length, so the index also fits the original path. "a\\b/c.doc" gives "c.doc", and a
		// path with no separator gives -1 + 1 = 0, the whole path.
		return path.substring(path.replace("\\", "/").lastIndexOf("/") + 1);
	}

	private void addFileRow(LinearLayout group, String name) {
		// Each row is a plain label with no listener, so nothing here removes a picked file again.
		TextView row = (TextView) View.inflate(this, R.layout.my_choices_item, null);
		row.setText(name);
		group.addView(row);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.co_title:
			// The result is read in onActivityResult: code 4 with the "type", "id" and "title"
			// extras.
			startActivityForResult(new Intent(this, ChoosePreForTeachFilesUI.class), REQUEST_PRE);
			break;
		case R.id.lesson_file:
			pickFile(REQUEST_LESSON);
			break;
		case R.id.add_material:
			pickFile(REQUEST_MATERIAL);
			break;
		case R.id.add_test:
			pickFile(REQUEST_TEST);
			break;
		case R.id.add_practice:
			pickFile(REQUEST_PRACTICE);
			break;
		case R.id.save:
			commit(0);
			break;
		case R.id.finish:
			commit(1);
			break;
		}
	}

	private void pickFile(int requestCode) {
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preparation's title fills the title field only when it is empty, so a typed title is
		// kept.
		if (requestCode == REQUEST_PRE && resultCode == 4 && data != null) {
			coType = data.getIntExtra("type", 0);
			coId = data.getIntExtra("id", 0);
			co_title.setText(data.getStringExtra("title"));
			if (TextUtils.isEmpty(title.getText())) {
				title.setText(data.getStringExtra("title"));
			}
		}
		// FolderActivity answers 1 with the picked file in "filepath".
		if (resultCode == 1 && data != null && data.getStringExtra("filepath") != null) {
			String path = data.getStringExtra("filepath");
			switch (requestCode) {
			case REQUEST_LESSON:
				// A second pick replaces the first, so at most one courseware is uploaded.
				lesson_path = path;
				lesson_file.setText(nameOf(path));
				break;
			case REQUEST_MATERIAL:
				materials.add(path);
				addFileRow(materials_list, nameOf(path));
				break;
			case REQUEST_TEST:
				tests.add(path);
				addFileRow(tests_list, nameOf(path));
				break;
			case REQUEST_PRACTICE:
				practice.add(path);
				addFileRow(practice_list, nameOf(path));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void commit(int addType) {
		String coTitle = title.getText().toString().trim();
		// A title of only spaces is refused, the same as an empty one.
		if (TextUtils.isEmpty(coTitle)) {
			ToastUtils.show("请填写授课标题");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// "id" is sent only when editing a saved draft; without it the post creates a new teaching
		// file.
		if (id > 0) {
			params.put("id", id + "");
		}
		params.put("coTitle", coTitle);
		params.put("coId", coId + "");
		// A coType of -1 (none chosen or unparsable) goes out as an empty string; coId goes out as
		// 0 when no preparation is chosen.
		params.put("coType", coType < 0 ? "" : coType + "");
		params.put("addType", addType + "");
		// Empty groups are left out. With no courseware, two materials and one test, files holds
		// two arrays: tchFiles with 2 entries and testFiles with 1.
		List<FormFile[]> files = new ArrayList<FormFile[]>();
		if (lesson_path != null) {
			files.add(toFormFiles(Collections.singletonList(lesson_path), "bookFile"));
		}
		if (materials.size() > 0) {
			files.add(toFormFiles(materials, "tchFiles"));
		}
		if (tests.size() > 0) {
			files.add(toFormFiles(tests, "testFiles"));
		}
		if (practice.size() > 0) {
			files.add(toFormFiles(practice, "exerFiles"));
		}
		// UploadHandler is given the dialog and the failure message; on success, result code 5 is
		// set before finish so the caller sees it.
		new UploadHandler(dialog, "保存失败") {
			@Override
			protected void onUploaded() {
				ToastUtils.show("保存成功");
				setResult(5);
				finish();
			}
		}.post("coordinaryProfessorInfo/save", params, files);
	}

	private FormFile[] toFormFiles(List<String> paths, String fieldName) {
		FormFile[] group = new FormFile[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			File file = new File(paths.get(i));
			// Every FormFile in a group shares the group's field name, is named by its file name
			// and is sent with a generic binary content type.
			group[i] = new FormFile(file.getName(), file, fieldName, "application/octet-stream");
		}
		return group;
	}
}
