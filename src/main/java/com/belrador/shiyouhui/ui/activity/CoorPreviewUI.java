package com.belrador.shiyouhui.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Preview of a collaborative lesson preparation's document. Callers pass the preparation "id"
 * with its list row "info" (lists, deep link type 1, the detail screen), or a local "path" of a
 * file they have already downloaded. By id, previewPreparationLesson gives the document's swf path;
 * the PDF kept beside it is fetched and shown.
 */
public class CoorPreviewUI extends PDFPreviewUI {

	private CoordinaryInfoTOList info;
	private int id;

	@Override
	protected void initBarTint() {
		if (getIntent().getStringExtra("path") != null) {
			super.initBarTint();
			return;
		}
		initPdfViews();
		info = (CoordinaryInfoTOList) getIntent().getSerializableExtra("info");
		id = getIntent().getIntExtra("id", info == null ? -1 : info.id);
		((TextView) title_bar.getChildAt(0)).setText(info == null || info.co_title == null ? "备课预览" : info.co_title);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		getPreviewPath();
	}

	private void getPreviewPath() {
		showLoadInfo("正在加载文件...");
		SokeApi.loadData("previewPreparationLesson.html", new RequestParams("id", id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								// "a/b.swf" is previewed as "a/b.pdf".
								downloadAndShow(jsonObject.getString("swfPath").replace(".swf", ".pdf"));
							} else if ("2".equals(state)) {
								showLoadInfo("预览文件不存在");
							} else {
								showLoadInfo("数据错误");
							}
						} catch (Exception e) {
							e.printStackTrace();
							showLoadInfo("数据错误");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						showLoadInfo("网络异常");
					}
				});
	}
}
