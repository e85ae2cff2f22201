/*
 * Shows the details of one shared resource passed in as the "itemInfo" extra and runs the
 * download, preview, share, edit and favorite actions for it. onCreate reads the extras, initView
 * fills the labelled rows, and initControler picks which action buttons appear. onClick starts
 * each action as a SokeApi request, and the response handler decides the next step. Every download
 * path ends in downResource, which asks getURL for the endpoint that matches the isMine and school
 * flags. Paid downloads first go through PaySetChoicesUI and come back through onActivityResult
 * with request and result code 4.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.DownableInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.bean.ResourceDownableInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.ResourcePreviewInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.PhotoViewUI;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.CollectionSouceFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.vov.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity listens to its own clicks, so onClick is the single dispatcher for the title bar
 * buttons and all five action buttons, switching on view ids.
 */
public class SourcesDetailUI extends BaseActivity implements View.OnClickListener {
	/**
	 * Label of the PDF loading overlay; downLoadPdf replaces it each time it builds a new overlay.
	 */
	private TextView textView;

	/**
	 * The resource on screen, read from the "itemInfo" extra. Most methods dereference it, so the
	 * extra must be present. Its down_count is raised locally after each successful download.
	 */
	private ResourceList info;
	private RelativeLayout title_bar;
	private LinearLayout title;
	/**
	 * By id, media_lenth holds the row R.id.create_time (shown as duration) and create_time holds
	 * the row R.id.join_time (shown as upload date).
	 */
	private LinearLayout grade, subject, decr, type, create_time, media_lenth;
	private LinearLayout builder;
	private LinearLayout controler;
	private Button download, share, review, update, collection;

