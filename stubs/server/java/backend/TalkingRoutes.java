/*
 * Stand-in for the app's backend (which can't be had): talkings on lessons (说课). A talking is a
 * row of "explainLessons" made by its creator from one of their resources (type 3, the resource's
 * id as preparation_lesson_id) or a preparation (types 1 and 2: CoordinaryRoutes.talkable), with a title and an audio
 * ("uploadFile") and/or video ("uploadFile_flv") part; each part is kept as a resource of the
 * creator (resource_id, resource_id_flv), so it is shared, priced and found like any resource.
 * "All talkings" are others' talkings with a part shared so that it reaches the user; watching a
 * part costs the price of that share, paid by the payment order to the creator (the creator and
 * a free share pay nothing). Attachments are rows of "explainLessonExclosures" with their files:
 * only the creator adds and deletes them, whoever the talking reaches lists and downloads them.
 * Only the creator edits and deletes a talking. Teaching files (授课) are rows of
 * "professorInfos": a title, the preparation taught (coType 0 collective, 1 public, 2 a lesson plan
 * of the user's personal lesson books; coId), saved (addType 0) or finished (1), and the files of
 * its four groups (book, tch, test, exer); the preparations offered to teach are the user's own.
 * Only their creator lists, opens, edits and deletes them. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class TalkingRoutes implements Router.Routes {

	public static final String TALKINGS = "explainLessons";
	public static final String EXCLOSURES = "explainLessonExclosures";
	public static final String TEACHINGS = "professorInfos";

	/**
	 * By coType: the collection of the preparations to teach, the field holding their creator,
	 * their title, the key findco answers them under and the field of their file's path.
	 */
	static final String[][] PREPARATIONS = {
			{ "coordinaries", "create_user_stag", "co_title", "coordinaryInfoTOs", "store_path" },
			{ PreparationRoutes.OPENS, "create_user_stag", "co_title", "coordinaryInfoOpens", "file_path" },
			{ PreparationRoutes.LESSONPLANS, null, "resourceName", "coordinaryIndividualLessonplans", "relativePath" } };

	/**
	 * The file groups of a teaching file: the multipart field and the answer's list.
	 */
	static final String[][] GROUPS = { { "bookFile", "bookString" }, { "tchFiles", "tchString" },
			{ "testFiles", "testString" }, { "exerFiles", "exerString" } };

	private final BackendServer server;
	private final ResourceRoutes resources;

	public TalkingRoutes(BackendServer server) {
		this.server = server;
		this.resources = new ResourceRoutes(server);
	}

	public void register(Router router, Tables tables) {
		router.add(this, "getExplainLessonTOListByUserStag", "selectShareExplainLessonList", "deleteExplainLesson",
				"getExplainResourcePath", "commitExplainLesson", "relateResourceAndExplain",
				"commitUploadResourceAndExplain", "preView", "updateUserTokenAndTicketWhenPlayEx",
				"getExplainLessonExclosure", "uploadExplainLessonExclosure", "deleteExplainLessonExclosure",
				"checkDownloadExplainLessonExclosure", "downloadExplainLessonExclosure", "coordinaryProfessorInfo/findco",
				"coordinaryProfessorInfo/findAll", "coordinaryProfessorInfo/save", "coordinaryProfessorInfo/findcoInfo",
				"coordinaryProfessorInfo/deleteById");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		int id = request.intParam("id", 0);
		switch (name) {
		case "getExplainLessonTOListByUserStag":
			return list(request, mine(user, request.param("page.defaultString", "")));
		case "selectShareExplainLessonList":
			return list(request, reaching(user));
		case "deleteExplainLesson":
			return delete(own(id, user));
		case "getExplainResourcePath":
			return documentPath(own(id, user));
		case "preView":
			return preview(talkings().get(id), user);
		case "updateUserTokenAndTicketWhenPlayEx":
			return play(request, user);
		case "getExplainLessonExclosure":
			return exclosures(visible(id, user));
		case "uploadExplainLessonExclosure":
			return addExclosure(own(id, user), request.file("uploadFile"));
		case "deleteExplainLessonExclosure":
			return deleteExclosure(own(id, user), request.intParam("exclosure_id", 0));
		case "checkDownloadExplainLessonExclosure":
			return checkDownload(id, request.intParam("resource_ids", 0), user);
		case "downloadExplainLessonExclosure":
			Row exclosure = exclosure(visible(id, user), request.intParam("resource_ids", 0));
			byte[] data = exclosure == null ? null : server.files.get(exclosure.str("store_path"));
			return data == null ? Answer.error(404) : Answer.bytes(data, FileStore.contentType(exclosure.str("res_name")));
		case "coordinaryProfessorInfo/findco":
			return toTeach(request, user);
		case "coordinaryProfessorInfo/findAll":
			return teachings(request, user);
		case "coordinaryProfessorInfo/save":
			return saveTeaching(request, user);
		case "coordinaryProfessorInfo/findcoInfo":
			return teaching(ownTeaching(id, user));
		case "coordinaryProfessorInfo/deleteById":
			return deleteTeaching(ownTeaching(id, user));
		default:
			return commit(name, request, user);
		}
	}

	private Table talkings() {
		return server.store.table(TALKINGS);
	}

	private Table exclosureTable() {
		return server.store.table(EXCLOSURES);
	}

	private Answer list(Request request, List<Row> rows) {
		return Tables.page(request, rows, "explainLessonList", "create_time", "desc", true);
	}

	/**
	 * The user's talkings whose title holds the text, as the list shows them.
	 */
	private List<Row> mine(String user, String text) {
		List<Row> rows = new ArrayList<Row>();
		for (Row talking : talkings().where("create_user_stag", user)) {
			if (talking.str("title").contains(text)) {
				rows.add(shown(talking));
			}
		}
		return rows;
	}

	/**
	 * Others' talkings with a part shared so that it reaches the user.
	 */
	private List<Row> reaching(String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row talking : talkings().all()) {
			if (!talking.is("create_user_stag", user) && !sharedParts(talking, user).isEmpty()) {
				rows.add(shown(talking));
			}
		}
		return rows;
	}

	/**
	 * The talking with its creator's name and its parts' names and paths (store path + file name).
	 */
	private Row shown(Row talking) {
		Row row = new Row(talking);
		Row owner = server.store.user(talking.str("create_user_stag"));
		row.put("display_name", owner == null ? null : owner.get("display_name"));
		String[][] parts = { { "resource_id", "audio_" }, { "resource_id_flv", "video_" } };
		for (String[] part : parts) {
			Row media = server.store.table(ResourceRoutes.RESOURCES).get(talking.num(part[0]));
			if (media != null) {
				row.put(part[1] + "res_name", media.str("res_name"));
				row.put(part[1] + "w_res_name", media.str("w_res_name"));
				row.put(part[1] + "store_path", folder(media));
			}
		}
		return row;
	}

	/**
	 * The folder of a resource's file, ending with "/" (the app appends the file's name).
	 */
	private static String folder(Row media) {
		String path = media.str("store_path");
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * The talking's parts with the share each reaches the user through (the cheapest): pairs of
	 * { part, share }.
	 */
	private List<Row[]> sharedParts(Row talking, String user) {
		List<Row[]> parts = new ArrayList<Row[]>();
		for (String field : new String[] { "resource_id", "resource_id_flv" }) {
			Row media = server.store.table(ResourceRoutes.RESOURCES).get(talking.num(field));
			Row share = media == null ? null
					: resources.bestShare(media, user, ResourceRoutes.TO_ALL, ResourceRoutes.TO_PERSON,
							ResourceRoutes.TO_ORG);
			if (share != null) {
				parts.add(new Row[] { media, share });
			}
		}
		return parts;
	}

	private Row own(int id, String user) {
		Row talking = talkings().get(id);
		return talking != null && talking.is("create_user_stag", user) ? talking : null;
	}

	/**
	 * The talking when it is the user's or reaches them, null otherwise.
	 */
	private Row visible(int id, String user) {
		Row talking = talkings().get(id);
		if (talking == null || talking.is("create_user_stag", user) || !sharedParts(talking, user).isEmpty()) {
			return talking;
		}
		return null;
	}

	/**
	 * Deletes the talking with its parts (and their shares) and attachments.
	 */
	private Answer delete(Row talking) {
		if (talking == null) {
			return Answer.state("2");
		}
		for (String field : new String[] { "resource_id", "resource_id_flv" }) {
			Row media = server.store.table(ResourceRoutes.RESOURCES).get(talking.num(field));
			if (media != null) {
				for (Row share : server.store.table(ResourceRoutes.SHARES).where("resource_id", media.id())) {
					server.store.table(ResourceRoutes.SHARES).delete(share.id());
				}
				server.files.remove(media.str("store_path"));
				server.store.table(ResourceRoutes.RESOURCES).delete(media.id());
			}
		}
		for (Row exclosure : exclosureTable().where("explain_lesson_id", talking.id())) {
			server.files.remove(exclosure.str("store_path"));
			exclosureTable().delete(exclosure.id());
		}
		talkings().delete(talking.id());
		return Answer.ok();
	}

	/**
	 * The path of the document the talking is about (a resource for type 3, the preparation's for
	 * types 1 and 2): "1" with it, "3" when it is gone.
	 */
	private Answer documentPath(Row talking) {
		Row document = talking == null ? null : server.store.table(talking.num("type") == 3 ? ResourceRoutes.RESOURCES
				: CoordinaryRoutes.COORDINARIES).get(talking.num("preparation_lesson_id"));
		if (document == null || !server.files.has(document.str("store_path"))) {
			return Answer.state("3");
		}
		return Answer.ok("resourcePath", document.str("store_path"));
	}

	/**
	 * A new talking (or, for commitExplainLesson, the user's talking of that source and type
	 * edited) from the multipart TalkingEditUI sends: title, type, the source's id ("id" for a
	 * preparation and an edit, explainLesson_backup.preparation_lesson_id for a resource, or a new
	 * document "uploadFile_w"), the audio and video parts and the attachments.
	 */
	private Answer commit(String name, Request request, String user) {
		int type = request.intParam("type", 0);
		String title = request.param("title", "");
		if (title.length() == 0 || (request.file("uploadFile") == null && request.file("uploadFile_flv") == null
				&& !"commitExplainLesson".equals(name))) {
			return Answer.state("2");
		}
		int source = request.intParam("commitExplainLesson".equals(name) ? "id"
				: "explainLesson_backup.preparation_lesson_id", 0);
		Row talking = "commitExplainLesson".equals(name)
				? talkings().first("create_user_stag", user, "preparation_lesson_id", source, "type", type) : null;
		Row document = null;
		if ("commitUploadResourceAndExplain".equals(name)) {
			document = media(user, request.file("uploadFile_w"));
		} else if (type == 3) {
			document = server.store.table(ResourceRoutes.RESOURCES).get(source);
			if (document == null || !document.is("user_stag", user)) {
				return Answer.state("2");
			}
		} else if (talking == null) {
			document = CoordinaryRoutes.talkable(server.store, source, user, type);
			if (document == null) {
				return Answer.state("2");
			}
		}
		if (talking == null) {
			talking = talkings().insert(Row.of("create_user_stag", user, "type", type, "preparation_lesson_id",
					document != null ? document.id() : source, "subject", document == null ? null
							: document.get("subject"), "create_time", BackendServer.now()));
		}
		talking.put("title", title);
		talking.put("modify_time", BackendServer.now());
		String[][] parts = { { "uploadFile", "resource_id" }, { "uploadFile_flv", "resource_id_flv" } };
		for (String[] part : parts) {
			Row media = media(user, request.file(part[0]));
			if (media != null) {
				talking.put(part[1], media.id());
			}
		}
		List<Request.Upload> attached = request.files.get("exclosureFiles");
		for (int i = 0; attached != null && i < attached.size(); i++) {
			addExclosure(talking, attached.get(i));
		}
		return Answer.ok("id", talking.id());
	}

	/**
	 * A new resource of the user holding the uploaded file, null when none came.
	 */
	private Row media(String user, Request.Upload file) {
		if (file == null || file.data.length == 0) {
			return null;
		}
		String fileName = file.fileName.substring(file.fileName.replace('\\', '/').lastIndexOf('/') + 1);
		Row media = server.store.table(ResourceRoutes.RESOURCES).insert(Row.of("user_stag", user,
				"create_user_stag", user, "res_name", fileName, "w_res_name", fileName, "alias_name", fileName,
				"resource_type", ResourceRoutes.resourceType(fileName), "size", file.data.length, "down_count", 0,
				"is_delete", 0, "create_time", BackendServer.now()));
		String path = "upload/resource/" + user + "/" + media.id() + "/" + fileName;
		media.put("store_path", path);
		server.files.put(path, file.data);
		return media;
	}

	/**
	 * The parts of the talking the user may play, each with its cost (id: the part's id, share_id,
	 * tokens): the creator's own parts cost nothing, others' those shared to them at the share's
	 * price. An audio part's resource_type is "a".
	 */
	private Answer preview(Row talking, String user) {
		List<Row> parts = new ArrayList<Row>();
		List<Row> costs = new ArrayList<Row>();
		if (talking != null) {
			List<Row[]> playable = new ArrayList<Row[]>();
			if (talking.is("create_user_stag", user)) {
				for (String field : new String[] { "resource_id", "resource_id_flv" }) {
					Row media = server.store.table(ResourceRoutes.RESOURCES).get(talking.num(field));
					if (media != null) {
						playable.add(new Row[] { media, null });
					}
				}
			} else {
				playable = sharedParts(talking, user);
			}
			for (Row[] part : playable) {
				Row media = new Row(part[0]);
				media.put("resource_type", part[0].id() == talking.num("resource_id") ? "a" : "v");
				media.put("store_path", folder(part[0]));
				parts.add(media);
				costs.add(Row.of("id", part[0].id(), "share_id", part[1] == null ? 0 : part[1].id(), "tokens",
						part[1] == null ? 0 : ResourceRoutes.price(part[1]), "tickets", 0));
			}
		}
		return Answer.json(Row.of("type", 3, "resourceList", parts, "resourceCostList", costs, "userTicketsList",
				new ArrayList<Row>()));
	}

	/**
	 * Playing a part: its creator and a free share play at once (1); otherwise the share's price
	 * goes from the viewer to the creator by the payment order, or 2 when the balance is short; 3
	 * when the part doesn't reach the viewer.
	 */
	private Answer play(Request request, String user) {
		Row media = server.store.table(ResourceRoutes.RESOURCES).get(request.intParam("expenditureRecordInfo.resource_id", 0));
		if (media == null) {
			return Answer.json(Row.of("state", 3));
		}
		if (media.is("user_stag", user)) {
			return Answer.json(Row.of("state", 1));
		}
		Row share = resources.bestShare(media, user, ResourceRoutes.TO_ALL, ResourceRoutes.TO_PERSON,
				ResourceRoutes.TO_ORG);
		if (share == null) {
			return Answer.json(Row.of("state", 3));
		}
		double price = ResourceRoutes.price(share);
		boolean paid = price == 0 || WalletRoutes.pay(server.store, user, media.str("user_stag"), price, "PLAY",
				request.param("transactionNumber"), Row.of("type", WalletRoutes.PLAY, "resource_id", media.id(),
						"resource_type", media.str("resource_type"), "alias_name", media.str("alias_name")));
		return Answer.json(Row.of("state", paid ? 1 : 2));
	}

	private Answer exclosures(Row talking) {
		List<Row> rows = new ArrayList<Row>();
		if (talking != null) {
			for (Row exclosure : exclosureTable().where("explain_lesson_id", talking.id())) {
				rows.add(new Row(exclosure).with("exclosure_id", exclosure.id()));
			}
		}
		return Answer.ok("resourceList", rows, "nums", rows.size());
	}

	private Answer addExclosure(Row talking, Request.Upload file) {
		if (talking == null || file == null || file.data.length == 0) {
			return Answer.state("2");
		}
		String fileName = file.fileName.substring(file.fileName.replace('\\', '/').lastIndexOf('/') + 1);
		Row exclosure = exclosureTable().insert(Row.of("explain_lesson_id", talking.id(), "user_stag",
				talking.str("create_user_stag"), "res_name", fileName, "resource_type",
				ResourceRoutes.resourceType(fileName), "size", file.data.length, "create_time", BackendServer.now()));
		String path = "upload/explain/" + talking.id() + "/" + exclosure.id() + "/" + fileName;
		exclosure.put("store_path", path);
		server.files.put(path, file.data);
		return Answer.ok("id", exclosure.id());
	}

	private Row exclosure(Row talking, int exclosureId) {
		Row exclosure = exclosureTable().get(exclosureId);
		return talking != null && exclosure != null && exclosure.num("explain_lesson_id") == talking.id() ? exclosure
				: null;
	}

	private Answer deleteExclosure(Row talking, int exclosureId) {
		Row exclosure = exclosure(talking, exclosureId);
		if (exclosure == null) {
			return Answer.state("2");
		}
		server.files.remove(exclosure.str("store_path"));
		exclosureTable().delete(exclosure.id());
		return Answer.ok();
	}

	/**
	 * Whether the attachment may be downloaded: "resources" names it when it is gone,
	 * "resourceList" when the talking doesn't reach the user, both empty when it may.
	 */
	private Answer checkDownload(int id, int exclosureId, String user) {
		List<Row> gone = new ArrayList<Row>();
		List<Row> refused = new ArrayList<Row>();
		if (exclosure(talkings().get(id), exclosureId) == null) {
			gone.add(Row.of("id", exclosureId));
		} else if (visible(id, user) == null) {
			refused.add(Row.of("id", exclosureId));
		}
		return Answer.ok("resources", gone, "resourceList", refused, "resourceDetailList", new ArrayList<Row>());
	}

	// ---- teaching files (授课) ----

	/**
	 * The user's preparations of that kind (type) whose title holds "title", under the kind's key.
	 */
	private Answer toTeach(Request request, String user) {
		int type = request.intParam("type", 0);
		List<Row> rows = type >= 0 && type < PREPARATIONS.length ? preparations(type, user, request.param("title", ""))
				: new ArrayList<Row>();
		String key = type >= 0 && type < PREPARATIONS.length ? PREPARATIONS[type][3] : "coordinaryInfoTOs";
		List<Object> others = new ArrayList<Object>();
		for (String[] kind : PREPARATIONS) {
			if (!kind[3].equals(key)) {
				others.add(kind[3]);
				others.add(new ArrayList<Row>());
			}
		}
		return Tables.page(request, rows, key, "id", "desc", true, new Row(), others.toArray());
	}

	private List<Row> preparations(int type, String user, String title) {
		List<Row> rows = new ArrayList<Row>();
		for (Row preparation : server.store.table(PREPARATIONS[type][0]).all()) {
			if (preparedBy(type, preparation, user) && preparation.str(PREPARATIONS[type][2]).contains(title)) {
				rows.add(preparation);
			}
		}
		return rows;
	}

	/**
	 * Whether the preparation is the user's (a lesson plan by its book's creator).
	 */
	private boolean preparedBy(int type, Row preparation, String user) {
		if (PREPARATIONS[type][1] != null) {
			return preparation.is(PREPARATIONS[type][1], user);
		}
		Row book = server.store.table(PreparationRoutes.BOOKS).get(preparation.num("incoId"));
		return book != null && book.is("createUser", user);
	}

	private Answer teachings(Request request, String user) {
		List<Row> rows = new ArrayList<Row>();
		for (Row teaching : server.store.table(TEACHINGS).where("createrUserStag", user)) {
			if (teaching.str("coTitle").contains(request.param("defaultString", ""))
					&& (!request.has("grade") || teaching.is("grade", request.param("grade")))
					&& (!request.has("subject") || teaching.is("subject", request.param("subject")))) {
				rows.add(teaching.copyWithout(GROUPS[0][1], GROUPS[1][1], GROUPS[2][1], GROUPS[3][1]));
			}
		}
		return Tables.page(request, rows, "coordinaryIndividualLessonplans", "createTime", "desc", true);
	}

	private Row ownTeaching(int id, String user) {
		Row teaching = server.store.table(TEACHINGS).get(id);
		return teaching != null && teaching.is("createrUserStag", user) ? teaching : null;
	}

	/**
	 * A new teaching file, or the user's draft "id" saved again (its files stay, new ones are
	 * added): coTitle, the preparation (coType, coId: one of the user's, or none), addType and the
	 * files of the four groups.
	 */
	private Answer saveTeaching(Request request, String user) {
		Row teaching = request.has("id") ? ownTeaching(request.intParam("id", 0), user) : null;
		int coType = request.has("coType") ? request.intParam("coType", -1) : -1;
		int coId = request.intParam("coId", 0);
		Row preparation = coId > 0 && coType >= 0 && coType < PREPARATIONS.length
				? server.store.table(PREPARATIONS[coType][0]).get(coId) : null;
		if ((request.has("id") && teaching == null) || !request.has("coTitle")
				|| (coId > 0 && (preparation == null || !preparedBy(coType, preparation, user)))) {
			return Answer.state("2");
		}
		if (teaching == null) {
			teaching = server.store.table(TEACHINGS).insert(Row.of("createrUserStag", user, "createTime",
					BackendServer.now()));
			for (String[] group : GROUPS) {
				teaching.put(group[1], new ArrayList<String>());
			}
		}
		Row book = preparation == null || coType != 2 ? preparation
				: server.store.table(PreparationRoutes.BOOKS).get(preparation.num("incoId"));
		teaching.put("coTitle", request.param("coTitle"));
		teaching.put("coType", coId > 0 ? "" + coType : "");
		teaching.put("coId", coId > 0 ? coId : 0);
		teaching.put("isAssociated", coId > 0 ? 1 : 0);
		teaching.put("addType", request.intParam("addType", 0));
		teaching.put("grade", book == null ? null : book.get("grade"));
		teaching.put("subject", book == null ? null : book.get("subject"));
		teaching.put("lessonPlanString", preparation == null ? null : preparation.str(PREPARATIONS[coType][4]));
		for (String[] group : GROUPS) {
			@SuppressWarnings("unchecked")
			List<String> paths = (List<String>) teaching.get(group[1]);
			List<Request.Upload> files = request.files.get(group[0]);
			for (int i = 0; files != null && i < files.size(); i++) {
				Request.Upload file = files.get(i);
				String name = file.fileName.substring(file.fileName.replace('\\', '/').lastIndexOf('/') + 1);
				String path = "upload/teach/" + teaching.id() + "/" + group[0] + "/" + name;
				server.files.put(path, file.data);
				paths.add(path);
			}
		}
		return Answer.ok("id", teaching.id());
	}

	private Answer teaching(Row teaching) {
		if (teaching == null) {
			return Answer.state("2");
		}
		Row answer = Row.of("state", "1", "coordinaryProfessorInfoRe", teaching.copyWithout(GROUPS[0][1], GROUPS[1][1],
				GROUPS[2][1], GROUPS[3][1], "lessonPlanString"), "lessonPlanString", teaching.get("lessonPlanString"));
		for (String[] group : GROUPS) {
			answer.put(group[1], teaching.get(group[1]));
		}
		return Answer.json(answer);
	}

	private Answer deleteTeaching(Row teaching) {
		if (teaching == null) {
			return Answer.state("2");
		}
		for (String[] group : GROUPS) {
			for (Object path : (List<?>) teaching.get(group[1])) {
				server.files.remove((String) path);
			}
		}
		server.store.table(TEACHINGS).delete(teaching.id());
		return Answer.ok();
	}
}
