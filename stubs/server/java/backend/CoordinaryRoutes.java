/*
 * Stand-in for the app's backend (which can't be had): collaborative lesson preparations (集体备课)
 * and their records, part of the preparation area (PreparationRoutes registers it). Part of the
 * backend stand-in in stubs/server.
 *
 * A collaborative preparation ("coordinaries": co_title, create_user_stag the main preparer,
 * lesson_group_id one of the preparation groups the creator is a member of, master_critic_userstag
 * a member of that group (总评人), is_allpeople its range 0 the group / 1 everyone / 2 the members of
 * the group's org, subject, school_type, grade, co_type, doc_type, latest_time, r_resource_id a
 * learning-situation file of the creator, store_path its document (pictures bound into a PDF),
 * w_res_name the document's name, coordinary_plan_id the group's plan it carries out, which is
 * then carried out) is launched by a member of a group of two or more
 * (commitPreparationLesson / commitPicPreparationLessonNew); its collaborators
 * ("coordinaryUsers": co_id, user_stag, group_id, co_state 1 not submitted / 2 submitted) are the
 * group's other members. States: 0 launched, not yet published (is_send 1), 1 published, the
 * collaborators at work, 2 all of them submitted, the creator sorts the records (整理), 4 finished.
 * Records ("coordinaryOperations": co_id, is_public 0 of a collaborative / 1 of a public
 * preparation, user_stag, operation_type 01 text / 02 picture / 03 audio / 04 video, content,
 * page, store_path + res_name of a file, is_accept 0 / 1 taken / 2 not taken) are added by the
 * collaborators while the preparation is published (for a public one: by whom its range reaches
 * while it is open), deleted by their writer, accepted or not by the creator while sorting. Only
 * the creator publishes, renames, sorts, finishes, assigns collaborators and deletes. A public
 * preparation (PreparationRoutes.OPENS) is finished (state 1 to 2) the same way and then
 * downloaded by whom its range reaches. A talking (说课, TalkingRoutes) starts from one's own
 * collaborative preparations (getCoordinaryInfoToListByUserStag) or, as second preparations
 * (getSecondPreparationByPage), from the finished ones one collaborated on.
 *
 * A group's plans ("coordinaryPlans": lesson_group_id, title, recommend, latest_time,
 * create_user_stag, state 0 not carried out / 1 carried out / 2 past its deadline) are made and
 * changed by the group's creator for members of the group ("coordinaryPlanUsers":
 * coordinary_plan_id, user_stag, state 1 the one in charge, the first named / 0); the group's
 * members read them and comment ("coordinaryPlanComments": coordinary_plan_id, user_stag,
 * content), a comment is deleted by its writer. A plan is deleted by its maker while it is not
 * carried out nor past.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class CoordinaryRoutes implements Router.Routes {

	public static final String COORDINARIES = "coordinaries";
	static final String USERS = "coordinaryUsers";
	static final String OPERATIONS = "coordinaryOperations";
	static final String PLANS = "coordinaryPlans";
	static final String PLAN_USERS = "coordinaryPlanUsers";
	static final String PLAN_COMMENTS = "coordinaryPlanComments";

	private final BackendServer server;
	private final PreparationRoutes preparation;

	public CoordinaryRoutes(BackendServer server, PreparationRoutes preparation) {
		this.server = server;
		this.preparation = preparation;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "isPreparationLessonOk", "getLaunchPreparation", "commitPreparationLesson",
				"commitPicPreparationLessonNew", "getMyOrderPreparation", "getAllOrderPreparation",
				"toPreparationLessonProcess", "getpreparationLessonMessages", "previewPreparationLesson",
				"viewAnalysisResource", "selectGroupUserState", "selectOpenCoordinaryOperation",
				"insertCoordinaryOperation", "deleteCoordinaryOperationTOById", "commitCoordinaryOperation",
				"sendPreparationLesson", "chooseOperation", "finishCoordinaryOperation", "deletePreparationLesson",
				"updateCoordinaryInfoById", "updateGroupUserState", "selectOtherGroupUser", "addGroupUserState",
				"downloadCoordinaryInfoOpen", "getCoordinaryInfoToListByUserStag", "getSecondPreparationByPage");
		router.add(new Router.Routes() {
			@Override
			public Answer handle(String name, Request request) throws Exception {
				return request.user() == null ? Answer.notLoggedIn() : plan(name, request, request.user());
			}
		}, "selectCoordinaryPlanByGroupId", "selectCoordinaryPlanById", "insertCoordinaryPlan", "updateCoordinaryPlan",
				"deleteCoordianryPlan", "selectCoordinaryPlanComment", "insertCoordinaryPlanComment",
				"deleteCoordinaryPlanComment");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		Row co = table(COORDINARIES).get(request.intParam("id", 0));
		switch (name) {
		case "isPreparationLessonOk":
			return Answer.json(Row.of("state", launchGroups(user).isEmpty() ? 2 : 1));
		case "getLaunchPreparation":
			return launchInfo(user);
		case "commitPreparationLesson":
		case "commitPicPreparationLessonNew":
			return launch(request, user, "commitPicPreparationLessonNew".equals(name));
		case "getMyOrderPreparation":
		case "getAllOrderPreparation":
			return list(request, user, "getMyOrderPreparation".equals(name));
		case "toPreparationLessonProcess":
			return process(co, user);
		case "getpreparationLessonMessages":
			co = table(COORDINARIES).get(request.intParam("coordinaryInfo.id", 0));
			return co == null || !reaches(co, user) ? Answer.state("2")
					: Answer.ok("coordinaryInfoTOList", one(out(co, user)));
		case "previewPreparationLesson":
			return co == null || !reaches(co, user) || !server.files.has(co.str("store_path")) ? Answer.state("2")
					: Answer.ok("swfPath", co.str("store_path"));
		case "viewAnalysisResource":
			Row analysis = co == null || !reaches(co, user) ? null
					: table(PreparationRoutes.ANALYSES).get(co.num("r_resource_id"));
			return analysis == null ? Answer.state("2") : Answer.ok("store_path", analysis.str("store_path"));
		case "selectGroupUserState":
			return co == null || !reaches(co, user) ? Answer.state("2") : records(co, user, 0);
		case "selectOpenCoordinaryOperation":
			Row open = table(PreparationRoutes.OPENS).get(request.intParam("id", 0));
			return open == null || !preparation.reaches(open, user) ? Answer.state("2") : records(open, user, 1);
		case "insertCoordinaryOperation":
			return addRecord(request, user);
		case "deleteCoordinaryOperationTOById":
			Row record = table(OPERATIONS).get(request.intParam("coordinaryOperation.id", 0));
			if (record == null || !record.is("user_stag", user)) {
				return Answer.state("2");
			}
			server.files.remove(record.str("store_path") + record.str("res_name"));
			table(OPERATIONS).delete(record.id());
			return Answer.ok();
		case "commitCoordinaryOperation":
			return submit(request, co, user);
		case "sendPreparationLesson":
			return move(own(co, user), 0, 1);
		case "chooseOperation":
			return choose(request, user);
		case "finishCoordinaryOperation":
			return request.intParam("is_public", 0) == 1
					? move(ownOpen(table(PreparationRoutes.OPENS).get(request.intParam("id", 0)), user), 1, 2)
					: move(own(co, user), 2, 4);
		case "deletePreparationLesson":
			return delete(own(co, user));
		case "updateCoordinaryInfoById":
			return rename(request, own(co, user));
		case "getCoordinaryInfoToListByUserStag":
		case "getSecondPreparationByPage":
			boolean second = "getSecondPreparationByPage".equals(name);
			List<Row> rows = new ArrayList<Row>();
			for (Row one : table(COORDINARIES).all()) {
				if (talkable(server.store, one.id(), user, second ? 2 : 1) != null
						&& one.str("co_title").contains(request.param("defaultString", ""))) {
					rows.add(out(one, user).with("co_id", one.id()));
				}
			}
			return Tables.page(request, rows, second ? "secondPreparationTOList" : "coordinaryInfoToList", "create_time",
					"desc", true);
		case "downloadCoordinaryInfoOpen":
			return download(table(PreparationRoutes.OPENS).get(request.intParam("id", 0)), user);
		default:
			return collaborators(name, request, user);
		}
	}

	/**
	 * The open groups the user is a member of that have two members or more.
	 */
	private List<Row> launchGroups(String user) {
		List<Row> groups = new ArrayList<Row>();
		for (Row member : table(PreparationRoutes.GROUP_USERS).where("user_stag", user, "group_user_state", 1)) {
			Row group = table(PreparationRoutes.GROUPS).get(member.num("group_id"));
			if (group != null && group.is("group_state", 1) && members(group.id()).size() >= 2) {
				groups.add(group);
			}
		}
		return groups;
	}

	private List<Row> members(int groupId) {
		return table(PreparationRoutes.GROUP_USERS).where("group_id", groupId, "group_user_state", 1);
	}

	/**
	 * The groups to launch in (lessongroup) and, in the same order, their members
	 * (groupUserListList), as CreatePreSecondStep offers them.
	 */
	private Answer launchInfo(String user) {
		List<Row> groups = new ArrayList<Row>();
		List<List<Row>> members = new ArrayList<List<Row>>();
		for (Row group : launchGroups(user)) {
			Row out = new Row(group);
			out.put("create_user_stag", group.str("user_stag"));
			out.put("group_count", members(group.id()).size());
			groups.add(out);
			List<Row> names = new ArrayList<Row>();
			for (Row member : members(group.id())) {
				names.add(Row.of("group_id", group.id(), "user_stag", member.str("user_stag"), "group_name",
						group.str("group_name"), "display_name", name(member.str("user_stag"))));
			}
			members.add(names);
		}
		return Answer.ok("lessongroup", groups, "groupUserListList", members);
	}

	/**
	 * Launches a collaborative preparation: "2" a deadline not after now (with pictures, one that
	 * can't be read: "info" its number), "3" a document over 10 MB, "4" no document, "8" the group
	 * has a second reviewer but no review standard (lessonGroupList), "0" no title, not a group of
	 * the user's of two or more, or a 总评人 not in it.
	 */
	private Answer launch(Request request, String user, boolean pictures) throws Exception {
		Row group = null;
		for (Row candidate : launchGroups(user)) {
			group = candidate.id() == request.intParam("groupId", 0) ? candidate : group;
		}
		String title = request.param("coordinaryInfo.co_title", "").trim();
		String critic = request.param("masterCritic", "");
		if (group == null || title.length() == 0
				|| table(PreparationRoutes.GROUP_USERS).first("group_id", group.id(), "user_stag", critic,
						"group_user_state", 1) == null) {
			return Answer.state("0");
		}
		if (request.param("coordinaryInfo.latest_time", "").compareTo(BackendServer.now()) <= 0) {
			return Answer.state("2");
		}
		String reviewer = group.str("second_verify_user_stag");
		if (reviewer != null && reviewer.length() > 0
				&& table(PreparationRoutes.VERIFY_MODES).first("lesson_group_id", group.id()) == null) {
			return Answer.json(Row.of("state", "8", "lessonGroupList", one(group)));
		}
		String path;
		String fileName;
		if (pictures) {
			path = preparation.pdf(request, "uploads", "coordinary");
			if (path == null) {
				return Answer.json(Row.of("state", "2", "info", 1));
			}
			fileName = title + ".pdf";
		} else {
			Request.Upload file = request.file("uploadFile");
			if (file == null || !PreparationRoutes.isDocument(file.fileName)) {
				return Answer.state("4");
			}
			if (file.data.length > PreparationRoutes.MAX_FILE) {
				return Answer.state("3");
			}
			fileName = file.fileName;
			path = "upload/coordinary/" + System.nanoTime() + fileName.substring(fileName.lastIndexOf('.'));
			server.files.put(path, file.data);
		}
		Row analysis = table(PreparationRoutes.ANALYSES).get(request.intParam("coordinaryInfo.r_resource_id", 0));
		Row co = Row.of("co_title", title, "create_user_stag", user, "lesson_group_id", group.id(), "group_id",
				group.id(), "master_critic_userstag", critic, "store_path", path, "w_res_name", fileName,
				"r_resource_id", analysis != null && analysis.is("user_stag", user) ? analysis.id() : 0, "state", 0,
				"is_send", 1, "secondpreparation_state", 0, "create_time", BackendServer.now());
		for (String field : new String[] { "is_allpeople", "subject", "school_type", "grade", "co_type",
				"latest_time" }) {
			co.put(field, request.param("coordinaryInfo." + field));
		}
		for (String field : new String[] { "doc_type", "res_version", "res_chapter", "res_section",
				"res_lessonPeriod" }) {
			co.put(field, request.param("resource." + field));
		}
		Row plan = table(PLANS).get(request.intParam("coordinaryInfo.coordinary_plan_id", 0));
		if (plan != null && plan.is("lesson_group_id", group.id())) {
			co.put("coordinary_plan_id", plan.id());
			plan.put("state", 1);
		}
		table(COORDINARIES).insert(co);
		for (Row member : members(group.id())) {
			if (!member.is("user_stag", user)) {
				table(USERS).insert(Row.of("co_id", co.id(), "user_stag", member.str("user_stag"), "group_id",
						group.id(), "co_state", 1));
			}
		}
		return Answer.ok("id", co.id());
	}

	/**
	 * The user's own and collaborated preparations (mine), or all those reaching the user, within
	 * page.range (1 of my orgs' members, 2 of my groups, 3 of my friends); filtered by
	 * page.documentType, page.grade, page.subject and defaultString in the title.
	 */
	private Answer list(Request request, String user, boolean mine) {
		int range = request.intParam("page.range", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Row co : table(COORDINARIES).all()) {
			String creator = co.str("create_user_stag");
			boolean match = mine ? creator.equals(user) || collaborator(co, user) != null
					: reaches(co, user) && (range != 1 || sharesOrg(creator, user))
							&& (range != 2 || isGroupMember(co.num("lesson_group_id"), user))
							&& (range != 3 || MessagesRoutes.areFriends(server.store, creator, user));
			for (String[] filter : new String[][] { { "page.documentType", "doc_type" }, { "page.grade", "grade" },
					{ "page.subject", "subject" } }) {
				String value = request.param(filter[0], "");
				match = match && (value.length() == 0 || co.is(filter[1], value));
			}
			if (match && co.str("co_title").contains(request.param("defaultString", ""))) {
				rows.add(out(co, user));
			}
		}
		return Tables.page(request, rows, "coordinaryInfoTOList", "create_time", "desc", true);
	}

	/**
	 * The preparation a talking of that type may start from: the user's own (1), or, as a second
	 * preparation (二次备课, 2), a finished one the user collaborated on; null otherwise.
	 */
	static Row talkable(Store store, int id, String user, int type) {
		Row co = store.table(COORDINARIES).get(id);
		if (co == null) {
			return null;
		}
		boolean may = type == 1 ? co.is("create_user_stag", user)
				: type == 2 && co.is("state", 4) && store.table(USERS).first("co_id", id, "user_stag", user) != null;
		return may ? co : null;
	}

	/**
	 * May the user see the preparation: its creator, a member of its group, anyone when it is open
	 * to everyone, a member of the group's org when open to the org.
	 */
	boolean reaches(Row co, String user) {
		Row group = table(PreparationRoutes.GROUPS).get(co.num("lesson_group_id"));
		return co.is("create_user_stag", user) || isGroupMember(co.num("lesson_group_id"), user)
				|| co.is("is_allpeople", 1) || (co.is("is_allpeople", 2) && group != null
						&& OrgRoutes.isMember(server.store, group.num("org_id"), user));
	}

	private boolean isGroupMember(int groupId, String user) {
		return table(PreparationRoutes.GROUP_USERS).first("group_id", groupId, "user_stag", user, "group_user_state",
				1) != null;
	}

	private boolean sharesOrg(String one, String other) {
		for (Row org : OrgRoutes.joinedOrgs(server.store, one)) {
			if (OrgRoutes.isMember(server.store, org.id(), other)) {
				return true;
			}
		}
		return false;
	}

	private Row collaborator(Row co, String user) {
		return table(USERS).first("co_id", co.id(), "user_stag", user);
	}

	/**
	 * A preparation as the lists and the detail read it: its group's and creator's names, the
	 * user's own collaborator state (co_state) and whether the deadline has passed (is_exceed 0).
	 */
	Row out(Row co, String user) {
		Row out = new Row(co);
		Row group = table(PreparationRoutes.GROUPS).get(co.num("lesson_group_id"));
		Row creator = server.store.user(co.str("create_user_stag"));
		Row org = group == null ? null : OrgRoutes.org(server.store, group.num("org_id"));
		Row mine = collaborator(co, user);
		out.put("group_name", group == null ? null : group.str("group_name"));
		out.put("org_name", org == null ? null : org.str("org_name"));
		out.put("display_name", creator == null ? null : creator.str("display_name"));
		out.put("create_display_name", out.get("display_name"));
		out.put("personPic", creator == null ? null : creator.str("personPic"));
		out.put("file_path", creator == null ? null : creator.str("file_path"));
		out.put("co_state", mine == null ? 0 : mine.num("co_state"));
		out.put("is_exceed", co.str("latest_time").compareTo(BackendServer.now()) > 0 ? 1 : 0);
		return out;
	}

	/**
	 * The detail's process: the group's members (userGroupTOList), the records and the counts of
	 * collaborators who joined and submitted.
	 */
	private Answer process(Row co, String user) {
		if (co == null || !reaches(co, user)) {
			return Answer.state("2");
		}
		List<Row> members = new ArrayList<Row>();
		for (Row member : members(co.num("lesson_group_id"))) {
			members.add(Row.of("user_stag", member.str("user_stag"), "display_name", name(member.str("user_stag"))));
		}
		return Answer.ok("coordinaryInfoTO", out(co, user), "userGroupTOList", members, "coordinaryOperationTOList",
				operations(co.id(), 0), "hasJoinNum", table(USERS).where("co_id", co.id()).size(), "hasSubmitNum",
				table(USERS).where("co_id", co.id(), "co_state", 2).size(), "pdfPath", co.str("store_path"));
	}

	/**
	 * The preparation (collaborative or public) with its collaborators and records, as
	 * CoordinatorRecoderUI and the collaborator manager read them (VrifyInfo).
	 */
	private Answer records(Row co, String user, int isPublic) {
		List<Row> users = new ArrayList<Row>();
		if (isPublic == 0) {
			for (Row row : table(USERS).where("co_id", co.id())) {
				users.add(userOut(row));
			}
		}
		return Answer.ok("coordinaryInfoTO", isPublic == 0 ? out(co, user) : co, "coordinaryUserList", users,
				"coordinaryOperationTOList", operations(co.id(), isPublic));
	}

	private Row userOut(Row row) {
		Row out = new Row(row);
		Row group = table(PreparationRoutes.GROUPS).get(row.num("group_id"));
		out.put("display_name", name(row.str("user_stag")));
		out.put("group_name", group == null ? null : group.str("group_name"));
		return out;
	}

	private List<Row> operations(int coId, int isPublic) {
		List<Row> rows = new ArrayList<Row>();
		for (Row record : table(OPERATIONS).where("co_id", coId, "is_public", isPublic)) {
			Row out = new Row(record);
			Row writer = server.store.user(record.str("user_stag"));
			out.put("co_operation_id", record.id());
			out.put("display_name", writer == null ? null : writer.str("display_name"));
			out.put("personPic", writer == null ? null : writer.str("personPic"));
			out.put("file_path", writer == null ? null : writer.str("file_path"));
			rows.add(out);
		}
		return rows;
	}

	/**
	 * A record: on a published collaborative preparation by a collaborator who has not submitted;
	 * on an open public one by whom it reaches. "2" otherwise or for a file record without a file.
	 */
	private Answer addRecord(Request request, String user) {
		int coId = request.intParam("coordinaryOperation.co_id", 0);
		int isPublic = request.intParam("is_public", 0);
		Row co = table(isPublic == 1 ? PreparationRoutes.OPENS : COORDINARIES).get(coId);
		Row mine = co == null || isPublic == 1 ? null : collaborator(co, user);
		boolean may = isPublic == 1 ? co != null && co.is("state", 0) && preparation.reaches(co, user)
				: co != null && co.is("state", 1) && mine != null && mine.is("co_state", 1);
		String type = request.param("coordinaryOperation.operation_type", "01");
		Request.Upload file = request.file("uploadFile");
		if (!may || ("01".equals(type) ? request.param("coordinaryOperation.content", "").trim().length() == 0
				: file == null)) {
			return Answer.state("2");
		}
		Row record = Row.of("co_id", coId, "is_public", isPublic, "user_stag", user, "operation_type", type, "content",
				request.param("coordinaryOperation.content", ""), "page",
				request.intParam("coordinaryOperation.page", 0), "passages", 0, "is_accept", 0, "create_time",
				BackendServer.now());
		if (file != null) {
			String folder = "upload/coordinary/operation/" + System.nanoTime() + "/";
			server.files.put(folder + file.fileName, file.data);
			record.put("store_path", folder);
			record.put("res_name", file.fileName);
		}
		table(OPERATIONS).insert(record);
		return Answer.ok();
	}

	/**
	 * A collaborator submits their part (co_state 1 to 2); when every collaborator has, the
	 * preparation goes to its creator's sorting (state 2). A public preparation takes the submit of
	 * whom it reaches while it is open.
	 */
	private Answer submit(Request request, Row co, String user) {
		if (request.intParam("is_public", 0) == 1) {
			Row open = table(PreparationRoutes.OPENS).get(request.intParam("id", 0));
			return open != null && open.is("state", 0) && preparation.reaches(open, user) ? Answer.ok()
					: Answer.state("2");
		}
		Row mine = co == null ? null : collaborator(co, user);
		if (mine == null || !co.is("state", 1) || !mine.is("co_state", 1)) {
			return Answer.state("2");
		}
		mine.put("co_state", 2);
		if (table(USERS).where("co_id", co.id(), "co_state", 1).isEmpty()) {
			co.put("state", 2);
		}
		return Answer.ok();
	}

	/**
	 * The creator takes (1) or leaves (2) a record while sorting.
	 */
	private Answer choose(Request request, String user) {
		Row record = table(OPERATIONS).get(request.intParam("id", 0));
		int status = request.intParam("status", 0);
		if (record == null || (status != 1 && status != 2)) {
			return Answer.state("2");
		}
		Row co = record.is("is_public", 1) ? ownOpen(table(PreparationRoutes.OPENS).get(record.num("co_id")), user)
				: own(table(COORDINARIES).get(record.num("co_id")), user);
		if (co == null || !co.is("state", record.is("is_public", 1) ? 1 : 2)) {
			return Answer.state("2");
		}
		record.put("is_accept", status);
		return Answer.ok();
	}

	private Row own(Row co, String user) {
		return co != null && co.is("create_user_stag", user) ? co : null;
	}

	private Row ownOpen(Row open, String user) {
		return open != null && open.is("create_user_stag", user) ? open : null;
	}

	/**
	 * The creator moves the preparation from one state to the next; publishing also clears
	 * is_send.
	 */
	private Answer move(Row co, int from, int to) {
		if (co == null || !co.is("state", from)) {
			return Answer.state("2");
		}
		co.put("state", to);
		co.put("is_send", 0);
		return Answer.ok();
	}

	private Answer delete(Row co) {
		if (co == null) {
			return Answer.state("2");
		}
		server.files.remove(co.str("store_path"));
		for (Row row : table(USERS).where("co_id", co.id())) {
			table(USERS).delete(row.id());
		}
		for (Row row : table(OPERATIONS).where("co_id", co.id(), "is_public", 0)) {
			table(OPERATIONS).delete(row.id());
		}
		table(COORDINARIES).delete(co.id());
		return Answer.ok();
	}

	private Answer rename(Request request, Row co) {
		String title = request.param("coordinaryInfo.co_title", "").trim();
		if (co == null || title.length() == 0) {
			return Answer.state("2");
		}
		co.put("co_title", title);
		co.put("subject", request.param("coordinaryInfo.subject", co.str("subject")));
		co.put("grade", request.param("coordinaryInfo.grade", co.str("grade")));
		return Answer.ok();
	}

	/**
	 * The finished public preparation's document, for whom it reaches; {"state":"2"} otherwise.
	 */
	private Answer download(Row open, String user) {
		if (open == null || !open.is("state", 2) || !preparation.reaches(open, user)
				|| !server.files.has(open.str("file_path"))) {
			return Answer.state("2");
		}
		return Answer.bytes(server.files.get(open.str("file_path")), FileStore.contentType(open.str("file_path")));
	}

	/**
	 * The creator assigns collaborators while the preparation is not yet sorted: removes one
	 * (updateGroupUserState, "2" when none would be left), lists the group's members who are not
	 * (selectOtherGroupUser), adds members of the group (addGroupUserState, jsonStr).
	 */
	private Answer collaborators(String name, Request request, String user) throws Exception {
		if ("addGroupUserState".equals(name)) {
			com.google.gson.JsonArray added = com.google.gson.JsonParser.parseString(request.param("jsonStr", "[]"))
					.getAsJsonArray();
			List<Row> rows = new ArrayList<Row>();
			for (com.google.gson.JsonElement element : added) {
				com.google.gson.JsonObject one = element.getAsJsonObject();
				Row co = own(table(COORDINARIES).get(one.get("co_id").getAsInt()), user);
				String stag = one.get("user_stag").getAsString();
				if (co == null || co.num("state") >= 2 || !isGroupMember(co.num("lesson_group_id"), stag)
						|| co.is("create_user_stag", stag) || collaborator(co, stag) != null) {
					return Answer.json(Row.of("state", 2));
				}
				rows.add(Row.of("co_id", co.id(), "user_stag", stag, "group_id", co.num("lesson_group_id"), "co_state", 1));
			}
			for (Row row : rows) {
				table(USERS).insert(row);
			}
			return Answer.json(Row.of("state", 1));
		}
		Row co = own(table(COORDINARIES).get(request.intParam("coordinaryUser.co_id", 0)), user);
		if (co == null || co.num("state") >= 2) {
			return Answer.json(Row.of("state", 0));
		}
		if ("selectOtherGroupUser".equals(name)) {
			List<Row> others = new ArrayList<Row>();
			for (Row member : members(co.num("lesson_group_id"))) {
				if (!member.is("user_stag", user) && collaborator(co, member.str("user_stag")) == null) {
					others.add(userOut(Row.of("co_id", co.id(), "user_stag", member.str("user_stag"), "group_id",
							co.num("lesson_group_id"), "co_state", 1)));
				}
			}
			return Answer.json(Row.of("state", 1, "coordinaryUserList", others));
		}
		Row gone = collaborator(co, request.param("coordinaryUser.user_stag", ""));
		if (gone == null) {
			return Answer.json(Row.of("state", 0));
		}
		if (table(USERS).where("co_id", co.id()).size() <= 1) {
			return Answer.json(Row.of("state", 2));
		}
		table(USERS).delete(gone.id());
		if (co.is("state", 1) && table(USERS).where("co_id", co.id(), "co_state", 1).isEmpty()) {
			co.put("state", 2);
		}
		return Answer.json(Row.of("state", 1));
	}

	/**
	 * The plan routes.
	 */
	private Answer plan(String name, Request request, String user) {
		Row plan = table(PLANS).get(request.intParam("id", request.intParam("coordinaryPlan.id", 0)));
		switch (name) {
		case "selectCoordinaryPlanByGroupId":
			int groupId = request.intParam("page.lesson_group_id", 0);
			List<Row> plans = new ArrayList<Row>();
			for (Row one : isGroupMember(groupId, user) ? table(PLANS).where("lesson_group_id", groupId)
					: new ArrayList<Row>()) {
				plans.add(planOut(one));
			}
			return Tables.page(request, plans, "coordinaryPlans", "create_time", "desc", true);
		case "selectCoordinaryPlanById":
			return plan == null || !isGroupMember(plan.num("lesson_group_id"), user) ? Answer.state("2")
					: Answer.ok("coordinaryPlanInfo", planOut(plan));
		case "insertCoordinaryPlan":
		case "updateCoordinaryPlan":
			return savePlan(request, user, "updateCoordinaryPlan".equals(name) ? plan : null,
					"updateCoordinaryPlan".equals(name));
		case "deleteCoordianryPlan":
			if (plan == null) {
				return Answer.state("3");
			}
			if (!plan.is("create_user_stag", user)) {
				return Answer.state("2");
			}
			if (planOut(plan).num("state") != 0) {
				return Answer.state(planOut(plan).is("state", 1) ? "4" : "5");
			}
			for (Row row : table(PLAN_USERS).where("coordinary_plan_id", plan.id())) {
				table(PLAN_USERS).delete(row.id());
			}
			table(PLANS).delete(plan.id());
			return Answer.ok();
		case "selectCoordinaryPlanComment":
			plan = table(PLANS).get(request.intParam("page.coordinary_plan_id", 0));
			List<Row> comments = new ArrayList<Row>();
			for (Row comment : plan == null || !isGroupMember(plan.num("lesson_group_id"), user) ? new ArrayList<Row>()
					: table(PLAN_COMMENTS).where("coordinary_plan_id", plan.id())) {
				comments.add(new Row(comment).with("display_name", name(comment.str("user_stag"))));
			}
			return Tables.page(request, comments, "coordinaryPlanComments", "create_time", "desc", true);
		case "insertCoordinaryPlanComment":
			plan = table(PLANS).get(request.intParam("coordinaryPlanComment.coordinary_plan_id", 0));
			String content = request.param("coordinaryPlanComment.content", "").trim();
			if (plan == null || !isGroupMember(plan.num("lesson_group_id"), user) || content.length() == 0) {
				return Answer.state("2");
			}
			table(PLAN_COMMENTS).insert(Row.of("coordinary_plan_id", plan.id(), "user_stag", user, "content", content,
					"create_time", BackendServer.now()));
			return Answer.ok();
		default:
			Row comment = table(PLAN_COMMENTS).get(request.intParam("coordinaryPlanComment.id", 0));
			if (comment == null || !comment.is("user_stag", user)) {
				return Answer.state("2");
			}
			table(PLAN_COMMENTS).delete(comment.id());
			return Answer.ok();
		}
	}

	/**
	 * A plan with its maker's and group's names, its members (the one in charge first) and its
	 * state, 2 once its deadline passed while not carried out.
	 */
	private Row planOut(Row plan) {
		Row out = new Row(plan);
		Row group = table(PreparationRoutes.GROUPS).get(plan.num("lesson_group_id"));
		out.put("display_name", name(plan.str("create_user_stag")));
		out.put("group_name", group == null ? null : group.str("group_name"));
		if (plan.is("state", 0) && plan.str("latest_time").compareTo(BackendServer.now()) <= 0) {
			out.put("state", 2);
		}
		List<Row> users = new ArrayList<Row>();
		for (Row one : table(PLAN_USERS).where("coordinary_plan_id", plan.id())) {
			users.add(new Row(one).with("display_name", name(one.str("user_stag"))));
		}
		out.put("coordinaryPlanUsers", users);
		return out;
	}

	/**
	 * Makes or changes a plan: "2" not the group's creator (or not the plan's maker), "5" no
	 * members named, "4" one named is not a member of the group, "3" no title, content or
	 * deadline.
	 */
	private Answer savePlan(Request request, String user, Row plan, boolean update) {
		Row group = table(PreparationRoutes.GROUPS).get(request.intParam("coordinaryPlan.lesson_group_id", 0));
		if (group == null || !group.is("user_stag", user) || (update
				&& (plan == null || !plan.is("create_user_stag", user) || !plan.is("lesson_group_id", group.id())))) {
			return Answer.state("2");
		}
		List<String> stags = new ArrayList<String>();
		for (String stag : request.param("coordinaryPlan.user_stags", "").split(",")) {
			if (stag.trim().length() > 0 && !stags.contains(stag.trim())) {
				stags.add(stag.trim());
			}
		}
		if (stags.isEmpty()) {
			return Answer.state("5");
		}
		for (String stag : stags) {
			if (!isGroupMember(group.id(), stag)) {
				return Answer.state("4");
			}
		}
		String title = request.param("coordinaryPlan.title", "").trim();
		String deadline = request.param("coordinaryPlan.latest_time", "");
		if (title.length() == 0 || deadline.length() == 0 || request.param("coordinaryPlan.recommend", "").length() == 0) {
			return Answer.state("3");
		}
		if (plan == null) {
			plan = table(PLANS).insert(Row.of("lesson_group_id", group.id(), "create_user_stag", user, "state", 0,
					"create_time", BackendServer.now()));
		}
		plan.put("title", title);
		plan.put("recommend", request.param("coordinaryPlan.recommend"));
		plan.put("latest_time", deadline);
		plan.put("modify_time", BackendServer.now());
		for (Row row : table(PLAN_USERS).where("coordinary_plan_id", plan.id())) {
			table(PLAN_USERS).delete(row.id());
		}
		for (int i = 0; i < stags.size(); i++) {
			table(PLAN_USERS).insert(Row.of("coordinary_plan_id", plan.id(), "user_stag", stags.get(i), "state",
					i == 0 ? 1 : 0, "create_time", BackendServer.now()));
		}
		return Answer.ok();
	}

	private String name(String stag) {
		Row user = server.store.user(stag);
		return user == null ? null : user.str("display_name");
	}

	private static List<Row> one(Row row) {
		List<Row> rows = new ArrayList<Row>();
		rows.add(row);
		return rows;
	}

	private Table table(String name) {
		return server.store.table(name);
	}
}
