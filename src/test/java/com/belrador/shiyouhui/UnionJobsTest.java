/*
 * Drives the union and agent screens of the app under Robolectric with a paused looper, then
 * checks the rows the backend store holds. Each test makes its users and orgs through TestEnv and
 * OrgJobsTest, opens OrgUnionUI or AgentManageUI from the intents the app starts, and clicks
 * through rows, dialogs and toasts. Because the screens answer asynchronously, TestEnv.idleUntil
 * polls a condition before each check. The static helpers, with their tab and menu indexes, are
 * also called by UnionRulesTest. Membership states are read as strings from allianceMembers; the
 * asserts treat 0 as member, 1 as applying, 2 as out after a quit, refusal or removal, and 3 as
 * invited.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.OrgUnionDetailInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.UnionMemberInfo;
import com.belrador.shiyouhui.ui.activity.detail.AgentManageUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateOrgUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.EnviteUnionMemberUI;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.UnionDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UnionMemberManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import com.loopj.android.http.RequestParams;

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

import java.io.File;

import backend.BackendServer;
import backend.Row;

/**
 * The union jobs J90–J92, each through the app's own screens against the backend stand-in; the
 * orgs come from the org routes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnionJobsTest {

	/**
	 * Runs before each test, so every test starts from TestEnv.start() and then makes its own
	 * users with new phone numbers.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Signs in, opens Mine → 机构 and its last tab 机构联盟, which starts OrgUnionUI.
	 */
	static ActivityController<OrgUnionUI> openUnions(String stag, String password) throws Exception {
		// The org screen must be open and signed in first. Moving its pager to the last page, at
		// index getCount() - 1, is the step that starts OrgUnionUI.
		MyOrganizUI orgs = OrgJobsTest.openOrgs(stag, password).get();
		orgs.pager.setCurrentItem(orgs.adapter.getCount() - 1);
		// Built from the intent TestEnv.started returns for OrgUnionUI and taken through setup(),
		// so the activity is created, started and resumed before the caller touches it.
		return Robolectric.buildActivity(OrgUnionUI.class, TestEnv.started(OrgUnionUI.class)).setup();
	}

	/**
	 * A union made by the admin of the org through the route CreateOrgUnionUI calls; join_type 0
	 * no one, 1 on application, 2 anyone. Returns its id.
	 */
	static int newUnion(String stag, String password, int org, String name, int joinType) throws Exception {
		// Posts straight to the route with the admin's session instead of filling the form. The
		// place fields are fixed to the unrestricted values, so only the name, join type and org
		// vary. getInt("id") throws if the answer has no id, which fails the test during setup.
		return new JSONObject(TestEnv.post("createOrgUnion.html", OrgJobsTest.session(stag, password),
				"allianceDetails.alliance_name", name, "allianceDetails.alliance_province", "不限省",
				"allianceDetails.alliance_city", "不限市", "allianceDetails.alliance_town", "不限县区",
				"allianceDetails.join_type", String.valueOf(joinType), "allianceDetails.alliance_desc", "联盟简介",
				"allianceDetails.alliance_org_id", String.valueOf(org))).getInt("id");
	}

	/**
	 * The org applies to the union through the route MyOrgUnionAdapter calls.
	 */
	static String apply(String stag, String password, int union, int org) throws Exception {
		// Returns the raw state of the answer. The tests read "2" as a new application accepted
		// and "1" as a repeated one refused.
		return new JSONObject(TestEnv.post("requestForJoinOrgAlliance.html", OrgJobsTest.session(stag, password), "id",
				String.valueOf(union), "org_id", String.valueOf(org), "message_content", "请批准")).getString("state");
	}

	/**
	 * Shows that tab of OrgUnionUI and returns the row view of the union of that name once listed.
	 */
	static View unionRow(OrgUnionUI unions, int page, final String name) throws Exception {
		// Page indexes as the tests use them: 0 is 我加入的联盟, 1 is 我管理的联盟 and 2 is 所有联盟. The page is
		// selected before its list is searched.
		unions.pager.setCurrentItem(page);
		// adapter.pagers holds one fragment per page, and the cast assumes each one is a
		// BasePagerFragment.
		final BasePagerFragment<?> list = (BasePagerFragment<?>) unions.adapter.pagers[page];
		// A one-element array lets the anonymous Condition pass the found index out. It stays -1
		// until a row with that name is seen.
		final int[] at = { -1 };
		TestEnv.idleUntil(name + " on tab " + page, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The whole data list is scanned again on every poll because it can refill between
				// polls. The first row whose alliance_name matches wins, so duplicate names
				// resolve to the lowest index.
				for (int i = 0; i < list.list.size(); i++) {
					if (name.equals(((OrgUnionDetailInfo) list.list.get(i)).alliance_name)) {
						at[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		// The index is a position in the fragment's data list; OrgJobsTest.row maps it to the row
		// view of the refreshable list.
		return OrgJobsTest.row(list.listView.getRefreshableView(), at[0]);
	}

	/**
	 * Picks an item of the 操作 menu of the union's row on 我管理的联盟.
	 */
	static void manage(OrgUnionUI unions, String name, int item) throws Exception {
		// The latest dialog is recorded before the click so that waitForDialog can tell the new 操作
		// menu from an earlier dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Only page 1, 我管理的联盟, is searched, so the signed-in user must manage the union.
		unionRow(unions, 1, name).findViewById(R.id.manage).performClick();
		// Item indexes as the tests use them: 0 is 邀请机构, 1 is 成员管理, 2 is 修改 and 3 is 删除.
		shadowOf(TestEnv.waitForDialog(before, "操作")).clickOnItem(item);
	}

	/**
	 * Reads the states column of the union's row for that org straight from the store. Null means
	 * there is no row at all, as after dissolving, which is different from state "2".
	 */
	static String membership(int union, int org) {
		Row member = TestEnv.first("allianceMembers", "alliance_id", union, "org_id", org);
		return member == null ? null : member.str("states");
	}

	@Test
	public void j91_createAUnionEditItAndDissolveIt() throws Exception {
		String stag = TestEnv.newUser("杨老师", "pass91", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "pass91", "杨柳青中学", 0);
		ActivityController<OrgUnionUI> unions = openUnions(stag, "pass91");

		// 发起联盟: the managed orgs come with it; name, description, 允许任何人加入
		((RelativeLayout) unions.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The click on the title bar's second child starts CreateOrgUnionUI for a result. The
		// shadow's queue of started intents is drained below until that intent appears.
		final ShadowActivity shadow = shadowOf(unions.get());
		final ShadowActivity.IntentForResult[] toCreate = new ShadowActivity.IntentForResult[1];
		TestEnv.idleUntil("CreateOrgUnionUI", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Each call removes one intent from the queue, so intents for other activities are
				// skipped. The match stays in toCreate[0] for building the form and for handing
				// its result back.
				while ((toCreate[0] = shadow.getNextStartedActivityForResult()) != null) {
					if (CreateOrgUnionUI.class.getName().equals(toCreate[0].intent.getComponent().getClassName())) {
						return true;
					}
				}
				return false;
			}
		});
		CreateOrgUnionUI create = Robolectric.buildActivity(CreateOrgUnionUI.class, toCreate[0].intent).setup().get();
		((EditText) create.findViewById(R.id.org_name)).setText("津南教研联盟");
		((EditText) create.findViewById(R.id.org_des)).setText("津南区的学校");
		// rb3 is the 允许任何人加入 choice, which the store shows as join_type 2 below.
		create.findViewById(R.id.rb3).performClick();
		create.findViewById(R.id.sure).performClick();
		// Waits until the form has finished itself before the store is read.
		OrgJobsTest.waitUntilFinished(create);
		Row union = TestEnv.first("alliances", "alliance_name", "津南教研联盟");
		// Row values are strings, so the org id is compared as its decimal text.
		assertEquals(String.valueOf(org), union.str("alliance_org_id"));
		assertEquals("2", union.str("join_type"));
		// The creating org is a member at once, with state 0.
		assertEquals("0", membership(union.id(), org));
		// Hands CreateOrgUnionUI's result back to OrgUnionUI through the request it was started
		// with, as the app would when the form finishes.
		OrgJobsTest.back(unions, toCreate[0].intent, create);

		// 我管理的联盟 → 操作 → 修改: the description and 需申请才能加入
		View row = unionRow(unions.get(), 1, "津南教研联盟");
		// 成员数：1 counts only the creating org.
		assertEquals("成员数：1", ((TextView) row.findViewById(R.id.exist_time)).getText().toString());
		manage(unions.get(), "津南教研联盟", 2);
		// 修改 starts UnionDetailUI for a result, and its intent is the next one queued on
		// OrgUnionUI.
		Intent toEdit = shadowOf(unions.get()).getNextStartedActivityForResult().intent;
		final UnionDetailUI edit = Robolectric.buildActivity(UnionDetailUI.class, toEdit).setup().get();
		// The details load asynchronously. The spinner is checked only after the creating org's
		// name shows, so it holds the stored join type.
		TestEnv.idleUntil("the union's details", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "发起机构：杨柳青中学".equals(((TextView) edit.findViewById(R.id.create_org)).getText().toString());
			}
		});
		// Spinner positions match join_type values: the stored 2 is shown at position 2, and
		// position 1, chosen next, is saved as 1.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.join_type)).getSelectedItemPosition());
		((EditText) edit.findViewById(R.id.decs)).setText("津南区和西青区的学校");
		((Spinner) edit.findViewById(R.id.join_type)).setSelection(1);
		// The 保存成功 toast is awaited before the store is read.
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.save), "保存成功");
		// Reading both fields shows that the one 保存 stored the description and the join type
		// together.
		assertEquals("津南区和西青区的学校", TestEnv.first("alliances", "id", union.id()).str("alliance_desc"));
		assertEquals("1", TestEnv.first("alliances", "id", union.id()).str("join_type"));

		// 删除: confirmed, the union is gone
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// 删除 asks in a 提示 dialog, which must be confirmed before anything is removed.
		manage(unions.get(), "津南教研联盟", 3);
		OrgJobsTest.confirm(before, "提示");
		// Copied into a final local so the anonymous Condition can use it.
		final int id = union.id();
		// Dissolving removes the alliance row asynchronously; the wait ends when first() returns
		// null.
		TestEnv.idleUntil("the union to be dissolved", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("alliances", "id", id) == null;
			}
		});
		// The membership rows go with the union, so none is left for the creating org.
		assertNull(membership(id, org));
	}

	@Test
	public void j90_anOrgAppliesTheAdminAgreesInTheMailboxThenItQuits() throws Exception {
		String owner = TestEnv.newUser("秦老师", "pass90", TestEnv.newPhone());
		int ownerOrg = OrgJobsTest.newOrg(owner, "pass90", "秦皇岛一中", 0);
		// join_type 1 means an org joins only after the admin approves.
		final int union = newUnion(owner, "pass90", ownerOrg, "渤海湾教育联盟", 1);
		String stag = TestEnv.newUser("许老师", "pass90", TestEnv.newPhone());
		final int org = OrgJobsTest.newOrg(stag, "pass90", "许昌实验小学", 0);
		ActivityController<OrgUnionUI> unions = openUnions(stag, "pass90");

		// 所有联盟 → 加入: choose the org, write the application
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Page 2 lists every union. Its 加入 button opens 选择机构, and the positive button takes the
		// applicant's only org.
		unionRow(unions.get(), 2, "渤海湾教育联盟").findViewById(R.id.manage).performClick();
		AlertDialog choose = TestEnv.waitForDialog(before, "选择机构");
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for a dialog newer than 选择机构 keeps the application text dialog apart from it.
		AlertDialog ask = TestEnv.waitForDialog(choose, "请输入申请内容");
		((EditText) ask.findViewById(R.id.et)).setText("我们想加入");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Any membership row ends the wait; its value is checked just after.
		TestEnv.idleUntil("the application", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return membership(union, org) != null;
			}
		});
		// "1" is the 申请中 state that the list shows next.
		assertEquals("1", membership(union, org));
		// The union's admin gets a message of kind g that carries the applicant's text.
		Row message = TestEnv.first("messages", "receiver_stag", owner, "kind", "g");
		assertEquals("申请加入联盟", message.str("message_type"));
		assertTrue(message.str("message_content").contains("我们想加入"));
		// 我加入的联盟: 申请中
		View row = unionRow(unions.get(), 0, "渤海湾教育联盟");
		assertEquals("状态：申请中", ((TextView) row.findViewById(R.id.exist_time)).getText().toString());

		// the union's admin agrees on SendMsgUI
		OrgJobsTest.waitUntilFinished(OrgJobsTest.agree(owner, "pass90"));
		// Agreeing on the mailbox screen turns the application into membership, state 0.
		assertEquals("0", membership(union, org));

		// 我加入的联盟 → 退出
		unions = openUnions(stag, "pass90");
		// OrgUnionUI is reopened so that 我加入的联盟 reloads with the joined state, in which the row's
		// button reads 退出.
		TextView quit = (TextView) unionRow(unions.get(), 0, "渤海湾教育联盟").findViewById(R.id.manage);
		assertEquals("退出", quit.getText().toString());
		quit.performClick();
		// Quitting keeps the membership row and sets it to "2" instead of deleting it.
		TestEnv.idleUntil("the org to quit", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "2".equals(membership(union, org));
			}
		});
	}

	@Test
	public void j92_theAdminApprovesRefusesRemovesAndInvitesAnOrgThatAccepts() throws Exception {
		String owner = TestEnv.newUser("韦老师", "pass92", TestEnv.newPhone());
		// join_type 1 makes both applications below wait for the admin.
		final int union = newUnion(owner, "pass92", OrgJobsTest.newOrg(owner, "pass92", "韦曲中学", 0), "长安教育联盟", 1);
		String a = TestEnv.newUser("昌老师", "pass92", TestEnv.newPhone());
		final int orgA = OrgJobsTest.newOrg(a, "pass92", "昌平二中", 0);
		String b = TestEnv.newUser("马老师", "pass92", TestEnv.newPhone());
		final int orgB = OrgJobsTest.newOrg(b, "pass92", "马鞍山三中", 0);
		// Each applicant applies through the route, not the screen, and "2" is the accepted
		// answer.
		assertEquals("2", apply(a, "pass92", union, orgA));
		assertEquals("2", apply(b, "pass92", union, orgB));
		ActivityController<OrgUnionUI> unions = openUnions(owner, "pass92");

		// 操作 → 成员管理: the creating org and the two applicants
		manage(unions.get(), "长安教育联盟", 1);
		// 成员管理, item 1, starts UnionMemberManageUI.
		UnionMemberManageUI manage = Robolectric.buildActivity(UnionMemberManageUI.class,
				TestEnv.started(UnionMemberManageUI.class)).setup().get();
		// The member list is the fragment held in the R.id.result container.
		BasePagerFragment<?> list = (BasePagerFragment<?>) manage.getSupportFragmentManager().findFragmentById(R.id.result);
		// Three rows: the creating org and the two applicants.
		TestEnv.listed(list, 3);
		// 同意 the first applicant
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Rows are found by org id, not by position. For an applicant, the manage button agrees
		// after the 提示 confirmation.
		memberRow(list, orgA).findViewById(R.id.manage).performClick();
		OrgJobsTest.confirm(before, "提示");
		TestEnv.idleUntil("the org to be taken", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Agreeing to the application gives orgA membership, state 0.
				return "0".equals(membership(union, orgA));
			}
		});
		// 拒绝 the second, with a reason the applicant gets
		before = ShadowAlertDialog.getLatestAlertDialog();
		// refuse opens 拒绝原因, and its text reaches the applicant as a message of kind mu.
		memberRow(list, orgB).findViewById(R.id.refuse).performClick();
		AlertDialog reason = TestEnv.waitForDialog(before, "拒绝原因");
		((EditText) reason.findViewById(R.id.et)).setText("名额已满");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The refused applicant drops out of the list, leaving two rows.
		TestEnv.listed(list, 2);
		assertEquals("2", membership(union, orgB));
		assertEquals("名额已满", TestEnv.first("messages", "receiver_stag", b, "kind", "mu").str("message_content"));
		// 踢出 the member
		TextView kick = (TextView) memberRow(list, orgA).findViewById(R.id.manage);
		// Once orgA is a member, its same button reads 踢出.
		assertEquals("踢出", kick.getText().toString());
		before = ShadowAlertDialog.getLatestAlertDialog();
		kick.performClick();
		OrgJobsTest.confirm(before, "提示");
		// Removal leaves one row, the creating org, and marks orgA "2", as a quit does.
		TestEnv.listed(list, 1);
		assertEquals("2", membership(union, orgA));

		// 操作 → 邀请机构: find the org by name, 邀请; its admin agrees in the mailbox
		String c = TestEnv.newUser("伍老师", "pass92", TestEnv.newPhone());
		final int orgC = OrgJobsTest.newOrg(c, "pass92", "伍家岗小学", 0);
		// 邀请机构, item 0, starts EnviteUnionMemberUI.
		manage(unions.get(), "长安教育联盟", 0);
		EnviteUnionMemberUI invite = Robolectric.buildActivity(EnviteUnionMemberUI.class,
				TestEnv.started(EnviteUnionMemberUI.class)).setup().get();
		BasePagerFragment<?> orgs = (BasePagerFragment<?>) invite.getSupportFragmentManager().findFragmentById(R.id.result);
		((EditText) orgs.getView().findViewById(R.id.et)).setText("伍家岗");
		// The search uses part of the name, and only 伍家岗小学 matches.
		orgs.search.performClick();
		TestEnv.listed(orgs, 1);
		assertEquals(orgC, ((OrgnazitionInfo.OrgInfoToList) orgs.list.get(0)).id);
		TestEnv.clickAndWaitForToast(OrgJobsTest.row(orgs.listView.getRefreshableView(), 0).findViewById(R.id.manage),
				"邀请已发出");
		// An invitation writes a state 3 row before the org answers, and sends its admin a message
		// of kind h.
		assertEquals("3", membership(union, orgC));
		assertEquals("确认邀请加入联盟", TestEnv.first("messages", "receiver_stag", c, "kind", "h").str("message_type"));
		// Agreeing in the mailbox makes the invited org a member.
		OrgJobsTest.waitUntilFinished(OrgJobsTest.agree(c, "pass92"));
		assertEquals("0", membership(union, orgC));
	}

	/**
	 * The row view of the org in UnionMemberManageUI's list.
	 */
	static View memberRow(BasePagerFragment<?> list, int org) {
		// Matches on org_id in the data list. An org that is not listed throws an AssertionError
		// that names its id, which fails the test.
		for (int i = 0; i < list.list.size(); i++) {
			if (((UnionMemberInfo.OrgAllianceToList) list.list.get(i)).org_id == org) {
				return OrgJobsTest.row(list.listView.getRefreshableView(), i);
			}
		}
		throw new AssertionError("no org " + org);
	}

	/**
	 * Signs in and opens Mine → 代理 (AgentManageUI, with the user's agent state).
	 */
	static AgentManageUI openAgents(String stag, String password) throws Exception {
		// Tab 2 of the main screen holds the 代理 entry. Each call signs in again and builds a new
		// AgentManageUI, so the screen reads the current store.
		TestEnv.tab(TestEnv.signIn(stag, password), 2).findViewById(R.id.agent).performClick();
		return Robolectric.buildActivity(AgentManageUI.class, TestEnv.started(AgentManageUI.class)).setup().get();
	}

	/**
	 * What the platform does and no screen of the app: passes a card verification or an agent.
	 */
	static void byThePlatform(String table, String field, Object key, String state, Object value) {
		// Locks the store that the server writes to, so the edit cannot interleave with a request
		// being answered. Only the first matching row is changed.
		synchronized (BackendServer.get().store) {
			TestEnv.table(table).first(field, key).put(state, value);
		}
	}

	/**
	 * Ticks 我已阅读 and taps 申请加盟 on that page; waits until it reads 申请中.
	 */
	static void applyOn(AgentManageUI agents, int page) throws Exception {
		// Page 0 is the personal form and page 1 is the org form; the fragment's view is used
		// directly.
		final View form = agents.getSupportFragmentManager().getFragments().get(page).getView();
		// 未申请 shows only once the agent state has loaded, so the click below does not act on an
		// empty form.
		TestEnv.idleUntil("the form", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "加盟状态：未申请".equals(((TextView) form.findViewById(R.id.agent_state)).getText().toString());
			}
		});
		form.findViewById(R.id.check_read).performClick();
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.commit), "申请成功");
		// The toast comes first; the label changes to 申请中 only after the state reloads.
		TestEnv.idleUntil("申请中", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "加盟状态：申请中".equals(((TextView) form.findViewById(R.id.agent_state)).getText().toString());
			}
		});
	}

	@Test
	public void j103_applyAsAPersonalAgentAndAsAnOrgAgent() throws Exception {
		String stag = TestEnv.newUser("龚老师", "pass103", TestEnv.newPhone());
		// Setting users.states to b marks the card verification passed, without which the personal
		// form refuses.
		byThePlatform("users", "user_stag", stag, "states", "b");
		int org = OrgJobsTest.newOrg(stag, "pass103", "龚滩中学", 0);
		AgentManageUI agents = openAgents(stag, "pass103");
		applyOn(agents, 0);
		// agent_type 1 is a personal application keyed by agent_obj, the user; state 1 is pending.
		assertEquals(1, TestEnv.first("agents", "agent_type", 1, "agent_obj", stag).num("state"));

		// the org's page: its verification passed first
		VerificationJobsTest.verifiedByThePlatform(org);
		// Reopened so that the org page reads the new verification.
		agents = openAgents(stag, "pass103");
		applyOn(agents, 1);
		// agent_type 2 is keyed by org_id and stores the org's name.
		Row agent = TestEnv.first("agents", "agent_type", 2, "org_id", org);
		assertEquals("龚滩中学", agent.str("org_name"));
		assertEquals(1, agent.num("state"));
	}

	@Test
	public void j103_anAgentPassesAndRefusesTheMemberRequestsOfTheOrgsThatChoseIt() throws Exception {
		String stag = TestEnv.newUser("廉老师", "pass103", TestEnv.newPhone());
		byThePlatform("users", "user_stag", stag, "states", "b");
		// A personal agent application through the route; "1" is the accepted answer.
		assertEquals("1", new JSONObject(TestEnv.post("updateAgentApplication", OrgJobsTest.session(stag, "pass103"),
				"agent_type", "1", "agent_obj", stag)).getString("state"));
		// Setting the agent row's state to 2 passes the application on the platform side.
		byThePlatform("agents", "user_stag", stag, "state", 2);
		// an org verified through this agent asks twice for more members
		String admin = TestEnv.newUser("岑老师", "pass103", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(admin, "pass103", "岑溪中学", 0);
		// TestEnv.call sends with the signed-in session, so the org's admin signs in before the
		// calls below.
		TestEnv.signIn(admin, "pass103");
		// The org verification names this user as agent_goal. The picture is the file registered
		// with VerificationJobsTest.Pictures, found by the id at the end of its content URI.
		RequestParams apply = new RequestParams("orgAuthInfo.org_id", org);
		apply.put("agent_goal", stag);
		apply.put("pic", new File(VerificationJobsTest.Pictures.paths.get((int) ContentUris.parseId(
				VerificationJobsTest.Pictures.add("licence.png")))));
		// The org's verification is set to passed, state 2, directly in the store.
		byThePlatform("orgAuths", "id", new JSONObject(TestEnv.call("uploadOrgAuthInfo.html", apply)).getInt("id"),
				"state", 2);
		RequestParams ask = new RequestParams("orgAddMembers.org_id", org);
		ask.put("orgAddMembers.org_add_member", 30);
		// Two requests for 30 more members each, sent with the same params object.
		final int first = new JSONObject(TestEnv.call("applicationPersonnelToAdd", ask)).getInt("id");
		final int second = new JSONObject(TestEnv.call("applicationPersonnelToAdd", ask)).getInt("id");

		// 代理 → 成员审核: 通过 the first, 拒绝 the second
		AgentManageUI agents = openAgents(stag, "pass103");
		((android.support.v4.view.ViewPager) agents.findViewById(R.id.contentPager)).setCurrentItem(2);
		// Page 2 is 成员审核, and its fragment is at index 2 of the fragment manager's list.
		BasePagerFragment<?> list = (BasePagerFragment<?>) agents.getSupportFragmentManager().getFragments().get(2);
		TestEnv.listed(list, 2);
		final ListView rows = list.listView.getRefreshableView();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 is passed and row 0 refused. The asserts below tie row 1 to the first request and
		// row 0 to the second, so the list shows the newest first.
		OrgJobsTest.row(rows, 1).findViewById(R.id.pass).performClick();
		OrgJobsTest.confirm(before, "提示");
		before = ShadowAlertDialog.getLatestAlertDialog();
		OrgJobsTest.row(rows, 0).findViewById(R.id.refuse).performClick();
		OrgJobsTest.confirm(before, "提示");
		// Each row's label changes after its answer. A pass by the agent reads 等待系统审核, so the
		// platform still has to decide.
		TestEnv.idleUntil("both answered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "状态：等待系统审核".equals(((TextView) OrgJobsTest.row(rows, 1).findViewById(R.id.state)).getText()
						.toString()) && "状态：已拒绝".equals(((TextView) OrgJobsTest.row(rows, 0).findViewById(R.id.state))
						.getText().toString());
			}
		});
		// In the store, 4 is passed by the agent and 5 is refused.
		assertEquals(4, TestEnv.first("orgAddMembers", "id", first).num("state"));
		assertEquals(5, TestEnv.first("orgAddMembers", "id", second).num("state"));
	}
}
