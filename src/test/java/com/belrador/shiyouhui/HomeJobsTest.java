/*
 * Drives the home (work) tab and the discovery screens under Robolectric with a paused looper.
 * Tests sign in through TestEnv, tap grid items, banners, search fields and share buttons, and
 * then check the intents started, the lists loaded and the stored rows. Tests that change shared
 * store rows (the banner flag, the live classroom row) write under the store's monitor and restore
 * the values in finally, so later tests see the defaults. The list helpers count on ListViews that
 * carry a header and a footer, so n data rows report n+2. openLink resolves a browsable VIEW
 * intent through the package manager, and logged reads the shadow log to see what the share
 * service printed.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.ui.activity.DemoLiveActivity;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.EliteSchoolUI;
import com.belrador.shiyouhui.ui.activity.detail.EliteTeacherUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonDetailToOtherUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Row;

/**
 * The home (发现) and discovery jobs J08–J14, each through the app's own screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeJobsTest {

	/**
	 * Set from Robolectric in setUp; used to read the queue of started activities in j12 and to
	 * store credentials in j13.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		JournalJobsTest.settle();
	}

	@Test
	public void j08_greetingRollingJournalsAndTheGrid() throws Exception {
		String[] author = JournalJobsTest.author("严老师");
		int id = JournalJobsTest.publish(author, "严的校本教研", "", 0);
		Row journal = TestEnv.first("journals", "id", id);
		try {
			// the back office marks it for the banner (no screen of the app does)
			synchronized (BackendServer.get().store) {
				// Writes go under the store's monitor, and the finally block resets the flag to 0
				// under it as well, so the banner count seen by later tests is not changed.
				journal.put("is_select_roll", 1);
			}
			AppCenterUI main = TestEnv.signIn(author[0], "jpass1");
			View work = TestEnv.tab(main, 1);
			// The greeting depends on the time of day, which the test does not fix, so any of the
			// three forms is accepted.
			assertTrue(((TextView) work.findViewById(R.id.user)).getText().toString().matches("(上午|下午|晚上)好，严老师!"));
			final ViewPager banner = (ViewPager) work.findViewById(R.id.pager);
			// Exactly one banner item is expected, so no other journal may carry the flag while
			// this runs.
			TestEnv.idleUntil("the rolling journals", new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return banner.getAdapter().getCount() == 1;
				}
			});
			// instantiateItem yields the page view without laying out the pager, so its fields and
			// click can be checked directly.
			View page = (View) banner.getAdapter().instantiateItem(banner, 0);
			assertEquals("严的校本教研", ((TextView) page.findViewById(R.id.title)).getText().toString());
			assertEquals("严老师", ((TextView) page.findViewById(R.id.creater)).getText().toString());
			page.performClick();
			assertEquals(id, TestEnv.started(ShowJournalUI.class).getIntExtra("id", 0));

			// the grids: 备课 opens MainActivity on its page; 校务巡查 is not open yet
			((AdapterView<?>) work.findViewById(R.id.normals)).performItemClick(null, 0, 0);
			assertEquals(0, TestEnv.started(MainActivity.class).getIntExtra("position", -1));
			((AdapterView<?>) work.findViewById(R.id.others)).performItemClick(null, 3, 3);
			assertEquals("该功能即将开放", ShadowToast.getTextOfLatestToast());
		} finally {
			synchronized (BackendServer.get().store) {
				journal.put("is_select_roll", 0);
			}
		}
	}

	@Test
	public void j09_j10_famousTeachersAndSchoolsAndAnotherUsersPage() throws Exception {
		String[] teacher = JournalJobsTest.author("欧阳名师");
		// The author's second entry serves as the one-element session for these posts, as in the
		// share test below.
		TestEnv.post("redifyUserDetails.html", new String[] { teacher[1] }, "detailUser.introduction", "三十年语文教学",
				"detailUser.location_province", "湖南省", "detailUser.location_city", "长沙市");
		TestEnv.post("insertLableTag", new String[] { teacher[1] }, "lable", "语文");
		int org = JournalJobsTest.org(teacher, "欧阳名校");
		JournalJobsTest.publish(teacher, "欧阳的作文课", "", 0);
		// A fresh user with no verification, used below to check that the verified mark stays
		// GONE.
		TestEnv.newUser("欧阳新人", "hpass3", TestEnv.newPhone());
		String[] me = JournalJobsTest.author("学生家长");
		TestEnv.signIn(me[0], "jpass1");

		// 名师 and 名校 as WorkFragment would open them (its grid never reaches them)
		EliteTeacherUI teachers = Robolectric.buildActivity(EliteTeacherUI.class).setup().get();
		final ListView rows = ((PullToRefreshListView) teachers.findViewById(R.id.list))
				.getRefreshableView();
		loaded(rows);
		// J10: the teacher's page, verified, and a new user's, not
		PersonDetailToOtherUI person = page(teachers, rows, "欧阳名师");
		assertEquals("三十年语文教学", ((TextView) person.findViewById(R.id.desc)).getText().toString());
		// Province and city are joined with no separator.
		assertEquals("湖南省长沙市", ((TextView) person.findViewById(R.id.location)).getText().toString());
		assertEquals(View.VISIBLE, person.findViewById(R.id.authed).getVisibility());
		// One label was added through insertLableTag, so the label grid must hold exactly one
		// item.
		assertEquals(1, ((AdapterView<?>) person.findViewById(R.id.lables)).getAdapter().getCount());
		assertEquals(View.GONE, page(teachers, rows, "欧阳新人").findViewById(R.id.authed).getVisibility());

		EliteSchoolUI schools = Robolectric.buildActivity(EliteSchoolUI.class).setup().get();
		final ListView orgs = ((PullToRefreshListView) schools.findViewById(R.id.list))
				.getRefreshableView();
		loaded(orgs);
		((EditText) schools.findViewById(R.id.input)).setText("欧阳名校");
		schools.findViewById(R.id.search).performClick();
		TestEnv.idleUntil("the school found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// 3 counts the header, the one school found and the footer.
				return orgs.getAdapter().getCount() == 3;
			}
		});
		assertTrue(TestEnv.first("orgs", "id", org) != null);
	}

	/**
	 * Waits for the first (unsearched) page: at least one row between the list's header and footer.
	 */
	private static void loaded(final ListView rows) throws Exception {
		TestEnv.idleUntil("the first page", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The header and footer count as rows, so any data row makes the count exceed 2.
				return rows.getAdapter().getCount() > 2;
			}
		});
	}

	/**
	 * Searches 名师 for the name, taps the one row found and waits for that user's page.
	 */
	private static PersonDetailToOtherUI page(EliteTeacherUI teachers, final ListView rows, final String name)
			throws Exception {
		((EditText) teachers.findViewById(R.id.input)).setText(name);
		teachers.findViewById(R.id.search).performClick();
		TestEnv.idleUntil("the teacher found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Requires exactly one result, named as searched, so an earlier list with other
				// rows cannot satisfy the wait.
				return rows.getAdapter().getCount() == 3 && name.equals(((TextView) rows.getAdapter()
						.getView(1, null, rows).findViewById(R.id.name)).getText().toString());
			}
		});
		// The view made by getView is clicked directly; its click is expected to start the user's
		// page, which is then built from that intent.
		rows.getAdapter().getView(1, null, rows).performClick();
		final PersonDetailToOtherUI person = Robolectric.buildActivity(PersonDetailToOtherUI.class,
				TestEnv.started(PersonDetailToOtherUI.class)).setup().get();
		TestEnv.idleUntil("the user's page", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return name.equals(((TextView) person.findViewById(R.id.bar_title)).getText().toString());
			}
		});
		return person;
	}

	@Test
	public void j11_theAppraisalOpensItsPageWithAOneTimeLogin() throws Exception {
		String stag = TestEnv.newUser("测评老师", "hpass1", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(stag, "hpass1");
		View work = TestEnv.tab(main, 1);
		((AdapterView<?>) work.findViewById(R.id.others)).performItemClick(null, 4, 4);
		Intent toPage = TestEnv.started(URLPreviewUI.class);
		String url = toPage.getStringExtra("content");
		// The link carries a password parameter first and ends with the user's stag as username.
		assertTrue(url, url.startsWith(TestEnv.baseUrl() + "appraisal/simulation/index?password=")
				&& url.endsWith("&username=" + stag));
		URLPreviewUI preview = Robolectric.buildActivity(URLPreviewUI.class, toPage).setup().get();
		assertEquals(url, shadowOf((WebView) preview.findViewById(R.id.wv)).getLastLoadedUrl());
		String path = url.substring(TestEnv.baseUrl().length());
		// The same path is fetched twice: the first request must welcome the user and the second
		// must fail to log in, so the password in the link works once.
		assertTrue(new String(TestEnv.get(path), "UTF-8").contains("测评老师，欢迎参加测评"));
		assertTrue(new String(TestEnv.get(path), "UTF-8").contains("登录失败"));
	}

	@Test
	public void j11_anOutsidePageGetsNoLoginSession() throws Exception {
		String stag = TestEnv.newUser("外链老师", "hpass1", TestEnv.newPhone());
		TestEnv.signIn(stag, "hpass1");
		String outside = "http://appraisal.example.com/index?username=" + stag;
		Robolectric.buildActivity(URLPreviewUI.class, new Intent().putExtra("content", outside)).setup();
		// A page on a host other than the app's server must receive no cookie after the preview
		// opens it.
		assertNull(CookieManager.getInstance().getCookie(outside));
	}

	@Test
	public void j12_theSmartClassroomOpensOnlyWhenTheServerSaysOpen() throws Exception {
		String stag = TestEnv.newUser("直播老师", "hpass2", TestEnv.newPhone());
		// The first classLive row; its openFlag and address are restored in finally.
		Row live = TestEnv.table("classLive").all().get(0);
		try {
			AppCenterUI main = TestEnv.signIn(stag, "hpass2");
			View work = TestEnv.tab(main, 1);
			// closed: the icon (its listener set by the first check's answer) opens nothing
			TestEnv.idleUntilAnswered();
			work.findViewById(R.id.live).performClick();
			TestEnv.idleUntilAnswered();
			assertNull(shadowOf(app).getNextStartedActivity());

			synchronized (BackendServer.get().store) {
				// With the row marked open and given an address, the next click must start
				// DemoLiveActivity with that address.
				live.put("openFlag", "true");
				live.put("address", "rtmp://live.example/classroom/1");
			}
			work.findViewById(R.id.live).performClick();
			Intent toLive = TestEnv.started(DemoLiveActivity.class);
			assertEquals("rtmp://live.example/classroom/1", toLive.getStringExtra("address"));
			DemoLiveActivity demo = Robolectric.buildActivity(DemoLiveActivity.class, toLive).setup().get();
			assertEquals("智慧教室", ((TextView) ((android.view.ViewGroup) demo.findViewById(R.id.title_bar)).getChildAt(0))
					.getText().toString());
		} finally {
			synchronized (BackendServer.get().store) {
				live.put("openFlag", "false");
				live.put("address", "");
			}
		}
	}

	@Test
	public void j13_j14_shareAResourceAndOpenSharedLinks() throws Exception {
		String[] author = JournalJobsTest.author("田老师");
		String ownerStag = author[0];
		String[] owner = { author[1] };
		int resource = ResourceJobsTest.upload(owner, "识字卡片.pdf", 2000, "resource.alias_name", "识字卡片");

		// J14: the owner shares it from its detail screen; the hash is stored, the share service cancels
		TestEnv.signIn(ownerStag, "jpass1");
		Row stored = TestEnv.first("resources", "id", resource);
		// the bean its list hands on, from the stored row
		ResourceList item = GsonUtils.fromJson(new Gson().toJson(stored), ResourceList.class);
		SourcesDetailUI detail = Robolectric.buildActivity(SourcesDetailUI.class,
				new Intent().putExtra("itemInfo", item).putExtra("mine", true)).setup().get();
		detail.findViewById(R.id.bar_right_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The share service reports through the log; the wait ends when it has logged a cancel
		// line.
		TestEnv.idleUntil("the share service's answer", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return logged("onCancel=") != null;
			}
		});
		// Type 5 with the resource id finds the stored share row, and the logged URL must carry
		// its hash and the same type.
		String hash = TestEnv.first("shareMobiles", "user_stag", ownerStag, "type", 5, "ob_id", resource).str("hash");
		String link = logged("share_url=");
		assertEquals("http://www.share-site.example/shareIndex.html?hash=" + hash + "&type=5", link);

		// J13: another user opens that link; the system hands it to the activity that takes it
		String[] reader = JournalJobsTest.author("钱家长");
		// Credentials are stored so the splash flow can sign the reader in before showing the
		// shared resource.
		SharedUtils.putString(app, "username", reader[0]);
		SharedUtils.putString(app, "password", "jpass1");
		openLink(link);
		// The main screen the splash started is built so it goes on to start the detail screen for
		// the shared resource.
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		ResourceList opened = (ResourceList) TestEnv.started(SourcesDetailUI.class).getSerializableExtra("itemInfo");
		assertEquals(resource, opened.id);
		assertEquals("识字卡片", opened.alias_name);
		assertEquals("田老师", opened.display_name);
		// a main screen made again while the detail is open finishes instead of opening the share again
		assertTrue(Robolectric.buildActivity(AppCenterUI.class).setup().get().isFinishing());
	}

	/**
	 * Opens the link as the system does: a VIEW intent with category BROWSABLE, handed to the
	 * activity that takes it, which must be SplashActivity.
	 */
	static void openLink(String link) {
		Application app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// MATCH_DEFAULT_ONLY limits the search to activities that declare the default category, as
		// a browser tap requires.
		ResolveInfo taker = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("no activity takes " + link, taker);
		assertEquals(SplashActivity.class.getName(), taker.activityInfo.name);
		// setClassName makes the intent explicit so the resolved activity is built with the link
		// as its data.
		Robolectric.buildActivity(SplashActivity.class, view.setClassName(app, taker.activityInfo.name)).setup();
	}

	/**
	 * What the app's log holds after the prefix, its latest such line.
	 */
	static String logged(String prefix) {
		String found = null;
		// Every log item is scanned and found is overwritten on each match, so the latest line
		// wins; null is returned when none starts with the prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.startsWith(prefix)) {
				found = item.msg.substring(prefix.length());
			}
		}
		return found;
	}
}
