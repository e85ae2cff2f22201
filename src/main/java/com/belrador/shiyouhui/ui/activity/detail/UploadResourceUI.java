/*
 * Collects a file or an earlier resource, describes it with spinners and text fields, and then
 * uploads it, edits an existing resource's details, or hands the choices on to TalkingEditUI. The
 * mode comes from the Intent extras isUpload, uploaded and update. Spinner contents come from
 * GlobleContext or the selectTeachingBookAllList request, and grades are reloaded whenever a
 * section is chosen. In isUpload mode the right bar button loads the login user and checks the
 * size limit. It then asks checkUploadFile.html where to resume, streams the remaining bytes over
 * a WebSocket and posts the form through commit, whose reply reaches the Handler. Fields such as
 * file, md5, uploadFileName and name are filled by onActivityResult or the resource dialog and
 * read by the later steps.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CommendsInfo;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 课件上传
 * 
 */
public class UploadResourceUI extends BaseActivity implements View.OnClickListener {

	/* 下拉列表 */
	private Spinner material, grade, subject, school_type, file_type;
	/* 输入框 */
	private EditText desc, chapter, measure, clazz, resname;
	/* 显示文件名的TextView */
	private TextView filename, choosefile, tv_file;
	/* 加载进度 */
	private FrameLayout pb;
	/* 导航栏的各个组件 */
	private RelativeLayout title_bar;

