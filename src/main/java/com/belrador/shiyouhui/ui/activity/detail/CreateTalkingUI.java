/*
 * An Android screen for starting a lesson-preparation post. getLayoutId fills the four option
 * arrays (version, subject, section, grade) from the shared main object and, if any is null, puts
 * a placeholder in its place and fetches the full lists from the server. initBarTint finds the
 * views, binds the spinners to those arrays and asks for the user's linked teaching materials.
 * Picking a linked material writes its fields into material_update_info and loads its content
 * tree; picking the placeholder clears them and shows the manual spinners instead. The video and
 * lesson-plan files come back through onActivityResult, and commit checks the title, the video and
 * the video length.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MaterialContentInfo;
import com.belrador.shiyouhui.bean.MaterialListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.adapter.ThreeExpanableAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * @Description 发起备课
 **/

public class CreateTalkingUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;

	private Spinner material,subject,school_type,grade,material_list;

	private TextView manage_material,choose_lesson,choose_video,commit,video_name,lessonFile_name;
	
	public TextView materail_info;

	public DrawerLayout drawerLayout;

	public String[] sections = {"无信息"};

	public String[] grades = {"无信息"};

	public String[] subjects = {"无信息"};

	public String[] versions = {"无信息"};

	/**
	 * Of its nine slots, this class writes only 0 to 3 (section, grade, subject, version) and 8
	 * (material code); slots 4 to 7 are never set here.
	 */
	public String[] material_update_info = new String[9];

	private LinearLayout material_1,material_2,material_3;

	private ExpandableListView expandableListView;

	private List<MaterialContentInfo.TeachingBookMaterialContent> contentInfos = new ArrayList<>();

	private MaterialListInfo materialListInfo;

	private File video_file,lesson_file;

	public EditText title,chapter,measure,clazz;

	private ThreeExpanableAdapter expanableAdapter;

	/**
	 * 60 * 15 * 1000 = 900000, which is 15 minutes in milliseconds; commit compares the video
	 * length with it.
	 */
	private long durationLimit = 60 * 15 * 1000; 
	
	@Override
	public int getLayoutId() {
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;
		// A single null array is enough to refetch all four lists. The fetch replaces every array,
		// so lists that were already cached are refreshed too.
		if(sections == null || versions == null || grades == null || subjects == null){
			// Each null array gets a one-entry placeholder, so setMaterial never binds a spinner
			// to null before the server replies.
			sections = sections == null ? new String[]{"无信息"} : sections;
			versions = versions == null ? new String[]{"无信息"} : versions;
			grades = grades == null ? new String[]{"无信息"} : grades;
			subjects = subjects == null ? new String[]{"无信息"} : subjects;
			getMaterialAllInfo();
		}
		return R.layout.create_talking_ui;
	}

	public void getMaterialAllInfo(){
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						// Each server list is copied into a new array of the same size, one
						// display string per entry, so an empty list gives an empty spinner.
						sections = new String[materialAllInfo.sectionList.size()];
						for (int i = 0; i < sections.length; i++) {
							sections[i] = materialAllInfo.sectionList.get(i).section;
						}
						grades = new String[materialAllInfo.teachingBookGrades.size()];
						for (int i = 0; i < grades.length; i++) {
							grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
						}
						subjects = new String[materialAllInfo.teachingBookSubjects.size()];
						for (int i = 0; i < subjects.length; i++) {
							subjects[i] = materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						versions = new String[materialAllInfo.teachingBookVersions.size()];
						for (int i = 0; i < versions.length; i++) {
							versions[i] = materialAllInfo.teachingBookVersions.get(i).version;
						}
						// The spinners are bound again because their adapters still hold the old
						// placeholder arrays, not these new ones.
						setMaterial();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}
	
	private void setMaterial() {
		// The version list goes to the spinner named material, sections go to school_type, and
		// subjects and grades go to the spinners of the same names.
		material.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, versions));
		subject.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, subjects));
		school_type.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, sections));
		grade.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, grades));
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("发起备课");
		// Title-bar child 2 is made visible and its click goes to this activity's onClick.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
		getMaterialInfo();
	}

	private void getMaterialInfo() {
		SokeApi.loadData("selectUserMaterial", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						materialListInfo = GsonUtils.fromJson(arg2, MaterialListInfo.class);
						TLog.log("materialListInfo=" + materialListInfo);
						// One extra slot goes at index 0 for the "no material linked" entry. For
						// example, three linked books give four entries, and spinner index i maps
						// to list item i - 1.
						String[] materials = new String[materialListInfo.teachingBookToList.size() + 1];
						materials[0] = "未关联教材信息";
						for (int i = 0; i < materials.length - 1; i++) {
							MaterialListInfo.TeachingBookTo bookTo = materialListInfo.teachingBookToList.get(i);
							// The label joins section, grade, subject and version with no
							// separator.
							materials[i + 1] = bookTo.section + bookTo.grade + bookTo.subject + bookTo.version;
						}
						material_list.setAdapter(new ArrayAdapter<>(CreateTalkingUI.this, R.layout.textview_normal, materials));
						material_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> AdapterView, View view, int i, long l) {
								// Index 0 is the placeholder. Its handler empties the content
								// tree, clears the material fields and shows the manual spinners
								// again.
								if(i == 0){
									contentInfos.clear();
									setTreeExpanableList(contentInfos);
									material_update_info[0] = null;
									material_update_info[1] = null;
									material_update_info[2] = null;
									material_update_info[3] = null;
									material_update_info[8] = null;
									showMaterailChoices(true);
								}else{
									showMaterailChoices(false);
									// The selected book's fields are copied into fixed slots of
									// material_update_info so later code can read them by index.
									material_update_info[0] = materialListInfo.teachingBookToList.get(i - 1).section;
									material_update_info[1] = materialListInfo.teachingBookToList.get(i - 1).grade;
									material_update_info[2] = materialListInfo.teachingBookToList.get(i - 1).subject;
									material_update_info[3] = materialListInfo.teachingBookToList.get(i - 1).version;
									material_update_info[8] = materialListInfo.teachingBookToList.get(i - 1).material_code;
									materail_info.setText(materials[i]);
									// The content tree is loaded by material_id, and the reply
									// replaces whatever tree is shown.
									getContentList(materialListInfo.teachingBookToList.get(i - 1).material_id);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> AdapterView) {

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	private void getContentList(int id) {
		SokeApi.loadData("selectTeachingBookMaterialContentList",new RequestParams("id", id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						MaterialContentInfo contentInfo = GsonUtils.fromJson(arg2,MaterialContentInfo.class);
						// The list is cleared before it is filled, so content from the material
						// chosen before does not remain.
						contentInfos.clear();
						contentInfos.addAll(contentInfo.teachingBookMaterialContents);
						setTreeExpanableList(contentInfos);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If parsing or binding fails, an empty tree is shown instead of the last
					// material's content.
					contentInfos.clear();
					setTreeExpanableList(contentInfos);
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	protected void setTreeExpanableList(List<MaterialContentInfo.TeachingBookMaterialContent> teachingBookMaterialContent){

		// A new adapter is built on every call, so a list that was emptied and then refilled shows
		// its current contents.
		expanableAdapter = new ThreeExpanableAdapter(this,teachingBookMaterialContent,2);
		expandableListView.setAdapter(expanableAdapter);
	}

	private void showMaterailChoices(boolean showChoices) {
		// true shows the two manual choice rows and hides the linked-material row; false does the
		// reverse.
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

	private void initView() {
		material_1 = (LinearLayout) findViewById(R.id.material_1);
		material_2 = (LinearLayout) findViewById(R.id.material_2);
		material_3 = (LinearLayout) findViewById(R.id.material_3);
		materail_info = (TextView) findViewById(R.id.materail_info);
		title = (EditText) findViewById(R.id.title);
		choose_lesson = (TextView) findViewById(R.id.choose_lesson);
		choose_video = (TextView) findViewById(R.id.choose_video);
		video_name = (TextView) findViewById(R.id.video_name);
		lessonFile_name = (TextView) findViewById(R.id.lessonFile_name);
		material_list = (Spinner) findViewById(R.id.material_list);
		expandableListView = (ExpandableListView) findViewById(R.id.list);
		// A one-entry placeholder is shown until getMaterialInfo returns and sets the real list.
		material_list.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, new String[]{"未关联教材信息"}));
		commit = (TextView) findViewById(R.id.commit);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		manage_material = (TextView) findViewById(R.id.manage_material);
		manage_material.setOnClickListener(this);
		commit.setOnClickListener(this);
		choose_lesson.setOnClickListener(this);
		choose_video.setOnClickListener(this);
		material = (Spinner) findViewById(R.id.material);
		subject = (Spinner) findViewById(R.id.subject);
		school_type = (Spinner) findViewById(R.id.school_type);
		grade = (Spinner) findViewById(R.id.grade);
		// setMaterial needs all four spinner fields, so it must run after they are found. It binds
		// whatever arrays getLayoutId left: cached lists or placeholders.
		setMaterial();
		chapter = (EditText) findViewById(R.id.chapter);
		measure = (EditText) findViewById(R.id.measure);
		clazz = (EditText) findViewById(R.id.clazz);
		
		/**教材显示列表---------默认不显示*/
		showMaterailChoices(true);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			commit();
			break;
		case R.id.manage_material:
			goToOtherActivityForResult(MaterialListUI.class);
			break;
		case R.id.choose_lesson:
			Intent intent = new Intent(this,FolderActivity.class);
			intent.putExtra("type", 5);//选择教案
			// Request code 3 is matched in onActivityResult together with result code 5.
			startActivityForResult(intent, 3);
			break;
		case R.id.choose_video:
			String[] edu_choices = new String[]{"录制","选择本地文件"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择");
			builder.setItems(edu_choices, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0://录制
						Intent intent = new Intent(CreateTalkingUI.this,VedioRecorderUI.class);
						// The recorder uses request code 1 and the file picker uses request code
						// 2. onActivityResult, however, chooses the video branch by result code 1
						// or 2.
						startActivityForResult(intent, 1);
						break;
					case 1://选择本地文件
						Intent intent2 = new Intent(CreateTalkingUI.this,FolderActivity.class);
						intent2.putExtra("type", 3);//3为视频
						startActivityForResult(intent2, 2);
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			break;
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLog.log("request=" + requestCode + "-----result=" + resultCode);
		// This branch runs for result code 1 or 2 whatever the request code was. It reads
		// "filepath" from data, so data must carry that extra.
		if (resultCode == 2 || resultCode == 1) {
			// 选择视频文件
			String vedio_file_path = data.getStringExtra("filepath");
			video_file = new File(vedio_file_path);
			// The name shown is the text after the last '/'. For "/sdcard/a.mp4" that is "a.mp4";
			// a path with no '/' gives lastIndexOf -1, so the whole path is shown.
			video_name.setText(vedio_file_path.substring(vedio_file_path.lastIndexOf("/") + 1, vedio_file_path.length()));
		}
		// A lesson plan is accepted only when both codes match: request 3 from the choose_lesson
		// picker and result 5.
		if (requestCode == 3 && resultCode == 5) {
			// 选择教案
			String lesson_file_path = data.getStringExtra("filepath");
			lesson_file = new File(lesson_file_path);
			lessonFile_name.setText(lesson_file_path.substring(lesson_file_path.lastIndexOf("/") + 1, lesson_file_path.length()));
		}
		// The result is also passed on to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void commit() {
		// The checks run in order and stop at the first failure, so only one toast is shown at a
		// time.
		if(TextUtils.isEmpty(title.getText())){
			ToastUtils.show("请填写标题");
			return;
		}
		if (video_file == null || !video_file.exists()) {
			ToastUtils.show("请先选择视频文件");
			return;
		} else {
			// The file passes if its reported length minus 1000 is at most durationLimit. A length
			// of 900800 passes (799800 under the limit after subtracting), while 901500 fails.
			if (durationLimit < Utils.getAudioDuration(this, video_file.getPath()) - 1000){
				ToastUtils.show("文件时长不得大于15分钟");
				return;
			}
		}
	}
	

}
