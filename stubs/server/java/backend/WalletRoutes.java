/*
 * Stand-in for the app's backend (which can't be had): wallet, payments and points: personal and org token balances. Part of the backend stand-in in
 * stubs/server.
 *
 * Where the money lives: a user's balance is "tokens" on the user row (with "frozen", absent = 0),
 * as the app's beans read it (UserInfo.basicUserTo.tokens, UserTokenInfo.tokens/frozen); an org's
 * balance is "tokens" on its row of "orgTokens" (by org_id, made with 0 on first use: orgAccount);
 * the funds an org gives a member are rows of "funds" (balance, limitType, startDate, endDate;
 * endDate CLOSED once expired, NOLIMIT for no end). A user's payment order is the rows of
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

	static final String ACCOUNT_ROLE = "18";

	/**
	 * The org state of a verified org (the app's "auth": state 3).
	 */
	static final int VERIFIED_ORG = 3;

	private final BackendServer server;

	public WalletRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "getExpenditureRecords", "selectPersonalPaymentSorting", "changePersonalPaymentSorting",
				"receivePaymentInfo", "insertOrderInfoAndroid", "updateMyOrderInfoStateByTradeNo",
				"selectMyOrderInfoList", "getMyUserToken", "insertRechargeHistory", "selectMyRechargeHistoryList",
				"selectOrgToken", "insertOrgTokenTransfer", "selectOrgTokenTransfer", "addFunds", "updateFund",
				"getFundByOrgWithPage", "updataFundToExpired", "withdrawFund");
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
		case "selectOrgToken":
			return orgToken(request.intParam("id", 0));
		case "insertOrgTokenTransfer":
			return transfer(request, user);
		case "selectOrgTokenTransfer":
			return transfers(request, user);
		case "addFunds":
			return addFunds(request, user);
		case "updateFund":
			return updateFund(request, user);
		case "getFundByOrgWithPage":
			return fundList(request, user);
		case "updataFundToExpired":
		case "withdrawFund":
			return endFund(name, request.intParam("id", 0), user);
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
		return Tables.page(request, rows, key, "id", "desc", true);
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

	/**
	 * The org's admin, or a member holding its account role (18, 机构账户).
	 */
	private boolean isAdmin(int orgId, String user) {
		return OrgRoutes.hasRole(server.store, orgId, user, ACCOUNT_ROLE);
	}

	/**
	 * Moves the org's balance by delta, keeping the org row's available_balance (which the org
	 * lists show) equal to what it can spend.
	 */
	static void changeOrg(Store store, Row account, double delta) {
		account.put("tokens", account.dbl("tokens") + delta);
		account.put("modify_time", BackendServer.now());
		Row org = OrgRoutes.org(store, account.num("org_id"));
		if (org != null) {
			org.put("available_balance", account.dbl("tokens") - account.dbl("frozen"));
		}
	}

	private Answer orgToken(int orgId) {
		Row org = OrgRoutes.org(server.store, orgId);
		if (org == null) {
			return Answer.state("2");
		}
		Row info = new Row(orgAccount(server.store, orgId)).with("org_name", org.get("org_name"));
		info.put("orgTokenSets", new ArrayList<Row>());
		return Answer.ok("orgTokenInfo", info, "orgTokenSets", new ArrayList<Row>(), "nums", 0);
	}

	/**
	 * An org admin's transfer of orgTokenTransfer.tokens to a person (type 2, des_obj a user_stag)
	 * or an org (type 1, des_obj its id); the org's spendable balance must cover it. The person's
	 * history shows it (type 4, or 5 a reward when "type" is 1, as from a union resource).
	 */
	private Answer transfer(Request request, String user) {
		int orgId = request.intParam("orgTokenTransfer.org_id", 0);
		double tokens = Row.of("v", request.param("orgTokenTransfer.tokens")).dbl("v");
		String target = request.param("orgTokenTransfer.des_obj", "");
		int type = request.intParam("orgTokenTransfer.type", 0);
		if (!isAdmin(orgId, user)) {
			return Answer.state("3");
		}
		Row account = orgAccount(server.store, orgId);
		Row person = type == 2 ? server.store.user(target) : null;
		Row org = type == 1 ? OrgRoutes.org(server.store, Row.of("v", target).num("v")) : null;
		if ((person == null && org == null) || (org != null && org.id() == orgId)) {
			return Answer.state("4");
		}
		if (tokens <= 0 || tokens > account.dbl("tokens") - account.dbl("frozen")) {
			return Answer.state("2");
		}
		changeOrg(server.store, account, -tokens);
		String orgName = OrgRoutes.org(server.store, orgId).str("org_name");
		if (person != null) {
			person.put("tokens", person.dbl("tokens") + tokens);
			record(server.store, target, null, tokens, Row.of("type", request.intParam("type", 0) == 1 ? 5 : ORG_TRANSFER,
					"display_name", orgName, "comment", orgName));
		} else {
			changeOrg(server.store, orgAccount(server.store, org.id()), tokens);
		}
		server.store.table("orgTokenTransfers").insert(Row.of("org_id", orgId, "type", type, "des_obj", target,
				"tokens", tokens, "user_stag", user, "create_time", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * The org's transfers (its admin only), with the receiving org's name or person's name.
	 */
	private Answer transfers(Request request, String user) {
		int orgId = request.intParam("page.org_id", 0);
		List<Row> rows = new ArrayList<Row>();
		if (isAdmin(orgId, user)) {
			for (Row transfer : server.store.table("orgTokenTransfers").where("org_id", orgId)) {
				Row out = new Row(transfer);
				if (transfer.num("type") == 1) {
					Row org = OrgRoutes.org(server.store, transfer.num("des_obj"));
					out.put("org_name", org == null ? null : org.get("org_name"));
				} else {
					Row person = server.store.user(transfer.str("des_obj"));
					out.put("display_name", person == null ? null : person.get("display_name"));
				}
				rows.add(out);
			}
		}
		return page(request, "orgTokenTransfers", rows);
	}

	/**
	 * "2016-12-20 10:00" as "2016-12-20T10:00:00"; empty: the value given.
	 */
	private static String date(String text, String empty) {
		if (text == null || text.trim().length() == 0) {
			return empty;
		}
		text = text.trim().replace(" ", "T");
		return text.length() == 10 ? text + "T00:00:00" : text.length() == 16 ? text + ":00" : text;
	}

	/**
	 * An org admin gives each member named userStags[i] a fund of "token" for limitType, from
	 * startDate (now when empty) to endDate (no end when empty): "3" not the admin, "4" one of them
	 * not a member, "2" the org's spendable balance can't cover them all. Each member's order gets
	 * the org's funds at its end.
	 */
	private Answer addFunds(Request request, String user) {
		int orgId = request.intParam("orgId", 0);
		double token = Row.of("v", request.param("token")).dbl("v");
		List<String> members = new ArrayList<String>();
		for (String name : request.params.keySet()) {
			if (name.startsWith("userStags[")) {
				members.add(request.param(name));
			}
		}
		if (!isAdmin(orgId, user)) {
			return Answer.state("3");
		}
		for (String member : members) {
			if (!OrgRoutes.isMember(server.store, orgId, member)) {
				return Answer.state("4");
			}
		}
		Row account = orgAccount(server.store, orgId);
		if (members.isEmpty() || token <= 0 || token * members.size() > account.dbl("tokens") - account.dbl("frozen")) {
			return Answer.state("2");
		}
		changeOrg(server.store, account, -token * members.size());
		for (String member : members) {
			server.store.table(FUNDS).insert(Row.of("org_id", orgId, "user_stag", member, "amount", token, "balance", token,
					"frozen", 0, "limitType", request.param("limitType", "NOTLIMIT"), "startDate",
					date(request.param("startDate"), BackendServer.now().replace(" ", "T")), "endDate",
					date(request.param("endDate"), NOLIMIT), "paymentKey", "FUND-" + UUID.randomUUID().toString(),
					"create_time", BackendServer.now()));
			addFundSorting(server.store, member, orgId);
		}
		return Answer.ok();
	}

	/**
	 * The org's admin sets a fund's balance to "token" (the difference moves from or to the org's
	 * balance, "2" when it can't cover it) and its dates.
	 */
	private Answer updateFund(Request request, String user) {
		Row fund = server.store.table(FUNDS).get(request.intParam("id", 0));
		if (fund == null || !isAdmin(fund.num("org_id"), user)) {
			return Answer.state("3");
		}
		double token = Row.of("v", request.param("token")).dbl("v");
		Row account = orgAccount(server.store, fund.num("org_id"));
		double more = token - fund.dbl("balance");
		if (token < 0 || more > account.dbl("tokens") - account.dbl("frozen")) {
			return Answer.state("2");
		}
		changeOrg(server.store, account, -more);
		fund.put("amount", fund.dbl("amount") + more);
		fund.put("balance", token);
		if (request.param("startDate") != null) {
			fund.put("startDate", date(request.param("startDate"), fund.str("startDate")));
		}
		if (request.param("endDate") != null) {
			fund.put("endDate", date(request.param("endDate"), NOLIMIT));
		}
		return Answer.ok();
	}

	private Answer fundList(Request request, String user) {
		int orgId = request.intParam("orgId", 0);
		List<Row> rows = new ArrayList<Row>();
		if (isAdmin(orgId, user)) {
			String orgName = OrgRoutes.org(server.store, orgId).str("org_name");
			for (Row fund : server.store.table(FUNDS).where("org_id", orgId)) {
				Row member = server.store.user(fund.str("user_stag"));
				rows.add(new Row(fund).with("org_name", orgName).with("tokens", fund.get("balance"))
						.with("userDisplayName", member == null ? null : member.get("display_name")));
			}
		}
		return page(request, "fundToList", rows);
	}

	/**
	 * The org's admin closes a fund (endDate CLOSED: it pays nothing more) or takes its balance
	 * back into the org's.
	 */
	private Answer endFund(String name, int id, String user) {
		Row fund = server.store.table(FUNDS).get(id);
		if (fund == null || !isAdmin(fund.num("org_id"), user)) {
			return Answer.state("3");
		}
		if ("updataFundToExpired".equals(name)) {
			fund.put("endDate", CLOSED);
		} else {
			changeOrg(server.store, orgAccount(server.store, fund.num("org_id")), fund.dbl("balance"));
			fund.put("balance", 0);
		}
		return Answer.ok();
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
	 * org's admin from a verified org's ("2" when the user or the org is not verified); the balance less what is frozen must be
	 * at least 200 ("5") and cover the money ("3"). The money leaves the balance at once.
	 */
	private Answer withdraw(Request request, String user) {
		int orgId = request.intParam("rechargeHistory.org_id", 0);
		Row account = account(orgId, user);
		if (account == null) {
			return Answer.state("4");
		}
		if (orgId <= 0 ? !verified(account) : !verifiedOrg(orgId)) {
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
		if (orgId > 0) {
			changeOrg(server.store, account, -money);
		} else {
			account.put("tokens", account.dbl("tokens") - money);
		}
		server.store.table("rechargeHistories").insert(Row.of("user_stag", user, "org_id", orgId, "money", money,
				"bank_card", request.param("rechargeHistory.bank_card"), "bankname", request.param("rechargeHistory.bankname"),
				"real_name", request.param("rechargeHistory.real_name"), "status", request.intParam("rechargeHistory.status", 2),
				"state", 0, "create_time", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * An org is verified when the app shows it so (state 3) or its verification passed (#31).
	 */
	private boolean verifiedOrg(int orgId) {
		Row auth = VerificationRoutes.currentOrgAuth(server.store, orgId);
		return OrgRoutes.org(server.store, orgId).num("state") == VERIFIED_ORG
				|| (auth != null && auth.num("state") == VerificationRoutes.PASSED);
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
				Row org = OrgRoutes.org(store, sorting.num("giveOrgId"));
				if (org != null) {
					out.put("giveOrgName", org.get("org_name"));
					out.put("giveOrgNo", org.get("org_no"));
					out.put("giveOrgCreateUserStag", org.get("user_stag"));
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
	 * Ties the chosen source (one of the user's own, not a closed or ended fund) to the user's
	 * open transaction.
	 */
	private Answer choose(Request request, String user) {
		Row transaction = server.store.table(TRANSACTIONS).first("transactionNumber",
				request.param("transactionNumber", ""), "user_stag", user, "state", "new");
		String key = request.param("paymentKey");
		Row source = key == null ? null : source(server.store, user, key);
		if (transaction == null || source == null || (source.containsKey("balance") && !open(source))) {
			return Answer.state("2");
		}
		transaction.put("paymentKey", key);
		return Answer.ok();
	}
}
