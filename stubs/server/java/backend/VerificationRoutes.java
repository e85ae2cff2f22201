/*
 * Stand-in for the app's backend (which can't be had): verification (认证) and referrals (推荐).
 * Personal verification, one application a user ("userAuths"): by phone (uploadPhoneUserAuthInfo,
 * the SMS code sendMmsCode sent proves the phone, so it passes at once: states "P", the user's
 * states "a") or by ID card (uploadUserAuthInfo with the card's picture: states "C", waiting for
 * the platform's review, which no screen of the app does; undoAuthInfo cancels it, "D"). The
 * answer's top-level "states" is the kind of the application ("a" phone, "b" card), "" when none.
 * Org verification ("orgAuths"), applied for by the org's admin with the fee the price catalogue
 * ("authPrices", from the seed) gives: state 1 waiting for the platform's review (no screen of the
 * app does it), 2 passed, 3 refused; the admin may cancel it while it waits, and ask for more members
 * once it passed ("orgAddMembers", reviewed by an agent). Famous-teacher verification
 * ("teacherAuths" with its pictures in "teacherAuthPics"), applied for by a member of a verified
 * org: state 1 waiting, 2 passed, 3 refused by that org's admin.
 * Referrals: the referrer is the user's recommendor_id (given at registration or set once with
 * updateRecommendor), the direct and indirect referrals are computed from it. Part of the backend
 * stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class VerificationRoutes implements Router.Routes {

	static final String USER_AUTHS = "userAuths";
	static final String ORG_AUTHS = "orgAuths";
	static final String ADD_MEMBERS = "orgAddMembers";
	static final String TEACHER_AUTHS = "teacherAuths";
	static final String TEACHER_PICS = "teacherAuthPics";

	static final int WAITING = 1;
	static final int PASSED = 2;
	static final int REFUSED = 3;

	/**
	 * The fields of a personal application, sent as "userAuthInfo.<field>".
	 */
	static final String[] AUTH_FIELDS = { "real_name", "birth_day", "sex", "mail", "phone_no", "card_type",
			"card_no", "location_province", "location_city", "location_town" };

	/**
	 * What a referrer shows of a referral and of itself.
	 */
	static final String[] PERSON = { "user_stag", "display_name", "real_name", "sex", "birth_date", "file_path",
			"personPic", "recommendor_id", "location_province", "location_city", "location_town" };

	private final BackendServer server;

	public VerificationRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectUserAuthInfoForApp", "checkMmsCode", "uploadPhoneUserAuthInfo", "uploadUserAuthInfo",
				"undoAuthInfo", "getMyRecommendInfo", "updateRecommendor", "recommendFriend", "getOneRecommened",
				"getTwoRecommened", "getAllBasesOfCertificationAuthority", "selectAllOrgAuthByUser", "selectOneOrgAuth",
				"getAgent", "uploadOrgAuthInfo", "cancelOrgAuthByOrg", "applicationPersonnelToAdd",
				"selectTeacherAuthOrgList", "judgeTeacherAuthInfo", "uploadTeacherAuthInfo", "selectTeacherAuthInfoById",
				"deleteTeacherAuthInfo", "passTeacherAuthInfoByOrgManage", "refuseTeacherAuthInfoByOrgManage");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		if (request.user() == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "selectUserAuthInfoForApp":
			return personalAuth(request);
		case "checkMmsCode":
			return Answer.state(smsCode(request, null, request.param("mmsCode", "")) != null ? "1" : "2");
		case "uploadPhoneUserAuthInfo":
			return applyPersonal(request, false);
		case "uploadUserAuthInfo":
			return applyPersonal(request, true);
		case "undoAuthInfo":
			return undoPersonal(request);
		case "getMyRecommendInfo":
			return referrer(request);
		case "updateRecommendor":
			return setReferrer(request);
		case "recommendFriend":
			return befriendReferrer(request);
		case "getOneRecommened":
			return referrals(request, false);
		case "getTwoRecommened":
			return referrals(request, true);
		case "getAllBasesOfCertificationAuthority":
			return Answer.json(new Row(prices()).with("state", "1"));
		case "selectAllOrgAuthByUser":
			return orgsToVerify(request);
		case "selectOneOrgAuth":
			return orgAuth(request);
		case "getAgent":
			return agents();
		case "uploadOrgAuthInfo":
			return applyForOrg(request);
		case "cancelOrgAuthByOrg":
			return cancelOrgAuth(request);
		case "applicationPersonnelToAdd":
			return askForMembers(request);
		case "selectTeacherAuthOrgList":
			return Answer.ok("orgInfoList", OrgRoutes.joinedOrgs(server.store, request.user()));
		case "judgeTeacherAuthInfo":
			return Answer.state(verifiedOrg(request.intParam("teacherAuthInfo.org_id", 0)) != null ? "1" : "2");
		case "uploadTeacherAuthInfo":
			return applyAsTeacher(request);
		case "selectTeacherAuthInfoById":
			return teacherAuth(request);
		case "deleteTeacherAuthInfo":
			return cancelTeacherAuth(request);
		case "passTeacherAuthInfoByOrgManage":
			return judgeTeacher(request, PASSED);
		case "refuseTeacherAuthInfoByOrgManage":
			return judgeTeacher(request, REFUSED);
		default:
			return Answer.error(404);
		}
	}

	private Table users() {
		return server.store.table(Store.USERS);
	}

	private Answer personalAuth(Request request) {
		Row auth = server.store.table(USER_AUTHS).first("user_stag", request.user());
		return Answer.ok("states", auth == null ? "" : auth.str("kind"), "userAuthInfoForApp", auth);
	}

	/**
	 * The SMS code of that type the session user was sent (to that phone, when given), null when it
	 * doesn't match.
	 */
	private Row smsCode(Request request, String phone, String code) {
		Row sent = phone == null
				? server.store.table(AccountRoutes.SMS_CODES).first("user_stag", request.user(), "type", request.param("type", ""))
				: server.store.table(AccountRoutes.SMS_CODES).first("user_stag", request.user(), "type", request.param("type", ""), "phone", phone);
		return sent != null && sent.is("code", code.trim()) ? sent : null;
	}

	private boolean usedByOther(String field, String value, String userStag) {
		for (Row user : users().where(field, value)) {
			if (!user.is("user_stag", userStag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An application by phone (passes with the right SMS code) or by ID card (with its picture,
	 * then waits for review). "states": 1 done, 2 an application is already waiting, 3 no card
	 * picture, 4 the phone or 5 the mail is another account's, 6 wrong SMS code, 7 no picture file.
	 */
	private Answer applyPersonal(Request request, boolean byCard) {
		String userStag = request.user();
		Row user = server.store.user(userStag);
		Table auths = server.store.table(USER_AUTHS);
		Row auth = auths.first("user_stag", userStag);
		String phone = request.param("userAuthInfo.phone_no", "");
		Request.Upload pic = request.file("pic");
		String state = auth != null && auth.is("states", "C") ? "2"
				: byCard && (pic == null || pic.data.length == 0) ? "3"
				: byCard && !FileStore.contentType(pic.fileName).startsWith("image/") ? "7"
				: usedByOther("phone", phone, userStag) ? "4"
				: request.has("userAuthInfo.mail") && usedByOther("mail", request.param("userAuthInfo.mail"), userStag) ? "5"
				: smsCode(request, phone, request.param("phoneCode", "")) == null ? "6" : "1";
		if (!"1".equals(state)) {
			return Answer.json(Row.of("state", "1", "states", state));
		}
		Table codes = server.store.table(AccountRoutes.SMS_CODES);
		codes.delete(smsCode(request, phone, request.param("phoneCode", "")).id());
		if (auth == null) {
			auth = auths.insert(Row.of("user_stag", userStag, "auth_count", 0));
		}
		for (String field : AUTH_FIELDS) {
			auth.put(field, request.param("userAuthInfo." + field));
		}
		auth.put("auth_type", request.param("type"));
		auth.put("file_path", user.get("file_path"));
		auth.put("auth_count", auth.num("auth_count") + 1);
		auth.put("create_time", BackendServer.now());
		auth.put("modify_time", BackendServer.now());
		auth.remove("pass_time");
		if (byCard) {
			String name = System.currentTimeMillis() + "_" + pic.fileName;
			server.files.put("upload/commonUser/" + user.str("file_path") + "/" + userStag + "/userAuth/" + name, pic.data);
			auth.put("card_picture", name);
			auth.put("kind", "b");
			auth.put("states", "C");
		} else {
			auth.put("card_picture", null);
			auth.put("kind", "a");
			auth.put("states", "P");
			auth.put("pass_time", BackendServer.now());
			user.put("states", "a");
			user.put("real_name", auth.get("real_name"));
		}
		return Answer.json(Row.of("state", "1", "states", "1"));
	}

	/**
	 * Cancels the user's waiting application: "states" "b" when done.
	 */
	private Answer undoPersonal(Request request) {
		Row auth = server.store.table(USER_AUTHS).get(request.intParam("id", 0));
		if (auth == null || !auth.is("user_stag", request.user()) || !auth.is("states", "C")) {
			return Answer.json(Row.of("state", "1", "states", "2"));
		}
		auth.put("states", "D");
		auth.put("modify_time", BackendServer.now());
		return Answer.json(Row.of("state", "1", "states", "b"));
	}

	private static Row person(Row user) {
		Row person = new Row();
		for (String field : PERSON) {
			person.put(field, user.get(field));
		}
		person.put("id", user.get("id"));
		return person;
	}

	/**
	 * The user's referrer; recommendor_id "" when none is set.
	 */
	private Answer referrer(Request request) {
		String referrerStag = server.store.user(request.user()).str("recommendor_id");
		Row referrer = server.store.user(referrerStag);
		Row info = referrer == null ? Row.of("recommendor_id", "") : person(referrer);
		info.put("recommendor_id", referrer == null ? "" : referrer.str("user_stag"));
		return Answer.ok("recommendor", info);
	}

	/**
	 * Sets the referrer once: "2" no such user, "3" a referrer is already set, "4" oneself.
	 */
	private Answer setReferrer(Request request) {
		Row user = server.store.user(request.user());
		Row referrer = server.store.user(request.param("user_stag"));
		if (referrer == null) {
			return Answer.state("2");
		}
		if (user.str("recommendor_id") != null && user.str("recommendor_id").length() > 0) {
			return Answer.state("3");
		}
		if (referrer == user) {
			return Answer.state("4");
		}
		user.put("recommendor_id", referrer.str("user_stag"));
		return Answer.ok();
	}

	/**
	 * The user and the referrer become friends both ways at once, without a request: "2" for anyone
	 * but the user's referrer, or one who has blacklisted the other.
	 */
	private Answer befriendReferrer(Request request) {
		String user = request.user();
		String referrer = request.param("friendInfo.friend_stag", "");
		Row mine = MessagesRoutes.friendRow(server.store, user, referrer);
		Row theirs = MessagesRoutes.friendRow(server.store, referrer, user);
		if (!server.store.user(user).is("recommendor_id", referrer) || (mine != null && mine.is("status", -1))
				|| (theirs != null && theirs.is("status", -1))) {
			return Answer.state("2");
		}
		Table friends = server.store.table(MessagesRoutes.FRIENDS);
		if (mine == null) {
			mine = friends.insert(Row.of("user_stag", user, "friend_stag", referrer, "remark",
					request.param("friendInfo.remark"), "create_time", BackendServer.now()));
		}
		if (theirs == null) {
			theirs = friends.insert(Row.of("user_stag", referrer, "friend_stag", user, "remark",
					server.store.user(user).get("display_name"), "create_time", BackendServer.now()));
		}
		mine.put("status", 1);
		theirs.put("status", 1);
		return Answer.ok();
	}

	/**
	 * The users whom the user (or recommendor_user_stag) referred, or, for the second degree, whom
	 * those referred; paged by page.currentPage.
	 */
	private Answer referrals(Request request, boolean second) {
		String referrer = request.param("recommendor_user_stag", request.user());
		List<String> referrers = new ArrayList<String>();
		referrers.add(referrer);
		if (second) {
			referrers.clear();
			for (Row direct : users().where("recommendor_id", referrer)) {
				referrers.add(direct.str("user_stag"));
			}
		}
		List<Row> found = new ArrayList<Row>();
		for (Row user : users().all()) {
			if (referrers.contains(user.str("recommendor_id"))) {
				found.add(person(user));
			}
		}
		return Tables.page(request, found, second ? "basicUserTwoList" : "basicUserList", "id", "asc", true);
	}

	// ---- org verification ----

	private Row prices() {
		return server.store.table("authPrices").all().get(0);
	}

	/**
	 * The org's verification that is waiting or passed (or the last refused), null when none.
	 */
	static Row currentOrgAuth(Store store, int orgId) {
		Row current = null;
		for (Row auth : store.table(ORG_AUTHS).where("org_id", orgId, "cancel_state", 0)) {
			current = auth;
		}
		return current;
	}

	/**
	 * The org's passed verification, null when it has none.
	 */
	Row verifiedOrg(int orgId) {
		Row auth = currentOrgAuth(server.store, orgId);
		return auth != null && auth.num("state") == PASSED ? auth : null;
	}

	/**
	 * The orgs the user administers, each with the state of its verification (0 none) and auth_id.
	 */
	private Answer orgsToVerify(Request request) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : OrgRoutes.managedOrgs(server.store, request.user())) {
			if (OrgRoutes.isAdmin(server.store, org.id(), request.user())) {
				Row auth = currentOrgAuth(server.store, org.id());
				orgs.add(new Row(org).with("state", auth == null ? 0 : auth.num("state")).with("auth_id",
						auth == null ? 0 : auth.id()));
			}
		}
		return Tables.page(request, orgs, "orgInfoList", "id", "desc", true);
	}

	/**
	 * One verification, for the org's admin.
	 */
	private Answer orgAuth(Request request) {
		Row auth = server.store.table(ORG_AUTHS).get(request.intParam("id", 0));
		if (auth == null || !OrgRoutes.isAdmin(server.store, auth.num("org_id"), request.user())) {
			return Answer.state("2");
		}
		Row info = new Row(auth).with("org_name", OrgRoutes.org(server.store, auth.num("org_id")).get("org_name"));
		return Answer.ok("orgAuthInfoTwo", info.with("display_name", server.store.user(auth.str("user_stag")).get("display_name")));
	}

	/**
	 * The agents an org may apply through: those whose agent application passed (the agent area's
	 * "agents", state 2).
	 */
	private Answer agents() {
		return Answer.ok("orgAuthInfo1", server.store.table("agents").where("state", PASSED));
	}

	/**
	 * The admin applies for the org's verification: "3" one is waiting or passed, "4" the
	 * description is too long, "5" fewer people than members, "7" no picture; "0" not the admin.
	 * The fee is the catalogue's: (net_cash + more_than_100 for each person above 20) times the
	 * years (org_auth_date_scope).
	 */
	private Answer applyForOrg(Request request) {
		int orgId = request.intParam("orgAuthInfo.org_id", 0);
		Row current = currentOrgAuth(server.store, orgId);
		Request.Upload pic = request.file("pic");
		int people = request.intParam("orgAuthDetail.org_auth_numbers", 20);
		int years = request.intParam("orgAuthDetail.org_auth_date_scope", 1);
		if (!OrgRoutes.isAdmin(server.store, orgId, request.user())) {
			return Answer.state("0");
		}
		String state = current != null && current.num("state") != REFUSED ? "3"
				: request.param("orgAuthInfo.org_description", "").length() > OrgRoutes.MAX_COMMENTS ? "4"
				: people < Math.max(20, OrgRoutes.memberStags(server.store, orgId).size()) ? "5"
				: pic == null || !FileStore.contentType(String.valueOf(pic.fileName)).startsWith("image/") ? "7" : "1";
		if (!"1".equals(state)) {
			return Answer.state(state);
		}
		Row user = server.store.user(request.user());
		Row prices = prices();
		String name = System.currentTimeMillis() + "_" + pic.fileName;
		server.files.put("upload/commonUser/" + user.str("file_path") + "/" + user.str("user_stag") + "/orgAuth/" + name, pic.data);
		Row auth = Row.of("org_id", orgId, "user_stag", user.get("user_stag"), "file_path", user.get("file_path"),
				"card_picture", name, "type", request.intParam("orgAuthInfo.type", 2),
				"auth_duration", String.valueOf(12 * years), "org_auth_numbers", people, "org_auth_date_scope", years,
				"org_auth_money", (double) (prices.num("net_cash") + prices.num("more_than_100") * (people - 20)) * years,
				"state", WAITING, "cancel_state", 0, "create_time", BackendServer.now(), "modify_time", BackendServer.now());
		for (String field : new String[] { "phone_no", "organization_code", "org_description" }) {
			auth.put(field, request.param("orgAuthInfo." + field));
		}
		auth.put("agent_goal", request.param("agent_goal"));
		server.store.table(ORG_AUTHS).insert(auth);
		return Answer.ok("id", auth.id());
	}

	/**
	 * The admin cancels the org's verification while it waits.
	 */
	private Answer cancelOrgAuth(Request request) {
		Row auth = server.store.table(ORG_AUTHS).get(request.intParam("orgAuthInfo.id", 0));
		if (auth == null || !auth.is("org_id", request.param("orgAuthInfo.org_id")) || auth.num("state") != WAITING
				|| !OrgRoutes.isAdmin(server.store, auth.num("org_id"), request.user())) {
			return Answer.state("2");
		}
		auth.put("cancel_state", 1);
		auth.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * The admin of a verified org asks for more members, at more_than_100 a person a year; an agent
	 * reviews it.
	 */
	private Answer askForMembers(Request request) {
		int orgId = request.intParam("orgAddMembers.org_id", 0);
		Row auth = verifiedOrg(orgId);
		int people = request.intParam("orgAddMembers.org_add_member", 0);
		if (auth == null || people <= 0 || !OrgRoutes.isAdmin(server.store, orgId, request.user())) {
			return Answer.state("2");
		}
		Row added = server.store.table(ADD_MEMBERS).insert(Row.of("org_id", orgId, "org_auth_id", auth.id(),
				"user_stag", request.user(), "org_add_member", people, "money",
				(double) prices().num("more_than_100") * people * auth.num("org_auth_date_scope"), "state", 0,
				"create_time", BackendServer.now()));
		return Answer.ok("id", added.id());
	}

	// ---- famous-teacher verification ----

	/**
	 * The user's verification that is waiting or passed, null when none.
	 */
	private Row teacherAuthOf(String userStag) {
		for (Row auth : server.store.table(TEACHER_AUTHS).where("user_stag", userStag)) {
			if (auth.num("state") != REFUSED) {
				return auth;
			}
		}
		return null;
	}

	/**
	 * The member's verification in that org, waiting or passed, for the org's member list
	 * (teacher_auth_id, teacher_auth_state).
	 */
	public static Row withTeacherAuth(Store store, int orgId, Row member) {
		for (Row auth : store.table(TEACHER_AUTHS).where("org_id", orgId, "user_stag", member.get("user_stag"))) {
			if (auth.num("state") != REFUSED) {
				member.put("teacher_auth_id", auth.id());
				member.put("teacher_auth_state", auth.num("state"));
			}
		}
		return member;
	}

	/**
	 * A member of a verified org applies with the certificate (teacher_prove_pic) and the honours
	 * (prove_pic): "2" not a member of a verified org or without pictures, "3" an application waits
	 * or passed.
	 */
	private Answer applyAsTeacher(Request request) {
		int orgId = request.intParam("teacherAuthInfo.org_id", 0);
		Request.Upload certificate = request.file("teacher_prove_pic");
		List<Request.Upload> honours = request.files.get("prove_pic");
		if (verifiedOrg(orgId) == null || !OrgRoutes.isMember(server.store, orgId, request.user()) || certificate == null
				|| honours == null || honours.isEmpty()) {
			return Answer.state("2");
		}
		if (teacherAuthOf(request.user()) != null) {
			return Answer.state("3");
		}
		Row user = server.store.user(request.user());
		String folder = "upload/commonUser/" + user.str("file_path") + "/" + user.str("user_stag") + "/teacherAuth/";
		long now = System.currentTimeMillis();
		server.files.put(folder + now + "_" + certificate.fileName, certificate.data);
		Row auth = server.store.table(TEACHER_AUTHS).insert(Row.of("user_stag", user.get("user_stag"), "org_id", orgId,
				"org_name", OrgRoutes.org(server.store, orgId).get("org_name"), "teacher_prove",
				now + "_" + certificate.fileName, "state", WAITING, "file_path", user.get("file_path"), "create_time",
				BackendServer.now()));
		for (int i = 0; i < honours.size(); i++) {
			String name = now + "_" + i + "_" + honours.get(i).fileName;
			server.files.put(folder + name, honours.get(i).data);
			server.store.table(TEACHER_PICS).insert(Row.of("teacher_auth_info_id", auth.id(), "teacher_auth_pic_name",
					name, "create_time", BackendServer.now()));
		}
		return Answer.ok("id", auth.id());
	}

	/**
	 * With teacherAuthInfo.id, that verification for the admin of its org; else the user's own
	 * (state "3" when none waits or passed).
	 */
	private Answer teacherAuth(Request request) {
		Row auth;
		if (request.has("teacherAuthInfo.id")) {
			auth = server.store.table(TEACHER_AUTHS).get(request.intParam("teacherAuthInfo.id", 0));
			if (auth == null || !OrgRoutes.isAdmin(server.store, auth.num("org_id"), request.user())) {
				return Answer.state("2");
			}
		} else {
			auth = teacherAuthOf(request.user());
			if (auth == null) {
				return Answer.state("3");
			}
		}
		return Answer.ok("teacherAuthInfoTo", auth, "teacherAuthInfoMoreList",
				server.store.table(TEACHER_PICS).where("teacher_auth_info_id", auth.id()));
	}

	/**
	 * The teacher withdraws a waiting application.
	 */
	private Answer cancelTeacherAuth(Request request) {
		Row auth = server.store.table(TEACHER_AUTHS).get(request.intParam("teacherAuthInfo.id", 0));
		if (auth == null || !auth.is("user_stag", request.user()) || auth.num("state") != WAITING) {
			return Answer.state("2");
		}
		server.store.table(TEACHER_AUTHS).delete(auth.id());
		for (Row pic : server.store.table(TEACHER_PICS).where("teacher_auth_info_id", auth.id())) {
			server.store.table(TEACHER_PICS).delete(pic.id());
		}
		return Answer.ok();
	}

	/**
	 * Only the admin of the org applied to passes or refuses a waiting application.
	 */
	private Answer judgeTeacher(Request request, int state) {
		Row auth = server.store.table(TEACHER_AUTHS).get(request.intParam("teacherAuthInfo.id", 0));
		if (auth == null || auth.num("state") != WAITING
				|| !OrgRoutes.isAdmin(server.store, auth.num("org_id"), request.user())) {
			return Answer.state("2");
		}
		auth.put("state", state);
		auth.put("handle_time", BackendServer.now());
		auth.put("handle_user_stag", request.user());
		return Answer.ok();
	}
}
