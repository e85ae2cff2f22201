/*
 * Stand-in for the app's backend (which can't be had): unions of orgs (机构联盟). Part of the backend
 * stand-in in stubs/server.
 *
 * A union ("alliances") is made by createOrgUnion in the name of an org (alliance_org_id) by a
 * member of it holding the org role 20 创建联盟 (the org's admin holds them all); whoever holds that
 * role in the creating org is the union's admin: they edit, dissolve, invite, approve, refuse and
 * remove. Membership rows ("allianceMembers": alliance_id, org_id, org_alliance_position "0" the
 * creating org, "2" a member org; states "0" joined, "1" applied, "2" quit, removed or refused,
 * "3" invited) say which org is in which union; an org acts (applies, quits, answers an
 * invitation) through a holder of role 20 in it. join_type as CreateOrgUnionUI sends it: 0 no
 * one may join, 1 on application, 2 anyone. Applications reach the union's admins as messages
 * "申请加入联盟" (kind g), invitations the invited org's admins as "确认邀请加入联盟" (kind h), both
 * through MessagesRoutes.send.
 *
 * Agents (代理, 加盟): applications ("agents": user_stag, agent_type 1 a person, whose card
 * verification (states "b") passed, 2 an org, by its admin once its verification passed; agent_obj,
 * org_id, org_name, real_name, the region, state 1 waiting for the platform's review, which no
 * screen of the app does, 2 passed, 3 refused). A passed agent reviews the member-supplement
 * requests ("orgAddMembers" of VerificationRoutes) of the orgs that chose them (their org
 * verification's agent_goal): state 0 waiting, 4 passed by the agent (waiting for the platform), 5
 * refused.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnionRoutes implements Router.Routes {

	public static final String ALLIANCES = "alliances";
	public static final String MEMBERS = "allianceMembers";
	public static final String AGENTS = "agents";

	/**
	 * The org role that acts for an org in unions (创建联盟).
	 */
	static final String UNION_ROLE = "20";

	static final String JOINED = "0";
	static final String APPLIED = "1";
	static final String QUIT = "2";
	static final String INVITED = "3";

	static final String CREATOR = "0";
	static final String MEMBER = "2";

	private final BackendServer server;

	public UnionRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "createOrgUnion", "getOrgAllianceToDetails", "redifyOrgAllianceDetials",
				"deleteOrgAllianceDetails", "myJoinOrgUnionInfoList", "myManageOrgUnionInfoList",
				"selectOrgUnionInfoList", "selectJoinOrgs", "requestForJoinOrgAllianceStates",
				"requestForJoinOrgAlliance", "quitForJoinOrgAlliance", "receptForJoinOrgAlliance",
				"receptNotJoinOrgAlliance", "commitForJoinOrgAllianceInOrgAlliance",
				"refuseForJoinOrgAllianceInOrgAlliance", "deleteOrgAllianceMember", "listOrgAllianceMembers",
				"listOrgAllianceSponsorMembers", "sendOrgAllianceMembersMails", "checkForCommitInviteJoinAlliance",
				"commitForJoinOrgAlliance", "refuseForJoinOrgAlliance", "getAgentStatus", "getOrgAgentStatus",
				"updateAgentApplication", "getAgentOrgAddMembersAll", "agreeApplicationPersonnelToAdd",
				"refuceApplicationPersonnelToAdd", "getFirstLevelMenuOfAllianceResource",
				"getTwoLevelMenuOfAllianceResource");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "createOrgUnion":
			return create(request, user);
		case "getOrgAllianceToDetails":
			return detail(request);
		case "redifyOrgAllianceDetials":
			return update(request, user);
		case "deleteOrgAllianceDetails":
			return dissolve(request, user);
		case "myJoinOrgUnionInfoList":
			return joined(request, user);
		case "myManageOrgUnionInfoList":
			return unionList(request, managed(user));
		case "selectOrgUnionInfoList":
			return unionList(request, searched(request.param("page.defaultString", "")));
		case "selectJoinOrgs":
			return joinable(request, user);
		case "requestForJoinOrgAllianceStates":
			return joinState(request, user);
		case "requestForJoinOrgAlliance":
			return apply(request, user);
		case "quitForJoinOrgAlliance":
			return quit(request, user);
		case "receptForJoinOrgAlliance":
		case "receptNotJoinOrgAlliance":
			return answerByMessage(request, user, "receptForJoinOrgAlliance".equals(name));
		case "commitForJoinOrgAllianceInOrgAlliance":
		case "refuseForJoinOrgAllianceInOrgAlliance":
			return answerInUnion(request, user, "commitForJoinOrgAllianceInOrgAlliance".equals(name));
		case "deleteOrgAllianceMember":
			return remove(request, user);
		case "listOrgAllianceMembers":
			return members(request);
		case "listOrgAllianceSponsorMembers":
			return invitable(request, user);
		case "sendOrgAllianceMembersMails":
			return invite(request, user);
		case "checkForCommitInviteJoinAlliance":
			return answerInvitation(request, user, !request.params.containsKey("message_content"));
		case "commitForJoinOrgAlliance":
		case "refuseForJoinOrgAlliance":
			return answerInvitation(request, user, "commitForJoinOrgAlliance".equals(name));
		case "getFirstLevelMenuOfAllianceResource":
			return resourceUnions(request, user);
		case "getTwoLevelMenuOfAllianceResource":
			return resourceOrgs(request);
		case "getAgentStatus":
			return agentStatus(user);
		case "getOrgAgentStatus":
			return orgAgentStatus(request);
		case "updateAgentApplication":
			return applyAsAgent(request, user);
		case "getAgentOrgAddMembersAll":
			return supplements(request, user);
		case "agreeApplicationPersonnelToAdd":
		case "refuceApplicationPersonnelToAdd":
			return answerSupplement(request, user, "agreeApplicationPersonnelToAdd".equals(name));
		default:
			return Answer.error(404);
		}
	}

	// ---- helpers other areas may call ----

	public static Row union(Store store, int allianceId) {
		return store.table(ALLIANCES).get(allianceId);
	}

	/**
	 * The org's membership row in the union (any state), null when none.
	 */
	public static Row membership(Store store, int allianceId, int orgId) {
		return store.table(MEMBERS).first("alliance_id", allianceId, "org_id", orgId);
	}

	/**
	 * True when the org is in the union (its creating org or a joined member).
	 */
	public static boolean isMemberOrg(Store store, int allianceId, int orgId) {
		Row member = membership(store, allianceId, orgId);
		return member != null && member.is("states", JOINED);
	}

	/**
	 * The union's admin: a holder of role 20 (or the admin) of its creating org.
	 */
	public static boolean isAdmin(Store store, int allianceId, String userStag) {
		Row union = union(store, allianceId);
		return union != null && OrgRoutes.hasRole(store, union.num("alliance_org_id"), userStag, UNION_ROLE);
	}

	/**
	 * The unions the org is in.
	 */
	public static List<Row> unionsOf(Store store, int orgId) {
		List<Row> unions = new ArrayList<Row>();
		for (Row member : store.table(MEMBERS).where("org_id", orgId, "states", JOINED)) {
			Row union = union(store, member.num("alliance_id"));
			if (union != null) {
				unions.add(union);
			}
		}
		return unions;
	}

	// ---- unions ----

	private Table unions() {
		return server.store.table(ALLIANCES);
	}

	private Table memberRows() {
		return server.store.table(MEMBERS);
	}

	/**
	 * True when the user may act for the org in unions (role 20 or the org's admin).
	 */
	private boolean actsFor(int orgId, String user) {
		return OrgRoutes.hasRole(server.store, orgId, user, UNION_ROLE);
	}

	/**
	 * createOrgUnion: 0 without a name, 2 when the user may not act for the org.
	 */
	private Answer create(Request request, String user) {
		int orgId = request.intParam("allianceDetails.alliance_org_id", 0);
		if (!request.has("allianceDetails.alliance_name")) {
			return Answer.state("0");
		}
		if (OrgRoutes.org(server.store, orgId) == null || !actsFor(orgId, user)) {
			return Answer.state("2");
		}
		Row union = Row.of("alliance_org_id", orgId, "alliance_user_stag", user, "create_time", BackendServer.now());
		for (String field : new String[] { "alliance_name", "alliance_province", "alliance_city", "alliance_town",
				"join_type", "alliance_desc" }) {
			union.put(field, request.param("allianceDetails." + field, ""));
		}
		unions().insert(union);
		memberRows().insert(Row.of("alliance_id", union.id(), "org_id", orgId, "org_alliance_position", CREATOR,
				"states", JOINED, "create_time", BackendServer.now()));
		return Answer.ok("id", union.id());
	}

	/**
	 * A union as OrgUnionDetailInfo and OrgAllianceTo read it: the creating org's name and state,
	 * the count of member orgs.
	 */
	private Row out(Row union) {
		Row copy = new Row(union);
		Row org = OrgRoutes.org(server.store, union.num("alliance_org_id"));
		copy.put("alliance_org_name", org == null ? "" : org.get("org_name"));
		copy.put("state", org == null ? null : org.str("state"));
		int joined = memberRows().where("alliance_id", union.id(), "states", JOINED).size();
		copy.put("sum_nums", joined);
		copy.put("org_nums", joined);
		copy.put("alliance_id", union.id());
		return copy;
	}

	/**
	 * A page of unions as OrgUnionInfo reads it: {"data": [[...]]}, the newest first.
	 */
	private Answer unionPage(Request request, List<Row> rows) {
		Collections.reverse(rows);
		int perPage = Math.max(1, request.intParam("page.perPageCount", 10));
		int current = Math.max(1, request.intParam("page.currentPage", 1));
		int start = Math.min(rows.size(), (current - 1) * perPage);
		return Answer.ok("data", Arrays.asList(new ArrayList<Row>(rows.subList(start, Math.min(rows.size(),
				start + perPage)))), "nums", rows.size(), "page", Row.of("currentPage", current, "perPageCount", perPage,
				"sumPage", (rows.size() + perPage - 1) / perPage, "startRow", start));
	}

	private Answer unionList(Request request, List<Row> unions) {
		List<Row> rows = new ArrayList<Row>();
		for (Row union : unions) {
			rows.add(out(union));
		}
		return unionPage(request, rows);
	}

	private List<Row> managed(String user) {
		List<Row> found = new ArrayList<Row>();
		for (Row union : unions().all()) {
			if (isAdmin(server.store, union.id(), user)) {
				found.add(union);
			}
		}
		return found;
	}

	/**
	 * The unions whose name, creating org or region holds the text.
	 */
	private List<Row> searched(String text) {
		List<Row> found = new ArrayList<Row>();
		for (Row union : unions().all()) {
			Row shown = out(union);
			for (String field : new String[] { "alliance_name", "alliance_org_name", "alliance_province",
					"alliance_city", "alliance_town" }) {
				if (shown.str(field) != null && shown.str(field).contains(text)) {
					found.add(union);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * myJoinOrgUnionInfoList: each membership (joined, applied, quit, invited) of the orgs the user
	 * acts for, with the union's fields, the org (org_id, its name as alliance_org_name, shown as
	 * 加入机构), the states and quit_time.
	 */
	private Answer joined(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row member : memberRows().all()) {
			Row union = union(server.store, member.num("alliance_id"));
			Row org = OrgRoutes.org(server.store, member.num("org_id"));
			if (union == null || org == null || !actsFor(org.id(), user)) {
				continue;
			}
			Row row = out(union);
			row.put("org_id", org.id());
			row.put("alliance_org_name", org.get("org_name"));
			row.put("states", member.get("states"));
			row.put("quit_time", member.is("states", QUIT) ? member.get("quit_time") : null);
			row.put("org_alliance_position", member.get("org_alliance_position"));
			rows.add(row);
		}
		return unionPage(request, rows);
	}

	/**
	 * getOrgAllianceToDetails: the union, its creator (basicUserTo) and its description.
	 */
	private Answer detail(Request request) {
		Row union = union(server.store, request.intParam("id", 0));
		if (union == null) {
			return Answer.state("2");
		}
		Row creator = server.store.user(union.str("alliance_user_stag"));
		return Answer.ok("orgAllianceTo", out(union), "orgAllianceToDetails", union.get("alliance_desc"),
				"basicUserTo", creator == null ? null : AccountRoutes.publicUser(creator));
	}

	/**
	 * redifyOrgAllianceDetials by the union's admin: join_type and the description.
	 */
	private Answer update(Request request, String user) {
		Row union = union(server.store, request.intParam("allianceDetails.id", 0));
		if (union == null || !isAdmin(server.store, union.id(), user)) {
			return Answer.state("2");
		}
		union.put("join_type", request.param("allianceDetails.join_type", union.str("join_type")));
		union.put("alliance_desc", request.param("allianceDetails.alliance_desc", ""));
		union.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * deleteOrgAllianceDetails by the union's admin (3 otherwise): 2 while other orgs are in it.
	 */
	private Answer dissolve(Request request, String user) {
		Row union = union(server.store, request.intParam("id", 0));
		if (union == null || !isAdmin(server.store, union.id(), user)) {
			return Answer.state("3");
		}
		List<Row> rows = memberRows().where("alliance_id", union.id());
		for (Row member : rows) {
			if (member.is("states", JOINED) && !member.is("org_alliance_position", CREATOR)) {
				return Answer.state("2");
			}
		}
		for (Row member : rows) {
			memberRows().delete(member.id());
		}
		unions().delete(union.id());
		return Answer.ok();
	}

	// ---- joining and quitting ----

	/**
	 * selectJoinOrgs: the orgs the user acts for that are neither in the union nor applying.
	 */
	private Answer joinable(Request request, String user) {
		int allianceId = request.intParam("alliance_id", 0);
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : OrgRoutes.joinedOrgs(server.store, user)) {
			Row member = membership(server.store, allianceId, org.id());
			if (actsFor(org.id(), user) && (member == null || member.is("states", QUIT) || member.is("states", INVITED))) {
				orgs.add(org);
			}
		}
		return Answer.ok("orgInfoToList", orgs, "nums", orgs.size());
	}

	/**
	 * The union and org of a join request, null when the user may not ask for that org or the org
	 * is in the union or applying already.
	 */
	private Row joining(Request request, String user, Row[] union) {
		union[0] = union(server.store, request.intParam("id", 0));
		int orgId = request.intParam("org_id", 0);
		Row org = OrgRoutes.org(server.store, orgId);
		if (union[0] == null || org == null || !actsFor(orgId, user)) {
			return null;
		}
		Row member = membership(server.store, union[0].id(), orgId);
		return member != null && (member.is("states", JOINED) || member.is("states", APPLIED)) ? null : org;
	}

	/**
	 * requestForJoinOrgAllianceStates: 3 joined at once (a union anyone may join, or one that
	 * invited the org), 2 an application is needed, 1 refused (no such union, not the user's org,
	 * in it or applying already, a union no one may join).
	 */
	private Answer joinState(Request request, String user) {
		Row[] union = new Row[1];
		Row org = joining(request, user, union);
		if (org == null) {
			return Answer.state("1");
		}
		Row member = membership(server.store, union[0].id(), org.id());
		if (union[0].is("join_type", "2") || (member != null && member.is("states", INVITED))) {
			join(union[0].id(), org.id());
			return Answer.state("3");
		}
		return Answer.state(union[0].is("join_type", "1") ? "2" : "1");
	}

	/**
	 * requestForJoinOrgAlliance: 2 applied (each of the union's admins gets the message), 1
	 * refused as above or when the union takes no applications.
	 */
	private Answer apply(Request request, String user) {
		Row[] union = new Row[1];
		Row org = joining(request, user, union);
		if (org == null || !union[0].is("join_type", "1")) {
			return Answer.state("1");
		}
		Row member = membership(server.store, union[0].id(), org.id());
		if (member == null) {
			member = memberRows().insert(Row.of("alliance_id", union[0].id(), "org_id", org.id(),
					"org_alliance_position", MEMBER));
		}
		member.put("states", APPLIED);
		member.put("apply_user_stag", user);
		member.put("create_time", BackendServer.now());
		String content = org.str("org_name") + "申请加入联盟" + union[0].str("alliance_name") + "："
				+ request.param("message_content", "");
		for (String admin : OrgRoutes.memberStags(server.store, union[0].num("alliance_org_id"))) {
			if (isAdmin(server.store, union[0].id(), admin)) {
				MessagesRoutes.send(server.store, user, admin, "g", "申请加入联盟", content, "alliance_id",
						union[0].id(), "org_id", org.id());
			}
		}
		return Answer.state("2");
	}

	private Row join(int allianceId, int orgId) {
		Row member = membership(server.store, allianceId, orgId);
		if (member == null) {
			member = memberRows().insert(Row.of("alliance_id", allianceId, "org_id", orgId, "org_alliance_position",
					MEMBER));
		}
		member.put("states", JOINED);
		member.put("create_time", BackendServer.now());
		member.remove("quit_time");
		return member;
	}

	private void leave(Row member) {
		member.put("states", QUIT);
		member.put("quit_time", BackendServer.now());
	}

	/**
	 * quitForJoinOrgAlliance: 1 quit, 2 the creating org can't quit, 3 the org is not in the union
	 * or the user may not act for it.
	 */
	private Answer quit(Request request, String user) {
		int allianceId = request.intParam("orgAlliance.alliance_id", 0);
		int orgId = request.intParam("orgAlliance.org_id", 0);
		if (!isMemberOrg(server.store, allianceId, orgId) || !actsFor(orgId, user)) {
			return Answer.state("3");
		}
		Row member = membership(server.store, allianceId, orgId);
		if (member.is("org_alliance_position", CREATOR)) {
			return Answer.state("2");
		}
		leave(member);
		return Answer.state("1");
	}

	/**
	 * Takes or refuses the org's pending application (applied): the application messages are
	 * answered, a refusal's text goes to the applicant. False when there is none.
	 */
	private boolean decide(int allianceId, int orgId, String user, boolean accept, String reason) {
		Row member = membership(server.store, allianceId, orgId);
		if (member == null || !member.is("states", APPLIED)) {
			return false;
		}
		if (accept) {
			join(allianceId, orgId);
		} else {
			leave(member);
			MessagesRoutes.send(server.store, user, member.str("apply_user_stag"), "mu", "私信", reason);
		}
		for (Row message : server.store.table(MessagesRoutes.MESSAGES).where("kind", "g", "alliance_id", allianceId,
				"org_id", orgId, "r_deal_states", "N")) {
			message.put("r_deal_states", "Y");
			message.put("s_deal_states", "Y");
		}
		return true;
	}

	/**
	 * receptForJoinOrgAlliance / receptNotJoinOrgAlliance: the union's admin answers the
	 * application message "id" (r_id) in SendMsgUI; 2 when it is not theirs or was answered.
	 */
	private Answer answerByMessage(Request request, String user, boolean accept) {
		Row message = MessagesRoutes.message(server.store, request.intParam("id", 0));
		if (message == null || !message.is("receiver_stag", user) || !message.is("kind", "g")
				|| !isAdmin(server.store, message.num("alliance_id"), user)) {
			return Answer.state("2");
		}
		return Answer.state(decide(message.num("alliance_id"), message.num("org_id"), user, accept,
				request.param("message_content", "")) ? "1" : "2");
	}

	/**
	 * commitForJoinOrgAllianceInOrgAlliance / refuseForJoinOrgAllianceInOrgAlliance: the union's
	 * admin answers apply_org_id's application in UnionMemberManageUI.
	 */
	private Answer answerInUnion(Request request, String user, boolean accept) {
		int allianceId = request.intParam("allianceId", 0);
		if (!isAdmin(server.store, allianceId, user)) {
			return Answer.state("2");
		}
		return Answer.state(decide(allianceId, request.intParam("apply_org_id", 0), user, accept,
				request.param("message_content", "")) ? "1" : "2");
	}

	/**
	 * deleteOrgAllianceMember: the union's admin removes a member org (not the creating one).
	 */
	private Answer remove(Request request, String user) {
		int allianceId = request.intParam("orgAlliance.alliance_id", 0);
		Row member = membership(server.store, allianceId, request.intParam("orgAlliance.org_id", 0));
		if (!isAdmin(server.store, allianceId, user) || member == null || !member.is("states", JOINED)
				|| member.is("org_alliance_position", CREATOR)) {
			return Answer.state("2");
		}
		leave(member);
		return Answer.ok();
	}

	/**
	 * listOrgAllianceMembers: the orgs in the union and those applying, as
	 * UnionMemberInfo.OrgAllianceToList (id the union's, the org's name as alliance_org_name).
	 */
	private Answer members(Request request) {
		Row union = union(server.store, request.intParam("id", 0));
		List<Row> rows = new ArrayList<Row>();
		for (Row member : union == null ? new ArrayList<Row>() : memberRows().where("alliance_id", union.id())) {
			Row org = OrgRoutes.org(server.store, member.num("org_id"));
			if (org != null && (member.is("states", JOINED) || member.is("states", APPLIED))) {
				rows.add(Row.of("id", union.id(), "org_id", org.id(), "alliance_org_name", org.get("org_name"),
						"alliance_name", union.get("alliance_name"), "org_alliance_position",
						member.get("org_alliance_position"), "states", member.get("states"), "org_province",
						org.get("org_province"), "org_city", org.get("org_city"), "org_town", org.get("org_town"),
						"create_time", member.get("create_time"), "alliance_user_stag", union.get("alliance_user_stag")));
			}
		}
		return Tables.page(request, rows, "orgAllianceToList", "create_time", "asc", true, Row.of("id", union == null
				? 0 : union.id()));
	}

	// ---- invitations ----

	/**
	 * listOrgAllianceSponsorMembers: for the union's admin, the orgs it may invite (not in it,
	 * applying or invited), whose name or number holds page.defaultString.
	 */
	private Answer invitable(Request request, String user) {
		int allianceId = request.intParam("id", 0);
		if (!isAdmin(server.store, allianceId, user)) {
			return Answer.state("2");
		}
		String text = request.param("page.defaultString", "");
		List<Row> orgs = new ArrayList<Row>();
		for (Row org : server.store.table(OrgRoutes.ORGS).all()) {
			Row member = membership(server.store, allianceId, org.id());
			if ((member == null || member.is("states", QUIT))
					&& (org.str("org_name").contains(text) || String.valueOf(org.get("org_no")).contains(text))) {
				orgs.add(org);
			}
		}
		return Tables.page(request, orgs, "orgInfoToList", "id", "desc", true);
	}

	/**
	 * sendOrgAllianceMembersMails: the union's admin invites org_id; the invitation is stored
	 * (states 3) and each admin of the org gets the message "确认邀请加入联盟". 2 when the org is in
	 * the union, applying or invited already.
	 */
	private Answer invite(Request request, String user) {
		Row union = union(server.store, request.intParam("id", 0));
		Row org = OrgRoutes.org(server.store, request.intParam("org_id", 0));
		if (union == null || org == null || !isAdmin(server.store, union.id(), user)) {
			return Answer.state("2");
		}
		Row member = membership(server.store, union.id(), org.id());
		if (member != null && !member.is("states", QUIT)) {
			return Answer.state("2");
		}
		if (member == null) {
			member = memberRows().insert(Row.of("alliance_id", union.id(), "org_id", org.id(), "org_alliance_position",
					MEMBER));
		}
		member.put("states", INVITED);
		member.put("inviter_stag", user);
		member.put("create_time", BackendServer.now());
		for (String admin : OrgRoutes.memberStags(server.store, org.id())) {
			if (actsFor(org.id(), admin)) {
				MessagesRoutes.send(server.store, user, admin, "h", "确认邀请加入联盟", "联盟" + union.str("alliance_name")
						+ "邀请机构" + org.str("org_name") + "加入", "alliance_id", union.id(), "org_id", org.id());
			}
		}
		return Answer.ok();
	}

	/**
	 * checkForCommitInviteJoinAlliance (accepts, or refuses when message_content is sent),
	 * commitForJoinOrgAlliance, refuseForJoinOrgAlliance: the invited org's admin answers the
	 * invitation message "id" (r_id); a refusal's text goes to the union's admin who invited. 1
	 * done, 2 the org is in the union already, 3 the invitation is gone (answered, or the org quit), 0
	 * not theirs to answer.
	 */
	private Answer answerInvitation(Request request, String user, boolean accept) {
		Row message = MessagesRoutes.message(server.store, request.intParam("id", 0));
		if (message == null || !message.is("receiver_stag", user) || !message.is("kind", "h")
				|| !actsFor(message.num("org_id"), user)) {
			return Answer.state("0");
		}
		Row member = membership(server.store, message.num("alliance_id"), message.num("org_id"));
		if (member != null && member.is("states", JOINED)) {
			return Answer.state("2");
		}
		if (member == null || !member.is("states", INVITED)) {
			return Answer.state("3");
		}
		if (accept) {
			join(member.num("alliance_id"), member.num("org_id"));
		} else {
			leave(member);
			MessagesRoutes.send(server.store, user, message.str("sendor_stag"), "mu", "私信",
					request.param("message_content", ""));
		}
		return Answer.state("1");
	}

	// ---- agents ----

	/**
	 * The agent application of that type (1 the user's own, 2 the org's) still in force: waiting
	 * or passed, or refused when there is no other.
	 */
	private Row agentOf(int type, Object obj) {
		Row found = null;
		for (Row agent : server.store.table(AGENTS).where("agent_type", type, "agent_obj", obj)) {
			if (found == null || agent.num("state") != 3) {
				found = agent;
			}
		}
		return found;
	}

	/**
	 * getAgentStatus: the user's own application (agentApplication2, none when not applied) and
	 * those of their orgs (agentApplication3).
	 */
	private Answer agentStatus(String user) {
		Row own = agentOf(1, user);
		List<Row> orgs = new ArrayList<Row>();
		for (Row agent : server.store.table(AGENTS).where("user_stag", user, "agent_type", 2)) {
			orgs.add(agent);
		}
		return Answer.ok("agent_type1", own == null ? 0 : 1, "agentApplication2", own, "agentApplication3", orgs);
	}

	/**
	 * getOrgAgentStatus: the org's application, 2 when it has none.
	 */
	private Answer orgAgentStatus(Request request) {
		Row agent = agentOf(2, request.param("org_id", ""));
		return agent == null ? Answer.state("2") : Answer.ok("agentApplication2", agent);
	}

	/**
	 * updateAgentApplication, agent_type 1 for the user (agent_obj), 2 for the org org_id: 1
	 * applied (again after a refusal), 2 the user's card verification has not passed, 3 applied
	 * already, 4 the org's verification has not passed, 0 the user is not the org's admin.
	 */
	private Answer applyAsAgent(Request request, String user) {
		boolean person = request.intParam("agent_type", 0) == 1;
		Row me = server.store.user(user);
		Row org = person ? null : OrgRoutes.org(server.store, request.intParam("org_id", 0));
		if (person ? !me.is("states", "b") : org == null || !OrgRoutes.isAdmin(server.store, org.id(), user)) {
			return Answer.state(person ? "2" : "0");
		}
		Row auth = person ? null : VerificationRoutes.currentOrgAuth(server.store, org.id());
		if (!person && (auth == null || auth.num("state") != 2)) {
			return Answer.state("4");
		}
		String obj = person ? user : org.str("id");
		Row agent = agentOf(person ? 1 : 2, obj);
		if (agent != null && agent.num("state") != 3) {
			return Answer.state("3");
		}
		Row where = person ? me : org;
		String prefix = person ? "location_" : "org_";
		server.store.table(AGENTS).insert(Row.of("user_stag", user, "agent_type", person ? 1 : 2, "agent_obj", obj,
				"org_id", person ? 0 : org.id(), "org_name", person ? null : org.get("org_name"), "real_name",
				me.str("real_name") == null ? me.get("display_name") : me.get("real_name"), "org_province",
				where.get(prefix + "province"), "org_city", where.get(prefix + "city"), "org_town",
				where.get(prefix + "town"), "state", 1, "agent_content", "", "create_time", BackendServer.now()));
		return Answer.state("1");
	}

	/**
	 * True when the user is a passed agent.
	 */
	private boolean isAgent(String user) {
		return !server.store.table(AGENTS).where("user_stag", user, "state", 2).isEmpty();
	}

	/**
	 * getAgentOrgAddMembersAll: for a passed agent, the member-supplement requests of the orgs
	 * whose verification chose them, as OrgAuthForAgentInfo.OrgAuthInfo.
	 */
	private Answer supplements(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row added : isAgent(user) ? server.store.table(VerificationRoutes.ADD_MEMBERS).all() : new ArrayList<Row>()) {
			Row auth = server.store.table(VerificationRoutes.ORG_AUTHS).get(added.num("org_auth_id"));
			Row org = OrgRoutes.org(server.store, added.num("org_id"));
			if (auth != null && org != null && auth.is("agent_goal", user)) {
				rows.add(Row.of("id", added.id(), "org_add_id", added.id(), "org_auth_id", auth.id(), "org_id", org.id(),
						"org_name", org.get("org_name"), "org_add_member", added.get("org_add_member"), "org_add_money",
						added.get("money"), "org_auth_date_scope", 12 * auth.num("org_auth_date_scope"), "org_add_state",
						added.num("state") == 0 ? 1 : added.num("state"), "user_stag", added.get("user_stag"),
						"create_time", added.get("create_time")));
			}
		}
		return Tables.page(request, rows, "orgAuthList", "id", "desc", true);
	}

	/**
	 * agreeApplicationPersonnelToAdd / refuceApplicationPersonnelToAdd: the agent the org chose
	 * passes the waiting request on to the platform (4) or refuses it (5); 2 otherwise.
	 */
	private Answer answerSupplement(Request request, String user, boolean agree) {
		Row added = server.store.table(VerificationRoutes.ADD_MEMBERS).get(request.intParam("orgAddMembers.org_add_id", 0));
		Row auth = added == null ? null : server.store.table(VerificationRoutes.ORG_AUTHS).get(added.num("org_auth_id"));
		if (auth == null || !auth.is("agent_goal", user) || !isAgent(user) || added.num("state") != 0) {
			return Answer.state("2");
		}
		added.put("state", agree ? 4 : 5);
		added.put("handle_user_stag", user);
		added.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	// ---- union resources (the first two levels: the unions, then their member orgs) ----

	/**
	 * The resources shared to the org (ResourceRoutes' shares of type 1).
	 */
	private int resourceCount(int orgId) {
		return server.store.table(ResourceRoutes.SHARES).where("share_type", 1, "share_obj_org", orgId).size();
	}

	/**
	 * getFirstLevelMenuOfAllianceResource: the unions the user's orgs are in, as OrgUnionInfo's
	 * allianceList1, each with its creator's name and the resources shared to its member orgs.
	 */
	private Answer resourceUnions(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		List<Integer> seen = new ArrayList<Integer>();
		for (Row org : OrgRoutes.joinedOrgs(server.store, user)) {
			for (Row union : unionsOf(server.store, org.id())) {
				if (seen.contains(union.id())) {
					continue;
				}
				seen.add(union.id());
				Row row = out(union);
				Row creator = server.store.user(union.str("alliance_user_stag"));
				row.put("display_name", creator == null ? "" : creator.get("display_name"));
				int resources = 0;
				for (Row member : memberRows().where("alliance_id", union.id(), "states", JOINED)) {
					resources += resourceCount(member.num("org_id"));
				}
				row.put("resource_nums", resources);
				rows.add(row);
			}
		}
		return Tables.page(request, rows, "allianceList1", "id", "desc", true);
	}

	/**
	 * getTwoLevelMenuOfAllianceResource: the orgs in the union, as OrgsInUnionInfo.OrgAllianceTo.
	 */
	private Answer resourceOrgs(Request request) {
		int allianceId = request.intParam("alliance_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Row member : memberRows().where("alliance_id", allianceId, "states", JOINED)) {
			Row org = OrgRoutes.org(server.store, member.num("org_id"));
			if (org != null) {
				Row creator = server.store.user(org.str("user_stag"));
				rows.add(new Row(org).with("alliance_id", allianceId).with("member_nums",
						OrgRoutes.memberStags(server.store, org.id()).size()).with("resource_nums", resourceCount(org.id()))
						.with("display_name", creator == null ? "" : creator.get("display_name")));
			}
		}
		return Tables.page(request, rows, "orgAllianceToList", "id", "asc", true, Row.of("alliance_id", allianceId));
	}
}
