/*
 * Stand-in for the app's backend (which can't be had): sponsored activities (赞助活动). An activity
 * is one row with its one sponsorship (the app's ActivitySponsorshipTO: the activity's id is also
 * the sponsorship's, "activityId" and "id" alike): made by insertActivityInfo (organizer org where
 * the creator holds the 活动 role 13, the sponsor org, the audience NOTLIMIT/ORG/USER with its
 * limits, the members named, the document); the list of the activities whose audience takes the
 * user (search in title and organizer), the document, joining (a request the creator answers by
 * adding the person), the members and the audience (creator only), the sponsor org's answer
 * (sponsorshipAmountSet moves the org's tokens into the sponsorship, changeSponsorshipResult
 * refuses) and the settling of what is left once the activity is over
 * (addSponsorshipBalanceToOrgTokens), the lists of my created, joined and sponsored activities
 * and an org's sponsorships, and the live lessons published inside an activity (ListenRoutes'
 * lessons whose activity_id is the activity; liveRefusal says who may publish one and when).
 * Times are kept as "yyyy-MM-ddTHH:mm:ss", as the screens read them. Part of the backend stand-in in stubs/server.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class SponsorRoutes implements Router.Routes {

	static final String ACTIVITIES = "sponsorActivities";
	static final String LIMITS = "sponsorActivityLimits";
	static final String MEMBERS = "sponsorActivityMembers";

	/**
	 * attend_state of a member: asked to take part (报名，审核中), taking part (通过).
	 */
	static final int APPLIED = 10;
	static final int PASSED = 11;

	static final String APPLICATION = "APPLICATION";
	static final String PASS = "PASS";
	static final String REFUSE = "REFUSE";

	/**
	 * The org role that shows the org account (账户管理), besides the admin's: it moves the org's tokens.
	 */
	static final String ACCOUNT_ROLE = "18";

	private final BackendServer server;

	public SponsorRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectSearchSponsorshipActivityInfo", "showActivityInfoDoc", "joinActivity",
				"getSponsorshipActivityRecommend", "getSponsorshipActivityOrgInfo", "getSponsorshipLesson",
				"showActivityAllowAboutLive", "getOrgAuthInFoForSeach", "insertActivityInfo",
				"selectMyCreateSponsorshipActivityInfo", "addPersonInActivity", "getPersonInActivity",
				"deletePersonInActivity", "addActivityLimit", "getActivityLimits", "deleteActivityLimit",
				"selectMySponsorshipActivity", "selectMyAttendSponsorshipActivityInfo", "myOrgSponsorshipList",
				"sponsorshipAmountSet", "changeSponsorshipResult", "addSponsorshipBalanceToOrgTokens",
				"getMyActivitySponsorshipInfo");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		Row activity = activity(request.intParam("activity_id", request.intParam("id", 0)));
		switch (name) {
		case "selectSearchSponsorshipActivityInfo":
			return list(request, user, searched(request, user));
		case "showActivityInfoDoc":
			return document(activity, user);
		case "joinActivity":
			return join(activity, user);
		case "getSponsorshipActivityRecommend":
		case "showActivityAllowAboutLive":
			return activity == null || !sees(activity, user) ? Answer.state("2")
					: Answer.ok("activitySponsorshipTO", view(activity, user));
		case "getSponsorshipActivityOrgInfo":
			return orgsIn(request, activity, user);
		case "getSponsorshipLesson":
			return lessons(request, activity, user);
		case "getOrgAuthInFoForSeach":
			return sponsors(request);
		case "insertActivityInfo":
			return create(request, user);
		case "selectMyCreateSponsorshipActivityInfo":
			return list(request, user, mine(request, user));
		case "addPersonInActivity":
		case "deletePersonInActivity":
			return members(name, request, activity, user);
		case "getPersonInActivity":
			return people(request, activity);
		case "addActivityLimit":
		case "deleteActivityLimit":
			return limits(name, request, activity, user);
		case "getActivityLimits":
			return audience(request, activity);
		case "selectMySponsorshipActivity":
			return list(request, user, sponsoredBy(user));
		case "selectMyAttendSponsorshipActivityInfo":
			return list(request, user, attended(user, false));
		case "getMyActivitySponsorshipInfo":
			return Answer.ok("activitySponsorshipTOList", views(attended(user, true), user));
		case "myOrgSponsorshipList":
			return orgSponsorships(request, user);
		case "sponsorshipAmountSet":
			return sponsor(request, activity, user);
		case "changeSponsorshipResult":
			return answer(request, activity, user);
		default:
			return settle(activity, user);
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	private Row activity(int id) {
		return table(ACTIVITIES).get(id);
	}

	// ---- who sees, who manages ----

	/**
	 * The audience takes the user: no limit, or the user named, or a member of an org named; the
	 * creator, the members and the sponsor's managers see it whatever its audience.
	 */
	private boolean sees(Row activity, String user) {
		if (activity.is("activity_user_stag", user) || member(activity, user) != null || managesSponsor(activity, user)
				|| activity.is("limitType", "NOTLIMIT")) {
			return true;
		}
		for (Row limit : table(LIMITS).where("activity_id", activity.id())) {
			if (limit.is("limitType", "USER") ? limit.is("value", user)
					: OrgRoutes.isMember(server.store, limit.num("value"), user)) {
				return true;
			}
		}
		return false;
	}

	private Row member(Row activity, String user) {
		return table(MEMBERS).first("activity_id", activity.id(), "user_stag", user);
	}

	/**
	 * The sponsor org's admin, or a member holding its account role.
	 */
	private boolean managesSponsor(Row activity, String user) {
		return OrgRoutes.hasRole(server.store, activity.num("sponsorshipId"), user, ACCOUNT_ROLE);
	}

	private static boolean over(Row activity) {
		LocalDateTime end = PublicActivityRoutes.time(activity.str("end_time"));
		return end != null && end.isBefore(LocalDateTime.now());
	}

	// ---- lists ----

	private List<Row> searched(Request request, String user) {
		String text = request.param("page.defaultString", "");
		List<Row> found = new ArrayList<Row>();
		for (Row row : table(ACTIVITIES).all()) {
			if (sees(row, user) && (row.str("activity_title").contains(text)
					|| String.valueOf(row.get("activity_org_name")).contains(text))) {
				found.add(row);
			}
		}
		return found;
	}

	/**
	 * The user's own activities, narrowed by the search of 我管理的活动 (title, the region unless
	 * 不限, the creation days) when given.
	 */
	private List<Row> mine(Request request, String user) {
		List<Row> found = new ArrayList<Row>();
		String start = request.param("page.create_time_start", "");
		String end = request.param("page.create_time_end", "");
		for (Row row : table(ACTIVITIES).where("activity_user_stag", user)) {
			boolean match = row.str("activity_title").contains(request.param("page.defaultString", ""))
					&& (start.isEmpty() || row.str("create_time").compareTo(start) >= 0)
					&& (end.isEmpty() || row.str("create_time").substring(0, 10).compareTo(end) <= 0);
			for (String field : new String[] { "location_province", "location_city", "location_town" }) {
				String asked = request.param("page." + field, "");
				match = match && (asked.isEmpty() || "不限".equals(asked) || row.is(field, asked));
			}
			if (match) {
				found.add(row);
			}
		}
		return found;
	}

	private List<Row> sponsoredBy(String user) {
		List<Row> found = new ArrayList<Row>();
		for (Row row : table(ACTIVITIES).all()) {
			if (managesSponsor(row, user)) {
				found.add(row);
			}
		}
		return found;
	}

	/**
	 * The activities the user asked to take part in or takes part in; only those taken part in,
	 * sponsored (PASS) and not over when live: the ones a live lesson may be published in.
	 */
	private List<Row> attended(String user, boolean live) {
		List<Row> found = new ArrayList<Row>();
		for (Row member : table(MEMBERS).where("user_stag", user)) {
			Row row = activity(member.num("activity_id"));
			if (row != null && (!live || member.num("attend_state") == PASSED && row.is("result", PASS) && !over(row))) {
				found.add(row);
			}
		}
		return found;
	}

	private Answer list(Request request, String user, List<Row> rows) {
		return Tables.page(request, views(rows, user), "activitySponsorshipTOs", "id", "desc", true);
	}

	private List<Row> views(List<Row> rows, String user) {
		List<Row> views = new ArrayList<Row>();
		for (Row row : rows) {
			views.add(view(row, user));
		}
		return views;
	}

	/**
	 * The activity as ActivitySponsorshipTOs reads it, for that user: own and attend_state (their
	 * part in it), time_over, count (members taking part), the organizer's region and the names of
	 * the orgs of its audience (机构范围).
	 */
	private Row view(Row activity, String user) {
		Row view = new Row(activity);
		Row member = member(activity, user);
		view.put("own", member != null);
		view.put("attend_state", member == null ? 0 : member.num("attend_state"));
		view.put("time_over", over(activity) ? 1 : 0);
		view.put("count", table(MEMBERS).where("activity_id", activity.id(), "attend_state", PASSED).size());
		Row organizer = OrgRoutes.org(server.store, activity.num("activity_organizer"));
		for (String field : new String[] { "org_province", "org_city", "org_town" }) {
			view.put(field, organizer == null ? null : organizer.get(field));
		}
		StringBuilder names = new StringBuilder();
		for (Row org : limitedOrgs(activity)) {
			names.append(names.length() == 0 ? "" : ",").append(org.str("org_name"));
		}
		view.put("org_name", names.toString());
		view.remove("document");
		return view;
	}

	private List<Row> limitedOrgs(Row activity) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row limit : table(LIMITS).where("activity_id", activity.id(), "limitType", "ORG")) {
			Row org = OrgRoutes.org(server.store, limit.num("value"));
			if (org != null) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * An org as the org pickers and the audience lists read it (OrgListInfo.OrgInfoList).
	 */
	private static Row orgView(Row org) {
		return Row.of("id", org.id(), "org_name", org.get("org_name"), "org_no", org.get("org_no"), "org_province",
				org.get("org_province"), "org_city", org.get("org_city"), "org_town", org.get("org_town"));
	}

	private Row person(String userStag) {
		Row user = server.store.user(userStag);
		return user == null ? null : AccountRoutes.publicUser(user);
	}

	// ---- the activity ----

	/**
	 * insertActivityInfo (multipart, as CreateActivityBySponorUI sends it): "2" without a title,
	 * times, a sponsor org or an audience the limit type names; "3" when the organizer is an org
	 * where the user holds no 活动 role (getMyJoinOrgInfoWithPowerList's orgs). The members named
	 * in userIds take part at once; the sponsorship waits for the sponsor's answer (APPLICATION).
	 */
	private Answer create(Request request, String user) {
		Row sponsor = OrgRoutes.org(server.store, request.intParam("activitySponsorship.sponsorshipId", 0));
		int organizer = request.intParam("activityInfos.activity_organizer", 0);
		String limitType = request.param("limitType", "NOTLIMIT");
		String limitString = request.param("limitString", "");
		if (request.param("activityInfos.activity_title", "").trim().isEmpty()
				|| PublicActivityRoutes.time(request.param("activityInfos.start_time")) == null
				|| PublicActivityRoutes.time(request.param("activityInfos.end_time")) == null || sponsor == null
				|| !"NOTLIMIT".equals(limitType) && limitString.isEmpty()) {
			return Answer.state("2");
		}
		if (!OrgRoutes.hasRole(server.store, organizer, user, "13")) {
			return Answer.state("3");
		}
		Row row = Row.of("activity_title", request.param("activityInfos.activity_title").trim(), "activity_organizer",
				organizer, "activity_org_name", OrgRoutes.org(server.store, organizer).get("org_name"),
				"activity_user_stag", user, "activity_recommend", request.param("activityInfos.activity_recommend", ""),
				"state", request.intParam("activityInfos.state", 2), "acticityType",
				request.param("activityInfos.acticityType", "LISTEN"), "limitType", limitType, "sponsorshipId",
				sponsor.id(), "sponsorshipName", sponsor.get("org_name"), "applyState",
				request.param("activitySponsorship.applyState", "AUTHORIZEBYMANAGER"), "result", APPLICATION,
				"sponsorshipAmount", 0.0, "sponsorshipBalance", 0.0, "pricePerSec", 0.0, "oncePrice", 0.0,
				"create_time", BackendServer.now(), "modify_time", BackendServer.now());
		row.put("start_time", request.param("activityInfos.start_time").trim().replace(' ', 'T'));
		row.put("end_time", request.param("activityInfos.end_time").trim().replace(' ', 'T'));
		for (String field : new String[] { "location_province", "location_city", "location_town" }) {
			row.put(field, request.param("activityInfos." + field));
		}
		table(ACTIVITIES).insert(row);
		row.put("activityId", row.id());
		Request.Upload file = request.file("uploadFile");
		if (file != null) {
			String path = "upload/sponsorActivity/" + row.id() + "/" + file.fileName;
			server.files.put(path, file.data);
			row.put("document", Row.of("id", row.id(), "res_name", file.fileName, "store_path", path, "user_stag", user,
					"create_time", row.get("create_time")));
			row.put("resource_id", row.id());
		}
		if (!"NOTLIMIT".equals(limitType)) {
			for (String value : limitString.split(",")) {
				addLimit(row, limitType, value.trim());
			}
		}
		for (String member : request.param("userIds", "").split(",")) {
			if (server.store.user(member.trim()) != null) {
				take(row, member.trim());
			}
		}
		return Answer.ok("id", row.id());
	}

	/**
	 * The activity's document (ActivityPdfInfo.resourceInfo: its name and where it is served), for
	 * those who see the activity when it is public (state 1), else only for its creator.
	 */
	private Answer document(Row activity, String user) {
		if (activity == null || activity.get("document") == null || !sees(activity, user)
				|| !activity.is("state", 1) && !activity.is("activity_user_stag", user)) {
			return Answer.state("2");
		}
		return Answer.ok("resourceInfo", activity.get("document"));
	}

	// ---- taking part ----

	/**
	 * joinActivity: a request to take part (attend_state 10), for an activity the audience takes
	 * the user in and whose organizer authorizes who takes part; "3" when already asked or taking
	 * part (or the creator), "2" otherwise.
	 */
	private Answer join(Row activity, String user) {
		if (activity == null || !sees(activity, user) || !activity.is("applyState", "AUTHORIZEBYMANAGER")) {
			return Answer.state("2");
		}
		if (member(activity, user) != null || activity.is("activity_user_stag", user)) {
			return Answer.state("3");
		}
		table(MEMBERS).insert(Row.of("activity_id", activity.id(), "user_stag", user, "attend_state", APPLIED,
				"create_time", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * The person takes part (a request to take part is granted).
	 */
	private void take(Row activity, String user) {
		Row member = member(activity, user);
		if (member == null) {
			member = table(MEMBERS).insert(Row.of("activity_id", activity.id(), "user_stag", user));
		}
		member.put("attend_state", PASSED);
		member.put("create_time", BackendServer.now());
	}

	/**
	 * addPersonInActivity / deletePersonInActivity (userIds, activity_id): the creator's only ("2"
	 * otherwise, or no such user); adding who already takes part or removing who doesn't is "3".
	 */
	private Answer members(String name, Request request, Row activity, String user) {
		String person = request.param("userIds", "").replace(",", "").trim();
		if (activity == null || !activity.is("activity_user_stag", user) || server.store.user(person) == null) {
			return Answer.state("2");
		}
		Row member = member(activity, person);
		if ("addPersonInActivity".equals(name)) {
			if (member != null && member.num("attend_state") == PASSED) {
				return Answer.state("3");
			}
			take(activity, person);
		} else if (member == null) {
			return Answer.state("3");
		} else {
			table(MEMBERS).delete(member.id());
		}
		return Answer.ok();
	}

	/**
	 * The people taking part (basicUserToList), paged.
	 */
	private Answer people(Request request, Row activity) {
		List<Row> people = new ArrayList<Row>();
		if (activity != null) {
			for (Row member : table(MEMBERS).where("activity_id", activity.id(), "attend_state", PASSED)) {
				people.add(person(member.str("user_stag")));
			}
		}
		return Tables.page(request, people, "basicUserToList", "user_stag", "asc", true);
	}

	// ---- the audience ----

	private void addLimit(Row activity, String limitType, String value) {
		table(LIMITS).insert(Row.of("activity_id", activity.id(), "limitType", limitType, "value", value));
	}

	/**
	 * addActivityLimit (limitString, limitType) / deleteActivityLimit ("Id", limitType): the
	 * creator's only, of the activity's own limit type ("2" otherwise); an org or user already in
	 * the audience, or removing one that isn't, is "3".
	 */
	private Answer limits(String name, Request request, Row activity, String user) {
		boolean add = "addActivityLimit".equals(name);
		String value = request.param(add ? "limitString" : "Id", "").trim();
		if (activity == null || !activity.is("activity_user_stag", user) || activity.is("limitType", "NOTLIMIT")
				|| !activity.is("limitType", request.param("limitType")) || value.isEmpty()) {
			return Answer.state("2");
		}
		Row limit = table(LIMITS).first("activity_id", activity.id(), "value", value);
		if (add == (limit != null)) {
			return Answer.state("3");
		}
		if (add) {
			addLimit(activity, activity.str("limitType"), value);
		} else {
			table(LIMITS).delete(limit.id());
		}
		return Answer.ok();
	}

	/**
	 * getActivityLimits: the limit type and the users (basicUserToList) or orgs (orgInfoToList) of
	 * the audience; nums 0 for an activity without limits.
	 */
	private Answer audience(Request request, Row activity) {
		List<Row> users = new ArrayList<Row>();
		List<Row> orgs = new ArrayList<Row>();
		if (activity != null) {
			for (Row limit : table(LIMITS).where("activity_id", activity.id())) {
				if (limit.is("limitType", "USER") && person(limit.str("value")) != null) {
					users.add(person(limit.str("value")));
				}
			}
			for (Row org : limitedOrgs(activity)) {
				orgs.add(orgView(org));
			}
		}
		return Answer.ok("limitType", activity == null ? "NOTLIMIT" : activity.get("limitType"), "nums",
				users.size() + orgs.size(), "basicUserToList", users, "orgInfoToList", orgs);
	}

	/**
	 * getSponsorshipActivityOrgInfo: the orgs of the activity's audience (参与机构); own when the user
	 * is one of its members (they may publish a live lesson for it).
	 */
	private Answer orgsIn(Request request, Row activity, String user) {
		List<Row> orgs = new ArrayList<Row>();
		if (activity != null && sees(activity, user)) {
			for (Row org : limitedOrgs(activity)) {
				orgs.add(Row.of("id", org.id(), "orgName", org.get("org_name"), "org_province", org.get("org_province"),
						"org_city", org.get("org_city"), "org_town", org.get("org_town"), "own",
						OrgRoutes.isMember(server.store, org.id(), user), "num",
						OrgRoutes.memberStags(server.store, org.id()).size()));
			}
		}
		return Tables.page(request, orgs, "orgInActivityInfos", "id", "asc", true);
	}

	/**
	 * getSponsorshipLesson: the live lessons published inside the activity (the listen lessons
	 * whose activity_id is its id) that the user may listen to, newest first.
	 */
	private Answer lessons(Request request, Row activity, String user) {
		List<Row> lessons = new ArrayList<Row>();
		if (activity != null) {
			for (Row lesson : table(ListenRoutes.LESSONS).where("activity_id", activity.id())) {
				if (lesson.num("is_delete") != -1 && ListenRoutes.mayListen(server.store, lesson, user)) {
					lessons.add(ListenRoutes.out(server.store, lesson));
				}
			}
		}
		return Tables.page(request, lessons, "listenLessonList", "id", "desc", true);
	}

	/**
	 * Why the user may not publish a live lesson at that time inside the activity (insertListenLesson
	 * with its id, as CreateListenFromActivityUI and CreateListenUI send it), null when they may: "2"
	 * unless the sponsorship passed, the activity isn't over and the user takes part in it (or, for
	 * one whose audience orgs take part, belongs to one of them); "7" for a time outside the
	 * activity's.
	 */
	static String liveRefusal(Store store, int activityId, String user, String time) {
		Row activity = store.table(ACTIVITIES).get(activityId);
		if (activity == null || !activity.is("result", PASS) || over(activity)) {
			return "2";
		}
		Row member = store.table(MEMBERS).first("activity_id", activityId, "user_stag", user);
		boolean takesPart = member != null && member.num("attend_state") == PASSED;
		for (Row limit : store.table(LIMITS).where("activity_id", activityId, "limitType", "ORG")) {
			takesPart = takesPart || activity.is("applyState", "AUTHORIZEWITHORGS")
					&& OrgRoutes.isMember(store, limit.num("value"), user);
		}
		if (!takesPart) {
			return "2";
		}
		LocalDateTime when = PublicActivityRoutes.time(time);
		return when == null || when.isBefore(PublicActivityRoutes.time(activity.str("start_time")))
				|| when.isAfter(PublicActivityRoutes.time(activity.str("end_time"))) ? "7" : null;
	}

	/**
	 * getOrgAuthInFoForSeach: the orgs whose name holds page.defaultString or whose number is it,
	 * the sponsors one may choose (orgInfoList).
	 */
	private Answer sponsors(Request request) {
		String text = request.param("page.defaultString", "").trim();
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : table(OrgRoutes.ORGS).all()) {
			if (org.str("org_name").contains(text) || org.is("org_no", text)) {
				orgs.add(orgView(org));
			}
		}
		return Answer.ok("orgInfoList", orgs);
	}

	// ---- the sponsorship ----

	/**
	 * sponsorshipAmountSet (activity_id, amountOfSponsorship): the sponsor org's manager moves that
	 * much of the org's spendable tokens into the sponsorship, which then passes (PASS); more is
	 * added the same way while the activity runs. "3" for anyone else, "4" once refused, "5" once
	 * the activity is over, "2" for an amount not above 0 or above the org's spendable balance.
	 */
	private Answer sponsor(Request request, Row activity, String user) {
		if (activity == null || !managesSponsor(activity, user)) {
			return Answer.state("3");
		}
		if (activity.is("result", REFUSE)) {
			return Answer.state("4");
		}
		if (over(activity)) {
			return Answer.state("5");
		}
		double amount = Row.of("v", request.param("amountOfSponsorship")).dbl("v");
		Row account = WalletRoutes.orgAccount(server.store, activity.num("sponsorshipId"));
		if (amount <= 0 || amount > account.dbl("tokens") - account.dbl("frozen")) {
			return Answer.state("2");
		}
		WalletRoutes.changeOrg(server.store, account, -amount);
		activity.put("sponsorshipAmount", activity.dbl("sponsorshipAmount") + amount);
		activity.put("sponsorshipBalance", activity.dbl("sponsorshipBalance") + amount);
		activity.put("result", PASS);
		activity.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * changeSponsorshipResult (id, result): the sponsor's manager answers a sponsorship still asked
	 * for (REFUSE; PASS goes with an amount, sponsorshipAmountSet); "3" for anyone else, "2" when it
	 * was answered already or the result is none of these.
	 */
	private Answer answer(Request request, Row activity, String user) {
		if (activity == null || !managesSponsor(activity, user)) {
			return Answer.state("3");
		}
		String result = request.param("result", "");
		if (!activity.is("result", APPLICATION) || !REFUSE.equals(result) && !PASS.equals(result)) {
			return Answer.state("2");
		}
		activity.put("result", result);
		activity.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * addSponsorshipBalanceToOrgTokens (id): once the activity is over, its manager moves what is
	 * left of the sponsorship back to the sponsor org's tokens; "3" for anyone else, "2" before
	 * the end or with nothing left.
	 */
	private Answer settle(Row activity, String user) {
		if (activity == null || !managesSponsor(activity, user)) {
			return Answer.state("3");
		}
		double left = activity.dbl("sponsorshipBalance");
		if (!over(activity) || left <= 0) {
			return Answer.state("2");
		}
		WalletRoutes.changeOrg(server.store, WalletRoutes.orgAccount(server.store, activity.num("sponsorshipId")), left);
		activity.put("sponsorshipBalance", 0.0);
		activity.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * myOrgSponsorshipList (id: the org): the org's sponsorships, for its account managers, in the
	 * nested answer OrgSponedActivities reads ({"results": {state, result: {ActivitySponsorshipTO},
	 * page}}).
	 */
	private Answer orgSponsorships(Request request, String user) {
		int orgId = request.intParam("id", 0);
		List<Row> rows = OrgRoutes.hasRole(server.store, orgId, user, ACCOUNT_ROLE)
				? table(ACTIVITIES).where("sponsorshipId", orgId) : new ArrayList<Row>();
		Row page = Answer.GSON.fromJson(new String(Tables.page(request, views(rows, user), "ActivitySponsorshipTO", "id",
				"desc", true).body, StandardCharsets.UTF_8), Row.class);
		Row results = Row.of("state", OrgRoutes.hasRole(server.store, orgId, user, ACCOUNT_ROLE) ? "1" : "2", "result",
				Row.of("ActivitySponsorshipTO", page.get("ActivitySponsorshipTO")), "page", page.get("page"));
		return Answer.json(Row.of("results", results));
	}
}
