/*
 * Stand-in for the app's backend (which can't be had): listening to lessons (听课) and live lessons.
 *
 * A listen lesson is a row of "listenLessons" (HomeRoutes.SHARED reads it): type 1 on demand (a
 * video from the user's resources or a finished chunked upload), 2 live, 3 a video meeting; the
 * creator create_user_stag; is_free 0 free, else paid at "tokens" (on demand: once, for playing;
 * live: per minute watched, billed by the interval); listen_state 0 not started, 1 live, 2 ended;
 * is_delete -1 once deleted; count the viewings. Its audience is limitType USER (limitString the
 * 尚课号s), ORG (the org ids) or NOTLIMIT / none (everyone); a lesson shared (shareListenLessons)
 * reaches those it was shared to as well. Every viewing is a row of "listenRecords" (user, lesson,
 * seconds listened), made by insertListenRecordInfo and timed by trafficRealTimeBillingBenefitSharing.
 *
 * Live streams: the push and play addresses come from the server setting "liveSettings" (seed:
 * stream_url with {host} for the host the app called, pay_interval in minutes); getLiveStream (the
 * owner) gives the push address and names the stream, getPlayStream gives it to viewers only while
 * the lesson is live, destroyLiveStream ends a live. Billing: a live's viewer pays tokens × the
 * interval's minutes at every tick (WalletRoutes.pay, LIVE; the owner is credited), state "3" when
 * the viewer's money doesn't cover it; a paid on-demand lesson is paid once (PLAY) by
 * updateUserTokenAndTicketWhenPlay. Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ListenRoutes implements Router.Routes {

	public static final String LESSONS = "listenLessons";
	public static final String RECORDS = "listenRecords";
	public static final String PURCHASES = "listenPurchases";
	public static final String SETTINGS = "liveSettings";

	public static final int ON_DEMAND = 1;
	public static final int LIVE = 2;

	public static final int NOT_STARTED = 0;
	public static final int LIVE_NOW = 1;
	public static final int ENDED = 2;

	/**
	 * The fields of a lesson that insertListenLesson and updateListenLesson take ("listenLesson.<field>").
	 */
	static final String[] FIELDS = { "type", "title", "school_type", "grade", "subject", "res_version",
			"res_chapter", "res_section", "res_lessonPeriod", "time", "listen_url", "recommend", "is_free", "tokens",
			"live_code", "preview_count" };

	private final BackendServer server;

	public ListenRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "insertListenLesson", "updateListenLesson", "restartListenLesson", "selectListenLessonList",
				"selectMyListenLessonList", "getListenLiveInfoOfMyself", "selectListenLessonById",
				"liveConfig/getLiveStream", "liveConfig/getPlayStream", "liveConfig/getLivePayInterval",
				"liveConfig/destroyLiveStream", "liveConfig/signature", "checkLiveState", "getUserToken",
				"getUserTokenToNew", "updateUserTokenAndTicketWhenPlay", "insertListenRecordInfo",
				"trafficRealTimeBillingBenefitSharing", "selectListenTime");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return name.startsWith("liveConfig/") ? Answer.error(200) : Answer.notLoggedIn();
		}
		int id = request.intParam("id", 0);
		switch (name) {
		case "insertListenLesson":
			return create(request, user);
		case "updateListenLesson":
			return update(request, own(request.intParam("listenLesson.id", 0), user));
		case "restartListenLesson":
			return restart(request, own(request.intParam("listenLesson.id", 0), user));
		case "selectListenLessonList":
			return reachable(request, user);
		case "selectMyListenLessonList":
		case "getListenLiveInfoOfMyself":
			return mine(request, user);
		case "selectListenLessonById":
			return playInfo(visible(id, user), user);
		case "liveConfig/getLiveStream":
			return pushStream(request, own(request.intParam("liveId", 0), user));
		case "liveConfig/getPlayStream":
			return playStream(request, visible(request.intParam("liveId", 0), user));
		case "liveConfig/getLivePayInterval":
			return Answer.json(String.valueOf(payInterval(server.store)));
		case "liveConfig/destroyLiveStream":
			return destroy(own(request.intParam("liveId", 0), user));
		case "liveConfig/signature":
			return Answer.json(signature(user));
		case "checkLiveState":
			return liveState(lessons().get(id));
		case "getUserToken":
			return tokenForPlay(visible(id, user), user);
		case "getUserTokenToNew":
			return tokenForLive(visible(id, user), user);
		case "updateUserTokenAndTicketWhenPlay":
			return payToPlay(request, visible(id, user), user);
		case "insertListenRecordInfo":
			return startRecord(visible(id, user), user);
		case "trafficRealTimeBillingBenefitSharing":
			return bill(request, lessons().get(id), user);
		case "selectListenTime":
			return listenTime(request.intParam("listen_lesson_id", 0), user);
		default:
			return Answer.error(404);
		}
	}

	private Table lessons() {
		return server.store.table(LESSONS);
	}

	/**
	 * The lesson when the user created it and it isn't deleted, else null.
	 */
	private Row own(int id, String user) {
		Row lesson = lessons().get(id);
		return lesson != null && lesson.is("create_user_stag", user) && lesson.num("is_delete") != -1 ? lesson : null;
	}

	/**
	 * The lesson when the user may listen to it (see mayListen), else null.
	 */
	private Row visible(int id, String user) {
		Row lesson = lessons().get(id);
		return lesson != null && mayListen(server.store, lesson, user) ? lesson : null;
	}

	/**
	 * True when the lesson isn't deleted and the user created it, is in its audience (everyone, one
	 * of its persons, a member of one of its orgs) or it was shared to the user.
	 */
	public static boolean mayListen(Store store, Row lesson, String user) {
		if (lesson.num("is_delete") == -1) {
			return false;
		}
		if (lesson.is("create_user_stag", user) || inAudience(store, lesson.str("limitType"), lesson.str("limitString"), user)) {
			return true;
		}
		for (Row share : store.table("shareListenLessons").where("listen_lesson_id", lesson.id())) {
			if (inAudience(store, share.num("share_type") == 1 ? "USER" : share.num("share_type") == 0 ? "ORG" : "NOTLIMIT",
					share.str("share_obj"), user)) {
				return true;
			}
		}
		return false;
	}

	static boolean inAudience(Store store, String limitType, String objects, String user) {
		List<String> listed = objects == null ? new ArrayList<String>() : Arrays.asList(objects.split(","));
		if ("USER".equals(limitType)) {
			return listed.contains(user);
		}
		if ("ORG".equals(limitType)) {
			for (String org : listed) {
				if (org.trim().length() > 0 && OrgRoutes.isMember(store, Integer.parseInt(org.trim()), user)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * The lesson as lists and details show it: with its creator's name and picture.
	 */
	public static Row out(Store store, Row lesson) {
		Row copy = new Row(lesson);
		Row owner = store.user(lesson.str("create_user_stag"));
		if (owner != null) {
			copy.put("display_name", owner.get("display_name"));
			copy.put("personPic", owner.get("personPic"));
			copy.put("file_path", owner.get("file_path"));
		}
		return copy;
	}

	/**
	 * A new lesson: on demand from a resource of the user (listenLesson.resource_id) or a finished
	 * upload (code); live and meetings at listenLesson.time; the audience from liveLimits
	 * ("1:" then "2:NOTLIMIT", "0:" and org ids, or "1:" and 尚课号s); inside a sponsored activity
	 * ("id") as SponsorRoutes.liveRefusal allows. "2" without a title or a video, the id of the new
	 * lesson else.
	 */
	private Answer create(Request request, String user) {
		Row lesson = Row.of("create_user_stag", user, "is_delete", 0, "listen_state", NOT_STARTED, "count", 0);
		for (String field : FIELDS) {
			if (request.has("listenLesson." + field)) {
				lesson.put(field, request.param("listenLesson." + field));
			}
		}
		lesson.put("type", request.intParam("listenLesson.type", ON_DEMAND));
		lesson.put("is_free", request.intParam("listenLesson.is_free", 0));
		lesson.put("tokens", lesson.num("is_free") == 0 ? 0 : Double.parseDouble(request.param("listenLesson.tokens", "0")));
		if (request.intParam("id", 0) > 0) {
			String refused = SponsorRoutes.liveRefusal(server.store, request.intParam("id", 0), user,
					request.param("listenLesson.time"));
			if (refused != null) {
				return Answer.state(refused);
			}
			lesson.put("activity_id", request.intParam("id", 0));
		}
		if (lesson.str("title") == null || lesson.str("title").length() == 0) {
			return Answer.state("2");
		}
		if (lesson.num("type") == ON_DEMAND && !attachVideo(request, lesson, user)) {
			return Answer.state("2");
		}
		String refused = lesson.num("type") == MeetingRoutes.MEETING ? MeetingRoutes.refusal(server.store, request, lesson) : null;
		if (refused != null) {
			return Answer.state(refused);
		}
		String limits = request.param("liveLimits");
		if (limits != null && limits.length() > 4) {
			String kind = limits.substring(2, 3);
			lesson.put("limitType", "0".equals(kind) ? "ORG" : "1".equals(kind) ? "USER" : "NOTLIMIT");
			lesson.put("limitString", "2".equals(kind) ? null : limits.substring(4));
		}
		lesson.put("create_time", BackendServer.now());
		lessons().insert(lesson);
		return Answer.ok("id", lesson.id());
	}

	/**
	 * The lesson's video: the user's resource, or a resource made of the finished upload.
	 */
	private boolean attachVideo(Request request, Row lesson, String user) {
		Row resource = null;
		String resourceId = request.param("listenLesson.resource_id", "");
		if (resourceId.length() > 0) {
			resource = server.store.table(ResourceRoutes.RESOURCES).get(Integer.parseInt(resourceId));
			resource = resource != null && resource.is("user_stag", user) ? resource : null;
		} else if (request.param("code") != null) {
			Row upload = server.uploads.finished(request.param("code"));
			if (upload != null && upload.is("user_stag", user)) {
				byte[] data = server.files.remove(upload.str("path"));
				String fileName = upload.str("fileName");
				resource = server.store.table(ResourceRoutes.RESOURCES).insert(Row.of("user_stag", user,
						"create_user_stag", user, "res_name", fileName, "alias_name", fileName, "resource_type",
						ResourceRoutes.resourceType(fileName), "size", data.length, "is_delete", 0, "upload_code",
						upload.str("code"), "create_time", BackendServer.now()));
				String path = "upload/resource/" + user + "/" + resource.id() + "/" + fileName;
				resource.put("store_path", path);
				server.files.put(path, data);
			}
		}
		if (resource == null) {
			return false;
		}
		lesson.put("resource_id", resource.id());
		lesson.put("resource_type", resource.get("resource_type"));
		lesson.put("store_path", resource.get("store_path"));
		lesson.put("store_path_pre", resource.get("store_path"));
		return true;
	}

	/**
	 * The owner's change: title, introduction, price, state (listen_state) or deletion (is_delete -1).
	 */
	private Answer update(Request request, Row lesson) {
		if (lesson == null) {
			return Answer.state("2");
		}
		for (String field : new String[] { "title", "recommend", "is_free", "tokens", "listen_state", "is_delete" }) {
			if (request.has("listenLesson." + field)) {
				lesson.put(field, request.param("listenLesson." + field));
			}
		}
		lesson.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * An ended live scheduled again: new time, title and price, not started.
	 */
	private Answer restart(Request request, Row lesson) {
		if (lesson == null || lesson.num("type") == ON_DEMAND) {
			return Answer.state("2");
		}
		for (String field : new String[] { "title", "is_free", "tokens", "time" }) {
			if (request.has("listenLesson." + field)) {
				lesson.put(field, request.param("listenLesson." + field));
			}
		}
		lesson.put("listen_state", NOT_STARTED);
		lesson.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * The lessons the user may listen to, of the type asked (page.type; else on demand and live),
	 * searched by title, creator, grade or subject; jsonString maps the id of each limited lesson to
	 * its orgLimit or userLimit, as ListenableLessons reads it.
	 */
	private Answer reachable(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		Row limits = new Row();
		for (Row lesson : lessons().all()) {
			if (typeAsked(request, lesson) && mayListen(server.store, lesson, user)) {
				rows.add(out(server.store, lesson));
				if ("ORG".equals(lesson.str("limitType")) || "USER".equals(lesson.str("limitType"))) {
					limits.put(String.valueOf(lesson.id()), Row.of("ORG".equals(lesson.str("limitType")) ? "orgLimit"
							: "userLimit", Arrays.asList(lesson.str("limitString").split(","))));
				}
			}
		}
		return list(request, rows, "jsonString", Answer.GSON.toJson(limits));
	}

	private static boolean typeAsked(Request request, Row lesson) {
		String type = request.param("page.type", "");
		return type.length() == 0 ? lesson.num("type") != 3 : lesson.is("type", type);
	}

	private Answer mine(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row lesson : lessons().where("create_user_stag", user)) {
			if (lesson.num("is_delete") != -1 && typeAsked(request, lesson)) {
				rows.add(out(server.store, lesson));
			}
		}
		return list(request, rows);
	}

	private Answer list(Request request, List<Row> rows, Object... extra) {
		String text = request.param("page.defaultString", "");
		List<Row> found = new ArrayList<Row>();
		for (Row row : rows) {
			boolean match = text.length() == 0;
			for (String field : new String[] { "title", "display_name", "grade", "subject" }) {
				match = match || (row.str(field) != null && row.str(field).contains(text));
			}
			if (match) {
				found.add(row);
			}
		}
		return Tables.page(request, found, "listenLessons", "create_time", "desc", true, new Row(), extra);
	}

	private Answer playInfo(Row lesson, String user) {
		if (lesson == null) {
			return Answer.state("2");
		}
		if (lesson.num("type") == ON_DEMAND && !server.files.has(lesson.str("store_path"))) {
			return Answer.json(Row.of("state", "3", "listenLessonInfo", lesson));
		}
		return Answer.ok("listenLessonInfo", lesson);
	}

	// ---- live streams ----

	/**
	 * The setting's value: stream_url ({host} the host the app called, then the stream's name) and
	 * pay_interval (minutes).
	 */
	static Row settings(Store store) {
		Row settings = store.table(SETTINGS).first();
		return settings != null ? settings : Row.of("stream_url", "rtmp://{host}/live/", "pay_interval", 1);
	}

	public static int payInterval(Store store) {
		return Math.max(1, settings(store).num("pay_interval"));
	}

	private String streamUrl(Request request, Row lesson) {
		String host = request.host.indexOf(':') > 0 ? request.host.substring(0, request.host.indexOf(':')) : request.host;
		return settings(server.store).str("stream_url").replace("{host}", host) + lesson.str("live_code");
	}

	/**
	 * The push address of the owner's live (its stream named on first use): "Error!" for an
	 * on-demand lesson, one not the user's, or one that ended.
	 */
	private Answer pushStream(Request request, Row lesson) {
		if (lesson == null || lesson.num("type") == ON_DEMAND || lesson.num("listen_state") == ENDED) {
			return Answer.error(200);
		}
		if (lesson.str("live_code") == null || lesson.str("live_code").length() == 0) {
			lesson.put("live_code", "live" + lesson.id() + "_" + UUID.randomUUID().toString().substring(0, 8));
		}
		return Answer.json(streamUrl(request, lesson));
	}

	/**
	 * The play address of a live the user may watch, only while it is live.
	 */
	private Answer playStream(Request request, Row lesson) {
		if (lesson == null || lesson.num("listen_state") != LIVE_NOW || lesson.str("live_code") == null) {
			return Answer.error(200);
		}
		return Answer.json(streamUrl(request, lesson));
	}

	/**
	 * The owner's live ends (a live not yet started stays as it is).
	 */
	private Answer destroy(Row lesson) {
		if (lesson == null) {
			return Answer.state("2");
		}
		if (lesson.num("listen_state") == LIVE_NOW) {
			lesson.put("listen_state", ENDED);
			lesson.put("end_time", BackendServer.now());
		}
		return Answer.ok();
	}

	/**
	 * The user's signature for the live video service, made once per user.
	 */
	private String signature(String user) {
		Table signatures = server.store.table("liveSignatures");
		Row row = signatures.first("user_stag", user);
		if (row == null) {
			row = signatures.insert(Row.of("user_stag", user, "signature",
					UUID.randomUUID().toString().replace("-", ""), "create_time", BackendServer.now()));
		}
		return row.str("signature");
	}

	/**
	 * 1 live, 2 not started, 3 ended, 4 deleted, 5 no such lesson.
	 */
	private Answer liveState(Row lesson) {
		if (lesson == null) {
			return Answer.state("5");
		}
		if (lesson.num("is_delete") == -1) {
			return Answer.state("4");
		}
		int state = lesson.num("listen_state");
		return Answer.state(state == LIVE_NOW ? "1" : state == NOT_STARTED ? "2" : "3");
	}

	// ---- paying and billing ----

	private boolean paidFor(Row lesson, String user) {
		return lesson.num("is_free") == 0 || lesson.dbl("tokens") == 0 || lesson.is("create_user_stag", user)
				|| server.store.table(PURCHASES).first("listen_lesson_id", lesson.id(), "user_stag", user) != null;
	}

	private Row tokenInfo(Row lesson, String user, String state) {
		Row answer = Row.of("state", state, "listenLessonInfo", lesson, "userTokenInfo",
				WalletRoutes.userToken(server.store, user), "paymentKey", WalletRoutes.userKey(user), "userTickets",
				new ArrayList<Row>());
		if ("3".equals(state)) {
			answer.put("transactionNumber", WalletRoutes.newTransaction(server.store, user));
		}
		return answer;
	}

	/**
	 * An on-demand lesson: 1 paid already (or free, or the user's own), 3 to be paid (with a
	 * transaction number for the payment's source), 4 no such lesson.
	 */
	private Answer tokenForPlay(Row lesson, String user) {
		if (lesson == null) {
			return Answer.state("4");
		}
		return Answer.json(tokenInfo(lesson, user, paidFor(lesson, user) ? "1" : "3"));
	}

	/**
	 * A live: 1 the user may watch (with a transaction number), 3 the user's money doesn't cover one
	 * interval of a paid live, 4 no such lesson.
	 */
	private Answer tokenForLive(Row lesson, String user) {
		if (lesson == null) {
			return Answer.state("4");
		}
		if (!lesson.is("create_user_stag", user)
				&& !WalletRoutes.canPay(server.store, user, price(lesson, payInterval(server.store)), "LIVE")) {
			return Answer.state("3");
		}
		Row answer = tokenInfo(lesson, user, "1");
		answer.put("transactionNumber", WalletRoutes.newTransaction(server.store, user));
		return Answer.json(answer);
	}

	/**
	 * What the viewer of a live pays for that many minutes: tokens per minute when paid, else 0.
	 */
	static double price(Row lesson, int minutes) {
		return lesson.num("is_free") == 0 ? 0 : lesson.dbl("tokens") * minutes;
	}

	/**
	 * Before playing: a paid on-demand lesson not paid yet is paid now (PLAY, from the source chosen
	 * for the transaction); "3" when that can't pay it. Answers the lesson with its paths.
	 */
	private Answer payToPlay(Request request, Row lesson, String user) {
		if (lesson == null) {
			return Answer.state("2");
		}
		if (lesson.num("type") == ON_DEMAND && !paidFor(lesson, user)) {
			if (!WalletRoutes.pay(server.store, user, lesson.str("create_user_stag"), lesson.dbl("tokens"), "PLAY",
					request.param("transactionNumber"), Row.of("type", WalletRoutes.PLAY, "resource_id", lesson.id(),
							"title", lesson.get("title"), "alias_name", lesson.get("title")))) {
				return Answer.state("3");
			}
			server.store.table(PURCHASES).insert(Row.of("listen_lesson_id", lesson.id(), "user_stag", user,
					"tokens", lesson.dbl("tokens"), "create_time", BackendServer.now()));
		}
		return Answer.json(tokenInfo(lesson, user, "1"));
	}

	/**
	 * A viewing starts: its record (listenRecordId) and the lesson's count. A live must be live
	 * ("4" else) and the viewer of a paid one must cover one interval ("3").
	 */
	private Answer startRecord(Row lesson, String user) {
		if (lesson == null) {
			return Answer.json(Row.of("state", "2", "listenRecordId", 0));
		}
		if (lesson.num("type") != ON_DEMAND) {
			if (lesson.num("listen_state") != LIVE_NOW) {
				return Answer.json(Row.of("state", "4", "listenRecordId", 0));
			}
			if (!lesson.is("create_user_stag", user)
					&& !WalletRoutes.canPay(server.store, user, price(lesson, payInterval(server.store)), "LIVE")) {
				return Answer.json(Row.of("state", "3", "listenRecordId", 0));
			}
		}
		Row record = server.store.table(RECORDS).insert(Row.of("listen_lesson_id", lesson.id(), "user_stag", user,
				"type", lesson.get("type"), "time", 0, "cost", 0, "is_delete", 0, "create_time", BackendServer.now()));
		lesson.put("count", lesson.num("count") + 1);
		return Answer.ok("listenRecordId", record.id());
	}

	/**
	 * A tick of a viewing (updat_record_type 1: the interval's minutes listened; a paid live's viewer
	 * pays for them, "3" and nothing paid when the money doesn't cover it) or its end (2: the seconds
	 * listened since the last tick). Always answers the server's interval.
	 */
	private Answer bill(Request request, Row lesson, String user) {
		String interval = String.valueOf(payInterval(server.store));
		Row record = server.store.table(RECORDS).get(request.intParam("listenRecordInfo.id", 0));
		if (lesson == null || record == null || !record.is("user_stag", user) || record.num("listen_lesson_id") != lesson.id()) {
			return Answer.json(Row.of("state", "2", "interval", interval));
		}
		if (request.intParam("updat_record_type", 1) == 2) {
			record.put("time", record.num("time") + Math.max(0, request.intParam("listenRecordInfo.time", 0)));
			record.put("end_time", BackendServer.now());
			return Answer.ok("interval", interval);
		}
		int minutes = Math.max(1, request.intParam("interval", 1));
		double amount = lesson.num("type") == ON_DEMAND || lesson.is("create_user_stag", user) ? 0 : price(lesson, minutes);
		if (amount > 0) {
			if (!WalletRoutes.pay(server.store, user, lesson.str("create_user_stag"), amount, "LIVE",
					request.param("transactionNumber"), Row.of("type", WalletRoutes.LIVE, "resource_id", lesson.id(),
							"title", lesson.get("title"), "alias_name", lesson.get("title")))) {
				return Answer.json(Row.of("state", "3", "interval", interval));
			}
			record.put("cost", record.dbl("cost") + amount);
		}
		record.put("time", record.num("time") + minutes * 60);
		return Answer.ok("interval", interval);
	}

	/**
	 * The seconds of the user's last viewing of the lesson.
	 */
	private Answer listenTime(int lessonId, String user) {
		List<Row> records = server.store.table(RECORDS).where("listen_lesson_id", lessonId, "user_stag", user);
		if (records.isEmpty()) {
			return Answer.state("2");
		}
		return Answer.ok("listenRecordInfoTo", Row.of("time", records.get(records.size() - 1).num("time")));
	}
}
