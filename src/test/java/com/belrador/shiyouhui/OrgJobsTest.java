/*
 * Walks the organization features through the app's activities under Robolectric with a paused
 * looper, checking both what screens show and the rows the backend stores. Static helpers build
 * the paths the tests share: openOrgs signs in and builds MyOrganizUI, and openDetail taps a row
 * on one of its pages and builds OrgnazitionDetailUI from the started intent. back hands a child
 * screen's result to its host and cycles the host's lifecycle, while newOrg, session and befriend
 * set up state by posting to routes directly; other test classes reuse some of them. openDetail
 * stores its intent in the static toDetail, which back and one j86 test read afterwards, so
 * openDetail must come first.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.OrgManageGroupList.LessonGroup;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.ReportUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateChildOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateNoticeUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.InviteToOrg;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.NoticeDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgIndexUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgMember;
import com.belrador.shiyouhui.ui.activity.detail.OrgNoticeUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgPowerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgRes;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import backend.Row;

/**
 * The organization jobs J81–J89, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrgJobsTest {

	/**
	 * Each test begins from TestEnv.start; there is no tearDown here, so openOrgs and agree drain
	 * pending answers themselves before signing in.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Signs in (once the calls of an earlier sign-in are answered) and opens Mine → 机构 (MyOrganizUI).
	 */
	static ActivityController<MyOrganizUI> openOrgs(String stag, String password) throws Exception {
		TestEnv.idleUntilAnswered();
		AppCenterUI main = TestEnv.signIn(stag, password);
		// Tab 2 of AppCenterUI holds the 机构 entry. Robolectric records started activities instead
		// of running them, so the intent the click started is fetched and the screen is built from
		// it.
		TestEnv.tab(main, 2).findViewById(R.id.myorganiz).performClick();
		return Robolectric.buildActivity(MyOrganizUI.class, TestEnv.started(MyOrganizUI.class)).setup();
	}

	/**
	 * Creates an org on CreateOrgUI, opened by 创建机构 on MyOrganizUI, and comes back to the list
	 * as the app does (the result, then the list screen starts again). Returns the org's row.
	 */
	static Row createOrg(ActivityController<MyOrganizUI> orgs, String name, String comments) throws Exception {
		((RelativeLayout) orgs.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Child 1 of the title bar is the create button; the recorded intent is kept because
		// receiveResult needs the same one.
		ShadowActivity.IntentForResult toCreate = shadowOf(orgs.get()).getNextStartedActivityForResult();
		// Stopping the list and later restarting it mirrors a real screen that is covered by
		// another and then returned to.
		orgs.pause().stop();
		CreateOrgUI create = Robolectric.buildActivity(CreateOrgUI.class, toCreate.intent).setup().get();
		((EditText) create.findViewById(R.id.org_name)).setText(name);
		((EditText) create.findViewById(R.id.org_des)).setText(comments);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "创建机构成功");
		// On success CreateOrgUI finishes itself; its result code is then handed to the list with
		// no data intent.
		assertTrue(create.isFinishing());
		shadowOf(orgs.get()).receiveResult(toCreate.intent, shadowOf(create).getResultCode(), null);
		orgs.restart().start().resume();
		// The row is found by name alone, so a name shared with an org from another test could
		// return that one instead.
		return TestEnv.first("orgs", "org_name", name);
	}

	/**
	 * Shows that page of MyOrganizUI and waits until its list holds an org of that name.
	 */
	static OrgnazitionInfo.OrgInfoToList waitForOrg(MyOrganizUI orgs, int page, final String name) throws Exception {
		// Switches the pager so that page's fragment, held in adapter.pagers, is shown; its list
		// fills only when the server answers, hence the polling.
		orgs.pager.setCurrentItem(page);
		final BasePagerFragment<?> list = (BasePagerFragment<?>) orgs.adapter.pagers[page];
		// A one-slot array carries the match out of the anonymous Condition, which can only read
		// final locals.
		final OrgnazitionInfo.OrgInfoToList[] found = new OrgnazitionInfo.OrgInfoToList[1];
		TestEnv.idleUntil(name + " on page " + page, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Object item : list.list) {
					if (name.equals(((OrgnazitionInfo.OrgInfoToList) item).org_name)) {
						found[0] = (OrgnazitionInfo.OrgInfoToList) item;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Opens the org's detail screen from the row of that page's list, as the list does on a tap.
	 */
	static OrgnazitionDetailUI openDetail(MyOrganizUI orgs, int page, String name) throws Exception {
		// Waiting first makes sure the row is in the list before its index is looked up.
		waitForOrg(orgs, page, name);
		BasePagerFragment<?> list = (BasePagerFragment<?>) orgs.adapter.pagers[page];
		for (int i = 0; i < list.list.size(); i++) {
			if (name.equals(((OrgnazitionInfo.OrgInfoToList) list.list.get(i)).org_name)) {
				// Item positions are shifted by one for the list's header view; every row with the
				// name is clicked, not only the first.
				shadowOf(list.listView.getRefreshableView()).performItemClick(i + 1);
			}
		}
		// Kept in toDetail because back and j86 need the exact intent the detail screen was built
		// from.
		toDetail = TestEnv.started(OrgnazitionDetailUI.class);
		return Robolectric.buildActivity(OrgnazitionDetailUI.class, toDetail).setup().get();
	}

	/**
	 * Shared by all tests and overwritten by each openDetail call; each reader in this class calls
	 * openDetail first.
	 */
	static Intent toDetail;

	/**
	 * Back from a screen the host started for a result: the host gets it and starts again.
	 */
	static void back(ActivityController<?> host, Intent started, android.app.Activity child) throws Exception {
		// The child must have finished so that its result code and data are set when the host
		// receives them.
		waitUntilFinished(child);
		shadowOf(host.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The host goes through the whole stop and restart cycle, as Android does for an activity
		// that is returned to.
		host.pause().stop().restart().start().resume();
	}

	/**
	 * An org made by that account through the route CreateOrgUI calls (signed in on another
	 * phone); join_type 0 no one, 1 on application, 2 anyone. Returns its id.
	 */
	static int newOrg(String stag, String password, String name, int joinType) throws Exception {
		String[] session = session(stag, password);
		// The reply's id field is the new org's id; the place and school-type fields are the same
		// for every org made here.
		return new JSONObject(TestEnv.post("createOrg.html", session, "orgInfo.org_name", name, "orgInfo.org_province",
				"北京市", "orgInfo.org_city", "北京市", "orgInfo.org_town", "海淀区", "orgInfo.join_type", String.valueOf(joinType),
				"orgInfo.org_comments", "简介", "orgInfo.schoolType", "民办学校")).getInt("id");
	}

	/**
	 * A session of that account signed in on another phone.
	 */
	static String[] session(String stag, String password) throws Exception {
		String[] session = new String[1];
		// TestEnv.post gets the empty one-slot array along with the login form; the array is
		// returned afterwards, so later posts with it act as this account.
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", password);
		return session;
	}

	/**
	 * Makes them friends through the routes the friend screens call (a asks, b accepts).
	 */
	static void befriend(String a, String b, String password) throws Exception {
		// Each step logs in again with the one password, so a and b must share it; status 1 is the
		// acceptance.
		TestEnv.post("insertFriendInfo.html", session(a, password), "friendInfo.friend_stag", b);
		TestEnv.post("updateFriendInfo.html", session(b, password), "friendInfo.friend_stag", a, "friendInfo.status", "1");
	}

	/**
	 * Answers the newest request in the inbox with 同意 on SendMsgUI and waits until it closes.
	 */
	static SendMsgUI agree(String stag, String password) throws Exception {
		// Pending answers from an earlier user are drained before signing in as this one.
		TestEnv.idleUntilAnswered();
		final SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(stag, password), "同意");
		// btn1 accepts. The screen is returned unfinished so that a caller can first answer a
		// dialog it raises and then wait for it to close, as j88 does.
		message.findViewById(R.id.btn1).performClick();
		return message;
	}

	/**
	 * Polls isFinishing; the screen's class name labels the wait.
	 */
	static void waitUntilFinished(final android.app.Activity screen) throws Exception {
		TestEnv.idleUntil(screen.getClass().getSimpleName() + " to finish", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return screen.isFinishing();
			}
		});
	}

	/**
	 * Clicks the button of the dialog shown after the one given.
	 */
	static void confirm(AlertDialog before, String title) throws Exception {
		// Passing the dialog seen before the click lets the wait skip that older one; the positive
		// button is clicked on the new dialog with the title.
		TestEnv.waitForDialog(before, title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The row view a list's adapter makes for item i (after its headers), listeners bound.
	 */
	static View row(ListView list, int i) {
		// Adds the header count so that i counts data rows from 0. A null convertView makes the
		// adapter build a fresh view from its current data on each call, so tests fetch the row
		// again after every change instead of keeping an old view.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/**
	 * The owner's org (join_type 2) is found by searching 所有机构 as another user and then followed;
	 * after that it is seen on the owner's joined, managed and points pages.
	 */
	@Test
	public void j81_browseJoinedManagedFollowedAllOrgsAndPoints() throws Exception {
		String owner = TestEnv.newUser("冯老师", "pass81", TestEnv.newPhone());
		newOrg(owner, "pass81", "冯家湾第一小学", 2);
		String stag = TestEnv.newUser("陈老师", "pass81", TestEnv.newPhone());
		ActivityController<MyOrganizUI> orgs = openOrgs(stag, "pass81");
		// The new user has joined nothing, so page 0 lists no org.
		TestEnv.listed((BasePagerFragment<?>) orgs.get().adapter.pagers[0], 0);

		// 所有机构: search by name, ordered by 机构名
		orgs.get().pager.setCurrentItem(3);
		// Page 3 is 所有机构.
		BasePagerFragment<?> all = (BasePagerFragment<?>) orgs.get().adapter.pagers[3];
		// The page's own first load is answered before the search text is typed and sent.
		TestEnv.idleUntilAnswered();
		((EditText) all.getView().findViewById(R.id.et)).setText("冯家湾");
		all.search.performClick();
		TestEnv.listed(all, 1);
		OrgnazitionDetailUI detail = openDetail(orgs.get(), 3, "冯家湾第一小学");
		// The second child of the type row shows the creator's display name.
		assertEquals("冯老师", ((TextView) ((android.view.ViewGroup) detail.findViewById(R.id.type)).getChildAt(1)).getText());
		// 关注: the followed list shows it
		detail.findViewById(R.id.btn3).performClick();
		// btn3 was tapped just before to follow the org; back returns to the list so that page 2
		// can show it.
		back(orgs, toDetail, detail);
		Row attention = TestEnv.first("orgAttentions", "user_stag", stag);
		// The followed entry carries the id of the user's orgAttentions row.
		assertEquals(attention.id(), waitForOrg(orgs.get(), 2, "冯家湾第一小学").attention_id);

		// the owner's lists: joined, managed, and the points of the members of orgs managed
		ActivityController<MyOrganizUI> mine = openOrgs(owner, "pass81");
		// On the owner's joined page the creator's membership has user_states 0, the accepted
		// state; j82 shows 1 for waiting and 2 for quit.
		assertEquals("0", waitForOrg(mine.get(), 0, "冯家湾第一小学").user_states);
		// On the managed page the creator's roleIds is 5, the role the member list in j82 shows as
		// 管理员.
		assertEquals("5", waitForOrg(mine.get(), 1, "冯家湾第一小学").roleIds);
		mine.get().pager.setCurrentItem(4);
		BasePagerFragment<?> points = (BasePagerFragment<?>) mine.get().adapter.pagers[4];
		// Page 4, the points page, lists one member: the owner, the only member of the managed
		// org.
		TestEnv.listed(points, 1);
	}

	/**
	 * A search on 所有机构 must survive reLoad, which the pull-down gesture calls.
	 */
	@Test
	public void j81_aSearchOfAllOrgsHoldsWhenPulledToRefresh() throws Exception {
		String owner = TestEnv.newUser("蒋老师", "pass81", TestEnv.newPhone());
		String name = "蒋村小学" + TestEnv.newPhone();
		newOrg(owner, "pass81", name, 2);
		// A second org from another owner exists, so a reload that dropped the search would list
		// more than one row.
		newOrg(TestEnv.newUser("沈老师", "pass81", TestEnv.newPhone()), "pass81", "蒋家桥中学", 2);
		ActivityController<MyOrganizUI> orgs = openOrgs(owner, "pass81");
		orgs.get().pager.setCurrentItem(3);
		BasePagerFragment<?> all = (BasePagerFragment<?>) orgs.get().adapter.pagers[3];
		TestEnv.idleUntilAnswered();
		((EditText) all.getView().findViewById(R.id.et)).setText(name);
		all.search.performClick();
		TestEnv.listed(all, 1);
		all.reLoad(); // what pulling the list down calls
		TestEnv.idleUntilAnswered();
		// Still one row after the reload, so the search text was kept.
		assertEquals(1, all.list.size());
	}

	/**
	 * With join_type 1, joining takes the admin's consent: the application waits, the owner
	 * accepts on SendMsgUI, then the member lists the members and quits.
	 */
	@Test
	public void j82_applyToJoinTheAdminAcceptsThenMembersAndQuit() throws Exception {
		String owner = TestEnv.newUser("褚老师", "pass82", TestEnv.newPhone());
		int org = newOrg(owner, "pass82", "褚家庄中心小学", 1);
		String stag = TestEnv.newUser("卫老师", "pass82", TestEnv.newPhone());
		ActivityController<MyOrganizUI> orgs = openOrgs(stag, "pass82");

		// 所有机构 → the org's page → 加入, with the application's text
		OrgnazitionDetailUI detail = openDetail(orgs.get(), 3, "褚家庄中心小学");
		// The latest dialog before the click is recorded so the wait below finds the new 申请加入
		// dialog, not an older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn1).performClick();
		AlertDialog ask = TestEnv.waitForDialog(before, "申请加入");
		((EditText) ask.findViewById(R.id.et)).setText("我是数学老师");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("已提交申请");
		back(orgs, toDetail, detail);
		// The membership row exists at once, in the waiting state 1.
		assertTrue(TestEnv.first("orgMembers", "org_id", org, "user_stag", stag).is("user_states", "1"));
		// The owner gets a kind e message that carries the application text.
		assertTrue(TestEnv.first("messages", "receiver_stag", owner, "kind", "e").str("message_content").contains("我是数学老师"));

		// the admin accepts it on SendMsgUI
		waitUntilFinished(agree(owner, "pass82"));
		// After the owner's acceptance the same row reads 0.
		assertTrue(TestEnv.first("orgMembers", "org_id", org, "user_stag", stag).is("user_states", "0"));

		// 我加入的机构 → its page → 查看成员, searched by name
		orgs = openOrgs(stag, "pass82");
		// Now a member, the user finds the org on page 0, the joined page.
		detail = openDetail(orgs.get(), 0, "褚家庄中心小学");
		detail.findViewById(R.id.btn4).performClick();
		// btn4 on the detail screen started OrgMember, whose list fragment sits in R.id.result.
		OrgMember members = Robolectric.buildActivity(OrgMember.class, TestEnv.started(OrgMember.class)).setup().get();
		MemberManager list = (MemberManager) members.getSupportFragmentManager().findFragmentById(R.id.result);
		// Two members, the owner and the new one; the search 褚 then matches only the owner, whose
		// row reads as admin.
		TestEnv.listed(list, 2);
		((EditText) list.getView().findViewById(R.id.et)).setText("褚");
		list.search.performClick();
		TestEnv.listed(list, 1);
		assertEquals("角色：管理员", ((TextView) row(list.listView.getRefreshableView(), 0).findViewById(R.id.roles)).getText());

		// 退出
		before = ShadowAlertDialog.getLatestAlertDialog();
		// btn1, which applied to join before, now quits; the confirmation dialog is titled 提示.
		detail.findViewById(R.id.btn1).performClick();
		confirm(before, "提示");
		TestEnv.waitForToast("已退出该机构");
		back(orgs, toDetail, detail);
		// Quitting keeps the row, with user_states 2, and the joined page still lists the org with
		// that state.
		assertTrue(TestEnv.first("orgMembers", "org_id", org, "user_stag", stag).is("user_states", "2"));
		assertEquals("2", waitForOrg(orgs.get(), 0, "褚家庄中心小学").user_states);
	}

	@Test
	public void j87_theOrgsPreparationGroupsReviewersSetAndTakenAwayTypeChangedAndOneTakenOut() throws Exception {
		String stag = TestEnv.newUser("吕老师", "pass87", TestEnv.newPhone());
		final String member = TestEnv.newUser("卫老师", "pass87", TestEnv.newPhone());
		int org = newOrg(stag, "pass87", "吕梁市实验中学", 2);
		// With join_type 2 the member joins at once, with no consent step.
		TestEnv.post("requestForJoinOrg.html", session(member, "pass87"), "id", String.valueOf(org));
		// The owner makes a preparation group in the org; its id comes back in the reply's id
		// field.
		int group = new JSONObject(TestEnv.post("lessonGroup.html", session(stag, "pass87"), "lessonGroup.group_name",
				"吕梁初一数学组", "lessonGroup.org_id", String.valueOf(org))).getInt("id");

		// 我管理的机构 → its page → 管理 → 备课组管理
		OrgnazitionDetailUI detail = openDetail(openOrgs(stag, "pass87").get(), 1, "吕梁市实验中学");
		// btn1 on a managed org's page starts OrgManagerUI for a result; the recorded intent
		// builds it.
		detail.findViewById(R.id.btn1).performClick();
		OrgManagerUI manager = Robolectric.buildActivity(OrgManagerUI.class, shadowOf(detail).getNextStartedActivityForResult().intent)
				.setup().get();
		// Page 3 of OrgManagerUI is 备课组管理.
		manager.pager.setCurrentItem(3);
		final BasePagerFragment<?> groups = (BasePagerFragment<?>) manager.adapter.pagers[3];
		TestEnv.listed(groups, 1);
		ListView rows = groups.listView.getRefreshableView();
		// The owner who made the group is its first reviewer; there is no second reviewer yet.
		assertEquals("第一审稿人：吕老师", ((TextView) row(rows, 0).findViewById(R.id.first_reviewer)).getText());
		assertEquals("第二审稿人：暂无", ((TextView) row(rows, 0).findViewById(R.id.second_reviewer)).getText());

		// 设定 the second reviewer: the picker lists the org's members, choose 卫老师, 确定
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(rows, 0).findViewById(R.id.set_second).performClick();
		AlertDialog picker = TestEnv.waitForDialog(before, "选择第二审稿人");
		// The picker lists both members, but the test does not rely on their order, so the index
		// of 卫老师 is read from item 0.
		int index = "卫老师".equals(picker.getListView().getAdapter().getItem(0)) ? 0 : 1;
		shadowOf(picker).clickOnItem(index);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reloads after the choice; the wait holds once the reloaded group carries
		// member's stag.
		TestEnv.idleUntil("the second reviewer shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return groups.list.size() == 1 && member.equals(((LessonGroup) groups.list.get(0)).second_verify_user_stag);
			}
		});
		assertEquals("第二审稿人：卫老师", ((TextView) row(rows, 0).findViewById(R.id.second_reviewer)).getText());
		// Once a second reviewer exists, the set button reads 变更.
		assertEquals("变更", ((TextView) row(rows, 0).findViewById(R.id.set_second)).getText());
		assertEquals(member, TestEnv.first("lessonGroups", "id", group).str("second_verify_user_stag"));

		// the first reviewer goes only after the second: 删除 first → the app's message; 删除 second
		TestEnv.clickAndWaitForToast(row(rows, 0).findViewById(R.id.delete_first), "请先删除第二审稿人");
		// Removing the first reviewer while a second exists was refused with a toast, so the
		// second is removed first.
		row(rows, 0).findViewById(R.id.delete_second).performClick();
		TestEnv.idleUntil("the second reviewer gone", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// An empty second_verify_user_stag marks no second reviewer; the store holds an
				// empty string too.
				return groups.list.size() == 1 && ((LessonGroup) groups.list.get(0)).second_verify_user_stag.isEmpty();
			}
		});
		assertEquals("第二审稿人：暂无", ((TextView) row(rows, 0).findViewById(R.id.second_reviewer)).getText());
		assertEquals("", TestEnv.first("lessonGroups", "id", group).str("second_verify_user_stag"));

		// 修改类型 → 核心组
		TestEnv.idleUntilAnswered();
		// Answers from the removal are drained first; item 1 of the type dialog chooses 核心组.
		before = ShadowAlertDialog.getLatestAlertDialog();
		row(rows, 0).findViewById(R.id.change_type).performClick();
		shadowOf(TestEnv.waitForDialog(before, "修改备课组类型")).clickOnItem(1);
		// A final copy of group for the anonymous Condition.
		final int id = group;
		TestEnv.idleUntil("the new type", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("lessonGroups", "id", id).is("group_type", "核心组");
			}
		});

		// 移出机构, once the list the type change reloads has come back
		TestEnv.idleUntilAnswered();
		// Removing the group asks for confirmation in a dialog titled 提示.
		before = ShadowAlertDialog.getLatestAlertDialog();
		row(rows, 0).findViewById(R.id.delete_group).performClick();
		confirm(before, "提示");
		TestEnv.listed(groups, 0);
		// The group row survives with org_id 0, so it is detached from the org rather than
		// deleted.
		assertEquals(0, TestEnv.first("lessonGroups", "id", group).num("org_id"));
	}

	/**
	 * Both removals are confirmed before any answer arrives, and the list must still end empty.
	 */
	@Test
	public void j87_twoGroupsTakenOutBeforeTheFirstAnswerBothLeaveTheList() throws Exception {
		String stag = TestEnv.newUser("罗老师", "pass87", TestEnv.newPhone());
		String member = TestEnv.newUser("童老师", "pass87", TestEnv.newPhone());
		int org = newOrg(stag, "pass87", "罗田县实验中学", 2);
		TestEnv.post("requestForJoinOrg.html", session(member, "pass87"), "id", String.valueOf(org));
		for (String by : new String[] { stag, member }) {
			// Each member makes one group, so two rows are listed.
			TestEnv.post("lessonGroup.html", session(by, "pass87"), "lessonGroup.group_name", "罗田组" + by,
					"lessonGroup.org_id", String.valueOf(org));
		}
		OrgManagerUI manager = WalletJobsTest.openManager(openOrgs(stag, "pass87").get(), "罗田县实验中学");
		manager.pager.setCurrentItem(3);
		BasePagerFragment<?> groups = (BasePagerFragment<?>) manager.adapter.pagers[3];
		TestEnv.listed(groups, 2);
		ListView rows = groups.listView.getRefreshableView();

		// 移出机构 on both rows, confirmed before either answer has come back
		for (int i = 0; i < 2; i++) {
			row(rows, i).findViewById(R.id.delete_group).performClick();
			// The latest dialog is the confirmation the row's button just opened; clicking it at
			// once, with no idling, sends both removals before either answer.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		TestEnv.idleUntilAnswered();
		// Both rows are gone once every answer is in.
		assertEquals(0, groups.list.size());
	}

	/**
	 * With no friends, the invite dialog shows its notice, and select-all, deselect-all and OK
	 * send no message.
	 */
	@Test
	public void j88_selectAllWithNoFriendsDoesNothing() throws Exception {
		String owner = TestEnv.newUser("孤老师", "pass88", TestEnv.newPhone());
		newOrg(owner, "pass88", "孤山小学", 0);
		OrgnazitionDetailUI detail = openDetail(openOrgs(owner, "pass88").get(), 1, "孤山小学");
		detail.findViewById(R.id.btn4).performClick();
		InviteToOrg invite = Robolectric.buildActivity(InviteToOrg.class, TestEnv.started(InviteToOrg.class)).setup().get();
		invite.findViewById(R.id.bar_right_button).performClick();
		// A null earlier dialog means any 好友列表 dialog counts.
		AlertDialog friends = TestEnv.waitForDialog(null, "好友列表");
		TestEnv.waitForToast("您暂时没有任何好友");
		friends.findViewById(R.id.selectall).performClick();
		friends.findViewById(R.id.nonselect).performClick();
		friends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No message from the owner exists at all.
		assertEquals(null, TestEnv.first("messages", "sendor_stag", owner));
	}

	@Test
	public void j88_inviteAFriendWhoAcceptsAndJoins() throws Exception {
		String owner = TestEnv.newUser("沈老师", "pass88", TestEnv.newPhone());
		String friend = TestEnv.newUser("韩老师", "pass88", TestEnv.newPhone());
		// The two are friends before the org exists; join_type 0 admits only invited users.
		befriend(owner, friend, "pass88");
		int org = newOrg(owner, "pass88", "沈家门渔港小学", 0);

		// 我管理的机构 → its page → 邀请 → 好友列表: choose the friend, 邀请
		OrgnazitionDetailUI detail = openDetail(openOrgs(owner, "pass88").get(), 1, "沈家门渔港小学");
		// btn4 on a managed org's page starts InviteToOrg, which PreparationGroupJobsTest's helper
		// builds and uses to invite the one friend.
		detail.findViewById(R.id.btn4).performClick();
		InviteToOrg invite = PreparationGroupJobsTest.inviteTheOneFriend();
		// The invitation is a kind j message whose type is 邀请加入机构.
		Row message = TestEnv.first("messages", "receiver_stag", friend, "kind", "j");
		assertEquals("邀请加入机构", message.str("message_type"));
		// someone found by the search is invited the same way
		final String found = TestEnv.newUser("杨老师", "pass88", TestEnv.newPhone());
		((EditText) invite.findViewById(R.id.info)).setText(found);
		// The search field holds the new user's stag; results appear in a fragment at R.id.result.
		invite.findViewById(R.id.search).performClick();
		final InviteToOrg inviting = invite;
		TestEnv.idleUntil("the user found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				BasePagerFragment<?> users = (BasePagerFragment<?>) inviting.getSupportFragmentManager()
						.findFragmentById(R.id.result);
				// The fragment may not be attached yet, hence the null check.
				return users != null && users.list.size() == 1;
			}
		});
		BasePagerFragment<?> search = (BasePagerFragment<?>) invite.getSupportFragmentManager().findFragmentById(R.id.result);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The state view on the found row sends the invitation once 提示 is confirmed.
		row(search.listView.getRefreshableView(), 0).findViewById(R.id.state).performClick();
		confirm(before, "提示");
		// the toast is the same as the first invitation's: wait for the stored invitation
		TestEnv.idleUntil("the second invitation", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("messages", "receiver_stag", found, "kind", "j") != null;
			}
		});
		// Once the second invitation is stored, answers are drained and the latest toast is
		// checked.
		TestEnv.idleUntilAnswered();
		assertEquals("邀请发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("邀请加入机构", TestEnv.first("messages", "receiver_stag", found, "kind", "j").str("message_type"));

		// the friend accepts: asked for a few words, they join (the org takes no one uninvited)
		before = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting opens 填写申请信息 before the answer screen closes, so that dialog is answered
		// first, with its field left as it is.
		SendMsgUI answer = agree(friend, "pass88");
		AlertDialog words = TestEnv.waitForDialog(before, "填写申请信息");
		words.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntilFinished(answer);
		// The friend is a member with user_states 0 straight away, with no admin step.
		assertTrue(TestEnv.first("orgMembers", "org_id", org, "user_stag", friend).is("user_states", "0"));
	}

	/**
	 * The permissions hub lists the one org this user manages, and its buttons start the member
	 * manager with the org id and role, and the report screen.
	 */
	@Test
	public void j89_permissionsHubShowsManagedOrgsWithTheirRoles() throws Exception {
		String stag = TestEnv.newUser("蒋老师", "pass89", TestEnv.newPhone());
		int org = newOrg(stag, "pass89", "蒋村实验学校", 0);
		AppCenterUI main = TestEnv.signIn(stag, "pass89");
		// org_power on tab 2 starts OrgPowerUI, which loads the orgs this user manages.
		TestEnv.tab(main, 2).findViewById(R.id.org_power).performClick();
		OrgPowerUI power = Robolectric.buildActivity(OrgPowerUI.class, TestEnv.started(OrgPowerUI.class)).setup().get();
		final ListView list = (ListView) power.findViewById(R.id.list);
		TestEnv.idleUntil("the managed orgs", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The adapter may be unset until the answer arrives, so both its presence and its
				// single row are awaited.
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		View item = row(list, 0);
		assertEquals("蒋村实验学校", ((TextView) item.findViewById(R.id.org_name)).getText());
		TextView members = (TextView) item.findViewById(R.id.power5);
		assertEquals("成员管理", members.getText());
		members.performClick();
		Intent toManage = TestEnv.started(OrgManagerUI.class);
		// power5 (成员管理) passes the org id as orgid and the user's role 5 as roles.
		assertEquals(org, toManage.getIntExtra("orgid", -1));
		assertEquals("5", toManage.getStringExtra("roles"));
		// power1 starts ReportUI, which TestEnv.started looks up as the started screen.
		item.findViewById(R.id.power1).performClick();
		TestEnv.started(ReportUI.class);
	}

	/**
	 * The org home (OrgIndexUI) from 主页 on the org's page, as an admin opens it from 我管理的机构.
	 */
	static OrgIndexUI openHome(String stag, String password, String name) throws Exception {
		// Page 1 lists managed orgs; bar_right_button on the detail screen is 主页.
		OrgnazitionDetailUI detail = openDetail(openOrgs(stag, password).get(), 1, name);
		detail.findViewById(R.id.bar_right_button).performClick();
		return Robolectric.buildActivity(OrgIndexUI.class, TestEnv.started(OrgIndexUI.class)).setup().get();
	}

	/**
	 * The org home shows name, member count and notices, and its 资源 tab lists what was shared to
	 * the org.
	 */
	@Test
	public void j83_orgHomeShowsItsNoticesAndOpensOneAndItsSharedResources() throws Exception {
		String stag = TestEnv.newUser("杨老师", "pass83", TestEnv.newPhone());
		int org = newOrg(stag, "pass83", "杨柳青第二中学", 1);
		TestEnv.post("insertOrgNotice.html", session(stag, "pass83"), "orgNotice.title", "开学通知", "orgNotice.content",
				"九月一日开学", "orgNotice.org_id", String.valueOf(org));
		// share_type 1 together with share_obj_org shares the resource to this org.
		ResourceJobsTest.shared(session(stag, "pass83"), "课表.pdf", 100, "杨柳青课表", "shareResource.share_type", "1",
				"shareResource.share_obj_org", String.valueOf(org));

		final OrgIndexUI home = openHome(stag, "pass83", "杨柳青第二中学");
		assertEquals("机构名称：杨柳青第二中学", ((TextView) home.findViewById(R.id.orgname)).getText());
		// Only the creator is a member, so the count is 1.
		assertEquals("成员数：1", ((TextView) home.findViewById(R.id.orgnums)).getText());
		// The notice list is the fragment in R.id.content; position 1 is its first notice, behind
		// the header.
		BasePagerFragment<?> notices = (BasePagerFragment<?>) home.getSupportFragmentManager().findFragmentById(R.id.content);
		TestEnv.listed(notices, 1);
		shadowOf(notices.listView.getRefreshableView()).performItemClick(1);
		NoticeDetailUI notice = Robolectric.buildActivity(NoticeDetailUI.class, TestEnv.started(NoticeDetailUI.class)).setup().get();
		assertEquals("开学通知", ((TextView) notice.findViewById(R.id.title)).getText().toString());
		assertEquals("九月一日开学", ((TextView) notice.findViewById(R.id.content)).getText().toString());
		assertEquals("发布人：杨老师", ((TextView) notice.findViewById(R.id.creater)).getText().toString());

		// the 资源 tab lists the resource shared to the org; a tap opens it
		home.findViewById(R.id.orgres).performClick();
		// The 资源 tap swaps the fragment in R.id.content; the wait holds once it is an OrgRes.
		TestEnv.idleUntil("the resources tab", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof OrgRes;
			}
		});
		BasePagerFragment<?> resources = (BasePagerFragment<?>) home.getSupportFragmentManager().findFragmentById(R.id.content);
		TestEnv.listed(resources, 1);
		assertEquals("杨柳青课表", ((ResourceList) resources.list.get(0)).alias_name);
		shadowOf(resources.listView.getRefreshableView()).performItemClick(1);
		// The tapped resource reaches SourcesDetailUI as the serializable itemInfo extra.
		assertEquals("杨柳青课表", ((ResourceList) TestEnv.started(SourcesDetailUI.class).getSerializableExtra("itemInfo")).alias_name);
	}

	/**
	 * A notice with an attachment is published from the org home, and the attached bytes end up
	 * stored on the server.
	 */
	@Test
	public void j84_publishANoticeWithAFileFromTheOrgHome() throws Exception {
		String stag = TestEnv.newUser("朱老师", "pass84", TestEnv.newPhone());
		int org = newOrg(stag, "pass84", "朱家角中心小学", 1);
		// The attachment is written under DownloadUtils.DOWNLOAD_ROOTPATH, with the folder created
		// first, so FolderActivity can list it.
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH, "日程安排.txt");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write("周一升旗".getBytes("UTF-8"));
		out.close();

		// 主页 → 显示更多 → the notices (the admin may publish) → 发布公告
		OrgIndexUI home = openHome(stag, "pass84", "朱家角中心小学");
		home.findViewById(R.id.showmore).performClick();
		OrgNoticeUI notices = Robolectric.buildActivity(OrgNoticeUI.class, TestEnv.started(OrgNoticeUI.class)).setup().get();
		notices.findViewById(R.id.bar_right_button).performClick();
		ShadowActivity.IntentForResult toCreate = shadowOf(notices).getNextStartedActivityForResult();
		CreateNoticeUI create = Robolectric.buildActivity(CreateNoticeUI.class, toCreate.intent).setup().get();
		// Publishing with an empty title only shows 标题不能为空.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.btn1), "标题不能为空");

		// the attachment, chosen on FolderActivity
		create.findViewById(R.id.choose_file).performClick();
		ShadowActivity.IntentForResult toFolder = shadowOf(create).getNextStartedActivityForResult();
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, toFolder.intent).setup().get();
		ListView files = (ListView) folder.findViewById(R.id.files);
		// Files are matched by File equality; choosing one asks for confirmation titled 提示 before
		// FolderActivity returns it.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(files).performItemClick(i);
				confirm(before, "提示");
			}
		}
		waitUntilFinished(folder);
		// The folder's result, carrying the chosen file, is handed back to CreateNoticeUI, which
		// then shows its name.
		shadowOf(create).receiveResult(toFolder.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
		assertEquals("日程安排.txt", ((TextView) create.findViewById(R.id.filename)).getText());

		((EditText) create.findViewById(R.id.title)).setText("升旗仪式");
		((EditText) create.findViewById(R.id.content)).setText("请准时参加");
		create.findViewById(R.id.btn1).performClick();
		waitUntilFinished(create);
		// The local file is removed before the checks, so the bytes compared at the end come from
		// the server's files map.
		file.delete();
		// The notice screen gets the create result, and its list at R.id.result shows the one new
		// notice.
		shadowOf(notices).receiveResult(toCreate.intent, shadowOf(create).getResultCode(), null);
		OrgNoticeUI.NoticeListFragment list = (OrgNoticeUI.NoticeListFragment) notices.getSupportFragmentManager()
				.findFragmentById(R.id.result);
		TestEnv.listed(list, 1);
		Row notice = TestEnv.first("orgNotices", "org_id", org, "title", "升旗仪式");
		// The attachment row points to the notice through org_notice_id, and its file_path keys
		// the stored bytes.
		Row attached = TestEnv.first("orgNoticeResourses", "org_notice_id", notice.id());
		assertEquals("周一升旗", new String(BackendServer.get().files.get(attached.str("file_path")), "UTF-8"));
	}

	/**
	 * A sub-org is created and then unlinked, the org links itself under another org whose admin
	 * agrees, and the sub-org is deleted.
	 */
	@Test
	public void j86_subOrgsParentChildLinkAndDelete() throws Exception {
		String stag = TestEnv.newUser("秦老师", "pass86", TestEnv.newPhone());
		newOrg(stag, "pass86", "秦皇岛实验中学", 1);
		String other = TestEnv.newUser("尤老师", "pass86", TestEnv.newPhone());
		final int father = newOrg(other, "pass86", "尤溪县教育局", 1);

		// 我管理的机构 → its page → 管理 → 操作 → 创建子机构
		ActivityController<MyOrganizUI> orgs = openOrgs(stag, "pass86");
		OrgnazitionDetailUI detail = openDetail(orgs.get(), 1, "秦皇岛实验中学");
		// The detail intent's itemInfo carries the org's id; 0 is used when it is absent.
		int org = toDetail.getSerializableExtra("itemInfo") == null ? 0
				: ((OrgnazitionInfo.OrgInfoToList) toDetail.getSerializableExtra("itemInfo")).id;
		detail.findViewById(R.id.btn1).performClick();
		OrgManagerUI manager = Robolectric.buildActivity(OrgManagerUI.class, shadowOf(detail).getNextStartedActivityForResult().intent)
				.setup().get();
		// Menu item 0 of 操作 starts CreateChildOrgUI for a result.
		operation(manager, 0);
		ShadowActivity.IntentForResult toChild = shadowOf(manager).getNextStartedActivityForResult();
		CreateChildOrgUI child = Robolectric.buildActivity(CreateChildOrgUI.class, toChild.intent).setup().get();
		((EditText) child.findViewById(R.id.org_name)).setText("秦皇岛实验中学分校");
		TestEnv.clickAndWaitForToast(child.findViewById(R.id.sure), "创建机构成功");
		Row sub = TestEnv.first("orgs", "org_name", "秦皇岛实验中学分校");
		// The child's parent_id is the managing org's id.
		assertEquals(org, sub.num("parent_id"));

		// 子机构 lists it; 解除关联 relieves it
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// btn3 on the detail screen shows a 子机构列表 dialog; the one from menu item 1 is then awaited
		// as the dialog that follows the menu.
		detail.findViewById(R.id.btn3).performClick();
		TestEnv.waitForDialog(before, "子机构列表");
		AlertDialog subs = TestEnv.waitForDialog(operation(manager, 1), "子机构列表");
		// Item 0 is the only child; OK removes the link and resets parent_id to 0.
		shadowOf(subs).clickOnItem(0);
		subs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("解除关联成功");
		assertEquals(0, TestEnv.first("orgs", "id", sub.id()).num("parent_id"));

		// 关联机构: apply to be the child of another org, whose admin agrees in SendMsgUI
		manager.pager.setCurrentItem(2);
		// Page 2 of OrgManagerUI is 关联机构; req2child searches for orgs by the typed name.
		View relate = manager.adapter.pagers[2].getView();
		((EditText) relate.findViewById(R.id.et)).setText("尤溪县");
		relate.findViewById(R.id.req2child).performClick();
		final ListView found = ((PullToRefreshListView) relate.findViewById(R.id.list))
				.getRefreshableView();
		TestEnv.idleUntil("the orgs to link", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Rows beyond the header mean at least one org was found.
				return found.getAdapter() != null && found.getAdapter().getCount() > found.getHeaderViewsCount();
			}
		});
		before = ShadowAlertDialog.getLatestAlertDialog();
		row(found, 0).findViewById(R.id.request).performClick();
		// Confirming 提示信息 stores an application in orgApplies addressed to father, whose admin
		// then accepts on SendMsgUI.
		confirm(before, "提示信息");
		TestEnv.idleUntil("the application", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("orgApplies", "receive_org_id", father) != null;
			}
		});
		waitUntilFinished(agree(other, "pass86"));
		// The acceptance makes father the parent of the applying org.
		assertEquals(father, TestEnv.first("orgs", "id", org).num("parent_id"));

		// the sub-org's admin deletes it: 我管理的机构 → its page → 管理 → 操作 → 删除机构
		orgs = openOrgs(stag, "pass86");
		// stag made the sub-org, so it is on stag's managed page; menu item 2 deletes it after 提示
		// is confirmed.
		detail = openDetail(orgs.get(), 1, "秦皇岛实验中学分校");
		detail.findViewById(R.id.btn1).performClick();
		manager = Robolectric.buildActivity(OrgManagerUI.class, shadowOf(detail).getNextStartedActivityForResult().intent)
				.setup().get();
		before = ShadowAlertDialog.getLatestAlertDialog();
		operation(manager, 2);
		confirm(before, "提示");
		TestEnv.waitForToast("删除成功");
		// The org row is gone entirely.
		assertEquals(null, TestEnv.first("orgs", "id", sub.id()));
	}

	/**
	 * After 查看申请 and the back key, a search in the same 关联机构 page must list orgs again, each with
	 * its 申请 button.
	 */
	@Test
	public void j86_backFromTheApplicationsToAnotherModeListsItsOrgs() throws Exception {
		String name = "柏林寺小学" + TestEnv.newPhone();
		String stag = TestEnv.newUser("柏老师", "pass86", TestEnv.newPhone());
		int org = newOrg(stag, "pass86", name, 1);
		String other = TestEnv.newUser("水老师", "pass86", TestEnv.newPhone());
		String father = "水城县教育局" + TestEnv.newPhone();
		int applying = newOrg(other, "pass86", father, 1);
		// Another org applies to org with type 1, so 查看申请 has one entry to show.
		TestEnv.post("applyToBeFatherOrChild.html", session(other, "pass86"), "orgApply.apply_org_id",
				String.valueOf(applying), "orgApply.receive_org_id", String.valueOf(org), "orgApply.type", "1");

		// 关联机构: 查看申请 lists the application; back; 申请成为子机构 lists the org found
		OrgManagerUI manager = WalletJobsTest.openManager(openOrgs(stag, "pass86").get(), name);
		manager.pager.setCurrentItem(2);
		View relate = manager.adapter.pagers[2].getView();
		ListView found = ((PullToRefreshListView) relate.findViewById(R.id.list)).getRefreshableView();
		// showreq lists the applications received, in the same list view the search fills later.
		relate.findViewById(R.id.showreq).performClick();
		TestEnv.idleUntilAnswered();
		assertEquals("机构名：" + father, ((TextView) row(found, 0).findViewById(R.id.name)).getText().toString());
		// The back key goes to OrgManagerUI; the search that follows must fill the same list with
		// the found org.
		manager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((EditText) relate.findViewById(R.id.et)).setText(father);
		relate.findViewById(R.id.req2child).performClick();
		TestEnv.idleUntilAnswered();
		assertEquals("机构名：" + father, ((TextView) row(found, 0).findViewById(R.id.name)).getText().toString());
		// A search result row offers 申请.
		assertEquals("申请", ((TextView) row(found, 0).findViewById(R.id.request)).getText().toString());
	}

	/**
	 * 操作 on OrgManagerUI, then that item of its menu.
	 */
	static AlertDialog operation(OrgManagerUI manager, int item) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		manager.findViewById(R.id.bar_right_button).performClick();
		AlertDialog menu = TestEnv.waitForDialog(before, "操作");
		shadowOf(menu).clickOnItem(item);
		return menu;
	}

	/**
	 * An org made on CreateOrgUI has its creator as owner, with join_type 2 and role 5, and 修改
	 * renames it.
	 */
	@Test
	public void j85_createAnOrgAndEditIt() throws Exception {
		String stag = TestEnv.newUser("郑老师", "pass85", TestEnv.newPhone());
		ActivityController<MyOrganizUI> orgs = openOrgs(stag, "pass85");
		Row org = createOrg(orgs, "郑州第一实验学校", "一所学校");
		assertEquals(stag, org.str("user_stag"));
		// The form sets no join type here, and the stored value is 2.
		assertEquals("2", org.str("join_type"));
		assertTrue(TestEnv.first("orgMembers", "org_id", org.id(), "user_stag", stag).is("roleIds", "5"));
		// The joined page shows the creator's display name.
		assertEquals("郑老师", waitForOrg(orgs.get(), 0, "郑州第一实验学校").display_name);

		// managed orgs: 修改 opens CreateOrgUI with the org
		OrgnazitionDetailUI detail = openDetail(orgs.get(), 1, "郑州第一实验学校");
		detail.findViewById(R.id.btn2).performClick();
		Intent toEdit = shadowOf(detail).getNextStartedActivityForResult().intent;
		CreateOrgUI edit = Robolectric.buildActivity(CreateOrgUI.class, toEdit).setup().get();
		// When opened with an org, CreateOrgUI's title reads 机构修改.
		assertEquals("机构修改", ((TextView) ((RelativeLayout) edit.findViewById(R.id.title_bar)).getChildAt(0)).getText());
		((EditText) edit.findViewById(R.id.org_name)).setText("郑州第二实验学校");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.sure), "修改成功");
		assertEquals("郑州第二实验学校", TestEnv.first("orgs", "id", org.id()).str("org_name"));
		// org_no was set on the row read at creation.
		assertNotNull(org.get("org_no"));
	}
}