	/**
	 * Filled from the batchDownLoadOthersResourceList response. getURL's third branch, getPaySets,
	 * showDownloadDialog and the request-4 result all read resourceList.get(0) from it, so they
	 * depend on that response having arrived first.
	 */
	private DownableInfo scrDownableInfo;
	private boolean isMine = false;
	/**
	 * From the "school" extra; when the user is not the owner it selects the school check and the
	 * school download URL.
	 */
	private boolean school;
	private String par_value;
	private String tickets_id;
	/**
	 * needCollect shows a favorite or already-favorited button. myCollect shows a delete button
	 * and turns the btn5 dialog into removal.
	 */
	private boolean needCollect = false;
	private boolean myCollect = false;
	/**
	 * Parsed in getPaySets and passed to the payment screen. Once it is set, getURL appends its
	 * transactionNumber to the download URL for others' resources.
	 */
	private PaySetListInfo paySetListInfo;
	/**
	 * Full-screen overlay created by downLoadPdf; the download handlers dismiss it only if it
	 * exists and is showing.
	 */
	private PopupWindow popupWindow;
	private PopupWindow popupWindow2;
	/**
	 * Result flag for the current download: reset to true before each download and cleared by the
	 * failure, error and cancel callbacks.
	 */
	private boolean srcExist = true;
	/**
	 * From the "unable" extra; when true, onClick rejects download and preview with a toast before
	 * any request is sent.
	 */
	private boolean unable;

	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All extras are read before initView, because initView and initControler branch on them
		// and on info.
		school = getIntent().getBooleanExtra("school", false);
		info = (ResourceList) getIntent().getSerializableExtra("itemInfo");
		isMine = getIntent().getBooleanExtra("mine", false);
		needCollect = getIntent().getBooleanExtra("needCollect", false);
		myCollect = getIntent().getBooleanExtra("myCollect", false);
		unable = getIntent().getBooleanExtra("unable", false);
		initView();
	}

	private ImageView imageView;
	/**
	 * Divider that is hidden together with the sharer row when the resource is the user's own.
	 */
	private View line;

	/**
	 * The title bar is addressed by child position: child 0 gets the heading, and children 1 and 2
	 * are made visible and send their clicks to onClick. The controler buttons are taken as
	 * children 0 to 4 in a fixed order.
	 */
	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("资源详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		// Child 1 loses its text and shows only the share icon.
		title_bar.getChildAt(1).setBackgroundResource(
				R.drawable.icon_share);

		title = (LinearLayout) findViewById(R.id.title);
		grade = (LinearLayout) findViewById(R.id.grade);
		builder = (LinearLayout) findViewById(R.id.builder);
		subject = (LinearLayout) findViewById(R.id.subject);
		decr = (LinearLayout) findViewById(R.id.dicr);
		decr.setVisibility(View.VISIBLE);
		type = (LinearLayout) findViewById(R.id.type);
		media_lenth = (LinearLayout) findViewById(R.id.create_time);
		create_time = (LinearLayout) findViewById(R.id.join_time);
		create_time.setVisibility(View.VISIBLE);
		findViewById(R.id.line6).setVisibility(View.VISIBLE);
		controler = (LinearLayout) findViewById(R.id.controler);
		line = findViewById(R.id.line4);
		download = (Button) controler.getChildAt(0);
		share = (Button) controler.getChildAt(1);
		download.setOnClickListener(this);
		review = (Button) controler.getChildAt(2);
		review.setOnClickListener(this);
		update = (Button) controler.getChildAt(3);
		update.setOnClickListener(this);
		collection = (Button) controler.getChildAt(4);
		collection.setOnClickListener(this);
		share.setOnClickListener(this);

		setTextInfo(grade, "资源类型", info.resource_type);
		// A size of 0 is shown as the unknown label; any other size is formatted by
		// Formatter.formatFileSize for the current context.
		setTextInfo(subject, "资源大小", info.size == 0 ? "未知"
				: Formatter.formatFileSize(this, info.size));
		if (info.alias_name == null)
			setTextInfo(title, "资源名称", "");
		else
			setTextInfo(title, "资源名称", info.alias_name);

		// The duration row is kept only for the audio (音频) and video (视频) types. For other types
		// the row and its divider line5 are hidden.
		if ("音频".equals(info.resource_type) || "视频".equals(info.resource_type)) {
			// length is treated as seconds and converted to milliseconds for generateTime, so 125
			// becomes 125000. A length of 0 is shown as unknown.
			setTextInfo(media_lenth, "时长", info.length == 0 ? "未知" : StringUtils.generateTime(info.length * 1000));
		} else {
			media_lenth.setVisibility(View.GONE);
			findViewById(R.id.line5).setVisibility(View.GONE);
		}
		((TextView) decr.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		setTextInfo(builder, "文档类别", info.doc_type);
		setTextInfo(type, "分享者", info.display_name);
		if (info.res_description != null) {
			setTextInfo(decr, "资源描述", info.res_description);
		} else {
			setTextInfo(decr, "资源描述", "");
		}
		// Reads the same "mine" extra as isMine; owners do not see the sharer row or its divider.
		if (getIntent().getBooleanExtra("mine", false)) {
			type.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		String str = "";
		if (TextUtils.isEmpty(info.create_time)) {
			str = "";
		} else {
			// Only the part before the first "T" is kept, so a timestamp shaped like
			// yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd. A value with no "T" is shown whole.
			str = info.create_time.split("T")[0];
		}
		setTextInfo(create_time, "上传时间", str);

		initControler();

	}

	/**
	 * Download and preview always appear with their server counts. Owners also get share and edit.
	 * For other users the collection button depends on needCollect and myCollect. Because
	 * myCollect is applied last, its delete label wins, but a disabled state set just before it
	 * stays.
	 */
	private void initControler() {
		download.setVisibility(View.VISIBLE);
		download.setText("下载(" + info.down_count + ")");
		review.setVisibility(View.VISIBLE);
		review.setText("预览(" + info.preview_down_count + ")");
		if (isMine) {
			share.setVisibility(View.VISIBLE);
			share.setText("分享");
			update.setVisibility(View.VISIBLE);
			update.setText("修改");
		} else {
			if (needCollect) {
				// A favorite_resource_id of 0 is read as not yet favorited. Any other value shows
				// a disabled already-favorited button.
				if (info.favorite_resource_id == 0) {
					collection.setVisibility(View.VISIBLE);
					collection.setText("收藏");
				} else {
					collection.setVisibility(View.VISIBLE);
					collection.setText("已收藏");
					collection.setEnabled(false);
				}
			}
			if (myCollect) {
				collection.setVisibility(View.VISIBLE);
				collection.setText("删除");
			}
		}
	}

	/**
	 * Each info row is a LinearLayout whose child 0 is the label TextView and child 1 the value
	 * TextView.
	 */
	private void setTextInfo(LinearLayout layout, String name, String value) {
		((TextView) layout.getChildAt(0)).setText(name);
		((TextView) layout.getChildAt(1)).setText(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			TLog.log("下载");
			if (unable) {
				ToastUtils.show("您无权下载该资源");
				return;
			}

			// Owner path: the check request carries resource.id in params, and the same params
			// object is passed on to downResource. This is needed because getURL's owner URL has
			// no id in it.
			if (isMine) {
				RequestParams params = new RequestParams();
				params.put("resource.id", info.id);
				SokeApi.loadData("checkResourceDownload.html", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] arg2) {
								try {
									if (Utils.isOK(arg2)) {
										// A non-OK check body means the file is gone on the
										// server, so no download is started.
										downResource(params, info.res_name);
									} else {
										ToastUtils.show("文件不存在");
									}
								} catch (Exception e) {
									if (popupWindow != null
											&& popupWindow.isShowing())
										popupWindow.dismiss();
									e.printStackTrace();
								}

							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {
								ToastUtils.show("网络异常");

							}
						});
			} else {
				// School path: here downResource gets null params, because getURL puts resource.id
				// into the school URL itself.
				if (school) {
					RequestParams params = new RequestParams();
					params.put("defaultString", info.id);
					SokeApi.loadData(
							"checkBatchDownLoadSchoolResources.html", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int arg0, Header[] arg1,
										byte[] arg2) {
									try {
										if (Utils.isOK(arg2)) {
											downResource(null, info.res_name);
										} else {
											ToastUtils.show("文件不存在");
										}
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtils.show("网络数据异常");
									}
								}

								@Override
								public void onFailure(int arg0, Header[] arg1,
										byte[] arg2, Throwable arg3) {
									ToastUtils.show("网络异常");
								}
							});
				} else {
					// Other users' resources go through the permission and payment chain in
					// downOthersResource.
					downOthersResource();
				}
			}

			break;
		case R.id.btn2:
			// Opens the sharing screen, keyed only by the resource id.
			Intent intent = new Intent(SourcesDetailUI.this,
					ShareDetailUI.class);
			intent.putExtra("id", info.id);
			startActivity(intent);
			break;
		case R.id.btn3:
			if (unable) {
				ToastUtils.show("您无权预览该资源");
				return;
			}
			getPreviewInfo();
			break;
		case R.id.back:
			finish();
			break;
		// Shares through AppCenterUI.afterCreate, passing an empty title when alias_name is null.
		case R.id.bar_right_button:
			if (info.alias_name == null)
				AppCenterUI.afterCreate("",info.res_description, this, info.id,
						5);
			else
				AppCenterUI.afterCreate(info.alias_name,info.res_description,this, info.id,
						5);
			break;
		case R.id.btn4:
			// Opens the upload screen in update mode with request code 1. onActivityResult closes
			// this screen when the result code is 2.
			Intent updateIntent = new Intent(this, UploadResourceUI.class);
			updateIntent.putExtra("info", info);
			updateIntent.putExtra("update", true);
			startActivityForResult(updateIntent, 1);
			break;
		case R.id.btn5:
			// Asks for confirmation first; the positive button removes or adds the favorite
			// depending on myCollect.
			AlertDialog.Builder bui = new AlertDialog.Builder(this);
			bui.setTitle("提示");
			if (myCollect)
				bui.setMessage("确定要删除该收藏吗");
			else
				bui.setMessage("确定要收藏该资源吗");

			bui.setNegativeButton("取消", null);
			bui.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (myCollect) {
						deleteFavorite();
					} else {
						insertFavorite();
					}
				}
			});
			bui.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends favorite_resource_id, not the resource id. On state "1" it returns result 1 to the
	 * caller and finishes. Any other state, or a parse error, only shows a toast.
	 */
	protected void deleteFavorite() {
		SokeApi.loadData("deleteFavoriteResource", new RequestParams("id",
				info.favorite_resource_id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject json = new JSONObject(new String(arg2));
					String state = json.getString("state");
					if ("1".equals(state)) {
						collection.setText("删除成功");
						SourcesDetailUI.this.setResult(1);
						SourcesDetailUI.this.finish();
					} else {
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					ToastUtils.show("收藏失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Sends the resource id. On state "1" the button is locked as already favorited, and the
	 * static needReload flag on CollectionSouceFragment is set.
	 */
	protected void insertFavorite() {
		SokeApi.loadData("insertFavoriteResource", new RequestParams(
				"resource_id", info.id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject json = new JSONObject(new String(arg2));
					String state = json.getString("state");
					if ("1".equals(state)) {
						collection.setText("已收藏");
						collection.setEnabled(false);
						CollectionSouceFragment.needReload = true;
					} else {
						ToastUtils.show("收藏失败");
					}
				} catch (Exception e) {
					ToastUtils.show("收藏失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 2 from any child screen is passed up as result 1 and closes this screen. The
		// request-4 check below is independent of it.
		if (resultCode == 2) {
			setResult(1);
			finish();
		}
		// payment confirmed: start the paid download
		if (requestCode == 4 && resultCode == 4) {
			// Request and result 4 mean the payment screen confirmed. scrDownableInfo was set
			// before getPaySets opened that screen, so its first entry names the file.
			downResource(null, scrDownableInfo.resourceList.get(0).res_name);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the preview response state: 2 unsupported, 3 file missing, 5 preview generation failed,
	 * 4 no permission. Only state 1 opens a viewer. Any other state does nothing.
	 */
	private void getPreviewInfo() {
		RequestParams params = new RequestParams();
		params.put("id", info.id);
		SokeApi.loadData("resourcePreView.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

						try {
							// This local info shadows the field inside the handler, so
							// resourceDetail comes from the preview response and not from the list
							// item.
							ResourcePreviewInfo info = GsonUtils
									.fromJson(arg2, ResourcePreviewInfo.class);

							if ("2".equals(info.state)) {
								ToastUtils.show("当前资源暂不支持预览");
							} else if ("3".equals(info.state)) {
								ToastUtils.show("文件不存在");
							} else if ("5".equals(info.state)) {
								ToastUtils.show("预览文件生成失败");
							} else if ("4".equals(info.state)) {
								ToastUtils.show("无权限");
							} else if ("1".equals(info.state)) {
								TLog.log("type="
										+ info.resourceDetail.resource_type);
								// Audio and video both open EvaShowPdfUI with the absolute media
								// URL; they differ only in the "audio" or "vedio" flag.
								if ("音频".equals(info.resourceDetail.resource_type)) {
									Intent intent = new Intent(
											SourcesDetailUI.this,
											EvaShowPdfUI.class);
									intent.putExtra("audio", true);
									intent.putExtra("fromRes", true);
									intent.putExtra("media_path", ApiHttpClient
											.getAbsoluteApiUrl(info.resourceDetail.store_path));
									startActivity(intent);
								} else if ("视频".equals(info.resourceDetail.resource_type)) {
									Intent intent = new Intent(
											SourcesDetailUI.this,
											EvaShowPdfUI.class);
									intent.putExtra("media_path", ApiHttpClient
											.getAbsoluteApiUrl(info.resourceDetail.store_path));
									intent.putExtra("vedio", true);
									intent.putExtra("fromRes", true);
									startActivity(intent);
								} else if ("文本".equals(info.resourceDetail.resource_type)) {
									// For text resources, store_path itself is passed in as the
									// content to display.
									showText(info.resourceDetail.store_path);
								} else if ("word文档".equals(info.resourceDetail.resource_type)||"幻灯片".equals(info.resourceDetail.resource_type)||"表格".equals(info.resourceDetail.resource_type)) {
									// Word, slide and sheet types are previewed as PDFs by
									// swapping the extension, so "a/b.swf" becomes "a/b.pdf".
									showPdf(info.resourceDetail.store_path.replace(".swf", ".pdf"));
								} else if ("图片".equals(info.resourceDetail.resource_type)) {
									showPic(info.resourceDetail.store_path);
								}else if ("pdf文档".equals(info.resourceDetail.resource_type)) {
									showPdf(info.resourceDetail.store_path.replace(".swf", ".pdf"));
								} else {
									ToastUtils.show("当前资源暂不支持预览");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	protected void showPic(String store_path) {
		Intent intent = new Intent(this, PhotoViewUI.class);
		intent.putExtra("uri", ApiHttpClient.getAbsoluteApiUrl(store_path));
		startActivity(intent);
	}

	protected void showPdf(String store_path) {
		TLog.log("显示pdf");
		downLoadPdf(store_path);
	}

	/**
	 * Looks for the file in a fixed order: an earlier full download in download/doc opens in
	 * PDFPreviewUI, a cached preview copy opens in MuPDF, and only otherwise is the file fetched
	 * into the preview cache. The url must contain "/", because substring(-1) would throw.
	 */
	protected void downLoadPdf(String url) {
		FrameLayout loading = (FrameLayout) View.inflate(this, R.layout.loading, null);
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");
		popupWindow = new PopupWindow(loading, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);

		int start = url.lastIndexOf("/");
		int end = url.length();
		// The name keeps its leading slash, for example "x/y/z.pdf" gives "/z.pdf". File(parent,
		// child) still joins this to parent/z.pdf.
		String fileName = url.substring(start, end);
		TLog.log("fileName=" + fileName);
		final File filepath = new File(DownloadUtils.PREVIEW, fileName);
		File mFile2 = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
		TLog.log("filepath=" + filepath.getPath());
		if (!filepath.getParentFile().exists())
			filepath.getParentFile().mkdirs();

		if (mFile2.exists()) {
			Intent intent = new Intent(this, PDFPreviewUI.class);
			intent.putExtra("path", mFile2.getPath());
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			popupWindow.dismiss();
		} else if (filepath.exists()) {
			startThePdf(filepath.getPath());
			popupWindow.dismiss();
		} else {
			SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					FileOutputStream stream = null;
					// Rejects a non-200 status, an empty body, the literal "Error!" body and the
					// {"state":"2"} body. The length checks run first, so only bodies of matching
					// size are turned into strings.
					if (arg0 != 200 || arg2.length <= 0) {
						ToastUtils.show("数据加载失败");
					} else if (arg2.length == 6 && "Error!".equals(new String(arg2))) {
						ToastUtils.show("获取数据失败");
					} else if (arg2.length == 13 && "{\"state\":\"2\"}".equals(new String(arg2))) {
						ToastUtils.show("获取数据失败");
					} else {
						try {
							stream = new FileOutputStream(filepath);
							stream.write(arg2);
							stream.flush();
						} catch (Exception e) {
							e.printStackTrace();
							// Removes a partly written file so that a later call does not treat it
							// as a cached preview.
							filepath.delete();
							ToastUtils.show("数据加载失败");
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					ToastUtils.show("网络错误");
				}

				@Override
				public void onFinish() {
					if (filepath.exists()) {
						startThePdf(filepath.getPath());
					}
					popupWindow.dismiss();
					super.onFinish();
				}

			});
		}

	}

	/**
	 * Opens the local file in MuPDFActivity, passing the path both as the Intent data and as the
	 * "path" extra, along with preview flags.
	 */
	private void startThePdf(String filepath) {
		Intent intent = new Intent(this, MuPDFActivity.class);
		intent.setData(Uri.parse(filepath));
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", filepath);
		intent.putExtra("flag", 11);
		intent.putExtra("local", true);
		intent.putExtra("res_preview", true);
		startActivity(intent);
	}

	protected void showDeo(String store_path) {
		TLog.log("显示多媒体");
		Intent intent = new Intent(this, VedioUI.class);
		intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(store_path));
		intent.putExtra("noCommends", true);
		startActivity(intent);
	}

	/**
	 * Shows the text in a non-focusable EditText under the alias title, so it can be read but not
	 * typed into; the dialog has only a close button.
	 */
	protected void showText(String store_path) {
		TLog.log("显示文本");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(info.alias_name);
		FrameLayout layout = (FrameLayout) View.inflate(this, R.layout.edittext, null);
		EditText editText = (EditText) layout.findViewById(R.id.et);
		editText.setText(store_path);
		editText.setFocusable(false);
		builder.setView(layout);
		builder.setNegativeButton("确定", null);
		builder.show();
	}

	/**
	 * Two-step check for another user's resource. On state "1", any entry in resourceDetailList or
	 * resources means the resource is missing, and an entry in resourceList means no permission.
	 * Only when all three are empty is the downloadable list requested. State "3" means the
	 * profile is incomplete.
	 */
	private void downOthersResource() {
		RequestParams params = new RequestParams();
		params.put("defaultString",info.id);
		params.put("shareIdString", info.share_id);
		SokeApi.loadData("checkBatchDownLoadOthersResources.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							JSONObject json = new JSONObject(new String(arg2));
							String state = json.getString("state");
							if ("1".equals(state)) {
								ResourceDownableInfo rInfo = GsonUtils
										.fromJson(arg2,
												ResourceDownableInfo.class);
								if (rInfo.resourceDetailList.size() > 0) {
									ToastUtils.show("很遗憾，当前资源不存在");
								} else if (rInfo.resources.size() > 0) {
									ToastUtils.show("很遗憾，当前资源不存在");
								} else if (rInfo.resourceList.size() > 0) {
									ToastUtils.show("很遗憾，无下载权限");
								} else {
									// Both ids go in the query string, so this request sends no
									// params.
									SokeApi.loadData("batchDownLoadOthersResourceList.html?defaultString="+info.id+"&shareIdString="+info.share_id,
											null, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														int arg0, Header[] arg1,
														byte[] arg2) {
													try {
														if (Utils.isOK(arg2)) {
															scrDownableInfo = GsonUtils
																	.fromJson(
																			arg2,
																			DownableInfo.class);
															// The price of the first entry decides the flow:
															// tokens 0.0 downloads at once, while 2.5 goes to
															// getPaySets and the payment screen.
															if (scrDownableInfo.resourceList
																	.get(0).tokens
																	.doubleValue() == 0.0) {
																par_value = "0";
																tickets_id = "0";
																downResource(
																		null,
																		scrDownableInfo.resourceList
																				.get(0).res_name);
															} else {
																getPaySets();
															}
														} else {
															// This dismisses the PDF overlay field if it is
															// still up; the download overlay in downResource is
															// a separate local window.
															if (popupWindow != null
																	&& popupWindow
																			.isShowing())
																popupWindow
																		.dismiss();
															ToastUtils
																	.show("网络数据异常");
														}
													} catch (Exception e) {
														e.printStackTrace();
														if (popupWindow != null
																&& popupWindow
																		.isShowing())
															popupWindow
																	.dismiss();
														ToastUtils
																.show("网络数据异常");
													}
												}

												@Override
												public void onFailure(
														int arg0, Header[] arg1,
														byte[] arg2,
														Throwable arg3) {
													if (popupWindow != null
															&& popupWindow
																	.isShowing())
														popupWindow.dismiss();
													ToastUtils.show("网络数据异常");
												}
											});
								}
							} else if ("3".equals(state)) {
								ToastUtils.show("您还未完善信息");
							} else {
								ToastUtils.show("网络数据异常");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("网络数据异常");
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络数据异常");
					}
				});
	}

	/**
	 * Fetches the user's payment options and opens PaySetChoicesUI for result with request code 4.
	 * The price passed is the first entry's tokens, and onActivityResult finishes the flow.
	 */
	private void getPaySets() {
		SokeApi.loadData("selectPersonalPaymentSorting", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								paySetListInfo = GsonUtils
										.fromJson(arg2, PaySetListInfo.class);
								Intent intent = new Intent(SourcesDetailUI.this,
										PaySetChoicesUI.class);
								intent.putExtra("info", paySetListInfo);
								intent.putExtra("type", "资源下载");
								intent.putExtra("flag", "DOWNLOAD");
								intent.putExtra("title",
										info.alias_name == null ? ""
												: info.alias_name);
								intent.putExtra("price",
										scrDownableInfo.resourceList.get(0).tokens);
								startActivityForResult(intent, 4);
							} else {
								ToastUtils.show("获取支付设置信息失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取支付设置信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Shows price and balance formatted by Utils.get2Number. Confirming downloads only when the
	 * balance covers the price: a balance of 3.00 against a price of 5.00 only shows the
	 * insufficient-balance toast.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("付费详情");
		LinearLayout layout = (LinearLayout) View.inflate(this,
				R.layout.pay_dialog, null);
		LinearLayout price = (LinearLayout) layout.findViewById(R.id.price);
		LinearLayout tokens = (LinearLayout) layout.findViewById(R.id.tokens);
		((TextView) price.getChildAt(0)).setText("资源价格");
		((TextView) price.getChildAt(1))
				.setText(Utils.get2Number(scrDownableInfo.resourceList.get(0).tokens
						.doubleValue()) + "元");
		((TextView) tokens.getChildAt(0)).setText("账户余额");
		((TextView) tokens.getChildAt(1)).setText(Utils
				.get2Number(scrDownableInfo.tokens.doubleValue()) + "元");
		builder.setView(layout);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确认下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						double price = scrDownableInfo.resourceList.get(0).tokens;
						if (scrDownableInfo.tokens < price) {
							ToastUtils.show("您的余额不足，无法下载该资源");
						} else {
							downResource(null,
									scrDownableInfo.resourceList.get(0).res_name);
						}

					}
				});
		builder.show();
	}

	/**
	 * A null name is reported as missing. Otherwise getFileType picks the subfolder: 1 doc, 2
	 * audio, 3 video, 4 picture, and anything else the plain download folder. An existing file
	 * offers to open instead of downloading again.
	 */
	private void downResource(RequestParams params, String res_name) {
		if (res_name == null)
			ToastUtils.show("很遗憾，您下载的资源不存在");
		else {
			String filePath = DownloadUtils.DOWNLOAD_ROOTPATH;
			switch (DownloadUtils.getFileType(res_name)) {
			case 1:
				filePath += "/download/doc/";
				break;
			case 2:
				filePath += "/download/audio/";
				break;
			case 3:
				filePath += "/download/vedio/";
				break;
			case 4:
				filePath += "/download/picture/";
				break;
			default:
				filePath += "/download";
				break;
			}
			final File file = new File(filePath, res_name);
			// A name such as "../x" resolves outside the chosen folder, so it is refused with the
			// same missing-resource toast.
			if (!isInsideFolder(new File(filePath), file)) {
				ToastUtils.show("很遗憾，您下载的资源不存在");
			} else if (file.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您已下载过该资源");
				builder.setMessage("是否打开");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadUtils.openFile(SourcesDetailUI.this, file);
					}
				});
				builder.show();
			} else {
				FrameLayout loading = (FrameLayout) View.inflate(this,
						R.layout.loading, null);
				final TextView textView = (TextView) loading
						.findViewById(R.id.tv);
				textView.setVisibility(View.VISIBLE);
				textView.setText("准备下载中，请稍等...");
				// This local overlay shadows the popupWindow field, so dismissals that go through
				// the field elsewhere do not touch it.
				final PopupWindow popupWindow = new PopupWindow(loading,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				popupWindow.setFocusable(true);
				popupWindow.setTouchable(true);
				popupWindow.setOutsideTouchable(false);
				popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
				srcExist = true;
				DownloadUtils.downloadFile(res_name, getURL(), params,
						new DownloadUtils.DownloadCallback() {
							@Override
							public void onProgress(long bytesWritten,
									long totalSize) {
								TLog.log("当前长度:" + bytesWritten + "/总长度："
										+ totalSize);
								// This uses integer division, so the branch fires only when
								// bytesWritten is at least twice totalSize. Otherwise a percentage
								// is shown, for example 512000 of 2048000 shows 25%.
								if (bytesWritten / totalSize > 1) {
									textView.setText("正在下载中，请稍等...");
								} else if (bytesWritten > 0 && srcExist
										&& totalSize != 1l) {
									textView.setText("正在下载："
											+ (bytesWritten * 100 / totalSize)
											+ "%");
								} else if (bytesWritten > 0) {
									textView.setText("正在下载中，请稍等...");
								}
							}

							@Override
							public void onFinish() {
								if (popupWindow != null
										&& popupWindow.isShowing())
									popupWindow.dismiss();
								// srcExist is set true before each download and set to false by
								// the failure, error and cancel callbacks below.
								if (!srcExist) {
									ToastUtils.show("下载失败");
								} else {
									// The counter is updated locally from the current value and is
									// not fetched again from the server.
									info.down_count += 1;
									download.setText("下载(" + info.down_count + ")");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SourcesDetailUI.this);
									builder.setTitle("下载完成");
									builder.setMessage("是否打开");
									builder.setNegativeButton("取消", null);
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													DownloadUtils.openFile(
															SourcesDetailUI.this,
															file);
												}
											});
									builder.show();
								}

							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {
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
	 * Canonical paths resolve "." and ".." before comparing. The folder path gets a trailing
	 * separator so that "/a/doc" does not match a file in "/a/docs". Any IOException counts as
	 * outside the folder.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Owner: a bare endpoint, with the id sent in params. School: the id goes in the query.
	 * Others: the query carries the id, the first entry's tokens, user_stag and share_id, with
	 * commas after the list values. For id 7 and tokens 0.0 it begins
	 * "defaultString=7,&tokens=0.0". transactionNumber is added only once paySetListInfo is set.
	 */
	private String getURL() {
		return isMine ? "resourceDownload.html"
				: school ? "resourceSchoolDownload.html?resource.id="
						+ info.id
						: "batchDownLoadOthersResources.html?defaultString=" + info.id
								+ ",&tokens="
								+ scrDownableInfo.resourceList.get(0).tokens
								+ "&expenditureRecordInfo.resource_id=1"
								+ (paySetListInfo == null ? ""
										: "&transactionNumber="
												+ paySetListInfo.transactionNumber)
								+ "&downloadType=DOWNLOAD"
								+ "&userstagString="
								+ scrDownableInfo.resourceList.get(0).user_stag
								+ ",&shareIdString=" + info.share_id + ",";
	}
}
