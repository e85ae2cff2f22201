/*
 * Robolectric tests for the lesson-evaluation (评课) features, driven through the app's own
 * activities and fragments, with results checked against backend rows that `TestEnv` reads. The
 * looper runs in paused mode, so after every click the code either idles the main looper or polls
 * with `TestEnv.idleUntil` until a condition holds. Static helpers open the evaluate tab at a page
 * and find group, member and lesson rows by polling. Other helpers create groups, publish lessons
 * through posted routes, and score a rating screen. Each test chains these helpers with helpers
 * from the other job test classes. `openEvaluate`, `groupRow`, `lessonRow`, `group`, `join`,
 * `publish`, `publishOpen` and `score` are package-visible so sibling test classes can reuse them.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.activity.detail.ActEvaListUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaDoListUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupReviewUI;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityEvaRuleFragment;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluateGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.ReleaseEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.ReleasePublicEvaUI;
import com.belrador.shiyouhui.ui.activity.detail.SetInfosForReleaseEvaUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateManageUI;
import com.belrador.shiyouhui.ui.adapter.CommentAdapter;
import com.belrador.shiyouhui.ui.fragment.EvaluateFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Row;

/**
 * The evaluating-lessons jobs (评课), each through the app's own screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EvaluationJobsTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from `TestEnv.start`, so every helper below assumes a started
		// environment.
		TestEnv.start();
	}

	@After
	public void settle() throws Exception {
		// Idles until `TestEnv` reports outstanding calls answered, so one test's late replies are
		// drained before the next test's setup runs.
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Signs in and opens 发现 → 评课 (MainActivity on its EvaluateFragment tab) at that page.
	 */
	static EvaluateFragment openEvaluate(String stag, String password, int page) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		// Tab 1 of the signed-in app center holds the `normals` grid of feature entries.
		android.widget.GridView normals = (android.widget.GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		// Clicking grid position 4 only records the start of `MainActivity`. Robolectric does not
		// launch it, so the next line builds the activity from the intent that `TestEnv.started`
		// captured.
		normals.performItemClick(null, 4, 0);
		MainActivity evaluate = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class))
				.setup().get();
		// With the looper paused, fragment attachment and the first posted loads run only when it
		// is idled here.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Fragment index 3 of `MainActivity` is cast to `EvaluateFragment`; any other fragment
		// there throws `ClassCastException`.
		EvaluateFragment fragment = (EvaluateFragment) evaluate.getFragment(3);
		// As the tests use them, pages are 0 我的评课, 1 我去评课, 2 我的评课组 and 3 所有评课组.
		fragment.pager.setCurrentItem(page);
		// A second idle lets the newly selected page start its own load before the caller polls
		// its list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return fragment;
	}

	static BasePagerFragment<?> page(EvaluateFragment evaluate, int page) {
		// Reads the page fragment straight from the `CommentAdapter`'s `pagers` array, using the
		// same index that `openEvaluate` selected.
		return (BasePagerFragment<?>) ((CommentAdapter) evaluate.adapter).pagers[page];
	}

	/**
	 * The row of the group of that name, freshly bound, once listed (with the user's standing
	 * that state, null: any).
	 */
	static View groupRow(final BasePagerFragment<?> list, final String name, final String state) throws Exception {
		// The anonymous `Condition` can only capture final locals, so the matching index is passed
		// out through a one-element array.
		final int[] found = new int[] { -1 };
		TestEnv.idleUntil(name + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Reset on every poll, so an index found in an earlier pass does not count once
				// the list has been reloaded.
				found[0] = -1;
				// The loop does not stop at a match, so when two groups match, the last one in the
				// list is returned.
				for (int i = 0; i < list.list.size(); i++) {
					EvaluateGroupInfo.EvaluateLessonTOList group = (EvaluateGroupInfo.EvaluateLessonTOList) list.list.get(i);
					// States are compared as strings. In these tests "1" is a member's row and "0"
					// is a pending application (shown as 申请中).
					if (name.equals(group.group_name) && (state == null || state.equals(group.state))) {
						found[0] = i;
					}
				}
				return found[0] >= 0;
			}
		});
		// The row is bound anew at the found index, so its texts reflect the list's current data.
		return PreparationGroupJobsTest.row(list, found[0]);
	}

	/**
	 * A group made through the route CreateEvaluateGroupUI calls (no org); returns its id.
	 */
	static int group(String[] session, String name, int contributeLimit) throws Exception {
		// Uses a price of "0", so a rating earns its rater nothing.
		return group(session, name, contributeLimit, "0");
	}

	/**
	 * The same with a price for each rating.
	 */
	static int group(String[] session, String name, int contributeLimit, String price) throws Exception {
		// Posts the form fields that the create screen sends, with `file_limit` fixed at 2 and
		// `org_id` at "0". The group id is read from the `id` field of the JSON reply.
		return new JSONObject(TestEnv.post("insertEvaluateGroup.html", session, "evaluateLessonTO.group_name", name,
				"evaluateLessonTO.description", "", "evaluateLessonTO.org_id", "0", "price", price,
				"evaluateLessonTO.file_limit", "2", "evaluateLessonTO.contribute_limit", String.valueOf(contributeLimit)))
				.getInt("id");
	}

	/**
	 * Picks an entry of the 管理 menu on the group's row.
	 */
	static void manageMenu(View row, int entry) throws Exception {
		// The latest dialog is captured before the click, so `waitForDialog` can tell the new 管理
		// menu apart from older dialogs.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row.findViewById(R.id.bt2).performClick();
		// Entry 0 opens member management and 1 the edit form. The tests use 2 both for inviting
		// (j49) and for review (`openReview`), in groups made with different contribute limits.
		shadowOf(TestEnv.waitForDialog(before, "管理")).clickOnItem(entry);
		// Idling lets the chosen entry's action run, such as starting the next activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The member's row on EvaluateManageUI, by name.
	 */
	static View memberRow(EvaluateManageUI screen, final String name) throws Exception {
		// `PullToRefreshListView` wraps the real `ListView` that holds the rows;
		// `getRefreshableView` returns it.
		final ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) screen
				.findViewById(R.id.listview)).getRefreshableView();
		final View[] found = new View[1];
		TestEnv.idleUntil(name + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Until the list has its data, its adapter is not a `HeaderViewListAdapter`, so
				// the poll keeps waiting.
				if (!(rows.getAdapter() instanceof HeaderViewListAdapter)) {
					return false;
				}
				android.widget.ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					// A null `convertView` makes the adapter inflate a new row, so the name read
					// is that of the current data.
					View row = adapter.getView(i, null, rows);
					// The first row whose shown name matches is returned.
					if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
						found[0] = row;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	@Test
	public void j49_createAGroupInAnOrgEditInviteAndManageMembers() throws Exception {
		// `newUser` returns the new user's stag. A fresh phone per user keeps the accounts
		// distinct.
		String admin = TestEnv.newUser("秦老师", "pass49", TestEnv.newPhone());
		String friend = TestEnv.newUser("尤老师", "pass49", TestEnv.newPhone());
		final String applicant = TestEnv.newUser("许老师", "pass49", TestEnv.newPhone());
		OrgJobsTest.newOrg(admin, "pass49", "评课中学49", 2);
		// The admin has exactly one friend, which `inviteTheOneFriend` relies on later.
		OrgJobsTest.befriend(admin, friend, "pass49");

		// 评课 → 我的评课组 → 创建: in the org
		EvaluateFragment evaluate = openEvaluate(admin, "pass49", 2);
		// Child 1 of the title bar is this page's 创建 action.
		evaluate.title_bar.getChildAt(1).performClick();
		// The intent is kept so the create screen's result can later be handed back with
		// `receiveResult`.
		Intent toCreate = PreparationGroupJobsTest.nextForResult(evaluate.getActivity(), CreateEvaluateGroupUI.class);
		CreateEvaluateGroupUI create = Robolectric.buildActivity(CreateEvaluateGroupUI.class, toCreate).setup().get();
		PreparationGroupJobsTest.spinner(create, R.id.org, "评课中学49");
		((EditText) create.findViewById(R.id.name)).setText("语文评课组49");
		((EditText) create.findViewById(R.id.des)).setText("初二语文");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "创建成功");
		final Row group = TestEnv.first("evaluateGroups", "group_name", "语文评课组49");
		// The group belongs to the chosen org, and its creator is stored with `member_type` 1,
		// which the member list shows as 管理员.
		assertEquals(TestEnv.first("orgs", "org_name", "评课中学49").id(), group.num("org_id"));
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", admin)
				.num("member_type"));
		// Delivers the create screen's result to `MainActivity` as the system would once the
		// screen finishes.
		shadowOf(evaluate.getActivity()).receiveResult(toCreate, shadowOf(create).getResultCode(), null);

		// 管理 → 修改: the form filled in, renamed
		BasePagerFragment<?> mine = page(evaluate, 2);
		View row = groupRow(mine, "语文评课组49", "1");
		assertEquals("管理", ((TextView) row.findViewById(R.id.bt2)).getText().toString());
		assertEquals("所属机构：评课中学49", ((TextView) row.findViewById(R.id.org)).getText().toString());
		manageMenu(row, 1);
		CreateEvaluateGroupUI edit = Robolectric.buildActivity(CreateEvaluateGroupUI.class,
				PreparationGroupJobsTest.nextForResult(evaluate.getActivity(), CreateEvaluateGroupUI.class)).setup().get();
		// The edit form arrives filled with the group's stored description.
		assertEquals("初二语文", ((EditText) edit.findViewById(R.id.des)).getText().toString());
		PreparationGroupJobsTest.spinner(edit, R.id.org, "评课中学49");
		((EditText) edit.findViewById(R.id.name)).setText("初二语文评课组49");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.sure), "修改成功");
		// The same group row now carries the new name.
		assertEquals("初二语文评课组49", group.str("group_name"));

		// 管理 → 邀请: the friend gets the invitation and agrees in the message
		mine.reLoad();
		manageMenu(groupRow(mine, "初二语文评课组49", "1"), 2);
		PreparationGroupJobsTest.inviteTheOneFriend();
		// The friend's message of kind "k" is the group invitation.
		assertEquals("邀请加入评课组", TestEnv.first("messages", "receiver_stag", friend, "kind", "k").str("message_type"));
		// `agree` acts as the friend on the message; the test waits until that screen finishes.
		OrgJobsTest.waitUntilFinished(OrgJobsTest.agree(friend, "pass49"));
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", friend)
				.num("state"));

		// another teacher applies; the admin's 成员管理: agree to them, remove the friend, hand over
		TestEnv.post("insertIntoEvaluateGroupMember.html", OrgJobsTest.session(applicant, "pass49"), "evaluate_group_id",
				String.valueOf(group.id()));
		// Reopens the evaluate tab as the admin, so the list includes the new application.
		evaluate = openEvaluate(admin, "pass49", 2);
		manageMenu(groupRow(page(evaluate, 2), "初二语文评课组49", "1"), 0);
		final EvaluateManageUI members = Robolectric.buildActivity(EvaluateManageUI.class,
				TestEnv.started(EvaluateManageUI.class)).setup().get();
		((ViewGroup) memberRow(members, "许老师").findViewById(R.id.controler)).getChildAt(0).performClick();
		// The database row is polled until the member's state becomes 1.
		TestEnv.idleUntil("the application agreed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", applicant)
						.is("state", 1);
			}
		});
		// Waits for the list's reload before the next click, so that click lands on a freshly
		// bound row.
		TestEnv.idleUntilAnswered();
		((ViewGroup) memberRow(members, "尤老师").findViewById(R.id.controler)).getChildAt(1).performClick();
		// `friend` is not final, so a final copy is made for the anonymous condition to read.
		final String removed = friend;
		TestEnv.idleUntil("the friend removed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Removal deletes the membership row outright rather than changing its state.
				return TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", removed) == null;
			}
		});
		TestEnv.idleUntilAnswered();
		// The dialog is captured before the admin's own row is clicked, so the 移交管理员 prompt can be
		// told apart from older dialogs.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		View own = memberRow(members, "秦老师");
		assertEquals("管理员", ((TextView) own.findViewById(R.id.role)).getText().toString());
		((ViewGroup) own.findViewById(R.id.controler)).getChildAt(1).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "移交管理员"), DialogInterface.BUTTON_POSITIVE);
		OrgJobsTest.waitUntilFinished(members);
		// With the friend gone, the applicant is the only other member. After the hand-over the
		// applicant holds `member_type` 1 and the former admin 0.
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", applicant)
				.num("member_type"));
		assertEquals(0, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", group.id(), "user_stag", admin)
				.num("member_type"));
	}

	@Test
	public void j48_applyToAGroupTheAdminAgreesThenLeaveIt() throws Exception {
		String admin = TestEnv.newUser("曹老师", "pass48", TestEnv.newPhone());
		String teacher = TestEnv.newUser("严老师", "pass48", TestEnv.newPhone());
		// The group has a contribute limit of 0 and no org; the admin's session makes the admin
		// its owner.
		final int id = group(OrgJobsTest.session(admin, "pass48"), "数学评课组48", 0);

		// 评课 → 所有评课组: 申请加入
		final BasePagerFragment<?> all = page(openEvaluate(teacher, "pass48", 3), 3);
		// A null state accepts the row whatever the teacher's standing, since the teacher has none
		// yet.
		View row = groupRow(all, "数学评课组48", null);
		assertEquals("申请加入", ((TextView) row.findViewById(R.id.bt1)).getText().toString());
		row.findViewById(R.id.bt1).performClick();
		// The row is fetched again because the clicked view was bound before the state changed to
		// "0".
		row = groupRow(all, "数学评课组48", "0");
		assertEquals("申请中", ((TextView) row.findViewById(R.id.bt1)).getText().toString());

		// the admin agrees in the message
		OrgJobsTest.waitUntilFinished(OrgJobsTest.agree(admin, "pass48"));
		assertEquals(1, TestEnv.first("evaluateGroupMembers", "evaluate_group_id", id, "user_stag", teacher).num("state"));

		// 我的评课组: the group, 退出
		final BasePagerFragment<?> mine = page(openEvaluate(teacher, "pass48", 2), 2);
		row = groupRow(mine, "数学评课组48", "1");
		// The count covers the admin and the newly joined teacher.
		assertEquals("人数:2", ((TextView) row.findViewById(R.id.nums)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// `bt3` is the 退出 action, confirmed in the 提示 dialog.
		row.findViewById(R.id.bt3).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("the group left", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// This was the teacher's only group, so leaving empties the list.
				return mine.list.isEmpty();
			}
		});
		// Leaving deletes the membership row.
		assertNull(TestEnv.first("evaluateGroupMembers", "evaluate_group_id", id, "user_stag", teacher));
	}

	@Test
	public void j48_aSearchAfterLoadingMoreListsItsFirstPage() throws Exception {
		// one group each, as an unverified teacher may make only one
		for (int i = 0; i < 11; i++) {
			String owner = TestEnv.newUser("覃老师", "pass48", TestEnv.newPhone());
			group(OrgJobsTest.session(owner, "pass48"), "漓江评课组" + i, 0);
		}
		// The searcher owns the only group whose name holds 邕江.
		String stag = TestEnv.newUser("覃老师", "pass48", TestEnv.newPhone());
		group(OrgJobsTest.session(stag, "pass48"), "邕江评课组", 0);

		// 所有评课组: search 漓江, pull up for its second page, then search 邕江
		BasePagerFragment<?> all = page(openEvaluate(stag, "pass48", 3), 3);
		EditText keyword = (EditText) all.getView().findViewById(R.id.et);
		// Waits out the page's initial load, so its reply cannot overwrite the search results.
		TestEnv.idleUntilAnswered();
		keyword.setText("漓江评课组");
		all.search.performClick();
		TestEnv.idleUntilAnswered();
		// A full page is 10 rows; the eleventh group is not shown yet.
		assertEquals(10, all.list.size());
		// 上拉加载更多 through the list's own pull listener
		java.lang.reflect.Field pull = com.handmark.pulltorefresh.library.PullToRefreshBase.class
				.getDeclaredField("mOnRefreshListener2");
		pull.setAccessible(true);
		((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>) pull.get(all.listView))
				.onPullUpToRefresh(all.listView);
		// The second page adds the eleventh group to the 10 already listed.
		TestEnv.listed(all, 11);
		keyword.setText("邕江评课组");
		all.search.performClick();
		TestEnv.idleUntilAnswered();
		// Exactly one row, the 邕江 group, shows the new search listed its own results from their
		// start rather than adding to the 漓江 list.
		assertEquals(1, all.list.size());
		assertEquals("邕江评课组", ((EvaluateGroupInfo.EvaluateLessonTOList) all.list.get(0)).group_name);
	}

	/**
	 * 评课 → 我的评课 → 发布, its list set to 资源.
	 */
	private static CreateEvaluate publishAResource(String stag, String password) throws Exception {
		// Page 0 is 我的评课, whose title bar carries 发布.
		EvaluateFragment evaluate = openEvaluate(stag, password, 0);
		evaluate.title_bar.getChildAt(1).performClick();
		CreateEvaluate create = Robolectric.buildActivity(CreateEvaluate.class,
				PreparationGroupJobsTest.nextForResult(evaluate.getActivity(), CreateEvaluate.class)).setup().get();
		// Waits for the create screen's first load, so the spinner change below starts the only
		// pending request.
		TestEnv.idleUntilAnswered();
		((android.widget.Spinner) ((ViewGroup) create.findViewById(R.id.res_type)).getChildAt(0)).setSelection(3);
		return create;
	}

	/**
	 * A pull-to-refresh list's row at that data position on a screen, freshly bound, once there.
	 */
	static View listRow(android.app.Activity screen, final int position) throws Exception {
		// As in `memberRow`, the rows live in the `ListView` inside the pull-to-refresh wrapper.
		final ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) screen
				.findViewById(R.id.listview)).getRefreshableView();
		TestEnv.idleUntil("row " + position + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits until the wrapped adapter exists and holds more rows than `position`. For
				// example, position 0 needs a count of at least 1.
				return rows.getAdapter() instanceof HeaderViewListAdapter
						&& ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter() != null
						&& ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() > position;
			}
		});
		// Data positions are taken from the wrapped adapter, so header views do not shift them.
		return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(position, null, rows);
	}

	@Test
	public void j47_withoutAGroupTheChoiceSaysSo() throws Exception {
		String teacher = TestEnv.newUser("葛老师", "pass47", TestEnv.newPhone());
		// The upload is 2048 bytes with alias, grade and subject fields, so it appears in the 资源
		// list.
		ResourceJobsTest.upload(OrgJobsTest.session(teacher, "pass47"), "unit4.pdf", 2048, "resource.alias_name",
				"第四单元", "resource.grade", "七年级", "resource.subject", "英语");

		// 评课 → 我的评课 → 发布: 资源, the resource's 发布 → 选择评课组: none to choose, and it says so
		CreateEvaluate create = publishAResource(teacher, "pass47");
		// `reales` is the resource's 发布 action. It opens the group chooser for result.
		listRow(create, 0).findViewById(R.id.reales).performClick();
		final ReleaseEvaluate groups = Robolectric.buildActivity(ReleaseEvaluate.class,
				PreparationGroupJobsTest.nextForResult(create, ReleaseEvaluate.class)).setup().get();
		TestEnv.idleUntil("the empty list told", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				TextView told = (TextView) groups.findViewById(R.id.nodata_info);
				// The message must be shown, not only set, for the poll to pass.
				return told != null && told.isShown() && "当前没有任何可发布评课组".equals(told.getText().toString());
			}
		});
	}

	@Test
	public void j47_j45_publishAResourceToMyGroupSeeItAndRemoveIt() throws Exception {
		String teacher = TestEnv.newUser("韩老师", "pass47", TestEnv.newPhone());
		String[] session = OrgJobsTest.session(teacher, "pass47");
		// The teacher owns the group and is its only member.
		int groupId = group(session, "英语评课组47", 0);
		final int resource = ResourceJobsTest.upload(session, "unit3.pdf", 2048, "resource.alias_name", "第三单元",
				"resource.grade", "七年级", "resource.subject", "英语");

		// 评课 → 我的评课 → 发布: 资源, the resource's 发布
		CreateEvaluate create = publishAResource(teacher, "pass47");
		// The only uploaded resource is row 0.
		View lesson = listRow(create, 0);
		assertEquals("第三单元", ((TextView) lesson.findViewById(R.id.title)).getText().toString());
		lesson.findViewById(R.id.reales).performClick();

		// 选择评课组: my group; its 选择 → SetInfosForReleaseEvaUI: a deadline, 发布, both confirmations
		ReleaseEvaluate groups = Robolectric.buildActivity(ReleaseEvaluate.class,
				PreparationGroupJobsTest.nextForResult(create, ReleaseEvaluate.class)).setup().get();
		View group = listRow(groups, 0);
		assertEquals("英语评课组47", ((TextView) group.findViewById(R.id.title)).getText().toString());
		// `choose` opens the release settings for result.
		group.findViewById(R.id.choose).performClick();
		SetInfosForReleaseEvaUI infos = Robolectric.buildActivity(SetInfosForReleaseEvaUI.class,
				PreparationGroupJobsTest.nextForResult(groups, SetInfosForReleaseEvaUI.class)).setup().get();
		((TextView) infos.findViewById(R.id.end_time)).setText("2099-12-31 12:00:00");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		infos.findViewById(R.id.release).performClick();
		AlertDialog first = TestEnv.waitForDialog(before, "提示");
		PreparationGroupJobsTest.press(first, DialogInterface.BUTTON_POSITIVE);
		// The second 提示 is awaited as newer than the first, since both dialogs share a title.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(first, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("发布成功");
		// The published evaluation is found by its resource id in `exorco_id`.
		final Row published = TestEnv.first("evaluateLessons", "exorco_id", resource);
		assertEquals(groupId, published.num("evaluate_group_id"));
		// The group owner's own publication is stored with state 1, not waiting for review.
		assertEquals(1, published.num("state"));

		// 我的评课: listed, 未评, in the group; 删除
		final BasePagerFragment<?> mine = page(openEvaluate(teacher, "pass47", 0), 0);
		// Waits until the new evaluation is the single row on the page.
		TestEnv.listed(mine, 1);
		View row = PreparationGroupJobsTest.row(mine, 0);
		assertEquals("未评", ((TextView) row.findViewById(R.id.state)).getText().toString());
		assertEquals("评课组：英语评课组47", ((TextView) row.findViewById(R.id.group_name)).getText().toString());
		// 查看: the document (its converted .swf) opens from its .pdf, fetched into the preview folder
		row.findViewById(R.id.show_info).performClick();
		EvaShowFileUI shown = Robolectric.buildActivity(EvaShowFileUI.class, TestEnv.started(EvaShowFileUI.class))
				.setup().get();
		final String pdf = shown.getIntent().getStringExtra("path");
		assertTrue(pdf.endsWith("unit3.pdf"));
		TestEnv.idleUntil("the document fetched", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The preview file is named after the path with each "/" turned into "_". Its
				// length equals the 2048 uploaded bytes once the fetch is complete.
				return new java.io.File(com.belrador.shiyouhui.utils.DownloadUtils.PREVIEW, pdf.replace("/", "_"))
						.length() == 2048;
			}
		});
		// The preview is closed so the list's row stays the active screen for the delete.
		shown.finish();
		before = ShadowAlertDialog.getLatestAlertDialog();
		row.findViewById(R.id.delete).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("操作成功");
		// Deleting keeps the evaluation row and sets its `flag` to 0.
		assertEquals(0, published.num("flag"));
	}

	/**
	 * The teacher applies to the group and its admin agrees, through the routes their screens call.
	 */
	static void join(String[] adminSession, int groupId, String stag, String password) throws Exception {
		// The teacher's own session posts the application.
		TestEnv.post("insertIntoEvaluateGroupMember.html", OrgJobsTest.session(stag, password), "evaluate_group_id",
				String.valueOf(groupId));
		// The admin's session updates the member by group id and stag, as the member screen's
		// agree action does.
		TestEnv.post("updateEvaluateGroupMember.html", adminSession, "evaluateGroupMember.evaluate_group_id",
				String.valueOf(groupId), "evaluateGroupMember.user_stag", stag);
	}

	/**
	 * A video of the teacher's put up for that many ratings through the route the publishing
	 * screens call: to the group, or (groupId 0) open to everyone at that price. Returns it.
	 */
	static Row publish(String[] session, String title, int groupId, int num, String price) throws Exception {
		// A 1024-byte video named after the title is uploaded with fixed grade and subject fields.
		int resource = ResourceJobsTest.upload(session, title + ".mp4", 1024, "resource.alias_name", title,
				"resource.grade", "八年级", "resource.subject", "语文");
		// `jsonStr` is a one-element list with `type` 4. `is_open` is "1" only when `groupId` is
		// 0, so a group id of 0 publishes openly at `price`. For example, `publish(s, "春晓50", 7,
		// 2, "0")` asks for 2 ratings in group 7 with `is_open` "0".
		TestEnv.post("faBuEvaluateLesson.html", session, "jsonStr", "[{'exorco_id':" + resource
				+ ",'type':4,'evaluate_group_id':" + groupId + ",'evaluate_num':" + num + "}]", "user_stags", "",
				"end_time", "2099-12-31 12:00:00", "is_open", groupId == 0 ? "1" : "0", "price", price);
		// The returned row is the evaluation stored for the new resource.
		return TestEnv.first("evaluateLessons", "exorco_id", resource);
	}

	/**
	 * 我的评课组 → the group's 管理 → 审核 → EvaGroupReviewUI's 个人 tab: the submissions.
	 */
	static BasePagerFragment<?> openReview(String stag, String password, String group) throws Exception {
		// Menu entry 2 of a group made with a contribute limit opens the review screen.
		manageMenu(groupRow(page(openEvaluate(stag, password, 2), 2), group, "1"), 2);
		EvaGroupReviewUI review = Robolectric.buildActivity(EvaGroupReviewUI.class,
				TestEnv.started(EvaGroupReviewUI.class)).setup().get();
		// The `right` tab switches the screen's content to the 个人 list.
		review.findViewById(R.id.right).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The current page is read from the `content` container after idling.
		return (BasePagerFragment<?>) review.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * The row of the evaluation of that title on a rating list, freshly bound, once listed (with
	 * that state text, null: any).
	 */
	static View lessonRow(final BasePagerFragment<?> list, final String title, final String state) throws Exception {
		final View[] found = new View[1];
		TestEnv.idleUntil(title + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Reset on each poll, like the index in `groupRow`.
				found[0] = null;
				for (int i = 0; i < list.list.size(); i++) {
					if (title.equals(((EvaluateLessonList) list.list.get(i)).resource_title)) {
						// The row is bound to read its state label, since the text shown comes
						// from the row rather than the list data. When titles repeat, the last
						// match whose state fits is returned.
						View row = PreparationGroupJobsTest.row(list, i);
						if (state == null || state.equals(((TextView) row.findViewById(R.id.state)).getText().toString())) {
							found[0] = row;
						}
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * 抢评 on the row: the right granted, 去评课 opens the rating screen (from the list's screen).
	 */
	static EvaShowFileUI claim(View row, android.app.Activity screen) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row.findViewById(R.id.button).performClick();
		// In the 提示 dialog that follows a granted claim, the negative button is the one that goes
		// on to rate.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_NEGATIVE);
		// The rating screen is started for result from the list's screen, so its result can be
		// delivered back there.
		return Robolectric.buildActivity(EvaShowFileUI.class, PreparationGroupJobsTest.nextForResult(screen,
				EvaShowFileUI.class)).setup().get();
	}

	/**
	 * On the rating screen: scores the items that carry points (those of the top list, then those
	 * nested under a top item), in that order; a negative score leaves the item unscored.
	 */
	static void score(EvaShowFileUI screen, int... scores) throws Exception {
		// The rules are shown by `ActivityEvaRuleFragment` in the `rules` container of the rating
		// screen.
		final ExpandableListView list = ((ActivityEvaRuleFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.rules)).rules_list;
		TestEnv.idleUntil("the rules shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Rules load asynchronously; the first top-level item marks them shown.
				return list.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		List<View> points = new ArrayList<View>();
		ExpandableListAdapter top = list.getExpandableListAdapter();
		for (int i = 0; i < top.getGroupCount(); i++) {
			// A top item without children carries its own points. Otherwise its child 0 is a
			// nested `ExpandableListView`, whose groups carry the points.
			if (top.getChildrenCount(i) == 0) {
				points.add(top.getGroupView(i, false, null, list).findViewById(R.id.point));
			} else {
				// Each nested list's point views come in its own order, right after the earlier
				// top items. Four point views take `score(s, 16, 24, 24, 16)` in that order.
				ExpandableListView nested = (ExpandableListView) top.getChildView(i, 0, true, null, list);
				for (int j = 0; j < nested.getExpandableListAdapter().getGroupCount(); j++) {
					points.add(nested.getExpandableListAdapter().getGroupView(j, false, null, nested).findViewById(R.id.point));
				}
			}
		}
		for (int i = 0; i < scores.length; i++) {
			// A negative score skips the item and keeps its earlier score on screen. For example,
			// `score(s, -1, -1, 28, -1)` sets only the third item.
			if (scores[i] >= 0) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				points.get(i).performClick();
				// The score prompt is awaited with no title filter, as the newest dialog.
				AlertDialog dialog = TestEnv.waitForDialog(before, null);
				((EditText) dialog.findViewById(R.id.et)).setText(String.valueOf(scores[i]));
				PreparationGroupJobsTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
				// Each score waits for its answer before the next item is clicked.
				TestEnv.idleUntilAnswered();
			}
		}
	}

	@Test
	public void j51_theAdminPassesASubmissionAndItIsPublishedToTheGroup() throws Exception {
		String admin = TestEnv.newUser("唐老师", "pass51", TestEnv.newPhone());
		String teacher = TestEnv.newUser("冯老师", "pass51", TestEnv.newPhone());
		String[] adminSession = OrgJobsTest.session(admin, "pass51");
		// The group has a contribute limit of 1, and the teacher joins it.
		int groupId = group(adminSession, "审核评课组51", 1);
		join(adminSession, groupId, teacher, "pass51");
		Row submitted = publish(OrgJobsTest.session(teacher, "pass51"), "荷塘月色51", groupId, 2, "0");
		// A member's publication under this group arrives with state 0, waiting for review.
		assertEquals(0, submitted.num("state"));

		// 我的评课组 → 管理 → 审核 → 个人: the submission, 未审核; 审核 → 接受
		BasePagerFragment<?> review = openReview(admin, "pass51", "审核评课组51");
		View row = lessonRow(review, "荷塘月色51", "未审核");
		assertEquals("昵称：冯老师", ((TextView) row.findViewById(R.id.group_name)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// On a review row the `delete` view opens the 审核 prompt.
		row.findViewById(R.id.delete).performClick();
		// The positive button accepts the submission, after which the row reads 已通过.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "审核"), DialogInterface.BUTTON_POSITIVE);
		lessonRow(review, "荷塘月色51", "已通过");
		assertEquals(1, submitted.num("state"));
		// published to the group: the admin (a member, not its publisher) finds it to rate
		assertTrue(TestEnv.post("selectEvaluateInfoOfmy", OrgJobsTest.session(admin, "pass51"), "id", String.valueOf(groupId), "type", "")
				.contains("荷塘月色51"));
	}

	static double tokens(String stag) {
		// Tokens are read as a double, because prices may carry cents.
		return TestEnv.user("user_stag", stag).dbl("tokens");
	}

	@Test
	public void j50_rateAGroupTaskItLeavesTheUnratedAndTheAverageShows() throws Exception {
		String admin = TestEnv.newUser("邓老师", "pass50", TestEnv.newPhone());
		final String teacher = TestEnv.newUser("范老师", "pass50", TestEnv.newPhone());
		String[] adminSession = OrgJobsTest.session(admin, "pass50");
		// Each rating in this group is priced 3 tokens.
		int groupId = group(adminSession, "语文评课组50", 0, "3");
		join(adminSession, groupId, teacher, "pass50");
		TestEnv.user("user_stag", admin).put("tokens", 10);
		final Row evaluation = publish(adminSession, "春晓50", groupId, 2, "0");
		// Publishing for 2 ratings holds 2 × 3 tokens, so the admin's 10 tokens fall to 10 − 6 =
		// 4.
		assertEquals(4, tokens(admin), 0.001);

		// 我的评课组: one task waiting; 任务 → EvaDoListUI → 个人: 未评, 抢评 → 去评课
		View group = groupRow(page(openEvaluate(teacher, "pass50", 2), 2), "语文评课组50", "1");
		// The group row's `undo_count` counts the one published lesson waiting for the teacher.
		assertEquals("1", ((TextView) group.findViewById(R.id.undo_count)).getText().toString());
		group.findViewById(R.id.bt1).performClick();
		EvaDoListUI tasks = Robolectric.buildActivity(EvaDoListUI.class, TestEnv.started(EvaDoListUI.class)).setup().get();
		// `right` switches the task screen to its 个人 tab.
		tasks.findViewById(R.id.right).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final BasePagerFragment<?> personal = (BasePagerFragment<?>) tasks.getSupportFragmentManager()
				.findFragmentById(R.id.content);
		View row = lessonRow(personal, "春晓50", "状态：未评");
		assertEquals("抢评", ((TextView) row.findViewById(R.id.button)).getText().toString());
		EvaShowFileUI rating = claim(row, tasks);
		// Claiming creates the teacher's rating record with state 0 before any score is given.
		Row rated = TestEnv.first("evaluateRecords", "evaluate_lesson_id", evaluation.id(), "user_stag", teacher);
		assertEquals(0, rated.num("state"));

		// every item scored, 提交: stored, the lesson rated, the rater paid
		double before = tokens(teacher);
		// Four scores make a total of 16 + 24 + 24 + 16 = 80.
		score(rating, 16, 24, 24, 16);
		TestEnv.clickAndWaitForToast(rating.findViewById(R.id.bar_right_button), "提交成功");
		assertEquals(1, rated.num("state"));
		assertEquals(80, rated.num("total"));
		// After the rating, the evaluation's state becomes 2.
		assertEquals(2, evaluation.num("state"));
		// The rater earns the group's price of 3.
		assertEquals(before + 3, tokens(teacher), 0.001);

		// back on the list: 已评; under 未评 nothing is left
		shadowOf(tasks).receiveResult(rating.getIntent(), shadowOf(rating).getResultCode(), null);
		lessonRow(personal, "春晓50", "状态：已评");
		((android.widget.Spinner) ((ViewGroup) personal.getView().findViewById(R.id.order_type)).getChildAt(0))
				.setSelection(2);
		TestEnv.idleUntil("no unrated lesson", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return personal.list.isEmpty();
			}
		});

		// the publisher: the group's detail (row tap) → 个人: the lesson with its average, 4 of 5 stars
		BasePagerFragment<?> mine = page(openEvaluate(admin, "pass50", 2), 2);
		groupRow(mine, "语文评课组50", "1");
		// Position 1 is the first group row, because the list's header sits at position 0.
		mine.listView.getRefreshableView().performItemClick(null, 1, 0);
		EvaGroupDetailInfoUI detail = Robolectric.buildActivity(EvaGroupDetailInfoUI.class,
				TestEnv.started(EvaGroupDetailInfoUI.class)).setup().get();
		final ListView lessons = (ListView) detail.findViewById(R.id.list);
		final HeaderViewListAdapter adapter = (HeaderViewListAdapter) lessons.getAdapter();
		// Waits for the detail screen's first load before its header is used.
		TestEnv.idleUntilAnswered();
		// Adapter position 0 is the list's header, whose `personal` view switches to the 个人
		// lessons.
		adapter.getView(0, null, lessons).findViewById(R.id.personal).performClick();
		TestEnv.idleUntil("the rated lesson shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return adapter.getWrappedAdapter().getCount() == 1;
			}
		});
		View shown = adapter.getWrappedAdapter().getView(0, null, lessons);
		assertEquals("春晓50", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		// The single rating of 80 shows as 4 of 5 stars.
		assertEquals(4.0f, ((android.widget.RatingBar) shown.findViewById(R.id.stars)).getRating(), 0.01f);
	}

	@Test
	public void j46_rateAnOpenLessonByTheRules() throws Exception {
		String publisher = TestEnv.newUser("孔老师", "pass46", TestEnv.newPhone());
		String rater = TestEnv.newUser("曾老师", "pass46", TestEnv.newPhone());
		// The publisher starts with 10 tokens.
		TestEnv.user("user_stag", publisher).put("tokens", 10);
		int resource = ResourceJobsTest.upload(OrgJobsTest.session(publisher, "pass46"), "chibi.mp4", 1024,
				"resource.alias_name", "赤壁赋46", "resource.grade", "高一", "resource.subject", "语文");

		// the publisher: 我的评课 → 发布 → 公开, 资源: the resource's 发布 → ReleasePublicEvaUI: 2元, a deadline
		publishOpen(publisher, "pass46", "2");
		Row evaluation = TestEnv.first("evaluateLessons", "exorco_id", resource);
		// The open publication is stored with `is_open` 1.
		assertEquals(1, evaluation.num("is_open"));
		assertEquals(2, evaluation.dbl("frozen"), 0.001);
		// The 2-token price is held as `frozen`, so the publisher's 10 tokens fall to 8.
		assertEquals(8, tokens(publisher), 0.001);

		// 评课 → 我去评课: the open lesson, 未评, its pay; 抢评 → 去评课
		EvaluateFragment evaluate = openEvaluate(rater, "pass46", 1);
		BasePagerFragment<?> open = page(evaluate, 1);
		View row = lessonRow(open, "赤壁赋46", "状态：未评");
		// The row shows the price per rater.
		assertEquals("报酬：2.0元/人", ((TextView) row.findViewById(R.id.price)).getText().toString());
		EvaShowFileUI rating = claim(row, evaluate.getActivity());

		// 提交 with no score, then with one item left unscored: both refused
		View submit = rating.findViewById(R.id.bar_right_button);
		// Submitting before any score is refused with 请先打分.
		TestEnv.clickAndWaitForToast(submit, "请先打分");
		// Three of four items scored, the third left blank, is refused with 提交失败. The record stays
		// at state 0.
		score(rating, 18, 25, -1, 15);
		TestEnv.clickAndWaitForToast(submit, "提交失败");
		Row rated = TestEnv.first("evaluateRecords", "evaluate_lesson_id", evaluation.id(), "user_stag", rater);
		assertEquals(0, rated.num("state"));

		// the last item scored: stored, the rater paid from what was held
		double earned = tokens(rater);
		// Only the blank item is scored now; the earlier scores remain, so the total is 18 + 25 +
		// 28 + 15 = 86.
		score(rating, -1, -1, 28, -1);
		TestEnv.clickAndWaitForToast(submit, "提交成功");
		assertEquals(1, rated.num("state"));
		assertEquals(86, rated.num("total"));
		// The rater gains the price of 2, and the held amount falls to 0.
		assertEquals(earned + 2, tokens(rater), 0.001);
		assertEquals(0, evaluation.dbl("frozen"), 0.001);
		// the list reloads as it does on resume: 已评
		open.reLoad();
		lessonRow(open, "赤壁赋46", "状态：已评");
	}

	/**
	 * The publisher's 我的评课 → 发布 → 公开, 资源: the first resource's 发布 → ReleasePublicEvaUI at that
	 * price and a far deadline, both prompts confirmed until 发布成功; returns the first prompt's text.
	 */
	static String publishOpen(String publisher, String password, String price) throws Exception {
		EvaluateFragment mine = openEvaluate(publisher, password, 0);
		mine.title_bar.getChildAt(1).performClick();
		CreateEvaluate create = Robolectric.buildActivity(CreateEvaluate.class,
				PreparationGroupJobsTest.nextForResult(mine.getActivity(), CreateEvaluate.class)).setup().get();
		TestEnv.idleUntilAnswered();
		// The public choice is checked first, so 发布 leads to `ReleasePublicEvaUI` instead of the
		// group chooser.
		create.for_public.setChecked(true);
		((android.widget.Spinner) ((ViewGroup) create.findViewById(R.id.res_type)).getChildAt(0)).setSelection(3);
		listRow(create, 0).findViewById(R.id.reales).performClick();
		ReleasePublicEvaUI release = Robolectric.buildActivity(ReleasePublicEvaUI.class,
				PreparationGroupJobsTest.nextForResult(create, ReleasePublicEvaUI.class)).setup().get();
		((EditText) release.findViewById(R.id.price)).setText(price);
		((TextView) release.findViewById(R.id.end_time)).setText("2099-12-31 12:00:00");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		release.findViewById(R.id.release).performClick();
		AlertDialog first = TestEnv.waitForDialog(before, "提示");
		// The first prompt's message is read before pressing, since pressing dismisses the dialog.
		String prompt = shadowOf(first).getMessage().toString();
		PreparationGroupJobsTest.press(first, DialogInterface.BUTTON_POSITIVE);
		// The second 提示 is awaited as newer than the first, because both share a title.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(first, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("发布成功");
		return prompt;
	}

	@Test
	public void j46_anOpenLessonPricedWithCentsIsPublished() throws Exception {
		String publisher = TestEnv.newUser("邱老师", "pass46", TestEnv.newPhone());
		// The publisher starts with 10 tokens, as in the rule-based test.
		TestEnv.user("user_stag", publisher).put("tokens", 10);
		int resource = ResourceJobsTest.upload(OrgJobsTest.session(publisher, "pass46"), "qiusi.mp4", 1024,
				"resource.alias_name", "秋思46", "resource.grade", "高一", "resource.subject", "语文");

		// the same publishing at 1.5元 (the field takes decimals)
		assertEquals("发布本次评课将冻结您账户金额1.5元，确定发布？", publishOpen(publisher, "pass46", "1.5"));
		assertEquals(1.5, TestEnv.first("evaluateLessons", "exorco_id", resource).dbl("frozen"), 0.001);
		// Holding 1.5 leaves 10 − 1.5 = 8.5 tokens.
		assertEquals(8.5, tokens(publisher), 0.001);
	}

	@Test
	public void j50_anActivityTaskOfTheGroupIsRatedAndLeavesTheList() throws Exception {
		// The contest's setup comes from `EvaActivityJobsTest`. The code below relies on it for
		// the group, its activity and one entry to rate.
		EvaActivityJobsTest.Contest contest = new EvaActivityJobsTest.Contest("50a");
		// The rater joins the contest's group, so its 任务 list includes the activity.
		contest.groupJoins();

		// the member: 我的评课组 → the group's 任务 → EvaDoListUI (活动): the activity → its entries
		View group = groupRow(page(openEvaluate(contest.rater, "pass50a", 2), 2), "语文评课组50a", "1");
		group.findViewById(R.id.bt1).performClick();
		EvaDoListUI tasks = Robolectric.buildActivity(EvaDoListUI.class, TestEnv.started(EvaDoListUI.class)).setup().get();
		// Without switching tabs, the `content` container holds the 活动 list.
		BasePagerFragment<?> activities = (BasePagerFragment<?>) tasks.getSupportFragmentManager()
				.findFragmentById(R.id.content);
		PublicActivityJobsTest.waitForRows(activities, 1);
		assertEquals("活动主题：语文评课活动50a", ((TextView) PublicActivityJobsTest.row(activities, 0)
				.findViewById(R.id.title)).getText().toString());
		// Position 1 is the first activity, because the list's header sits at position 0.
		activities.listView.getRefreshableView().performItemClick(null, 1, 0);
		ActEvaListUI toRate = Robolectric.buildActivity(ActEvaListUI.class, TestEnv.started(ActEvaListUI.class)).setup()
				.get();
		// The entries to rate sit in the `signs` container of `ActEvaListUI`.
		BasePagerFragment<?> entries = (BasePagerFragment<?>) toRate.getSupportFragmentManager()
				.findFragmentById(R.id.signs);
		PublicActivityJobsTest.waitForRows(entries, 1);

		// the entry's 马上评课 → EvaShowFileUI: scored by the activity's rules, 提交; the entry is done
		PublicActivityJobsTest.row(entries, 0).findViewById(R.id.button).performClick();
		EvaShowFileUI rating = Robolectric.buildActivity(EvaShowFileUI.class, TestEnv.started(EvaShowFileUI.class))
				.setup().get();
		// The activity's rules carry two scored items: 50 + 30 = 80.
		score(rating, 50, 30);
		TestEnv.clickAndWaitForToast(rating.findViewById(R.id.bar_right_button), "提交成功");
		entries.reLoad();
		// The rated entry leaves the list once it reloads.
		PublicActivityJobsTest.waitForRows(entries, 0);
		// The stored fraction for the entry's sign holds the total of 80.
		assertEquals(80, TestEnv.first("evaActivityFractions", "signId", contest.sign.id()).num("total"));
	}
}
