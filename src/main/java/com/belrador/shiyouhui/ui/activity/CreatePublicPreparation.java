/*
 * Builds the form for starting a shared lesson preparation and sends it to the server as a
 * multipart upload. getLayoutId takes the section, grade, subject and version lists from the main
 * screen, and initBarTint then builds the views and loads the user's linked materials. The user
 * either picks a linked material, which fills material_update_info and a content tree in the side
 * drawer, or picks section, grade, subject and version by hand. onActivityResult records the
 * chosen document or pictures and the optional learning-situation resource. sureToCreate checks
 * the fields and starts the upload on a worker thread, and handler turns its messages into
 * progress text, toasts and closing the screen.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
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
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MaterialContentInfo;
import com.belrador.shiyouhui.bean.MaterialListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.EduEnvironmentUI;
import com.belrador.shiyouhui.ui.activity.detail.MaterialListUI;
import com.belrador.shiyouhui.ui.adapter.ThreeExpanableAdapter;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Clicks from the title bar, the drawer buttons, the pickers and the submit button all go to
 * onClick, which dispatches on the view id.
 */
public class CreatePublicPreparation extends BaseActivity implements View.OnClickListener {

	private Spinner range;
	private TextView filename;
	private TextView last_time;
	private Spinner material;
	private Spinner material_list;
	private TextView choosefile;
	public EditText title;
	private Spinner grade;
	private Spinner subject;
	private Spinner school_type;
	public TextView materail_info;
	public EditText chapter;
	private RelativeLayout title_bar;
	public EditText measure;
	public EditText clazz;
	private Spinner pre_type;
	private Spinner file_type;
	private TextView edu_filename;
	private TextView choose_edufile;
	private Button commit;
	private CheckedTextView is_allpeople;
	private TextView manage_material;
	private TextView show_material;
	private TextView close_material;
	private LinearLayout material_1;
	private LinearLayout material_2;
	private LinearLayout material_3;
	private MaterialListInfo materialListInfo;
	private ExpandableListView expandableListView;
	private ThreeExpanableAdapter expanableAdapter;
	public DrawerLayout drawerLayout;
	private TextView textView;
	private PopupWindow popupWindow;

	/**
	 * Each list starts with one placeholder entry, so its spinner has an item before any server
	 * data arrives.
	 */
	public String[] sections = { "无信息" };
	public String[] grades = { "无信息" };
	public String[] subjects = { "无信息" };
	public String[] versions = { "无信息" };

	private String[] pre_types;
	private String[] file_types;

	private String[] picPaths;// 备课的图片路径

	/**
	 * True after pictures are chosen and false after a document is chosen. It selects the upload
	 * branch in sureToCreate and how handler reads error states 2 and 3.
	 */
	private boolean isByPic = false;

	/**
	 * Only slots 0 to 3 and 8 are used: section, grade, subject, version and material code of the
	 * linked material. A null slot 0 means no material is linked, and sureToCreate then reads the
	 * manual spinners.
	 */
	public String[] material_update_info = new String[9];

	private String file_path;
	private String edufile_path;
	private File file;
	private File edu_file;

	private FormFile[] files;// 备课的文件

	/**
	 * The same list object is cleared and refilled in place, so every adapter built by
	 * setTreeExpanableList wraps this one instance.
	 */
	private List<MaterialContentInfo.TeachingBookMaterialContent> contentInfos = new ArrayList<MaterialContentInfo.TeachingBookMaterialContent>();

	@Override
	public int getLayoutId() {
		// The lists are shared with the main screen. If any list is missing they are fetched from
		// the server, and until then a missing list shows "无信息".
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;

		if (sections == null || versions == null || grades == null
				|| subjects == null) {
			if (sections == null) sections = new String[] { "无信息" };
			if (versions == null) versions = new String[] { "无信息" };
			if (grades == null) grades = new String[] { "无信息" };
			if (subjects == null) subjects = new String[] { "无信息" };
			getMaterialAllInfo();
		}

		// The positions of these arrays match the positions of the pre_type and file_type
		// spinners, and sureToCreate indexes them by the selected position.
		pre_types = getResources().getStringArray(R.array.pre_type);
		file_types = new String[] { "导学案", "教案", "教学设计" };
		return R.layout.create_publicpre;
	}

