/*
 * Settings screen with password change, cache clearing and logout. getCacheSize adds up the
 * lengths of the entries directly inside the download cache folder and the crash folder and
 * formats the total for display. clearCache deletes those same entries after confirmation and
 * recomputes the figure. Logout asks the server to end the session, and either callback then
 * clears the stored login fields, drops the cookie store, finishes the other tracked activities
 * and the main activity, and opens the login screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.SharedUtils;

import java.io.File;

import org.apache.http.Header;

public class SettingsUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private TextView resetPwd;
	private LinearLayout clear;
	private Button logout;
	private TextView memerysize;

	@Override
	public int getLayoutId() {
		return R.layout.settings;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) (title_bar.getChildAt(0))).setText("设置");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		resetPwd = (TextView) findViewById(R.id.resetpwd);
		resetPwd.setText("修改密码");
		clear = (LinearLayout) findViewById(R.id.clearmemery);

		memerysize = (TextView) findViewById(R.id.memerySize);
		memerysize.setText(getCacheSize());
		((TextView) (clear.getChildAt(0))).setText("清理缓存");
		logout = (Button) findViewById(R.id.logout);

		resetPwd.setOnClickListener(this);
		clear.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	private String getCacheSize() {
		String path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
		String path_log = DownloadUtils.CRASH;
		long size = 0;
		File file = new File(path);
		File file_log = new File(path_log);
		// Only the cache folder is created when absent. A missing crash folder makes listFiles
		// return null, so it adds nothing.
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		File[] files = file.listFiles();
		if (files != null && files.length > 0) {
			// Only direct children are summed, and the folders are not walked recursively.
			for (File f : files) {
				size += f.length();
			}
		}
		File[] files_log = file_log.listFiles();
		if (files_log != null && files_log.length > 0) {
			for (File f : files_log) {
				size += f.length();
			}
		}
		return Formatter.formatFileSize(this, size);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.resetpwd:
			startCallBack(ResetPwdUI.class);
			break;
		case R.id.clearmemery:
			clearCache();
			break;
		case R.id.logout:
			// Both callbacks call logout, so the local session ends even when the server call
			// fails.
			SokeApi.loadData("loginOut", null,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							logout();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							logout();
						}
					});
			break;
		}
	}

	/**
	 * 清理缓存
	 */
	private void clearCache() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示信息：");
		builder.setMessage("您确定要清除缓存吗？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				String path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
				String path_log = DownloadUtils.CRASH;
				File file = new File(path);
				File file_log = new File(path_log);
				File[] files = file.listFiles();
				File[] files_log = file_log.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						// The result of delete() is ignored, and the size shown afterwards is
						// recomputed from whatever remains.
						f.delete();
					}
				}
				if (files_log != null && files_log.length > 0) {
					for (File f : files_log) {
						f.delete();
					}
				}
				memerysize.setText(getCacheSize());
			}
		});
		builder.show();

	}

	private void logout() {
		SharedUtils.putString(getApplicationContext(), "password", "");
		SharedUtils.putString(getApplicationContext(), "sokeid", "");
		SharedUtils.putString(getApplicationContext(), "display_name", "");
		SharedUtils.putString(getApplicationContext(), "openId", "");
		SharedUtils.putString(getApplicationContext(), "type", "");
		// The main activity is fetched here and finished only after the login screen has been
		// started.
		AppCenterUI mainActivity = GlobleContext.getInstance().getMain();
		SokeApi.myCookieStore = null;
		// SettingsUI instances are skipped so this screen can still set its result and finish
		// itself at the end.
		for (int i = 0; i < GlobleContext.getInstance().activities.size(); i++) {
			if (GlobleContext.getInstance().activities.get(i) instanceof SettingsUI) {
				continue;
			}
			GlobleContext.getInstance().activities.get(i).finish();
		}
		((GlobleContext) getApplication()).handler.removeMessages(1);
		goToOtherActivity(LoginActiviy.class);
		mainActivity.finish();
		// Result code 5 tells the caller that the user logged out.
		setResult(5);
		finish();
	}
}
