/*
 * Checks the server's verification and referral rules, mostly by calling backend routes directly
 * and asserting the state code in each JSON reply, while the card test goes through the personal
 * verification screen. It reuses VerificationJobsTest's helpers waitForShown, pickFirstRegion and
 * verifiedByThePlatform, along with its Pictures provider, whose static path list both classes
 * append to. Each call made with TestEnv.call runs as whoever signed in last, so the order of the
 * sign-ins matters.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.adapter.AuthAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.auth.PersonalAuth;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Row;

/**
 * The server's verification and referral rules the jobs rest on, seen through the app: a card
 * application waits and can't be made twice until cancelled; an org or a teacher applies once while
 * waiting or verified; only the org's admin sees and judges a teacher's application; a referrer is
 * set once, never oneself, and must exist.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VerificationRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void aCardApplicationWaitsForReviewCannotBeMadeTwiceAndCanBeCancelled() throws Exception {
		final String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("韩老师", "pass200", phone);
		AppCenterUI main = TestEnv.signIn(stag, "pass200");
		TestEnv.tab(main, 2).findViewById(R.id.auth).performClick();
		AuthUI auth = Robolectric.buildActivity(AuthUI.class, TestEnv.started(AuthUI.class)).setup().get();
		PersonalAuth page = (PersonalAuth) ((AuthAdapter) auth.pager.getAdapter()).preparePagers[0];
		View form = VerificationJobsTest.waitForShown(page, R.id.commit);

		// bycard switches the form to the identity card layout, with its number and picture
		// fields.
		form.findViewById(R.id.bycard).performClick();
		((EditText) form.findViewById(R.id.real_name)).setText("韩梅");
		((EditText) form.findViewById(R.id.email)).setText("h" + phone + "@example.com");
		((EditText) form.findViewById(R.id.no)).setText("11010519491231002X");
		VerificationJobsTest.pickFirstRegion(form);
		File card = File.createTempFile("card", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", card);
		// The card field offers a chooser whose item 1 starts ACTION_GET_CONTENT; it is answered
		// with a file URI to the temp PNG rather than a Pictures URI.
		form.findViewById(R.id.card).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = TestEnv.nextForResult(auth, Intent.ACTION_GET_CONTENT);
		shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.checkCode), "验证码已发送，请注意查收");
		((EditText) form.findViewById(R.id.checkNum)).setText(BackendServer.smsCodeFor(phone));
		form.findViewById(R.id.commit).performClick();

		// Waiting on commit1 picks out the waiting summary, which carries the cancel button.
		View summary = VerificationJobsTest.waitForShown(page, R.id.commit1);
		assertEquals("认证状态：审核中", ((TextView) summary.findViewById(R.id.state)).getText().toString());
		assertEquals("取消认证", ((TextView) summary.findViewById(R.id.commit1)).getText().toString());
		Row stored = TestEnv.first("userAuths", "user_stag", stag);
		assertTrue(stored.is("states", "C") && stored.is("card_no", "11010519491231002X"));
		// The upload is stored under upload/commonUser/ followed by the row's file_path, the
		// user's stag, userAuth and the row's card_picture.
		assertTrue(BackendServer.get().files.has("upload/commonUser/" + stored.str("file_path") + "/" + stag
				+ "/userAuth/" + stored.str("card_picture")));

		// a second application while the first waits
		RequestParams again = new RequestParams("type", "idcard");
		again.put("pic", card);
		// A second application while the first is waiting is answered with states 2.
		assertEquals("2", new JSONObject(TestEnv.call("uploadUserAuthInfo.html", again)).getString("states"));

		// Cancelling brings the form back, marks the row D and empties the user's states.
		summary.findViewById(R.id.commit1).performClick();
		VerificationJobsTest.waitForShown(page, R.id.commit);
		assertEquals("D", TestEnv.first("userAuths", "user_stag", stag).str("states"));
		assertEquals("", TestEnv.user("user_stag", stag).str("states"));
	}

	@Test
	public void noOneAppliesTwiceWhileWaitingAndOnlyTheOrgsAdminJudgesATeacher() throws Exception {
		String owner = TestEnv.newUser("许老师", "pass202", TestEnv.newPhone());
		String teacher = TestEnv.newUser("何老师", "pass202", TestEnv.newPhone());
		String member = TestEnv.newUser("吕老师", "pass202", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "pass202", "许昌实验学校", 2);
		for (String stag : new String[] { teacher, member }) {
			TestEnv.post("requestForJoinOrg", OrgJobsTest.session(stag, "pass202"), "id", String.valueOf(org));
		}
		// Registered because the screens resolve picked URIs through it.
		Robolectric.buildContentProvider(VerificationJobsTest.Pictures.class).create("media");
		TestEnv.signIn(owner, "pass202");
		VerificationJobsTest.verifiedByThePlatform(org);
		RequestParams orgAgain = new RequestParams("orgAuthInfo.org_id", org);
		orgAgain.put("pic", picture("licence.png"));
		// An org that is already verified gets state 3 when it applies again.
		assertEquals("3", new JSONObject(TestEnv.call("uploadOrgAuthInfo.html", orgAgain)).getString("state"));

		TestEnv.signIn(teacher, "pass202");
		RequestParams apply = new RequestParams("teacherAuthInfo.org_id", org);
		apply.put("teacher_prove_pic", picture("certificate.png"));
		apply.put("prove_pic", picture("honour.png"));
		// The first teacher application gets 1, and the identical second one gets 3.
		assertEquals("1", new JSONObject(TestEnv.call("uploadTeacherAuthInfo.html", apply)).getString("state"));
		assertEquals("3", new JSONObject(TestEnv.call("uploadTeacherAuthInfo.html", apply)).getString("state"));
		String id = String.valueOf(TestEnv.first("teacherAuths", "user_stag", teacher).id());

		String[] other = OrgJobsTest.session(member, "pass202");
		// A member who is not the admin gets 2 both when viewing the application and when passing
		// it.
		assertEquals("2", new JSONObject(TestEnv.post("selectTeacherAuthInfoById.html", other, "teacherAuthInfo.id", id)).getString("state"));
		assertEquals("2", new JSONObject(TestEnv.post("passTeacherAuthInfoByOrgManage.html", other, "teacherAuthInfo.id", id)).getString("state"));
		String[] admin = OrgJobsTest.session(owner, "pass202");
		// The admin's refusal gets 1, and a pass attempted after it gets 2.
		assertEquals("1", new JSONObject(TestEnv.post("refuseTeacherAuthInfoByOrgManage.html", admin, "teacherAuthInfo.id", id)).getString("state"));
		assertEquals("2", new JSONObject(TestEnv.post("passTeacherAuthInfoByOrgManage.html", admin, "teacherAuthInfo.id", id)).getString("state"));
		// refused, the teacher sees the form again
		assertEquals("3", new JSONObject(TestEnv.call("selectTeacherAuthInfoById.html", null)).getString("state"));
	}

	/**
	 * Reads the file path from Pictures.paths directly, so it needs no provider registration.
	 */
	private static File picture(String name) throws Exception {
		return new File(VerificationJobsTest.Pictures.paths.get((int) ContentUris.parseId(VerificationJobsTest.Pictures.add(name))));
	}

	@Test
	public void aReferrerIsSetOnceNeverOneselfAndMustExist() throws Exception {
		String referrer = TestEnv.newUser("杨老师", "pass201", TestEnv.newPhone());
		String other = TestEnv.newUser("朱老师", "pass201", TestEnv.newPhone());
		String[] session = new String[1];
		// validateImg fills session[0], and the captcha for that session is then used in the
		// registration.
		TestEnv.post("validateImg.html", session);
		// A registration whose referrer does not exist gets state 3.
		assertEquals("3", new JSONObject(TestEnv.post("userRegister.html", session, "basicUser.pass_word", "p",
				"confirm_password", "p", "validCode", BackendServer.captchaFor(session[0]), "display_name", "秦老师",
				"phone", TestEnv.newPhone(), "basicUser.recommendor_id", "no" + referrer)).getString("state"));

		String stag = TestEnv.newUser("秦老师", "pass201", TestEnv.newPhone());
		TestEnv.signIn(stag, "pass201");
		// For the signed-in user: an unknown referrer gets 2, oneself gets 4, a valid referrer
		// gets 1, and a later change gets 3 and leaves the first referrer stored.
		assertEquals("2", setReferrer("no" + referrer));
		assertEquals("4", setReferrer(stag));
		assertEquals("1", setReferrer(referrer));
		assertEquals("3", setReferrer(other));
		assertEquals(referrer, TestEnv.user("user_stag", stag).str("recommendor_id"));
	}

	private static String setReferrer(String userStag) throws Exception {
		// Sets the referrer of whoever is signed in and returns the reply's state code.
		return new JSONObject(TestEnv.call("updateRecommendor", new RequestParams("user_stag", userStag))).getString("state");
	}
}
