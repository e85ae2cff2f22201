/*
 * Runs the lesson-preparation scenarios end to end under Robolectric with a paused main looper.
 * Each test makes users and data either by posting server routes through TestEnv or by clicking
 * through the app's activities, then checks the rows the backend stored with TestEnv.first. The
 * helpers chain along one path: openPreparation signs in and reaches the PreparationFragment,
 * openChoice picks a page entry and builds the activity it started, openGroup and bookMenu select
 * list rows, and nextForResult or TestEnv.started recover the next screen's intent so the test can
 * build that screen itself. Because the looper is paused, work posted by clicks and server answers
 * runs only when a helper idles the looper or polls a condition, so every step is ordered around
 * those waits. Route helpers (session, group, befriend, book) skip the UI to set up state quickly.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreFirst;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreSecond;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.bean.PersonalPreListInfo;
import com.belrador.shiyouhui.ui.activity.detail.AddNewStepUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMulPicForPersaonalUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMultiPicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.EduDocHistoryListUI;
import com.belrador.shiyouhui.ui.activity.detail.EduStepsListUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalPreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.ScoreDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.ScoreHistoryListUI;
import com.belrador.shiyouhui.ui.activity.detail.SharePersonalPreBookUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.CreatePreperationGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.InviteToOrg;
import com.belrador.shiyouhui.ui.activity.detail.ManagePreGroupMember;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.activity.detail.MyClassManage;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.adapter.PreparationAdapter;
import com.belrador.shiyouhui.ui.fragment.PreparationFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import backend.Row;

/**
 * The lesson preparation jobs J29–J34 (groups and personal lesson books), each through the app's
 * own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationGroupJobsTest {

	/**
	 * Runs before each test; the tests make their own users with TestEnv.newUser, except
	 * j33_scoresTheirHistoryAndTheReflection, which reads the seeded book of user 100001.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Signs in and opens 发现 → 备课 (MainActivity on its PreparationFragment tab).
	 */
	static PreparationFragment openPreparation(String stag, String password) throws Exception {
		// Tab 1 of the signed-in screen holds the normals grid; clicking its item 0 starts
		// MainActivity, which is then built from the intent TestEnv.started recorded.
		AppCenterUI main = TestEnv.signIn(stag, password);
		GridView normals = (GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		normals.performItemClick(null, 0, 0);
		MainActivity preparation = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class))
				.setup().get();
		// Idling the paused looper lets the work posted during setup run, so the fragment exists
		// before getFragment(0) reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (PreparationFragment) preparation.getFragment(0);
	}

	/**
	 * On a "我的…" page of 备课, taps the entry at that position and opens the screen it starts.
	 */
	static <T extends Activity> ActivityController<T> openChoice(PreparationFragment preparation, int page,
			int position, Class<T> screen) throws Exception {
		// Switching pages posts work to the paused looper; idling first lets the page's view be
		// built before preparePagers[page].getView() reads it.
		preparation.pager.setCurrentItem(page);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View pageView = ((PreparationAdapter) preparation.adapter).preparePagers[page].getView();
		ListView choices = (ListView) pageView.findViewById(R.id.choices);
		// The tests use page 0 entry 0 for the books list, page 2 entry 0 for the managed groups
		// and page 2 entry 1 for the joined groups.
		choices.performItemClick(null, position, 0);
		return Robolectric.buildActivity(screen, TestEnv.started(screen)).setup();
	}

	/**
	 * The list fragment a MyPreparationChoiceUI/MyPreparationGroupChoiceUI shows.
	 */
	static BasePagerFragment<?> content(Activity screen) {
		// The fragment is found by container id R.id.content, so the screen must be a support
		// FragmentActivity or the cast fails.
		return (BasePagerFragment<?>) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentById(R.id.content);
	}

	/**
	 * A JPEG picture on disk, as the picker hands back.
	 */
	static String picture(String name) throws Exception {
		// A 40×30 RGB image, black because a new BufferedImage is zero-filled, is written as a
		// real JPEG so the upload can bind it into a PDF; the temp file is left on disk.
		File file = File.createTempFile(name, ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/**
	 * Answers the picture picker the screen opened (MultiImageSelector) with those pictures.
	 */
	static void pickPictures(Activity screen, String... paths) throws Exception {
		// Idle first so the screen's request for the picker has been started; if none is queued,
		// pick is null and pick.intent throws.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		ArrayList<String> list = new ArrayList<String>();
		for (String path : paths) {
			list.add(path);
		}
		// The paths go back as RESULT_OK under the select_result extra, against the same request
		// intent so the screen's result handler matches its request.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", list));
	}

	/**
	 * The timetable cell of that day (1-5) and lesson (1-7), as the screens number them.
	 */
	static CheckBox cell(Activity screen, int day, int lesson) {
		// Row 1 of the timetable holds lessons 1-4 and row 2 holds lessons 5-7, each as a nested
		// table in column 1.
		TableLayout timetable = (TableLayout) screen.findViewById(R.id.school_timetable);
		TableLayout half = (TableLayout) ((TableRow) timetable.getChildAt(lesson <= 4 ? 1 : 2)).getChildAt(1);
		// Inside the nested table the row is the lesson's zero-based index within its half and the
		// cell index is the day itself. Example: day 2, lesson 3 gives outer row 1, nested row 2,
		// cell 2; day 1, lesson 6 gives outer row 2, nested row 1, cell 1.
		return (CheckBox) ((TableRow) half.getChildAt(lesson <= 4 ? lesson - 1 : lesson - 5)).getChildAt(day);
	}

	/**
	 * Selects the item equal to value in the spinner with that id, polling until the item is
	 * offered, because the spinner's items come from a server answer.
	 */
	static void spinner(Activity screen, int id, final String value) throws Exception {
		final Spinner spinner = (Spinner) screen.findViewById(id);
		// a late answer that fills the spinners again would undo the choice
		TestEnv.idleUntilAnswered();
		TestEnv.idleUntil(value + " offered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Items are compared with equals against the String value, and the first match is
				// selected inside the poll itself.
				for (int i = 0; i < spinner.getCount(); i++) {
					if (value.equals(spinner.getItemAtPosition(i))) {
						spinner.setSelection(i);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * On the InviteToOrg screen just started: 好友列表, the one friend listed chosen, 邀请 →
	 * "邀请发送成功"; the screen.
	 */
	static InviteToOrg inviteTheOneFriend() throws Exception {
		// The screen was started plainly, so it is built from the intent TestEnv.started holds;
		// callers must have just clicked the invite button.
		InviteToOrg invite = Robolectric.buildActivity(InviteToOrg.class, TestEnv.started(InviteToOrg.class)).setup().get();
		// The right title-bar button opens the friend chooser; 1 is how many friends to choose,
		// which matches the one friend that befriend made.
		TestEnv.chooseFriends(invite.findViewById(R.id.bar_right_button), 1);
		TestEnv.waitForToast("邀请发送成功");
		return invite;
	}

	/**
	 * Creates a personal lesson book from 备课 → 我的备课 → 备课本 → add: the first step, then on the
	 * second a class added in 班级管理 and put into Monday's first lesson; 上一步 back to the first
	 * step to change the subject (edit); then the teaching plan's pictures. Returns the book's row.
	 */
	static Row createBook(PreparationFragment preparation, String subject, String edited) throws Exception {
		// Page 0 entry 0 is the books list; its list fragment is kept so the reload at the end can
		// be checked.
		ActivityController<MyPreparationChoiceUI> books = openChoice(preparation, 0, 0, MyPreparationChoiceUI.class);
		final BasePagerFragment<?> list = content(books.get());
		// Here the title bar's R.id.friend view is the add button. Its for-result intent is kept
		// as toFirst, because the result chain at the end flows back to the books screen through
		// it.
		books.get().title_bar.findViewById(R.id.friend).performClick();
		ShadowActivity.IntentForResult toFirst = shadowOf(books.get()).getNextStartedActivityForResult();
		CreatePersonalPreFirst first = Robolectric.buildActivity(CreatePersonalPreFirst.class, toFirst.intent).setup()
				.get();
		// Subject and grade are picked through spinner, which waits for the server-filled items.
		spinner(first, R.id.subject, subject);
		spinner(first, R.id.grade, "三年级");
		RelativeLayout bar = (RelativeLayout) first.findViewById(R.id.title_bar);
		// Child 1 of the title bar is this step's next button; the same view is clicked again
		// after coming back from the second step.
		TestEnv.clickAndWaitForToast(bar.getChildAt(1), "创建成功，请编辑课表");
		// The new book is found by subject and by the signed-in user's stag, so this relies on the
		// user having no other book in that subject.
		Row book = TestEnv.first("individualBooks", "subject", subject, "createUser",
				GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
		assertEquals("三年级", book.str("grade"));
		// With no org chosen, the book is stored under the personal org name.
		assertEquals("个人", book.str("orgName"));

		// The first step started the second step for a result, and toSecond is needed later to
		// pass the second step's result code back.
		ShadowActivity.IntentForResult toSecond = shadowOf(first).getNextStartedActivityForResult();
		CreatePersonalPreSecond second = Robolectric.buildActivity(CreatePersonalPreSecond.class, toSecond.intent)
				.setup().get();
		// 班级管理 reads the grades the second step loads
		TestEnv.idleUntilAnswered();
		second.findViewById(R.id.add_clazz).performClick();
		MyClassManage classes = Robolectric.buildActivity(MyClassManage.class, TestEnv.started(MyClassManage.class))
				.setup().get();
		((RelativeLayout) classes.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// A null first argument means no earlier dialog is excluded from the wait.
		AlertDialog add = TestEnv.waitForDialog(null, "添加班级");
		((Spinner) add.findViewById(R.id.clas_num)).setSelection(1);
		// The positive button adds the class chosen at spinner position 1, which is stored with
		// class name "2" as asserted below.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView classList = (ListView) classes.findViewById(R.id.list);
		// A count of 1 means the server answer has reached the list; this is the book's only
		// class.
		TestEnv.idleUntil("the class listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return classList.getAdapter().getCount() == 1;
			}
		});
		final Row clas = TestEnv.first("individualClasses", "bookId", book.id());
		assertEquals("2", clas.str("className"));
		// Finishing the class screen returns to the second step, whose timetable cells can then
		// take the new class.
		classes.finish();

		// Day 1, lesson 1 traces to outer row 1, nested row 0, cell 1. With a single class the
		// tick stores it directly, and the cell then shows grade, class number and 班.
		CheckBox monday = cell(second, 1, 1);
		monday.performClick();
		TestEnv.waitForToast("修改成功");
		assertEquals("三年级2班", monday.getText().toString());
		// The curriculum row keeps dayOfWeek and lessonOfDay as the numbers passed to cell, and
		// its classId must equal the class row's id.
		assertEquals(clas.id(), TestEnv.first("individualCurriculum", "bookId", book.id(), "dayOfWeek", 1, "lessonOfDay", 1)
				.num("classId"));

		// 上一步 and the first step's 下一步 again: the same book is edited
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(2).performClick();
		// Child 2 of the title bar is the back button. It finishes the second step, and the first
		// step, still built, is acted on again.
		assertTrue(second.isFinishing());
		spinner(first, R.id.subject, edited);
		// This toast differs from the creation toast, which shows the first step updated the
		// existing book; the lookup by id confirms the subject changed.
		TestEnv.clickAndWaitForToast(bar.getChildAt(1), "基本信息编辑成功，请编辑课表");
		assertEquals(edited, TestEnv.first("individualBooks", "id", book.id()).str("subject"));
		toSecond = shadowOf(first).getNextStartedActivityForResult();
		// A fresh second step is built from the new intent and reloads the timetable, so Monday's
		// cell must still show the class.
		second = Robolectric.buildActivity(CreatePersonalPreSecond.class, toSecond.intent).setup().get();
		assertEquals("三年级2班", cell(second, 1, 1).getText().toString());

		// 下一步: the teaching plan's pictures, bound into a PDF on the server
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The next button starts the picture screen for a result; toPics later returns its result
		// code to the second step.
		ShadowActivity.IntentForResult toPics = shadowOf(second).getNextStartedActivityForResult();
		final ChooseMultiPicsForPreparationUI pics = Robolectric
				.buildActivity(ChooseMultiPicsForPreparationUI.class, toPics.intent).setup().get();
		// A hint dialog opens with the screen and is confirmed before the picker request is
		// answered.
		TestEnv.waitForDialog(null, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickPictures(pics, picture("plan1"), picture("plan2"));
		((RelativeLayout) pics.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The screen finishes once the upload answer arrives, so isFinishing signals that the
		// upload is complete.
		TestEnv.idleUntil("the plan uploaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return pics.isFinishing();
			}
		});
		String pdf = TestEnv.first("individualPlans", "bookId", book.id()).str("pdfFilePath");
		// The stored file is fetched through TestEnv.get and decoded as ISO-8859-1, which maps
		// each byte to one char, so the check is on the raw %PDF header.
		assertTrue(new String(TestEnv.get(pdf), "ISO-8859-1").startsWith("%PDF"));

		// the steps unwind with result 5, the first step answers 1 and the list reloads
		shadowOf(second).receiveResult(toPics.intent, shadowOf(pics).getResultCode(), null);
		// Each level reads the result code set by the level just below it, so the three
		// receiveResult calls must run bottom-up: pictures into the second step, the second step
		// into the first, the first into the books screen.
		assertTrue(second.isFinishing());
		shadowOf(first).receiveResult(toSecond.intent, shadowOf(second).getResultCode(), null);
		assertTrue(first.isFinishing());
		shadowOf(books.get()).receiveResult(toFirst.intent, shadowOf(first).getResultCode(), null);
		// The books screen reloads on that result and must then list exactly one book.
		TestEnv.listed(list, 1);
		return book;
	}

	@Test
	public void j32_createAPersonalLessonBookAndEditIt() throws Exception {
		String stag = TestEnv.newUser("钱老师", "pass32", TestEnv.newPhone());
		// The book is created in one subject and then renamed to another; a single row for the
		// user below shows the edit did not add a second book.
		Row book = createBook(openPreparation(stag, "pass32"), "历史", "地理");
		assertEquals(stag, book.str("createUser"));
		assertEquals(1, TestEnv.table("individualBooks").where("createUser", stag).size());
	}

	/**
	 * A session of that user on the server, signed in as the login screen does.
	 */
	static String[] session(String stag, String password) throws Exception {
		// A one-element array that TestEnv.post fills with the login's session; callers pass it to
		// later posts to act as that user.
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", password);
		return session;
	}

	/**
	 * A group made through the route CreatePreperationGroupUI calls (no org); returns its id.
	 */
	static int group(String[] session, String name, int joinAuthority) throws Exception {
		// Posts the group form with org_id 0, different_org 1, group type 普通组 and an empty
		// comment, and returns the id from the JSON answer. The tests pass joinAuthority 1 or 2.
		return new JSONObject(TestEnv.post("lessonGroup.html", session, "lessonGroup.group_name", name,
				"lessonGroup.join_authority", String.valueOf(joinAuthority), "lessonGroup.different_org", "1",
				"lessonGroup.org_id", "0", "lessonGroup.group_type", "普通组", "lessonGroup.group_comment", "")).getInt("id");
	}

	/**
	 * Both users friends, through the friend request and its acceptance routes (the request's
	 * message then answered, as SendMsgUI does).
	 */
	static void befriend(String[] one, String oneStag, String[] other, String otherStag) throws Exception {
		// The request goes from one to other, and other accepts with status 1.
		TestEnv.post("insertFriendInfo.html", one, "friendInfo.friend_stag", otherStag);
		TestEnv.post("updateFriendInfo.html", other, "friendInfo.friend_stag", oneStag, "friendInfo.status", "1");
		// The friendApply message is found by receiver, sender and kind, then deleted by id with
		// type C; this relies on the request route having created that message, because first()
		// would otherwise return null and asked.id() would throw.
		Row asked = TestEnv.first("messages", "receiver_stag", otherStag, "sendor_stag", oneStag, "kind", "friendApply");
		TestEnv.post("deleteMsg.html", other, "objectString", String.valueOf(asked.id()), "type", "C");
	}

	/**
	 * Waits until the list shows the group of that name, taps it and opens its detail screen.
	 */
	static PreparationGroupDetailUI openGroup(BasePagerFragment<?> list, String name) throws Exception {
		// A state of -1 accepts a matching row in any state.
		return openGroup(list, name, -1);
	}

	/**
	 * The same, once the group's row shows the user's standing as that state (-1: any).
	 */
	static PreparationGroupDetailUI openGroup(final BasePagerFragment<?> list, final String name, final int state)
			throws Exception {
		// An array cell lets the anonymous Condition record the found index; -1 means not found
		// yet.
		final int[] row = new int[] { -1 };
		TestEnv.idleUntil(name + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The loop does not break, so when several rows match, the last one is used.
				for (int i = 0; i < list.list.size(); i++) {
					UserGroupTOList group = (UserGroupTOList) list.list.get(i);
					if (name.equals(group.group_name) && (state < 0 || group.state == state)) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		// The pull-to-refresh list has a header at position 0, so data index 0 is list position 1.
		shadowOf(list.listView.getRefreshableView()).performItemClick(row[0] + 1);
		// The detail screen is started plainly, so its intent comes from TestEnv.started.
		return Robolectric.buildActivity(PreparationGroupDetailUI.class, TestEnv.started(PreparationGroupDetailUI.class))
				.setup().get();
	}

	/**
	 * The next screen of that class that one started for a result, once it did.
	 */
	static Intent nextForResult(final Activity screen, final Class<?> type) throws Exception {
		final Intent[] next = new Intent[1];
		TestEnv.idleUntil("a screen started", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				ShadowActivity.IntentForResult started;
				// Drains every queued for-result start on the screen and keeps the last one of the
				// wanted class; starts of other classes are dropped, so a later call will not see
				// them.
				while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
					if (type.getName().equals(started.intent.getComponent().getClassName())) {
						next[0] = started.intent;
					}
				}
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Clicks the dialog's button and runs what it posts.
	 */
	static void press(AlertDialog dialog, int button) {
		// Idling runs whatever the click posted, such as a request or a dialog dismissal, before
		// the caller goes on.
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void j30_createAGroupInAnOrgMadeFirstAndEditIt() throws Exception {
		String stag = TestEnv.newUser("孙老师", "pass30", TestEnv.newPhone());
		// Page 2 entry 0 opens the groups the user manages.
		ActivityController<MyPreparationGroupChoiceUI> mine = openChoice(openPreparation(stag, "pass30"), 2, 0,
				MyPreparationGroupChoiceUI.class);
		((RelativeLayout) mine.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Child 1 of the title bar starts the create form for a result; toCreate later returns its
		// result so the list reloads.
		Intent toCreate = nextForResult(mine.get(), CreatePreperationGroupUI.class);
		ActivityController<CreatePreperationGroupUI> creating = Robolectric.buildActivity(CreatePreperationGroupUI.class,
				toCreate).setup();
		CreatePreperationGroupUI create = creating.get();
		// A new user has no org, so the org spinner offers only the no-org entry, and the count of
		// 1 checks that.
		spinner(create, R.id.org, "不选择机构");
		assertEquals(1, ((Spinner) create.findViewById(R.id.org)).getCount());

		// no org yet: 创建机构 as the screen offers, then back to the form, which reloads the orgs
		create.findViewById(R.id.create_org).performClick();
		// CreateOrgUI is started plainly from the form.
		CreateOrgUI org = Robolectric.buildActivity(CreateOrgUI.class, TestEnv.started(CreateOrgUI.class)).setup().get();
		((EditText) org.findViewById(R.id.org_name)).setText("孙庄中学");
		((EditText) org.findViewById(R.id.org_des)).setText("一所中学");
		TestEnv.clickAndWaitForToast(org.findViewById(R.id.sure), "创建机构成功");
		// Driving the form through pause, stop, restart, start and resume plays the return from
		// CreateOrgUI; spinner then waits until the new org is offered.
		creating.pause().stop().restart().start().resume();
		spinner(create, R.id.org, "孙庄中学");
		((EditText) create.findViewById(R.id.name)).setText("语文备课组");
		((EditText) create.findViewById(R.id.des)).setText("初一语文");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "创建成功");
		Row group = TestEnv.first("lessonGroups", "group_name", "语文备课组");
		assertEquals(TestEnv.first("orgs", "org_name", "孙庄中学").id(), group.num("org_id"));
		assertEquals(stag, group.str("user_stag"));
		// The creator is stored both as the group's user_stag and as a member with
		// group_user_state 1.
		assertEquals(1, TestEnv.first("lessonGroupUsers", "group_id", group.id(), "user_stag", stag).num("group_user_state"));

		// the managed list reloads; the group's 修改 opens the form filled in
		shadowOf(mine.get()).receiveResult(toCreate, shadowOf(create).getResultCode(), null);
		// openGroup waits for the reloaded list to contain the group.
		PreparationGroupDetailUI detail = openGroup(content(mine.get()), "语文备课组");
		// The second child of the type row shows the org name.
		assertEquals("孙庄中学", ((TextView) ((android.widget.LinearLayout) detail.findViewById(R.id.type)).getChildAt(1))
				.getText().toString());
		detail.findViewById(R.id.btn3).performClick();
		CreatePreperationGroupUI edit = Robolectric
				.buildActivity(CreatePreperationGroupUI.class, nextForResult(detail, CreatePreperationGroupUI.class)).setup()
				.get();
		// Child 0 of the title bar is the title, which reads as the edit wording when the form
		// opens from the detail screen.
		assertEquals("修改备课组", ((TextView) ((RelativeLayout) edit.findViewById(R.id.title_bar)).getChildAt(0)).getText());
		assertEquals("初一语文", ((EditText) edit.findViewById(R.id.des)).getText().toString());
		// spinner waits for the org list to be answered before selecting, so the org is set again
		// here.
		spinner(edit, R.id.org, "孙庄中学");
		((EditText) edit.findViewById(R.id.name)).setText("初一语文备课组");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.sure), "修改成功");
		// The lookup by the same id confirms the rename changed this group and did not make a new
		// one.
		assertEquals("初一语文备课组", TestEnv.first("lessonGroups", "id", group.id()).str("group_name"));
	}

	@Test
	public void j29_applyToAGroupTheAdminAgreesThenLeaveIt() throws Exception {
		String admin = TestEnv.newUser("周老师", "pass29", TestEnv.newPhone());
		String teacher = TestEnv.newUser("吴老师", "pass29", TestEnv.newPhone());
		// The group is made through the route with join authority 1; the application below must
		// then be stored with state 0.
		int id = group(session(admin, "pass29"), "数学备课组29", 1);

		// all groups (备课 → 所有备课组): 申请加入, as no org
		PreparationFragment preparation = openPreparation(teacher, "pass29");
		// Page 3 lists all groups, and its pager fragment is itself the list passed to openGroup.
		preparation.pager.setCurrentItem(3);
		PreparationGroupDetailUI detail = openGroup(
				(BasePagerFragment<?>) ((PreparationAdapter) preparation.adapter).preparePagers[3], "数学备课组29");
		// For a non-member, btn2 on the detail screen is the apply button.
		assertEquals("申请加入", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		detail.findViewById(R.id.btn2).performClick();
		// A choose-org dialog appears; its positive button applies with no org, since the teacher
		// has none.
		press(TestEnv.waitForDialog(null, "选择机构"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("申请成功");
		assertEquals(0, TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", teacher).num("group_user_state"));

		// the admin agrees in the message
		SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(admin, "pass29"), "同意");
		// btn1 on SendMsgUI agrees, and the screen finishes once the answer arrives.
		message.findViewById(R.id.btn1).performClick();
		// Copied into a final local so the anonymous Condition can read it.
		final SendMsgUI answered = message;
		TestEnv.idleUntil("the message answered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return answered.isFinishing();
			}
		});
		// Agreement moves the membership from state 0 to 1.
		assertEquals(1, TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", teacher).num("group_user_state"));
	}

	@Test
	public void j29_leaveAJoinedGroup() throws Exception {
		String admin = TestEnv.newUser("吕老师", "pass29", TestEnv.newPhone());
		String teacher = TestEnv.newUser("施老师", "pass29", TestEnv.newPhone());
		// With join authority 2 the joinGroup route adds the teacher directly, which the joined
		// list and the count of two members below rely on.
		int id = group(session(admin, "pass29"), "化学备课组29", 2);
		TestEnv.post("joinGroup.html", session(teacher, "pass29"), "lessonGroup.id", String.valueOf(id), "id", "-1");

		// 我的备课组 → 加入的备课组: the group, its two members, 退出
		ActivityController<MyPreparationGroupChoiceUI> joined = openChoice(openPreparation(teacher, "pass29"), 2, 1,
				MyPreparationGroupChoiceUI.class);
		PreparationGroupDetailUI mine = openGroup(content(joined.get()), "化学备课组29");
		// The second child of the subject row shows the member count, 2 including the admin.
		assertEquals("2", ((TextView) ((android.widget.LinearLayout) mine.findViewById(R.id.subject)).getChildAt(1))
				.getText().toString());
		TestEnv.clickAndWaitForToast(mine.findViewById(R.id.btn4), "已退出");
		// Leaving deletes the membership row rather than changing its state.
		assertEquals(null, TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", teacher));
	}

	/**
	 * The member row's button (R.id.btn1 or btn2) on ManagePreGroupMember, for that user.
	 */
	static TextView memberButton(ManagePreGroupMember screen, String stag, int button) {
		// Each row is bound fresh through the adapter, so rows that are not on screen are found
		// too and show the latest data.
		ListView rows = (ListView) screen.findViewById(R.id.list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			// The match is on the displayed 尚课号： prefix followed by the stag.
			if (("尚课号：" + stag).equals(((TextView) row.findViewById(R.id.sokeid)).getText().toString())) {
				return (TextView) row.findViewById(button);
			}
		}
		throw new AssertionError(stag + " not listed");
	}

	@Test
	public void j31_administerAGroupMembersInviteHandOver() throws Exception {
		String admin = TestEnv.newUser("郑老师", "pass31", TestEnv.newPhone());
		final String first = TestEnv.newUser("王老师", "pass31", TestEnv.newPhone());
		final String second = TestEnv.newUser("冯老师", "pass31", TestEnv.newPhone());
		final String third = TestEnv.newUser("蒋老师", "pass31", TestEnv.newPhone());
		String friend = TestEnv.newUser("陈老师", "pass31", TestEnv.newPhone());
		// The admin's session is reused both for the group and for the friendship.
		String[] adminSession = session(admin, "pass31");
		final int id = group(adminSession, "英语备课组31", 1);
		// All three apply to a group with authority 1, so each waits for the admin's decision.
		for (String applicant : new String[] { first, second, third }) {
			TestEnv.post("joinGroup.html", session(applicant, "pass31"), "lessonGroup.id", String.valueOf(id), "id", "-1");
		}
		// The admin has only this one friend, so the chooser in inviteTheOneFriend lists exactly
		// one.
		befriend(adminSession, admin, session(friend, "pass31"), friend);

		// 邀请 on the group's detail: InviteToOrg, 好友列表, 邀请
		ActivityController<MyPreparationGroupChoiceUI> mine = openChoice(openPreparation(admin, "pass31"), 2, 0,
				MyPreparationGroupChoiceUI.class);
		PreparationGroupDetailUI detail = openGroup(content(mine.get()), "英语备课组31");
		// For the creator, btn2 on the detail screen is the invite button.
		detail.findViewById(R.id.btn2).performClick();
		inviteTheOneFriend();
		// The invitation is stored for the friend as a message of kind i.
		assertEquals("邀请加入备课组", TestEnv.first("messages", "receiver_stag", friend, "kind", "i").str("message_type"));

		// 管理: approve two applicants, refuse one, remove one again, hand over to the other
		detail.findViewById(R.id.btn1).performClick();
		// btn1 on the detail screen is the manage button; it starts the member screen for a
		// result.
		ManagePreGroupMember members = Robolectric
				.buildActivity(ManagePreGroupMember.class, nextForResult(detail, ManagePreGroupMember.class)).setup().get();
		// For an applicant, btn1 reads 通过 to approve and btn2 refuses; once approved, btn1 turns
		// into 删除.
		assertEquals("通过", memberButton(members, first, R.id.btn1).getText().toString());
		memberButton(members, first, R.id.btn1).performClick();
		memberButton(members, third, R.id.btn1).performClick();
		final ManagePreGroupMember screen = members;
		// Both approvals are awaited together, because each answer updates its own row.
		TestEnv.idleUntil("the applications agreed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "删除".equals(memberButton(screen, first, R.id.btn1).getText().toString())
						&& "删除".equals(memberButton(screen, third, R.id.btn1).getText().toString());
			}
		});
		// Refusing deletes the applicant's membership row.
		memberButton(members, second, R.id.btn2).performClick();
		TestEnv.idleUntil("the application refused", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", second) == null;
			}
		});
		assertTrue(TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", first).is("group_user_state", 1));
		// The latest dialog is recorded so the wait returns the new 提示 dialog rather than this
		// one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// On an approved member, btn1 removes them after confirmation.
		memberButton(members, third, R.id.btn1).performClick();
		press(TestEnv.waitForDialog(shown, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("the member removed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", third) == null;
			}
		});
		// Recorded again, because the removal's dialog is now the latest.
		shown = ShadowAlertDialog.getLatestAlertDialog();
		// On an approved member, btn2 hands the group over; afterwards the group's user_stag is
		// that member.
		memberButton(members, first, R.id.btn2).performClick();
		press(TestEnv.waitForDialog(shown, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("设置成功");
		assertEquals(first, TestEnv.first("lessonGroups", "id", id).str("user_stag"));

		// the friend accepts the invitation in the message, joining as no org
		final SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(friend, "pass31"), "同意");
		message.findViewById(R.id.btn1).performClick();
		press(TestEnv.waitForDialog(null, "选择已何机构身份加入"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("the invitation answered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return message.isFinishing();
			}
		});
		// Accepting an invitation stores the friend directly in state 1, with no approval step.
		assertEquals(1, TestEnv.first("lessonGroupUsers", "group_id", id, "user_stag", friend).num("group_user_state"));
	}

	@Test
	public void j31_shutDownReEnableAndDeleteAGroup() throws Exception {
		String admin = TestEnv.newUser("褚老师", "pass31", TestEnv.newPhone());
		// Join authority 2, and the admin is the group's only member.
		int id = group(session(admin, "pass31"), "物理备课组31", 2);
		ActivityController<MyPreparationGroupChoiceUI> mine = openChoice(openPreparation(admin, "pass31"), 2, 0,
				MyPreparationGroupChoiceUI.class);
		BasePagerFragment<?> list = content(mine.get());

		// the only member leaves (退出): the group shuts down
		PreparationGroupDetailUI detail = openGroup(list, "物理备课组31");
		// When the last member leaves, the group's group_state becomes 0.
		TestEnv.clickAndWaitForToast(detail.findViewById(R.id.btn4), "已退出");
		assertEquals(0, TestEnv.first("lessonGroups", "id", id).num("group_state"));
		// reLoad runs before each openGroup so the list shows the new standing, and openGroup's
		// state filter waits for the row to show it.
		list.reLoad();
		detail = openGroup(list, "物理备课组31", 0);
		// For a group in state 0, btn1 offers re-enabling.
		assertEquals("重新启用", ((TextView) detail.findViewById(R.id.btn1)).getText().toString());
		TestEnv.clickAndWaitForToast(detail.findViewById(R.id.btn1), "已重新启用");
		assertEquals(1, TestEnv.first("lessonGroups", "id", id).num("group_state"));

		// shut down again, then 删除
		list.reLoad();
		detail = openGroup(list, "物理备课组31", 1);
		// Leaving again sets the group back to state 0 before the delete.
		TestEnv.clickAndWaitForToast(detail.findViewById(R.id.btn4), "已退出");
		list.reLoad();
		detail = openGroup(list, "物理备课组31", 0);
		// Recorded so the wait returns the confirmation opened by this click.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// For a group in state 0, btn2 deletes it after a 提示 confirmation.
		detail.findViewById(R.id.btn2).performClick();
		press(TestEnv.waitForDialog(shown, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("删除备课组成功");
		// Deleting removes the group's row entirely.
		assertEquals(null, TestEnv.first("lessonGroups", "id", id));
	}

	/**
	 * A book made through the route CreatePersonalPreFirst calls, with one class "1" through
	 * MyClassManage's route; returns its id.
	 */
	static int book(String[] session, String subject) throws Exception {
		// Posts the launch route with org 0, semester 1, grade 三年级 and a textbook, and reads the
		// id from the answer's book object.
		int id = new JSONObject(TestEnv.post("coordinary/individual/launch", session, "book.orgId", "0", "book.years",
				"2026-2027", "book.semester", "1", "book.subject", subject, "book.grade", "三年级", "book.textbook", "人教版"))
				.getJSONObject("book").getInt("id");
		// Class "1" is added with the addClass route; the detail screen shows it as 三年级1班.
		TestEnv.post("coordinary/individual/addClass", session, "clas.bookId", String.valueOf(id), "clas.className", "1");
		return id;
	}

	/**
	 * The row view of a pull-to-refresh list at that data position, freshly bound.
	 */
	static View row(BasePagerFragment<?> list, int position) {
		ListView rows = list.listView.getRefreshableView();
		// Unwrapping the HeaderViewListAdapter gives data positions without the header offset that
		// openGroup adds.
		ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		// A null convertView makes the adapter bind a new row for that position.
		return adapter.getView(position, null, rows);
	}

	/**
	 * 备课本 (我的备课): the user's books, once that many are listed.
	 */
	static BasePagerFragment<?> myBooks(String stag, String password, final int count) throws Exception {
		// Polls until list.list, the fragment's data, holds exactly count entries; the poll never
		// succeeds while it holds more.
		final BasePagerFragment<?> list = content(openChoice(openPreparation(stag, password), 0, 0,
				MyPreparationChoiceUI.class).get());
		TestEnv.idleUntil(count + " books", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == count;
			}
		});
		return list;
	}

	/**
	 * The book row's 操作 menu entry (查看, 编辑, 删除, 分享).
	 */
	static void bookMenu(BasePagerFragment<?> list, int position, int entry) throws Exception {
		// The prior latest dialog is recorded so the wait returns the menu opened by this click.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(list, position).findViewById(R.id.control).performClick();
		// entry is the item index in the 请选择 menu; the tests pass 1 to edit and 3 to share.
		shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(entry);
		// Idling runs the item's handler, which starts the next screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void j33_workInAPersonalLessonBook() throws Exception {
		String owner = TestEnv.newUser("杨老师", "pass33", TestEnv.newPhone());
		// The book is made through the routes with its one class, "1".
		final int id = book(session(owner, "pass33"), "数学");
		BasePagerFragment<?> books = myBooks(owner, "pass33", 1);

		// 编辑: the book's page with its class; a timetable slot ticked takes the only class
		bookMenu(books, 0, 1);
		final PersonalPreparationDetailUI detail = Robolectric.buildActivity(PersonalPreparationDetailUI.class,
				nextForResult(books.getActivity(), PersonalPreparationDetailUI.class)).setup().get();
		// The class line is filled only after the book's data is answered.
		TestEnv.idleUntil("the book shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "执教班级：三年级1班".equals(((TextView) detail.findViewById(R.id.clazz)).getText().toString());
			}
		});
		assertEquals("2026-2027学年第1学期", ((TextView) detail.findViewById(R.id.term)).getText().toString());
		// Day 2, lesson 3 traces to outer row 1, nested row 2, cell 2.
		cell(detail, 2, 3).performClick();
		TestEnv.idleUntil("the lesson stored", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("individualCurriculum", "bookId", id, "dayOfWeek", 2, "lessonOfDay", 3) != null;
			}
		});

		// 班级管理: add class 3, remove class 1 (and its lesson)
		detail.findViewById(R.id.clas_manage).performClick();
		MyClassManage classes = Robolectric.buildActivity(MyClassManage.class, nextForResult(detail, MyClassManage.class))
				.setup().get();
		final ListView classList = (ListView) classes.findViewById(R.id.list);
		((RelativeLayout) classes.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Spinner position 2 gives class name "3", as asserted below.
		AlertDialog add = TestEnv.waitForDialog(null, "添加班级");
		((Spinner) add.findViewById(R.id.clas_num)).setSelection(2);
		press(add, DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("two classes", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return classList.getAdapter().getCount() == 2;
			}
		});
		// Row 0 is the older class 1, and its delete opens a 提示 dialog; passing add makes the wait
		// skip the earlier dialog.
		classList.getAdapter().getView(0, null, classList).findViewById(R.id.delete).performClick();
		press(TestEnv.waitForDialog(add, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("one class", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return classList.getAdapter().getCount() == 1;
			}
		});
		assertEquals("3", TestEnv.first("individualClasses", "bookId", id).str("className"));
		// Removing class 1 also removed the lesson ticked for it, leaving the book with no
		// curriculum row.
		assertEquals(null, TestEnv.first("individualCurriculum", "bookId", id));

		// progress: 历史进度 → 添加 (AddNewStepUI) → 保存, listed
		detail.findViewById(R.id.add_edu_step).performClick();
		EduStepsListUI steps = Robolectric.buildActivity(EduStepsListUI.class, nextForResult(detail, EduStepsListUI.class))
				.setup().get();
		((RelativeLayout) steps.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Child 1 of the title bar starts AddNewStepUI for a result; toStep returns its result to
		// the steps list.
		Intent toStep = nextForResult(steps, AddNewStepUI.class);
		AddNewStepUI step = Robolectric.buildActivity(AddNewStepUI.class, toStep).setup().get();
		((EditText) step.findViewById(R.id.week)).setText("3");
		((EditText) step.findViewById(R.id.edu_plan_info)).setText("第一单元 加法");
		((EditText) step.findViewById(R.id.clazz_count)).setText("2");
		TestEnv.clickAndWaitForToast(((RelativeLayout) step.findViewById(R.id.title_bar)).getChildAt(1), "添加成功");
		// The result is delivered by hand, and the steps list is then polled until it shows the
		// saved step.
		shadowOf(steps).receiveResult(toStep, shadowOf(step).getResultCode(), null);
		final ListView stepList = (ListView) steps.findViewById(R.id.steps);
		TestEnv.idleUntil("the step listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return stepList.getAdapter().getCount() == 1;
			}
		});
		// The week entered as 3 is stored in the weekly column of the progress row keyed by
		// incoId.
		assertEquals(3, TestEnv.first("individualProgress", "incoId", id).num("weekly"));

		// a lesson plan (教案) with pictures: the book row's 教案 → 添加 → pictures, title, period, time
		row(books, 0).findViewById(R.id.to_pre).performClick();
		EduDocHistoryListUI docs = Robolectric.buildActivity(EduDocHistoryListUI.class,
				TestEnv.started(EduDocHistoryListUI.class)).setup().get();
		((RelativeLayout) docs.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		final ChooseMulPicForPersaonalUI pics = Robolectric.buildActivity(ChooseMulPicForPersaonalUI.class,
				nextForResult(docs, ChooseMulPicForPersaonalUI.class)).setup().get();
		// One picture is picked here; preTime is set as text directly, not through its own picker.
		pickPictures(pics, picture("doc1"));
		((EditText) pics.findViewById(R.id.title)).setText("认识加法");
		((EditText) pics.findViewById(R.id.period)).setText("1");
		((TextView) pics.findViewById(R.id.preTime)).setText("2026-09-01");
		((RelativeLayout) pics.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The screen finishes once the upload answer arrives.
		TestEnv.idleUntil("the lesson plan uploaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return pics.isFinishing();
			}
		});
		// The plan row keyed by incoId stores the title as name and a relativePath to the bound
		// PDF.
		Row plan = TestEnv.first("individualLessonplans", "incoId", id);
		assertEquals("认识加法", plan.str("name"));
		assertTrue(new String(TestEnv.get(plan.str("relativePath")), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void j34_shareALessonBookWithFriendsAndUnshare() throws Exception {
		String owner = TestEnv.newUser("许老师", "pass34", TestEnv.newPhone());
		String kept = TestEnv.newUser("何老师", "pass34", TestEnv.newPhone());
		final String dropped = TestEnv.newUser("吕老师", "pass34", TestEnv.newPhone());
		String[] ownerSession = session(owner, "pass34");
		// Both friends exist before the book is shared, so the share chooser below lists exactly
		// two.
		befriend(ownerSession, owner, session(kept, "pass34"), kept);
		befriend(ownerSession, owner, session(dropped, "pass34"), dropped);
		final int id = book(ownerSession, "生物");

		// 分享 on the book row: 好友列表, both chosen, 分享设置
		bookMenu(myBooks(owner, "pass34", 1), 0, 3);
		SharePersonalPreBookUI share = Robolectric.buildActivity(SharePersonalPreBookUI.class,
				TestEnv.started(SharePersonalPreBookUI.class)).setup().get();
		// Two friends are chosen, and the shares list must then show both.
		TestEnv.chooseFriends(((RelativeLayout) share.findViewById(R.id.title_bar)).getChildAt(1), 2);
		final BasePagerFragment<?> shares = (BasePagerFragment<?>) share.getSupportFragmentManager()
				.findFragmentById(R.id.fragment);
		TestEnv.listed(shares, 2);

		// unshare one of them
		int position = dropped.equals(((TextView) row(shares, 0).findViewById(R.id.isfree)).getText().toString()) ? 0 : 1;
		TestEnv.clickAndWaitForToast(row(shares, position).findViewById(R.id.delete), "删除成功");
		assertEquals(null, TestEnv.first("individualShares", "incoId", id, "shareObj", dropped));
		// Only the chosen share is removed; the other friend's share row remains.
		assertNotNull(TestEnv.first("individualShares", "incoId", id, "shareObj", kept));

		// the friend sees it under 备课 → 所有备课 → 个人
		PreparationFragment preparation = openPreparation(kept, "pass34");
		// Page 1 lists all preparations, and R.id.right switches it to personal books.
		preparation.pager.setCurrentItem(1);
		// switch once the page's first lists are answered (a late one lands over the switched list)
		TestEnv.idleUntilAnswered();
		preparation.getView().findViewById(R.id.right).performClick();
		final ListView all = ((BasePagerFragment<?>) ((PreparationAdapter) preparation.adapter).preparePagers[1]).listView
				.getRefreshableView();
		TestEnv.idleUntil("the shared book listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Rows of other types are skipped; the book is matched by id, and its subject must
				// be the stored one.
				for (int i = 0; i < all.getAdapter().getCount(); i++) {
					Object item = all.getAdapter().getItem(i);
					if (item instanceof PersonalPreListInfo.Books && ((PersonalPreListInfo.Books) item).id == id) {
						return "生物".equals(((PersonalPreListInfo.Books) item).subject);
					}
				}
				return false;
			}
		});
	}

	@Test
	public void j34_theSecondBookOpensAfterOneCollaborativePreparationWasListed() throws Exception {
		String creator = TestEnv.newUser("严老师", "pass34", TestEnv.newPhone());
		String member = TestEnv.newUser("华老师", "pass34", TestEnv.newPhone());
		// Helpers from PreparationJobsTest make a two-member group and a collaborative preparation
		// in it, so the member's all-preparations page shows one row before any books.
		int group = PreparationJobsTest.groupOfTwo(creator, "pass34", member, "pass34");
		openPreparation(creator, "pass34");
		PreparationJobsTest.launched(group, member, "圆的周长", 0);
		book(session(member, "pass34"), "语文");
		book(session(member, "pass34"), "数学");

		// 所有备课: one collaborative preparation, then 个人: two books, the second tapped
		PreparationFragment preparation = openPreparation(member, "pass34");
		preparation.pager.setCurrentItem(1);
		BasePagerFragment<?> all = (BasePagerFragment<?>) ((PreparationAdapter) preparation.adapter).preparePagers[1];
		// listed waits for the single collaborative row; idleUntilAnswered then lets every
		// outstanding list answer land before the switch.
		TestEnv.listed(all, 1);
		TestEnv.idleUntilAnswered();
		preparation.getView().findViewById(R.id.right).performClick();
		final ListView rows = all.listView.getRefreshableView();
		TestEnv.idleUntil("the two books listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Adapter positions include the header at 0, so the two books sit at 1 and 2; the
				// type check makes sure position 2 is no longer the stale collaborative row.
				return rows.getAdapter().getCount() > 2 && rows.getAdapter().getItem(2) instanceof PersonalPreListInfo.Books;
			}
		});
		// The intent's id extra must equal the book at adapter position 2, not a row offset by the
		// earlier collaborative list.
		rows.performItemClick(null, 2, 2);
		assertEquals(((PersonalPreListInfo.Books) rows.getAdapter().getItem(2)).id,
				TestEnv.started(PersonalPreparationDetailUI.class).getIntExtra("id", 0));
	}

	/**
	 * Reads a TextView's text as a String; a view of another type fails the cast.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void j33_scoresTheirHistoryAndTheReflection() throws Exception {
		// the seed's book of 张老师 with a test's scores (no screen enters scores)
		BasePagerFragment<?> books = myBooks("100001", "123456", 1);
		bookMenu(books, 0, 1);
		final PersonalPreparationDetailUI detail = Robolectric.buildActivity(PersonalPreparationDetailUI.class,
				nextForResult(books.getActivity(), PersonalPreparationDetailUI.class)).setup().get();
		TestEnv.idleUntil("the scores shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "期中测验".equals(text(detail, R.id.score_title));
			}
		});
		// Worked numbers: 4 of 5 students sat, so an average of 77.25 means the four marks total
		// 309, and a 75.0% pass rate is 3 of the 4, leaving 1 failing.
		assertEquals("总人数：5", text(detail, R.id.total_count));
		assertEquals("参加考试人数：4", text(detail, R.id.join_count));
		assertEquals("平均分：77.25", text(detail, R.id.per_record));
		assertEquals("及格率：75.0%", text(detail, R.id.pass_persent));
		assertEquals("不及格率人数：1", text(detail, R.id.unpass_count));

		// 历史成绩: the book's tests
		detail.findViewById(R.id.record_his).performClick();
		ScoreHistoryListUI history = Robolectric.buildActivity(ScoreHistoryListUI.class,
				nextForResult(detail, ScoreHistoryListUI.class)).setup().get();
		final ListView tests = (ListView) history.findViewById(R.id.history);
		TestEnv.idleUntil("the test listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return tests.getAdapter().getCount() == 1;
			}
		});

		// 成绩详情: each student's mark, and the teacher's reflection saved
		detail.findViewById(R.id.score_detail).performClick();
		// score_detail starts ScoreDetailUI plainly.
		ScoreDetailUI scores = Robolectric.buildActivity(ScoreDetailUI.class, TestEnv.started(ScoreDetailUI.class))
				.setup().get();
		final ListView marks = (ListView) scores.findViewById(R.id.list);
		TestEnv.idleUntil("the marks listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Once answered the list shows 6 entries, one more than the total of 5 above.
				return marks.getAdapter().getCount() == 6;
			}
		});
		// Row 1 is the seeded score row; the finally block clears the three reflection columns so
		// the seed stays as it was even if the save or the assertion fails.
		Row score = TestEnv.first("individualScores", "id", 1);
		try {
			((EditText) scores.findViewById(R.id.well_done)).setText("阅读理解好");
			((EditText) scores.findViewById(R.id.need_change)).setText("作文偏弱");
			((EditText) scores.findViewById(R.id.advice)).setText("多写随笔");
			TestEnv.clickAndWaitForToast(((RelativeLayout) scores.findViewById(R.id.title_bar)).getChildAt(1), "保存成功");
			// The same Row object shows the saved value: need_change is written to the question
			// column.
			assertEquals("作文偏弱", score.str("question"));
		} finally {
			score.put("skill", "");
			score.put("question", "");
			score.put("opinion", "");
		}
	}
}
