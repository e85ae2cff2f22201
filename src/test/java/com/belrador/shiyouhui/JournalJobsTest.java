/*
 * Drives the journal workflows end to end through the app's own activities and fragments against
 * an in-process BackendServer: browsing the hub, reading, collecting, reporting, sharing, writing
 * and editing, deleting, uncollecting, and org moderation. Static helpers build fixtures by
 * posting the same requests the app's screens send (author, org, join, publish). Other helpers
 * wait on screen state (titles, shows, opened, page, idleUntilFinished), and JournalRulesTest and
 * HomeRulesTest reuse them. Because the looper is paused, answers arrive only while TestEnv idles
 * it. So each test needs TestEnv.start() first and settle() at the end.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.EditJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalManageUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalTextinfoUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgJournalManageUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgPowerUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalListUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.journal.JournalsList;
import com.belrador.shiyouhui.ui.fragment.detail.journal.ManageJournalsList;
import com.belrador.shiyouhui.ui.fragment.detail.journal.MyCollectionJournalsList;
import com.belrador.shiyouhui.ui.fragment.detail.journal.OrgJournalManage;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.Row;

import jp.wasabeef.richeditor.RichEditor;

/**
 * The journal jobs J76–J80, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JournalJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/**
	 * Lets the answers to the calls the screens still have in flight arrive in this test, not in
	 * the next one.
	 */
	static void settle() throws Exception {
		// Used by the tearDown of every test class in this document, so each test drains its own
		// answers.
		TestEnv.idleUntilAnswered();
	}

	/**
	 * A new user, verified by phone (the verification area's routes, as PersonalAuth sends them),
	 * logged in on another phone: returns {user_stag, JSESSIONID}.
	 */
	static String[] author(String name) throws Exception {
		// Each author gets a fresh phone from TestEnv.newPhone, so one user's verification never
		// meets another's.
		String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser(name, "jpass1", phone);
		// A one-slot holder that TestEnv.post fills from the login answer and sends with the later
		// posts; it is returned as the JSESSIONID, so the SMS request and the verification run in
		// this login's session.
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", "jpass1");
		TestEnv.post("sendMmsCode.html", session, "phone", phone, "type", "UserAuth");
		TestEnv.post("uploadPhoneUserAuthInfo", session, "type", "UserAuth", "userAuthInfo.phone_no", phone, "phoneCode",
				BackendServer.smsCodeFor(phone), "userAuthInfo.real_name", name);
		// Verification must leave the user's states at "a"; JournalRulesTest relies on an author
		// being able to write, while a user from newUser alone cannot.
		assertEquals("a", TestEnv.user("user_stag", stag).str("states"));
		return new String[] { stag, session[0] };
	}

	/**
	 * An org anyone may join (CreateOrgUI's createOrg), with the user as its admin; returns its id.
	 */
	static int org(String[] admin, String name) throws Exception {
		// createOrg takes an array of sessions, so the admin's session goes in alone.
		return ResourceJobsTest.createOrg(new String[] { admin[1] }, name);
	}

	static void join(String[] user, int org) throws Exception {
		// Sent under the user's own session; the tests that follow publish to the org as this
		// user, so they rely on the join taking effect without approval.
		TestEnv.post("requestForJoinOrg", new String[] { user[1] }, "id", String.valueOf(org));
	}

	/**
	 * A journal published as EditJournalUI sends it; returns its id.
	 */
	static int publish(String[] author, String title, String labels, int org) throws Exception {
		// The labels are a comma-ended id list such as "1,". An org of 0 publishes with no org,
		// and the j76 test then lists the journal at once. A real org id leaves it waiting: status
		// 5 in the j78 test and 待审核 in JournalRulesTest.
		JSONObject answer = new JSONObject(TestEnv.post("insertJournal.html", new String[] { author[1] }, "journal.title",
				title, "is_phone", "1", "is_reprint", "0", "Org_id", String.valueOf(org), "journal.type", "1", "music_id",
				"0", "editorValue", "<p>" + title + "的正文</p>", "journal_lable", labels));
		return answer.getInt("id");
	}

	/**
	 * The titles a journal list shows once it has loaded.
	 */
	static List<String> titles(final BasePagerFragment<JournalsInfoList.Journal> list) throws Exception {
		// Waits before reading, because the list fills only once its answer is delivered while the
		// paused looper is idled.
		TestEnv.idleUntil("the journal list", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return loaded(list);
			}
		});
		return names(list);
	}

	/**
	 * Waits until the list, reloaded after a change, shows those titles.
	 */
	static void shows(final BasePagerFragment<JournalsInfoList.Journal> list, final List<String> expected) throws Exception {
		TestEnv.idleUntil("the list to show " + expected, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Polled on every idle step until both hold; an empty expected list matches a
				// loaded empty list, which is how the j79 test sees a deletion land.
				return loaded(list) && names(list).equals(expected);
			}
		});
	}

	private static boolean loaded(BasePagerFragment<JournalsInfoList.Journal> list) {
		// The fragment's success view becomes visible once a load has succeeded, so its visibility
		// is taken as loaded.
		return list.getView().findViewById(R.id.success).getVisibility() == View.VISIBLE;
	}

	private static List<String> names(BasePagerFragment<JournalsInfoList.Journal> list) {
		List<String> titles = new ArrayList<String>();
		// Reads the fragment's own list field in order, rather than the rows on screen.
		for (JournalsInfoList.Journal journal : list.list) {
			titles.add(journal.title);
		}
		return titles;
	}

	/**
	 * The journal hub from the 发现 tab's 日志 cell, once its list and label tabs have loaded.
	 */
	static JournalsList hub(AppCenterUI main) throws Exception {
		// Tab 1 of the main screen holds the circle grid, and its cell at position 2 opens the
		// journal hub.
		View work = TestEnv.tab(main, 1);
		AdapterView<?> circle = (AdapterView<?>) work.findViewById(R.id.circle);
		circle.performItemClick(null, 2, 2);
		// The click only records the start intent; opened() builds the activity from it.
		return opened();
	}

	/**
	 * The journal hub the app just started, once its list and label tabs have loaded.
	 */
	static JournalsList opened() throws Exception {
		// Robolectric doesn't launch started activities itself, so the hub is built from the
		// intent TestEnv.started finds for JournalListUI.
		JournalListUI ui = Robolectric.buildActivity(JournalListUI.class, TestEnv.started(JournalListUI.class)).setup().get();
		final JournalsList hub = (JournalsList) ui.getSupportFragmentManager().findFragmentById(R.id.content);
		// The journal list must load before the label tabs are checked.
		titles(hub);
		TestEnv.idleUntil("the label tabs", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// A count above three is taken to mean the label list has loaded; the j76 test
				// later clicks position 4.
				return ((AdapterView<?>) hub.getView().findViewById(R.id.lable_list)).getAdapter().getCount() > 3;
			}
		});
		return hub;
	}

	@Test
	public void j76_theJournalHubListsAllHotTopByLabelAndBySearch() throws Exception {
		String[] author = author("冯老师");
		int read = publish(author, "冯的课堂反思", "1,", 0);
		int plain = publish(author, "冯的班级日记", "2,", 0);
		int collected = publish(author, "冯的读书笔记", "4,", 0);
		// Two reads give this journal the higher read count, so the hot tab should place it ahead
		// of the unread class diary.
		TestEnv.get("shareJournalDetail.html?id=" + read);
		TestEnv.get("shareJournalDetail.html?id=" + read);
		String[] reader = author("陈老师");
		// A collection by the reader; the all list is then expected to start with the collected
		// journal, and the top tab to include it.
		TestEnv.post("insertCollectionJournal", new String[] { reader[1] }, "journal_id", String.valueOf(collected));

		AppCenterUI main = TestEnv.signIn(reader[0], "jpass1");
		JournalsList hub = hub(main);
		List<String> all = titles(hub);
		assertEquals("冯的读书笔记", all.get(0));
		assertTrue(all.containsAll(Arrays.asList("冯的课堂反思", "冯的班级日记")));

		AdapterView<?> tabs = (AdapterView<?>) hub.getView().findViewById(R.id.lable_list);
		tabs.performItemClick(null, 1, 1); // 热点
		List<String> hot = titles(hub);
		// Passes if the read journal ranks above the unread one, or if the unread one is absent
		// from the hot list.
		assertTrue(hot.indexOf("冯的课堂反思") < hot.indexOf("冯的班级日记") || !hot.contains("冯的班级日记"));
		tabs.performItemClick(null, 0, 0); // 推荐
		List<String> top = titles(hub);
		assertTrue(top.contains("冯的读书笔记"));
		assertFalse(top.contains("冯的班级日记"));
		tabs.performItemClick(null, 4, 4); // the label 班级管理 (id 2)
		// The tab for label id 2 must list the journal published with "2," first, and must not
		// list the one published with "1,".
		assertEquals("冯的班级日记", titles(hub).get(0));
		assertFalse(hub.list.isEmpty() || titles(hub).contains("冯的课堂反思"));

		((EditText) hub.getView().findViewById(R.id.et)).setText("冯老师");
		hub.search.performClick();
		// Searching the author's name matches all three journals, newest first: the reverse of the
		// order they were published.
		assertEquals(Arrays.asList("冯的读书笔记", "冯的班级日记", "冯的课堂反思"), titles(hub));
	}

	@Test
	public void j77_readCollectReportAndShareAJournal() throws Exception {
		String[] author = author("蒋老师");
		int id = publish(author, "蒋的公开课记录", "3,", 0);
		String[] reader = author("沈老师");
		AppCenterUI main = TestEnv.signIn(reader[0], "jpass1");
		JournalsList hub = hub(main);
		int row = titles(hub).indexOf("蒋的公开课记录");
		// The pull-to-refresh list has a row ahead of the items, so the journal at list index row
		// is clicked at row + 1.
		hub.listView.getRefreshableView().performItemClick(null, row + 1, row + 1);
		Intent open = TestEnv.started(ShowJournalUI.class);
		assertEquals(id, open.getIntExtra("id", 0));
		ShowJournalUI show = Robolectric.buildActivity(ShowJournalUI.class, open).setup().get();

		// the WebView shows the server's page of the journal under the app's session; each showing is a read
		String page = shadowOf((WebView) show.findViewById(R.id.wv)).getLastLoadedUrl();
		assertEquals(TestEnv.baseUrl() + "shareJournalDetail.html?id=" + id, page);
		// The shadow WebView loads nothing, so this fetch through TestEnv.get is the single read
		// that the read_count check below counts.
		String html = new String(TestEnv.get(page.substring(TestEnv.baseUrl().length())), "UTF-8");
		assertTrue(html.contains("蒋的公开课记录") && html.contains("<p>蒋的公开课记录的正文</p>"));
		assertEquals(1, TestEnv.first("journals", "id", id).num("read_count"));

		// the page's 收藏 and 举报 links call the app through its "sokeapp" bridge
		show.collection();
		TestEnv.waitForToast("收藏成功");
		show.report();
		TestEnv.waitForToast("举报成功");
		assertTrue(TestEnv.first("journalCollections", "user_stag", reader[0], "journal_id", String.valueOf(id)) != null);
		assertTrue(TestEnv.first("journalReports", "user_stag", reader[0], "journal_id", String.valueOf(id)) != null);

		// share: the app asks for the journal and hands it to the share service, which reports cancel
		show.findViewById(R.id.bar_right_button).performClick();
		// Lets the share request and the share service's cancel run; nothing here checks their
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();

		// the link the app shares opens the journal again from the launcher
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "username", reader[0]);
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "password", "jpass1");
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://www.share-site.example/shareIndex.html?type=6&id=" + id + "&title=" + "%E8%92%8B&content= "))).setup();
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		assertEquals(id, TestEnv.started(ShowJournalUI.class).getIntExtra("id", 0));
	}

	@Test
	public void j78_writeAJournalWithLabelsThenEditIt() throws Exception {
		String[] head = author("秦老师");
		int org = org(head, "秦川书院");
		String[] writer = author("褚老师");
		join(writer, org);
		AppCenterUI main = TestEnv.signIn(writer[0], "jpass1");
		JournalsList hub = hub(main);
		RelativeLayout bar = (RelativeLayout) hub.getView().findViewById(R.id.title_bar);
		// The title bar's second child opens the hub's menu, whose item 0 leads to the editor.
		bar.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 发表日志
		EditJournalUI edit = Robolectric.buildActivity(EditJournalUI.class, TestEnv.started(EditJournalUI.class)).setup().get();

		// A commit with no title is refused with a toast before anything is saved.
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.commit), "标题不能为空");

		// the title on its own screen
		edit.findViewById(R.id.title).performClick();
		// The title is typed on JournalTextinfoUI, started for a result; its result is handed back
		// by hand, since Robolectric doesn't pass results between separately built activities.
		ShadowActivity.IntentForResult titleScreen = shadowOf(edit).getNextStartedActivityForResult();
		JournalTextinfoUI text = Robolectric.buildActivity(JournalTextinfoUI.class, titleScreen.intent).setup().get();
		((EditText) text.findViewById(R.id.text_info)).setText("褚的第一篇日志");
		text.findViewById(R.id.bar_right_button).performClick();
		shadowOf(edit).callOnActivityResult(titleScreen.requestCode, shadowOf(text).getResultCode(),
				shadowOf(text).getResultIntent());

		// two labels, rich text
		final TextView labels = (TextView) edit.findViewById(R.id.journal_labol);
		TestEnv.idleUntil("the labels", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The editor shows this placeholder until the labels arrive, and the test waits
				// for it before choosing.
				return "选择标签".equals(labels.getText().toString());
			}
		});
		// the labels' answer sets that text again when it comes
		TestEnv.idleUntilAnswered();
		labels.performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Picking items 0 and 2 is what the saved journal later stores as label ids 1#3; the field
		// then shows the first label's name with the count 2.
		shadowOf(choose).clickOnItem(0);
		shadowOf(choose).clickOnItem(2);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("教学反思(2)", labels.getText().toString());
		RichEditor editor = (RichEditor) edit.findViewById(R.id.act_discription);
		editor.setHtml("<p><b>导入</b>要短</p>");
		// a picture from the album goes to the server and into the editor
		edit.findViewById(R.id.photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.from_sd).performClick();
		File picture = File.createTempFile("board", ".png");
		// Writes only the four PNG signature bytes, enough for the round-trip check of bytes 1 to
		// 3 below.
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// TestEnv.nextForResult finds the album pick by its GET_CONTENT action, and its request
		// code routes the picked file to the upload.
		shadowOf(edit).callOnActivityResult(TestEnv.nextForResult(edit, Intent.ACTION_GET_CONTENT).requestCode,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// (the editor puts it in by its script once its page has loaded, which no WebView does here)
		final String me = writer[0];
		// The upload is checked on the server, by polling its editorUploads table until the row
		// appears.
		TestEnv.idleUntil("the picture on the server", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("editorUploads", "user_stag", me) != null;
			}
		});
		String stored = TestEnv.first("editorUploads", "user_stag", me).str("path");
		assertTrue(stored.endsWith(picture.getName()));
		// Fetching the stored path and reading bytes 1 to 3 as ISO-8859-1 must give PNG, which
		// shows the file's bytes arrived intact.
		assertEquals("PNG", new String(TestEnv.get(stored), 1, 3, "ISO-8859-1"));
		// published to one of my orgs
		edit.findViewById(R.id.journal_org).performClick();
		// waitForDialog waits for a dialog other than the label dialog; item 1 is the org the
		// writer joined.
		shadowOf(TestEnv.waitForDialog(choose, "关联机构")).clickOnItem(1);
		assertEquals("秦川书院", ((TextView) edit.findViewById(R.id.journal_org)).getText().toString());
		edit.findViewById(R.id.commit).performClick();
		// The editor finishes once the save succeeds, so its closing marks the save as done.
		idleUntilFinished(edit);
		Row journal = TestEnv.first("journals", "create_user_stag", writer[0]);
		assertEquals("褚的第一篇日志", journal.str("title"));
		assertEquals("1#3", journal.str("labletag_type_ids"));
		assertEquals("<p><b>导入</b>要短</p>", journal.str("content"));
		assertEquals(org, journal.num("org_id"));
		// A journal tied to an org is saved with status 5, the waiting state that JournalRulesTest
		// shows as 待审核.
		assertEquals(5, journal.num("status"));

		// edit it from 管理日志
		bar.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		JournalManageUI manage = Robolectric.buildActivity(JournalManageUI.class, TestEnv.started(JournalManageUI.class)).setup().get();
		ManageJournalsList mine = page(manage, ManageJournalsList.class);
		assertEquals(Arrays.asList("褚的第一篇日志"), titles(mine));
		// Position 1 is the first journal, one past the leading row.
		mine.listView.getRefreshableView().performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 编辑
		EditJournalUI change = Robolectric.buildActivity(EditJournalUI.class, TestEnv.started(EditJournalUI.class)).setup().get();
		final TextView changeLabels = (TextView) change.findViewById(R.id.journal_labol);
		TestEnv.idleUntil("the journal's labels", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "教学反思(2)".equals(changeLabels.getText().toString());
			}
		});
		// Hands the editor a new title as a result for request code 1, with position -1 and the
		// text in text_info, without opening the title screen.
		shadowOf(change).callOnActivityResult(1, 0, new Intent().putExtra("position", -1).putExtra("text_info", "褚的日志（修改）"));
		change.findViewById(R.id.commit).performClick();
		idleUntilFinished(change);
		// The update keeps the row's id, so the journal is found again by the id read before
		// editing.
		assertEquals("褚的日志（修改）", TestEnv.first("journals", "id", journal.id()).str("title"));
	}

	@Test
	public void j78_aCancelledCoverShotLeavesTheCoverAsItWas() throws Exception {
		String[] me = author("杨老师");
		int id = publish(me, "杨的日志", "", 0);
		// The cover path the server set at publish time; it must be unchanged after the save
		// below.
		String cover = TestEnv.first("journals", "id", id).str("store_path");
		AppCenterUI main = TestEnv.signIn(me[0], "jpass1");
		TestEnv.tab(main, 2).findViewById(R.id.journal).performClick();
		((RelativeLayout) opened().getView().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 管理日志
		JournalManageUI manage = Robolectric.buildActivity(JournalManageUI.class, TestEnv.started(JournalManageUI.class)).setup().get();
		ManageJournalsList mine = page(manage, ManageJournalsList.class);
		titles(mine);
		mine.listView.getRefreshableView().performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 编辑
		EditJournalUI edit = Robolectric.buildActivity(EditJournalUI.class, TestEnv.started(EditJournalUI.class)).setup().get();
		TestEnv.idleUntilAnswered();
		// the camera's file still holds a shot taken for an earlier cover; this time the camera is cancelled
		File shot = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/surface.png");
		shot.getParentFile().mkdirs();
		Files.write(shot.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// Request code 6 with RESULT_CANCELED and no data is the camera's cancelled return that
		// the editor receives.
		shadowOf(edit).callOnActivityResult(6, Activity.RESULT_CANCELED, null);
		edit.findViewById(R.id.commit).performClick();
		idleUntilFinished(edit);
		assertEquals(cover, TestEnv.first("journals", "id", id).str("store_path"));
	}

	@Test
	public void j76_theHubTurnedStillShowsOneList() throws Exception {
		AppCenterUI main = TestEnv.signIn(author("郑老师")[0], "jpass1");
		TestEnv.tab(main, 2).findViewById(R.id.journal).performClick();
		ActivityController<JournalListUI> hub = Robolectric.buildActivity(JournalListUI.class,
				TestEnv.started(JournalListUI.class)).setup();
		TestEnv.idleUntilAnswered();
		// recreate() rebuilds the activity as a configuration change would; the fragment manager
		// restores the list, so a screen that also adds one on creation would hold two.
		hub.recreate();
		TestEnv.idleUntilAnswered();
		int lists = 0;
		for (Fragment fragment : hub.get().getSupportFragmentManager().getFragments()) {
			// Counts JournalsList fragments only, since the hub may hold other fragments too.
			lists += fragment instanceof JournalsList ? 1 : 0;
		}
		assertEquals(1, lists);
	}

	@Test
	public void j79_deleteOneOfMineAndRemoveOneFromMyCollection() throws Exception {
		String[] other = author("卫老师");
		int collected = publish(other, "卫的教研笔记", "", 0);
		String[] me = author("韩老师");
		int mine = publish(me, "韩的草稿", "", 0);
		AppCenterUI main = TestEnv.signIn(me[0], "jpass1");
		// TestEnv.call takes no session argument; it runs after signIn, so the collection belongs
		// to the signed-in user.
		TestEnv.call("insertCollectionJournal", new RequestParams("journal_id", collected));

		// the hub from 我的 → 日志 this time
		TestEnv.tab(main, 2).findViewById(R.id.journal).performClick();
		JournalsList hub = opened();
		RelativeLayout bar = (RelativeLayout) hub.getView().findViewById(R.id.title_bar);
		bar.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 管理日志
		JournalManageUI manage = Robolectric.buildActivity(JournalManageUI.class, TestEnv.started(JournalManageUI.class)).setup().get();
		ManageJournalsList list = page(manage, ManageJournalsList.class);
		assertEquals(Arrays.asList("韩的草稿"), titles(list));
		list.listView.getRefreshableView().performItemClick(null, 1, 1);
		// Item 1 of the row's menu deletes; the confirm dialog's positive button sends the
		// request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the reloaded list to be empty before checking that the server row is gone.
		shows(list, new ArrayList<String>());
		assertEquals(null, TestEnv.first("journals", "id", mine));

		bar.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 我的收藏
		Intent toCollection = TestEnv.started(JournalManageUI.class);
		// The menu's 我的收藏 starts the same manage screen with collection set to true, which opens
		// it on page 1.
		assertTrue(toCollection.getBooleanExtra("collection", false));
		JournalManageUI collection = Robolectric.buildActivity(JournalManageUI.class, toCollection).setup().get();
		assertEquals(1, collection.pager.getCurrentItem());
		MyCollectionJournalsList kept = page(collection, MyCollectionJournalsList.class);
		assertEquals(Arrays.asList("卫的教研笔记"), titles(kept));
		kept.listView.getRefreshableView().performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shows(kept, new ArrayList<String>());
		// Uncollecting removes only the collection row; the other author's journal must remain.
		assertEquals(null, TestEnv.first("journalCollections", "user_stag", me[0]));
		assertTrue(TestEnv.first("journals", "id", collected) != null);
	}

	@Test
	public void j80_theOrgAdminApprovesOneJournalAndRefusesAnother() throws Exception {
		String[] head = author("杨老师");
		int org = org(head, "杨柳小学");
		String[] writer = author("朱老师");
		join(writer, org);
		int allowed = publish(writer, "朱的开学第一课", "", org);
		int refused = publish(writer, "朱的期中复盘", "", org);

		AppCenterUI main = TestEnv.signIn(head[0], "jpass1");
		TestEnv.tab(main, 2).findViewById(R.id.org_power).performClick();
		final OrgPowerUI power = Robolectric.buildActivity(OrgPowerUI.class, TestEnv.started(OrgPowerUI.class)).setup().get();
		final ListView orgs = (ListView) power.findViewById(R.id.list);
		// The power screen lists the admin's single org once its answer arrives.
		TestEnv.idleUntil("my orgs with their powers", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return orgs.getAdapter() != null && orgs.getAdapter().getCount() == 1;
			}
		});
		// getView builds the row the adapter would show, so its power2 field can be read and
		// clicked without laying out the list.
		View row = orgs.getAdapter().getView(0, null, orgs);
		assertEquals("日志", ((TextView) row.findViewById(R.id.power2)).getText().toString());
		row.findViewById(R.id.power2).performClick();
		Intent toJournals = TestEnv.started(OrgJournalManageUI.class);
		// The 日志 power opens moderation for this org, passing its id as org_id.
		assertEquals(org, toJournals.getIntExtra("org_id", 0));
		OrgJournalManageUI manage = Robolectric.buildActivity(OrgJournalManageUI.class, toJournals).setup().get();
		OrgJournalManage journals = page(manage, OrgJournalManage.class);
		// Newest first: the second journal published heads the list.
		assertEquals(Arrays.asList("朱的期中复盘", "朱的开学第一课"), titles(journals));

		// allow the first: it is public and found under the org
		ListView rows = journals.listView.getRefreshableView();
		// Position 2 is the older journal, the second row after the leading one.
		rows.performItemClick(null, 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 允许公开
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Allowing sets the journal's status to 3.
		waitForStatus(allowed, 3);
		// the other: allowed, then not allowed with a reason (an empty one is refused)
		rows.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final OrgJournalManage shown = journals;
		TestEnv.idleUntil("the list to show it allowed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shown.list.get(0).status == 3;
			}
		});
		rows.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 不允许公开
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		// A positive click with the reason field empty is refused with a toast, and the same
		// dialog is then filled in and confirmed again.
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("您需要填写不允许公开理由");
		((EditText) reason.findViewById(R.id.et)).setText("内容与本校无关");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Refusing sets status 4 and stores the reason typed in.
		waitForStatus(refused, 4);
		assertEquals("内容与本校无关", TestEnv.first("journals", "id", refused).str("reason"));

		JournalsList hub = hub(main);
		((EditText) hub.getView().findViewById(R.id.et)).setText("杨柳小学");
		hub.search.performClick();
		// The org's name now finds only the allowed journal; the refused one stays unlisted.
		assertEquals(Arrays.asList("朱的开学第一课"), titles(hub));
	}

	static void waitForStatus(final int journal, final int status) throws Exception {
		// Polls the journal's server row on each idle step until its status equals the wanted
		// value.
		TestEnv.idleUntil("the journal's status " + status, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("journals", "id", journal).num("status") == status;
			}
		});
	}

	/**
	 * Returns the first fragment of that type that the screen's manager holds; a pager screen
	 * holds several, and if none matches, the test fails with the type's name.
	 */
	static <T extends Fragment> T page(BaseActivity screen, Class<T> type) {
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static void idleUntilFinished(final Activity screen) throws Exception {
		// Idles until isFinishing turns true, for screens that close themselves once their save is
		// answered.
		TestEnv.idleUntil(screen.getClass().getSimpleName() + " to close", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return screen.isFinishing();
			}
		});
	}
}
