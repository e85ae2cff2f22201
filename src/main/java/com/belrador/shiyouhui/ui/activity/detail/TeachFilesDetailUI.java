/*
 * Shows one lesson's detail and lets the user open its files in another app. getLayoutId reads the
 * lesson id from the launching intent, and initBarTint builds the views, attaches an expandable
 * list adapter and sends the detail request. On success the response is parsed and its three file
 * lists are appended into the lists the adapter reads, while the lesson-plan and book paths are
 * kept in fields for later taps. Tapping any file path cuts out the part from "upload" to the last
 * slash, downloads it through DownloadUtils.preFile, and hands the local copy to another app with
 * an ACTION_VIEW intent.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TechLessonDetailInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 教学课件界面
 */
public class TeachFilesDetailUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private TextView title;
	private TextView co_title,lesson_file;
	private ExpandableListView files_list;
	/**
	 * 教学课件id
	 */
	private int id;
	private ProgressDialog dialog;
	/**素材*/
	private List<String> materials = new ArrayList<String>();
	/**试题*/
	private List<String> tests = new ArrayList<String>();;
	/**练习*/
	private List<String> practice = new ArrayList<String>();
	/**
	 * Group titles in adapter order: group 0 reads materials, 1 reads tests, 2 reads practice, so
	 * this order must match the branches in getChildrenCount and getChild.
	 */
	private String[] file_types = new String[]{"素材","试题","练习"};
	/**
	 * Both paths stay null until setSavedInfo fills them, and their click listeners are only
	 * attached at that point.
	 */
	private String co_path, saved_lesson_path;
	private MyAdapter adapter;
	
	@Override
	public int getLayoutId() {
		// Falls back to -1 when the extra is missing; the value is still sent to the server
		// unchanged.
		id = getIntent().getIntExtra("id", -1);
		return R.layout.tech_files_detail_ui;
	}

	@Override
	protected void initBarTint() {
		// The dialog is dismissed in preView's onFinish callback.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据请稍等");
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("授课详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		co_title = (TextView) findViewById(R.id.co_title);
		lesson_file = (TextView) findViewById(R.id.lesson_file);
		files_list = (ExpandableListView) findViewById(R.id.files_list);
		// Passing null removes the default expand arrow from the group rows.
		files_list.setGroupIndicator(null);
		adapter = new MyAdapter();
		// The adapter is attached before any data arrives, so the list first shows three empty
		// groups.
		files_list.setAdapter(adapter);
		
		getDetailInfo();
	}

	private void getDetailInfo() {
		RequestParams params = new RequestParams();
		params.put("id", id);
		SokeApi.loadData("coordinaryProfessorInfo/findcoInfo", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// A response that Utils.isOK rejects only shows a toast. Any exception
							// from parsing or from setSavedInfo, such as a null list field, is
							// caught below and shows the same toast.
							if (Utils.isOK(responseBody)) {
								TechLessonDetailInfo info = GsonUtils
										.fromJson(responseBody,
												TechLessonDetailInfo.class);
								setSavedInfo(info);
							}else {
								ToastUtils.show("获取数据失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取数据失败");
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

	/**
	 * Appends rather than replaces, so a second call would duplicate every row; the lists are read
	 * live by the adapter, hence the notify right after.
	 */
	private void setSavedInfo(TechLessonDetailInfo info) {
		practice.addAll(info.exerString);
		tests.addAll(info.testString);
		materials.addAll(info.tchString);
		adapter.notifyDataSetChanged();
		if (info.bookString != null  && info.bookString.size() > 0) {
			saved_lesson_path = info.bookString.get(0);
			// Shows only the part after the last slash, e.g. "upload/book/a.pdf" becomes "a.pdf";
			// with no slash lastIndexOf gives -1 and the whole path is shown.
			lesson_file.setText(saved_lesson_path.subSequence(saved_lesson_path.lastIndexOf("/")+1, saved_lesson_path.length()));
			lesson_file.setOnClickListener(this);
		}
		title.setText(info.coordinaryProfessorInfoRe.coTitle);
		// Only a positive coId makes the title clickable and stores lessonPlanString; otherwise
		// "无" is shown and co_path stays null.
		if (info.coordinaryProfessorInfoRe.coId > 0) {
			co_title.setText(info.coordinaryProfessorInfoRe.coTitle);
			co_path = info.lessonPlanString;
			co_title.setOnClickListener(this);
		} else {
			co_title.setText("无");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.co_title:
			// preView throws on a null path or on one without "upload", so the exception is turned
			// into a toast here.
			try {
				preView(co_path);
			} catch (Exception e) {
				ToastUtils.show("加载文件失败");
			}
			break;
		case R.id.lesson_file:
			try {
				preView(saved_lesson_path);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show("加载文件失败");
			}
			break;
		}
	}

	/** 音频 */
	private static final int M4a = 0;
	/** 视频 */
	private static final int MP4 = 1;
	/** 图片 */
	private static final int IMG = 2;
	/**
	 * Icon categories returned by getMIMEType and switched on in getChildView; the file MIME type
	 * used for opening comes from DownloadUtils instead.
	 */
	private static final int XLS = 3;
	private static final int DOC = 4;
	private static final int PPT = 5;
	private static final int PDF = 6;
	private static final int FILE = 7;;

	/**
	 * 获取文件的类型
	 * @param fileName
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	private int getMIMEType(String fileName) {
		int type;
		// Takes the text after the last dot in lower case, e.g. "Notes.PDF" gives "pdf" and so
		// PDF. With no dot the whole name is compared, which falls to FILE unless the name itself
		// equals one of the extensions.
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		TLog.log("fileName=" + fileName + "---------end=" + end);
		if (end.equals("m4a") || end.equals("mp3") || end.equals("wav")) {
			type = M4a;
		} else if (end.equals("mp4") || end.equals("flv")) {
			type = MP4;
		} else if (end.equals("jpg") || end.equals("png") || end.equals("jpeg")
				|| end.equals("bmp") || end.equals("gif")) {
			type = IMG;
		} else if (end.equals("xls") || end.equals("xlsx")) {
			type = XLS;
		} else if (end.equals("doc") || end.equals("docx")) {
			type = DOC;
		} else if (end.equals("ppt") || end.equals("pptx")) {
			type = PPT;
		} else if (end.equals("pdf")) {
			type = PDF;
		} else {
			type = FILE;
		}
		return type;
	}

	/**
	 * 预览文件
	 * 
	 * @param filename
	 */
	private void preView(String filename) {
		String name = (String) filename.subSequence(
				filename.lastIndexOf("/") + 1, filename.length());
		String url = filename.substring(filename.indexOf("upload"),
				filename.lastIndexOf("/") + 1);

		// Only onFinish acts; the other callbacks are empty.
		DownloadUtils.preFile(name, url + name, null,
				new DownloadUtils.DownloadCallback() {
					@Override
					public void onProgress(long currentSize, long totalSize) {
					}

					@Override
					public void onFinish() {
						dialog.dismiss();
						// The downloaded copy is expected under DownloadUtils.PREVIEW with the
						// same file name, so a missing file ends in the "加载失败" toast.
						File file = new File(DownloadUtils.PREVIEW + name);
						if (file.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Adds the new-task flag to the view intent; the target app is chosen
							// by the MIME type from DownloadUtils.getMIMEType.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(file);
							intent.setDataAndType(uri,
									DownloadUtils.getMIMEType(file));
							// startActivity throws when no installed app handles the URI and type,
							// and that case becomes a toast.
							try {
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("未找到可打开文件的应用");
							}
						} else {
							ToastUtils.show("加载失败");
						}
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError() {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

	}
	
	/**
	 * Exposes the three fixed groups and their file-path lists as rows. Each child row gets an
	 * icon by extension and opens its file when tapped.
	 */
	class MyAdapter extends BaseExpandableListAdapter{
		
		@Override
		public int getGroupCount() {
			return file_types.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any position past 2 counts as an empty group.
			return groupPosition == 0 ? materials.size() : groupPosition == 1 ? tests
					.size() : groupPosition == 2 ? practice.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return file_types[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition == 0 ? materials.get(childPosition) : groupPosition == 1 ? tests
					.get(childPosition) : groupPosition == 2 ? practice.get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every id is 0, which is consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(TeachFilesDetailUI.this, R.layout.textview_normal, null);
			}
			// Colour and text are set on every bind, so a recycled view never keeps stale group
			// text.
			convertView.setBackgroundColor(Color.parseColor("#56abe4"));
			((TextView)convertView).setText((String)getGroup(groupPosition));
			((TextView)convertView).setTextColor(Color.WHITE);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Holder holder;
			// Holder caches the two child views in the row's tag so recycled rows skip
			// findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(TeachFilesDetailUI.this, R.layout.teach_file_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			final String filename = (String) getChild(groupPosition, childPosition);
			String name = (String) filename.subSequence(
					filename.lastIndexOf("/") + 1, filename.length());
			holder.name.setText(name);
			switch (getMIMEType(filename)) {
			case M4a:
				holder.icon.setImageResource(R.drawable.icon_music);
				break;
			case MP4:
				holder.icon.setImageResource(R.drawable.icon_video);
				break;
			case IMG:
				int start = filename.indexOf("upload");
				// A thumbnail is only attempted when "upload" occurs no later than just after the
				// last slash; otherwise the generic icon is used. For "upload/img/a.png", start is
				// 0, url becomes "upload/img/", and "upload/img/a.png" is loaded.
				if (start < 0 || start > filename.lastIndexOf("/") + 1) {
					holder.icon.setImageResource(R.drawable.icon_file);
					break;
				}
				String url = filename.substring(start,
						filename.lastIndexOf("/") + 1);
				ImageLoader.getInstance().displayImage(url+name, holder.icon,ImageLoaderOptionUtils.file_img_options);
				break;
			case XLS:
				holder.icon.setImageResource(R.drawable.icon_xls);
				break;
			case DOC:
				holder.icon.setImageResource(R.drawable.icon_doc);
				break;
			case PPT:
				holder.icon.setImageResource(R.drawable.icon_ppt);
				break;
			case PDF:
				holder.icon.setImageResource(R.drawable.icon_pdf);
				break;
			case FILE:
				holder.icon.setImageResource(R.drawable.icon_file);
				break;
			}
			// The listener is set on every bind so a recycled row opens the file it currently
			// shows, not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						preView(filename);
					} catch (Exception e) {
						ToastUtils.show("加载文件失败");
					}
				}
			});
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; taps are handled by the listener set on each row view
			// instead.
			return false;
		}
		
		class Holder{
			ImageView icon;
			TextView name;
		}
	}
	
}
