/*
 * Stand-in for the app's backend (which can't be had): reports (报表). Part of the backend
 * stand-in in stubs/server.
 *
 * Every figure is counted from what the store holds for a person or an org within the period
 * asked for (page.create_time_start / create_time_end as yyyy-MM-dd, or page.recent_time: 0 any
 * time, 1 the last week, 2 month, 3 three months, 4 half a year, 5 year); an empty period gives
 * zeros. A person's figures: collaborative preparations finished and launched ("coordinaries"),
 * taken part in ("coordinaryUsers") and their records ("coordinaryOperations"), talks
 * ("explainLessons"), listen lessons published ("listenLessons") and attended ("listenRecords"),
 * evaluations published ("evaluateLessons") and ratings given ("evaluateRecords"), resources
 * uploaded and the downloads of them, friends invited (users registered with the person as
 * recommendor) and logins ("logins", one row a login, AccountRoutes); no screen records online
 * time or second preparations, so those count 0. An org's figures are the sums (or the per-member
 * averages) of its members', its preparation groups' (members, preparations launched and finished
 * in the group, the members' talks, the reviewers) and evaluation groups' (members, evaluations,
 * ratings of them, ratings per member), for a manager of the org (its admin or a holder of the
 * 报表 role 11) only; the orgs to pick come from OrgRoutes (getUserManageOrgs,
 * selectAllMyManageOrgInfoList). An activity report lists the participants (sign-ups) of the
 * evaluation activities the user manages (EvaActivityRoutes) with their preparations, talks and
 * points (AccountRoutes.pointsOf).
 *
 * Saved reports ("savedReports": kind orgReport / coordinaryReport / evaluateReport / personReport
 * / activityReport, type as SavedReport lists it (1 org totals, 2 org per capita, 3 preparation
 * groups, 4 evaluation groups, 5 org members, 6 personal, 7 activity), title, user_stag,
 * create_time, and the settings the app posted under the kind's prefix) are their saver's: listed,
 * reopened, deleted by them only. Downloads answer the report's rows as a tab-separated sheet.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportRoutes implements Router.Routes {

	static final String SAVED = "savedReports";
	static final String LOGINS = "logins";

	/**
	 * A person's figures in the order the personal report's download sends its columns.
	 */
	public static final String[] PERSON = { "count_preparation_finished", "count_preparation_created",
			"count_coordinary_preparation", "count_coordinary", "count_second_preparation", "count_explain_lesson",
			"count_evaluate_create", "count_shared_lesson", "count_listened_lesson", "count_evaluated_lesson",
			"count_resource_upload", "count_resource_download", "count_recommend", "count_online", "count_login" };

	/**
	 * The columns of the other kinds' downloads (the org's, the groups', the members' rows).
	 */
	static final String[] ORG = { "org_name", "count_member", "count_coordinary_finished",
			"count_coordinary_unfinished", "count_second_preparation", "count_explain_lesson", "count_evaluate_lesson",
			"count_shared_lesson", "count_listened_lesson", "count_resource", "count_online", "count_login" };
	static final String[] PREGROUP = { "coordinary_name", "org_name", "first_reviewer", "count_member",
			"count_preparation_created", "count_coordinary_finished", "count_second_preparation", "count_explain_lesson" };
	static final String[] EVAGROUP = { "evaluate_name", "org_name", "count_member", "count_evaluate_lesson",
			"count_evaluated_lesson", "avg_evaluated_lesson" };
	static final String[] MEMBER = { "display_name", "org_name", "count_preparation_finished",
			"count_preparation_created", "count_coordinary_preparation", "count_second_preparation",
			"count_explain_lesson", "count_shared_lesson", "count_listened_lesson", "count_evaluate_create",
			"count_evaluated_lesson", "count_coordinary", "count_coordinary_accepted", "count_coordinary_unaccepted",
			"count_resource_upload", "count_resource_download", "count_recommend", "count_online", "count_login" };

	static final String[] GRADE_SUBJECT = { "grade", "subject", "count_coordinary_finished",
			"count_coordinary_unfinished", "count_explain_lesson", "count_evaluate_lesson", "count_shared_lesson",
			"count_resource" };
	static final String[] ACTIVITY = { "activity_title", "activity_organizer", "display_name", "org_name",
			"count_coordinary", "count_second_preparation", "count_explain_lesson", "coordinary_point", "explain_point",
			"listen_point", "evaluate_point", "other_point", "sumPoint" };

	private final BackendServer server;

	public ReportRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectMyReportList", "downloadMyReport", "selectOrgReportByUserStag", "insertOrgReport",
				"insertCoordinaryReport", "insertEvaluateReport", "insertPersonReport", "insertActivityReport",
				"selectOrgReportByIdAndUserStag", "selectCoordinaryReportByIdAndUserStag",
				"selectEvaluateReportByIdAndUserStag", "selectPersonReportByIdAndUserStag",
				"selectActivityReportByIdAndUserStag", "deleteOrgReport", "deleteCoordinaryReport",
				"deleteEvaluateReport", "deletePersonReport", "deleteActivityReport", "selectOrgReportList", "selectAVGOrgReportList",
				"selectCoordinaryReportList", "selectEvaluateReportList", "selectPersonReportList",
				"selectAllMyManageCoordinary", "selectAllMyManageEvaluate", "downloadAVGOrgReport",
				"downloadCoordinaryReport", "downloadEvaluateReport", "downloadPersonReport",
				"selectAllMyManageActivity", "selectActivityReportList", "downloadActivityReport",
				"selectOrgReportListForGradeAndSubject", "downloadOrgReportForSubjectAndGrade");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		if (name.startsWith("insert")) {
			return save(request, user, kind(name, "insert"));
		}
		if (name.startsWith("delete")) {
			Row report = saved(request, user, kind(name, "delete"));
			if (report != null) {
				table(SAVED).delete(report.id());
			}
			return Answer.state(report == null ? "2" : "1");
		}
		if (name.endsWith("ByIdAndUserStag")) {
			String kind = kind(name.replace("ByIdAndUserStag", ""), "select");
			Row report = saved(request, user, kind);
			return report == null ? Answer.state("2") : Answer.ok(kind + "Info", report);
		}
		switch (name) {
		case "selectMyReportList":
			return Answer.ok("personReportInfo", person(user, period(request, "page.")));
		case "downloadMyReport":
			return sheet(request, PERSON, java.util.Collections.singletonList(person(user, period(request, "page."))));
		case "downloadAVGOrgReport":
			return sheet(request, ORG, orgRows(request, user, true));
		case "downloadCoordinaryReport":
			return sheet(request, PREGROUP, groupRows(request, user, false));
		case "downloadEvaluateReport":
			return sheet(request, EVAGROUP, groupRows(request, user, true));
		case "downloadPersonReport":
			return sheet(request, MEMBER, memberRows(request, user));
		case "selectAVGOrgReportList":
			return Tables.page(request, orgRows(request, user, true), "orgReports", "id", "asc", true);
		case "selectCoordinaryReportList":
		case "selectAllMyManageCoordinary":
			return Tables.page(request, groupRows(request, user, false), "coordinaryReports", "id", "asc",
					name.startsWith("selectCoordinary"));
		case "selectEvaluateReportList":
		case "selectAllMyManageEvaluate":
			return Tables.page(request, groupRows(request, user, true), "evaluateReports", "id", "asc",
					name.startsWith("selectEvaluate"));
		case "selectOrgReportListForGradeAndSubject":
			if (request.intParam("page.id", -1) > 0 && !OrgRoutes.hasRole(server.store, request.intParam("page.id", -1),
					user, "11")) {
				return Answer.state("2");
			}
			return Tables.page(request, gradeSubjectRows(request, user), "orgReports", "grade", "asc", true);
		case "downloadOrgReportForSubjectAndGrade":
			return sheet(request, GRADE_SUBJECT, gradeSubjectRows(request, user));
		case "selectAllMyManageActivity":
			return Answer.ok("activityReports", activities(request, user));
		case "selectActivityReportList":
			return Tables.page(request, participants(request, user), "activityReports", "id", "asc", true);
		case "downloadActivityReport":
			// the org totals' download comes here too (ShowReportUI), told by its member column
			return request.has("page.count_member") ? sheet(request, ORG, orgRows(request, user, false))
					: sheet(request, ACTIVITY, participants(request, user));
		case "selectPersonReportList":
			return Tables.page(request, memberRows(request, user), "personReports", "user_stag", "asc", true);
		case "selectOrgReportByUserStag":
			return Tables.page(request, table(SAVED).where("user_stag", user), "orgReports", "create_time", "desc", true);
		default:
			return orgTotals(request, user);
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	/**
	 * The kind of saved report a route is about: "insertOrgReport" → "orgReport".
	 */
	private static String kind(String route, String verb) {
		String rest = route.substring(verb.length());
		return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	// ---- periods and counts ----

	/**
	 * {start, end} as yyyy-MM-dd ("" for open), from the dates or the recent_time given.
	 */
	static String[] period(Request request, String prefix) {
		String start = day(request.param(prefix + "create_time_start", ""));
		String end = day(request.param(prefix + "create_time_end", ""));
		int recent = request.intParam(prefix + "recent_time", 0);
		if (start.isEmpty() && recent > 0 && recent <= 5) {
			Calendar from = Calendar.getInstance();
			int[][] back = { { Calendar.DAY_OF_MONTH, 7 }, { Calendar.MONTH, 1 }, { Calendar.MONTH, 3 },
					{ Calendar.MONTH, 6 }, { Calendar.YEAR, 1 } };
			from.add(back[recent - 1][0], -back[recent - 1][1]);
			start = format(from.getTime());
		}
		return new String[] { start, end };
	}

	private static String day(String time) {
		return time == null || "null".equals(time) ? "" : time.trim().length() > 10 ? time.trim().substring(0, 10) : time.trim();
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	private static boolean within(Row row, String[] period) {
		String day = day(row.str("create_time"));
		return day.isEmpty() || ((period[0].isEmpty() || day.compareTo(period[0]) >= 0)
				&& (period[1].isEmpty() || day.compareTo(period[1]) <= 0));
	}

	/**
	 * The rows of the table with those fields, made within the period.
	 */
	private List<Row> made(String tableName, String[] period, Object... pairs) {
		List<Row> rows = new ArrayList<Row>();
		for (Row row : table(tableName).where(pairs)) {
			if (within(row, period)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * A person's figures within the period, with the period shown (an open end is today).
	 */
	Row person(String user, String[] period) {
		int downloads = 0;
		for (Row resource : made(ResourceRoutes.RESOURCES, period, "user_stag", user)) {
			downloads += resource.num("down_count");
		}
		Row figures = Row.of("count_preparation_finished",
				made(CoordinaryRoutes.COORDINARIES, period, "create_user_stag", user, "state", 4).size(),
				"count_preparation_created", made(CoordinaryRoutes.COORDINARIES, period, "create_user_stag", user).size(),
				"count_coordinary_preparation", made(CoordinaryRoutes.USERS, period, "user_stag", user).size(),
				"count_coordinary", made(CoordinaryRoutes.OPERATIONS, period, "user_stag", user, "is_public", 0).size(),
				"count_second_preparation", 0, "count_explain_lesson",
				made(TalkingRoutes.TALKINGS, period, "create_user_stag", user).size(), "count_evaluate_create",
				made(EvaluationRoutes.EVALUATIONS, period, "create_user_stag", user).size(), "count_shared_lesson",
				made(ListenRoutes.LESSONS, period, "create_user_stag", user).size(), "count_listened_lesson",
				made(ListenRoutes.RECORDS, period, "user_stag", user).size(), "count_evaluated_lesson",
				made(EvaluationRoutes.RATINGS, period, "user_stag", user).size(), "count_resource_upload",
				made(ResourceRoutes.RESOURCES, period, "user_stag", user).size(), "count_resource_download", downloads,
				"count_recommend", made(Store.USERS, period, "recommendor_id", user).size(), "count_online", 0,
				"count_login", made(LOGINS, period, "user_stag", user).size());
		String[] shown = shown(period);
		figures.put("create_time_start", shown[0]);
		figures.put("create_time_end", shown[1]);
		return figures;
	}

	/**
	 * The chosen columns (those sent as other than 0 or empty) of the rows as a sheet named
	 * page.title: a title line, the column names, a line a row, each with its period.
	 */
	private Answer sheet(Request request, String[] columns, List<Row> rows) {
		StringBuilder text = new StringBuilder(request.param("page.title", "")).append('\n');
		List<String> chosen = new ArrayList<String>();
		for (String column : columns) {
			String flag = request.param("page." + column, "0");
			if (!flag.isEmpty() && !"0".equals(flag) && !"不限".equals(flag)) {
				chosen.add(column);
				text.append(column).append('\t');
			}
		}
		text.append("create_time_start\tcreate_time_end\n");
		for (Row row : rows) {
			for (String column : chosen) {
				text.append(row.str(column)).append('\t');
			}
			text.append(row.str("create_time_start")).append('\t').append(row.str("create_time_end")).append('\n');
		}
		return Answer.bytes(text.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.ms-excel");
	}

	// ---- saved reports ----

	/**
	 * Saves the settings posted under the kind's prefix with a title; "2" without one.
	 */
	private Answer save(Request request, String user, String kind) {
		String title = request.param(kind + ".title", "").trim();
		if (title.isEmpty()) {
			return Answer.state("2");
		}
		Row report = new Row();
		for (String param : request.params.keySet()) {
			if (param.startsWith(kind + ".")) {
				// orgReport.id is the org of a grade/subject report, which the reopened report reads as org_id
				String field = param.substring(kind.length() + 1);
				report.put("id".equals(field) ? "org_id" : field, request.param(param));
			}
		}
		int asked = request.intParam(kind + ".type", 0);
		int type = "orgReport".equals(kind) ? asked : "coordinaryReport".equals(kind) ? 3
				: "evaluateReport".equals(kind) ? 4 : "personReport".equals(kind) ? (asked == 1 ? 5 : 6) : 7;
		report.put("report_type", asked);
		report.put("type", type);
		report.put("kind", kind);
		report.put("title", title);
		report.put("user_stag", user);
		report.put("create_time", BackendServer.now());
		table(SAVED).insert(report);
		return Answer.ok("id", report.id());
	}

	/**
	 * The user's saved report of that kind named by "<kind>.id", null when it isn't theirs.
	 */
	private Row saved(Request request, String user, String kind) {
		Row report = table(SAVED).get(request.intParam(kind + ".id", 0));
		return report != null && report.is("kind", kind) && report.is("user_stag", user) ? report : null;
	}

	// ---- org reports ----

	/**
	 * The orgs the user may report on: those they manage or hold the 报表 role (11) in.
	 */
	private List<Row> reportOrgs(String user) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : OrgRoutes.joinedOrgs(server.store, user)) {
			if (OrgRoutes.hasRole(server.store, org.id(), user, "11")) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * selectOrgReportList: one row an org the user may report on (page.id one of them, else all,
	 * narrowed by page.org_name), with its members' figures in the period; "2" for an org named by
	 * page.id that the user doesn't manage.
	 */
	private Answer orgTotals(Request request, String user) {
		int orgId = request.intParam("page.id", -1);
		if (orgId > 0 && !OrgRoutes.hasRole(server.store, orgId, user, "11")) {
			return Answer.state("2");
		}
		return Tables.page(request, orgRows(request, user, false), "orgReports", "id", "asc", true);
	}

	/**
	 * The orgs reported on: page.id one of the user's, else all of them, narrowed by the name.
	 */
	private List<Row> orgs(Request request, String user) {
		int orgId = request.intParam("page.id", -1);
		String name = request.param("page.org_name", "");
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : reportOrgs(user)) {
			if ((orgId <= 0 || org.id() == orgId)
					&& (name.isEmpty() || "0".equals(name) || org.str("org_name").contains(name))) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * An org's row a reported org; per member (rounded) when perCapita.
	 */
	private List<Row> orgRows(Request request, String user, boolean perCapita) {
		String[] period = period(request, "page.");
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs(request, user)) {
			Row row = orgRow(org, period);
			int members = row.num("count_member");
			if (perCapita && members > 0) {
				for (String column : ORG) {
					if (column.startsWith("count_") && !"count_member".equals(column)) {
						row.put(column, Math.round(row.num(column) / (double) members));
					}
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The preparation groups (or evaluation groups) of the reported orgs, narrowed by
	 * page.coordinary_name (page.evaluate_name), with their figures in the period.
	 */
	private List<Row> groupRows(Request request, String user, boolean evaluation) {
		String[] period = period(request, "page.");
		String name = request.param(evaluation ? "page.evaluate_name" : "page.coordinary_name", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs(request, user)) {
			String[] place = { org.str("org_province"), org.str("org_city"), org.str("org_town") };
			for (Row group : table(evaluation ? EvaluationRoutes.GROUPS : PreparationRoutes.GROUPS).where("org_id",
					org.id())) {
				if (!name.isEmpty() && !"0".equals(name) && !group.str("group_name").contains(name)) {
					continue;
				}
				String[] shown = shown(period);
				Row row = Row.of("id", group.id(), "org_name", org.str("org_name"), "location_province", place[0],
						"location_city", place[1], "location_town", place[2], "create_time_start", shown[0],
						"create_time_end", shown[1]);
				rows.add(evaluation ? evaluationGroup(group, row, period) : preparationGroup(group, row, period));
			}
		}
		return rows;
	}

	private Row preparationGroup(Row group, Row row, String[] period) {
		List<Row> members = table(PreparationRoutes.GROUP_USERS).where("group_id", group.id(), "group_user_state", 1);
		int talks = 0;
		for (Row member : members) {
			talks += made(TalkingRoutes.TALKINGS, period, "create_user_stag", member.str("user_stag")).size();
		}
		Row first = server.store.user(PreparationRoutes.firstReviewer(group));
		Row second = server.store.user(group.str("second_verify_user_stag"));
		return row.with("coordinary_name", group.str("group_name")).with("coordinary_no", group.str("no"))
				.with("first_reviewer", first == null ? "" : first.str("display_name"))
				.with("second_reviewer", second == null ? "" : second.str("display_name"))
				.with("count_member", members.size())
				.with("count_preparation_created",
						made(CoordinaryRoutes.COORDINARIES, period, "lesson_group_id", group.id()).size())
				.with("count_coordinary_finished",
						made(CoordinaryRoutes.COORDINARIES, period, "lesson_group_id", group.id(), "state", 4).size())
				.with("count_second_preparation", 0).with("count_explain_lesson", talks);
	}

	private Row evaluationGroup(Row group, Row row, String[] period) {
		int members = table(EvaluationRoutes.MEMBERS).where("evaluate_group_id", group.id(), "state", 1).size();
		List<Row> evaluations = made(EvaluationRoutes.EVALUATIONS, period, "evaluate_group_id", group.id());
		int ratings = 0;
		for (Row evaluation : evaluations) {
			ratings += made(EvaluationRoutes.RATINGS, period, "evaluate_lesson_id", evaluation.id()).size();
		}
		return row.with("evaluate_name", group.str("group_name")).with("evaluate_no", group.str("no"))
				.with("count_member", members).with("count_evaluate_lesson", evaluations.size())
				.with("count_evaluated_lesson", ratings)
				.with("avg_evaluated_lesson", members == 0 ? 0 : Math.round(ratings / (double) members));
	}

	/**
	 * selectOrgReportListForGradeAndSubject: the reported orgs' figures split by the grade
	 * (page.grade not empty) and/or the subject (page.subject) of what their members made in the
	 * period: collaborative preparations (finished or not), talks, evaluations, listen lessons and
	 * resources; one row an org and grade/subject.
	 */
	private List<Row> gradeSubjectRows(Request request, String user) {
		String[] period = period(request, "page.");
		boolean byGrade = !request.param("page.grade", "").isEmpty();
		boolean bySubject = !request.param("page.subject", "").isEmpty();
		// the table, the member's field, its grade and subject fields, the column it counts in
		String[][] sources = { { CoordinaryRoutes.COORDINARIES, "create_user_stag", "grade", "subject", "" },
				{ TalkingRoutes.TALKINGS, "create_user_stag", "grade", "subject", "count_explain_lesson" },
				{ EvaluationRoutes.EVALUATIONS, "create_user_stag", "resource_grade", "resource_subject",
						"count_evaluate_lesson" },
				{ ListenRoutes.LESSONS, "create_user_stag", "grade", "subject", "count_shared_lesson" },
				{ ResourceRoutes.RESOURCES, "user_stag", "grade", "subject", "count_resource" } };
		String[] shown = shown(period);
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs(request, user)) {
			List<String> members = OrgRoutes.memberStags(server.store, org.id());
			java.util.Map<String, Row> split = new java.util.TreeMap<String, Row>();
			for (String member : members) {
				for (String[] source : sources) {
					for (Row item : made(source[0], period, source[1], member)) {
						String grade = byGrade && item.str(source[2]) != null ? item.str(source[2]) : "";
						String subject = bySubject && item.str(source[3]) != null ? item.str(source[3]) : "";
						Row row = split.get(grade + "\t" + subject);
						if (row == null) {
							row = Row.of("id", org.id(), "org_name", org.str("org_name"), "location_province",
									org.str("org_province"), "location_city", org.str("org_city"), "location_town",
									org.str("org_town"), "grade", grade, "subject", subject, "count_member",
									members.size(), "create_time_start", shown[0], "create_time_end", shown[1]);
							split.put(grade + "\t" + subject, row);
						}
						String column = source[4].isEmpty() ? (item.is("state", 4) ? "count_coordinary_finished"
								: "count_coordinary_unfinished") : source[4];
						row.put(column, row.num(column) + 1);
					}
				}
			}
			rows.addAll(split.values());
		}
		return rows;
	}

	// ---- activity reports ----

	/**
	 * The evaluation activities the user manages (EvaActivityRoutes.isManager), narrowed by
	 * activity_title (or page.activity_title).
	 */
	private List<Row> activities(Request request, String user) {
		String title = request.param("page.activity_title", request.param("activity_title", ""));
		List<Row> rows = new ArrayList<Row>();
		for (Row activity : table(EvaActivityRoutes.ACTIVITIES).all()) {
			if (EvaActivityRoutes.isManager(server.store, activity, user)
					&& (title.isEmpty() || "0".equals(title) || activity.str("title").contains(title))) {
				Row org = OrgRoutes.org(server.store, activity.num("orgId"));
				rows.add(Row.of("id", activity.id(), "activity_title", activity.str("title"), "activity_organizer",
						org == null ? "" : org.str("org_name")));
			}
		}
		return rows;
	}

	/**
	 * selectActivityReportList: one row a participant (sign-up) of the activities the user manages,
	 * narrowed by the organizer, the participant's name and org; their preparations and talks in
	 * the period and their points.
	 */
	private List<Row> participants(Request request, String user) {
		String[] period = period(request, "page.");
		String organizer = request.param("page.activity_organizer", "");
		String name = request.param("page.display_name", "");
		String orgName = request.param("page.org_name", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row activity : activities(request, user)) {
			if (!organizer.isEmpty() && !"0".equals(organizer) && !activity.str("activity_organizer").contains(organizer)) {
				continue;
			}
			for (Row sign : table(EvaActivityRoutes.SIGNS).where("activityId", activity.id())) {
				Row player = server.store.user(sign.str("userStag"));
				List<Row> orgs = OrgRoutes.joinedOrgs(server.store, sign.str("userStag"));
				String playerOrg = orgs.isEmpty() ? "" : orgs.get(0).str("org_name");
				if (player == null || (!name.isEmpty() && !"0".equals(name) && !player.str("display_name").contains(name))
						|| (!orgName.isEmpty() && !"0".equals(orgName) && !playerOrg.contains(orgName))) {
					continue;
				}
				Row row = new Row(activity).with("id", sign.id()).with("display_name", player.str("display_name"))
						.with("org_name", playerOrg).with("location_province", player.str("location_province"))
						.with("location_city", player.str("location_city"))
						.with("location_town", player.str("location_town"));
				Row figures = person(sign.str("userStag"), period);
				row.put("count_coordinary", figures.num("count_preparation_created"));
				row.put("count_second_preparation", figures.num("count_second_preparation"));
				row.put("count_explain_lesson", figures.num("count_explain_lesson"));
				Row points = AccountRoutes.pointsOf(server.store, sign.str("userStag"));
				for (String column : new String[] { "coordinary_point", "explain_point", "listen_point", "evaluate_point",
						"other_point", "sumPoint" }) {
					row.put(column, points.num(column));
				}
				row.put("create_time_start", figures.str("create_time_start"));
				row.put("create_time_end", figures.str("create_time_end"));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * The members of the reported orgs, narrowed by page.display_name, each with their figures.
	 */
	private List<Row> memberRows(Request request, String user) {
		String[] period = period(request, "page.");
		String name = request.param("page.display_name", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs(request, user)) {
			for (String stag : OrgRoutes.memberStags(server.store, org.id())) {
				Row member = server.store.user(stag);
				if (member == null || (!name.isEmpty() && !"0".equals(name) && !member.str("display_name").contains(name))) {
					continue;
				}
				Row row = person(stag, period).with("user_stag", stag).with("display_name", member.str("display_name"))
						.with("org_name", org.str("org_name"));
				row.put("count_coordinary_accepted", made(CoordinaryRoutes.OPERATIONS, period, "user_stag", stag,
						"is_public", 0, "is_accept", 1).size());
				row.put("count_coordinary_unaccepted", made(CoordinaryRoutes.OPERATIONS, period, "user_stag", stag,
						"is_public", 0, "is_accept", 2).size());
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * An org's row: its place, its members and the sums of their figures in the period.
	 */
	private Row orgRow(Row org, String[] period) {
		List<String> members = OrgRoutes.memberStags(server.store, org.id());
		Row row = Row.of("id", org.id(), "org_name", org.str("org_name"), "location_province",
				org.str("org_province"), "location_city", org.str("org_city"), "location_town", org.str("org_town"),
				"count_member", members.size());
		int finished = 0;
		int created = 0;
		int listeners = 0;
		String[] sums = { "count_second_preparation", "count_explain_lesson", "count_evaluate_lesson",
				"count_shared_lesson", "count_listened_lesson", "count_resource", "count_online", "count_login" };
		String[] from = { "count_second_preparation", "count_explain_lesson", "count_evaluate_create",
				"count_shared_lesson", "count_listened_lesson", "count_resource_upload", "count_online", "count_login" };
		for (String member : members) {
			Row figures = person(member, period);
			finished += figures.num("count_preparation_finished");
			created += figures.num("count_preparation_created");
			listeners += figures.num("count_listened_lesson") > 0 ? 1 : 0;
			for (int i = 0; i < sums.length; i++) {
				row.put(sums[i], row.num(sums[i]) + figures.num(from[i]));
			}
		}
		row.put("count_coordinary_finished", finished);
		row.put("count_coordinary_unfinished", created - finished);
		row.put("percentage_coordinary_finished", created == 0 ? "0%" : Math.round(finished * 100.0 / created) + "%");
		row.put("count_listened_person", listeners);
		String[] shown = shown(period);
		row.put("create_time_start", shown[0]);
		row.put("create_time_end", shown[1]);
		return row;
	}

	/**
	 * The period as a report shows it: an open end is today.
	 */
	private static String[] shown(String[] period) {
		return new String[] { period[0], period[1].isEmpty() ? format(new Date()) : period[1] };
	}
}
