/*
 * Runs the sponsored-activity jobs the way a user would on the screens, under Robolectric with a
 * paused main looper, against the in-process BackendServer. Setup the test isn't about is done
 * straight through the routes: teachers with orgs, activities posted as the create screen sends
 * them, and amounts agreed on the sponsor's behalf. Robolectric only records the activities a
 * screen starts, so each next screen is built from the intent TestEnv.started returns. A picker's
 * result is handed back to the screen that asked with receiveResult. Tests idle the looper or poll
 * with TestEnv.idleUntil before asserting. Outcomes are read back from BackendServer's tables.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.CreateListenFromActivityUI;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareListenDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityLiveList;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponActivitiyOrgList;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponActivityBaseInfoFragment;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActReportGetOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeListUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateActivityBySponorUI;
import com.belrador.shiyouhui.ui.activity.detail.GetSponorOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.SearchPersonUI;
import com.belrador.shiyouhui.ui.activity.detail.SponActivityMemberManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.AudienceRangeManageFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponorActivityMemberManage;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import backend.BackendServer;
import backend.Row;

/**
 * Sponsored activities (赞助活动), J63–J68: each job from the login screen, Mine → 活动 → 赞助, as a
 * user runs it. Orgs, activities and sponsorships a job doesn't make itself come from the routes
 * the screens call, on other phones.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SponsoredJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * A teacher who has an org (its admin), on another phone: {user_stag, session, org id}.
	 */
	static String[] teacherWithOrg(String name, String password, String org) throws Exception {
		// A new user on their own phone signs in and creates the org. Index 1 of the result is the
		// session id, used as the JSESSIONID cookie. Index 2 is the org id as a string, used as
		// organizer, sponsor or audience value.
		String stag = TestEnv.newUser(name, password, TestEnv.newPhone());
		String[] session = PublicActivityJobsTest.signedIn(stag, password);
		return new String[] { stag, session[0], "" + PublicActivityJobsTest.createdAnOrg(session, org) };
	}

	/**
	 * Teachers with their orgs (names and org names in pairs, the orgs' names ending in the tag).
	 */
	static String[][] teachers(String tag, String password, String... namesAndOrgs) throws Exception {
		// Integer division pairs the arguments. Eight strings make four teachers; an odd last name
		// would be dropped. Each org name gets the tag appended, so searches by name find only
		// this test's orgs.
		String[][] teachers = new String[namesAndOrgs.length / 2][];
		for (int i = 0; i < teachers.length; i++) {
			teachers[i] = teacherWithOrg(namesAndOrgs[2 * i], password, namesAndOrgs[2 * i + 1] + tag);
		}
		return teachers;
	}

	/**
	 * A document in the phone's download folder.
	 */
	static File document(String name, int size) throws Exception {
		// Written under DownloadUtils.DOWNLOAD_ROOTPATH, where FolderActivity lists files. Parent
		// folders are made first, and an existing file of that name is overwritten. Every byte is
		// 'p', so document("a.pdf", 3000) gives a 3000-byte file whose length is checked after
		// download.
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) 'p');
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Creates a sponsored activity as CreateActivityBySponorUI sends it (multipart, from the
	 * creator's phone): from tomorrow for that many days, public, with a document (taken from the
	 * download folder again once sent), the members named taking part; returns its id.
	 */
	static int launch(String[] creator, String sponsorOrg, String title, String limitType, String limitString,
			String applyState, int days, String... members) throws Exception {
		// The fields CreateActivityBySponorUI posts. isSponsorship and the sponsor org's id mark
		// it sponsored, and creator[2] makes the creator's org the organizer.
		RequestParams params = new RequestParams();
		params.put("isSponsorship", "true");
		params.put("activitySponsorship.sponsorshipId", sponsorOrg);
		params.put("activityInfos.activity_title", title);
		params.put("activityInfos.activity_organizer", creator[2]);
		params.put("limitType", limitType);
		params.put("limitString", limitString);
		// Offsets in days from PublicActivityJobsTest.time. With days = 10 the activity runs from
		// day 1 to day 11, so a lesson on day 4 falls inside and one on day 15 outside.
		params.put("activityInfos.start_time", PublicActivityJobsTest.time(1));
		params.put("activityInfos.end_time", PublicActivityJobsTest.time(1 + days));
		params.put("activityInfos.activity_recommend", title + "的介绍");
		params.put("activityInfos.state", "1");
		params.put("activityInfos.acticityType", "LISTEN");
		params.put("activitySponsorship.applyState", applyState);
		// Member ids joined by commas plus a trailing comma. With no members the value is just
		// ",".
		params.put("userIds", android.text.TextUtils.join(",", members) + ",");
		File file = document(title + ".pdf", 3000);
		params.put("uploadFile", file);
		// RequestParams builds the multipart body. Its content type carries the boundary, which is
		// why it is copied to the request header below.
		HttpEntity form = params.getEntity(new BlackholeHttpResponseHandler());
		HttpURLConnection connection = (HttpURLConnection) new URL(TestEnv.baseUrl() + "insertActivityInfo.html")
				.openConnection();
		connection.setDoOutput(true);
		// The creator's session rides in the cookie, so the server takes the creator as the
		// activity's user.
		connection.setRequestProperty("Cookie", "JSESSIONID=" + creator[1]);
		connection.setRequestProperty("Content-Type", form.getContentType().getValue());
		OutputStream out = connection.getOutputStream();
		form.writeTo(out);
		out.close();
		// The local copy is removed once sent. A later read of the document therefore has to come
		// from the server.
		file.delete();
		// The answer is read as UTF-8 JSON, and its "id" is the new activity's id.
		return new JSONObject(new String(TestEnv.read(connection.getInputStream()), "UTF-8")).getInt("id");
	}

	/**
	 * Signs in, Mine → 活动 → 赞助, on that tab (0 所有活动, 1 我管理的活动, 2 我参加的活动, 3 我赞助的活动)
	 * once its list has come.
	 */
	static BasePagerFragment<?> sponsored(String stag, String password, int tab) throws Exception {
		// The right button switches to the sponsored view, and the pager moves to the tab. The
		// looper is idled so the page switch runs, and idleUntilAnswered waits for the list's
		// request before the page is returned.
		ActivityController<MyActivitiesUI> controller = PublicActivityJobsTest.openActivities(stag, password);
		MyActivitiesUI activities = controller.get();
		activities.findViewById(R.id.right).performClick();
		activities.pager.setCurrentItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		TestEnv.idleUntilAnswered();
		return activities.adapter.pagers3[tab];
	}

	/**
	 * Taps the list's row and returns the items of the 操作 dialog it opens.
	 */
	static AlertDialog operations(BasePagerFragment<?> page, int position) throws Exception {
		// Remembers the latest dialog before the tap, so waitForDialog can tell the new 操作 dialog
		// from older ones. The header count is added because the refreshable list puts header rows
		// before the data; position 0 is the first data row.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = page.listView.getRefreshableView();
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + position);
		return TestEnv.waitForDialog(before, "操作");
	}

	static String[] items(AlertDialog dialog) {
		// The dialog's items as strings, so assertArrayEquals can compare them with literals.
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].toString();
		}
		return texts;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Confirms the dialog with that title shown after the one given.
	 */
	static void confirm(AlertDialog before, String title) throws Exception {
		// Waits for a newer dialog with that title, presses its positive button, then idles so the
		// work the click posts runs before returning.
		TestEnv.waitForDialog(before, title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * On a picker screen (search field "et", button "search", list "listview"): types the text,
	 * searches, taps the first row and confirms; hands the result back to the screen that asked.
	 */
	static void pick(Activity from, ShadowActivity.IntentForResult asked, Class<? extends Activity> picker,
			String typed) throws Exception {
		// The picker is built from the intent the asking screen started it with. It must finish
		// after the confirm. Its result code and intent go back under that same intent, so the
		// asking screen's onActivityResult sees the request it made.
		final Activity screen = Robolectric.buildActivity(picker, asked.intent).setup().get();
		((EditText) screen.findViewById(R.id.et)).setText(typed);
		screen.findViewById(R.id.search).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.listview);
		// Polls until the search's answer has filled the adapter, since only then is there a first
		// row to tap.
		TestEnv.idleUntil("the search's rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).performItemClick(0);
		confirm(before, "提示");
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Row activity(int id) {
		// Reads the activity's stored row while holding the store's lock and wraps it in a Row.
		synchronized (BackendServer.get().store) {
			return new Row(TestEnv.table("sponsorActivities").get(id));
		}
	}

	static Row member(int id, String stag) {
		// The membership row matching both the activity and the user; the assertions below compare
		// its attend_state.
		return TestEnv.first("sponsorActivityMembers", "activity_id", id, "user_stag", stag);
	}

	@Test
	public void j63_browseSearchReadTheDocumentAndJoin() throws Exception {
		// newPhone gives a fresh value, so the tag makes titles and org names unique to this run.
		String tag = "J63" + TestEnv.newPhone();
		String[] creator = teacherWithOrg("魏老师", "pass63", "魏家庄小学" + tag);
		String[] sponsor = teacherWithOrg("蒋老师", "pass63", "蒋氏教育基金" + tag);
		// Two activities by the same creator and sponsor, so the title search has to narrow to one
		// row.
		int id = launch(creator, sponsor[2], "书法比赛" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10);
		launch(creator, sponsor[2], "朗诵比赛" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10);
		String stag = TestEnv.newUser("沈老师", "pass63", TestEnv.newPhone());

		// 所有活动: the search by title
		BasePagerFragment<?> all = sponsored(stag, "pass63", 0);
		((EditText) all.getView().findViewById(R.id.et)).setText("书法比赛" + tag);
		all.search.performClick();
		PublicActivityJobsTest.waitForRows(all, 1);
		View row = PublicActivityJobsTest.row(all, 0);
		assertEquals("主题：书法比赛" + tag, text(row, R.id.title));
		assertEquals("组织单位：魏家庄小学" + tag, text(row, R.id.create_org));
		assertEquals("赞助单位：蒋氏教育基金" + tag, text(row, R.id.range));

		// 查看附件: the document comes down to the cache folder and opens in PDFPreviewUI
		AlertDialog operations = operations(all, 0);
		// For someone who hasn't joined, the menu offers the document, sign-up and details.
		assertArrayEquals(new String[] { "查看附件", "报名", "活动详情" }, items(operations));
		shadowOf(operations).clickOnItem(0);
		// Choosing the document starts PDFPreviewUI with a "path" extra. Its name and 3000-byte
		// length match what launch uploaded, although launch deleted the local file.
		Intent preview = TestEnv.started(PDFPreviewUI.class);
		File read = new File(preview.getStringExtra("path"));
		assertEquals("书法比赛" + tag + ".pdf", read.getName());
		assertEquals(3000, read.length());

		// 报名: asked to take part, the row says so and 报名 is no longer offered
		shadowOf(operations(all, 0)).clickOnItem(1);
		TestEnv.idleUntil("the row to show the request", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "状态：已报名，审核中".equals(text(PublicActivityJobsTest.row(all, 0), R.id.org_rang));
			}
		});
		// Signing up yourself stores attend_state 10. In j66, a member added by the manager is
		// stored with 11.
		assertEquals(10, member(id, stag).num("attend_state"));
		// The same row's menu now lacks 报名.
		assertArrayEquals(new String[] { "查看附件", "活动详情" }, items(operations(all, 0)));
	}

	@Test
	public void j65_createASponsoredActivityWithItsSponsorAudienceAndDocument() throws Exception {
		String tag = "J65" + TestEnv.newPhone();
		String stag = TestEnv.newUser("韩老师", "pass65", TestEnv.newPhone());
		// The creator's own org, which the server stores as the organizer.
		int org = PublicActivityJobsTest.createdAnOrg(PublicActivityJobsTest.signedIn(stag, "pass65"), "韩庄中学" + tag);
		String[] sponsor = teacherWithOrg("杨老师", "pass65", "杨氏文教基金" + tag);
		String[] audience = teacherWithOrg("朱老师", "pass65", "朱家湾小学" + tag);
		// Placed in the download folder before FolderActivity opens, so that screen lists it.
		File file = document("方案" + tag + ".pdf", 4000);

		ActivityController<MyActivitiesUI> controller = PublicActivityJobsTest.openActivities(stag, "pass65");
		MyActivitiesUI activities = controller.get();
		activities.findViewById(R.id.right).performClick();
		((RelativeLayout) activities.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		Intent toCreate = TestEnv.started(CreateActivityBySponorUI.class);
		CreateActivityBySponorUI create = Robolectric.buildActivity(CreateActivityBySponorUI.class, toCreate).setup()
				.get();
		// With nothing filled, the commit asks for the title. With only the title, it asks for the
		// document.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "您还没填写活动主题");
		((EditText) create.findViewById(R.id.title)).setText("公开课大赛" + tag);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "您还没有选择活动详情文档");

		// the sponsor, found by name (getOrgAuthInFoForSeach)
		create.findViewById(R.id.set_sponor).performClick();
		// The sponsor is found by name on GetSponorOrgUI; the chosen name then shows on the
		// set_sponor field.
		pick(create, shadowOf(create).getNextStartedActivityForResult(), GetSponorOrgUI.class, "杨氏文教基金" + tag);
		assertEquals("杨氏文教基金" + tag, text(create.findViewById(android.R.id.content), R.id.set_sponor));

		// the audience: one org, chosen on AudienceRangeListUI → ActReportGetOrgUI
		((Spinner) create.findViewById(R.id.audience_range)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		create.findViewById(R.id.set_audience_range).performClick();
		ShadowActivity.IntentForResult toRange = shadowOf(create).getNextStartedActivityForResult();
		AudienceRangeListUI range = Robolectric.buildActivity(AudienceRangeListUI.class, toRange.intent).setup().get();
		range.findViewById(R.id.bar_right_button).performClick();
		pick(range, shadowOf(range).getNextStartedActivityForResult(), ActReportGetOrgUI.class, "朱家湾小学" + tag);
		// Going back from the range list asks to confirm. Confirming finishes it with the chosen
		// orgs as its result, which is handed to the create screen.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		range.findViewById(R.id.back).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(create).receiveResult(toRange.intent, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());

		// the document, from FolderActivity
		create.findViewById(R.id.choosefile).performClick();
		ShadowActivity.IntentForResult toFolder = shadowOf(create).getNextStartedActivityForResult();
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, toFolder.intent).setup().get();
		ListView files = (ListView) folder.findViewById(R.id.files);
		// Finds the document's row by File equality, then taps and confirms it. Any other files in
		// the folder are left alone.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) {
				before = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(files).performItemClick(i);
				confirm(before, "提示");
			}
		}
		shadowOf(create).receiveResult(toFolder.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
		assertEquals(file.getName(), text(create.findViewById(android.R.id.content), R.id.filename));

		// Start two days on and end nine days on, set through the date pickers.
		PublicActivityJobsTest.setTime(create, R.id.start, 2);
		PublicActivityJobsTest.setTime(create, R.id.end, 9);
		// With everything but the description, the commit asks for it. With the description set,
		// the screen finishes with result code 3.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "您还没有填写活动简介");
		((EditText) create.findViewById(R.id.des)).setText("各校选派一名教师");
		create.findViewById(R.id.commit_button).performClick();
		waitUntilFinished(create);
		assertEquals(3, shadowOf(create).getResultCode());

		Row stored = TestEnv.first("sponsorActivities", "activity_title", "公开课大赛" + tag);
		assertEquals(stag, stored.str("activity_user_stag"));
		assertEquals(org, stored.num("activity_organizer"));
		assertEquals(sponsor[2], stored.str("sponsorshipId"));
		// applyState is AUTHORIZEBYMANAGER although the test never chose one. result starts as
		// APPLICATION until a sponsor agrees.
		assertEquals("AUTHORIZEBYMANAGER", stored.str("applyState"));
		assertEquals("APPLICATION", stored.str("result"));
		assertEquals("ORG", stored.str("limitType"));
		assertEquals(audience[2], TestEnv.first("sponsorActivityLimits", "activity_id", stored.id()).str("value"));
		// BackendServer keeps uploaded files by path. This path is keyed by the activity id and
		// holds all 4000 bytes.
		assertEquals(4000, BackendServer.get().files.get("upload/sponsorActivity/" + stored.id() + "/" + file.getName()).length);
		file.delete();

		// 我管理的活动, reloaded after the result, lists it
		shadowOf(activities).receiveResult(toCreate, 3, null);
		controller.pause().resume();
		activities.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		BasePagerFragment<?> mine = activities.adapter.pagers3[1];
		PublicActivityJobsTest.waitForRows(mine, 1);
		View row = PublicActivityJobsTest.row(mine, 0);
		assertEquals("主题：公开课大赛" + tag, text(row, R.id.title));
		// A new activity awaiting its sponsor shows 审核中.
		assertEquals("状态：审核中", text(row, R.id.org_rang));
	}

	static void waitUntilFinished(final Activity screen) throws Exception {
		// The description names the screen's class, so a timeout says which screen never finished.
		TestEnv.idleUntil(screen.getClass().getSimpleName() + " to finish", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return screen.isFinishing();
			}
		});
	}

	/**
	 * The sponsor's admin agrees with that amount, as the sponsor's lists send it.
	 */
	static void sponsorWith(String[] sponsor, int id, double tokens, String amount) throws Exception {
		// Funds the sponsor's org first, then posts the amount with the sponsor admin's session.
		// The answer must be exactly {"state":"1"}.
		WalletJobsTest.giveOrg(Integer.parseInt(sponsor[2]), tokens);
		assertEquals("{\"state\":\"1\"}", TestEnv.post("sponsorshipAmountSet", new String[] { sponsor[1] },
				"activity_id", "" + id, "amountOfSponsorship", amount));
	}

	@Test
	public void j66_myActivityGetsAMemberAndItsAudienceChanges() throws Exception {
		String tag = "J66" + TestEnv.newPhone();
		// Four teachers, each with an org: creator, sponsor, and two audience orgs.
		String[][] t = teachers(tag, "pass66",
				"秦老师", "秦川中学", "尤老师", "尤氏基金", "许老师", "许村小学", "何老师", "何庄小学");
		String[] creator = t[0], sponsor = t[1], first = t[2], second = t[3];
		// limitType ORG with the first audience org's id, so that org is the activity's only
		// audience.
		int id = launch(creator, sponsor[2], "教案评比" + tag, "ORG", first[2], "AUTHORIZEBYMANAGER", 10);
		sponsorWith(sponsor, id, 100, "50");
		String joiner = TestEnv.newUser("吕老师", "pass66", TestEnv.newPhone());

		// 我管理的活动 → the row → 参与人 → 添加: the person found by 尚课号
		BasePagerFragment<?> mine = sponsored(creator[0], "pass66", 1);
		PublicActivityJobsTest.waitForRows(mine, 1);
		// No members yet, so the row shows 人数：0.
		assertEquals("人数：0", text(PublicActivityJobsTest.row(mine, 0), R.id.state));
		AlertDialog operations = operations(mine, 0);
		// The manager's menu adds 参与人 and 观众管理 and has no 报名.
		assertArrayEquals(new String[] { "查看附件", "参与人", "观众管理", "活动详情" }, items(operations));
		shadowOf(operations).clickOnItem(1);
		SponActivityMemberManageUI members = Robolectric.buildActivity(SponActivityMemberManageUI.class,
				TestEnv.started(SponActivityMemberManageUI.class)).setup().get();
		final SponorActivityMemberManage people = (SponorActivityMemberManage) members.getSupportFragmentManager()
				.findFragmentById(R.id.list);
		// Waits for the member list's first, empty answer before adding, so the count of one
		// afterwards is the new member.
		PublicActivityJobsTest.waitForRows(people, 0);
		members.findViewById(R.id.bar_right_button).performClick();
		pick(members, shadowOf(members).getNextStartedActivityForResult(), SearchPersonUI.class, joiner);
		PublicActivityJobsTest.waitForRows(people, 1);
		assertEquals("尚课号:" + joiner, text(PublicActivityJobsTest.row(people, 0), R.id.info1));
		// Added by the manager, the member is stored with attend_state 11.
		assertEquals(11, member(id, joiner).num("attend_state"));

		// 观众管理: the audience's org, another added, the first removed
		shadowOf(operations(mine, 0)).clickOnItem(2);
		AudienceRangeManageUI manage = Robolectric.buildActivity(AudienceRangeManageUI.class,
				TestEnv.started(AudienceRangeManageUI.class)).setup().get();
		AudienceRangeManageFragment orgs = (AudienceRangeManageFragment) manage.getSupportFragmentManager()
				.findFragmentById(R.id.manage_list);
		// The audience list starts with the org named at launch.
		PublicActivityJobsTest.waitForRows(orgs, 1);
		assertEquals("许村小学" + tag, text(PublicActivityJobsTest.row(orgs, 0), R.id.title));
		manage.findViewById(R.id.bar_right_button).performClick();
		pick(manage, shadowOf(manage).getNextStartedActivityForResult(), ActReportGetOrgUI.class, "何庄小学" + tag);
		PublicActivityJobsTest.waitForRows(orgs, 2);
		assertTrue(TestEnv.first("sponsorActivityLimits", "activity_id", id, "value", second[2]) != null);
		// Deleting the first org leaves the second as the only audience row, both on the server
		// and in the fragment's list.
		PublicActivityJobsTest.row(orgs, 0).findViewById(R.id.delete).performClick();
		PublicActivityJobsTest.waitForRows(orgs, 1);
		assertEquals(null, TestEnv.first("sponsorActivityLimits", "activity_id", id, "value", first[2]));
		assertEquals("何庄小学" + tag, ((OrgListInfo.OrgInfoList) orgs.list.get(0)).org_name);
	}

	@Test
	public void j67_theSponsorAgreesWithAnAmountAndSettlesWhatIsLeft() throws Exception {
		String tag = "J67" + TestEnv.newPhone();
		String[] creator = teacherWithOrg("孔老师", "pass67", "孔家店小学" + tag);
		String sponsor = TestEnv.newUser("曹老师", "pass67", TestEnv.newPhone());
		String joiner = TestEnv.newUser("严老师", "pass67", TestEnv.newPhone());
		// Opens a sponsor org account with 500 tokens. Index 0 holds the org's Row, and index 1
		// the OrgManagerUI it is managed on.
		Object[] opened = WalletJobsTest.openOrgAccount(sponsor, "pass67", "曹氏教育基金会", 500);
		final String org = "" + ((Row) opened[0]).id();
		// The joiner is named as a member at creation, so the joiner never signs up and still sees
		// it under 我参加的活动.
		int id = launch(creator, org, "说课比赛" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10, joiner);

		// the org's 账户管理 → 赞助记录: 同意 with an amount (more than the balance is refused first)
		View account = ((OrgManagerUI) opened[1]).adapter.pagers[1].getView();
		account.findViewById(R.id.sponors).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BasePagerFragment<?> sponsorships = (BasePagerFragment<?>) ((OrgManagerUI) opened[1]).getSupportFragmentManager()
				.findFragmentById(R.id.account_content);
		PublicActivityJobsTest.waitForRows(sponsorships, 1);
		assertEquals("申请状态：申请中", text(PublicActivityJobsTest.row(sponsorships, 0), R.id.state));
		AlertDialog operations = operations(sponsorships, 0);
		assertArrayEquals(new String[] { "查看附件", "同意", "拒绝", "查看详情" }, items(operations));
		// 600 is more than the 500 available, so the toast shows and nothing changes. 200 then
		// passes: the sponsorship balance is 200 and the org keeps 500 − 200 = 300.
		amount(operations, 1, "600");
		TestEnv.waitForToast("当前可用余额不足");
		amount(operations(sponsorships, 0), 1, "200");
		final BasePagerFragment<?> list = sponsorships;
		TestEnv.idleUntil("the sponsorship passed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "申请状态：已通过".equals(text(PublicActivityJobsTest.row(list, 0), R.id.state));
			}
		});
		assertEquals("赞助余额：200.00(元)", text(PublicActivityJobsTest.row(sponsorships, 0), R.id.price));
		assertEquals(300, WalletJobsTest.orgTokens(org), 0.001);
		// Once a sponsor agrees, the activity's result changes from APPLICATION to PASS.
		assertEquals("PASS", activity(id).str("result"));

		// the activity ends; 我赞助的活动 → 余额转出 moves what is left back to the org
		synchronized (BackendServer.get().store) {
			// Moves the end to yesterday so the activity counts as ended. The stored value
			// separates date and time with 'T', as other stored end times do.
			TestEnv.table("sponsorActivities").get(id).put("end_time", PublicActivityJobsTest.time(-1).replace(' ', 'T'));
		}
		BasePagerFragment<?> mine = sponsored(sponsor, "pass67", 3);
		PublicActivityJobsTest.waitForRows(mine, 1);
		operations = operations(mine, 0);
		// On an ended activity the sponsor is offered 余额转出 rather than 同意 or 拒绝.
		assertArrayEquals(new String[] { "查看附件", "余额转出", "查看详情" }, items(operations));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(operations).clickOnItem(1);
		confirm(before, "提示");
		final BasePagerFragment<?> sponsored = mine;
		TestEnv.idleUntil("the balance moved out", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "赞助余额：0.00(元)".equals(text(PublicActivityJobsTest.row(sponsored, 0), R.id.price));
			}
		});
		// Moving the balance out restores the org's 500, and the activity's sponsorship balance is
		// 0.
		assertEquals(500, WalletJobsTest.orgTokens(org), 0.001);
		assertEquals(0, activity(id).dbl("sponsorshipBalance"), 0.001);

		// the member named at its creation: 我参加的活动
		BasePagerFragment<?> joined = sponsored(joiner, "pass67", 2);
		PublicActivityJobsTest.waitForRows(joined, 1);
		assertEquals("主题：说课比赛" + tag, text(PublicActivityJobsTest.row(joined, 0), R.id.title));
	}

	@Test
	public void j67_anAmountThatIsNoNumberIsTakenAsNoneSet() throws Exception {
		String tag = "J67n" + TestEnv.newPhone();
		String[][] t = teachers(tag, "pass67", "柏老师", "柏林中学", "水老师", "水氏基金");
		int id = launch(t[0], t[1][2], "课堂观察" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10);
		// Funds the sponsor's org, so the refusal below can't come from the balance.
		WalletJobsTest.giveOrg(Integer.parseInt(t[1][2]), 100);

		// 我赞助的活动 → 同意 with a lone decimal point
		BasePagerFragment<?> mine = sponsored(t[1][0], "pass67", 3);
		PublicActivityJobsTest.waitForRows(mine, 1);
		AlertDialog operations = operations(mine, 0);
		assertEquals("同意", items(operations)[1]);
		// A lone decimal point is not a number. The app treats it as no amount set, and the
		// activity stays at APPLICATION.
		amount(operations, 1, ".");
		TestEnv.waitForToast("您还未设置赞助金额");
		assertEquals("APPLICATION", activity(id).str("result"));
	}

	/**
	 * 同意 (the item at that index) → 确定 → the amount dialog, with the amount typed, 确定.
	 */
	static void amount(AlertDialog operations, int item, String amount) throws Exception {
		// Chooses the item, confirms the 提示 dialog, and waits for a newer 设置赞助金额 dialog. The
		// amount goes into its R.id.amount field, and the dialog is confirmed.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(operations).clickOnItem(item);
		AlertDialog sure = TestEnv.waitForDialog(before, "提示");
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog set = TestEnv.waitForDialog(sure, "设置赞助金额");
		((EditText) shadowOf(set).getView().findViewById(R.id.amount)).setText(amount);
		set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The page of that kind the screen's pager made, once its list has come.
	 */
	static BasePagerFragment<?> page(FragmentActivity screen, Class<?> kind) throws Exception {
		// Waits for outstanding answers first, so the pager's fragments exist. It returns the
		// first fragment of that class, whatever its page index, and fails the test if there is
		// none.
		TestEnv.idleUntilAnswered();
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(fragment)) {
				return (BasePagerFragment<?>) fragment;
			}
		}
		throw new AssertionError("no " + kind.getSimpleName());
	}

	/**
	 * A live lesson published inside the activity, three days on, as CreateListenFromActivityUI
	 * sends it (from the publisher's phone); the answer.
	 */
	static String live(String[] publisher, int id, String title, int days) throws Exception {
		// Type "2" with the activity's id and a time that many days on. The raw answer is
		// returned, and the caller reads its "id" where needed.
		return TestEnv.post("insertListenLesson.html", new String[] { publisher[1] }, "listenLesson.type", "2",
				"listenLesson.title", title, "listenLesson.recommend", title, "listenLesson.time",
				PublicActivityJobsTest.time(days), "id", "" + id, "code", "");
	}

	@Test
	public void j64_theSharedLinkOpensTheActivityWithItsInfoOrgsAndLiveLessons() throws Exception {
		String tag = "J64" + TestEnv.newPhone();
		String[][] t = teachers(tag, "pass64", "施老师", "施家桥中学", "张老师", "张氏文化基金", "孙老师", "孙家湾小学");
		String[] creator = t[0], sponsor = t[1], teacher = t[2];
		// The audience is limited to the third teacher's org, so that teacher can publish in it.
		// With 80 agreed by the sponsor, the third teacher then publishes a lesson three days on.
		int id = launch(creator, sponsor[2], "示范课展播" + tag, "ORG", teacher[2], "AUTHORIZEWITHORGS", 10);
		sponsorWith(sponsor, id, 100, "80");
		int lesson = new JSONObject(live(teacher, id, "圆的面积" + tag, 3)).getInt("id");

		// the link the activity page shares (type 7) opens it from the launcher
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "username", teacher[0]);
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "password", "pass64");
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.share-site.example/shareIndex.html?type=7&id=" + id))).setup();
		// The launcher goes through AppCenterUI to SponedActivityDetail, each built from the
		// intent the previous screen started.
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		SponedActivityDetail detail = Robolectric.buildActivity(SponedActivityDetail.class,
				TestEnv.started(SponedActivityDetail.class)).setup().get();
		assertEquals(3, detail.pager.getAdapter().getCount());

		// 活动基本信息
		View info = page(detail, SponActivityBaseInfoFragment.class).getView();
		assertEquals("示范课展播" + tag, text(info, R.id.activity_name));
		assertEquals("组织单位：施家桥中学" + tag, text(info, R.id.creater));
		assertEquals("赞助商：张氏文化基金" + tag, text(info, R.id.sponor));
		assertEquals("机构范围：孙家湾小学" + tag, text(info, R.id.org_range));

		// 参与机构: the teacher's org, where they may publish a live lesson
		detail.pager.setCurrentItem(1);
		BasePagerFragment<?> orgs = page(detail, SponActivitiyOrgList.class);
		PublicActivityJobsTest.waitForRows(orgs, 1);
		View org = PublicActivityJobsTest.row(orgs, 0);
		assertEquals("机构：孙家湾小学" + tag, text(org, R.id.org_name));
		// create_live is visible on the org's row; the teacher is an admin of that org.
		assertEquals(View.VISIBLE, org.findViewById(R.id.create_live).getVisibility());

		// 直播列表: the lesson, opened in ShareListenDetailUI
		detail.pager.setCurrentItem(2);
		BasePagerFragment<?> lessons = page(detail, ActivityLiveList.class);
		PublicActivityJobsTest.waitForRows(lessons, 1);
		ListView list = lessons.listView.getRefreshableView();
		// Tapping the first data row starts ShareListenDetailUI with the lesson as its
		// serializable "itemInfo" extra.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		ListenLessons opened = (ListenLessons) TestEnv.started(ShareListenDetailUI.class).getSerializableExtra("itemInfo");
		assertEquals(lesson, opened.id);
		assertEquals("圆的面积" + tag, opened.title);
	}

	@Test
	public void j68_theOrgListsLiveButtonShowsTheActivitysAudience() throws Exception {
		String tag = "J68o" + TestEnv.newPhone();
		String[][] t = teachers(tag, "pass69", "汪老师", "汪家中学", "卢老师", "卢氏助学基金", "吕老师", "吕村小学");
		// Same setup as j64: the audience limited to the third teacher's org, with an amount
		// agreed.
		int id = launch(t[0], t[1][2], "展示课" + tag, "ORG", t[2][2], "AUTHORIZEWITHORGS", 10);
		sponsorWith(t[1], id, 100, "80");
		BasePagerFragment<?> all = sponsored(t[2][0], "pass69", 0);
		((EditText) all.getView().findViewById(R.id.et)).setText("展示课" + tag);
		all.search.performClick();
		PublicActivityJobsTest.waitForRows(all, 1);
		AlertDialog operations = operations(all, 0);
		// 活动详情 is the last item of the menu, so the index is taken from the item count.
		shadowOf(operations).clickOnItem(items(operations).length - 1);
		SponedActivityDetail detail = Robolectric.buildActivity(SponedActivityDetail.class,
				TestEnv.started(SponedActivityDetail.class)).setup().get();
		detail.pager.setCurrentItem(1);
		BasePagerFragment<?> orgs = page(detail, SponActivitiyOrgList.class);
		PublicActivityJobsTest.waitForRows(orgs, 1);
		// create_live opens CreateListenFromActivityUI. Its audience button shows the activity's
		// audience on AudienceRangeManageUI, which lists the one org set at launch.
		PublicActivityJobsTest.row(orgs, 0).findViewById(R.id.create_live).performClick();
		CreateListenFromActivityUI create = Robolectric.buildActivity(CreateListenFromActivityUI.class,
				TestEnv.started(CreateListenFromActivityUI.class)).setup().get();
		create.findViewById(R.id.show_act_audience_range).performClick();
		AudienceRangeManageUI range = Robolectric.buildActivity(AudienceRangeManageUI.class,
				TestEnv.started(AudienceRangeManageUI.class)).setup().get();
		BasePagerFragment<?> audience = (AudienceRangeManageFragment) range.getSupportFragmentManager()
				.findFragmentById(R.id.manage_list);
		PublicActivityJobsTest.waitForRows(audience, 1);
		assertEquals("吕村小学" + tag, text(PublicActivityJobsTest.row(audience, 0), R.id.title));
	}

	@Test
	public void j68_aMemberPublishesALiveLessonInsideTheActivity() throws Exception {
		String tag = "J68" + TestEnv.newPhone();
		String[] creator = teacherWithOrg("陶老师", "pass68", "陶然中学" + tag);
		String[] sponsor = teacherWithOrg("姜老师", "pass68", "姜氏助学基金" + tag);
		String stag = TestEnv.newUser("戚老师", "pass68", TestEnv.newPhone());
		// The new user is named as a member at launch, so the row shows the sign-up as already
		// passed.
		int id = launch(creator, sponsor[2], "同课异构" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10, stag);
		sponsorWith(sponsor, id, 100, "100");

		// 所有活动 → the row (taking part) → 活动详情 → 参加
		BasePagerFragment<?> all = sponsored(stag, "pass68", 0);
		((EditText) all.getView().findViewById(R.id.et)).setText("同课异构" + tag);
		all.search.performClick();
		PublicActivityJobsTest.waitForRows(all, 1);
		assertTrue(text(PublicActivityJobsTest.row(all, 0), R.id.org_rang).startsWith("状态：报名已通过"));
		AlertDialog operations = operations(all, 0);
		shadowOf(operations).clickOnItem(items(operations).length - 1);
		SponedActivityDetail detail = Robolectric.buildActivity(SponedActivityDetail.class,
				TestEnv.started(SponedActivityDetail.class)).setup().get();
		RelativeLayout bar = (RelativeLayout) detail.findViewById(R.id.title_bar);
		// The detail's title bar offers 参加 to a member, and tapping it opens the lesson form.
		assertEquals("参加", ((TextView) bar.getChildAt(1)).getText().toString());
		bar.getChildAt(1).performClick();
		final CreateListenFromActivityUI create = Robolectric.buildActivity(CreateListenFromActivityUI.class,
				TestEnv.started(CreateListenFromActivityUI.class)).setup().get();
		// Waits for the form's request, so the sponsor field shows the activity's title before it
		// is read.
		TestEnv.idleUntilAnswered();
		assertEquals("赞助活动：同课异构" + tag, text(create.findViewById(android.R.id.content), R.id.sponsor));

		((EditText) create.findViewById(R.id.title)).setText("分数的意义" + tag);
		((EditText) create.findViewById(R.id.resource_desc)).setText("五年级数学");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "您还没有设置直播时间");
		// Fifteen days on is past the activity's end (day 11). The toast quotes the stored
		// end_time with 'T' replaced by a space. Four days on falls inside, so the form finishes.
		PublicActivityJobsTest.setTime(create, R.id.live_time, 15);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "活动结束时间："
				+ activity(id).str("end_time").replace("T", " ") + "。直播时间不在活动时间内");
		PublicActivityJobsTest.setTime(create, R.id.live_time, 4);
		create.findViewById(R.id.commit).performClick();
		waitUntilFinished(create);
		Row lesson = TestEnv.first("listenLessons", "title", "分数的意义" + tag);
		assertEquals(id, lesson.num("activity_id"));
		// The stored lesson belongs to the activity, has type 2, and names the member as its
		// creator.
		assertEquals(2, lesson.num("type"));
		assertEquals(stag, lesson.str("create_user_stag"));

		// it lists among the activity's lessons
		detail.pager.setCurrentItem(1);
		// page finds the lesson list by class, so the index only has to bring it into being.
		// reLoad asks the server again, so the list includes the lesson published after the detail
		// opened.
		BasePagerFragment<?> lessons = page(detail, ActivityLiveList.class);
		lessons.reLoad();
		PublicActivityJobsTest.waitForRows(lessons, 1);
		assertEquals(lesson.id(), ((ListenLessons) lessons.list.get(0)).id);
	}
}