	/**
	 * Each array starts with one placeholder entry. The spinner adapters and the index lookups in
	 * commit and next then have an element to read before any server data has arrived.
	 */
	private String[] sections = { "无信息" }, grades = { "无信息" },
			subjects = { "无信息" }, versions = { "无信息" };
	/* 课件文件的种类 */
	private String[] file_types;
	/* 课件资料选择列表 */
	private SourceInfo sourceInfo;
	/* 资料列表 */
	private String[] ids;
	/* 课件列表 */
	private List<String> fileList = new ArrayList<String>();
	/* 选择的文件 */
	private File file;
	/**
	 * Id of the earlier resource picked in showResourceList, kept parallel to name. next sends it
	 * as the preparation lesson id.
	 */
	private String id = "";
	private boolean first = true;
	private String file_path;
	/**
	 * Set only in update mode, to the index of info.school_type within sections.
	 */
	private int school_type_position;
	private ProgressDialog dialog;
	private String md5;
	private String size;
	private CommendsInfo commendsInfo;
	private ResourceList info;
	private String uploadFileName;
	private WebSocketClient client;
	/**
	 * Set by the multipart upload's onSuccess and read in its onFinish to decide whether to close
	 * the screen.
	 */
	boolean uploadOK;
	/**
	 * Created when the activity is built, so handleMessage runs on that thread's looper and may
	 * touch views and finish the activity. It expects what 2 with the server's JSON reply as a
	 * String in obj, or what 3 for a failed commit.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == 2) {
				try {
					String json = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(json);
					// The state codes mirror those of the multipart upload in next: 1 is success,
					// 2 is too large, 3 is a duplicate, 7 is a bad format. Anything else is shown
					// as a server error.
					String state = jsonObject.getString("state");
					int id = jsonObject.getInt("id");
					if ("1".equals(state)) {
						// Only the uploaded mode opens the new resource's detail page, using the
						// id from the reply. Every success then returns result 1 to the caller.
						if (getIntent().getBooleanExtra("uploaded", false)) {
							Intent intent = new Intent(UploadResourceUI.this,
									ShareDetailUI.class);
							intent.putExtra("id", id);
							startActivity(intent);
						}
						setResult(1);
						finish();
					} else if ("2".equals(state)) {
						ToastUtils.show("您上传的文件过大");
					} else if ("3".equals(state)) {
						ToastUtils.show("您上传的资源已被上传");
					} else if ("7".equals(state)) {
						ToastUtils.show("上传的文件格式不符合要求");
					} else {
						ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					ToastUtils.show( "提交失败");
				}
			} else if(msg.what==3){
				ToastUtils.show( "提交失败");
			}
		};
	};

	@Override
	public int getLayoutId() {
		// The four lists are taken from the shared main data first. The network is only used when
		// one of them is missing.
		sections = GlobleContext.getInstance().getMain().sections;
		versions = GlobleContext.getInstance().getMain().versions;
		grades = GlobleContext.getInstance().getMain().grades;
		subjects = GlobleContext.getInstance().getMain().subjects;
		//上面任一值为空时才执行getMaterialAllInfo()
		if (sections==null||versions==null||grades==null||subjects==null) {
			// The request is asynchronous, so the lists are still null right after this call.
			// Placeholders stand in until the callback replaces them and calls setMaterial.
			getMaterialAllInfo();
			if (sections == null) sections = new String[] { "无信息" };
			if (versions == null) versions = new String[] { "无信息" };
			if (grades == null) grades = new String[] { "无信息" };
			if (subjects == null) subjects = new String[] { "无信息" };
		}
		// The uploaded mode uses a fixed list of document kinds, and every other mode uses the
		// R.array.file_type resource. update mode matches info.doc_type against whichever list is
		// chosen here.
		if (getIntent().getBooleanExtra("uploaded", false)) {
			this.file_types = new String[] { "导学案", "教案", "活动方案", "论文", "其他" };
		} else {
			this.file_types = getResources()
					.getStringArray(R.array.file_type);
		}
		// Null unless the caller passed an existing resource. update mode relies on it being
		// present.
		this.info = (ResourceList) getIntent().getSerializableExtra("info");
		return R.layout.create_talking_by_resource;
	}

	// 读取素材初始信息的方法
	public void getMaterialAllInfo() {
		// 读取素材所有信息
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// Only sections, subjects and versions are rebuilt here; grades depend
							// on the section and are loaded by setGradeBySchool.
							if (Utils.isOK(responseBody)) {
								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(responseBody, MaterialAllInfo.class);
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
								// The spinners are re-bound so they show the fetched lists instead
								// of the placeholders.
								setMaterial();
							}
						} catch (Exception e) {
							// A parse failure leaves the placeholder arrays in place, and the
							// spinners keep showing them.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
					}
				});
	}

	/**
	 * Binds the version, subject and section spinners to the current arrays. It requires initView
	 * to have found those spinners first, because both initView and the getMaterialAllInfo
	 * callback call it.
	 */
	private void setMaterial() {
		this.material.setAdapter(new ArrayAdapter<String>(UploadResourceUI.this,
				R.layout.textview_normal, versions));
		this.subject.setAdapter(new ArrayAdapter<String>(UploadResourceUI.this,
				R.layout.textview_normal, subjects));
		this.school_type.setAdapter(new ArrayAdapter<String>(
				UploadResourceUI.this, R.layout.textview_normal, sections));
		this.school_type
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Every section change reloads the grade list, since grades are offered
						// per section.
						setGradeBySchool(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Loads grades for the first section at once, so the grade spinner has data before the
		// user picks anything.
		setGradeBySchool(0);
	}

	// 根据学段来设置对应的年级
	private void setGradeBySchool(int position) {
		// The same endpoint as getMaterialAllInfo, filtered by the section name. Only
		// teachingBookGrades is read from the reply.
		SokeApi.loadData("selectTeachingBookAllList", new RequestParams(
				"section", sections[position]), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody,
						MaterialAllInfo.class);
				// The grades array is replaced before the adapter is built. commit, next and
				// updateResInfo index into this new array with the grade spinner's position.
				grades = new String[materialAllInfo.teachingBookGrades.size()];
				for (int i = 0; i < grades.length; i++) {
					grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
				}
				UploadResourceUI.this.grade
						.setAdapter(new ArrayAdapter<String>(
								UploadResourceUI.this, R.layout.textview_normal,
								grades));
				// When editing an existing resource, its stored grade is selected if it is in the
				// new list. Otherwise the spinner stays on the first entry.
				if (info != null) {
					for (int i = 0; i < grades.length; i++) {
						if (grades[i].equals(info.grade)) {
							UploadResourceUI.this.grade.setSelection(i);
							break;
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	@Override
	protected void initBarTint(){
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// Children 1 and 2 of the title bar are shown and routed to onClick, which tells them
		// apart by view id. Child 0 is used as the title text.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		if (getIntent().getBooleanExtra("isUpload", false)) {
			((TextView) title_bar.getChildAt(0)).setText("上传资源");
			((TextView) title_bar.getChildAt(1)).setText("上传");
		} else {
			((TextView) title_bar.getChildAt(0)).setText("发起说课");
			((TextView) title_bar.getChildAt(1)).setText("下一步");
		}
		// Views are looked up only after the bar has been set up, because update mode in initView
		// rewrites the bar's texts.
		initView();
	}

	private void initView() {
		material = (Spinner) findViewById(R.id.material);
		pb = (FrameLayout) findViewById(R.id.pb);
		material.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, versions));
		filename = (TextView) findViewById(R.id.filename);
		tv_file = (TextView) findViewById(R.id.tv_file);
		desc = (EditText) findViewById(R.id.resource_desc);
		subject = (Spinner) findViewById(R.id.subject);
		this.subject.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, subjects));
		choosefile = (TextView) findViewById(R.id.choosefile);
		choosefile.setOnClickListener(this);
		// Upload mode shows the resource name and grade rows; other modes leave resname null.
		if (getIntent().getBooleanExtra("isUpload", false)) {
			tv_file.setText("上传文件：");
			choosefile.setText("选择资源");
			this.findViewById(R.id.res_name).setVisibility(View.VISIBLE);
			resname = (EditText) findViewById(R.id.resname);
			this.findViewById(R.id.grade_item).setVisibility(View.VISIBLE);
		}
		school_type = (Spinner) findViewById(R.id.school_type);
		grade = (Spinner) findViewById(R.id.grade);
		// setMaterial needs both school_type and grade assigned, so it must stay after these two
		// lookups.
		setMaterial();
		file_type = (Spinner) findViewById(R.id.file_type);
		file_type.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, file_types));
		chapter = (EditText) findViewById(R.id.chapter);
		measure = (EditText) findViewById(R.id.measure);
		clazz = (EditText) findViewById(R.id.clazz);

		// Editing hides the file chooser and prefills every field from info. info must not be null
		// in this mode. Each loop selects the first entry equal to the stored value, and with no
		// match the spinner stays at position 0.
		if (getIntent().getBooleanExtra("update", false)) {
			findViewById(R.id.file_layout).setVisibility(View.GONE);
			((TextView) title_bar.getChildAt(0)).setText("修改");
			((TextView) title_bar.getChildAt(1)).setText("完成");
			desc.setText(info.res_description);
			this.findViewById(R.id.res_name).setVisibility(View.VISIBLE);
			resname = (EditText) findViewById(R.id.resname);
			this.findViewById(R.id.grade_item).setVisibility(View.VISIBLE);
			resname.setText(info.alias_name);
			for (int i = 0; i < file_types.length; i++) {
				if (file_types[i].equals(info.doc_type)) {
					file_type.setSelection(i);
					break;
				}
			}
			for (int i = 0; i < subjects.length; i++) {
				if (subjects[i].equals(info.subject)) {
					subject.setSelection(i);
					break;
				}
			}
			for (int i = 0; i < sections.length; i++) {
				if (sections[i].equals(info.school_type)) {
					school_type_position = i;
					// Selecting the section fires the listener set in setMaterial, which reloads
					// grades and then selects info.grade.
					school_type.setSelection(i);
					break;
				}
			}
			for (int i = 0; i < versions.length; i++) {
				if (versions[i].equals(info.res_version)) {
					material.setSelection(i);
					break;
				}
			}
			chapter.setText(info.res_chapter == null ? "" : info.res_chapter);
			measure.setText(info.res_section == null ? "" : info.res_section);
			clazz.setText(info.res_lessonPeriod == null ? ""
					: info.res_lessonPeriod);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choosefile:
			// The file list is cleared and the progress overlay shown on each tap. Both picker
			// branches hide the overlay again straight away, so it stays visible only during the
			// network request.
			fileList.clear();
			ToastUtils.show( "正在获取文件列表...");
			pb.setVisibility(View.VISIBLE);
			// Upload mode lets the user browse for any file with FolderActivity. The uploaded mode
			// lists resources already on the server, and the last branch browses with type 1. Both
			// pickers use request code 1, and onActivityResult treats result 1 as a chosen path.
			if (this.getIntent().getBooleanExtra("isUpload", false)) {
				pb.setVisibility(View.GONE);
				Intent intent = new Intent(this, FolderActivity.class);
				intent.putExtra("isUpload", true);
				startActivityForResult(intent, 1);
			} else {
				if (this.getIntent().getBooleanExtra("uploaded", false)) {
					SokeApi.loadData("getRelationResource.html", null,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									sourceInfo = GsonUtils.fromJson(responseBody,
											SourceInfo.class);
									// An empty list only shows a toast. Otherwise ids and docNames
									// are built as parallel arrays, so a dialog index maps to the
									// matching resource id.
									if (sourceInfo.resourceList.size() == 0) {
										ToastUtils.show("您没有上传过任何可用课件");
										pb.setVisibility(View.GONE);
									} else {
										ids = new String[sourceInfo.resourceList
												.size()];
										String[] docNames = new String[sourceInfo.resourceList
												.size()];
										for (int i = 0; i < sourceInfo.resourceList
												.size(); i++) {
											ids[i] = sourceInfo.resourceList.get(i).id
													+ "";
											// Shows the user-given alias when there is one, and
											// falls back to the stored file name.
											docNames[i] = sourceInfo.resourceList
													.get(i).alias_name == null ? sourceInfo.resourceList
													.get(i).res_name
													: sourceInfo.resourceList
															.get(i).alias_name;
										}
										showResourceList(docNames);
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									ToastUtils.show( "网络错误");
									pb.setVisibility(View.GONE);
								}
							});
				} else {
					pb.setVisibility(View.GONE);
					Intent intent = new Intent(this, FolderActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 1);
				}
			}

			break;

		case R.id.back:
			finish();
			break;

		case R.id.bar_right_button:
			// The right bar button saves edits in update mode and starts the upload in isUpload
			// mode. In any other mode it moves on to TalkingEditUI through next.
			if (getIntent().getBooleanExtra("update", false)) {
				updateResInfo();
			} else {
				if (this.getIntent().getBooleanExtra("isUpload", false)) {
					SokeApi.loadData("selectloginUserInfo.html", null,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									try {
										commendsInfo = GsonUtils.fromJson(responseBody,
												CommendsInfo.class);
										// The upload check runs even if parsing the user info
										// fails. In that case commendsInfo may be null, and the
										// size limits in checkUploadFile are then skipped.
										checkUploadFile();
									} catch (Exception e) {
										e.printStackTrace();
										checkUploadFile();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									ToastUtils.show("网络异常");
								}
							});
				} else {
					next();
				}
			}
			break;
		}
	}

	/**
	 * Checks that a file has been picked, applies the size limit for the user's level, and asks
	 * the server how much of this file, matched by MD5, name and size, it already holds. The reply
	 * decides between committing at once, resuming the WebSocket upload, or showing an error.
	 */
	protected void checkUploadFile() {
		if (uploadFileName == null) {
			ToastUtils.show("您还未选择任何资源");
		} else {
			if (commendsInfo != null) {
				TLog.log("filelength=" + file.length());
				// The limits are in bytes. Organisations (org_states 1) get 1300 MiB, which is
				// 1300*1024*1024 = 1,363,148,800 and still fits in an int. Users with states "b"
				// or "f" get 300 MiB, and all others get 200 MiB.
				if (commendsInfo.loginUser.org_states==1) {
					if (file.length() > 1300 * 1024 * 1024) {
						ToastUtils.show("机构认证用户只能上传小于1.3G的文件");
						return;
					}
				} else {
					if ("b".equals(commendsInfo.loginUser.states)
							|| "f".equals(commendsInfo.loginUser.states)
									) {
						if (file.length() > 300 * 1024 * 1024) {
							ToastUtils.show("个人认证用户只能上传小于300M的文件");
							return;
						}
					} else {
						if (file.length() > 200 * 1024 * 1024) {
							ToastUtils.show("未认证用户只能上传小于200M的文件");
							return;
						}
					}
				}
			}
			RequestParams params = new RequestParams();
			// md5 and uploadFileName were set in onActivityResult when the file was picked. The
			// server uses them with the size to find a partial upload.
			params.put("md5", md5);
			params.put("uploadFileFileName", uploadFileName);
			params.put("size", file.length());
			SokeApi.loadData("checkUploadFile.html", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								TLog.log("checkInfo=" + new String(responseBody));
								JSONObject jsonObject = new JSONObject(
										new String(responseBody));
								String state = jsonObject.getString("state");
								if ("1".equals(state)) {
									// endSize is the number of bytes the server already has. host
									// is the WebSocket address for the rest, and code identifies
									// this upload session both on the socket and in commit.
									final int endSize = jsonObject
											.getInt("endSize");
									String host = jsonObject.getString("host");
									final String code = jsonObject
											.getString("code");
									// If the server already has every byte, for example endSize
									// 250000 for a 250000-byte file, the upload is skipped and
									// only the form is submitted.
									if (endSize == file.length()) {
										ToastUtils.show("文件已上传完成");
										commit(code);
									} else {
										showDialog(endSize, host, code);
									}
								} else if ("2".equals(state)) {
									ToastUtils.show("文件参数异常");
								} else if ("3".equals(state)) {
									// For state 3 the code field carries a message that is shown
									// as it stands in an alert.
									String code = jsonObject.getString("code");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											UploadResourceUI.this);
									builder.setTitle("提示");
									builder.setMessage(code);
									builder.setPositiveButton("确定", null);
									builder.show();
								} else if ("4".equals(state)) {
									ToastUtils.show("已在上传中");
								} else if ("5".equals(state)) {
									ToastUtils.show("信息未完善");
								} else {
									ToastUtils.show("服务器异常");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("文件参数异常");
							}
						}

						// Shows a horizontal progress dialog measured in bytes that cannot be
						// dismissed by back. Its progress starts at endSize, so a resumed upload
						// does not restart from zero.
						private void showDialog(final int endSize,
								final String host, final String code) {
							dialog = new ProgressDialog(UploadResourceUI.this);
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialog.setMax((int) file.length());
							dialog.setCancelable(false);
							dialog.setTitle("正在上传文件");
							dialog.setButton2("暂停",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Pausing drops the socket and closes the file. The
											// server's endSize lets a later checkUploadFile call
											// resume from where it stopped.
											if (client != null) {
												client.disconnect();
												try {
													fis.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									});
							dialog.show();
							dialog.setProgress(endSize);
							// The socket work starts on a worker thread, and every dialog update
							// inside it is posted back through ThreadUtils.runUIThread.
							ThreadUtils.runInThread(new Runnable() {
								
								@Override
								public void run() {
									uploadBySocket(host, code,endSize);
								}
							});
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
		}
	}

	/**
	 * total is the file offset reached so far, starting at endSize. current is the size of the
	 * chunk just sent. fis is shared with the pause button and every socket callback, so any of
	 * them can close it.
	 */
	int total = 0;
	int current = 0;
	private RandomAccessFile fis = null;
	/**
	 * Protocol driven by the socket callbacks. On connect it sends code, then the first chunk from
	 * offset endSize. Each later text message containing "ok" sends the next chunk, and the
	 * message that arrives once total equals the file length ends the upload and commits. Example:
	 * a 250000-byte file from endSize 0 goes out as 102400, 102400 and 45200 bytes.
	 */
	protected void uploadBySocket(String host, final String code, final int endSize) {
		total = endSize;
		final byte[] sendBytes = new byte[102400];
		try {
			fis = new RandomAccessFile(file, "r");
			// The session cookie is sent with the WebSocket handshake so the server can link the
			// socket to the logged-in user.
			List<BasicNameValuePair> extraHeaders = Arrays.asList(
					new BasicNameValuePair("Cookie",
							"session=" + ApiClientHelper.getSession()));
			client = new WebSocketClient(URI.create(host),
					new WebSocketClient.Listener() {
						@Override
						public void onError(Exception error) {
							TLog.log("onError");
							try {
								fis.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							client.disconnect();
							ThreadUtils.runUIThread(new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									TLog.log("3");
									ToastUtils.show("文件上传中止");
								}
							});
						}

						@Override
						public void onMessage(byte[] data) {
							// Binary frames from the server are only logged; the flow is driven by
							// text messages.
							TLog.log("onMessage-byte");
						}

						@Override
						public void onDisconnect(int flag, String reason) {
							TLog.log("onDisconnect--reason:" + reason);
							try {
								// The dialog is dismissed here when every byte has been sent
								// and the close reason is exactly "stream close", or when the
								// socket drops before every byte has been sent. The file is
								// closed on every disconnect.
								if (total == file.length()
										&& "stream close".equals(reason)) {
									dialog.dismiss();
									TLog.log("stream close");
								} else if (total < file.length()) {
									ThreadUtils.runUIThread(new Runnable() {

										@Override
										public void run() {
											dialog.dismiss();
											ToastUtils.show("文件上传中止");
										}
									});
								}
								if (fis != null) {
									fis.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConnect() {
							TLog.log("onConnect");
							try {
								client.send(code);
								// The first chunk is at most the 102400-byte buffer, or whatever
								// remains if less. For example, with 30000 bytes left, current is
								// 30000.
								if (file.length() - total > sendBytes.length) {
									current = sendBytes.length;
								} else {
									current = (int) (file.length() - total);
								}
								// The read starts at endSize, the offset the server reported.
								// Later reads in onMessage continue from the file pointer this
								// leaves behind.
								fis.seek(endSize);
								fis.read(sendBytes);
								total += current;
								TLog.log("total=" + total);
								ThreadUtils.runUIThread(new Runnable() {

									@Override
									public void run() {
										dialog.setProgress(total);
									}
								});
								// current bounds the payload taken from the shared buffer, so a
								// short final chunk is sent at its own length.
								client.send(Utils.subBytes(sendBytes, current));
							} catch (IOException e) {
								e.printStackTrace();
								try {
									fis.close();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
								client.disconnect();
								ThreadUtils.runUIThread(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
										TLog.log("5");
										ToastUtils.show("文件上传中止");
									}
								});
							}
						}

						@SuppressLint("DefaultLocale")
						@Override
						public void onMessage(String message) {
							TLog.log("onMessage");
							TLog.log(message);
							// Reaching the file length means the last chunk has been acknowledged.
							// The socket is closed and the form is committed with the same code on
							// the UI thread.
							if (total == file.length()) {
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								client.disconnect();
								ThreadUtils.runUIThread(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
										TLog.log("1");
										ToastUtils.show("文件已上传完成");
										commit(code);
									}
								});
							} else {
								// Only a reply containing "ok", in any case, moves the upload
								// forward. Other text leaves it waiting for the next message.
								if (message.toLowerCase().contains("ok")) {
									try {
										if (file.length() - total > sendBytes.length) {
											current = sendBytes.length;
										} else {
											current = (int) (file.length() - total);
										}
										// current becomes the number of bytes read from the file
										// pointer, and total and the progress bar advance by that
										// amount.
										current = fis.read(sendBytes);
										total += current;
										TLog.log("total=" + total);
										ThreadUtils.runUIThread(new Runnable() {

											@Override
											public void run() {
												dialog.setProgress(total);
											}
										});
										client.send(Utils.subBytes(sendBytes, current));
									} catch (IOException e) {
										e.printStackTrace();
										try {
											fis.close();
										} catch (IOException e2) {
											e2.printStackTrace();
										}
										client.disconnect();
										ThreadUtils.runUIThread(new Runnable() {

											@Override
											public void run() {
												dialog.dismiss();
												TLog.log("2");
												ToastUtils.show("文件上传中止");
											}
										});
									}
								}
								
							}
						}
					}, extraHeaders);
			client.connect();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (client != null) {
				client.disconnect();
			}
			ThreadUtils.runUIThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.dismiss();
					TLog.log("6");
					ToastUtils.show("文件上传中止");
				}
			});
		}
	}

	/**
	 * Builds the resource form from the spinners and text fields, adding the session code from
	 * checkUploadFile. It posts the form off the UI thread, and the result reaches handler as
	 * message 2 or 3. In upload mode an empty resource name stops it before any request is made.
	 */
	private void commit(final String code) {
		final Map<String, String> parames = new HashMap<String, String>();
		if (this.getIntent().getBooleanExtra("isUpload", false)) {
			if (TextUtils.isEmpty(resname.getText())) {
				ToastUtils.show("资源名称不能为空");
				return;
			}
			parames.put("resource.alias_name", resname.getText().toString());
		}
		// Each value is read by the spinner's selected position from the array that currently
		// backs that spinner. The arrays and the adapters must therefore stay replaced together.
		parames.put("resource.subject",
				subjects[subject.getSelectedItemPosition()]);
		parames.put("coordinaryInfo.school_type",
				sections[school_type.getSelectedItemPosition()]);
		parames.put("resource.grade", grades[grade.getSelectedItemPosition()]);
		parames.put("resource.res_version",
				versions[material.getSelectedItemPosition()]);
		parames.put("resource.doc_type",
				file_types[file_type.getSelectedItemPosition()]);
		parames.put("resource.res_chapter", chapter.getText().toString());
		parames.put("resource.res_section", measure.getText().toString());
		parames.put("resource.res_lessonPeriod", clazz.getText().toString());
		parames.put("resource.res_description", desc.getText().toString());
		parames.put("code", code);
		ThreadUtils.runInThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SocketHttpRequester.post(
							ApiHttpClient.getAbsoluteApiUrl("commitUploadResource.html"), parames,
							new ArrayList(), handler, null);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure to send is turned into message 3, which the handler shows as a
					// failed submission.
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	/**
	 * Saves edited details for info.id through saveResourceDetail.html. A blank or whitespace-only
	 * title is rejected. Success returns result 2 to the caller and closes the screen.
	 */
	private void updateResInfo() {
		if (TextUtils.isEmpty(resname.getText().toString().trim())) {
			ToastUtils.show("标题不能为空");
		} else {
			RequestParams parames = new RequestParams();
			parames.put("resourceDetail.id", info.id);
			parames.put("resourceDetail.alias_name", resname.getText());
			parames.put("resourceDetail.doc_type",
					file_types[file_type.getSelectedItemPosition()]);
			parames.put("resourceDetail.res_version",
					versions[material.getSelectedItemPosition()]);
			parames.put("resourceDetail.res_chapter", chapter.getText().toString());
			parames.put("resourceDetail.res_section", measure.getText().toString());
			parames.put("resourceDetail.res_lessonPeriod", clazz.getText().toString());
			parames.put("resourceDetail.res_description", desc.getText());
			// The length checks send an empty string instead of indexing an empty array when a
			// list came back empty.
			parames.put("resourceDetail.school_type",
					sections.length>0?sections[school_type.getSelectedItemPosition()]:"");
			parames.put("resourceDetail.grade",grades.length>0? grades[grade.getSelectedItemPosition()]:"");
			parames.put("resourceDetail.subject",
					subjects.length>0?subjects[subject.getSelectedItemPosition()]:"");
			SokeApi.loadData("saveResourceDetail.html", parames,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								if (Utils.isOK(responseBody)) {
									setResult(2);
									finish();
								} else {
									ToastUtils.show("修改失败");
								}
							} catch (Exception e) {
								ToastUtils.show("数据异常");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
		}
	}

	/**
	 * Lets the user pick one earlier resource. No item is pre-checked, and each tap sets name and
	 * id from the parallel arrays built in onClick.
	 */
	protected void showResourceList(final String[] docNames) {
		pb.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择要上传的文件");
		builder.setSingleChoiceItems(docNames, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						name = docNames[which];
						id = ids[which];
					}
				});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// name is only null if nothing has been chosen yet, here or in the file
						// picker; then the label is left unchanged.
						if (name == null) {
							ToastUtils.show("您没有选择任何资源");
						} else {
							filename.setText(name);
						}
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Checks that a file exists, except in the uploaded mode, and that something has been chosen.
	 * It then fills a RequestParams and a Bundle with the same form values.
	 */
	private void next() {
		if (!getIntent().getBooleanExtra("uploaded", false) && (file == null || !file.exists())) {
			ToastUtils.show("请选择文件");
		} else {
			if (this.name == null) {
				ToastUtils.show("请选择您的课件");
			} else {
				Bundle bundle = new Bundle();
				RequestParams parames = new RequestParams();
				if (this.getIntent().getBooleanExtra("isUpload", false)) {
					parames.put("resource.subject",
							subjects[subject.getSelectedItemPosition()]);
					parames.put("resource.grade",
							grades[grade.getSelectedItemPosition()]);
				} else {
					bundle.putString("coordinaryInfo.subject",
							subjects[subject.getSelectedItemPosition()]);
				}
				parames.put("coordinaryInfo.grade",
						grades[grade.getSelectedItemPosition()]);
				bundle.putString("coordinaryInfo.grade",
						grades[grade.getSelectedItemPosition()]);
				parames.put("resource.res_version",
						versions[material.getSelectedItemPosition()]);
				bundle.putString("resource.res_version",
						versions[material.getSelectedItemPosition()]);
				parames.put("resource.doc_type",
						file_types[file_type.getSelectedItemPosition()]);
				bundle.putString("resource.doc_type",
						file_types[file_type.getSelectedItemPosition()]);
				parames.put("resource.res_chapter", chapter.getText().toString());
				bundle.putString("resource.res_chapter",
						chapter.getText().toString());
				parames.put("resource.res_section", measure.getText().toString());
				bundle.putString("resource.res_section",
						measure.getText().toString());
				parames.put("resource.res_lessonPeriod",
						clazz.getText().toString());
				bundle.putString("resource.res_lessonPeriod",
						clazz.getText().toString());
				parames.put("resource.res_description", desc.getText()
						.toString());
				bundle.putString("resource.res_description", desc.getText()
						.toString());
				if (this.getIntent().getBooleanExtra("isUpload", false)) {
					if (commendsInfo != null) {
						if (commendsInfo.loginUser.org_states==1) {
							if (file.length() > 1300 * 1024) {
								ToastUtils.show("机构认证用户只能上传小于1.3G的文件");
								return;
							}
						} else {
							if ("b".equals(commendsInfo.loginUser.states)
									|| "f".equals(commendsInfo.loginUser.states)
									) {
								if (file.length() > 300 * 1024) {
									ToastUtils.show("个人认证用户只能上传小于300M的文件");
									return;
								}
							} else {
								if (file.length() > 200 * 1024) {
									ToastUtils.show("未认证用户只能上传小于200M的文件");
									return;
								}
							}
						}
					}
					try {
						parames.put("uploadFile", file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					final FrameLayout loading = (FrameLayout) View.inflate(this,
							R.layout.loading, null);
					final TextView textView = (TextView) loading.findViewById(R.id.tv);
					textView.setVisibility(View.VISIBLE);
					textView.setText("准备上传中，请稍等...");
					final PopupWindow popupWindow = new PopupWindow(loading,
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					popupWindow.setFocusable(true);
					popupWindow.setTouchable(true);
					popupWindow.setOutsideTouchable(false);
					popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
					SokeApi.loadData("commitUploadResource.html", parames,
							new AsyncHttpResponseHandler() {
								@Override
								public void onProgress(long bytesWritten,
										long totalSize) {
									super.onProgress(bytesWritten, totalSize);
									if (bytesWritten > totalSize) {
										textView.setText("准备上传中，请稍等...");
									} else {
										textView.setText("正在上传："
												+ (100 * bytesWritten / totalSize)
												+ "%");
									}
								}

								@Override
								public void onFinish() {
									if (popupWindow != null
											&& popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (uploadOK) {
										ToastUtils.show("上传成功");
										setResult(1);
										finish();
									}
									super.onFinish();
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									try {
										String state = new JSONObject(
												new String(responseBody))
												.getString("state");
										if ("1".equals(state)) {
											uploadOK = true;
										} else if ("2".equals(state)) {
											uploadOK = false;
											ToastUtils.show("您上传的文件过大");
										} else if ("3".equals(state)) {
											uploadOK = false;
											ToastUtils.show("您上传的资源已被上传");
										} else if ("7".equals(state)) {
											uploadOK = false;
											ToastUtils.show("上传的文件格式不符合要求");
										}
									} catch (Exception e) {
										ToastUtils.show("上传失败");
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									ToastUtils.show("上传失败");
								}
							});
				} else {
					// Passes the chosen earlier resource's id and an empty id to TalkingEditUI
					// with type 3. The uploaded mode passes no local file path.
					bundle.putString("explainLesson_backup.preparation_lesson_id",
							id);
					bundle.putString("id", "");
					Intent intent = new Intent(UploadResourceUI.this,
							TalkingEditUI.class);
					intent.putExtra("parames", bundle);
					intent.putExtra("type", 3);
					if(this.getIntent().getBooleanExtra("uploaded", false)){
						intent.putExtra("uploadFile_w", "");
					}else{
						intent.putExtra("uploadFile_w", file_path);
					}
					// TalkingEditUI is opened with request code 1. A result of 2 from it closes
					// this screen through onActivityResult.
					startActivityForResult(intent, 1);
				}
				// The overlay from the choose-file step is hidden once the request or screen
				// change has started.
				pb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so the result code alone decides. Result 1 carries the
		// picked path, from which the File, its MD5, a readable size and the upload name are
		// derived. The path also serves as name so next sees a choice.
		if (resultCode == 1) {
			file_path = data.getStringExtra("filepath");
			name = file_path;
			file = new File(file_path);
			md5 = Utils.getFileMD5(file);
			size = Formatter.formatFileSize(this,file.length());
			uploadFileName = file.getName();
			TLog.log("md5=" + md5);
			filename.setText(file.getName() + "(" + size + ")");
		}
		// Result 2 means the follow-up screen finished its work, so this screen reports result 1
		// to its own caller and closes.
		if (resultCode == 2) {
			setResult(1);
			finish();
		}
	}
	
	/**
	 * Label of the current choice: the picked file's path or the chosen resource's display name.
	 * next requires it to be non-null.
	 */
	String name = null;
	@Override
	protected void onDestroy() {
		// Drops any open upload socket when the screen is destroyed, so the socket callbacks stop
		// sending chunks.
		if (client!=null) {
			client.disconnect();
		}
		super.onDestroy();
	}
}
