/*
 * Runs each evaluation-activity job as a user would, through the app's screens under Robolectric,
 * and checks the resulting rows in the backend store with TestEnv.first and Row. The static
 * helpers reach a screen by clicking to it: each builds the next activity from the intent
 * TestEnv.started captured, then idles until its requests are answered. Setup that is not under
 * test goes straight to the server routes with TestEnv.post, and Contest bundles that setup for
 * the later jobs. Other job tests reuse these helpers, and these tests in turn use those of
 * OrgJobsTest, PublicActivityJobsTest, EvaluationJobsTest and ResourceJobsTest.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.ui.activity.detail.ActEvaListUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActPlayerPointsUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActPointDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupReviewUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.EvaActivtyUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaRulesUI;
import com.belrador.shiyouhui.ui.activity.detail.UpdateActivityUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.EvaGroupsOrg;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityEvaRuleFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Row;

/**
 * The evaluation / research activity jobs (评课活动), each through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EvaActivityJobsTest {

	/**
	 * JUnit runs this before each test, so each test begins from TestEnv.start.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * After every test, TestEnv.idleUntilAnswered runs once more, so requests a test left in
	 * flight are waited through before the next test starts.
	 */
	@After
	public void settle() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Signs in and opens 发现 → 评课 → the 评课活动 tab, which opens EvaActivtyUI.
	 */
	static EvaActivtyUI openActivities(String stag, String password) throws Exception {
		// Index 4 is the 评课活动 tab of the 评课 screen, and it starts EvaActivtyUI.
		EvaluationJobsTest.openEvaluate(stag, password, 4);
		// The screen is built from the intent the app started, so it gets the same extras it would
		// get on a device.
		EvaActivtyUI activities = Robolectric.buildActivity(EvaActivtyUI.class, TestEnv.started(EvaActivtyUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		return activities;
	}

	/**
	 * Launches an activity as CreateActivityUI sends it (in that org, for 七年级 语文, the sign-up
	 * ending then, the evaluation in ten days); returns its id.
	 */
	static int launch(String[] session, int org, String title, String signEnd) throws Exception {
		// A launch is a save with id 0 and an empty sign-up limit.
		return save(session, 0, org, title, signEnd, "");
	}

	/**
	 * The same as UpdateActivityUI sends it for the activity of that id (launch: 0), with that
	 * sign-up limit ("" none).
	 */
	static int save(String[] session, int id, int org, String title, String signEnd, String limit) throws Exception {
		// Id 0 selects the launch route and sends an empty activity.id; any other id goes to the
		// update route. Spaces in the times become T, so "a b" is sent as "aTb". The evaluation
		// end is always time(10), whatever signEnd is.
		String answer = TestEnv.post(id == 0 ? "activity/evaluate/launch" : "activity/evaluate/update", session,
				"activity.id", id == 0 ? "" : "" + id, "activity.title", title, "activity.desc", "<p>" + title + "</p>",
				"activity.signEndTime", signEnd.replace(" ", "T"), "activity.evaluateEndTime",
				PublicActivityJobsTest.time(10).replace(" ", "T"), "activity.evaluateType", "NOTLIMIT",
				"activity.signLimitNum", limit, "activity.cost", "", "activity.makePublicJudges", "1",
				"activity.makePublicContestant", "1", "activity.locationProvince", "不限", "activity.locationCity", "不限",
				"activity.locationTown", "不限", "activity.orgId", String.valueOf(org), "activity.limitType", "NOTLIMIT",
				"activity.subjects", "语文", "activity.grades", "七年级");
		// Only the launch answer carries a new id, read from its JSON; an update returns the id it
		// was given.
		return id == 0 ? new JSONObject(answer).getInt("id") : id;
	}

	/**
	 * Signs in, opens 评课活动 → 所有活动, searches the title and opens the activity's detail.
	 */
	static ActivityDetailUI openFromAll(String stag, String password, String title) throws Exception {
		EvaActivtyUI activities = openActivities(stag, password);
		// pagers[0] is the 所有活动 page. Its search field and button filter the list by the typed
		// title.
		BasePagerFragment<?> all = activities.adapter.pagers[0];
		((EditText) all.getView().findViewById(R.id.et)).setText(title);
		all.search.performClick();
		PublicActivityJobsTest.waitForRows(all, 1);
		// Position 1 is clicked for the first row, as in every helper here. waitForRows has just
		// made sure the list holds at least one row.
		all.listView.getRefreshableView().performItemClick(null, 1, 0);
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, TestEnv.started(ActivityDetailUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		return detail;
	}

	/**
	 * Signs in, opens 评课活动 → 我管理的活动 and the activity's detail (the first one listed).
	 */
	static ActivityDetailUI openManaged(String stag, String password) throws Exception {
		EvaActivtyUI activities = openActivities(stag, password);
		// The 我管理的活动 page is made current before it is read, so it loads its list.
		activities.pager.setCurrentItem(1);
		BasePagerFragment<?> managed = activities.adapter.pagers[1];
		PublicActivityJobsTest.waitForRows(managed, 1);
		managed.listView.getRefreshableView().performItemClick(null, 1, 0);
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, TestEnv.started(ActivityDetailUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		return detail;
	}

	/**
	 * The entrant signs up for the activity on its detail (我要报名), hands in the resource of that
	 * title through the offered 投稿 (CreateEvaluate: 资源, 发布) and stays on the detail.
	 */
	static ActivityDetailUI signUpAndHandIn(String stag, String password, String activity, String lesson)
			throws Exception {
		ActivityDetailUI detail = openFromAll(stag, password, activity);
		View page = detail.getActivityDetailFragment().getView();
		// The button must read 我要报名 before the click, which fails the helper early if the user has
		// already signed up.
		assertEquals("我要报名", ((TextView) page.findViewById(R.id.bt1)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.bt1).performClick();
		// The sign-up asks for confirmation in a dialog titled 提示; confirming it starts
		// CreateEvaluate.
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CreateEvaluate create = Robolectric.buildActivity(CreateEvaluate.class, TestEnv.started(CreateEvaluate.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		((Spinner) ((ViewGroup) create.findViewById(R.id.res_type)).getChildAt(0)).setSelection(3);
		View row = EvaluationJobsTest.listRow(create, 0);
		// The first resource row must be the lesson of that title, or the wrong resource would be
		// handed in.
		assertEquals(lesson, ((TextView) row.findViewById(R.id.title)).getText().toString());
		TestEnv.clickAndWaitForToast(row.findViewById(R.id.reales), "投稿成功");
		return detail;
	}

	/**
	 * The content of the popup the app shows next.
	 */
	static View popup() throws Exception {
		// Waits until the latest popup window exists and is showing, not just created.
		TestEnv.idleUntil("a popup", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				android.widget.PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return shown != null && shown.isShowing();
			}
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Ticks that value in the screen's grade or subject picker (its multi-choice popup).
	 */
	static void pick(Activity create, int opener, String value) throws Exception {
		// Opening the picker shows its popup, and the loop reads the choices from the popup's
		// grid.
		create.findViewById(opener).performClick();
		GridView choices = (GridView) popup().findViewById(R.id.list);
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// Each position's view is built again through getView. Every box whose text equals the
			// value is ticked; with no match, nothing changes.
			CheckBox box = (CheckBox) choices.getAdapter().getView(i, null, choices).findViewById(R.id.cb);
			if (value.equals(box.getText().toString())) {
				box.setChecked(true);
			}
		}
	}

	@Test
	public void j53_createAnActivityEditItAndCloseIt() throws Exception {
		String stag = TestEnv.newUser("曹老师", "pass53", TestEnv.newPhone());
		OrgJobsTest.newOrg(stag, "pass53", "评课活动中学53", 2);
		EvaActivtyUI activities = openActivities(stag, "pass53");

		// 发起活动 → CreateActivityUI: the app's checks, a video in the description, then the activity
		((RelativeLayout) activities.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		CreateActivityUI create = Robolectric.buildActivity(CreateActivityUI.class, TestEnv.started(CreateActivityUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		// Submitting the empty form must be refused with the missing-title toast before any field
		// is filled.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "请填写活动主题");
		((EditText) create.findViewById(R.id.name)).setText("七年级语文说课比赛53");
		pick(create, R.id.set_grade_range, "七年级");
		pick(create, R.id.set_subject_range, "语文");
		PublicActivityJobsTest.setTime(create, R.id.set_end_time, 5);
		// The evaluation end at offset 3 falls before the sign-up end at offset 5, so commit is
		// refused. Moving it to 10 at the next step removes that refusal.
		PublicActivityJobsTest.setTime(create, R.id.set_act_end_time, 3);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "评课截止时间不可在报名截止时间之前");
		PublicActivityJobsTest.setTime(create, R.id.set_act_end_time, 10);
		// a video for the description, chosen on FolderActivity, goes to the server
		java.io.File video = new java.io.File(com.belrador.shiyouhui.utils.DownloadUtils.DOWNLOAD_ROOTPATH, "开场53.mp4");
		// The download folder may not exist yet, so it is created before the file is written.
		video.getParentFile().mkdirs();
		// A few bytes under an .mp4 name are enough for FolderActivity to list the file and for
		// the upload to carry it.
		java.nio.file.Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		create.findViewById(R.id.video).performClick();
		popup().findViewById(R.id.from_sd).performClick();
		// Choosing 从SD卡 starts FolderActivity for a result, and the same intent later routes the
		// result back.
		org.robolectric.shadows.ShadowActivity.IntentForResult toFolder = shadowOf(create).getNextStartedActivityForResult();
		com.belrador.shiyouhui.utils.folder.FolderActivity folder = Robolectric.buildActivity(
				com.belrador.shiyouhui.utils.folder.FolderActivity.class, toFolder.intent).setup().get();
		android.widget.ListView files = (android.widget.ListView) folder.findViewById(R.id.files);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Only the list item equal to the written File is clicked, and its 提示 confirmation is
			// accepted.
			if (video.equals(files.getAdapter().getItem(i))) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(files).performItemClick(i);
				OrgJobsTest.confirm(before, "提示");
			}
		}
		OrgJobsTest.waitUntilFinished(folder);
		// The folder's result code and intent are handed to CreateActivityUI, as the system would
		// do when FolderActivity finishes.
		shadowOf(create).receiveResult(toFolder.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
		final String me = stag;
		// The upload runs asynchronously, so the test idles until an editorUploads row for this
		// user exists.
		TestEnv.idleUntil("the video on the server", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("editorUploads", "user_stag", me) != null;
			}
		});
		// The file is deleted once the server holds it, so it does not stay in the shared download
		// folder.
		video.delete();
		assertTrue(TestEnv.first("editorUploads", "user_stag", me).str("path").endsWith("开场53.mp4"));
		create.findViewById(R.id.commit).performClick();
		Intent toDetail = TestEnv.started(ActivityDetailUI.class);
		// The row is read once and checked again later by the waits at the update and close steps,
		// which only end once this row reports the changed title and close state.
		final Row activity = TestEnv.first("evaActivities", "title", "七年级语文说课比赛53");
		assertEquals(stag, activity.str("createUser"));
		// The grades are stored as a list, and the one grade ticked in the picker prints as [七年级].
		assertEquals("[七年级]", activity.get("grades").toString());
		assertEquals(TestEnv.first("orgs", "org_name", "评课活动中学53").id(), activity.num("orgId"));

		// the detail (as its manager) → 修改 → UpdateActivityUI
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, toDetail).setup().get();
		final View page = detail.getActivityDetailFragment().getView();
		// The detail's fields arrive asynchronously, so the test waits for the title before it
		// checks the org and buttons.
		TestEnv.idleUntil("the detail", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "七年级语文说课比赛53".equals(((TextView) page.findViewById(R.id.title)).getText().toString());
			}
		});
		assertEquals("组织单位：评课活动中学53", ((TextView) page.findViewById(R.id.org)).getText().toString());
		// For its manager, bt1 offers 设置评价项 instead of 我要报名.
		assertEquals("设置评价项", ((TextView) page.findViewById(R.id.bt1)).getText().toString());
		page.findViewById(R.id.bt2).performClick();
		final UpdateActivityUI update = Robolectric.buildActivity(UpdateActivityUI.class,
				PreparationGroupJobsTest.nextForResult(detail, UpdateActivityUI.class)).setup().get();
		// The org spinner gets its adapter once the orgs are loaded. Committing earlier would send
		// the form without them.
		TestEnv.idleUntil("the orgs", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ((Spinner) update.findViewById(R.id.org)).getAdapter() != null;
			}
		});
		((EditText) update.findViewById(R.id.name)).setText("七年级语文评课比赛53");
		update.findViewById(R.id.commit).performClick();
		TestEnv.idleUntil("the update", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "七年级语文评课比赛53".equals(activity.str("title"));
			}
		});
		// The edit from UpdateActivityUI keeps the evaluation type the create screen chose.
		assertEquals("NOTLIMIT", activity.str("evaluateType"));

		// 我管理的活动: 关闭 → 确定
		activities.pager.setCurrentItem(1);
		final BasePagerFragment<?> managed = activities.adapter.pagers[1];
		// The managed page was loaded before the rename, so it is reloaded to show the new title.
		managed.reLoad();
		PublicActivityJobsTest.waitForRows(managed, 1);
		View row = PublicActivityJobsTest.row(managed, 0);
		assertEquals("主题：七年级语文评课比赛53", ((TextView) row.findViewById(R.id.title)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row.findViewById(R.id.close).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("closed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The wait ends only when the store has isClose set, the page still lists the one
				// activity, and its button has turned to 激活.
				return activity.is("isClose", true) && managed.list.size() == 1
						&& "激活".equals(((TextView) PublicActivityJobsTest.row(managed, 0).findViewById(R.id.close))
								.getText().toString());
			}
		});
	}

	/**
	 * The rule items EvaRulesUI shows at the top level, as "title：desc(总分：n)".
	 */
	static String items(ExpandableListView list) {
		// Each top-level group's desc text is followed by ";". Two items give
		// "一、…(总分：0);二、…(总分：0);", and an empty list gives "".
		StringBuilder items = new StringBuilder();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			items.append(((TextView) adapter.getGroupView(i, false, null, list).findViewById(R.id.desc)).getText())
					.append(";");
		}
		return items.toString();
	}

	/**
	 * Types the name (and description) into the rule dialog now shown and confirms it.
	 */
	static void typeRule(AlertDialog before, String title, String name, String desc) throws Exception {
		// The dialog is found by its title among those opened after before.
		AlertDialog dialog = TestEnv.waitForDialog(before, title);
		((EditText) dialog.findViewById(R.id.et)).setText(name);
		// A null desc leaves the dialog's desc field as it is, which the nested items below rely
		// on.
		if (desc != null) {
			((EditText) dialog.findViewById(R.id.desc)).setText(desc);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void waitForItems(final ExpandableListView list, final String items) throws Exception {
		// The wait ends only on an exact match of the whole string, order and trailing semicolons
		// included.
		TestEnv.idleUntil(items, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return items.equals(items(list));
			}
		});
	}

	@Test
	public void j55_setTheRatingRulesOfAnActivity() throws Exception {
		String stag = TestEnv.newUser("魏老师", "pass55", TestEnv.newPhone());
		// The org id is kept because launch needs it for activity.orgId.
		int org = OrgJobsTest.newOrg(stag, "pass55", "评课活动中学55", 2);
		String[] session = OrgJobsTest.session(stag, "pass55");
		int id = launch(session, org, "初一数学评课55", PublicActivityJobsTest.time(5));

		// 我管理的活动 → the activity → 设置评价项 → EvaRulesUI
		openManaged(stag, "pass55").getActivityDetailFragment().getView().findViewById(R.id.bt1).performClick();
		EvaRulesUI rules = Robolectric.buildActivity(EvaRulesUI.class, TestEnv.started(EvaRulesUI.class)).setup().get();
		ActivityEvaRuleFragment fragment = (ActivityEvaRuleFragment) rules.getSupportFragmentManager()
				.findFragmentById(R.id.rules);
		ExpandableListView list = fragment.rules_list;
		// the bar's 添加评价项 under the list (the rows have an add of their own)
		View addButton = ((ViewGroup) fragment.getView()).getChildAt(1).findViewById(R.id.add);
		TestEnv.idleUntilAnswered();

		// 添加评价项: two items, the first then gets two items under it
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		addButton.performClick();
		typeRule(before, "添加评价项", "教学设计", "目标清楚");
		waitForItems(list, "一、教学设计：目标清楚(总分：0);");
		before = ShadowAlertDialog.getLatestAlertDialog();
		addButton.performClick();
		typeRule(before, "添加评价项", "课堂表现", null);
		waitForItems(list, "一、教学设计：目标清楚(总分：0);二、课堂表现：(总分：0);");
		// Group 0's own add button puts each name under 教学设计 rather than at the top level.
		for (String name : new String[] { "环节安排", "板书" }) {
			before = ShadowAlertDialog.getLatestAlertDialog();
			list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.add).performClick();
			typeRule(before, "添加评价项", name, null);
			TestEnv.idleUntilAnswered();
		}
		Row design = TestEnv.first("evaActivityRules", "activityId", id, "evaluateTitle", "教学设计");
		// Both items were stored with 教学设计's row as their parent.
		assertEquals(2, TestEnv.table("evaActivityRules").where("parentId", design.id()).size());

		// points on the items under the first (设定分值), the second top item renamed, then deleted
		for (int i = 0; i < 2; i++) {
			// Child 0 of group 0 is a nested list of its items. It is fetched again on each pass,
			// so it shows the state after the previous scoring.
			ExpandableListView nested = (ExpandableListView) list.getExpandableListAdapter().getChildView(0, 0, true,
					null, list);
			before = ShadowAlertDialog.getLatestAlertDialog();
			nested.getExpandableListAdapter().getGroupView(i, false, null, nested).findViewById(R.id.point).performClick();
			AlertDialog points = TestEnv.waitForDialog(before, "设定分值");
			((EditText) points.findViewById(R.id.et)).setText(i == 0 ? "30" : "20");
			points.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestEnv.idleUntilAnswered();
		}
		// The points 30 and 20 add up to 30 + 20 = 50, the total shown for 教学设计. 课堂表现 has no items
		// and stays at 0.
		waitForItems(list, "一、教学设计：目标清楚(总分：50);二、课堂表现：(总分：0);");
		before = ShadowAlertDialog.getLatestAlertDialog();
		// Renaming through the update button opens the same dialog title as adding, so typeRule
		// finds it by 添加评价项.
		list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.update).performClick();
		typeRule(before, "添加评价项", "课堂互动", "学生参与");
		waitForItems(list, "一、教学设计：目标清楚(总分：50);二、课堂互动：学生参与(总分：0);");
		// Deleting needs no dialog, and the list drops back to its first item.
		list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.delete).performClick();
		waitForItems(list, "一、教学设计：目标清楚(总分：50);");
		assertEquals(null, TestEnv.first("evaActivityRules", "activityId", id, "evaluateTitle", "课堂互动"));
		// checkRules is queried directly with the activity's id, and its answer must contain "1"
		// once rules are set.
		assertTrue(TestEnv.call("activity/evaluate/checkRules", new com.loopj.android.http.RequestParams("activity.id", id))
				.contains("\"1\""));
	}

	@Test
	public void j54_signUpWithALessonSeeTheEntriesAndSetTheRemuneration() throws Exception {
		String manager = TestEnv.newUser("蒋老师", "pass54", TestEnv.newPhone());
		String entrant = TestEnv.newUser("沈老师", "pass54", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(manager, "pass54", "评课活动中学54", 2);
		String[] session = OrgJobsTest.session(manager, "pass54");
		int id = launch(session, org, "七年级语文评课54", PublicActivityJobsTest.time(5));
		// The entrant's uploaded resource id is kept, to match it later against the sign-up's
		// exorcoId.
		int resource = ResourceJobsTest.upload(OrgJobsTest.session(entrant, "pass54"), "beiying.pdf", 2048,
				"resource.alias_name", "背影54", "resource.grade", "七年级", "resource.subject", "语文");

		// the entrant: 所有活动 → the activity → 我要报名 → 投稿 → 资源 → 发布
		ActivityDetailUI detail = signUpAndHandIn(entrant, "pass54", "七年级语文评课54", "背影54");
		Row sign = TestEnv.first("evaActivitySigns", "activityId", id, "userStag", entrant);
		// The sign row has state "1", and its exorcoId is the uploaded resource.
		assertEquals("1", sign.str("state"));
		assertEquals(resource, sign.num("exorcoId"));
		assertEquals("已报名", ((TextView) detail.getActivityDetailFragment().getView().findViewById(R.id.bt1)).getText()
				.toString());
		// 参赛作品: the entry
		detail.pager.setCurrentItem(2);
		BasePagerFragment<?> entries = (BasePagerFragment<?>) detail.adapter.pagers[2];
		PublicActivityJobsTest.waitForRows(entries, 1);
		View row = PublicActivityJobsTest.row(entries, 0);
		assertEquals("背影54", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("参赛者：沈老师", ((TextView) row.findViewById(R.id.name)).getText().toString());

		// the sign-up ends; the manager sets 评课报酬 5 per entry, held from their balance
		save(session, id, org, "七年级语文评课54", PublicActivityJobsTest.time(-1), "");
		// The manager's balance is set straight in the store to 20.
		TestEnv.user("user_stag", manager).put("tokens", 20);
		View page = openManaged(manager, "pass54").getActivityDetailFragment().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bt3).getVisibility());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.bt3).performClick();
		AlertDialog money = TestEnv.waitForDialog(before, "设置金额");
		TestEnv.idleUntilAnswered();
		assertEquals("已投稿人数：1人", ((TextView) money.findViewById(R.id.tougao)).getText().toString());
		((EditText) money.findViewById(R.id.shuru)).setText("5");
		// The total is the amount per entry times the entrants: 5 × 1 = 5.
		assertEquals("活动报酬总金额:5元", ((TextView) money.findViewById(R.id.money)).getText().toString());
		TestEnv.clickAndWaitForToast(money.getButton(AlertDialog.BUTTON_POSITIVE), "设置成功");
		TestEnv.idleUntilAnswered();
		Row activity = TestEnv.first("evaActivities", "title", "七年级语文评课54");
		assertEquals(5, activity.num("cost"));
		// The 5 set as cost is held from the balance: 20 − 5 = 15.
		assertEquals(15, TestEnv.user("user_stag", manager).num("tokens"));
	}

	/**
	 * An activity with its people, made through the routes the screens call: the manager (admin of
	 * the org and of its evaluation group, which reviews what it takes: 审核 in its menu), a rater in that group, an entrant who signed up and
	 * handed in a resource, and two rule items (教学设计 60, 课堂效果 40).
	 */
	static class Contest {
		/**
		 * Login names of the three users. All three share the password "pass" + tag.
		 */
		String manager, rater, entrant;
		/**
		 * The manager's session; the constructor and groupJoins post with it.
		 */
		String[] session;
		/**
		 * Ids of the org, the evaluation group, the activity and the two rule items.
		 */
		int org, group, activity, design, effect;
		/**
		 * The entrant's sign-up row, read after the entry has been handed in.
		 */
		Row sign;

		/**
		 * The steps run in order: the users, the org and the manager's session first, because the
		 * group needs the org. The rater joins the group before the activity is launched. The
		 * rules need the root rule that getRule returns for the new activity.
		 */
		Contest(String tag) throws Exception {
			manager = TestEnv.newUser("孔老师", "pass" + tag, TestEnv.newPhone());
			rater = TestEnv.newUser("邹老师", "pass" + tag, TestEnv.newPhone());
			entrant = TestEnv.newUser("喻老师", "pass" + tag, TestEnv.newPhone());
			org = OrgJobsTest.newOrg(manager, "pass" + tag, "评课活动中学" + tag, 2);
			session = OrgJobsTest.session(manager, "pass" + tag);
			group = new JSONObject(TestEnv.post("insertEvaluateGroup.html", session, "evaluateLessonTO.group_name",
					"语文评课组" + tag, "evaluateLessonTO.description", "", "evaluateLessonTO.org_id", "" + org, "price", "0",
					"evaluateLessonTO.file_limit", "2", "evaluateLessonTO.contribute_limit", "1")).getInt("id");
			// The rater asks to join the group with the rater's own session, and the manager's
			// updateEvaluateGroupMember then acts on that membership.
			TestEnv.post("insertIntoEvaluateGroupMember.html", OrgJobsTest.session(rater, "pass" + tag),
					"evaluate_group_id", "" + group);
			TestEnv.post("updateEvaluateGroupMember.html", session, "evaluateGroupMember.evaluate_group_id", "" + group,
					"evaluateGroupMember.user_stag", rater);
			activity = launch(session, org, "语文评课活动" + tag, PublicActivityJobsTest.time(5));
			int root = new JSONObject(TestEnv.post("activity/evaluate/getRule", session, "activity.id", "" + activity))
					.getJSONObject("rule").getInt("id");
			// Both items hang under the root, with 60 and 40 as their marks, 100 together.
			design = rule(root, "教学设计", 60);
			effect = rule(root, "课堂效果", 40);
			entry(entrant, "pass" + tag, "背影" + tag);
			sign = TestEnv.first("evaActivitySigns", "activityId", activity, "userStag", entrant);
		}

		int rule(int parent, String title, int points) throws Exception {
			// An empty rule.id makes editRule create the item, and the answer's id is returned.
			return new JSONObject(TestEnv.post("activity/evaluate/editRule", session, "rule.evaluateTitle", title,
					"rule.desc", "", "rule.markStandard", "" + points, "rule.parentId", "" + parent, "rule.id", ""))
					.getInt("id");
		}

		/**
		 * The user signs up and hands in a resource of that title (as ActivityDetailFragment and
		 * CreateEvaluate send it).
		 */
		void entry(String stag, String password, String title) throws Exception {
			// The entrant's own session is used, so the sign-up and entry belong to that user.
			String[] own = OrgJobsTest.session(stag, password);
			int resource = ResourceJobsTest.upload(own, title + ".pdf", 1024, "resource.alias_name", title,
					"resource.grade", "七年级", "resource.subject", "语文");
			TestEnv.post("activity/evaluate/sign", own, "activity.id", "" + activity);
			// The hand-in points at the uploaded resource's id, as CreateEvaluate sends it.
			TestEnv.post("activity/evaluate/launchEvaluate", own, "sign.activityId", "" + activity, "sign.type", "4",
					"sign.exorcoId", "" + resource);
		}

		/**
		 * The slot goes to the group (setGroup) and its admin, the manager, accepts
		 * (changeGroupState), as the screens of J56 do.
		 */
		void groupJoins() throws Exception {
			// The first evaActivityGroups row of the activity is the slot a group can fill.
			int slot = TestEnv.first("evaActivityGroups", "activityId", activity).id();
			// setGroup assigns the slot before changeGroupState sets it to JOIN, so the state
			// change acts on an assigned slot.
			TestEnv.post("activity/evaluate/setGroup", session, "group.id", "" + slot, "group.groupId", "" + group);
			TestEnv.post("activity/evaluate/changeGroupState", session, "group.id", "" + slot, "group.state", "JOIN");
		}
	}

	/**
	 * The detail's 评课组 tab as its manager sees it: the org's evaluation groups (机构内评课组), once
	 * listed.
	 */
	static EvaGroupsOrg groupsInOrg(ActivityDetailUI detail) throws Exception {
		// Tab 1 is the 评课组 page, and its fragments exist only once it is current and idled.
		detail.pager.setCurrentItem(1);
		TestEnv.idleUntilAnswered();
		EvaGroupsOrg inOrg = null;
		// The loop keeps the last EvaGroupsOrg among the activity's fragments. If there is none,
		// inOrg stays null and waitForRows gets null.
		for (android.support.v4.app.Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
			inOrg = fragment instanceof EvaGroupsOrg ? (EvaGroupsOrg) fragment : inOrg;
		}
		PublicActivityJobsTest.waitForRows(inOrg, 1);
		return inOrg;
	}

	@Test
	public void j56_assignTheOrgsGroupWhichAcceptsAndItsMembersHaveTheTask() throws Exception {
		Contest contest = new Contest("56");
		final Row slot = TestEnv.first("evaActivityGroups", "activityId", contest.activity);
		// The slot carries 七年级, the grade the launch sent.
		assertEquals("七年级", slot.str("grade"));

		// the manager: the activity → 评课组 → 机构内评课组: the group's 设置 → the slot 七年级语文
		ActivityDetailUI detail = openManaged(contest.manager, "pass56");
		EvaGroupsOrg inOrg = groupsInOrg(detail);
		View row = PublicActivityJobsTest.row(inOrg, 0);
		assertEquals("语文评课组56", ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.findViewById(R.id.bt).performClick();
		GridView slots = (GridView) popup().findViewById(R.id.list);
		// The first choice combines the slot's grade and subject as 七年级语文.
		CheckBox box = (CheckBox) slots.getAdapter().getView(0, null, slots).findViewById(R.id.cb);
		assertEquals("七年级语文", box.getText().toString());
		// performClick, not setChecked, so the box's click handler sends the assignment.
		box.performClick();
		TestEnv.idleUntil("the slot given", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// After the assignment, the slot's state is INVITE until the group answers.
				return slot.is("state", "INVITE");
			}
		});
		assertEquals(contest.group, slot.num("groupId"));

		// the group's admin: 评课 → 我的评课组 → 管理 → 审核 → 活动: the invitation → 同意
		BasePagerFragment<?> invites = invitations(contest.manager, "pass56", "语文评课组56");
		assertEquals("主题：语文评课活动56", ((TextView) PublicActivityJobsTest.row(invites, 0).findViewById(R.id.title))
				.getText().toString());
		invites.listView.getRefreshableView().performItemClick(null, 1, 0);
		ActivityDetailUI invited = Robolectric.buildActivity(ActivityDetailUI.class,
				TestEnv.started(ActivityDetailUI.class)).setup().get();
		TestEnv.idleUntilAnswered();
		// To the group's admin, the invited activity's bt1 reads 同意.
		assertEquals("同意", ((TextView) invited.getActivityDetailFragment().getView().findViewById(R.id.bt1)).getText()
				.toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		invited.getActivityDetailFragment().getView().findViewById(R.id.bt1).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting starts EvaRulesUI, and by then the slot is JOIN.
		TestEnv.started(EvaRulesUI.class);
		assertEquals("JOIN", slot.str("state"));

		// the group's member: 评课活动 → 我评课的活动 lists the activity
		EvaActivtyUI activities = openActivities(contest.rater, "pass56");
		// Tab 3 is 我评课的活动, which lists activities that a group the user belongs to has joined.
		activities.pager.setCurrentItem(3);
		BasePagerFragment<?> tasks = activities.adapter.pagers[3];
		PublicActivityJobsTest.waitForRows(tasks, 1);
		assertEquals("主题：语文评课活动56", ((TextView) PublicActivityJobsTest.row(tasks, 0).findViewById(R.id.title))
				.getText().toString());
	}

	@Test
	public void j57_rateTheEntriesThenVotesRankingAndScoreDetails() throws Exception {
		Contest contest = new Contest("57");
		String second = TestEnv.newUser("危老师", "pass57", TestEnv.newPhone());
		contest.entry(second, "pass57", "春57");
		// The group must have joined, or the rater's 我评课的活动 tab would be empty.
		contest.groupJoins();

		// the rater: 我评课的活动 → 评课 → 参赛作品 (ActEvaListUI): each entry's 马上评课 → EvaShowFileUI
		EvaActivtyUI activities = openActivities(contest.rater, "pass57");
		activities.pager.setCurrentItem(3);
		BasePagerFragment<?> tasks = activities.adapter.pagers[3];
		PublicActivityJobsTest.waitForRows(tasks, 1);
		// On this tab, the row's close id holds the 评课 button, and it opens ActEvaListUI.
		PublicActivityJobsTest.row(tasks, 0).findViewById(R.id.close).performClick();
		ActEvaListUI toRate = Robolectric.buildActivity(ActEvaListUI.class, TestEnv.started(ActEvaListUI.class)).setup()
				.get();
		BasePagerFragment<?> entries = (BasePagerFragment<?>) toRate.getSupportFragmentManager().findFragmentById(R.id.signs);
		PublicActivityJobsTest.waitForRows(entries, 2);
		// Scores per pass, in the order of the two rule items: the first entry rated gets 55 + 35
		// = 90, the second 30 + 20 = 50.
		int[][] scores = { { 55, 35 }, { 30, 20 } };
		for (int i = 0; i < 2; i++) {
			// Row 0 is always the next entry: after each submit, the reload lists one fewer, going
			// from 2 to 1 to 0.
			PublicActivityJobsTest.row(entries, 0).findViewById(R.id.button).performClick();
			EvaShowFileUI rating = Robolectric.buildActivity(EvaShowFileUI.class, TestEnv.started(EvaShowFileUI.class))
					.setup().get();
			ActivityEvaRuleFragment rules = (ActivityEvaRuleFragment) rating.getSupportFragmentManager()
					.findFragmentById(R.id.rules);
			final ExpandableListView list = rules.rules_list;
			// The two rule items must be listed before a group view is clicked for its score.
			TestEnv.idleUntil("the rules", new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return list.getExpandableListAdapter().getGroupCount() == 2;
				}
			});
			for (int item = 0; item < 2; item++) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				list.getExpandableListAdapter().getGroupView(item, false, null, list).findViewById(R.id.point).performClick();
				AlertDialog score = TestEnv.waitForDialog(before, null);
				((EditText) score.findViewById(R.id.et)).setText("" + scores[i][item]);
				score.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				TestEnv.idleUntilAnswered();
			}
			// The title bar's second child submits the scores.
			TestEnv.clickAndWaitForToast(((RelativeLayout) rating.findViewById(R.id.title_bar)).getChildAt(1), "提交成功");
			entries.reLoad();
			PublicActivityJobsTest.waitForRows(entries, i == 0 ? 1 : 0);
		}
		Row rated = TestEnv.first("evaActivityFractions", "signId", contest.sign.id());
		// The first entry rated was the contest's own entry, so its fraction total is 55 + 35 =
		// 90.
		assertEquals(90, rated.num("total"));

		// a voter: the activity → 排行榜: by score (目前: 1 of the group's 2 members rated), 支持 on the second
		// entry
		ActivityDetailUI detail = openFromAll(second, "pass57", "语文评课活动57");
		detail.pager.setCurrentItem(3);
		final BasePagerFragment<?> rank = (BasePagerFragment<?>) detail.adapter.pagers[3];
		// The ranking lists both entries by score, with 90 before 50.
		PublicActivityJobsTest.waitForRows(rank, 2);
		View first = PublicActivityJobsTest.row(rank, 0);
		assertEquals("背影57", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("目前平均得分：90.0", ((TextView) first.findViewById(R.id.point)).getText().toString());
		assertEquals("春57", ((TextView) PublicActivityJobsTest.row(rank, 1).findViewById(R.id.title)).getText().toString());
		// Supporting the second entry raises its popularity from 0 to 1.
		TestEnv.clickAndWaitForToast(PublicActivityJobsTest.row(rank, 1).findViewById(R.id.support), "支持成功");
		assertEquals(1, TestEnv.first("evaActivitySigns", "activityId", contest.activity, "userStag", second)
				.num("popularity"));

		// the first entry's 得分详情 (EvaActPlayerPointsUI) → 打分详情 per rule (EvaActPointDetailUI)
		rank.listView.getRefreshableView().performItemClick(null, 1, 0);
		EvaActPlayerPointsUI points = Robolectric.buildActivity(EvaActPlayerPointsUI.class,
				TestEnv.started(EvaActPlayerPointsUI.class)).setup().get();
		final android.widget.ListView judges = (android.widget.ListView) points.findViewById(R.id.list);
		TestEnv.idleUntil("the judges", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return judges.getAdapter().getCount() == 1;
			}
		});
		View judge = judges.getAdapter().getView(0, null, judges);
		assertEquals("评委：邹老师", ((TextView) judge.findViewById(R.id.name)).getText().toString());
		// The one judge's score is the sum 90 over both items.
		assertEquals("打分：90", ((TextView) judge.findViewById(R.id.point)).getText().toString());
		judge.findViewById(R.id.detail).performClick();
		EvaActPointDetailUI perRule = Robolectric.buildActivity(EvaActPointDetailUI.class,
				TestEnv.started(EvaActPointDetailUI.class)).setup().get();
		final ExpandableListView ruleList = ((ActivityEvaRuleFragment) perRule.getSupportFragmentManager()
				.findFragmentById(R.id.rules)).rules_list;
		waitForItems(ruleList, "一、教学设计：(总分：60);二、课堂效果：(总分：40);");
		// The per-rule view shows the judge's 55 against the item's 60.
		assertEquals("55/60", ((TextView) ruleList.getExpandableListAdapter().getGroupView(0, false, null, ruleList)
				.findViewById(R.id.point)).getText().toString());
	}

	@Test
	public void j52_allManagedJoinedAndToEvaluateActivitiesFromTheStore() throws Exception {
		Contest contest = new Contest("52");
		// The group has joined, so the rater has an entry to rate.
		contest.groupJoins();
		// the rater also signs up (without a lesson yet)
		TestEnv.post("activity/evaluate/sign", OrgJobsTest.session(contest.rater, "pass52"), "activity.id",
				"" + contest.activity);

		// 所有活动 (searched), 我管理的活动 (none), 我参加的活动, 我评课的活动 (the entry to rate)
		EvaActivtyUI activities = openActivities(contest.rater, "pass52");
		// Tab 0 is searched first. Tab 1 must show no rows and its no-data text, and tabs 2 and 3
		// must each list the activity once.
		for (int tab = 0; tab < 4; tab++) {
			activities.pager.setCurrentItem(tab);
			BasePagerFragment<?> page = activities.adapter.pagers[tab];
			if (tab == 0) {
				((EditText) page.getView().findViewById(R.id.et)).setText("语文评课活动52");
				page.search.performClick();
			}
			PublicActivityJobsTest.waitForRows(page, tab == 1 ? 0 : 1);
			if (tab == 1) {
				assertEquals("当前没有任何活动", ((TextView) page.noDataView.findViewById(R.id.nodata_info)).getText().toString());
				continue;
			}
			View row = PublicActivityJobsTest.row(page, 0);
			assertEquals("主题：语文评课活动52", ((TextView) row.findViewById(R.id.title)).getText().toString());
			// The row's 投稿截止 shows the stored signEndTime string unchanged.
			assertEquals("投稿截止：" + TestEnv.first("evaActivities", "title", "语文评课活动52").str("signEndTime"),
					((TextView) row.findViewById(R.id.time)).getText().toString());
		}
		// 我参加的活动 opens the detail as a joined entrant (选择参赛作品: no lesson handed in yet)
		activities.adapter.pagers[2].listView.getRefreshableView().performItemClick(null, 1, 0);
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, TestEnv.started(ActivityDetailUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		// Signed up without a lesson, the entrant's bt1 offers 选择参赛作品.
		assertEquals("选择参赛作品", ((TextView) detail.getActivityDetailFragment().getView().findViewById(R.id.bt1))
				.getText().toString());
	}

	@Test
	public void j58_theSharedLinkOfMyEntryOpensItAndAVoteFromItCounts() throws Exception {
		Contest contest = new Contest("58");

		// the entrant: 我参加的活动 → the activity → 参赛作品 → 我的作品: 分享 (the share service cancels)
		EvaActivtyUI activities = openActivities(contest.entrant, "pass58");
		activities.pager.setCurrentItem(2);
		BasePagerFragment<?> joined = activities.adapter.pagers[2];
		PublicActivityJobsTest.waitForRows(joined, 1);
		joined.listView.getRefreshableView().performItemClick(null, 1, 0);
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, TestEnv.started(ActivityDetailUI.class))
				.setup().get();
		// Page 2 of the detail holds the entrant's own entry in the eva_my_fl fragment.
		detail.pager.setCurrentItem(2);
		TestEnv.idleUntilAnswered();
		final View mine = detail.getSupportFragmentManager().findFragmentById(R.id.eva_my_fl).getView();
		TestEnv.idleUntil("my entry", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "背影58".equals(((TextView) mine.findViewById(R.id.title)).getText().toString());
			}
		});
		// the others' entries stay hidden under 我的作品
		assertEquals(View.GONE, ((BasePagerFragment<?>) detail.adapter.pagers[2]).listView.getVisibility());
		// Sharing ends in the 分享取消 toast, but the share URL has already been written where
		// HomeJobsTest.logged reads it.
		TestEnv.clickAndWaitForToast(mine.findViewById(R.id.share), "分享取消");

		// the link it shares (type 8, the entry's id) opened by another teacher, who supports it
		String voter = TestEnv.newUser("计老师", "pass58", TestEnv.newPhone());
		TestEnv.signIn(voter, "pass58");
		// The voter's credentials are stored, so the app can start the link already signed in.
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "username", voter);
		SharedUtils.putString(RuntimeEnvironment.getApplication(), "password", "pass58");
		String shared = HomeJobsTest.logged("share_url=");
		// Type 8 with the sign-up's id selects this entry. The trailing & keeps an id such as 12
		// from matching 123.
		assertTrue(shared, shared.contains("type=8&id=" + contest.sign.id() + "&"));
		HomeJobsTest.openLink(shared);
		// Opening the link starts AppCenterUI first, which in turn starts ShowJournalUI for the
		// entry.
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		ActivityController<ShowJournalUI> linkPage = Robolectric.buildActivity(ShowJournalUI.class,
				TestEnv.started(ShowJournalUI.class)).setup();
		ShowJournalUI link = linkPage.get();
		final View entry = link.getSupportFragmentManager().findFragmentById(R.id.lapiao_lv).getView();
		TestEnv.idleUntil("the entry", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "背影58".equals(((TextView) entry.findViewById(R.id.title)).getText().toString());
			}
		});
		TestEnv.clickAndWaitForToast(entry.findViewById(R.id.support), "支持成功");
		// The support shows at once as 已有1人支持, and the sign row's popularity becomes 1.
		assertEquals("已有1人支持", ((TextView) entry.findViewById(R.id.hot)).getText().toString());
		assertEquals(1, contest.sign.num("popularity"));
		// The vote is stored as an evaActivityVotes row for this entry and this voter.
		assertTrue(TestEnv.first("evaActivityVotes", "signId", contest.sign.id(), "userStag", voter) != null);
		// 查看详情 opens the entry's pdf; the page stays while the viewer covers it
		entry.findViewById(R.id.show_detail).performClick();
		TestEnv.started(MuPDFActivity.class);
		// The page is paused as a device would when MuPDFActivity covers it, and it must not
		// finish.
		linkPage.pause();
		assertTrue(!link.isFinishing());
	}

	/**
	 * 我的评课组 → the group's 管理 → 审核 → EvaGroupReviewUI's 活动 tab, once an invitation is listed.
	 */
	static BasePagerFragment<?> invitations(String stag, String password, String group) throws Exception {
		// Tab 2 of the 评课 screen, its page 2, the group's row, then menu item 2 (审核), which starts
		// EvaGroupReviewUI.
		EvaluationJobsTest.manageMenu(EvaluationJobsTest.groupRow(EvaluationJobsTest.page(
				EvaluationJobsTest.openEvaluate(stag, password, 2), 2), group, "1"), 2);
		EvaGroupReviewUI review = Robolectric.buildActivity(EvaGroupReviewUI.class, TestEnv.started(EvaGroupReviewUI.class))
				.setup().get();
		BasePagerFragment<?> invites = (BasePagerFragment<?>) review.getSupportFragmentManager()
				.findFragmentById(R.id.content);
		// The review screen's content fragment is returned only once it lists an invitation.
		PublicActivityJobsTest.waitForRows(invites, 1);
		return invites;
	}
}
