/*
 * Drives the report screens through signed-in users and checks what the report activities draw,
 * save and download against the rows the server store keeps. Each test first builds its users,
 * orgs, uploads and activities over HTTP with TestEnv.post or the resource helpers. It then opens
 * ReportUI on a tab, ticks columns, presses 生成报表 and builds ShowReportUI from the intent that
 * click started. It waits on the looper until the list's adapter holds rows, and compares the
 * cells with counts read back from TestEnv tables. openReports, orgReportRows, cells, save, logins
 * and join are shared by the tests.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.ReportUI;
import com.belrador.shiyouhui.ui.activity.detail.ActReportGetOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgMemberReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgPerReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.PreGoupReportItemsUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Row;

/**
 * The report jobs J106–J109, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportJobsTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh TestEnv, so users and orgs made in one test are not seen
		// by the next.
		TestEnv.start();
	}

	/**
	 * Signs in and opens Mine → 报表 (ReportUI) on that tab.
	 */
	static ReportUI openReports(String stag, String password, int tab) throws Exception {
		// Lets any request still on its way be answered before signing in, so the sign-in does not
		// race a pending answer.
		TestEnv.idleUntilAnswered();
		// Tab 2 of the main screen holds the 报表 entry. The click only records the start intent, so
		// the next line has to build the activity itself.
		TestEnv.tab(TestEnv.signIn(stag, password), 2).findViewById(R.id.report).performClick();
		// Robolectric does not launch started activities, so ReportUI is built by hand from the
		// intent that TestEnv.started returns for it.
		ReportUI reports = Robolectric.buildActivity(ReportUI.class, TestEnv.started(ReportUI.class)).setup().get();
		// The tab index picks the report kind used by the callers: 0 for org reports, 1 for
		// personal, 2 for activity, 3 for saved reports.
		reports.pager.setCurrentItem(tab);
		TestEnv.idleUntilAnswered();
		return reports;
	}

	/**
	 * The texts of a report row's cells (the report_text_item frames of the layout).
	 */
	static String[] cells(LinearLayout row) {
		// One entry per child of the row, so the array length equals the number of columns drawn.
		String[] texts = new String[row.getChildCount()];
		for (int i = 0; i < texts.length; i++) {
			// Every child must be a FrameLayout whose first child is a TextView; any other layout
			// makes the casts throw ClassCastException.
			texts[i] = ((TextView) ((FrameLayout) row.getChildAt(i)).getChildAt(0)).getText().toString();
		}
		return texts;
	}

	/**
	 * 保存 on ShowReportUI: the name asked for, 确定, the app's answer.
	 */
	static void save(ShowReportUI report, String title) throws Exception {
		// The dialog showing now is kept so that waitForDialog can tell the name prompt apart from
		// an older dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		report.findViewById(R.id.save).performClick();
		AlertDialog named = TestEnv.waitForDialog(before, "输入报表名称：");
		((EditText) shadowOf(named).getView()).setText(title);
		named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returns only after the success toast, so callers may read savedReports right away.
		TestEnv.waitForToast("保存报表成功");
	}

	/**
	 * How many times the account logged in, as the store recorded it.
	 */
	static String logins(String stag) {
		// Counts rows in the logins table for that user, as a string because the report cells hold
		// text.
		return String.valueOf(TestEnv.table("logins").where("user_stag", stag).size());
	}

	@Test
	public void j107_personalReportShowsMyFiguresAndIsSaved() throws Exception {
		String stag = TestEnv.newUser("汪老师", "pass107", TestEnv.newPhone());
		// One upload made before the screens are opened; values[10] below expects exactly this
		// one.
		ResourceJobsTest.upload(ResourceJobsTest.login(stag, "pass107"), "教案.pdf", 100, "resource.alias_name", "汪的教案");

		// 个人报表: 全选, 生成报表 (any time)
		View choices = ((BasePagerFragment<?>) openReports(stag, "pass107", 1).adapter.pagers[1]).getView();
		choices.findViewById(R.id.pickall).performClick();
		choices.findViewById(R.id.create_report).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		LinearLayout main = (LinearLayout) report.findViewById(R.id.main);
		// The report's figures are in the last child of R.id.main; with every box ticked it has 17
		// cells.
		String[] values = cells((LinearLayout) main.getChildAt(main.getChildCount() - 1));
		assertEquals(17, values.length);
		assertEquals("1", values[10]); // 上传资源数
		// Both the login made for the upload and the one made by openReports are counted, so the
		// store's row count is compared rather than a fixed number.
		assertEquals(logins(stag), values[14]); // 登录次数: the other phone's and this one's
		assertEquals("0", values[5]); // 完成的说课数

		save(report, "汪老师的报表");
		Row saved = TestEnv.first("savedReports", "user_stag", stag);
		assertEquals("汪老师的报表", saved.str("title"));
		// type is compared with the number the store recorded for a personal report saved from
		// this screen.
		assertEquals(6, saved.num("type"));
		// The saved row keeps the ticked columns as flags, so count_login is "1" here, not the
		// login count.
		assertEquals("1", saved.str("count_login"));
	}

	@Test
	public void j107_aNewPersonalReportDownloadsTheColumnChosen() throws Exception {
		String stag = TestEnv.newUser("鲍老师", "pass107", TestEnv.newPhone());

		// 个人报表: only 发布听课数, 生成报表, 下载 under a name: the sheet has that column
		View choices = ((BasePagerFragment<?>) openReports(stag, "pass107", 1).adapter.pagers[1]).getView();
		// Only one box is ticked, so the sheet's header line starts with that column and then
		// create_time.
		choices.findViewById(R.id.lis_created).performClick();
		choices.findViewById(R.id.create_report).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		final File file = new File(DownloadUtils.DOWN_REPORT, "鲍老师听课.xls");
		// The file is removed before downloading so the wait below only passes for a file written
		// by this download.
		file.delete();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		report.findViewById(R.id.download).performClick();
		AlertDialog named = TestEnv.waitForDialog(before, "保存文件名称");
		((EditText) shadowOf(named).getView()).setText("鲍老师听课");
		named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the downloaded sheet", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return file.length() > 0;
			}
		});
		// The file already has bytes; this lets the rest of the download's answers finish before
		// the file is read.
		TestEnv.idleUntilAnswered();
		// The first line of the sheet is the title, the second holds the tab-separated column
		// names.
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
		file.delete();
		assertTrue(lines[1], lines[1].startsWith("count_shared_lesson\tcreate_time"));
	}

	@Test
	public void j106_orgTotalsOfTheChosenColumnsAndSaved() throws Exception {
		String admin = TestEnv.newUser("钟老师", "pass106", TestEnv.newPhone());
		String member = TestEnv.newUser("殷老师", "pass106", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(admin, "pass106", "钟祥市第一中学", 2);
		String[] asMember = OrgJobsTest.session(member, "pass106");
		// The member joins the admin's open org, so the org counts two members and the member's
		// two uploads.
		TestEnv.post("requestForJoinOrg.html", asMember, "id", String.valueOf(org));
		ResourceJobsTest.upload(asMember, "试卷.pdf", 100, "resource.alias_name", "期中试卷");
		ResourceJobsTest.upload(asMember, "课件.pdf", 100, "resource.alias_name", "分数课件");

		// 机构报表 → 机构综合报表: 机构名称, 成员数, 资源数, 登录次数 → 生成报表
		View menu = ((BasePagerFragment<?>) openReports(admin, "pass106", 0).adapter.pagers[0]).getView();
		menu.findViewById(R.id.org_report).performClick();
		OrgReportItemsUI items = Robolectric.buildActivity(OrgReportItemsUI.class, TestEnv.started(OrgReportItemsUI.class))
				.setup().get();
		// Four columns ticked in this order; the header and row cells below follow the same order.
		for (int id : new int[] { R.id.org_name, R.id.member_count, R.id.res_count, R.id.login_count }) {
			items.findViewById(id).performClick();
		}
		items.findViewById(R.id.create_report).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		final ListView rows = (ListView) report.findViewById(R.id.listview);
		TestEnv.idleUntil("the org's row", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Two entries means the org's single row plus the list's footer.
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
			}
		});
		assertEquals("机构名称", cells((LinearLayout) report.findViewById(R.id.tab))[0]);
		assertEquals("资源数", cells((LinearLayout) report.findViewById(R.id.tab))[2]);
		String[] row = cells((LinearLayout) rows.getAdapter().getView(0, null, rows));
		assertEquals("钟祥市第一中学", row[0]);
		assertEquals("2", row[1]); // members
		assertEquals("2", row[2]); // the member's two resources
		// The login cell is the sum over both members. For example, with 2 logins for the admin
		// and 1 for the member it must read "3".
		assertEquals(String.valueOf(Integer.parseInt(logins(admin)) + Integer.parseInt(logins(member))), row[3]);

		save(report, "钟祥一中综合");
		Row saved = TestEnv.first("savedReports", "user_stag", admin);
		assertEquals(1, saved.num("type"));
		// As with personal reports, the saved row keeps column flags: res_count was ticked ("1"),
		// online time was not ("0").
		assertEquals("1", saved.str("count_resource"));
		assertEquals("0", saved.str("count_online"));
	}

	/**
	 * A report row that the list draws again in its own view (a scroll, 加载更多) holds its cells
	 * once, not those drawn before as well.
	 */
	@Test
	public void j106_aReportRowDrawnAgainInItsViewKeepsItsCells() throws Exception {
		String admin = TestEnv.newUser("岳老师", "pass126", TestEnv.newPhone());
		OrgJobsTest.newOrg(admin, "pass126", "岳阳市第三中学", 2);
		View menu = ((BasePagerFragment<?>) openReports(admin, "pass126", 0).adapter.pagers[0]).getView();
		ListView rows = orgReportRows(menu, R.id.org_report, OrgReportItemsUI.class, R.id.org_name);
		assertEquals(2, rows.getAdapter().getCount()); // the org's row and the footer
		// A null convertView makes the adapter build a new row.
		LinearLayout row = (LinearLayout) rows.getAdapter().getView(0, null, rows);
		String[] drawn = cells(row);
		assertEquals("岳阳市第三中学", drawn[0]);
		// Passing the row back in as convertView is how a ListView reuses it on a scroll. If the
		// adapter added cells without clearing the old ones, the row would hold eight cells
		// instead of four and the next check would fail.
		rows.getAdapter().getView(0, row, rows);
		assertEquals(java.util.Arrays.asList(drawn), java.util.Arrays.asList(cells(row)));
	}

	/**
	 * With 所在地 ticked, a row whose province is 不限 keeps an empty location cell, so the cells
	 * after it stay under their headers.
	 */
	@Test
	public void j106_aRowWithAnUnrestrictedProvinceKeepsItsLocationCell() throws Exception {
		String admin = TestEnv.newUser("祁老师", "pass127", TestEnv.newPhone());
		// The org is created with 不限 for province, city and town, so its location cell is drawn
		// empty.
		TestEnv.post("createOrg.html", OrgJobsTest.session(admin, "pass127"), "orgInfo.org_name", "祁县第一中学",
				"orgInfo.org_province", "不限", "orgInfo.org_city", "不限", "orgInfo.org_town", "不限", "orgInfo.join_type", "2");
		View menu = ((BasePagerFragment<?>) openReports(admin, "pass127", 0).adapter.pagers[0]).getView();
		ListView rows = orgReportRows(menu, R.id.org_report, OrgReportItemsUI.class, R.id.org_name, R.id.area,
				R.id.member_count);
		String[] row = cells((LinearLayout) rows.getAdapter().getView(0, null, rows));
		// The header row sits in R.id.tab of the ShowReportUI that owns the list, reached through
		// the list's context.
		String[] headers = cells((LinearLayout) ((android.app.Activity) rows.getContext()).findViewById(R.id.tab));
		assertEquals(headers.length, row.length);
		// join puts single spaces between cells, so an empty middle cell gives two spaces: name,
		// "", member count 1.
		assertEquals("祁县第一中学  1", join(row, 3));
	}

	/**
	 * Opens that item screen from 机构报表, ticks the boxes, 生成报表, and waits for the report's
	 * rows; returns the first row's cells.
	 */
	static String[] orgReport(View menu, int button, Class<? extends android.app.Activity> screen, int... boxes)
			throws Exception {
		// Only the first row is read; callers get the cells of row 0 even when the report has more
		// rows.
		ListView rows = orgReportRows(menu, button, screen, boxes);
		return cells((LinearLayout) rows.getAdapter().getView(0, null, rows));
	}

	/**
	 * The same as orgReport up to the report's rows; returns its list.
	 */
	static ListView orgReportRows(View menu, int button, Class<? extends android.app.Activity> screen, int... boxes)
			throws Exception {
		// button picks the item screen on the 机构报表 menu, and screen must be the activity class
		// that button starts.
		menu.findViewById(button).performClick();
		android.app.Activity items = Robolectric.buildActivity(screen, TestEnv.started(screen)).setup().get();
		// Each box is clicked once, which ticks it; passing the same id twice would untick it.
		for (int id : boxes) {
			items.findViewById(id).performClick();
		}
		items.findViewById(R.id.create_report).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		final ListView rows = (ListView) report.findViewById(R.id.listview);
		TestEnv.idleUntil("the report's rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// More than one entry means at least one data row besides the footer; the exact
				// count is left to the caller.
				return rows.getAdapter() != null && rows.getAdapter().getCount() > 1;
			}
		});
		return rows;
	}

	@Test
	public void j106_perCapitaPreparationGroupAndMemberReports() throws Exception {
		String admin = TestEnv.newUser("尤老师", "pass116", TestEnv.newPhone());
		String member = TestEnv.newUser("许老师", "pass116", TestEnv.newPhone());
		String[] asAdmin = OrgJobsTest.session(admin, "pass116");
		// createOrg.html answers with the new org's id in JSON.
		int org = new org.json.JSONObject(TestEnv.post("createOrg.html", asAdmin, "orgInfo.org_name", "尤溪县第二中学",
				"orgInfo.join_type", "2", "orgInfo.org_province", "福建省", "orgInfo.org_city", "三明市",
				"orgInfo.org_town", "尤溪县")).getInt("id");
		String[] asMember = OrgJobsTest.session(member, "pass116");
		TestEnv.post("requestForJoinOrg.html", asMember, "id", String.valueOf(org));
		// Four uploads, one for 语文 and three for 数学; the by-subject report below expects 1 and 3.
		for (String alias : new String[] { "一", "二", "三", "四" }) {
			ResourceJobsTest.upload(asMember, alias + ".pdf", 10, "resource.alias_name", "资源" + alias, "resource.subject",
					"一".equals(alias) ? "语文" : "数学");
		}
		// Makes one 备课组 in the org with the admin as its only member, which the pregroup row below
		// shows as 1.
		TestEnv.post("lessonGroup.html", asAdmin, "lessonGroup.group_name", "尤溪二中语文组", "lessonGroup.org_id",
				String.valueOf(org));

		View menu = ((BasePagerFragment<?>) openReports(admin, "pass116", 0).adapter.pagers[0]).getView();
		// 机构人均: 成员数, 人均资源数 (4 resources over 2 members)
		assertEquals("2 2", join(orgReport(menu, R.id.org_per_report, OrgPerReportItemsUI.class, R.id.member_count,
				R.id.res_count), 2));
		// 备课组综合: the group, its first reviewer, its members
		assertEquals("尤溪二中语文组\n" + TestEnv.first("lessonGroups", "group_name", "尤溪二中语文组").str("no") + " 尤老师 1",
				join(orgReport(menu, R.id.pregroup_report, PreGoupReportItemsUI.class, R.id.pregroup_name, R.id.reviewer,
						R.id.member_count), 3));
		// 机构综合 by 学科 (an org must be chosen): one row a subject
		menu.findViewById(R.id.org_report).performClick();
		OrgReportItemsUI items = Robolectric.buildActivity(OrgReportItemsUI.class, TestEnv.started(OrgReportItemsUI.class))
				.setup().get();
		for (int id : new int[] { R.id.org_name, R.id.subject, R.id.res_count }) {
			items.findViewById(id).performClick();
		}
		// Without a chosen org, 生成报表 is refused with this toast and no report screen is started.
		TestEnv.clickAndWaitForToast(items.findViewById(R.id.create_report), "您还没有选择机构");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		items.findViewById(R.id.choose_org).performClick();
		// Picks the first org offered in the 选择机构 dialog; this admin manages one org.
		shadowOf(TestEnv.waitForDialog(before, "选择机构")).clickOnItem(0);
		items.findViewById(R.id.create_report).performClick();
		ShowReportUI bySubject = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup()
				.get();
		final ListView subjects = (ListView) bySubject.findViewById(R.id.listview);
		TestEnv.idleUntil("a row a subject", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Three entries: one row per subject (数学, 语文) and the footer.
				return subjects.getAdapter() != null && subjects.getAdapter().getCount() == 3;
			}
		});
		assertEquals("尤溪县第二中学 数学 3", join(cells((LinearLayout) subjects.getAdapter().getView(0, null, subjects)), 3));
		assertEquals("尤溪县第二中学 语文 1", join(cells((LinearLayout) subjects.getAdapter().getView(1, null, subjects)), 3));
		save(bySubject, "尤溪二中按学科");
		Row saved = TestEnv.first("savedReports", "title", "尤溪二中按学科");
		assertEquals(org, saved.num("org_id"));
		// The by-subject report is saved with the org's id and the literal grouping value
		// "subject".
		assertEquals("subject", saved.str("subject"));

		// 机构成员: names and uploads, one row a member
		String[] first = orgReport(menu, R.id.org_member_report, OrgMemberReportItemsUI.class, R.id.name,
				R.id.res_upload_count);
		// Which member's row comes first depends on how the two stags compare. If the admin's stag
		// sorts first the row is the admin's with 0 uploads, otherwise it is the member's with 4.
		assertEquals(admin.compareTo(member) < 0 ? "尤老师 0" : "许老师 4", join(first, 2));
	}

	@Test
	public void j108_activityReportOfAChosenActivitysParticipants() throws Exception {
		String manager = TestEnv.newUser("温老师", "pass108", TestEnv.newPhone());
		String player = TestEnv.newUser("雷老师", "pass108", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(manager, "pass108", "温州市实验中学", 2);
		String[] asManager = OrgJobsTest.session(manager, "pass108");
		int activity = EvaActivityJobsTest.launch(asManager, org, "温州七年级语文评课", PublicActivityJobsTest.time(5));
		// A second activity of the same org, so the picker offers two and the choice must be made
		// by title.
		EvaActivityJobsTest.launch(asManager, org, "温州另一个活动", PublicActivityJobsTest.time(5));
		String[] asPlayer = OrgJobsTest.session(player, "pass108");
		TestEnv.post("requestForJoinOrg.html", asPlayer, "id", String.valueOf(org));
		TestEnv.post("activity/evaluate/sign", asPlayer, "activity.id", String.valueOf(activity));
		// A user outside the org also signs up; choosing the org later leaves that user out of the
		// report.
		String other = TestEnv.newUser("邹老师", "pass108", TestEnv.newPhone());
		TestEnv.post("activity/evaluate/sign", OrgJobsTest.session(other, "pass108"), "activity.id",
				String.valueOf(activity));

		// 活动报表: 活动名称 → 选择活动, 参赛者姓名, 参赛者机构 → ActReportGetOrgUI, 说课数 → 生成报表
		BasePagerFragment<?> fragment = (BasePagerFragment<?>) openReports(manager, "pass108", 2).adapter.pagers[2];
		View choices = fragment.getView();
		choices.findViewById(R.id.activity_name).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		choices.findViewById(R.id.choose_activity).performClick();
		AlertDialog picker = TestEnv.waitForDialog(before, "选择活动");
		// The picker's order is not fixed, so the wanted activity is found at index 0 or 1.
		int index = "温州七年级语文评课".equals(picker.getListView().getAdapter().getItem(0)) ? 0 : 1;
		shadowOf(picker).clickOnItem(index);
		choices.findViewById(R.id.player_name).performClick();
		choices.findViewById(R.id.player_org).performClick();
		choices.findViewById(R.id.choose_player_org).performClick();
		ActReportGetOrgUI orgs = Robolectric.buildActivity(ActReportGetOrgUI.class, TestEnv.started(ActReportGetOrgUI.class))
				.setup().get();
		((EditText) orgs.findViewById(R.id.et)).setText("温州市实验");
		orgs.findViewById(R.id.search).performClick();
		final ListView found = (ListView) orgs.findViewById(R.id.listview);
		TestEnv.idleUntil("the org found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return found.getAdapter() != null && found.getAdapter().getCount() == 1;
			}
		});
		before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(found).performItemClick(0);
		// Picking an org asks for confirmation in a 提示 dialog before ActReportGetOrgUI finishes
		// with its result.
		OrgJobsTest.confirm(before, "提示");
		OrgJobsTest.waitUntilFinished(orgs);
		// The built activity does not hand its result back by itself, so the fragment's
		// onActivityResult is called with request code 1 and the finished screen's result code and
		// intent.
		fragment.onActivityResult(1, shadowOf(orgs).getResultCode(), shadowOf(orgs).getResultIntent());
		choices.findViewById(R.id.talk_count).performClick();
		choices.findViewById(R.id.create_report).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		final ListView rows = (ListView) report.findViewById(R.id.listview);
		TestEnv.idleUntil("the participants", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() > 1;
			}
		});
		// Two entries: the one participant from the chosen org and the footer.
		assertEquals(2, rows.getAdapter().getCount()); // the participant of that org and the footer
		assertEquals("温州七年级语文评课 雷老师 温州市实验中学 0",
				join(cells((LinearLayout) rows.getAdapter().getView(0, null, rows)), 4));

		save(report, "温州评课活动报表");
		Row saved = TestEnv.first("savedReports", "user_stag", manager);
		assertEquals(7, saved.num("type"));
		assertEquals("温州七年级语文评课", saved.str("activity_title"));
	}

	/**
	 * Joins the first count cells with single spaces. It throws ArrayIndexOutOfBoundsException
	 * when the row has fewer than count cells, and an empty cell leaves two spaces in a row.
	 */
	static String join(String[] cells, int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++) {
			text.append(i == 0 ? "" : " ").append(cells[i]);
		}
		return text.toString();
	}

	@Test
	public void j109_savedReportsReopenDownloadAndDelete() throws Exception {
		String stag = TestEnv.newUser("柳老师", "pass109", TestEnv.newPhone());
		OrgJobsTest.newOrg(stag, "pass109", "柳林县第一中学", 2);
		String[] session = OrgJobsTest.session(stag, "pass109");
		// a personal and an org report saved as ShowReportUI saves them
		TestEnv.post("insertPersonReport.html", session, "personReport.title", "柳老师本月", "personReport.type", "2",
				"personReport.count_login", "1", "personReport.count_resource_upload", "1");
		TestEnv.post("insertOrgReport.html", session, "orgReport.title", "柳林一中综合", "orgReport.type", "1",
				"orgReport.org_name", "0", "orgReport.location_province", "0", "orgReport.count_member", "1");

		final BasePagerFragment<?> saved = (BasePagerFragment<?>) openReports(stag, "pass109", 3).adapter.pagers[3];
		// Waits for the saved-reports list to hold both rows.
		TestEnv.listed(saved, 2);
		ListView list = saved.listView.getRefreshableView();
		// The two rows' order is not fixed; the row whose R.id.isfree label is 个人报表统计 is the
		// personal one and the other is the org report.
		int personal = "个人报表统计".equals(((TextView) OrgJobsTest.row(list, 0).findViewById(R.id.isfree)).getText()
				.toString()) ? 0 : 1;
		assertEquals("机构综合总数统计报表",
				((TextView) OrgJobsTest.row(list, 1 - personal).findViewById(R.id.isfree)).getText().toString());

		// 查看 the org report: its one column (成员数) over the user's org
		OrgJobsTest.row(list, 1 - personal).findViewById(R.id.updata).performClick();
		ShowReportUI org = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		final ListView rows = (ListView) org.findViewById(R.id.listview);
		TestEnv.idleUntil("the org's row", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
			}
		});
		// The org report shows only the member-count column, and the org made above holds just its
		// creator, so the first cell is "1".
		assertEquals("1", cells((LinearLayout) rows.getAdapter().getView(0, null, rows))[0]);

		// 查看 the personal report (no 保存), 下载: the file holds the report's row
		OrgJobsTest.row(list, personal).findViewById(R.id.updata).performClick();
		ShowReportUI report = Robolectric.buildActivity(ShowReportUI.class, TestEnv.started(ShowReportUI.class)).setup().get();
		// A report opened from the saved list hides 保存.
		assertEquals(View.GONE, report.findViewById(R.id.save).getVisibility());
		// With no name prompt here, the download is written under the report's title plus .xls.
		final File file = new File(DownloadUtils.DOWN_REPORT, "柳老师本月.xls");
		file.delete();
		report.findViewById(R.id.download).performClick();
		TestEnv.idleUntil("the downloaded sheet", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return file.length() > 0;
			}
		});
		TestEnv.idleUntilAnswered();
		String sheet = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(sheet, sheet.startsWith("柳老师本月\n"));
		String[] lines = sheet.split("\n");
		// The header line lists the personal report's two flagged columns before create_time.
		assertEquals("count_resource_upload\tcount_login", lines[1].substring(0, lines[1].indexOf("\tcreate_time")));
		// The substring ends before the second-to-last tab, so the last two fields are dropped.
		// For example, "0\t2\tA\tB" becomes "0\t2": no uploads, then the account's login count.
		assertEquals("0\t" + logins(stag), lines[2].substring(0, lines[2].lastIndexOf('\t', lines[2].lastIndexOf('\t') - 1)));
		file.delete();

		// 删除 the org report
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		OrgJobsTest.row(list, 1 - personal).findViewById(R.id.delete).performClick();
		OrgJobsTest.confirm(before, "提示");
		// After the confirmed delete the list is reloaded and must shrink to the personal report.
		TestEnv.listed(saved, 1);
		assertNull(TestEnv.first("savedReports", "user_stag", stag, "title", "柳林一中综合"));
	}
}
