/*
 * Stand-in for the app's backend (which can't be had): evaluation / research activities (评课活动,
 * activity/evaluate/*). Part of the backend stand-in in stubs/server.
 *
 * Activities ("evaActivities": title, desc, signEndTime, evaluateEndTime ("yyyy-MM-dd HH:mm:ss"),
 * evaluateType NOTLIMIT/DOC/VIDEO, signLimitNum (0 no limit), cost, makePublicJudges,
 * makePublicContestant, limitType NOTLIMIT/AREA/ORG with locationProvince/City/Town or limitObjs
 * (org ids), subjects, grades, orgId, createUser, isClose) are launched in an org in which the user
 * holds the 活动 role (13, as getMyJoinOrgInfoWithPowerList offers them). Their managers are the
 * creator and the org's admin: only they edit, close, set the rules and the cost.
 *
 * Rules ("evaActivityRules": activityId, parentId, root, level, evaluateTitle, desc,
 * markStandard): each activity has a root rule (level 0, made on first use) with up to three levels
 * of items under it; the items without items under them carry the points (markStandard). Activity
 * id 0 holds the rules a group or public lesson (评课, not in an activity) is rated by: they come
 * from the seed, as no screen makes them, and no one edits them. Rules can't change once an entry
 * was rated (isStartEvaluate "2").
 *
 * Sign-ups ("evaActivitySigns": activityId, userStag, state "0" signed up without a lesson, "1" a
 * lesson handed in (launchEvaluate: type 4 one of the user's resources, exorcoId its id, with its
 * title, file, grade and subject), popularity (votes)); votes ("evaActivityVotes": signId,
 * userStag: once per user and entry). The activity's cost (评课报酬, set by a manager once the
 * sign-up has ended: updateCost) is held from the manager's balance for every entry
 * (WalletRoutes.pay to no one, "frozen" on the activity) and paid to the first rater of each entry.
 *
 * Evaluation slots ("evaActivityGroups": activityId, grade, subject, groupId, state): one per grade
 * and subject of the activity, made at launch. A manager gives a slot to an evaluation group
 * (setGroup; a group of no org with a price costs the manager that price, paid to the group's
 * admin; "3" when the balance can't), state INVITE; the group's admin accepts (JOIN) or refuses
 * (REFUSE) it (changeGroupState). Members of a JOINed group then rate the entries of the slot's
 * grade and subject (getMyUnCompleteActivity, getMyUnCompleteEvaluate, doEvaluate with jsonStr rule
 * id → score): a rating ("evaActivityFractions": signId, evaluaterStag, fraction rule id → score,
 * the items' sums and the root's total) once per rater and entry, every item with points scored,
 * none above its points; an entry's average is the mean of its totals.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class EvaActivityRoutes implements Router.Routes {

	public static final String ACTIVITIES = "evaActivities";
	public static final String RULES = "evaActivityRules";
	public static final String SIGNS = "evaActivitySigns";
	static final String VOTES = "evaActivityVotes";
	static final String FRACTIONS = "evaActivityFractions";
	public static final String GROUPS = "evaActivityGroups";

	private final BackendServer server;

	public EvaActivityRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "activity/evaluate/list", "activity/evaluate/getMyManageActivity",
				"activity/evaluate/getMyJoinActivity", "activity/evaluate/launch", "activity/evaluate/update",
				"activity/evaluate/close", "activity/evaluate/detail", "activity/evaluate/isLaunchEvaluate",
				"activity/evaluate/isStartEvaluate", "activity/evaluate/sign", "activity/evaluate/getRule",
				"activity/evaluate/editRule", "activity/evaluate/deleteRule", "activity/evaluate/checkRules",
				"activity/evaluate/launchEvaluate", "activity/evaluate/signList", "activity/evaluate/mySign",
				"activity/evaluate/signDetail", "activity/evaluate/vote", "activity/evaluate/updateCost",
				"activity/evaluate/getGroups", "activity/evaluate/setGroup", "activity/evaluate/changeGroupState",
				"activity/evaluate/getMyInviteActivities", "selectEvaluateGroupOfOrg",
				"activity/evaluate/getGroupActivities", "activity/evaluate/getMyUnCompleteActivity",
				"activity/evaluate/getMyUnCompleteEvaluate", "activity/evaluate/doEvaluate",
				"activity/evaluate/fractionDetail");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		int activityId = request.intParam("activity.id", 0);
		switch (name) {
		case "activity/evaluate/list":
			return activities(request, user, table(ACTIVITIES).all());
		case "activity/evaluate/getMyManageActivity":
			List<Row> managed = new ArrayList<Row>();
			for (Row activity : table(ACTIVITIES).all()) {
				if (isManager(server.store, activity, user)
						|| OrgRoutes.hasRole(server.store, activity.num("orgId"), user, "13")) {
					managed.add(activity);
				}
			}
			return activities(request, user, managed);
		case "activity/evaluate/getMyJoinActivity":
			List<Row> joined = new ArrayList<Row>();
			for (Row sign : table(SIGNS).where("userStag", user)) {
				joined.add(activity(sign.num("activityId")));
			}
			return activities(request, user, joined);
		case "activity/evaluate/launch":
		case "activity/evaluate/update":
			return save(request, user, "activity/evaluate/update".equals(name));
		case "activity/evaluate/close":
			Row closing = activity(activityId);
			if (closing == null || !isManager(server.store, closing, user)) {
				return Answer.state("2");
			}
			closing.put("isClose", true);
			return Answer.state("1");
		case "activity/evaluate/detail":
			Row shown = activity(activityId);
			return shown == null ? Answer.state("2") : Answer.ok("activity", out(shown, user));
		case "activity/evaluate/isLaunchEvaluate":
			Row mine = table(SIGNS).first("activityId", activityId, "userStag", user);
			return Answer.json(Row.of("state", mine != null && mine.is("state", "1") ? 2 : 1));
		case "activity/evaluate/isStartEvaluate":
			return Answer.state(started(activityId) ? "2" : "1");
		case "activity/evaluate/sign":
			return sign(activity(activityId), user);
		case "activity/evaluate/getRule":
			return Answer.ok("rule", tree(root(activityId)));
		case "activity/evaluate/editRule":
			return editRule(request, user);
		case "activity/evaluate/deleteRule":
			return deleteRule(request.intParam("rule.id", 0), user);
		case "activity/evaluate/checkRules":
			return Answer.state(hasPoints(root(activityId)) ? "1" : "2");
		case "activity/evaluate/launchEvaluate":
			return handIn(request, user);
		case "activity/evaluate/signList":
			return signs(request, activity(activityId), table(SIGNS).where("activityId", activityId));
		case "activity/evaluate/mySign":
			Row sign = table(SIGNS).first("activityId", activityId, "userStag", user);
			return sign == null ? Answer.state("2") : Answer.ok("sign", sign(sign));
		case "activity/evaluate/signDetail":
			Row shared = table(SIGNS).get(request.intParam("sign.id", 0));
			return shared == null ? Answer.state("2") : Answer.ok("sign", sign(shared));
		case "activity/evaluate/vote":
			return vote(request.intParam("sign.id", 0), user);
		case "activity/evaluate/updateCost":
			return cost(activity(activityId), user, request);
		case "activity/evaluate/getGroups":
			List<Row> slots = new ArrayList<Row>();
			for (Row slot : table(GROUPS).where("activityId", activityId)) {
				slots.add(slot(slot));
			}
			return Answer.ok("groups", slots, "nums", slots.size());
		case "activity/evaluate/setGroup":
			return setGroup(table(GROUPS).get(request.intParam("group.id", 0)), request.intParam("group.groupId", 0),
					user);
		case "activity/evaluate/changeGroupState":
			return answerInvite(table(GROUPS).get(request.intParam("group.id", 0)), request.param("group.state", ""),
					user);
		case "activity/evaluate/getMyInviteActivities":
			return invites(request, user);
		case "selectEvaluateGroupOfOrg":
			return orgGroups(request, user);
		case "activity/evaluate/getGroupActivities":
			List<Row> ofGroup = new ArrayList<Row>();
			for (Row slot : table(GROUPS).where("groupId", request.intParam("id", 0))) {
				Row activity = activity(slot.num("activityId"));
				if (!ofGroup.contains(activity)) {
					ofGroup.add(activity);
				}
			}
			return activities(request, user, ofGroup);
		case "activity/evaluate/getMyUnCompleteActivity":
			List<Row> toRate = new ArrayList<Row>();
			for (Row activity : table(ACTIVITIES).all()) {
				if (!toRate(activity.id(), request.intParam("id", 0), user).isEmpty()) {
					toRate.add(activity);
				}
			}
			return activities(request, user, toRate);
		case "activity/evaluate/getMyUnCompleteEvaluate":
			return signs(request, activity(activityId), toRate(activityId, request.intParam("id", 0), user));
		case "activity/evaluate/doEvaluate":
			return rate(table(SIGNS).get(request.intParam("sign.id", 0)), request.param("jsonStr", "{}"), user);
		case "activity/evaluate/fractionDetail":
			return fractions(request.intParam("sign.id", 0));
		default:
			return null;
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	private Row activity(int id) {
		return id == 0 ? null : table(ACTIVITIES).get(id);
	}

	/**
	 * The activity's creator or the admin of its org.
	 */
	public static boolean isManager(Store store, Row activity, String user) {
		return activity != null
				&& (activity.is("createUser", user) || OrgRoutes.isAdmin(store, activity.num("orgId"), user));
	}

	// ---- activities ----

	/**
	 * A page of activities (newest first), with page.defaultString searched in the titles.
	 */
	private Answer activities(Request request, String user, List<Row> rows) {
		String search = request.param("page.defaultString", "").trim();
		List<Row> out = new ArrayList<Row>();
		for (Row activity : rows) {
			if (activity != null && activity.str("title").contains(search)) {
				out.add(out(activity, user));
			}
		}
		return Tables.page(request, out, "activities", "id", "desc", true);
	}

	/**
	 * The activity as the app's Activities bean reads it, for that user.
	 */
	private Row out(Row activity, String user) {
		Row out = new Row(activity);
		out.put("signEndTimeFormat", activity.str("signEndTime"));
		out.put("evaluateEndTimeFormat", activity.str("evaluateEndTime"));
		Row org = OrgRoutes.org(server.store, activity.num("orgId"));
		out.put("orgName", org == null ? "" : org.str("org_name"));
		out.put("isSign", table(SIGNS).first("activityId", activity.id(), "userStag", user) != null);
		List<String> names = new ArrayList<String>();
		for (Object id : (List<?>) activity.get("limitObjs")) {
			Row limit = OrgRoutes.org(server.store, Integer.parseInt(String.valueOf(id)));
			names.add(limit == null ? "" : limit.str("org_name"));
		}
		out.put("limitObjStrings", names);
		List<String> roles = new ArrayList<String>();
		if (isManager(server.store, activity, user)) {
			roles.add("CREATER");
		}
		if (OrgRoutes.hasRole(server.store, activity.num("orgId"), user, "13")) {
			roles.add("SIGNFOROTHER");
		}
		out.put("roleList", roles);
		return out;
	}

	/**
	 * launch and update (multipart, from CreateActivityUI / UpdateActivityUI): "2" when the title,
	 * a grade, a subject or a deadline is missing, or the evaluation ends before the sign-up; "3"
	 * when the org is not one in which the user holds the 活动 role, or an update is not by a
	 * manager. An update opens a closed activity again (激活 in 我管理的活动 leads there).
	 */
	private Answer save(Request request, String user, boolean update) {
		Row row = update ? activity(request.intParam("activity.id", 0)) : new Row();
		if (update && !isManager(server.store, row, user)) {
			return Answer.state("3");
		}
		String signEnd = time(request.param("activity.signEndTime", ""));
		String evaluateEnd = time(request.param("activity.evaluateEndTime", ""));
		if (!request.has("activity.title") || signEnd.isEmpty() || evaluateEnd.compareTo(signEnd) < 0
				|| request.params("activity.grades").isEmpty() || request.params("activity.subjects").isEmpty()) {
			return Answer.state("2");
		}
		int orgId = request.intParam("activity.orgId", 0);
		if (!OrgRoutes.hasRole(server.store, orgId, user, "13")) {
			return Answer.state("3");
		}
		// UpdateActivityUI sends no file kind: what isn't sent stays as it was
		for (String field : new String[] { "title", "desc", "evaluateType", "limitType", "locationProvince",
				"locationCity", "locationTown" }) {
			row.put(field, request.param("activity." + field, update ? row.str(field) : ""));
		}
		row.put("signEndTime", signEnd);
		row.put("evaluateEndTime", evaluateEnd);
		row.put("signLimitNum", request.intParam("activity.signLimitNum", 0));
		if (!update) {
			row.put("cost", 0.0);
		}
		row.put("makePublicJudges", "1".equals(request.param("activity.makePublicJudges")));
		row.put("makePublicContestant", "1".equals(request.param("activity.makePublicContestant")));
		row.put("orgId", orgId);
		row.put("limitObjs", new ArrayList<String>(request.params("activity.limitObjs")));
		row.put("subjects", new ArrayList<String>(request.params("activity.subjects")));
		row.put("grades", new ArrayList<String>(request.params("activity.grades")));
		row.put("isClose", false);
		if (update) {
			slots(row);
			return Answer.ok("id", row.id());
		}
		row.put("createUser", user);
		row.put("createTime", BackendServer.now());
		table(ACTIVITIES).insert(row);
		slots(row);
		return Answer.ok("id", row.id());
	}

	/**
	 * "yyyy-MM-ddTHH:mm:ss" as sent, kept as "yyyy-MM-dd HH:mm:ss" (the app parses that back).
	 */
	private static String time(String sent) {
		return sent.trim().replace('T', ' ');
	}

	/**
	 * Sign-up: "2" signed up already, "3" outside the activity's area or orgs, "4" closed or after
	 * the sign-up deadline, "5" full.
	 */
	private Answer sign(Row activity, String user) {
		if (activity == null) {
			return Answer.state("0");
		}
		if (table(SIGNS).first("activityId", activity.id(), "userStag", user) != null) {
			return Answer.state("2");
		}
		if (!inRange(activity, user)) {
			return Answer.state("3");
		}
		if (activity.is("isClose", true) || BackendServer.now().compareTo(activity.str("signEndTime")) > 0) {
			return Answer.state("4");
		}
		int limit = activity.num("signLimitNum");
		if (limit > 0 && table(SIGNS).where("activityId", activity.id()).size() >= limit) {
			return Answer.state("5");
		}
		table(SIGNS).insert(Row.of("activityId", activity.id(), "userStag", user, "state", "0", "popularity", 0,
				"createTime", BackendServer.now()));
		return Answer.state("1");
	}

	/**
	 * AREA: the user's province (and city, town) match where the activity names one ("不限" names
	 * none); ORG: the user is a member of one of the orgs.
	 */
	private boolean inRange(Row activity, String user) {
		if ("ORG".equals(activity.str("limitType"))) {
			for (Object id : (List<?>) activity.get("limitObjs")) {
				if (OrgRoutes.isMember(server.store, Integer.parseInt(String.valueOf(id)), user)) {
					return true;
				}
			}
			return false;
		}
		if ("AREA".equals(activity.str("limitType"))) {
			Row profile = server.store.user(user);
			String[][] parts = { { "locationProvince", "location_province" }, { "locationCity", "location_city" },
					{ "locationTown", "location_town" } };
			for (String[] part : parts) {
				String wanted = activity.str(part[0]);
				if (wanted != null && !wanted.isEmpty() && !"不限".equals(wanted) && !wanted.equals(profile.str(part[1]))) {
					return false;
				}
			}
		}
		return true;
	}

	// ---- rules ----

	/**
	 * The activity's root rule, made on first use (activity 0's comes from the seed).
	 */
	private Row root(int activityId) {
		Row root = table(RULES).first("activityId", activityId, "level", 0);
		if (root == null) {
			Row activity = activity(activityId);
			root = table(RULES).insert(Row.of("activityId", activityId, "parentId", 0, "level", 0, "evaluateTitle",
					activity == null ? "评价规则" : activity.str("title"), "desc", "", "markStandard", 0));
			root.put("root", root.id());
		}
		return root;
	}

	/**
	 * The rule with its items under it ("children"), as EvaRulesInfo reads it.
	 */
	private Row tree(Row rule) {
		Row out = new Row(rule);
		List<Row> children = new ArrayList<Row>();
		for (Row child : table(RULES).where("parentId", rule.id())) {
			children.add(tree(child));
		}
		out.put("children", children);
		return out;
	}

	/**
	 * True when the rule or an item under it carries points.
	 */
	private boolean hasPoints(Row rule) {
		if (rule.num("markStandard") > 0) {
			return true;
		}
		for (Row child : table(RULES).where("parentId", rule.id())) {
			if (hasPoints(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True once an entry of the activity was rated.
	 */
	private boolean started(int activityId) {
		for (Row sign : table(SIGNS).where("activityId", activityId)) {
			if (!table(FRACTIONS).where("signId", sign.id()).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The activity of the rule may have its rules changed by the user: a manager, before any
	 * rating.
	 */
	private boolean mayEdit(Row rule, String user) {
		Row activity = rule == null ? null : activity(rule.num("activityId"));
		return isManager(server.store, activity, user) && !started(activity.id());
	}

	/**
	 * editRule: with rule.id an update of the item (title, desc, points), else a new item under
	 * rule.parentId (at most three levels under the root). "2" refused (not a manager, rating
	 * started, no such parent, too deep).
	 */
	private Answer editRule(Request request, String user) {
		Row rule;
		if (request.has("rule.id")) {
			rule = table(RULES).get(request.intParam("rule.id", 0));
			if (!mayEdit(rule, user) || rule.num("level") == 0) {
				return Answer.state("2");
			}
		} else {
			Row parent = table(RULES).get(request.intParam("rule.parentId", 0));
			if (!mayEdit(parent, user) || parent.num("level") >= 3) {
				return Answer.state("2");
			}
			rule = table(RULES).insert(Row.of("activityId", parent.num("activityId"), "parentId", parent.id(),
					"root", parent.num("root"), "level", parent.num("level") + 1));
		}
		rule.put("evaluateTitle", request.param("rule.evaluateTitle", ""));
		rule.put("desc", request.param("rule.desc", ""));
		rule.put("markStandard", request.intParam("rule.markStandard", 0));
		return Answer.ok("id", rule.id());
	}

	/**
	 * deleteRule: the item and the items under it; "2" refused.
	 */
	private Answer deleteRule(int id, String user) {
		Row rule = table(RULES).get(id);
		if (!mayEdit(rule, user) || rule.num("level") == 0) {
			return Answer.state("2");
		}
		delete(rule);
		return Answer.state("1");
	}

	private void delete(Row rule) {
		for (Row child : table(RULES).where("parentId", rule.id())) {
			delete(child);
		}
		table(RULES).delete(rule.id());
	}

	// ---- entries and votes ----

	/**
	 * The user hands in one of their resources (type 4) as their entry (a new one replaces the
	 * last): "2" not signed up, "3" closed or after the sign-up deadline, "4" not the user's or not
	 * of the activity's file kind.
	 */
	private Answer handIn(Request request, String user) {
		Row activity = activity(request.intParam("sign.activityId", 0));
		Row sign = activity == null ? null : table(SIGNS).first("activityId", activity.id(), "userStag", user);
		if (sign == null) {
			return Answer.state("2");
		}
		if (activity.is("isClose", true) || BackendServer.now().compareTo(activity.str("signEndTime")) > 0) {
			return Answer.state("3");
		}
		Row resource = request.intParam("sign.type", 0) == 4
				? table(ResourceRoutes.RESOURCES).get(request.intParam("sign.exorcoId", 0))
				: null;
		if (resource == null || !resource.is("create_user_stag", user)) {
			return Answer.state("4");
		}
		boolean video = String.valueOf(resource.str("resource_type")).contains("视频");
		String kind = activity.str("evaluateType");
		if ("DOC".equals(kind) && video || "VIDEO".equals(kind) && !video) {
			return Answer.state("4");
		}
		sign.put("type", 4);
		sign.put("exorcoId", resource.id());
		sign.put("title", resource.str("alias_name"));
		sign.put("path", convertedPath(server.files, resource));
		sign.put("grade", resource.str("grade"));
		sign.put("subject", resource.str("subject"));
		sign.put("state", "1");
		return Answer.state("1");
	}

	/**
	 * An entry as the Signs and SignBean beans read it: the entrant, the ratings done and asked
	 * (the members of the groups rating its grade and subject), the average.
	 */
	private Row sign(Row sign) {
		Row out = new Row(sign);
		Row entrant = server.store.user(sign.str("userStag"));
		out.put("displayName", entrant.str("display_name"));
		out.put("userPic", entrant.str("personPic"));
		Row activity = activity(sign.num("activityId"));
		out.put("activityName", activity == null ? "" : activity.str("title"));
		List<Row> ratings = table(FRACTIONS).where("signId", sign.id());
		double total = 0;
		for (Row rating : ratings) {
			total += rating.dbl("total");
		}
		out.put("average", ratings.isEmpty() ? 0 : total / ratings.size());
		out.put("evaluateNum", ratings.size());
		out.put("evaluateGroupNum", raters(sign).size());
		return out;
	}

	/**
	 * A page of entries, sorted by sortType (average or popularity, highest first; else as they
	 * came).
	 */
	private Answer signs(Request request, Row activity, List<Row> rows) {
		if (activity == null) {
			return Answer.state("2");
		}
		List<Row> out = new ArrayList<Row>();
		for (Row sign : rows) {
			out.add(sign(sign));
		}
		String sort = request.param("sortType", "");
		return Tables.page(request, out, "signs", sort.isEmpty() ? "id" : sort, sort.isEmpty() ? "asc" : "desc", true);
	}

	/**
	 * A vote of support for an entry with a lesson: "2" the user voted for it already.
	 */
	private Answer vote(int signId, String user) {
		Row sign = table(SIGNS).get(signId);
		if (sign == null || !sign.is("state", "1")) {
			return Answer.state("0");
		}
		if (table(VOTES).first("signId", signId, "userStag", user) != null) {
			return Answer.state("2");
		}
		table(VOTES).insert(Row.of("signId", signId, "userStag", user, "createTime", BackendServer.now()));
		sign.put("popularity", sign.num("popularity") + 1);
		return Answer.state("1");
	}

	/**
	 * updateCost: a manager sets the 评课报酬 per entry once the sign-up has ended and before the
	 * evaluation ends, once; cost × entries is held from their balance ("2" refused, "3" the
	 * balance can't).
	 */
	private Answer cost(Row activity, String user, Request request) {
		double cost = Double.parseDouble(request.param("cost", "0"));
		String now = BackendServer.now();
		if (!isManager(server.store, activity, user) || activity.dbl("cost") > 0 || cost <= 0
				|| now.compareTo(activity.str("signEndTime")) < 0 || now.compareTo(activity.str("evaluateEndTime")) > 0) {
			return Answer.state("2");
		}
		int entries = table(SIGNS).where("activityId", activity.id(), "state", "1").size();
		if (!WalletRoutes.pay(server.store, user, null, cost * entries, null, null,
				Row.of("type", 1, "title", activity.str("title"), "comment", "评课报酬"))) {
			return Answer.state("3");
		}
		activity.put("cost", cost);
		activity.put("frozen", cost * entries);
		return Answer.state("1");
	}

	// ---- evaluation slots and groups ----

	/**
	 * One slot per grade and subject of the activity (those no longer named lose their slot unless
	 * a group has it).
	 */
	private void slots(Row activity) {
		List<String> wanted = new ArrayList<String>();
		for (Object grade : (List<?>) activity.get("grades")) {
			for (Object subject : (List<?>) activity.get("subjects")) {
				wanted.add(grade + "|" + subject);
				if (table(GROUPS).first("activityId", activity.id(), "grade", grade, "subject", subject) == null) {
					table(GROUPS).insert(Row.of("activityId", activity.id(), "grade", grade, "subject", subject,
							"groupId", 0, "state", ""));
				}
			}
		}
		for (Row slot : table(GROUPS).where("activityId", activity.id(), "groupId", 0)) {
			if (!wanted.contains(slot.str("grade") + "|" + slot.str("subject"))) {
				table(GROUPS).delete(slot.id());
			}
		}
	}

	private Row slot(Row slot) {
		Row out = new Row(slot);
		Row group = table(EvaluationRoutes.GROUPS).get(slot.num("groupId"));
		out.put("groupName", group == null ? "" : group.str("group_name"));
		Row activity = activity(slot.num("activityId"));
		out.put("endTimeFormat", activity.str("evaluateEndTime"));
		out.put("activityTitle", activity.str("title"));
		return out;
	}

	/**
	 * setGroup: a manager gives the slot to an evaluation group (-1: takes it back while no one
	 * rated). "2" refused, "3" the group's price can't be paid.
	 */
	private Answer setGroup(Row slot, int groupId, String user) {
		Row activity = slot == null ? null : activity(slot.num("activityId"));
		if (!isManager(server.store, activity, user) || activity.is("isClose", true)) {
			return Answer.state("2");
		}
		if (groupId <= 0) {
			slot.put("groupId", 0);
			slot.put("state", "");
			return Answer.state("1");
		}
		Row group = table(EvaluationRoutes.GROUPS).get(groupId);
		if (group == null) {
			return Answer.state("2");
		}
		Row admin = table(EvaluationRoutes.MEMBERS).first("evaluate_group_id", groupId, "member_type", 1, "state", 1);
		double price = group.dbl("evaluate_price");
		if (price > 0 && !WalletRoutes.pay(server.store, user, admin.str("user_stag"), price, null, null,
				Row.of("type", 1, "title", activity.str("title"), "comment", "评课组：" + group.str("group_name")))) {
			return Answer.state("3");
		}
		slot.put("groupId", groupId);
		slot.put("state", "INVITE");
		return Answer.state("1");
	}

	/**
	 * changeGroupState: the admin of the slot's group answers the invitation (JOIN or REFUSE).
	 */
	private Answer answerInvite(Row slot, String state, String user) {
		if (slot == null || !slot.is("state", "INVITE")
				|| !EvaluationRoutes.isAdmin(server.store, slot.num("groupId"), user)
				|| !("JOIN".equals(state) || "REFUSE".equals(state))) {
			return Answer.state("3");
		}
		slot.put("state", state);
		return Answer.state("1");
	}

	/**
	 * The invitations waiting for the groups the user is the admin of (id: only that group's).
	 */
	private Answer invites(Request request, String user) {
		int only = request.intParam("id", 0);
		List<Row> slots = new ArrayList<Row>();
		for (Row slot : table(GROUPS).where("state", "INVITE")) {
			if ((only <= 0 || slot.num("groupId") == only)
					&& EvaluationRoutes.isAdmin(server.store, slot.num("groupId"), user)) {
				slots.add(slot(slot));
			}
		}
		return Answer.ok("groups", slots, "nums", slots.size());
	}

	/**
	 * The evaluation groups of an org (id), for its members.
	 */
	private Answer orgGroups(Request request, String user) {
		int orgId = request.intParam("id", 0);
		if (!OrgRoutes.isMember(server.store, orgId, user)) {
			return Answer.state("2");
		}
		List<Row> groups = new ArrayList<Row>();
		for (Row group : table(EvaluationRoutes.GROUPS).where("org_id", orgId)) {
			groups.add(Row.of("id", group.id(), "evaluate_group_name", group.str("group_name"), "org_id", orgId));
		}
		return Tables.page(request, groups, "evaluateLessonGroups", "id", "asc", true);
	}

	// ---- ratings ----

	/**
	 * Who rates the entry: the members of the groups that joined for its grade and subject.
	 */
	private List<String> raters(Row sign) {
		List<String> raters = new ArrayList<String>();
		for (Row slot : table(GROUPS).where("activityId", sign.num("activityId"), "grade", sign.str("grade"), "subject",
				sign.str("subject"), "state", "JOIN")) {
			for (Row member : table(EvaluationRoutes.MEMBERS).where("evaluate_group_id", slot.num("groupId"), "state", 1)) {
				if (!raters.contains(member.str("user_stag"))) {
					raters.add(member.str("user_stag"));
				}
			}
		}
		return raters;
	}

	/**
	 * The entries of the activity the user is to rate and hasn't (groupId > 0: through that group
	 * only), until the evaluation ends.
	 */
	private List<Row> toRate(int activityId, int groupId, String user) {
		List<Row> signs = new ArrayList<Row>();
		Row activity = activity(activityId);
		if (activity == null || BackendServer.now().compareTo(activity.str("evaluateEndTime")) > 0) {
			return signs;
		}
		for (Row sign : table(SIGNS).where("activityId", activityId, "state", "1")) {
			boolean mine = groupId <= 0 ? raters(sign).contains(user)
					: EvaluationRoutes.isMember(server.store, groupId, user) && table(GROUPS).first("activityId",
							activityId, "groupId", groupId, "grade", sign.str("grade"), "subject", sign.str("subject"),
							"state", "JOIN") != null;
			if (mine && !sign.is("userStag", user)
					&& table(FRACTIONS).first("signId", sign.id(), "evaluaterStag", user) == null) {
				signs.add(sign);
			}
		}
		return signs;
	}

	/**
	 * A rating of an entry by the rules of its activity: "2" not the user's to rate (or rated
	 * already, or the evaluation ended), "3" an item with points left unscored or scored above its
	 * points.
	 */
	private Answer rate(Row sign, String jsonStr, String user) {
		if (sign == null || !toRate(sign.num("activityId"), 0, user).contains(sign)) {
			return Answer.state("2");
		}
		com.google.gson.JsonObject scores = com.google.gson.JsonParser.parseString(jsonStr).getAsJsonObject();
		Row root = root(sign.num("activityId"));
		Row fraction = new Row();
		if (score(table(RULES), root, scores, fraction) < 0) {
			return Answer.state("3");
		}
		table(FRACTIONS).insert(Row.of("signId", sign.id(), "evaluaterStag", user, "fraction", fraction, "total",
				fraction.num(String.valueOf(root.id())), "createTime", BackendServer.now()));
		Row activity = activity(sign.num("activityId"));
		if (activity.dbl("frozen") > 0 && table(FRACTIONS).where("signId", sign.id()).size() == 1) {
			activity.put("frozen", activity.dbl("frozen") - activity.dbl("cost"));
			WalletRoutes.credit(server.store, user, activity.str("createUser"), activity.dbl("cost"),
					Row.of("type", 1, "title", activity.str("title"), "comment", "评课报酬"));
		}
		return Answer.state("1");
	}

	/**
	 * The converted file the app opens a resource by: a document's .swf (shown from its .pdf twin,
	 * stored here), a video's .flv. Evaluations of a resource (EvaluationRoutes) use it too.
	 */
	static String convertedPath(FileStore files, Row resource) {
		boolean video = String.valueOf(resource.str("resource_type")).contains("视频");
		String file = resource.str("store_path");
		String base = file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file;
		if (!video && files.has(file)) {
			files.put(base + ".pdf", files.get(file));
		}
		return base + (video ? ".flv" : ".swf");
	}

	/**
	 * The rule's score (an item with points: the score given; else the sum of the items under it)
	 * put into fraction as text by rule id; -1 when an item is unscored or above its points. Group and
	 * public lessons are rated by activity 0's rules the same way (EvaluationRoutes).
	 */
	static int score(Table rules, Row rule, com.google.gson.JsonObject scores, Row fraction) {
		List<Row> children = rules.where("parentId", rule.id());
		int score = 0;
		if (children.isEmpty()) {
			String key = String.valueOf(rule.id());
			if (!scores.has(key)) {
				return rule.num("markStandard") > 0 ? -1 : 0;
			}
			score = Integer.parseInt(scores.get(key).getAsString());
			if (score < 0 || score > rule.num("markStandard")) {
				return -1;
			}
		}
		for (Row child : children) {
			int part = score(rules, child, scores, fraction);
			if (part < 0) {
				return -1;
			}
			score += part;
		}
		fraction.put(String.valueOf(rule.id()), String.valueOf(score));
		return score;
	}

	/**
	 * The ratings of an entry: rater, and the score of every rule by its id.
	 */
	private Answer fractions(int signId) {
		List<Row> out = new ArrayList<Row>();
		for (Row rating : table(FRACTIONS).where("signId", signId)) {
			out.add(Row.of("id", rating.id(), "signId", signId, "evaluaterStag", rating.str("evaluaterStag"),
					"displayName", server.store.user(rating.str("evaluaterStag")).str("display_name"), "fraction",
					rating.get("fraction")));
		}
		return Answer.ok("fractions", out);
	}
}
