/*
 * Runs the wallet's money rules through the same routes the screens post to, under Robolectric
 * with a paused main looper. Each test checks both the route's JSON answer and the stored balances
 * afterwards. Each test creates the users and orgs it uses. priced and buy set up and perform a
 * paid download from another user's share. Refusals come back as {"state":"N"}, and the code
 * differs by route.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgRechargeUI;
import com.belrador.shiyouhui.ui.activity.detail.RechargeUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.ResourceRoutes;
import backend.Row;
import backend.WalletRoutes;

/**
 * The wallet's rules, through the routes the screens call: no balance goes below zero, only an
 * org's admin moves its tokens, an expired fund pays nothing.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletRulesTest {

	/**
	 * Most refusals checked here use this answer. Some routes refuse with 3, 4 or 5 instead, and
	 * those are compared as literals below.
	 */
	private static final String REFUSED = "{\"state\":\"2\"}";

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * The screens' calls still in flight answer in this test, not in the next one.
	 */
	@After
	public void tearDown() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * The owner's resource shared to the buyer at that price, as J72 makes it; the share.
	 */
	static Row priced(String owner, String buyer, int price) throws Exception {
		// The name carries System.nanoTime, so every call uploads a file under a new name. The
		// share row is then looked up by that upload's resource id.
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass");
		int id = ResourceJobsTest.upload(by, "rule" + System.nanoTime() + ".pdf", 100);
		// Ids go as comma-terminated lists, here with a single buyer. The price goes in
		// shareResource.tokens.
		TestEnv.post("toSetShareResource.html", by, "shareResource.resource_id", "" + id, "shareResource.share_type", "0",
				"shareResource.share_obj_id", buyer + ",", "shareResource.is_free", "1", "shareResource.tokens", "" + price);
		return TestEnv.first(ResourceRoutes.SHARES, "resource_id", id);
	}

	/**
	 * The paid download as SourcesDetailUI sends it, from the buyer's phone.
	 */
	static String buy(String[] buyer, Row share) throws Exception {
		// Both id lists end in a comma even for a single resource, matching the list form the
		// share uses.
		return TestEnv.post("batchDownLoadOthersResources.html", buyer, "defaultString", share.str("resource_id") + ",",
				"shareIdString", share.id() + ",", "downloadType", "DOWNLOAD");
	}

	/**
	 * The amount fields take decimals: an amount with cents is ordered on the personal and on the org
	 * recharge screen (the minimum check parsed it as a whole number and crashed).
	 */
	@Test
	public void anAmountWithCentsIsOrdered() throws Exception {
		String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("秦老师", "pass", phone);
		// Under Robolectric the click only records the started intent. TestEnv.started hands that
		// intent over, so the recharge screen can be built from it.
		WalletJobsTest.openAccount(stag, "pass").findViewById(R.id.recharge).performClick();
		RechargeUI recharge = Robolectric.buildActivity(RechargeUI.class, TestEnv.started(RechargeUI.class)).setup().get();
		((EditText) recharge.findViewById(R.id.counts)).setText("5.5");
		// PayTask answers every pay with resultStatus 6001, so the flow ends on the failure toast.
		// Only the order row is checked.
		TestEnv.clickAndWaitForToast(recharge.findViewById(R.id.topay), "支付失败");
		// 5.5 has to reach the order without being cut to a whole number. The 0.001 tolerance only
		// absorbs double rounding.
		assertEquals(5.5, TestEnv.first("orderInfos", "payer_user_stag", stag).dbl("totle_price"), 0.001);

		PublicActivityJobsTest.verifiedByPhone(PublicActivityJobsTest.signedIn(stag, "pass"), phone);
		Object[] opened = WalletJobsTest.openOrgAccount(stag, "pass", "秦氏学堂", 0);
		((OrgManagerUI) opened[1]).adapter.pagers[1].getView().findViewById(R.id.recharge).performClick();
		OrgRechargeUI orgRecharge = Robolectric.buildActivity(OrgRechargeUI.class, TestEnv.started(OrgRechargeUI.class))
				.setup().get();
		((EditText) orgRecharge.findViewById(R.id.counts)).setText("50.5");
		TestEnv.clickAndWaitForToast(orgRecharge.findViewById(R.id.topay), "支付失败");
		// The org order is found by the org row's id in payer_org_id, which keeps it apart from
		// the personal order above.
		assertEquals(50.5, TestEnv.first("orderInfos", "payer_org_id", ((Row) opened[0]).id()).dbl("totle_price"), 0.001);
	}

	@Test
	public void noBalanceGoesBelowZero() throws Exception {
		String owner = TestEnv.newUser("owner", "pass", TestEnv.newPhone());
		String buyer = TestEnv.newUser("buyer", "pass", TestEnv.newPhone());
		WalletJobsTest.give(buyer, 3);
		String[] session = PublicActivityJobsTest.signedIn(buyer, "pass");
		Row share = priced(owner, buyer, 5);
		// The buyer holds 3 and the share costs 5. The buy is refused and neither side's balance
		// moves.
		assertEquals(REFUSED, buy(session, share));
		assertEquals(3, TestEnv.user("user_stag", buyer).dbl("tokens"), 0.001);
		assertEquals(0, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);
		// The check below expects the buyer to hold exactly the price, 5, when this buy goes
		// through, which takes the balance to 0.
		WalletJobsTest.give(buyer, 5);
		// A paid download that goes through is recognised only by its response being 100
		// characters long.
		assertEquals(100, buy(session, share).length());
		assertEquals(0, TestEnv.user("user_stag", buyer).dbl("tokens"), 0.001);

		// withdrawals: not more than the balance, nothing under 200
		String phone = TestEnv.newPhone();
		String rich = TestEnv.newUser("rich", "pass", phone);
		session = PublicActivityJobsTest.signedIn(rich, "pass");
		PublicActivityJobsTest.verifiedByPhone(session, phone);
		WalletJobsTest.give(rich, 250);
		// Asking for 300 against a balance of 250 is refused with state 3.
		assertEquals("{\"state\":\"3\"}", TestEnv.post("insertRechargeHistory.html", session, "rechargeHistory.money",
				"300", "rechargeHistory.bank_card", "4111111111111111", "rechargeHistory.status", "2"));
		WalletJobsTest.give(rich, 150);
		// With 150 held, 100 is within the balance but under the 200 floor, so the answer is state
		// 5 and the balance stays at 150.
		assertEquals("{\"state\":\"5\"}", TestEnv.post("insertRechargeHistory.html", session, "rechargeHistory.money",
				"100", "rechargeHistory.bank_card", "4111111111111111", "rechargeHistory.status", "2"));
		assertEquals(150, TestEnv.user("user_stag", rich).dbl("tokens"), 0.001);

		// the org: 70 left after a fund of 30; a transfer or funds above it are refused
		String[] fund = WalletJobsTest.memberWithFund("富裕学校" + phone, "pass");
		String[] admin = PublicActivityJobsTest.signedIn(fund[1], "pass");
		// 71 is one more than the 70 the org has left.
		assertEquals(REFUSED, TestEnv.post("insertOrgTokenTransfer", admin, "orgTokenTransfer.des_obj", rich,
				"orgTokenTransfer.tokens", "71", "orgTokenTransfer.org_id", fund[2], "orgTokenTransfer.type", "2"));
		// 40 for each of the two members listed comes to 80, which is above the 70 left.
		assertEquals(REFUSED, TestEnv.post("addFunds", admin, "orgId", fund[2], "token", "40", "limitType", "NOTLIMIT",
				"userStags[0]", fund[0], "userStags[1]", fund[1]));
		int id = TestEnv.first("funds", "user_stag", fund[0]).id();
		// Raising this fund to 101 needs 71 more than its 30, which is one more than the org's 70.
		assertEquals(REFUSED, TestEnv.post("updateFund", admin, "id", "" + id, "token", "101"));
		assertEquals(70, WalletJobsTest.orgTokens(fund[2]), 0.001);
		assertEquals(30, TestEnv.first("funds", "id", id).dbl("balance"), 0.001);
	}

	@Test
	public void onlyTheOrgsAdminMovesItsTokens() throws Exception {
		String[] fund = WalletJobsTest.memberWithFund("严格学校" + TestEnv.newPhone(), "pass");
		String[] member = PublicActivityJobsTest.signedIn(fund[0], "pass");
		// A member who is not the admin gets state 3 from each of the next five org routes.
		String refused = "{\"state\":\"3\"}";
		assertEquals(refused, TestEnv.post("insertOrgTokenTransfer", member, "orgTokenTransfer.des_obj", fund[0],
				"orgTokenTransfer.tokens", "10", "orgTokenTransfer.org_id", fund[2], "orgTokenTransfer.type", "2"));
		assertEquals(refused, TestEnv.post("addFunds", member, "orgId", fund[2], "token", "10", "userStags[0]", fund[0]));
		int id = TestEnv.first("funds", "user_stag", fund[0]).id();
		assertEquals(refused, TestEnv.post("updateFund", member, "id", "" + id, "token", "50"));
		assertEquals(refused, TestEnv.post("withdrawFund", member, "id", "" + id));
		assertEquals(refused, TestEnv.post("updataFundToExpired", member, "id", "" + id));
		// For the same member, recharging the org answers state 4, and ordering for the org
		// answers state 2.
		assertEquals("{\"state\":\"4\"}", TestEnv.post("insertRechargeHistory.html", member, "rechargeHistory.money",
				"10", "rechargeHistory.org_id", fund[2]));
		assertEquals(REFUSED, TestEnv.post("insertOrderInfoAndroid", member, "orderInfoTo.totle_price", "10",
				"orderInfoTo.payer_org_id", fund[2]));
		// The refused calls must leave the org at 70, the fund at 30 and the member at 0.
		assertEquals(70, WalletJobsTest.orgTokens(fund[2]), 0.001);
		assertEquals(30, TestEnv.first("funds", "id", id).dbl("balance"), 0.001);
		assertEquals(0, TestEnv.user("user_stag", fund[0]).dbl("tokens"), 0.001);
	}

	@Test
	public void anExpiredFundPaysNothing() throws Exception {
		String[] fund = WalletJobsTest.memberWithFund("过期学校" + TestEnv.newPhone(), "pass");
		Row row = TestEnv.first("funds", "user_stag", fund[0]);
		String[] admin = PublicActivityJobsTest.signedIn(fund[1], "pass");
		TestEnv.post("updataFundToExpired", admin, "id", "" + row.id());
		// This row was fetched before the update and is read again without a new fetch. These
		// checks, and the balance checks below, therefore expect its getters to give the values
		// stored now.
		assertEquals(WalletRoutes.CLOSED, row.str("endDate"));

		String[] member = PublicActivityJobsTest.signedIn(fund[0], "pass");
		String owner = TestEnv.newUser("owner", "pass", TestEnv.newPhone());
		Row share = priced(owner, fund[0], 5);
		// The member has no personal tokens and the fund is closed, so the buy is refused.
		assertEquals(REFUSED, buy(member, share));
		String transaction = new org.json.JSONObject(TestEnv.post("selectPersonalPaymentSorting", member))
				.getString("transactionNumber");
		// A fresh transaction number paired with the closed fund's paymentKey is refused too.
		assertEquals(REFUSED, TestEnv.post("receivePaymentInfo", member, "transactionNumber", transaction, "paymentKey",
				row.str("paymentKey")));
		WalletJobsTest.give(fund[0], 5);
		// With 5 tokens of their own the buy goes through. The member drops to 0 and the fund
		// keeps its 30, so nothing was drawn from the expired fund.
		assertEquals(100, buy(member, share).length());
		assertEquals(0, TestEnv.user("user_stag", fund[0]).dbl("tokens"), 0.001);
		assertEquals(30, row.dbl("balance"), 0.001);

		// its balance goes back to the org
		TestEnv.post("withdrawFund", admin, "id", "" + row.id());
		// Withdrawing moves the fund's 30 back to the org: the fund ends at 0 and the org at 70 +
		// 30 = 100.
		assertEquals(0, row.dbl("balance"), 0.001);
		assertEquals(100, WalletJobsTest.orgTokens(fund[2]), 0.001);
	}
}
