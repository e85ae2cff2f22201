/*
 * Checks the backend's rules for listen lessons by posting form fields to its routes as signed-in
 * phones, then reading the stored rows and balances back through TestEnv. The helpers live, goLive
 * and tick create a lesson, put it on air and bill one minute, and each test combines them with
 * the users, sign-ins and wallets from sibling tests. One test instead drives the
 * audience-management screen under Robolectric's paused looper, tapping two deletes before either
 * reply is handled.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.ListenRoutes;
import backend.Row;

/**
 * The rules of listening and live lessons, through the routes the screens call from other phones:
 * billing stops when the balance is empty, a lesson that is not live refuses to be joined as live,
 * only the owner edits, the audience limits who may listen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListenRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		// Waits for replies to calls a test left pending, so the next test's start does not
		// receive them.
		TestEnv.idleUntilAnswered();
	}

	/**
	 * A live lesson of the owner as CreateListenUI schedules it (price per minute when paid, and
	 * the audience's liveLimits when given); its id.
	 */
	static int live(String[] owner, String title, int price, String limits) throws Exception {
		// is_free is sent as "1" when the price is positive and "0" otherwise, so live(by, t, 2,
		// "") sends is_free "1" with tokens "2", and price 0 sends "0" with tokens "0"; liveLimits
		// is always sent, even when empty.
		JSONObject answer = new JSONObject(TestEnv.post("insertListenLesson.html", owner, "listenLesson.type", "2",
				"listenLesson.title", title, "listenLesson.time", PublicActivityJobsTest.time(1),
				"listenLesson.is_free", price > 0 ? "1" : "0", "listenLesson.tokens", "" + price, "liveLimits", limits));
		// getInt throws if the reply has no "id", so a refused insert fails here instead of
		// returning a bogus id.
		return answer.getInt("id");
	}

	/**
	 * The owner's publisher takes the push address and goes live, as PublishActivity does.
	 */
	static void goLive(String[] owner, int id) throws Exception {
		// The reply is a JSON string, hence the leading quote; another user asking for the push
		// address gets "Error!" (see onlyTheOwnerEdits) and fails this assertion.
		assertTrue(TestEnv.post("liveConfig/getLiveStream", owner, "liveId", "" + id).startsWith("\"rtmp://"));
		// listen_state goes in the query string rather than the form fields; before this call the
		// lesson reads listen_state 0.
		TestEnv.post("updateListenLesson.html?listenLesson.id=" + id + "&listenLesson.listen_state=1", owner);
	}

	/**
	 * One billing tick of a minute, as VedioUI sends it.
	 */
	static String tick(String[] viewer, int id, int record) throws Exception {
		// Each call bills one minute against the viewing record with that id; tests compare the
		// reply as raw text, so its field order matters.
		return TestEnv.post("trafficRealTimeBillingBenefitSharing", viewer, "id", "" + id, "interval", "1",
				"updat_record_type", "1", "listenRecordInfo.id", "" + record);
	}

	@Test
	public void billingStopsWhenTheBalanceIsEmpty() throws Exception {
		String owner = TestEnv.newUser("主播", "pass", TestEnv.newPhone());
		String viewer = TestEnv.newUser("观众", "pass", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		String[] watching = PublicActivityJobsTest.signedIn(viewer, "pass");
		int id = live(by, "付费直播", 2, "");
		goLive(by, id);
		// At 2 tokens a minute, 3 tokens cover the first minute and leave 1, which is short of the
		// second.
		WalletJobsTest.give(viewer, 3);
		assertEquals("1", new JSONObject(TestEnv.post("getUserTokenToNew", watching, "id", "" + id)).getString("state"));
		int record = new JSONObject(TestEnv.post("insertListenRecordInfo.html", watching, "id", "" + id))
				.getInt("listenRecordId");
		// The first tick succeeds: the viewer goes from 3 to 1 and the owner's balance then reads
		// 2, the price of one minute.
		assertEquals("{\"state\":\"1\",\"interval\":\"1\"}", tick(watching, id, record));
		assertEquals(1, TestEnv.user("user_stag", viewer).dbl("tokens"), 0.001);
		assertEquals(2, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);
		// the next minute isn't covered: refused, nothing moves, the listened time stays
		assertEquals("{\"state\":\"3\",\"interval\":\"1\"}", tick(watching, id, record));
		assertEquals(1, TestEnv.user("user_stag", viewer).dbl("tokens"), 0.001);
		// The record holds 60 seconds for the one billed minute; the refused tick added none.
		assertEquals(60, TestEnv.first(ListenRoutes.RECORDS, "id", record).num("time"));
		// and a new viewing is refused before it starts
		assertEquals("3", new JSONObject(TestEnv.post("getUserTokenToNew", watching, "id", "" + id)).getString("state"));
		assertEquals("3", new JSONObject(TestEnv.post("insertListenRecordInfo.html", watching, "id", "" + id))
				.getString("state"));
	}

	@Test
	public void aLessonThatIsNotLiveRefusesToBeJoinedAsLive() throws Exception {
		String owner = TestEnv.newUser("主播", "pass", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		String[] watching = PublicActivityJobsTest.signedInElsewhere();
		// Price 0 makes the lesson free, so only its live state can cause the refusals below.
		int id = live(by, "预告直播", 0, "");
		// "2" means booked but not yet live; after destroyLiveStream the same call answers "3".
		assertEquals("{\"state\":\"2\"}", TestEnv.post("checkLiveState.html", watching, "id", "" + id));
		assertEquals("Error!", TestEnv.post("liveConfig/getPlayStream", watching, "liveId", "" + id));
		// A viewing record is refused with "4" while the lesson is not live, which differs from
		// the "3" given for lack of money.
		assertEquals("4", new JSONObject(TestEnv.post("insertListenRecordInfo.html", watching, "id", "" + id))
				.getString("state"));
		goLive(by, id);
		assertTrue(TestEnv.post("liveConfig/getPlayStream", watching, "liveId", "" + id).startsWith("\"rtmp://127.0.0.1/live/live" + id));
		TestEnv.post("liveConfig/destroyLiveStream", by, "liveId", "" + id);
		assertEquals("{\"state\":\"3\"}", TestEnv.post("checkLiveState.html", watching, "id", "" + id));
		assertEquals("Error!", TestEnv.post("liveConfig/getPlayStream", watching, "liveId", "" + id));
	}

	@Test
	public void onlyTheOwnerEdits() throws Exception {
		String owner = TestEnv.newUser("主播", "pass", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		String[] other = PublicActivityJobsTest.signedInElsewhere();
		int id = live(by, "我的直播", 0, "");
		assertEquals("{\"state\":\"2\"}", TestEnv.post("updateListenLesson.html", other, "listenLesson.id", "" + id,
				"listenLesson.title", "改名"));
		assertEquals("Error!", TestEnv.post("liveConfig/getLiveStream", other, "liveId", "" + id));
		// Its reply is not checked; the unchanged listen_state 0 below shows that this call had no
		// effect.
		TestEnv.post("liveConfig/destroyLiveStream", other, "liveId", "" + id);
		Row lesson = TestEnv.first(ListenRoutes.LESSONS, "id", id);
		assertEquals("我的直播", lesson.str("title"));
		// Still 0, showing that another user's getLiveStream and destroyLiveStream did not put the
		// lesson on air.
		assertEquals(0, lesson.num("listen_state"));
		assertEquals("{\"state\":\"1\"}", TestEnv.post("updateListenLesson.html", by, "listenLesson.id", "" + id,
				"listenLesson.title", "改名"));
		assertEquals("改名", TestEnv.first(ListenRoutes.LESSONS, "id", id).str("title"));
	}

	@Test
	public void theAudienceLimitsWhoMayListen() throws Exception {
		String owner = TestEnv.newUser("主播", "pass", TestEnv.newPhone());
		String member = TestEnv.newUser("成员", "pass", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		String[] outsider = PublicActivityJobsTest.signedInElsewhere();
		// The audience string is "1:1:" followed by the member's stag, yet the row's limitString
		// below holds only the stag.
		int id = live(by, "限定直播", 0, "1:1:" + member);
		// not in the audience: neither the lesson nor its viewing
		assertEquals("{\"state\":\"4\"}", TestEnv.post("getUserTokenToNew", outsider, "id", "" + id));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("selectListenLessonById.html", outsider, "id", "" + id));
		// only the owner changes the audience, once per person, never to none
		assertEquals("{\"state\":\"2\"}", TestEnv.post("addListenLessonLimit", outsider, "id", "" + id, "limitString",
				"100001", "limitType", "USER"));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("addListenLessonLimit", by, "id", "" + id, "limitString",
				member, "limitType", "USER"));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("deleteListenLessonLimit", by, "id", "" + id, "limitString",
				member, "limitType", "USER"));
		// Both refused calls left limitString as it was.
		assertEquals(member, TestEnv.first(ListenRoutes.LESSONS, "id", id).str("limitString"));
		// the audience pages its persons
		JSONObject audience = new JSONObject(TestEnv.post("getListenLessonLimits", by, "id", "" + id));
		assertEquals("USER", audience.getString("limitType"));
		assertEquals(member, audience.getJSONArray("basicUserToList").getJSONObject(0).getString("user_stag"));
	}

	@Test
	public void twoAudienceRowsDeletedAtOnceLeaveTheThird() throws Exception {
		String owner = TestEnv.newUser("主播", "pass", TestEnv.newPhone());
		String[] audience = { TestEnv.newUser("听众甲", "pass", TestEnv.newPhone()),
				TestEnv.newUser("听众乙", "pass", TestEnv.newPhone()), TestEnv.newUser("听众丙", "pass", TestEnv.newPhone()) };
		int id = live(PublicActivityJobsTest.signedIn(owner, "pass"), "三人直播", 0,
				"1:1:" + audience[0] + "," + audience[1] + "," + audience[2]);
		// The owner's own-lesson screen opens the audience manager, which is then rebuilt from the
		// intent it started.
		ListenJobsTest.openMine(owner, "pass").findViewById(R.id.btn5).performClick();
		AudienceRangeManageUI manage = Robolectric.buildActivity(AudienceRangeManageUI.class,
				TestEnv.started(AudienceRangeManageUI.class)).setup().get();
		BasePagerFragment<?> listed = (BasePagerFragment<?>) manage.getSupportFragmentManager()
				.findFragmentById(R.id.manage_list);
		// Waits until the fragment lists the three audience members.
		TestEnv.listed(listed, 3);
		// the first two rows' 删除 tapped before either answer comes back
		ListView rows = listed.listView.getRefreshableView();
		// Adapter positions run one ahead of listed.list, so positions 1 and 2 are list items 0
		// and 1.
		View first = rows.getAdapter().getView(1, null, rows), second = rows.getAdapter().getView(2, null, rows);
		first.findViewById(R.id.delete).performClick();
		// Both deletes are pending at once because the paused looper has not yet handled the first
		// reply.
		second.findViewById(R.id.delete).performClick();
		TestEnv.idleUntilAnswered();
		// Only the third member remains, so the second delete applied on top of the first rather
		// than restoring the first member.
		assertEquals(audience[2], TestEnv.first(ListenRoutes.LESSONS, "id", id).str("limitString"));
		assertEquals(1, listed.list.size());
		assertEquals(audience[2], ((SharePersonInfo.BasicUserToList) listed.list.get(0)).user_stag);
	}

	@Test
	public void aPaidVideoIsPaidOnceAndNotWithoutMoney() throws Exception {
		String owner = TestEnv.newUser("主讲", "pass", TestEnv.newPhone());
		String viewer = TestEnv.newUser("学员", "pass", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		String[] watching = PublicActivityJobsTest.signedIn(viewer, "pass");
		int resource = ResourceJobsTest.upload(by, "课堂实录.mp4", 300);
		// Type "1" is a recorded video priced at 4 tokens; unlike live, it is paid per play rather
		// than per minute.
		int id = new JSONObject(TestEnv.post("insertListenLesson.html", by, "listenLesson.type", "1", "listenLesson.title",
				"付费点播", "listenLesson.resource_id", "" + resource, "listenLesson.is_free", "1", "listenLesson.tokens", "4"))
				.getInt("id");
		WalletJobsTest.give(viewer, 3);
		assertEquals("3", new JSONObject(TestEnv.post("getUserToken.html", watching, "id", "" + id)).getString("state"));
		// With 3 tokens against a price of 4, the play is refused and the balance stays 3.
		assertEquals("{\"state\":\"3\"}", TestEnv.post("updateUserTokenAndTicketWhenPlay.html", watching, "id", "" + id));
		assertEquals(3, TestEnv.user("user_stag", viewer).dbl("tokens"), 0.001);
		WalletJobsTest.give(viewer, 5);
		assertEquals("1", new JSONObject(TestEnv.post("updateUserTokenAndTicketWhenPlay.html", watching, "id", "" + id))
				.getString("state"));
		// A second play also answers "1"; the owner's balance of 4 below shows that only one price
		// was charged.
		assertEquals("1", new JSONObject(TestEnv.post("updateUserTokenAndTicketWhenPlay.html", watching, "id", "" + id))
				.getString("state"));
		assertEquals(1, TestEnv.user("user_stag", viewer).dbl("tokens"), 0.001);
		assertEquals(4, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);
		// The viewer now has 1 token, below the price of 4, yet the check answers "1" because the
		// video is already paid for.
		assertEquals("1", new JSONObject(TestEnv.post("getUserToken.html", watching, "id", "" + id)).getString("state"));
	}
}
