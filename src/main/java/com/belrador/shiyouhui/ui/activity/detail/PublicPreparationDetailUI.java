/*
 * Shows one preparation record passed in through the launching intent, labels its fields, and
 * picks which of the action buttons to show from the record's state and from whether the signed-in
 * user created it. The click handler dispatches on both button id and current label. Its actions
 * open CoordinatorRecoderUI in a mode set by an integer flag, delete the record, fetch and open
 * its PDF or its analysis PDF, or download the resource. PDFs are looked up in local folders first
 * and fetched from the server only when missing. The shared fields info and dialog carry the
 * record and the progress dialog across these async callbacks, and result code 1 is passed back to
 * the caller whenever the record changes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Field names do not always match the layout ids they are bound to, so check the findViewById call
 * before renaming or reusing a field.
 */
public class PublicPreparationDetailUI extends BaseActivity implements View.OnClickListener {

	private LinearLayout title;
	private LinearLayout grade;
	private RelativeLayout title_bar;
	private LinearLayout builder;
	private LinearLayout subject;
	private LinearLayout group;
	private LinearLayout type;
	private LinearLayout create_time;
	private LinearLayout latest_time;
	private LinearLayout state;
	private LinearLayout controler;
	/**
	 * Read once in onCreate and used unguarded by every method, so the intent must carry a
	 * non-null "itemInfo" extra.
	 */
	private CoordinaryInfoTOList info;
	/**
	 * Created only by the "查看详情" path and dismissed inside downLoadFinishSwf and downLoadSwf, so
	 * either method must run only after this dialog has been created.
	 */
	private ProgressDialog dialog;
	private PopupWindow popupWindow;
	private TextView textView;
	String reviewCommitPath;
	/**
	 * Overlay shown while a PDF is cached for viewing and hidden by each end callback of that
	 * download.
	 */
	private RelativeLayout loading;
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must be assigned before initView, which reads info throughout.
		info = (CoordinaryInfoTOList) getIntent().getSerializableExtra("itemInfo");
		initView();
	}


	private void initView() {
		// The popup is built around the loading layout with a fixed waiting message and made
		// focusable; it covers the whole window when shown.
		FrameLayout layout = (FrameLayout) View.inflate(this, R.layout.loading, null);
		textView = (TextView) layout.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		title_bar =  (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("备课详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Only records with a state of 4 or higher get the share icon in title-bar slot 1; its
		// text is cleared so the icon alone shows.
		if (info.state>=4) {
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			((TextView) title_bar.getChildAt(1)).setText("");
			title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);
		}
		grade = (LinearLayout) findViewById(R.id.grade);
		title = (LinearLayout) findViewById(R.id.title);
		builder = (LinearLayout) findViewById(R.id.builder);
		subject = (LinearLayout) findViewById(R.id.subject);
		type = (LinearLayout) findViewById(R.id.type);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The create_time row is bound to group and hidden at once together with line5, while the
		// out_time and no rows carry the creation and deadline times.
		group = (LinearLayout) findViewById(R.id.create_time);
		controler = (LinearLayout) findViewById(R.id.controler);
		latest_time = (LinearLayout) findViewById(R.id.no);
		findViewById(R.id.line8).setVisibility(View.VISIBLE);
		state = (LinearLayout) findViewById(R.id.join_time);
		create_time = (LinearLayout) findViewById(R.id.out_time);
		create_time.setVisibility(View.VISIBLE);
		latest_time.setVisibility(View.VISIBLE);
		findViewById(R.id.line7).setVisibility(View.VISIBLE);
		setTextInfo(title, "标题", info.co_title);
		setTextInfo(grade, "年级", info.grade);
		setTextInfo(builder, "创建人", info.display_name);
		setTextInfo(subject, "学科",info.subject);
		group.setVisibility(View.GONE);
		findViewById(R.id.line5).setVisibility(View.GONE);
		setTextInfo(type, "类型",info.doc_type);
		// Replacing "T" turns an ISO-style timestamp into a readable one, so "12T08" becomes "12
		// 08". A null create_time or latest_time throws here.
		setTextInfo(create_time, "创建时间", info.create_time.replace("T", " "));
		setTextInfo(latest_time, "截止时间", info.latest_time.replace("T", " "));
		initControler();
	}

	/**
	 * Button slots in controler are addressed by index, and onClick tells actions apart by button
	 * id plus label text. Slot 0 carries "查看详情", slot 1 "进入整理"/"观摩"/"参与", slot 2 "查看记录"/"整理", slot
	 * 3 "删除" and slot 6 "学情". Index, id and label must stay in step.
	 */
	private void initControler() {
		if (info.r_resource_id>0) {
			controler.getChildAt(6).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(6)).setText("学情");
			controler.getChildAt(6).setOnClickListener(this);
		}
		// The creator branch compares user stags; a null create_user_stag throws before any button
		// is set.
		if (info.create_user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
			controler.getChildAt(3).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(3)).setText("删除");
			controler.getChildAt(3).setOnClickListener(this);
			
			// For the creator, state 0 offers records plus entering organisation, state 1 offers
			// organisation, state 2 offers the detail view, and any other state shows only delete.
			switch (info.state) {
			case 0:
				controler.getChildAt(2).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(2)).setText("查看记录");
				controler.getChildAt(2).setOnClickListener(this);
				controler.getChildAt(1).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(1)).setText("进入整理");
				controler.getChildAt(1).setOnClickListener(this);
				break;
			case 1:
				controler.getChildAt(2).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(2)).setText("整理");
				controler.getChildAt(2).setOnClickListener(this);
				break;
			case 2:
				controler.getChildAt(0).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(0)).setText("查看详情");
				controler.getChildAt(0).setOnClickListener(this);
				break;
			default:
				break;
			}
		}else {
			// Slot 1 may be set twice. With is_allpeople 1, state 0 and is_able 1, "观摩" is
			// replaced by "参与", so a click starts participation (flag 6) rather than observation
			// (flag 9).
			if (info.is_allpeople==1) {
				controler.getChildAt(1).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(1)).setText("观摩");
				controler.getChildAt(1).setOnClickListener(this);
			}
			if (info.state==2) {
				controler.getChildAt(0).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(0)).setText("查看详情");
				controler.getChildAt(0).setOnClickListener(this);
			}else if (info.state==0) {
				// In state 0 the status row and line6 are shown even when the user may not join.
				if (info.is_able==1) {
				controler.getChildAt(1).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(1)).setText("参与");
				controler.getChildAt(1).setOnClickListener(this);
				}
				state.setVisibility(View.VISIBLE);
				findViewById(R.id.line6).setVisibility(View.VISIBLE);
				setTextInfo(state, "状态", "备课进行中");
			}else if (info.state==1) {
				state.setVisibility(View.VISIBLE);
				findViewById(R.id.line6).setVisibility(View.VISIBLE);
				setTextInfo(state, "状态", "整理中");
			}
		}
	}
	
	/**
	 * 设置文本内容
	 * @param l 容器
	 * @param tv0 第一个TextView的文本
	 * @param tv1 第二个TextView的文本
	 */
	private void setTextInfo(LinearLayout l,String name,String value){
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}
	
	/**
	 * One button id can carry different actions, so each case checks the label text set in
	 * initControler before acting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn1:
			// getText returns a CharSequence, so the label is compared by content through
			// String.equals on the literal.
			if ("查看详情".equals(((Button) v).getText())) {
				dialog = new ProgressDialog(this);
				dialog.setMessage("正在加载数据");
				dialog.setCancelable(false);
				// Not cancelable, so the dialog stays up until a callback below or
				// downLoadFinishSwf dismisses it.
				dialog.show();
				RequestParams params = new RequestParams("id", info.id);
				SokeApi.loadData("checkDownloadCoordinaryInfoOpen", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// The check endpoint answers with a JSON state. 1 means viewable, 2
							// missing file, 3 invalid record, 4 no permission; any other value is
							// treated as a server error.
							String state = new JSONObject(new String(responseBody)).getString("state");
							if ("1".equals(state)) {
								// The dialog is not dismissed here because downLoadFinishSwf
								// dismisses it on each of its paths.
								downLoadFinishSwf("downloadCoordinaryInfoOpen");
							}else if ("2".equals(state)) {
								dialog.dismiss();
								ToastUtils.show("文件不存在");
							}else if ("3".equals(state)) {
								dialog.dismiss();
								ToastUtils.show("无效的备课");
							}else if ("4".equals(state)) {
								dialog.dismiss();
								ToastUtils.show("无权查看");
							}else {
								dialog.dismiss();
								ToastUtils.show("服务器异常");
							}
						} catch (Exception e) {
							ToastUtils.show("数据异常");
							dialog.dismiss();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						dialog.dismiss();
						ToastUtils.show("网络异常");
					}
				});
			}
			break;
		case R.id.btn2:
			// Each recorder launch passes the record id, is_public true and a mode flag. This file
			// uses 9 to observe, 6 to participate, 7 to organise and 8 to view records, all with
			// request code 1 so onActivityResult can pass a result back.
			if ("观摩".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("is_public", true);
				intent.putExtra("flag", 9);
				startActivityForResult(intent, 1);
			}
			if ("参与".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("is_public", true);
				intent.putExtra("flag", 6);
				startActivityForResult(intent, 1);
			}
			if ("进入整理".equals(((Button) v).getText())) {
				// The result is set before the request, so the caller still receives 1 if the user
				// leaves before the server answers.
				setResult(1);
				RequestParams params = new RequestParams("id", info.id);
				// The server state change must succeed before the recorder opens in organise mode
				// (flag 7); a rejected or unreadable reply only shows a toast.
				SokeApi.loadData("updateCoordinaryInfoOpenState", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								Intent intent = new Intent(PublicPreparationDetailUI.this, CoordinatorRecoderUI.class);
								intent.putExtra("id",info.id);
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra("is_public", true);
								intent.putExtra("flag", 7);
								startActivityForResult(intent,1);
							}else{
								ToastUtils.show("操作失败");
							}
						} catch (Exception e) {
							ToastUtils.show("操作失败");
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
			}
			break;
		case R.id.btn3:
			if ("整理".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("is_public", true);
				intent.putExtra("flag", 7);
				startActivityForResult(intent, 1);
			}
			if ("查看记录".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("is_public", true);
				intent.putExtra("flag", 8);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn4:
			// Deletion runs only after the user confirms; the negative button passes a null
			// listener and just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确定要删除吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					PublicPreparationDetailUI.this.deletePre();
				}
			});
			builder.show();
			break;
		case R.id.btn7:
			if ("学情".equals(((Button) v).getText())) {
				// With state 1 the returned swfPath has ".swf" swapped for ".pdf", so "a/b.swf" is
				// fetched as "a/b.pdf". State 2 means the file is missing, and anything else is
				// reported as a failure.
				SokeApi.loadData("viewAnalysisResourceOpen.html", new RequestParams("id",info.id), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								showEduEnvironmentFile(jsonObject.getString("swfPath").replace(".swf", ".pdf"));
							}else if ("2".equals(state)) {
								ToastUtils.show("文件不存在");
							}else {
								ToastUtils.show("获取学情分析信息失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取学情分析信息失败");
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示学情信息
	 */
	protected void showEduEnvironmentFile(String swfPath) {
		// The analysis PDF is cached under the record title plus a fixed suffix, so two records
		// with the same co_title share one cached file.
		TLog.log("showEduEnvironmentFile()");
		String fileName = info.co_title + "edu_environment.pdf";
		TLog.log("fileName:" + fileName);
		// 预下载的pdf文件路径
		if (new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName).exists()) {
			// A cached copy is opened at once with no network call.
			showPDF((DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName),1);
		}else {
			loading.setVisibility(View.VISIBLE);
			DownloadUtils.cacheFile(fileName, swfPath, null, new DownloadUtils.DownloadCallback() {
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					
				}
				// Set by onFailure and onError and read in onFinish, so a failed download does not
				// open the viewer on a missing cache file.
				private boolean failed;
				@Override
				public void onFinish() {
					loading.setVisibility(View.GONE);
					if (failed) {
						return;
					}
					Intent intent = new Intent(PublicPreparationDetailUI.this, PDFPreviewUI.class);
					String path = (DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName);
					intent.putExtra("path", path);
					intent.setAction(Intent.ACTION_VIEW);
					TLog.log("path="+path);
					startActivity(intent);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					failed = true;
					loading.setVisibility(View.GONE);
					TLog.log("下载失败");
					ToastUtils.show("资源异常");
				}
				
				@Override
				public void onCancel() {
					loading.setVisibility(View.GONE);
					TLog.log("下载取消");
				}

				@Override
				public void onError() {
					failed = true;
					loading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * 下载备课的pdf文件，并预览
	 */
	protected void downLoadFinishSwf(String pathSuffix) {
		// The detail PDF is named after co_title and looked for in two places: the user's download
		// folder and the preview cache.
		String fileName = info.co_title+".pdf";
		final File file = new File(DownloadUtils.PREVIEW, fileName);
		final File localDownloadFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/", fileName);
		TLog.log("filepath="+file.getPath());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		TLog.log("filepath="+file.getPath());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		//判断预览文件是否存在，不存在则下载
		if (localDownloadFile.exists()) {
			// A copy in the download folder wins and is opened with local set to true, without the
			// record.
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setData(Uri.parse(localDownloadFile.getAbsolutePath()));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("path", localDownloadFile.getPath());
			intent.putExtra("local", true);
			startActivity(intent);
			dialog.dismiss();
		}else if (file.exists()) {
			// A preview-cache copy is opened with the record and is_public so the viewer knows
			// which record it shows.
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("path", file.getPath());
			intent.putExtra("info", info);
			intent.putExtra("is_public", true);
			startActivity(intent);
			dialog.dismiss();
		}else {
			// On a cache miss the endpoint named by pathSuffix is called with the record id and
			// the raw response body is written as the PDF.
			SokeApi.loadData(pathSuffix, new RequestParams("id", info.id), new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode == 200&&responseBody.length > 0) {
						// A body of exactly "Error!" (6 bytes) or {"state":"2"} (13 bytes) is a
						// server error reply, not a PDF. The length test runs first so larger
						// bodies are not turned into strings for comparison.
						if (!(responseBody.length==6&&"Error!".equals(new String(responseBody)))&&!(responseBody.length==13&&"{\"state\":\"2\"}".equals(new String(responseBody)))) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(responseBody);
								fos.flush();
							} catch (Exception e) {
								e.printStackTrace();
								// A partly written file is deleted so onFinish will not open it
								// and the next attempt downloads it again.
								file.delete();
								ToastUtils.show("数据加载失败");
							}finally{
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}else{
							ToastUtils.show("获取数据失败");
						}
					}else{
						ToastUtils.show("数据加载失败");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
				
				@Override
				public void onFinish() {
					// Runs after success or failure, so the viewer opens only when a file was
					// written, and the dialog is dismissed either way.
					if (file.exists()) {
						Intent intent = new Intent(PublicPreparationDetailUI.this, MuPDFActivity.class);
						intent.setData(Uri.parse(file.getAbsolutePath()));
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("path", file.getPath());
						intent.putExtra("info", info);
						intent.putExtra("is_public", true);
						startActivity(intent);
					}
					dialog.dismiss();
					super.onFinish();
				}
			});
		}
	}
	
	protected void downLoadSwf(String swf){
		int lastSlash = swf.lastIndexOf("/");
		// The substring starts at the slash itself, so "x/y/z.swf" gives "/z.pdf", which the File
		// constructor joins under PREVIEW. A path with no slash makes lastIndexOf return -1 and
		// substring throw.
		String fileName = swf.substring(lastSlash, swf.length()).replace(".swf", ".pdf");
		TLog.log("fileName="+fileName);
		final File file = new File(DownloadUtils.PREVIEW, fileName);
		final File localDownloadFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/", fileName);
		TLog.log("filepath="+file.getPath());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		//判断预览文件是否存在，不存在则下载
		if (localDownloadFile.exists()) {
			Intent intent = new Intent(this, PDFPreviewUI.class);
			intent.putExtra("path", localDownloadFile.getPath());
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			dialog.dismiss();
		}else if (file.exists()) {
			Intent intent = new Intent(this, PDFPreviewUI.class);
			intent.putExtra("path", file.getPath());
			intent.putExtra("info", info);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			dialog.dismiss();
		}else {
			// The path is fetched as given, with ".swf" changed to ".pdf" and no request
			// parameters; the same error-body checks and cleanup as in downLoadFinishSwf apply.
			SokeApi.loadData(swf.replace(".swf", ".pdf"), null, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode == 200&&responseBody.length > 0) {
						if (!(responseBody.length==6&&"Error!".equals(new String(responseBody)))&&!(responseBody.length==13&&"{\"state\":\"2\"}".equals(new String(responseBody)))) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(responseBody);
								fos.flush();
							} catch (Exception e) {
								e.printStackTrace();
								file.delete();
								ToastUtils.show("数据加载失败");
							}finally{
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}else{
							ToastUtils.show("获取数据失败");
						}
					}else{
						ToastUtils.show("数据加载失败");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
				
				@Override
				public void onFinish() {
					if (file.exists()) {
						Intent intent = new Intent(PublicPreparationDetailUI.this, PDFPreviewUI.class);
						intent.putExtra("path", file.getPath());
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					}
					dialog.dismiss();
					super.onFinish();
				}
			});
		}
	}
	
	/**
	 * 删除备课信息
	 */
	private void deletePre() {
		// Only a reply that Utils.isOK accepts closes the screen with result 1; otherwise the
		// record stays and a toast reports the failure.
		RequestParams params = new RequestParams("id", info.id);
		SokeApi.loadData("deleteCoordinaryInfoOpen", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						ToastUtils.show("删除成功");
						setResult(1);
						finish();
					}else{
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	/**
	 * 下载备课资源
	 */
	protected void downloadPre() {
		String path = null;
		// A record with no resource name shows a toast and nothing is downloaded.
		if (info.w_res_name == null) {
			ToastUtils.show("很遗憾，您下载的资源不存在");
		}else {
			// DownloadUtils.getFileType maps the name to a subfolder: 1 doc, 2 audio, 3 vedio, 4
			// picture. For any other value path stays null, and the File then names w_res_name
			// alone.
			switch (DownloadUtils.getFileType(info.w_res_name)) {
			case 1:
				path = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/";
				break;
			case 2:
				path = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/audio/";
				break;
			case 3:
				path = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/vedio/";
				break;
			case 4:
				path = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/picture/";
				break;
			default:
				break;
			}
			final File file = new File(path, info.w_res_name);
			// An existing file is not downloaded again; the dialog only says where earlier
			// downloads are kept.
			if (file.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您已下载过该资源");
				builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
				builder.setNegativeButton("确定", null);
				builder.show();
			}else {
				// The file name is URI-encoded into the query so spaces or special characters
				// survive in the request.
				DownloadUtils.downloadFile(info.w_res_name, "fileDownload.html?fileName="+Uri.encode(info.w_res_name)+"&id="+info.id, null, new DownloadUtils.DownloadCallback() {
					
					// Starts true and is cleared by failure, error or cancel; onProgress and
					// onFinish read it to pick between progress toasts, the done dialog and the
					// failure toast.
					private boolean srcExist = true;

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						if (bytesWritten>0&&srcExist) {
							// Integer percent of bytes received, so 512 of 2048 bytes shows 25%.
							ToastUtils.show("正在下载："+bytesWritten*100/totalSize+"%");
						}
					}
					
					@Override
					public void onFinish() {
						if (!srcExist) {
							ToastUtils.show("下载失败");
						}else {
							//弹出下载完成信息提示框
							AlertDialog.Builder builder = new AlertDialog.Builder(PublicPreparationDetailUI.this);
							builder.setTitle("下载完成");
							builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
							builder.setNegativeButton("确定", null);
							builder.show();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						srcExist = false;
					}
					@Override
					public void onError() {
						srcExist = false;
						
					}
					@Override
					public void onCancel() {
						srcExist = false;
						
					}
				});
			}
		}
	}
	
	/**
	 * 预览备课
	 */
	private void preview() {
		TLog.log("preview()");
		// Lookup order is the download folder, then the cache, then the network, so a downloaded
		// copy is always preferred to a cached one.
		RequestParams params = new RequestParams();
		String fileName = info.w_res_name;
		TLog.log("fileName:" + info.w_res_name);
		// 先查找download文件夹，再查找缓存
		if (new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/" + fileName).exists()) {
			showPDF(DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/" + fileName,0);
		}else if (new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName).exists()) {
			showPDF((DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName),0);
		}else {
			loading.setVisibility(View.VISIBLE);
			// The request parameters are filled only when the cache misses; fileName and id select
			// the resource on fileDownload.html.
			params.put("fileName", info.w_res_name);
			params.put("id", info.id);
			String uri = "fileDownload.html";
			DownloadUtils.cacheFile(fileName, uri, params, new DownloadUtils.DownloadCallback() {
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					
				}
				@Override
				public void onFinish() {
					loading.setVisibility(View.GONE);
					Intent intent = new Intent(PublicPreparationDetailUI.this, PDFPreviewUI.class);
					intent.setAction(Intent.ACTION_VIEW);
					String path = (DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/"+fileName);
					intent.putExtra("path", path);
					startActivity(intent);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					loading.setVisibility(View.GONE);
					TLog.log("下载失败");
					ToastUtils.show("资源异常");
				}
				
				@Override
				public void onCancel() {
					loading.setVisibility(View.GONE);
					TLog.log("下载取消");
				}
				@Override
				public void onError() {
					loading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * 显示PDF
	 */
	private void showPDF(String path,int flag) {
		// The flag argument does not change the intent; every call opens PDFPreviewUI on the given
		// path.
		Intent intent = new Intent(this, PDFPreviewUI.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", path);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 from a recorder screen is passed on to this screen's caller and this screen
		// closes, so a change made there reaches the list that opened this screen.
		if (resultCode==1) {
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