	/**
	 * Fetches every section, subject and version; grades are left alone because setGradeBySchool
	 * loads them per section. Only an OK reply replaces the arrays, and then setMaterial rebuilds
	 * the spinners. Failures and parse errors leave the placeholders in place.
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

								// Rebuilds the spinner adapters from the new arrays and reloads
								// grades for the first section.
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
	 * Title bar child 2 is made visible and sent to onClick. initView must fill the view fields
	 * before getMaterialInfo, because its callback writes to material_list and materail_info.
	 */
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发起备课");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
		getMaterialInfo();
	}

	/**
	 * Loads the materials the user has linked into material_list, with one extra first entry
	 * meaning "none". Spinner position p therefore maps to teachingBookToList index p-1. For
	 * example, two linked books give three entries, and choosing position 2 reads list item 1.
	 * Each call replaces both the adapter and the selection listener.
	 */
	private void getMaterialInfo() {
		SokeApi.loadData("selectUserMaterial", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								materialListInfo = GsonUtils
										.fromJson(responseBody,
												MaterialListInfo.class);
								TLog.log("materialListInfo="
										+ materialListInfo);
								// The array is one longer than the list so that slot 0 can hold
								// the "none" entry.
								String[] materials = new String[materialListInfo.teachingBookToList
										.size() + 1];
								materials[0] = "未关联教材信息";
								for (int i = 0; i < materials.length - 1; i++) {
									MaterialListInfo.TeachingBookTo bookTo = materialListInfo.teachingBookToList
											.get(i);
									materials[i + 1] = bookTo.section
											+ bookTo.grade + bookTo.subject
											+ bookTo.version;
								}

								material_list.setAdapter(new ArrayAdapter<String>(
										CreatePublicPreparation.this,
										R.layout.textview_normal, materials));
								material_list
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												// Choosing "none" empties the content tree and nulls
												// the material slots, so sureToCreate takes the
												// manual-spinner path again.
												if (position == 0) {
													contentInfos.clear();
													setTreeExpanableList(contentInfos);
													material_update_info[0] = null;
													material_update_info[1] = null;
													material_update_info[2] = null;
													material_update_info[3] = null;
													material_update_info[8] = null;
													showMaterailChoices(true);// 显示选择具体教材
												} else {
													// A linked material hides the manual pickers. Its
													// fields are copied into material_update_info, and
													// its content tree is requested by material_id.
													showMaterailChoices(false);
													material_update_info[0] = materialListInfo.teachingBookToList
															.get(position - 1).section;
													material_update_info[1] = materialListInfo.teachingBookToList
															.get(position - 1).grade;
													material_update_info[2] = materialListInfo.teachingBookToList
															.get(position - 1).subject;
													material_update_info[3] = materialListInfo.teachingBookToList
															.get(position - 1).version;
													material_update_info[8] = materialListInfo.teachingBookToList
															.get(position - 1).material_code;

													materail_info
															.setText(materials[position]);
													getContentList(materialListInfo.teachingBookToList
															.get(position - 1).material_id);
												}
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent) {

											}
										});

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
	 * true shows the two manual picking blocks and hides the third block; false does the reverse.
	 */
	private void showMaterailChoices(boolean showChoices) {
		if (showChoices) {
			material_1.setVisibility(View.VISIBLE);
			material_2.setVisibility(View.VISIBLE);
			material_3.setVisibility(View.GONE);
		} else {
			material_1.setVisibility(View.GONE);
			material_2.setVisibility(View.GONE);
			material_3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the shared contentInfos with the chapters of the given material and rebuilds the
	 * tree adapter. Parse errors and failures are ignored, so the previous tree stays.
	 */
	private void getContentList(int id) {

		SokeApi.loadData("selectTeachingBookMaterialContentList",
				new RequestParams("id", id), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								MaterialContentInfo contentInfo = GsonUtils
										.fromJson(responseBody,
												MaterialContentInfo.class);
								contentInfos.clear();
								contentInfos
										.addAll(contentInfo.teachingBookMaterialContents);
								setTreeExpanableList(contentInfos);
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	/**
	 * Builds a fresh adapter each time instead of notifying the old one, so the tree always
	 * reflects the list it is given.
	 */
	protected void setTreeExpanableList(
			List<MaterialContentInfo.TeachingBookMaterialContent> infos) {
		expanableAdapter = new ThreeExpanableAdapter(this, infos, 3);
		expandableListView.setAdapter(expanableAdapter);
	}

	private void initView() {
		title = (EditText) findViewById(R.id.title);
		material_1 = (LinearLayout) findViewById(R.id.material_1);
		material_2 = (LinearLayout) findViewById(R.id.material_2);
		material_3 = (LinearLayout) findViewById(R.id.material_3);

		filename = (TextView) findViewById(R.id.filename);
		last_time = (TextView) findViewById(R.id.last_time);
		last_time.setOnClickListener(this);
		materail_info = (TextView) findViewById(R.id.materail_info);

		choosefile = (TextView) findViewById(R.id.choosefile);
		chapter = (EditText) findViewById(R.id.chapter);
		// Section and lesson-period fields unlock in a chain. Text in chapter enables measure, and
		// text in measure enables clazz. Emptying chapter clears measure, whose own watcher then
		// clears and disables clazz.
		chapter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					measure.setEnabled(false);
					measure.setText("");
				} else {
					measure.setEnabled(true);
				}
			}
		});
		// measure is looked up after chapter's watcher is attached. That watcher only runs on
		// later edits, so by then the field is set.
		measure = (EditText) findViewById(R.id.measure);
		measure.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					clazz.setEnabled(false);
					clazz.setText("");
				} else {
					clazz.setEnabled(true);
				}
			}
		});
		clazz = (EditText) findViewById(R.id.clazz);
		// Both start disabled so that a section or period cannot be entered before a chapter.
		measure.setEnabled(false);
		clazz.setEnabled(false);
		edu_filename = (TextView) findViewById(R.id.edu_filename);
		is_allpeople = (CheckedTextView) findViewById(R.id.is_allpeople);
		is_allpeople.setOnClickListener(this);
		manage_material = (TextView) findViewById(R.id.manage_material);
		material_list = (Spinner) findViewById(R.id.material_list);
		// Only the selected position is sent, as coordinaryInfoOpen.type. For example, "我的机构" is
		// sent as "2".
		range = (Spinner) findViewById(R.id.range);
		range.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, new String[] { "所有人", "我的好友", "我的机构",
						"我的联盟" }));

		show_material = (TextView) findViewById(R.id.show_material);
		close_material = (TextView) findViewById(R.id.close_material);
		show_material.setOnClickListener(this);
		close_material.setOnClickListener(this);

		expandableListView = (ExpandableListView) findViewById(R.id.list);

		// Placeholder until getMaterialInfo replaces it with the user's materials.
		material_list.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, new String[] { "未关联教材信息" }));

		choose_edufile = (TextView) findViewById(R.id.choose_edufile);
		commit = (Button) findViewById(R.id.commit_button);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// The close button's arrow follows the drawer: draw_left once it is more than half open or
		// fully opened, and draw_right otherwise or when closed.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				close_material.setBackgroundResource(R.drawable.draw_right);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (slideOffset > 0.5)
					close_material.setBackgroundResource(R.drawable.draw_left);
				else
					close_material.setBackgroundResource(R.drawable.draw_right);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				close_material.setBackgroundResource(R.drawable.draw_left);
			}
		});
		manage_material.setOnClickListener(this);
		commit.setOnClickListener(this);
		choosefile.setOnClickListener(this);
		choose_edufile.setOnClickListener(this);

		material = (Spinner) findViewById(R.id.material);
		subject = (Spinner) findViewById(R.id.subject);
		school_type = (Spinner) findViewById(R.id.school_type);
		grade = (Spinner) findViewById(R.id.grade);

		// Uses whatever arrays getLayoutId left, either the shared lists or the placeholders.
		setMaterial();
		pre_type = (Spinner) findViewById(R.id.pre_type);
		pre_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, pre_types));
		file_type = (Spinner) findViewById(R.id.file_type);
		file_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, file_types));

		// Starts in manual mode, which matches position 0 ("none") of material_list.
		showMaterailChoices(true);
	}

	/**
	 * Rebinds the version, subject and section spinners to the current arrays. The section
	 * listener reloads grades on every section change. The direct setGradeBySchool(0) loads grades
	 * for the first section without waiting for a selection event.
	 */
	private void setMaterial() {
		material.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, subjects));
		school_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, sections));
		school_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setGradeBySchool(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		setGradeBySchool(0);
	}

	/**
	 * The section name at the given position is sent as the filter, so position must be inside the
	 * current sections array.
	 */
	private void setGradeBySchool(int position) {
		// Each listed answer replaces grades and the grade adapter with the list for this section.
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams(
				"section", sections[position]), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// An error reply has no grade list; the grades shown stay as they were.
				if (!Utils.isOK(responseBody)) {
					return;
				}
				MaterialAllInfo materialAllInfo = GsonUtils
						.fromJson(responseBody, MaterialAllInfo.class);
				grades = new String[materialAllInfo.teachingBookGrades.size()];
				for (int i = 0; i < grades.length; i++) {
					grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
				}
				grade.setAdapter(new ArrayAdapter<String>(
						CreatePublicPreparation.this,
						R.layout.textview_normal, grades));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_material:
			drawerLayout.closeDrawer(Gravity.END);
			break;
		case R.id.show_material:
			drawerLayout.openDrawer(Gravity.END);
			break;
		// Both pickers use request code 1, and onActivityResult tells them apart by result code: 1
		// for a document, 2 for pictures.
		case R.id.choosefile:
			String[] choices = { "选择图片", "选择文档" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择上传类型");
			builder.setItems(choices, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent1 = new Intent(
								CreatePublicPreparation.this,
								ChoosePicsForPreparationUI.class);
						startActivityForResult(intent1, 1);
						break;
					case 1:
						Intent intent = new Intent(CreatePublicPreparation.this,
								FolderActivity.class);
						intent.putExtra("type", 1);
						startActivityForResult(intent, 1);
						break;

					default:
						break;
					}

				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			break;
		case R.id.commit_button:// 提交
			// All checks and the upload happen in sureToCreate.
			sureToCreate();
			break;
		case R.id.last_time:
			setLastTime();
			break;
		case R.id.choose_edufile:
			Intent intentEdu = new Intent(this, EduEnvironmentUI.class);
			// The learning-situation resource picker returns its name and id under request code 3.
			startActivityForResult(intentEdu, 3);
			break;
		case R.id.is_allpeople:
			// The checked state is flipped by hand and read later in sureToCreate as "1" or "0".
			is_allpeople.toggle();
			break;
		case R.id.manage_material:
			goToOtherActivityForResult(MaterialListUI.class);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 covers both content pickers. The last choice replaces the shown name and
		// isByPic, and result code 4 reloads the linked material list.
		if (requestCode == 1) {
			if (resultCode == 1) {
				file_path = data.getStringExtra("filepath");
				file = new File(file_path);
				filename.setText(file.getName());
				isByPic = false;
			} else if (resultCode == 2) {
				picPaths = data.getStringArrayExtra("filePaths");
				filename.setText("图片发起备课(" + picPaths.length + "张)");
				isByPic = true;
			} else if (resultCode == 4) {
				getMaterialInfo();
			}
		} else if (requestCode == 2) {
			if (data == null)
				return;
			edufile_path = data.getStringExtra("filepath");
			edu_file = new File(edufile_path);
			edu_filename.setText(edu_file.getName());
			eduByFile = true;
		} else if (requestCode == 3) {
			if (data != null) {
				edu_filename.setText(data.getStringExtra("name"));
				edu_resorce_id = data.getIntExtra("id", -1);
				eduByFile = false;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the date-time picker seeded with the current time in the same format the deadline is
	 * compared in. The picker writes its result into last_time.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setLastTime() {
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, date);
		dateTimePicKDialog.dateTimePicKDialog(last_time);
	}

	/**
	 * Checks the title, deadline, chosen content and document size in order. Each failure shows a
	 * toast and returns before any upload starts.
	 */
	private void sureToCreate() {
		if (TextUtils.isEmpty(title.getText().toString())) {
			ToastUtils.show("请设置备课标题");
			return;
		}
		if (TextUtils.isEmpty(last_time.getText().toString())) {
			ToastUtils.show("请设置截止时间");
			return;
		}

		// The deadline is compared with the start of tomorrow. A negative difference stops
		// submission with a request for a date after today.
		String tomorrowStart = StringUtils.getTomorowData() + " 00:00:00";
		TLog.log("当前时间：" + tomorrowStart);
		if (StringUtils.calDateDifferent(tomorrowStart, last_time.getText()
				.toString()) < 0) {
			ToastUtils.show("请选择今日之后的日期");
			return;
		}

		if (TextUtils.isEmpty(filename.getText().toString())) {
			ToastUtils.show("请选择备课资源");
			return;
		}
		// Only the document in file is size-checked; chosen pictures are not measured here.
		if (file != null && Utils.isTooBig(file)) {
			ToastUtils.show("您选择的文件大于10M");
			return;
		}

		// Final so the worker threads can still add type and the resource id before posting.
		final Map<String, String> parames = new HashMap<>();

		parames.put("coordinaryInfoOpen.co_title", title.getText().toString());
		parames.put("coordinaryInfoOpen.type", range.getSelectedItemPosition()
				+ "");
		parames.put("coordinaryInfoOpen.is_allpeople", is_allpeople.isChecked() ? "1"
				: "0");
		// With no linked material, values come from the four manual spinners (an empty grade while
		// the section's grades are not listed); with one, they come from material_update_info, and
		// only that path sends user_material_code.
		if (material_update_info[0] == null) {
			parames.put("coordinaryInfoOpen.subject",
					subjects[subject.getSelectedItemPosition()]);
			parames.put("coordinaryInfoOpen.school_type",
					sections[school_type.getSelectedItemPosition()]);
			parames.put("coordinaryInfoOpen.grade", grade.getSelectedItemPosition() < 0 ? ""
					: grades[grade.getSelectedItemPosition()]);
			parames.put("resource.res_version",
					versions[material.getSelectedItemPosition()]);
		} else {
			parames.put("coordinaryInfoOpen.school_type",
					material_update_info[0]);
			parames.put("coordinaryInfoOpen.grade", material_update_info[1]);
			parames.put("coordinaryInfoOpen.subject", material_update_info[2]);
			parames.put("resource.res_version", material_update_info[3]);
			parames.put("coordinaryInfoOpen.user_material_code",
					material_update_info[8]);
		}

		parames.put("resource.res_chapter", chapter.getText().toString());
		parames.put("resource.res_section", measure.getText().toString());
		parames.put("resource.res_lessonPeriod", clazz.getText().toString());
		// pre_types and file_types are indexed by spinner position, so each spinner's adapter must
		// be built from the same array.
		parames.put("coordinaryInfoOpen.co_type",
				pre_types[pre_type.getSelectedItemPosition()]);

		parames.put("resource.doc_type",
				file_types[file_type.getSelectedItemPosition()]);
		parames.put("coordinaryInfoOpen.latest_time", last_time.getText()
				.toString());

		FrameLayout loading = (FrameLayout) View.inflate(this,
				R.layout.loading, null);
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("正在上传文件，请稍等...");
		// A full-screen focusable popup with outside touches off blocks the
		// form while the upload runs.
		popupWindow = new PopupWindow(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置焦点为可点击
		popupWindow.setFocusable(true);
		// 设置弹窗内可点击
		popupWindow.setTouchable(true);
		// 设置弹窗外不可点击
		popupWindow.setOutsideTouchable(false);

		// Both branches show the blocking popup first, then build the parts on a worker thread.
		// The optional learning-situation part is added before the content parts. The branches
		// differ only in the content field name ("uploads" for pictures, "uploadFile" for a
		// document) and in the endpoint.
		try {
			if (isByPic) {
				// Each picture becomes its own FormFile under the same field name, and all of them
				// are sent together as one array.
				files = new FormFile[picPaths.length];
				for (int i = 0; i < picPaths.length; i++) {
					TLog.log("picPaths[" + i + "]=" + picPaths[i]);
					File file = new File(picPaths[i]);
					files[i] = new FormFile(file.getName(), file, "uploads",
							"application/octet-stream");
				}
				popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
				ThreadUtils.runInThread(new Runnable() {

					@Override
					public void run() {
						try {
							List<FormFile[]> formFiles = new ArrayList<>();
							// A non-empty learning-situation name means something was chosen. A
							// file choice is attached under "analysisFile"; a resource choice is
							// sent only as coordinaryInfoOpen.r_resource_id. Every path sets type
							// to "1".
							if (!TextUtils.isEmpty(edu_filename.getText())) {
								if (eduByFile) {
									FormFile eduFileUpload = new FormFile(
											edu_file.getName(), edu_file,
											"analysisFile",
											"application/octet-stream");
									FormFile[] edu = { eduFileUpload };
									formFiles.add(edu);
									parames.put("type", "1");
								} else {
									parames.put("type", "1");
									parames.put(
											"coordinaryInfoOpen.r_resource_id",
											edu_resorce_id + "");
								}
							} else
								parames.put("type", "1");

							// The content array is always the last entry of formFiles.
							formFiles.add(files);// 备课的内容

							// handler is given to the requester, so replies, failures and progress
							// come back to handler's message loop.
							SocketHttpRequester.post(ApiHttpClient
									.getAbsoluteApiUrl("insertPicCoordinaryInfoOpen"),
									parames, formFiles, handler, null);
						} catch (Exception e) {
							e.printStackTrace();
							// handled on the UI thread as a failed upload
							handler.sendEmptyMessage(3);
						}
					}
				});
			} else {
				// The document branch sends exactly one file, the one recorded when the document
				// was picked.
				files = new FormFile[1];
				files[0] = new FormFile(file.getName(), file, "uploadFile",
						"application/octet-stream");
				popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
				ThreadUtils.runInThread(new Runnable() {

					@Override
					public void run() {
						try {
							List<FormFile[]> formFiles = new ArrayList<>();
							if (!TextUtils.isEmpty(edu_filename.getText())) {
								if (eduByFile) {
									FormFile eduFileUpload = new FormFile(
											edu_file.getName(), edu_file,
											"analysisFile",
											"application/octet-stream");
									FormFile[] edu = { eduFileUpload };
									formFiles.add(edu);
									parames.put("type", "1");
								} else {
									parames.put("type", "1");
									parames.put(
											"coordinaryInfoOpen.r_resource_id",
											edu_resorce_id + "");

								}
							} else
								parames.put("type", "1");
							formFiles.add(files);

							SocketHttpRequester.post(ApiHttpClient
									.getAbsoluteApiUrl("insertCoordinaryInfoOpen"),
									parames, formFiles, handler, null);
						} catch (Exception e) {
							e.printStackTrace();
							// handled on the UI thread as a failed upload
							handler.sendEmptyMessage(3);
						}
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set only by the request 3 result.
	 */
	private int edu_resorce_id;
	/**
	 * true attaches edu_file as a file; false sends edu_resorce_id instead.
	 */
	private boolean eduByFile;
	/**
	 * The no-argument Handler binds to the thread that creates this activity. Messages from the
	 * upload thread therefore run where popup dismissal, toasts and finish can touch the UI.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// What 2 carries the server's JSON reply in obj. Every state branch, an unknown state
			// and a reply that fails to parse return, so the progress line below is reached only for
			// other messages.
			if (msg.what == 2) {
				String json = (String) msg.obj;
				TLog.log("json=" + json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					String state = jsonObject.getString("state");
					// 1:成功2：备课截止时间太早3:文档过大4:文档格式错误5:学情文档格式错误6:学情文档过大
					if ("1".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("成功发起备课");
						setResult(1);
						if (isByPic) {
							for (int i = 0; i < files.length; i++)
								files[i].getFile().delete();
						}
						finish();
						return;
					} else if ("2".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// For picture uploads, state 2 carries in info the number of the picture
						// the server rejected; for documents it means the deadline was too early.
						if (isByPic) {
							String info = jsonObject.getString("info");
							ToastUtils.show("第" + info + "张图片的格式不正确");
						} else
							ToastUtils.show("截止时间太早，应该选择今天之后的日期");
						return;
					} else if ("3".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// For picture uploads, state 3 only dismisses the popup without a message.
						if (!isByPic) {
							ToastUtils.show("协同文档过大");
						}
						return;
					} else if ("4".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("协同文档格式错误");
						return;
					} else if ("5".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("学情文档格式错误");
						return;
					} else if ("6".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("学情文档过大");
						return;
					} else {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("发起备课失败");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					ToastUtils.show("发起备课失败");
					return;
				}
			}

			// What 3 is a failed upload: the server answered with an error status, or the upload thread
			// threw.
			if (msg.what == 3) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				ToastUtils.show("上传失败");
				return;
			}
			// Other messages carry upload progress as arg1 done out of arg2 total.
			// Multiplying before dividing keeps the integer percentage, e.g. 3 of 12 gives
			// 3*100/12 = 25%, while 3/12*100 would give 0%.
			textView.setText("当前上传进度：" + msg.arg1 * 100 / msg.arg2 + "%");
		}

	};

	boolean uplaodOK = true;
}
