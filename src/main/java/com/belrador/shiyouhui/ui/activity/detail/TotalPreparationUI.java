/*
 * Shows the detail of one lesson-preparation record, whose id comes from the intent, and fetches
 * its document as a PDF into a local cache directory. onCreate binds the views and calls initData,
 * which ensures the cache directory exists and requests the record. On success, setInfo fills the
 * text views, and downloadToLocal derives the file name and URL and writes the response into the
 * file. Failures on the download path go through showError, which sets ifError so that onFinish
 * skips showInPDFView; the reload button clears ifError and repeats the whole sequence from
 * initData.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TotalPreInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

/**
 * 备课详情
 */
public class TotalPreparationUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private FrameLayout loading;
	private FrameLayout error;
	private TextView title;
	private TextView grade;
	private TextView creater;
	private TextView doc_type;
	private TextView create_time;
	private TextView subject;
	private TextView downcounts;
	private TextView coordinator_count;
	private TextView commit_count;
	private TextView startpoints;
	private TextView endpoints;
	private TextView reload;

	private int id;
	private TotalPreInfo info;
	/**
	 * Cache directory under the download root; the trailing slash lets file names be appended
	 * directly.
	 */
	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
	/**
	 * Set by showError and cleared on reload. While it is true, onFinish skips showInPDFView.
	 */
	private boolean ifError;
	private String fileName;
	private File localFile;

	public int getLayoutId() {
		return R.layout.total_coor_do;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read after super.onCreate and before initData, since the request URL embeds it; a
		// missing extra gives -1.
		id = getIntent().getIntExtra("id", -1);
		initView();
		initData();
	};

	private void initData() {
		File file = new File(storePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		SokeApi.loadData("seeDetails.html?id=" + id, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Parsing, setInfo and downloadToLocal share this try, so a malformed body or
					// a null field read in setInfo shows the data-error toast instead of crashing.
					info = GsonUtils.fromJson(responseBody, TotalPreInfo.class);
					setInfo();
					downloadToLocal();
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

	protected void downloadToLocal() {
		try {
			fileName = info.coordinaryInfoTO.co_title + ".pdf";
			localFile = new File(storePath + fileName);
			// Canonical paths resolve ".." segments, so a title such as "../x" would yield a file
			// outside the cache directory and be rejected; the thrown IOException is caught below
			// and shows the error view.
			String storeDir = new File(storePath).getCanonicalPath();
			if (!localFile.getCanonicalPath().startsWith(storeDir + File.separator)) {
				throw new IOException("invalid file name: " + fileName);
			}
			TLog.log("info.swfPath=" + info.pdfPath);
			// The URL drops the extension of the last path segment and adds ".pdf", so
			// "doc/a.swf" becomes "doc/a.pdf" and "v1.2/a.swf" becomes "v1.2/a.pdf".
			int dot = info.pdfPath.lastIndexOf('.');
			String url = (dot > info.pdfPath.lastIndexOf('/') ? info.pdfPath.substring(0, dot) : info.pdfPath) + ".pdf";
			// The file is opened, and truncated if it already exists, before the request starts;
			// each handler path below closes it.
			final FileOutputStream stream = new FileOutputStream(localFile);
			TLog.log("localFile=" + localFile.toString());
			TLog.log("url=" + url);
			SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
				// The library calls onFinish after onSuccess or onFailure, so ifError already
				// reflects this download when it is checked; closing a stream that onFailure
				// already closed has no effect.
				public void onFinish() {
					super.onFinish();
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!ifError) {
						showInPDFView();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The whole body is written in one call; a write failure shows the error view.
					if (statusCode != 200) {
						showError();
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						try {
							stream.write(responseBody);
						} catch (IOException e) {
							e.printStackTrace();
							showError();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					showError();
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showError();
		}
	}

	/**
	 * 在View 显示文件
	 */
	protected void showInPDFView() {

	}

	/**
	 * 显示错误，并提供重加载
	 */
	protected void showError() {
		loading.setVisibility(View.GONE);
		ifError = true;
		error.setVisibility(View.VISIBLE);
	}

	protected void setInfo() {
		title.setText("标题：" + info.coordinaryInfoTO.co_title);
		creater.setText("主备人：" + info.coordinaryInfoTO.display_name);
		doc_type.setText("文档类型：" + info.coordinaryInfoTO.doc_type);
		startpoints.setText("初始评分：" + info.coordinaryInfoTO.ave_pre_mark);
		endpoints.setText("整理后得分：" + info.coordinaryInfoTO.co_mark);
		downcounts.setText("下载次数：" + info.down_count);
		coordinator_count.setText("已参与协同人数共：" + info.hasJoinNum);
		commit_count.setText("已提交协同记录共：" + info.hasSubmitNum);
		subject.setText("学科：" + info.coordinaryInfoTO.subject);
		grade.setText("年级：" + info.coordinaryInfoTO.grade);
		// The server time separates date and time with 'T'; every 'T' is replaced by a space for
		// display.
		create_time.setText("审核时间：" + info.coordinaryInfoTO.create_time.replace("T", " "));
	}

	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		((TextView) title_bar.getChildAt(0)).setText("备课详情");
		loading = (FrameLayout) findViewById(R.id.loading);
		error = (FrameLayout) findViewById(R.id.error);
		// The reload button is looked up inside the error view, which showError makes visible.
		reload = (TextView) error.findViewById(R.id.reload);
		reload.setOnClickListener(this);
		title_bar.getChildAt(2).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		subject = (TextView) findViewById(R.id.subject);
		grade = (TextView) findViewById(R.id.grade);
		creater = (TextView) findViewById(R.id.creater);
		doc_type = (TextView) findViewById(R.id.doc_type);
		create_time = (TextView) findViewById(R.id.create_time);
		downcounts = (TextView) findViewById(R.id.downcounts);
		coordinator_count = (TextView) findViewById(R.id.coordinator_count);
		commit_count = (TextView) findViewById(R.id.commit_count);
		startpoints = (TextView) findViewById(R.id.startpoints);
		endpoints = (TextView) findViewById(R.id.endpoints);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reload:
			// 重新加载
			ifError = false;
			// Repeats the detail request, which recreates the cache directory if needed and
			// restarts the download with ifError already cleared.
			initData();
			break;
		case R.id.back:
			this.finish();
			break;

		}
	}
}
