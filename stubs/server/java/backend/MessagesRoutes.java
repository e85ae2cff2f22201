/*
 * Stand-in for the app's backend (which can't be had): friends, friend requests, the blacklist, chat groups and the mailbox. Part of the backend stand-in in
 * stubs/server.
 *
 * Friends ("friends", one row per direction): user_stag asked friend_stag (status 0, a request),
 * they are friends (1) or user_stag blacklisted friend_stag (-1). A request is also a message of
 * kind "friendApply" to the other user; accepting it (updateFriendInfo status 1) makes both rows
 * status 1, refusing it (deleteFriendInfo) drops both. deleteFriendInfo of a blacklisted user
 * takes them off the blacklist.
 *
 * Chat groups ("chatGroups"): the groups and discussions the app saved after the IM service made
 * them (insertRongCloudSdkInfo), or asked for an org's or preparation group's chat
 * (getRongCloudSdkInfo): type (0 discussion, 1 org, 2 preparation group, 3 lesson plan), type_id,
 * identifier_id (the IM's id), name and the members as the app's JSON (group_name_information).
 *
 * Messages ("messages", one row per recipient; its id is both the sender's s_id and the
 * receiver's r_id). Fields the app's message beans read:
 *   sendor_stag, receiver_stag, message_content, create_time;
 *   message_type   the label the lists show and SendMsgUI matches to pick its buttons
 *                  (MsgInfo.MessageInfoToList);
 *   kind           the code SendMsgUI acts on when the request is answered: it reads it as
 *                  message_type of MsgDealInfo.MessageInfoTo (requestForJoinOrgMessage and
 *                  requestForJoinLessonGroupMessage, objectId = r_id, answer the row that way);
 *   states         "N" unread, "Y" read by the receiver;
 *   r_deal_states  "N" while a request waits for its answer, "Y" once answered (deleteMsg type C);
 *   s_deal_states  the same seen from the sender;
 *   r_box, s_box   where the receiver's copy is ("in", "trash", "gone") and the sender's ("sent",
 *                  "gone");
 *   actor_stag     who the request is about (defaults to the sender);
 *   any extra fields the answering route needs, by the names of MsgDealInfo.MessageInfoTo:
 *                  org_id, manage_org_id, lessonGroup_id, lessonJoin_authority, different_org,
 *                  evaluateGroup_id, alliance_id, apply_type.
 * Labels (message_type) SendMsgUI gives agree/refuse buttons to, with the kind its buttons act on:
 *   "好友申请" friendApply (here), "邀请加入备课组" i, "邀请加入机构" j, "邀请加入评课组" k,
 *   "申请加入备课组" l (message_content must hold "(<applicant's user_stag>)"), "关联机构"
 *   orgFatherOrChildApply, "申请加入评课组" evaluateApply; with a refusal text box: "确认邀请加入联盟"
 *   h, "邀请加入联盟" f, and "申请加入机构" e / "申请加入联盟" g (SendMsgUI hides the buttons of these two
 *   from their sender while r_deal_states is "N"). After an answer the app calls deleteMsg type C with the r_id,
 *   which marks the message answered and takes it out of the inbox.
 * Other areas store a request with send(store, from, to, kind, label, content, extra pairs) and
 * find it again in their answer route with message(store, r_id).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MessagesRoutes implements Router.Routes {

	public static final String MESSAGES = "messages";
	public static final String FRIENDS = "friends";
	public static final String GROUPS = "chatGroups";
	/**
	 * The sender the app shows for messages no user sent.
	 */
	public static final String SYSTEM = "系统管理员";
	static final String FRIEND_APPLY = "friendApply";

	private final BackendServer server;

	public MessagesRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "insertFriendInfo", "updateFriendInfo", "deleteFriendInfo", "selectMyFriendInfo",
				"selectFriendInfo", "selectFriendList", "findFriendInfo", "getUserInfo", "sendMessage", "readMessage",
				"deleteMsg", "deleteAlreadySendMsg", "deleteDustbinMsg", "recoverDustbinMsg",
				"requestForJoinOrgMessage", "requestForJoinLessonGroupMessage", "insertRongCloudSdkInfo",
				"getRongCloudSdkInfo", "selectInfoByTypeAndId", "getGroupInfoJoined", "getTalkGroupInfoById");
		tables.list("receiveMsgForAndroid", MESSAGES, "messageInfoToList").mine("receiver_stag").where("r_box", "in");
		tables.list("alreadySendMsgForAndroid", MESSAGES, "messageInfoToList").mine("sendor_stag").where("s_box", "sent");
		tables.list("dustbinMsgForAndroid", MESSAGES, "messageInfoToList").mine("receiver_stag").where("r_box", "trash");
	}

	/**
	 * Stores a message or request from one user (null: the system) to another and returns it; its
	 * id is its r_id. kind is the code SendMsgUI acts on, label the type the lists show, extra
	 * pairs of further fields (org_id, lessonGroup_id, actor_stag...).
	 */
	public static Row send(Store store, String from, String to, String kind, String label, String content,
			Object... extra) {
		Row row = Row.of("sendor_stag", from == null ? SYSTEM : from, "receiver_stag", to, "kind", kind,
				"message_type", label, "message_content", content, "create_time", BackendServer.now(), "states", "N",
				"r_deal_states", "N", "s_deal_states", "N", "r_box", "in", "s_box", from == null ? "gone" : "sent",
				"actor_stag", from);
		row.putAll(Row.of(extra));
		store.table(MESSAGES).insert(row);
		row.put("r_id", row.id());
		row.put("s_id", row.id());
		return row;
	}

	/**
	 * The message with that r_id, null when none.
	 */
	public static Row message(Store store, int rId) {
		return store.table(MESSAGES).get(rId);
	}

	/**
	 * The user's unread messages in the inbox.
	 */
	public static int unread(Store store, String userStag) {
		return store.table(MESSAGES).where("receiver_stag", userStag, "r_box", "in", "states", "N").size();
	}

	/**
	 * The relation row from one user to another, null when none.
	 */
	public static Row friendRow(Store store, String userStag, String friendStag) {
		return store.table(FRIENDS).first("user_stag", userStag, "friend_stag", friendStag);
	}

	/**
	 * True when both are friends (status 1 from the first to the second).
	 */
	public static boolean areFriends(Store store, String userStag, String friendStag) {
		Row row = friendRow(store, userStag, friendStag);
		return row != null && row.is("status", 1);
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null && !"getUserInfo".equals(name)) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "insertFriendInfo":
			return askFriend(request, user);
		case "updateFriendInfo":
			return updateFriend(request, user);
		case "deleteFriendInfo":
			return dropFriend(request, user);
		case "selectMyFriendInfo":
			return friendList(request, user, "1", true);
		case "selectFriendList":
			return friendList(request, user, "1", false);
		case "selectFriendInfo":
			return friendList(request, user, request.param("page.status", "0"), true);
		case "findFriendInfo":
			return findPeople(request, user);
		case "getUserInfo":
			return searchUsers(request, user);
		case "sendMessage":
			return sendMessage(request, user);
		case "readMessage":
			return moveMessages(request, user, "receiver_stag", null, "states", "Y");
		case "deleteMsg":
			return "C".equals(request.param("type")) ? moveMessages(request, user, "receiver_stag", null, "r_box", "gone")
					: moveMessages(request, user, "receiver_stag", "in", "r_box", "trash");
		case "deleteAlreadySendMsg":
			return moveMessages(request, user, "sendor_stag", "sent", "s_box", "gone");
		case "deleteDustbinMsg":
			return moveMessages(request, user, "receiver_stag", "trash", "r_box", "gone");
		case "recoverDustbinMsg":
			return moveMessages(request, user, "receiver_stag", "trash", "r_box", "in");
		case "insertRongCloudSdkInfo":
			return saveGroup(request, user);
		case "getRongCloudSdkInfo":
			return groupChat(request, user);
		case "selectInfoByTypeAndId":
			return findChat(request);
		case "getGroupInfoJoined":
			return myGroups(user);
		case "getTalkGroupInfoById":
			return groupById(request);
		default:
			return requestMessage(request, user);
		}
	}

	private Table friends() {
		return server.store.table(FRIENDS);
	}

	/**
	 * A friend request: "2" to oneself, to no user or where a relation exists already.
	 */
	private Answer askFriend(Request request, String user) {
		String other = request.param("friendInfo.friend_stag", "");
		Row friend = server.store.user(other);
		if (friend == null || other.equals(user) || friendRow(server.store, user, other) != null
				|| friendRow(server.store, other, user) != null) {
			return Answer.state("2");
		}
		friends().insert(Row.of("user_stag", user, "friend_stag", other, "status", 0, "remark",
				request.param("friendInfo.remark", friend.str("display_name")), "create_time", BackendServer.now()));
		Row me = server.store.user(user);
		send(server.store, user, other, FRIEND_APPLY, "好友申请", me.str("display_name") + "(" + user + ")申请加您为好友");
		return Answer.ok();
	}

	/**
	 * status 1 accepts the other's request to this user (both become friends); -1 puts a friend on
	 * the blacklist. "2" when there is no such request or friend.
	 */
	private Answer updateFriend(Request request, String user) {
		String other = request.param("friendInfo.friend_stag", "");
		String status = request.param("friendInfo.status", "");
		if ("1".equals(status)) {
			Row asked = friendRow(server.store, other, user);
			if (asked == null || !asked.is("status", 0)) {
				return Answer.state("2");
			}
			asked.put("status", 1);
			Row mine = friendRow(server.store, user, other);
			if (mine == null) {
				mine = friends().insert(Row.of("user_stag", user, "friend_stag", other, "remark",
						server.store.user(other).str("display_name"), "create_time", BackendServer.now()));
			}
			mine.put("status", 1);
			return Answer.ok();
		}
		Row mine = friendRow(server.store, user, other);
		if ("-1".equals(status) && mine != null && mine.is("status", 1)) {
			mine.put("status", -1);
			return Answer.ok();
		}
		return Answer.state("2");
	}

	/**
	 * Takes a user off the blacklist (a friend again); otherwise ends the relation both ways:
	 * refuses a request or removes a friend.
	 */
	private Answer dropFriend(Request request, String user) {
		String other = request.param("friendInfo.friend_stag", "");
		Row mine = friendRow(server.store, user, other);
		if (mine != null && mine.is("status", -1)) {
			mine.put("status", 1);
			return Answer.ok();
		}
		List<Row> rows = friends().where("user_stag", user, "friend_stag", other);
		rows.addAll(friends().where("user_stag", other, "friend_stag", user));
		for (Row row : rows) {
			friends().delete(row.id());
		}
		return rows.isEmpty() ? Answer.state("2") : Answer.ok();
	}

	/**
	 * The user's relations of that status as FriendInfos, friend_stag being the other user: "1"
	 * friends, "-1" the blacklist, "0" the requests others sent to the user. With orgId (the
	 * invitation list) the friends who aren't the org's members. The lists to choose from
	 * (selectFriendList) come whole, the others paged.
	 */
	private Answer friendList(Request request, String user, String status, boolean paged) {
		boolean requests = "0".equals(status);
		List<Row> found = new ArrayList<Row>();
		for (Row row : friends().where(requests ? "friend_stag" : "user_stag", user, "status", status)) {
			String other = requests ? row.str("user_stag") : row.str("friend_stag");
			if (request.has("orgId") && OrgRoutes.isMember(server.store, request.intParam("orgId", 0), other)) {
				continue;
			}
			Row out = withUser(Row.of("user_stag", user, "friend_stag", other, "status", row.get("status"), "remark",
					requests ? null : row.get("remark"), "create_time", row.get("create_time")), other);
			found.add(out);
		}
		return Tables.page(request, found, "friendInfos", "create_time", "desc", paged);
	}

	private static final String[] USER_FIELDS = { "display_name", "real_name", "sex", "birth_date", "personPic",
			"file_path", "mail", "location_province", "location_city", "location_town", "org_states", "states" };

	private Row withUser(Row out, String userStag) {
		Row user = server.store.user(userStag);
		for (String field : USER_FIELDS) {
			if (user != null && !out.containsKey(field)) {
				out.put(field, user.get(field));
			}
		}
		return out;
	}

	/**
	 * Other users whose name, 尚课号, mail or phone holds page.defaultString (type=1: whose 尚课号 it
	 * is), within the region, sex, verification, birthday and age asked for, with the relation
	 * status the app reads: 0 asked, 1 friends, 2 none.
	 */
	private Answer findPeople(Request request, String user) {
		String text = request.param("page.defaultString", "");
		boolean exact = "1".equals(request.param("type"));
		List<Row> found = new ArrayList<Row>();
		for (Row candidate : server.store.table(Store.USERS).all()) {
			String stag = candidate.str("user_stag");
			if (stag.equals(user) || (exact ? !stag.equals(text) : !matches(candidate, text))
					|| !inRegion(request, candidate) || !bornAsAsked(request, candidate)
					|| (request.has("page.sex") && !candidate.is("sex", request.param("page.sex")))
					|| ("1".equals(request.param("page.states")) && !verified(candidate))) {
				continue;
			}
			Row mine = friendRow(server.store, user, stag);
			Row theirs = friendRow(server.store, stag, user);
			int status = mine != null && mine.is("status", 0) ? 0
					: (mine != null && mine.is("status", 1)) || (theirs != null && theirs.is("status", 1)) ? 1 : 2;
			found.add(withUser(Row.of("user_stag", stag, "status", status, "remark",
					mine == null ? null : mine.get("remark")), stag));
		}
		return Tables.page(request, found, "userInfos", "user_stag", "asc", true);
	}

	private static boolean matches(Row user, String text) {
		if (text.length() == 0) {
			return true;
		}
		for (String field : new String[] { "display_name", "user_stag", "nick_name", "mail", "phone" }) {
			String value = user.str(field);
			if (value != null && value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private static boolean inRegion(Request request, Row user) {
		for (String field : new String[] { "location_province", "location_city", "location_town" }) {
			String wanted = request.param("page." + field, "");
			if (wanted.length() > 0 && !"不限".equals(wanted) && !user.is(field, wanted)) {
				return false;
			}
		}
		return true;
	}

	static boolean verified(Row user) {
		return user.is("org_states", 1) || user.is("states", "a") || user.is("states", "b") || user.is("states", "f");
	}

	/**
	 * birth_day "M-D" (a month alone when the day is 不限) and the age range args_start..args_end.
	 */
	private static boolean bornAsAsked(Request request, Row user) {
		String birth = user.str("birth_date");
		String day = request.param("birth_day", "");
		int from = request.intParam("args_start", -1);
		int to = request.intParam("args_end", -1);
		if (day.length() == 0 && from < 0 && to < 0) {
			return true;
		}
		if (birth == null || birth.length() < 10) {
			return false;
		}
		String[] asked = day.split("-");
		if (day.length() > 0 && (number(asked[0]) != number(birth.substring(5, 7))
				|| (asked.length > 1 && number(asked[1]) >= 0 && number(asked[1]) != number(birth.substring(8, 10))))) {
			return false;
		}
		int age = Integer.parseInt(BackendServer.now().substring(0, 4)) - number(birth.substring(0, 4));
		return (from < 0 || age >= from) && (to < 0 || age <= to);
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * getUserInfo.html?q=&limit=&userDefault=: users (the caller too) whose name, 尚课号, mail or
	 * phone holds userDefault (or page.defaultString), as SharePersonInfo.basicUserToList.
	 */
	private Answer searchUsers(Request request, String user) {
		String text = request.param("userDefault", request.param("page.defaultString", ""));
		List<Row> found = new ArrayList<Row>();
		for (Row candidate : server.store.table(Store.USERS).all()) {
			if (matches(candidate, text) && inRegion(request, candidate)) {
				Row mine = user == null ? null : friendRow(server.store, user, candidate.str("user_stag"));
				found.add(withUser(Row.of("user_stag", candidate.get("user_stag"), "remark",
						mine == null ? null : mine.get("remark")), candidate.str("user_stag")));
			}
		}
		Collections.sort(found, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				return Tables.compareValues(a.get("user_stag"), b.get("user_stag"));
			}
		});
		int limit = request.intParam("limit", 0);
		List<Row> rows = limit > 0 && found.size() > limit ? found.subList(0, limit) : found;
		return Answer.ok("basicUserToList", rows, "userInfos", rows, "nums", found.size());
	}

	/**
	 * A private message to each user of the comma list receiver_stag; "2" with no known receiver or
	 * no text.
	 */
	private Answer sendMessage(Request request, String user) {
		String content = request.param("message_content", "");
		List<String> receivers = new ArrayList<String>();
		for (String stag : request.param("receiver_stag", "").split(",")) {
			if (server.store.user(stag.trim()) != null && !receivers.contains(stag.trim())) {
				receivers.add(stag.trim());
			}
		}
		if (receivers.isEmpty() || content.trim().length() == 0) {
			return Answer.state("2");
		}
		for (String receiver : receivers) {
			send(server.store, user, receiver, request.param("type", "mu"), "私信", content);
		}
		return Answer.ok("nums", receivers.size());
	}

	/**
	 * Sets field to value on the user's messages named by objectString (or objectId), the user
	 * being owner of each and, when box is given, each being in that box (r_box or s_box).
	 */
	private Answer moveMessages(Request request, String user, String owner, String box, String field, Object value) {
		String ids = request.param("objectString", request.param("objectId", ""));
		int moved = 0;
		for (String id : ids.split(",")) {
			Row row = number(id) < 0 ? null : message(server.store, number(id));
			if (row == null || !row.is(owner, user)
					|| (box != null && !row.is("sendor_stag".equals(owner) ? "s_box" : "r_box", box))) {
				continue;
			}
			row.put(field, value);
			if ("C".equals(request.param("type"))) {
				row.put("r_deal_states", "Y");
				row.put("s_deal_states", "Y");
			}
			moved++;
		}
		return Answer.json(Row.of("state", moved > 0 ? "1" : "2", "statues", moved > 0));
	}

	/**
	 * requestForJoinOrgMessage / requestForJoinLessonGroupMessage: the request the user received
	 * (objectId = r_id) as MsgDealInfo.messageInfoTo, its code as message_type.
	 */
	private Answer requestMessage(Request request, String user) {
		Row row = message(server.store, request.intParam("objectId", 0));
		if (row == null || !row.is("receiver_stag", user)) {
			return Answer.state("2");
		}
		Row out = new Row(row);
		out.put("message_type", row.get("kind"));
		return Answer.ok("messageInfoTo", out);
	}

	private Table groups() {
		return server.store.table(GROUPS);
	}

	/**
	 * Saves a group the IM made (identifier_id): "1" new, "2" when that id was saved before (its
	 * name and members are updated).
	 */
	private Answer saveGroup(Request request, String user) {
		String identifier = request.param("identifier_id", "");
		if (identifier.length() == 0) {
			return Answer.state("0");
		}
		Row group = groups().first("identifier_id", identifier);
		boolean known = group != null;
		if (!known) {
			group = groups().insert(Row.of("identifier_id", identifier, "create_user_stag", user, "create_time",
					BackendServer.now()));
		}
		group.put("type", request.param("type", "0"));
		group.put("type_id", request.param("type_id", "0"));
		group.put("name", request.param("type_id_name", ""));
		group.put("group_name_information", request.param("group_name_information", "[]"));
		return Answer.state(known ? "2" : "1");
	}

	/**
	 * The chat of an org or preparation group (type, type_id): the one saved before, else a new one
	 * with the members sent.
	 */
	private Answer groupChat(Request request, String user) {
		if (!request.has("type") || !request.has("type_id")) {
			return Answer.state("2");
		}
		Row group = groups().first("type", request.param("type"), "type_id", request.param("type_id"));
		if (group == null) {
			group = groups().insert(Row.of("type", request.param("type"), "type_id", request.param("type_id"),
					"name", request.param("type_id_name", ""), "group_name_information",
					request.param("group_name_information", "[]"), "create_user_stag", user, "create_time",
					BackendServer.now()));
			group.put("identifier_id", "group" + group.id());
		}
		return Answer.ok("identifier_id", group.get("identifier_id"));
	}

	/**
	 * "2" with the saved discussion's identifier_id for (type, type_id), "1" when there is none.
	 */
	private Answer findChat(Request request) {
		Row group = groups().first("type", request.param("type", ""), "type_id", request.param("type_id", ""));
		return group == null ? Answer.state("1") : Answer.json(Row.of("state", "2", "identifier_id",
				group.get("identifier_id")));
	}

	/**
	 * The chat groups whose members (group_name_information) hold the user.
	 */
	private Answer myGroups(String user) {
		List<Row> found = new ArrayList<Row>();
		for (Row group : groups().all()) {
			if (group.is("create_user_stag", user) || isMember(group, user)) {
				found.add(group);
			}
		}
		return Answer.ok("rongCloudSdkList", found);
	}

	/**
	 * True when the group's members, the app's JSON list of {user_stag, display_name, person_pic},
	 * hold the user.
	 */
	private static boolean isMember(Row group, String user) {
		try {
			for (JsonElement member : JsonParser.parseString(group.str("group_name_information")).getAsJsonArray()) {
				JsonElement stag = member.getAsJsonObject().get("user_stag");
				if (stag != null && user.equals(stag.getAsString())) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			// not the app's list
		}
		return false;
	}

	private Answer groupById(Request request) {
		Row group = groups().first("identifier_id", request.param("identifier_id", ""));
		return group == null ? Answer.state("2") : Answer.ok("rongCloudSdk1", group);
	}
}
