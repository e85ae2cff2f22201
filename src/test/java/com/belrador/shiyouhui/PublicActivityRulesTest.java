/*
 * Tests the rules of public activities, mostly by posting straight to backend routes and checking
 * the JSON state code or HTML message in the answer. Two tests go through MyActivitiesUI and check
 * what the screens refuse or offer. setUp starts a fresh environment and gives every test a
 * creator session from a brand-new user, which the direct posts use. The launch, sign-in, row and
 * wait helpers of PublicActivityJobsTest are reused, so these tests send the same requests the
 * screens do.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RelativeLayout;

import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules of public activities: launching needs an org, the sign-ups a verified account; who
 * may edit, close and see the sign-ups; the states in which the detail page takes a sign-up
 * (closed, twice, full, a field left empty); collecting; the fields launch requires and the
 * public list's search, type filter and paging.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PublicActivityRulesTest {

	/**
	 * Session of the user who launches most activities here; reset for each test by setUp.
	 */
	private String[] creator;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		// Made after TestEnv.start, since signing in needs the started environment.
		creator = PublicActivityJobsTest.signedInElsewhere();
	}

	@Test
	public void launchingNeedsAnOrgAndTheSignUpsAVerifiedAccount() throws Exception {
		// A user with no org and no verification, used both to launch and to open the app.
		String stag = TestEnv.newUser("秦老师", "passr1", TestEnv.newPhone());
		String[] elsewhere = PublicActivityJobsTest.signedIn(stag, "passr1");
		// Launch by direct post still succeeds without an org (organizer 0), which puts one row in
		// the user's own list.
		PublicActivityJobsTest.launch(elsewhere, "未认证的活动", "meeting", 0);
		MyActivitiesUI activities = PublicActivityJobsTest.openActivities(stag, "passr1").get();
		// The create button in the app is refused with a toast saying the user has not joined or
		// created any org.
		TestEnv.clickAndWaitForToast(((RelativeLayout) activities.findViewById(R.id.title_bar)).getChildAt(1),
				"您还没有加入任何机构，请先加入机构或者创建机构");
		BasePagerFragment<?> mine = activities.adapter.pagers1[1];
		PublicActivityJobsTest.waitForRows(mine, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PublicActivityJobsTest.row(mine, 0).performClick();
		// Item 2, the sign-up list, is refused until the account passes personal verification.
		shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(2);
		TestEnv.waitForToast("您需要进行个人认证");
	}

	@Test
	public void anActivityWithoutAnEndTimeIsNotTakenAsExpired() throws Exception {
		String stag = TestEnv.newUser("柳老师", "passr0", TestEnv.newPhone());
		// This launch sends no end time and no organizer.
		TestEnv.post("activity/openActivity/launch", PublicActivityJobsTest.signedIn(stag, "passr0"),
				"openActivity.activityTitle", "不设结束", "openActivity.startTime", PublicActivityJobsTest.time(3),
				"openActivity.signStartTime", PublicActivityJobsTest.time(0), "openActivity.phone", "13900007005",
				"openActivity.address", "学院路", "openActivity.activityType", "meeting",
				"openActivity.signAttrs", "[{\"name\":\"姓名\",\"type\":\"text\"}]");
		MyActivitiesUI activities = PublicActivityJobsTest.openActivities(stag, "passr0").get();
		BasePagerFragment<?> mine = activities.adapter.pagers1[1];
		PublicActivityJobsTest.waitForRows(mine, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PublicActivityJobsTest.row(mine, 0).performClick();
		// The menu still offers all four items, edit, detail, sign-up progress and close; the
		// missing end time does not mark the activity as expired.
		assertEquals("[修改, 查看详情, 报名进度, 关闭]",
				java.util.Arrays.toString(shadowOf(TestEnv.waitForDialog(before, "请选择")).getItems()));
	}

	@Test
	public void aClosedActivityTakesNoSignUpsAndNoEdits() throws Exception {
		int id = PublicActivityJobsTest.launch(creator, "闭馆参观", "outdoor", 0);
		// The close route answers with the quoted string "1" on success.
		assertEquals("\"1\"", TestEnv.post("activity/openActivity/close", creator, "id", "" + id));
		String[] player = PublicActivityJobsTest.signedInElsewhere();
		// The detail page says the activity is closed and has no sign form.
		String html = TestEnv.post("phoneOpenActivity", player, "id", "" + id);
		assertTrue(html.contains("该活动已关闭，不能报名"));
		assertFalse(html.contains("<form id=\"sign\""));
		// Posting the sign form anyway gets the same closed message and stores nothing.
		html = TestEnv.post("activity/openActivity/sign", player, "id", "" + id, "attrs.0", "韩老师", "attrs.1", "13900007001");
		assertTrue(html.contains("<p id=\"message\">该活动已关闭，不能报名</p>"));
		assertNull(TestEnv.first("openActivitySigns", "activityId", id));
		// Editing a closed activity answers with state 4.
		assertEquals("4", new JSONObject(TestEnv.post("activity/openActivity/update", creator, "openActivity.id", "" + id,
				"openActivity.activityTitle", "改")).getString("state"));
	}

	@Test
	public void oneSignUpEachEveryFieldFilledAndNoMoreThanTheLimit() throws Exception {
		// A limit of 1 makes the second user's sign-up the one that hits the cap.
		int id = PublicActivityJobsTest.launch(creator, "限额讲座", "meeting", 1);
		String[] first = PublicActivityJobsTest.signedInElsewhere();
		// A phone made only of a space counts as empty: the page asks for the phone and no sign-up
		// is stored.
		String html = TestEnv.post("activity/openActivity/sign", first, "id", "" + id, "attrs.0", "杨老师", "attrs.1", " ");
		assertTrue(html.contains("<p id=\"message\">请填写电话</p>"));
		assertNull(TestEnv.first("openActivitySigns", "activityId", id));
		TestEnv.post("activity/openActivity/sign", first, "id", "" + id, "attrs.0", "杨老师", "attrs.1", "13900007002");
		// The same user signing up again is told they already signed up, and the page still shows
		// their code.
		html = TestEnv.post("activity/openActivity/sign", first, "id", "" + id, "attrs.0", "杨老师", "attrs.1", "13900007002");
		assertTrue(html.contains("<p id=\"message\">您已报名该活动</p>"));
		assertTrue(html.contains("<p id=\"signed\">您已报名，报名码："));
		String[] second = PublicActivityJobsTest.signedInElsewhere();
		// With one sign-up against a limit of 1, the detail page shows sign-up as full (报名人数已满).
		assertTrue(TestEnv.post("phoneOpenActivity", second, "id", "" + id).contains("<p id=\"state\">报名人数已满</p>"));
		TestEnv.post("activity/openActivity/sign", second, "id", "" + id, "attrs.0", "朱老师", "attrs.1", "13900007003");
		// Reads the table while holding the store's lock, so the count is not taken while the
		// server is writing to it.
		synchronized (backend.BackendServer.get().store) {
			// The second user's attempt added nothing; one sign-up remains.
			assertEquals(1, TestEnv.table("openActivitySigns").where("activityId", id).size());
		}
	}

	@Test
	public void onlyTheCreatorEditsClosesOrSeesTheSignUps() throws Exception {
		int id = PublicActivityJobsTest.launch(creator, "他人的活动", "contest", 0);
		String[] other = PublicActivityJobsTest.signedInElsewhere();
		// A non-creator gets state 3 for edit, the quoted "2" for close and state 2 for the
		// sign-up list.
		assertEquals("3", new JSONObject(TestEnv.post("activity/openActivity/update", other, "openActivity.id", "" + id,
				"openActivity.activityTitle", "改")).getString("state"));
		assertEquals("\"2\"", TestEnv.post("activity/openActivity/close", other, "id", "" + id));
		assertEquals("2", new JSONObject(TestEnv.post("activity/openActivity/getSignList", other, "id", "" + id)).getString("state"));
		// The refused edit and close left the title and the open state unchanged.
		assertEquals("他人的活动", TestEnv.first("openActivities", "id", id).str("activityTitle"));
		assertFalse(TestEnv.first("openActivities", "id", id).is("isClose", true));
		// The creator is given the sign-up list, with state 1.
		assertEquals("1", new JSONObject(TestEnv.post("activity/openActivity/getSignList", creator, "id", "" + id)).getString("state"));
	}

	@Test
	public void launchNeedsItsFieldsAKnownTypeAndAnOrgWhereTheUserMayLaunch() throws Exception {
		// The shared fields leave out address and type, so each case below adds only what it
		// tests.
		String[] base = { "openActivity.activityTitle", "缺地点", "openActivity.startTime", PublicActivityJobsTest.time(3),
				"openActivity.signStartTime", PublicActivityJobsTest.time(0), "openActivity.phone", "13900007004",
				"openActivity.signAttrs", "[{\"name\":\"姓名\",\"type\":\"text\"}]" };
		// No address gives state 2.
		assertEquals("2", launchState(base, "openActivity.activityType", "meeting"));
		// A type key not in the type table also gives state 2.
		assertEquals("2", launchState(base, "openActivity.address", "学院路", "openActivity.activityType", "nosuchtype"));
		String[] other = PublicActivityJobsTest.signedInElsewhere();
		int org = PublicActivityJobsTest.createdAnOrg(other, "别人的学校");
		// An org the user did not create gives state 3.
		assertEquals("3", launchState(base, "openActivity.address", "学院路", "openActivity.activityType", "meeting",
				"openActivity.activityOrganizer", "" + org));
		// Once address and a known type are given and no org is named, launch succeeds with state
		// 1.
		assertEquals("1", launchState(base, "openActivity.address", "学院路", "openActivity.activityType", "meeting"));
	}

	/**
	 * Concatenates the shared fields and the case's extra ones into one flat name and value list,
	 * then posts it as the creator.
	 */
	private String launchState(String[] base, String... more) throws Exception {
		String[] params = new String[base.length + more.length];
		System.arraycopy(base, 0, params, 0, base.length);
		System.arraycopy(more, 0, params, base.length, more.length);
		return new JSONObject(TestEnv.post("activity/openActivity/launch", creator, params)).getString("state");
	}

	@Test
	public void collectOnceAndRemoveOnlyWhatWasCollected() throws Exception {
		int id = PublicActivityJobsTest.launch(creator, "收藏展", "parenting", 0);
		String[] fan = PublicActivityJobsTest.signedInElsewhere();
		// The first collection answers with 已收藏 (collected).
		assertTrue(TestEnv.post("activity/activityopenCollectionReport/add", fan, "id", "" + id).contains("<p id=\"message\">已收藏</p>"));
		String again = TestEnv.post("activity/activityopenCollectionReport/add", fan, "id", "" + id);
		// A second collection is refused with 您已收藏该活动 (already collected), and the collect form is
		// gone.
		assertTrue(again.contains("<p id=\"message\">您已收藏该活动</p>"));
		assertFalse(again.contains("<form id=\"collect\""));
		// Removing a collection the creator never made answers with state 2.
		assertEquals("2", new JSONObject(TestEnv.post("activity/activityopenCollectionReport/delete", creator,
				"activityOpenCollectionReport.activityId", "" + id)).getString("state"));
		// The user who collected it removes it with state 1.
		assertEquals("1", new JSONObject(TestEnv.post("activity/activityopenCollectionReport/delete", fan,
				"activityOpenCollectionReport.activityId", "" + id)).getString("state"));
	}

	@Test
	public void thePublicListSearchesFiltersByTypeAndPages() throws Exception {
		String tag = "页" + TestEnv.newPhone();
		// 11 activities share the tag: the first is a contest, the other ten are training.
		for (int i = 0; i < 11; i++) {
			PublicActivityJobsTest.launch(creator, tag + "-" + i, i == 0 ? "contest" : "training", 0);
		}
		JSONObject second = new JSONObject(TestEnv.post("activity/openActivity/getOpenActivityList.html", creator,
				"page.defaultString", tag, "type", "", "page.currentPage", "2"));
		// nums counts all 11 matches, not just the page.
		assertEquals(11, second.getJSONObject("page").getInt("nums"));
		// Page 2 holds a single item, so the first page took the other 10.
		assertEquals(1, second.getJSONArray("openActivities").length());
		// The one item on page 2 is the -0 activity, the first one launched.
		assertEquals(tag + "-0", second.getJSONArray("openActivities").getJSONObject(0).getString("activityTitle"));
		JSONObject contests = new JSONObject(TestEnv.post("activity/openActivity/getOpenActivityList.html", creator,
				"page.defaultString", tag, "type", "contest", "page.currentPage", "1"));
		// Filtering by contest leaves only the -0 activity, whose type comes back with its display
		// name.
		assertEquals(1, contests.getJSONObject("page").getInt("nums"));
		assertEquals("竞技与比赛", contests.getJSONArray("openActivities").getJSONObject(0).getJSONObject("activityType")
				.getString("name"));
	}
}
