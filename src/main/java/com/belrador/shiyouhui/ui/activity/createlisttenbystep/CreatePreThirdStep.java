/*
 * Runs the third step of a multi-step lesson-preparation wizard: it fills spinners with textbook
 * sections, subjects, versions and grades, the user's lesson groups and their members, saved
 * textbooks and learning-analysis files, and three chained text fields. Most data arrives through
 * asynchronous SokeApi calls whose callbacks rebuild spinner adapters, so the shared arrays and
 * the info, materialListInfo and sourceInfo fields are only filled once their responses succeed.
 * Optional sections are hidden or loaded according to the "material_check" and "edu_env_check"
 * flags. On "next", the selections are written through CreateStepHelper for later steps, and the
 * activity moves to CreatePreLastStep.
 */
package com.belrador.shiyouhui.ui.activity.createlisttenbystep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

public class CreatePreThirdStep extends BaseActivity implements View.OnClickListener{

	/**
	 * Each list starts as a one-entry placeholder array, so the spinners have an item before real
	 * data replaces the arrays.
	 */
	public String[] sections = {"无信息"};
	public String[] grades = {"无信息"};
	public String[] subjects = {"无信息"};
	public String[] versions = {"无信息"};

	private RelativeLayout title_bar;
	private View head;
	private Spinner show_material;
	private Spinner general;
	private Spinner group;
	private Spinner material;
	private TextView materail_info;
	private Spinner subject;
	private Spinner school_type;
	private Spinner grade;
	private EditText chapter;
	private EditText measure;
	private EditText clazz;
	private Spinner edu_files;
	private LinearLayout material_1;
	private LinearLayout material_2;
	private LinearLayout material_3;
	private LinearLayout material_4;
	/**
	 * Response of getCoordination; stays null until that request succeeds, and onClick refuses to
	 * advance while it is null.
	 */
	private LaunchPreparationInfo info;
	@Override
	public int getLayoutId() {

		// Reuses the lists already held by the main screen when present, and falls back to a
		// network load only if at least one of them is missing.
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;
		if(sections==null||versions==null||grades==null||subjects==null){
			if(sections==null) sections = new String[]{"无信息"};
			if(versions==null) versions = new String[]{"无信息"};
			if(grades==null) grades = new String[]{"无信息"};
			if(subjects==null) subjects = new String[]{"无信息"};
			// This reload rebuilds sections, subjects and versions, but grades are filled
			// separately by setGradeBySchool.
			getMaterialAllInfo();//加载教材信息基类
		}

		return R.layout.create_pre_step_third;
	}

	/**
	 * Fetches the full textbook catalogue and converts each list of beans into a plain String
	 * array of one field, then rebinds the spinners through setMaterial.
	 */
	public void getMaterialAllInfo() {

		//加载教材信息基类
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler(){
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {

				try{
					if(Utils.isOK(responseBody)){

						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody, MaterialAllInfo.class);
						// Each array is resized to its list, so an empty list in the response
						// yields an empty array and an empty spinner.
						sections = new String[materialAllInfo.sectionList.size()];

						for (int i = 0; i < sections.length; i++) {

							sections[i] = materialAllInfo.sectionList.get(i).section;
						}

						subjects = new String[materialAllInfo.teachingBookSubjects.size()];
						for (int i = 0; i < subjects.length; i++) {

							subjects[i] = materialAllInfo.teachingBookSubjects.get(i).subject;
						}

						versions = new String[materialAllInfo.teachingBookVersions.size()];
						for (int i = 0; i < versions.length; i++) {

							versions[i] = materialAllInfo.teachingBookVersions.get(i).version;
						}

						setMaterial();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {


			}
		});


	}
	/**
	 * Binds the version, subject and section spinners to the current arrays and loads the grades
	 * for the first section; it is called once from initBarTint and again after getMaterialAllInfo
	 * succeeds.
	 */
	private void setMaterial() {

		material.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,subjects));

