/*
 * Stand-in for the app's backend (which can't be had): lesson preparation (备课). Part of the
 * backend stand-in in stubs/server.
 *
 * Personal lesson books (个人备课): a book ("individualBooks": createUser, orgId, orgName, years,
 * semester, subject, grade, textbook) is its owner's; the friends it is shared with
 * ("individualShares": incoId, shareObj the friend's user_stag) may read it, nobody else. Its
 * classes ("individualClasses": bookId, className), timetable ("individualCurriculum": bookId,
 * classId, dayOfWeek, lessonOfDay), teaching plan ("individualPlans": bookId, pdfFilePath), lesson
 * plans ("individualLessonplans": incoId, name, preTime, period, relativePath), progress steps
 * ("individualProgress") and scores ("individualScores": incoId, title, classId, totalScore,
 * excellentScore, with one "individualScoreItems" row a student: scoreId, name, studentId, score,
 * empty when absent) hang off it. Pictures sent for a plan are bound into one PDF, which the app
 * previews. No screen makes scores (they come from elsewhere): the seed holds them.
 *
 * Preparation groups (备课组, "lessonGroups": group_name, group_comment, group_type, org_id (0: no
 * org; else one of the creator's orgs), join_authority 0 no one may join / 1 on application / 2
 * anyone, different_org 1 members of other orgs welcome, user_stag the creator, who administers it,
 * group_state 1 open / 0 shut down, first_verify_user_stag (the creator when unset) and
 * second_verify_user_stag, its reviewers). Members ("lessonGroupUsers":
 * group_id, user_stag, org_id the org joined as, group_user_state 1 member / 0 applied, join_time).
 * An application is also a message (kind "l", 申请加入备课组) to the creator and an invitation one
 * (kind "i", 邀请加入备课组) to the friend, stored through MessagesRoutes.send; the creator answers
 * with verifyGroupUser, the friend with joinGroup. In the group lists "state" is the user's own
 * standing (1 member, 2 applied, 0 the group shut down) and "status" whether the user may apply
 * (1), has applied (9) or is in it (0).
 *
 * My textbooks ("userMaterials": user_stag, section_id, grade_id, subject_id, version_id and their
 * names): a textbook of the seed catalogue (a grade of its section), once a user. Learning-situation
 * files (学情分析, "analysisResources": user_stag, alias_name, store_path): documents the user
 * uploaded, served back by their path.
 *
 * Public preparations (公开备课, "coordinaryInfoOpens": co_title, type the range 0 everyone /
 * 1 the creator's friends / 2 and 3 members of the creator's orgs, subject, school_type, grade,
 * latest_time, create_user_stag, file_path the shared document (pictures bound into a PDF),
 * state 0 open to the others' part / 1 being sorted by its creator (进入整理) / 2 finished):
 * published with insertCoordinaryInfoOpen / insertPicCoordinaryInfoOpen, listed for their
 * creator (getAllCoordinaryOpen) and for whom their range reaches (getAllCoordinaryOpenForOthers);
 * the creator closes it to the others' part (updateCoordinaryInfoOpenState) or deletes it.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class PreparationRoutes implements Router.Routes {

	public static final String BOOKS = "individualBooks";
	public static final String SHARES = "individualShares";
	static final String CLASSES = "individualClasses";
	static final String CURRICULUM = "individualCurriculum";
	static final String PLANS = "individualPlans";
	static final String LESSONPLANS = "individualLessonplans";
	static final String PROGRESS = "individualProgress";
	static final String SCORES = "individualScores";
	static final String SCORE_ITEMS = "individualScoreItems";
	public static final String GROUPS = "lessonGroups";
	public static final String GROUP_USERS = "lessonGroupUsers";
	static final String VERIFY_MODES = "lessonGroupVerifyModes";
	static final String MATERIALS = "userMaterials";
	static final String ANALYSES = "analysisResources";
	static final String OPENS = "coordinaryInfoOpens";
	static final int MAX_FILE = 10 * 1024 * 1024;
	static final String[] DOCUMENTS = { ".doc", ".docx", ".pdf", ".ppt", ".pptx", ".xls", ".xlsx", ".txt" };

	static final int MAX_COMMENT = 200;

	/**
	 * The book fields coordinary/individual/launch and update take, sent as "book.<field>".
	 */
	static final String[] BOOK_FIELDS = { "years", "semester", "subject", "grade", "textbook" };

	private final BackendServer server;

	public PreparationRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "coordinary/individual/launch", "coordinary/individual/update",
				"coordinary/individual/getMybooks", "coordinary/individual/delete", "coordinary/individual/getClasses",
				"coordinary/individual/addClass", "coordinary/individual/deleteclass",
				"coordinary/individual/curriculum", "coordinary/individual/plan",
				"coordinaryIndividualLessonplan/getAllInfoOfIndivialLesson",
				"coordinaryIndividualLessonplan/selectAllLessonplan", "coordinaryIndividualLessonplan/commitPicLessonplan",
				"coordinaryIndividualLessonplan/selectIndividualLessonList", "coordinaryIndividualProgress/selectAllProgress",
				"coordinaryIndividualProgress/insert", "coordinaryIndividualScore/selectAllScore",
				"coordinaryIndividualScore/selectScoreById", "coordinaryIndividualScore/updateScore",
				"coordinaryIndividualShare/insert", "coordinaryIndividualShare/selectAll",
				"coordinaryIndividualShare/deleteById", "selectUserMaterial", "insertUserMaterial");
		tables.delete("deleteUserMaterial", MATERIALS).mine("user_stag");
		new CoordinaryRoutes(server, this).register(router, tables);
		router.add(this, "uploadAnalysisFile", "insertCoordinaryInfoOpen", "insertPicCoordinaryInfoOpen",
				"getAllCoordinaryOpen", "getAllCoordinaryOpenForOthers", "updateCoordinaryInfoOpenState",
				"deleteCoordinaryInfoOpen", "checkDownloadCoordinaryInfoOpen");
		tables.list("selectAnalysisResource", ANALYSES, "resourceList").mine("user_stag");
		tables.delete("deleteAnalysisResource", ANALYSES).mine("user_stag").prefix("resource.");
		router.add(new Router.Routes() {
			@Override
			public Answer handle(String name, Request request) throws Exception {
				return request.user() == null ? Answer.notLoggedIn() : group(name, request, request.user());
			}
		}, "getAllLessonGroupList", "getMyOrderAllLessonGroup", "groupUserDo", "getMyOrderLessonGroup",
				"getMyJoinGroupUser", "getMyJoinLessonGroup", "lessonGroup", "updatelessonGroup", "getGroupTOByGroupId",
				"getGroupUsers", "getBasicUserToState2ByGroupId", "joinGroup", "verifyGroupUser", "delLessonGroupUser",
				"changeCreater", "exitLessonGroup", "shutdownLessonGroup", "reEnableLessonGroup", "delLessonGroup",
				"sendFriendToLessonGroupMsg", "setSecondVerify", "setVerifyModeofLessonGroup",
				"getVerifyModeInfoByGroup_id");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "coordinary/individual/launch":
			return saveBook(request, user, null);
		case "coordinary/individual/update":
			return saveBook(request, user, ownBook(request.intParam("book.id", 0), user));
		case "coordinary/individual/getMybooks":
			return Tables.page(request, books(server.store.table(BOOKS).where("createUser", user)), "books", "id", "desc",
					true);
		case "coordinary/individual/delete":
			return deleteBook(ownBook(request.intParam("book.id", 0), user));
		case "coordinary/individual/getClasses":
			return readableBook(request.intParam("bookId", 0), user) == null ? Answer.state("2")
					: Answer.ok("classes", table(CLASSES).where("bookId", request.intParam("bookId", 0)));
		case "coordinary/individual/addClass":
			return addClass(request, ownBook(request.intParam("clas.bookId", 0), user));
		case "coordinary/individual/deleteclass":
			return deleteClass(request, user);
		case "coordinary/individual/curriculum":
			return curriculum(request, ownBook(request.intParam("bookId", 0), user));
		case "coordinary/individual/plan":
			return plan(request, ownBook(request.intParam("plan.bookId", 0), user));
		case "coordinaryIndividualLessonplan/getAllInfoOfIndivialLesson":
			return bookInfo(readableBook(request.intParam("id", 0), user));
		case "coordinaryIndividualLessonplan/selectAllLessonplan":
			return bookList(request, user, LESSONPLANS, "coordinaryIndividualLessonplan", "coordinaryIndividualLessonplanList");
		case "coordinaryIndividualLessonplan/commitPicLessonplan":
			return lessonplan(request, ownBook(request.intParam("coordinaryIndividualLessonplan.incoId", 0), user));
		case "coordinaryIndividualLessonplan/selectIndividualLessonList":
			return visibleBooks(request, user);
		case "coordinaryIndividualProgress/selectAllProgress":
			return bookList(request, user, PROGRESS, "coordinaryIndividualProgress", "coordinaryIndividualProgressList");
		case "coordinaryIndividualProgress/insert":
			return progress(request, ownBook(request.intParam("coordinaryIndividualProgress.incoId", 0), user));
		case "coordinaryIndividualScore/selectAllScore":
			return scores(request, user);
		case "coordinaryIndividualScore/selectScoreById":
			return score(request, user);
		case "coordinaryIndividualScore/updateScore":
			return updateScore(request, user);
		case "coordinaryIndividualShare/insert":
			return share(request, ownBook(request.intParam("coordinaryIndividualShare.incoId", 0), user));
		case "coordinaryIndividualShare/selectAll":
			return shares(request, ownBook(request.intParam("coordinaryIndividualShare.incoId", 0), user));
		case "coordinaryIndividualShare/deleteById":
			return unshare(request, user);
		case "selectUserMaterial":
			return Answer.ok("teachingBookToList", table(MATERIALS).where("user_stag", user));
		case "insertUserMaterial":
			return addMaterial(request, user);
		case "uploadAnalysisFile":
			return analysis(request, user);
		case "insertCoordinaryInfoOpen":
		case "insertPicCoordinaryInfoOpen":
			return publish(request, user, "insertPicCoordinaryInfoOpen".equals(name));
		case "getAllCoordinaryOpen":
		case "getAllCoordinaryOpenForOthers":
			return opens(request, user, "getAllCoordinaryOpen".equals(name));
		case "updateCoordinaryInfoOpenState":
			return sortOpen(ownOpen(request, user));
		case "deleteCoordinaryInfoOpen":
			return deleteOpen(ownOpen(request, user));
		case "checkDownloadCoordinaryInfoOpen":
			return checkOpen(table(OPENS).get(request.intParam("id", 0)), user);
		default:
			return Answer.error(404);
		}
	}

	/**
	 * Adds a textbook of the catalogue to the user's: "2" when the catalogue has no such textbook
	 * (or the grade is not of the section), "3" when the user has it already.
	 */
	private Answer addMaterial(Request request, String user) {
		Row section = table("sections").get(request.intParam("teachingBookTo.section_id", 0));
		Row grade = table("grades").get(request.intParam("teachingBookTo.grade_id", 0));
		Row subject = table("subjects").get(request.intParam("teachingBookTo.subject_id", 0));
		Row version = table("versions").get(request.intParam("teachingBookTo.version_id", 0));
		if (section == null || grade == null || subject == null || version == null
				|| !grade.is("section_id", section.id())) {
			return Answer.state("2");
		}
		if (table(MATERIALS).first("user_stag", user, "grade_id", grade.id(), "subject_id", subject.id(), "version_id",
				version.id()) != null) {
			return Answer.state("3");
		}
		table(MATERIALS).insert(Row.of("user_stag", user, "section_id", section.id(), "grade_id", grade.id(),
				"subject_id", subject.id(), "version_id", version.id(), "section", section.str("section"), "grade",
				grade.str("grade"), "subject", subject.str("subject"), "version", version.str("version"),
				"material_code", section.str("code") + grade.str("code") + subject.str("code") + version.str("code")));
		return Answer.ok();
	}

	/**
	 * A learning-situation document: "2" without a file, "4" not a document, "5" over MAX_FILE.
	 */
	private Answer analysis(Request request, String user) {
		Request.Upload file = request.file("analysisFile");
		if (file == null) {
			return Answer.state("2");
		}
		String name = request.param("analysisFileFileName", file.fileName);
		if (!isDocument(name)) {
			return Answer.state("4");
		}
		if (file.data.length > MAX_FILE) {
			return Answer.state("5");
		}
		String path = "upload/analysis/" + user + "/" + System.nanoTime() + name.substring(name.lastIndexOf('.'));
		server.files.put(path, file.data);
		table(ANALYSES).insert(Row.of("user_stag", user, "alias_name", name, "res_name", name, "store_path", path,
				"create_time", BackendServer.now()));
		return Answer.ok();
	}

	static boolean isDocument(String name) {
		boolean document = false;
		for (String extension : DOCUMENTS) {
			document = document || name.toLowerCase(java.util.Locale.ROOT).endsWith(extension);
		}
		return document;
	}

	/**
	 * Publishes a public preparation: its document (uploadFile) or its pictures (uploads, bound
	 * into a PDF). "2" for a deadline not after now (or, with pictures, one that can't be read:
	 * "info" its number), "4" for a document that isn't one.
	 */
	private Answer publish(Request request, String user, boolean pictures) throws Exception {
		String deadline = request.param("coordinaryInfoOpen.latest_time", "");
		String title = request.param("coordinaryInfoOpen.co_title", "").trim();
		if (title.length() == 0 || deadline.compareTo(BackendServer.now()) <= 0) {
			return Answer.state("2");
		}
		String path;
		String name;
		if (pictures) {
			path = pdf(request, "uploads", "open");
			if (path == null) {
				return Answer.json(Row.of("state", "2", "info", 1));
			}
			name = title + ".pdf";
		} else {
			Request.Upload file = request.file("uploadFile");
			name = file == null ? "" : file.fileName;
			if (!isDocument(name)) {
				return Answer.state("4");
			}
			path = "upload/open/" + System.nanoTime() + name.substring(name.lastIndexOf('.'));
			server.files.put(path, file.data);
		}
		Row open = Row.of("co_title", title, "create_user_stag", user, "file_path", path, "w_res_name", name,
				"create_time", BackendServer.now(), "state", 0, "r_resource_id", 0);
		for (String field : new String[] { "type", "is_allpeople", "subject", "school_type", "grade", "co_type",
				"latest_time", "user_material_code" }) {
			open.put(field, request.param("coordinaryInfoOpen." + field));
		}
		open.put("doc_type", request.param("resource.doc_type"));
		open.put("res_version", request.param("resource.res_version"));
		open.put("res_chapter", request.param("resource.res_chapter"));
		table(OPENS).insert(open);
		return Answer.ok("id", open.id());
	}

	/**
	 * The user's own public preparations (mine), or those open to the user: everyone's (type 0),
	 * the creator's friends' (1), the creator's orgs' members' (2, 3); filtered by page.grade,
	 * page.subject and defaultString in the title.
	 */
	private Answer opens(Request request, String user, boolean mine) {
		String text = request.param("defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row open : table(OPENS).all()) {
			String creator = open.str("create_user_stag");
			boolean match = (mine ? creator.equals(user) : reaches(open, user))
					&& (!request.has("page.grade") || open.is("grade", request.param("page.grade")))
					&& (!request.has("page.subject") || open.is("subject", request.param("page.subject")))
					&& open.str("co_title").contains(text);
			if (match) {
				Row out = new Row(open);
				Row owner = server.store.user(creator);
				out.put("display_name", owner == null ? null : owner.str("display_name"));
				out.put("create_display_name", out.get("display_name"));
				out.put("personPic", owner == null ? null : owner.str("personPic"));
				rows.add(out);
			}
		}
		return Tables.page(request, rows, "coordinaryInfoOpenList", "create_time", "desc", true);
	}

	private Row ownOpen(Request request, String user) {
		Row open = table(OPENS).get(request.intParam("id", 0));
		return open != null && open.is("create_user_stag", user) ? open : null;
	}

	boolean reaches(Row open, String user) {
		String creator = open.str("create_user_stag");
		return creator.equals(user) || open.is("type", 0)
				|| (open.is("type", 1) && MessagesRoutes.areFriends(server.store, creator, user))
				|| ((open.is("type", 2) || open.is("type", 3)) && sharesOrg(creator, user));
	}

	/**
	 * 进入整理: the creator closes the preparation to the others' part (state 0 to 1).
	 */
	private Answer sortOpen(Row open) {
		if (open == null || !open.is("state", 0)) {
			return Answer.state("2");
		}
		open.put("state", 1);
		return Answer.ok();
	}

	private Answer deleteOpen(Row open) {
		if (open == null) {
			return Answer.state("2");
		}
		server.files.remove(open.str("file_path"));
		table(OPENS).delete(open.id());
		return Answer.ok();
	}

	/**
	 * May the user download the finished preparation: "3" none or not finished, "4" out of its
	 * range, "2" its file gone.
	 */
	private Answer checkOpen(Row open, String user) {
		if (open == null || !open.is("state", 2)) {
			return Answer.state("3");
		}
		if (!reaches(open, user)) {
			return Answer.state("4");
		}
		return Answer.state(server.files.has(open.str("file_path")) ? "1" : "2");
	}

	private boolean sharesOrg(String one, String other) {
		for (Row org : OrgRoutes.joinedOrgs(server.store, one)) {
			if (OrgRoutes.isMember(server.store, org.id(), other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The preparation group routes.
	 */
	Answer group(String name, Request request, String user) {
		switch (name) {
		case "getAllLessonGroupList":
		case "getMyOrderAllLessonGroup":
			return groups(request, user, table(GROUPS).where("group_state", 1));
		case "groupUserDo":
		case "getMyOrderLessonGroup":
			return groups(request, user, table(GROUPS).where("user_stag", user));
		case "getMyJoinGroupUser":
		case "getMyJoinLessonGroup":
			return groups(request, user, joinedGroups(user));
		case "lessonGroup":
			return saveGroup(request, user, null);
		case "updatelessonGroup":
			Row own = ownGroup(request.intParam("lessonGroup.id", 0), user);
			return own == null ? Answer.state("0") : saveGroup(request, user, own);
		case "getGroupTOByGroupId":
			return groupInfo(ownGroup(request.intParam("id", 0), user));
		case "getGroupUsers":
			return members(table(GROUPS).get(request.intParam("id", 0)));
		case "getBasicUserToState2ByGroupId":
			return manageList(ownGroup(request.intParam("id", 0), user));
		case "joinGroup":
			return join(request, user);
		case "verifyGroupUser":
			return verify(request, user);
		case "delLessonGroupUser":
			return removeMember(request, user);
		case "changeCreater":
			return handOver(request, user);
		case "exitLessonGroup":
			return leave(request, user);
		case "shutdownLessonGroup":
		case "reEnableLessonGroup":
			return openOrShut(ownGroup(request.intParam("id", 0), user), "reEnableLessonGroup".equals(name));
		case "delLessonGroup":
			return deleteGroup(ownGroup(request.intParam("id", 0), user));
		case "sendFriendToLessonGroupMsg":
			return invite(request, user);
		case "setSecondVerify":
			return secondVerify(request, user);
		case "setVerifyModeofLessonGroup":
			return setVerifyMode(request, user);
		default:
			return verifyMode(request.intParam("lesson_group_id", 0));
		}
	}

	/**
	 * The group if the user created it (administers it), else null.
	 */
	private Row ownGroup(int id, String user) {
		Row group = table(GROUPS).get(id);
		return group != null && group.is("user_stag", user) ? group : null;
	}

	private Row groupMember(int groupId, String user) {
		return table(GROUP_USERS).first("group_id", groupId, "user_stag", user);
	}

	/**
	 * The groups the user is in or applied to, but didn't create.
	 */
	private List<Row> joinedGroups(String user) {
		List<Row> groups = new ArrayList<Row>();
		for (Row member : table(GROUP_USERS).where("user_stag", user)) {
			Row group = table(GROUPS).get(member.num("group_id"));
			if (group != null && !group.is("user_stag", user)) {
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * A group list as the app's PreparationGroupInfo reads it, searched by defaultString in the
	 * name, org, creator and number, sorted by page.order_filed.
	 */
	private Answer groups(Request request, String user, List<Row> rows) {
		String text = request.param("defaultString", "");
		List<Row> shown = new ArrayList<Row>();
		for (Row group : rows) {
			Row out = groupOut(group, user);
			String words = out.str("group_name") + " " + out.str("org_name") + " " + out.str("display_name") + " "
					+ out.str("no");
			if (words.contains(text)) {
				shown.add(out);
			}
		}
		return Tables.page(request, shown, "userGroupTOList", "create_time", "desc", true, new Row(), "loginUser",
				AccountRoutes.publicUser(server.store.user(user)));
	}

	/**
	 * A group as a list row, with the user's own standing in it.
	 */
	private Row groupOut(Row group, String user) {
		Row out = new Row(group);
		Row creator = server.store.user(group.str("user_stag"));
		Row org = OrgRoutes.org(server.store, group.num("org_id"));
		Row member = groupMember(group.id(), user);
		boolean open = group.is("group_state", 1);
		out.put("display_name", creator == null ? null : creator.str("display_name"));
		out.put("org_name", org == null ? null : org.str("org_name"));
		out.put("group_count", table(GROUP_USERS).where("group_id", group.id(), "group_user_state", 1).size());
		out.put("is_creater", group.is("user_stag", user) ? 1 : 0);
		out.put("first_verify_user_stag", firstReviewer(group));
		out.put("state", !open ? 0 : member != null && member.is("group_user_state", 0) ? 2 : 1);
		out.put("status", member == null ? 1 : member.is("group_user_state", 0) ? 9 : 0);
		return out;
	}

	/**
	 * Why a preparation or evaluation group can't be saved, null when it can: "0" no name or an org
	 * the user isn't a member of, "2" a text over max characters, "3" a name another group has, "4"
	 * a second group of an unverified user (group null: a new one; owner: the creator's field).
	 */
	static String groupRefusal(Store store, Table groups, String owner, Row group, String name, String text, int max,
			int orgId, String user) {
		if (name.length() == 0 || (orgId != 0 && !OrgRoutes.isMember(store, orgId, user))) {
			return "0";
		}
		if (text.length() > max) {
			return "2";
		}
		Row same = groups.first("group_name", name);
		if (same != null && same != group) {
			return "3";
		}
		if (group == null && !MessagesRoutes.verified(store.user(user)) && groups.first(owner, user) != null) {
			return "4";
		}
		return null;
	}

	/**
	 * Creates (group null) or edits a group: "2" for a comment over MAX_COMMENT characters, "3" for
	 * a name another group has, "4" for a second group of an unverified user, "0" for an org the
	 * user isn't a member of.
	 */
	private Answer saveGroup(Request request, String user, Row group) {
		String name = request.param("lessonGroup.group_name", "").trim();
		String comment = request.param("lessonGroup.group_comment", "");
		int orgId = request.intParam("lessonGroup.org_id", 0);
		String refusal = groupRefusal(server.store, table(GROUPS), "user_stag", group, name, comment, MAX_COMMENT,
				orgId, user);
		if (refusal != null) {
			return Answer.state(refusal);
		}
		Row row = group == null ? new Row() : group;
		row.put("group_name", name);
		row.put("group_comment", comment);
		row.put("org_id", orgId);
		row.put("group_type", request.param("lessonGroup.group_type", "普通组"));
		row.put("join_authority", request.intParam("lessonGroup.join_authority", 1));
		row.put("different_org", request.intParam("lessonGroup.different_org", 1));
		row.put("modify_time", BackendServer.now());
		if (group == null) {
			row.put("user_stag", user);
			row.put("group_state", 1);
			row.put("create_time", BackendServer.now());
			table(GROUPS).insert(row);
			row.put("no", String.format("BK%06d", row.id()));
			addMember(row.id(), user, orgId, 1);
		}
		return Answer.ok("id", row.id());
	}

	private Row addMember(int groupId, String user, int orgId, int state) {
		Row member = groupMember(groupId, user);
		if (member == null) {
			member = table(GROUP_USERS).insert(Row.of("group_id", groupId, "user_stag", user));
		}
		member.put("org_id", orgId);
		member.put("group_user_state", state);
		member.put("join_time", BackendServer.now());
		return member;
	}

	private Answer groupInfo(Row group) {
		if (group == null) {
			return Answer.state("2");
		}
		Row info = Row.of("id", group.id(), "group_name", group.str("group_name"), "group_comment",
				group.str("group_comment"), "different_org", group.num("different_org"), "join_authority",
				group.num("join_authority"), "org_id", group.num("org_id") == 0 ? "" : group.str("org_id"));
		return Answer.ok("groupinfo", info);
	}

	/**
	 * A member row with the fields the app's member lists read.
	 */
	private Row memberOut(Row member, Row group) {
		Row user = server.store.user(member.str("user_stag"));
		Row out = user == null ? new Row() : AccountRoutes.publicUser(user);
		Row org = OrgRoutes.org(server.store, member.num("org_id"));
		out.put("id", member.id());
		out.put("group_id", member.str("group_id"));
		out.put("group_user_state", member.num("group_user_state"));
		out.put("join_time", member.str("join_time"));
		out.put("org_name", org == null ? null : org.str("org_name"));
		out.put("first_verify_user_stag", firstReviewer(group));
		out.put("second_verify_user_stag", group.str("second_verify_user_stag"));
		return out;
	}

	private Answer members(Row group) {
		if (group == null) {
			return Answer.state("2");
		}
		List<Row> members = new ArrayList<Row>();
		for (Row member : table(GROUP_USERS).where("group_id", group.id(), "group_user_state", 1)) {
			members.add(memberOut(member, group));
		}
		return Answer.ok("groupUserTOBasicUserList", members);
	}

	/**
	 * For the creator: the members and the applications waiting (ManagePreGroupMember).
	 */
	private Answer manageList(Row group) {
		if (group == null) {
			return Answer.state("2");
		}
		List<Row> all = new ArrayList<Row>();
		List<Row> members = new ArrayList<Row>();
		for (Row member : table(GROUP_USERS).where("group_id", group.id())) {
			all.add(memberOut(member, group));
			if (member.is("group_user_state", 1)) {
				members.add(memberOut(member, group));
			}
		}
		return Answer.ok("verifyBasicUserToList", all, "groupUserTOBasicUserList", members);
	}

	/**
	 * Applies to join (join_authority 1, an application to the creator), joins (2, or when invited)
	 * or refuses: "2" no such open group, "3" it takes no one, "4" the user isn't of its org and
	 * it takes no one from other orgs, "6" the user is in it or applied already.
	 */
	private Answer join(Request request, String user) {
		Row group = table(GROUPS).get(request.intParam("lessonGroup.id", 0));
		if (group == null || !group.is("group_state", 1)) {
			return Answer.state("2");
		}
		int orgId = Math.max(0, request.intParam("id", 0));
		if (orgId != 0 && !OrgRoutes.isMember(server.store, orgId, user)) {
			orgId = 0;
		}
		Row invitation = server.store.table(MessagesRoutes.MESSAGES).first("receiver_stag", user, "kind", "i",
				"lessonGroup_id", group.id());
		if (group.is("join_authority", 0)) {
			return Answer.state("3");
		}
		int groupOrg = group.num("org_id");
		if (groupOrg != 0 && group.is("different_org", 0) && !OrgRoutes.isMember(server.store, groupOrg, user)) {
			return Answer.state("4");
		}
		if (groupMember(group.id(), user) != null) {
			return Answer.state("6");
		}
		if (invitation != null || group.is("join_authority", 2)) {
			addMember(group.id(), user, orgId, 1);
			return Answer.ok();
		}
		addMember(group.id(), user, orgId, 0);
		Row applicant = server.store.user(user);
		MessagesRoutes.send(server.store, user, group.str("user_stag"), "l", "申请加入备课组",
				applicant.str("display_name") + "(" + user + ")申请加入备课组" + group.str("group_name"), "lessonGroup_id",
				group.id(), "lessonJoin_authority", group.num("join_authority"), "different_org",
				group.num("different_org"));
		return Answer.ok();
	}

	/**
	 * The creator's answer to an application (by the member row's id, or the group and the
	 * applicant): status 1 takes the applicant in, 3 refuses. A shut-down group takes no one.
	 */
	private Answer verify(Request request, String user) {
		Row member = table(GROUP_USERS).get(request.intParam("id", 0));
		if (member == null) {
			member = groupMember(request.intParam("groupUser.group_id", 0), request.param("groupUser.user_stag"));
		}
		Row group = member == null ? null : ownGroup(member.num("group_id"), user);
		if (group == null || !member.is("group_user_state", 0)) {
			return Answer.state("2");
		}
		int status = request.intParam("status", 0);
		if (status == 1 && group.is("group_state", 1)) {
			member.put("group_user_state", 1);
			member.put("join_time", BackendServer.now());
			return Answer.ok();
		} else if (status == 3) {
			table(GROUP_USERS).delete(member.id());
			return Answer.ok();
		}
		return Answer.state("2");
	}

	private Answer removeMember(Request request, String user) {
		Row group = ownGroup(request.intParam("groupUser.group_id", 0), user);
		Row member = group == null ? null : groupMember(group.id(), request.param("groupUser.user_stag"));
		if (member == null || member.is("user_stag", user)) {
			return Answer.state("0");
		}
		table(GROUP_USERS).delete(member.id());
		return Answer.ok();
	}

	/**
	 * The creator hands the group to another member.
	 */
	private Answer handOver(Request request, String user) {
		Row group = ownGroup(request.intParam("lessonGroup.id", 0), user);
		String next = request.param("lessonGroup.create_user_stag");
		Row member = group == null ? null : groupMember(group.id(), next);
		if (member == null || !member.is("group_user_state", 1) || next.equals(user)) {
			return Answer.state("2");
		}
		group.put("user_stag", next);
		return Answer.ok();
	}

	/**
	 * A member (not the creator, who hands over or shuts down) leaves the group.
	 */
	private Answer leave(Request request, String user) {
		Row group = table(GROUPS).get(request.intParam("id", 0));
		Row member = group == null ? null : groupMember(group.id(), user);
		if (member == null || group.is("user_stag", user)) {
			return Answer.state("2");
		}
		table(GROUP_USERS).delete(member.id());
		return Answer.ok();
	}

	private Answer openOrShut(Row group, boolean open) {
		if (group == null) {
			return Answer.state("2");
		}
		group.put("group_state", open ? 1 : 0);
		return Answer.ok();
	}

	/**
	 * Deletes a shut-down group with its members.
	 */
	private Answer deleteGroup(Row group) {
		if (group == null || !group.is("group_state", 0)) {
			return Answer.state("2");
		}
		for (Row member : table(GROUP_USERS).where("group_id", group.id())) {
			table(GROUP_USERS).delete(member.id());
		}
		table(GROUPS).delete(group.id());
		return Answer.ok();
	}

	/**
	 * The creator invites friends (temp: their user_stags, comma-separated) to the open group: each
	 * friend not in it yet gets an invitation message.
	 */
	private Answer invite(Request request, String user) {
		Row group = ownGroup(request.intParam("groupId", 0), user);
		if (group == null || !group.is("group_state", 1) || group.is("join_authority", 0)) {
			return Answer.state("2");
		}
		Row inviter = server.store.user(user);
		int sent = 0;
		for (String friend : request.param("temp", "").split(",")) {
			friend = friend.trim();
			if (MessagesRoutes.areFriends(server.store, user, friend) && groupMember(group.id(), friend) == null) {
				MessagesRoutes.send(server.store, user, friend, "i", "邀请加入备课组",
						inviter.str("display_name") + "邀请您加入备课组" + group.str("group_name"), "lessonGroup_id",
						group.id(), "lessonJoin_authority", group.num("join_authority"), "different_org",
						group.num("different_org"));
				sent++;
			}
		}
		return sent == 0 ? Answer.state("2") : Answer.ok();
	}

	/**
	 * A reviewer of the group, a member of it or of its org, set by its creator or who manages its
	 * org's groups (role 19): PreparationGroupDetailUI sends the second as lessonGroup.id /
	 * lessonGroup.second_verify_user_stag, OrgManageGroups group_id / user_stag / type (1 the first,
	 * 2 the second).
	 */
	private Answer secondVerify(Request request, String user) {
		Row group = table(GROUPS).get(request.intParam("lessonGroup.id", request.intParam("group_id", 0)));
		String reviewer = request.param("lessonGroup.second_verify_user_stag", request.param("user_stag"));
		if (group == null || !(group.is("user_stag", user) || OrgRoutes.hasRole(server.store, group.num("org_id"), user, "19"))) {
			return Answer.state("2");
		}
		Row member = groupMember(group.id(), reviewer);
		if ((member == null || !member.is("group_user_state", 1))
				&& !OrgRoutes.isMember(server.store, group.num("org_id"), reviewer)) {
			return Answer.state("2");
		}
		group.put(request.intParam("type", 2) == 1 ? "first_verify_user_stag" : "second_verify_user_stag", reviewer);
		return Answer.ok();
	}

	/**
	 * The group's first reviewer: its creator until another is set or it is taken away ("").
	 */
	static String firstReviewer(Row group) {
		return group.containsKey("first_verify_user_stag") ? group.str("first_verify_user_stag") : group.str("user_stag");
	}

	/**
	 * The creator's review standard: type 1 manual, 2 automatic with the pass score verify_scope
	 * (1-100).
	 */
	private Answer setVerifyMode(Request request, String user) {
		Row group = ownGroup(request.intParam("lesson_group_id", 0), user);
		int type = request.intParam("type", 0);
		int score = request.intParam("verify_scope", 0);
		if (group == null || (type != 1 && type != 2) || (type == 2 && (score < 1 || score > 100))) {
			return Answer.state("2");
		}
		Row mode = table(VERIFY_MODES).first("lesson_group_id", group.id());
		if (mode == null) {
			mode = table(VERIFY_MODES).insert(Row.of("lesson_group_id", group.id()));
		}
		mode.put("type", type);
		mode.put("content", request.param("content", ""));
		mode.put("verify_score", type == 2 ? score : 0);
		return Answer.ok();
	}

	/**
	 * {"state":2, verifyMode} when the group has a review standard, {"state":1} when not.
	 */
	private Answer verifyMode(int groupId) {
		Row mode = table(VERIFY_MODES).first("lesson_group_id", groupId);
		return mode == null ? Answer.json(Row.of("state", 1)) : Answer.json(Row.of("state", 2, "verifyMode", mode));
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	/**
	 * The book if the user owns it, else null.
	 */
	private Row ownBook(int id, String user) {
		Row book = table(BOOKS).get(id);
		return book != null && book.is("createUser", user) ? book : null;
	}

	/**
	 * The book if the user owns it or it is shared with the user, else null.
	 */
	private Row readableBook(int id, String user) {
		Row book = table(BOOKS).get(id);
		if (book == null) {
			return null;
		}
		return book.is("createUser", user) || table(SHARES).first("incoId", id, "shareObj", user) != null ? book : null;
	}

	/**
	 * Creates (book null) or edits the user's book; "2" for a book that isn't the user's or an org
	 * the user isn't a member of.
	 */
	private Answer saveBook(Request request, String user, Row book) {
		if (book == null && request.has("book.id")) {
			return Answer.state("2");
		}
		int orgId = request.intParam("book.orgId", 0);
		Row org = orgId == 0 ? null : OrgRoutes.org(server.store, orgId);
		if (orgId != 0 && (org == null || !OrgRoutes.isMember(server.store, orgId, user))) {
			return Answer.state("2");
		}
		Row row = book == null ? new Row() : book;
		for (String field : BOOK_FIELDS) {
			if (request.has("book." + field)) {
				row.put(field, request.param("book." + field));
			}
		}
		row.put("orgId", orgId);
		row.put("orgName", org == null ? "个人" : org.str("org_name"));
		if (book == null) {
			row.put("createUser", user);
			row.put("create_time", BackendServer.now());
			table(BOOKS).insert(row);
		}
		return Answer.ok("book", bookOut(row));
	}

	private Row bookOut(Row book) {
		Row out = new Row(book);
		Row owner = server.store.user(book.str("createUser"));
		String name = owner == null ? null : owner.str("display_name");
		out.put("display_name", name);
		out.put("basicName", name);
		List<String> names = new ArrayList<String>();
		for (Row clas : table(CLASSES).where("bookId", book.id())) {
			names.add(book.str("grade") + clas.str("className") + "班");
		}
		out.put("clas", join(names, "、"));
		return out;
	}

	private List<Row> books(List<Row> rows) {
		List<Row> out = new ArrayList<Row>();
		for (Row row : rows) {
			out.add(bookOut(row));
		}
		return out;
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			text.append(i == 0 ? "" : separator).append(parts.get(i));
		}
		return text.toString();
	}

	private Answer deleteBook(Row book) {
		if (book == null) {
			return Answer.state("2");
		}
		int id = book.id();
		String[][] parts = { { CLASSES, "bookId" }, { CURRICULUM, "bookId" }, { PLANS, "bookId" },
				{ LESSONPLANS, "incoId" }, { PROGRESS, "incoId" }, { SCORES, "incoId" }, { SHARES, "incoId" } };
		for (String[] part : parts) {
			for (Row row : table(part[0]).where(part[1], id)) {
				table(part[0]).delete(row.id());
			}
		}
		table(BOOKS).delete(id);
		return Answer.ok();
	}

	/**
	 * A class of the book; "2" for a book not the user's or a class name the book has already.
	 */
	private Answer addClass(Request request, Row book) {
		String name = request.param("clas.className");
		if (book == null || name == null || name.length() == 0
				|| table(CLASSES).first("bookId", book.id(), "className", name) != null) {
			return Answer.state("2");
		}
		table(CLASSES).insert(Row.of("bookId", book.id(), "className", name));
		return Answer.ok();
	}

	/**
	 * Removes the class and its lessons from the timetable.
	 */
	private Answer deleteClass(Request request, String user) {
		Row clas = table(CLASSES).get(request.intParam("clas.id", 0));
		if (clas == null || ownBook(clas.num("bookId"), user) == null) {
			return Answer.state("2");
		}
		for (Row lesson : table(CURRICULUM).where("classId", clas.id())) {
			table(CURRICULUM).delete(lesson.id());
		}
		table(CLASSES).delete(clas.id());
		return Answer.ok();
	}

	/**
	 * type 1 puts one of the book's classes into a timetable slot (day 1-5, lesson 1-7), type 0
	 * clears the slot.
	 */
	private Answer curriculum(Request request, Row book) {
		int day = request.intParam("curriculumInfo.dayOfWeek", 0);
		int lesson = request.intParam("curriculumInfo.lessonOfDay", 0);
		if (book == null || day < 1 || day > 5 || lesson < 1 || lesson > 7) {
			return Answer.state("2");
		}
		Row slot = table(CURRICULUM).first("bookId", book.id(), "dayOfWeek", day, "lessonOfDay", lesson);
		if (request.intParam("type", 0) == 0) {
			if (slot != null) {
				table(CURRICULUM).delete(slot.id());
			}
			return Answer.ok();
		}
		Row clas = table(CLASSES).get(request.intParam("curriculumInfo.classId", 0));
		if (clas == null || !clas.is("bookId", book.id())) {
			return Answer.state("2");
		}
		if (slot == null) {
			slot = table(CURRICULUM).insert(Row.of("bookId", book.id(), "dayOfWeek", day, "lessonOfDay", lesson));
		}
		slot.put("classId", clas.id());
		return Answer.ok();
	}

	/**
	 * The teaching plan: the pictures sent under uploadFiles bound into one PDF, replacing the
	 * book's earlier plan.
	 */
	private Answer plan(Request request, Row book) throws Exception {
		String path = book == null ? null : pdf(request, "uploadFiles", "plan");
		if (path == null) {
			return Answer.state("2");
		}
		Row plan = table(PLANS).first("bookId", book.id());
		if (plan == null) {
			plan = table(PLANS).insert(Row.of("bookId", book.id()));
		}
		plan.put("pdfFilePath", path);
		plan.put("uploadFile", path);
		plan.put("createTime", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * A lesson plan (教案) of the book: its title, time and period with the pictures sent under
	 * uploads bound into one PDF.
	 */
	private Answer lessonplan(Request request, Row book) throws Exception {
		String path = book == null ? null : pdf(request, "uploads", "lessonplan");
		if (path == null) {
			return Answer.state("2");
		}
		String name = request.param("coordinaryIndividualLessonplan.name", "教案");
		table(LESSONPLANS).insert(Row.of("incoId", book.id(), "name", name, "preTime",
				request.param("coordinaryIndividualLessonplan.preTime"), "period",
				request.param("coordinaryIndividualLessonplan.period"), "resourceName", name + ".pdf", "relativePath", path,
				"resourcePath", path, "uploadCount", request.files.get("uploads").size(), "createTime", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * Binds the pictures of that part into a PDF, one page a picture, stored under
	 * upload/individual/; null when no picture came or one can't be read.
	 */
	String pdf(Request request, String field, String kind) throws Exception {
		List<Request.Upload> pictures = request.files.get(field);
		if (pictures == null || pictures.isEmpty()) {
			return null;
		}
		List<byte[]> jpegs = new ArrayList<byte[]>();
		List<int[]> sizes = new ArrayList<int[]>();
		for (Request.Upload picture : pictures) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.data));
			if (image == null) {
				return null;
			}
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(image, 0, 0, null);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(rgb, "jpg", jpeg);
			jpegs.add(jpeg.toByteArray());
			sizes.add(new int[] { image.getWidth(), image.getHeight() });
		}
		String path = "upload/individual/" + kind + "_" + System.nanoTime() + ".pdf";
		server.files.put(path, pdfOf(jpegs, sizes));
		return path;
	}

	/**
	 * A PDF whose every page shows one JPEG at its own size.
	 */
	static byte[] pdfOf(List<byte[]> jpegs, List<int[]> sizes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		int pages = jpegs.size();
		write(out, "%PDF-1.4\n");
		offsets.add(out.size());
		write(out, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(3 + i * 3).append(" 0 R ");
		}
		offsets.add(out.size());
		write(out, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n");
		for (int i = 0; i < pages; i++) {
			int page = 3 + i * 3;
			int w = sizes.get(i)[0];
			int h = sizes.get(i)[1];
			String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
			offsets.add(out.size());
			write(out, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h
					+ "] /Resources << /XObject << /Im0 " + (page + 1) + " 0 R >> >> /Contents " + (page + 2)
					+ " 0 R >> endobj\n");
			offsets.add(out.size());
			write(out, (page + 1) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegs.get(i).length
					+ " >> stream\n");
			out.write(jpegs.get(i));
			write(out, "\nendstream endobj\n");
			offsets.add(out.size());
			write(out, (page + 2) + " 0 obj << /Length " + draw.length() + " >> stream\n" + draw + "\nendstream endobj\n");
		}
		int xref = out.size();
		write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			write(out, String.format("%010d 00000 n \n", offset));
		}
		write(out, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws Exception {
		out.write(text.getBytes("ISO-8859-1"));
	}

	/**
	 * Everything the book's page shows: the book, its plan, its latest lesson plan, progress step
	 * and score, and its timetable; "2" for a book the user may not read.
	 */
	private Answer bookInfo(Row book) {
		if (book == null) {
			return Answer.state("2");
		}
		int id = book.id();
		List<Row> lessons = new ArrayList<Row>();
		for (Row lesson : table(CURRICULUM).where("bookId", id)) {
			Row clas = table(CLASSES).get(lesson.num("classId"));
			lessons.add(new Row(lesson).with("className", clas == null ? "" : clas.str("className")));
		}
		Row score = latest(table(SCORES).where("incoId", id));
		return Answer.ok("coordinaryIndividualBook", bookOut(book), "coordinaryIndividualPlan",
				table(PLANS).first("bookId", id), "coordinaryIndividualLessonplanRe",
				latest(table(LESSONPLANS).where("incoId", id)), "coordinaryIndividualProgressRe",
				latest(table(PROGRESS).where("incoId", id)), "coordinaryIndividualCurriculum", lessons,
				"coordinaryIndividualScoreRe", score == null ? null : scoreOut(score));
	}

	private static Row latest(List<Row> rows) {
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	/**
	 * The rows of a part of a readable book, "<entity>.incoId" naming the book, newest first.
	 */
	private Answer bookList(Request request, String user, String collection, String entity, String key) {
		int id = request.intParam(entity + ".incoId", 0);
		if (readableBook(id, user) == null) {
			return Answer.state("2");
		}
		return Tables.page(request, table(collection).where("incoId", id), key, "id", "desc", true);
	}

	/**
	 * A progress step (week, content, lessons, note) of the user's book.
	 */
	private Answer progress(Request request, Row book) {
		String content = request.param("coordinaryIndividualProgress.teachingContent");
		if (book == null || content == null || content.trim().length() == 0) {
			return Answer.state("2");
		}
		table(PROGRESS).insert(Row.of("incoId", book.id(), "weekly",
				request.intParam("coordinaryIndividualProgress.weekly", 0), "teachingContent", content, "classNum",
				request.intParam("coordinaryIndividualProgress.classNum", 0), "note",
				request.param("coordinaryIndividualProgress.note", ""), "createTime", BackendServer.now()));
		return Answer.ok();
	}

	/**
	 * The books the user may see under 个人: their own and those shared with them, filtered by
	 * page.grade, page.subject, page.documentType (the textbook) and defaultString.
	 */
	private Answer visibleBooks(Request request, String user) {
		String text = request.param("defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row book : table(BOOKS).all()) {
			Row out = bookOut(book);
			boolean match = readableBook(book.id(), user) != null
					&& (!request.has("page.grade") || book.is("grade", request.param("page.grade")))
					&& (!request.has("page.subject") || book.is("subject", request.param("page.subject")))
					&& (!request.has("page.documentType") || book.is("textbook", request.param("page.documentType")));
			String words = out.str("display_name") + " " + book.str("subject") + " " + book.str("grade") + " "
					+ book.str("years") + " " + book.str("orgName");
			if (match && words.contains(text)) {
				rows.add(out);
			}
		}
		return Tables.page(request, rows, "coordinaryIndividualBooks", "id", "desc", true);
	}

	/**
	 * A score with the figures the app shows computed from its students' marks (an empty mark is a
	 * student who did not sit the test).
	 */
	private Row scoreOut(Row score) {
		List<String> marks = new ArrayList<String>();
		double total = 0;
		double max = 0;
		double min = 0;
		int sat = 0;
		int passed = 0;
		int excellent = 0;
		double full = score.dbl("totalScore");
		for (Row item : table(SCORE_ITEMS).where("scoreId", score.id())) {
			String mark = item.str("score");
			marks.add(mark == null ? "" : mark);
			if (mark == null || mark.length() == 0) {
				continue;
			}
			double value = Double.parseDouble(mark);
			max = sat == 0 ? value : Math.max(max, value);
			min = sat == 0 ? value : Math.min(min, value);
			sat++;
			total += value;
			passed += value >= 0.6 * full ? 1 : 0;
			excellent += value >= score.dbl("excellentScore") ? 1 : 0;
		}
		Row clas = table(CLASSES).get(score.num("classId"));
		Row out = new Row(score);
		out.put("scoreId", score.id());
		out.put("className", clas == null ? "" : clas.str("className"));
		out.put("score", join(marks, ","));
		out.put("totalCount", marks.size());
		out.put("allCount", marks.size());
		out.put("unjoinCount", marks.size() - sat);
		out.put("unpassNum", sat - passed);
		out.put("aveScore", sat == 0 ? 0 : Math.round(total * 100 / sat) / 100.0);
		out.put("passRate", sat == 0 ? 0 : (double) passed / sat);
		out.put("excellentRate", sat == 0 ? 0 : (double) excellent / sat);
		out.put("maxScore", max);
		out.put("minScore", min);
		return out;
	}

	private Answer scores(Request request, String user) {
		int id = request.intParam("coordinaryIndividualScore.incoId", 0);
		if (readableBook(id, user) == null) {
			return Answer.state("2");
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row score : table(SCORES).where("incoId", id)) {
			rows.add(scoreOut(score));
		}
		return Tables.page(request, rows, "coordinaryIndividualScoreList", "id", "desc", true);
	}

	private Answer score(Request request, String user) {
		Row score = table(SCORES).get(request.intParam("coordinaryIndividualScore.scoreId", 0));
		if (score == null || readableBook(score.num("incoId"), user) == null) {
			return Answer.state("2");
		}
		return Answer.ok("coordinaryIndividualScoreRe", scoreOut(score), "coordinaryIndividualScoreList",
				table(SCORE_ITEMS).where("scoreId", score.id()));
	}

	/**
	 * The owner's reflection on a score: skill, question and opinion.
	 */
	private Answer updateScore(Request request, String user) {
		Row score = table(SCORES).get(request.intParam("coordinaryIndividualScore.id", 0));
		if (score == null || ownBook(score.num("incoId"), user) == null) {
			return Answer.state("2");
		}
		for (String field : new String[] { "skill", "question", "opinion" }) {
			score.put(field, request.param("coordinaryIndividualScore." + field, ""));
		}
		return Answer.ok();
	}

	/**
	 * Shares the user's book with the friends in shareObj ("a,b,"); "2" when one isn't a friend.
	 * A friend it is shared with already is passed over.
	 */
	private Answer share(Request request, Row book) {
		if (book == null || !request.has("coordinaryIndividualShare.shareObj")) {
			return Answer.state("2");
		}
		String owner = book.str("createUser");
		List<String> friends = new ArrayList<String>();
		for (String stag : request.param("coordinaryIndividualShare.shareObj").split(",")) {
			stag = stag.trim();
			if (stag.length() == 0) {
				continue;
			}
			if (!MessagesRoutes.areFriends(server.store, owner, stag)) {
				return Answer.state("2");
			}
			friends.add(stag);
		}
		for (String stag : friends) {
			if (table(SHARES).first("incoId", book.id(), "shareObj", stag) == null) {
				table(SHARES).insert(Row.of("incoId", book.id(), "shareObj", stag, "shareType", 1, "createTime",
						BackendServer.now()));
			}
		}
		return friends.isEmpty() ? Answer.state("2") : Answer.ok();
	}

	private Answer shares(Request request, Row book) {
		if (book == null) {
			return Answer.state("2");
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row share : table(SHARES).where("incoId", book.id())) {
			Row friend = server.store.user(share.str("shareObj"));
			rows.add(new Row(share).with("display_name", friend == null ? null : friend.str("display_name")));
		}
		return Tables.page(request, rows, "coordinaryIndividualShares", "id", "desc", true);
	}

	private Answer unshare(Request request, String user) {
		Row share = table(SHARES).get(request.intParam("id", 0));
		if (share == null || ownBook(share.num("incoId"), user) == null) {
			return Answer.state("2");
		}
		table(SHARES).delete(share.id());
		return Answer.ok();
	}
}
