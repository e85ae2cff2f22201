/*
 * Stand-in for the app's backend (which can't be had): resources (资源) and files. A resource is a
 * file a user uploaded (the chunked upload's code, or a multipart "uploadFile") with its catalogue
 * fields; its owner lists, edits, deletes and shares it. A share goes to a person (share_type 0,
 * share_obj_id), an org (1, share_obj_org) or everyone (3), free (is_free 0) or for a price in
 * tokens (is_free 1). Who sees what: "all resources" are those shared to everyone or to the user,
 * "school resources" those shared to an org the user is a member of, friends' and followed orgs'
 * resources those of the user's friends and of the orgs they follow that reach them, favourites
 * the user's own marks. Only the owner downloads through resourceDownload, edits, deletes and
 * shares; others download through a share that reaches them, paying its price out of the payment
 * chosen on the transaction (refused when the balance is short). Previews serve the stored file
 * by its path. A union's member org's resources are those shared to it; the union's admin takes
 * one out of it (UnionRoutes holds the unions). An org's home lists the resources shared to it.
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResourceRoutes implements Router.Routes {

	public static final String RESOURCES = "resources";
	public static final String SHARES = "shareResources";
	public static final String FAVOURITES = "favoriteResources";

	static final int TO_PERSON = 0;
	static final int TO_ORG = 1;
	static final int TO_ALL = 3;

	/**
	 * The catalogue fields an upload and saveResourceDetail set, sent as "resource.<field>" and
	 * "resourceDetail.<field>".
	 */
	static final String[] DETAILS = { "alias_name", "subject", "grade", "res_version", "doc_type", "res_chapter",
			"res_section", "res_lessonPeriod", "res_description", "school_type" };

	private final BackendServer server;
	private Tables tables;

	public ResourceRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		this.tables = tables;
		router.add(this, "selectloginUserInfo", "commitUploadResource", "saveResourceDetail", "deleteResource",
				"getAllResource", "getSearchAllResource", "getSchoolResource", "selectFriendResourceList",
				"selectAttentionOrgResourceList", "selectFavoriteResourceList", "getRelationResource",
				"insertFavoriteResource", "deleteFavoriteResource", "resourcePreView", "checkResourceDownload",
				"resourceDownload", "checkBatchDownLoadSchoolResources", "resourceSchoolDownload",
				"checkBatchDownLoadOthersResources", "batchDownLoadOthersResourceList", "batchDownLoadOthersResources",
				"toSetShareResource", "toSetShareOrgResource", "redifyResourceTo", "deleteShareResource",
				"getPersonShareResource", "getOrgShareResource", "getSearchOrgShareResource", "selectShareResourceToAll",
				"getThreeLevelMenuOfOrgResource", "adminRemoveOrgResource", "selectOrgShareResourceByOrgId");
		// the uploads in their order; getChangeOrderResource orders them by page.order_filed and page.order_type
		for (String route : new String[] { "personalResource", "getChangeOrderResource" }) {
			tables.list(route, RESOURCES, "resourceList").mine("user_stag").filter("page.grade", "grade")
					.filter("page.subject", "subject").filter("page.doc_type", "doc_type").search("alias_name")
					.orderBy("id", "asc");
		}
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		switch (name) {
		case "selectloginUserInfo":
			return Answer.ok("loginUser", AccountRoutes.publicUser(server.store.user(user)));
		case "commitUploadResource":
			return commit(request, user);
		case "saveResourceDetail":
			return saveDetail(request, user);
		case "deleteResource":
			return delete(request, user);
		case "getAllResource":
		case "getSearchAllResource":
			return list(request, "resourceList", reaching(user, null, TO_ALL, TO_PERSON));
		case "getSchoolResource":
			return list(request, "resourceList", reaching(user, null, TO_ORG));
		case "selectFriendResourceList":
			return list(request, "resources", reaching(user, friendsOf(user), TO_ALL, TO_PERSON, TO_ORG));
		case "selectAttentionOrgResourceList":
			return list(request, "resources", followedOrgResources(user));
		case "selectFavoriteResourceList":
			return list(request, "resources", favourites(user));
		case "getRelationResource":
			return Answer.ok("resourceList", resources().where("user_stag", user));
		case "insertFavoriteResource":
			return favour(request, user);
		case "deleteFavoriteResource":
			return unfavour(request, user);
		case "resourcePreView":
			return preview(request, user);
		case "checkResourceDownload":
			return Answer.state(own(request.intParam("resource.id", 0), user) != null ? "1" : "2");
		case "resourceDownload":
			return file(own(request.intParam("resource.id", 0), user));
		case "checkBatchDownLoadSchoolResources":
			return Answer.state(schoolResource(request.intParam("defaultString", 0), user) != null ? "1" : "2");
		case "resourceSchoolDownload":
			return file(schoolResource(request.intParam("resource.id", 0), user));
		case "checkBatchDownLoadOthersResources":
			return checkOthers(request, user);
		case "batchDownLoadOthersResourceList":
			return downable(request, user);
		case "batchDownLoadOthersResources":
			return downloadOthers(request, user);
		case "toSetShareResource":
		case "toSetShareOrgResource":
			return share(request, user);
		case "redifyResourceTo":
			return reshare(request, user);
		case "deleteShareResource":
			Row gone = myShare(request.intParam("shareResource.id", 0), user);
			if (gone == null) {
				return Answer.state("2");
			}
			shares().delete(gone.id());
			return Answer.ok();
		case "getPersonShareResource":
			return sharesOf(request, user, TO_PERSON);
		case "getOrgShareResource":
			return sharesOf(request, user, TO_ORG);
		case "getSearchOrgShareResource":
			return shareableOrgs(request, user);
		case "getThreeLevelMenuOfOrgResource":
			return list(request, "orgResourceList", unionOrgResources(request, user));
		case "adminRemoveOrgResource":
			return removeFromUnion(request, user);
		case "selectOrgShareResourceByOrgId":
			return list(request, "resourceList", orgResources(request.intParam("page.org_id", 0), user));
		default:
			return toAll(request, user);
		}
	}

	private Table resources() {
		return server.store.table(RESOURCES);
	}

	private Table shares() {
		return server.store.table(SHARES);
	}

	private Answer list(Request request, String key, List<Row> rows) {
		return tables.rows(key).filter("page.grade", "grade").filter("page.subject", "subject")
				.filter("page.doc_type", "doc_type").search("alias_name").orderBy("create_time", "desc")
				.answer(request, rows);
	}

	/**
	 * The kind the app shows and previews by, from the file's extension.
	 */
	static String resourceType(String fileName) {
		String end = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String[][] kinds = { { "pdf文档", "pdf" }, { "word文档", "doc", "docx", "wps" }, { "幻灯片", "ppt", "pptx" },
				{ "表格", "xls", "xlsx" }, { "音频", "mp3", "m4a", "wav", "amr", "aac", "wma", "ogg" },
				{ "视频", "mp4", "flv", "avi", "3gp", "mov", "wmv", "mkv", "rmvb", "rm", "mpg", "mpeg" },
				{ "图片", "jpg", "jpeg", "png", "gif", "bmp" }, { "文本", "txt" }, { "网页", "html", "htm" } };
		for (String[] kind : kinds) {
			for (int i = 1; i < kind.length; i++) {
				if (kind[i].equals(end)) {
					return kind[0];
				}
			}
		}
		return "其他";
	}

	/**
	 * A new resource from the finished chunked upload named by "code" or from the multipart
	 * "uploadFile": "3" when that upload was committed already, "2" when no file came.
	 */
	private Answer commit(Request request, String user) {
		String fileName;
		byte[] data;
		String code = request.param("code");
		if (code != null) {
			Row upload = server.uploads.finished(code);
			if (upload == null || !upload.is("user_stag", user)) {
				return Answer.json(Row.of("state", "2", "id", 0));
			}
			if (resources().first("upload_code", code) != null) {
				return Answer.json(Row.of("state", "3", "id", 0));
			}
			fileName = upload.str("fileName");
			data = server.files.remove(upload.str("path"));
		} else {
			Request.Upload file = request.file("uploadFile");
			if (file == null || file.data.length == 0) {
				return Answer.json(Row.of("state", "2", "id", 0));
			}
			fileName = file.fileName.substring(file.fileName.replace('\\', '/').lastIndexOf('/') + 1);
			data = file.data;
		}
		Row resource = Row.of("user_stag", user, "create_user_stag", user, "res_name", fileName, "w_res_name",
				fileName, "resource_type", resourceType(fileName), "size", data.length, "down_count", 0,
				"preview_down_count", 0, "is_delete", 0, "upload_code", code, "create_time", BackendServer.now());
		copyDetails(request, "resource.", resource);
		if (!resource.containsKey("alias_name")) {
			resource.put("alias_name", fileName);
		}
		if (request.has("coordinaryInfo.school_type")) {
			resource.put("school_type", request.param("coordinaryInfo.school_type"));
		}
		resources().insert(resource);
		String path = "upload/resource/" + user + "/" + resource.id() + "/" + fileName;
		resource.put("store_path", path);
		server.files.put(path, data);
		return Answer.ok("id", resource.id());
	}

	private void copyDetails(Request request, String prefix, Row row) {
		for (String field : DETAILS) {
			if (request.param(prefix + field) != null) {
				row.put(field, request.param(prefix + field));
			}
		}
	}

	private Answer saveDetail(Request request, String user) {
		Row resource = own(request.intParam("resourceDetail.id", 0), user);
		if (resource == null || !request.has("resourceDetail.alias_name")) {
			return Answer.state("2");
		}
		copyDetails(request, "resourceDetail.", resource);
		resource.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * Deletes the listed resources ("objectString", ids by commas) with their shares, favourites
	 * and files; any that isn't the user's refuses the whole call.
	 */
	private Answer delete(Request request, String user) {
		List<Row> doomed = new ArrayList<Row>();
		for (String id : request.param("objectString", "").split(",")) {
			Row resource = id.trim().length() == 0 ? null : own(Integer.parseInt(id.trim()), user);
			if (resource == null) {
				return Answer.state("2");
			}
			doomed.add(resource);
		}
		if (doomed.isEmpty()) {
			return Answer.state("2");
		}
		for (Row resource : doomed) {
			for (String table : new String[] { SHARES, FAVOURITES }) {
				for (Row link : server.store.table(table).where("resource_id", resource.id())) {
					server.store.table(table).delete(link.id());
				}
			}
			server.files.remove(resource.str("store_path"));
			resources().delete(resource.id());
		}
		return Answer.ok();
	}

	/**
	 * The user's own resource of that id, null when it isn't theirs.
	 */
	private Row own(int id, String user) {
		Row resource = resources().get(id);
		return resource != null && resource.is("user_stag", user) ? resource : null;
	}

	/**
	 * Whether the share reaches the user: shared to them, to everyone, or to an org they belong to.
	 */
	private boolean reaches(Row share, String user) {
		switch (share.num("share_type")) {
		case TO_PERSON:
			return share.is("share_obj_id", user);
		case TO_ALL:
			return true;
		case TO_ORG:
			return isMember(user, share.num("share_obj_org"));
		default:
			return false;
		}
	}

	/**
	 * What the user pays for a download through the share.
	 */
	static double price(Row share) {
		return share.num("is_free") == 1 ? share.dbl("tokens") : 0;
	}

	/**
	 * The cheapest share of the resource of those kinds that reaches the user, null when none.
	 */
	Row bestShare(Row resource, String user, int... types) {
		Row best = null;
		for (Row share : shares().where("resource_id", resource.id())) {
			boolean kind = false;
			for (int type : types) {
				kind = kind || share.num("share_type") == type;
			}
			if (kind && reaches(share, user) && (best == null || price(share) < price(best))) {
				best = share;
			}
		}
		return best;
	}

	/**
	 * The resource as a list shows it to the user: its sharer's name, the share it reaches them
	 * through (share_id, its price as tokens) and their favourite's id.
	 */
	private Row shown(Row resource, Row share, String user) {
		Row row = new Row(resource);
		Row owner = server.store.user(resource.str("user_stag"));
		row.put("display_name", owner == null ? null : owner.get("display_name"));
		row.put("share_id", share == null ? 0 : share.id());
		row.put("tokens", share == null ? 0 : price(share));
		row.put("is_free", share == null ? 0 : share.num("is_free"));
		Row favourite = server.store.table(FAVOURITES).first("user_stag", user, "resource_id", resource.id());
		row.put("favorite_resource_id", favourite == null ? 0 : favourite.id());
		return row;
	}

	/**
	 * Others' resources reaching the user through a share of those kinds, only those of the given
	 * owners when owners is not null.
	 */
	private List<Row> reaching(String user, List<String> owners, int... types) {
		List<Row> rows = new ArrayList<Row>();
		for (Row resource : resources().all()) {
			if (resource.is("user_stag", user) || (owners != null && !owners.contains(resource.str("user_stag")))) {
				continue;
			}
			Row share = bestShare(resource, user, types);
			if (share != null) {
				rows.add(shown(resource, share, user));
			}
		}
		return rows;
	}

	private List<Row> favourites(String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row favourite : server.store.table(FAVOURITES).where("user_stag", user)) {
			Row resource = resources().get(favourite.num("resource_id"));
			if (resource != null) {
				rows.add(shown(resource, bestShare(resource, user, TO_ALL, TO_PERSON, TO_ORG), user));
			}
		}
		return rows;
	}

	/**
	 * Resources shared to the orgs the user follows, which reach them as the orgs' open library.
	 */
	private List<Row> followedOrgResources(String user) {
		List<Row> rows = new ArrayList<Row>();
		List<Integer> followed = followedOrgs(user);
		for (Row resource : resources().all()) {
			for (Row share : shares().where("resource_id", resource.id(), "share_type", TO_ORG)) {
				if (followed.contains(share.num("share_obj_org")) && !resource.is("user_stag", user)) {
					rows.add(shown(resource, share, user));
					break;
				}
			}
		}
		return rows;
	}

	/**
	 * The resources shared to the org, as its home page lists them to whoever opens it.
	 */
	private List<Row> orgResources(int orgId, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row share : shares().where("share_type", TO_ORG, "share_obj_org", orgId)) {
			Row resource = resources().get(share.num("resource_id"));
			if (resource != null) {
				rows.add(shown(resource, share, user));
			}
		}
		return rows;
	}

	/**
	 * A favourite of a resource that reaches the user: "2" for a duplicate or one they can't see.
	 */
	private Answer favour(Request request, String user) {
		Row resource = resources().get(request.intParam("resource_id", 0));
		Table favourites = server.store.table(FAVOURITES);
		if (resource == null || resource.is("user_stag", user)
				|| bestShare(resource, user, TO_ALL, TO_PERSON, TO_ORG) == null
				|| favourites.first("user_stag", user, "resource_id", resource.id()) != null) {
			return Answer.state("2");
		}
		favourites.insert(Row.of("user_stag", user, "resource_id", resource.id(), "create_time", BackendServer.now()));
		return Answer.ok();
	}

	private Answer unfavour(Request request, String user) {
		Table favourites = server.store.table(FAVOURITES);
		Row favourite = favourites.get(request.intParam("id", 0));
		if (favourite == null || !favourite.is("user_stag", user)) {
			return Answer.state("2");
		}
		favourites.delete(favourite.id());
		return Answer.ok();
	}

	/**
	 * The stored file's path and kind for the app's viewers: "4" for a resource that neither is
	 * the user's nor reaches them, "3" when its file is gone, "5" for office documents (no
	 * converter makes their PDF here), "2" for kinds the app can't show.
	 */
	private Answer preview(Request request, String user) {
		Row resource = resources().get(request.intParam("id", 0));
		if (resource == null || !server.files.has(resource.str("store_path"))) {
			return Answer.state("3");
		}
		if (!resource.is("user_stag", user) && bestShare(resource, user, TO_ALL, TO_PERSON, TO_ORG) == null) {
			return Answer.state("4");
		}
		String type = resource.str("resource_type");
		if ("word文档".equals(type) || "幻灯片".equals(type) || "表格".equals(type)) {
			return Answer.state("5");
		}
		if ("其他".equals(type) || "网页".equals(type)) {
			return Answer.state("2");
		}
		resource.put("preview_down_count", resource.num("preview_down_count") + 1);
		return Answer.ok("resourceDetail", Row.of("resource_type", type, "store_path", resource.str("store_path"),
				"tokens", 0, "tickets", 0));
	}

	/**
	 * The resource's bytes, counted as a download; {"state":"2"} (the app's "missing") when the
	 * caller may not have it.
	 */
	private Answer file(Row resource) {
		byte[] data = resource == null ? null : server.files.get(resource.str("store_path"));
		if (data == null) {
			return Answer.state("2");
		}
		resource.put("down_count", resource.num("down_count") + 1);
		return Answer.bytes(data, FileStore.contentType(resource.str("res_name")));
	}

	/**
	 * A resource shared to one of the user's orgs (or their own), null otherwise.
	 */
	private Row schoolResource(int id, String user) {
		Row resource = resources().get(id);
		if (resource == null || (!resource.is("user_stag", user) && bestShare(resource, user, TO_ORG) == null)) {
			return null;
		}
		return resource;
	}

	/**
	 * The share named by shareIdString (its first id) when it is of the resource named by
	 * defaultString and reaches the user.
	 */
	private Row usableShare(Request request, Row resource, String user) {
		String ids = request.param("shareIdString", "");
		Row share = shares().get(Row.of("id", ids.split(",")[0].trim()).num("id"));
		return share != null && resource != null && share.is("resource_id", resource.id()) && reaches(share, user)
				? share : null;
	}

	private Row namedResource(Request request) {
		return resources().get(Row.of("id", request.param("defaultString", "").split(",")[0].trim()).num("id"));
	}

	/**
	 * {"state":"1", "resources": the ones that are gone, "resourceList": the ones the user has no
	 * share for, "resourceDetailList": []}: all empty means the download may go on.
	 */
	private Answer checkOthers(Request request, String user) {
		Row resource = namedResource(request);
		List<Row> gone = new ArrayList<Row>();
		List<Row> refused = new ArrayList<Row>();
		if (resource == null || !server.files.has(resource.str("store_path"))) {
			gone.add(Row.of("id", request.param("defaultString")));
		} else if (usableShare(request, resource, user) == null) {
			refused.add(resource);
		}
		return Answer.ok("defaultString", request.param("defaultString"), "shareIdString",
				request.param("shareIdString"), "resources", gone, "resourceList", refused, "resourceDetailList",
				new ArrayList<Row>());
	}

	/**
	 * The resource with its price through the share as "tokens", the user's balance, and its id as
	 * coordinaryInfoTolist's one resource_id.
	 */
	private Answer downable(Request request, String user) {
		Row resource = namedResource(request);
		Row share = usableShare(request, resource, user);
		if (share == null) {
			return Answer.state("2");
		}
		return Answer.ok("tokens", server.store.user(user).dbl("tokens"), "resourceList",
				java.util.Collections.singletonList(shown(resource, share, user)), "coordinaryInfoTolist",
				java.util.Collections.singletonList(Row.of("resource_id", resource.id())));
	}

	/**
	 * The file through a share; a priced share is paid first from the payment chosen on the
	 * transaction ("transactionNumber"), to the owner. {"state":"2"} when there is no such share
	 * or the payment is refused (no transaction, balance short).
	 */
	private Answer downloadOthers(Request request, String user) {
		Row resource = namedResource(request);
		Row share = usableShare(request, resource, user);
		if (share == null) {
			return Answer.state("2");
		}
		double price = price(share);
		if (price > 0 && !pay(user, resource, price, request.param("transactionNumber"))) {
			return Answer.state("2");
		}
		return file(resource);
	}

	/**
	 * Shares the user's resource to the persons in share_obj_id, the orgs in share_obj_orgs or
	 * share_obj_org, or everyone: "3" when a person is the user, "2" when one of them has a share
	 * of it already (nothing is stored then).
	 */
	private Answer share(Request request, String user) {
		Row resource = own(request.intParam("shareResource.resource_id", 0), user);
		int type = request.intParam("shareResource.share_type", -1);
		if (resource == null || (type != TO_PERSON && type != TO_ORG && type != TO_ALL)) {
			return Answer.state("2");
		}
		List<String> targets = new ArrayList<String>();
		String field = type == TO_PERSON ? "share_obj_id" : type == TO_ORG ? "share_obj_org" : null;
		String list = type == TO_PERSON ? request.param("shareResource.share_obj_id", "")
				: request.param("share_obj_orgs", request.param("shareResource.share_obj_org", ""));
		for (String target : type == TO_ALL ? new String[] { "" } : list.split(",")) {
			if (type == TO_ALL || target.trim().length() > 0) {
				targets.add(target.trim());
			}
		}
		if (targets.isEmpty()) {
			return Answer.state("2");
		}
		for (String target : targets) {
			if (type == TO_PERSON && target.equals(user)) {
				return Answer.state("3");
			}
			if (type == TO_ALL ? shares().first("resource_id", resource.id(), "share_type", TO_ALL) != null
					: shares().first("resource_id", resource.id(), "share_type", type, field, target) != null) {
				return Answer.state("2");
			}
		}
		for (String target : targets) {
			Row share = Row.of("resource_id", resource.id(), "share_type", type, "create_user_stag", user,
					"tokens", request.intParam("shareResource.tokens", 0), "is_free",
					request.intParam("shareResource.is_free", 0), "tickets", 0, "create_time", BackendServer.now(),
					"modify_time", BackendServer.now());
			if (field != null) {
				share.put(field, type == TO_ORG ? (Object) Integer.valueOf(Row.of("id", target).num("id")) : target);
			}
			shares().insert(share);
		}
		return Answer.ok();
	}

	/**
	 * The user's share of that id, null when it isn't theirs.
	 */
	private Row myShare(int id, String user) {
		Row share = shares().get(id);
		return share != null && share.is("create_user_stag", user) ? share : null;
	}

	private Answer reshare(Request request, String user) {
		Row share = myShare(request.intParam("shareResource.id", 0), user);
		if (share == null) {
			return Answer.state("2");
		}
		share.put("tokens", request.intParam("shareResource.tokens", 0));
		share.put("is_free", request.intParam("shareResource.is_free", 0));
		share.put("modify_time", BackendServer.now());
		return Answer.ok();
	}

	/**
	 * The shares of the user's resource to persons (with their names) or orgs (with their names
	 * and places); the page carries the resource's id.
	 */
	private Answer sharesOf(Request request, String user, int type) {
		int id = request.intParam("shareResource.resource_id", 0);
		List<Row> rows = new ArrayList<Row>();
		if (own(id, user) != null) {
			for (Row share : shares().where("resource_id", id, "share_type", type)) {
				Row row = new Row(share);
				if (type == TO_PERSON) {
					Row person = server.store.user(share.str("share_obj_id"));
					row.put("display_name", person == null ? null : person.get("display_name"));
				} else {
					row.putAll(orgFields(share.num("share_obj_org")));
				}
				rows.add(row);
			}
		}
		return tables.rows("resourceToList").search("display_name", "org_name").pageField("id", id).answer(request, rows);
	}

	private Answer toAll(Request request, String user) {
		int id = request.intParam("shareResource.resource_id", 0);
		Row share = own(id, user) == null ? null : shares().first("resource_id", id, "share_type", TO_ALL);
		return share == null ? Answer.ok() : Answer.ok("shareResourceInfo", share);
	}

	// ---- what other areas keep: orgs and their members, friends, payments ----

	private boolean isMember(String user, int orgId) {
		return OrgRoutes.isMember(server.store, orgId, user);
	}

	private List<Integer> followedOrgs(String user) {
		List<Integer> orgs = new ArrayList<Integer>();
		for (Row attention : server.store.table(OrgRoutes.ATTENTIONS).where("user_stag", user)) {
			orgs.add(attention.num("org_id"));
		}
		return orgs;
	}

	/**
	 * The org as a share row shows it: its id as share_obj_org, its name and place.
	 */
	private Row orgFields(Row org) {
		Row row = Row.of("share_obj_org", org.id());
		for (String field : new String[] { "org_name", "org_province", "org_city", "org_town" }) {
			row.put(field, org.get(field));
		}
		return row;
	}

	private Row orgFields(int orgId) {
		Row org = OrgRoutes.org(server.store, orgId);
		return org == null ? Row.of("share_obj_org", orgId) : orgFields(org);
	}

	/**
	 * Orgs a resource of the user may be shared to, by name (defaultString); the page carries the
	 * resource's id.
	 */
	private Answer shareableOrgs(Request request, String user) {
		int id = request.intParam("shareResource.resource_id", 0);
		List<Row> rows = new ArrayList<Row>();
		if (own(id, user) != null) {
			for (Row org : server.store.table(OrgRoutes.ORGS).all()) {
				rows.add(orgFields(org).with("create_time", org.get("create_time")));
			}
		}
		return tables.rows("resourceToList").search("org_name").pageField("id", id).answer(request, rows);
	}

	private List<String> friendsOf(String user) {
		List<String> friends = new ArrayList<String>();
		for (Row friend : server.store.table(MessagesRoutes.FRIENDS).where("user_stag", user, "status", 1)) {
			friends.add(friend.str("friend_stag"));
		}
		return friends;
	}

	private boolean pay(String from, Row resource, double amount, String transactionNumber) {
		return WalletRoutes.pay(server.store, from, resource.str("user_stag"), amount, "DOWNLOAD", transactionNumber,
				Row.of("type", WalletRoutes.DOWNLOAD, "resource_id", resource.id(), "resource_type",
						resource.str("resource_type"), "alias_name", resource.str("alias_name")));
	}

	// ---- union resources (the third level, an org's resources; the first two are UnionRoutes') ----

	/**
	 * getThreeLevelMenuOfOrgResource: the resources shared to an org of the union (shares of type
	 * 1), for the union's admin or a member of one of its orgs; each carries the union's id.
	 */
	private List<Row> unionOrgResources(Request request, String user) {
		int allianceId = request.intParam("alliance_id", 0);
		int orgId = request.intParam("org_id", 0);
		List<Row> rows = new ArrayList<Row>();
		if (!UnionRoutes.isMemberOrg(server.store, allianceId, orgId) || !inUnion(allianceId, user)) {
			return rows;
		}
		for (Row share : shares().where("share_type", TO_ORG, "share_obj_org", orgId)) {
			Row resource = resources().get(share.num("resource_id"));
			if (resource != null) {
				rows.add(shown(resource, share, user).with("alliance_id", allianceId));
			}
		}
		return rows;
	}

	private boolean inUnion(int allianceId, String user) {
		if (UnionRoutes.isAdmin(server.store, allianceId, user)) {
			return true;
		}
		for (Row org : OrgRoutes.joinedOrgs(server.store, user)) {
			if (UnionRoutes.isMemberOrg(server.store, allianceId, org.id())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * adminRemoveOrgResource: the union's admin takes a resource out of a member org's share (the
	 * org's shares of it go); "2" for anyone else, an org not in the union or no such share.
	 */
	private Answer removeFromUnion(Request request, String user) {
		int allianceId = request.intParam("alliance_id", 0);
		int orgId = request.intParam("org_id", 0);
		List<Row> gone = shares().where("resource_id", request.intParam("resource_id", 0), "share_type", TO_ORG,
				"share_obj_org", orgId);
		if (!UnionRoutes.isAdmin(server.store, allianceId, user) || !UnionRoutes.isMemberOrg(server.store, allianceId,
				orgId) || gone.isEmpty()) {
			return Answer.state("2");
		}
		for (Row share : gone) {
			shares().delete(share.id());
		}
		return Answer.ok();
	}
}
