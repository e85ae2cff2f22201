package com.belrador.shiyouhui.utils.pics2co;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a form with SocketHttpRequester on a worker thread while the screen's ProgressDialog shows
 * how far it got. An answer whose "state" is "1" runs onUploaded; any other answer shows failText,
 * and an upload that breaks or that the server refuses shows "网络异常". Made on the main thread.
 */
public abstract class UploadHandler extends Handler {

	private final ProgressDialog dialog;
	private final String failText;

	public UploadHandler(ProgressDialog dialog, String failText) {
		this.dialog = dialog;
		this.failText = failText;
	}

	/**
	 * Posts params and files to the api path url.
	 */
	public void post(final String url, final Map<String, String> params, final List<FormFile[]> files) {
		dialog.setMessage("上传中，请稍等...");
		dialog.show();
		ThreadUtils.runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl(url), params, files, UploadHandler.this);
				} catch (Exception e) {
					e.printStackTrace();
					sendEmptyMessage(3);
				}
			}
		});
	}

	/**
	 * The server took the form; the dialog is already closed.
	 */
	protected abstract void onUploaded();

	/**
	 * what 2 is the server's answer, what 3 a failed upload, anything else upload progress.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			dialog.dismiss();
			try {
				if ("1".equals(new JSONObject((String) msg.obj).getString("state"))) {
					onUploaded();
				} else {
					ToastUtils.show(failText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show(failText);
			}
		} else if (msg.what == 3) {
			dialog.dismiss();
			ToastUtils.show("网络异常");
		} else if (msg.arg2 > 0) {
			dialog.setMessage("当前上传进度：" + (int) ((long) msg.arg1 * 100 / msg.arg2) + "%");
		}
	}
}
