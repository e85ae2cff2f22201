/*
 * Binds a third-party login, identified by the openId and type extras, to a platform account. With
 * flag 1 it logs in to an existing account; with any other flag, including the -1 default when the
 * extra is absent, it registers a new account with just a password. getLayoutId reads the extras,
 * and initBarTint wires the views and relabels the two inputs for login mode. toLogin validates
 * the input, posts to one of two endpoints and maps the returned state to a result or a toast.
 * initBarTint depends on flag, so getLayoutId must have run before it.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 绑定其他账号
 */
public class ThirdLoginRelateUI extends BaseActivity implements View.OnClickListener {
	private int flag;// 1：登录已有平台账号并绑定，其他：注册新账号并绑定
	private EditText psw;
	private EditText repsw;
	private String openId;
	private String type;
	private TextView cancel;
	private TextView login;
	private RelativeLayout title_bar;

	public int getLayoutId() {
		openId = getIntent().getStringExtra("openId");
		type = getIntent().getStringExtra("type");
		flag = getIntent().getIntExtra("flag", -1);
		return R.layout.third_login_relate;
	}

	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("绑定账号");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		psw = (EditText) findViewById(R.id.psw);
		repsw = (EditText) findViewById(R.id.repsw);
		cancel = (TextView) findViewById(R.id.cancel);
		login = (TextView) findViewById(R.id.login);
		// In login mode the first field holds the account name, so it switches from masked
		// password input to visible text and gets a new label; repsw then carries the login
		// password.
		if (flag == 1) {
			// 第一个输入框改为输入平台账号
			psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			((TextView) ((LinearLayout) psw.getParent()).getChildAt(0)).setText("平台账号：");
			((TextView) ((LinearLayout) repsw.getParent()).getChildAt(0)).setText("登录密码：");
		}
		cancel.setOnClickListener(this);
		login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			this.finish();
			break;
		case R.id.login:
			toLogin();
			break;
		case R.id.back:
			this.finish();
			break;
		}
	}

	private void toLogin() {
		if (flag == 1) {
			if (TextUtils.isEmpty(psw.getText())) {
				ToastUtils.show("账号不能为空");
				return;
			}
			if (TextUtils.isEmpty(repsw.getText())) {
				ToastUtils.show("密码不能为空");
				return;
			}
		} else {
			if (TextUtils.isEmpty(psw.getText())) {
				ToastUtils.show("密码不能为空");
				return;
			}
			// Register mode requires 6 to 16 ASCII letters or digits: "abc123" passes, "abc12" is
			// too short and "abc_123" fails on the underscore. repsw is only used for the equality
			// check below and is never sent.
			Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
			Matcher m = p.matcher(psw.getText());
			if (!m.matches()) {
				ToastUtils.show("密码需为6-16位的数字和英文");
				return;
			}
			if (!psw.getText().toString().equals(repsw.getText().toString())) {
				ToastUtils.show("两次输入密码不一致");
				return;
			}
		}
		RequestParams params = new RequestParams();
		params.put("openid", openId);
		params.put("type", type);
		String url;
		// Login sends the account as userDefault and the password from repsw; register sends only
		// the password from psw.
		if (flag == 1) {
			url = "userLoginByOther.html";
			params.put("userDefault", psw.getText());
			params.put("pass_word", repsw.getText());
		} else {
			url = "userRegisterByOther.html";
			params.put("pass_word", psw.getText());
		}

		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The body must be JSON with a state field; an unparseable body or a missing
					// field lands in the catch and shows the server-error toast.
					String state = new JSONObject(new String(responseBody)).getString("state");
					// States 1, 2 and 3 all count as success, returning result code 4 to the
					// caller before the screen closes.
					if ("1".equals(state) || "2".equals(state) || "3".equals(state)) {
						Intent intent = new Intent();
						intent.putExtra("pwd", psw.getText());
						setResult(4);
						finish();
					} else if ("4".equals(state)) {
						// State 4 means bad credentials when logging in and an already-bound
						// third-party account when registering. States 5 and 6 are only checked in
						// login mode, and any other state shows nothing and keeps the screen open.
						if (flag == 1) {
							// 平台账号 ---- 登录
							ToastUtils.show("账号或者密码错误");
						} else {
							// 平台账号 ---- 注册
							ToastUtils.show("您使用的" + type + "账号已被绑定其他账号");
						}
					} else if (flag == 1 && "5".equals(state)) {
						// 平台账号 ---- 登录
						ToastUtils.show("您使用的" + type + "账号已被绑定其他账号");
					} else if (flag == 1 && "6".equals(state)) {
						ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("服务器异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
