/*
 * Drives the evaluation-activity rules end to end under Robolectric with a paused looper. Each
 * test builds its users, orgs, groups and activities through TestEnv and the helpers of the
 * sibling job tests, then checks what the detail screens show, what the server answers and which
 * rows it stores. Server answers are compared by their JSON state as strings such as "1", "2", "3"
 * or "4". Every test calls TestEnv.start first and TestEnv.idleUntilAnswered last.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.EvaGroupsOrg;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of the evaluation activities (issue #25): sign-up twice, full or closed; voting twice;
 * the rules checked before the evaluation and fixed once it started; a priced group the manager
 * can't pay; only a manager edits or closes; a rating once, with every item scored; a group's
 * refusal opens no rules screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EvaActivityRulesTest {

	/**
	 * Runs before every test, so each one starts from whatever TestEnv.start sets up rather than
	 * from the rows a previous test left.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Idles through TestEnv after each test, so work still queued on the paused looper is run
	 * inside the test that queued it.
	 */
	@After
	public void settle() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Reads the arguments as alternating name and value pairs, and returns only the state field of
	 * the JSON answer. Unlike TestEnv.post, no session argument is given.
	 */
	static String state(String url, Object... params) throws Exception {
		RequestParams request = new RequestParams();
		// The i + 1 < length bound drops a trailing name that has no value. For example, ("a", 1,
		// "b") puts only a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		// getString throws when the answer has no state field, so such an answer fails the test
		// instead of comparing as null.
		return new JSONObject(TestEnv.call(url, request)).getString("state");
	}

	@Test
	public void signingUpTwiceAFullAndAClosedActivity() throws Exception {
		EvaActivityJobsTest.Contest contest = new EvaActivityJobsTest.Contest("61");
		String visitor = TestEnv.newUser("柏老师", "pass61", TestEnv.newPhone());
		// 我要报名 pressed twice before the first answer: one sign-up, the second answered 已经报名过了
		ActivityDetailUI detail = EvaActivityJobsTest.openFromAll(visitor, "pass61", "语文评课活动61");
		// bt1 is the detail's sign-up button, the one the existing comment calls 我要报名.
		View signUp = detail.getActivityDetailFragment().getView().findViewById(R.id.bt1);
		// No idling follows this click, so under the paused looper its answer is still pending
		// when clickAndWaitForToast presses again. The row count below proves only one sign-up was
		// stored.
		signUp.performClick();
		TestEnv.clickAndWaitForToast(signUp, "已经报名过了");
		assertEquals(1, TestEnv.table("evaActivitySigns").where("activityId", contest.activity, "userStag", visitor).size());

		// full: a limit of 2 with the entrant and the visitor in
		EvaActivityJobsTest.save(contest.session, contest.activity, contest.org, "语文评课活动61",
				PublicActivityJobsTest.time(5), "2");
		// This is a third user, after the two already signed up, so the limit of 2 just saved
		// refuses them.
		String late = TestEnv.newUser("水老师", "pass61", TestEnv.newPhone());
		detail = EvaActivityJobsTest.openFromAll(late, "pass61", "语文评课活动61");
		TestEnv.clickAndWaitForToast(detail.getActivityDetailFragment().getView().findViewById(R.id.bt1), "报名人数已满");

		// closed: the detail's button no longer signs up (已关闭) and the server refuses the sign-up
		TestEnv.post("activity/evaluate/close", contest.session, "activity.id", "" + contest.activity);
		detail = EvaActivityJobsTest.openFromAll(late, "pass61", "语文评课活动61");
		final TextView button = (TextView) detail.getActivityDetailFragment().getView().findViewById(R.id.bt1);
		// Waits on a condition rather than idling a fixed amount, because the closed state reaches
		// the button only after the detail's load is answered.
		TestEnv.idleUntil("the button disabled", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !button.isClickable();
			}
		});
		// The server refuses signing up to a closed activity with state "4". The next assertion
		// checks that no sign row was stored for the late user.
		assertEquals("4", state("activity/evaluate/sign", "activity.id", contest.activity));
		assertEquals(null, TestEnv.first("evaActivitySigns", "activityId", contest.activity, "userStag", late));
	}

	@Test
	public void votingTwiceAndRatingOnceWithEveryItemScored() throws Exception {
		EvaActivityJobsTest.Contest contest = new EvaActivityJobsTest.Contest("62");
		contest.groupJoins();
		// 排行榜: 支持 twice
		ActivityDetailUI detail = EvaActivityJobsTest.openFromAll(contest.rater, "pass62", "语文评课活动62");
		// Page 3 of the detail's pager is the ranking, 排行榜.
		detail.pager.setCurrentItem(3);
		BasePagerFragment<?> rank = (BasePagerFragment<?>) detail.adapter.pagers[3];
		// The ranking list fills asynchronously, so row 0 is read only after at least one row has
		// appeared.
		PublicActivityJobsTest.waitForRows(rank, 1);
		View support = PublicActivityJobsTest.row(rank, 0).findViewById(R.id.support);
		TestEnv.clickAndWaitForToast(support, "支持成功");
		TestEnv.clickAndWaitForToast(support, "您已经支持过");
		// Two clicks on 支持 leave popularity at 1, matching the second toast 您已经支持过.
		assertEquals(1, contest.sign.num("popularity"));

		// a rating leaving an item unscored, or above its points, is refused; then once only
		String sign = "" + contest.sign.id();
		// Only the design item is scored here, so the effect item is left out and the rating is
		// refused with "3".
		assertEquals("3", state("activity/evaluate/doEvaluate", "sign.id", sign, "jsonStr", "{\"" + contest.design + "\":\"50\"}"));
		// Both items are present, but the design score of 61 is above its points, so this is also
		// refused with "3".
		assertEquals("3", state("activity/evaluate/doEvaluate", "sign.id", sign, "jsonStr",
				"{\"" + contest.design + "\":\"61\",\"" + contest.effect + "\":\"30\"}"));
		String scores = "{\"" + contest.design + "\":\"50\",\"" + contest.effect + "\":\"30\"}";
		// "1" accepts the complete rating. The identical second call gets "2", and the table keeps
		// a single fraction row for the sign.
		assertEquals("1", state("activity/evaluate/doEvaluate", "sign.id", sign, "jsonStr", scores));
		assertEquals("2", state("activity/evaluate/doEvaluate", "sign.id", sign, "jsonStr", scores));
		assertEquals(1, TestEnv.table("evaActivityFractions").where("signId", contest.sign.id()).size());
		// rated: the rules are fixed now
		assertTrue(TestEnv.post("activity/evaluate/isStartEvaluate", contest.session, "activity.id",
				"" + contest.activity).contains("\"2\""));
		// Once a rating exists, deleting a rule item is refused. The raw answer is searched for
		// the quoted "2" instead of being parsed.
		assertTrue(TestEnv.post("activity/evaluate/deleteRule", contest.session, "rule.id", "" + contest.effect)
				.contains("\"2\""));
		// the entrant can't rate (not in the group)
		assertEquals("2", new JSONObject(TestEnv.post("activity/evaluate/doEvaluate", OrgJobsTest.session(contest.entrant,
				"pass62"), "sign.id", sign, "jsonStr", scores)).getString("state"));
	}

	@Test
	public void rulesCheckedBeforeTheEvaluationAndOnlyTheManagerEditsOrCloses() throws Exception {
		String manager = TestEnv.newUser("臧老师", "pass63", TestEnv.newPhone());
		// The org gets its own manager, whose session is used for every call that must succeed.
		int org = OrgJobsTest.newOrg(manager, "pass63", "评课活动中学63", 2);
		String[] session = OrgJobsTest.session(manager, "pass63");
		// This group belongs to the org and has price 0.
		TestEnv.post("insertEvaluateGroup.html", session, "evaluateLessonTO.group_name", "语文评课组63",
				"evaluateLessonTO.description", "", "evaluateLessonTO.org_id", "" + org, "price", "0",
				"evaluateLessonTO.file_limit", "2", "evaluateLessonTO.contribute_limit", "0");
		int id = EvaActivityJobsTest.launch(session, org, "语文评课活动63", PublicActivityJobsTest.time(5));

		// no rule items yet: the group can't be given the activity
		ActivityDetailUI detail = EvaActivityJobsTest.openManaged(manager, "pass63");
		EvaGroupsOrg inOrg = EvaActivityJobsTest.groupsInOrg(detail);
		// The latest dialog is captured first, so waitForDialog can tell the refusal dialog apart
		// from any dialog shown earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PublicActivityJobsTest.row(inOrg, 0).findViewById(R.id.bt).performClick();
		AlertDialog refused = TestEnv.waitForDialog(before, "提示");
		assertEquals("您的评价项还未完善，请先完善评价项",
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// The server agrees with the dialog: with no rule items, checkRules answers "2".
		assertEquals("2", state("activity/evaluate/checkRules", "activity.id", id));
		// a group of no org asks a price (as ReleaseEvaluate's groups may): the manager can't pay it
		int priced = new JSONObject(TestEnv.post("insertEvaluateGroup.html", OrgJobsTest.session(TestEnv.newUser("桂老师",
				"pass63", TestEnv.newPhone()), "pass63"), "evaluateLessonTO.group_name", "收费评课组63",
				"evaluateLessonTO.description", "", "evaluateLessonTO.org_id", "0", "price", "10",
				"evaluateLessonTO.file_limit", "2", "evaluateLessonTO.contribute_limit", "0")).getInt("id");
		// slot is the activity's first group row, which setGroup fills in.
		backend.Row slot = TestEnv.first("evaActivityGroups", "activityId", id);
		// The priced group belongs to org 0 and asks 10. The server refuses it with "3" and leaves
		// the slot's groupId at 0.
		assertEquals("3", state("activity/evaluate/setGroup", "group.id", slot.id(), "group.groupId", priced));
		assertEquals(0, slot.num("groupId"));

		// another teacher: no 修改 on the detail; the server refuses closing, editing, rules
		String other = TestEnv.newUser("冷老师", "pass63", TestEnv.newPhone());
		// The detail is opened as a user who is not the manager. The state calls that follow are
		// expected to be refused for this reason.
		detail = EvaActivityJobsTest.openFromAll(other, "pass63", "语文评课活动63");
		assertEquals(View.GONE, detail.getActivityDetailFragment().getView().findViewById(R.id.bt2).getVisibility());
		assertEquals("2", state("activity/evaluate/close", "activity.id", id));
		// root is the id of the activity's top rule, fetched so an edit can be attempted under it.
		int root = new JSONObject(TestEnv.call("activity/evaluate/getRule", new RequestParams("activity.id", id)))
				.getJSONObject("rule").getInt("id");
		// An empty rule.id asks for a new child of root. The refusal is confirmed below by root
		// having no children.
		assertEquals("2", state("activity/evaluate/editRule", "rule.evaluateTitle", "x", "rule.desc", "",
				"rule.markStandard", "10", "rule.parentId", root, "rule.id", ""));
		assertEquals("2", state("activity/evaluate/updateCost", "cost", 5, "activity.id", id));
		// After the refused calls, the activity is still not closed.
		assertFalse(TestEnv.first("evaActivities", "title", "语文评课活动63").is("isClose", true));
		assertTrue(TestEnv.table("evaActivityRules").where("parentId", root).isEmpty());
		// the group-or-public rules (activity 0) are no one's to edit
		int defaults = new JSONObject(TestEnv.call("activity/evaluate/getRule", new RequestParams("activity.id", 0)))
				.getJSONObject("rule").getInt("id");
		// The id just after the activity-0 root is refused deletion with "2", like the rules of an
		// activity that the user does not manage.
		assertEquals("2", state("activity/evaluate/deleteRule", "rule.id", defaults + 1));
	}

	@Test
	public void aGroupsRefusalOpensNoRulesScreen() throws Exception {
		EvaActivityJobsTest.Contest contest = new EvaActivityJobsTest.Contest("64");
		backend.Row slot = TestEnv.first("evaActivityGroups", "activityId", contest.activity);
		// The activity's manager offers the slot to contest.group. This produces the invitation
		// that the group's admin sees below.
		TestEnv.post("activity/evaluate/setGroup", contest.session, "group.id", "" + slot.id(), "group.groupId",
				"" + contest.group);

		// the group's admin: 审核 → 活动: the invitation → 拒绝 → 确定
		BasePagerFragment<?> invites = EvaActivityJobsTest.invitations(contest.manager, "pass64", "语文评课组64");
		invites.listView.getRefreshableView().performItemClick(null, 1, 0);
		// Robolectric records started activities without launching them, so the detail is built
		// from the intent that TestEnv.started reports for ActivityDetailUI.
		ActivityDetailUI invited = Robolectric.buildActivity(ActivityDetailUI.class,
				TestEnv.started(ActivityDetailUI.class)).setup().get();
		TestEnv.idleUntilAnswered();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// bt2 on the invited detail is the refusal, 拒绝. The positive button of the 提示 dialog
		// confirms it.
		invited.getActivityDetailFragment().getView().findViewById(R.id.bt2).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntilAnswered();
		assertEquals("REFUSE", slot.str("state"));
		// getNextStartedActivity takes intents off the queue one by one. Null here means the
		// refusal started no screen after the detail.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
	}
}
