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
				"searchOrgMembers", "requestForSubOrgInfo", "getOrgRoles");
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
		case "requestForSubOrgInfo":
			return children(request);
		case "getOrgRoles":
			return Answer.json(Row.of("results", Row.of("state", "1", "UserRoleOrgTo", server.store.table(ROLES).all())));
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
	 * requestForJoinOrg: 1 the org takes no one, 3 joined (an open org), 2 applied (the admin is
	 * asked), 4 already a member or applied.
	 */
	private Answer apply(Request request, String user) {
		Row org = org(server.store, request.intParam("id", 0));
		if (org == null || org.is("join_type", NO_JOIN)) {
			return Answer.state("1");
		}
		Row member = membership(server.store, org.id(), user);
		if (member != null && !member.is("user_states", QUIT)) {
			return Answer.state("4");
		}
		if (org.is("join_type", OPEN)) {
			addMember(server.store, org.id(), user, "");
			return Answer.state("3");
		}
		if (member == null) {
			member = server.store.table(MEMBERS).insert(Row.of("org_id", org.id(), "user_stag", user));
		}
		member.put("user_states", APPLIED);
		member.put("roleIds", "");
		member.put("message_content", request.param("message_content", ""));
		member.put("create_time", BackendServer.now());
		return Answer.state("2");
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
		}
		Collections.reverse(rows);
		int perPage = request.intParam("page.perPageCount", 10);
		int start = Math.min(rows.size(), (Math.max(1, request.intParam("page.currentPage", 1)) - 1) * perPage);
		List<Row> shown = new ArrayList<Row>(rows.subList(start, Math.min(rows.size(), start + perPage)));
		return Answer.ok("data", Arrays.asList(shown), "nums", rows.size());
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
	 * again), 2 when there are none.
	 */
	private Answer children(Request request) {
		List<Row> children = new ArrayList<Row>();
		for (Row child : orgs().where("parent_id", request.intParam("id", 0))) {
			Row row = out(child, null);
			row.put("user_states", 0);
			children.add(row);
		}
		if (children.isEmpty()) {
			return Answer.state("2");
		}
		return Answer.ok("data", Arrays.asList(Answer.GSON.toJson(children)));
	}
}
