/*
 * Robolectric tests that check who may launch a collaborative preparation, who may read it or add
 * to it, and who may review or delete it. They also check how the review standard shows. Each test
 * makes fresh users with new phone numbers and builds groups through helpers in
 * PreparationGroupJobsTest and PreparationJobsTest. It then clicks through the real screens, or
 * posts straight to backend routes with a session array. Results are checked in dialogs, toasts
 * and the rows TestEnv.first finds. The main looper is paused, so nothing posted to the UI happens
 * until the TestEnv wait helpers idle it.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules of #19's collaborative preparations: who may launch, collaborate, review and delete,
 * and the review standard's states, through the app's screens and the routes they call.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationRulesTest {

	/**
	 * Runs before every test, so each test starts from the environment TestEnv.start prepares
	 * rather than from an earlier test's screens.
	 */
	@Before
	public void setUp() throws Exception {
		// Must come before any newUser or post call, since those rely on the started environment.
		TestEnv.start();
	}

	@Test
	public void onlyAMemberOfAGroupOfTwoLaunches() throws Exception {
		// The returned string is the user's handle: it is passed back as the sign-in name for
		// sessions and matched as user_stag in stored rows.
		String teacher = TestEnv.newUser("石老师", "rules19", TestEnv.newPhone());
		// a group of one is not enough
		PreparationGroupJobsTest.group(PreparationGroupJobsTest.session(teacher, "rules19"), "独自一人", 2);
		// The preparation screen is opened signed in as this teacher, so the launch button below
		// is judged against this user's group only.
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(teacher, "rules19"), 0, 1, MyPreparationChoiceUI.class).get();
		((RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// A null "before" dialog means any dialog with this title will do, since none has been
		// shown yet in this test.
		AlertDialog dialog = TestEnv.waitForDialog(null, "提示：");
		// The message says the user has not joined a preparation group, or the group has fewer
		// than 2 people.
		assertEquals("您未加入备课组，或备课组人员少于2人",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aDeadlineWithinTheHourIsRefused() throws Exception {
		// Both users are given the same password, so each can sign in with it later.
		String creator = TestEnv.newUser("毛老师", "rules20", TestEnv.newPhone());
		// The second member is what makes the group big enough, so launching gets past the group
		// check and reaches the deadline check.
		String member = TestEnv.newUser("邱老师", "rules20", TestEnv.newPhone());
		// Returns the new group's id, which this test does not need.
		PreparationJobsTest.groupOfTwo(creator, "rules20", member, "rules20");
		// The same route as the first test, but with a valid group, so the title bar button starts
		// the first creation step instead of showing the hint dialog.
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(creator, "rules20"), 0, 1, MyPreparationChoiceUI.class).get();
		((RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Builds the first step from the exact intent the choice screen started for a result, so
		// it receives whatever extras the choice screen put in.
		CreatePreFirstStep first = Robolectric.buildActivity(CreatePreFirstStep.class,
				PreparationGroupJobsTest.nextForResult(mine, CreatePreFirstStep.class)).setup().get();
		((EditText) first.findViewById(R.id.title)).setText("认识钟表");
		((TextView) first.findViewById(R.id.last_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000L)));
		// The deadline was set to 10 * 60 * 1000 = 600000 ms after now, inside the hour, so
		// pressing next must raise the toast asking for a date more than 1 hour ahead.
		TestEnv.clickAndWaitForToast(((RelativeLayout) first.findViewById(R.id.title_bar)).getChildAt(1),
				"请选择当前时间1小时之后的日期");
	}

	@Test
	public void theCollaboratorWorksButOnlyTheCreatorDeletesAndTheReviewStandardShowsWhenSet() throws Exception {
		// The third user is in the same password set but is never added to the group, so they
		// serve as the outsider.
		String creator = TestEnv.newUser("贺老师", "rules19", TestEnv.newPhone());
		String member = TestEnv.newUser("龙老师", "rules19", TestEnv.newPhone());
		String stranger = TestEnv.newUser("叶老师", "rules19", TestEnv.newPhone());
		// Keeps the group id, because the review standard below is set per group.
		int group = PreparationJobsTest.groupOfTwo(creator, "rules19", member, "rules19");
		// A separate session array for the outsider, used only for direct posts; the app's own
		// screens stay signed in as whoever openPreparation last used.
		String[] strangers = PreparationGroupJobsTest.session(stranger, "rules19");
		// Opens the creator's preparation screen before the launch.
		PreparationGroupJobsTest.openPreparation(creator, "rules19");
		// The member launches the preparation, so the member is its collaborator and the group's
		// creator is not the launcher; the returned id keys every lookup below.
		int id = PreparationJobsTest.launched(group, member, "三角形的分类");

		// someone outside the group neither reads nor adds to it
		assertEquals("{\"state\":\"2\"}", TestEnv.post("selectGroupUserState.html", strangers, "id", String.valueOf(id)));
		// The answer to the outsider's insert is ignored; what counts is that no operation row for
		// this preparation carries the outsider's handle.
		TestEnv.post("insertCoordinaryOperation.html", strangers, "coordinaryOperation.co_id", String.valueOf(id),
				"coordinaryOperation.operation_type", "01", "coordinaryOperation.content", "路过", "is_public", "0");
		// TestEnv.first returns null when no row matches all the given column and value pairs.
		assertNull(TestEnv.first("coordinaryOperations", "co_id", id, "user_stag", stranger));

		// the collaborator is offered 协同 and 审稿查看, not 删除; deleting is refused
		PreparationDetailUI detail = PreparationJobsTest
				.openMine(PreparationGroupJobsTest.openPreparation(member, "rules19"), "三角形的分类");
		// Signed in as the member, btn2 must read 协同 (collaborate), which shows the collaborator's
		// view.
		assertEquals("协同", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		// For the collaborator, btn6 is the review view (审稿查看) rather than delete (删除), which is
		// what the creator gets later.
		assertEquals("审稿查看", ((TextView) detail.findViewById(R.id.btn6)).getText().toString());
		// No standard has been set yet, so the button only toasts that the reviewer has not set a
		// review standard.
		TestEnv.clickAndWaitForToast(detail.findViewById(R.id.btn6), "审稿人还未设置审稿标准");
		// The delete request carries only the id and goes through TestEnv.call; the row still
		// existing on the next line is what shows the request was refused.
		TestEnv.call("deletePreparationLesson.html", new com.loopj.android.http.RequestParams("id", id));
		// The preparation row survives the collaborator's delete attempt.
		assertNotNull(TestEnv.first("coordinaries", "id", id));

		// the group's creator sets the review standard: now it shows
		TestEnv.post("setVerifyModeofLessonGroup.html", PreparationGroupJobsTest.session(creator, "rules19"), "lesson_group_id", String.valueOf(group), "type", "2",
				"verify_scope", "80", "content", "内容完整，层次分明");
		// Remembering the latest dialog lets waitForDialog wait for a newer one instead of
		// matching a dialog shown earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn6).performClick();
		// Once the group's creator has posted a standard, the same btn6 click opens the rules
		// dialog instead of the toast.
		AlertDialog rule = TestEnv.waitForDialog(before, "查看审稿规则");
		// The dialog shows the content text exactly as it was posted.
		assertEquals("内容完整，层次分明", ((EditText) rule.findViewById(R.id.desc)).getText().toString());
		// Type 2 with verify_scope 80 is shown as automatic review that passes above 80 points.
		assertEquals("自动审稿(>80分通过)", ((TextView) rule.findViewById(R.id.mode)).getText().toString());

		// the creator deletes it, with its collaborators
		detail = PreparationJobsTest.openMine(PreparationGroupJobsTest.openPreparation(creator, "rules19"), "三角形的分类");
		// Opened again signed in as the creator, btn6 now reads 删除 (delete).
		assertEquals("删除", ((TextView) detail.findViewById(R.id.btn6)).getText().toString());
		before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn6).performClick();
		// Pressing the positive button of the confirm dialog is what sends the delete.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// Waits for the 删除成功 (deleted) toast, so the server has answered before the stored rows
		// are checked.
		TestEnv.waitForToast("删除成功");
		// The preparation row is gone.
		assertNull(TestEnv.first("coordinaries", "id", id));
		// Its collaborator rows are gone with it, not just the preparation row.
		assertNull(TestEnv.first("coordinaryUsers", "co_id", id));
	}
}
