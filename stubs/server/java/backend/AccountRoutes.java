/*
 * Stand-in for the app's backend (which can't be had): accounts and sessions. Login
 * (userLogin: 1 user, 2 system admin, 3 area admin by the user's role; 4 wrong account or
 * password; 7 captcha needed after CAPTCHA_AFTER failed tries, 6 wrong captcha; 5 locked for
 * LOCK_MINUTES after LOCK_AFTER failures, "info" the minutes left), the session user
 * (getLoginUserInfo, the app's R.string.userinfo), the 10 s session poll (getUnReadMsgNums:
 * 0 no session user, 2 the account logged in elsewhere since), logout, registration with the
 * captcha, SMS codes, password changes, the profile, the avatar, tags, points and the IM token.
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountRoutes implements Router.Routes {

	public static final String SMS_CODES = "smsCodes";

	static final int CAPTCHA_AFTER = 3;
	static final int LOCK_AFTER = 6;
	static final int LOCK_MINUTES = 10;

	/**
	 * Stored with a user but never sent back.
	 */
	static final String[] SECRET = { "pass_word", "login_failures", "locked_until", "login_count", "role" };

	/**
	 * The profile fields redifyUserDetails may change, sent as "detailUser.<field>".
	 */
	static final String[] PROFILE = { "birth_date", "introduction", "location_province", "location_city",
			"location_town", "mail", "nick_name", "sex" };

	private static final String PORTRAIT_UPLOAD = "portrait";

	private final BackendServer server;
	private final Random random = new Random();

	public AccountRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "validateImg", "checkValidateImg", "userLogin", "getLoginUserInfo", "getUnReadMsgNums",
				"loginOut", "checkPhone", "checkMailName", "userRegister", "sendMmsCode", "updatePhonePassword",
				"resetPwd", "redifyUserDetails", "uploadPic", "cutPic", "getBasicUserInfoByUserStags",
				"selectUserPointByUser", "getRongYunToken", "getLableTagBySelect");
		tables.list("selectLableTag", "lableTags", "lableTag11").mine("user_stag").all().orderBy("id", "asc");
		tables.create("insertLableTag", "lableTags").mine("user_stag").fields("lable").unique("lable");
		tables.delete("deleteLableTag", "lableTags").mine("user_stag");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		switch (name) {
		case "validateImg":
			return captcha(request);
		case "checkValidateImg":
			return Answer.state(captchaMatches(request, request.param("yzm")) ? "1" : "2");
		case "userLogin":
			return login(request);
		case "getLoginUserInfo":
			return request.user() == null ? Answer.notLoggedIn()
					: Answer.ok("basicUserTo", publicUser(server.store.user(request.user())));
		case "getUnReadMsgNums":
			return unread(request);
		case "loginOut":
			if (request.session != null) {
				request.session.user = null;
			}
			return Answer.ok();
		case "checkPhone":
			return !request.has("phone") ? Answer.state("0")
					: Answer.state(users().first("phone", request.param("phone")) != null ? "1" : "2");
		case "checkMailName":
			return !request.has("mail") ? Answer.state("0")
					: Answer.state(usedByOther("mail", request.param("mail"), request.user()) ? "1" : "2");
		case "userRegister":
			return register(request);
		case "sendMmsCode":
			return sendSms(request);
		case "updatePhonePassword":
			return resetByPhone(request);
		case "resetPwd":
			return changePassword(request);
		case "redifyUserDetails":
			return editProfile(request);
		case "uploadPic":
			return uploadPortrait(request);
		case "cutPic":
			return cutPortrait(request);
		case "getBasicUserInfoByUserStags":
			return basicUsers(request);
		case "selectUserPointByUser":
			return points(request);
		case "getRongYunToken":
			return imToken(request);
		case "getLableTagBySelect":
			return tagChoices(request);
		default:
			return Answer.error(404);
		}
	}

	private Table users() {
		return server.store.table(Store.USERS);
	}

	/**
	 * The account an entered name stands for: its 尚课号 (user_stag), phone or mail.
	 */
	private Row findUser(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		Row user = users().first("user_stag", name);
		if (user == null) {
			user = users().first("phone", name);
		}
		if (user == null) {
			user = users().first("mail", name);
		}
		return user;
	}

	private boolean usedByOther(String field, String value, String userStag) {
		for (Row user : users().where(field, value)) {
			if (!user.is("user_stag", userStag)) {
				return true;
			}
		}
		return false;
	}

	static Row publicUser(Row user) {
		return user.copyWithout(SECRET);
	}

	static String portraitPath(Row user) {
		return "upload/commonUser/" + user.str("file_path") + "/" + user.str("user_stag") + "/portrait/"
				+ user.str("personPic");
	}

	private Answer captcha(Request request) throws Exception {
		Sessions.Session session = request.session != null ? request.session : server.sessions.create();
		session.captcha = Captcha.newCode();
		BackendServer.captchaMade(session, session.captcha);
		return Answer.bytes(Captcha.png(session.captcha), "image/png").cookie(session);
	}

	private boolean captchaMatches(Request request, String typed) {
		return request.session != null && request.session.captcha != null && typed != null
				&& request.session.captcha.equalsIgnoreCase(typed.trim());
	}

	private Answer login(Request request) {
		Row user = findUser(request.param("userDefault"));
		long now = System.currentTimeMillis();
		if (user != null && user.dbl("locked_until") > now) {
			long minutes = (long) Math.ceil((user.dbl("locked_until") - now) / 60000.0);
			return Answer.json(Row.of("state", "5", "info", String.valueOf(minutes)));
		}
		if (user != null && user.num("login_failures") >= CAPTCHA_AFTER) {
			if (!request.has("validCode")) {
				return Answer.state("7");
			}
			if (!captchaMatches(request, request.param("validCode"))) {
				return Answer.state("6");
			}
			request.session.captcha = null;
		}
		if (user == null || !user.is("pass_word", request.param("pass_word", ""))) {
			if (user != null) {
				int failures = user.num("login_failures") + 1;
				if (failures >= LOCK_AFTER) {
					user.put("locked_until", now + LOCK_MINUTES * 60000L);
					user.put("login_failures", CAPTCHA_AFTER);
					return Answer.json(Row.of("state", "5", "info", String.valueOf(LOCK_MINUTES)));
				}
				user.put("login_failures", failures);
			}
			return Answer.state("4");
		}
		user.put("login_failures", 0);
		Sessions.Session session = request.session != null ? request.session : server.sessions.create();
		server.sessions.login(session, user.str("user_stag"));
		boolean first = user.num("login_count") == 0;
		user.put("login_count", user.num("login_count") + 1);
		server.store.table(ReportRoutes.LOGINS).insert(Row.of("user_stag", user.str("user_stag"), "create_time",
				BackendServer.now()));
		int role = user.num("role") == 0 ? 1 : user.num("role");
		return Answer.json(Row.of("state", String.valueOf(role), "statues", first)).cookie(session);
	}

	private Answer unread(Request request) {
		Sessions.Session session = request.session;
		if (session == null || session.user == null) {
			return Answer.notLoggedIn();
		}
		if (session.replaced) {
			return Answer.state("2");
		}
		return Answer.ok("nums", MessagesRoutes.unread(server.store, session.user));
	}

	private Answer register(Request request) {
		String password = request.param("basicUser.pass_word", "");
		String phone = request.param("phone", "");
		String recommendor = request.param("basicUser.recommendor_id", "");
		if (!captchaMatches(request, request.param("validCode"))) {
			return Answer.state("2");
		}
		if (password.length() == 0 || !password.equals(request.param("confirm_password"))
				|| !request.has("display_name") || (phone.length() > 0 && users().first("phone", phone) != null)) {
			return Answer.state("0");
		}
		if (recommendor.length() > 0 && server.store.user(recommendor) == null) {
			return Answer.state("3");
		}
		request.session.captcha = null;
		String userStag = nextUserStag();
		users().insert(Row.of("user_stag", userStag, "display_name", request.param("display_name"),
				"nick_name", request.param("display_name"), "pass_word", password, "phone", phone,
				"recommendor_id", recommendor, "file_path", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()),
				"personPic", "person.jpg", "tokens", 0, "tickets", "0", "states", "", "org_states", 0,
				"edu_rank", "ordinary", "role", 1, "create_time", BackendServer.now()));
		return Answer.ok("user_stag", userStag);
	}

	/**
	 * The next 尚课号: one above the highest number in use, from 100001.
	 */
	private String nextUserStag() {
		long highest = 100000;
		for (Row user : users().all()) {
			try {
				highest = Math.max(highest, Long.parseLong(user.str("user_stag")));
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return String.valueOf(highest + 1);
	}

	/**
	 * type "Findpassword" needs a registered phone ("6" otherwise); for the other types the phone
	 * must not belong to another account ("7").
	 */
	private Answer sendSms(Request request) {
		String phone = request.param("phone", "");
		String type = request.param("type", "");
		if (phone.length() == 0) {
			return Answer.state("0");
		}
		if ("Findpassword".equals(type) ? users().first("phone", phone) == null
				: usedByOther("phone", phone, request.user())) {
			return Answer.state("Findpassword".equals(type) ? "6" : "7");
		}
		Table codes = server.store.table(SMS_CODES);
		for (Row old : codes.where("phone", phone, "type", type)) {
			codes.delete(old.id());
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.insert(Row.of("phone", phone, "type", type, "code", code, "user_stag", request.user(), "create_time",
				BackendServer.now()));
		// The code is only written to stdout, and smsCodeFor reads it back from the codes table.
		// No text message reaches the phone, unlike a real backend, which sends the code by SMS.
		BackendServer.log("SMS code for " + phone + " (" + type + "): " + code);
		return Answer.ok();
	}

	private Answer resetByPhone(Request request) {
		String password = request.param("pass_word", "");
		if (password.length() == 0 || !password.equals(request.param("comfirm_word"))) {
			return Answer.state("7");
		}
		Row user = users().first("phone", request.param("phone", ""));
		if (user == null) {
			return Answer.state("6");
		}
		Table codes = server.store.table(SMS_CODES);
		Row code = codes.first("phone", user.str("phone"), "type", request.param("type", ""));
		if (code == null || !code.is("code", request.param("phoneCode", "").trim())) {
			return Answer.state("5");
		}
		codes.delete(code.id());
		user.put("pass_word", password);
		user.put("login_failures", 0);
		user.remove("locked_until");
		return Answer.ok();
	}

	private Answer changePassword(Request request) {
		String user = request.user();
		if (user == null) {
			return Answer.json(Row.of("state", "0", "statues", false));
		}
		if ((request.has("user_stag") && !user.equals(request.param("user_stag"))) || !request.has("newPasswd")) {
			return Answer.json(Row.of("state", "2", "statues", false));
		}
		server.store.user(user).put("pass_word", request.param("newPasswd"));
		return Answer.json(Row.of("state", "1", "statues", true));
	}

	private Answer editProfile(Request request) {
		String userStag = request.user();
		if (userStag == null) {
			return Answer.notLoggedIn();
		}
		String mail = request.param("detailUser.mail", "");
		String phone = request.param("phone", "");
		if ((mail.length() > 0 && usedByOther("mail", mail, userStag))
				|| (phone.length() > 0 && usedByOther("phone", phone, userStag))) {
			return Answer.state("2");
		}
		Row user = server.store.user(userStag);
		for (String field : PROFILE) {
			if (request.param("detailUser." + field) != null) {
				user.put(field, request.param("detailUser." + field));
			}
		}
		if (request.has("detailUser.nick_name")) {
			user.put("display_name", request.param("detailUser.nick_name"));
		}
		if (request.param("phone") != null) {
			user.put("phone", phone);
		}
		return Answer.ok();
	}

	/**
	 * Keeps the picture (base64) for the session until cutPic crops it into the portrait.
	 */
	private Answer uploadPortrait(Request request) {
		if (request.user() == null) {
			return Answer.notLoggedIn();
		}
		if (!request.has("base64")) {
			return Answer.state("2");
		}
		request.session.values.put(PORTRAIT_UPLOAD, Base64.getMimeDecoder().decode(request.param("base64")));
		return Answer.ok();
	}

	/**
	 * Crops the picture uploaded last (or else the current portrait) to image.x/y/width/height and
	 * stores it as the user's portrait named personPic.
	 */
	private Answer cutPortrait(Request request) throws Exception {
		String userStag = request.user();
		if (userStag == null) {
			return Answer.notLoggedIn();
		}
		Row user = server.store.user(userStag);
		byte[] source = (byte[]) request.session.values.remove(PORTRAIT_UPLOAD);
		if (source == null) {
			source = server.files.get(portraitPath(user));
		}
		BufferedImage image = source == null ? null : ImageIO.read(new ByteArrayInputStream(source));
		if (image == null || !request.has("personPic")) {
			return Answer.state("2");
		}
		int x = Math.min(Math.max(0, request.intParam("image.x", 0)), image.getWidth() - 1);
		int y = Math.min(Math.max(0, request.intParam("image.y", 0)), image.getHeight() - 1);
		int width = request.intParam("image.width", 0);
		int height = request.intParam("image.height", 0);
		width = width <= 0 ? image.getWidth() - x : Math.min(width, image.getWidth() - x);
		height = height <= 0 ? image.getHeight() - y : Math.min(height, image.getHeight() - y);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image.getSubimage(x, y, width, height), "png", out);
		user.put("personPic", request.param("personPic"));
		server.files.put(portraitPath(user), out.toByteArray());
		return Answer.ok();
	}

	private Answer basicUsers(Request request) {
		List<Row> list = new ArrayList<Row>();
		for (String userStag : request.param("user_stags", "").split(",")) {
			Row user = server.store.user(userStag.trim());
			if (user != null) {
				list.add(Row.of("user_stag", user.get("user_stag"), "mail", user.get("mail"),
						"display_name", user.get("display_name"), "personPic", user.get("personPic"),
						"userPic", portraitPath(user), "file_path", user.get("file_path")));
			}
		}
		return Answer.ok("basicUserToList", list);
	}

	/**
	 * The user's point counters; each *_point is the sum of its counters (co_, li_, ex_, ev_,
	 * ot_) and sumPoint the sum of those.
	 */
	private Answer points(Request request) {
		String userStag = request.user();
		if (userStag == null) {
			return Answer.notLoggedIn();
		}
		return Answer.ok("userPointInfo", pointsOf(server.store, userStag));
	}

	static Row pointsOf(Store store, String userStag) {
		Table table = store.table("userPoints");
		Row row = table.first("user_stag", userStag);
		if (row == null) {
			row = table.insert(Row.of("user_stag", userStag, "create_time", BackendServer.now()));
		}
		Row info = new Row(row);
		String[][] groups = { { "coordinary_point", "co_" }, { "listen_point", "li_" }, { "explain_point", "ex_" },
				{ "evaluate_point", "ev_" }, { "other_point", "ot_" } };
		int sum = 0;
		for (String[] group : groups) {
			int points = 0;
			for (Map.Entry<String, Object> field : row.entrySet()) {
				if (field.getKey().startsWith(group[1])) {
					points += row.num(field.getKey());
				}
			}
			info.put(group[0], points);
			sum += points;
		}
		info.put("sumPoint", sum);
		return info;
	}

	/**
	 * The user's IM token, made once; the app hands it to RongIM.connect.
	 */
	private Answer imToken(Request request) {
		String userStag = request.user();
		if (userStag == null) {
			return Answer.json(Row.of("results", Row.of("state", "0")));
		}
		Table tokens = server.store.table("imTokens");
		Row token = tokens.first("user_stag", userStag);
		if (token == null) {
			// The token is a random UUID made here. It is not one issued by RongCloud's server
			// API, which is where a real backend gets the token that RongIM.connect uses.
			token = tokens.insert(Row.of("user_stag", userStag, "token", UUID.randomUUID().toString()));
		}
		return Answer.json(Row.of("results", Row.of("state", "1", "token", token.str("token"))));
	}

	/**
	 * The tags a user can add, by lableType: the catalogue's grades, subjects or document types.
	 */
	private Answer tagChoices(Request request) {
		String type = request.param("lableType", "");
		String table = "grade".equals(type) ? "grades" : "subject".equals(type) ? "subjects"
				: "doc_type".equals(type) ? "docTypes" : null;
		if (table == null) {
			return Answer.state("2");
		}
		List<Row> choices = new ArrayList<Row>();
		for (Row row : server.store.table(table).all()) {
			choices.add(Row.of("id", row.get("id"), "doc_type".equals(type) ? "doc_Type" : type, row.get(type)));
		}
		return Answer.ok("lableTag11", choices);
	}
}
