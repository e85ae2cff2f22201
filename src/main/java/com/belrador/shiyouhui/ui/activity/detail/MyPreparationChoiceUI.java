/*
 * Hosts one of five preparation screens chosen by the integer "flag" extra, labels the title bar
 * for it, and routes the right-hand bar button to an action for that screen. On the material
 * screen the action opens a dialog whose four spinners are filled by a chain of requests: section,
 * then grade for the chosen section, then subject for section and grade, then version for all
 * three. The loaded lists are kept in fields so that the final add request can map spinner
 * positions back to ids. On the analysis screen a file picked in another activity comes back
 * through onActivityResult and is uploaded. After a successful publish, upload or add, the hosted
 * fragment is told to reload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TeachingBookGradeInfo;
import com.belrador.shiyouhui.bean.TeachingBookSectionInfo;
import com.belrador.shiyouhui.bean.TeachingBookSubjectInfo;
import com.belrador.shiyouhui.bean.TeachingBookVersionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CreatePublicPreparation;
import com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.MaterialListFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.EduEnvironment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyPreparation;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.PersonalPreparation;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.PublicPreparation;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据 flag 动态加载对应的备课界面。
 */
public class MyPreparationChoiceUI extends BaseActivity implements
		View.OnClickListener {
	/**
	 * flag 0 personal，1 my 2 public 3list 4 edu
	 **/
	private int flag;
	/**
	 * Children are addressed by index: child 0 shows the title, child 1 is the right-hand button
	 * whose label is set per flag, and both 1 and 2 send clicks to onClick, which tells them apart
	 * by view id.
	 */
	public RelativeLayout title_bar;
	/**
	 * The single fragment taken from contents for this flag; reLoad is called on it after
	 * successful actions, and it stays null when flag is -1.
	 */
	private BasePagerFragment fragment;
	/**
	 * Kept across dialogs: once loaded, later dialogs build the section spinner from it instead of
	 * requesting sections again.
	 */
	private TeachingBookSectionInfo bookSectionInfo;
	/**
	 * Rebound each time showInsertDialog inflates a new dialog view, so request callbacks always
	 * write to the most recently opened dialog.
	 */
	private Spinner section, grade, subject, version;
	/**
	 * Indexed by flag in the same order as titles. All five are constructed with the activity but
	 * only the one at flag is added. Each must be a BasePagerFragment, since initBarTint casts it.
	 */
	private Fragment[] contents = { new PersonalPreparation(),
			new MyPreparation(), new PublicPreparation(),
			new MaterialListFragment(), new EduEnvironment(true) };
	/**
	 * Indexed by flag. Any flag other than -1 must lie in 0..4, or the lookup in initBarTint
	 * throws.
	 */
	private String[] titles = { "备课本", "集体备课", "公开备课", "我的教材", "学情分析" };
	/**
	 * These three are cleared every time the dialog opens, so null means "not loaded for the
	 * current dialog"; insertMaterialInfo relies on that.
	 */
	private TeachingBookGradeInfo bookGradeInfo;
	private TeachingBookSubjectInfo bookSubjectInfo;
	private TeachingBookVersionInfo bookVersionInfo;
	/**
	 * Each is set true just before its request and consumed by the first onItemSelected after the
	 * new adapter is set. That first reported selection then does not start a second request on
	 * top of the explicit load of item 0.
	 */
	private boolean sectionLoad;
	private boolean gradeLoad;
	private boolean subjectLoad;
	/**
	 * Path returned by the picker under "filepath" and the File built from it for the upload.
	 */
	private String edufile_path;
	private File edu_file;

	@Override
	public int getLayoutId() {
		return R.layout.mypreparation_choice_ui;
	}

	/**
	 * Reads flag here, with -1 when the extra is absent; in that case the bar keeps its layout
	 * defaults and no fragment is added.
	 */
	@Override
	protected void initBarTint() {
		flag = getIntent().getIntExtra("flag", -1);
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if (flag != -1) {
			((TextView) title_bar.getChildAt(0)).setText(titles[flag]);

			title_bar.getChildAt(2).setVisibility(View.VISIBLE);
			title_bar.getChildAt(2).setOnClickListener(this);

			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// The chosen fragment is placed into R.id.content and also kept in the field so that
			// later results can call reLoad on it.
			fragment = (BasePagerFragment) contents[flag];
			transaction.add(R.id.content, fragment);
			transaction.commit();
		}

		// Runs after the title is set. For flag 0 it replaces the title with "0/0"; for 1 to 4 it
		// relabels the right-hand button with the action that onClick performs.
		switch (flag) {
		case 0:
			((TextView) title_bar.getChildAt(0)).setText("0/0");
			break;
		case 1:
			((TextView) title_bar.getChildAt(1)).setText("发起");
			break;
		case 2:
			((TextView) title_bar.getChildAt(1)).setText("发布");
			break;
		case 3:
			((TextView) title_bar.getChildAt(1)).setText("添加");
			break;
		case 4:
			((TextView) title_bar.getChildAt(1)).setText("上传");
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The right-hand button does nothing for flag 0 or -1, since the inner switch has no case
		// for them.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			switch (flag) {
			case 1:
				startPreperation();
				break;
			case 2:
				Intent intent1 = new Intent(MyPreparationChoiceUI.this,
						CreatePublicPreparation.class);
				// Request code 2 is matched in onActivityResult; only result code 1 triggers a
				// reload.
				startActivityForResult(intent1, 2);
				break;
			case 3:
				showInsertDialog();
				break;
			case 4:
				Intent edu_intent = new Intent(MyPreparationChoiceUI.this,
						FolderActivity.class);
				// Both the "type" extra and the request code are 4; the returned "filepath" extra
				// is uploaded in onActivityResult.
				edu_intent.putExtra("type", 4);
				startActivityForResult(edu_intent, 4);
				break;
			}
			break;
		}
	}

	private void showInsertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择信息");
		View view = View.inflate(this, R.layout.insert_material_dialog, null);
		section = (Spinner) view.findViewById(R.id.section);
		grade = (Spinner) view.findViewById(R.id.grade);
		subject = (Spinner) view.findViewById(R.id.subject);
		version = (Spinner) view.findViewById(R.id.version);
		// Resets the lower three levels so that nothing from a previous dialog can be submitted.
		bookGradeInfo = null;
		bookSubjectInfo = null;
		bookVersionInfo = null;

		// On first use every spinner shows a single placeholder until getSection fills the section
		// spinner and starts the chain. Later dialogs reuse the cached sections and go straight to
		// grades.
		if (null == bookSectionInfo) {
			TLog.log("xxxxxx");

			section.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			grade.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			subject.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			version.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			getSection();
		} else {
			grade.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			subject.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));
			version.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, new String[] { "未选择" }));

			// The names are built in list order, so spinner position i corresponds to
			// sectionList.get(i); insertMaterialInfo depends on this.
			String[] sections = new String[bookSectionInfo.sectionList.size()];
			for (int i = 0; i < bookSectionInfo.sectionList.size(); i++) {
				sections[i] = bookSectionInfo.sectionList.get(i).section;
			}
			section.setAdapter(new ArrayAdapter<String>(this,
					R.layout.textview_normal, sections));
			// Unlike the listener in getSection, this one has no first-call guard, so every
			// selection it receives requests grades for that section.
			section.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					getGradeInfo(bookSectionInfo.sectionList.get(position).id);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			// Loads grades for the first section right away. With an empty section list this
			// get(0) throws outside any catch.
			getGradeInfo(bookSectionInfo.sectionList.get(0).id);
		}

		builder.setView(view);
		builder.setNegativeButton("取消", null);
		// A null negative listener just closes the dialog; the add button validates and submits
		// through insertMaterialInfo.
		builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				insertMaterialInfo();
			}
		});
		builder.show();
	}

	private void getSection() {
		// Arms the guard before the request so that the section listener set in onSuccess skips
		// its first callback.
		sectionLoad = true;
		SokeApi.loadData("selectSectionList", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// Utils.isOK decides whether the body is usable; otherwise only a
							// toast is shown and the spinners keep their placeholders.
							if (Utils.isOK(responseBody)) {
								bookSectionInfo = GsonUtils.fromJson(
										responseBody,
										TeachingBookSectionInfo.class);

								String[] sections = new String[bookSectionInfo.sectionList
										.size()];
								for (int i = 0; i < bookSectionInfo.sectionList
										.size(); i++) {
									sections[i] = bookSectionInfo.sectionList
											.get(i).section;
								}
								section.setAdapter(new ArrayAdapter<String>(
										MyPreparationChoiceUI.this,
										R.layout.textview_normal, sections));
								section.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> arg0, View arg1,
											int position, long arg3) {
										// The first callback is the selection the spinner reports
										// for its new adapter. Item 0 is already loaded by the
										// explicit call below, so only later user choices fetch
										// grades.
										if (sectionLoad) {
											sectionLoad = false;
										} else {
											getGradeInfo(bookSectionInfo.sectionList
													.get(position).id);
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> arg0) {
									}
								});
								getGradeInfo(bookSectionInfo.sectionList.get(0).id);
							} else {
								ToastUtils.show("获取学段信息失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");

					}
				});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CreatePublicPreparation reports a successful publish with result code 1.
		if(requestCode == 2 && resultCode == 1){
			fragment.reLoad();
		}
		// The upload branch runs for request code 4 whatever the result code is, as long as data
		// is present.
		if (requestCode == 4) {
			// When the picker returns no data the method returns here, which also skips the super
			// call at the end.
			if (null == data) {
				TLog.log("date=" +data);
				return;
			}
			edufile_path = data.getStringExtra("filepath");
			edu_file = new File(edufile_path);
			
			// The file name is sent as its own field alongside the file part.
			RequestParams params = new RequestParams("analysisFileFileName",edu_file.getName());
			// If the file cannot be opened, the exception is only printed and the request still
			// goes out carrying just the file name.
			try {
				params.put("analysisFile", edu_file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			final ProgressDialog dialog = new ProgressDialog(MyPreparationChoiceUI.this);
			dialog.setTitle("提示");
			dialog.setMessage("正在上传文件请稍等");
			dialog.setCancelable(false);//触摸屏幕和按操作键都不能取消对话框
			dialog.show();
			
			SokeApi.loadData("uploadAnalysisFile", params,
					new AsyncHttpResponseHandler() {
						
						
						// AsyncHttpResponseHandler calls onFinish after either success or failure,
						// so the non-cancelable progress dialog is always dismissed.
						@Override
						public void onFinish() {
							dialog.dismiss();
							super.onFinish();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
							// The state arrives as a string: "1" reloads the list, "4" means the
							// file does not meet the requirements, "5" means it is too large, and
							// "2", "3", any other value or an unparsable body all show the generic
							// upload failure.
							String state = new JSONObject(new String(
										responseBody)).getString("state");
								if("1".equals(state)){
									fragment.reLoad();
								}else if("2".equals(state)){
									ToastUtils.show("上传文件失败");
								}else if("3".equals(state)){
									ToastUtils.show("上传文件失败");
								}else if("4".equals(state)){
									ToastUtils.show("文件不符合要求");
								}else if("5".equals(state)){
									ToastUtils.show("文件过大");
								}else{
									ToastUtils.show("上传文件失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("上传文件失败");

							}

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							ToastUtils.show("网络异常");
						}
					});

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 判断是否可以发起集体备课：state 为 2 时弹出备课组提示框，
	 * 否则进入创建备课的第一步界面。
	 */
	protected void startPreperation() {
		SokeApi.loadData("isPreparationLessonOk.html", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The platform default charset is used to turn the body into text.
						String result = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(result);
							// getInt throws JSONException when "state" is missing or not numeric,
							// which is caught below. Every value other than 2, for example 1,
							// opens the first creation step.
							if (jsonObject.getInt("state") == 2) {
								showDialog();
							} else {
								Intent intent = new Intent(
										MyPreparationChoiceUI.this,
										CreatePreFirstStep.class);
								// Starts the first creation step with request code 1.
								startActivityForResult(intent, 1);

							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});

	}

	// 展示一个对话框提醒用户是否加入备课组
	protected void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示：");
		builder.setMessage("您未加入备课组，或备课组人员少于2人");
		builder.setPositiveButton("加入备课组",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishes with result code 2 for the activity that started this one,
						// leaving the join step to it.
						setResult(2);
						finish();
					}
				});
		builder.setNegativeButton("创建备课组",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Opens group creation without waiting for a result; this activity stays
						// underneath.
						Intent intent = new Intent(MyPreparationChoiceUI.this,
								CreatePreperationGroupUI.class);
						startActivity(intent);

					}
				});

		builder.create().show();
	}

	protected void getGradeInfo(final int id) {
		// The argument is the section id. It is final so that the grade listener and the first
		// subject load can forward it.
		gradeLoad = true;
		SokeApi.loadData("selectGradeList",
				new RequestParams("teachingBookTo.section_id", id),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {
							if (Utils.isOK(responseBody)) {
								bookGradeInfo = GsonUtils.fromJson(
										responseBody,
										TeachingBookGradeInfo.class);

								String[] grades = new String[bookGradeInfo.gradeList
										.size()];
								for (int i = 0; i < bookGradeInfo.gradeList
										.size(); i++) {
									grades[i] = bookGradeInfo.gradeList.get(i).grade;
								}
								grade.setAdapter(new ArrayAdapter<String>(
										MyPreparationChoiceUI.this,
										R.layout.textview_normal, grades));
								grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> arg0, View arg1,
											int position, long setlectId) {
										// Skips the grade spinner's first callback; item 0 is
										// loaded by the explicit getSubjectInfo call below.
										if (gradeLoad)
											gradeLoad = false;
										else
											getSubjectInfo(id,
													bookGradeInfo.gradeList
															.get(position).id);
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> arg0) {
									}
								});
								// For example, for section 3 whose first grade has id 7, this
								// requests subjects with section_id 3 and grade_id 7.
								getSubjectInfo(id,
										bookGradeInfo.gradeList.get(0).id);
							} else {
								ToastUtils.show("获取年级信息失败");
							}

						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");

					}
				});
	}

	protected void getSubjectInfo(final int sectionId, final int gradeId) {
		// Both ids are captured so that each subject selection can request versions for the full
		// section, grade and subject triple.
		subjectLoad = true;
		RequestParams params = new RequestParams();
		params.put("teachingBookTo.section_id", sectionId);
		params.put("teachingBookTo.grade_id", gradeId);
		SokeApi.loadData("selectSubjectList", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								bookSubjectInfo = GsonUtils.fromJson(
										responseBody,
										TeachingBookSubjectInfo.class);

								String[] subjects = new String[bookSubjectInfo.subjectList
										.size()];
								for (int i = 0; i < bookSubjectInfo.subjectList
										.size(); i++) {
									subjects[i] = bookSubjectInfo.subjectList
											.get(i).subject;
								}
								subject.setAdapter(new ArrayAdapter<String>(
										MyPreparationChoiceUI.this,
										R.layout.textview_normal, subjects));

								subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> arg0, View arg1,
											int position, long setlectId) {
										// The same first-call guard as for grades; the initial
										// version load comes from the explicit call after the
										// listener.
										if (subjectLoad)
											subjectLoad = false;
										else
											getVersionInfo(
													sectionId,
													gradeId,
													bookSubjectInfo.subjectList
															.get(position).id);
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> arg0) {
									}
								});
								getVersionInfo(sectionId, gradeId,
										bookSubjectInfo.subjectList.get(0).id);
							} else {
								ToastUtils.show("获取学科信息失败");

							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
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
	 * Last step of the chain: nothing depends on the version choice until insertMaterialInfo reads
	 * the selected position, so no listener or guard is needed.
	 */
	protected void getVersionInfo(int sectionId, int gradeId, int id) {
		RequestParams params = new RequestParams();
		params.put("teachingBookTo.section_id", sectionId);
		params.put("teachingBookTo.grade_id", gradeId);
		params.put("teachingBookTo.subject_id", id);
		SokeApi.loadData("selectVersionList", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {

								bookVersionInfo = GsonUtils.fromJson(
										responseBody,
										TeachingBookVersionInfo.class);

								String[] versions = new String[bookVersionInfo.versionList
										.size()];
								for (int i = 0; i < bookVersionInfo.versionList
										.size(); i++) {
									versions[i] = bookVersionInfo.versionList
											.get(i).version;
								}
								// An empty version list leaves the spinner with position -1, which
								// insertMaterialInfo reports as "no version selected".
								version.setAdapter(new ArrayAdapter<String>(
										MyPreparationChoiceUI.this,
										R.layout.textview_normal, versions));

							} else {
								ToastUtils.show("获取版本信息失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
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
	 * The null checks tell whether each list was loaded for the current dialog, and a negative
	 * position means that spinner is empty. Spinner positions map to list
	 * indexes because every adapter is built from its list in the same order.
	 */
	protected void insertMaterialInfo() {
		if (null == bookSectionInfo || section.getSelectedItemPosition() < 0) {
			ToastUtils.show("未选择学段信息");
		} else if (null == bookGradeInfo || grade.getSelectedItemPosition() < 0) {
			ToastUtils.show("未选择年级信息");
		} else if (null == bookSubjectInfo || subject.getSelectedItemPosition() < 0) {
			ToastUtils.show("未选择学科信息");
		} else if (null == bookVersionInfo || version.getSelectedItemPosition() < 0) {
			ToastUtils.show("未选择版本信息");
		} else {
			// Each id is looked up at the spinner's selected position. For example, grade position
			// 2 sends bookGradeInfo.gradeList.get(2).id.
			RequestParams params = new RequestParams();
			params.put("teachingBookTo.section_id",
					bookSectionInfo.sectionList.get(section
							.getSelectedItemPosition()).id);
			params.put("teachingBookTo.grade_id", bookGradeInfo.gradeList
					.get(grade.getSelectedItemPosition()).id);
			params.put("teachingBookTo.subject_id", bookSubjectInfo.subjectList
					.get(subject.getSelectedItemPosition()).id);
			params.put("teachingBookTo.version_id", bookVersionInfo.versionList
					.get(version.getSelectedItemPosition()).id);
			SokeApi.loadData("insertUserMaterial", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								// State "1" reloads the material list, "2" means the book is not
								// in the library, "3" means it was already added, and anything
								// else or an unparsable body shows a generic failure.
								String state = new JSONObject(new String(
										responseBody)).getString("state");
								if ("1".equals(state)) {
									fragment.reLoad();

								} else if ("2".equals(state)) {
									ToastUtils.show("教材库中不存在该教材");
								} else if ("3".equals(state)) {
									ToastUtils.show("已经添加过该教材");
								} else {
									ToastUtils.show("添加失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("添加失败");

							}

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							// Network failure only shows a toast; the dialog has already closed,
							// so the user must reopen it to try again.
							ToastUtils.show("网络异常");
						}
					});

		}
	}

}
