/*
 * Lets the current user set a new password. The title bar and buttons are wired in initBarTint.
 * onClick sends the reset button to reset and the other two controls to finish. reset checks both
 * entries locally, then posts the new password to resetPwd.html. A positive response runs
 * issuccessed, which wipes the stored login values, closes the main screen held by GlobleContext
 * and this one, and opens the login screen. Validation and server failures only show a toast and
 * leave the screen open.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;

	private EditText oldpwd;

	private EditText newpwd;

	private EditText second;
	private Button reset;
	private Button concel;

	@Override
	public int getLayoutId() {
		return R.layout.resetpwd;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("重置密码");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		reset = (Button) findViewById(R.id.reset);
		concel = (Button) findViewById(R.id.concel);
		newpwd = (EditText) findViewById(R.id.new_pwd);
		second = (EditText) findViewById(R.id.second);
		reset.setOnClickListener(this);
		concel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.reset:
			reset();
			break;
		case R.id.concel:
			finish();
			break;
		}

	}

	/**
	 * Checks run in this order, so a badly formed password is reported before a mismatch. For
	 * example, "abc12" fails the 6 to 16 length rule and "abc_123" fails on the underscore.
	 * "abc123" typed twice reaches the request.
	 */
	private void reset() {
		String new_pwd = newpwd.getText().toString();
		String second_pwd = second.getText().toString();
		Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
		Matcher m = p.matcher(new_pwd);
		if (!m.matches()) {
			ToastUtils.show("密码格式不正确");
			return;
		} else if (!new_pwd.equals(second_pwd)) {
			ToastUtils.show("两次密码输入不一致");
			return;

		} else {
			RequestParams params = new RequestParams();
			// The request is keyed by the user_stag of the session info held in GlobleContext,
			// together with the new password.
			params.put("user_stag", GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
			params.put("newPasswd", new_pwd);
			SokeApi.loadData("resetPwd.html", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					TLog.log(result);
					try {
						JSONObject jo = new JSONObject(result);
						// getBoolean throws JSONException when "statues" is missing or not
						// convertible to a boolean; the catch reports that the same way as a false
						// value.
						boolean state = jo.getBoolean("statues");
						if (state) {
							ToastUtils.show("更改密码成功");
							issuccessed();
						} else {
							ToastUtils.show("更改密码失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("更改密码失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("服务器错误");
				}
			});

		}

	}

	/**
	 * Returns result code 1 with the extra finish=true to the caller. The saved username,
	 * password, sokeid and display_name are overwritten with empty strings.
	 */
	private void issuccessed() {
		Intent intent = new Intent();
		intent.putExtra("finish", true);
		setResult(1, intent);
		SharedUtils.putString(getApplicationContext(), "username", "");
		SharedUtils.putString(getApplicationContext(), "password", "");
		SharedUtils.putString(getApplicationContext(), "sokeid", "");
		SharedUtils.putString(getApplicationContext(), "display_name", "");
		// The main activity is finished as well as this one, so neither stays under the login
		// screen started next.
		GlobleContext.getInstance().getMain().finish();
		finish();
		goToOtherActivity(LoginActiviy.class);
	}

}
