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
 * Sign-ups ("evaActivitySigns": activityId, userStag, type, exorcoId, title, path, state "0" signed
 * up without a lesson, "1" a lesson handed in, popularity (votes)); votes ("evaActivityVotes":
 * signId, userStag: once per user and entry).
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

	private final BackendServer server;

	public EvaActivityRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "activity/evaluate/list", "activity/evaluate/getMyManageActivity",
				"activity/evaluate/getMyJoinActivity", "activity/evaluate/launch", "activity/evaluate/update",
				"activity/evaluate/close", "activity/evaluate/detail", "activity/evaluate/isLaunchEvaluate",
				"activity/evaluate/isStartEvaluate", "activity/evaluate/sign", "activity/evaluate/getRule",
				"activity/evaluate/editRule", "activity/evaluate/deleteRule", "activity/evaluate/checkRules");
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
			return Answer.ok("id", row.id());
		}
		row.put("createUser", user);
		row.put("createTime", BackendServer.now());
		return Answer.ok("id", table(ACTIVITIES).insert(row).id());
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
}
