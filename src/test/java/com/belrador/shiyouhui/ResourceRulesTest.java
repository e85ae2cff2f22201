/*
 * Checks the rules for resources from both sides: the routes' JSON answers and the app's screens,
 * run under Robolectric against the in-process BackendServer. Every test makes fresh users and a
 * tag from System.nanoTime, so each search matches only that test's own resources. Resources are
 * uploaded, shared and logged in through the static helpers of ResourceJobsTest. Its instance
 * opens the screens, and TestEnv reads the stored rows back. The private helpers turn answers into
 * a state string or a list of names, so one assertEquals can compare them.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.view.View;
import android.widget.EditText;

import com.belrador.shiyouhui.ui.activity.detail.MyRescourcesChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.PaySetChoicesUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UploadResourceUI;
import com.belrador.shiyouhui.ui.adapter.SourcePagerAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Row;

/**
 * The rules the resource jobs rest on: who is shown which resources, a paid download without
 * enough balance, only the owner edits, deletes or shares, an upload with no file, duplicate and
 * self shares.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ResourceRulesTest {

	/**
	 * Used only for its screen-opening methods. JUnit 4 makes a new test instance for every test,
	 * so no screen state carries from one test to the next.
	 */
	private final ResourceJobsTest screens = new ResourceJobsTest();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each starts with TestEnv started.
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, passing or failing, so JournalJobsTest.settle is called before
		// the next test's setUp.
		JournalJobsTest.settle();
	}

	@Test
	public void eachUserSeesOnlyWhatIsSharedToThemToEveryoneOrToTheirOrgs() throws Exception {
		String owner = TestEnv.newUser("吕老师", "rule01", TestEnv.newPhone());
		String member = TestEnv.newUser("施老师", "rule01", TestEnv.newPhone());
		String stranger = TestEnv.newUser("张老师", "rule01", TestEnv.newPhone());
		// The remainder keeps the suffix between 0 and 99999, for example "r1-42017". All three
		// names below end in it, so searching for the tag lists only this test's resources.
		String tag = "r1-" + System.nanoTime() % 100000;
		String[] by = ResourceJobsTest.login(owner, "rule01");
		String[] theirs = ResourceJobsTest.login(member, "rule01");
		// Share type "0" with the member as the only target. The id list ends in a comma, as the
		// routes take it.
		int personal = ResourceJobsTest.shared(by, "p.pdf", 100, "个人" + tag, "shareResource.share_type", "0",
				"shareResource.share_obj_id", member + ",");
		// Uploaded without a share at first; it is shared to the member's org further down.
		int school = ResourceJobsTest.upload(by, "s.pdf", 100, "resource.alias_name", "校本" + tag);
		// Never shared, so only the owner's personal list may show it. That makes three there,
		// against one each in the member's lists.
		ResourceJobsTest.upload(by, "n.pdf", 100, "resource.alias_name", "未分享" + tag);
		// The member creates the org, so the member belongs to it when the owner shares to it with
		// type "1".
		int org = ResourceJobsTest.createOrg(theirs, "育才中学" + tag);
		TestEnv.post("toSetShareOrgResource.html", by, "shareResource.resource_id", "" + school,
				"shareResource.share_type", "1", "share_obj_orgs", org + ",");

		// The member's search finds only the personal share, and the school list only the org
		// share. The owner's own search shows none of them, since none is shared to the owner.
		// Compared as lists, so order and duplicates count.
		assertEquals(list("getSearchAllResource.html", theirs, tag), names("个人" + tag));
		assertEquals(list("getSchoolResource.html", theirs, tag), names("校本" + tag));
		assertEquals(list("getSearchAllResource.html", by, tag), names());
		assertEquals(list("personalResource.html", by, tag).size(), 3);
		// the stranger's screens show none of them, and the server refuses its preview
		String[] strangers = ResourceJobsTest.login(stranger, "rule01");
		// A user with no share, in no org, asks for the personal resource's preview; the answer's
		// state must be "4".
		assertEquals("4", new JSONObject(TestEnv.post("resourcePreView.html", strangers, "id", "" + personal))
				.getString("state"));
		SourcePagerAdapter pages = screens.openResources(stranger, "rule01");
		// Page 0 of the pager. With the tag in groupName, searchUntil repeats the search until the
		// list view is hidden and the list empty.
		final BasePagerFragment all = pages.preparePagers[0];
		((EditText) all.getView().findViewById(R.id.groupName)).setText(tag);
		ResourceJobsTest.searchUntil(all, "the empty list", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return all.listView.getVisibility() == View.GONE && all.list.isEmpty();
			}
		});
		assertEquals(0, all.list.size());
	}

	@Test
	public void aPaidDownloadWithTooLittleBalanceIsRefused() throws Exception {
		String buyer = TestEnv.newUser("孔老师", "rule02", TestEnv.newPhone());
		String owner = TestEnv.newUser("曹老师", "rule02", TestEnv.newPhone());
		String tag = "r2-" + System.nanoTime() % 100000;
		String[] by = ResourceJobsTest.login(owner, "rule02");
		// Shared with type "3" and a price of "5" tokens. The buyer's balance is then set to 2,
		// below that price.
		int id = ResourceJobsTest.shared(by, "贵.pdf", 100, "精品" + tag, "shareResource.share_type", "3",
				"shareResource.is_free", "1", "shareResource.tokens", "5");
		// The balance is changed while holding the store's monitor, the same lock the other
		// helpers take on BackendServer's store.
		synchronized (BackendServer.get().store) {
			TestEnv.user("user_stag", buyer).put("tokens", 2);
		}
		// The buyer's search answers the share row, whose share_id the download route needs
		// alongside the resource id.
		JSONObject share = new JSONObject(TestEnv.post("getSearchAllResource.html",
				ResourceJobsTest.login(buyer, "rule02"), "defaultString", tag)).getJSONArray("resourceList")
				.getJSONObject(0);

		// the server refuses the file without a payment that covers the price
		String[] buyers = ResourceJobsTest.login(buyer, "rule02");
		// Both id lists end in a comma, as the app sends them. The whole answer must be exactly
		// {"state":"2"}.
		assertEquals("{\"state\":\"2\"}", TestEnv.post("batchDownLoadOthersResources.html?defaultString=" + id
				+ ",&shareIdString=" + share.getInt("share_id") + ",&downloadType=DOWNLOAD", buyers));
		// the app's payment screen says so and nothing moves
		SourcesDetailUI detail = screens.openFirst(buyer, "rule02", tag);
		// btn1 starts PaySetChoicesUI, and the next line builds it from the recorded intent.
		detail.findViewById(R.id.btn1).performClick();
		PaySetChoicesUI pay = Robolectric.buildActivity(PaySetChoicesUI.class, TestEnv.started(PaySetChoicesUI.class))
				.setup().get();
		// Committing shows the toast and leaves the screen open. The buyer still has 2 tokens (not
		// 2 − 5) and the owner still 0, so no tokens moved.
		TestEnv.clickAndWaitForToast(pay.findViewById(R.id.commit), "所选账户余额不足");
		assertFalse(pay.isFinishing());
		assertEquals(2, TestEnv.user("user_stag", buyer).num("tokens"));
		assertEquals(0, TestEnv.user("user_stag", owner).num("tokens"));
	}

	@Test
	public void onlyTheOwnerEditsDeletesOrSharesAResource() throws Exception {
		String owner = TestEnv.newUser("严老师", "rule03", TestEnv.newPhone());
		String other = TestEnv.newUser("华老师", "rule03", TestEnv.newPhone());
		String tag = "r3-" + System.nanoTime() % 100000;
		String[] by = ResourceJobsTest.login(owner, "rule03");
		int id = ResourceJobsTest.shared(by, "o.pdf", 100, "原名" + tag, "shareResource.share_type", "3");
		String[] others = ResourceJobsTest.login(other, "rule03");

		// A non-owner's rename, delete and share each answer state "2".
		assertEquals("2", state(TestEnv.post("saveResourceDetail.html", others, "resourceDetail.id", "" + id,
				"resourceDetail.alias_name", "改名")));
		assertEquals("2", state(TestEnv.post("deleteResource.html", others, "objectString", "" + id)));
		assertEquals("2", state(TestEnv.post("toSetShareResource.html", others, "shareResource.resource_id", "" + id,
				"shareResource.share_type", "0", "shareResource.share_obj_id", other + ",")));
		// The owner sharing to themself answers "3". The owner sharing again with the type the
		// resource already has answers "2".
		assertEquals("3", state(TestEnv.post("toSetShareResource.html", by, "shareResource.resource_id", "" + id,
				"shareResource.share_type", "0", "shareResource.share_obj_id", owner + ",")));
		assertEquals("2", state(TestEnv.post("toSetShareResource.html", by, "shareResource.resource_id", "" + id,
				"shareResource.share_type", "3")));
		// After the refused calls the alias is unchanged and exactly one share row remains, the
		// one made when the resource was shared.
		Row stored = TestEnv.first("resources", "id", id);
		assertEquals("原名" + tag, stored.str("alias_name"));
		assertEquals(1, TestEnv.table("shareResources").where("resource_id", id).size());
		// others' detail screen offers neither edit nor share
		SourcesDetailUI detail = screens.openFirst(other, "rule03", tag);
		// For a non-owner, btn4 and btn2 are both GONE on the detail screen.
		assertEquals(View.GONE, detail.findViewById(R.id.btn4).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn2).getVisibility());
	}

	@Test
	public void anUploadWithNoFileChosenIsRefusedByTheApp() throws Exception {
		String stag = TestEnv.newUser("金老师", "rule04", TestEnv.newPhone());
		// Opens the user's own resources on page 0. The title bar's right button starts
		// UploadResourceUI.
		MyRescourcesChoiceUI mine = screens.openMyResources(stag, "rule04", 0);
		mine.findViewById(R.id.bar_right_button).performClick();
		UploadResourceUI upload = Robolectric.buildActivity(UploadResourceUI.class,
				TestEnv.started(UploadResourceUI.class)).setup().get();
		((EditText) upload.findViewById(R.id.resname)).setText("没有文件");
		// Only a name is set and no file is chosen, so the commit shows the toast. No resource row
		// exists for this user afterwards.
		TestEnv.clickAndWaitForToast(upload.findViewById(R.id.bar_right_button), "您还未选择任何资源");
		assertTrue(TestEnv.table("resources").where("user_stag", stag).isEmpty());
	}

	private static String state(String answer) throws Exception {
		// Parses the answer as JSON and returns its "state" as a string; throws if the answer
		// isn't JSON or has no state.
		return new JSONObject(answer).getString("state");
	}

	/**
	 * Builds the expected list in argument order. Called with no arguments it gives an empty list,
	 * which is what a search showing nothing is compared to.
	 */
	private static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}

	/**
	 * The resources' names a list route answers that session for the search text.
	 */
	private static List<String> list(String route, String[] session, String text) throws Exception {
		// The search text goes in page.defaultString. The alias_name of each row in resourceList
		// is collected in the order the server answered.
		JSONObject answer = new JSONObject(TestEnv.post(route, session, "page.defaultString", text));
		JSONArray rows = answer.getJSONArray("resourceList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("alias_name"));
		}
		return names;
	}
}
