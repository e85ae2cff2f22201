/*
 * Drives the app's verification and referral screens under Robolectric with the main looper
 * paused, so posted work runs only when the looper is idled. Each test builds each activity from
 * the intent that the previous screen started, then checks both the on-screen text and the rows
 * the backend stored. Each test creates its own users and orgs through TestEnv after setUp, and
 * the only state the tests share is Pictures.paths, the static list that the media provider serves
 * from. The helpers orgAction, startedForResult, waitForShown, referrals and openTeacherAuth hand
 * TestEnv.idleUntil a condition describing the screen state to wait for before the test acts.
 * verifiedByThePlatform writes straight into the backend store, because no screen marks an org as
 * verified.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthedOrgAddMember;
import com.belrador.shiyouhui.ui.activity.detail.OrgAuthPriceUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgAuthUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgPowerUI;
import com.belrador.shiyouhui.ui.activity.detail.RecommendListUI;
import com.belrador.shiyouhui.ui.activity.detail.RecommendUI;
import com.belrador.shiyouhui.ui.activity.detail.RegistActivity;
import com.belrador.shiyouhui.ui.activity.detail.TeacherAuthManageUI;
import com.belrador.shiyouhui.ui.adapter.AuthAdapter;
import com.belrador.shiyouhui.bean.MembersInfos;
import com.belrador.shiyouhui.bean.RecommendedListInfo;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.auth.OrgAuth;
import com.belrador.shiyouhui.ui.fragment.detail.auth.PersonalAuth;
import com.belrador.shiyouhui.ui.fragment.detail.auth.TeacherAuth;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyRecommendList;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyRecommendsList;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyReferee;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.SecondRecommendList;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.MessagesRoutes;
import backend.Row;

/**
 * The verification and referral jobs J100–J102, J104–J105, each through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VerificationJobsTest {

	/**
	 * Runs before each test; every test below then creates the users, orgs and sessions it needs
	 * through TestEnv and OrgJobsTest.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j100_personalVerificationByPhoneFromTheFirstLoginDialog() throws Exception {
		final String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("冯老师", "pass100", phone);
		TestEnv.signIn(stag, "pass100");
		// Takes the dialog shown after this user's first sign-in and confirms it, which starts
		// AuthUI; the activity is then built from the intent that TestEnv.started returns for that
		// class.
		AlertDialog first = TestEnv.waitForDialog(null, null);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AuthUI auth = Robolectric.buildActivity(AuthUI.class, TestEnv.started(AuthUI.class)).setup().get();
		// Entry 0 of the adapter's preparePagers is the personal verification page, and the cast
		// relies on that order.
		final PersonalAuth page = (PersonalAuth) ((AuthAdapter) auth.pager.getAdapter()).preparePagers[0];
		// The page shows either its form or its summary, so waiting on commit makes sure the form
		// is the one on screen.
		final View form = waitForShown(page, R.id.commit);

		((EditText) form.findViewById(R.id.real_name)).setText("冯静");
		((EditText) form.findViewById(R.id.email)).setText("f" + phone + "@example.com");
		// The phone field comes prefilled with the phone the user registered with.
		assertEquals(phone, ((EditText) form.findViewById(R.id.phone)).getText().toString());
		pickFirstRegion(form);
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.checkCode), "验证码已发送，请注意查收");
		((EditText) form.findViewById(R.id.checkNum)).setText("000000".equals(BackendServer.smsCodeFor(phone)) ? "111111" : "000000");
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.commit), "验证码错误");

		((EditText) form.findViewById(R.id.checkNum)).setText(BackendServer.smsCodeFor(phone));
		// With the right code, commit replaces the form with the summary, and the summary holds
		// the state view.
		form.findViewById(R.id.commit).performClick();
		View summary = waitForShown(page, R.id.state);
		assertEquals("认证状态：认证通过", ((TextView) summary.findViewById(R.id.state)).getText().toString());
		assertEquals("真实姓名：冯静", ((TextView) summary.findViewById(R.id.real_name1)).getText().toString());
		// A pass also raises a dialog prompting the user to recommend others, so its message is
		// read from the latest alert dialog.
		assertEquals("立即去推荐，可获得更多收益", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Row stored = TestEnv.first("userAuths", "user_stag", stag);
		// The stored auth row carries states P and the verified phone, and the user's own states
		// becomes a.
		assertTrue(stored.is("states", "P") && stored.is("phone_no", phone));
		assertEquals("a", TestEnv.user("user_stag", stag).str("states"));
	}

	@Test
	public void j101_orgVerificationWithTheListedFeeCancelledThenMembersAddedOnceVerified() throws Exception {
		String owner = TestEnv.newUser("魏老师", "pass101", TestEnv.newPhone());
		// The org is created through OrgJobsTest with the owner as its admin.
		int org = OrgJobsTest.newOrg(owner, "pass101", "魏庄实验学校", 2);
		// Registers Pictures under the media authority so that the content URIs from Pictures.add
		// resolve, through query, to real file paths.
		Robolectric.buildContentProvider(Pictures.class).create("media");
		AppCenterUI main = TestEnv.signIn(owner, "pass101");
		TestEnv.tab(main, 2).findViewById(R.id.auth).performClick();
		AuthUI auth = Robolectric.buildActivity(AuthUI.class, TestEnv.started(AuthUI.class)).setup().get();
		// Page 1 of the pager is the org verification list.
		auth.pager.setCurrentItem(1);
		OrgAuth orgs = (OrgAuth) ((AuthAdapter) auth.pager.getAdapter()).preparePagers[1];
		Intent toApply = orgAction(auth, orgs, "申请认证");

		OrgAuthUI apply = Robolectric.buildActivity(OrgAuthUI.class, toApply).setup().get();
		((EditText) apply.findViewById(R.id.phone)).setText(TestEnv.newPhone());
		((EditText) apply.findViewById(R.id.orgno)).setText("12110000MB0143");
		((EditText) apply.findViewById(R.id.desc)).setText("一所九年一贯制学校");
		// Tapping the licence field starts a pick; the result is answered with a Pictures URI, as
		// though the user had chosen an image.
		apply.findViewById(R.id.org_card).performClick();
		ShadowActivity.IntentForResult pick = TestEnv.nextForResult(apply, Intent.ACTION_PICK);
		shadowOf(apply).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Pictures.add("licence.png")));
		apply.findViewById(R.id.commit).performClick();
		// Commit starts OrgAuthPriceUI for a result, and its intent is kept so that a result can
		// be fed back to apply later on.
		Intent toPrice = startedForResult(apply, OrgAuthPriceUI.class);
		final OrgAuthPriceUI price = Robolectric.buildActivity(OrgAuthPriceUI.class, toPrice).setup().get();
		final TextView fee = (TextView) price.findViewById(R.id.final_price);
		// The fee text is filled in once the prices arrive; the default choice costs 4800.
		TestEnv.idleUntil("the listed fee", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "所需认证费用：4800元".equals(fee.getText().toString());
			}
		});
		// The second duration option shows 9600.0, twice the default fee, and the confirm dialog
		// repeats 20 members at that amount.
		price.findViewById(R.id.second_type).performClick();
		assertEquals("所需认证费用：9600.0元", fee.getText().toString());
		price.findViewById(R.id.commit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本次机构认证人数：20，所需金额：9600.0元", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OrgJobsTest.waitUntilFinished(price);
		Row applied = TestEnv.first("orgAuths", "org_id", org);
		// The application is stored with state 1, money 9600 and auth_duration 24.
		assertTrue(applied.is("state", 1) && applied.is("org_auth_money", 9600) && applied.is("auth_duration", "24"));

		// back on the list the application waits: 查看 lets the admin cancel it
		shadowOf(apply).receiveResult(toPrice, 1, null);
		shadowOf(auth).receiveResult(toApply, shadowOf(apply).getResultCode(), null);
		// While the application waits, the row's action reads 查看 and the screen it opens shows
		// 审核中....
		OrgAuthUI waiting = Robolectric.buildActivity(OrgAuthUI.class, orgAction(auth, orgs, "查看")).setup().get();
		assertEquals("审核中...", ((TextView) ((ViewGroup) waiting.findViewById(R.id.state)).getChildAt(1)).getText().toString());
		// Commit on a waiting application cancels it once the 提示 dialog is confirmed, and the
		// row's cancel_state becomes 1.
		waiting.findViewById(R.id.commit).performClick();
		OrgJobsTest.confirm(null, "提示");
		OrgJobsTest.waitUntilFinished(waiting);
		assertEquals(1, TestEnv.first("orgAuths", "id", applied.id()).num("cancel_state"));

		// applied again the same way; once the platform has passed it, members can be added
		verifiedByThePlatform(org);
		shadowOf(auth).receiveResult(toApply, 1, null);
		OrgAuthUI verified = Robolectric.buildActivity(OrgAuthUI.class, orgAction(auth, orgs, "认证成功")).setup().get();
		assertEquals("已通过", ((TextView) ((ViewGroup) verified.findViewById(R.id.state)).getChildAt(1)).getText().toString());
		// On a verified org, commit opens AuthedOrgAddMember.
		verified.findViewById(R.id.commit).performClick();
		final AuthedOrgAddMember add = Robolectric.buildActivity(AuthedOrgAddMember.class,
				TestEnv.started(AuthedOrgAddMember.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The content view becomes visible only after the member prices have loaded.
		TestEnv.idleUntil("the prices", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return add.findViewById(R.id.content).getVisibility() == View.VISIBLE;
			}
		});
		((EditText) add.findViewById(R.id.nums)).setText("10");
		// 10 members priced at 2000.00, which is 200 per member at the prices the backend returns.
		assertEquals("所需金额：2000.00元", ((TextView) add.findViewById(R.id.need_price)).getText().toString());
		add.findViewById(R.id.commit).performClick();
		OrgJobsTest.confirm(null, "提示");
		OrgJobsTest.waitUntilFinished(add);
		Row asked = TestEnv.first("orgAddMembers", "org_id", org);
		// The request is stored unpaid, with state 0, 10 members and money 2000.
		assertTrue(asked.is("org_add_member", 10) && asked.is("money", 2000) && asked.is("state", 0));
	}

	/**
	 * Waits until the org verification list's first row offers that action, taps it and returns
	 * the OrgAuthUI it opens.
	 */
	static Intent orgAction(final AuthUI auth, final OrgAuth orgs, final String action) throws Exception {
		// A one-element array lets the anonymous Condition pass the matched row back out.
		final View[] row = new View[1];
		shadowOf(Looper.getMainLooper()).idle();
		// Idles, then forces a reload, so that the list shows the backend's latest state rather
		// than what it loaded before.
		orgs.reLoad();
		TestEnv.idleUntil("the org's " + action, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				ListView list = orgs.listView.getRefreshableView();
				// Stays null while the adapter is unset or the data list is empty, so the
				// condition keeps retrying instead of failing on row 0.
				row[0] = list.getAdapter() == null || orgs.list.isEmpty() ? null : OrgJobsTest.row(list, 0);
				return row[0] != null && action.equals(((TextView) row[0].findViewById(R.id.look)).getText().toString());
			}
		});
		row[0].findViewById(R.id.look).performClick();
		// The tap starts OrgAuthUI for a result from auth; the caller uses the returned intent
		// both to build that screen and later to feed its result back.
		return startedForResult(auth, OrgAuthUI.class);
	}

	/**
	 * Waits until the activity (or one of its pages) starts that one for a result, and returns its
	 * intent.
	 */
	static Intent startedForResult(final Activity host, final Class<?> started) throws Exception {
		final Intent[] found = new Intent[1];
		TestEnv.idleUntil(started.getSimpleName(), new TestEnv.Condition() {
			@Override
			public boolean holds() {
				ShadowActivity.IntentForResult next;
				// Drains the queue of activities started for a result and discards entries for
				// other classes, so a later caller cannot fetch those entries.
				while ((next = shadowOf(host).getNextStartedActivityForResult()) != null) {
					if (started.getName().equals(next.intent.getComponent().getClassName())) {
						found[0] = next.intent;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * The phone's media store, which the pickers' answers are looked up in: each picked picture a
	 * small PNG file.
	 */
	public static class Pictures extends ContentProvider {
		/**
		 * Static and never cleared, so it is shared across all tests and both test classes; a
		 * path's index in the list is its URI id.
		 */
		static final List<String> paths = new ArrayList<String>();

		/**
		 * Writes an 8x8 RGB PNG to a temp file and returns an images URI whose id is the new
		 * index: the first picture added gets id 0, the next gets 1, and so on.
		 */
		static Uri add(String name) throws Exception {
			File file = File.createTempFile("picked", "_" + name);
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
			paths.add(file.getPath());
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { paths.get((int) ContentUris.parseId(uri)) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports the same PNG type.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are unsupported: insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void j102_famousTeacherVerificationPassedByTheOrgsAdmin() throws Exception {
		String owner = TestEnv.newUser("孔老师", "pass102", TestEnv.newPhone());
		final String teacher = TestEnv.newUser("曹老师", "pass102", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "pass102", "孔庙实验学校", 2);
		// The teacher asks to join the org directly through the backend, using a session of their
		// own.
		TestEnv.post("requestForJoinOrg", OrgJobsTest.session(teacher, "pass102"), "id", String.valueOf(org));
		Robolectric.buildContentProvider(Pictures.class).create("media");
		AppCenterUI main = TestEnv.signIn(owner, "pass102");
		// The org is verified first, and the teacher's application below names this org.
		verifiedByThePlatform(org);

		// the teacher applies with the certificate and an honour
		TeacherAuth page = openTeacherAuth(teacher);
		final AuthUI auth = (AuthUI) page.getActivity();
		View form = page.getView();
		// The spinner is the first child of the org container.
		final Spinner orgs = (Spinner) ((ViewGroup) form.findViewById(R.id.org)).getChildAt(0);
		TestEnv.idleUntil("the orgs to apply to", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The spinner must list two entries before index 1, the entry the stored org_id
				// later matches, is selected.
				return orgs.getAdapter() != null && orgs.getAdapter().getCount() == 2;
			}
		});
		TestEnv.idleUntilAnswered();
		orgs.setSelection(1);
		// teach_provide picks the certificate and add picks an honour, and each pick is answered
		// with a new Pictures URI.
		form.findViewById(R.id.teach_provide).performClick();
		shadowOf(auth).receiveResult(TestEnv.nextForResult(auth, Intent.ACTION_PICK).intent, Activity.RESULT_OK,
				new Intent().setData(Pictures.add("certificate.png")));
		form.findViewById(R.id.add).performClick();
		shadowOf(auth).receiveResult(TestEnv.nextForResult(auth, Intent.ACTION_PICK).intent, Activity.RESULT_OK,
				new Intent().setData(Pictures.add("honour.png")));
		form.findViewById(R.id.commit).performClick();
		assertEquals("审核中...", teacherAuthState(page));
		Row applied = TestEnv.first("teacherAuths", "user_stag", teacher);
		assertTrue(applied.is("org_id", org) && applied.is("state", 1));
		// The application has exactly one row in teacherAuthPics.
		assertEquals(1, TestEnv.table("teacherAuthPics").where("teacher_auth_info_id", applied.id()).size());

		// the org's admin opens it from the org's members and passes it
		TestEnv.tab(TestEnv.signIn(owner, "pass102"), 2).findViewById(R.id.org_power).performClick();
		OrgPowerUI power = Robolectric.buildActivity(OrgPowerUI.class, TestEnv.started(OrgPowerUI.class)).setup().get();
		final ListView powers = (ListView) power.findViewById(R.id.list);
		TestEnv.idleUntil("the managed org", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return powers.getAdapter() != null && powers.getAdapter().getCount() == 1;
			}
		});
		// power5 on the only org row opens OrgManagerUI.
		OrgJobsTest.row(powers, 0).findViewById(R.id.power5).performClick();
		OrgManagerUI manager = Robolectric.buildActivity(OrgManagerUI.class, TestEnv.started(OrgManagerUI.class)).setup().get();
		final MemberManager members = page(manager, MemberManager.class);
		TestEnv.listed(members, 2);
		// Finds the teacher's row by user_stag rather than by position, because the test does not
		// fix the order of the members.
		for (int i = 0; i < members.list.size(); i++) {
			if (teacher.equals(((MembersInfos) members.list.get(i)).user_stag)) {
				TextView review = (TextView) OrgJobsTest.row(members.listView.getRefreshableView(), i).findViewById(R.id.auth);
				assertEquals("名师认证待审核", review.getText().toString());
				review.performClick();
			}
		}
		// The review tap started TeacherAuthManageUI for a result from manager, and the screen is
		// built from that intent.
		TeacherAuthManageUI judge = Robolectric.buildActivity(TeacherAuthManageUI.class,
				startedForResult(manager, TeacherAuthManageUI.class)).setup().get();
		judge.findViewById(R.id.pass).performClick();
		OrgJobsTest.confirm(null, "提示");
		OrgJobsTest.waitUntilFinished(judge);
		// Passing stores state 2, and the teacher's own page then shows 认证通过.
		assertEquals(2, TestEnv.first("teacherAuths", "id", applied.id()).num("state"));

		assertEquals("认证通过", teacherAuthState(openTeacherAuth(teacher)));
	}

	/**
	 * Signs in and opens 认证 → 名师认证.
	 */
	static TeacherAuth openTeacherAuth(String stag) throws Exception {
		// The password pass102 is hard-coded, so this works only for users created with it; page 2
		// is the teacher verification page.
		TestEnv.tab(TestEnv.signIn(stag, "pass102"), 2).findViewById(R.id.auth).performClick();
		AuthUI auth = Robolectric.buildActivity(AuthUI.class, TestEnv.started(AuthUI.class)).setup().get();
		auth.pager.setCurrentItem(2);
		final TeacherAuth page = (TeacherAuth) ((AuthAdapter) auth.pager.getAdapter()).preparePagers[2];
		TestEnv.idleUntil("the teacher verification page", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Accepts either id, because the page may show either of its two layouts.
				return page.getView() != null && (page.getView().findViewById(R.id.teach_provide) != null
						|| page.getView().findViewById(R.id.teach_provide1) != null);
			}
		});
		return page;
	}

	/**
	 * The state its summary shows, once it shows one.
	 */
	static String teacherAuthState(final TeacherAuth page) throws Exception {
		TestEnv.idleUntil("the application's state", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits for passtime to exist and for the second child of the state group to have
				// text, then returns that text.
				View state = page.getView().findViewById(R.id.passtime);
				return state != null && ((TextView) ((ViewGroup) page.getView().findViewById(R.id.state)).getChildAt(1)).length() > 0;
			}
		});
		return ((TextView) ((ViewGroup) page.getView().findViewById(R.id.state)).getChildAt(1)).getText().toString();
	}

	/**
	 * The org's admin (signed in) applies for its verification through the route OrgAuthPriceUI
	 * calls, and the platform passes it (no screen of the app does).
	 */
	static void verifiedByThePlatform(int org) throws Exception {
		// Sends 20 members and date scope 2 with the licence file, using the session that
		// TestEnv.call carries.
		RequestParams apply = new RequestParams("orgAuthInfo.org_id", org);
		apply.put("orgAuthDetail.org_auth_numbers", 20);
		apply.put("orgAuthDetail.org_auth_date_scope", 2);
		// The licence is a fresh Pictures file, located by the id of the URI that add returns.
		apply.put("pic", new File(Pictures.paths.get((int) ContentUris.parseId(Pictures.add("licence.png")))));
		String id = new JSONObject(TestEnv.call("uploadOrgAuthInfo.html", apply)).getString("id");
		// Sets state 2 and pass_time directly on the stored row while holding the store's lock.
		synchronized (BackendServer.get().store) {
			TestEnv.table("orgAuths").get(Integer.parseInt(id)).with("state", 2).put("pass_time", BackendServer.now());
		}
	}

	@Test
	public void j104_whoRegistersThroughMyInviteLinkBecomesMyReferral() throws Exception {
		String stag = TestEnv.newUser("陈老师", "pass104", TestEnv.newPhone());
		RecommendUI recommend = openRecommend(TestEnv.signIn(stag, "pass104"));
		assertEquals("我的尚课号：" + stag, ((TextView) recommend.findViewById(R.id.soke_id)).getText().toString());
		String link = ((TextView) recommend.findViewById(R.id.recommend_link)).getText().toString();
		// The link is the recommend_url string followed by ?user_stag= and the referrer's id.
		assertEquals(recommend.getString(R.string.recommend_url) + "?user_stag=" + stag, link);

		// a friend's phone, where no one has signed in, opens the link
		Application app = RuntimeEnvironment.getApplication();
		// Clears the saved credentials and the cookie store so that the splash screen runs as it
		// would on a device where no one has signed in.
		SharedUtils.putString(app, "username", "");
		SharedUtils.putString(app, "password", "");
		SokeApi.myCookieStore = null;
		// The splash screen opens with the link as an ACTION_VIEW intent on the backend's base URL
		// and leads through LoginActiviy to RegistActivity.
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(TestEnv.baseUrl() + link))).setup();
		Robolectric.buildActivity(LoginActiviy.class, TestEnv.started(LoginActiviy.class)).setup();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, TestEnv.started(RegistActivity.class)).setup().get();
		// The recommend field is prefilled from the link's user_stag.
		assertEquals(stag, ((EditText) regist.findViewById(R.id.recommend)).getText().toString());
		TestEnv.idleUntil("the captcha image", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Registering needs the captcha the backend generated for this session, so the
				// test waits until both the session and its captcha exist.
				return ApiClientHelper.getSession() != null && BackendServer.captchaFor(ApiClientHelper.getSession()) != null;
			}
		});
		String phone = TestEnv.newPhone();
		((EditText) regist.findViewById(R.id.user)).setText("褚老师");
		((EditText) regist.findViewById(R.id.phone_num)).setText(phone);
		((EditText) regist.findViewById(R.id.pwd_first)).setText("pass1041");
		((EditText) regist.findViewById(R.id.pwd_second)).setText("pass1041");
		((CheckBox) regist.findViewById(R.id.agree)).setChecked(true);
		((EditText) regist.findViewById(R.id.piccheck)).setText(BackendServer.captchaFor(ApiClientHelper.getSession()));
		regist.findViewById(R.id.regist).performClick();
		TestEnv.waitForDialog(null, "注册成功");
		// The new user's recommendor_id is the owner of the link.
		assertEquals(stag, TestEnv.user("phone", phone).str("recommendor_id"));
	}

	@Test
	public void j105_myReferrerAndMyDirectAndIndirectReferrals() throws Exception {
		final String a = TestEnv.newUser("卫老师", "pass105", TestEnv.newPhone());
		String b = TestEnv.newUser("蒋老师", "pass105", TestEnv.newPhone());
		// c is created with b as its referrer, so once b sets a, the chain runs a, then b, then c.
		String c = TestEnv.newUser("沈老师", "pass105", TestEnv.newPhone(), b);
		RecommendUI recommend = openRecommend(TestEnv.signIn(b, "pass105"));
		final View referee = page(recommend, MyReferee.class).getView();
		TestEnv.idleUntil("the search for a referrer", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The search field is shown only while b has no referrer.
				return referee.findViewById(R.id.searche_sokeid) != null && referee.findViewById(R.id.searche_sokeid).isShown();
			}
		});
		((EditText) referee.findViewById(R.id.searche_sokeid)).setText(a);
		referee.findViewById(R.id.to_search).performClick();
		TestEnv.idleUntil("the referrer found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return referee.findViewById(R.id.sure).isShown();
			}
		});
		assertEquals("昵称：卫老师", ((TextView) referee.findViewById(R.id.nick)).getText().toString());
		// Setting the referrer takes two dialogs: the warning is confirmed, then the 提示 dialog
		// that follows it.
		referee.findViewById(R.id.sure).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForDialog(warning, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("my referrer shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !referee.findViewById(R.id.searche_sokeid).isShown() && referee.findViewById(R.id.recommmend_info).isShown()
						&& ("尚课号：" + a).equals(((TextView) referee.findViewById(R.id.soke_id)).getText().toString());
			}
		});
		assertEquals(a, TestEnv.user("user_stag", b).str("recommendor_id"));
		// Setting a referrer also makes the two users friends in both directions.
		assertTrue(MessagesRoutes.areFriends(BackendServer.get().store, a, b) && MessagesRoutes.areFriends(BackendServer.get().store, b, a));

		recommend = openRecommend(TestEnv.signIn(a, "pass105"));
		ViewPager pager = (ViewPager) recommend.findViewById(R.id.contentPager);
		// Page 2 is the list of direct referrals, and page 3 below is the list of second-level
		// referrals.
		pager.setCurrentItem(2);
		MyRecommendList direct = page(recommend, MyRecommendList.class);
		assertEquals(b, referrals(direct, 1).get(0).user_stag);
		// the referral's own referrals, from its row
		OrgJobsTest.row(direct.listView.getRefreshableView(), 0).findViewById(R.id.second).performClick();
		RecommendListUI theirs = Robolectric.buildActivity(RecommendListUI.class, TestEnv.started(RecommendListUI.class)).setup().get();
		assertEquals(c, referrals(page(theirs, MyRecommendsList.class), 1).get(0).user_stag);
		pager.setCurrentItem(3);
		assertEquals(c, referrals(page(recommend, SecondRecommendList.class), 1).get(0).user_stag);
	}

	static RecommendUI openRecommend(AppCenterUI main) throws Exception {
		TestEnv.tab(main, 2).findViewById(R.id.recommend).performClick();
		RecommendUI recommend = Robolectric.buildActivity(RecommendUI.class, TestEnv.started(RecommendUI.class)).setup().get();
		// Idles once after setup so that the pages' first loads are posted.
		shadowOf(Looper.getMainLooper()).idle();
		return recommend;
	}

	/**
	 * The pager's page of that class, made.
	 */
	static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) throws Exception {
		// Idles first so that pending fragment transactions finish, then returns the first
		// top-level fragment of the type or fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * The referrals a list page shows, once it shows that many.
	 */
	@SuppressWarnings("unchecked")
	static List<RecommendedListInfo.BasicUser> referrals(final BasePagerFragment page, final int count) throws Exception {
		TestEnv.idleUntil(count + " referrals", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Both the data list must hold exactly count entries and the adapter must show at
				// least count, so the data and the view agree; the page's own list is returned.
				return page.list.size() == count && page.listView.getRefreshableView().getAdapter() != null
						&& page.listView.getRefreshableView().getAdapter().getCount() >= count;
			}
		});
		return page.list;
	}

	/**
	 * Waits until the page shows the view (of its form or its summary) that holds that id.
	 */
	static View waitForShown(final PersonalAuth page, final int id) throws Exception {
		TestEnv.idleUntil("the page with " + id, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// isShown also requires every ancestor to be visible; the whole page view is
				// returned, not the view that was found.
				return page.getView() != null && page.getView().findViewById(id) != null
						&& page.getView().findViewById(id).isShown();
			}
		});
		return page.getView();
	}

	/**
	 * Opens the region picker once its lists are loaded and takes its first entries.
	 */
	static void pickFirstRegion(View form) throws Exception {
		final TextView location = (TextView) form.findViewById(R.id.set_location);
		final View row = form.findViewById(R.id.local);
		TestEnv.idleUntil("the region picker", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Clicks the row on each check until a dialog that is not an AlertDialog shows,
				// because the picker opens only once its lists are loaded.
				row.performClick();
				Dialog picker = ShadowDialog.getLatestDialog();
				return picker != null && picker.isShowing() && !(picker instanceof AlertDialog);
			}
		});
		// The picker starts on its first entries, so 确定 takes them, and the location text must
		// then be non-empty.
		findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		assertTrue(location.getText().length() > 0);
	}

	/**
	 * Depth-first search in child order that returns the first Button with exactly that text, or
	 * null if there is none.
	 */
	static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
