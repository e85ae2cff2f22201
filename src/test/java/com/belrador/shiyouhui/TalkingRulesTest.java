/*
 * Checks the charging, deleting and required-field rules of talkings against the backend that
 * TestEnv starts before each test, with the main looper paused so each answer is handled only when
 * a helper idles it. Each test registers fresh accounts on new phone numbers and tags its titles,
 * then acts either through the screens (lists, dialogs, the edit screen) or through direct calls
 * with the app's client. Outcomes are read from toasts, started activities and rows of the
 * server's store.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.TalkingEditUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * The rules of the talking jobs: the price moves between the two balances only when it must (a
 * short balance refuses, a free share and one's own talking cost nothing), only the creator
 * deletes a talking or its attachments, and a talking needs a media file and a title.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TalkingRulesTest {

	@Before
	public void setUp() throws Exception {
		// Lets the previous test's calls finish, points the app at the server and drops the
		// session cookie, so each test signs in anew.
		TestEnv.start();
	}

	@Test
	public void aShortBalanceIsRefusedAFreeShareAndOnesOwnTalkingCostNothing() throws Exception {
		String owner = TestEnv.newUser("邹老师", "passr1", TestEnv.newPhone());
		String viewer = TestEnv.newUser("喻老师", "passr1", TestEnv.newPhone());
		// The tag keeps these titles apart from other talkings the lists may hold, so lookups by
		// title find this test's rows.
		String tag = "r1-" + System.nanoTime() % 100000;
		TalkingJobsTest.openTalkings(owner, "passr1");
		TalkingJobsTest.talking("priced" + tag, 5);
		TalkingJobsTest.talking("free" + tag, 0);
		// Writes to the store are made under its lock, as reads are; a balance of 3 is below the
		// priced talking's 5.
		synchronized (BackendServer.get().store) {
			TestEnv.user("user_stag", viewer).put("tokens", 3);
		}
		// The owner's balance before any play, to show later that the free play paid the owner
		// nothing.
		double owned = TestEnv.user("user_stag", owner).dbl("tokens");

		// the owner plays their own from 我的说课 without a charge
		BasePagerFragment mine = TalkingJobsTest.page(0);
		mine.initData();
		TestEnv.listed(mine, 2);
		// Playing one's own talking starts the player directly, with no parts dialog and no
		// charge.
		row(mine, 0).findViewById(R.id.show_video).performClick();
		assertNotNull(TestEnv.started(VedioUI.class).getStringExtra("vediopath"));

		// the viewer, from 所有说课: 5 tokens with 3 is refused; the free one plays
		TalkingJobsTest.openTalkings(viewer, "passr1");
		TalkingJobsTest.tab.pager.setCurrentItem(1);
		// Idling lets the second page build and start its load before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment all = TalkingJobsTest.page(1);
		// The list loads asynchronously and may hold other talkings, so the wait is for both
		// titles rather than a row count.
		TestEnv.idleUntil("both talkings", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TalkingJobsTest.titles(all).contains("priced" + tag) && TalkingJobsTest.titles(all).contains("free" + tag);
			}
		});
		play(all, "priced" + tag);
		// 3 tokens against a price of 5, so playing is refused with this toast.
		TestEnv.clickAndWaitForToast(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_play), "对不起，您的余额不足");
		play(all, "free" + tag);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_play).performClick();
		assertNotNull(TestEnv.started(VedioUI.class).getStringExtra("vediopath"));
		// Still 3: the refused play took nothing and the free one cost nothing.
		assertEquals(3, TestEnv.user("user_stag", viewer).num("tokens"));
		assertEquals(owned, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);
	}

	@Test
	public void onlyTheCreatorDeletesATalkingOrItsAttachments() throws Exception {
		String owner = TestEnv.newUser("潘老师", "passr2", TestEnv.newPhone());
		String other = TestEnv.newUser("葛老师", "passr2", TestEnv.newPhone());
		String tag = "r2-" + System.nanoTime() % 100000;
		TestEnv.signIn(owner, "passr2");
		int id = TalkingJobsTest.talking("mine" + tag, 0);
		RequestParams upload = new RequestParams();
		upload.put("id", id);
		upload.put("uploadFile", ResourceJobsTest.localFile("附件" + tag + ".txt", 100));
		TestEnv.call("uploadExplainLessonExclosure.html", upload);
		// The attachment is found by the talking it belongs to.
		int attachment = TestEnv.first("explainLessonExclosures", "explain_lesson_id", id).id();

		// another user's deletes, as the list and the attachment screen send them, are refused
		TestEnv.signIn(other, "passr2");
		// State "2" is the refusal, "1" (below) the accepted delete.
		assertEquals("2", new JSONObject(TestEnv.call("deleteExplainLesson.html", new RequestParams("id", id)))
				.getString("state"));
		RequestParams dropping = new RequestParams();
		dropping.put("id", id);
		dropping.put("exclosure_id", attachment);
		assertEquals("2", new JSONObject(TestEnv.call("deleteExplainLessonExclosure.html", dropping)).getString("state"));
		// Both rows survive the refused deletes.
		assertNotNull(TestEnv.first("explainLessons", "id", id));
		assertNotNull(TestEnv.first("explainLessonExclosures", "id", attachment));

		// the creator's delete takes the talking with its attachment
		TestEnv.signIn(owner, "passr2");
		assertEquals("1", new JSONObject(TestEnv.call("deleteExplainLesson.html", new RequestParams("id", id)))
				.getString("state"));
		assertNull(TestEnv.first("explainLessons", "id", id));
		// Deleting the talking also removed its attachment's row.
		assertNull(TestEnv.first("explainLessonExclosures", "id", attachment));
	}

	@Test
	public void aTalkingNeedsAMediaFileAndATitle() throws Exception {
		String me = TestEnv.newUser("范老师", "passr3", TestEnv.newPhone());
		String tag = "r3-" + System.nanoTime() % 100000;
		TestEnv.signIn(me, "passr3");
		RequestParams upload = new RequestParams();
		upload.put("uploadFile", ResourceJobsTest.localFile("稿" + tag + ".pdf", 300));
		// A document is uploaded first; the edit screen gets its id as a string, with type 3.
		String doc = "" + new JSONObject(TestEnv.call("commitUploadResource", upload)).getInt("id");
		TalkingEditUI edit = Robolectric.buildActivity(TalkingEditUI.class,
				new Intent().putExtra("type", 3).putExtra("id", doc)).setup().get();
		// Committing with no media chosen is refused before the title is checked.
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.commit), "您没有选择任何的音视频文件");
		edit.findViewById(R.id.get_audio).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ResourceJobsTest.pick(edit, TalkingJobsTest.media("voice" + tag + ".mp3", 800));
		((EditText) edit.findViewById(R.id.title)).setText("");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.commit), "标题不能为空");
		// Neither refused commit created a talking for this user.
		assertNull(TestEnv.first("explainLessons", "create_user_stag", me));
	}

	private static View row(BasePagerFragment list, int index) {
		ListView rows = list.listView.getRefreshableView();
		// Adapter position 0 comes before the first row, so row i is at position i + 1.
		return rows.getAdapter().getView(index + 1, null, rows);
	}

	/**
	 * 播放 on the row of that title in 所有说课, until its parts' dialog shows.
	 */
	private static void play(BasePagerFragment all, String title) throws Exception {
		// The current dialog is remembered so the wait below only accepts one shown after the
		// click.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(all, TalkingJobsTest.titles(all).indexOf(title)).findViewById(R.id.look).performClick();
		AlertDialog menu = TestEnv.waitForDialog(before, "请选择");
		shadowOf(menu).clickOnItem(0);
		// A null title accepts whichever dialog follows the menu, which is the parts dialog
		// holding video_play.
		TestEnv.waitForDialog(menu, null);
	}
}
