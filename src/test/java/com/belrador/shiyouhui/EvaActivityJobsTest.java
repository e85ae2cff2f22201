package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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

import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.EvaActivtyUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaRulesUI;
import com.belrador.shiyouhui.ui.activity.detail.UpdateActivityUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityEvaRuleFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Row;

/**
 * The evaluation / research activity jobs (评课活动, issue #25), each through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EvaActivityJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void settle() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Signs in and opens 发现 → 评课 → the 评课活动 tab, which opens EvaActivtyUI.
	 */
	static EvaActivtyUI openActivities(String stag, String password) throws Exception {
		EvaluationJobsTest.openEvaluate(stag, password, 4);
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
		return save(session, 0, org, title, signEnd);
	}

	/**
	 * The same as UpdateActivityUI sends it for the activity of that id (launch: 0).
	 */
	static int save(String[] session, int id, int org, String title, String signEnd) throws Exception {
		String answer = TestEnv.post(id == 0 ? "activity/evaluate/launch" : "activity/evaluate/update", session,
				"activity.id", id == 0 ? "" : "" + id, "activity.title", title, "activity.desc", "<p>" + title + "</p>",
				"activity.signEndTime", signEnd.replace(" ", "T"), "activity.evaluateEndTime",
				PublicActivityJobsTest.time(10).replace(" ", "T"), "activity.evaluateType", "NOTLIMIT",
				"activity.signLimitNum", "", "activity.cost", "", "activity.makePublicJudges", "1",
				"activity.makePublicContestant", "1", "activity.locationProvince", "不限", "activity.locationCity", "不限",
				"activity.locationTown", "不限", "activity.orgId", String.valueOf(org), "activity.limitType", "NOTLIMIT",
				"activity.subjects", "语文", "activity.grades", "七年级");
		return id == 0 ? new JSONObject(answer).getInt("id") : id;
	}

	/**
	 * Signs in, opens 评课活动 → 所有活动, searches the title and opens the activity's detail.
	 */
	static ActivityDetailUI openFromAll(String stag, String password, String title) throws Exception {
		EvaActivtyUI activities = openActivities(stag, password);
		BasePagerFragment<?> all = activities.adapter.pagers[0];
		((EditText) all.getView().findViewById(R.id.et)).setText(title);
		all.search.performClick();
		PublicActivityJobsTest.waitForRows(all, 1);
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
		assertEquals("我要报名", ((TextView) page.findViewById(R.id.bt1)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.bt1).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CreateEvaluate create = Robolectric.buildActivity(CreateEvaluate.class, TestEnv.started(CreateEvaluate.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		((Spinner) ((ViewGroup) create.findViewById(R.id.res_type)).getChildAt(0)).setSelection(3);
		View row = EvaluationJobsTest.listRow(create, 0);
		assertEquals(lesson, ((TextView) row.findViewById(R.id.title)).getText().toString());
		TestEnv.clickAndWaitForToast(row.findViewById(R.id.reales), "投稿成功");
		return detail;
	}

	/**
	 * Ticks that value in the screen's grade or subject picker (its multi-choice popup).
	 */
	static void pick(Activity create, int opener, String value) {
		create.findViewById(opener).performClick();
		GridView choices = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.list);
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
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

		// 发起活动 → CreateActivityUI: the app's checks, then the activity
		((RelativeLayout) activities.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		CreateActivityUI create = Robolectric.buildActivity(CreateActivityUI.class, TestEnv.started(CreateActivityUI.class))
				.setup().get();
		TestEnv.idleUntilAnswered();
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "请填写活动主题");
		((EditText) create.findViewById(R.id.name)).setText("七年级语文说课比赛53");
		pick(create, R.id.set_grade_range, "七年级");
		pick(create, R.id.set_subject_range, "语文");
		PublicActivityJobsTest.setTime(create, R.id.set_end_time, 5);
		PublicActivityJobsTest.setTime(create, R.id.set_act_end_time, 3);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit), "评课截止时间不可在报名截止时间之前");
		PublicActivityJobsTest.setTime(create, R.id.set_act_end_time, 10);
		create.findViewById(R.id.commit).performClick();
		Intent toDetail = TestEnv.started(ActivityDetailUI.class);
		final Row activity = TestEnv.first("evaActivities", "title", "七年级语文说课比赛53");
		assertEquals(stag, activity.str("createUser"));
		assertEquals("[七年级]", activity.get("grades").toString());
		assertEquals(TestEnv.first("orgs", "org_name", "评课活动中学53").id(), activity.num("orgId"));

		// the detail (as its manager) → 修改 → UpdateActivityUI
		ActivityDetailUI detail = Robolectric.buildActivity(ActivityDetailUI.class, toDetail).setup().get();
		final View page = detail.getActivityDetailFragment().getView();
		TestEnv.idleUntil("the detail", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "七年级语文说课比赛53".equals(((TextView) page.findViewById(R.id.title)).getText().toString());
			}
		});
		assertEquals("组织单位：评课活动中学53", ((TextView) page.findViewById(R.id.org)).getText().toString());
		assertEquals("设置评价项", ((TextView) page.findViewById(R.id.bt1)).getText().toString());
		page.findViewById(R.id.bt2).performClick();
		UpdateActivityUI update = Robolectric.buildActivity(UpdateActivityUI.class,
				PreparationGroupJobsTest.nextForResult(detail, UpdateActivityUI.class)).setup().get();
		TestEnv.idleUntilAnswered();
		((EditText) update.findViewById(R.id.name)).setText("七年级语文评课比赛53");
		update.findViewById(R.id.commit).performClick();
		TestEnv.idleUntil("the update", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "七年级语文评课比赛53".equals(activity.str("title"));
			}
		});
		assertEquals("NOTLIMIT", activity.str("evaluateType"));

		// 我管理的活动: 关闭 → 确定
		activities.pager.setCurrentItem(1);
		final BasePagerFragment<?> managed = activities.adapter.pagers[1];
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
		AlertDialog dialog = TestEnv.waitForDialog(before, title);
		((EditText) dialog.findViewById(R.id.et)).setText(name);
		if (desc != null) {
			((EditText) dialog.findViewById(R.id.desc)).setText(desc);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void waitForItems(final ExpandableListView list, final String items) throws Exception {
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
		for (String name : new String[] { "环节安排", "板书" }) {
			before = ShadowAlertDialog.getLatestAlertDialog();
			list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.add).performClick();
			typeRule(before, "添加评价项", name, null);
			TestEnv.idleUntilAnswered();
		}
		Row design = TestEnv.first("evaActivityRules", "activityId", id, "evaluateTitle", "教学设计");
		assertEquals(2, TestEnv.table("evaActivityRules").where("parentId", design.id()).size());

		// points on the items under the first (设定分值), the second top item renamed, then deleted
		for (int i = 0; i < 2; i++) {
			ExpandableListView nested = (ExpandableListView) list.getExpandableListAdapter().getChildView(0, 0, true,
					null, list);
			before = ShadowAlertDialog.getLatestAlertDialog();
			nested.getExpandableListAdapter().getGroupView(i, false, null, nested).findViewById(R.id.point).performClick();
			AlertDialog points = TestEnv.waitForDialog(before, "设定分值");
			((EditText) points.findViewById(R.id.et)).setText(i == 0 ? "30" : "20");
			points.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestEnv.idleUntilAnswered();
		}
		waitForItems(list, "一、教学设计：目标清楚(总分：50);二、课堂表现：(总分：0);");
		before = ShadowAlertDialog.getLatestAlertDialog();
		list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.update).performClick();
		typeRule(before, "添加评价项", "课堂互动", "学生参与");
		waitForItems(list, "一、教学设计：目标清楚(总分：50);二、课堂互动：学生参与(总分：0);");
		list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.delete).performClick();
		waitForItems(list, "一、教学设计：目标清楚(总分：50);");
		assertEquals(null, TestEnv.first("evaActivityRules", "activityId", id, "evaluateTitle", "课堂互动"));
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
		int resource = ResourceJobsTest.upload(OrgJobsTest.session(entrant, "pass54"), "beiying.pdf", 2048,
				"resource.alias_name", "背影54", "resource.grade", "七年级", "resource.subject", "语文");

		// the entrant: 所有活动 → the activity → 我要报名 → 投稿 → 资源 → 发布
		ActivityDetailUI detail = signUpAndHandIn(entrant, "pass54", "七年级语文评课54", "背影54");
		Row sign = TestEnv.first("evaActivitySigns", "activityId", id, "userStag", entrant);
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
		save(session, id, org, "七年级语文评课54", PublicActivityJobsTest.time(-1));
		TestEnv.user("user_stag", manager).put("tokens", 20);
		View page = openManaged(manager, "pass54").getActivityDetailFragment().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bt3).getVisibility());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.bt3).performClick();
		AlertDialog money = TestEnv.waitForDialog(before, "设置金额");
		TestEnv.idleUntilAnswered();
		((EditText) money.findViewById(R.id.shuru)).setText("5");
		assertEquals("活动报酬总金额:5元", ((TextView) money.findViewById(R.id.money)).getText().toString());
		TestEnv.clickAndWaitForToast(money.getButton(AlertDialog.BUTTON_POSITIVE), "设置成功");
		TestEnv.idleUntilAnswered();
		Row activity = TestEnv.first("evaActivities", "title", "七年级语文评课54");
		assertEquals(5, activity.num("cost"));
		assertEquals(15, TestEnv.user("user_stag", manager).num("tokens"));
	}
}
