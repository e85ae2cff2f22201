/*
 * Stand-in for the app's backend (which can't be had): wallet, payments and points: personal and org token balances. Part of the backend stand-in in
 * stubs/server.
 *
 * Where the money lives: a user's balance is "tokens" on the user row (with "frozen", absent = 0),
 * as the app's beans read it (UserInfo.basicUserTo.tokens, UserTokenInfo.tokens/frozen); an org's
 * balance is "tokens" on its row of "orgTokens" (by org_id, made with 0 on first use: orgAccount);
 * the funds an org gives a member are rows of "funds" (balance, limitType, startDate, endDate;
 * endDate CLOSED once expired, NOLIMIT for no end). A user's payment order (J96) is the rows of
 * "paymentSortings" (type USER for the own balance, FUND for the funds of one org, by rank).
 * Every move of money is a row of "expenditureRecords" for each side (cost < 0 paid, > 0 got;
 * type 1 download, 2 play, 3 live, 4 org transfer, 6 referral income, other: reward), which
 * getExpenditureRecords lists. Recharge goes through Alipay, a stand-in that never pays, so no
 * screen makes money: a test gives a user money by setting "tokens" on the row in the store.
 *
 * Other areas charge through pay(...): it takes the amount from the source chosen for the
 * transaction (receivePaymentInfo after selectPersonalPaymentSorting, in PaySetChoicesUI) or else
 * from the first source in the payer's order that covers it, credits the payee and records both;
 * it refuses (changing nothing) when no source covers the amount.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WalletRoutes implements Router.Routes {

	public static final String RECORDS = "expenditureRecords";
	public static final String ORG_TOKENS = "orgTokens";
	public static final String FUNDS = "funds";
	public static final String SORTINGS = "paymentSortings";
	public static final String TRANSACTIONS = "transactions";

	/**
	 * The fund end dates the app reads as "no end" and "closed" (PaySetChoicesUI).
	 */
	public static final String NOLIMIT = "2016-01-02T00:00:00";
	public static final String CLOSED = "2016-01-01T00:00:00";

	/**
	 * Expenditure record types (MyAccountUI).
	 */
	public static final int DOWNLOAD = 1;
	public static final int PLAY = 2;
	public static final int LIVE = 3;
	public static final int ORG_TRANSFER = 4;
	public static final int REFERRAL = 6;

	private final BackendServer server;

	public WalletRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "getExpenditureRecords", "selectPersonalPaymentSorting", "changePersonalPaymentSorting",
				"receivePaymentInfo", "insertOrderInfoAndroid", "updateMyOrderInfoStateByTradeNo",
				"selectMyOrderInfoList", "getMyUserToken", "insertRechargeHistory", "selectMyRechargeHistoryList");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "getExpenditureRecords":
			return records(request, user);
		case "selectPersonalPaymentSorting":
			return Answer.ok("personalPaymentSortings", sortingsOut(server.store, user), "transactionNumber",
					newTransaction(server.store, user));
		case "changePersonalPaymentSorting":
			return changeOrder(request, user);
		case "receivePaymentInfo":
			return choose(request, user);
		case "insertOrderInfoAndroid":
			return newOrder(request, user);
		case "updateMyOrderInfoStateByTradeNo":
			return cancelOrder(request, user);
		case "selectMyOrderInfoList":
			return page(request, "orderInfos", orders(request.intParam("page.org_id", 0), user));
		case "getMyUserToken":
			return Answer.ok("userTokenInfo", userToken(server.store, user));
		case "insertRechargeHistory":
			return withdraw(request, user);
		case "selectMyRechargeHistoryList":
			return withdrawals(request, user);
		default:
			return Answer.error(404);
		}
	}

	// ---- the helpers other areas call (inside the router's lock on the store) ----

	/**
	 * Charges payer the amount for something of that kind (limitType DOWNLOAD, LIVE, PLAY,
	 * BUYPREPARATION; null: only funds without limit pay), credits payee (a user_stag; null for
	 * none, e.g. the platform) and records both sides with the record's fields (type, resource_id,
	 * resource_type, alias_name, title, comment). The money comes from the source chosen for the
	 * transaction (when one was chosen through receivePaymentInfo), else from the first source in
	 * the payer's order that covers it. Returns false, changing nothing, when that source can't
	 * cover it (no balance goes below zero) or the amount is negative.
	 */
	public static boolean pay(Store store, String payer, String payee, double amount, String limitType,
			String transactionNumber, Row record) {
		if (amount < 0 || store.user(payer) == null) {
			return false;
		}
		Row transaction = transactionNumber == null ? null
				: store.table(TRANSACTIONS).first("transactionNumber", transactionNumber, "user_stag", payer);
		Row source = null;
		if (transaction != null && transaction.str("paymentKey") != null) {
			source = source(store, payer, transaction.str("paymentKey"));
			if (source != null && !covers(source, amount, limitType)) {
				source = null;
			}
		} else {
			for (Row candidate : sources(store, payer)) {
				if (covers(candidate, amount, limitType)) {
					source = candidate;
					break;
				}
			}
		}
		if (source == null) {
			return false;
		}
		String field = source.containsKey("balance") ? "balance" : "tokens";
		source.put(field, source.dbl(field) - amount);
		if (transaction != null) {
			transaction.put("state", "paid");
		}
		Row payeeRow = payee == null ? null : store.user(payee);
		if (payeeRow != null) {
			payeeRow.put("tokens", payeeRow.dbl("tokens") + amount);
		}
		record(store, payer, payee, -amount, record);
		if (payeeRow != null) {
			record(store, payee, payer, amount, record);
		}
		return true;
	}

	/**
	 * True when pay would take the amount from the payer now (for a check before a charge).
	 */
	public static boolean canPay(Store store, String payer, double amount, String limitType) {
		for (Row candidate : sources(store, payer)) {
			if (covers(candidate, amount, limitType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the amount to the user's balance and records it (e.g. referral income, type 6).
	 */
	public static void credit(Store store, String userStag, String from, double amount, Row record) {
		Row user = store.user(userStag);
		user.put("tokens", user.dbl("tokens") + amount);
		record(store, userStag, from, amount, record);
	}

	/**
	 * The org's account row ("tokens", "frozen", org_id), made with a zero balance on first use.
	 */
	public static Row orgAccount(Store store, int orgId) {
		Table accounts = store.table(ORG_TOKENS);
		Row account = accounts.first("org_id", orgId);
		if (account == null) {
			account = accounts.insert(Row.of("org_id", orgId, "tokens", 0, "frozen", 0, "create_time",
					BackendServer.now()));
		}
		return account;
	}

	/**
	 * A new transaction number of the user, to which receivePaymentInfo ties the chosen source.
	 */
	public static String newTransaction(Store store, String userStag) {
		String number = UUID.randomUUID().toString().replace("-", "");
		store.table(TRANSACTIONS).insert(Row.of("transactionNumber", number, "user_stag", userStag, "state", "new",
				"create_time", BackendServer.now()));
		return number;
	}

	// ---- sources of money and the payment order ----

	static String userKey(String userStag) {
		return "USER-" + userStag;
	}

	/**
	 * The user's order: the USER row and one FUND row per org that gave the user a fund, by rank;
	 * made on first use.
	 */
	static List<Row> sortings(Store store, String userStag) {
		Table table = store.table(SORTINGS);
		if (table.first("useUserStag", userStag, "type", "USER") == null) {
			table.insert(Row.of("useUserStag", userStag, "type", "USER", "rank", table.where("useUserStag", userStag).size() + 1,
					"createTime", BackendServer.now()));
		}
		List<Row> rows = table.where("useUserStag", userStag);
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				return a.num("rank") != b.num("rank") ? a.num("rank") - b.num("rank") : a.id() - b.id();
			}
		});
		return rows;
	}

	/**
	 * Adds the org's FUND row to the end of the user's order, once.
	 */
	static void addFundSorting(Store store, String userStag, int orgId) {
		List<Row> rows = sortings(store, userStag);
		if (store.table(SORTINGS).first("useUserStag", userStag, "type", "FUND", "giveOrgId", orgId) == null) {
			store.table(SORTINGS).insert(Row.of("useUserStag", userStag, "type", "FUND", "giveOrgId", orgId, "rank",
					rows.get(rows.size() - 1).num("rank") + 1, "createTime", BackendServer.now()));
		}
	}

	/**
	 * The rows money can come from, in the user's order: the user row, then each org's funds for
	 * the user (those without limit first).
	 */
	static List<Row> sources(Store store, String userStag) {
		List<Row> sources = new ArrayList<Row>();
		for (Row sorting : sortings(store, userStag)) {
			if (sorting.is("type", "USER")) {
				sources.add(store.user(userStag));
			} else {
				sources.addAll(funds(store, userStag, sorting.num("giveOrgId")));
			}
		}
		return sources;
	}

	static List<Row> funds(Store store, String userStag, int orgId) {
		List<Row> funds = new ArrayList<Row>();
		for (Row fund : store.table(FUNDS).where("user_stag", userStag, "org_id", orgId)) {
			funds.add(fund.is("limitType", "NOTLIMIT") ? 0 : funds.size(), fund);
		}
		return funds;
	}

	private static Row source(Store store, String userStag, String paymentKey) {
		for (Row candidate : sources(store, userStag)) {
			if (paymentKey.equals(keyOf(candidate))) {
				return candidate;
			}
		}
		return null;
	}

	static String keyOf(Row source) {
		return source.containsKey("balance") ? source.str("paymentKey") : userKey(source.str("user_stag"));
	}

	/**
	 * True when the source can pay the amount for that kind now: the user's balance less what is
	 * frozen, or a fund without limit or of that kind, open (not expired, started, not ended).
	 */
	static boolean covers(Row source, double amount, String limitType) {
		if (!source.containsKey("balance")) {
			return source.dbl("tokens") - source.dbl("frozen") >= amount;
		}
		if (!source.is("limitType", "NOTLIMIT") && (limitType == null || !source.is("limitType", limitType))) {
			return false;
		}
		return open(source) && source.dbl("balance") - source.dbl("frozen") >= amount;
	}

	/**
	 * A fund is open from its start until its end (NOLIMIT: no end), never once CLOSED.
	 */
	static boolean open(Row fund) {
		String end = fund.str("endDate");
		if (CLOSED.equals(end)) {
			return false;
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		String start = day(fund.str("startDate"), " 00:00:00");
		return (start == null || start.compareTo(now) <= 0)
				&& (NOLIMIT.equals(end) || end == null || day(end, " 23:59:59").compareTo(now) >= 0);
	}

	/**
	 * "2026-01-02T10:00:00" as "2026-01-02 10:00:00"; a bare day gets the time given.
	 */
	private static String day(String date, String time) {
		if (date == null || date.length() == 0) {
			return null;
		}
		date = date.replace("T", " ");
		return date.length() <= 10 ? date + time : date;
	}

	private static void record(Store store, String userStag, String other, double cost, Row fields) {
		Row row = new Row();
		if (fields != null) {
			row.putAll(fields);
		}
		row.remove("id");
		Row otherUser = other == null ? null : store.user(other);
		row.put("user_stag", userStag);
		row.put("rec_user_stag", other);
		row.put("display_name", otherUser == null ? row.get("display_name") : otherUser.get("display_name"));
		row.put("cost", cost);
		row.put("create_time", BackendServer.now());
		store.table(RECORDS).insert(row);
	}

	// ---- routes ----

	private Answer records(Request request, String user) {
		return page(request, "expenditureRecordInfo", server.store.table(RECORDS).where("user_stag", user));
	}

	/**
	 * One page (page.currentPage, 10 rows) of the rows, newest first, under that key.
	 */
	private static Answer page(Request request, String key, List<Row> rows) {
		Collections.reverse(rows);
		int total = rows.size();
		int perPage = 10;
		int current = Math.max(1, request.intParam("page.currentPage", 1));
		int start = Math.min(total, (current - 1) * perPage);
		return Answer.ok(key, new ArrayList<Row>(rows.subList(start, Math.min(total, start + perPage))), "nums", total,
				"page", Row.of("user_stag", request.user(), "org_id", request.intParam("page.org_id", 0), "currentPage",
						current, "perPageCount", perPage, "sumPage", (total + perPage - 1) / perPage, "startRow", start));
	}

	static Row userToken(Store store, String userStag) {
		Row user = store.user(userStag);
		return Row.of("id", user.id(), "user_stag", userStag, "tokens", user.dbl("tokens"), "frozen", user.dbl("frozen"),
				"paymentKey", userKey(userStag), "create_time", user.get("create_time"));
	}

	/**
	 * The account a recharge, an order list or a withdrawal is for: the user's own (orgId 0) or an
	 * org's, which only its admin may use (null otherwise).
	 */
	private Row account(int orgId, String user) {
		if (orgId <= 0) {
			return server.store.user(user);
		}
		return isAdmin(orgId, user) ? orgAccount(server.store, orgId) : null;
	}

	private boolean isAdmin(int orgId, String user) {
		return false;
	}

	private List<Row> orders(int orgId, String user) {
		return account(orgId, user) == null ? new ArrayList<Row>()
				: orgId > 0 ? server.store.table("orderInfos").where("payer_org_id", orgId)
						: server.store.table("orderInfos").where("payer_user_stag", user, "payer_org_id", 0);
	}

	/**
	 * A new recharge order (orderInfoTo.totle_price above 0) or a pending one again
	 * (orderInfoTo.trade_no), for the user or an org they administer, and the Alipay order string
	 * the app hands to PayTask. The order stays pending (state 0) until Alipay reports it paid,
	 * which its stand-in never does.
	 */
	private Answer newOrder(Request request, String user) {
		int orgId = request.intParam("orderInfoTo.payer_org_id", 0);
		Row order;
		if (request.has("orderInfoTo.trade_no")) {
			order = server.store.table("orderInfos").first("trade_no", request.param("orderInfoTo.trade_no"), "state", 0);
			if (order == null || !orders(order.num("payer_org_id"), user).contains(order)) {
				return Answer.state("2");
			}
		} else {
			double price = Row.of("v", request.param("orderInfoTo.totle_price")).dbl("v");
			if (price <= 0 || account(orgId, user) == null) {
				return Answer.state("2");
			}
			String title = orgId > 0 ? "机构账户充值" : "账户充值";
			order = server.store.table("orderInfos").insert(Row.of("title", title, "body", title, "totle_price", price,
					"payer_user_stag", user, "payer_org_id", orgId, "trade_no",
					new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + UUID.randomUUID().toString()
							.substring(0, 6), "state", 0, "create_time", BackendServer.now()));
		}
		String orderString = "partner=\"stand-in\"&out_trade_no=\"" + order.str("trade_no") + "\"&subject=\""
				+ order.str("title") + "\"&total_fee=\"" + order.str("totle_price") + "\"";
		return Answer.ok("orderInfoString", orderString, "mysign", Integer.toHexString(orderString.hashCode()), "tradeNo",
				order.str("trade_no"));
	}

	/**
	 * Cancels a pending order of the user's (or of an org they administer): state 2, 已失效.
	 */
	private Answer cancelOrder(Request request, String user) {
		Row order = server.store.table("orderInfos").first("trade_no", request.param("orderInfoTo.trade_no", ""), "state", 0);
		if (order == null || !orders(order.num("payer_org_id"), user).contains(order)) {
			return Answer.state("2");
		}
		order.put("state", 2);
		return Answer.ok();
	}

	/**
	 * A withdrawal request (rechargeHistory.*): by a verified user from the own balance, or by an
	 * org's admin from the org's ("2" when not verified); the balance less what is frozen must be
	 * at least 200 ("5") and cover the money ("3"). The money leaves the balance at once.
	 */
	private Answer withdraw(Request request, String user) {
		int orgId = request.intParam("rechargeHistory.org_id", 0);
		Row account = account(orgId, user);
		if (account == null) {
			return Answer.state("4");
		}
		if (orgId <= 0 && !verified(account)) {
			return Answer.state("2");
		}
		double money = Row.of("v", request.param("rechargeHistory.money")).dbl("v");
		double free = account.dbl("tokens") - account.dbl("frozen");
		if (free < 200) {
			return Answer.state("5");
		}
		if (money <= 0 || money > free) {
			return Answer.state("3");
		}
		account.put("tokens", account.dbl("tokens") - money);
		server.store.table("rechargeHistories").insert(Row.of("user_stag", user, "org_id", orgId, "money", money,
				"bank_card", request.param("rechargeHistory.bank_card"), "bankname", request.param("rechargeHistory.bankname"),
				"real_name", request.param("rechargeHistory.real_name"), "status", request.intParam("rechargeHistory.status", 2),
				"state", 0, "create_time", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * Verified as MineFragment shows it: org_states 1 or states "a", "b" or "f".
	 */
	static boolean verified(Row user) {
		return user.num("org_states") == 1 || user.is("states", "a") || user.is("states", "b") || user.is("states", "f");
	}

	private Answer withdrawals(Request request, String user) {
		int orgId = request.intParam("page.org_id", 0);
		List<Row> rows = new ArrayList<Row>();
		if (account(orgId, user) != null) {
			for (Row row : server.store.table("rechargeHistories").where("org_id", orgId)) {
				if ((orgId > 0 || row.is("user_stag", user))
						&& (!request.has("page.status") || row.is("status", request.param("page.status")))) {
					rows.add(row);
				}
			}
		}
		return page(request, "rechargeHistories", rows);
	}

	/**
	 * The order as PaySetUI and PaySetChoicesUI read it: USER with its userToken, FUND with the
	 * org's name, number and creator and the org's funds of the user (fundTokens).
	 */
	static List<Row> sortingsOut(Store store, String userStag) {
		List<Row> list = new ArrayList<Row>();
		for (Row sorting : sortings(store, userStag)) {
			Row out = new Row(sorting);
			if (sorting.is("type", "USER")) {
				Row user = store.user(userStag);
				out.put("userToken", Row.of("id", user.id(), "user_stag", userStag, "tokens", user.dbl("tokens"),
						"frozen", user.dbl("frozen"), "paymentKey", userKey(userStag)));
			} else {
				Row org = store.table("orgs").get(sorting.num("giveOrgId"));
				if (org != null) {
					out.put("giveOrgName", org.get("org_name"));
					out.put("giveOrgNo", org.get("org_no"));
					out.put("giveOrgCreateUserStag", org.get("create_user_stag"));
				}
				List<Row> funds = new ArrayList<Row>();
				for (Row fund : funds(store, userStag, sorting.num("giveOrgId"))) {
					funds.add(new Row(fund).with("userStag", userStag));
				}
				out.put("fundTokens", funds);
			}
			list.add(out);
		}
		return list;
	}

	/**
	 * changeString "id=rank:id=rank", the user's own rows only.
	 */
	private Answer changeOrder(Request request, String user) {
		Table table = server.store.table(SORTINGS);
		List<Row[]> changes = new ArrayList<Row[]>();
		for (String pair : request.param("changeString", "").split(":")) {
			String[] parts = pair.split("=");
			if (parts.length != 2) {
				return Answer.state("2");
			}
			Row row = table.get(Integer.parseInt(parts[0].trim()));
			if (row == null || !row.is("useUserStag", user)) {
				return Answer.state("2");
			}
			changes.add(new Row[] { row, Row.of("rank", Integer.parseInt(parts[1].trim())) });
		}
		for (Row[] change : changes) {
			change[0].put("rank", change[1].num("rank"));
			change[0].put("modifyTime", BackendServer.now());
		}
		return Answer.ok();
	}

	/**
	 * Ties the chosen source (one of the user's own) to the user's open transaction.
	 */
	private Answer choose(Request request, String user) {
		Row transaction = server.store.table(TRANSACTIONS).first("transactionNumber",
				request.param("transactionNumber", ""), "user_stag", user, "state", "new");
		String key = request.param("paymentKey");
		if (transaction == null || key == null || source(server.store, user, key) == null) {
			return Answer.state("2");
		}
		transaction.put("paymentKey", key);
		return Answer.ok();
	}
}
