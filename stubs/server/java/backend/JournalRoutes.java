/*
 * Stand-in for the app's backend (which can't be had): journals (日志). A journal ("journals",
 * the table the home banner's selectRollJournal reads too) is written by a verified user
 * (states a/b/f, or org_states 1: else insertJournal answers 2; 3 when such an org account
 * publishes without a verified org), as a draft (journal.type 0) or published (type 1). Published
 * without an org it is public at once (status 1); published to one of the user's orgs it waits
 * (status 5) for the org's admin or a holder of its 日志 role, whose agreeOrResuce sets it to the
 * decision (3 allowed, 4 not allowed, with the reason). Public journals (type 1, status 1 or 3)
 * are listed all, hot (by reads), top (by collections), by label (the seeded "journalLabels", ids
 * 1..n) and by the text of an org name, author or title. shareJournalDetail.html is the page the
 * app shows, counting a read, its 收藏/举报 links calling the app's bridge (sokeapp.collection(),
 * sokeapp.report()). Only the author edits or deletes; collections and reports once per user.
 * Pictures and videos put into the app's rich-text editors go through bde/jsp/controller.jsp.
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JournalRoutes implements Router.Routes {

	static final String JOURNALS = "journals";
	static final String LABELS = "journalLabels";
	static final String COLLECTIONS = "journalCollections";
	/**
	 * The org role (seed's orgRoles) that moderates the org's journals; the admin holds it too.
	 */
	static final String JOURNAL_ROLE = "12";

	private final BackendServer server;

	public JournalRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectAllJournalList", "getHotJournalInfo", "getTopJournalInfo", "getJournalInfoByOrgName",
				"selectAllLableTagType", "selectJournalOnlyById", "shareJournalDetail", "insertJournal", "updateJournal",
				"selectCollectionJournalOfMyself", "orgJournalList", "agreeOrResuce", "bde/jsp/controller.jsp");
		tables.list("selectMyJournalList", JOURNALS, "journals").mine("create_user_stag").withUser("create_user_stag");
		tables.delete("deleteJournal", JOURNALS).mine("create_user_stag");
		tables.join("insertCollectionJournal", COLLECTIONS).mine("user_stag").fields("journal_id").unique("journal_id");
		tables.leave("deleteCollectionJournal", COLLECTIONS).mine("user_stag").filter("journal_id", "journal_id");
		tables.join("insertReportJournal", "journalReports").mine("user_stag").fields("journal_id").unique("journal_id");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		switch (name) {
		case "selectAllJournalList":
			return page(request, sorted(publicJournals(), "id"), "journals");
		case "getHotJournalInfo":
			return page(request, sorted(publicJournals(), "read_count"), "journals");
		case "getTopJournalInfo":
			return page(request, top(), "journals");
		case "getJournalInfoByOrgName":
			return page(request, search(request.param("org_name", "")), "lableTagTypeList");
		case "selectAllLableTagType":
			return !request.has("id") ? Answer.ok("lableTagTypeList", table(LABELS).all())
					: page(request, sorted(labelled(request.param("id")), "id"), "lableTagTypeList");
		case "selectJournalOnlyById":
			return detail(request);
		case "shareJournalDetail":
			return sharePage(request);
		case "insertJournal":
		case "updateJournal":
			return write(request, "updateJournal".equals(name));
		case "selectCollectionJournalOfMyself":
			return collected(request);
		case "orgJournalList":
			return orgJournals(request);
		case "agreeOrResuce":
			return decide(request);
		case "bde/jsp/controller.jsp":
			return editorUpload(request);
		default:
			return Answer.error(404);
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	static boolean isPublic(Row journal) {
		return journal.is("type", 1) && (journal.is("status", 1) || journal.is("status", 3));
	}

	private List<Row> publicJournals() {
		List<Row> rows = new ArrayList<Row>();
		for (Row journal : table(JOURNALS).all()) {
			if (isPublic(journal)) {
				rows.add(journal);
			}
		}
		return rows;
	}

	/**
	 * Highest first, then the newest.
	 */
	private static List<Row> sorted(List<Row> rows, final String field) {
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				int result = Double.compare(b.dbl(field), a.dbl(field));
				return result != 0 ? result : b.id() - a.id();
			}
		});
		return rows;
	}

	/**
	 * Public journals that users collected, the most collected first.
	 */
	private List<Row> top() {
		List<Row> rows = new ArrayList<Row>();
		for (Row journal : publicJournals()) {
			int collections = table(COLLECTIONS).where("journal_id", journal.id()).size();
			if (collections > 0) {
				rows.add(new Row(journal).with("collection_nums", collections));
			}
		}
		return sorted(rows, "collection_nums");
	}

	private List<Row> labelled(String label) {
		List<Row> rows = new ArrayList<Row>();
		for (Row journal : publicJournals()) {
			if (("#" + journal.str("labletag_type_ids") + "#").contains("#" + label + "#")) {
				rows.add(journal);
			}
		}
		return rows;
	}

	/**
	 * Public journals whose org name, author's name or title holds the text.
	 */
	private List<Row> search(String text) {
		List<Row> rows = new ArrayList<Row>();
		for (Row journal : publicJournals()) {
			Row out = out(journal);
			for (String field : new String[] { "org_name", "display_name", "title" }) {
				if (out.str(field) != null && out.str(field).contains(text)) {
					rows.add(journal);
					break;
				}
			}
		}
		return sorted(rows, "id");
	}

	private Answer page(Request request, List<Row> rows, String key) {
		return Answer.json(pageOf(request, rows, key));
	}

	/**
	 * One page (page.currentPage from 1, 10 a page) of the rows under the key, with "nums".
	 */
	private Row pageOf(Request request, List<Row> rows, String key) {
		Row page = paging(request, rows);
		List<Row> shown = new ArrayList<Row>();
		for (Object row : (List<?>) page.remove("rows")) {
			shown.add(out((Row) row));
		}
		return Row.of("state", "1", key, shown, "nums", rows.size(), "page", page);
	}

	/**
	 * The page asked for (page.currentPage from 1, page.perPageCount 10) of the rows, under "rows",
	 * with the paging fields and "nums".
	 */
	static Row paging(Request request, List<Row> rows) {
		int perPage = Math.max(1, request.intParam("page.perPageCount", 10));
		int current = Math.max(1, request.intParam("page.currentPage", 1));
		int start = Math.min(rows.size(), (current - 1) * perPage);
		return Row.of("rows", new ArrayList<Row>(rows.subList(start, Math.min(rows.size(), start + perPage))),
				"currentPage", current, "perPageCount", perPage, "sumPage", (rows.size() + perPage - 1) / perPage,
				"nums", rows.size());
	}

	/**
	 * The journal as the app's bean reads it: with its author's name and picture folder, its
	 * org's name and its first label's picture.
	 */
	Row out(Row journal) {
		Row out = new Row(journal);
		Row author = server.store.user(journal.str("create_user_stag"));
		if (author != null) {
			out.put("display_name", author.get("display_name"));
			out.put("file_path", author.get("file_path"));
			out.put("personPic", author.get("personPic"));
		}
		Row org = journal.num("org_id") > 0 ? org(journal.num("org_id")) : null;
		out.put("org_name", org == null ? null : org.get("org_name"));
		String labels = journal.str("labletag_type_ids");
		Row label = labels == null || labels.length() == 0 ? null
				: table(LABELS).get(Integer.parseInt(labels.split("#")[0]));
		out.put("lable_phone_path", label == null ? null : label.get("store_path"));
		return out;
	}

	private Row org(int id) {
		return OrgRoutes.org(server.store, id);
	}

	/**
	 * The author, its org's moderators, and anyone while it is public, may read it.
	 */
	private Row readable(Request request) {
		Row journal = table(JOURNALS).get(request.intParam("id", 0));
		if (journal == null || !(isPublic(journal) || journal.is("create_user_stag", request.user())
				|| OrgRoutes.hasRole(server.store, journal.num("org_id"), request.user(), JOURNAL_ROLE))) {
			return null;
		}
		return journal;
	}

	private Answer detail(Request request) {
		Row journal = readable(request);
		return journal == null ? Answer.state("2") : Answer.ok("journalTo", out(journal));
	}

	/**
	 * The journal's page in the app's WebView; each showing counts a read.
	 */
	private Answer sharePage(Request request) {
		Row journal = readable(request);
		String body;
		if (journal == null) {
			body = "<p>日志不存在或未公开</p>";
		} else {
			journal.put("read_count", journal.num("read_count") + 1);
			Row out = out(journal);
			body = "<h1 id=\"title\">" + escape(out.str("title")) + "</h1><p id=\"author\">" + escape(out.str("display_name"))
					+ " " + out.str("create_time") + " 阅读 " + out.num("read_count") + "</p><div id=\"content\">"
					+ (out.str("content") == null ? "" : out.str("content")) + "</div>"
					+ "<p><a href=\"javascript:sokeapp.collection()\">收藏</a> <a href=\"javascript:sokeapp.report()\">举报</a></p>";
		}
		return Answer.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>日志详情</title><script>"
				+ "function hideTop(){}function journalBgMusicClick(){}function getUrlParameter(){}"
				+ "</script></head><body>" + body + "</body></html>", "text/html;charset=UTF-8");
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * states a, b or f: the user's own verification.
	 */
	static boolean personallyVerified(Row user) {
		return user.is("states", "a") || user.is("states", "b") || user.is("states", "f");
	}

	/**
	 * insertJournal / updateJournal (id, the author's only): a draft (journal.type 0) or a
	 * published journal, public at once or waiting for the org it is published to.
	 */
	private Answer write(Request request, boolean update) throws Exception {
		String stag = request.user();
		if (stag == null) {
			return Answer.notLoggedIn();
		}
		Row user = server.store.user(stag);
		Row journal = update ? table(JOURNALS).get(request.intParam("id", 0)) : new Row();
		if (journal == null || (update && !journal.is("create_user_stag", stag)) || !request.has("journal.title")) {
			return Answer.state("2");
		}
		int type = request.intParam("journal.type", 0);
		int orgId = request.intParam("Org_id", 0);
		if (!personallyVerified(user) && user.num("org_states") != 1) {
			return Answer.state("2");
		}
		if (orgId > 0 && !member(orgId, stag)) {
			return Answer.state("2");
		}
		if (!personallyVerified(user) && type == 1 && !(orgId > 0 && org(orgId).is("state", 2))) {
			return Answer.state("3");
		}
		journal.put("title", request.param("journal.title"));
		journal.put("content", request.param("editorValue", ""));
		journal.put("type", type);
		journal.put("status", type != 1 ? 0 : orgId > 0 ? 5 : 1);
		journal.put("org_id", orgId);
		journal.put("is_reprint", request.intParam("is_reprint", 0));
		journal.put("reprint_name", request.param("reprint_name", ""));
		journal.put("reprint_ref", request.param("reprint_ref", ""));
		journal.put("music_id", request.intParam("music_id", 0));
		String labels = request.param("journal_lable", "");
		journal.put("labletag_type_ids", labels.replaceAll(",+$", "").replace(',', '#'));
		journal.remove("reason");
		Request.Upload cover = request.file("journal_pic");
		if (cover != null) {
			String name = System.currentTimeMillis() + "_" + cover.fileName;
			server.files.put("upload/commonUser/" + user.str("file_path") + "/" + stag + "/journal/" + name, cover.data);
			journal.put("store_path", name);
		}
		if (update) {
			journal.put("modify_time", BackendServer.now());
		} else {
			journal.put("create_user_stag", stag);
			journal.put("read_count", 0);
			journal.put("comment_nums", 0);
			journal.put("praise_nums", 0);
			journal.put("is_select_roll", 0);
			journal.put("create_time", BackendServer.now());
			table(JOURNALS).insert(journal);
		}
		return Answer.ok("id", journal.id());
	}

	/**
	 * A picture or video put into a rich-text editor (action uploadimage / uploadvideo, the file
	 * "upfile"): kept under upload/editor/ (listed in "editorUploads") and answered {"state":"SUCCESS","url":<its path>}.
	 */
	private Answer editorUpload(Request request) {
		String stag = request.user();
		Request.Upload file = request.file("upfile");
		String action = request.param("action", "");
		if (stag == null || file == null || file.data.length == 0
				|| !("uploadimage".equals(action) || "uploadvideo".equals(action))) {
			return Answer.json(Row.of("state", stag == null ? "未登录" : "未找到上传文件"));
		}
		String path = "upload/editor/" + stag + "/" + System.currentTimeMillis() + "_" + file.fileName;
		server.files.put(path, file.data);
		server.store.table("editorUploads").insert(Row.of("user_stag", stag, "path", path, "create_time",
				BackendServer.now()));
		return Answer.json(Row.of("state", "SUCCESS", "url", path, "title", file.fileName, "original", file.fileName));
	}

	private boolean member(int orgId, String stag) {
		return OrgRoutes.isMember(server.store, orgId, stag);
	}

	/**
	 * The journals published to the org, for its admin or a holder of its 日志 role: results.state
	 * "3" for anyone else.
	 */
	private Answer orgJournals(Request request) {
		int orgId = request.intParam("org_id", 0);
		if (request.user() == null || !OrgRoutes.hasRole(server.store, orgId, request.user(), JOURNAL_ROLE)) {
			return Answer.json(Row.of("state", "1", "results", Row.of("state", "3")));
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row journal : table(JOURNALS).where("org_id", orgId, "type", 1)) {
			rows.add(journal);
		}
		return Answer.json(Row.of("state", "1", "results", pageOf(request, sorted(rows, "id"), "JournalTo")));
	}

	/**
	 * The org's decision on a journal published to it: nums 3 allows it (public), 4 doesn't (with
	 * the reason). results.state "5" for anyone but its admin or a holder of its 日志 role.
	 */
	private Answer decide(Request request) {
		Row journal = table(JOURNALS).get(request.intParam("id", 0));
		int decision = request.intParam("nums", 0);
		String state = journal == null || journal.num("org_id") == 0 || (decision != 3 && decision != 4) ? "2"
				: request.user() == null || !OrgRoutes.hasRole(server.store, journal.num("org_id"), request.user(),
						JOURNAL_ROLE) ? "5" : "1";
		if ("1".equals(state)) {
			journal.put("status", decision);
			journal.put("reason", decision == 4 ? request.param("reason", "") : null);
			journal.put("check_user_stag", request.user());
		}
		return Answer.json(Row.of("state", "1", "results", Row.of("state", state)));
	}

	/**
	 * The journals the user collected that are still there, under journalTo.
	 */
	private Answer collected(Request request) {
		String stag = request.user();
		if (stag == null) {
			return Answer.notLoggedIn();
		}
		List<Row> rows = new ArrayList<Row>();
		List<Row> links = table(COLLECTIONS).where("user_stag", stag);
		for (int i = links.size() - 1; i >= 0; i--) {
			Row journal = table(JOURNALS).get(links.get(i).num("journal_id"));
			if (journal != null) {
				rows.add(journal);
			}
		}
		return page(request, rows, "journalTo");
	}
}
