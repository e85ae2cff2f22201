/*
 * Calls the report endpoints directly over HTTP with TestEnv.post and checks the JSON answers and
 * stored rows against the access and input rules. It covers org reports for someone who does not
 * manage the org, an empty date range, reading and deleting saved reports as another user, and one
 * org search on screen. In the answers, a state of "2" is the refusal the tests expect.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.belrador.shiyouhui.ui.activity.detail.ActReportGetOrgUI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The rules of the report jobs: org reports only over orgs one manages, an empty period gives
 * zeros, saved reports are their saver's, an org name typed with a space is searched.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportRulesTest {

	@Before
	public void setUp() throws Exception {
		// Each test begins on a fresh TestEnv.
		TestEnv.start();
	}

	@Test
	public void anOrgReportOverAnOrgNotManagedIsRefused() throws Exception {
		String owner = TestEnv.newUser("严老师", "rule106", TestEnv.newPhone());
		String member = TestEnv.newUser("华老师", "rule106", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(owner, "rule106", "严家桥实验小学", 2);
		String[] asMember = OrgJobsTest.session(member, "rule106");
		TestEnv.post("requestForJoinOrg.html", asMember, "id", String.valueOf(org));

		// The member belongs to the org but does not manage it, so asking for its report by id is
		// answered with state "2".
		assertEquals("2", new JSONObject(TestEnv.post("selectOrgReportList.html", asMember, "page.id", String.valueOf(org)))
				.getString("state"));
		// Without an org id the member's org-report list is empty rather than refused.
		assertEquals(0, new JSONObject(TestEnv.post("selectOrgReportList.html", asMember)).getInt("nums"));
		assertEquals(0, new JSONObject(TestEnv.post("getUserManageOrgs.html", asMember)).getJSONArray("orgInfoList").length());
		JSONObject own = new JSONObject(TestEnv.post("selectOrgReportList.html", OrgJobsTest.session(owner, "rule106"),
				"page.id", String.valueOf(org)));
		// The owner's report over the same org counts both the owner and the member.
		assertEquals(2, own.getJSONArray("orgReports").getJSONObject(0).getInt("count_member"));
	}

	@Test
	public void anEmptyPeriodGivesZerosNotAnError() throws Exception {
		String stag = TestEnv.newUser("金老师", "rule107", TestEnv.newPhone());
		String[] session = OrgJobsTest.session(stag, "rule107");
		ResourceJobsTest.upload(session, "讲义.pdf", 100, "resource.alias_name", "金的讲义");
		// A range in 2001 lies before anything the new user did, so every column listed in
		// ReportRoutes.PERSON must come back as 0.
		JSONObject past = new JSONObject(TestEnv.post("selectMyReportList.html", session, "page.create_time_start",
				"2001-01-01", "page.create_time_end", "2001-12-31", "page.recent_time", "0")).getJSONObject("personReportInfo");
		for (String column : backend.ReportRoutes.PERSON) {
			assertEquals(column, 0, past.getInt(column));
		}
		// The requested range start is echoed back in the report.
		assertEquals("2001-01-01", past.getString("create_time_start"));
		// With recent_time "1" the window covers the upload and the login just made.
		JSONObject week = new JSONObject(TestEnv.post("selectMyReportList.html", session, "page.recent_time", "1"))
				.getJSONObject("personReportInfo");
		assertEquals(1, week.getInt("count_resource_upload"));
		assertEquals(1, week.getInt("count_login"));
	}

	@Test
	public void savedReportsAreTheirSaversOnlyAndNeedATitle() throws Exception {
		String stag = TestEnv.newUser("魏老师", "rule109", TestEnv.newPhone());
		String other = TestEnv.newUser("陶老师", "rule109", TestEnv.newPhone());
		String[] session = OrgJobsTest.session(stag, "rule109");
		String[] asOther = OrgJobsTest.session(other, "rule109");
		// A title of one space counts as no title and is refused with state "2".
		assertEquals("2", new JSONObject(TestEnv.post("insertPersonReport.html", session, "personReport.title", " "))
				.getString("state"));
		String id = new JSONObject(TestEnv.post("insertPersonReport.html", session, "personReport.title", "魏老师报表",
				"personReport.type", "2")).getString("id");

		// Another user can neither read nor delete the saved report by its id.
		assertEquals("2", new JSONObject(TestEnv.post("selectPersonReportByIdAndUserStag.html", asOther, "personReport.id",
				id)).getString("state"));
		assertEquals("2", new JSONObject(TestEnv.post("deletePersonReport.html", asOther, "personReport.id", id))
				.getString("state"));
		// The other user has saved no org reports, so their list counts 0.
		assertEquals(0, new JSONObject(TestEnv.post("selectOrgReportByUserStag.html", asOther)).getInt("nums"));
		// A personal report's id is refused by the org-report delete even for its own saver, and
		// the next line checks the row is still stored.
		assertEquals("2", new JSONObject(TestEnv.post("deleteOrgReport.html", session, "orgReport.id", id))
				.getString("state"));
		assertNotNull(TestEnv.first("savedReports", "id", Integer.valueOf(id)));
	}

	@Test
	public void anOrgNameTypedWithASpaceIsSearched() throws Exception {
		String stag = TestEnv.newUser("孟老师", "rule108", TestEnv.newPhone());
		OrgJobsTest.newOrg(stag, "rule108", "孟家湾实验小学", 2);
		TestEnv.signIn(stag, "rule108");
		// Built without a start intent; the user signed in above is whose orgs are searched.
		ActReportGetOrgUI orgs = Robolectric.buildActivity(ActReportGetOrgUI.class).setup().get();
		((EditText) orgs.findViewById(R.id.et)).setText("实验 小学");
		// Searching for 实验 小学, with the space, is answered with the 该机构不存在 toast.
		TestEnv.clickAndWaitForToast(orgs.findViewById(R.id.search), "该机构不存在");
	}
}
