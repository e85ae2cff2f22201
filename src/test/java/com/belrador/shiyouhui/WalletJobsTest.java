/*
 * Exercises the wallet features end to end by clicking through Robolectric-built activities that
 * talk to an in-process backend, then checking both the views' text and the backend store's rows.
 * Each test seeds users, orgs and balances straight into the store, always under the store's
 * monitor. It then clicks a view and builds the activity that click started from the recorded
 * intent, since Robolectric records startActivity rather than launching anything. Because the main
 * looper is paused, every wait for a backend answer goes through TestEnv.idleUntil or an explicit
 * idle. The static helpers chain into one another and into helpers of OrgJobsTest and
 * PublicActivityJobsTest.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.CashUI;
import com.belrador.shiyouhui.ui.activity.detail.MyAccountUI;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.MyPoints;
import com.belrador.shiyouhui.ui.activity.detail.OrgAcountSetForPersonUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgCashUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgRechargeUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgTransferUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgAcountSetForPersonRecorderFragment;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferRecorder;
import com.belrador.shiyouhui.ui.activity.detail.PaySetUI;
import com.belrador.shiyouhui.ui.activity.detail.RechargeUI;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import backend.BackendServer;
import backend.Row;
import backend.WalletRoutes;

/**
 * The wallet jobs J93–J99, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletJobsTest {

	/**
	 * Runs before every test, so each one begins from whatever TestEnv.start sets up.
	 */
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
	 * Puts money on a user's balance in the store (no screen makes money: Alipay never pays).
	 */
	static void give(String stag, double tokens) {
		// Every direct read or write of the store in this class holds this same monitor, so
		// seeding never interleaves with other code that locks the store.
		synchronized (BackendServer.get().store) {
			// put replaces the balance rather than adding to it: give(stag, 50) leaves exactly 50
			// whatever was there before.
			TestEnv.user("user_stag", stag).put("tokens", tokens);
		}
	}

	/**
	 * Signs in, opens 我的 → 账户 and returns the account screen.
	 */
	static MyAccountUI openAccount(String stag, String password) throws Exception {
		// Tab index 2 is the Mine page; clicking its account entry only records an intent, which
		// the next line turns into a live activity.
		AppCenterUI main = TestEnv.signIn(stag, password);
		TestEnv.tab(main, 2).findViewById(R.id.myaccount).performClick();
		// setup() drives the activity through create, start and resume, so its views and first
		// requests exist when this returns.
		return Robolectric.buildActivity(MyAccountUI.class, TestEnv.started(MyAccountUI.class)).setup().get();
	}

	@Test
	public void j93_accountShowsBalanceAndHistory() throws Exception {
		String stag = TestEnv.newUser("钱老师", "pass93", TestEnv.newPhone());
		String other = TestEnv.newUser("孙老师", "pass93", TestEnv.newPhone());
		// Worked balance: 50 given, then 12.5 paid to the other user, leaves 37.50, the
		// two-decimal text the waits below expect.
		give(stag, 50);
		synchronized (BackendServer.get().store) {
			WalletRoutes.pay(BackendServer.get().store, stag, other, 12.5, "DOWNLOAD", null,
					Row.of("type", WalletRoutes.DOWNLOAD, "resource_type", "课件", "alias_name", "分数"));
		}
		synchronized (BackendServer.get().store) {
			// Points add up across columns: 5 + 2 = 7, which the points screen must show as its
			// total.
			TestEnv.table("userPoints").insert(Row.of("user_stag", stag, "ot_register", 5, "co_nice", 2));
		}
		final View mine = TestEnv.tab(TestEnv.signIn(stag, "pass93"), 2);
		// The Mine tab fills its balance from a backend answer, so the test polls the paused
		// looper until the text arrives instead of reading it at once.
		TestEnv.idleUntil("the balance on the Mine tab", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "37.50".equals(((TextView) mine.findViewById(R.id.mycount)).getText().toString());
			}
		});
		mine.findViewById(R.id.myaccount).performClick();
		final MyAccountUI account = Robolectric.buildActivity(MyAccountUI.class, TestEnv.started(MyAccountUI.class))
				.setup().get();
		TestEnv.idleUntil("the history", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				ListView list = ((PullToRefreshListView) account.findViewById(R.id.listview)).getRefreshableView();
				// Waiting on both the adapter and the balance makes sure the history request and
				// the balance request have each been answered.
				return list.getAdapter() != null
						&& "37.50".equals(((TextView) account.findViewById(R.id.mycount)).getText().toString());
			}
		});
		ListView list = ((PullToRefreshListView) account.findViewById(R.id.listview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter for its header and
		// footer; unwrapping counts only data rows, here the single payment.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("下载课件“分数”", ((TextView) row.findViewById(R.id.type)).getText().toString());
		assertEquals("用户：孙老师", ((TextView) row.findViewById(R.id.owner)).getText().toString());
		// The outgoing payment is shown negative, with the amount's own decimals rather than the
		// two-decimal balance format.
		assertEquals("-12.5", ((TextView) row.findViewById(R.id.change)).getText().toString());
		// The receiving side of the same pay call: the other user started at 0 and now holds
		// exactly 12.5.
		assertEquals(12.5, TestEnv.user("user_stag", other).dbl("tokens"), 0.001);

		// my points; the red-packet wallet is the JRMF stand-in, which opens nothing
		mine.findViewById(R.id.mypoints).performClick();
		MyPoints points = Robolectric.buildActivity(MyPoints.class, TestEnv.started(MyPoints.class)).setup().get();
		assertEquals("总积分：7", ((TextView) points.findViewById(R.id.sumpoints)).getText().toString());
		mine.findViewById(R.id.red_packet).performClick();
		// No activity was started by the red-packet click, so Robolectric's queue of started
		// intents is empty and returns null.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void j93_prepPointsShowCreateAndFinishOnTheirOwnRows() throws Exception {
		String stag = TestEnv.newUser("褚老师", "pass93", TestEnv.newPhone());
		synchronized (BackendServer.get().store) {
			TestEnv.table("userPoints").insert(Row.of("user_stag", stag, "co_create", 3, "co_over", 8));
		}
		// Each point column lands on its own row of the dialog: co_create on child 1 and co_over
		// on child 2; child 0 is not checked.
		LinearLayout rows = pointDetails(stag, R.id.pre_point, "备课积分详情");
		assertEquals("创建备课组：3", ((TextView) rows.getChildAt(1)).getText().toString());
		assertEquals("完成备课：8", ((TextView) rows.getChildAt(2)).getText().toString());
	}

	@Test
	public void j93_otherPointsShowRecommendAndShareOnTheirOwnRows() throws Exception {
		String stag = TestEnv.newUser("卫老师", "pass93", TestEnv.newPhone());
		synchronized (BackendServer.get().store) {
			TestEnv.table("userPoints").insert(Row.of("user_stag", stag, "ot_recommend", 4, "ot_share", 6));
		}
		LinearLayout rows = pointDetails(stag, R.id.other, "其他积分详情");
		assertEquals("推荐好友：4", ((TextView) rows.getChildAt(1)).getText().toString());
		// ot_share sits on child 6, with the rows between it and ot_recommend left unchecked.
		assertEquals("资源分享：6", ((TextView) rows.getChildAt(6)).getText().toString());
	}

	/**
	 * 我的 → 我的积分, then the details dialog under that button; its rows.
	 */
	private static LinearLayout pointDetails(String stag, int button, String title) throws Exception {
		TestEnv.tab(TestEnv.signIn(stag, "pass93"), 2).findViewById(R.id.mypoints).performClick();
		MyPoints points = Robolectric.buildActivity(MyPoints.class, TestEnv.started(MyPoints.class)).setup().get();
		// Remembering the newest dialog before the click lets waitForDialog skip it and wait for
		// the one this click opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		points.findViewById(button).performClick();
		// The dialog's custom view is a ScrollView whose only child is the LinearLayout holding
		// the point rows.
		return (LinearLayout) ((ScrollView) shadowOf(TestEnv.waitForDialog(before, title)).getView()).getChildAt(0);
	}

	@Test
	public void j94_rechargeStoresTheOrderAndAlipayLeavesItUnpaid() throws Exception {
		String stag = TestEnv.newUser("吴老师", "pass94", TestEnv.newPhone());
		openAccount(stag, "pass94").findViewById(R.id.recharge).performClick();
		final RechargeUI recharge = Robolectric.buildActivity(RechargeUI.class, TestEnv.started(RechargeUI.class))
				.setup().get();
		EditText counts = (EditText) recharge.findViewById(R.id.counts);
		// Validation order: an empty field is refused first with this toast.
		TestEnv.clickAndWaitForToast(recharge.findViewById(R.id.topay), "您未输入金额");
		counts.setText("0");
		// Then 0 is refused against the minimum of 5, before any order is made.
		TestEnv.clickAndWaitForToast(recharge.findViewById(R.id.topay), "最低允许充值5元");
		counts.setText("20");
		// 20 passes both checks. The payment step then reports failure, but the order it created
		// stays behind unpaid.
		TestEnv.clickAndWaitForToast(recharge.findViewById(R.id.topay), "支付失败");
		TestEnv.idleUntil("the order in the list", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ((ListView) recharge.findViewById(R.id.listview)).getAdapter() != null;
			}
		});
		final ListView list = (ListView) recharge.findViewById(R.id.listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("状态：待处理", ((TextView) row.findViewById(R.id.state)).getText().toString());
		// The order is found by its payer; state 0 and a balance still at 0 show that nothing was
		// credited.
		Row order = TestEnv.first("orderInfos", "payer_user_stag", stag);
		assertEquals(20, order.dbl("totle_price"), 0.001);
		assertEquals(0, order.num("state"));
		assertEquals(0, TestEnv.user("user_stag", stag).dbl("tokens"), 0.001);

		// the pending order cancelled
		TestEnv.clickAndWaitForToast(((LinearLayout) row.findViewById(R.id.control)).getChildAt(1), "取消订单成功");
		TestEnv.idleUntil("the order cancelled", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits until the one order has been redrawn with its expired status, rather than
				// checking the count alone.
				return list.getAdapter().getCount() == 1 && "状态：已失效".equals(((TextView) list.getAdapter()
						.getView(0, null, list).findViewById(R.id.state)).getText().toString());
			}
		});
		// The same Row read again now holds state 2, the value cancelling writes.
		assertEquals(2, order.num("state"));
	}

	@Test
	public void j95_verifiedUserWithdrawsCash() throws Exception {
		String unverified = TestEnv.newUser("郑老师", "pass95", TestEnv.newPhone());
		// An account that is not verified is refused at the withdraw button, before any screen
		// opens.
		TestEnv.clickAndWaitForToast(openAccount(unverified, "pass95").findViewById(R.id.getout),
				"未认证用户无法提现，请您先进行个人认证");

		String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("王老师", "pass95", phone);
		// Verification is done through the phone before the account screen is opened again, so the
		// second attempt gets through.
		PublicActivityJobsTest.verifiedByPhone(PublicActivityJobsTest.signedIn(stag, "pass95"), phone);
		give(stag, 500);
		openAccount(stag, "pass95").findViewById(R.id.getout).performClick();
		final CashUI cash = Robolectric.buildActivity(CashUI.class, TestEnv.started(CashUI.class)).setup().get();
		final TextView release = (TextView) cash.findViewById(R.id.release);
		TestEnv.idleUntil("the balance", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "可提现余额：500.00元".equals(release.getText().toString());
			}
		});
		((EditText) cash.findViewById(R.id.cardno)).setText("4111111111111111");
		((EditText) cash.findViewById(R.id.bank)).setText("工商银行");
		((EditText) cash.findViewById(R.id.getout)).setText("6");
		// The amount field is scaled by 100: 6 means 600, more than the 500 available, so the
		// request is refused.
		TestEnv.clickAndWaitForToast(cash.findViewById(R.id.commit), "您没有足够可提现的金额");
		((EditText) cash.findViewById(R.id.getout)).setText("3");
		cash.findViewById(R.id.commit).performClick();
		// null here means no earlier dialog needs to be skipped.
		AlertDialog confirm = TestEnv.waitForDialog(null, "提示");
		TestEnv.clickAndWaitForToast(confirm.getButton(DialogInterface.BUTTON_POSITIVE), "提交申请成功");
		// After the withdrawal of 300 the balance must read 500 − 300 = 200, and the request list
		// must be loaded.
		TestEnv.idleUntil("the new balance", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "可提现余额：200.00元".equals(release.getText().toString())
						&& ((ListView) cash.findViewById(R.id.listview)).getAdapter() != null;
			}
		});
		// The withdrawal is stored as a rechargeHistories row carrying the scaled amount and the
		// card entered.
		Row request = TestEnv.first("rechargeHistories", "user_stag", stag);
		assertEquals(300, request.dbl("money"), 0.001);
		assertEquals("4111111111111111", request.str("bank_card"));
		assertEquals(200, TestEnv.user("user_stag", stag).dbl("tokens"), 0.001);
	}

	/**
	 * Puts money on an org's account in the store.
	 */
	static void giveOrg(int orgId, double tokens) {
		synchronized (BackendServer.get().store) {
			// Sets the org account's tokens outright, replacing any earlier value, just as give
			// does for a user.
			WalletRoutes.orgAccount(BackendServer.get().store, orgId).put("tokens", tokens);
		}
	}

	/**
	 * Creates an org as its admin (Mine → 机构 → 创建机构) and opens its management (managed orgs →
	 * the org → 机构管理) on the 账户管理 tab, the org's account holding those tokens; returns the
	 * org's row and the screen.
	 */
	static Object[] openOrgAccount(String stag, String password, String orgName, double tokens) throws Exception {
		// Callers read index 0 as the org's Row and index 1 as the OrgManagerUI, casting each one.
		ActivityController<MyOrganizUI> orgs = OrgJobsTest.openOrgs(stag, password);
		Row org = OrgJobsTest.createOrg(orgs, orgName, "一所学校");
		// The balance is seeded only after the org exists, since the account is looked up by the
		// new org's id.
		giveOrg(org.id(), tokens);
		return new Object[] { org, openManager(orgs.get(), orgName) };
	}

	/**
	 * From the managed orgs: the org → 机构管理, on the 账户管理 tab.
	 */
	static OrgManagerUI openManager(MyOrganizUI orgs, String orgName) throws Exception {
		// Index 1 selects the managed-orgs list; btn1 on the org's detail screen opens its
		// management.
		OrgJobsTest.openDetail(orgs, 1, orgName).findViewById(R.id.btn1).performClick();
		OrgManagerUI manager = Robolectric.buildActivity(OrgManagerUI.class, TestEnv.started(OrgManagerUI.class))
				.setup().get();
		// Pager item 1 is the account tab. Idling afterwards lets its fragment attach, so
		// adapter.pagers[1].getView() is non-null for callers.
		manager.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	/**
	 * The view must be a TextView or the cast inside the condition fails; the match is on exact
	 * text.
	 */
	static void waitForText(final View view, final String text) throws Exception {
		TestEnv.idleUntil(text, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return text.equals(((TextView) view).getText().toString());
			}
		});
	}

	@Test
	public void j97_orgAccountBalanceRechargeAndWithdraw() throws Exception {
		String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("冯老师", "pass97", phone);
		PublicActivityJobsTest.verifiedByPhone(PublicActivityJobsTest.signedIn(stag, "pass97"), phone);
		Object[] opened = openOrgAccount(stag, "pass97", "冯氏学堂", 500);
		Row org = (Row) opened[0];
		View account = ((OrgManagerUI) opened[1]).adapter.pagers[1].getView();
		// The org account shows the 500 seeded by openOrgAccount.
		waitForText(account.findViewById(R.id.balance_able), "可用余额（元）：500.00");

		account.findViewById(R.id.recharge).performClick();
		OrgRechargeUI recharge = Robolectric.buildActivity(OrgRechargeUI.class, TestEnv.started(OrgRechargeUI.class))
				.setup().get();
		((EditText) recharge.findViewById(R.id.counts)).setText("50");
		// As with a personal recharge, the payment fails but leaves a pending order of 50, this
		// time keyed by payer_org_id.
		TestEnv.clickAndWaitForToast(recharge.findViewById(R.id.topay), "支付失败");
		Row order = TestEnv.first("orderInfos", "payer_org_id", org.id());
		assertEquals(50, order.dbl("totle_price"), 0.001);
		assertEquals(0, order.num("state"));

		account.findViewById(R.id.cash).performClick();
		OrgCashUI cash = Robolectric.buildActivity(OrgCashUI.class, TestEnv.started(OrgCashUI.class)).setup().get();
		waitForText(cash.findViewById(R.id.release), "可用余额：500.00元");
		((EditText) cash.findViewById(R.id.cardno)).setText("4111111111111111");
		((EditText) cash.findViewById(R.id.bank)).setText("建设银行");
		((EditText) cash.findViewById(R.id.card_owner)).setText("冯某");
		((EditText) cash.findViewById(R.id.getout)).setText("2");
		// Amount 2 follows the same scale as a personal withdrawal, meaning 200.
		cash.findViewById(R.id.commit).performClick();
		AlertDialog confirm = TestEnv.waitForDialog(null, "提示");
		// The first attempt is refused because the org is not yet verified.
		TestEnv.clickAndWaitForToast(confirm.getButton(DialogInterface.BUTTON_POSITIVE), "该机构未认证，无法提现");
		synchronized (BackendServer.get().store) {
			// Editing the org's row in the store under the lock makes the org count as verified,
			// so the next submit passes.
			org.put("state", 3);
		}
		cash.findViewById(R.id.commit).performClick();
		// Passing the first confirmation dialog makes the wait look for a new one rather than
		// return the old.
		confirm = TestEnv.waitForDialog(confirm, "提示");
		TestEnv.clickAndWaitForToast(confirm.getButton(DialogInterface.BUTTON_POSITIVE), "提交申请成功");
		// Worked numbers: 500 − 200 leaves 300, both on screen and in the org's available_balance.
		waitForText(cash.findViewById(R.id.release), "可用余额：300.00元");
		assertEquals(200, TestEnv.first("rechargeHistories", "org_id", org.id()).dbl("money"), 0.001);
		assertEquals(300, org.dbl("available_balance"), 0.001);
	}

	/**
	 * Searches the transfer page (转给个人 / 转给机构) for the text, taps 转账 on the first row, enters
	 * the amount in the balance dialog and confirms.
	 */
	static void transfer(OrgTransferUI ui, int page, String text, String amount) throws Exception {
		((ViewPager) ui.findViewById(R.id.contentPager)).setCurrentItem(page);
		// Idling after the page switch lets the page's fragment create its view before its search
		// field is used.
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment<?> list = (BasePagerFragment<?>) ui.adapter.pagers[page];
		((EditText) list.getView().findViewById(R.id.et)).setText(text);
		// The search sends a request; the loop below polls until it has produced exactly one
		// match, so row 0 is the searched party.
		list.search.performClick();
		TestEnv.idleUntil("a row for " + text, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == 1;
			}
		});
		ListView rows = list.listView.getRefreshableView();
		// Unwraps the header adapter so position 0 is the first data row and not a header.
		View row = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(0, null, rows);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row.findViewById(R.id.state).performClick();
		// Page 0 is the person page and any other page the org page, each with its own dialog
		// title.
		AlertDialog dialog = TestEnv.waitForDialog(before, page == 0 ? "转账给个人" : "转账给机构");
		((EditText) dialog.findViewById(R.id.transfer_count)).setText(amount);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the amount opens a second prompt, and only its positive button performs the
		// transfer.
		AlertDialog confirm = TestEnv.waitForDialog(dialog, "提示");
		TestEnv.clickAndWaitForToast(confirm.getButton(DialogInterface.BUTTON_POSITIVE), "转账成功");
	}

	@Test
	public void j98_transferOrgTokensToAPersonAndAnOrg() throws Exception {
		String other = TestEnv.newUser("蒋老师", "pass98", TestEnv.newPhone());
		// newOrg returns the new org's id, which is then used to fetch that org's row for the
		// balance check below.
		Row target = TestEnv.first("orgs", "id", OrgJobsTest.newOrg(other, "pass98", "蒋家书院", 2));
		String person = TestEnv.newUser("沈老师", "pass98", TestEnv.newPhone());
		String stag = TestEnv.newUser("韩老师", "pass98", TestEnv.newPhone());
		Object[] opened = openOrgAccount(stag, "pass98", "韩氏学堂", 300);
		Row org = (Row) opened[0];

		((OrgManagerUI) opened[1]).adapter.pagers[1].getView().findViewById(R.id.transfer).performClick();
		OrgTransferUI ui = Robolectric.buildActivity(OrgTransferUI.class, TestEnv.started(OrgTransferUI.class)).setup()
				.get();
		// Worked numbers: 300 − 100 to the person − 50 to the other org leaves 150 on this org's
		// account.
		transfer(ui, 0, person, "100");
		transfer(ui, 1, "蒋家书院", "50");
		assertEquals(150, WalletRoutes.orgAccount(BackendServer.get().store, org.id()).dbl("tokens"), 0.001);
		assertEquals(100, TestEnv.user("user_stag", person).dbl("tokens"), 0.001);
		assertEquals(50, target.dbl("available_balance"), 0.001);
		// The person's credit is stored as an expenditure record typed as an org transfer.
		assertEquals(WalletRoutes.ORG_TRANSFER, TestEnv.first("expenditureRecords", "user_stag", person).num("type"));

		((ViewPager) ui.findViewById(R.id.contentPager)).setCurrentItem(2);
		final TransferRecorder recorder = (TransferRecorder) ui.adapter.pagers[2];
		// onResume is called directly so the recorder page reloads and lists both transfers made
		// above.
		recorder.onResume();
		TestEnv.listed(recorder, 2);
		ListView rows = recorder.listView.getRefreshableView();
		ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		// The later transfer, to the org, is listed first and the earlier one, to the person,
		// second.
		assertEquals("转帐对象(机构)：蒋家书院", ((TextView) adapter.getView(0, null, rows).findViewById(R.id.obj)).getText());
		assertEquals("转帐对象(个人)：沈老师", ((TextView) adapter.getView(1, null, rows).findViewById(R.id.obj)).getText());
	}

	/**
	 * A member of a new open org (joined on another phone) to whom the org's admin gave a fund of
	 * 30 for anything (addFunds as OrgAcountSetForPersonUI sends it); returns the member's and the
	 * admin's stags and the org's id.
	 */
	static String[] memberWithFund(String orgName, String password) throws Exception {
		// The org is funded with 100 before the member joins; addFunds then gives that member 30
		// with no spending limit.
		String admin = TestEnv.newUser("周老师", password, TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(admin, password, orgName, 2);
		giveOrg(org, 100);
		String member = TestEnv.newUser("陈老师", password, TestEnv.newPhone());
		TestEnv.post("requestForJoinOrg", PublicActivityJobsTest.signedIn(member, password), "id", String.valueOf(org));
		// userStags[0] is the indexed form-field name for the first chosen member.
		TestEnv.post("addFunds", PublicActivityJobsTest.signedIn(admin, password), "orgId", String.valueOf(org), "token",
				"30", "limitType", "NOTLIMIT", "userStags[0]", member);
		// Callers read index 0 as the member, index 1 as the admin and index 2 as the org id.
		return new String[] { member, admin, String.valueOf(org) };
	}

	static void touch(View view, int action, View at) {
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state. getLeft and
		// getTop are relative to the parent, so the point is the child's centre in the grid's
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.getLeft() + at.getWidth() / 2f,
				at.getTop() + at.getHeight() / 2f, 0));
	}

	@Test
	public void j96_thePayOrderPutsTheOrgFundFirst() throws Exception {
		// The member holds a fund of 30 from memberWithFund plus a personal balance of 10.
		String stag = memberWithFund("周氏基金会", "pass96")[0];
		give(stag, 10);
		View mine = TestEnv.tab(TestEnv.signIn(stag, "pass96"), 2);
		mine.findViewById(R.id.pay_set).performClick();
		PaySetUI set = Robolectric.buildActivity(PaySetUI.class, TestEnv.started(PaySetUI.class)).setup().get();
		GridView sets = (GridView) set.findViewById(R.id.sets);
		shadowOf(Looper.getMainLooper()).idle();
		// Before any change the personal balance comes first and the fund second.
		assertEquals("账户余额", ((TextView) sets.getChildAt(0).findViewById(R.id.org)).getText().toString());
		assertTrue(((TextView) sets.getChildAt(1).findViewById(R.id.org)).getText().toString().startsWith("周氏基金会("));

		// drag the fund above the balance and save
		touch(sets, MotionEvent.ACTION_DOWN, sets.getChildAt(1));
		// Advancing the paused clock 200 ms between press and move gives any delayed press
		// handling the grid posts time to run before the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(sets, MotionEvent.ACTION_MOVE, sets.getChildAt(0));
		touch(sets, MotionEvent.ACTION_UP, sets.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) sets.getChildAt(0).findViewById(R.id.org)).getText().toString().startsWith("周氏基金会("));
		// Child 1 of the title bar is the save action.
		TestEnv.clickAndWaitForToast(((RelativeLayout) set.findViewById(R.id.title_bar)).getChildAt(1), "保存成功");
		// Saving stores the new order, with the fund at rank 1.
		assertEquals(1, TestEnv.first("paymentSortings", "useUserStag", stag, "type", "FUND").num("rank"));

		// a later payment of 8 takes from the fund, which now comes first
		synchronized (BackendServer.get().store) {
			// A payment of 8 with no recipient is drawn from the first-ranked source: the fund
			// drops 30 → 22 and the balance stays at 10.
			assertTrue(WalletRoutes.pay(BackendServer.get().store, stag, null, 8, "DOWNLOAD", null, null));
		}
		assertEquals(22, TestEnv.first("funds", "user_stag", stag).dbl("balance"), 0.001);
		assertEquals(10, TestEnv.user("user_stag", stag).dbl("tokens"), 0.001);
	}

	static double orgTokens(String org) {
		synchronized (BackendServer.get().store) {
			// Org ids travel as strings in these tests and are parsed back to int here.
			return WalletRoutes.orgAccount(BackendServer.get().store, Integer.parseInt(org)).dbl("tokens");
		}
	}

	static String days(int days) {
		// The offset is in milliseconds: days(1) is this time tomorrow and days(-1) this time
		// yesterday. The long factor keeps the product from overflowing int.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()
				+ days * 86400000L));
	}

	/**
	 * The one row of the fund list once its view of that id shows the text.
	 */
	static View fundRow(final OrgAcountSetForPersonRecorderFragment sets, final int id, final String shown)
			throws Exception {
		// A one-element array lets the anonymous condition hand the built row back out of its
		// callback.
		final View[] row = new View[1];
		TestEnv.idleUntil(shown, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits until the list holds exactly one fund, so position 0 is that fund.
				if (sets.list.size() != 1) {
					return false;
				}
				ListView list = sets.listView.getRefreshableView();
				// The row view is rebuilt on each poll, so the view returned is the last one
				// built, the one whose text matched.
				row[0] = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
				return shown.equals(((TextView) row[0].findViewById(id)).getText().toString());
			}
		});
		return row[0];
	}

	@Test
	public void j99_giveChangeExpireAndWithdrawAMembersFund() throws Exception {
		// A fresh phone number as suffix gives the org name its own value, which openManager then
		// uses to find the org.
		final String name = "林氏学校" + TestEnv.newPhone();
		String admin = TestEnv.newUser("林老师", "pass99", TestEnv.newPhone());
		final String org = String.valueOf(OrgJobsTest.newOrg(admin, "pass99", name, 2));
		giveOrg(Integer.parseInt(org), 100);
		final String member = TestEnv.newUser("陈老师", "pass99", TestEnv.newPhone());
		TestEnv.post("requestForJoinOrg", PublicActivityJobsTest.signedIn(member, "pass99"), "id", org);
		ActivityController<MyOrganizUI> orgs = OrgJobsTest.openOrgs(admin, "pass99");
		OrgManagerUI manager = openManager(orgs.get(), name);
		// The fund list is the fragment held in the account tab's account_content container.
		OrgAcountSetForPersonRecorderFragment sets = (OrgAcountSetForPersonRecorderFragment) manager
				.getSupportFragmentManager().findFragmentById(R.id.account_content);

		// 添加设置: 30 for downloads, from tomorrow for ten days, to the member chosen
		manager.adapter.pagers[1].getView().findViewById(R.id.add_set).performClick();
		Intent toAdd = TestEnv.started(OrgAcountSetForPersonUI.class);
		OrgAcountSetForPersonUI add = Robolectric.buildActivity(OrgAcountSetForPersonUI.class, toAdd).setup().get();
		// The add screen shows the org's 100 before any fund is given.
		waitForText(add.findViewById(R.id.able_balance), "可用余额(元)：100.00");
		((EditText) add.findViewById(R.id.set_count)).setText("30");
		((Spinner) add.findViewById(R.id.types)).setSelection(1);
		((TextView) add.findViewById(R.id.start_time)).setText(days(1));
		((TextView) add.findViewById(R.id.end_time)).setText(days(10));
		add.findViewById(R.id.set_person).performClick();
		AlertDialog choose = TestEnv.waitForDialog(null, "选择成员");
		ListView names = choose.getListView();
		// Clicks only the item whose text is the member's name.
		for (int i = 0; i < names.getCount(); i++) {
			if ("陈老师".equals(names.getItemAtPosition(i))) {
				shadowOf(names).performItemClick(i);
			}
		}
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("陈老师", ((TextView) add.findViewById(R.id.person)).getText().toString());
		add.findViewById(R.id.sure).performClick();
		OrgJobsTest.waitUntilFinished(add);
		// Robolectric does not pass results back on its own, so the add screen's result code is
		// handed to the manager to trigger its refresh.
		shadowOf(manager).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
		assertEquals("DOWNLOAD", TestEnv.first("funds", "user_stag", member).str("limitType"));
		// Giving 30 moves it out of the org account: 100 − 30 = 70.
		assertEquals(70, orgTokens(org), 0.001);
		View row = fundRow(sets, R.id.left_count, "剩余金额(元)：30.0");
		assertEquals("设置对象：陈老师", ((TextView) row.findViewById(R.id.person)).getText().toString());

		// change it to 40
		row.findViewById(R.id.change).performClick();
		Intent toChange = TestEnv.started(OrgAcountSetForPersonUI.class);
		OrgAcountSetForPersonUI change = Robolectric.buildActivity(OrgAcountSetForPersonUI.class, toChange).setup().get();
		// The change screen shows the 70 left after the first grant.
		waitForText(change.findViewById(R.id.able_balance), "可用余额(元)：70.00");
		((EditText) change.findViewById(R.id.set_count)).setText("40");
		change.findViewById(R.id.sure).performClick();
		OrgJobsTest.waitUntilFinished(change);
		shadowOf(manager).receiveResult(toChange, shadowOf(change).getResultCode(), null);
		row = fundRow(sets, R.id.left_count, "剩余金额(元)：40.0");
		// Raising the fund from 30 to 40 takes a further 10: 70 − 10 = 60.
		assertEquals(60, orgTokens(org), 0.001);

		// close it: it pays nothing more; then take its balance back
		assertEquals("关闭", ((TextView) row.findViewById(R.id.delet)).getText().toString());
		row.findViewById(R.id.delet).performClick();
		// Closing asks for confirmation before the request is sent.
		OrgJobsTest.confirm(null, "提示");
		TestEnv.idleUntil("closed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return WalletRoutes.CLOSED.equals(TestEnv.first("funds", "user_stag", member).str("endDate"));
			}
		});
		// Once closed, the row's time line reads closed and its button switches from close to
		// take-back.
		row = fundRow(sets, R.id.time, "设置时间：已关闭无法使用");
		assertEquals("取回", ((TextView) row.findViewById(R.id.delet)).getText().toString());
		row.findViewById(R.id.delet).performClick();
		row = fundRow(sets, R.id.left_count, "剩余金额(元)：0.0");
		// After taking back, the fund reads 0 and the button is hidden, so nothing is left to act
		// on.
		assertEquals(View.GONE, row.findViewById(R.id.delet).getVisibility());
		// The 40 returned brings the org back to 60 + 40 = 100.
		assertEquals(100, orgTokens(org), 0.001);
	}

	@Test
	public void j99_aFundWithoutAnEndOffersToCloseIt() throws Exception {
		String name = "易氏学校" + TestEnv.newPhone();
		// memberWithFund sends no dates, so the fund has no end.
		String[] fund = memberWithFund(name, "pass99");
		OrgManagerUI manager = openManager(OrgJobsTest.openOrgs(fund[1], "pass99").get(), name);
		OrgAcountSetForPersonRecorderFragment sets = (OrgAcountSetForPersonRecorderFragment) manager
				.getSupportFragmentManager().findFragmentById(R.id.account_content);
		View row = fundRow(sets, R.id.left_count, "剩余金额(元)：30.0");
		// With no end date the time line ends in an open-ended phrase, and the row still offers to
		// close.
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().endsWith("以后"));
		assertEquals("关闭", ((TextView) row.findViewById(R.id.delet)).getText().toString());
	}

	@Test
	public void j99_aFundWhoseStartHasPassedCanStillBeChanged() throws Exception {
		String name = "韩氏学校" + TestEnv.newPhone();
		String[] fund = memberWithFund(name, "pass99");
		synchronized (BackendServer.get().store) {
			// The start is moved to yesterday, with the space swapped for T, so the fund has
			// already begun when it is changed.
			TestEnv.first("funds", "user_stag", fund[0]).put("startDate", days(-1).replace(" ", "T"));
		}
		OrgManagerUI manager = openManager(OrgJobsTest.openOrgs(fund[1], "pass99").get(), name);
		OrgAcountSetForPersonRecorderFragment sets = (OrgAcountSetForPersonRecorderFragment) manager
				.getSupportFragmentManager().findFragmentById(R.id.account_content);
		fundRow(sets, R.id.left_count, "剩余金额(元)：30.0").findViewById(R.id.change).performClick();
		OrgAcountSetForPersonUI change = Robolectric.buildActivity(OrgAcountSetForPersonUI.class,
				TestEnv.started(OrgAcountSetForPersonUI.class)).setup().get();
		// As in the main case, 100 − 30 leaves 70 available before the change.
		waitForText(change.findViewById(R.id.able_balance), "可用余额(元)：70.00");
		((EditText) change.findViewById(R.id.set_count)).setText("40");
		change.findViewById(R.id.sure).performClick();
		OrgJobsTest.waitUntilFinished(change);
		// The change to 40 is stored although the start date has passed.
		assertEquals(40, TestEnv.first("funds", "user_stag", fund[0]).dbl("balance"), 0.001);
	}
}
