/*
 * Drives the app's login, registration, password-reset and personal-settings screens under
 * Robolectric against BackendServer, which runs in the same JVM. Each test checks two things: the
 * toast the screen shows, and what the server answers to direct TestEnv calls or holds in its
 * store. Every test makes its own user through TestEnv.newUser, with a number from
 * TestEnv.newPhone. The main looper is paused, so each asynchronous step is awaited through a
 * TestEnv wait or an explicit idle.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.ResetPasswordActivity;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalSettings;
import com.belrador.shiyouhui.ui.activity.detail.RegistActivity;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import backend.Row;

/**
 * The server's account rules the jobs rest on, seen through the app: a wrong password, a phone
 * registered twice, a wrong SMS code, calls that need a logged-in session and profile values that
 * the settings screen refuses.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountRulesTest {

	/**
	 * JUnit runs this before each test, so every test starts from TestEnv.start.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void aWrongPasswordIsRefusedAndLogsNobodyIn() throws Exception {
		// The returned stag is the login name typed below, so the only error is the password.
		String stag = TestEnv.newUser("冯老师", "right1", TestEnv.newPhone());
		LoginActiviy login = Robolectric.buildActivity(LoginActiviy.class).setup().get();
		((EditText) login.findViewById(R.id.user)).setText(stag);
		((EditText) login.findViewById(R.id.password)).setText("wrong1");
		// The click sends the login request; under the paused looper, the answer only arrives
		// while waitForToast idles.
		login.findViewById(R.id.login).performClick();
		TestEnv.waitForToast("账号或者密码错误");
		// Without a session, getLoginUserInfo answers state 0, so the refused login left the app
		// with no session.
		assertEquals("{\"state\":\"0\"}", TestEnv.call("getLoginUserInfo.html", null));
		// A direct login for a name that has no account answers state 4, which is a different
		// answer from the one for a wrong password.
		assertEquals("{\"state\":\"4\"}", TestEnv.post("userLogin.html", new String[1], "userDefault", "nobody",
				"pass_word", "right1"));
	}

	@Test
	public void aPhoneRegistersOnce() throws Exception {
		String phone = TestEnv.newPhone();
		// The phone gets its account first, so the screen's attempt below is the second
		// registration of that number.
		TestEnv.newUser("陈老师", "pass11", phone);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		((EditText) regist.findViewById(R.id.user)).setText("陈二");
		((EditText) regist.findViewById(R.id.phone_num)).setText(phone);
		((EditText) regist.findViewById(R.id.pwd_first)).setText("pass12");
		((EditText) regist.findViewById(R.id.pwd_second)).setText("pass12");
		((CheckBox) regist.findViewById(R.id.agree)).setChecked(true);
		// The agree box is ticked before the click, so the refusal the test expects is about the
		// phone, not the terms.
		regist.findViewById(R.id.regist).performClick();
		TestEnv.waitForToast("手机号已注册");

		// and the server refuses it even when asked directly
		String[] session = new String[1];
		// Posting validateImg fills session[0], and BackendServer.captchaFor needs that session to
		// return the matching captcha. Without this step, the register call would fail on the
		// captcha, not on the phone.
		TestEnv.post("validateImg.html", session);
		assertEquals("{\"state\":\"0\"}", TestEnv.post("userRegister.html", session, "basicUser.pass_word", "pass12",
				"confirm_password", "pass12", "validCode", BackendServer.captchaFor(session[0]), "display_name", "陈二",
				"phone", phone));
		// The read holds the store's monitor, so it cannot interleave with other code synchronized
		// on the same store.
		synchronized (BackendServer.get().store) {
			// Exactly one user row holds the phone: neither the screen's attempt nor the direct
			// one added a second.
			assertEquals(1, BackendServer.get().store.table("users").where("phone", phone).size());
		}
	}

	@Test
	public void aWrongSmsCodeKeepsThePassword() throws Exception {
		String phone = TestEnv.newPhone();
		TestEnv.newUser("褚老师", "pass21", phone);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.user)).setText(phone);
		// The code must be requested before it can be entered, and the toast confirms the server
		// stored one.
		reset.findViewById(R.id.check_btn).performClick();
		TestEnv.waitForToast("验证码已发送，请注意查收");
		String code = BackendServer.smsCodeFor(phone);
		((EditText) reset.findViewById(R.id.check_num)).setText(code.equals("000000") ? "111111" : "000000");
		((EditText) reset.findViewById(R.id.pwd)).setText("pass22");
		((EditText) reset.findViewById(R.id.pwd_again)).setText("pass22");
		reset.findViewById(R.id.commit).performClick();
		TestEnv.waitForToast("短信验证码错误");
		// The old password pass21 still logs in with state 1, so the refused reset did not change
		// it.
		assertEquals("1", new JSONObject(TestEnv.post("userLogin.html", new String[1], "userDefault", phone,
				"pass_word", "pass21")).getString("state"));
	}

	@Test
	public void aNumberStartingWith147GetsAResetCode() throws Exception {
		// Keeps the tail of a newPhone number and replaces its first three characters with 147.
		// The length stays the same, and only the prefix is new.
		String phone = "147" + TestEnv.newPhone().substring(3);
		TestEnv.newUser("韩老师", "pass23", phone);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.user)).setText(phone);
		TestEnv.clickAndWaitForToast(reset.findViewById(R.id.check_btn), "验证码已发送，请注意查收");
	}

	@Test
	public void storedCredentialsThatNowNeedACaptchaOpenTheLogin() throws Exception {
		String stag = TestEnv.newUser("杨老师", "pass24", TestEnv.newPhone());
		// Three failed logins with wrong4 come before the stored credentials. The right password
		// pass24 therefore meets an account that has just had these failures.
		for (int i = 0; i < 3; i++) {
			TestEnv.post("userLogin.html", new String[1], "userDefault", stag, "pass_word", "wrong4");
		}
		// SharedUtils holds the credentials that SplashActivity reads at start.
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "username", stag);
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "password", "pass24");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The test passes only if SplashActivity starts LoginActiviy, rather than signing in with
		// the stored password.
		TestEnv.started(LoginActiviy.class);
	}

	@Test
	public void accountCallsNeedALoggedInSession() throws Exception {
		String stag = TestEnv.newUser("卫老师", "pass31", TestEnv.newPhone());
		RequestParams profile = new RequestParams();
		profile.put("detailUser.introduction", "无会话");
		// TestEnv.call runs without a session here, and all three account routes answer state 0.
		assertEquals("{\"state\":\"0\"}", TestEnv.call("getUnReadMsgNums.html", null));
		assertEquals("{\"state\":\"0\"}", TestEnv.call("redifyUserDetails.html", profile));
		assertEquals("{\"state\":\"0\",\"statues\":false}", TestEnv.call("resetPwd.html", new RequestParams("newPasswd", "x12345")));

		// logged in the same calls work; after loginOut they don't
		String[] session = new String[1];
		// session[0] receives the cookie of this login, and the next posts reuse it.
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", "pass31");
		assertEquals("{\"state\":\"1\"}", TestEnv.post("redifyUserDetails.html", session, "detailUser.introduction", "有会话"));
		// After loginOut, the same session array gets state 0 again.
		TestEnv.post("loginOut", session);
		assertEquals("{\"state\":\"0\"}", TestEnv.post("getUnReadMsgNums.html", session));
		synchronized (BackendServer.get().store) {
			// The introduction saved while logged in stays, and the one sent without a session
			// never replaced it.
			assertEquals("有会话", BackendServer.get().store.user(stag).str("introduction"));
		}
		// The app's ApiClientHelper holds no session: only the direct session array ever logged
		// in.
		assertNull(ApiClientHelper.getSession());
	}

	@Test
	public void profileValuesTheSettingsScreenRefusesAreNotSaved() throws Exception {
		String phone = TestEnv.newPhone();
		final String stag = TestEnv.newUser("蒋老师", "pass41", phone);
		AppCenterUI main = TestEnv.signIn(stag, "pass41");
		// Tab 2 of AppCenterUI holds the personal_settings entry, and its click starts
		// PersonalSettings. The intent TestEnv.started captured is then used to build that screen.
		TestEnv.tab(main, 2).findViewById(R.id.personal_settings).performClick();
		PersonalSettings settings = Robolectric.buildActivity(PersonalSettings.class,
				TestEnv.started(PersonalSettings.class)).setup().get();
		// Each refused value must bring its own toast: a Latin nickname, a malformed mail and a
		// three-digit phone.
		enter(settings, R.id.username, "Bob", "昵称必须为2-4位中文");
		enter(settings, R.id.email, "bad", "邮箱格式不正确");
		enter(settings, R.id.phone, "123", "手机号码不正确");
		// The screen is saved even after the refusals, to show that none of the three values
		// reached the server.
		save(settings);
		Row user = TestEnv.user("user_stag", stag);
		assertEquals("蒋老师", user.str("display_name"));
		assertEquals(phone, user.str("phone"));
		// The mail column may be absent or empty; either one means the bad mail was not stored.
		assertTrue(user.str("mail") == null || user.str("mail").isEmpty());

		// a valid name is still saved
		settings = Robolectric.buildActivity(PersonalSettings.class).setup().get();
		enter(settings, R.id.username, "蒋明", null);
		save(settings);
		assertEquals("蒋明", TestEnv.user("user_stag", stag).str("display_name"));
	}

	@Test
	public void aMobileNumberOfANewerRangeIsSaved() throws Exception {
		String stag = TestEnv.newUser("柏老师", "pass41", TestEnv.newPhone());
		final String phone = "177" + TestEnv.newPhone().substring(3);
		TestEnv.tab(TestEnv.signIn(stag, "pass41"), 2).findViewById(R.id.personal_settings).performClick();
		final PersonalSettings settings = Robolectric.buildActivity(PersonalSettings.class,
				TestEnv.started(PersonalSettings.class)).setup().get();
		enter(settings, R.id.phone, phone, null);
		// The phone row's second child shows the number. The test waits until it does, because the
		// row is updated only after the confirmed dialog's work completes.
		TestEnv.idleUntil("the number checked", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return phone.equals(((TextView) ((ViewGroup) settings.findViewById(R.id.phone)).getChildAt(1)).getText()
						.toString());
			}
		});
		save(settings);
		assertEquals(phone, TestEnv.user("user_stag", stag).str("phone"));
	}

	/**
	 * Types the value into the row's dialog and confirms it; a refused value shows the toast.
	 */
	private static void enter(PersonalSettings settings, int row, String value, String refusal) throws Exception {
		// Remembering the latest dialog lets waitForDialog tell the row's new dialog from any
		// older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(row).performClick();
		AlertDialog dialog = TestEnv.waitForDialog(before, null);
		((EditText) shadowOf(dialog).getView()).setText(value);
		// A null refusal means the value is accepted: the click is confirmed, and one idle of the
		// main looper runs what it posted.
		if (refusal == null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			TestEnv.clickAndWaitForToast(dialog.getButton(DialogInterface.BUTTON_POSITIVE), refusal);
		}
	}

	/**
	 * The bar's right button saves, and the screen finishing is taken as the sign that the save's
	 * answer came back.
	 */
	private static void save(final PersonalSettings settings) throws Exception {
		settings.findViewById(R.id.bar_right_button).performClick();
		TestEnv.idleUntil("the saved profile", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return settings.isFinishing();
			}
		});
	}
}
