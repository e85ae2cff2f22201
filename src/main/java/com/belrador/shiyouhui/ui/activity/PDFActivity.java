/*
 * Shows a PDF whose file path comes from the launching intent, with a page counter and a download
 * button, and holds the helpers for downloading or saving it. initView reads the intent extras,
 * opens the file in the PDF view and wires the button to DownloadClickListener. The download
 * helpers choose a folder under DOWNLOAD_ROOTPATH by file type and skip the request when the
 * target file already exists. checkOthersDownloaded, showPayDialog and the batch download URL need
 * info, and the last two also need downableInfo. finish empties the preview folder before closing.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.b.a.a.u;
import com.joanzapata.pdfview.PDFView;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.DownableInfo;
import com.belrador.shiyouhui.net.api.ApiClient;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PDFActivity extends BaseActivity{

	private PDFView pdfView;
	private String path;
	TextView pageText;
	String ticketId;
	String parValue;
	private TextView downloadButton;
	String state;
	CoordinaryInfoTOList info;
	/**
	 * When true, the download button is hidden at the end of initView.
	 */
	boolean local = false;
	/**
	 * Set by saveToDocDir after the copy.
	 */
	boolean downloaded = false;
	boolean showDownload = true;
	@Override
	public int getLayoutId() {
		return R.layout.pdf_show;
	}
	
	@Override
	protected void initView() {
		super.initView();
		pdfView = (PDFView) findViewById(R.id.pdfview);
		pageText = (TextView) findViewById(R.id.page);
		
		downloadButton = (TextView) findViewById(R.id.download);
		
		
		// The path extra is required: new File(null) throws NullPointerException, and that call
		// sits outside the try block.
		path = getIntent().getStringExtra("path");
		state = getIntent().getStringExtra("state");
		info = (CoordinaryInfoTOList) getIntent().getSerializableExtra("info");
		local = getIntent().getBooleanExtra("local", false);
		
		
		file = new File(path);
		// Any exception while opening the PDF shows a toast and finishes the activity.
		try {
			pdfView.a(file).a(1).b(false)
			.a(true).a(new PageChangeListener(this)).a();
			
			// For a 12-page file this shows "第1页/共12页".
			pageText.setText("第1页/共"+pdfView.getPageCount()+"页");
		} catch (Exception e) {
			ToastUtils.show("该资源有问题，无法播放");
			finish();
		}
		
		// Either the resPreview extra or the local flag hides the button, each checked on its own.
		if(getIntent().getBooleanExtra("resPreview", false)){
			downloadButton.setVisibility(View.GONE);
		}
		
		downloadButton.setOnClickListener(new DownloadClickListener(this));
		
		if(local)
			downloadButton.setVisibility(View.GONE);
	}

	/**调接口判断别人共享的资源是否再数据库中存在*/
	final void checkOthersDownloaded(){
		u params = new u();
		// Sends the resource id and share id of info; the answer goes to CheckResourcesCallback
		// with this activity.
		params.a("defaultString", info.w_resource_id);
		params.a("shareIdString", info.share_id);
		ApiClient.request("checkBatchDownLoadOthersResources.html", params, new CheckResourcesCallback(this));
	}
	
	/**支付*/
	DownableInfo downableInfo;
	/**弹出支付界面*/
	final void showPayDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(PDFActivity.this);
		builder.setTitle("付费详情");
		LinearLayout dialogView = (LinearLayout) View.inflate(PDFActivity.this, R.layout.pay_dialog, null);
		
		// Each row has its label at child 0 and its value at child 1.
		LinearLayout priceLayout = (LinearLayout) dialogView.findViewById(R.id.price);
		LinearLayout tokensLayout = (LinearLayout) dialogView.findViewById(R.id.tokens);
		
		((TextView)priceLayout.getChildAt(0)).setText("资源价格");
		((TextView)priceLayout.getChildAt(1)).setText(downableInfo.resourceList.get(0).tokens+"元");
		
		((TextView)tokensLayout.getChildAt(0)).setText("账户余额");
		((TextView)tokensLayout.getChildAt(1)).setText(downableInfo.tokens+"元");
		
		builder.setView(dialogView);
		
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确认下载", new PayConfirmListener(this));
		builder.show();
	}
	
	/**真正下载时调用的方法*/
	@SuppressWarnings("deprecation")
	final void downloadResource(u params, String fileName){
		// A null name only shows a toast; nothing is requested.
		if(fileName == null)
			ToastUtils.show("很遗憾，您下载的资源不存在");
		else
		{
			fileName = localFileName(fileName);
			String dir = null;
			
			// Codes 1 to 4 map to the doc, audio, video and picture folders; any other code leaves
			// dir null, and File(null, name) is the same as File(name).
			switch (DownloadUtils.getFileType(fileName)) {
			case 1:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/";
				break;
			case 2:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/audio/";
				break;
			case 3:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/vedio/";
				break;
			case 4:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/picture/";
				break;
			default:
				break;
			}
			
			
			File file = new File(dir, fileName);
			// An existing file counts as already downloaded, so only a notice is shown.
			if(file.exists()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您已下载过该资源");
				builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
				builder.setNegativeButton("确定", null);
				builder.show();
			}else{
				//准备下载显示弹窗
				FrameLayout view=(FrameLayout) View.inflate(this, R.layout.loading, null);
				TextView tv = (TextView) view.findViewById(R.id.tv);
				tv.setVisibility(View.VISIBLE);
				tv.setText("准备下载中，请稍等...");

				// A full-screen, focusable popup with outside touches turned off covers the screen
				// while the download is prepared; the popup and its text view go to
				// DownloadProgressCallback.
				PopupWindow window = new PopupWindow(view,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				window.setFocusable(true);
				window.setTouchable(true);
				window.setOutsideTouchable(false);

				window.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
				
				DownloadUtils.downloadFile(fileName, buildBatchDownloadUrl(), params, new DownloadProgressCallback(this, tv, window));
			}
		}
	}

	/**只保留资源名中的文件名部分，保证文件写在下载目录内*/
	private static String localFileName(String name){
		// Keeps only the last path segment, so "a/b/report.pdf" becomes "report.pdf".
		return new File(name).getName();
	}

	/**对url查询参数进行编码*/
	private static String encodeParam(String value){
		try {
			// UTF-8 is a charset every Java platform must support, so the raw-value fallback is
			// only a formality.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**组装下载接口url*/
	private String buildBatchDownloadUrl(){
		// The two id lists end with a comma, so info.id 7 and share_id 3 give
		// "defaultString=7,&…&shareIdString=3,".
		StringBuilder sb = new StringBuilder();
		sb.append("batchDownLoadOthersResources.html?defaultString=");
		sb.append(info.id);
		sb.append(",&userTicketsInfo.id=");
		sb.append(ticketId);
		sb.append("&userTicketsInfo.par_value=");
		sb.append(parValue);
		sb.append("&tokens=");
		sb.append(downableInfo.resourceList.get(0).tokens);
		sb.append("&userToken.Tokens=");
		sb.append(downableInfo.tokens);
		sb.append("&expenditureRecordInfo.resource_id=");
		sb.append(downableInfo.coordinaryInfoTolist.get(0).resource_id);
		sb.append("&userstagString=");
		sb.append(downableInfo.resourceList.get(0).user_stag);
		sb.append(",&shareIdString=");
		sb.append(info.share_id);
		sb.append(",");
		
		return sb.toString();
	}
	
	/**关闭时清空预览目录*/
	@Override
	public void finish() {
		File tempFile = new File(DownloadUtils.PREVIEW);
		File[] files = tempFile.listFiles();
		// listFiles returns null when the folder is missing; only direct entries are deleted, and
		// File.delete fails on a non-empty subfolder.
		if(files != null && files.length > 0){
			for(File f : files)
				f.delete();
		}
		super.finish();
	}
	
	/**
	 * The PDF opened in initView; saveToDocDir copies it.
	 */
	private File file;
	protected void downloadFile() {
		if(info.w_res_name == null)
			ToastUtils.show("很遗憾，您下载的资源不存在");
		else
		{
			// Only the local file name is stripped; the server gets the full name, URL-encoded.
			String localName = localFileName(info.w_res_name);
			String dir = null;
			
			switch (DownloadUtils.getFileType(localName)) {
			case 1:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/";
				break;
			case 2:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/audio/";
				break;
			case 3:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/vedio/";
				break;
			case 4:
				dir = DownloadUtils.DOWNLOAD_ROOTPATH+"/download/picture/";
				break;
			default:
				break;
			}
			
			
			File file = new File(dir, localName);
			if(file.exists()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您已下载过该资源");
				builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
				builder.setNegativeButton("确定", null);
				builder.show();
			}else{
				// A name of "a b.pdf" is sent as "fileName=a+b.pdf".
				DownloadUtils.downloadFile(localName, "fileDownload.html?fileName="+encodeParam(info.w_res_name)+"&id="+info.id, null, new DownloadFileCallback(this));
			}
		}
	}

	/**把当前预览的文件复制到文档下载目录*/
	protected void saveToDocDir() {
		// Compares the folder part of path, slash included, with the doc folder; a path with no
		// "/" gives an empty prefix and never matches.
		if(path.substring(0,path.lastIndexOf("/")+1).equals(DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/")){
			ToastUtils.show("您已经下载过该资源");
		}
		else{
			Utils.copyFile(file, DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/"+file.getName());
			downloaded = true;
		}
	}
}
