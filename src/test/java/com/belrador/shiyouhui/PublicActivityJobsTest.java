/*
 * Robolectric tests of the public activity flows: browsing, searching and filtering by type,
 * creating and editing through the screens, viewing sign-ups and closing, and signing up and
 * collecting on the detail page. Test data is seeded by posting straight to the backend with
 * session arrays from signedIn or signedInElsewhere; openActivities signs the app itself in
 * through TestEnv.signIn. The detail page lives in a WebView, so detail takes the URL it loaded
 * and fetch requests it again over HttpURLConnection with CookieManager's cookie. submit pulls a
 * form's fields out by regex and posts them. The static helpers here are also used by
 * PublicActivityRulesTest.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseLocationUI;
import com.belrador.shiyouhui.ui.activity.detail.CreatePublicActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.PublicActAttendSet;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.PublicActivityPlayerInfoUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.PublicActivities;

import org.json.JSONObject;
import jp.wasabeef.richeditor.RichEditor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import backend.Row;

/**
 * The public activity jobs J59–J62, each through the app's own screens against the backend
 * stand-in; the detail page (phoneOpenActivity) is read and its forms sent as the app's WebView
 * would, with the session cookie the app gives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PublicActivityJobsTest {

	/**
	 * Runs before every test, so each test starts from the environment TestEnv.start prepares.
	 */
	@Before
	public void setUp() throws Exception {
		// Must run before any helper below posts or signs in.
		TestEnv.start();
	}

	@Test
	public void j59_browseSearchFilterByTypeAndOpenTheDetailPage() throws Exception {
		// Adding a fresh phone number to the tag makes these titles unique, so searching for the
		// tag finds only this test's activities.
		String tag = "J59" + TestEnv.newPhone();
		// The activities belong to another user, seeded by direct posts, so the viewer only
		// browses them.
		String[] creator = signedInElsewhere();
		launch(creator, "春游" + tag, "outdoor", 0);
		// Keeps the lecture's id, so the row opened later can be matched to it.
		int lecture = launch(creator, "讲座" + tag, "meeting", 0);

		String stag = TestEnv.newUser("周老师", "pass59", TestEnv.newPhone());
		MyActivitiesUI activities = openActivities(stag, "pass59").get();
		// Tab 0 of the pager is cast to PublicActivities, the browsing page with search and the
		// type popup.
		final PublicActivities all = (PublicActivities) activities.adapter.pagers1[0];
		View page = all.getView();
		// The type grid sits inside the popup window's content view, not in the page itself.
		final GridView types = (GridView) all.popupWindow.getContentView().findViewById(R.id.infos);
		// The type list loads asynchronously; using the grid before it fills would click the wrong
		// item.
		TestEnv.idleUntil("the activity types", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The grid holds one entry more than the openActivityTypes table has rows, so with
				// 5 types it waits for 6 items.
				return types.getAdapter().getCount() == 1 + TestEnv.table("openActivityTypes").size();
			}
		});
		// the first loads answered, so that none lands over the search's answer
		TestEnv.idleUntilAnswered();
		// Search text plus the to_do button sends the search; the tag matches exactly the two
		// activities launched above.
		EditText search = (EditText) page.findViewById(R.id.search_string);
		search.requestFocus();
		search.setText(tag);
		// The search answer comes back asynchronously, so the row count is waited for, not read at
		// once.
		page.findViewById(R.id.to_do).performClick();
		// Two rows: the outing and the lecture share the tag.
		waitForRows(all, 2);

		search.requestFocus();
		// Position 1 selects the first real type, which the next line confirms is the meeting type
		// (会议与展览) the lecture was launched with.
		types.performItemClick(null, 1, 1);
		assertEquals("会议与展览", ((com.belrador.shiyouhui.bean.PublicActivityTypes.Type) types.getAdapter().getItem(1)).name);
		// Searching again with the type set narrows the same tag down to the one meeting activity.
		page.findViewById(R.id.to_do).performClick();
		waitForRows(all, 1);
		// The fragment's list holds the parsed beans, so the row's data can be checked without
		// reading views.
		PublicActInfoList.OpenActivities shown = (PublicActInfoList.OpenActivities) all.list.get(0);
		assertEquals("讲座" + tag, shown.activityTitle);
		assertEquals("会议与展览", shown.activityType.name);

		// Clicking the row starts URLPreviewUI; TestEnv.started returns the intent it was started
		// with.
		row(all, 0).performClick();
		// detail builds the preview screen from that intent and fetches the page its WebView
		// loaded, with the same cookie.
		String html = detail(TestEnv.started(URLPreviewUI.class));
		assertTrue(html.contains("讲座" + tag));
		assertTrue(html.contains("会议与展览"));
		// The sign-up form is present, so the page offers sign-up for this open activity.
		assertTrue(html.contains("<form id=\"sign\""));
		// The row shown is the lecture launched above, by id.
		assertEquals(lecture, shown.id);
	}

	@Test
	public void j60_createAPublicActivityThroughTheScreensThenEditIt() throws Exception {
		final String tag = "J60" + TestEnv.newPhone();
		String stag = TestEnv.newUser("陈老师", "pass60", TestEnv.newPhone());
		// A second session for the same user, used only for direct posts such as creating the org.
		String[] elsewhere = signedIn(stag, "pass60");
		// The user needs an org to launch from the screens; the org's id is checked against the
		// stored activity later.
		int org = createdAnOrg(elsewhere, "海淀实验中学" + tag);
		ActivityController<MyActivitiesUI> controller = openActivities(stag, "pass60");
		MyActivitiesUI activities = controller.get();
		((RelativeLayout) activities.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The title bar's second child starts the create screen; its intent is kept so the result
		// can be delivered back to it later.
		Intent toCreate = TestEnv.started(CreatePublicActivityUI.class);
		final CreatePublicActivityUI create = Robolectric.buildActivity(CreatePublicActivityUI.class, toCreate).setup().get();
		// The type and organization spinners fill asynchronously; selecting a position before they
		// have adapters would do nothing.
		waitForSpinners(create);
		// Start in 10 days, end in 11, and sign-up ends in 9, so sign-up closes before the
		// activity starts.
		setTime(create, R.id.act_start_time_item, 10);
		setTime(create, R.id.act_end_time_item, 11);
		setTime(create, R.id.join_end_time_item, 9);
		((RichEditor) create.findViewById(R.id.act_discription)).setHtml("<p>带上教材</p>");
		((Spinner) create.findViewById(R.id.type)).setSelection(4);
		((Spinner) create.findViewById(R.id.act_org)).setSelection(1);

		// The location screen is started for a result; the test builds it from that intent, fills
		// the detail and hands its result back by hand.
		create.findViewById(R.id.act_location_item).performClick();
		Intent toLocation = shadowOf(create).getNextStartedActivityForResult().intent;
		ChooseLocationUI location = Robolectric.buildActivity(ChooseLocationUI.class, toLocation).setup().get();
		((EditText) location.findViewById(R.id.detail)).setText("学院路1号");
		location.findViewById(R.id.bar_right_button).performClick();
		// receiveResult gives the create screen the location screen's result code and intent, as
		// returning to it would.
		shadowOf(create).receiveResult(toLocation, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());

		// The attendance settings screen follows the same round trip: phone, limit of 30 and one
		// extra required field.
		create.findViewById(R.id.act_set).performClick();
		Intent toSet = shadowOf(create).getNextStartedActivityForResult().intent;
		PublicActAttendSet set = Robolectric.buildActivity(PublicActAttendSet.class, toSet).setup().get();
		((EditText) set.findViewById(R.id.act_relation)).setText("13912346060");
		((EditText) set.findViewById(R.id.limit)).setText("30");
		ListView limits = (ListView) set.findViewById(R.id.limit_list);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The add button lives in the list's last row, so that row is built through the adapter to
		// click it.
		limits.getAdapter().getView(limits.getAdapter().getCount() - 1, null, limits).findViewById(R.id.add).performClick();
		AlertDialog add = TestEnv.waitForDialog(before, "增加必填项");
		((EditText) ((FrameLayout) shadowOf(add).getView()).getChildAt(0)).setText("学校");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive click posted, so the new field is in the list before the
		// settings are saved.
		shadowOf(Looper.getMainLooper()).idle();
		// Saving sets the result that the next line delivers to the create screen.
		set.findViewById(R.id.bar_right_button).performClick();
		shadowOf(create).receiveResult(toSet, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());

		// With every field but the title set, saving only toasts asking for the activity's topic
		// (请设置活动主题).
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.bar_right_button), "请设置活动主题");
		((EditText) create.findViewById(R.id.title)).setText("教研沙龙" + tag);
		create.findViewById(R.id.bar_right_button).performClick();
		// The create screen finishing is the sign that launch succeeded; the stored row is only
		// read after that.
		TestEnv.idleUntil("the activity launched", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return create.isFinishing();
			}
		});
		Row stored = TestEnv.first("openActivities", "activityTitle", "教研沙龙" + tag);
		assertEquals(stag, stored.str("activityUserStag"));
		// Organizer position 1 is the org created above.
		assertEquals(org, stored.num("activityOrganizer"));
		// Spinner position 4 was stored as the type key training.
		assertEquals("training", stored.str("activityType"));
		assertEquals(30, stored.num("signLimitNum"));
		assertEquals("<p>带上教材</p>", stored.str("activityRecommend"));
		assertTrue(stored.str("address").endsWith("学院路1号"));
		// The two default fields, name and phone, come first, then the one added on the settings
		// screen.
		assertEquals("[{name=姓名, type=text}, {name=电话, type=text}, {name=学校, type=text}]", stored.str("signAttrs"));

		// back on 我管理的活动, which reloads after a launch; 修改 opens the same screen filled in
		shadowOf(activities).receiveResult(toCreate, 4, null);
		// The pause and resume cycle runs after the result is delivered, before the 我管理的活动 (my
		// managed activities) tab is read.
		controller.pause().resume();
		// Tab 1 is the user's own activities.
		BasePagerFragment<?> mine = activities.adapter.pagers1[1];
		waitForRows(mine, 1);
		before = ShadowAlertDialog.getLatestAlertDialog();
		row(mine, 0).performClick();
		// Item 0 of the row's menu is 修改 (edit), which starts the same create screen for a result.
		shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(0);
		Intent toEdit = shadowOf(activities).getNextStartedActivityForResult().intent;
		final CreatePublicActivityUI edit = Robolectric.buildActivity(CreatePublicActivityUI.class, toEdit).setup().get();
		// The edit screen loads its spinners like the create screen, so it is also waited for
		// before reading its selections.
		waitForSpinners(edit);
		assertEquals("教研沙龙" + tag, ((EditText) edit.findViewById(R.id.title)).getText().toString());
		// The stored type comes back as spinner position 4, the same position chosen on creation.
		assertEquals(4, ((Spinner) edit.findViewById(R.id.type)).getSelectedItemPosition());
		((EditText) edit.findViewById(R.id.title)).setText("教研沙龙改期" + tag);
		edit.findViewById(R.id.bar_right_button).performClick();
		TestEnv.idleUntil("the activity updated", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return edit.isFinishing();
			}
		});
		// The same stored id now carries the new title, so editing updated the row rather than
		// adding a new one.
		assertEquals("教研沙龙改期" + tag, TestEnv.first("openActivities", "id", stored.id()).str("activityTitle"));
		shadowOf(activities).receiveResult(toEdit, 4, null);
		// A final copy, because the anonymous Condition below can only capture final locals.
		final BasePagerFragment<?> reloaded = mine;
		TestEnv.idleUntil("the new title in the list", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits until the list's first row shows the new title with its 主题： (topic)
				// prefix, once the result makes the list reload.
				return ("主题：教研沙龙改期" + tag).equals(((TextView) row(reloaded, 0).findViewById(R.id.title)).getText().toString());
			}
		});
	}

	/**
	 * Polls until both spinners have adapters; setSelection before then would not take.
	 */
	static void waitForSpinners(final CreatePublicActivityUI create) throws Exception {
		TestEnv.idleUntil("the types and organizations", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Checks both spinners, since they fill separately and either may be last.
				return ((Spinner) create.findViewById(R.id.type)).getAdapter() != null
						&& ((Spinner) create.findViewById(R.id.act_org)).getAdapter() != null;
			}
		});
	}

	/**
	 * Picks a time that many days from now in the screen's date and time dialog.
	 */
	static void setTime(android.app.Activity create, int item, int days) throws Exception {
		// The latest dialog is saved first, so waitForDialog waits for the one this click opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		create.findViewById(item).performClick();
		AlertDialog dialog = TestEnv.waitForDialog(before, "请选择时间");
		// Only the date is changed, to now plus the given days.
		LocalDateTime when = LocalDateTime.now().plusDays(days);
		((DatePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).updateDate(when.getYear(),
				when.getMonthValue() - 1, when.getDayOfMonth());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's posted work, so the chosen time is on screen before
		// the next field is set.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j61_myActivitiesSeeTheSignUpsMadeOnTheDetailPageThenClose() throws Exception {
		final String tag = "J61" + TestEnv.newPhone();
		// The phone number is kept because verifiedByPhone must send the code to the account's own
		// phone.
		String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("冯老师", "pass61", phone);
		String[] creator = signedIn(stag, "pass61");
		// Without verification the sign-up list is refused, as PublicActivityRulesTest checks.
		verifiedByPhone(creator, phone);
		int id = launch(creator, "公开课" + tag, "meeting", 0);
		String[] player = signedInElsewhere();
		// Another user signs up by posting the form directly; attrs.0 and attrs.1 follow the order
		// of launch's signAttrs, name then phone.
		TestEnv.post("activity/openActivity/sign", player, "id", "" + id, "attrs.0", "褚老师", "attrs.1", "13900006161");
		// The sign code is read from the stored sign-up, so the list's value can be compared with
		// it.
		String code = TestEnv.first("openActivitySigns", "activityId", id).str("signCode");

		MyActivitiesUI activities = openActivities(stag, "pass61").get();
		BasePagerFragment<?> mine = activities.adapter.pagers1[1];
		waitForRows(mine, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(mine, 0).performClick();
		AlertDialog menu = TestEnv.waitForDialog(before, "请选择");
		// Item 2 of the menu opens the sign-up list.
		shadowOf(menu).clickOnItem(2);
		PublicActivityPlayerInfoUI signs = Robolectric.buildActivity(PublicActivityPlayerInfoUI.class,
				TestEnv.started(PublicActivityPlayerInfoUI.class)).setup().get();
		final ListView list = (ListView) signs.findViewById(R.id.list);
		TestEnv.idleUntil("the sign-ups", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// Each row is built from three label and value pairs; index 1 of each pair is the value,
		// in the order name, phone and sign code.
		ViewGroup item = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("褚老师", ((TextView) ((ViewGroup) item.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("13900006161", ((TextView) ((ViewGroup) item.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals(code, ((TextView) ((ViewGroup) item.getChildAt(2)).getChildAt(1)).getText().toString());

		row(mine, 0).performClick();
		// Waits for a menu dialog newer than the first one, since the first still counts as
		// latest.
		menu = TestEnv.waitForDialog(menu, "请选择");
		// Item 3 is close, which asks for confirmation first.
		shadowOf(menu).clickOnItem(3);
		AlertDialog confirm = TestEnv.waitForDialog(menu, "提示");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final BasePagerFragment<?> closing = mine;
		TestEnv.idleUntil("the closed activity", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The row's time field shows 活动已关闭 (activity closed) once the close answer has
				// been applied.
				return "活动已关闭".equals(((TextView) row(closing, 0).findViewById(R.id.time)).getText().toString());
			}
		});
		// The stored activity is marked closed.
		assertTrue(TestEnv.first("openActivities", "id", id).is("isClose", true));
	}

	/**
	 * The account passed personal verification (states "a"), which the sign-up list asks for.
	 */
	/**
	 * The user, on another phone, creates an org as CreateOrgUI sends it (its creator is its admin,
	 * who may launch activities for it); returns the org's id.
	 */
	static int createdAnOrg(String[] session, String name) throws Exception {
		// Posts the form fields of the org creation screen; join_type 2 and the empty comments are
		// sent as they are, and the id is read from the JSON answer.
		return new JSONObject(TestEnv.post("createOrg", session, "orgInfo.org_name", name, "orgInfo.org_province",
				"北京市", "orgInfo.org_city", "北京市", "orgInfo.org_town", "海淀区", "orgInfo.join_type", "2",
				"orgInfo.org_comments", "")).getInt("id");
	}

	/**
	 * The user, on another phone, passes personal verification by phone as PersonalAuth sends it
	 * (the SMS code to the account's phone); the sign-up list asks for it.
	 */
	static void verifiedByPhone(String[] session, String phone) throws Exception {
		// The SMS code is requested first, so BackendServer has a code for this phone to return
		// below.
		TestEnv.post("sendMmsCode.html", session, "phone", phone, "type", "UserAuth");
		// smsCodeFor reads the code the server generated, so the upload passes the phone check.
		TestEnv.post("uploadPhoneUserAuthInfo", session, "type", "UserAuth", "userAuthInfo.phone_no", phone,
				"userAuthInfo.real_name", "冯一", "phoneCode", BackendServer.smsCodeFor(phone));
	}

	@Test
	public void j62_signUpAndCollectOnTheDetailPageThenMyJoinedAndCollectedAndRemoveOne() throws Exception {
		final String tag = "J62" + TestEnv.newPhone();
		// Launches as another user with training as the type, which the joined tab later shows as
		// 职业与培训.
		int id = launch(signedInElsewhere(), "读书会" + tag, "training", 0);
		String stag = TestEnv.newUser("郑老师", "pass62", TestEnv.newPhone());
		MyActivitiesUI activities = openActivities(stag, "pass62").get();
		PublicActivities all = (PublicActivities) activities.adapter.pagers1[0];
		// Waits for the first loads to answer, so none lands over the search's answer.
		TestEnv.idleUntilAnswered();
		((EditText) all.getView().findViewById(R.id.search_string)).setText(tag);
		all.getView().findViewById(R.id.to_do).performClick();
		waitForRows(all, 1);
		row(all, 0).performClick();
		String html = detail(TestEnv.started(URLPreviewUI.class));
		// Fills the sign form's two text fields in order, name then phone; the page that comes
		// back shows the sign code.
		html = submit(html, "sign", "郑老师", "13900006262");
		// The stored sign-up for this viewer is what the page's code is compared with.
		Row sign = TestEnv.first("openActivitySigns", "activityId", id, "userStag", stag);
		assertTrue(html.contains("报名成功，报名码：" + sign.str("signCode")));
		// The collect form is read from the page sign-up returned; it has no text fields, so
		// nothing is typed.
		submit(html, "collect");
		assertTrue(TestEnv.first("openActivityCollections", "activityId", id, "userStag", stag) != null);

		// Tab 2 lists activities the user joined; the pager is moved to it before waiting for its
		// rows.
		activities.pager.setCurrentItem(2);
		BasePagerFragment<?> joined = activities.adapter.pagers1[2];
		waitForRows(joined, 1);
		View joinedRow = row(joined, 0);
		assertEquals("主题：读书会" + tag, ((TextView) joinedRow.findViewById(R.id.title)).getText().toString());
		assertEquals("报名姓名：郑老师", ((TextView) joinedRow.findViewById(R.id.name)).getText().toString());
		assertEquals("报名码：" + sign.str("signCode"), ((TextView) joinedRow.findViewById(R.id.no)).getText().toString());
		assertEquals("活动类型：职业与培训", ((TextView) joinedRow.findViewById(R.id.type)).getText().toString());

		// Tab 3 lists collected activities.
		activities.pager.setCurrentItem(3);
		BasePagerFragment<?> collected = activities.adapter.pagers1[3];
		waitForRows(collected, 1);
		View collectedRow = row(collected, 0);
		assertEquals("主题：读书会" + tag, ((TextView) collectedRow.findViewById(R.id.title)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The row's delete button asks for confirmation; pressing positive removes the collection.
		collectedRow.findViewById(R.id.delete).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Zero rows only counts once the no-data view is visible, so an empty list still waiting
		// for its answer does not pass.
		waitForRows(collected, 0);
		assertEquals(null, TestEnv.first("openActivityCollections", "activityId", id, "userStag", stag));
	}

	/**
	 * A session of another phone, signed in as a new user.
	 */
	static String[] signedInElsewhere() throws Exception {
		// A brand-new user, so whatever this session does never mixes with the user the app is
		// signed in as.
		return signedIn(TestEnv.newUser("吴老师", "pass00", TestEnv.newPhone()), "pass00");
	}

	/**
	 * A session of another phone, signed in as that user.
	 */
	static String[] signedIn(String stag, String password) throws Exception {
		// The one-slot array starts empty and is what later posts pass as the session, so the
		// login post is what fills it.
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", password);
		return session;
	}

	static String time(int days) {
		// Drops fractional seconds and formats with a space between date and time; launch swaps in
		// a T for the sign-up times.
		return LocalDateTime.now().plusDays(days).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Launches an activity as CreatePublicActivityUI sends it (sign-up open from now, the activity
	 * in ten days); returns its id.
	 */
	static int launch(String[] session, String title, String type, int limit) throws Exception {
		// Organizer 0 sends no org; a limit of 0 or less sends an empty limit; the picture path
		// follows the type key; sign-up runs from now until 9 days on, and the activity from day
		// 10 to day 11.
		return new JSONObject(TestEnv.post("activity/openActivity/launch", session, "openActivity.activityTitle", title,
				"openActivity.activityOrganizer", "0", "openActivity.startTime", time(10), "openActivity.endTime",
				time(11), "openActivity.phone", "13912345678", "openActivity.address", "北京市北京市海淀区学院路1号",
				"openActivity.picAddress", "upload/openActivity/type/" + type + ".png", "openActivity.signStartTime",
				time(0).replace(" ", "T"), "openActivity.signEndTime", time(9).replace(" ", "T"),
				"openActivity.signAttrs", "[{\"name\":\"姓名\",\"type\":\"text\"},{\"name\":\"电话\",\"type\":\"text\"}]",
				"openActivity.activityType", type, "openActivity.signLimitNum", limit > 0 ? "" + limit : "",
				"openActivity.activityRecommend", "<p>" + title + "</p>", "openActivity.isPhone", "1")).getInt("id");
	}

	/**
	 * Signs in and opens Mine → 活动.
	 */
	static ActivityController<MyActivitiesUI> openActivities(String stag, String password) throws Exception {
		// Signs the app itself in; this is separate from the session arrays used for direct posts.
		AppCenterUI main = TestEnv.signIn(stag, password);
		// Tab 2 of the main screen holds the activites entry that starts MyActivitiesUI.
		TestEnv.tab(main, 2).findViewById(R.id.activites).performClick();
		// Returns the controller rather than the activity, so a caller can drive pause and resume.
		return Robolectric.buildActivity(MyActivitiesUI.class, TestEnv.started(MyActivitiesUI.class)).setup();
	}

	static void waitForRows(final BasePagerFragment<?> page, final int rows) throws Exception {
		TestEnv.idleUntil(rows + " rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// For a positive count the list size is enough; for zero the no-data view must
				// also be visible.
				return page.list.size() == rows && (rows > 0 || page.noDataView.getVisibility() == View.VISIBLE);
			}
		});
	}

	/**
	 * The list's row at that position, as its adapter makes it.
	 */
	static View row(BasePagerFragment<?> page, int position) {
		// The pull-to-refresh list wraps a ListView that may have header rows.
		ListView list = page.listView.getRefreshableView();
		// Header rows come before the data, so position 0 means the first data row: with one
		// header it is adapter position 1.
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	/**
	 * The page URLPreviewUI shows for that intent, fetched as its WebView does (its address and the
	 * cookie the screen set for it).
	 */
	static String detail(Intent intent) throws Exception {
		// Setting the screen up makes it load its URL into the WebView and set the session cookie
		// for it.
		URLPreviewUI preview = Robolectric.buildActivity(URLPreviewUI.class, intent).setup().get();
		String url = shadowOf((WebView) preview.findViewById(R.id.wv)).getLastLoadedUrl();
		// The URL must be the phoneOpenActivity page under the test base URL; the assertion
		// message shows the URL when it is not.
		assertTrue(url, url.startsWith(TestEnv.baseUrl() + "phoneOpenActivity?id="));
		return fetch(url, null);
	}

	/**
	 * A page by GET, or a form by POST (form given), with the WebView's cookie for the server.
	 */
	static String fetch(String url, String form) throws Exception {
		// Plain HttpURLConnection does the request, since the shadowed WebView only records the
		// URL it was given.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Reads the cookie the screen stored for this URL, so the server sees the same session as
		// the app.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			// Setting doOutput and writing a body turns the request into a POST; no content type
			// is set here.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// The body is decoded as UTF-8, like the form.
		return new String(TestEnv.read(connection.getInputStream()), "UTF-8");
	}

	/**
	 * Sends the page's form of that id as the WebView does: its hidden fields and the values typed
	 * into its text fields in order; returns the page that comes back.
	 */
	static String submit(String html, String formId, String... typed) throws Exception {
		// The form must match this exact id, method and action layout; the non-greedy body stops
		// at the first closing form tag after it.
		Matcher form = Pattern.compile("<form id=\"" + formId + "\" method=\"post\" action=\"([^\"]*)\">(.*?)</form>")
				.matcher(html);
		assertTrue("no form " + formId + " in " + html, form.find());
		// Inputs are matched only in type, name and optional value order; inputs written
		// differently are skipped.
		Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"( value=\"([^\"]*)\")?>").matcher(form.group(2));
		List<String> fields = new ArrayList<String>();
		int next = 0;
		while (input.find()) {
			// Hidden inputs send their own value; each other input takes the next typed value, so
			// passing fewer values than the form's text inputs throws.
			String value = "hidden".equals(input.group(1)) ? input.group(4) : typed[next++];
			// Values are URL-encoded as UTF-8, so Chinese names reach the server intact.
			fields.add(input.group(2) + "=" + java.net.URLEncoder.encode(value, "UTF-8"));
		}
		// The action's first character is dropped before it is added to the base URL, and the
		// fields are joined with & into the POST body.
		return fetch(TestEnv.baseUrl() + form.group(1).substring(1), android.text.TextUtils.join("&", fields));
	}
}
