/*
 * Checks the journal rules through the UI and, where the screen alone proves too little, by
 * calling the server directly. A second collection or report is answered with its own toast and
 * adds no row. An unverified user is stopped by both the hub and the server, another user's
 * journal can't be updated or deleted, and a member without the org's 日志 role can't moderate.
 * Fixtures come from JournalJobsTest's helpers. Each test runs after TestEnv.start() and settles
 * calls still in flight at the end.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalManageUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgJournalManageUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.fragment.detail.journal.JournalsList;
import com.belrador.shiyouhui.ui.fragment.detail.journal.ManageJournalsList;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The journal rules: collecting or reporting twice, only a verified user writes and only the
 * author edits or deletes, only the org's admin (or its 日志 role) moderates, and a journal waiting
 * for its org is listed nowhere.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JournalRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		JournalJobsTest.settle();
	}

	@Test
	public void collectingOrReportingTwiceIsRefused() throws Exception {
		String[] author = JournalJobsTest.author("何老师");
		int id = JournalJobsTest.publish(author, "何的听课记录", "", 0);
		String[] reader = JournalJobsTest.author("吕老师");
		TestEnv.signIn(reader[0], "jpass1");
		ShowJournalUI show = Robolectric.buildActivity(ShowJournalUI.class,
				new Intent().putExtra("id", id).putExtra("flag", 1)).setup().get();
		show.collection();
		TestEnv.waitForToast("收藏成功");
		show.collection();
		TestEnv.waitForToast("您已收藏过该日志");
		show.report();
		TestEnv.waitForToast("举报成功");
		show.report();
		TestEnv.waitForToast("您已举报过该日志");
		// Counts while holding the server store's lock, so a request still being handled can't
		// change the tables mid-count.
		synchronized (backend.BackendServer.get().store) {
			// One row each, despite two tries of each action.
			assertEquals(1, TestEnv.table("journalCollections").where("user_stag", reader[0]).size());
			assertEquals(1, TestEnv.table("journalReports").where("user_stag", reader[0]).size());
		}
	}

	@Test
	public void onlyAVerifiedUserWritesAndOnlyTheAuthorEditsOrDeletes() throws Exception {
		String[] author = JournalJobsTest.author("施老师");
		int id = JournalJobsTest.publish(author, "施的作业设计", "", 0);

		// a user not verified: the hub refuses to open the editor, the server refuses the journal
		String stag = TestEnv.newUser("张三", "jpass2", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(stag, "jpass2");
		JournalsList hub = JournalJobsTest.hub(main);
		((RelativeLayout) hub.getView().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Item 0 leads to writing; the hub refuses with a toast instead of opening the editor.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestEnv.waitForToast("未认证用户不能发表日志");
		// The server refuses the same journal with state 2, so the rule doesn't rest on the UI
		// alone.
		assertEquals("2", new JSONObject(TestEnv.call("insertJournal.html", new RequestParams("journal.title", "张三的日志",
				"journal.type", "1", "editorValue", "<p>正文</p>"))).getString("state"));

		// another user's journal is in none of my lists, and can't be changed or deleted
		((RelativeLayout) hub.getView().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		JournalManageUI manage = Robolectric.buildActivity(JournalManageUI.class, TestEnv.started(JournalManageUI.class))
				.setup().get();
		// Empty, because the signed-in user wrote nothing; the other author's journal doesn't
		// appear here.
		assertTrue(JournalJobsTest.titles(JournalJobsTest.page(manage, ManageJournalsList.class)).isEmpty());
		// Both the update and the delete are answered with state 2, and the title check below
		// shows the row is untouched.
		assertEquals("2", new JSONObject(TestEnv.call("updateJournal.html", new RequestParams("id", id, "journal.title",
				"改掉", "journal.type", "1", "editorValue", "<p>改掉</p>"))).getString("state"));
		assertEquals("2", new JSONObject(TestEnv.call("deleteJournal", new RequestParams("id", id))).getString("state"));
		assertEquals("施的作业设计", TestEnv.first("journals", "id", id).str("title"));
	}

	@Test
	public void onlyTheOrgsAdminModeratesAndAWaitingJournalIsNotListed() throws Exception {
		String[] head = JournalJobsTest.author("孔老师");
		int org = JournalJobsTest.org(head, "孔庙中学");
		String[] writer = JournalJobsTest.author("曹老师");
		JournalJobsTest.join(writer, org);
		int id = JournalJobsTest.publish(writer, "曹的教案反思", "", org);

		// the author sees it waiting; searching the org's name finds nothing yet
		AppCenterUI main = TestEnv.signIn(writer[0], "jpass1");
		JournalsList hub = JournalJobsTest.hub(main);
		((EditText) hub.getView().findViewById(R.id.et)).setText("孔庙中学");
		hub.search.performClick();
		// A journal waiting on its org isn't found, even by searching the org's name.
		assertTrue(JournalJobsTest.titles(hub).isEmpty());
		((RelativeLayout) hub.getView().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		JournalManageUI manage = Robolectric.buildActivity(JournalManageUI.class, TestEnv.started(JournalManageUI.class))
				.setup().get();
		ManageJournalsList mine = JournalJobsTest.page(manage, ManageJournalsList.class);
		JournalJobsTest.titles(mine);
		ListView rows = mine.listView.getRefreshableView();
		// Row 1 is the waiting journal, one past the leading row; its time field shows the
		// journal's status.
		TextView state = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.time);
		assertEquals("状态：待审核", state.getText().toString());

		// a member without the org's 日志 role may not moderate it
		Robolectric.buildActivity(OrgJournalManageUI.class, new Intent().putExtra("org_id", org)).setup();
		TestEnv.waitForToast("您的权限不足");
		// Calling the moderation route directly with nums 3 is answered with results.state "5",
		// and the journal's status stays 5.
		JSONObject answer = new JSONObject(TestEnv.call("agreeOrResuce", new RequestParams("id", id, "nums", 3)));
		assertEquals("5", answer.getJSONObject("results").getString("state"));
		assertEquals(5, TestEnv.first("journals", "id", id).num("status"));
	}
}
