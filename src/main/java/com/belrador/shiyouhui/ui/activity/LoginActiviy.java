/*
 * Runs the login screen, which signs a user in with a typed account and password, with credentials
 * kept in shared preferences, or through QQ or WeChat via ShareSDK. Every successful path ends in
 * saveUserInfo, which fetches the user profile, stores it in GlobleContext, saves credentials and
 * opens AppCenterUI. For the third-party path, authorize calls onComplete, which fills openId,
 * display_name, url and type, sets complete and posts to handler, which then calls
 * checkThirdLogin. A state 4 reply first shows an account dialog whose dismissal calls
 * saveUserInfo. The steps share state through instance fields, so the values those fields hold at
 * call time decide what is sent and stored.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.RegistActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActiviy extends BaseActivity implements View.OnClickListener {

	
	private TextView micromss,qq,login,getback_password,regist;
	private EditText user,password;
	private RelativeLayout login_main;
	private Platform wechatPlatform,qqPlatform;
	private LinearLayout check_item;
	private ImageView piccode;
	private EditText piccheck;
	
	
	/**
	 * Third-party identity, filled by the QQ or WeChat onComplete callbacks; onCreate also reads
	 * openId and type back from preferences. checkThirdLogin sends these values.
	 */
	private String openId;
	private String display_name;
	private String url;
	private String type;
	private String unionId;
	/**
	 * Credentials that realLogin sends and saveUserInfo stores. login fills them from the input
	 * fields, checkAble fills them from preferences, and result code 4 sets userName to openId.
	 */
	private String userName;
	private String pwd;
	/**
	 * Set only when a QQ or WeChat authorization completes; saveUserInfo uses it to choose which
	 * preferences to write.
	 */
	private boolean complete;
	/**
	 * True when the stored username and password are both non-empty, so auto-login may run.
	 */
	private boolean login_able;

	@Override
	public int getLayoutId() {
		return R.layout.login_ui;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		//判断是否能够自动登陆，则自动填充用户名密码
		login_able = checkAble();
		// checkAble has just loaded userName, so a stored name is shown even when no stored
		// password exists.
		if(!TextUtils.isEmpty(userName)){
			user.setText(userName);
		}
		
		// The extra defaults to true, so auto-login is turned off only when a caller explicitly
		// passes noGoing as false.
		if(!getIntent().getBooleanExtra("noGoing", true)){
			login_able = false;
		}
		
		//若无法自动登陆，则手动登录
		if(login_able){
			password.setText(pwd);
			//判断是否已经登出，如果没有登出则自动登陆
			if(!getIntent().getBooleanExtra("out", false)){
				realLogin();
			}
		}
		
		//第三方登陆检测
		openId = SharedUtils.getString(getApplicationContext(), "openId", "");
		type = SharedUtils.getString(getApplicationContext(), "type", "");
		// A stored openId and type mean that saveUserInfo saved an earlier third-party login; both
		// must be non-empty.
		if(!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(type)){
			user.setText(userName);
			//登录的是QQ
			if("QQ".equals(type)){
				
			}else if("WX".equals(type)){//登陆的是微信
				
			}
			//判断是否已经登出，如果没有登出则自动登陆
			if(!getIntent().getBooleanExtra("out", false)){
				checkThirdLogin(openId,type);
			}
		}else{
			//判断日志分享
			if(!TextUtils.isEmpty(GlobleContext.getInstance().stag)){
				startCallBack(RegistActivity.class);
			}
			if(GlobleContext.getInstance().journal_id != 0){
				Intent intent = new Intent(this,ShowJournalUI.class);
				intent.putExtra("id", GlobleContext.getInstance().journal_id);
				intent.putExtra("title", GlobleContext.getInstance().journal_title);
				startActivityForResult(intent, JOURNAL_SHARE_INFO_CLEAN);
			}
		}
	}
	
	
	/**
	 * Loads the stored credentials into userName and pwd as a side effect. Returns true only if
	 * both are non-empty; for example, a username set with an empty password gives false.
	 */
	private boolean checkAble() {
		userName = SharedUtils.getString(getApplicationContext(), "username", "");
		pwd = SharedUtils.getString(getApplicationContext(), "password", "");
		TLog.log("userName="+userName);
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)){
			return false;
		}
		return true;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
	}
	
	private void initView() {
		user = ((EditText)findViewById(R.id.user));
		password = ((EditText)findViewById(R.id.password));
		qq = ((TextView)findViewById(R.id.qq));
		micromss = ((TextView)findViewById(R.id.micromss));
		login = ((TextView)findViewById(R.id.login));
		getback_password = ((TextView)findViewById(R.id.getback_password));
		regist = ((TextView)findViewById(R.id.regist));
		login_main = ((RelativeLayout)findViewById(R.id.login_main));
		check_item = ((LinearLayout)findViewById(R.id.check_item));
		piccode = ((ImageView)findViewById(R.id.piccode));
		piccheck = ((EditText)findViewById(R.id.piccheck));
		piccode.setOnClickListener(this);
		login.setOnClickListener(this);
		micromss.setOnClickListener(this);
		qq.setOnClickListener(this);
		login_main.setOnClickListener(this);
		getback_password.setOnClickListener(this);
		regist.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.piccode:
			getPiccode();
			break;
		case R.id.getback_password:
			goToOtherActivity(ResetPasswordActivity.class);
			break;
		case R.id.regist:
			startCallBack(RegistActivity.class);
			break;
		case R.id.login:
			login();
			break;
		case R.id.qq:
			qqPlatform = ShareSDK.getPlatform(QQ.NAME);
			qqPlatform.SSOSetting(false);
			qqPlatform.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform plat, int arg1, Throwable arg2) {
					ToastUtils.show("获取信息失败");
				}
				
				@Override
				public void onComplete(Platform plat, int state, HashMap<String, Object> res) {
					// Reads the identity from the platform's stored database, not from the res
					// map. Setting complete before posting makes saveUserInfo later store openId
					// and type.
					openId = qqPlatform.getDb().getUserId();
					display_name = qqPlatform.getDb().getUserName();
					url = qqPlatform.getDb().getUserIcon();
					TLog.log("username="+display_name);
					TLog.log("head="+url);
					type = "QQ";
					TLog.log("openId="+openId);
					complete = true;
					// Posting to handler runs checkThirdLogin on the thread that created the
					// activity, where the handler is bound.
					handler.sendEmptyMessage(1);
					
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					
				}
			});
			qqPlatform.authorize();
			break;
		case R.id.micromss:
			TLog.log("micromss");
			wechatPlatform = ShareSDK.getPlatform(Wechat.NAME);
			wechatPlatform.SSOSetting(false);
			wechatPlatform.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform plat, int arg1, Throwable arg2) {
					TLog.log("errorInfo="+arg2.getMessage());
					ToastUtils.show("获取信息失败");
				}
				
				@Override
				public void onComplete(Platform plat, int state, HashMap<String, Object> res) {
					openId = wechatPlatform.getDb().getUserId();
					display_name = wechatPlatform.getDb().getUserName();
					url = wechatPlatform.getDb().getUserIcon();
					// Only WeChat supplies unionid, and checkThirdLogin sends it only when type is
					// WX.
					unionId = wechatPlatform.getDb().get("unionid");
					TLog.log("username="+display_name);
					TLog.log("head="+url);
					TLog.log("openId="+openId);
					type = "WX";
					complete = true;
					handler.sendEmptyMessage(1);
					
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					TLog.log("onCancel");
				}
			});
			wechatPlatform.authorize();
			break;

		default:
			// The only registered view without its own case is login_main, so tapping the
			// background hides the soft keyboard.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if(focus != null){
				inputManager.hideSoftInputFromWindow(focus.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS); 
			}
			break;
		}
	}
	
	//检测登录是否成功，并获取用户信息
	protected void checkThirdLogin(String openId,String type) {
		// Sends the third-party identity to the server. State 1 to 3 means an existing account and
		// goes straight to saveUserInfo. State 4 means a new account was created, and its number
		// and random password are shown first. Any other state reopens a pending journal share and
		// shows an error.
		RequestParams params = new RequestParams();
		params.put("openid", openId);
		params.put("type", type);
		params.put("nick_name", display_name);
		params.put("url", url);
		if(type.equals("WX")){
			params.put("unionid", unionId);
		}
		TLog.log("checkThirdLogin");
		SokeApi.loadData("checkUserLoginByOther.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				TLog.log("onSuccess");
				try {
					TLog.log("result="+new String(responseBody));
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					// state is read with getString, so a numeric value is also accepted; for
					// example, {"state":2} gives "2" and calls saveUserInfo.
					if("1".equals(state) || "2".equals(state) || "3".equals(state)){
						saveUserInfo();
					}else if("4".equals(state)){
						//进入自动注册，弹出提示框显示账号和随机密码
						String user_stag = jsonObject.getString("user_stag");
						String pass_word = jsonObject.getString("pass_word");
						showChoices(user_stag,pass_word);
					}else{
						if(GlobleContext.getInstance().journal_id != 0){
							Intent intent = new Intent(LoginActiviy.this,ShowJournalUI.class);
							intent.putExtra("id", GlobleContext.getInstance().journal_id);
							intent.putExtra("title", GlobleContext.getInstance().journal_title);
							startActivityForResult(intent, JOURNAL_SHARE_INFO_CLEAN);
						}
						ToastUtils.show("服务器异常");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("校验登录信息错误");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				TLog.log("onFailure");
				ToastUtils.show("网络异常");
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void showChoices(String user_stag, String pass_word) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// The account number is stored before the dialog appears. saveUserInfo runs on any
		// dismissal, by the button or otherwise, so login continues once the user closes it.
		SharedUtils.putString(getApplicationContext(), "user_stag", user_stag);
		builder.setMessage("登陆成功，您的尚课号为"+user_stag+"，随机密码为"+pass_word+"。您可以以此尚课号和密码，登录尚课网网页端及移动端，请及时保存。");
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				saveUserInfo();
			}
		});
		builder.setNegativeButton("确定", null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes come from the launched activities: 3 sets the user field, 2 jumps to the
		// main screen, 4 finishes a third-party registration with openId as the user name, and 5
		// closes this screen.
		if (resultCode == 3) {//修改用户名
			user.setText(data.getStringExtra("userName"));
		}else if(resultCode == 2){//直接跳转到主界面
			goToOtherActivity(AppCenterUI.class);
			finish();
		}else if(resultCode == 4){
			userName = openId;
			if(data!=null){
				pwd = data.getStringExtra("pwd");
			}
			TLog.log("userName="+userName);
			saveUserInfo();
		}else if(resultCode == 5){
			finish();
		}
		// This check runs after every result branch, so the pending journal share is cleared
		// whenever its screen returns, whatever the result code.
		if(requestCode == JOURNAL_SHARE_INFO_CLEAN){
			GlobleContext.getInstance().journal_id = 0;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void login() {
		userName = user.getText().toString();
		pwd = password.getText().toString();
		// The request is blocked when either field is empty; for example, a name with a blank
		// password only shows a toast.
		if (!checkLogin(userName, pwd)) {
			ToastUtils.show("账号或者密码不能为空，请重新输入");
		}else{
			realLogin();
		}
	}

	private void realLogin() {
		RequestParams params = new RequestParams();
		params.put("userDefault", userName);
		params.put("pass_word", pwd);
		//处理cookies
		if(SokeApi.myCookieStore == null){
			SokeApi.myCookieStore = new PersistentCookieStore(GlobleContext.getInstance());
		}
		// When the captcha row is visible, the typed code is sent and existing cookies are kept.
		// Otherwise the store is cleared before a plain login.
		if(check_item.getVisibility() == View.VISIBLE ){
			params.put("validCode", piccheck.getText());
		}else{
			SokeApi.myCookieStore.clear();
		}
		ApiHttpClient.client.setCookieStore(SokeApi.myCookieStore);
		
		SokeApi.loadData("userLogin", params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int code, Header[] headers,byte[] response) {
				// A success callback with a code other than 200 is ignored and shows no message.
				if(code == 200){
					String result = new String(response);
					try {
						JSONObject jsonObject = new JSONObject(result);
						switch (jsonObject.getInt("state")) {
						case 1://一般用户状态
							// When state is 1 and statues is present, the first-login flag is
							// saved to preferences. If value is also present, the reward is saved
							// too.
							if(jsonObject.has("statues")){//第一次登录
								SharedUtils.putBoolean(LoginActiviy.this, "first_login", jsonObject.getBoolean("statues"));
								if(jsonObject.has("value")){//红包奖励
									SharedUtils.putString(LoginActiviy.this, "commend_red_packeg", jsonObject.getString("value"));
								}
							}
							saveUserInfo();
							break;
						case 2://系统管理员状态
							GlobleContext.getInstance().sys_manager = true;
							saveUserInfo();
							break;
						case 3://地区管理员状态
							GlobleContext.getInstance().area_manager = true;
							saveUserInfo();
							break;
						case 4://密码或用户名错误
							ToastUtils.show("账号或者密码错误");
							break;
						case 5://错误次数过多
							// info is inserted into the wait message; for example, info "10" gives
							// a wait of 10 minutes.
							ToastUtils.show("错误次数过多,"+jsonObject.getString("info")+"分钟后再试");
							break;
						case 6://验证码错误
							ToastUtils.show("验证码错误");
							break;
						// Shows the captcha row and loads an image. The next realLogin sees the
						// row visible and adds validCode.
						case 7://增加验证码功能
							check_item.setVisibility(View.VISIBLE);
							getPiccode();
							ToastUtils.show("请填写验证码");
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
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}

		});
	}
	
	/**
	 * Requests the profile from the path in the userinfo string resource, with no parameters. On a
	 * 200 reply it stores the profile in GlobleContext and user_stag in preferences, then opens
	 * AppCenterUI and finishes.
	 */
	public void saveUserInfo(){
		SokeApi.loadData(getResources().getString(R.string.userinfo), null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int code, Header[] headers,byte[] response) {
						try {
							if (code == 200) {
								UserInfo info = GsonUtils.fromJson(response,UserInfo.class);
								GlobleContext.getInstance().setInfo(info);
								SharedUtils.putString(getApplicationContext(), "user_stag", info.basicUserTo.user_stag);
								Log.d("----------", info.basicUserTo.user_stag);
								// On the third-party path, an empty pwd stores openId and type for
								// the onCreate check. A pwd from result code 4 stores the password
								// instead, and username is stored in both cases.
								if(complete){
									if(TextUtils.isEmpty(pwd)){
										SharedUtils.putString(getApplicationContext(), "openId", openId);
										SharedUtils.putString(getApplicationContext(), "type", type);
									}else{
										SharedUtils.putString(getApplicationContext(), "password", pwd);
									}
									SharedUtils.putString(getApplicationContext(), "user_stag", info.basicUserTo.user_stag);
									SharedUtils.putString(getApplicationContext(), "username", userName);
								}
								goToOtherActivity(AppCenterUI.class);
								finish();
							}
						} catch (Exception e) {
							ToastUtils.show("网络数据异常");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
						
					}
				});
		// For typed or auto logins, the credentials are saved as soon as the request is sent,
		// before the reply arrives, so onCreate can fill them in next time.
		if(!complete){
			SharedUtils.putString(getApplicationContext(), "username", userName);
			SharedUtils.putString(getApplicationContext(), "password", pwd);
		}
		
	}
	
	//验证非空
	private boolean checkLogin(String userName,String pwd){
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)){
			return false;
		}
		return true;
	}
	
	/**
	 * Fetches the captcha image and sets it as piccode's background. On failure the previous image
	 * stays.
	 */
	private void getPiccode(){
		SokeApi.loadData("validateImg.html", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int code, Header[] headers, byte[] response) {
				Bitmap bitm = BitmapFactory.decodeByteArray(response, 0, response.length);
				Drawable drawable = new BitmapDrawable(bitm);
				piccode.setBackgroundDrawable(drawable);
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}
	
	/**
	 * Request code for ShowJournalUI; onActivityResult checks it to reset journal_id. The field
	 * initializer runs before onCreate uses it.
	 */
	private int JOURNAL_SHARE_INFO_CLEAN = 1002;//分享日志之后返回时，清理缓存
	
	/**
	 * Created together with the activity and bound to its thread. Every message runs the same
	 * check whatever its what value; an empty openId means the platform gave no user id.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(TextUtils.isEmpty(openId)){
				ToastUtils.show("获取信息失败");
			}else{
				checkThirdLogin(openId,type); 
			}
		};
	};
}
