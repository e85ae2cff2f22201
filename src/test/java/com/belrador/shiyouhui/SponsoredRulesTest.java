/*
 * Checks the server-side rules for sponsored activities by posting to the same routes the screens
 * call, each post made as a particular teacher, and asserting the returned state code or the rows
 * left in the backend store. Each test builds its own creator, sponsor and ordinary teachers
 * through SponsoredJobsTest. Titles and org names carry a tag built from a fresh phone number, so
 * searches and counts see only that test's activities. The tests then drive joins, audience
 * checks, sponsorship amounts, settlement, membership and live lessons. Any direct read or write
 * of the store happens inside a synchronized block on BackendServer's store.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;

/**
 * The rules of sponsored activities (赞助活动), through the routes the screens call, from the
 * phones of the people concerned.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SponsoredRulesTest {

	/**
	 * Every test posts to the backend, so it is started before each one; the tests create fresh
	 * users and tags instead of relying on data left by another test.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Posts as the given teacher: element 1 of the teacher array is passed as the session
	 * argument, so arrays from SponsoredJobsTest must keep the session in that slot (element 0 is
	 * used as the user id, element 2 as the org id).
	 */
	static String post(String[] teacher, String path, String... params) throws Exception {
		return TestEnv.post(path, new String[] { teacher[1] }, params);
	}

	/**
	 * Throws if the answer is not JSON or has no "state", which fails the test rather than letting
	 * a malformed answer pass.
	 */
	static String state(String answer) throws Exception {
		return new JSONObject(answer).getString("state");
	}

	/**
	 * Counts member rows of the activity straight from the store, under the store's monitor like
	 * every direct store access in these tests.
	 */
	static int members(int id) {
		synchronized (BackendServer.get().store) {
			return TestEnv.table("sponsorActivityMembers").where("activity_id", id).size();
		}
	}

	@Test
	public void joiningTwiceIsRefused() throws Exception {
		// The prefix plus a new phone number makes titles and org names unique, so the search
		// below can filter to this test's activities by the tag alone.
		String tag = "R1" + TestEnv.newPhone();
		String[][] t = SponsoredJobsTest.teachers(tag, "rule01",
				"钱老师", "钱塘中学", "周老师", "周氏基金", "吴老师", "吴江小学");
		// The three arrays follow the order of the name/org pairs passed above: creator, sponsor,
		// then an ordinary teacher.
		String[] creator = t[0], sponsor = t[1], teacher = t[2];
		// NOTLIMIT with an empty limit string leaves the audience open; AUTHORIZEBYMANAGER is the
		// kind a teacher joins one by one, unlike AUTHORIZEWITHORGS below.
		int id = SponsoredJobsTest.launch(creator, sponsor[2], "评优课" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10);
		assertEquals("1", state(post(teacher, "joinActivity", "activity_id", "" + id)));
		// A repeat join by the same teacher gets 3, and so does the creator; the count of 1 then
		// shows neither call added a row.
		assertEquals("3", state(post(teacher, "joinActivity", "activity_id", "" + id)));
		assertEquals("3", state(post(creator, "joinActivity", "activity_id", "" + id)));
		assertEquals(1, members(id));
		// an activity whose audience orgs take part is not joined one by one
		int byOrgs = SponsoredJobsTest.launch(creator, sponsor[2], "联片教研" + tag, "NOTLIMIT", "",
				"AUTHORIZEWITHORGS", 10);
		// The answer here is 2, not 3: the refusal comes from the activity's kind, not from a
		// duplicate join.
		assertEquals("2", state(post(teacher, "joinActivity", "activity_id", "" + byOrgs)));
	}

	@Test
	public void anActivityOutsideItsAudienceIsNotShown() throws Exception {
		String tag = "R2" + TestEnv.newPhone();
		String[][] t = SponsoredJobsTest.teachers(tag, "rule02",
				"郑老师", "郑州七中", "王老师", "王氏基金", "冯老师", "冯村小学", "陈老师", "陈庄小学");
		// named is the only user allowed on byUser (limit USER with named[0]); other's org
		// (other[2]) is the only audience of byOrg; the creator is in neither list.
		String[] creator = t[0], sponsor = t[1], named = t[2], other = t[3];
		int byUser = SponsoredJobsTest.launch(creator, sponsor[2], "名师课堂" + tag, "USER", named[0],
				"AUTHORIZEBYMANAGER", 10);
		int byOrg = SponsoredJobsTest.launch(creator, sponsor[2], "校际联赛" + tag, "ORG", other[2],
				"AUTHORIZEBYMANAGER", 10);
		// The search route and its parameters, packed once: route, keyword key, the tag as
		// keyword, page key and page 1; each call below spreads them.
		String[] search = { "selectSearchSponsorshipActivityInfo.html", "page.defaultString", tag, "page.currentPage",
				"1" };
		// Each audience member finds only the activity aimed at them, while the creator finds
		// both, so nums counts only the activities the caller may see.
		assertEquals(1, new JSONObject(post(named, search[0], search[1], search[2], search[3], search[4])).getInt("nums"));
		assertEquals(1, new JSONObject(post(other, search[0], search[1], search[2], search[3], search[4])).getInt("nums"));
		assertEquals(2, new JSONObject(post(creator, search[0], search[1], search[2], search[3], search[4])).getInt("nums"));
		// Being outside the audience also closes the detail, recommendation, join and document
		// routes, each answering 2.
		assertEquals("2", state(post(other, "showActivityAllowAboutLive", "id", "" + byUser)));
		assertEquals("2", state(post(named, "getSponsorshipActivityRecommend", "activity_id", "" + byOrg)));
		assertEquals("2", state(post(named, "joinActivity", "activity_id", "" + byOrg)));
		assertEquals("2", state(post(named, "showActivityInfoDoc.html", "id", "" + byOrg)));
		// the creator adds the org of the one left out: now they see it
		assertEquals("1", state(post(creator, "addActivityLimit", "activity_id", "" + byOrg, "limitType", "ORG",
				"limitString", named[2])));
		// Once the ORG limit puts named's org on byOrg, the same search finds both activities for
		// named.
		assertEquals(2, new JSONObject(post(named, search[0], search[1], search[2], search[3], search[4])).getInt("nums"));
	}

	@Test
	public void theSponsorCannotGiveOrSettleMoreThanTheBalance() throws Exception {
		String tag = "R3" + TestEnv.newPhone();
		// Here the teachers are made one at a time with teacherWithOrg, and the tag is appended
		// only to the org names.
		String[] creator = SponsoredJobsTest.teacherWithOrg("褚老师", "rule03", "褚家中学" + tag);
		String[] sponsor = SponsoredJobsTest.teacherWithOrg("卫老师", "rule03", "卫氏基金" + tag);
		int id = SponsoredJobsTest.launch(creator, sponsor[2], "课例研究" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10);
		// The sponsor org starts with 50 tokens, the bound the amounts below are checked against.
		WalletJobsTest.giveOrg(Integer.parseInt(sponsor[2]), 50);
		String[] amount = { "sponsorshipAmountSet", "activity_id", "" + id, "amountOfSponsorship" };

		// 50.01 is just over the 50 held and is refused with 2. The creator, who is not the
		// sponsor, gets 3 even for 10. Neither call moves tokens or changes the APPLICATION
		// result.
		assertEquals("2", state(post(sponsor, amount[0], amount[1], amount[2], amount[3], "50.01")));
		assertEquals("3", state(post(creator, amount[0], amount[1], amount[2], amount[3], "10")));
		assertEquals(50, WalletJobsTest.orgTokens(sponsor[2]), 0.001);
		assertEquals("APPLICATION", SponsoredJobsTest.activity(id).str("result"));
		// 30 passes, taking the org from 50 to 20. The next amount, 20.5, exceeds the 20 left and
		// is refused, so the org keeps 20 and the activity's balance stays 30.
		assertEquals("1", state(post(sponsor, amount[0], amount[1], amount[2], amount[3], "30")));
		assertEquals("2", state(post(sponsor, amount[0], amount[1], amount[2], amount[3], "20.5")));
		assertEquals(20, WalletJobsTest.orgTokens(sponsor[2]), 0.001);
		assertEquals(30, SponsoredJobsTest.activity(id).dbl("sponsorshipBalance"), 0.001);

		// settling: not before the end, not by others; once: then nothing is left
		assertEquals("2", state(post(sponsor, "addSponsorshipBalanceToOrgTokens", "id", "" + id)));
		// Moves end_time into the past, with the space swapped for 'T' to match the stored format,
		// so the activity counts as ended; the write is done under the store's monitor.
		synchronized (BackendServer.get().store) {
			TestEnv.table("sponsorActivities").get(id).put("end_time", PublicActivityJobsTest.time(-1).replace(' ', 'T'));
		}
		// After the end, setting an amount is refused with its own state, 5.
		assertEquals("5", state(post(sponsor, amount[0], amount[1], amount[2], amount[3], "5")));
		// The creator cannot settle (3). The sponsor settles once (1), returning the 30 balance so
		// the org holds 20 + 30 = 50. A second settle gets 2 because nothing is left.
		assertEquals("3", state(post(creator, "addSponsorshipBalanceToOrgTokens", "id", "" + id)));
		assertEquals("1", state(post(sponsor, "addSponsorshipBalanceToOrgTokens", "id", "" + id)));
		assertEquals("2", state(post(sponsor, "addSponsorshipBalanceToOrgTokens", "id", "" + id)));
		assertEquals(50, WalletJobsTest.orgTokens(sponsor[2]), 0.001);

		// a refused sponsorship takes no amount
		int refused = SponsoredJobsTest.launch(creator, sponsor[2], "读书分享" + tag, "NOTLIMIT", "",
				"AUTHORIZEBYMANAGER", 10);
		// Refusing succeeds once. Switching the same activity to PASS afterwards gets 2, and
		// setting an amount on it gets 4, so the org's 50 tokens stay as they were.
		assertEquals("1", state(post(sponsor, "changeSponsorshipResult", "id", "" + refused, "result", "REFUSE")));
		assertEquals("2", state(post(sponsor, "changeSponsorshipResult", "id", "" + refused, "result", "PASS")));
		assertEquals("4", state(post(sponsor, amount[0], amount[1], "" + refused, amount[3], "5")));
		assertEquals(50, WalletJobsTest.orgTokens(sponsor[2]), 0.001);
	}

	@Test
	public void onlyTheCreatorManagesMembersAndAudience() throws Exception {
		String tag = "R4" + TestEnv.newPhone();
		String[][] t = SponsoredJobsTest.teachers(tag, "rule04",
				"蒋老师", "蒋村中学", "沈老师", "沈氏基金", "韩老师", "韩城小学");
		String[] creator = t[0], sponsor = t[1], other = t[2];
		// joiner is a bare user id, not a teacher array; it is only ever sent as the userIds value
		// or the limit string.
		String joiner = TestEnv.newUser("杨老师", "rule04", TestEnv.newPhone());
		int id = SponsoredJobsTest.launch(creator, sponsor[2], "骨干培训" + tag, "USER", other[0],
				"AUTHORIZEBYMANAGER", 10);
		String[] person = { "activity_id", "" + id, "userIds", joiner };
		// A non-creator gets 2 both when adding a member and when adding an audience limit, and
		// the count of 0 shows no member row was written.
		assertEquals("2", state(post(other, "addPersonInActivity", person)));
		assertEquals("2", state(post(other, "addActivityLimit", "activity_id", "" + id, "limitType", "USER",
				"limitString", joiner)));
		assertEquals(0, members(id));
		// The creator adds joiner (1); adding the same user again gets 3 and leaves a single
		// member row.
		assertEquals("1", state(post(creator, "addPersonInActivity", person)));
		assertEquals("3", state(post(creator, "addPersonInActivity", person)));
		// A non-creator can neither remove the member nor delete the audience entry, so 1 member
		// and 1 limit remain.
		assertEquals("2", state(post(other, "deletePersonInActivity", person)));
		assertEquals("2", state(post(other, "deleteActivityLimit", "activity_id", "" + id, "limitType", "USER", "Id",
				other[0])));
		assertEquals(1, members(id));
		assertEquals(1, new JSONObject(post(other, "getActivityLimits", "activity_id", "" + id)).getInt("nums"));
		// the creator: an audience of the activity's own kind only, none twice
		assertEquals("2", state(post(creator, "addActivityLimit", "activity_id", "" + id, "limitType", "ORG",
				"limitString", other[2])));
		assertEquals("3", state(post(creator, "addActivityLimit", "activity_id", "" + id, "limitType", "USER",
				"limitString", other[0])));
		// Removal by the creator succeeds and leaves no members.
		assertEquals("1", state(post(creator, "deletePersonInActivity", person)));
		assertEquals(0, members(id));
	}

	@Test
	public void aLiveLessonGoesOnlyIntoAnActivityOneTakesPartInAndInItsTime() throws Exception {
		String tag = "R5" + TestEnv.newPhone();
		String[][] t = SponsoredJobsTest.teachers(tag, "rule05",
				"朱老师", "朱村中学", "秦老师", "秦氏基金", "尤老师", "尤溪小学", "许老师", "许昌小学");
		// The extra argument member[0] to launch is what makes that teacher take part; other is
		// left out.
		String[] creator = t[0], sponsor = t[1], member = t[2], other = t[3];
		int id = SponsoredJobsTest.launch(creator, sponsor[2], "直播周" + tag, "NOTLIMIT", "", "AUTHORIZEBYMANAGER", 10,
				member[0]);
		// not before the sponsor passed it
		assertEquals("2", state(SponsoredJobsTest.live(member, id, "课一" + tag, 3)));
		// sponsorWith gives the activity its sponsor's approval with an amount of 20, which the
		// first live call was still waiting for.
		SponsoredJobsTest.sponsorWith(sponsor, id, 20, "20");
		// A non-member gets 2. The member's call with last argument 20 gets 7, while the same call
		// with 3 succeeds; the test's name ties this refusal to the activity's time.
		assertEquals("2", state(SponsoredJobsTest.live(other, id, "课二" + tag, 3)));
		assertEquals("7", state(SponsoredJobsTest.live(member, id, "课三" + tag, 20)));
		assertEquals("1", state(SponsoredJobsTest.live(member, id, "课四" + tag, 3)));
		// Only the accepted lesson is listed, and the refused one left no listenLessons row with
		// its title.
		assertEquals(1, new JSONObject(post(other, "getSponsorshipLesson", "activity_id", "" + id, "page.currentPage",
				"1")).getInt("nums"));
		assertTrue(TestEnv.first("listenLessons", "title", "课二" + tag) == null);
		// the activities a member may publish in (CreateListenUI's choice)
		assertEquals(id, new JSONObject(post(member, "getMyActivitySponsorshipInfo"))
				.getJSONArray("activitySponsorshipTOList").getJSONObject(0).getInt("id"));
	}
}
