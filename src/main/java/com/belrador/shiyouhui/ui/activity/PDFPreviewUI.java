package com.belrador.shiyouhui.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMultiPicsForPreparationUI;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;

import org.apache.http.Header;

/**
 * In-app preview of a PDF file. "path" is a local file, usually one the caller has just
 * downloaded. The pages are drawn with the platform PdfRenderer, one page per list row; on
 * systems without it (before Android 5.0) the file goes to the MuPDF viewer instead.
 * "for_personal" with "book_id" marks a personal lesson book's teaching plan, which its owner
 * (no "preview") can replace from here.
 * Subclasses preview other files with showPdf and downloadAndShow.
 */
public class PDFPreviewUI extends BaseActivity implements View.OnClickListener {

	protected RelativeLayout title_bar;
	protected ListView pages;
	protected TextView page_num;
	/**
	 * "正在加载文件" while a download runs, the reason when nothing can be shown.
	 */
	protected TextView load_info;
	private ParcelFileDescriptor descriptor;
	private PdfRenderer renderer;
	/** The file on screen. */
	private File shown;

	@Override
	public int getLayoutId() {
		return R.layout.pdf_preview_ui;
	}

	@Override
	protected void initBarTint() {
		initPdfViews();
		String path = getIntent().getStringExtra("path");
		File file = path == null ? null : new File(path);
		((TextView) title_bar.getChildAt(0)).setText(file == null ? "预览" : getTitleOf(file));
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		if (getIntent().getBooleanExtra("for_personal", false)
				&& !getIntent().getBooleanExtra("preview", false)) {
			((TextView) title_bar.getChildAt(1)).setText("修改");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		if (file == null || !file.exists()) {
			showLoadInfo("文件不存在");
			return;
		}
		showPdf(file);
	}

	/**
	 * Finds the views every preview layout shares: the title bar, the page list, the page counter
	 * and the loading line.
	 */
	protected void initPdfViews() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		pages = (ListView) findViewById(R.id.pages);
		page_num = (TextView) findViewById(R.id.page_num);
		load_info = (TextView) findViewById(R.id.load_info);
	}

	/**
	 * "a/b/教案.pdf" gives "教案".
	 */
	protected String getTitleOf(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf(".");
		return dot > 0 ? name.substring(0, dot) : name;
	}

	protected void showLoadInfo(String text) {
		if (load_info != null) {
			load_info.setText(text);
			load_info.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches a PDF kept on the backend ("upload/.../a.pdf") into the preview folder and shows it;
	 * the copy is deleted when this screen closes. The local name is the whole path with its
	 * separators replaced, so equal file names in different folders do not meet.
	 */
	protected void downloadAndShow(String relativePath) {
		final String fileName = relativePath.replace("\\", "/").replace("/", "_");
		final File file = new File(DownloadUtils.PREVIEW, fileName);
		showLoadInfo("正在加载文件...");
		DownloadUtils.preFile(fileName, relativePath.replace("\\", "/"), null,
				new DownloadUtils.DownloadCallback() {
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
					}

					@Override
					public void onFinish() {
						// onFinish follows every outcome, so it alone decides what is shown.
						if (file.exists() && file.length() > 0) {
							showPdf(file);
						} else {
							showLoadInfo("文件加载失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						file.delete();
					}

					@Override
					public void onError() {
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Shows a local PDF in the page list. Without PdfRenderer the file is handed to the MuPDF
	 * viewer and this screen closes.
	 */
	protected void showPdf(File file) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.putExtra("path", file.getPath());
			intent.putExtra("preview", true);
			startActivity(intent);
			finish();
			return;
		}
		openRenderer(file);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openRenderer(File file) {
		closeRenderer();
		shown = file;
		try {
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
		} catch (Throwable e) {
			// A file that is no PDF throws an IOException; a system whose renderer is missing
			// throws an Error, which is treated the same way.
			e.printStackTrace();
			closeRenderer();
			showLoadInfo("文件无法打开");
			return;
		}
		if (load_info != null) {
			load_info.setVisibility(View.GONE);
		}
		final int count = renderer.getPageCount();
		pages.setAdapter(new PageAdapter());
		page_num.setText((count == 0 ? 0 : 1) + "/" + count);
		pages.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (count > 0) {
					page_num.setText((firstVisibleItem + 1) + "/" + count);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void closeRenderer() {
		try {
			if (renderer != null) {
				renderer.close();
			}
			if (descriptor != null) {
				descriptor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		renderer = null;
		descriptor = null;
	}

	/**
	 * One row per page, drawn at the list's width when the row is shown. PdfRenderer allows one
	 * open page at a time, and rows are drawn one after another on the main thread.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	class PageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return renderer == null ? 0 : renderer.getPageCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(PDFPreviewUI.this);
				image.setAdjustViewBounds(true);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setBackgroundColor(Color.WHITE);
			} else {
				image = (ImageView) convertView;
			}
			int width = parent.getWidth() > 0 ? parent.getWidth()
					: getResources().getDisplayMetrics().widthPixels;
			try {
				PdfRenderer.Page page = renderer.openPage(position);
				int height = page.getWidth() > 0 ? width * page.getHeight() / page.getWidth() : width;
				Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
				image.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				image.setImageBitmap(null);
			}
			return image;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Replaces the lesson book's teaching plan, as PersonalPreparationDetailUI offers when
			// none is uploaded yet.
			Intent intent = new Intent(this, ChooseMultiPicsForPreparationUI.class);
			intent.putExtra("forChange", true);
			intent.putExtra("book_id", getIntent().getIntExtra("book_id", 0));
			startActivityForResult(intent, 2);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A replaced plan (result 5) makes this preview stale, so it closes.
		if (requestCode == 2 && resultCode == 5) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		closeRenderer();
		// A file fetched into the preview folder was only for this look, so it goes with the
		// viewer.
		if (shown != null && shown.getAbsolutePath().startsWith(new File(DownloadUtils.PREVIEW).getAbsolutePath())) {
			shown.delete();
		}
		super.onDestroy();
	}
}