		school_type.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,sections));
		// Changing the school section reloads the grade list for that section.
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

		// Explicitly loads grades for index 0; the spinner may also report its initial selection,
		// so two requests can be in flight, which gradeRequest resolves.
		setGradeBySchool(0);
	}

	/**
	 * Sequence number of the latest grade request; each call to setGradeBySchool increments it.
	 */
	private int gradeRequest;

	private void setGradeBySchool(int position) {

		// Captures this call's number so a late response can tell whether it is still the newest;
		// for example, requests 1 then 2 are sent, and if response 1 arrives after request 2
		// started, 1 != 2 and it is dropped.
		final int request = ++gradeRequest;
		// Queries the same catalogue endpoint filtered by the chosen section name and uses only
		// teachingBookGrades from the reply.
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams("section", sections[position]), new AsyncHttpResponseHandler(){
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {

				if(request != gradeRequest){
					return;
				}
				try{
					if(Utils.isOK(responseBody)){
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody, MaterialAllInfo.class);
						grades = new String[materialAllInfo.teachingBookGrades.size()];
						for (int i = 0; i < grades.length; i++) {

							grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
						}

						grade.setAdapter(new ArrayAdapter(CreatePreThirdStep.this, R.layout.textview_normal, grades));
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {


			}
		});
	}

	@Override
	protected void initBarTint() {

		// The title bar is read by child index: 0 is the title, 1 the forward button, 2 the back
		// button, both wired to this activity's onClick.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);

		((TextView)title_bar.getChildAt(0)).setText("发起备课");
		((TextView)title_bar.getChildAt(1)).setText("下一步");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView)title_bar.getChildAt(2)).setText("上一步");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		((TextView)title_bar.getChildAt(2)).setCompoundDrawables(null, null, null, null);
		title_bar.getChildAt(2).setPadding(Utils.dip2px(this, 8),0,0,0);
		title_bar.getChildAt(2).setOnClickListener(this);

		head = findViewById(R.id.head);

		show_material = (Spinner)head.findViewById(R.id.show_material);

		group = (Spinner)head.findViewById(R.id.group);

		general = (Spinner)head.findViewById(R.id.general);


		// Placeholder until getMaterialInfo replaces it; index 0 of this spinner always means "no
		// linked textbook".
		show_material.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, new String[]{"未关联教材信息"}));

		material = (Spinner)head.findViewById(R.id.material);
		materail_info = (TextView) head.findViewById(R.id.materail_info);
		subject = (Spinner) head.findViewById(R.id.subject);
		school_type = (Spinner) head.findViewById(R.id.school_type);
		grade = (Spinner) head.findViewById(R.id.grade);

		edu_files = (Spinner) head.findViewById(R.id.edu_files);
		edu_files.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, new String[]{"未关联学情"}));

		material_1 = (LinearLayout) head.findViewById(R.id.material_1);
		material_2 = (LinearLayout) head.findViewById(R.id.material_2);
		material_3 = (LinearLayout) head.findViewById(R.id.material_3);
		material_4 = (LinearLayout) head.findViewById(R.id.material_4);

		// With textbook linking switched off, the saved-textbook row and the manual rows 1, 2 and
		// 4 are hidden; row 3 keeps its current visibility.
		if(!CreateStepHelper.getBoolean(this, "material_check", false)){
			((View)show_material.getParent()).setVisibility(View.GONE);	
			material_1.setVisibility(View.GONE);
			material_2.setVisibility(View.GONE);
			material_4.setVisibility(View.GONE);
		}else{
			//获取学科教材信息
			getMaterialInfo();
		}

		//获取小组协同基本信息
		getCoordination();

		//===============================学情
		if(!CreateStepHelper.getBoolean(this, "edu_env_check", false)){
			((View)edu_files.getParent()).setVisibility(View.GONE);

		}else{
			// Only loaded when the learning-analysis option was enabled in an earlier step.
			getEduFilesList();
		}
		chapter = (EditText) head.findViewById(R.id.chapter);
		chapter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {


				// Clearing the chapter disables and empties the section field, whose own watcher
				// then disables and empties the period field, so the three fields are always
				// filled in order.
				if(TextUtils.isEmpty(s)){
					measure.setEnabled(false);
					measure.setText("");
				}else{

					measure.setEnabled(true);
				}
			}
		});
		// The watcher above reads measure, which is only assigned here; this works because the
		// watcher runs on later text edits, not on registration.
		measure = (EditText) head.findViewById(R.id.measure);
		measure.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {


				if(TextUtils.isEmpty(s)){
					clazz.setEnabled(false);
					clazz.setText("");
				}else{

					clazz.setEnabled(true);
				}
			}
		});
		clazz = (EditText) head.findViewById(R.id.clazz);

		// Both dependent fields start disabled until the field before them holds text.
		measure.setEnabled(false);
		clazz.setEnabled(false);

		// Binds the catalogue spinners with whatever arrays are available now, placeholders
		// included.
		setMaterial();
	}
	/**
	 * Loads the user's lesson groups and their members into info; a parse exception or a network
	 * failure shows a dialog that either retries this same method or closes the activity.
	 */
	private void getCoordination() {
		SokeApi.loadData("getLaunchPreparation.html", null, new AsyncHttpResponseHandler(){
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				try{
					// No status check is made here, so any reply that parses is accepted and
					// passed on to showGroupChoose.
					info = GsonUtils.fromJson(responseBody, LaunchPreparationInfo.class);
					showGroupChoose();

				}catch(Exception e){
					ifFail();
				}
			}
			private void ifFail() {
				AlertDialog.Builder builder = new AlertDialog.Builder(CreatePreThirdStep.this);
				builder.setTitle("提示");
				builder.setMessage("获取备课组信息失败,是否重新加载");
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setPositiveButton("重新加载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getCoordination();
					}
				});
				builder.show();
			}
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
				ifFail();
			}
		});
	}

	/**
	 * Fills the group spinner and preselects the group whose id matches the saved "group_id",
	 * defaulting to the first one; its listener then fills the member spinner for the chosen
	 * group.
	 */
	private void showGroupChoose() {

		int group_saved = 0;
		String[] groups = new String[info.lessongroup.size()];
		for(int i = 0; i < groups.length; i++){
			groups[i] = info.lessongroup.get(i).group_name;
			// If several groups match, the last one wins; with no match the selection stays at 0.
			if(info.lessongroup.get(i).id==CreateStepHelper.getInt(this, "group_id", 0)){
				group_saved = i;
			}
		}

		group.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, groups));
		group.setSelection(group_saved);
		group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {

				// Stays -1 when no member matches, so no member is explicitly chosen; onClick
				// later treats a negative position as 0.
				int general_positon = -1;

				// groupUserListList is indexed in parallel with lessongroup, so the same position
				// gives the members of the selected group.
				String[] persons = new String[info.groupUserListList.get(position).size()];
				String general_stag = CreateStepHelper.getString(CreatePreThirdStep.this, "general", "");
				for(int j = 0; j < persons.length; j++){
					persons[j] = info.groupUserListList.get(position).get(j).display_name;
					// With no saved head-teacher tag, the group's creator is preselected;
					// otherwise the member matching the saved tag is.
					if("".equals(general_stag)){
						if(info.groupUserListList.get(position).get(j).user_stag.equals(info.lessongroup.get(position).create_user_stag)){
							general_positon = j;
						}
					}else{

						if(info.groupUserListList.get(position).get(j).user_stag.equals(general_stag)){
							general_positon = j;
						}
					}
				}
				general.setAdapter(new ArrayAdapter(CreatePreThirdStep.this, R.layout.textview_normal, persons));
				general.setSelection(general_positon);				
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {


			}
		});
	}

	/**
	 * Response of getEduFilesList; onClick reads it to turn a selected file position back into a
	 * resource id.
	 */
	private SourceInfo sourceInfo;

	private void getEduFilesList() {

		// Asks for up to 999 items in one page so the whole list fits into one spinner.
		SokeApi.loadData("selectAnalysisResource", new RequestParams("page.perPageCount",999), new AsyncHttpResponseHandler(){
			public void onFinish() {

				super.onFinish();

			};
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				try{
					if(Utils.isOK(responseBody)){

						sourceInfo = GsonUtils.fromJson(responseBody, SourceInfo.class);
						TLog.log("sourceInfo=" + sourceInfo);
						// One extra slot at index 0 holds the "none" entry, so the file at list
						// index i appears at spinner position i+1.
						String[] eduFiles = new String[sourceInfo.resourceList.size()+1];
						eduFiles[0] = "未关联教材信息";
						for (int i = 0; i < eduFiles.length - 1; i++) {

							ResourceList resource = sourceInfo.resourceList.get(i);//获得一份资料信息
							eduFiles[i+1] = resource.alias_name; 

						}
						edu_files.setAdapter(new ArrayAdapter(CreatePreThirdStep.this, R.layout.textview_normal, eduFiles));
						edu_files.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {



							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {


							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {


			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Going back reopens the second step and closes this one, so the wizard keeps a single
			// step on the stack.
			goToOtherActivity(CreatePreSecondStep.class);
			finish();
			break;
		case R.id.bar_right_button:

			// The group and member selections below depend on info, so advancing is blocked with a
			// toast until it has loaded.
			if(info==null){
				ToastUtils.show("备课组信息未加载完毕");
				break;
			}

			CreateStepHelper.putInt(this, "group_id", info.lessongroup.get(group.getSelectedItemPosition()).id);
			int general_position = general.getSelectedItemPosition();
			// The member list is taken from the same position as the selected group, matching how
			// showGroupChoose filled the member spinner.
			List<LaunchPreparationInfo.GroupUserList> list = info.groupUserListList.get(group.getSelectedItemPosition());
			if(general_position<0){
				general_position = 0;
			}
			CreateStepHelper.putString(this, "general", list.get(general_position).user_stag);

			if(CreateStepHelper.getBoolean(CreatePreThirdStep.this, "material_check", false)){
				// Position 0 means no saved textbook was chosen, so the four manually selected
				// spinner values are stored; otherwise the fields of the chosen saved textbook are
				// stored.
				if(show_material.getSelectedItemPosition()==0){
					CreateStepHelper.putString(this, "subject", subjects[subject.getSelectedItemPosition()]);
					CreateStepHelper.putString(this, "school_type", sections[school_type.getSelectedItemPosition()]);
					CreateStepHelper.putString(this, "grade", grades[grade.getSelectedItemPosition()]);
					CreateStepHelper.putString(this, "res_version", versions[material.getSelectedItemPosition()]);
				}else{
					// Subtracts 1 to skip the "none" entry at index 0 of the materials array.
					MaterialListInfo.TeachingBookTo teachingBookTo = materialListInfo.teachingBookToList.get(show_material.getSelectedItemPosition()-1);
					CreateStepHelper.putString(this, "subject", teachingBookTo.subject);
					CreateStepHelper.putString(this, "school_type", teachingBookTo.section);
					CreateStepHelper.putString(this, "grade", teachingBookTo.grade);
					CreateStepHelper.putString(this, "res_version", teachingBookTo.version);
				}
			}




			// Chapter, section and period are stored as entered, empty strings included.
			CreateStepHelper.putString(this, "res_chapter", chapter.getText().toString());
			CreateStepHelper.putString(this, "res_section", measure.getText().toString());
			CreateStepHelper.putString(this, "res_lessonPeriod", clazz.getText().toString());
			// "r_resource_id" is written only when a real file is chosen, using the same minus-one
			// offset as the materials spinner.
			if(edu_files.getSelectedItemPosition()!=0)
				CreateStepHelper.putInt(this, "r_resource_id", sourceInfo.resourceList.get(edu_files.getSelectedItemPosition()-1).id);

			goToOtherActivity(CreatePreLastStep.class);
			finish();
			break;
		}

	}

	/**
	 * Response of getMaterialInfo; onClick reads it when a saved textbook is selected.
	 */
	private MaterialListInfo materialListInfo;

	/**
	 * Loads the user's saved textbooks into show_material, with a "none" entry first and each
	 * textbook labelled by section, grade, subject and version joined together.
	 */
	private void getMaterialInfo() {

		SokeApi.loadData("selectUserMaterial", new RequestParams("page.perPageCount",999), new AsyncHttpResponseHandler(){
			public void onFinish() {

				super.onFinish();

			};
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				try{
					if(Utils.isOK(responseBody)){

						materialListInfo = GsonUtils.fromJson(responseBody, MaterialListInfo.class);
						TLog.log("materialListInfo=" + materialListInfo);
						final String[] materials = new String[materialListInfo.teachingBookToList.size()+1];
						materials[0] = "未关联教材信息";
						for (int i = 0; i < materials.length - 1; i++) {

							MaterialListInfo.TeachingBookTo teachingBookTo = materialListInfo.teachingBookToList.get(i);//获得一份教材信息
							// The parts are joined with no separator, and the label is also shown
							// as the summary text when that textbook is selected.
							materials[i+1] = teachingBookTo.section+teachingBookTo.grade+teachingBookTo.subject+teachingBookTo.version;

						}

						show_material.setAdapter(new ArrayAdapter(CreatePreThirdStep.this, R.layout.textview_normal, materials));
						show_material.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {

								// Choosing "none" shows the manual section/grade/subject/version
								// rows; any other entry hides them and shows its label in the
								// summary row instead.
								if(position==0){
									showMaterailChoices(true);
								}else{
									showMaterailChoices(false);
									materail_info.setText(materials[position]);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {


			}
		});


	}

	/**
	 * Swaps between the manual rows (1 and 2) and the summary row (3); row 4 is not touched here.
	 */
	private void showMaterailChoices(boolean showChoices) {

		if(showChoices){
			material_1.setVisibility(View.VISIBLE);
			material_2.setVisibility(View.VISIBLE);
			material_3.setVisibility(View.GONE);
		}else{
			material_1.setVisibility(View.GONE);
			material_2.setVisibility(View.GONE);
			material_3.setVisibility(View.VISIBLE);
		}
	}
}
