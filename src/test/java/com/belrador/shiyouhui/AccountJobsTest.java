/*
 * Drives the account screens through Robolectric with a paused main looper. Each test creates its
 * own user rows through TestEnv and then acts on real activities. It waits through the TestEnv
 * helpers (idleUntil, clickAndWaitForToast, waitForDialog, started) until the app's asynchronous
 * calls have answered, and then asserts on both the UI and the rows stored in BackendServer. The
 * Intent that TestEnv.started returns is passed to buildActivity to open the next screen as the
 * app launched it. j07 changes the shared appVersion row and restores it in finally so other tests
 * see the original version.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.ResetPasswordActivity;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AboutUsUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalSettings;
import com.belrador.shiyouhui.ui.activity.detail.RegistActivity;
import com.belrador.shiyouhui.ui.activity.detail.ResetPwdUI;
import com.belrador.shiyouhui.ui.activity.detail.SettingsUI;
import com.belrador.shiyouhui.utils.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import backend.Row;

/**
 * The account jobs J01–J07, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from a fresh TestEnv start.
		TestEnv.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void j01_storedCredentialsLogInAtLaunchUntilTheAccountLogsInElsewhere() throws Exception {
		// The stored username and password are what SplashActivity signs in with, so no login
		// screen should appear.
		String stag = TestEnv.newUser("赵老师", "pass01", TestEnv.newPhone());
		SharedUtils.putString(app, "username", stag);
		SharedUtils.putString(app, "password", "pass01");

		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent toMain = TestEnv.started(AppCenterUI.class);
		assertEquals(stag, GlobleContext.getInstance().getInfo().basicUserTo.user_stag);

		final AppCenterUI main = Robolectric.buildActivity(AppCenterUI.class, toMain).setup().get();
		// The textbook filters load asynchronously after the main screen starts, so the test waits
		// for grades before comparing it with the grades table.
		TestEnv.idleUntil("the textbook filters", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return main.grades != null;
			}
		});
		assertEquals(TestEnv.table("grades").size(), main.grades.length);
		// Signing in is expected to leave an imTokens row for this user.
		assertNotNull(TestEnv.table("imTokens").first("user_stag", stag));

		// the same account logs in on another phone; the next poll sends this one to the login
		TestEnv.post("userLogin.html", new String[1], "userDefault", stag, "pass_word", "pass01");
		// The looper is paused, so the clock must be advanced for the poll to run and notice the
		// second login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Intent toLogin = TestEnv.started(LoginActiviy.class);
		// The login screen is expected to open with the "out" extra set to true.
		assertTrue(toLogin.getBooleanExtra("out", false));
		assertEquals("您的账号在其他地方登陆，请重新登陆", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j02_passwordLoginWithTheCaptchaAfterWrongTries() throws Exception {
		String stag = TestEnv.newUser("钱老师", "pass02", TestEnv.newPhone());
		final LoginActiviy login = Robolectric.buildActivity(LoginActiviy.class).setup().get();
		// QQ and WeChat sign-in reach the sign-in service, which refuses here
		TestEnv.clickAndWaitForToast(login.findViewById(R.id.qq), "获取信息失败");
		TestEnv.clickAndWaitForToast(login.findViewById(R.id.micromss), "获取信息失败");
		((EditText) login.findViewById(R.id.user)).setText(stag);
		EditText password = (EditText) login.findViewById(R.id.password);
		// Three wrong passwords, each answered with the error toast, make the next attempt require
		// the captcha.
		for (int i = 0; i < 3; i++) {
			password.setText("wrong" + i);
			TestEnv.clickAndWaitForToast(login.findViewById(R.id.login), "账号或者密码错误");
		}

		password.setText("pass02");
		TestEnv.clickAndWaitForToast(login.findViewById(R.id.login), "请填写验证码");
		assertEquals(View.VISIBLE, login.findViewById(R.id.check_item).getVisibility());
		// The captcha belongs to the session, so the test waits until a session exists and the
		// server has a captcha for it.
		TestEnv.idleUntil("the captcha image", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ApiClientHelper.getSession() != null && BackendServer.captchaFor(ApiClientHelper.getSession()) != null;
			}
		});
		((EditText) login.findViewById(R.id.piccheck)).setText(BackendServer.captchaFor(ApiClientHelper.getSession()));
		login.findViewById(R.id.login).performClick();

		TestEnv.started(AppCenterUI.class);
		assertEquals(stag, GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
		// A successful password login saves both credentials for the next launch.
		assertEquals(stag, SharedUtils.getString(app, "username", null));
		assertEquals("pass02", SharedUtils.getString(app, "password", null));
	}

	@Test
	public void j03_registerWithTheCaptchaAndEnterTheMainScreen() throws Exception {
		final RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// The register screen fetches a captcha when it opens, so the test waits for it before
		// filling the form.
		TestEnv.idleUntil("the captcha image", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ApiClientHelper.getSession() != null && BackendServer.captchaFor(ApiClientHelper.getSession()) != null;
			}
		});
		String phone = TestEnv.newPhone();
		((EditText) regist.findViewById(R.id.user)).setText("孙老师");
		((EditText) regist.findViewById(R.id.phone_num)).setText(phone);
		((EditText) regist.findViewById(R.id.pwd_first)).setText("pass03");
		((EditText) regist.findViewById(R.id.pwd_second)).setText("pass03");
		((CheckBox) regist.findViewById(R.id.agree)).setChecked(true);
		((EditText) regist.findViewById(R.id.piccheck)).setText("x");
		// A wrong captcha "x" must be refused before the correct one is tried.
		TestEnv.clickAndWaitForToast(regist.findViewById(R.id.regist), "验证码错误");
		((EditText) regist.findViewById(R.id.piccheck)).setText(BackendServer.captchaFor(ApiClientHelper.getSession()));
		// Keeps the newest dialog so that waitForDialog looks only for one shown after this click.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		regist.findViewById(R.id.regist).performClick();

		final AlertDialog done = TestEnv.waitForDialog(before, "注册成功");
		// The new user is found by phone, and the success dialog must show its stag.
		String stag = TestEnv.user("phone", phone).str("user_stag");
		assertTrue(shadowOf(done).getMessage().toString().contains(stag));
		// The negative button of the success dialog leads into the main screen.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		TestEnv.started(AppCenterUI.class);
		assertEquals(stag, GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
		assertEquals("孙老师", GlobleContext.getInstance().getInfo().basicUserTo.display_name);
	}

	@Test
	public void j04_resetAForgottenPasswordWithTheSmsCode() throws Exception {
		final String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("周老师", "pass04", phone);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.user)).setText(phone);
		// The SMS code is read from BackendServer for this phone rather than entered from a
		// message.
		TestEnv.clickAndWaitForToast(reset.findViewById(R.id.check_btn), "验证码已发送，请注意查收");

		((EditText) reset.findViewById(R.id.check_num)).setText(BackendServer.smsCodeFor(phone));
		((EditText) reset.findViewById(R.id.pwd)).setText("newpass4");
		((EditText) reset.findViewById(R.id.pwd_again)).setText("newpass4");
		reset.findViewById(R.id.commit).performClick();

		// A reset signs straight into the main screen with the same account and stores the new
		// password.
		TestEnv.started(AppCenterUI.class);
		assertEquals(stag, GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
		assertTrue(TestEnv.user("user_stag", stag).is("pass_word", "newpass4"));
	}

	@Test
	public void j05_changePasswordLogOutAndAboutUs() throws Exception {
		String stag = TestEnv.newUser("吴老师", "pass05", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(stag, "pass05");

		// Tab 2 is used as the Mine tab throughout these tests.
		View mine = TestEnv.tab(main, 2);
		mine.findViewById(R.id.about).performClick();
		AboutUsUI about = Robolectric.buildActivity(AboutUsUI.class, TestEnv.started(AboutUsUI.class)).setup().get();
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		ResetPwdUI change = Robolectric.buildActivity(ResetPwdUI.class).setup().get();
		((EditText) change.findViewById(R.id.new_pwd)).setText("pass55");
		((EditText) change.findViewById(R.id.second)).setText("pass55");
		TestEnv.clickAndWaitForToast(change.findViewById(R.id.reset), "更改密码成功");
		// Changing the password sends the user back to login and blanks the saved password.
		TestEnv.started(LoginActiviy.class);
		assertTrue(TestEnv.user("user_stag", stag).is("pass_word", "pass55"));
		assertEquals("", SharedUtils.getString(app, "password", null));

		TestEnv.signIn(stag, "pass55");
		String session = ApiClientHelper.getSession();
		SettingsUI settings = Robolectric.buildActivity(SettingsUI.class).setup().get();
		settings.findViewById(R.id.logout).performClick();
		TestEnv.started(LoginActiviy.class);
		// After logout the old session is refused: getLoginUserInfo answers state 0.
		assertEquals("{\"state\":\"0\"}", TestEnv.post("getLoginUserInfo.html", new String[] { session }));
		assertEquals("", SharedUtils.getString(app, "password", null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j06_editProfileAvatarAndTags() throws Exception {
		final String stag = TestEnv.newUser("郑老师", "pass06", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(stag, "pass06");
		final View mine = TestEnv.tab(main, 2);

		// a tag: 年级 → 一年级
		mine.findViewById(R.id.add_lable).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		Spinner type = (Spinner) add.findViewById(R.id.type_sp);
		final Spinner lable = (Spinner) add.findViewById(R.id.lable_sp);
		// Entry 1 of the type spinner loads the grade labels into the second spinner
		// asynchronously.
		type.setSelection(1);
		TestEnv.idleUntil("the grades to choose from", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return lable.getAdapter() != null && lable.getAdapter().getCount() > 1;
			}
		});
		// the type spinner may ask twice; a late second answer would reset the choice
		TestEnv.idleUntilAnswered();
		lable.setSelection(1);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the tag on the Mine tab", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				GridView tags = (GridView) mine.findViewById(R.id.lable);
				return tags.getAdapter() != null && tags.getAdapter().getCount() == 1;
			}
		});
		assertEquals("一年级", TestEnv.table("lableTags").first("user_stag", stag).str("lable"));

		// the profile: a signature and a new portrait picked from the album and cropped
		mine.findViewById(R.id.personal_settings).performClick();
		PersonalSettings settings = Robolectric.buildActivity(PersonalSettings.class,
				TestEnv.started(PersonalSettings.class)).setup().get();
		((EditText) settings.findViewById(R.id.description)).setText("热爱教育");
		settings.findViewById(R.id.head).performClick();
		// Item 1 of the portrait dialog opens the album, which the app requests through
		// ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = TestEnv.nextForResult(settings, Intent.ACTION_PICK);
		shadowOf(settings).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		ShadowActivity.IntentForResult crop = TestEnv.nextForResult(settings, "com.android.camera.action.CROP");
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The crop result carries the picture as a Bitmap in the "data" extra, as the app reads
		// it.
		shadowOf(settings).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		settings.findViewById(R.id.bar_right_button).performClick();

		TestEnv.idleUntil("the saved profile and portrait", new TestEnv.Condition() {
			@Override
			public boolean holds() throws Exception {
				Row user = TestEnv.user("user_stag", stag);
				// The save is complete only when the signature is stored, personPic has left the
				// "person.jpg" default and the uploaded file exists at that path.
				return "热爱教育".equals(user.str("introduction")) && !"person.jpg".equals(user.str("personPic"))
						&& BackendServer.get().files.has(portraitPath(user));
			}
		});
		byte[] portrait = TestEnv.get(portraitPath(TestEnv.user("user_stag", stag)));
		// Bytes 1 to 3 of a PNG file spell "PNG", so this checks that the portrait was stored as
		// PNG.
		assertEquals("PNG", new String(portrait, 1, 3, "ISO-8859-1"));
	}

	@Test
	public void j07_updatePromptOnlyWhenTheServerHasANewerVersion() throws Exception {
		String stag = TestEnv.newUser("王老师", "pass07", TestEnv.newPhone());
		TestEnv.signIn(stag, "pass07");
		// the stored version is the app's own: no prompt, the first-login dialog comes instead
		AlertDialog first = TestEnv.waitForDialog(null, null);
		// The first dialog after signing in must not be the update prompt.
		assertFalse("更新提示".equals(String.valueOf(shadowOf(first).getTitle())));

		Row version = TestEnv.table("appVersion").all().get(0);
		int stored = version.num("versionCode");
		try {
			// Server threads read the same rows, so changes go through the store lock.
			synchronized (BackendServer.get().store) {
				version.put("versionCode", stored + 1);
				version.put("info", "新版本：备课更方便");
			}
			// A new main screen runs the version check again against the raised versionCode.
			Robolectric.buildActivity(AppCenterUI.class).setup();
			AlertDialog prompt = TestEnv.waitForDialog(first, "更新提示");
			assertEquals("新版本：备课更方便", shadowOf(prompt).getMessage().toString());
		} finally {
			synchronized (BackendServer.get().store) {
				// Restoring the versionCode in finally keeps the version used by other tests even
				// when an assertion fails.
				version.put("versionCode", stored);
			}
		}
	}

	/**
	 * Builds the portrait's stored path from the user row's file_path, user_stag and personPic.
	 */
	private static String portraitPath(Row user) {
		return "upload/commonUser/" + user.str("file_path") + "/" + user.str("user_stag") + "/portrait/"
				+ user.str("personPic");
	}
}
