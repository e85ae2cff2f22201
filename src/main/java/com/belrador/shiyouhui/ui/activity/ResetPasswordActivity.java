/*
 * Resets a forgotten password with an SMS code and then logs the user in with the new password.
 * Requesting a code runs in order: the phone format is checked locally, checkPhone.html confirms
 * the number is registered, then sendMmsCode.html sends the code while a Handler counts down 60
 * seconds on the code button. Submitting checks the phone format, the password rule, that both
 * entries match and that the phone was not edited since the code was sent, then posts to
 * updatePhonePassword.html. On success the shared login call runs, global role flags are set,
 * credentials are saved, user info is loaded and AppCenterUI opens. The code button stays
 * unclickable from the tap until the countdown ends or a failure branch re-enables it.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout title_bar;
    private LinearLayout main;

    @Override
    public int getLayoutId() {
        return R.layout.forget_pwd;
    }
    /**
     * The outer layout is registered as a click target so taps outside the inputs reach the
     * default branch of onClick and hide the keyboard.
     */
    @Override
    protected void initBarTint() {
        super.initBarTint();
        main = (LinearLayout) findViewById(R.id.main);
        main.setOnClickListener(this);
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("找回密码");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        user = (EditText) findViewById(R.id.user);
        check_num = (EditText) findViewById(R.id.check_num);
        pwd = (EditText) findViewById(R.id.pwd);
        pwd_again = (EditText) findViewById(R.id.pwd_again);
        check_btn = (TextView) findViewById(R.id.check_btn);
        commit = (Button) findViewById(R.id.commit);
        check_btn.setOnClickListener(this);
        commit.setOnClickListener(this);
    }
    private EditText user;
    private EditText check_num;
    private EditText pwd;
    private EditText pwd_again;
    private TextView check_btn;
    private Button commit;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                getNewPassword();
                break;
            case R.id.check_btn:
                // disable first so the error paths inside getCheckNum can re-enable it
                check_btn.setClickable(false);
                getCheckNum();
                break;
            case R.id.back:
                finish();
                break;
            // Reached by the outer layout, the only registered view without a case of its own.
            default:
                InputMethodManager inputManager = (InputMethodManager)getSystemService("input_method");
                inputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS) ;
                break;
        }
    }
    private ImageView piccode;
    /**
     * Downloads image bytes from validateImg.html, decodes them into a Bitmap and sets it as the
     * background of piccode. Failures are ignored.
     */
    private void getPiccode() {
        SokeApi.loadData("validateImg.html", null, new AsyncHttpResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                Drawable drawable = new BitmapDrawable(bitmap);
                piccode.setBackgroundDrawable(drawable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private String password1;
    private String password2;
    /**
     * Checks run in a fixed order and only the first failing one is reported: phone format,
     * password rule, matching entries, then the phone number the code was sent to.
     */
    private void getNewPassword() {
        if (checkPhone()) {
            password1 = pwd.getText().toString();
            password2 = pwd_again.getText().toString();
            // Accepts 6 to 16 ASCII letters or digits only, so "abc12" (5 characters) and
            // "abc_123" (underscore) are rejected.
            Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
            Matcher m = p.matcher(password1);
            if (!m.matches()) {
                ToastUtils.show("密码需为6-16位的数字和英文");
            }else{
                if (password1.equals(password2)) {
                    // num2getCode holds the number the last code was sent to. If the field now
                    // holds another number, the code cannot belong to it. When no code was
                    // requested in this screen the value is empty and the request goes ahead.
                    if (!TextUtils.isEmpty(num2getCode) && (!num2getCode.equals(user.getText().toString()))) {
                        ToastUtils.show("手机号变更，请重新获取验证码");
                    }else{
                        RequestParams params = new RequestParams();
                        params.put("phone", user.getText());
                        params.put("pass_word", password1);
                        params.put("comfirm_word", password2);
                        params.put("phoneCode", check_num.getText());
                        // Uses the same type value as the code request in getMMSCode.
                        params.put("type", "Findpassword");

                        SokeApi.loadData("updatePhonePassword.html", params,
                                new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode,
                                            Header[] headers, byte[] responseBody) {
                                        try {
                                            JSONObject jo = new JSONObject(
                                                    new String(responseBody));
                                            String state = jo.getString("state");
                                            // state is compared as a string: "1" means success and
                                            // triggers login, while "5", "6" and "7" map to a
                                            // wrong code, an unregistered phone and mismatched
                                            // entries. Any other value shows a generic failure.
                                            if ("1".equals(state)) {
                                                ToastUtils.show("密码已修改成功");
                                                realLogin(user.getText().toString(), password1);
                                            } else if ("5".equals(state)) {
                                                ToastUtils.show("短信验证码错误");
                                            } else if ("6".equals(state)) {
                                                ToastUtils.show("手机号尚未注册");
                                            } else if ("7".equals(state)) {
                                                ToastUtils.show("两次密码不一致");
                                            }else{
                                                ToastUtils.show("密码修改失败");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastUtils.show("网络异常");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode,
                                            Header[] headers, byte[] responseBody,
                                            Throwable error) {
                                        ToastUtils.show("网络异常");
                                    }
                                });
                    }
                }else{
                    ToastUtils.show("两次密码不相同");
                }
            }
        }else{
            ToastUtils.show("手机号码不正确");
        }
    }
    /**
     * Runs the shared login call with the new password. A non-200 success code does nothing, and a
     * body that is not JSON shows a data error.
     */
    private void realLogin(String username, final String pwd){
        SokeApi.login(username, pwd, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int code, Header[] headers,
                    byte[] response) {
                if (code == 200) {
                    String result = new String(response);
                    try {
                        JSONObject data = new JSONObject(result);
                        int state = data.getInt("state");
                        // States 2 and 3 set the system or area manager flag in GlobleContext
                        // before saving, state 1 saves with no flag, state 4 reports wrong
                        // credentials, and any other state is ignored.
                        switch (state) {
                        case 1:
                            saveUserInfo();
                            break;
                        case 2:
                            GlobleContext.getInstance().sys_manager = true;
                            saveUserInfo();
                            break;
                        case 3:
                            GlobleContext.getInstance().area_manager = true;
                            saveUserInfo();
                            break;
                        case 4:
                            ToastUtils.show("账号或者密码错误");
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
                    byte[] responseBody, Throwable error) {
                    ToastUtils.show("网络异常");
            }
        });
    }
    /**
     * Closes the login screen still on the back stack, stores the credentials and then loads the
     * user profile. AppCenterUI opens only after the profile has been parsed and stored in
     * GlobleContext.
     */
    protected void saveUserInfo() {
        List<Activity> list = GlobleContext.getInstance().activities;
        // Only the first LoginActiviy found in the global activity list is finished.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof LoginActiviy) {
                list.get(i).finish();
                break;
            }
        }
        SharedUtils.putString(getApplicationContext(), "username",
                user.getText().toString());
        // Stores the password1 field, which getNewPassword set to the value just sent to the
        // server.
        SharedUtils.putString(getApplicationContext(), "password",
                password1);
        SokeApi.loadData(getResources().getString(R.string.userinfo), null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        if (statusCode == 200) {
                            try {
                                UserInfo info = GsonUtils.fromJson(
                                        responseBody, UserInfo.class);
                                GlobleContext.getInstance().setInfo(info);
                                // This activity finishes right after starting AppCenterUI, so back
                                // does not return to the reset form.
                                goToOtherActivity(AppCenterUI.class);
                                finish();
                            } catch (Exception e) {
                                ToastUtils.show("网络数据异常");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        ToastUtils.show("网络异常");
                    }
                });
    }
    private String phone_num;
    /**
     * Trims the phone input and stores it in phone_num as a side effect, and getCheckNum and
     * getMMSCode send that stored value. The pattern needs 11 digits starting with 13, 14, 15, 17
     * or 18, where 15 must not be followed by 4. For example "15512345678" passes and
     * "15412345678" fails.
     */
    private boolean checkPhone() {
        phone_num = user.getText().toString().trim();
        Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(phone_num);
        return m.matches();
    }
    /**
     * Every branch that does not lead to getMMSCode makes the code button clickable again. State 1
     * leaves it disabled for the countdown to release.
     */
    private void getCheckNum() {
        if (checkPhone()) {
            RequestParams check_phone = new RequestParams();
            check_phone.put("phone", phone_num);
            SokeApi.loadData("checkPhone.html", check_phone, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    try {
                        JSONObject data = new JSONObject(result);
                        // State 0 is a server error, 1 means the phone is registered and a code is
                        // requested, and every other value is treated as unregistered.
                        int state = data.getInt("state");
                        switch (state) {
                        case 0:
                            ToastUtils.show("服务器错误");
                            check_btn.setClickable(true);
                            break;
                        case 1:
                            getMMSCode();
                            break;
                        default:
                            ToastUtils.show("手机号未注册");
                            check_btn.setClickable(true);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show("网络异常");
                        check_btn.setClickable(true);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.show("服务器错误");
                    check_btn.setClickable(true);
                }
            });
        }else{
            ToastUtils.show("手机号码不正确");
            check_btn.setClickable(true);
        }
    }
    /**
     * Seconds remaining on the code-button countdown. The Handler reads and decrements it.
     */
    int secondsLeft = 60;
    protected void getMMSCode() {
        // restart the countdown for every new request
        secondsLeft = 60;
        // The first tick is sent at once, so the button shows 60 immediately. The countdown runs
        // whether or not the SMS request later succeeds.
        handler.sendEmptyMessage(1);
        RequestParams params  = new RequestParams();
        params.put("phone", phone_num);
        params.put("type", "Findpassword");
        // The target number is recorded before the response arrives, so a failed send still ties
        // later submissions to this number.
        num2getCode = phone_num;
        SokeApi.loadData("sendMmsCode.html",params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                try {
                    // Utils.isOK decides success from the raw body. Any exception it throws is
                    // reported the same way as a failed send.
                    if (Utils.isOK(responseBody)) {
                        ToastUtils.show("验证码已发送，请注意查收");
                    }else{
                        ToastUtils.show("获取验证码失败");
                    }
                } catch (Exception e) {
                    ToastUtils.show("获取验证码失败");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                ToastUtils.show("获取验证码失败");
            }
        });
    }

    /**
     * Each message with secondsLeft above 0 shows the count, decrements it and posts the next tick
     * 1000 ms later. For example 60 shows "(60)" and leaves 59, and so on down to 1, which leaves
     * 0. The following tick restores the label and re-enables the button, about 60 seconds after
     * the first.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (secondsLeft > 0) {
                check_btn.setText("("+secondsLeft+")秒后重试");
                secondsLeft--;
                handler.sendEmptyMessageDelayed(1, 1000);
            }else{
                check_btn.setText("获取验证码");
                check_btn.setClickable(true);
            }
        }
    };

    /**
     * Set only in getMMSCode and read only in getNewPassword to detect a changed phone number.
     */
    private String num2getCode;

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so the Handler does not update the button after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
