/*
 * Robolectric tests that check the rules for preparation groups and personal lesson books in two
 * ways. Each test drives the app's activities and also posts straight to the server through
 * TestEnv, then reads the stored rows to confirm what the server kept. Users, sessions, groups and
 * books come from PreparationGroupJobsTest helpers, and each test makes its own accounts with
 * fresh phone numbers. The looper is paused, so the tests move time forward only through TestEnv's
 * waits. hold() blocks the API client's thread pool, which lets a test tap the UI before a server
 * answer has arrived.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreSecond;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMultiPicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.CreatePreperationGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.MyClassManage;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalPreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.adapter.PreparationAdapter;
import com.belrador.shiyouhui.ui.fragment.PreparationFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.CreateStepHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.CountDownLatch;

/**
 * The rules of preparation groups and personal lesson books (#20): only a group's creator
 * administers it, an application is made once, an invitation accepted in an org's name joins as
 * that org, a shut-down group takes no one, a second group needs a verified account, a book is
 * read only by its owner and the friends it is shared with, a book's 班级管理 waits for the grades,
 * a class shown while they are fetched again is removed, a plan's pictures put off can still be
 * added.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationGroupRulesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test; every test below posts, signs in and reads rows through TestEnv,
		// so it has to be started first.
		TestEnv.start();
	}

	static String state(String answer) throws Exception {
		// Parses a server answer and returns its "state" field as text; if the answer is not JSON
		// or lacks that field, getString throws and the test fails.
		return new JSONObject(answer).getString("state");
	}

	/**
	 * The group's detail from 所有备课组.
	 */
	static PreparationGroupDetailUI fromAllGroups(String stag, String password, String name) throws Exception {
		PreparationFragment preparation = PreparationGroupJobsTest.openPreparation(stag, password);
		// Page 3 of the pager is the 所有备课组 list; the same index picks the fragment out of
		// preparePagers, so the two indexes must stay in step.
		preparation.pager.setCurrentItem(3);
		return PreparationGroupJobsTest.openGroup(
				(BasePagerFragment<?>) ((PreparationAdapter) preparation.adapter).preparePagers[3], name);
	}

	@Test
	public void onlyTheCreatorAdministersAGroup() throws Exception {
		// Three accounts share one password; only the first creates the group, so it is the one
		// account entitled to administer it.
		String admin = TestEnv.newUser("赵老师", "rules20", TestEnv.newPhone());
		String member = TestEnv.newUser("钱老师", "rules20", TestEnv.newPhone());
		String applicant = TestEnv.newUser("孙老师", "rules20", TestEnv.newPhone());
		String groupId = String.valueOf(PreparationGroupJobsTest.group(PreparationGroupJobsTest.session(admin, "rules20"),
				"规则备课组1", 2));
		String[] memberSession = PreparationGroupJobsTest.session(member, "rules20");
		// The member applies here and is taken in by the group helper's setup or join rules, so
		// the detail below opens in a member's view.
		TestEnv.post("joinGroup.html", memberSession, "lessonGroup.id", groupId, "id", "-1");
		TestEnv.post("updatelessonGroup", PreparationGroupJobsTest.session(admin, "rules20"), "lessonGroup.id", groupId,
				"lessonGroup.group_name", "规则备课组1", "lessonGroup.join_authority", "1", "lessonGroup.org_id", "0");
		// The applicant's request stays pending, which gives the member a real application to try
		// to approve below.
		TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(applicant, "rules20"), "lessonGroup.id", groupId,
				"id", "-1");

		// the member's view: 查看成员, 退出, no 管理 or 修改
		PreparationGroupDetailUI detail = PreparationGroupJobsTest.openGroup(PreparationGroupJobsTest.content(
				PreparationGroupJobsTest.openChoice(PreparationGroupJobsTest.openPreparation(member, "rules20"), 2, 1,
						MyPreparationGroupChoiceUI.class).get()), "规则备课组1");
		// btn1 offers only 查看成员 to a member, and btn3 is hidden, so no administrative button is
		// reachable from the UI.
		assertEquals("查看成员", ((TextView) detail.findViewById(R.id.btn1)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.btn3).getVisibility());

		// and the server refuses the creator's acts to the member
		memberSession = PreparationGroupJobsTest.session(member, "rules20");
		// Each creator act is also posted directly in the member's session; the server answers "2"
		// to all of them except the member removal, which answers "0".
		assertEquals("2", state(TestEnv.post("verifyGroupUser.html", memberSession, "groupUser.group_id", groupId,
				"groupUser.user_stag", applicant, "status", "1")));
		assertEquals("0", state(TestEnv.post("delLessonGroupUser.html", memberSession, "groupUser.group_id", groupId,
				"groupUser.user_stag", admin)));
		assertEquals("2", state(TestEnv.post("changeCreater.html", memberSession, "lessonGroup.id", groupId,
				"lessonGroup.create_user_stag", member)));
		assertEquals("2", state(TestEnv.post("shutdownLessonGroup", memberSession, "id", groupId)));
		// The stored rows confirm nothing happened: the applicant's group_user_state is still 0
		// and the group's user_stag is still the creator.
		assertEquals(0, TestEnv.first("lessonGroupUsers", "user_stag", applicant).num("group_user_state"));
		assertEquals(admin, TestEnv.first("lessonGroups", "id", Integer.parseInt(groupId)).str("user_stag"));
	}

	@Test
	public void anApplicationIsMadeOnce() throws Exception {
		String admin = TestEnv.newUser("李老师", "rules20", TestEnv.newPhone());
		String applicant = TestEnv.newUser("周老师", "rules20", TestEnv.newPhone());
		String groupId = String.valueOf(PreparationGroupJobsTest.group(PreparationGroupJobsTest.session(admin, "rules20"),
				"规则备课组2", 1));
		TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(applicant, "rules20"), "lessonGroup.id", groupId,
				"id", "-1");

		// the group's detail shows the application made; the server refuses another
		PreparationGroupDetailUI detail = fromAllGroups(applicant, "rules20", "规则备课组2");
		// After one application, btn2 reads 已经申请 instead of offering to apply again.
		assertEquals("已经申请", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		// A second joinGroup from the same account is answered with state "6" rather than being
		// recorded again.
		assertEquals("6", state(TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(applicant, "rules20"),
				"lessonGroup.id", groupId, "id", "-1")));
		// Only one message of kind "l" reaches the creator, so the refused repeat sent no second
		// notice.
		assertEquals(1, TestEnv.table("messages").where("receiver_stag", admin, "kind", "l").size());
	}

	@Test
	public void anInvitationAcceptedInAnOrgsNameJoinsAsThatOrg() throws Exception {
		String admin = TestEnv.newUser("卫老师", "rules20", TestEnv.newPhone());
		String friend = TestEnv.newUser("蒋老师", "rules20", TestEnv.newPhone());
		String[] adminSession = PreparationGroupJobsTest.session(admin, "rules20");
		int id = PreparationGroupJobsTest.group(adminSession, "规则备课组6", 1);
		// The org belongs to the friend, whose membership should be recorded under it.
		int org = OrgJobsTest.newOrg(friend, "rules20", "规则中学6", 2);
		// The two must be friends before the creator can send the invitation; "temp" carries the
		// invitee's stag.
		PreparationGroupJobsTest.befriend(adminSession, admin, PreparationGroupJobsTest.session(friend, "rules20"), friend);
		TestEnv.post("sendFriendToLessonGroupMsg.html", adminSession, "groupId", String.valueOf(id), "temp", friend);

		// the friend accepts in the message, choosing his org in the dialog
		final SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(friend, "rules20"), "同意");
		message.findViewById(R.id.btn1).performClick();
		AlertDialog orgs = TestEnv.waitForDialog(null, "选择已何机构身份加入");
		// Position 1 of the org list is expected to be the friend's org, which the final assertion
		// checks through org_id.
		orgs.getListView().performItemClick(null, 1, 1);
		PreparationGroupJobsTest.press(orgs, DialogInterface.BUTTON_POSITIVE);
		// The message screen finishes once the acceptance has been answered, so waiting for that
		// keeps the assertion from reading the row too early.
		TestEnv.idleUntil("the invitation answered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return message.isFinishing();
			}
		});
		// The membership row for this group and user carries the chosen org's id.
		assertEquals(org, TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", friend).num("org_id"));
	}

	@Test
	public void aShutDownGroupTakesNoNewMembers() throws Exception {
		String admin = TestEnv.newUser("吴老师", "rules20", TestEnv.newPhone());
		String applicant = TestEnv.newUser("郑老师", "rules20", TestEnv.newPhone());
		String early = TestEnv.newUser("王老师", "rules20", TestEnv.newPhone());
		String[] adminSession = PreparationGroupJobsTest.session(admin, "rules20");
		String groupId = String.valueOf(PreparationGroupJobsTest.group(adminSession, "规则备课组3", 1));
		// This application is made while the group is still open; the second check shows that
		// shutting the group down also blocks it.
		TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(early, "rules20"), "lessonGroup.id", groupId,
				"id", "-1");

		// the applicant has the detail open when the creator shuts the group down
		PreparationGroupDetailUI detail = fromAllGroups(applicant, "rules20", "规则备课组3");
		TestEnv.post("shutdownLessonGroup", adminSession, "id", groupId);
		detail.findViewById(R.id.btn2).performClick();
		// Applying first asks which org to apply as; confirming the default is enough to reach the
		// server.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(null, "选择机构"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("该备课组已不存在");
		// No membership row exists for the applicant after the refusal.
		assertNull(TestEnv.first("lessonGroupUsers", "user_stag", applicant));

		// nor is the earlier application taken in
		assertEquals("2", state(TestEnv.post("verifyGroupUser.html", adminSession, "groupUser.group_id", groupId,
				"groupUser.user_stag", early, "status", "1")));
		assertEquals(0, TestEnv.first("lessonGroupUsers", "user_stag", early).num("group_user_state"));
	}

	@Test
	public void anUnverifiedAccountMakesOneGroup() throws Exception {
		String stag = TestEnv.newUser("冯老师", "rules20", TestEnv.newPhone());
		// The one group an unverified account is allowed is made through the helper, so the UI
		// attempt below is the second.
		PreparationGroupJobsTest.group(PreparationGroupJobsTest.session(stag, "rules20"), "规则备课组4", 1);
		MyPreparationGroupChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(stag, "rules20"), 2, 0, MyPreparationGroupChoiceUI.class).get();
		((android.widget.RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// nextForResult returns the intent the choice screen started for a result, so the creation
		// screen runs with the same extras.
		CreatePreperationGroupUI create = Robolectric.buildActivity(CreatePreperationGroupUI.class,
				PreparationGroupJobsTest.nextForResult(mine, CreatePreperationGroupUI.class)).setup().get();
		((EditText) create.findViewById(R.id.name)).setText("规则备课组5");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "未认证用户只能创建一个备课组");
		// The refusal comes with the toast, and no group with the new name is stored.
		assertNull(TestEnv.first("lessonGroups", "group_name", "规则备课组5"));
	}

	@Test
	public void aBookIsReadOnlyByItsOwnerAndTheFriendsItIsSharedWith() throws Exception {
		String owner = TestEnv.newUser("陈老师", "rules20", TestEnv.newPhone());
		String stranger = TestEnv.newUser("褚老师", "rules20", TestEnv.newPhone());
		String[] ownerSession = PreparationGroupJobsTest.session(owner, "rules20");
		String bookId = String.valueOf(PreparationGroupJobsTest.book(ownerSession, "音乐"));

		// sharing with someone who isn't a friend is refused
		assertEquals("2", state(TestEnv.post("coordinaryIndividualShare/insert", ownerSession,
				"coordinaryIndividualShare.incoId", bookId, "coordinaryIndividualShare.shareObj", stranger + ",")));

		// the stranger opening the book's page (as a shared link does) gets nothing
		PreparationGroupJobsTest.openPreparation(stranger, "rules20");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PersonalPreparationDetailUI.class);
		open.putExtra("id", Integer.parseInt(bookId));
		// The preview flag opens the page the way a shared link does; the server's refusal shows
		// up as the 数据异常 toast.
		open.putExtra("preview", true);
		Robolectric.buildActivity(PersonalPreparationDetailUI.class, open).setup();
		TestEnv.waitForToast("数据异常");
		// Deleting another's book is refused with "2", and the book's createUser is still the
		// owner.
		assertEquals("2", state(TestEnv.post("coordinary/individual/delete", PreparationGroupJobsTest.session(stranger,
				"rules20"), "book.id", bookId)));
		assertEquals(owner, TestEnv.first("individualBooks", "id", Integer.parseInt(bookId)).str("createUser"));
	}

	@Test
	public void aBooksClassesWaitForTheGrades() throws Exception {
		// The stored grade 2 is expected to reach the class screen as 三年级 once the grades are
		// loaded.
		CreateStepHelper.putInt(RuntimeEnvironment.getApplication(), "grade", 2);
		// the app's calls wait until released, so 班级管理 is tapped before the grades have arrived
		CountDownLatch held = hold();
		CreatePersonalPreSecond second = Robolectric.buildActivity(CreatePersonalPreSecond.class).setup().get();
		// The first tap comes while the grade request is still blocked, so the screen refuses with
		// 获取年级信息失败 instead of opening with no grade.
		second.findViewById(R.id.add_clazz).performClick();
		TestEnv.waitForToast("获取年级信息失败");
		// Releasing the latch lets the grade request go through; idleUntilAnswered waits for its
		// answer before the second tap.
		held.countDown();
		TestEnv.idleUntilAnswered();
		second.findViewById(R.id.add_clazz).performClick();
		// The class screen is started with the grade name taken from the loaded grades.
		assertEquals("三年级", TestEnv.started(MyClassManage.class).getStringExtra("grade"));
	}

	/**
	 * Holds the app's calls (one at a time) until the latch is released.
	 */
	static CountDownLatch hold() {
		// A count of 1 means a single countDown releases the blocked task.
		final CountDownLatch held = new CountDownLatch(1);
		// The blocking task joins the client's pool, so calls made after it wait behind it as long
		// as the pool runs tasks one at a time.
		ApiHttpClient.client.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					held.await();
				} catch (InterruptedException e) {
					// The interrupt flag is set again so the worker thread still sees the
					// interruption; the task then ends and the pool is freed.
					Thread.currentThread().interrupt();
				}
			}
		});
		return held;
	}

	@Test
	public void aBooksClassShownWhileTheClassesAreFetchedAgainIsRemoved() throws Exception {
		String owner = TestEnv.newUser("潘老师", "rules20", TestEnv.newPhone());
		final int id = PreparationGroupJobsTest.book(PreparationGroupJobsTest.session(owner, "rules20"), "语文");
		TestEnv.signIn(owner, "rules20");
		// The screen lists the classes of the given book for grade 三年级.
		final MyClassManage classes = Robolectric.buildActivity(MyClassManage.class, new Intent(
				RuntimeEnvironment.getApplication(), MyClassManage.class).putExtra("book_id", id).putExtra("grade", "三年级"))
				.setup().get();
		final ListView list = (ListView) classes.findViewById(R.id.list);
		// The book starts with class 1, the only row listed here.
		TestEnv.idleUntil("class 1 listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// This row view is kept, so its 删除 can be pressed after the list has been fetched again.
		View shown = list.getAdapter().getView(0, null, list);

		// class 3 added; the classes fetched again after it wait
		((RelativeLayout) classes.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		AlertDialog add = TestEnv.waitForDialog(null, "添加班级");
		((Spinner) add.findViewById(R.id.clas_num)).setSelection(2);
		// One hold is queued before the add is confirmed and a second after it, so the add runs
		// once first is released and the refetch stays blocked behind refetch.
		CountDownLatch first = hold();
		PreparationGroupJobsTest.press(add, DialogInterface.BUTTON_POSITIVE);
		CountDownLatch refetch = hold();
		first.countDown();
		TestEnv.idleUntil("class 3 added", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Result code 5 is set once the add has been answered, which marks class 3 as
				// stored.
				return shadowOf(classes).getResultCode() == 5;
			}
		});

		// 删除 on the row still shown removes class 1
		shown.findViewById(R.id.delete).performClick();
		// The dialog passed in is the earlier 添加班级 one, so the wait finds the new 提示 confirmation.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(add, "提示"), DialogInterface.BUTTON_POSITIVE);
		// Releasing the refetch after the delete lets the list reload with class 3 only.
		refetch.countDown();
		TestEnv.idleUntilAnswered();
		// One class is left: class 1 is gone from the book's rows and class 3 remains.
		assertEquals(1, list.getAdapter().getCount());
		assertNull(TestEnv.first("individualClasses", "bookId", id, "className", "1"));
		assertNotNull(TestEnv.first("individualClasses", "bookId", id, "className", "3"));
	}

	@Test
	public void aPlanWhosePicturesArePutOffCanStillTakeThem() throws Exception {
		ChooseMultiPicsForPreparationUI pics = Robolectric.buildActivity(ChooseMultiPicsForPreparationUI.class).setup()
				.get();
		// Opening the picture picker asks first, and the negative button puts the pictures off.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(null, "提示"), DialogInterface.BUTTON_NEGATIVE);
		GridView grid = (GridView) pics.findViewById(R.id.pics);
		// After putting them off, the grid still shows a single item to add pictures with.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		// Tapping that item starts another activity for a result, so pictures can still be added.
		assertNotNull(shadowOf(pics).getNextStartedActivityForResult());
	}
}
