package com.belrador.shiyouhui.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.VrifyInfo;
import com.belrador.shiyouhui.ui.adapter.NewCoRecodeAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.UploadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * The collaboration records (协同记录) of one lesson preparation "id", shown with
 * NewCoRecodeAdapter. "flag" says what the user does here:
 * <ul>
 * <li>1 协同 and 2 指定协同 (group), 6 参与 (public): add records, delete one's own, and submit
 * the collaboration; with "waiting" the user has submitted already and only looks. With
 * "after_create" the creator publishes the new preparation instead (result code 5).</li>
 * <li>3 整理 (group) and 7 整理 (public): the creator accepts or rejects each record and then
 * finishes the organizing.</li>
 * <li>8 查看记录, 9 观摩 (public), "is_allpeople" 观摩 and no flag (协同记录): look only.</li>
 * </ul>
 * "is_public" marks a public preparation. Submitting, publishing and finishing return result
 * code 1 (5 for publishing), which closes the preparation detail behind this screen.
 */
public class CoordinatorRecoderUI extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_FILE = 2;

	private RelativeLayout title_bar;
	private TextView co_title;
	private TextView nodata;
	private ListView listView;
	private TextView doc, add, commit;
	private NewCoRecodeAdapter adapter;
	private List<CoordinationsInfo> list = new ArrayList<CoordinationsInfo>();
	private ProgressDialog dialog;

	private int id;
	private int flag;
	private boolean is_public;
	private boolean waiting;
	private boolean after_create;

	@Override
	public int getLayoutId() {
		id = getIntent().getIntExtra("id", -1);
		flag = getIntent().getIntExtra("flag", -1);
		is_public = getIntent().getBooleanExtra("is_public", false);
		waiting = getIntent().getBooleanExtra("waiting", false);
		after_create = getIntent().getBooleanExtra("after_create", false);
		return R.layout.coordinator_recoder_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(getTitleText());
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		co_title = (TextView) findViewById(R.id.co_title);
		nodata = (TextView) findViewById(R.id.nodata);
		listView = (ListView) findViewById(R.id.listview);
		doc = (TextView) findViewById(R.id.doc);
		add = (TextView) findViewById(R.id.add);
		commit = (TextView) findViewById(R.id.commit);
		doc.setOnClickListener(this);
		add.setOnClickListener(this);
		commit.setOnClickListener(this);

		adapter = new NewCoRecodeAdapter(list, this);
		// With "waiting" the user's own part is done, so the rows behave as in the record view.
		adapter.setFlag(waiting ? -1 : flag);
		listView.setAdapter(adapter);

		// The document preview goes by the group preparation's id.
		doc.setVisibility(is_public ? View.GONE : View.VISIBLE);
		boolean collaborate = (flag == 1 || flag == 2 || flag == 6) && !waiting;
		add.setVisibility(collaborate && !after_create ? View.VISIBLE : View.GONE);
		if (after_create) {
			commit.setText("发布");
		} else if (collaborate) {
			commit.setText("提交协同");
		} else if (flag == 3 || flag == 7) {
			commit.setText("完成整理");
		} else {
			commit.setVisibility(View.GONE);
		}
		getRecorders();
	}

	private String getTitleText() {
		if (after_create) {
			return "发布备课";
		}
		switch (flag) {
		case 1:
		case 2:
		case 6:
			return "协同";
		case 3:
		case 7:
			return "整理";
		case 9:
			return "观摩";
		default:
			return getIntent().getBooleanExtra("is_allpeople", false) ? "观摩" : "协同记录";
		}
	}

	/**
	 * The preparation and its records: selectGroupUserState for a group preparation,
	 * selectOpenCoordinaryOperation for a public one; both answer a VrifyInfo.
	 */
	private void getRecorders() {
		String url = is_public ? "selectOpenCoordinaryOperation.html" : "selectGroupUserState.html";
		SokeApi.loadData(url, new RequestParams("id", id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					VrifyInfo info = GsonUtils.fromJson(responseBody, VrifyInfo.class);
					if (info.coordinaryInfoTO != null) {
						co_title.setText(info.coordinaryInfoTO.co_title);
						// Records by the creator show no accept state.
						adapter.setCreater(info.coordinaryInfoTO.create_user_stag);
					}
					list.clear();
					if (info.coordinaryOperationTOList != null) {
						list.addAll(info.coordinaryOperationTOList);
					}
					adapter.notifyDataSetChanged();
					nodata.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 删除协同记录. Called by NewCoRecodeAdapter for the user's own records.
	 */
	public void deletRecoder(final CoordinationsInfo coordinationsInfo) {
		RequestParams params = new RequestParams();
		params.put("coordinaryOperation.id", coordinationsInfo.co_operation_id);
		params.put("coordinaryOperation.resource_id", coordinationsInfo.resource_id);
		SokeApi.loadData("deleteCoordinaryOperationTOById.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (!Utils.isOK(responseBody)) {
					ToastUtils.show("删除失败");
					return;
				}
				ToastUtils.show("删除成功");
				list.remove(coordinationsInfo);
				adapter.notifyDataSetChanged();
				nodata.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 采纳 (state 1) or 不采纳 (state 2) one record while organizing. Called by NewCoRecodeAdapter.
	 */
	public void dealRecorder(final CoordinationsInfo info, final int state) {
		RequestParams params = new RequestParams();
		params.put("id", info.co_operation_id);
		params.put("co_id", info.co_id);
		params.put("status", state);
		SokeApi.loadData("chooseOperation.html", params, new OperationHandler() {
			@Override
			void onDone() {
				info.is_accept = state;
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.doc:
			Intent preview = new Intent(this, CoorPreviewUI.class);
			preview.putExtra("id", id);
			preview.setAction(Intent.ACTION_VIEW);
			startActivity(preview);
			break;
		case R.id.add:
			chooseRecordType();
			break;
		case R.id.commit:
			confirmCommit();
			break;
		}
	}

	/**
	 * A record is text ("01") or a file: a picture ("02"), an audio ("03") or a video ("04"),
	 * told apart by the file's extension.
	 */
	private void chooseRecordType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("添加协同记录");
		builder.setItems(new String[] { "文字", "文件（图片、语音、视频）" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					showTextDialog();
				} else {
					Intent intent = new Intent(CoordinatorRecoderUI.this, FolderActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, REQUEST_FILE);
				}
			}
		});
		builder.show();
	}

	private void showTextDialog() {
		View view = View.inflate(this, R.layout.coordinator_record_dialog, null);
		final EditText content = (EditText) view.findViewById(R.id.content);
		final EditText page = (EditText) view.findViewById(R.id.page);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("文字协同");
		builder.setView(view);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (TextUtils.isEmpty(content.getText().toString().trim())) {
					ToastUtils.show("内容不可为空");
				} else {
					addRecord("01", content.getText().toString().trim(), page.getText().toString(), null);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FILE && resultCode == 1 && data != null) {
			String path = data.getStringExtra("filepath");
			if (path != null) {
				String type = getOperationType(path);
				if (type == null) {
					ToastUtils.show("请选择图片、语音或视频文件");
				} else {
					addRecord(type, "", "", new File(path));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getOperationType(String path) {
		String end = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		if (end.equals("jpg") || end.equals("jpeg") || end.equals("png") || end.equals("bmp") || end.equals("gif")) {
			return "02";
		}
		if (end.equals("mp3") || end.equals("m4a") || end.equals("wav") || end.equals("amr") || end.equals("aac")) {
			return "03";
		}
		if (end.equals("mp4") || end.equals("flv") || end.equals("3gp") || end.equals("avi") || end.equals("mov")) {
			return "04";
		}
		return null;
	}

	/**
	 * Sends one record as a multipart form, the file (if any) in "uploadFile". "page" is the
	 * document page the record is about, empty for none.
	 */
	private void addRecord(String operationType, String content, String page, File file) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("coordinaryOperation.co_id", id + "");
		params.put("coordinaryOperation.operation_type", operationType);
		params.put("coordinaryOperation.content", content);
		params.put("coordinaryOperation.page", TextUtils.isEmpty(page) ? "0" : page);
		params.put("is_public", is_public ? "1" : "0");
		List<FormFile[]> files = new ArrayList<FormFile[]>();
		if (file != null) {
			files.add(new FormFile[] { new FormFile(file.getName(), file, "uploadFile", "application/octet-stream") });
		}
		new UploadHandler(dialog, "添加失败") {
			@Override
			protected void onUploaded() {
				ToastUtils.show("添加成功");
				getRecorders();
			}
		}.post("insertCoordinaryOperation.html", params, files);
	}

	private void confirmCommit() {
		String message;
		final String url;
		if (after_create) {
			message = "发布后协同人即可开始协同，确定发布吗？";
			url = "sendPreparationLesson.html";
		} else if (flag == 3 || flag == 7) {
			message = "完成整理后将不能再处理协同记录，确定完成吗？";
			url = "finishCoordinaryOperation.html";
		} else {
			message = "提交后将不能再添加协同记录，确定提交吗？";
			url = "commitCoordinaryOperation.html";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				doCommit(url);
			}
		});
		builder.show();
	}

	private void doCommit(String url) {
		RequestParams params = new RequestParams("id", id);
		params.put("is_public", is_public ? 1 : 0);
		SokeApi.loadData(url, params, new OperationHandler() {
			@Override
			void onDone() {
				setResult(after_create ? 5 : 1);
				finish();
			}
		});
	}

	/**
	 * The answer to an operation on the records or the preparation: when the server did it,
	 * "操作成功" and onDone; any other answer "操作失败".
	 */
	private abstract class OperationHandler extends AsyncHttpResponseHandler {

		abstract void onDone();

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				if (Utils.isOK(responseBody)) {
					ToastUtils.show("操作成功");
					onDone();
				} else {
					ToastUtils.show("操作失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show("操作失败");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			ToastUtils.show("网络异常");
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter may still hold an audio player from a record played here.
		if (adapter != null) {
			adapter.releaseAudio();
		}
		super.onDestroy();
	}
}
