/*
 * Drives the evaluation-group screens and the routes behind them under Robolectric with a paused
 * main looper. Each test creates its own users, then mixes direct posts through TestEnv and
 * OrgJobsTest sessions with clicks on real views. It waits for answers before it asserts on
 * toasts, dialogs or rows in the store. setUp starts the environment before each test, and settle
 * drains pending answers after it, so one test's calls do not run into the next. The static
 * helpers gone and state are shared with other tests: gone polls until a stored row disappears,
 * and state reads the state field of a JSON answer.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluateGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateManageUI;
import com.belrador.shiyouhui.ui.fragment.EvaluateFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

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
 * The rules of evaluation groups: unique names and one group for the unverified,
 * who may manage members, applying twice, and an admin leaving; an edit keeps a price with cents.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EvaluationRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void settle() throws Exception {
		// With the looper paused, clicks that post requests leave their answers queued; draining
		// them here keeps a late callback from touching the next test's screens.
		TestEnv.idleUntilAnswered();
	}

	@Test
	public void aGroupNameIsTakenOnceAndTheUnverifiedCreateOneGroup() throws Exception {
		String other = TestEnv.newUser("任老师", "passr1", TestEnv.newPhone());
		String teacher = TestEnv.newUser("袁老师", "passr1", TestEnv.newPhone());
		// The other user creates this name first through the route, so the teacher's later attempt
		// with the same name meets an existing group.
		EvaluationJobsTest.group(OrgJobsTest.session(other, "passr1"), "物理评课组r1", 0);
		EvaluateFragment evaluate = EvaluationJobsTest.openEvaluate(teacher, "passr1", 2);
		// The title bar's second child starts group creation; the create screen is expected as an
		// activity started for result.
		evaluate.title_bar.getChildAt(1).performClick();
		Intent toCreate = PreparationGroupJobsTest.nextForResult(evaluate.getActivity(), CreateEvaluateGroupUI.class);
		// The create screen is built from the very intent the fragment launched, so it receives
		// the same extras the app would pass.
		CreateEvaluateGroupUI create = Robolectric.buildActivity(CreateEvaluateGroupUI.class, toCreate).setup().get();
		PreparationGroupJobsTest.spinner(create, R.id.org, "不选择任何机构");
		// The name is still empty here, so the first press must produce the prompt to fill in a
		// name.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "请填写评课组名称");
		((EditText) create.findViewById(R.id.name)).setText("物理评课组r1");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "该评课组名已存在，请换一个评课组名");
		((EditText) create.findViewById(R.id.name)).setText("化学评课组r1");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "创建成功");

		// A fresh create screen from the same intent: the teacher already owns one group made
		// without an organisation, so this third name must be refused and no row with it may reach
		// evaluateGroups.
		create = Robolectric.buildActivity(CreateEvaluateGroupUI.class, toCreate).setup().get();
		PreparationGroupJobsTest.spinner(create, R.id.org, "不选择任何机构");
		((EditText) create.findViewById(R.id.name)).setText("生物评课组r1");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "未认证用户只能创建一个评课组");
		assertNull(TestEnv.first("evaluateGroups", "group_name", "生物评课组r1"));
	}

	@Test
	public void onlyTheAdminManagesAndAnApplicationIsMadeOnce() throws Exception {
		String admin = TestEnv.newUser("钟老师", "passr2", TestEnv.newPhone());
		String member = TestEnv.newUser("汪老师", "passr2", TestEnv.newPhone());
		String[] adminSession = OrgJobsTest.session(admin, "passr2");
		// Kept as a string because every post takes its parameters as strings.
		String id = String.valueOf(EvaluationJobsTest.group(adminSession, "历史评课组r2", 0));

		// all groups: 申请加入, then again on the row as it was shown before: refused
		BasePagerFragment<?> all = EvaluationJobsTest.page(EvaluationJobsTest.openEvaluate(member, "passr2", 3), 3);
		// The row is found before applying (null state), and this same View is pressed again below
		// after the list has refreshed, so the repeat works from stale data and must be turned
		// away by the server.
		View row = EvaluationJobsTest.groupRow(all, "历史评课组r2", null);
		row.findViewById(R.id.bt1).performClick();
		// Waits until the list shows the group again with state "0", showing the first application
		// was stored.
		EvaluationJobsTest.groupRow(all, "历史评课组r2", "0");
		TestEnv.clickAndWaitForToast(row.findViewById(R.id.bt1), "您已加入该评课组（或申请）");
		// The admin's membership update, posted straight to the route, makes the applicant a
		// member for the rest of the test.
		TestEnv.post("updateEvaluateGroupMember.html", adminSession, "evaluateGroupMember.user_stag", member,
				"evaluateGroupMember.evaluate_group_id", id);

		// a member's row offers 邀请, not 管理; the manage routes refuse a member
		BasePagerFragment<?> mine = EvaluationJobsTest.page(EvaluationJobsTest.openEvaluate(member, "passr2", 2), 2);
		row = EvaluationJobsTest.groupRow(mine, "历史评课组r2", "1");
		assertEquals("邀请", ((TextView) row.findViewById(R.id.bt2)).getText().toString());
		String[] memberSession = OrgJobsTest.session(member, "passr2");
		// A member calling removeAdmin must get state "4", and removing the admin must get "2";
		// the check after confirms the admin's row still has member_type 1.
		assertEquals("4", new JSONObject(TestEnv.post("removeAdmin", memberSession, "evaluateGroupMember.evaluate_group_id",
				id, "evaluateGroupMember.user_stag", member)).getString("state"));
		assertEquals("2", new JSONObject(TestEnv.post("deleteEvaluateGroupMember.html", memberSession,
				"evaluateGroupMember.evaluate_group_id", id, "evaluateGroupMember.user_stag", admin)).getString("state"));
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", Integer.parseInt(id), "user_stag", admin)
				.num("member_type"));
	}

	@Test
	public void anAdminLeavingHandsTheGroupOverAndTheLastOneEndsIt() throws Exception {
		String admin = TestEnv.newUser("邓老师", "passr3", TestEnv.newPhone());
		String member = TestEnv.newUser("萧老师", "passr3", TestEnv.newPhone());
		String[] adminSession = OrgJobsTest.session(admin, "passr3");
		int id = EvaluationJobsTest.group(adminSession, "地理评课组r3", 0);
		// The member applies through the route and the admin's update admits them, so the group
		// has two members before the admin leaves.
		TestEnv.post("insertIntoEvaluateGroupMember.html", OrgJobsTest.session(member, "passr3"), "evaluate_group_id",
				String.valueOf(id));
		TestEnv.post("updateEvaluateGroupMember.html", adminSession, "evaluateGroupMember.user_stag", member,
				"evaluateGroupMember.evaluate_group_id", String.valueOf(id));

		// the admin's 退出 with a member left: 移交管理员 to them first
		BasePagerFragment<?> mine = EvaluationJobsTest.page(EvaluationJobsTest.openEvaluate(admin, "passr3", 2), 2);
		// The latest dialog is remembered so the wait below accepts only a dialog shown after the
		// click.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		EvaluationJobsTest.groupRow(mine, "地理评课组r3", "1").findViewById(R.id.bt3).performClick();
		AlertDialog ask = TestEnv.waitForDialog(before, "提示");
		PreparationGroupJobsTest.press(ask, DialogInterface.BUTTON_POSITIVE);
		// Confirming the first prompt opens a second dialog titled 移交管理员, and accepting it hands
		// the role over before the admin's row is removed.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(ask, "移交管理员"), DialogInterface.BUTTON_POSITIVE);
		gone("the admin gone", "evaluateGroupMembers", "evaluate_group_id", id, "user_stag", admin);
		// member_type 1 is what the admin's row held in the previous test, so the remaining member
		// now holds that role.
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", id, "user_stag", member)
				.num("member_type"));

		// the new admin, now alone, leaves: the group ends
		mine = EvaluationJobsTest.page(EvaluationJobsTest.openEvaluate(member, "passr3", 2), 2);
		before = ShadowAlertDialog.getLatestAlertDialog();
		// With nobody left to hand over to, one confirmation is enough and the whole group row is
		// expected to vanish from evaluateGroups.
		EvaluationJobsTest.groupRow(mine, "地理评课组r3", "1").findViewById(R.id.bt3).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		gone("the group ended", "evaluateGroups", "id", id);
	}

	@Test
	public void twoApplicantsRefusedAtOnceLeaveTheAdminsRow() throws Exception {
		String admin = TestEnv.newUser("薛老师", "passr6", TestEnv.newPhone());
		int id = EvaluationJobsTest.group(OrgJobsTest.session(admin, "passr6"), "音乐评课组r6", 0);
		// Both users only apply and neither is admitted, so the admin's member list shows them
		// beside the admin.
		for (String name : new String[] { "雷老师", "贺老师" }) {
			TestEnv.post("insertIntoEvaluateGroupMember.html",
					OrgJobsTest.session(TestEnv.newUser(name, "passr6", TestEnv.newPhone()), "passr6"),
					"evaluate_group_id", String.valueOf(id));
		}
		EvaluateFragment evaluate = EvaluationJobsTest.openEvaluate(admin, "passr6", 2);
		// Item 0 of the group row's manage menu opens member management; the activity is then
		// built from the intent the app started.
		EvaluationJobsTest.manageMenu(EvaluationJobsTest.groupRow(EvaluationJobsTest.page(evaluate, 2), "音乐评课组r6", "1"), 0);
		EvaluateManageUI members = Robolectric.buildActivity(EvaluateManageUI.class,
				TestEnv.started(EvaluateManageUI.class)).setup().get();
		// Waits until the second applicant's row has loaded, so both rows exist before the clicks.
		EvaluationJobsTest.memberRow(members, "贺老师");

		// 删除 on both applicants' rows, in list order, before either answer comes
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) members.findViewById(R.id.listview))
				.getRefreshableView();
		// The pull-to-refresh list wraps its adapter with header and footer views; the wrapped
		// adapter holds only member rows, starting at index 0.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Each row is built with getView, and every row whose role is not 管理员 gets the second
		// child of its controler group clicked; all clicks go out before the looper runs, so both
		// refusals are in flight together.
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			if (!"管理员".equals(((TextView) row.findViewById(R.id.role)).getText().toString())) {
				((ViewGroup) row.findViewById(R.id.controler)).getChildAt(1).performClick();
			}
		}
		TestEnv.idleUntilAnswered();
		// Only the admin's row may remain once both answers are in, and it must show the admin's
		// name.
		assertEquals(1, rows.getCount());
		assertEquals("薛老师", ((TextView) rows.getView(0, null, list).findViewById(R.id.name)).getText().toString());
	}

	/**
	 * Waits until the store has no row of the table with those fields (the app's call answered).
	 */
	static void gone(String what, final String table, final Object... pairs) throws Exception {
		// pairs alternate field name and value, in the form TestEnv.first takes them; what labels
		// the wait.
		TestEnv.idleUntil(what, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(table, pairs) == null;
			}
		});
	}

	static String state(String answer) throws Exception {
		// A body that is not JSON or has no state field makes the constructor or getString throw
		// JSONException, failing the calling test.
		return new JSONObject(answer).getString("state");
	}

	@Test
	public void aSeatIsHeldByOneTheOwnLessonIsNotRatedAndARatingIsMadeOnce() throws Exception {
		String publisher = TestEnv.newUser("方老师", "passr5", TestEnv.newPhone());
		String first = TestEnv.newUser("石老师", "passr5", TestEnv.newPhone());
		String second = TestEnv.newUser("姚老师", "passr5", TestEnv.newPhone());
		String[] publisherSession = OrgJobsTest.session(publisher, "passr5");
		backend.Row evaluation = EvaluationJobsTest.publish(publisherSession, "出师表r5", 0, 1, "0");
		String id = String.valueOf(evaluation.id());
		// The publisher's right check answers "2" and the first teacher's answers "1"; that call
		// takes the only seat, so the second teacher later finds it full.
		assertEquals("2", state(TestEnv.post("getRightOfEvaluate", publisherSession, "id", id)));
		String[] firstSession = OrgJobsTest.session(first, "passr5");
		assertEquals("1", state(TestEnv.post("getRightOfEvaluate", firstSession, "id", id)));

		// the one seat is held: the second teacher's 抢评
		BasePagerFragment<?> open = EvaluationJobsTest.page(EvaluationJobsTest.openEvaluate(second, "passr5", 1), 1);
		// Waits for the lesson row showing 状态：未评 and presses its button; the answer must be the
		// seats-full toast.
		TestEnv.clickAndWaitForToast(EvaluationJobsTest.lessonRow(open, "出师表r5", "状态：未评").findViewById(R.id.button),
				"评课人数已满");

		// rated by every item that carries points (as the rating screen sends them); not twice
		JSONObject scores = new JSONObject();
		// For activity 0, only rules with a level above 0 that no other rule names as parent are
		// scored, each with its own markStandard value.
		for (backend.Row rule : TestEnv.table("evaActivityRules").where("activityId", 0)) {
			if (rule.num("level") > 0 && TestEnv.first("evaActivityRules", "parentId", rule.id()) == null) {
				scores.put(rule.str("id"), rule.str("markStandard"));
			}
		}
		// The first rating answers "1" and the repeat "2", after which the rater's right check
		// matches the publisher's "2"; exactly one record must exist, with total 100.
		assertEquals("1", state(TestEnv.post("doEvaluateLesson", firstSession, "id", id, "jsonStr", scores.toString())));
		assertEquals("2", state(TestEnv.post("doEvaluateLesson", firstSession, "id", id, "jsonStr", scores.toString())));
		assertEquals("2", state(TestEnv.post("getRightOfEvaluate", firstSession, "id", id)));
		assertEquals(1, TestEnv.table("evaluateRecords").where("evaluate_lesson_id", evaluation.id()).size());
		assertEquals(100, TestEnv.first("evaluateRecords", "evaluate_lesson_id", evaluation.id()).num("total"));
	}

	@Test
	public void onlyTheGroupAdminReviewsAndARefusalGivesTheMoneyBack() throws Exception {
		String admin = TestEnv.newUser("贺老师", "passr6", TestEnv.newPhone());
		String member = TestEnv.newUser("倪老师", "passr6", TestEnv.newPhone());
		String[] adminSession = OrgJobsTest.session(admin, "passr6");
		// The last argument is the group's price, as the price test at the end shows with "12.5".
		int groupId = EvaluationJobsTest.group(adminSession, "审核评课组r6", 1, "2");
		EvaluationJobsTest.join(adminSession, groupId, member, "passr6");
		// Starting from 10 tokens, the 6 left after publishing show that 4 are held; the refusal
		// below must bring the balance back to 10.
		TestEnv.user("user_stag", member).put("tokens", 10);
		String[] memberSession = OrgJobsTest.session(member, "passr6");
		backend.Row submitted = EvaluationJobsTest.publish(memberSession, "岳阳楼记r6", groupId, 2, "0");
		assertEquals(6, EvaluationJobsTest.tokens(member), 0.001);

		// the member may not review
		assertEquals("2", state(TestEnv.post("passEvaluateCheck", memberSession, "id", String.valueOf(groupId), "nums",
				"1", "evaluate_lesson_id", String.valueOf(submitted.id()))));
		assertEquals(0, submitted.num("state"));

		// the admin's 审核 → 拒绝: refused, the held money back
		BasePagerFragment<?> review = EvaluationJobsTest.openReview(admin, "passr6", "审核评课组r6");
		// Remembered so the wait picks only the review dialog opened by the delete button.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		EvaluationJobsTest.lessonRow(review, "岳阳楼记r6", "未审核").findViewById(R.id.delete).performClick();
		// The negative button refuses the lesson; the row must then show 已拒绝 and the stored state
		// become 8.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "审核"), DialogInterface.BUTTON_NEGATIVE);
		EvaluationJobsTest.lessonRow(review, "岳阳楼记r6", "已拒绝");
		assertEquals(8, submitted.num("state"));
		assertEquals(10, EvaluationJobsTest.tokens(member), 0.001);
	}

	@Test
	public void aPriceWithCentsIsKeptByAnEditThatLeavesIt() throws Exception {
		String admin = TestEnv.newUser("金老师", "passr6", TestEnv.newPhone());
		// The price is created with cents so the edit below must load and send back 12.5
		// unchanged.
		int id = EvaluationJobsTest.group(OrgJobsTest.session(admin, "passr6"), "美术评课组r6", 0, "12.5");
		EvaluateFragment evaluate = EvaluationJobsTest.openEvaluate(admin, "passr6", 2);
		// Item 1 of the manage menu opens the same create screen in edit mode, started for result.
		EvaluationJobsTest.manageMenu(EvaluationJobsTest.groupRow(EvaluationJobsTest.page(evaluate, 2), "美术评课组r6", "1"), 1);
		CreateEvaluateGroupUI edit = Robolectric.buildActivity(CreateEvaluateGroupUI.class,
				PreparationGroupJobsTest.nextForResult(evaluate.getActivity(), CreateEvaluateGroupUI.class)).setup().get();
		// Waits for the screen to load the group's current values, so sure submits what was
		// loaded.
		TestEnv.idleUntilAnswered();
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.sure), "修改成功");
		// Compared as a double with a delta of 0.001.
		assertEquals(12.5, TestEnv.first("evaluateGroups", "id", id).dbl("evaluate_price"), 0.001);
	}
}
