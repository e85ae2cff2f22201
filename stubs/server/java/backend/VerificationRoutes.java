/*
 * Stand-in for the app's backend (which can't be had): verification (认证) and referrals (推荐).
 * Personal verification, one application a user ("userAuths"): by phone (uploadPhoneUserAuthInfo,
 * the SMS code sendMmsCode sent proves the phone, so it passes at once: states "P", the user's
 * states "a") or by ID card (uploadUserAuthInfo with the card's picture: states "C", waiting for
 * the platform's review, which no screen of the app does; undoAuthInfo cancels it, "D"). The
 * answer's top-level "states" is the kind of the application ("a" phone, "b" card), "" when none.
 * Referrals: the referrer is the user's recommendor_id (given at registration or set once with
 * updateRecommendor), the direct and indirect referrals are computed from it. Part of the backend
 * stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class VerificationRoutes implements Router.Routes {

	static final String USER_AUTHS = "userAuths";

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
				"getTwoRecommened");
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
}
