/*
 * Stand-in for the app's backend (which can't be had): what the main screen reads on opening. The
 * textbook catalogue behind the app's filters (sections, grades by section, subjects, versions),
 * the update file download/app/version.txt built from the stored app version
 * ({versionCode, have_to, info}; the app prompts only when versionCode is above its own), the
 * class-live switch download/app/classLive.txt and the journals chosen for the home banner. Part
 * of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class CommonRoutes implements Router.Routes {

	private final BackendServer server;

	public CommonRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "selectTeachingBookAllList", "download/app/version.txt", "download/app/classLive.txt");
		tables.list("selectSectionList", "sections", "sectionList").all().orderBy("id", "asc");
		tables.list("selectGradeList", "grades", "gradeList").filter("teachingBookTo.section_id", "section_id").all()
				.orderBy("id", "asc");
		tables.list("selectSubjectList", "subjects", "subjectList").all().orderBy("id", "asc");
		tables.list("selectVersionList", "versions", "versionList").all().orderBy("id", "asc");
		tables.list("selectRollJournal", "journals", "journals").where("is_select_roll", 1)
				.withUser("create_user_stag");
	}

	@Override
	public Answer handle(String name, Request request) {
		if ("selectTeachingBookAllList".equals(name)) {
			return catalogue(request);
		} else if ("download/app/version.txt".equals(name)) {
			Row version = first("appVersion");
			return Answer.json(Row.of("versionCode", version.num("versionCode"), "have_to", version.num("have_to"),
					"info", version.str("info") == null ? "" : version.str("info")));
		} else {
			Row live = first("classLive");
			return Answer.json(Row.of("openFlag", live.is("openFlag", true) ? "true" : "false",
					"address", live.str("address") == null ? "" : live.str("address")));
		}
	}

	/**
	 * The one row of a settings collection, an empty row when the seed has none.
	 */
	private Row first(String table) {
		List<Row> rows = server.store.table(table).all();
		return rows.isEmpty() ? new Row() : rows.get(0);
	}

	/**
	 * The whole catalogue; with "section" (a section's name) only that section's grades.
	 */
	private Answer catalogue(Request request) {
		Row section = request.has("section") ? server.store.table("sections").first("section", request.param("section"))
				: null;
		List<Row> grades = new ArrayList<Row>();
		for (Row grade : server.store.table("grades").all()) {
			if (section == null || grade.is("section_id", section.id())) {
				grades.add(grade);
			}
		}
		return Answer.ok("sectionList", server.store.table("sections").all(), "teachingBookGrades", grades,
				"teachingBookSubjects", server.store.table("subjects").all(),
				"teachingBookVersions", server.store.table("versions").all());
	}
}
