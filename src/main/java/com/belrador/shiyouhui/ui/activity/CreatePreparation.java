/*
 * Collects the fields for launching a collaborative lesson preparation, then sends them with one
 * or more files as a multipart upload. Setup runs as a chain of asynchronous requests: section,
 * subject and version lists fill the manual spinners, grades follow each section choice, and the
 * user's linked materials fill a spinner whose choice loads a chapter tree into a side drawer.
 * Only after the materials request finishes does the coordinator list load, or, in plan mode, an
 * empty adapter get bound. Results from the picker screens set shared fields such as file,
 * picPaths, isByPic and planInfo. The submit step reads all of this state, uploads on a worker
 * thread, and receives progress and the final reply through the handler on the UI thread.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryPlan;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.LaunchPreparationInfo;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MaterialContentInfo;
import com.belrador.shiyouhui.bean.MaterialListInfo;
import com.belrador.shiyouhui.bean.PlanDetailInfo;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.ChoosePlanUI;
import com.belrador.shiyouhui.ui.activity.detail.EduEnvironmentUI;
import com.belrador.shiyouhui.ui.activity.detail.MaterialListUI;
import com.belrador.shiyouhui.ui.adapter.ChooseCoordinationAdapter;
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

public class CreatePreparation extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private ListView listView;
	private LaunchPreparationInfo info;
	private ChooseCoordinationAdapter adapter;
	private FrameLayout pb;
	private LinearLayout head;
	private TextView show_material;
	private TextView close_material;
	/**
	 * Each array starts with one placeholder entry so the spinners have a row and position 0 is a
	 * valid index before server data arrives.
	 */
	public String[] sections = { "无信息" };
	public String[] grades = { "无信息" };
	public String[] subjects = { "无信息" };
	public String[] versions = { "无信息" };
	/**
	 * Parallel arrays filled by setPlanInfo with the plan's members other than the current user;
	 * names feeds the tip text and stages feeds the recipient list at submit time.
	 */
	private String[] names;
	private String[] stages;
	private Spinner material;// 材料版本
	private Spinner pre_type;// 备课类型
	private Spinner subject;// 学科
	private Spinner school_type;// 教学类型
	private Spinner grade;// 年级
	private Spinner file_type;// 资源类型
	private Spinner material_list;// 材料列表
	private String file_path;// 备课路径
	private String[] file_types;// 资源类型
	private String[] pre_types;
	public EditText title;
	public EditText chapter;
	public EditText measure;
	public EditText clazz;
	private TextView choosefile;
	private TextView choose_plan;
	private TextView last_time;
	private TextView plan_name;
	private TextView tip;
	private CheckedTextView is_allpeople;
	private CheckedTextView need_plan;
	private Button commit;
	public DrawerLayout drawerLayout;
	private ExpandableListView expandableListView;

	private TextView textView;

	private PopupWindow popupWindow;
	public TextView materail_info;
	private LinearLayout material_1;// 3个材料
	private LinearLayout material_2;
	private LinearLayout material_3;
	private MaterialListInfo materialListInfo;// 我的材料
	private ThreeExpanableAdapter expanableAdapter;
	private TextView filename;
	private File file;
	private TextView choose_edufile;// 选择教研环境
	private TextView edu_filename;
	/**
	 * Set from the environment picker's result, or -1 when that result carries no id.
	 */
	private int edu_resorce_id;
	private File edu_file;
	private String edufile_path;
	private TextView manage_material;// 管理材料
	private CoordinaryPlan planInfo;// 计划转备课的info
	private boolean doPlan;// 是否是根据计划备课
	private boolean eduByFile;// 教研环境是否是文件

	@Override
	public int getLayoutId() {
		// Starts from the lists already held by the global main object; any list still missing is
		// replaced by a placeholder and a full reload is requested.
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
			// The reload replaces sections, subjects and versions but not grades, which
			// setGradeBySchool loads per section.
			getMaterialAllInfo();
		}
		pre_types = getResources().getStringArray(R.array.pre_type);
		// The order of this array matches the file_type spinner, because submit indexes it with
		// the selected position.
		file_types = new String[]{"导学案","教案","教学设计"};
		
		// Without a plan extra, planInfo stays null until a plan is chosen; plan mode reads it in
		// setPlanInfo.
		planInfo = (CoordinaryPlan) getIntent().getSerializableExtra("planInfo");
		doPlan = getIntent().getBooleanExtra("doPlan", false);//是否是按照计划发起备课
		return R.layout.create_preparation;
	}

	/**
	 * Fills the three arrays in the server's order from one request, then rebinds the spinners
	 * through setMaterial. A failed request, an error body or a parse error leaves the current
	 * arrays in place.
	 */
	public void getMaterialAllInfo() {

		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] body) {
						try {
							if (Utils.isOK(body)) {
								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(body, MaterialAllInfo.class);

								// Each array is sized to its list, so a sectionList of 3 entries
								// gives 3 sections.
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
								// Rebinding also asks for the grades of the first section, because
								// setMaterial calls setGradeBySchool(0).
								setMaterial();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发起备课");
		// This child's click goes to this activity's onClick, which dispatches on the view id.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// The views must exist before getMaterialInfo, whose reply fills material_list and, later,
		// the expandable chapter list.
		initView();
		getMaterialInfo();
	}

	/**
	 * In normal mode the coordinator groups come from the server. In plan mode the list gets an
	 * adapter over an empty info object with the plan flag set, because the recipients come from
	 * the plan.
	 */
	private void initOtherData() {

		if (!doPlan) {// 根据计划发起备课，不需要再获取协同组
			getCoordination();
		} else {
			pb.setVisibility(View.GONE);
			adapter = new ChooseCoordinationAdapter(new LaunchPreparationInfo(),
					CreatePreparation.this);
			adapter.setFlag(doPlan);
			listView.setAdapter(adapter);
		}
	}

	// 获取我的材料
	private void getMaterialInfo() {
		// initOtherData runs from onFinish, which the async handler calls after success or failure
		// alike. The coordinator step therefore still runs when the material list fails, and runs
		// again each time materials are reloaded.
		SokeApi.loadData("selectUserMaterial", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						initOtherData();
						super.onFinish();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] body) {

						try {
							if (Utils.isOK(body)) {
								materialListInfo = GsonUtils.fromJson(body,
										MaterialListInfo.class);
								TLog.log("materialListInfo=" + materialListInfo);
								// One extra leading slot holds the "no linked material" entry.
								// With 2 linked books the spinner has 3 rows, and row p maps to
								// teachingBookToList index p - 1.
								final String[] materials = new String[materialListInfo.teachingBookToList
										.size() + 1];
								materials[0] = "未关联教材信息";
								for (int i = 0; i < materials.length - 1; i++) {

									MaterialListInfo.TeachingBookTo bookTo = materialListInfo.teachingBookToList
											.get(i);
									// The label joins section, grade, subject and version with no
									// separator.
									materials[i + 1] = bookTo.section
											+ bookTo.grade + bookTo.subject
											+ bookTo.version;
								}
								material_list
										.setAdapter(new ArrayAdapter<String>(
												CreatePreparation.this,
												R.layout.textview_normal,
												materials));

								material_list
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> arg0,
													View arg1, int position,
													long arg3) {
												// Row 0 clears the chapter tree and the written
												// slots of material_update_info. A null slot 0 makes
												// submit fall back to the manual spinners, which
												// become visible again.
												if (position == 0) {
													contentInfos.clear();
													setTreeExpanableList(contentInfos);
													material_update_info[0] = null;
													material_update_info[1] = null;
													material_update_info[2] = null;
													material_update_info[3] = null;
													material_update_info[8] = null;
													showMaterailChoices(true);
												} else {
													showMaterailChoices(false);
													// 获取目录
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
													// The chapter tree for the chosen book is loaded by
													// its material_id.
													getContentList(materialListInfo.teachingBookToList
															.get(position - 1).material_id);
												}
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> arg0) {

											}
										});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});

	}

	// 显示spinner
	private void showMaterailChoices(boolean showChoices) {
		// True shows the two rows of manual spinners and hides the linked-material row; false does
		// the reverse.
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

	// 获取材料下的章
	private void getContentList(int id) {
		// Replaces the shared contentInfos in place with the returned chapters and rebuilds the
		// tree. An error body or a failure leaves the current tree unchanged.
		SokeApi.loadData("selectTeachingBookMaterialContentList",
				new RequestParams("id", id), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] body) {
						try {
							if (Utils.isOK(body)) {
								MaterialContentInfo contentInfo = GsonUtils
										.fromJson(body,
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
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	// 设置一级目录
	protected void setTreeExpanableList(
			List<MaterialContentInfo.TeachingBookMaterialContent> contentInfos) {
		// A new adapter is built on every call over the same list instance.
		expanableAdapter = new ThreeExpanableAdapter(this, contentInfos, 1);
		expandableListView.setAdapter(expanableAdapter);
	}

	private void getCoordination() {
		// Any exception while parsing or binding, and any network failure, opens a dialog whose
		// buttons either finish the activity or call this method again.
		SokeApi.loadData("getLaunchPreparation.html", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] body) {
						try {
							info = GsonUtils.fromJson(body,
									LaunchPreparationInfo.class);
							showList();
						} catch (Exception e) {
							ifFail();
						}
					}

					// A new dialog is built each time, so repeated failures show one dialog per
					// attempt.
					private void ifFail() {

						AlertDialog.Builder builder = new AlertDialog.Builder(CreatePreparation.this);
						builder.setTitle("提示");
						builder.setMessage("获取备课组信息失败,是否重新加载");
						builder.setNegativeButton("退出",
								new AlertDialog.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										finish();
									}
								});
						builder.setPositiveButton("重新加载",
								new AlertDialog.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										getCoordination();
									}
								});
						builder.show();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ifFail();
					}
				});
	}

	protected void showList() {
		// Hides the progress overlay and binds a fresh adapter over the loaded groups.
		pb.setVisibility(View.GONE);
		adapter = new ChooseCoordinationAdapter(info, this);
		// The plan toggle may have been tapped before the list arrived.
		adapter.setFlag(need_plan.isChecked());
		listView.setAdapter(adapter);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		pb = (FrameLayout) findViewById(R.id.pb);
		head = (LinearLayout) View.inflate(this,
				R.layout.create_pre_head, null);
		title = (EditText) head.findViewById(R.id.title);
		material_1 = (LinearLayout) head.findViewById(R.id.material_1);
		material_2 = (LinearLayout) head.findViewById(R.id.material_2);
		material_3 = (LinearLayout) head.findViewById(R.id.material_3);

		filename = (TextView) head.findViewById(R.id.filename);
		last_time = (TextView) head.findViewById(R.id.last_time);
		materail_info = (TextView) head.findViewById(R.id.materail_info);
		choosefile = (TextView) head.findViewById(R.id.choosefile);

		chapter = (EditText) head.findViewById(R.id.chapter);
		// Chapter gates measure, and measure gates clazz. Emptying chapter disables and clears
		// measure, and clearing measure fires its own watcher, which disables and clears clazz.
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
		measure = (EditText) head.findViewById(R.id.measure);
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
		clazz = (EditText) head.findViewById(R.id.clazz);
		// Both start disabled because chapter starts empty, and the watchers only run on later
		// edits.
		measure.setEnabled(false);
		clazz.setEnabled(false);
		edu_filename = (TextView) head.findViewById(R.id.edu_filename);
		plan_name = (TextView) head.findViewById(R.id.plan_name);

		manage_material = (TextView) findViewById(R.id.manage_material);

		material_list = (Spinner) findViewById(R.id.material_list);
		show_material = (TextView) findViewById(R.id.show_material);
		close_material = (TextView) findViewById(R.id.close_material);
		show_material.setOnClickListener(this);
		close_material.setOnClickListener(this);
		expandableListView = (ExpandableListView) findViewById(R.id.list);
		// Shows only the placeholder entry until getMaterialInfo replaces this adapter.
		material_list.setAdapter(new ArrayAdapter<String>(
				CreatePreparation.this, R.layout.textview_normal, new String[] { "未关联教材信息" }));

		tip = (TextView) head.findViewById(R.id.tip);
		choose_edufile = (TextView) head.findViewById(R.id.choose_edufile);
		choose_plan = (TextView) head.findViewById(R.id.choose_plan);
		commit = (Button) findViewById(R.id.commit_button);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// The close handle's arrow points left once the drawer is more than half open and right
		// otherwise, including when it settles closed.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				close_material
						.setBackgroundResource(R.drawable.draw_right);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (slideOffset > 0.5) {
					close_material
							.setBackgroundResource(R.drawable.draw_left);
				} else {
					close_material
							.setBackgroundResource(R.drawable.draw_right);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				close_material
						.setBackgroundResource(R.drawable.draw_left);
			}
		});
		need_plan = (CheckedTextView) head.findViewById(R.id.need_plan);
		is_allpeople = (CheckedTextView) head.findViewById(R.id.is_allpeople);
		is_allpeople.setOnClickListener(this);

		if (doPlan) {//根据计划发起备课，协同人和截止时间由计划决定
			need_plan.setVisibility(View.GONE);
			choose_plan.setVisibility(View.GONE);
			setPlanInfo();
		} else {
			// These two listeners exist only outside plan mode, so in plan mode the deadline stays
			// as setPlanInfo wrote it and the plan toggle cannot be used.
			need_plan.setOnClickListener(this);// 是否指定协同人
			last_time.setOnClickListener(this);// 设置截止时间
		}
		manage_material.setOnClickListener(this);
		commit.setOnClickListener(this);
		choose_plan.setOnClickListener(this);
		// This must come after setOnClickListener, which makes a view clickable. The plan picker
		// stays inert until the plan toggle is checked.
		choose_plan.setClickable(false);
		choosefile.setOnClickListener(this);
		choose_edufile.setOnClickListener(this);
		// The form is added as the list header so it scrolls together with the coordinator rows
		// below it.
		listView.addHeaderView(head);

		material = (Spinner) head.findViewById(R.id.material);
		subject = (Spinner) head.findViewById(R.id.subject);

		school_type = (Spinner) head.findViewById(R.id.school_type);
		grade = (Spinner) head.findViewById(R.id.grade);
		// All four manual spinners must be assigned before this call, because setMaterial binds
		// each of them.
		setMaterial();

		pre_type = (Spinner) head.findViewById(R.id.pre_type);
		pre_type.setAdapter(new ArrayAdapter<String>(CreatePreparation.this,
				R.layout.textview_normal, pre_types));

		file_type = (Spinner) head.findViewById(R.id.file_type);
		file_type.setAdapter(new ArrayAdapter<String>(CreatePreparation.this,
				R.layout.textview_normal, file_types));
		showMaterailChoices(true);
	}

	/**
	 * Binds versions, subjects and sections to their spinners. Each section choice reloads the
	 * grade list, and the grades for the first section are requested at once so the grade spinner
	 * is not empty.
	 */
	private void setMaterial() {
		material.setAdapter(new ArrayAdapter<String>(CreatePreparation.this,
				R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter<String>(CreatePreparation.this,
				R.layout.textview_normal, subjects));

		school_type.setAdapter(new ArrayAdapter<String>(CreatePreparation.this,
				R.layout.textview_normal, sections));
		school_type
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						setGradeBySchool(arg2);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		setGradeBySchool(0);
	}

	/**
	 * Asks for the grades of the named section and rebinds the grade spinner to them. The position
	 * must be within sections; with the placeholder array, the request sends the placeholder text.
	 */
	private void setGradeBySchool(int position) {
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams(
				"section", sections[position]), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] body) {
				// An error reply has no grade list; the grades shown stay as they were.
				if (!Utils.isOK(body)) {
					return;
				}
				MaterialAllInfo materialAllInfo = GsonUtils.fromJson(body,
						MaterialAllInfo.class);
				grades = new String[materialAllInfo.teachingBookGrades.size()];
				for (int i = 0; i < grades.length; i++) {
					grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
				}
				grade.setAdapter(new ArrayAdapter<String>(
						CreatePreparation.this, R.layout.textview_normal,
						grades));
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_material:// 关闭
			drawerLayout.closeDrawer(Gravity.END);
			break;
		case R.id.show_material:// 显示
			drawerLayout.openDrawer(Gravity.END);
			break;
		case R.id.choosefile:// 上传备课资源
			// Both choices use request code 1; onActivityResult tells them apart by result code,
			// with 2 for pictures and 1 for a document.
			final String[] choices = { "选择图片", "选择文档" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择上传类型");
			builder.setItems(choices, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent1 = new Intent(CreatePreparation.this,
								ChoosePicsForPreparationUI.class);
						startActivityForResult(intent1, 1);
						break;

					case 1:
						Intent intent = new Intent(CreatePreparation.this,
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
		case R.id.commit_button:
			sureToCreate();
			break;
		case R.id.last_time:// 设置时间
			setLastTime();
			break;
		case R.id.choose_edufile:// 选择教研环境
			Intent intentEdu = new Intent(this, EduEnvironmentUI.class);
			startActivityForResult(intentEdu, 3);
			break;
		case R.id.choose_plan:// 选择协同计划
			Intent intent = new Intent(this, ChoosePlanUI.class);
			startActivityForResult(intent, 4);
			break;
		case R.id.need_plan:// 协同计划
			need_plan.toggle();
			// Unchecking clears the chosen plan name and restores the hint tip. Checking switches
			// the tip to the coordinator label.
			if (!need_plan.isChecked()) {
				plan_name.setText("");
				tip.setText(getResources().getString(R.string.choose_virify_tip));
				tip.setTextColor(Color.parseColor("#429BDD"));
			} else {
				tip.setText("指定协同人：");
				tip.setTextColor(Color.BLACK);
			}
			// Until the coordinator list has arrived there is no adapter; showList applies the toggle.
			if (adapter != null) {
				adapter.setFlag(need_plan.isChecked());
				adapter.notifyDataSetChanged();
			}
			// While a plan is required, the plan picker is clickable and the deadline picker is
			// not, since the deadline then comes from the plan.
			choose_plan.setClickable(need_plan.isChecked());
			last_time.setClickable(!need_plan.isChecked());
			break;
		case R.id.is_allpeople:
			is_allpeople.toggle();
			break;
		case R.id.manage_material:// 管理材料
			goToOtherActivityForResult(MaterialListUI.class);
			break;
		case R.id.back:// 返回
			finish();
			break;

		default:
			break;
		}
	}

	private boolean isByPic = false;//根据图片发起备课

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 returns either one document path (result 1), an array of picture paths
		// (result 2), or a request to reload the linked materials (result 4).
		if (requestCode == 1) {
			if (resultCode == 1) {
				file_path = data.getStringExtra("filepath");
				TLog.log("file_path=" + file_path);
				// Document mode keeps this File for the size check and the upload, and clears the
				// picture flag.
				file = new File(file_path);
				filename.setText(file.getName());
				isByPic = false;
			} else if (resultCode == 2) {
				picPaths = data.getStringArrayExtra("filePaths");
				// For example, 3 paths label the resource as 3 pictures. The non-empty label is
				// what satisfies the resource check at submit.
				filename.setText("图片发起备课(" + picPaths.length + "张)");
				isByPic = true;
			} else if (resultCode == 4) {//重新加载我的材料
				getMaterialInfo();
			}
		} else if (requestCode == 2) {
			if (data == null) {
				return;
			}
			// A file-based environment is sent as its own file part at upload, so eduByFile is
			// set.
			edufile_path = data.getStringExtra("filepath");
			edu_file = new File(edufile_path);
			edu_filename.setText(edu_file.getName());
			eduByFile = true;
		} else if (requestCode == 3) {// 教研环境
			if (data != null) {
				// A chosen environment resource is sent by id instead of as a file, so eduByFile
				// is cleared.
				edu_filename.setText(data.getStringExtra("name"));
				edu_resorce_id = data.getIntExtra("id", -1);
				eduByFile = false;
			}
		} else if (requestCode == 4) {
			if (data != null) {
				// The picker returns a plan summary; getPlanInfo replaces it with the full record
				// before the form shows it.
				planInfo = (CoordinaryPlan) data.getSerializableExtra("info");
				getPlanInfo();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads one plan by the id in the current planInfo, passed in the path's query string, and
	 * replaces planInfo with the returned coordinaryPlanInfo. An error body, a parse error or a
	 * network failure shows a toast and keeps the old planInfo.
	 */
	private void getPlanInfo() {
		SokeApi.loadData(
				"selectCoordinaryPlanById.html?id=" + planInfo.id,
				null, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] body) {
						try {
							if (Utils.isOK(body)) {
								planInfo = GsonUtils.fromJson(body,
										PlanDetailInfo.class).coordinaryPlanInfo;
								TLog.log("planInfo=" + planInfo);
								setPlanInfo();
							} else {
								ToastUtils.show("获取计划信息失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取计划信息失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Shows the plan title and its members other than the current user, matched by user_stag. For
	 * members A, me and C, the match index is 1, names becomes [A, C] and the tip lists "A,C".
	 * With several matches, only the last index is excluded.
	 */
	private void setPlanInfo() {
		plan_name.setText(planInfo.title);
		StringBuffer sb = new StringBuffer();

		int position = -1;
		for (int j = 0; j < planInfo.coordinaryPlanUsers.size(); j++) {
			if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(planInfo.coordinaryPlanUsers
					.get(j).user_stag)) {
				position = j;
			}
		}
		if (position < 0) {
			names = new String[planInfo.coordinaryPlanUsers.size()];
			stages = new String[names.length];
			for (int i = 0; i < planInfo.coordinaryPlanUsers.size(); i++) {
				names[i] = planInfo.coordinaryPlanUsers.get(i).display_name;
				stages[i] = planInfo.coordinaryPlanUsers.get(i).user_stag;
			}
		} else {
			// One slot fewer because the matched user is skipped; members after that index shift
			// down by one.
			names = new String[planInfo.coordinaryPlanUsers.size() - 1];
			stages = new String[names.length];
			for (int i = 0; i < planInfo.coordinaryPlanUsers.size(); i++) {
				if (i < position) {
					names[i] = planInfo.coordinaryPlanUsers.get(i).display_name;
					stages[i] = planInfo.coordinaryPlanUsers.get(i).user_stag;
				} else {
					if (i > position) {
						names[i - 1] = planInfo.coordinaryPlanUsers.get(i).display_name;
						stages[i - 1] = planInfo.coordinaryPlanUsers.get(i).user_stag;
					}
				}
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (i == 0) {
				sb.append(names[i]);
			} else {
				sb.append("," + names[i]);
			}
		}
		tip.setText("指定协同人：" + sb.toString());
		tip.setTextColor(Color.BLACK);
		// The deadline is shown with its T separator replaced by a space, so a yyyy-MM-ddTHH:mm:ss
		// value reads as yyyy-MM-dd HH:mm:ss.
		last_time.setText(planInfo.latest_time.replace("T", " "));
	}

	@SuppressLint("SimpleDateFormat")
	private void setLastTime() {
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, date);
		dateTimePicKDialog.dateTimePicKDialog(last_time);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: title, deadline, deadline not
	 * before the start of tomorrow, resource, coordinators, file size, and plan chosen. Only when
	 * all pass are the parameters built and the upload started.
	 */
	private void sureToCreate() {
		if (TextUtils.isEmpty(title.getText().toString())) {
			ToastUtils.show("请设置备课标题");
		} else if (TextUtils.isEmpty(last_time.getText().toString())) {
			ToastUtils.show("请设置截止时间");
		} else {
			String tomorrowStart = StringUtils.getTomorowData() + " 00:00:00";
			TLog.log("当前时间：" + tomorrowStart);
			// A negative result is treated as a deadline earlier than tomorrow at 00:00:00.
			long different = StringUtils.calDateDifferent(tomorrowStart, last_time
					.getText().toString());
			if (different < 0) {
				ToastUtils.show("请选择今日之后的日期");
			} else if (TextUtils.isEmpty(filename.getText().toString())) {
				ToastUtils.show("请选择备课资源");
			} else if (doPlan || need_plan.isChecked() || adapter != null && adapter.msgs.size() != 0) {//未指定协同人时提示；根据计划备课或选择协同计划时不受影响
				// 正式开始创建
				if (file != null && Utils.isTooBig(file)) {
					ToastUtils.show("您选择的文件大于10M");
				} else if (need_plan.isChecked()
						&& TextUtils.isEmpty(plan_name.getText())) {
					ToastUtils.show("请先选择备课计划");
				} else {
					// Final so the upload threads can add the type and environment entries to the
					// same map.
					final Map<String, String> parames = new HashMap<>();
					parames.put("coordinaryInfo.co_title", title.getText()
							.toString());
					parames.put("coordinaryInfo.is_allpeople",
							is_allpeople.isChecked() ? "1" : "0");
					// A null slot 0 means no linked material is selected. Subject, section, grade
					// and version then come from the manual spinners, by their selected positions
					// (an empty grade while the section's grades are not listed). Otherwise they
					// come from material_update_info, along with the material code.
					if (material_update_info[0] == null) {
						parames.put("coordinaryInfo.subject",
								subjects[subject.getSelectedItemPosition()]);
						parames.put("coordinaryInfo.school_type",
								sections[school_type.getSelectedItemPosition()]);
						parames.put("coordinaryInfo.grade", grade.getSelectedItemPosition() < 0 ? ""
								: grades[grade.getSelectedItemPosition()]);
						parames.put("resource.res_version",
								versions[material.getSelectedItemPosition()]);
					} else {
						parames.put("coordinaryInfo.school_type",
								material_update_info[0]);
						parames.put("coordinaryInfo.grade",
								material_update_info[1]);
						parames.put("coordinaryInfo.subject",
								material_update_info[2]);
						parames.put("resource.res_version",
								material_update_info[3]);
						parames.put("coordinaryInfo.user_material_code",
								material_update_info[8]);
					}
					parames.put("resource.res_chapter", chapter.getText()
							.toString());
					parames.put("resource.res_section", measure.getText()
							.toString());
					parames.put("resource.res_lessonPeriod", clazz.getText()
							.toString());
					parames.put("coordinaryInfo.co_type",
							pre_types[pre_type.getSelectedItemPosition()]);
					parames.put("resource.doc_type",
							file_types[file_type.getSelectedItemPosition()]);
					parames.put("coordinaryInfo.latest_time", last_time
							.getText().toString());
					// In plan mode, recipients come from the plan and not from the list. Clearing
					// first keeps repeated submits from stacking entries. Stages [s1, s2] with
					// group 7 give ["s1=7", "s2=7"].
					if (doPlan || need_plan.isChecked()) {
						parames.put("coordinaryInfo.coordinary_plan_id","" + planInfo.id);
						virifys.clear();
						for (int i = 0; i < stages.length; i++) {
							virifys.add(stages[i] + "=" + planInfo.lesson_group_id);
						}
					}
					// A full-screen, focusable popup blocks the form during the upload. Its text
					// view is kept in textView so the handler can write progress into it.
					FrameLayout loading = (FrameLayout) View.inflate(this,
							R.layout.loading, null);
					textView = (TextView) loading.findViewById(R.id.tv);
					textView.setVisibility(View.VISIBLE);
					textView.setText("正在上传文件，请稍等...");
					popupWindow = new PopupWindow(loading,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					popupWindow.setFocusable(true);
					popupWindow.setTouchable(true);
					popupWindow.setOutsideTouchable(false);
					try {
						if (isByPic) {//图片上传
							// Each picture becomes a part named "uploads". The files array is kept
							// so the success branch can delete the pictures.
							files = new FormFile[picPaths.length];
							for (int i = 0; i < picPaths.length; i++) {
								TLog.log("picPaths[" + i + "]=" + picPaths[i]);
								File picFile = new File(picPaths[i]);
								FormFile formFile = new FormFile(
										picFile.getName(), picFile, "uploads",
										"application/octet-stream");
								files[i] = formFile;
							}
							popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
							ThreadUtils.runInThread(new Runnable() {

								@Override
								public void run() {
									try {
										List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
										// When an environment was chosen, a file-based one is sent
										// as its own part list ahead of the resource parts, and a
										// resource-based one is sent by id. Every path sets type
										// to "1".
										if (!TextUtils.isEmpty(edu_filename.getText())) {//教研环境资源
											if (eduByFile) {
												FormFile fileUpload = new FormFile(edu_file.getName(),edu_file, "analysisFile", "application/octet-stream");
												FormFile[] edu = { fileUpload };
												formFiles.add(edu);
												parames.put("type", "1");
											} else {
												parames.put("type", "1");
												parames.put("coordinaryInfo.r_resource_id", "" + edu_resorce_id);
											}
										} else {
											parames.put("type", "1");
										}
										formFiles.add(files);
										// The requester reports progress and the result through
										// handler. Plan mode sends the plan recipients, and
										// otherwise the adapter's selected entries are sent.
										SocketHttpRequester
												.post(ApiHttpClient
														.getAbsoluteApiUrl("commitPicPreparationLessonNew"),
														parames, formFiles, handler,
														doPlan || need_plan.isChecked() ? virifys
																: adapter.msgs);
									} catch (Exception e) {
										e.printStackTrace();
										// handled on the UI thread as a failed upload
										handler.sendEmptyMessage(3);
									}
								}
							});
						} else {//文档上传
							// Document mode sends the single chosen file as a part named
							// "uploadFile".
							files = new FormFile[1];
							FormFile fileUpload = new FormFile(file.getName(), file, "uploadFile", "application/octet-stream");
							files[0] = fileUpload;
							popupWindow.showAtLocation(main, Gravity.CENTER, 0,0);
							ThreadUtils.runInThread(new Runnable() {

								@Override
								public void run() {
									try {
										List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
										if (!TextUtils.isEmpty(edu_filename.getText())) {//教研环境资源
											if (eduByFile) {
												FormFile fileUpload = new FormFile(edu_file.getName(),edu_file, "analysisFile", "application/octet-stream");
												FormFile[] edu = { fileUpload };
												formFiles.add(edu);
												parames.put("type", "1");
											} else {
												parames.put("type", "1");
												parames.put("coordinaryInfo.r_resource_id", "" + edu_resorce_id);
											}
										} else {
											parames.put("type", "1");
										}
										formFiles.add(files);
										// Same upload as picture mode, but to the document
										// endpoint.
										SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("commitPreparationLesson.html"),parames, formFiles, handler, doPlan || need_plan.isChecked() ? virifys : adapter.msgs);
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
			} else {
				ToastUtils.show("请先指定协同人");
			}
		}
	}

	/**
	 * Shared by the submit step, its worker thread and the handler's success branch.
	 */
	private FormFile[] files;
	private String[] picPaths;

	/**
	 * Built during activity construction with no looper argument, so messages are handled on the
	 * main thread. A what of 2 carries the server's JSON reply in obj.
	 */
	Handler handler = new Handler() {

		// The created preparation's id from the last reply. It keeps its previous value, 0 at
		// first, when a reply has no id.
		private int id = 0;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				String json = (String) msg.obj;
				TLog.log("json=" + json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					String state = jsonObject.getString("state");
					try {
						id = jsonObject.getInt("id");
					} catch (Exception e) {
					}
					// On state "1" the popup closes, result code 1 is set and, in picture mode,
					// the uploaded picture files are deleted. A non-cancelable dialog then either
					// finishes the activity or opens the recorder screen with this id, flag 1 and
					// the after_create marker.
					if ("1".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("成功发起备课");
						setResult(1);
						if(isByPic){
							for (int i = 0; i < files.length; i++) {
								files[i].getFile().delete();
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(CreatePreparation.this);
						builder.setTitle("提示");
						builder.setCancelable(false);
						builder.setMessage("备课信息已上传完成，但备课仍未正式发布，点击“下一步”进行主备人发言，或点击“保存退出”，保存当前进度");
						builder.setNegativeButton("保存退出", new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
						builder.setPositiveButton("下一步", new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(CreatePreparation.this, CoordinatorRecoderUI.class);
								intent.putExtra("id", id);
								intent.putExtra("flag", 1);
								intent.putExtra("after_create", true);
								startActivity(intent);
								finish();
							}
						});
						builder.show();
						return;
					} else if ("2".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						if(isByPic){
							String info = jsonObject.getString("info");
							ToastUtils.show("第" + info + "张图片的格式不正确");
						} else {
							ToastUtils.show("截止时间太早，应该选择今天之后的日期");
						}
						return;
					} else if ("3".equals(state)) {
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// In picture mode state "3" only closes the popup and shows no message.
						if(!isByPic){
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
					} else if ("8".equals(state)) {
						// 没有设定审稿标准
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// State "8" parses the same reply again as a group list and joins the
						// group names with commas; groups X and Y give "X,Y" in the message.
						PreparationGroupInfo groupInfo = GsonUtils.fromJson(json, PreparationGroupInfo.class);
						String group_names = "";
						for (int i = 0; i < groupInfo.lessonGroupList.size(); i++) {
							if (i < groupInfo.lessonGroupList.size() - 1) {
								group_names += (groupInfo.lessonGroupList.get(i).group_name + ",");
							} else {
								group_names += groupInfo.lessonGroupList.get(i).group_name;
							}
						}
						ToastUtils.show("备课组：" + group_names + "的审稿人未设置审稿标准，无法发起备课");
						return;
					} else {
						// Any other state is reported as a generic launch failure.
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						ToastUtils.show("发起备课失败");
						return;
					}
				} catch (Exception e) {
					// A reply that is not JSON, or that has no state field, ends here with the
					// same generic failure.
					e.printStackTrace();
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					ToastUtils.show("发起备课失败");
					return;
				}
			}
			// A what of 3 is a failed upload: the server answered with an error status, or the upload
			// thread threw.
			if (msg.what == 3) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				ToastUtils.show("上传失败");
				return;
			}
			// Every other message is a progress report, where arg1 is the amount sent and arg2 the
			// total. For example, 512 of 2048 shows 25%. Every branch of the final response returns
			// before this line.
			textView.setText("当前上传进度：" + msg.arg1 * 100 / msg.arg2 + "%");
		}
	};
	boolean uplaodOK = true;
	/**
	 * Nine slots that hold the linked material's fields. A null slot 0 is the signal that no
	 * material is linked and that submit reads the manual spinners instead.
	 */
	public String[] material_update_info = new String[9];
	/**
	 * One list instance passed to every tree adapter, and cleared and refilled in place by the
	 * material callbacks.
	 */
	private List<MaterialContentInfo.TeachingBookMaterialContent> contentInfos = new ArrayList<>();
	/**
	 * Recipient entries of the form stage=groupId, rebuilt on each plan-mode submit.
	 */
	private List<String> virifys = new ArrayList<>();
}
