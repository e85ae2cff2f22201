/*
 * Stand-in for the app's backend (which can't be had): evaluating lessons (评课). Part of the
 * backend stand-in in stubs/server.
 *
 * Evaluation groups (评课组, "evaluateGroups": group_name, description, org_id (0: no org; else one
 * of the creator's orgs), evaluate_price (a group of no org), file_limit 0 documents / 1 videos /
 * 2 any, contribute_limit 0 takes all evaluations / 1 after review / 2 none, create_user_stag,
 * create_time, no). Members ("evaluateGroupMembers": evaluate_group_id, user_stag, member_type
 * 1 the admin / 0 an evaluator, state 1 member / 0 applied, join_time). The creator is the
 * admin; the admin approves (updateEvaluateGroupMember) or removes (deleteEvaluateGroupMember)
 * members and hands the role over (removeAdmin); an admin leaving with other members names the
 * next admin (preExitEvaluateGroup answers "2" with them), the last one leaving ends the group.
 * An application is also a message (kind "evaluateApply", 申请加入评课组) to the admin, and an
 * invitation by a member one (kind "k", 邀请加入评课组) to the friend, stored through
 * MessagesRoutes.send; the invited friend joins at once (insertIntoEvaluateGroupMember "1"), others
 * apply ("0"). In the group lists "state" is the user's own standing ("1" member, "0" applied)
 * and member_type the user's role.
 *
 * Evaluations (评课, "evaluateLessons"): one of the publisher's lessons (type 4 a resource of theirs,
 * exorco_id its id; getMyLesson lists them) put up for rating (faBuEvaluateLesson) in one of their
 * groups (evaluate_group_id; the group takes the file kind and any evaluations; it asks
 * evaluate_num ratings at its evaluate_price each, or only from the members named in user_stags) or
 * open to everyone (is_open 1, open_price each), until end_time. The price of all the ratings is
 * held from the publisher's balance (WalletRoutes.pay to no one: "frozen") and given back when the
 * evaluation is closed. state: 0 waits for the group admin's review (contribute_limit 1), 1 open
 * (未评), 2 rated (已评), 6 closed (已关闭); flag 0 the publisher removed it
 * (updateMyEvaluateLessonFlagById: only while no one rated it); 8 refused by the group admin's review
 * (passEvaluateCheck; the held money goes back), checked 1 on those sent to review
 * (selectEvaluateNeedCheck lists them).
 *
 * Ratings ("evaluateRecords": evaluate_lesson_id, user_stag, state 0 claimed / 1 rated,
 * claim_time, scores, total, full): a member of the group (one named, when the publisher named
 * them) or anyone for an open evaluation, never the publisher, claims one of evaluate_num seats
 * (getRightOfEvaluate) for CLAIM_HOURS, then rates it (doEvaluateLesson) by the rules of activity 0
 * (EvaActivityRoutes.RULES, seeded): every item carrying points scored. The rater is paid the
 * price from the held money. The lists (selectEvaluateInfoOfmy for a group, selectOpenEvaluate)
 * show the user's standing, and "star" the average of the ratings out of 5.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class EvaluationRoutes implements Router.Routes {

	public static final String GROUPS = "evaluateGroups";
	public static final String MEMBERS = "evaluateGroupMembers";
	public static final String EVALUATIONS = "evaluateLessons";
	static final String RATINGS = "evaluateRecords";
	static final int MAX_DESCRIPTION = 200;
	static final int CLAIM_HOURS = 2;

	private final BackendServer server;

	public EvaluationRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectMyEvaluateGroup", "getEvaluateGroupTOList", "getEvaluateGroupInfo",
				"insertEvaluateGroup", "updateEvaluateGroup", "insertIntoEvaluateGroupMember",
				"updateEvaluateGroupMember", "deleteEvaluateGroupMember", "preExitEvaluateGroup", "exitEvaluateGroup",
				"removeAdmin", "selectEvaluateGroupMember", "sendFriendToEvaluateGroupMsg", "getMyLesson",
				"selectUserOfEvaluate", "faBuEvaluateLesson", "getMyEvaluateLesson", "updateMyEvaluateLessonFlagById",
				"selectEvaluateNeedCheck", "passEvaluateCheck", "selectEvaluateInfoOfmy", "selectOpenEvaluate",
				"getRightOfEvaluate", "doEvaluateLesson");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "selectMyEvaluateGroup":
			List<Row> mine = new ArrayList<Row>();
			for (Row member : table(MEMBERS).where("user_stag", user, "state", 1)) {
				mine.add(table(GROUPS).get(member.num("evaluate_group_id")));
			}
			return groups(request, user, mine);
		case "getEvaluateGroupTOList":
			return groups(request, user, request.has("page.file_limit") ? publishable(request, user) : table(GROUPS).all());
		case "getEvaluateGroupInfo":
			Row group = adminGroup(request.intParam("id", 0), user);
			return group == null ? Answer.state("2") : Answer.ok("evaluateLessonTO", group);
		case "insertEvaluateGroup":
			return saveGroup(request, user, null);
		case "updateEvaluateGroup":
			Row own = adminGroup(request.intParam("evaluateLessonTO.id", 0), user);
			return own == null ? Answer.state("0") : saveGroup(request, user, own);
		case "insertIntoEvaluateGroupMember":
			return join(request.intParam("evaluate_group_id", 0), user);
		case "updateEvaluateGroupMember":
		case "deleteEvaluateGroupMember":
			return answerMember(request, user, "updateEvaluateGroupMember".equals(name));
		case "preExitEvaluateGroup":
			return preExit(request.intParam("evaluateGroupMember.evaluate_group_id", 0), user);
		case "exitEvaluateGroup":
			return exit(request, user);
		case "removeAdmin":
			return handOver(request, user);
		case "selectEvaluateGroupMember":
			return members(request, user);
		case "sendFriendToEvaluateGroupMsg":
			return invite(request, user);
		case "getMyLesson":
			return myLessons(request, user);
		case "selectUserOfEvaluate":
			return groupUsers(request.intParam("id", 0), user);
		case "faBuEvaluateLesson":
			return publish(request, user);
		case "getMyEvaluateLesson":
			return myEvaluations(request, user);
		case "updateMyEvaluateLessonFlagById":
			return close(request.intParam("id", 0), user);
		case "selectEvaluateNeedCheck":
			return submissions(request, request.intParam("id", 0), user);
		case "passEvaluateCheck":
			return review(request, user);
		case "selectEvaluateInfoOfmy":
		case "selectOpenEvaluate":
			return tasks(request, user, "selectOpenEvaluate".equals(name));
		case "getRightOfEvaluate":
			return claim(request.intParam("id", 0), user);
		case "doEvaluateLesson":
			return rate(request.intParam("id", 0), request.param("jsonStr", "{}"), user);
		default:
			return null;
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	static Row member(Store store, int groupId, String user) {
		return store.table(MEMBERS).first("evaluate_group_id", groupId, "user_stag", user);
	}

	/**
	 * True when the user is a member (not only an applicant) of the group.
	 */
	public static boolean isMember(Store store, int groupId, String user) {
		Row member = member(store, groupId, user);
		return member != null && member.is("state", 1);
	}

	public static boolean isAdmin(Store store, int groupId, String user) {
		Row member = member(store, groupId, user);
		return member != null && member.is("state", 1) && member.is("member_type", 1);
	}

	/**
	 * The group if the user is its admin, else null.
	 */
	private Row adminGroup(int id, String user) {
		return isAdmin(server.store, id, user) ? table(GROUPS).get(id) : null;
	}

	private Row admin(Row group) {
		Row admin = table(MEMBERS).first("evaluate_group_id", group.id(), "member_type", 1, "state", 1);
		return admin == null ? null : server.store.user(admin.str("user_stag"));
	}

	/**
	 * A group list as EvaluateGroupInfo reads it, searched by defaultString in the name, org,
	 * admin and number.
	 */
	private Answer groups(Request request, String user, List<Row> rows) {
		String words = request.param("defaultString", "").trim();
		List<Row> shown = new ArrayList<Row>();
		for (Row group : rows) {
			Row out = groupOut(group, user);
			String text = out.str("group_name") + " " + out.str("org_name") + " " + out.str("create_display_name")
					+ " " + out.str("no");
			if (words.length() == 0 || text.contains(words)) {
				shown.add(out);
			}
		}
		return Tables.page(request, shown, "evaluateLessonTOList", "create_time", "desc", true);
	}

	private Row groupOut(Row group, String user) {
		Row out = new Row(group);
		Row org = OrgRoutes.org(server.store, group.num("org_id"));
		Row admin = admin(group);
		Row member = member(server.store, group.id(), user);
		out.put("org_name", org == null ? null : org.str("org_name"));
		out.put("create_display_name", admin == null ? null : admin.str("display_name"));
		out.put("number", table(MEMBERS).where("evaluate_group_id", group.id(), "state", 1).size());
		out.put("member_type", member == null ? 0 : member.num("member_type"));
		out.put("state", member == null ? null : member.str("state"));
		out.put("unDoCount", undone(group.id(), user));
		return out;
	}

	/**
	 * Creates (group null) or edits a group: "2" a description over MAX_DESCRIPTION characters,
	 * "3" a name another group has, "4" a second group of an unverified user, "0" an org the user
	 * isn't a member of.
	 */
	private Answer saveGroup(Request request, String user, Row group) {
		String name = request.param("evaluateLessonTO.group_name", "").trim();
		String description = request.param("evaluateLessonTO.description", "");
		int orgId = request.intParam("evaluateLessonTO.org_id", 0);
		String refusal = PreparationRoutes.groupRefusal(server.store, table(GROUPS), "create_user_stag", group, name,
				description, MAX_DESCRIPTION, orgId, user);
		if (refusal != null) {
			return Answer.state(refusal);
		}
		Row row = group == null ? new Row() : group;
		row.put("group_name", name);
		row.put("description", description);
		row.put("org_id", orgId);
		String price = request.param(group == null ? "price" : "evaluateLessonTO.evaluate_price", "0");
		row.put("evaluate_price", orgId != 0 ? 0 : Double.parseDouble(price.length() == 0 ? "0" : price));
		row.put("file_limit", request.intParam("evaluateLessonTO.file_limit", 2));
		row.put("contribute_limit", request.intParam("evaluateLessonTO.contribute_limit", 0));
		if (group == null) {
			row.put("create_user_stag", user);
			row.put("create_time", BackendServer.now());
			table(GROUPS).insert(row);
			row.put("no", String.format("PK%06d", row.id()));
			table(MEMBERS).insert(Row.of("evaluate_group_id", row.id(), "user_stag", user, "member_type", 1, "state", 1,
					"join_time", BackendServer.now()));
		}
		return Answer.ok("id", row.id());
	}

	/**
	 * Joins (invited: "1") or applies to (a message to the admin: "0") a group; "3" in it or
	 * applied already, "2" no such group.
	 */
	private Answer join(int groupId, String user) {
		Row group = table(GROUPS).get(groupId);
		if (group == null) {
			return Answer.state("2");
		}
		if (member(server.store, groupId, user) != null) {
			return Answer.state("3");
		}
		Row invitation = table(MessagesRoutes.MESSAGES).first("receiver_stag", user, "kind", "k", "evaluateGroup_id",
				groupId);
		Row member = table(MEMBERS).insert(Row.of("evaluate_group_id", groupId, "user_stag", user, "member_type", 0,
				"state", invitation != null ? 1 : 0, "join_time", BackendServer.now()));
		if (member.is("state", 1)) {
			return Answer.state("1");
		}
		Row admin = admin(group);
		Row applicant = server.store.user(user);
		MessagesRoutes.send(server.store, user, admin.str("user_stag"), "evaluateApply", "申请加入评课组",
				applicant.str("display_name") + "申请加入评课组" + group.str("group_name"), "evaluateGroup_id", groupId);
		return Answer.state("0");
	}

	/**
	 * The admin agrees to an application (agree) or removes a member or applicant, never
	 * themselves.
	 */
	private Answer answerMember(Request request, String user, boolean agree) {
		int groupId = request.intParam("evaluateGroupMember.evaluate_group_id", 0);
		Row member = member(server.store, groupId, request.param("evaluateGroupMember.user_stag", ""));
		if (adminGroup(groupId, user) == null || member == null || member.is("user_stag", user)
				|| (agree && !member.is("state", 0))) {
			return Answer.state("2");
		}
		if (agree) {
			member.put("state", 1);
			member.put("join_time", BackendServer.now());
		} else {
			table(MEMBERS).delete(member.id());
		}
		return Answer.ok();
	}

	/**
	 * Before leaving: "1" an evaluator may leave, "2" the admin must name one of the other
	 * members (listed) to take over, "3" the admin is the only member.
	 */
	private Answer preExit(int groupId, String user) {
		if (!isMember(server.store, groupId, user)) {
			return Answer.state("0");
		}
		if (!isAdmin(server.store, groupId, user)) {
			return Answer.state("1");
		}
		List<Row> others = new ArrayList<Row>();
		for (Row member : table(MEMBERS).where("evaluate_group_id", groupId, "state", 1)) {
			if (!member.is("user_stag", user)) {
				others.add(memberOut(member));
			}
		}
		return others.isEmpty() ? Answer.state("3")
				: Answer.json(Row.of("state", "2", "evaluateGroupMembers", others, "nums", others.size()));
	}

	/**
	 * Leaves the group; the admin names the next admin (user_stag) unless alone, and then the
	 * group ends.
	 */
	private Answer exit(Request request, String user) {
		int groupId = request.intParam("evaluateGroupMember.evaluate_group_id", 0);
		Row me = member(server.store, groupId, user);
		if (me == null || !me.is("state", 1)) {
			return Answer.state("2");
		}
		if (isAdmin(server.store, groupId, user)) {
			List<Row> members = table(MEMBERS).where("evaluate_group_id", groupId, "state", 1);
			if (members.size() == 1) {
				for (Row row : table(MEMBERS).where("evaluate_group_id", groupId)) {
					table(MEMBERS).delete(row.id());
				}
				table(GROUPS).delete(groupId);
				return Answer.ok();
			}
			Row next = member(server.store, groupId, request.param("evaluateGroupMember.user_stag", ""));
			if (next == null || !next.is("state", 1) || next == me) {
				return Answer.state("2");
			}
			next.put("member_type", 1);
		}
		table(MEMBERS).delete(me.id());
		return Answer.ok();
	}

	/**
	 * The admin hands the role to another member and stays as an evaluator; "4" not the admin.
	 */
	private Answer handOver(Request request, String user) {
		int groupId = request.intParam("evaluateGroupMember.evaluate_group_id", 0);
		if (adminGroup(groupId, user) == null) {
			return Answer.state("4");
		}
		Row next = member(server.store, groupId, request.param("evaluateGroupMember.user_stag", ""));
		if (next == null || !next.is("state", 1) || next.is("user_stag", user)) {
			return Answer.state("2");
		}
		next.put("member_type", 1);
		member(server.store, groupId, user).put("member_type", 0);
		return Answer.ok();
	}

	private Row memberOut(Row member) {
		Row user = server.store.user(member.str("user_stag"));
		return Row.of("user_stag", member.str("user_stag"), "evaluate_group_id", member.num("evaluate_group_id"),
				"display_name", user == null ? null : user.str("display_name"), "member_type", member.num("member_type"),
				"state", member.num("state"));
	}

	/**
	 * The group's members and applicants, for its members, searched by name.
	 */
	private Answer members(Request request, String user) {
		int groupId = request.intParam("page.evaluate_group_id", 0);
		if (!isMember(server.store, groupId, user)) {
			return Answer.text("Error!", "text/plain;charset=UTF-8");
		}
		String words = request.param("page.defaultString", "").trim();
		List<Row> rows = new ArrayList<Row>();
		for (Row member : table(MEMBERS).where("evaluate_group_id", groupId)) {
			Row out = memberOut(member);
			if (words.length() == 0 || out.str("display_name").contains(words)) {
				out.put("id", member.id());
				rows.add(out);
			}
		}
		return Tables.page(request, rows, "evaluateGroupMembers", "id", "asc", true,
				Row.of("evaluate_group_id", groupId));
	}

	/**
	 * A member invites friends (temp: their user_stags, comma-separated) not in the group yet.
	 */
	private Answer invite(Request request, String user) {
		int groupId = request.intParam("evaluateGroup_id", 0);
		Row group = table(GROUPS).get(groupId);
		if (group == null || !isMember(server.store, groupId, user)) {
			return Answer.state("2");
		}
		Row inviter = server.store.user(user);
		int sent = 0;
		for (String friend : request.param("temp", "").split(",")) {
			friend = friend.trim();
			if (MessagesRoutes.areFriends(server.store, user, friend) && member(server.store, groupId, friend) == null) {
				MessagesRoutes.send(server.store, user, friend, "k", "邀请加入评课组",
						inviter.str("display_name") + "邀请您加入评课组" + group.str("group_name"), "evaluateGroup_id", groupId);
				sent++;
			}
		}
		return sent == 0 ? Answer.state("2") : Answer.ok();
	}

	/**
	 * The groups the user may publish to (ReleaseEvaluate): theirs, taking evaluations and the
	 * kind of file (page.file_limit 0 documents, 1 videos; the group's 2 takes any).
	 */
	private List<Row> publishable(Request request, String user) {
		int kind = request.intParam("page.file_limit", 2);
		List<Row> groups = new ArrayList<Row>();
		for (Row member : table(MEMBERS).where("user_stag", user, "state", 1)) {
			Row group = table(GROUPS).get(member.num("evaluate_group_id"));
			if (!group.is("contribute_limit", 2) && (group.is("file_limit", 2) || group.is("file_limit", kind))) {
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * The lessons the user may publish (CreateEvaluate), by page.type: 4 their resources, searched
	 * by page.defaultString, page.grade and page.subject. Other kinds (1 preparations, 2
	 * talkings, 3 listenings) are none here.
	 */
	private Answer myLessons(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		if ("4".equals(request.param("page.type", ""))) {
			String words = request.param("page.defaultString", "").trim();
			String grade = request.param("page.grade", "");
			String subject = request.param("page.subject", "");
			for (Row resource : table(ResourceRoutes.RESOURCES).where("create_user_stag", user, "is_delete", 0)) {
				if (resource.str("alias_name").contains(words) && (grade.length() == 0 || grade.equals(resource.str("grade")))
						&& (subject.length() == 0 || subject.equals(resource.str("subject")))) {
					rows.add(Row.of("id", resource.id(), "type", 4, "title", resource.str("alias_name"), "grade",
							resource.get("grade"), "subject", resource.get("subject"), "resource_type",
							resource.str("resource_type"), "resource_id", resource.id(), "create_time",
							resource.str("create_time")));
				}
			}
		}
		return Tables.page(request, rows, "listenLessonListTO", "create_time", "desc", true);
	}

	/**
	 * The group's other members, from whom a publisher may name the evaluators, with the group and
	 * its rated evaluations (the group's detail screen).
	 */
	private Answer groupUsers(int groupId, String user) {
		if (!isMember(server.store, groupId, user)) {
			return Answer.state("2");
		}
		List<Row> users = new ArrayList<Row>();
		for (Row member : table(MEMBERS).where("evaluate_group_id", groupId, "state", 1)) {
			if (!member.is("user_stag", user)) {
				users.add(AccountRoutes.publicUser(server.store.user(member.str("user_stag"))));
			}
		}
		List<Row> rated = new ArrayList<Row>();
		for (Row evaluation : table(EVALUATIONS).where("evaluate_group_id", groupId, "is_open", 0, "state", 2)) {
			rated.add(lessonOut(evaluation));
		}
		return Answer.ok("basicUsers", users, "evaluateLessonTO", table(GROUPS).get(groupId), "evaluateLessonList", rated);
	}

	/**
	 * Publishes the lesson of jsonStr ([{exorco_id, type, evaluate_group_id, evaluate_num}], quoted
	 * with ') to a group of the user's or, with is_open 1, to everyone at price each; "4" the
	 * balance can't hold the price of all the ratings, infos the reason when refused.
	 */
	private Answer publish(Request request, String user) {
		com.google.gson.JsonObject asked = com.google.gson.JsonParser.parseString(request.param("jsonStr", "[]"))
				.getAsJsonArray().get(0).getAsJsonObject();
		boolean open = request.intParam("is_open", 0) == 1;
		int num = asked.get("evaluate_num").getAsInt();
		Row resource = table(ResourceRoutes.RESOURCES).get(asked.get("exorco_id").getAsInt());
		Row group = open ? null : table(GROUPS).get(asked.get("evaluate_group_id").getAsInt());
		String endTime = request.param("end_time", "");
		String refused = null;
		if (resource == null || !resource.is("create_user_stag", user) || asked.get("type").getAsInt() != 4) {
			refused = "资源不存在";
		} else if (!open && (group == null || !publishable(request, user).contains(group))) {
			refused = "该评课组不接受您的评课";
		} else if (num < 1 || endTime.compareTo(BackendServer.now()) <= 0) {
			refused = "评课数或截止时间有误";
		}
		if (refused != null) {
			return Answer.json(Row.of("state", "1", "infos", refused));
		}
		double price = open ? Double.parseDouble(request.param("price", "0")) : group.dbl("evaluate_price");
		String named = request.param("user_stags", "");
		if (named.length() > 0) {
			num = named.split(",").length;
		}
		Row evaluation = Row.of("exorco_id", resource.id(), "type", 4, "title", resource.str("alias_name"),
				"resource_grade", resource.get("grade"), "resource_subject", resource.get("subject"), "resource_path",
				EvaActivityRoutes.convertedPath(server.files, resource), "evaluate_group_id", open ? 0 : group.id(), "is_open", open ? 1 : 0,
				"evaluate_num", num, "user_stags", named, "end_time", endTime, "create_user_stag", user, "create_time",
				BackendServer.now(), "flag", 1, "state", !open && group.is("contribute_limit", 1) ? 0 : 1, "checked",
				!open && group.is("contribute_limit", 1) ? 1 : 0,
				open ? "open_price" : "group_price", price, "frozen", price * num);
		if (price * num > 0 && !WalletRoutes.pay(server.store, user, null, price * num, null, null,
				Row.of("type", 0, "title", "评课冻结", "alias_name", resource.str("alias_name")))) {
			return Answer.state("4");
		}
		table(EVALUATIONS).insert(evaluation);
		return Answer.ok("infos", new ArrayList<Row>());
	}

	/**
	 * The user's evaluations (not removed), by page.type (the lesson's kind), state and
	 * page.defaultString in the title.
	 */
	private Answer myEvaluations(Request request, String user) {
		String type = request.param("page.type", "");
		String state = request.param("state", "");
		String words = request.param("page.defaultString", "").trim();
		List<Row> rows = new ArrayList<Row>();
		for (Row evaluation : table(EVALUATIONS).where("create_user_stag", user, "flag", 1)) {
			if ((type.length() == 0 || evaluation.str("type").equals(type))
					&& (state.length() == 0 || evaluation.str("state").equals(state))
					&& evaluation.str("title").contains(words)) {
				Row out = new Row(evaluation);
				Row group = table(GROUPS).get(evaluation.num("evaluate_group_id"));
				out.put("evaluate_group_name", group == null ? null : group.str("group_name"));
				rows.add(out);
			}
		}
		return Tables.page(request, rows, "evaluateLessonList", "create_time", "desc", true);
	}

	/**
	 * The publisher removes an evaluation no one rated yet ("2" once rated); the held money goes
	 * back.
	 */
	private Answer close(int id, String user) {
		Row evaluation = table(EVALUATIONS).get(id);
		if (evaluation == null || !evaluation.is("create_user_stag", user) || !evaluation.is("flag", 1)) {
			return Answer.state("0");
		}
		if (table(RATINGS).first("evaluate_lesson_id", id) != null) {
			return Answer.state("2");
		}
		evaluation.put("flag", 0);
		evaluation.put("state", 6);
		release(evaluation);
		return Answer.ok();
	}

	/**
	 * Gives the publisher back what is still held for the evaluation's ratings.
	 */
	private void release(Row evaluation) {
		if (evaluation.dbl("frozen") > 0) {
			WalletRoutes.credit(server.store, evaluation.str("create_user_stag"), null, evaluation.dbl("frozen"),
					Row.of("type", 0, "title", "评课解冻"));
			evaluation.put("frozen", 0);
		}
	}

	/**
	 * An evaluation as the rating lists read it: the lesson's title, the publisher's name and
	 * portrait, and the average of its ratings in stars (out of 5).
	 */
	private Row lessonOut(Row evaluation) {
		Row out = new Row(evaluation);
		Row publisher = server.store.user(evaluation.str("create_user_stag"));
		out.put("resource_title", evaluation.str("title"));
		out.put("displayName", publisher.str("display_name"));
		out.put("picPath", publisher.get("personPic") == null ? null : AccountRoutes.portraitPath(publisher));
		double stars = 0;
		List<Row> rated = table(RATINGS).where("evaluate_lesson_id", evaluation.id(), "state", 1);
		for (Row rating : rated) {
			stars += 5 * rating.dbl("total") / Math.max(1, rating.dbl("full")) / rated.size();
		}
		out.put("star", stars);
		return out;
	}

	/**
	 * The evaluations sent to the group for review (state 0 waiting, 1 passed, 8 refused), for its
	 * admin.
	 */
	private Answer submissions(Request request, int groupId, String user) {
		List<Row> rows = new ArrayList<Row>();
		if (isAdmin(server.store, groupId, user)) {
			for (Row evaluation : table(EVALUATIONS).where("evaluate_group_id", groupId, "checked", 1, "flag", 1)) {
				rows.add(lessonOut(evaluation));
			}
		}
		return Tables.page(request, rows, "evaluateLessonList", "create_time", "desc", false);
	}

	/**
	 * The group's admin passes (nums 1: published to the group) or refuses (8: the held money goes
	 * back) an evaluation waiting for review; "2" otherwise.
	 */
	private Answer review(Request request, String user) {
		int groupId = request.intParam("id", 0);
		int decision = request.intParam("nums", 0);
		Row evaluation = table(EVALUATIONS).get(request.intParam("evaluate_lesson_id", 0));
		if (!isAdmin(server.store, groupId, user) || evaluation == null || !evaluation.is("evaluate_group_id", groupId)
				|| !evaluation.is("state", 0) || (decision != 1 && decision != 8)) {
			return Answer.state("2");
		}
		evaluation.put("state", decision);
		if (decision == 8) {
			release(evaluation);
		}
		return Answer.ok();
	}

	/**
	 * The user's rating of the evaluation (state 0 claimed, 1 rated); a claim not rated within
	 * CLAIM_HOURS is dropped and frees its seat.
	 */
	private Row rating(int evaluationId, String user) {
		Row rating = table(RATINGS).first("evaluate_lesson_id", evaluationId, "user_stag", user);
		String expiry = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
				.format(new java.util.Date(System.currentTimeMillis() - CLAIM_HOURS * 3600000L));
		if (rating != null && rating.is("state", 0) && rating.str("claim_time").compareTo(expiry) < 0) {
			table(RATINGS).delete(rating.id());
			return null;
		}
		return rating;
	}

	/**
	 * Whether the user may rate the evaluation: never their own; a group's only its members (those
	 * named, when the publisher named evaluators); an open one anyone.
	 */
	private boolean mayRate(Row evaluation, String user) {
		if (evaluation.is("create_user_stag", user)) {
			return false;
		}
		String named = evaluation.str("user_stags");
		return evaluation.is("is_open", 1) || (isMember(server.store, evaluation.num("evaluate_group_id"), user)
				&& (named.length() == 0 || java.util.Arrays.asList(named.split(",")).contains(user)));
	}

	/**
	 * Published (state 1 or 2), not removed, before its end_time.
	 */
	private static boolean rateable(Row evaluation) {
		return evaluation.is("flag", 1) && (evaluation.is("state", 1) || evaluation.is("state", 2))
				&& evaluation.str("end_time").compareTo(BackendServer.now()) > 0;
	}

	/**
	 * The evaluations the user may rate: a group's (selectEvaluateInfoOfmy, id the group) or the
	 * open ones (selectOpenEvaluate), with the user's standing, evaluate_type (is_evaluate for
	 * the open ones): 1 (null) not claimed, 0 claimed, 2 (1) rated; type filters by it.
	 */
	private Answer tasks(Request request, String user, boolean open) {
		String type = request.param("type", "");
		String words = request.param("page.defaultString", "").trim();
		List<Row> rows = new ArrayList<Row>();
		for (Row evaluation : open ? table(EVALUATIONS).where("is_open", 1)
				: table(EVALUATIONS).where("evaluate_group_id", request.intParam("id", 0), "is_open", 0)) {
			if (evaluation.is("flag", 1) && (evaluation.is("state", 1) || evaluation.is("state", 2))
					&& mayRate(evaluation, user) && evaluation.str("title").contains(words)) {
				Row rating = rating(evaluation.id(), user);
				int standing = rating == null ? 1 : rating.is("state", 1) ? 2 : 0;
				if (type.length() == 0 || type.equals(String.valueOf(standing))) {
					Row out = lessonOut(evaluation);
					out.put("evaluate_type", standing);
					out.put("is_evaluate", rating == null ? null : rating.num("state"));
					rows.add(out);
				}
			}
		}
		return Tables.page(request, rows, open ? "evaluateLessons2" : "evaluateLessons", "create_time", "desc", true);
	}

	/**
	 * The number of the group's evaluations the user may still rate (a group row's unDoCount).
	 */
	private int undone(int groupId, String user) {
		int count = 0;
		for (Row evaluation : table(EVALUATIONS).where("evaluate_group_id", groupId, "is_open", 0)) {
			if (rateable(evaluation) && mayRate(evaluation, user)) {
				Row rating = rating(evaluation.id(), user);
				count += rating == null || rating.is("state", 0) ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * getRightOfEvaluate: "1" the user holds one of the evaluate_num seats for CLAIM_HOURS (again
	 * when holding it already), "3" all seats are taken, "4" ended or closed, "2" no right (not
	 * theirs to rate, or rated already).
	 */
	private Answer claim(int id, String user) {
		Row evaluation = table(EVALUATIONS).get(id);
		if (evaluation == null || !rateable(evaluation)) {
			return Answer.state("4");
		}
		Row rating = rating(id, user);
		if (!mayRate(evaluation, user) || (rating != null && rating.is("state", 1))) {
			return Answer.state("2");
		}
		if (rating == null) {
			int taken = 0;
			for (Row other : table(RATINGS).where("evaluate_lesson_id", id)) {
				taken += rating(id, other.str("user_stag")) == null ? 0 : 1;
			}
			if (taken >= evaluation.num("evaluate_num")) {
				return Answer.state("3");
			}
			table(RATINGS).insert(Row.of("evaluate_lesson_id", id, "user_stag", user, "state", 0, "claim_time",
					BackendServer.now()));
		}
		return Answer.state("1");
	}

	/**
	 * doEvaluateLesson: the user rates the evaluation they claimed by the rules of activity 0
	 * (EvaActivityRoutes.score), jsonStr a JSON object of rule id to score: every item without
	 * items under it scored, none above its markStandard ("3" otherwise); "2" not claimed, rated
	 * already, or ended. The rating is stored, the evaluation is rated (state 2) and the rater is
	 * paid its price from what the publisher's balance held.
	 */
	private Answer rate(int id, String jsonStr, String user) {
		Row evaluation = table(EVALUATIONS).get(id);
		Row rating = evaluation == null ? null : rating(id, user);
		if (rating == null || !rating.is("state", 0) || !rateable(evaluation)) {
			return Answer.state("2");
		}
		com.google.gson.JsonObject scores = com.google.gson.JsonParser.parseString(jsonStr).getAsJsonObject();
		Table rules = table(EvaActivityRoutes.RULES);
		Row fraction = new Row();
		int total = EvaActivityRoutes.score(rules, rules.first("activityId", 0, "level", 0), scores, fraction);
		if (total < 0) {
			return Answer.state("3");
		}
		int full = 0;
		for (Row rule : rules.where("activityId", 0)) {
			full += rules.first("parentId", rule.id()) == null ? rule.num("markStandard") : 0;
		}
		rating.put("state", 1);
		rating.put("scores", fraction);
		rating.put("total", total);
		rating.put("full", full);
		rating.put("create_time", BackendServer.now());
		evaluation.put("state", 2);
		evaluation.put("modify_time", BackendServer.now());
		double price = evaluation.dbl(evaluation.is("is_open", 1) ? "open_price" : "group_price");
		if (price > 0 && evaluation.dbl("frozen") >= price) {
			evaluation.put("frozen", evaluation.dbl("frozen") - price);
			WalletRoutes.credit(server.store, user, evaluation.str("create_user_stag"), price,
					Row.of("type", 0, "title", "评课报酬"));
		}
		return Answer.ok();
	}
}
