package com.belrador.shiyouhui.ui.activity;

import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;

/**
 * Shows a submitted work: a document ("eva_doc", with "path" the backend path of its PDF), a
 * video ("vedio" or "eva_video") or an audio ("audio"). Media play from "media_path", or from
 * "path" when only that is given; a relative address is completed with the backend address.
 */
public class EvaShowPdfUI extends PDFPreviewUI {

	protected VideoView video;

	@Override
	public int getLayoutId() {
		return R.layout.eva_show_pdf_ui;
	}

	@Override
	protected void initBarTint() {
		initPdfViews();
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		video = (VideoView) findViewById(R.id.video);
		TextView title = (TextView) title_bar.getChildAt(0);
		String path = getIntent().getStringExtra("path");
		if (getIntent().getBooleanExtra("eva_doc", false)) {
			title.setText("文档");
			if (path == null) {
				showLoadInfo("文件不存在");
			} else {
				downloadAndShow(path);
			}
			return;
		}
		String media = getIntent().getStringExtra("media_path");
		if (media == null) {
			media = path;
		}
		title.setText(getIntent().getBooleanExtra("audio", false) ? "音频" : "视频");
		playMedia(media);
	}

	/**
	 * Plays an audio or video address in the VideoView with the platform's play controls.
	 */
	protected void playMedia(String media) {
		if (media == null) {
			showLoadInfo("文件不存在");
			return;
		}
		if (!media.startsWith("http")) {
			media = ApiHttpClient.getAbsoluteApiUrl(media.replace("\\", "/"));
		}
		pages.setVisibility(View.GONE);
		page_num.setVisibility(View.GONE);
		video.setVisibility(View.VISIBLE);
		video.setMediaController(new MediaController(this));
		video.setVideoPath(media);
		video.start();
	}

	@Override
	protected void onPause() {
		if (video != null && video.isPlaying()) {
			video.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (video != null) {
			video.stopPlayback();
		}
		super.onDestroy();
	}
}
