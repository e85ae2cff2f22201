/*
 * Stand-in for the app's backend (which can't be had): the home tab (发现) and discovery. Famous
 * teachers (getAllUser: the users, searched by name, 尚课号 or tag) and famous schools (getAllOrgs:
 * the orgs, by name or number), both under results.BasicUserTo; another user's home page
 * (getUserInFoToNew: the user, their tags, public journals, shared resources, joined and followed
 * orgs); the comprehensive appraisal (appraisal/simulation/launch gives the session user a
 * one-time login to the appraisal page appraisal/simulation/index, which the stand-in serves); and
 * share links (insertShareMobile stores a hash for an item of type 1 collaborative preparation,
 * 2 talk, 3 listen lesson, 4 evaluation, 5 resource, 9 personal lesson book; getSharedInfo
 * resolves it to the item under the key the app reads for its type, "2" when the hash or its item
 * is unknown). Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HomeRoutes implements Router.Routes {

	static final String SHARES = "shareMobiles";
	static final String APPRAISALS = "appraisalLogins";

	/**
	 * By share type (1..5, and 9 a personal lesson book, whose link carries its id): the collection of the shared items and the key getSharedInfo answers
	 * under. Types whose area keeps its items elsewhere find none until that area stores them here.
	 */
	static final String[][] SHARED = { { "coordinaries", "coordinaryInfoToback" },
			{ "explainLessons", "explainLessonback" }, { "listenLessons", "listenLessonback" },
			{ "evaluateLessons", "evaluateLessonback" }, { ResourceRoutes.RESOURCES, "resourceback" }, null, null, null,
			{ PreparationRoutes.BOOKS, "individualBook" } };

	private final BackendServer server;

	public HomeRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "getAllUser", "getAllOrgs", "getUserInFoToNew", "appraisal/simulation/launch",
				"appraisal/simulation/index", "insertShareMobile", "getSharedInfo");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		switch (name) {
		case "getAllUser":
			return elite(request, teachers(request.param("page.defaultString", "")));
		case "getAllOrgs":
			return elite(request, schools(request.param("page.defaultString", "")));
		case "getUserInFoToNew":
			return person(request);
		case "appraisal/simulation/launch":
			return appraisal(request);
		case "appraisal/simulation/index":
			return appraisalPage(request);
		case "insertShareMobile":
			return share(request);
		case "getSharedInfo":
			return shared(request);
		default:
			return Answer.error(404);
		}
	}

	private Answer elite(Request request, List<Row> rows) {
		Row page = JournalRoutes.paging(request, rows);
		return Answer.json(Row.of("state", "1", "results", Row.of("state", "1", "BasicUserTo", page.remove("rows"),
				"page", page)));
	}

	/**
	 * Users whose name, 尚课号 or one of whose tags holds the text.
	 */
	private List<Row> teachers(String text) {
		List<Row> found = new ArrayList<Row>();
		for (Row user : server.store.table(Store.USERS).all()) {
			boolean match = contains(user, text, "display_name", "user_stag", "real_name");
			for (Row tag : server.store.table("lableTags").where("user_stag", user.str("user_stag"))) {
				match = match || contains(tag, text, "lable");
			}
			if (match) {
				found.add(AccountRoutes.publicUser(user));
			}
		}
		return found;
	}

	private List<Row> schools(String text) {
		List<Row> found = new ArrayList<Row>();
		for (Row org : server.store.table(OrgRoutes.ORGS).all()) {
			if (contains(org, text, "org_name", "org_no")) {
				found.add(new Row(org).with("org_id", org.id()));
			}
		}
		return found;
	}

	private static boolean contains(Row row, String text, String... fields) {
		for (String field : fields) {
			if (row.str(field) != null && row.str(field).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A user's home page: the user (with location_place), their tags, public journals, resources
	 * shared to everyone, joined and followed orgs.
	 */
	private Answer person(Request request) {
		Row user = server.store.user(request.param("basicUser.user_stag"));
		if (user == null) {
			return Answer.state("2");
		}
		String stag = user.str("user_stag");
		Row out = AccountRoutes.publicUser(user);
		String place = (user.str("location_province") == null ? "" : user.str("location_province"))
				+ (user.str("location_city") == null ? "" : user.str("location_city"));
		out.put("location_place", place.length() == 0 ? null : place);
		List<Row> journals = new ArrayList<Row>();
		for (Row journal : server.store.table(JournalRoutes.JOURNALS).where("create_user_stag", stag)) {
			if (JournalRoutes.isPublic(journal)) {
				journals.add(journal);
			}
		}
		List<Row> resources = new ArrayList<Row>();
		for (Row share : server.store.table(ResourceRoutes.SHARES).where("share_type", ResourceRoutes.TO_ALL)) {
			Row resource = server.store.table(ResourceRoutes.RESOURCES).get(share.num("resource_id"));
			if (resource != null && resource.is("user_stag", stag)) {
				resources.add(resource);
			}
		}
		List<Row> followed = new ArrayList<Row>();
		for (Row attention : server.store.table(OrgRoutes.ATTENTIONS).where("user_stag", stag)) {
			Row org = OrgRoutes.org(server.store, attention.num("org_id"));
			if (org != null) {
				followed.add(org);
			}
		}
		return Answer.ok("basicUserTo", out, "lableTag11", server.store.table("lableTags").where("user_stag", stag),
				"journals", journals, "resourceList", resources, "orgInfoToList",
				OrgRoutes.joinedOrgs(server.store, stag), "orgInfoToAttentionList", followed, "orgAllianceToList",
				new ArrayList<Row>());
	}

	/**
	 * A one-time login to the appraisal page for the session user: href, username (the 尚课号) and
	 * a password made for it.
	 */
	private Answer appraisal(Request request) {
		String stag = request.user();
		if (stag == null) {
			return Answer.notLoggedIn();
		}
		String password = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		server.store.table(APPRAISALS).insert(Row.of("user_stag", stag, "password", password, "create_time",
				BackendServer.now()));
		return Answer.ok("href", "http://" + request.host + "/appraisal/simulation/index", "username", stag,
				"password", password);
	}

	private Answer appraisalPage(Request request) {
		Table logins = server.store.table(APPRAISALS);
		Row login = logins.first("user_stag", request.param("username"), "password", request.param("password"));
		String body;
		if (login == null) {
			body = "<p>登录失败</p>";
		} else {
			logins.delete(login.id());
			body = "<h1>综合测评</h1><p>" + server.store.user(login.str("user_stag")).str("display_name") + "，欢迎参加测评</p>";
		}
		return Answer.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>综合测评</title></head><body>" + body
				+ "</body></html>", "text/html;charset=UTF-8");
	}

	/**
	 * The hash of a share of the item (shareMobileInfo.ob_id) of that type, one per user and item.
	 */
	private Answer share(Request request) {
		String stag = request.user();
		if (stag == null) {
			return Answer.notLoggedIn();
		}
		int type = request.intParam("shareMobileInfo.type", 0);
		int id = request.intParam("shareMobileInfo.ob_id", 0);
		if (type < 1 || type > SHARED.length || SHARED[type - 1] == null
				|| server.store.table(SHARED[type - 1][0]).get(id) == null) {
			return Answer.state("2");
		}
		Table shares = server.store.table(SHARES);
		Row share = shares.first("user_stag", stag, "type", type, "ob_id", id);
		if (share == null) {
			share = shares.insert(Row.of("user_stag", stag, "type", type, "ob_id", id, "hash",
					UUID.randomUUID().toString().replace("-", ""), "create_time", BackendServer.now()));
		}
		return Answer.ok("hash", share.str("hash"));
	}

	private Answer shared(Request request) {
		Row share = request.has("hash") ? server.store.table(SHARES).first("hash", request.param("hash")) : null;
		Row item = share == null ? null : server.store.table(SHARED[share.num("type") - 1][0]).get(share.num("ob_id"));
		if (item == null) {
			return Answer.state("2");
		}
		Row out = new Row(item);
		Row owner = server.store.user(item.str("user_stag") != null ? item.str("user_stag") : item.str("create_user_stag"));
		if (owner != null) {
			out.put("display_name", owner.get("display_name"));
		}
		out.put("for_android", owner != null && owner.is("user_stag", request.user()) ? 1 : 0);
		return Answer.ok(SHARED[share.num("type") - 1][1], out);
	}
}
