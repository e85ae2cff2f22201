/*
 * Shows the details of one alliance resource passed in through the intent extra "info", and lets
 * the user download, preview, tip, remove or favorite it. onCreate reads the extras, initView
 * fills the label/value rows, and initControler sets the action buttons. onClick sends each button
 * to a SokeApi.loadData request, and each response callback updates the screen or starts another
 * activity. Downloading takes three steps in order: downOthersResource checks availability, a
 * second request stores pricing in scrDownableInfo, and downResource builds its URL from that
 * field plus tickets_id and par_value. Tipping first pages the user's managed organizations into
 * list, tracking currentPage, and only then opens showSpareDialog.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.DownableInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.ResInOrgOfUnionInfo;
import com.belrador.shiyouhui.bean.ResourceDownableInfo;
import com.belrador.shiyouhui.bean.ResourcePreviewInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.CollectionSouceFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.vov.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Every clickable view (title bar buttons and the five control buttons) uses this activity as its
 * listener, so onClick tells them apart by view id.
 */
public class UnionSourcesDetailUI extends BaseActivity implements View.OnClickListener{
	/**
	 * All three come from children of controler; spare is the tip button.
	 */
	private Button download, spare, collection;
	private RelativeLayout title_bar;
	/**
	 * Each row is a LinearLayout whose child 0 is the label TextView and child 1 is the value
	 * TextView, as setTextInfo expects. media_lenth holds the view with id create_time and shows
	 * the duration, and create_time holds the view with id join_time and shows the upload date.
	 */
	private LinearLayout title, grade, builder, subject, decr, type,
			media_lenth, create_time,controler;
	/**
	 * Zero-based page index sent to mymanageOrgInfoList. It is reset to 0 on each tip tap and goes
	 * up by one for each further page fetched.
	 */
	private int currentPage;
	/**
	 * Organizations collected across all pages. The spinner in showSpareDialog is built in this
	 * order, so a spinner position is also an index into this list.
	 */
	private List<OrgnazitionInfo.OrgInfoToList> list =new ArrayList<OrgnazitionInfo.OrgInfoToList>();
	private Button review, delete;
	/**
	 * Pricing response for the resource. showDownloadDialog and getURL read it, so it must be set
	 * before either runs.
	 */
	private DownableInfo scrDownableInfo;
	/**
	 * par_value and tickets_id are sent by getURL. Both start as "0" and are set to "0" again on
	 * the free-download path.
	 */
	private String par_value = "0";
	private String tickets_id = "0";
	/**
	 * Set to true before each download and cleared by the failure, error and cancel callbacks.
	 * onFinish reads it to choose between the failure toast and the open-file dialog, and
	 * onProgress shows a percentage only while it is true.
	 */
	private boolean srcExist = true;
	/**
	 * popupWindow2 is the full-screen image viewer from showPic; popupWindow is the loading
	 * overlay from downLoadPdf.
	 */
	private PopupWindow popupWindow2;
	private PopupWindow popupWindow;
	private ImageView imageView;
	private TextView textView;
	/**
	 * The resource being shown, taken from the "info" extra. initView reads its fields with no
	 * null check, so callers must supply this extra.
	 */
	private ResInOrgOfUnionInfo.OrgResourceList info;
	/**
	 * When true, download and preview taps only show a no-permission toast. Tipping, sharing and
	 * favoriting still work.
	 */
	private boolean unable;
	private View line;

	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	/**
	 * info and unable are read before initView because initView and initControler build every row
	 * and button label from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		info = (ResInOrgOfUnionInfo.OrgResourceList) getIntent().getSerializableExtra("info");
		unable = getIntent().getBooleanExtra("unable", false);
		initView();
	}

	/**
	 * Title bar children are used by index. Child 0 gets the title text. Child 1 becomes the share
	 * icon, with its text cleared so only the background shows. Child 2 is made visible. Children
	 * 1 and 2 both route to onClick.
	 */
	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("资源详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);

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
		line=findViewById(R.id.line4);
		// Control bar children 0 to 4 are download, tip, preview, remove and favorite. This
		// matches the actions onClick runs for btn1 to btn5.
		download = (Button) controler.getChildAt(0);
		spare = (Button) controler.getChildAt(1);
		download.setOnClickListener(this);

		review = (Button) controler.getChildAt(2);
		review.setOnClickListener(this);

		delete = (Button) controler.getChildAt(3);
		delete.setOnClickListener(this);

		collection = (Button) controler.getChildAt(4);
		collection.setOnClickListener(this);

		spare.setOnClickListener(this);

		setTextInfo(grade, "资源类型", info.resource_type);
		// A size of 0 shows as unknown. Any other byte count goes through
		// Formatter.formatFileSize, which turns it into a readable unit string such as kilobytes
		// or megabytes.
		setTextInfo(
				subject,
				"资源大小",
				info.size == 0 ? "未知" : Formatter.formatFileSize(this,
						info.size));
		// A null alias_name is shown as an empty value, not passed to setText as null.
		if (info.alias_name ==null) {
			setTextInfo(title, "资源名称", "");
		}else {
			setTextInfo(title, "资源名称", info.alias_name);
		}

		// The duration row appears only for audio and video. length is multiplied by 1000 before
		// generateTime, so a length of 125 is passed as 125000. For every other type, both the row
		// and its separator line5 are hidden.
		if ("音频".equals(info.resource_type) || "视频".equals(info.resource_type)) {
			setTextInfo(media_lenth, "时长",
					info.length == 0 ? "未知" : StringUtils.generateTime(info.length*1000));
		} else {
			media_lenth.setVisibility(View.GONE);
			findViewById(R.id.line5).setVisibility(View.GONE);
		}

		((TextView) decr.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		setTextInfo(builder, "文档类别", info.doc_type);
		setTextInfo(type, "分享者", info.display_name);
		if(info.res_description!=null){
			setTextInfo(decr, "资源描述", info.res_description);
		}else {
			setTextInfo(decr, "资源描述", "");
		}
		
		// When the "mine" extra is set, the sharer row and its separator line4 are hidden.
		if (getIntent().getBooleanExtra("mine", false)) {
			type.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		
		// Only the text before the first "T" is kept, so "YYYY-MM-DDThh:mm:ss" shows as
		// "YYYY-MM-DD". A string with no "T" is shown whole, and an empty or null time shows as
		// blank.
		String createTime;
		if (TextUtils.isEmpty(info.create_time)) {
			createTime="";
		}else {
			createTime=info.create_time.split("T")[0];
		}
		setTextInfo(create_time, "上传时间",createTime);
		initControler();
	}

	/**
	 * Download and preview labels include their counts from info. The remove button appears only
	 * with the "manager" extra. The favorite button is always visible, but if favorite_resource_id
	 * is nonzero it reads as already favorited and is disabled.
	 */
	private void initControler() {
		download.setVisibility(View.VISIBLE);
		download.setText("下载(" + info.down_count + ")");

		review.setVisibility(View.VISIBLE);
		review.setText("预览(" + info.preview_down_count + ")");

		spare.setVisibility(View.VISIBLE);
		spare.setText("打赏");
		if (getIntent().getBooleanExtra("manager", false)) {
			delete.setVisibility(View.VISIBLE);
			delete.setText("移除");
		}

		if (info.favorite_resource_id == 0) {
			collection.setVisibility(View.VISIBLE);
			collection.setText("收藏");
		} else {
			collection.setVisibility(View.VISIBLE);
			collection.setText("已收藏");
			collection.setEnabled(false);
		}
	}

	/**
	 * The caller must pass a row whose first two children are TextViews; child 0 gets the label
	 * and child 1 gets the value.
	 */
	private void setTextInfo(LinearLayout l, String name, String value) {
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			TLog.log("下载");
			if (unable) {
				ToastUtils.show("您无权下载该资源");
			}else {
				downOthersResource();
			}
			break;
		case R.id.btn2:
			// Paging state is cleared before refetching, so tapping tip again does not add the
			// same organizations to list twice.
			currentPage=0;
			list.clear();
			getMyManageOrgList();
			break;
		case R.id.btn3:
			if (unable) {
				ToastUtils.show("您无权预览该资源");
			}else {
				getPreviewInfo();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// The share call passes an empty title when alias_name is null. The trailing 5 is
			// passed unchanged.
			AppCenterUI.afterCreate(info.alias_name==null?"":info.alias_name, info.res_description, this, info.id, 5);
			break;
		case R.id.btn4:
			// Removal asks for confirmation first; only the positive button calls removeRes.
			AlertDialog.Builder delet=new AlertDialog.Builder(this);
			delet.setTitle("提示");
			delet.setMessage("确定移除该资源吗");
			delet.setNegativeButton("取消", null);
			delet.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeRes();
				}
			});
			delet.show();
			break;
		case R.id.btn5:
			// Favoriting is confirmed the same way before insertFavorite is called.
			AlertDialog.Builder builder1=new AlertDialog.Builder(this);
			builder1.setTitle("提示");
			builder1.setMessage("确定要收藏该资源吗");
			builder1.setNegativeButton("取消", null);
			builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					insertFavorite();
				}
			});
			builder1.show();
			break;
		default:
			break;
		}
	}
	/*
	 * 获取机构管理员信息列表
	 */
	private void getMyManageOrgList() {
		// Loads one page, appends it to list, and calls itself for the next page while the
		// server's total nums is larger than list.size(). For example, with nums 25 and pages of
		// 10, pages 0, 1 and 2 are fetched, and the dialog opens when list reaches 25. A total of
		// 0 shows a toast instead, and a response that Utils.isOK rejects is ignored without any
		// message.
		SokeApi.loadData("mymanageOrgInfoList", new RequestParams("page.currentPage", currentPage),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						try {
							if(Utils.isOK(responseBody)){
								OrgnazitionInfo info=GsonUtils.fromJson(responseBody, OrgnazitionInfo.class);
								if(info.nums==0){
									ToastUtils.show("非机构管理员无法打赏");
								}else{
									list.addAll(info.orgInfoToList);
									if(info.nums>list.size()){
										currentPage++;
										getMyManageOrgList();
									}else{
										showSpareDialog();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}
	//显示机构列表，选择打赏
	protected void showSpareDialog() {
		// This method is reached only after nums is nonzero and list holds at least nums entries,
		// so list.get(0) exists for the starting balance shown before any spinner callback fires.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("打赏");
		@SuppressLint("InflateParams")
		View view=View.inflate(this,  R.layout.spare_dialog, null);
		String [] org_names=new String[list.size()];
		for(int i=0;i<org_names.length;i++){
			org_names[i]=list.get(i).org_name;
		}
		final Spinner orgs=(Spinner) view.findViewById(R.id.orgs);
		orgs.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_normal, org_names));
		final TextView available_balance=(TextView) view.findViewById(R.id.available_balance);
		available_balance.setText("可用余额："+Utils.get2Number(list.get(0).available_balance));
		final EditText spare_token=(EditText) view.findViewById(R.id.spare_token);
		// Keeps the balance text in step with the selected organization, using the same index into
		// list.
		orgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				available_balance.setText("可用余额："+Utils.get2Number(list.get(position).available_balance));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		builder.setView(view);
		
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The amount is checked twice before the second confirmation: empty input is
				// rejected, and so is any amount above the selected organization's
				// available_balance.
				if(TextUtils.isEmpty(spare_token.getText())){
					ToastUtils.show("您还未设置打赏金额");
				}else if(Double.valueOf(spare_token.getText().toString()) > list.get(orgs.getSelectedItemPosition()).available_balance){
					ToastUtils.show("您的机构账户余额不足");
				}else{
					AlertDialog.Builder builder=new AlertDialog.Builder(UnionSourcesDetailUI.this);
					builder.setTitle("提示");
					builder.setMessage("您确定要打赏给"+info.display_name+spare_token.getText().toString()+"元吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The amount and organization are read again when this confirmation is
							// tapped, so any edits made after the first dialog are used.
							insertOrgTokenTransfer(info.user_stag,spare_token.getText().toString(),list.get(orgs.getSelectedItemPosition()).id);
						}
					});
					builder.show();
				}
				
			}
		});
		builder.show();
	}
	/**
	 * Sends a transfer from the chosen organization to the resource owner's user_stag. The amount
	 * is sent as the raw text the user entered, and the fixed values 2 and 1 are sent unchanged.
	 * Success and failure are reported only by toast.
	 */
	private void insertOrgTokenTransfer( String user_stag, String tokens, int org_id) {
		RequestParams params=new RequestParams();
		params.put("orgTokenTransfer.des_obj", user_stag);
		params.put("orgTokenTransfer.tokens", tokens);
		params.put("orgTokenTransfer.org_id", org_id);
		params.put("orgTokenTransfer.type",2);
		params.put("type",1);
		SokeApi.loadData("insertOrgTokenTransfer", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						ToastUtils.show("打赏成功");
					}else {
						ToastUtils.show("打赏失败");
					}
				} catch (Exception e) {
					ToastUtils.show("打赏失败");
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
	 * The organization id comes from the "org_id" extra, or -1 if it is missing. On success the
	 * activity closes, with no toast.
	 */
	private void removeRes() {
		RequestParams params=new RequestParams();
		params.put("alliance_id", info.alliance_id);
		params.put("org_id", getIntent().getIntExtra("org_id", -1));
		params.put("resource_id", info.id);
		SokeApi.loadData("adminRemoveOrgResource", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						finish();
					}else {
						ToastUtils.show("移除失败");
					}
				} catch (Exception e) {
					ToastUtils.show("移除失败");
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
	 * Success is judged by the "state" field being "1". On success the button switches to the
	 * favorited, disabled state, and the static CollectionSouceFragment.needReload flag is set. A
	 * body that cannot be parsed is treated as a failure.
	 */
	protected void insertFavorite() {
		SokeApi.loadData("insertFavoriteResource",new RequestParams("resource_id", info.id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String state=new JSONObject(new String(responseBody)).getString("state");
					if("1".equals(state)){
						collection.setText("已收藏");
						collection.setEnabled(false);
						CollectionSouceFragment.needReload=true;
					}else {
						ToastUtils.show("收藏失败");
					}
				} catch (Exception e) {
					ToastUtils.show("收藏失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 2 from any started activity makes this screen return result 1 and
		// close. Other codes pass through to super without extra handling.
		if(resultCode==2){
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// 获取预览信息
	private void getPreviewInfo() {
		RequestParams params = new RequestParams();
		params.put("id", info.id);
		// Inside the callback, the local info holds the preview response and hides the resource
		// field of the same name. showText still reads the field.
		SokeApi.loadData("resourcePreView.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							ResourcePreviewInfo info = GsonUtils.fromJson(
									responseBody, ResourcePreviewInfo.class);
							// State "1" means preview is allowed; "2", "3", "4" and "5" each show
							// their own message. Any other state does nothing visible, and a parse
							// failure shows a data error toast.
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
								// Audio and video both open EvaShowPdfUI with the absolute URL of
								// store_path and the fromRes flag. They differ by the "audio" or
								// "vedio" extra, and video also sets ACTION_VIEW.
								if ("音频".equals(info.resourceDetail.resource_type)) {
									Intent intent = new Intent(
											UnionSourcesDetailUI.this,
											EvaShowPdfUI.class);
									intent.putExtra("audio", true);
									intent.putExtra("fromRes", true);
									intent.putExtra(
											"media_path",
											ApiHttpClient
													.getAbsoluteApiUrl(info.resourceDetail.store_path));
									startActivity(intent);
								} else if ("视频".equals(info.resourceDetail.resource_type)) {
									Intent intent = new Intent(
											UnionSourcesDetailUI.this,
											EvaShowPdfUI.class);
									intent.putExtra(
											"media_path",
											ApiHttpClient
													.getAbsoluteApiUrl(info.resourceDetail.store_path));
									intent.putExtra("vedio", true);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra("fromRes", true);
									startActivity(intent);
								} else if ("文本".equals(info.resourceDetail.resource_type)) {
									// Plain text is not fetched; the store_path string itself is
									// shown in the text dialog.
									showText(info.resourceDetail.store_path);
								} else if ("word文档".equals(info.resourceDetail.resource_type)
										|| "幻灯片".equals(info.resourceDetail.resource_type)
										|| "表格".equals(info.resourceDetail.resource_type)) {
									// Word, slide and spreadsheet types are previewed as PDF by
									// swapping the extension, so "x/y.swf" becomes "x/y.pdf".
									// Paths with no ".swf" are left unchanged.
									showPdf(info.resourceDetail.store_path
											.replace(".swf", ".pdf"));
								} else if ("图片".equals(info.resourceDetail.resource_type)) {
									showPic(info.resourceDetail.store_path);
								} else if ("pdf文档"
										.equals(info.resourceDetail.resource_type)) {
									showPdf(info.resourceDetail.store_path
											.replace(".swf", ".pdf"));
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
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});

	}

	/**
	 * Opens a popup the size of the default display and loads the image into it from the absolute
	 * URL. Tapping the image dismisses it. The background drawable set with setOutsideTouchable
	 * lets PopupWindow dismiss on outside touches and Back.
	 */
	protected void showPic(String store_path) {
		TLog.log("图片");
		@SuppressLint("InflateParams")
		FrameLayout frameLayout = (FrameLayout) View.inflate(UnionSourcesDetailUI.this, R.layout.photo_view, null);
		imageView = (ImageView) frameLayout.findViewById(R.id.write);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow2.dismiss();
			}
		});
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		popupWindow2 = new PopupWindow(frameLayout, wm.getDefaultDisplay()
				.getWidth(), wm.getDefaultDisplay().getHeight());
		popupWindow2.setFocusable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setBackgroundDrawable(new BitmapDrawable());
		popupWindow2.setOutsideTouchable(true);
		ImageLoader.getInstance().displayImage(
				ApiHttpClient.getAbsoluteApiUrl(store_path), imageView,
				ImageLoaderOptionUtils.img_options);
		popupWindow2.showAtLocation(main, Gravity.CENTER, 0, 0);

	}

	protected void showPdf(String store_path) {
		TLog.log("显示pdf");
		downLoadPdf(store_path);
	}

	/**
	 * The file name keeps the last slash, so "a/b/c.pdf" gives "/c.pdf"; File(parent, child) still
	 * places it under the parent folder. A copy in the download folder is opened first, then the
	 * preview cache copy. Only when neither exists is the file fetched into the cache.
	 */
	protected void downLoadPdf(String url) {
		@SuppressLint("InflateParams")
		FrameLayout loading = (FrameLayout) View.inflate(this,
				R.layout.loading, null);
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");
		popupWindow = new PopupWindow(loading, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
		int index = url.lastIndexOf("/");
		String fileName = url.substring(index, url.length());
		TLog.log("fileName=" + fileName);
		final File tempFile = new File(DownloadUtils.PREVIEW, fileName);
		final File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
		TLog.log("filepath=" + tempFile.getPath());
		// The preview cache folder is created ahead of time so that FileOutputStream can create
		// tempFile after the fetch.
		if (!tempFile.getParentFile().exists()) {
			tempFile.getParentFile().mkdirs();
		}
		if (localFile.exists()) {
			Intent intent = new Intent(this, PDFPreviewUI.class);
			intent.putExtra("path", localFile.getPath());
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			popupWindow.dismiss();
		} else if (tempFile.exists()) {
			startThePdf(tempFile.getPath());
			popupWindow.dismiss();
		} else {
			SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// A non-200 status or an empty body counts as a load failure. Two known error
					// bodies, "Error!" and {"state":"2"}, are matched first by byte length and
					// then by text, so they are never saved as a PDF.
					if (statusCode == 200 && responseBody.length > 0) {
						if (responseBody.length == 6
								&& ("Error!").equals(new String(responseBody))) {
							ToastUtils.show("获取数据失败");
							return;
						}
						if (responseBody.length == 13
								&& "{\"state\":\"2\"}"
										.equals(new String(responseBody))) {
							ToastUtils.show("获取数据失败");
							return;
						}
						FileOutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(tempFile);
							outputStream.write(responseBody);
							outputStream.flush();
						} catch (Exception e) {
							e.printStackTrace();
							// A partial file is deleted on write failure, so onFinish cannot open
							// a broken PDF.
							tempFile.delete();
							ToastUtils.show("数据加载失败");
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						ToastUtils.show("数据加载失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}

				// onFinish runs after both success and failure. It opens whatever tempFile exists
				// and always removes the loading overlay.
				@Override
				public void onFinish() {
					if (tempFile.exists()) {
						startThePdf(tempFile.getPath());
					}
					popupWindow.dismiss();

					super.onFinish();
				}

			});
		}
	}

	/**
	 * Opens PDFPreviewUI on a local file path with ACTION_VIEW.
	 */
	private void startThePdf(String path) {
		Intent intent = new Intent(UnionSourcesDetailUI.this,
				PDFPreviewUI.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", path);
		startActivity(intent);
	}

	/**
	 * Starts VedioUI with the absolute media URL and the noCommends flag set to true.
	 */
	protected void showDeo(String store_path) {
		TLog.log("显示多媒体");
		Intent intent = new Intent(this, VedioUI.class);
		intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(store_path));
		intent.putExtra("noCommends", true);
		startActivity(intent);
	}

	/**
	 * Shows the given text in a read-only EditText inside a dialog titled with the resource's
	 * alias_name.
	 */
	protected void showText(String store_path) {
		TLog.log("显示文本");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UnionSourcesDetailUI.this);
		builder.setTitle(info.alias_name);
		@SuppressLint("InflateParams")
		FrameLayout frameLayout = (FrameLayout) View.inflate(this,
				R.layout.edittext, null);
		EditText editText = (EditText) frameLayout.findViewById(R.id.et);
		editText.setText(store_path);
		editText.setFocusable(false);
		builder.setView(frameLayout);
		builder.setNegativeButton("确定", null);
		builder.show();
	}

	/**
	 * The first request checks availability. With state "1", a non-empty resourceDetailList or
	 * resources means the resource is gone, and a non-empty resourceList means no permission. Only
	 * when all three are empty is the second request sent to load pricing. State "3" asks the user
	 * to complete their profile.
	 */
	private void downOthersResource() { // 判断资源是否存在，是否有权下载
		RequestParams params = new RequestParams();
		params.put("defaultString", info.id);
		params.put("shareIdString", info.share_id);
		SokeApi.loadData("checkBatchDownLoadOthersResources.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String state = new JSONObject(new String(
									responseBody)).getString("state");
							if ("1".equals(state)) {
								ResourceDownableInfo downableInfo = GsonUtils
										.fromJson(responseBody,
												ResourceDownableInfo.class);
								if (downableInfo.resourceDetailList.size() > 0) {
									ToastUtils.show("很遗憾，当前资源不存在");
								} else if (downableInfo.resources.size() > 0) {
									ToastUtils.show("很遗憾，当前资源不存在");
								} else if (downableInfo.resourceList.size() > 0) {
									ToastUtils.show("很遗憾，无下载权限");
								} else {
									SokeApi.loadData(
											"batchDownLoadOthersResourceList.html"
													+ "?defaultString="
													+ info.id
													+ "&shareIdString="
													+ info.share_id, null,
											new AsyncHttpResponseHandler() {

												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													try {
														if (Utils.isOK(responseBody)) {
															scrDownableInfo = GsonUtils
																	.fromJson(
																			responseBody,
																			DownableInfo.class);
															// The price is read from the first resourceList
															// entry. A price of 0 resets the ticket values to
															// "0" and downloads at once; any other price opens
															// the payment dialog.
															if (scrDownableInfo.resourceList
																	.get(0).tokens == 0) {
																par_value = "0";
																tickets_id = "0";
																downResource(
																		null,
																		scrDownableInfo.resourceList
																				.get(0).res_name);
															} else {
																showDownloadDialog();
															}
														} else {
															ToastUtils
																	.show("网络数据异常");
														}
													} catch (Exception e) {
														e.printStackTrace();
														ToastUtils
																.show("网络数据异常");
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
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
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络数据异常");
					}
				});
	}

	/**
	 * Shows the price and the balance through Utils.get2Number. On confirm, a balance below the
	 * price stops the download; for example, balance 3.5 against price 5 shows the
	 * insufficient-funds toast. The ticket fields are not changed here, so getURL sends their
	 * current values.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("付费详情");
		@SuppressLint("InflateParams")
		LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.pay_dialog, null);
		LinearLayout price = (LinearLayout) layout.findViewById(R.id.price);
		LinearLayout tokens = (LinearLayout) layout.findViewById(R.id.tokens);
		((TextView) price.getChildAt(0)).setText("资源价格");
		((TextView) price.getChildAt(1)).setText(Utils.get2Number(scrDownableInfo.resourceList.get(0).tokens) + "元");
		((TextView) tokens.getChildAt(0)).setText("账户余额");
		((TextView) tokens.getChildAt(1)).setText(Utils.get2Number(scrDownableInfo.tokens) + "元");
		builder.setView(layout);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确认下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				double need = scrDownableInfo.resourceList.get(0).tokens;
				if (scrDownableInfo.tokens < need) {
					ToastUtils.show("您的余额不足，无法下载该资源");
				} else {
					downResource(null, scrDownableInfo.resourceList.get(0).res_name);
				}
			}
		});
		builder.show();
	}

	private void downResource(RequestParams params, String res_name) {
		if (res_name != null) {
			// Only the last path part of the server name is kept, so "docs/sub/a.pdf" becomes
			// "a.pdf". The name is then rejected if it is null, empty, "." or "..".
			res_name = new File(res_name).getName();
		}
		if (res_name == null || res_name.length() == 0 || ".".equals(res_name) || "..".equals(res_name)) {
			ToastUtils.show("很遗憾，您下载的资源不存在");
			return;
		}
		String filePath;
		// DownloadUtils.getFileType picks the target folder: 1 doc, 2 audio, 3 vedio, 4 picture.
		// Any other value uses the download root.
		int type = DownloadUtils.getFileType(res_name);
		switch (type) {
		case 1:
			filePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/";
			break;
		case 2:
			filePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/download/audio/";
			break;
		case 3:
			filePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/download/vedio/";
			break;
		case 4:
			filePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/download/picture/";
			break;
		default:
			filePath = DownloadUtils.DOWNLOAD_ROOTPATH;
			break;
		}
		final File file = new File(filePath, res_name);

		// If the file is already on disk, the user is offered to open it and nothing is downloaded
		// again.
		if (file.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("您已下载过该资源");
			builder.setMessage("是否打开");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadUtils.openFile(UnionSourcesDetailUI.this, file);
				}
			});
			builder.show();
		} else {
			@SuppressLint("InflateParams")
			FrameLayout loading = (FrameLayout) View.inflate(this, R.layout.loading, null);
			final TextView textView = (TextView) loading.findViewById(R.id.tv);
			textView.setVisibility(View.VISIBLE);
			textView.setText("准备下载中，请稍等...");
			final PopupWindow popupWindow = new PopupWindow(loading, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
			// Reset before every download so a failure flag from an earlier attempt does not carry
			// over.
			srcExist = true;
			DownloadUtils.downloadFile(res_name, getURL(), params, new DownloadUtils.DownloadCallback() {
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					TLog.log("当前长度:" + bytesWritten + "/总长度：" + totalSize);
					// These are long divisions, so this first branch needs bytesWritten to be at
					// least twice totalSize. For 512 of 2048, the first test gives 0, and the
					// second branch shows 100*512/2048, which is "25%".
					if ((bytesWritten / totalSize) > 1) {
						textView.setText("正在下载中，请稍等...");
					} else if (bytesWritten > 0 && srcExist && totalSize != 1) {
						textView.setText("正在下载："
								+ 100 * bytesWritten / totalSize + "%");
					} else if (bytesWritten > 0) {
						textView.setText("正在下载中，请稍等...");
					}
				}

				@Override
				public void onFinish() {
					// The overlay is closed first, then srcExist decides between the failure toast
					// and the open-file dialog.
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					if (srcExist == false) {
						ToastUtils.show("下载失败");
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UnionSourcesDetailUI.this);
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
												UnionSourcesDetailUI.this, file);
									}
								});
						builder.show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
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
	/**
	 * Builds the paid download request from info, the ticket fields and the first entries of
	 * scrDownableInfo.resourceList and coordinaryInfoTolist, so it must run after the pricing
	 * request. With id 7 and both ticket values "0", the result begins
	 * "batchDownLoadOthersResources.html?defaultString=7,&userTicketsInfo.id=0&userTicketsInfo.par_value=0".
	 * The trailing commas after the id, user_stag and share_id are sent as written.
	 */
	private String getURL() {
		return "batchDownLoadOthersResources.html?defaultString="
				+ info.id
				+ ",&userTicketsInfo.id="
				+ tickets_id
				+ "&userTicketsInfo.par_value="
				+ par_value
				+ "&tokens="
				+ scrDownableInfo.resourceList.get(0).tokens
				+ "&userToken.Tokens="
				+ scrDownableInfo.tokens
				+ "&expenditureRecordInfo.resource_id="
				+ scrDownableInfo.coordinaryInfoTolist.get(0).resource_id
				+ "&userstagString="
				+ scrDownableInfo.resourceList.get(0).user_stag
				+ ",&shareIdString=" + info.share_id + ",";
	}
}
