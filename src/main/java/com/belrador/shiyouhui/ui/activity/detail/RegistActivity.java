/*
 * Runs a sign-up screen: checks the form locally, optionally checks the phone number, checks the
 * captcha, registers, then logs in with the new account number and opens AppCenterUI. The chain
 * goes sureToRegist, then checkPhone (only when a phone is entered), then checkPiccode, then
 * realRegist, then realLogin from the success dialog, then saveUserInfo. Each server step starts
 * the next one from its success callback, so the steps always run in this order and stop at the
 * first failure with a toast. The password1/password2 fields are captured at the start of the
 * chain and read again by checkPiccode and saveUserInfo.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.PreferenceUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements OnClickListener{

	private RelativeLayout title_bar;

	private ImageView piccode;

	private CheckBox agree;

	private EditText user,piccheck,phone_num,pwd_first,pwd_second,recommend;

	private TextView read;

	private Button regist;
	
	/**
	 * Set in sureToRegist on each register tap. checkPiccode passes both fields to realRegist, and
	 * saveUserInfo stores password1, so later steps use what was typed at tap time, not any later
	 * edits.
	 */
	private String password1;
	
	private String password2;

	@Override
	public int getLayoutId() {
		return R.layout.regist;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// The title bar is used by child index: child 0 gets the title text, and child 2 is made
		// visible and sends its clicks to onClick.
		title_bar=(RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("注册");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		piccode = (ImageView) findViewById(R.id.piccode);
		// Loads a captcha image as soon as the screen is built. Tapping the image requests a new
		// one.
		getPiccode();
		piccode.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getPiccode();
			}
		});
		user  = (EditText) findViewById(R.id.user);
		read  = (TextView) findViewById(R.id.read);
		agree = (CheckBox) findViewById(R.id.agree);
		piccheck = (EditText) findViewById(R.id.piccheck);
		phone_num = (EditText) findViewById(R.id.phone_num);
		pwd_first = (EditText) findViewById(R.id.pwd_first);
		pwd_second = (EditText) findViewById(R.id.pwd_second);
		recommend = (EditText) findViewById(R.id.recommend);
		regist = (Button) findViewById(R.id.regist);
		regist.setOnClickListener(this);
		read.setOnClickListener(this);
		// A referral tag left in the global context pre-fills the referrer field once. It is then
		// cleared so a later sign-up screen does not pick it up again.
		if (!TextUtils.isEmpty(GlobleContext.getInstance().stag)){
			recommend.setText(GlobleContext.getInstance().stag);
			GlobleContext.getInstance().stag = null;
		}
	}

	/**
	 * Requests validateImg.html with no parameters and decodes the raw response bytes as a bitmap
	 * to use as the captcha view's background. On failure nothing changes, so the previous image
	 * stays.
	 */
	private void getPiccode() {
		SokeApi.loadData("validateImg.html", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
				Drawable drawable = new BitmapDrawable(bitmap);
				piccode.setBackgroundDrawable(drawable);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read:
			Intent intent = new Intent(this,URLPreviewUI.class);
			intent.putExtra("title", "用户协议");
			intent.putExtra("content", "file:///android_asset/protocol.html");
			startActivity(intent);
			break;
		case R.id.regist:
			sureToRegist();
			break;
		case R.id.back:
			finish();
			break;
		// Any other clicked view hides the soft keyboard from the currently focused window.
		default:
			InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
	}

	/**
	 * Runs the checks in a fixed order; the first one that fails shows its toast and ends the
	 * chain. An empty phone field skips the phone check and goes straight to the captcha check.
	 */
	private void sureToRegist() {
		password1 = pwd_first.getText().toString();
		password2 = pwd_second.getText().toString();
		// Requires the whole password to be 6 to 16 ASCII letters or digits. For example "abc12"
		// fails (5 characters), "abc123" passes, and "abc_123" fails on the underscore. The second
		// password is not checked against this pattern; it only has to equal the first.
		Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
		Matcher m = p.matcher(password1);
		if (TextUtils.isEmpty(user.getText())){
			ToastUtils.show("昵称不能为空");
		}else if (!m.matches()){
			ToastUtils.show("密码需为6-16位的数字和英文");
		}else if (!password1.equals(password2)){
			ToastUtils.show("两次密码不相同");
		}else if (!agree.isChecked()){
			ToastUtils.show("请先阅读并同意《尚课网服务协议》");
		}else if (!TextUtils.isEmpty(phone_num.getText().toString().trim())){
			checkPhone();
		}else {
			checkPiccode();
		}
	}

	/**
	 * Checks the number's format locally, then asks checkPhone.html about it. The string state 0
	 * means a server error and 1 means the number is taken. Any other number goes on to the
	 * captcha check.
	 */
	private void checkPhone() {
		String phone = phone_num.getText().toString().trim();
		// Accepts exactly 11 digits: a two-digit prefix 13, 14, 15, 17 or 18, then 9 more digits.
		// After 15 the third digit may not be 4. For example 13812345678 passes, 15412345678
		// fails, and 16012345678 fails.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(phone);
		if (!m.matches()){
			ToastUtils.show("手机号码不正确");
		}else {
			RequestParams check_phone = new RequestParams();
			check_phone.put("phone", phone);
			SokeApi.loadData("checkPhone.html", check_phone, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String result = new String (response);
					try {
						JSONObject jsonObject = new JSONObject(result);
						String state = jsonObject.getString("state");
						switch (Integer.valueOf(state)) {
						case 0:
							ToastUtils.show("服务器错误");
							break;
						case 1:
							ToastUtils.show("手机号已注册");
							break;

						default:
							checkPiccode();
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("服务器错误");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}
	}

	
	/**
	 * The password1 parameter shadows the field and is final because the dialog's button uses it
	 * for the automatic login. A body of exactly "Error!" or state 0 means registration failed.
	 * State 2 is a wrong captcha and 3 is a wrong referrer; any other state is ignored without a
	 * message.
	 */
	private void realRegist(final String password1, String password2) {
		RequestParams params = new RequestParams();
		params.put("basicUser.pass_word", password1);
		params.put("confirm_password", password2);
		params.put("validCode", piccheck.getText());
		params.put("basicUser.recommendor_id", recommend.getText().toString());
		params.put("display_name", user.getText());
		params.put("phone", phone_num.getText());
		SokeApi.loadData("userRegister.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String result = new String(response);
				if ("Error!".equals(result)){
					ToastUtils.show("注册失败");
				}else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int state = jsonObject.getInt("state");
						switch (state) {
						case 0:
							ToastUtils.show("注册失败");
							break;
						case 1:
							final String user_stag = jsonObject.getString("user_stag");
							AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
							// With the dialog not cancelable, only its button can dismiss it, and
							// that button is the only path to the automatic login.
							builder.setCancelable(false);
							builder.setTitle("注册成功");
							builder.setMessage("您可以使用尚课号("+user_stag+")登录尚课网");
							// Stores the new account number under "sokeNo" before the user
							// confirms, so it is kept even if the login that follows fails.
							PreferenceUtils.setString(RegistActivity.this, "sokeNo", user_stag);
							builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									realLogin(user_stag,password1);
								}
							});
							builder.show();
							break;
						case 2:
							ToastUtils.show("验证码错误");
							break;
						case 3:
							ToastUtils.show("推荐人尚课号错误");
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("注册失败");
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				ToastUtils.show("服务器错误");
			}
		});
	}
	/**
	 * Uses the response body only when the code is 200. States 1, 2 and 3 all go on to
	 * saveUserInfo: 2 first sets the global sys_manager flag and 3 sets area_manager. State 1
	 * copies the optional "statues" boolean into the "first_login" preference. State 4 reports bad
	 * credentials.
	 */
	private void realLogin(final String userName, final String pwd) {
		
		SokeApi.login(userName, pwd, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int code, Header[] headers, byte[] response) {
				if(code==200){
					
					String result=new String(response);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int state =jsonObject.getInt("state");
						switch (state) {
						case 1:
							if (jsonObject.has("statues")){
								SharedUtils.putBoolean(RegistActivity.this, "first_login", jsonObject.getBoolean("statues"));
							}
							saveUserInfo(userName);
							break;
						case 2:
							GlobleContext.getInstance().sys_manager = true;
							saveUserInfo(userName);
							break;
						case 3:
							GlobleContext.getInstance().area_manager = true;
							saveUserInfo(userName);
							break;
						case 4:
							ToastUtils.show("账号或者密码错误");
							break;
						default:
							break;
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("网络数据异常");
					}
					
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable error) {
				ToastUtils.show("网络异常");
			}});
		
	}

	/**
	 * Closes the first LoginActiviy found in the global activity list and saves the account number
	 * and password1 to shared preferences. It then fetches the user-info resource, parses it into
	 * UserInfo and publishes it globally. Only after that does it open AppCenterUI and finish with
	 * result code 5.
	 */
	protected void saveUserInfo(final String user_stag) {
		//获取登录者的个人信息
		List<Activity> list = GlobleContext.getInstance().activities;
		// Stops after the first match, so only one login screen is closed.
		for (int i=0;i<list.size();i++){
			if(list.get(i) instanceof LoginActiviy){
				list.get(i).finish();
				break;
			}
		}
		SharedUtils.putString(getApplicationContext(), "username",user_stag);
		SharedUtils.putString(getApplicationContext(), "password",password1);
		SokeApi.loadData(getResources().getString(R.string.userinfo), null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if(statusCode==200){
							try{
								com.belrador.shiyouhui.bean.UserInfo info = GsonUtils.fromJson(response, com.belrador.shiyouhui.bean.UserInfo .class);
								//将获取到的个人信息存入全局属性，供调用
								GlobleContext.getInstance().setInfo(info);
								goToOtherActivity(AppCenterUI.class);
								// Result code 5 is the value ReleaseEvaluate.onActivityResult
								// relays before finishing itself, so one code can close a chain of
								// screens.
								setResult(5);
								finish();
							}catch(Exception e){
								ToastUtils.show("网络数据异常");
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {

						ToastUtils.show("网络异常");
					}
				});
	}
	
	/**
	 * Rejects codes shorter than 4 characters without a network call. Longer codes go to
	 * checkValidateImg.html as "yzm", and realRegist runs only when Utils.isOK accepts the
	 * response.
	 */
	private void checkPiccode() {
		
		if(piccheck.getText().length()<4){
			
			ToastUtils.show("验证码错误");
			
			return;
			
		}
		RequestParams params = new RequestParams("yzm",piccheck.getText());
		SokeApi.loadData("checkValidateImg.html", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				try{
				
					if(!Utils.isOK(response)){
						
						ToastUtils.show("验证码错误");
						
					}else{
						
						realRegist(password1,password2);
					}
					
				}catch(Exception e){
					
					e.printStackTrace();
					
					ToastUtils.show("网络异常");
				}
				
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable error) {

				ToastUtils.show("网络异常");
			}});
		
	}
}
