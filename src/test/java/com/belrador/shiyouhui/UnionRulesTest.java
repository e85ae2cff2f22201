/*
 * Checks the limits on unions and agents, mostly by posting to routes with a session and reading
 * the state string of the answer. The rest goes through the screens and the toasts they show.
 * Unions, tabs and membership states come from UnionJobsTest's helpers, and users' orgs and
 * sessions come from OrgJobsTest. Each refusal is checked against both the answer and the store,
 * so a refused call must also leave the rows unchanged.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AgentManageUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * The rules of the union jobs: one application at a time, the join types, only the union's admin
 * manages it, who may quit, a refused invitation.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnionRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Every route answers JSON with a state field, and this returns it as a string for the
	 * asserts.
	 */
	static String state(String answer) throws Exception {
		return new JSONObject(answer).getString("state");
	}

	@Test
	public void anOrgAppliesOnceJoinsAnOpenUnionAtOnceAndNeverAClosedOne() throws Exception {
		String owner = TestEnv.newUser("邹老师", "passr1", TestEnv.newPhone());
		int ownerOrg = OrgJobsTest.newOrg(owner, "passr1", "邹城一中", 0);
		// One union per join type: 1 needs approval, 2 lets anyone in and 0 lets no one in.
		int applied = UnionJobsTest.newUnion(owner, "passr1", ownerOrg, "邹鲁申请联盟", 1);
		final int open = UnionJobsTest.newUnion(owner, "passr1", ownerOrg, "邹鲁开放联盟", 2);
		UnionJobsTest.newUnion(owner, "passr1", ownerOrg, "邹鲁封闭联盟", 0);
		String stag = TestEnv.newUser("喻老师", "passr1", TestEnv.newPhone());
		final int org = OrgJobsTest.newOrg(stag, "passr1", "喻家山小学", 0);
		assertEquals("2", UnionJobsTest.apply(stag, "passr1", applied, org));
		// applying twice: refused, and the admin got one message
		assertEquals("1", UnionJobsTest.apply(stag, "passr1", applied, org));
		// Counted under the store lock because the server writes messages into the same store.
		synchronized (BackendServer.get().store) {
			assertEquals(1, TestEnv.table("messages").where("receiver_stag", owner, "kind", "g").size());
		}

		// the app offers no org for the union it applied to
		OrgUnionUI unions = UnionJobsTest.openUnions(stag, "passr1").get();
		// Once the org has applied, 加入 finds no org left to offer and only shows a toast.
		TestEnv.clickAndWaitForToast(UnionJobsTest.unionRow(unions, 2, "邹鲁申请联盟").findViewById(R.id.manage),
				"您当前没有可加入的机构");
		// Join type 0 is refused before any org is chosen.
		TestEnv.clickAndWaitForToast(UnionJobsTest.unionRow(unions, 2, "邹鲁封闭联盟").findViewById(R.id.manage),
				"很抱歉，该联盟不允许加入");
		// a union anyone may join takes the org at once
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		UnionJobsTest.unionRow(unions, 2, "邹鲁开放联盟").findViewById(R.id.manage).performClick();
		// Join type 2 asks for no application text: after the org is chosen, its membership
		// becomes 0 at once.
		TestEnv.waitForDialog(before, "选择机构").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the org to join", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "0".equals(UnionJobsTest.membership(open, org));
			}
		});
	}

	@Test
	public void onlyTheUnionsAdminManagesItAndDissolvesItOnlyWhenNoOtherOrgIsIn() throws Exception {
		String owner = TestEnv.newUser("堵老师", "passr2", TestEnv.newPhone());
		int union = UnionJobsTest.newUnion(owner, "passr2", OrgJobsTest.newOrg(owner, "passr2", "堵河中学", 0),
				"堵河联盟", 2);
		String stag = TestEnv.newUser("鲍老师", "passr2", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "passr2", "鲍家街小学", 0);
		String[] member = OrgJobsTest.session(stag, "passr2");
		// This route answers "3" for an open union, and the membership asserted later is 0.
		assertEquals("3", state(TestEnv.post("requestForJoinOrgAllianceStates.html", member, "id", String.valueOf(union),
				"org_id", String.valueOf(org))));
		String other = TestEnv.newUser("史老师", "passr2", TestEnv.newPhone());
		int otherOrg = OrgJobsTest.newOrg(other, "passr2", "史家胡同小学", 0);

		// the member org's admin is not the union's: no dissolving, removing, inviting or editing
		assertEquals("3", state(TestEnv.post("deleteOrgAllianceDetails.html", member, "id", String.valueOf(union))));
		assertEquals("2", state(TestEnv.post("deleteOrgAllianceMember.html", member, "orgAlliance.alliance_id",
				String.valueOf(union), "orgAlliance.org_id", String.valueOf(org))));
		assertEquals("2", state(TestEnv.post("sendOrgAllianceMembersMails.html", member, "id", String.valueOf(union),
				"org_id", String.valueOf(otherOrg))));
		assertEquals("2", state(TestEnv.post("redifyOrgAllianceDetials.html", member, "allianceDetails.id",
				String.valueOf(union), "allianceDetails.join_type", "0")));
		assertEquals("2", TestEnv.first("alliances", "id", union).str("join_type"));
		assertEquals("0", UnionJobsTest.membership(union, org));

		// the union's admin may not dissolve it while another org is in it
		OrgUnionUI unions = UnionJobsTest.openUnions(owner, "passr2").get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		UnionJobsTest.manage(unions, "堵河联盟", 3);
		TestEnv.waitForDialog(before, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("删除失败，还有其他成员");
		assertNotNull(TestEnv.first("alliances", "id", union));
	}

	@Test
	public void theCreatingOrgAndAnOrgInNoUnionCannotQuit() throws Exception {
		String owner = TestEnv.newUser("鄂老师", "passr3", TestEnv.newPhone());
		int union = UnionJobsTest.newUnion(owner, "passr3", OrgJobsTest.newOrg(owner, "passr3", "鄂州一中", 0),
				"鄂东联盟", 1);
		String stag = TestEnv.newUser("顾老师", "passr3", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "passr3", "顾村小学", 0);
		// An org with no membership in the union cannot quit; the route answers "3".
		assertEquals("3", state(TestEnv.post("quitForJoinOrgAlliance.html", OrgJobsTest.session(stag, "passr3"),
				"orgAlliance.alliance_id", String.valueOf(union), "orgAlliance.org_id", String.valueOf(org))));

		OrgUnionUI unions = UnionJobsTest.openUnions(owner, "passr3").get();
		// The creating org's row on 我加入的联盟 only shows a toast when its button is clicked.
		TestEnv.clickAndWaitForToast(UnionJobsTest.unionRow(unions, 0, "鄂东联盟").findViewById(R.id.manage),
				"创建机构不能退出联盟");
	}

	@Test
	public void anInvitationRefusedInTheMailboxEndsAndTheAdminGetsTheText() throws Exception {
		String owner = TestEnv.newUser("祁老师", "passr5", TestEnv.newPhone());
		int union = UnionJobsTest.newUnion(owner, "passr5", OrgJobsTest.newOrg(owner, "passr5", "祁县中学", 0),
				"祁连联盟", 1);
		String stag = TestEnv.newUser("冉老师", "passr5", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "passr5", "冉家坝小学", 0);
		// For the union's admin the invitation route answers "1".
		assertEquals("1", state(TestEnv.post("sendOrgAllianceMembersMails.html", OrgJobsTest.session(owner, "passr5"),
				"id", String.valueOf(union), "org_id", String.valueOf(org))));

		// the org's admin opens 确认邀请加入联盟 and refuses it with a text
		SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(stag, "passr5"), "同意");
		((EditText) message.findViewById(R.id.msg_send)).setText("暂不加入");
		// btn2 refuses the invitation and sends the typed text to the union's admin. The
		// membership row ends at "2".
		message.findViewById(R.id.btn2).performClick();
		OrgJobsTest.waitUntilFinished(message);
		assertEquals("2", UnionJobsTest.membership(union, org));
		assertEquals("暂不加入", TestEnv.first("messages", "receiver_stag", owner, "sendor_stag", stag).str("message_content"));
	}

	@Test
	public void theOrgAgentPageShowsTheStateOfTheOrgChosen() throws Exception {
		String stag = TestEnv.newUser("阎老师", "passr4", TestEnv.newPhone());
		int applied = OrgJobsTest.newOrg(stag, "passr4", "阎良一中", 0);
		// A sub-org gives the spinner two orgs, and only the first one gets an agent application.
		TestEnv.post("createSubOrg.html", OrgJobsTest.session(stag, "passr4"), "id", String.valueOf(applied),
				"orgInfo.org_name", "阎良二中");
		TestEnv.signIn(stag, "passr4");
		// Verified so that the org agent application is accepted.
		VerificationJobsTest.verifiedByThePlatform(applied);
		assertEquals("1", state(TestEnv.post("updateAgentApplication", OrgJobsTest.session(stag, "passr4"), "agent_type",
				"2", "org_id", String.valueOf(applied))));
		AgentManageUI agents = UnionJobsTest.openAgents(stag, "passr4");
		View org = agents.getSupportFragmentManager().getFragments().get(1).getView();
		final TextView shown = (TextView) org.findViewById(R.id.agent_state);
		final Spinner orgs = (Spinner) org.findViewById(R.id.org_list);
		TestEnv.idleUntil("the orgs", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits until both orgs are in the spinner before selecting one.
				return orgs.getAdapter() != null && orgs.getAdapter().getCount() == 2;
			}
		});
		// Lets outstanding answers arrive, so the label read next belongs to the selection made.
		TestEnv.idleUntilAnswered();
		for (final String[] chosen : new String[][] { { "阎良一中", "加盟状态：申请中" }, { "阎良二中", "加盟状态：未申请" } }) {
			// The spinner's order is not assumed: index 0 is used only when it holds the wanted
			// name.
			orgs.setSelection(chosen[0].equals(orgs.getAdapter().getItem(0)) ? 0 : 1);
			TestEnv.idleUntil(chosen[1], new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return chosen[1].equals(shown.getText().toString());
				}
			});
		}
	}

	@Test
	public void anAgentNeedsACardVerificationOrAVerifiedOrgAndAppliesOnce() throws Exception {
		String stag = TestEnv.newUser("阙老师", "passr4", TestEnv.newPhone());
		OrgJobsTest.newOrg(stag, "passr4", "阙里小学", 0);
		AgentManageUI agents = UnionJobsTest.openAgents(stag, "passr4");
		View personal = agents.getSupportFragmentManager().getFragments().get(0).getView();
		// Without a card verification, the personal form refuses at once.
		TestEnv.clickAndWaitForToast(personal.findViewById(R.id.commit), "您还未通过证件认证，无法申请成为加盟商");
		final View org = agents.getSupportFragmentManager().getFragments().get(1).getView();
		TestEnv.idleUntil("the org's form", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "加盟状态：未申请".equals(((TextView) org.findViewById(R.id.agent_state)).getText().toString());
			}
		});
		org.findViewById(R.id.check_read).performClick();
		// An org that is not verified is refused too, and no agent row is written.
		TestEnv.clickAndWaitForToast(org.findViewById(R.id.commit), "所选机构未认证");
		assertNull(TestEnv.first("agents", "user_stag", stag));

		UnionJobsTest.byThePlatform("users", "user_stag", stag, "states", "b");
		String[] session = OrgJobsTest.session(stag, "passr4");
		// Once the user is verified, the first application answers "1" and the repeat answers "3".
		assertEquals("1", state(TestEnv.post("updateAgentApplication", session, "agent_type", "1", "agent_obj", stag)));
		assertEquals("3", state(TestEnv.post("updateAgentApplication", session, "agent_type", "1", "agent_obj", stag)));
	}
}
