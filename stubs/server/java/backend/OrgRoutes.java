/*
 * Stand-in for the app's backend (which can't be had): organizations (机构): orgs, members, notices, structure and roles. Part of the backend stand-in in
 * stubs/server.
 *
 * An org (collection "orgs") is made by createOrg; its creator is its admin. Membership rows
 * ("orgMembers": org_id, user_stag, user_states "0" joined, "1" applied, "2" quit, roleIds the
 * comma-separated role ids, "5" the admin's) say who is in which org; "orgAttentions" who follows
 * which. The role catalogue ("orgRoles": role_id, roleName) comes from the seed. Other areas ask
 * through the static helpers (isAdmin, isMember, hasRole, managedOrgs, joinedOrgs).
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OrgRoutes implements Router.Routes {

	public static final String ORGS = "orgs";
	public static final String MEMBERS = "orgMembers";
	public static final String ATTENTIONS = "orgAttentions";
	public static final String ROLES = "orgRoles";
	public static final String NOTICES = "orgNotices";
	public static final String NOTICE_FILES = "orgNoticeResourses";
	public static final String APPLIES = "orgApplies";
	public static final String INVITES = "orgInvites";

	/**
	 * The admin's role: every power over the org (the app's roleIds "5").
	 */
	public static final String ADMIN = "5";

	static final String JOINED = "0";
	static final String APPLIED = "1";
	static final String QUIT = "2";

	/**
	 * join_type as CreateOrgUI sends it: 0 no one may join, 1 on application, 2 anyone.
	 */
	static final String NO_JOIN = "0";
	static final String OPEN = "2";

	static final int MAX_COMMENTS = 200;

	private final BackendServer server;

	public OrgRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "createOrg", "updateOrgInfo", "myJoinOrgInfoList", "mymanageOrgInfoList",
				"getMyAttentionOrgInfoList", "allOrgInfoList", "getOrderAllOrg", "getMyJoinOrgInfoList",
				"getMyJoinOrgInfoWithPowerList", "selectMyJoinOrgInfoList", "getUserJoinOrgListByUserStag",
				"getUserManageOrgs", "selectAllMyManageOrgInfoList", "getMyManageOrgListByAll", "selectOrgInfoByName",
				"requestForJoinOrg", "quitForJoinOrg", "focusOnOrg", "cancelFocus", "findOrgMembersNew",
				"searchOrgMembers", "requestForSubOrgInfo", "getOrgRoles", "getOrgInfoToDetails", "selectOrgNotice",
				"selectOrgNoticeById", "insertOrgNotice", "deleteOrgNotice", "selectOrgPoint", "createSubOrg",
				"relieveChildOrg", "deleteOrg", "getAllOrgsInfoToBeFather", "getAllOrgsInfoToBeChild",
				"applyToBeFatherOrChild", "getApplyList", "respondApplyAboutFatherOrChildOrg", "commitForJoinOrg",
				"refuseForJoinOrg", "requestForJoinOrgStates", "sendFriendJoinOrgMsg", "getPreparationLessonOfOrg",
				"chengeLessonGroupInFo", "removeLessonGroupInOrg", "searchOrgMembersAlreadyJoin", "findUserByMain",
				"deleteVerifyUserStag");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "createOrg":
			return create(request, user);
		case "updateOrgInfo":
			return update(request, user);
		case "myJoinOrgInfoList":
			return list(request, user, joined(user, true), new String[0]);
		case "mymanageOrgInfoList":
			return list(request, user, managedOrgs(server.store, user), new String[0]);
		case "getMyAttentionOrgInfoList":
			return list(request, user, followed(user), new String[] { "org_name", "org_no" });
		case "allOrgInfoList":
		case "getOrderAllOrg":
			return list(request, user, orgs().all(), new String[] { "org_name", "org_no", "org_province", "org_city",
					"org_town" });
		case "getMyJoinOrgInfoList":
		case "selectMyJoinOrgInfoList":
		case "getUserJoinOrgListByUserStag":
			return orgList(user, joinedOrgs(server.store, user));
		case "getMyJoinOrgInfoWithPowerList":
			return orgList(user, withRole(user, joinedOrgs(server.store, user), "13"));
		case "getUserManageOrgs":
		case "selectAllMyManageOrgInfoList":
			return orgList(user, named(managedOrgs(server.store, user), request.param("org_name")));
		case "getMyManageOrgListByAll":
			return Answer.ok("data", Arrays.asList(out(managedOrgs(server.store, user), user)));
		case "selectOrgInfoByName":
			return orgList(user, named(orgs().all(), request.param("org_name")));
		case "requestForJoinOrg":
			return apply(request, user);
		case "quitForJoinOrg":
			return quit(request, user);
		case "focusOnOrg":
			return follow(request, user);
		case "cancelFocus":
			return unfollow(request, user);
		case "findOrgMembersNew":
		case "searchOrgMembers":
			return members(request);
		case "searchOrgMembersAlreadyJoin":
			return joinedMembers(request, user);
		case "requestForSubOrgInfo":
			return children(request);
		case "getOrgRoles":
			return Answer.json(Row.of("results", Row.of("state", "1", "UserRoleOrgTo", server.store.table(ROLES).all())));
		case "getOrgInfoToDetails":
			return home(request, user);
		case "selectOrgNotice":
			return notices(request);
		case "selectOrgNoticeById":
			return notice(request);
		case "insertOrgNotice":
			return publish(request, user);
		case "deleteOrgNotice":
			return deleteNotice(request, user);
		case "selectOrgPoint":
			return points(request, user);
		case "createSubOrg":
			return createChild(request, user);
		case "relieveChildOrg":
			return relieve(request, user);
		case "deleteOrg":
			return delete(request, user);
		case "getAllOrgsInfoToBeFather":
		case "getAllOrgsInfoToBeChild":
			return relatable(request, user, "getAllOrgsInfoToBeChild".equals(name));
		case "applyToBeFatherOrChild":
			return applyRelation(request, user);
		case "getApplyList":
			return relationApplies(request, user);
		case "respondApplyAboutFatherOrChildOrg":
			return answerRelation(request, user);
		case "commitForJoinOrg":
		case "refuseForJoinOrg":
			return answerApplication(request, user, "commitForJoinOrg".equals(name));
		case "requestForJoinOrgStates":
			return Answer.state(mayApply(request.intParam("id", 0), user) ? "2" : "1");
		case "sendFriendJoinOrgMsg":
			return invite(request, user);
		case "findUserByMain":
			return findUsers(request, user);
		case "getPreparationLessonOfOrg":
			return groups(request, user);
		case "chengeLessonGroupInFo":
		case "removeLessonGroupInOrg":
			return manageGroup(request, user, "chengeLessonGroupInFo".equals(name));
		case "deleteVerifyUserStag":
			return deleteReviewer(request, user);
		default:
			return Answer.error(404);
		}
	}

	// ---- helpers other areas call ----

	public static Row org(Store store, int orgId) {
		return store.table(ORGS).get(orgId);
	}

	/**
	 * The user's membership row in the org (joined, applied or quit), null when none.
	 */
	public static Row membership(Store store, int orgId, String userStag) {
		return store.table(MEMBERS).first("org_id", orgId, "user_stag", userStag);
	}

	public static boolean isMember(Store store, int orgId, String userStag) {
		Row member = membership(store, orgId, userStag);
		return member != null && member.is("user_states", JOINED);
	}

	/**
	 * The org's admin: a member holding role 5 (its creator, or who created it as a sub-org).
	 */
	public static boolean isAdmin(Store store, int orgId, String userStag) {
		return hasRole(store, orgId, userStag, ADMIN);
	}

	/**
	 * A member holding that role id (see the seed's orgRoles), or the admin, who holds them all.
	 */
	public static boolean hasRole(Store store, int orgId, String userStag, String roleId) {
		if (!isMember(store, orgId, userStag)) {
			return false;
		}
		List<String> roles = roles(membership(store, orgId, userStag));
		return roles.contains(ADMIN) || roles.contains(roleId);
	}

	/**
	 * The orgs the user is a member of.
	 */
	public static List<Row> joinedOrgs(Store store, String userStag) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row member : store.table(MEMBERS).where("user_stag", userStag, "user_states", JOINED)) {
			Row org = org(store, member.num("org_id"));
			if (org != null) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * The orgs in which the user holds a role (the admin's or another).
	 */
	public static List<Row> managedOrgs(Store store, String userStag) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : joinedOrgs(store, userStag)) {
			if (!roles(membership(store, org.id(), userStag)).isEmpty()) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * The user_stags of the org's members.
	 */
	public static List<String> memberStags(Store store, int orgId) {
		List<String> stags = new ArrayList<String>();
		for (Row member : store.table(MEMBERS).where("org_id", orgId, "user_states", JOINED)) {
			stags.add(member.str("user_stag"));
		}
		return stags;
	}

	/**
	 * Makes the user a member (again) with those roles ("" for none).
	 */
	public static Row addMember(Store store, int orgId, String userStag, String roleIds) {
		Row member = membership(store, orgId, userStag);
		if (member == null) {
			member = store.table(MEMBERS).insert(Row.of("org_id", orgId, "user_stag", userStag));
		}
		member.put("user_states", JOINED);
		member.put("roleIds", roleIds);
		member.put("create_time", BackendServer.now());
		member.remove("quit_time");
		return member;
	}

	static List<String> roles(Row member) {
		List<String> roles = new ArrayList<String>();
		String ids = member == null ? null : member.str("roleIds");
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			if (id.trim().length() > 0) {
				roles.add(id.trim());
			}
		}
		return roles;
	}

	// ---- orgs ----

	private Table orgs() {
		return server.store.table(ORGS);
	}

	private Answer create(Request request, String user) {
		Row creator = server.store.user(user);
		if (!request.has("orgInfo.org_name")) {
			return Answer.state("0");
		}
		if (request.param("orgInfo.org_comments", "").length() > MAX_COMMENTS) {
			return Answer.state("2");
		}
		if (!creator.is("edu_rank", "honor") && orgs().first("user_stag", user, "parent_id", 0) != null) {
			return Answer.state("3");
		}
		Row org = Row.of("user_stag", user, "state", 1, "parent_id", 0, "org_type", 0, "available_balance", 0,
				"create_time", BackendServer.now());
		copy(request, org);
		orgs().insert(org);
		org.put("org_no", String.valueOf(100000 + org.id()));
		addMember(server.store, org.id(), user, ADMIN);
		return Answer.ok("id", org.id());
	}

	/**
	 * The org's fields from "orgInfo.<field>" (schoolType stored as school_type).
	 */
	private static void copy(Request request, Row org) {
		for (String field : new String[] { "org_name", "org_province", "org_city", "org_town", "province_no",
				"join_type", "org_comments", "org_type", "tel_no" }) {
			if (request.param("orgInfo." + field) != null) {
				org.put(field, request.param("orgInfo." + field));
			}
		}
		if (request.param("orgInfo.schoolType") != null) {
			org.put("school_type", request.param("orgInfo.schoolType"));
		}
	}

	private Answer update(Request request, String user) {
		Row org = org(server.store, request.intParam("orgInfo.id", request.intParam("id", 0)));
		if (org == null || !isAdmin(server.store, org.id(), user)) {
			return Answer.state("2");
		}
		if (request.param("orgInfo.org_comments", "").length() > MAX_COMMENTS) {
			return Answer.state("2");
		}
		copy(request, org);
		org.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * As the app's OrgInfoToList reads an org for the viewer: creator's name, member count, the
	 * viewer's state in it (user_states, roleIds, quit_time) and follow (attention_id).
	 */
	Row out(Row org, String viewer) {
		Row copy = new Row(org);
		Row creator = server.store.user(org.str("user_stag"));
		copy.put("display_name", creator == null ? "" : creator.str("display_name"));
		copy.put("member_nums", memberStags(server.store, org.id()).size());
		Row member = membership(server.store, org.id(), viewer);
		copy.put("roleIds", member != null && member.is("user_states", JOINED) ? member.str("roleIds") : "");
		if (member != null) {
			copy.put("user_states", member.str("user_states"));
			copy.put("quit_time", member.get("quit_time"));
		}
		Row attention = server.store.table(ATTENTIONS).first("org_id", org.id(), "user_stag", viewer);
		copy.put("attention_id", attention == null ? 0 : attention.id());
		return copy;
	}

	private List<Row> out(List<Row> orgs, String viewer) {
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs) {
			rows.add(out(org, viewer));
		}
		return rows;
	}

	/**
	 * A paged OrgnazitionInfo list, searched by defaultString in those fields.
	 */
	private Answer list(Request request, String user, List<Row> orgs, String[] search) {
		String text = request.param("page.defaultString", request.param("defaultString", ""));
		List<Row> rows = new ArrayList<Row>();
		for (Row row : out(orgs, user)) {
			boolean found = text.length() == 0 || search.length == 0;
			for (String field : search) {
				found = found || (row.str(field) != null && row.str(field).contains(text));
			}
			if (found) {
				rows.add(row);
			}
		}
		return Tables.page(request, rows, "orgInfoToList", "create_time", "desc", true);
	}

	/**
	 * A whole list for the screens of other areas, under both keys their beans read.
	 */
	private Answer orgList(String user, List<Row> orgs) {
		List<Row> rows = out(orgs, user);
		return Answer.ok("orgInfoToList", rows, "orgInfoList", rows, "nums", rows.size());
	}

	/**
	 * The orgs the user joined, or also those quit (the 我加入的 list shows both), each with the
	 * membership's time as create_time (shown as 加入时间).
	 */
	private List<Row> joined(String user, boolean withQuit) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row member : server.store.table(MEMBERS).where("user_stag", user)) {
			Row org = org(server.store, member.num("org_id"));
			if (org != null && (member.is("user_states", JOINED) || (withQuit && member.is("user_states", QUIT)))) {
				orgs.add(new Row(org).with("create_time", member.get("create_time")));
			}
		}
		return orgs;
	}

	private List<Row> followed(String user) {
		List<Row> orgs = new ArrayList<Row>();
		for (Row attention : server.store.table(ATTENTIONS).where("user_stag", user)) {
			Row org = org(server.store, attention.num("org_id"));
			if (org != null) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	private List<Row> withRole(String user, List<Row> orgs, String roleId) {
		List<Row> found = new ArrayList<Row>();
		for (Row org : orgs) {
			if (hasRole(server.store, org.id(), user, roleId)) {
				found.add(org);
			}
		}
		return found;
	}

	private static List<Row> named(List<Row> orgs, String name) {
		List<Row> found = new ArrayList<Row>();
		for (Row org : orgs) {
			if (name == null || org.str("org_name").contains(name)) {
				found.add(org);
			}
		}
		return found;
	}

	// ---- membership ----

	/**
	 * requestForJoinOrg: 1 the org takes no one, 3 joined (an open org, or one that invited the
	 * user), 2 applied (each admin gets the application as a message "申请加入机构", kind e), 4
	 * already a member or applied.
	 */
	private Answer apply(Request request, String user) {
		Row org = org(server.store, request.intParam("id", 0));
		if (org == null || !mayApply(org.id(), user)) {
			return Answer.state("1");
		}
		Row member = membership(server.store, org.id(), user);
		if (member != null && !member.is("user_states", QUIT)) {
			return Answer.state("4");
		}
		Row invite = server.store.table(INVITES).first("org_id", org.id(), "user_stag", user);
		if (org.is("join_type", OPEN) || invite != null) {
			if (invite != null) {
				server.store.table(INVITES).delete(invite.id());
			}
			addMember(server.store, org.id(), user, "");
			return Answer.state("3");
		}
		if (member == null) {
			member = server.store.table(MEMBERS).insert(Row.of("org_id", org.id(), "user_stag", user));
		}
		member.put("user_states", APPLIED);
		member.put("roleIds", "");
		member.put("create_time", BackendServer.now());
		Row applicant = server.store.user(user);
		String content = applicant.str("display_name") + "(" + user + ")申请加入机构" + org.str("org_name") + "："
				+ request.param("message_content", "");
		for (String admin : admins(org.id())) {
			MessagesRoutes.send(server.store, user, admin, "e", "申请加入机构", content, "org_id", org.id());
		}
		return Answer.state("2");
	}

	/**
	 * An org takes applications unless its join_type is 0; one that invited the user takes them.
	 */
	private boolean mayApply(int orgId, String user) {
		Row org = org(server.store, orgId);
		return org != null && (!org.is("join_type", NO_JOIN)
				|| server.store.table(INVITES).first("org_id", orgId, "user_stag", user) != null);
	}

	private List<String> admins(int orgId) {
		List<String> admins = new ArrayList<String>();
		for (String stag : memberStags(server.store, orgId)) {
			if (isAdmin(server.store, orgId, stag)) {
				admins.add(stag);
			}
		}
		return admins;
	}

	/**
	 * commitForJoinOrg / refuseForJoinOrg: an admin answers the application message "id" (r_id)
	 * of the applicant defaultStrings. 1 done, 2 already a member (commit) or refused before
	 * (refuse), 3 the application is gone (withdrawn, or the applicant quit), 0 not the org's
	 * admin. A refusal sends its text back to the applicant.
	 */
	private Answer answerApplication(Request request, String user, boolean accept) {
		Row message = MessagesRoutes.message(server.store, request.intParam("id", 0));
		if (message == null || !message.is("receiver_stag", user) || !message.is("kind", "e")
				|| !isAdmin(server.store, message.num("org_id"), user)) {
			return Answer.state("0");
		}
		int orgId = message.num("org_id");
		String applicant = message.str("sendor_stag");
		Row member = membership(server.store, orgId, applicant);
		if (member != null && member.is("user_states", JOINED)) {
			return Answer.state(accept ? "2" : "5");
		}
		if (member == null || !member.is("user_states", APPLIED)) {
			return Answer.state(accept ? "3" : "2");
		}
		if (accept) {
			addMember(server.store, orgId, applicant, "");
		} else {
			member.put("user_states", QUIT);
			MessagesRoutes.send(server.store, user, applicant, "mu", "私信", request.param("message_content", ""));
		}
		return Answer.state("1");
	}

	/**
	 * sendFriendJoinOrgMsg: the org's admin invites the users in temp (user_stags, comma
	 * separated: friends from the friend list, or one found by findUserByMain) who are not
	 * members; each gets the message "邀请加入机构" (kind j) and may then join, whatever the org's
	 * join_type.
	 */
	private Answer invite(Request request, String user) {
		Row org = org(server.store, request.intParam("orgId", 0));
		if (org == null || !isAdmin(server.store, org.id(), user)) {
			return Answer.state("2");
		}
		int sent = 0;
		for (String stag : request.param("temp", "").split(",")) {
			stag = stag.trim();
			if (server.store.user(stag) == null || stag.equals(user) || isMember(server.store, org.id(), stag)) {
				continue;
			}
			if (server.store.table(INVITES).first("org_id", org.id(), "user_stag", stag) == null) {
				server.store.table(INVITES).insert(Row.of("org_id", org.id(), "user_stag", stag, "inviter", user,
						"create_time", BackendServer.now()));
			}
			MessagesRoutes.send(server.store, user, stag, "j", "邀请加入机构", server.store.user(user).str("display_name")
					+ "(" + user + ")邀请您加入机构" + org.str("org_name"), "org_id", org.id());
			sent++;
		}
		return sent == 0 ? Answer.state("2") : Answer.ok();
	}

	/**
	 * quitForJoinOrg: 1 quit, 2 the creator can't quit, 3 not a member.
	 */
	private Answer quit(Request request, String user) {
		Row org = org(server.store, request.intParam("id", 0));
		if (org == null || !isMember(server.store, org.id(), user)) {
			return Answer.state("3");
		}
		if (org.is("user_stag", user)) {
			return Answer.state("2");
		}
		Row member = membership(server.store, org.id(), user);
		member.put("user_states", QUIT);
		member.put("roleIds", "");
		member.put("quit_time", BackendServer.now());
		return Answer.state("1");
	}

	private Answer follow(Request request, String user) {
		Row org = org(server.store, request.intParam("orgId", 0));
		Table attentions = server.store.table(ATTENTIONS);
		if (org == null || attentions.first("org_id", org.id(), "user_stag", user) != null) {
			return Answer.state("2");
		}
		attentions.insert(Row.of("org_id", org.id(), "user_stag", user, "create_time", BackendServer.now()));
		return Answer.ok();
	}

	private Answer unfollow(Request request, String user) {
		Table attentions = server.store.table(ATTENTIONS);
		Row attention = attentions.get(request.intParam("attention_id", 0));
		if (attention == null || !attention.is("user_stag", user)) {
			return Answer.state("2");
		}
		attentions.delete(attention.id());
		return Answer.ok();
	}

	/**
	 * The org's members as MembersInfos, the latest joined first, a page of them in {"data": [[...]]},
	 * searched by defaultString in the 尚课号, name or sex.
	 */
	private Answer members(Request request) {
		Row org = org(server.store, request.intParam("id", 0));
		String text = request.param("defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row member : org == null ? new ArrayList<Row>()
				: server.store.table(MEMBERS).where("org_id", org.id(), "user_states", JOINED)) {
			Row user = server.store.user(member.str("user_stag"));
			if (user == null || (text.length() > 0 && !(user.str("user_stag").contains(text)
					|| String.valueOf(user.get("display_name")).contains(text) || text.equals(user.str("sex"))))) {
				continue;
			}
			rows.add(Row.of("id", member.id(), "user_stag", user.get("user_stag"), "display_name",
					user.get("display_name"), "sex", user.get("sex"), "file_path", user.get("file_path"), "personPic",
					user.get("personPic"), "user_states", member.get("user_states"), "role_names", roleNames(member),
					"create_time", member.get("create_time"), "org_name", org.get("org_name")));
			VerificationRoutes.withTeacherAuth(server.store, org.id(), rows.get(rows.size() - 1));
		}
		Collections.reverse(rows);
		int perPage = request.intParam("page.perPageCount", 10);
		int start = Math.min(rows.size(), (Math.max(1, request.intParam("page.currentPage", 1)) - 1) * perPage);
		List<Row> shown = new ArrayList<Row>(rows.subList(start, Math.min(rows.size(), start + perPage)));
		return Answer.ok("data", Arrays.asList(shown), "nums", rows.size());
	}

	/**
	 * searchOrgMembersAlreadyJoin: a page of the org's members as basicUserToList, for its
	 * members (2 for others).
	 */
	private Answer joinedMembers(Request request, String user) {
		int orgId = request.intParam("id", 0);
		if (!isMember(server.store, orgId, user)) {
			return Answer.state("2");
		}
		List<Row> rows = new ArrayList<Row>();
		for (String stag : memberStags(server.store, orgId)) {
			Row member = server.store.user(stag);
			if (member != null) {
				rows.add(AccountRoutes.publicUser(member));
			}
		}
		return Tables.page(request, rows, "basicUserToList", "user_stag", "asc", true);
	}

	/**
	 * The names of the member's roles, "管理员" for the admin; null for a plain member.
	 */
	private String roleNames(Row member) {
		List<String> roles = roles(member);
		if (roles.contains(ADMIN)) {
			return "管理员";
		}
		StringBuilder names = new StringBuilder();
		for (Row role : server.store.table(ROLES).all()) {
			if (roles.contains(role.str("role_id"))) {
				names.append(names.length() == 0 ? "" : ",").append(role.str("roleName"));
			}
		}
		return names.length() == 0 ? null : names.toString();
	}

	/**
	 * requestForSubOrgInfo: 1 with the children in data[0] (as a JSON text, which the app parses
	 * again), 2 when there are none. Their create_time has the 'T' the app splits it at.
	 */
	private Answer children(Request request) {
		List<Row> children = new ArrayList<Row>();
		for (Row child : orgs().where("parent_id", request.intParam("id", 0))) {
			Row row = out(child, null);
			row.put("user_states", 0);
			row.put("create_time", child.str("create_time").replace(' ', 'T'));
			children.add(row);
		}
		if (children.isEmpty()) {
			return Answer.state("2");
		}
		return Answer.ok("data", Arrays.asList(Answer.GSON.toJson(children)));
	}

	// ---- the org's home and notices ----

	/**
	 * getOrgInfoToDetails: the org, with orgInfoTo.state "1" when the viewer is its admin (the
	 * app then lets them publish and delete notices), and its creator.
	 */
	private Answer home(Request request, String user) {
		Row org = org(server.store, request.intParam("id", 0));
		if (org == null) {
			return Answer.state("2");
		}
		Row info = out(org, user);
		info.put("state", isAdmin(server.store, org.id(), user) ? "1" : "0");
		Row creator = server.store.user(org.str("user_stag"));
		return Answer.ok("orgInfoTo", info, "basicUserTo", creator == null ? null : AccountRoutes.publicUser(creator),
				"orgInfoToDetails", org.get("org_comments"));
	}

	private Answer notices(Request request) {
		List<Row> rows = new ArrayList<Row>();
		for (Row notice : server.store.table(NOTICES).where("org_id", request.intParam("page.org_id", 0), "is_delete", 0)) {
			rows.add(notice);
		}
		return Tables.page(request, rows, "orgNotices", "id", "desc", true);
	}

	private Answer notice(Request request) {
		Row notice = server.store.table(NOTICES).get(request.intParam("id", 0));
		if (notice == null || notice.num("is_delete") != 0) {
			return Answer.state("2");
		}
		Row info = new Row(notice).with("orgNoticeResourses", server.store.table(NOTICE_FILES).where("org_notice_id",
				notice.id()));
		Row creator = server.store.user(notice.str("create_user_stag"));
		return Answer.ok("orgNoticeInfo", info, "loginUser", creator == null ? null : Row.of("user_stag",
				creator.get("user_stag"), "display_name", creator.get("display_name"), "file_path",
				creator.get("file_path"), "personPic", creator.get("personPic")));
	}

	/**
	 * insertOrgNotice, by the org's admin; an attached file (uploadFile) is kept with the notice and
	 * served from upload/orgNotice/<notice id>/<file name>.
	 */
	private Answer publish(Request request, String user) {
		int orgId = request.intParam("orgNotice.org_id", 0);
		if (!isAdmin(server.store, orgId, user)) {
			return Answer.state("2");
		}
		if (!request.has("orgNotice.title") || !request.has("orgNotice.content")) {
			return Answer.state("0");
		}
		Row notice = server.store.table(NOTICES).insert(Row.of("org_id", orgId, "title", request.param("orgNotice.title"),
				"content", request.param("orgNotice.content"), "create_user_stag", user, "is_delete", 0, "create_time",
				BackendServer.now()));
		Request.Upload file = request.file("uploadFile");
		if (file != null) {
			String path = "upload/orgNotice/" + notice.id() + "/" + file.fileName;
			server.files.put(path, file.data);
			server.store.table(NOTICE_FILES).insert(Row.of("org_notice_id", notice.id(), "file_name", file.fileName,
					"file_path", path, "create_time", BackendServer.now()));
		}
		return Answer.ok("id", notice.id());
	}

	private Answer deleteNotice(Request request, String user) {
		Row notice = server.store.table(NOTICES).get(request.intParam("id", 0));
		if (notice == null || !isAdmin(server.store, notice.num("org_id"), user)) {
			return Answer.state("2");
		}
		notice.put("is_delete", 1);
		return Answer.ok();
	}

	/**
	 * selectOrgPoint: the points of the members of the orgs the user manages, each member once.
	 */
	private Answer points(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		List<String> seen = new ArrayList<String>();
		for (Row org : managedOrgs(server.store, user)) {
			for (String stag : memberStags(server.store, org.id())) {
				Row member = server.store.user(stag);
				if (member != null && !seen.contains(stag)) {
					seen.add(stag);
					rows.add(AccountRoutes.pointsOf(server.store, stag).with("display_name", member.get("display_name"))
							.with("org_name", org.get("org_name")));
				}
			}
		}
		return Tables.page(request, rows, "userPoints", "sumPoint", "desc", true);
	}

	// ---- structure ----

	/**
	 * createSubOrg under the org "id", by its admin or a holder of 子机构管理 (16); they become the
	 * sub-org's admin.
	 */
	private Answer createChild(Request request, String user) {
		Row parent = org(server.store, request.intParam("id", 0));
		if (parent == null || !hasRole(server.store, parent.id(), user, "16")) {
			return Answer.state("2");
		}
		if (!request.has("orgInfo.org_name")) {
			return Answer.state("0");
		}
		Row org = Row.of("user_stag", user, "state", 1, "parent_id", parent.id(), "available_balance", 0, "create_time",
				BackendServer.now());
		copy(request, org);
		orgs().insert(org);
		org.put("org_no", String.valueOf(100000 + org.id()));
		addMember(server.store, org.id(), user, ADMIN);
		return Answer.ok("id", org.id());
	}

	/**
	 * relieveChildOrg: the parent's admin (or 16) unlinks a child.
	 */
	private Answer relieve(Request request, String user) {
		int parent = request.intParam("orgApply.apply_org_id", 0);
		Row child = org(server.store, request.intParam("orgApply.receive_org_id", 0));
		if (child == null || !child.is("parent_id", parent) || !hasRole(server.store, parent, user, "16")) {
			return Answer.state("2");
		}
		child.put("parent_id", 0);
		return Answer.ok();
	}

	/**
	 * deleteOrg by its admin (3 otherwise): refused (2) while it or a sub-org has other members,
	 * (13) while it holds a balance.
	 */
	private Answer delete(Request request, String user) {
		Row org = org(server.store, request.intParam("id", 0));
		if (org == null || !isAdmin(server.store, org.id(), user)) {
			return Answer.state("3");
		}
		List<Row> tree = new ArrayList<Row>();
		tree.add(org);
		for (int i = 0; i < tree.size(); i++) {
			tree.addAll(orgs().where("parent_id", tree.get(i).id()));
		}
		for (Row each : tree) {
			for (String stag : memberStags(server.store, each.id())) {
				if (!stag.equals(user)) {
					return Answer.state("2");
				}
			}
		}
		if (org.dbl("available_balance") > 0) {
			return Answer.state("13");
		}
		for (Row child : orgs().where("parent_id", org.id())) {
			child.put("parent_id", 0);
		}
		for (String table : new String[] { MEMBERS, ATTENTIONS }) {
			for (Row row : server.store.table(table).where("org_id", org.id())) {
				server.store.table(table).delete(row.id());
			}
		}
		orgs().delete(org.id());
		return Answer.ok();
	}

	/**
	 * The orgs that the org "id" may apply to be a child of (toBeChild) or a father of, as
	 * RelateOrg reads them: join_type carries 3 - the application's type (1 to be the father,
	 * 2 to be the child), child_state 3 when the org has or asked for a father already.
	 */
	private Answer relatable(Request request, String user, boolean toBeChild) {
		Row mine = org(server.store, request.intParam("id", 0));
		if (mine == null || !hasRole(server.store, mine.id(), user, "17")) {
			return Answer.error(200);
		}
		boolean hasFather = mine.num("parent_id") != 0
				|| server.store.table(APPLIES).first("apply_org_id", mine.id(), "type", 2, "state", 0) != null;
		String text = request.param("page.defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row org : orgs().all()) {
			if (org.id() == mine.id() || related(org, mine) || !org.str("org_name").contains(text)) {
				continue;
			}
			rows.add(new Row(org).with("join_type", toBeChild ? 1 : 2).with("child_state", toBeChild && hasFather ? 3 : 0));
		}
		return Tables.page(request, rows, "orgInfoList", "create_time", "desc", true);
	}

	private static boolean related(Row a, Row b) {
		return a.is("parent_id", b.id()) || b.is("parent_id", a.id());
	}

	/**
	 * applyToBeFatherOrChild: the admin of apply_org_id (or 17) asks receive_org_id; type 1 to be
	 * its father, 2 to be its child. One pending application per pair. The receiving org's admins
	 * get it as a message "关联机构" too, which SendMsgUI answers.
	 */
	private Answer applyRelation(Request request, String user) {
		Row apply = org(server.store, request.intParam("orgApply.apply_org_id", 0));
		Row receive = org(server.store, request.intParam("orgApply.receive_org_id", 0));
		int type = request.intParam("orgApply.type", 0);
		if (apply == null || receive == null || apply.id() == receive.id() || (type != 1 && type != 2)
				|| !hasRole(server.store, apply.id(), user, "17")) {
			return Answer.state("2");
		}
		Table applies = server.store.table(APPLIES);
		if (applies.first("apply_org_id", apply.id(), "receive_org_id", receive.id(), "state", 0) != null) {
			return Answer.state("3");
		}
		applies.insert(Row.of("apply_org_id", apply.id(), "receive_org_id", receive.id(), "type", type, "state", 0,
				"user_stag", user, "create_time", BackendServer.now()));
		for (String admin : admins(receive.id())) {
			MessagesRoutes.send(server.store, user, admin, "orgFatherOrChildApply", "关联机构", apply.str("org_name")
					+ "申请成为" + receive.str("org_name") + (type == 1 ? "的父机构" : "的子机构"), "org_id", apply.id(),
					"manage_org_id", receive.id(), "apply_type", type);
		}
		return Answer.ok();
	}

	/**
	 * getApplyList: the pending applications the org "id" received, as MyOrgRelatedReqInfo.
	 */
	private Answer relationApplies(Request request, String user) {
		int orgId = request.intParam("id", 0);
		if (!hasRole(server.store, orgId, user, "17")) {
			return Answer.error(200);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row apply : server.store.table(APPLIES).where("receive_org_id", orgId, "state", 0)) {
			Row from = org(server.store, apply.num("apply_org_id"));
			if (from != null) {
				rows.add(new Row(apply).with("org_name", from.get("org_name")).with("org_province",
						from.get("org_province")).with("org_city", from.get("org_city")).with("org_town", from.get("org_town")));
			}
		}
		return Answer.ok("orgApplyTOList", rows);
	}

	/**
	 * respondApplyAboutFatherOrChildOrg by the admin of the receiving org "id" to the application
	 * of "orgId": orgStatues 1 links them (3 when the one to be the child has a father, 4 when
	 * they are linked already), 2 refuses; 2 when there is no such application.
	 */
	private Answer answerRelation(Request request, String user) {
		Row receive = org(server.store, request.intParam("id", 0));
		Row apply = receive == null ? null : server.store.table(APPLIES).first("receive_org_id", receive.id(),
				"apply_org_id", request.intParam("orgId", 0), "state", 0);
		Row from = apply == null ? null : org(server.store, apply.num("apply_org_id"));
		if (from == null || !hasRole(server.store, receive.id(), user, "17")) {
			return Answer.json(Row.of("state", 2));
		}
		if (request.intParam("orgStatues", 0) != 1) {
			apply.put("state", 2);
			return Answer.json(Row.of("state", 1));
		}
		Row child = apply.num("type") == 1 ? receive : from;
		Row father = child == receive ? from : receive;
		if (related(child, father)) {
			apply.put("state", 2);
			return Answer.json(Row.of("state", 4));
		}
		if (child.num("parent_id") != 0) {
			apply.put("state", 2);
			return Answer.json(Row.of("state", 3));
		}
		child.put("parent_id", father.id());
		apply.put("state", 1);
		return Answer.json(Row.of("state", 1));
	}

	/**
	 * findUserByMain: the other users whose 尚课号 or name holds page.defaultString, a page of them
	 * as FriendSearchInfo.verifyBasicUserToList.
	 */
	private Answer findUsers(Request request, String user) {
		String text = request.param("page.defaultString", "");
		List<Row> rows = new ArrayList<Row>();
		for (Row other : server.store.table(Store.USERS).all()) {
			if (!other.is("user_stag", user) && (other.str("user_stag").contains(text)
					|| String.valueOf(other.get("display_name")).contains(text))) {
				rows.add(AccountRoutes.publicUser(other));
			}
		}
		return Tables.page(request, rows, "verifyBasicUserToList", "user_stag", "asc", true);
	}

	// ---- the org's preparation groups (PreparationRoutes keeps them) ----

	/**
	 * getPreparationLessonOfOrg: the preparation groups of the org org_id, for its admin or a
	 * holder of 备课组管理 (19), as OrgManageGroupList reads them; the creator is the first
	 * reviewer.
	 */
	private Answer groups(Request request, String user) {
		int orgId = request.intParam("org_id", 0);
		if (!hasRole(server.store, orgId, user, "19")) {
			return Answer.error(200);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row group : server.store.table(PreparationRoutes.GROUPS).where("org_id", orgId)) {
			Row creator = server.store.user(group.str("user_stag"));
			Row first = server.store.user(PreparationRoutes.firstReviewer(group));
			Row second = server.store.user(group.str("second_verify_user_stag"));
			rows.add(new Row(group).with("create_user_stag", group.get("user_stag")).with("display_name",
					creator == null ? null : creator.get("display_name"))
					.with("first_verify_user_stag", PreparationRoutes.firstReviewer(group))
					.with("first_name", first == null ? null : first.get("display_name"))
					.with("second_name", second == null ? null : second.get("display_name")));
		}
		return Tables.page(request, rows, "lessonGroup", "id", "desc", true);
	}

	/**
	 * chengeLessonGroupInFo sets the group's type ({"results": {"state"}}), removeLessonGroupInOrg
	 * takes the group out of its org; both by the org's admin or a holder of 19.
	 */
	private Answer manageGroup(Request request, String user, boolean changeType) {
		Row group = server.store.table(PreparationRoutes.GROUPS).get(request.intParam("lessonGroup.id", 0));
		boolean allowed = group != null && hasRole(server.store, group.num("org_id"), user, "19");
		if (!changeType) {
			if (allowed) {
				group.put("org_id", 0);
			}
			return Answer.state(allowed ? "1" : "2");
		}
		if (allowed && request.has("lessonGroup.group_type")) {
			group.put("group_type", request.param("lessonGroup.group_type"));
		}
		return Answer.json(Row.of("results", Row.of("state", allowed ? "1" : "2")));
	}

	/**
	 * deleteVerifyUserStag: takes the group's first (type 1) or second (2) reviewer, named in
	 * user_stag, away; by the org's admin or a holder of 19. "3" for the first while there is a
	 * second, "2" when not allowed or that one isn't the reviewer.
	 */
	private Answer deleteReviewer(Request request, String user) {
		Row group = server.store.table(PreparationRoutes.GROUPS).get(request.intParam("id", 0));
		int type = request.intParam("type", 0);
		if (group == null || (type != 1 && type != 2) || !hasRole(server.store, group.num("org_id"), user, "19")) {
			return Answer.state("2");
		}
		String reviewer = type == 1 ? PreparationRoutes.firstReviewer(group) : group.str("second_verify_user_stag");
		if (reviewer == null || reviewer.isEmpty() || !reviewer.equals(request.param("user_stag"))) {
			return Answer.state("2");
		}
		String second = group.str("second_verify_user_stag");
		if (type == 1 && second != null && !second.isEmpty()) {
			return Answer.state("3");
		}
		group.put(type == 1 ? "first_verify_user_stag" : "second_verify_user_stag", "");
		return Answer.ok();
	}
}
