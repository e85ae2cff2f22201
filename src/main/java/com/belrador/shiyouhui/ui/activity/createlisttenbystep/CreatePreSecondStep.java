/*
 * Second step of a multi-step form for launching a lesson preparation. It loads lesson groups and
 * their members, the user's own textbooks, the textbook catalogue (sections, subjects, versions,
 * and grades per section) and a list of analysis resources through SokeApi.loadData, then fills
 * the matching spinners from the replies. Parsed replies are kept in fields (info,
 * materialListInfo, sourceInfo and the catalogue arrays), and onClick later indexes them with
 * spinner positions. Switch states and choices are written through CreateStepHelper under string
 * keys, and the same keys are read back when the screen is rebuilt. The catalogue callbacks bind
 * spinners that initBarTint looks up.
 */
package com.belrador.shiyouhui.ui.activity.createlisttenbystep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LaunchPreparationInfo;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MaterialListInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.SwitchButton;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CreatePreSecondStep extends BaseActivity implements View.OnClickListener
{
	/**
	 * Catalogue arrays start as single placeholder entries. getLayoutId replaces them with the
	 * arrays cached on the global main object, and a null there is what triggers a fresh catalogue
	 * request.
	 */
	public String[] sections = { "无信息" };
	public String[] grades = { "无信息" };
	public String[] subjects = { "无信息" };
	public String[] versions = { "无信息" };

	private Spinner open_check;
	/**
	 * Labels for the open_check spinner. The chosen position, 0 to 2, is what gets saved under
	 * "open_check".
	 */
	private List<String> list = new ArrayList<String>();

	private SwitchButton material_check;
	private SwitchButton edu_env_check;

	private Spinner material;
	private Spinner subject;
	private Spinner school_type;
	private Spinner grade;

	private EditText chapter;
	private EditText measure;
	private EditText clazz;

	private LinearLayout edu_file_item;
	private LinearLayout materail_item;

	/**
	 * Pulls the four catalogue arrays from the global cache. If any one is null, it asks the
	 * server for the catalogue before returning the layout. Grades are checked too, although
	 * getMaterialAllInfo does not fill them; grades always come per section from setGradeBySchool.
	 */
	@Override
	public int getLayoutId()
	{
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;

		if (sections == null || versions == null || grades == null
				|| subjects == null)
		{
			getMaterialAllInfo();
		}
		return R.layout.create_pre_step_second;
	}

	public void getMaterialAllInfo()
	{
		// With no parameters the reply supplies sections, subjects and versions for the whole
		// catalogue.
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						try
						{
							if (Utils.isOK(responseBody))
							{
								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(responseBody,
												MaterialAllInfo.class);
								// Each list is flattened in server order, so a spinner position
								// later indexes the array directly in onClick.
								sections = new String[materialAllInfo.sectionList
										.size()];
								for (int i = 0; i < sections.length; i++)
								{
									sections[i] = materialAllInfo.sectionList
											.get(i).section;
								}
								subjects = new String[materialAllInfo.teachingBookSubjects
										.size()];
								for (int i = 0; i < subjects.length; i++)
								{
									subjects[i] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
								}
								versions = new String[materialAllInfo.teachingBookVersions
										.size()];
								for (int i = 0; i < versions.length; i++)
								{
									versions[i] = materialAllInfo.teachingBookVersions
											.get(i).version;
								}

								// Adapters are bound only after all three arrays are rebuilt, so
								// the spinners never mix old and new lists.
								setMaterial();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{

					}
				});
	}

	/**
	 * Binds the version, subject and section spinners. Changing the section reloads the grade list
	 * for that section. The explicit call for position 0 loads grades for the first section at
	 * once, so the grade spinner is filled before any selection event; this needs at least one
	 * section.
	 */
	private void setMaterial()
	{
		material.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,
				versions));
		subject.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,
				subjects));
		school_type.setAdapter(new ArrayAdapter(this,
				R.layout.textview_normal, sections));
		school_type
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id)
					{
						setGradeBySchool(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
		setGradeBySchool(0);
	}

	private void setGradeBySchool(int position)
	{
		// Captures the section position this request was made for, so that late replies can be
		// recognised.
		final int requested = position;
		SokeApi.loadData("selectTeachingBookAllList",
				new RequestParams("section", sections[position]),
				new AsyncHttpResponseHandler()
				{

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						try
						{
							// A reply is dropped if the section selection has moved on or the
							// reply is not OK. For example, with a request for section 0 and the
							// user then picking section 2 before it returns, only the reply for 2
							// fills the grade spinner.
							if (requested != school_type.getSelectedItemPosition()
									|| !Utils.isOK(responseBody))
							{
								return;
							}
							MaterialAllInfo materialAllInfo = GsonUtils.fromJson(
									responseBody, MaterialAllInfo.class);
							String[] gradeList = new String[materialAllInfo.teachingBookGrades
									.size()];
							for (int i = 0; i < gradeList.length; i++)
							{
								gradeList[i] = materialAllInfo.teachingBookGrades
										.get(i).grade;
							}
							// The whole grades array is replaced, and onClick indexes it with the
							// grade spinner position.
							grades = gradeList;
							grade.setAdapter(new ArrayAdapter(
									CreatePreSecondStep.this,
									R.layout.textview_normal, grades));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
					}
				});
	}

	private RelativeLayout title_bar;

	/**
	 * Sets up the title bar: children 1 and 2 both send clicks to onClick, which tells them apart
	 * by view id. It then restores saved switch and spinner states, starts the server requests,
	 * and wires the chained text fields.
	 */
	@Override
	protected void initBarTint()
	{
		list.add("备课组成员");
		list.add("所有人");
		list.add("所属机构内成员");

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发起备课");
		((TextView) title_bar.getChildAt(1)).setText("下一步");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView) title_bar.getChildAt(2)).setText("上一步");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		((TextView) title_bar.getChildAt(2))
				.setCompoundDrawables(null, null, null, null);
		title_bar.getChildAt(2).setPadding(Utils.dip2px(this, 8), 0, 0, 0);
		title_bar.getChildAt(2).setOnClickListener(this);

		material_check = (SwitchButton) findViewById(R.id.material_check);
		edu_env_check = (SwitchButton) findViewById(R.id.edu_env_check);

		open_check = (Spinner) findViewById(R.id.open_check);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.textview_normal, list);
		open_check.setAdapter(adapter);
		// Restores the saved visibility choice, defaulting to index 1 when nothing is stored.
		open_check.setSelection(CreateStepHelper.getInt(this, "open_check", 1));
		open_check.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				CreateStepHelper.putInt(CreatePreSecondStep.this, "open_check",
						position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		materail_item = (LinearLayout) findViewById(R.id.materail_item);
		edu_file_item = (LinearLayout) findViewById(R.id.edu_file_item);

		materail_item.setVisibility(View.VISIBLE);

		// Switches are restored before their listeners are attached, so restoring them runs
		// neither listener.
		material_check
				.setChecked(CreateStepHelper.getBoolean(this, "material_check",
						true));
		edu_env_check.setChecked(CreateStepHelper.getBoolean(this,
				"edu_env_check", false));

		material_check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						materail_item.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
					}
				});

		edu_env_check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						edu_file_item.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
						// The resource list is fetched only the first time the switch is turned
						// on. After that sourceInfo is non-null, so toggling again reuses the
						// loaded list.
						if (isChecked && sourceInfo == null)
						{
							getEduFilesList();
						}
					}
				});

		show_material = (Spinner) findViewById(R.id.show_material);
		group = (Spinner) findViewById(R.id.group);
		general = (Spinner) findViewById(R.id.general);
		// Placeholder adapter until getMaterialInfo replaces it with the real list.
		show_material.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, new String[]{"请选择关联教材"}));

		material = (Spinner) findViewById(R.id.material);
		materail_info = (TextView) findViewById(R.id.materail_info);
		subject = (Spinner) findViewById(R.id.subject);

		school_type = (Spinner) findViewById(R.id.school_type);
		grade = (Spinner) findViewById(R.id.grade);

		edu_files = (Spinner) findViewById(R.id.edu_files);
		edu_files.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, new String[]{"未关联学情"}));


		material_1 = (LinearLayout) findViewById(R.id.material_1);
		material_2 = (LinearLayout) findViewById(R.id.material_2);
		material_3 = (LinearLayout) findViewById(R.id.material_3);
		material_4 = (LinearLayout) findViewById(R.id.material_4);

		// Uses the saved flag, which is the same value the switch was just restored from. When it
		// is off, the textbook selector rows are hidden and no textbook list is requested.
		if(!CreateStepHelper.getBoolean(CreatePreSecondStep.this,
				"material_check", true)){
			((View)show_material.getParent()).setVisibility(View.GONE);
			material_1.setVisibility(View.GONE);
			material_2.setVisibility(View.GONE);
			material_4.setVisibility(View.GONE);
		}else{
			getMaterialInfo();
		}

		// Group data is requested in every case, because the Next action cannot proceed without
		// info.
		getCoordination();

		if(!CreateStepHelper.getBoolean(CreatePreSecondStep.this,
				"edu_env_check", false)){
			((View)edu_files.getParent()).setVisibility(View.GONE);
		}else {
			getEduFilesList();
		}

		chapter = (EditText) findViewById(R.id.chapter);
		// Chapter, measure and clazz form a chain: each is enabled only while the field before it
		// is non-empty. Clearing chapter sets measure to empty, and measure's own watcher then
		// clears and disables clazz.
		chapter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (TextUtils.isEmpty(s))
				{
					measure.setEnabled(false);
					measure.setText("");
				}
				else
				{
					measure.setEnabled(true);
				}
			}
		});

		measure = (EditText) findViewById(R.id.measure);
		measure.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (TextUtils.isEmpty(s))
				{
					clazz.setEnabled(false);
					clazz.setText("");
				}
				else
				{
					clazz.setEnabled(true);
				}
			}
		});

		// The watchers refer to measure and clazz, which are both assigned here before any text
		// change can fire them.
		clazz = (EditText) findViewById(R.id.clazz);
		measure.setEnabled(false);
		clazz.setEnabled(false);
		// When the cache already had the catalogue, the spinners are bound now; otherwise the
		// getMaterialAllInfo callback binds them later.
		if (sections != null && versions != null && subjects != null)
		{
			setMaterial();
		}
	}

	private TextView materail_info;

	/**
	 * Back saves both switch states and reopens the first step with "fromSecond" set. Next checks
	 * that data has loaded, saves every choice under its key and moves to the last step.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			CreateStepHelper.putBoolean(this, "material_check",
					material_check.isChecked());
			CreateStepHelper.putBoolean(this, "edu_env_check",
					edu_env_check.isChecked());
			Intent intent = new Intent(this, CreatePreFirstStep.class);
			intent.putExtra("fromSecond", true);
			startActivity(intent);
			finish();
			break;
		case R.id.bar_right_button:
			// info stays null until getCoordination succeeds, so Next is refused until then.
			if(info == null){
				ToastUtils.show("备课组信息未加载完毕");
				return;
			}
			CreateStepHelper.putBoolean(this, "material_check",
					material_check.isChecked());
			CreateStepHelper.putBoolean(this, "edu_env_check",
					edu_env_check.isChecked());
			// Group spinner positions match lessongroup order, because showGroupChoose built the
			// adapter from that list.
			CreateStepHelper.putInt(this, "group_id", info.lessongroup.get(group.getSelectedItemPosition()).id);
			int general_position = general.getSelectedItemPosition();
			List<LaunchPreparationInfo.GroupUserList> list = info.groupUserListList.get(group.getSelectedItemPosition());
			// A position of -1 means no member is selected; it is treated as the first member of
			// the group.
			if(general_position < 0){
				general_position = 0;
			}
			CreateStepHelper.putString(this,"general",list.get(general_position).user_stag);
			// Reads the flag just saved above, so it reflects the current switch.
			if(CreateStepHelper.getBoolean(this, "material_check", false)){ //是否选择了关联教材
				// Position 0 is the placeholder entry, which means the textbook is picked from the
				// four separate spinners. Any other position maps to teachingBookToList at
				// position - 1; for example, position 3 gives entry 2.
				if(show_material.getSelectedItemPosition() == 0){ //是否选择自选教材
					// Grades arrive asynchronously for each section, so Next is refused until a
					// grade list exists and one is selected.
					if(grades == null || grade.getSelectedItemPosition() < 0){
						ToastUtils.show("年级信息未加载完毕");
						return;
					}
					CreateStepHelper.putString(this,"subject", subjects[subject.getSelectedItemPosition()]);
					CreateStepHelper.putString(this,"school_type", sections[school_type.getSelectedItemPosition()]);
					CreateStepHelper.putString(this,"grade", grades[grade.getSelectedItemPosition()]);
					CreateStepHelper.putString(this,"res_version", versions[material.getSelectedItemPosition()]);
				}else{
					MaterialListInfo.TeachingBookTo teachingBookTo = materialListInfo.teachingBookToList.get(show_material.getSelectedItemPosition()-1);
					CreateStepHelper.putString(this,"subject", teachingBookTo.subject);
					CreateStepHelper.putString(this,"school_type", teachingBookTo.section);
					CreateStepHelper.putString(this,"grade", teachingBookTo.grade);
					CreateStepHelper.putString(this,"res_version", teachingBookTo.version);
				}
			}
			CreateStepHelper.putString(this,"res_chapter", chapter.getText().toString());
			CreateStepHelper.putString(this,"res_section", measure.getText().toString());
			CreateStepHelper.putString(this,"res_lessonPeriod", clazz.getText().toString());
			// Position 0 is the "no resource" placeholder; other positions map to resourceList at
			// position - 1. When 0 is chosen, no resource id is written here.
			if(edu_files.getSelectedItemPosition() != 0){
				CreateStepHelper.putInt(this,"r_resource_id", sourceInfo.resourceList.get(edu_files.getSelectedItemPosition()-1).id);
			}
			goToOtherActivity(CreatePreLastStep.class);
			finish();
			break;
		}
	}

	private LaunchPreparationInfo info;

	private Spinner group, general; // 选择备课组成员
	/**
	 * Loads lesson groups and members. A network failure or a parse error shows a dialog: "exit"
	 * finishes the activity, and "reload" calls this method again, as many times as the user
	 * chooses.
	 */
	private void getCoordination()
	{
		SokeApi.loadData("getLaunchPreparation.html", null,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						try
						{
							// This reply is parsed without the Utils.isOK check used by the other
							// requests. Any exception from parsing or from showGroupChoose goes to
							// the retry dialog.
							info = GsonUtils.fromJson(responseBody,
									LaunchPreparationInfo.class);
							showGroupChoose();
						}
						catch (Exception e)
						{
							ifFail();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
						ifFail();
					}

					private void ifFail()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CreatePreSecondStep.this);
						builder.setTitle("提示");
						builder.setMessage("获取备课组信息失败,是否重新加载");
						builder.setNegativeButton("退出",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										finish();
									}
								});
						builder.setPositiveButton("重新加载",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										getCoordination();
									}
								});
						builder.show();
					}
				});
	}

	private MaterialListInfo materialListInfo;

	private Spinner show_material; // 展示的教材信息
	private LinearLayout material_1, material_2, material_3, material_4;
	private Spinner edu_files; // 已有学情文件
	/**
	 * Requests the user's own textbooks with a page size of 999, so the list arrives as one page.
	 */
	private void getMaterialInfo()
	{
		SokeApi.loadData("selectUserMaterial", new RequestParams(
				"page.perPageCount", 999),
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onFinish()
					{
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody)
					{
						try
						{
							if (Utils.isOK(responseBody))
							{
								materialListInfo = GsonUtils.fromJson(
										responseBody, MaterialListInfo.class);
								TLog.log("materialListInfo="
										+ materialListInfo);
								// One extra slot holds the placeholder at index 0, which shifts
								// every book down by one.
								final String[] materials = new String[materialListInfo.teachingBookToList
										.size() + 1];
								materials[0] = "请选择关联教材";
								for (int i = 0; i < materials.length - 1; i++)
								{
									MaterialListInfo.TeachingBookTo info = materialListInfo.teachingBookToList
											.get(i);
									// The label joins section, grade, subject and version with no
									// separator.
									materials[i + 1] = info.section
											+ info.grade + info.subject
											+ info.version;
								}
								show_material
										.setAdapter(new ArrayAdapter(
												CreatePreSecondStep.this,
												R.layout.textview_normal,
												materials));
								show_material
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{
											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id)
											{
												// The placeholder shows the manual selector rows. A
												// real book hides them and shows the book's label in
												// materail_info instead.
												if (position == 0)
												{
													showMaterailChoices(true);
												}
												else
												{
													showMaterailChoices(false);
													materail_info
															.setText(materials[position]);
												}
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent)
											{
											}
										});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{

					}
				});

	}

	/**
	 * Rows 1 and 2 and row 3 are shown as alternatives: one set is visible while the other is
	 * hidden. material_4 is left as it is.
	 */
	private void showMaterailChoices(boolean showChoices)
	{
		if (showChoices)
		{
			material_1.setVisibility(View.VISIBLE);
			material_2.setVisibility(View.VISIBLE);
			material_3.setVisibility(View.GONE);
		}
		else
		{
			material_1.setVisibility(View.GONE);
			material_2.setVisibility(View.GONE);
			material_3.setVisibility(View.VISIBLE);
		}
	}

	private SourceInfo sourceInfo;
	/**
	 * Loads the analysis resources in the same way as getMaterialInfo: one large page, a
	 * placeholder at index 0, and alias_name as each label.
	 */
	private void getEduFilesList()
	{
		SokeApi.loadData("selectAnalysisResource", new RequestParams("page.perPageCount", 999),
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onFinish()
					{
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody)
					{
						try
						{
							if (Utils.isOK(responseBody))
							{
								sourceInfo = GsonUtils.fromJson(
										responseBody, SourceInfo.class);
								TLog.log("sourceInfo="
										+ sourceInfo);
								// The extra first slot matches the position - 1 lookup in onClick.
								final String[] eduFiles = new String[sourceInfo.resourceList
										.size() + 1];
								eduFiles[0] = "未关联学情";
								for (int i = 0; i < eduFiles.length - 1; i++)
								{
									ResourceList info = sourceInfo.resourceList
											.get(i);
									eduFiles[i + 1] = info.alias_name;
								}
								edu_files
										.setAdapter(new ArrayAdapter(
												CreatePreSecondStep.this,
												R.layout.textview_normal,
												eduFiles));
								edu_files
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{
											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id)
											{
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent)
											{
											}
										});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error)
					{

					}
				});

	}


	/**
	 * Fills the group spinner and reselects the group whose id was saved under "group_id". If no
	 * id matches, group_saved stays 0 and the first group is shown.
	 */
	private void showGroupChoose()
	{
		String[] groups = new String[info.lessongroup.size()];
		int group_saved = 0;
		for (int i = 0; i < groups.length; i++)
		{
			groups[i] = info.lessongroup.get(i).group_name;
			if (info.lessongroup.get(i).id == CreateStepHelper.getInt(this,"group_id",0)) {
				group_saved = i;
			}
		}
		group.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,
				groups));
		group.setSelection(group_saved);
		group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Rebuilds the member spinner for the chosen group. It preselects the member whose
				// stag was saved under "general", or, when nothing is saved, the group's creator.
				String[] persons = new String[info.groupUserListList.get(i).size()];
				int general_positon = -1;
				String general_stag = CreateStepHelper.getString(CreatePreSecondStep.this, "general", "");
				for (int j = 0; j < persons.length; j++)
				{
					persons[j] = info.groupUserListList.get(i).get(j).display_name;
					if ("".equals(general_stag)){
						if (info.groupUserListList.get(i).get(j).user_stag.equals(info.lessongroup.get(i).create_user_stag))
							general_positon = j;
					}else {
						if (info.groupUserListList.get(i).get(j).user_stag.equals(general_stag))
							general_positon = j;
					}
				}
				general.setAdapter(new ArrayAdapter(CreatePreSecondStep.this,
						R.layout.textview_normal,
						persons));
				// If no member matched, general_positon is still -1 and is passed on as is.
				general.setSelection(general_positon);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});
	}
}
