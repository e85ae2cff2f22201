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
	public static final String SHARES = "shareListenLessons";
	public static final String COMMENTS = "listenComments";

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
				"trafficRealTimeBillingBenefitSharing", "selectListenTime", "selectMyMediaResource",
				"getListenLessonLimits", "addListenLessonLimit", "deleteListenLessonLimit", "selectLiveStreamInfoById",
				"insertListenComment", "insertListenCommentForEx", "insertListenCommentActivity", "selectListenComment",
				"checkListenLike", "deleteListenComment", "selectListeningUser", "updateLiveListen", "updateLiveSpeak",
				"selectListenRecord", "selectListenRecordInfo", "deleteListenRecord", "shareListenLesson",
				"selectShareListenLessonByPenson", "selectShareListenLessonByOrg", "searchShareListenLessonByPenson",
				"searchShareListenLessonByOrg", "deleteShareListenLesson", "selectMyListenLessonById");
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
		case "selectMyMediaResource":
			return media(user);
		case "getListenLessonLimits":
			return limits(request, visible(id, user));
		case "addListenLessonLimit":
		case "deleteListenLessonLimit":
			return changeLimit(name.startsWith("add"), request, own(id, user));
		case "selectLiveStreamInfoById":
			return statistics(request, visible(request.intParam("listenLesson.id", 0), user), user);
		case "insertListenComment":
		case "insertListenCommentForEx":
		case "insertListenCommentActivity":
			return comment(request, user);
		case "selectListenComment":
			return comments(request, user);
		case "checkListenLike":
			return Answer.state(like(request, user) == null ? "1" : "2");
		case "deleteListenComment":
			return deleteComment(request.intParam("listenComment.id", 0), user);
		case "selectListeningUser":
			return viewers(request.intParam("listen_lesson_id", 0));
		case "updateLiveListen":
			return points(visible(id, user) == null ? null : user, "li_live_listen");
		case "updateLiveSpeak":
			return points(user, "li_live_speak");
		case "selectListenRecord":
			return records(request, user);
		case "selectListenRecordInfo":
			return recordDetails(request.intParam("listen_lesson_id", 0), user);
		case "deleteListenRecord":
			return deleteRecords(request.intParam("listenRecord.id", 0), user);
		case "shareListenLesson":
			return share(request, own(request.intParam("shareListenLesson.listen_lesson_id", 0), user));
		case "selectShareListenLessonByPenson":
		case "selectShareListenLessonByOrg":
			return shares(request, own(request.intParam("page.listen_lesson_id", 0), user), name.endsWith("Org") ? 1 : 0);
		case "searchShareListenLessonByPenson":
		case "searchShareListenLessonByOrg":
			return shareCandidates(request, own(request.intParam("page.listen_lesson_id", 0), user), name.endsWith("Org"));
		case "deleteShareListenLesson":
			return unshare(request.intParam("shareListenLesson.id", 0), user);
		case "selectMyListenLessonById":
			Row mine = own(request.intParam("listenLesson.id", 0), user);
			return mine == null ? Answer.state("2") : Answer.ok("listenLessonInfo", mine);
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
		return lesson != null && mayListen(server.store, lesson, user) ? terms(server.store, lesson, user) : null;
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
		return shareFor(store, lesson, user) != null;
	}

	/**
	 * The share of the lesson that reaches the user: to the user (share_type 0), else to one of
	 * the user's orgs (1); null when none.
	 */
	static Row shareFor(Store store, Row lesson, String user) {
		Row found = null;
		for (Row share : store.table(SHARES).where("listen_lesson_id", lesson.id())) {
			if (share.num("share_type") == 0 && share.is("share_obj", user)) {
				return share;
			}
			if (share.num("share_type") == 1 && inAudience(store, "ORG", share.str("share_obj"), user)) {
				found = share;
			}
		}
		return found;
	}

	/**
	 * The lesson as the user meets it: with the price of the share that reaches the user, if any.
	 */
	static Row terms(Store store, Row lesson, String user) {
		Row share = lesson.is("create_user_stag", user) ? null : shareFor(store, lesson, user);
		if (share == null) {
			return lesson;
		}
		Row copy = new Row(lesson);
		copy.put("is_free", share.num("is_free"));
		copy.put("tokens", share.num("is_free") == 0 ? 0 : share.dbl("tokens"));
		copy.put("share_tokens", share.dbl("tokens"));
		return copy;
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
	 * The lesson as lists and details show it: with its creator's name and picture, and
	 * live_operation_state 1 while it is on air (the 直播中 tag), 0 else.
	 */
	public static Row out(Store store, Row lesson) {
		Row copy = new Row(lesson);
		copy.put("live_operation_state", lesson.num("listen_state") == LIVE_NOW ? 1 : 0);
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
				rows.add(out(server.store, terms(server.store, lesson, user)));
				if ("ORG".equals(lesson.str("limitType")) || "USER".equals(lesson.str("limitType"))) {
					limits.put(String.valueOf(lesson.id()), Row.of("ORG".equals(lesson.str("limitType")) ? "orgLimit"
							: "userLimit", Arrays.asList(lesson.str("limitString").split(","))));
				}
			}
		}
		return list(request, rows, "listenLessons", "jsonString", Answer.GSON.toJson(limits));
	}

	/**
	 * Of the type asked; a meeting cancelled or ended (MeetingRoutes) is in no list.
	 */
	private static boolean typeAsked(Request request, Row lesson) {
		String type = request.param("page.type", "");
		return type.length() == 0 ? lesson.num("type") != 3 : lesson.is("type", type)
				&& (lesson.num("type") != MeetingRoutes.MEETING || lesson.num("listen_state") != ENDED);
	}

	private Answer mine(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row lesson : lessons().where("create_user_stag", user)) {
			if (lesson.num("is_delete") != -1 && typeAsked(request, lesson)) {
				rows.add(out(server.store, lesson));
			}
		}
		return list(request, rows, "listenLessons");
	}

	private Answer list(Request request, List<Row> rows, String key, Object... extra) {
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
		return Tables.page(request, found, key, "create_time", "desc", true, new Row(), extra);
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
		lessons().get(lesson.id()).put("count", lesson.num("count") + 1);
		return Answer.ok("listenRecordId", record.id());
	}

	/**
	 * A tick of a viewing (updat_record_type 1: the interval's minutes listened; a paid live's viewer
	 * pays for them, "3" and nothing paid when the money doesn't cover it) or its end (2: the seconds
	 * listened since the last tick). Always answers the server's interval.
	 */
	private Answer bill(Request request, Row lesson, String user) {
		lesson = lesson == null ? null : terms(server.store, lesson, user);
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

	// ---- the publisher's resources, audience and statistics ----

	/**
	 * The user's own videos and audio, to publish on demand.
	 */
	private Answer media(String user) {
		List<Row> found = new ArrayList<Row>();
		for (Row resource : server.store.table(ResourceRoutes.RESOURCES).where("user_stag", user)) {
			if (resource.num("is_delete") != -1
					&& ("视频".equals(resource.str("resource_type")) || "音频".equals(resource.str("resource_type")))) {
				found.add(resource);
			}
		}
		return Answer.ok("resources", found, "nums", found.size());
	}

	/**
	 * The lesson's audience, one page of users (limitType USER) or orgs (ORG); none when it isn't
	 * limited.
	 */
	private Answer limits(Request request, Row lesson) {
		if (lesson == null) {
			return Answer.state("2");
		}
		String type = lesson.str("limitType");
		List<Row> rows = new ArrayList<Row>();
		for (String object : lesson.str("limitString") == null ? new String[0] : lesson.str("limitString").split(",")) {
			Row row = "USER".equals(type) ? server.store.user(object)
					: "ORG".equals(type) && object.trim().length() > 0 ? OrgRoutes.org(server.store, Integer.parseInt(object.trim())) : null;
			if (row != null) {
				rows.add("USER".equals(type) ? AccountRoutes.publicUser(row) : row);
			}
		}
		return Tables.page(request, rows, "USER".equals(type) ? "basicUserToList" : "orgInfoToList", "id", "asc", true,
				new Row(), "limitType", type);
	}

	/**
	 * The owner adds a person or org (limitString) to the lesson's audience of that limitType, or
	 * takes one out: "2" for another kind, one already there or not there, or the last one.
	 */
	private Answer changeLimit(boolean add, Request request, Row lesson) {
		String object = request.param("limitString", "");
		if (lesson == null || object.length() == 0 || !lesson.is("limitType", request.param("limitType"))) {
			return Answer.state("2");
		}
		List<String> listed = new ArrayList<String>(Arrays.asList(lesson.str("limitString").split(",")));
		if (add ? listed.contains(object) : !listed.contains(object) || listed.size() == 1) {
			return Answer.state("2");
		}
		if (add) {
			listed.add(object);
		} else {
			listed.remove(object);
		}
		StringBuilder joined = new StringBuilder();
		for (String one : listed) {
			joined.append(joined.length() == 0 ? "" : ",").append(one);
		}
		lesson.put("limitString", joined.toString());
		return Answer.ok();
	}

	/**
	 * A live's statistics from its viewing records: each viewer's time, the viewers, the total.
	 */
	private Answer statistics(Request request, Row lesson, String user) {
		if (lesson == null) {
			return Answer.state("2");
		}
		Row times = new Row();
		int total = 0;
		for (Row record : server.store.table(RECORDS).where("listen_lesson_id", lesson.id())) {
			times.put(record.str("user_stag"), times.num(record.str("user_stag")) + record.num("time"));
			total += record.num("time");
		}
		List<Row> viewers = new ArrayList<Row>();
		for (String viewer : times.keySet()) {
			viewers.add(Row.of("user_stag", viewer, "display_name", server.store.user(viewer).get("display_name"),
					"listenTimeOfPersonal", times.num(viewer)));
		}
		return Tables.page(request, viewers, "listenLiveLesson", "listenTimeOfPersonal", "desc", true, new Row(),
				"listenLessonInfo", out(server.store, lesson), "allListenTime", minutes(total), "onlineNums", 0);
	}

	static String minutes(int seconds) {
		return seconds / 60 + "分" + seconds % 60 + "秒";
	}

	// ---- comments, likes, viewers, points ----

	/**
	 * A comment (listenComment.content) or a like (listenComment.nice 1, once per user) on a live
	 * (listenComment.live_id) or a video (listenComment.resource_id); a live's comment goes to its
	 * room's chat.
	 */
	private Answer comment(Request request, String user) {
		int live = request.intParam("listenComment.live_id", 0);
		int resource = request.intParam("listenComment.resource_id", 0);
		boolean nice = request.intParam("listenComment.nice", 0) == 1;
		String content = request.param("listenComment.content", "");
		if ((live <= 0 && resource <= 0) || (!nice && content.trim().length() == 0) || (nice && like(request, user) != null)) {
			return Answer.state("2");
		}
		Row comment = server.store.table(COMMENTS).insert(Row.of("live_id", live, "resource_id", resource, "activity_id",
				request.intParam("listenComment.activity_id", -1), "listen_lesson_id", request.intParam("id", live),
				"user_stag", user, "content", nice ? null : content, "nice", nice ? 1 : 0, "create_time",
				BackendServer.now()));
		if (!nice && live > 0) {
			Row sender = server.store.user(user);
			server.sockets.pushMessage(String.valueOf(live), Row.of("message", content, "sendDate",
					comment.get("create_time"), "sendUser", sender.get("display_name")));
		}
		return Answer.ok("id", comment.id());
	}

	private Row like(Request request, String user) {
		int live = request.intParam("listenComment.live_id", 0);
		return live > 0 ? server.store.table(COMMENTS).first("live_id", live, "user_stag", user, "nice", 1)
				: server.store.table(COMMENTS).first("resource_id", request.intParam("listenComment.resource_id", 0),
						"user_stag", user, "nice", 1);
	}

	private Answer comments(Request request, String user) {
		int live = request.intParam("page.live_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Row comment : live > 0 ? server.store.table(COMMENTS).where("live_id", live)
				: server.store.table(COMMENTS).where("resource_id", request.intParam("page.resource_id", 0))) {
			if (comment.num("nice") == 0) {
				Row row = new Row(comment);
				row.put("display_name", server.store.user(comment.str("user_stag")).get("display_name"));
				rows.add(row);
			}
		}
		return Tables.page(request, rows, "listenComments", "id", "desc", true, new Row(), "loginUser",
				AccountRoutes.publicUser(server.store.user(user)));
	}

	private Answer deleteComment(int id, String user) {
		Row comment = server.store.table(COMMENTS).get(id);
		if (comment == null || !comment.is("user_stag", user)) {
			return Answer.state("2");
		}
		server.store.table(COMMENTS).delete(id);
		return Answer.ok();
	}

	/**
	 * Who watched the lesson: one row per viewer, with the time of their viewings.
	 */
	private Answer viewers(int lessonId) {
		Row times = new Row();
		for (Row record : server.store.table(RECORDS).where("listen_lesson_id", lessonId)) {
			times.put(record.str("user_stag"), times.num(record.str("user_stag")) + record.num("time"));
		}
		List<Row> rows = new ArrayList<Row>();
		for (String viewer : times.keySet()) {
			Row user = server.store.user(viewer);
			rows.add(Row.of("user_stag", viewer, "listen_lesson_id", lessonId, "display_name", user.get("display_name"),
					"personPic", user.get("personPic"), "file_path", user.get("file_path"), "time", times.num(viewer)));
		}
		return Answer.ok("isOk", true, "onLine", rows.size(), "listenRecordInfos", rows, "basicUsers", rows);
	}

	/**
	 * Five more points of that kind (li_...: listening points) for the user.
	 */
	private Answer points(String user, String field) {
		if (user == null) {
			return Answer.state("2");
		}
		AccountRoutes.pointsOf(server.store, user);
		Row row = server.store.table("userPoints").first("user_stag", user);
		row.put(field, row.num(field) + 5);
		return Answer.ok();
	}

	// ---- my listening records ----

	/**
	 * One row per lesson the user listened to (the last viewing's id), with the time of all its
	 * viewings.
	 */
	private Answer records(Request request, String user) {
		Row latest = new Row();
		Row times = new Row();
		for (Row record : server.store.table(RECORDS).where("user_stag", user, "is_delete", 0)) {
			String lesson = record.str("listen_lesson_id");
			latest.put(lesson, record);
			times.put(lesson, times.num(lesson) + record.num("time"));
		}
		List<Row> rows = new ArrayList<Row>();
		for (String lessonId : latest.keySet()) {
			Row lesson = lessons().get(Integer.parseInt(lessonId));
			if (lesson != null && typeAsked(request, lesson)) {
				Row row = out(server.store, lesson);
				Row record = (Row) latest.get(lessonId);
				row.put("id", record.id());
				row.put("listen_lesson_id", lesson.id());
				row.put("user_stag", user);
				row.put("create_time", record.str("create_time").replace(" ", "T"));
				row.put("allListenTime", minutes(times.num(lessonId)));
				rows.add(row);
			}
		}
		return list(request, rows, "listenRecords", "loginUser", AccountRoutes.publicUser(server.store.user(user)));
	}

	private Answer recordDetails(int lessonId, String user) {
		Row lesson = lessons().get(lessonId);
		List<Row> rows = new ArrayList<Row>();
		for (Row record : server.store.table(RECORDS).where("listen_lesson_id", lessonId, "user_stag", user, "is_delete", 0)) {
			rows.add(Row.of("id", record.id(), "listen_lesson_id", lessonId, "user_stag", user, "start_time",
					record.get("create_time"), "end_time", record.get("end_time"), "time", record.get("time"), "title",
					lesson == null ? null : lesson.get("title"), "tokens", record.dbl("cost")));
		}
		return Answer.ok("listenRecordsInfo", rows, "nums", rows.size());
	}

	/**
	 * The user's records of the lesson that record belongs to leave the list.
	 */
	private Answer deleteRecords(int recordId, String user) {
		Row record = server.store.table(RECORDS).get(recordId);
		if (record == null || !record.is("user_stag", user)) {
			return Answer.state("2");
		}
		for (Row one : server.store.table(RECORDS).where("listen_lesson_id", record.num("listen_lesson_id"), "user_stag", user)) {
			one.put("is_delete", -1);
		}
		return Answer.ok();
	}

	// ---- shares ----

	/**
	 * The owner shares the lesson to a person (share_type 0, share_obj the 尚课号) or an org (1, its
	 * id) at a price, or changes that share's price.
	 */
	private Answer share(Request request, Row lesson) {
		int type = request.intParam("shareListenLesson.share_type", -1);
		String object = request.param("shareListenLesson.share_obj", "");
		if (lesson == null || (type == 0 ? server.store.user(object) == null
				: type != 1 || object.length() == 0 || OrgRoutes.org(server.store, Integer.parseInt(object)) == null)) {
			return Answer.state("2");
		}
		Row share = server.store.table(SHARES).first("listen_lesson_id", lesson.id(), "share_type", type, "share_obj", object);
		if (share == null) {
			share = server.store.table(SHARES).insert(Row.of("listen_lesson_id", lesson.id(), "share_type", type,
					"share_obj", object, "create_user_stag", lesson.get("create_user_stag"), "create_time",
					BackendServer.now()));
		}
		int free = request.intParam("shareListenLesson.is_free", 0);
		share.put("is_free", free);
		share.put("tokens", free == 0 ? 0 : Double.parseDouble(request.param("shareListenLesson.tokens", "0")));
		return Answer.ok();
	}

	private Answer shares(Request request, Row lesson, int type) {
		if (lesson == null) {
			return Answer.state("2");
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row share : server.store.table(SHARES).where("listen_lesson_id", lesson.id(), "share_type", type)) {
			rows.add(shareRow(new Row(share), type, share.str("share_obj")));
		}
		return Tables.page(request, rows, "shareListenLessonList", "id", "desc", true, Row.of("listen_lesson_id", lesson.id()));
	}

	private Row shareRow(Row row, int type, String object) {
		if (type == 0) {
			Row user = server.store.user(object);
			row.put("user_stag", object);
			row.put("display_name", user == null ? null : user.get("display_name"));
		} else {
			Row org = OrgRoutes.org(server.store, Integer.parseInt(object));
			row.put("org_id", Integer.parseInt(object));
			for (String field : new String[] { "org_name", "org_province", "org_city", "org_town" }) {
				row.put(field, org == null ? null : org.get(field));
			}
		}
		return row;
	}

	/**
	 * Persons (by 尚课号, name or mail) or orgs (by name or number) the lesson may be shared to.
	 */
	private Answer shareCandidates(Request request, Row lesson, boolean orgs) {
		if (lesson == null) {
			return Answer.state("2");
		}
		String text = request.param("page.defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		if (orgs) {
			for (Row org : server.store.table(OrgRoutes.ORGS).all()) {
				if (text.length() > 0 && (contains(org, "org_name", text) || contains(org, "org_no", text))) {
					rows.add(shareRow(Row.of("listen_lesson_id", lesson.id(), "share_type", 1), 1, String.valueOf(org.id())));
				}
			}
		} else {
			for (Row user : server.store.table(Store.USERS).all()) {
				if (text.length() > 0 && !user.is("user_stag", lesson.str("create_user_stag")) && (contains(user, "user_stag", text)
						|| contains(user, "display_name", text) || contains(user, "mail", text))) {
					rows.add(shareRow(Row.of("listen_lesson_id", lesson.id(), "share_type", 0), 0, user.str("user_stag")));
				}
			}
		}
		return Tables.page(request, rows, "shareListenLessonList", "listen_lesson_id", "asc", true, new Row());
	}

	private static boolean contains(Row row, String field, String text) {
		return row.str(field) != null && row.str(field).contains(text);
	}

	private Answer unshare(int id, String user) {
		Row share = server.store.table(SHARES).get(id);
		if (share == null || own(share.num("listen_lesson_id"), user) == null) {
			return Answer.state("2");
		}
		server.store.table(SHARES).delete(id);
		return Answer.ok();
	}
}
