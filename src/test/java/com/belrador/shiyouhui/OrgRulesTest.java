/*
 * Robolectric tests, run with a paused main looper, that check the organization rules through the
 * app's real screens and through direct requests to the test backend. Most tests create fresh
 * users with TestEnv.newUser and build orgs, friendships and screens with the OrgJobsTest helpers.
 * They then act either by clicking views and waiting for dialogs and toasts, or by posting
 * requests and reading the returned "state" code. Each test ends by checking rows in the store
 * tables orgs, orgMembers, orgNotices, messages and lessonGroups. Nothing is shared between tests
 * beyond what TestEnv.start sets up before each one.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.detail.CreateOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.InviteToOrg;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgIndexUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgNoticeUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgManageGroups;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules of the organization jobs: who may do what (a manager sees the tabs of the powers held),
 * join types, one application at a time, quitting, creating; another province starts at a city it
 * has.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrgRulesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the environment TestEnv.start prepares
		// rather than from an earlier test's leftovers.
		TestEnv.start();
	}

	/**
	 * Sends a request with no session of its own, so the tests call it after signing in or opening
	 * screens as the user whose rights are checked; its pairs alternate key and value.
	 */
	private static String state(String url, Object... pairs) throws Exception {
		RequestParams params = new RequestParams();
		// Stepping by two while i + 1 is still in range drops a trailing key that has no value;
		// ("id", 5) becomes id="5" through String.valueOf, so int ids need no conversion.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		// getString throws if the response has no "state", which fails the test rather than
		// returning null.
		return new JSONObject(TestEnv.call(url, params)).getString("state");
	}

	@Test
	public void aFriendChosenOnAReusedRowIsTheOneInvited() throws Exception {
		String owner = TestEnv.newUser("郝老师", "rule86", TestEnv.newPhone());
		OrgJobsTest.befriend(owner, TestEnv.newUser("邬老师", "rule86", TestEnv.newPhone()), "rule86");
		OrgJobsTest.befriend(owner, TestEnv.newUser("安老师", "rule86", TestEnv.newPhone()), "rule86");
		// The last argument is the join type; the join test shows that 0 takes no one, 1 takes
		// applications and 2 takes anyone at once.
		OrgJobsTest.newOrg(owner, "rule86", "安定门小学", 0);
		OrgJobsTest.openDetail(OrgJobsTest.openOrgs(owner, "rule86").get(), 1, "安定门小学").findViewById(R.id.btn4)
				.performClick();
		// TestEnv.started supplies the intent the btn4 click started, so the invite screen gets
		// the org it was opened for.
		InviteToOrg invite = Robolectric.buildActivity(InviteToOrg.class, TestEnv.started(InviteToOrg.class)).setup().get();

		// 好友列表: the first row's view shows the second friend (as after a scroll), chosen there, 邀请
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		invite.findViewById(R.id.bar_right_button).performClick();
		AlertDialog friends = TestEnv.waitForDialog(before, "好友列表");
		final ListView list = (ListView) friends.findViewById(R.id.invitefriends);
		TestEnv.idleUntil("2 friends listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		// Passing row 0's view as the convert view makes the adapter rebind it to item 1, as a
		// list recycles rows while scrolling; the choice made on it must then land on item 1.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		row.findViewById(R.id.choose).performClick();
		friends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("邀请发送成功");
		// Both stags are read back from the adapter, so the checks do not rely on the order in
		// which the friends were listed.
		String second = ((MyFriendInfo.FriendInfos) list.getAdapter().getItem(1)).friend_stag;
		String first = ((MyFriendInfo.FriendInfos) list.getAdapter().getItem(0)).friend_stag;
		// Invites are stored as messages of kind "j", so exactly the friend bound to the reused
		// row should have one and the other none.
		assertTrue(TestEnv.first("messages", "receiver_stag", second, "kind", "j") != null);
		assertNull(TestEnv.first("messages", "receiver_stag", first, "kind", "j"));
	}

	@Test
	public void onlyTheAdminEditsInvitesCreatesSubOrgsPublishesAndDeletes() throws Exception {
		String owner = TestEnv.newUser("孔老师", "rule81", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "rule81", "孔庙街道小学", 2);
		String member = TestEnv.newUser("曹老师", "rule81", TestEnv.newPhone());
		String friend = TestEnv.newUser("严老师", "rule81", TestEnv.newPhone());
		OrgJobsTest.befriend(member, friend, "rule81");
		// The org takes anyone at once (type 2), so this single request makes the member a member
		// before the screens are opened.
		TestEnv.post("requestForJoinOrg.html", OrgJobsTest.session(member, "rule81"), "id", String.valueOf(org));

		// a member's page of the org offers no 修改 or 管理, its notices no 发布公告
		ActivityController<MyOrganizUI> orgs = OrgJobsTest.openOrgs(member, "rule81");
		OrgnazitionDetailUI detail = OrgJobsTest.openDetail(orgs.get(), 0, "孔庙街道小学");
		// For a member btn1 is the quit button; on the owner's page the same button leads to
		// OrgManagerUI, as the lines below show.
		assertEquals("退出", ((Button) detail.findViewById(R.id.btn1)).getText().toString());
		detail.findViewById(R.id.bar_right_button).performClick();
		OrgIndexUI home = Robolectric.buildActivity(OrgIndexUI.class, TestEnv.started(OrgIndexUI.class)).setup().get();
		home.findViewById(R.id.showmore).performClick();
		OrgNoticeUI notices = Robolectric.buildActivity(OrgNoticeUI.class, TestEnv.started(OrgNoticeUI.class)).setup().get();
		// Hidden rather than disabled: the member's notices page shows no publish button at all.
		assertEquals(View.GONE, notices.findViewById(R.id.bar_right_button).getVisibility());

		// and the server refuses what the member's screens don't offer
		assertEquals("2", state("updateOrgInfo.html", "orgInfo.id", org, "orgInfo.org_name", "改名小学"));
		assertEquals("2", state("insertOrgNotice.html", "orgNotice.org_id", org, "orgNotice.title", "t", "orgNotice.content", "c"));
		assertEquals("2", state("createSubOrg.html", "id", org, "orgInfo.org_name", "孔庙街道小学分校"));
		// deleteOrg answers "3" where the other admin-only requests answer "2", so the codes are
		// checked one by one.
		assertEquals("3", state("deleteOrg.html", "id", org));
		assertEquals("2", state("sendFriendJoinOrgMsg.html", "orgId", org, "temp", friend));
		// The store is checked after the refusals, so an action that was rejected but still
		// written would fail here.
		assertEquals("孔庙街道小学", TestEnv.first("orgs", "id", org).str("org_name"));
		assertNull(TestEnv.first("orgNotices", "org_id", org));
		assertNull(TestEnv.first("orgs", "parent_id", org));
		assertNull(TestEnv.first("messages", "receiver_stag", friend, "kind", "j"));

		// the admin may not delete it while it has another member
		OrgJobsTest.openDetail(OrgJobsTest.openOrgs(owner, "rule81").get(), 1, "孔庙街道小学").findViewById(R.id.btn1)
				.performClick();
		OrgManagerUI manager = Robolectric.buildActivity(OrgManagerUI.class, TestEnv.started(OrgManagerUI.class)).setup()
				.get();
		// The latest dialog is taken before the click so that the confirm step waits for a newer
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Operation 2 is the delete; the refusal comes because the member who joined above is
		// still in the org.
		OrgJobsTest.operation(manager, 2);
		OrgJobsTest.confirm(before, "提示");
		TestEnv.waitForToast("删除失败：该机构或子机构还有其他成员");
		assertEquals("孔庙街道小学", TestEnv.first("orgs", "id", org).str("org_name"));
	}

	@Test
	public void aMemberWithOnlyTheGroupsPowerManagesTheGroupsUnderThatTab() throws Exception {
		String owner = TestEnv.newUser("满老师", "rule81", TestEnv.newPhone());
		String member = TestEnv.newUser("付老师", "rule81", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "rule81", "满城中学", 2);
		TestEnv.post("requestForJoinOrg.html", OrgJobsTest.session(member, "rule81"), "id", String.valueOf(org));
		// 备课组管理 (19) alone; no screen that the app opens grants it, so it is given in the store
		TestEnv.first("orgMembers", "org_id", org, "user_stag", member).put("roleIds", "19");

		OrgManagerUI manager = WalletJobsTest.openManager(OrgJobsTest.openOrgs(member, "rule81").get(), "满城中学");
		// With role 19 alone, position 1 of the manager's pager is the groups tab, and its page is
		// an OrgManageGroups fragment.
		assertEquals("备课组管理", manager.adapter.getPageTitle(1));
		assertTrue(manager.adapter.getItem(1) instanceof OrgManageGroups);
	}

	@Test
	public void joinTypesOneApplicationAtATimeAndARefusal() throws Exception {
		String owner = TestEnv.newUser("华老师", "rule82", TestEnv.newPhone());
		int open = OrgJobsTest.newOrg(owner, "rule82", "华山路第一小学", 2);
		String other = TestEnv.newUser("金老师", "rule82", TestEnv.newPhone());
		int closed = OrgJobsTest.newOrg(other, "rule82", "金山区不招小学", 0);
		String boss = TestEnv.newUser("魏老师", "rule82", TestEnv.newPhone());
		int asked = OrgJobsTest.newOrg(boss, "rule82", "魏县申请制小学", 1);
		String stag = TestEnv.newUser("陶老师", "rule82", TestEnv.newPhone());
		ActivityController<MyOrganizUI> orgs = OrgJobsTest.openOrgs(stag, "rule82");

		// an org that takes no one is refused by the app itself
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		OrgJobsTest.openDetail(orgs.get(), 3, "金山区不招小学").findViewById(R.id.btn1).performClick();
		OrgJobsTest.confirm(before, "申请加入");
		TestEnv.waitForToast("该机构不可加入");
		// The server also refuses a closed org on its own, with "1", and stores no member row.
		assertEquals("1", state("requestForJoinOrg.html", "id", closed));
		assertNull(TestEnv.first("orgMembers", "org_id", closed, "user_stag", stag));
		// one open to anyone takes the user at once
		before = ShadowAlertDialog.getLatestAlertDialog();
		OrgnazitionDetailUI detail = OrgJobsTest.openDetail(orgs.get(), 3, "华山路第一小学");
		detail.findViewById(R.id.btn1).performClick();
		OrgJobsTest.confirm(before, "申请加入");
		TestEnv.waitForToast("成功加入该机构");
		// user_states "0" marks a full member; the refusal below sets "2" for the applicant
		// instead.
		assertTrue(TestEnv.first("orgMembers", "org_id", open, "user_stag", stag).is("user_states", "0"));

		// one on application: applied once, a second application while it waits is refused
		before = ShadowAlertDialog.getLatestAlertDialog();
		detail = OrgJobsTest.openDetail(orgs.get(), 3, "魏县申请制小学");
		detail.findViewById(R.id.btn1).performClick();
		OrgJobsTest.confirm(before, "申请加入");
		TestEnv.waitForToast("已提交申请");
		OrgJobsTest.back(orgs, OrgJobsTest.toDetail, detail);
		// A second application while the first waits gets "4" and sends no further "e" message, so
		// the admin still has exactly one.
		assertEquals("4", state("requestForJoinOrg.html", "id", asked, "message_content", "again"));
		assertEquals(1, TestEnv.table("messages").where("receiver_stag", boss, "kind", "e").size());

		// the admin refuses it on SendMsgUI: a reason is needed, then the applicant is told
		SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(boss, "rule82"), "同意");
		// An empty reason is refused with a toast and the screen stays open; only after text is
		// entered does btn2 finish it.
		TestEnv.clickAndWaitForToast(message.findViewById(R.id.btn2), "请填写拒绝内容");
		((EditText) message.findViewById(R.id.msg_send)).setText("名额已满");
		message.findViewById(R.id.btn2).performClick();
		// The store is read only after the screen has finished, so the refusal has been written
		// when the rows are checked.
		OrgJobsTest.waitUntilFinished(message);
		assertTrue(TestEnv.first("orgMembers", "org_id", asked, "user_stag", stag).is("user_states", "2"));
		assertEquals("名额已满", TestEnv.first("messages", "receiver_stag", stag, "sendor_stag", boss).str("message_content"));
	}

	@Test
	public void quittingAnOrgNotJoinedOrOnesOwnAndASecondOrgUnverified() throws Exception {
		String owner = TestEnv.newUser("戚老师", "rule83", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "rule83", "戚家山实验小学", 2);
		String stranger = TestEnv.newUser("谢老师", "rule83", TestEnv.newPhone());
		TestEnv.signIn(stranger, "rule83");
		// A user who never joined gets "3" when quitting, and nothing is changed.
		assertEquals("3", state("quitForJoinOrg.html", "id", org));

		// the creator can't quit
		ActivityController<MyOrganizUI> orgs = OrgJobsTest.openOrgs(owner, "rule83");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		OrgJobsTest.openDetail(orgs.get(), 0, "戚家山实验小学").findViewById(R.id.btn1).performClick();
		OrgJobsTest.confirm(before, "提示");
		TestEnv.waitForToast("退出失败,创建者不能退出!");
		// The creator's row keeps user_states "0" after the refused quit.
		assertTrue(TestEnv.first("orgMembers", "org_id", org, "user_stag", owner).is("user_states", "0"));

		// CreateOrgUI: no name, too short a name, too long an introduction, a second org unverified
		((RelativeLayout) orgs.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		CreateOrgUI create = Robolectric.buildActivity(CreateOrgUI.class,
				shadowOf(orgs.get()).getNextStartedActivityForResult().intent).setup().get();
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "请输入机构名称！");
		EditText name = (EditText) create.findViewById(R.id.org_name);
		// Two characters fail the name rule; "戚家山第二小学" below has seven and passes it.
		name.setText("一小");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "机构名必须为4位以上中文");
		name.setText("戚家山第二小学");
		StringBuilder comments = new StringBuilder();
		// Thirty copies of an eight-character sentence give a 240-character introduction, long
		// enough to be refused as 简介过长.
		for (int i = 0; i < 30; i++) {
			comments.append("一所很好的学校。");
		}
		((EditText) create.findViewById(R.id.org_des)).setText(comments);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "简介过长");
		((EditText) create.findViewById(R.id.org_des)).setText("");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "未认证用户只能创建一个机构");
		// None of the refused attempts created an org.
		assertNull(TestEnv.first("orgs", "org_name", "戚家山第二小学"));
	}

	/**
	 * A group's reviewers (J87, the second review of J31): set and taken away only by who manages
	 * the org's groups, chosen from the group's or the org's people; the first stays while there
	 * is a second.
	 */
	@Test
	public void reviewersOnlyByTheOrgsManagerFromItsPeopleTheFirstAfterTheSecond() throws Exception {
		String owner = TestEnv.newUser("龚老师", "rule87", TestEnv.newPhone());
		String member = TestEnv.newUser("程老师", "rule87", TestEnv.newPhone());
		String stranger = TestEnv.newUser("邢老师", "rule87", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "rule87", "龚家桥中学", 2);
		String[] asMember = OrgJobsTest.session(member, "rule87");
		TestEnv.post("requestForJoinOrg.html", asMember, "id", String.valueOf(org));
		String[] asOwner = OrgJobsTest.session(owner, "rule87");
		String group = new JSONObject(TestEnv.post("lessonGroup.html", asOwner, "lessonGroup.group_name", "龚家桥语文组",
				"lessonGroup.org_id", String.valueOf(org))).getString("id");

		// The first two calls show that a plain member may not set a reviewer and that the owner
		// may not pick someone outside the org; both get "2".
		assertEquals("2", posted("setSecondVerify", asMember, "group_id", group, "user_stag", member, "type", "2"));
		assertEquals("2", posted("setSecondVerify", asOwner, "group_id", group, "user_stag", stranger, "type", "2"));
		// Setting the member as second reviewer (type 2) succeeds with "1".
		assertEquals("1", posted("setSecondVerify", asOwner, "group_id", group, "user_stag", member, "type", "2"));
		assertEquals("2", posted("deleteVerifyUserStag", asMember, "id", group, "type", "2", "user_stag", member));
		assertEquals("2", posted("deleteVerifyUserStag", asOwner, "id", group, "type", "2", "user_stag", stranger));
		// Taking away the first reviewer (type 1) is refused with "3" while a second reviewer is
		// set.
		assertEquals("3", posted("deleteVerifyUserStag", asOwner, "id", group, "type", "1", "user_stag", owner));
		// The group id comes back as a JSON string but is stored as an integer, so it is converted
		// before the lookup.
		backend.Row stored = TestEnv.first("lessonGroups", "id", Integer.valueOf(group));
		assertEquals(member, stored.str("second_verify_user_stag"));
		// After all six calls only the member set as second reviewer is stored; no first reviewer
		// is set.
		assertNull(stored.str("first_verify_user_stag"));
	}

	/**
	 * Unlike state, the session goes with the request explicitly, and the pairs are already
	 * strings.
	 */
	private static String posted(String url, String[] session, String... pairs) throws Exception {
		return new JSONObject(TestEnv.post(url, session, pairs)).getString("state");
	}

	@Test
	public void anotherProvinceStartsAtACityItHas() throws Exception {
		// No intent is given; the spinners' contents come from the screen itself.
		CreateOrgUI create = Robolectric.buildActivity(CreateOrgUI.class).setup().get();
		Spinner province = (Spinner) create.findViewById(R.id.province);
		Spinner city = (Spinner) create.findViewById(R.id.city);
		province.setSelection(2);
		// With a paused looper the province's selection listener runs only when the main looper
		// idles; only then does the city spinner hold that province's cities.
		shadowOf(Looper.getMainLooper()).idle();
		city.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// trim strips surrounding spaces that the item text may carry before the comparison.
		assertEquals("保定市", city.getSelectedItem().toString().trim());
		province.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Switching back to province 0 must show a city of that province, 北京市, and not keep the
		// index chosen in the other province's list.
		assertEquals("北京市", city.getSelectedItem().toString().trim());
	}
}
