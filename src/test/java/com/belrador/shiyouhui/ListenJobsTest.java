/*
 * Runs the listening and live-lesson jobs end to end: taps on the app's screens, then checks of
 * the rows the backend stored in the ListenRoutes tables. The looper is PAUSED, so posted work and
 * click handlers run only when the main looper is idled or TestEnv waits. Helpers chain the
 * screens the same way each time: a click records a started intent, and the next activity is built
 * from that intent. openListen fills the shared static screen and tab, which page, create and
 * openMine read, so it must run before them in each test. Results of screens opened for a result
 * are handed back by hand through answer or receiveResult.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.MediaResourceInfo.Resources;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.bean.ShareListenInfo;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.activity.CreateListenUI;
import com.belrador.shiyouhui.ui.activity.LiveActivity;
import com.belrador.shiyouhui.ui.activity.LiveImmediatelyActivity;
import com.belrador.shiyouhui.ui.activity.detail.ListenRecordDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.PublishActivity;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.activity.detail.ListenDetailUI;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareListenDetailUI;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeListUI;
import com.belrador.shiyouhui.ui.activity.detail.SearchPersonUI;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.ListenRoutes;
import backend.Row;

/**
 * The listening (听课) and live lesson jobs J38–J44, each through the app's own screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListenJobsTest {

	/**
	 * Set by openListen and read by page, create and openMine. Being static, it still holds the
	 * previous sign-in's screen until openListen runs again.
	 */
	static MainActivity screen;
	/**
	 * The MainActivity fragment at index 2, whose pager holds the lesson lists.
	 */
	static ContentBaseFragment tab;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		// Lets calls still in flight get their answers before the test ends, so their callbacks do
		// not run during the next test.
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Signs in, 发现 → 听课 (MainActivity on its 听课 tab).
	 */
	static void openListen(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		// Tab 1 of the signed-in AppCenterUI holds the grid of entries. Grid position 3 is the one
		// whose click starts MainActivity.
		GridView normals = (GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		normals.performItemClick(null, 3, 3);
		screen = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class)).setup().get();
		// In PAUSED mode the fragments' posted setup runs only when the main looper is idled, so
		// getFragment is called after this.
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 is the fragment whose pager and adapter page reads.
		tab = screen.getFragment(2);
		TestEnv.idleUntilAnswered();
	}

	static BasePagerFragment page(int index) {
		// Pager pages by index: 0 lists the lessons the user may attend, 1 those the user
		// published, 2 the user's listening records.
		return (BasePagerFragment) tab.adapter.getItem(index);
	}

	static List<String> titles(BasePagerFragment list) {
		List<String> titles = new ArrayList<String>();
		// Each row is cast to ListenLessons, so a list holding another row type throws
		// ClassCastException. The titles keep the list's order, which the sorting test relies on.
		for (Object row : list.list) {
			titles.add(((ListenLessons) row).title);
		}
		return titles;
	}

	/**
	 * The 听课 tab's 发布 → CreateListenUI.
	 */
	static CreateListenUI create() throws Exception {
		// The tab's right bar button is 发布. It starts CreateListenUI from screen, and
		// ResourceJobsTest.build builds it from that recorded intent.
		tab.getView().findViewById(R.id.bar_right_button).performClick();
		CreateListenUI form = ResourceJobsTest.build(CreateListenUI.class, screen);
		TestEnv.idleUntilAnswered();
		return form;
	}

	/**
	 * Hands the result of the activity the screen opened for a result back to it.
	 */
	static void answer(Activity from, ShadowActivity.IntentForResult request, Activity done) {
		// Delivers the finished activity's result code and data to from's onActivityResult under
		// the original request intent. done must already have set its result, so call this after
		// its finish or confirm.
		shadowOf(from).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/**
	 * The positive button of the dialog shown last.
	 */
	static void confirm() {
		// Clicks the positive button of the latest dialog, then idles so the work the click posts
		// runs before the caller goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The screen's 添加 → SearchPersonUI: the person found by 尚课号 and chosen, handed back.
	 */
	static void pickPerson(Activity from, String stag) throws Exception {
		from.findViewById(R.id.bar_right_button).performClick();
		// getNext… removes the request from the recorded queue, so a later lookup sees only
		// requests made after this one.
		ShadowActivity.IntentForResult toSearch = shadowOf(from).getNextStartedActivityForResult();
		SearchPersonUI search = Robolectric.buildActivity(SearchPersonUI.class, toSearch.intent).setup().get();
		((EditText) search.findViewById(R.id.et)).setText(stag);
		search.findViewById(R.id.search).performClick();
		final ListView found = (ListView) search.findViewById(R.id.listview);
		// The search answers asynchronously. Waiting for exactly one row makes sure the single
		// match for the 尚课号 is listed before it is tapped.
		TestEnv.idleUntil("the person found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return found.getAdapter() != null && found.getAdapter().getCount() == 1;
			}
		});
		// This list has no pull-to-refresh header, so position 0 is the found person itself,
		// unlike clickRow.
		found.performItemClick(null, 0, 0);
		// Choosing the person asks for confirmation. Only after that is the choice returned to
		// from.
		confirm();
		answer(from, toSearch, search);
	}

	@Test
	public void j39_publishALiveForChosenPersonsAndAVideoFromTheFolder() throws Exception {
		// Each test makes its own users with fresh phone numbers, so rows from earlier runs do not
		// match its checks.
		String me = TestEnv.newUser("欧阳老师", "pass39", TestEnv.newPhone());
		String chosen = TestEnv.newUser("听课甲", "pass39", TestEnv.newPhone());
		// The tag keeps this run's titles apart. A nanoTime of 123456789 gives 56789, so titles
		// end in "39-56789".
		String tag = "39-" + System.nanoTime() % 100000;
		openListen(me, "pass39");

		// 直播, at a later time, for one chosen person
		CreateListenUI form = create();
		((RadioGroup) form.findViewById(R.id.listen_type)).check(R.id.live);
		((EditText) form.findViewById(R.id.title)).setText("直播课" + tag);
		((EditText) form.findViewById(R.id.resource_desc)).setText("函数的单调性");
		((TextView) form.findViewById(R.id.live_time)).setText(PublicActivityJobsTest.time(2).substring(0, 16));
		((CheckBox) form.findViewById(R.id.show_rang_set)).setChecked(true);
		((Spinner) form.findViewById(R.id.audience_range)).setSelection(2);
		// Lets the spinner's selection listener run before commit reads the form.
		shadowOf(Looper.getMainLooper()).idle();
		// An audience range was chosen but no person set, so the first commit must be refused with
		// this toast.
		form.findViewById(R.id.commit).performClick();
		TestEnv.waitForToast("您还没有设置听众范围");
		form.findViewById(R.id.set_audience_range).performClick();
		// The range list was opened for a result. Its answer is handed back to the form once the
		// person is picked and the list confirmed on back.
		ShadowActivity.IntentForResult toRange = shadowOf(form).getNextStartedActivityForResult();
		AudienceRangeListUI range = Robolectric.buildActivity(AudienceRangeListUI.class, toRange.intent).setup().get();
		pickPerson(range, chosen);
		range.findViewById(R.id.back).performClick();
		confirm();
		answer(form, toRange, range);
		form.findViewById(R.id.commit).performClick();
		ResourceJobsTest.finished(form);
		// Checks the stored lesson: type 2 is a live, the limit is USER with the chosen stag, and
		// listen_state 0 means it has not gone live yet.
		Row live = TestEnv.first(ListenRoutes.LESSONS, "title", "直播课" + tag);
		assertEquals(2, live.num("type"));
		assertEquals(me, live.str("create_user_stag"));
		assertEquals("USER", live.str("limitType"));
		assertEquals(chosen, live.str("limitString"));
		assertEquals(0, live.num("listen_state"));

		// 点播: a video picked in the folder, uploaded in chunks
		File video = TalkingJobsTest.media("课堂" + tag + ".mp4", 3000);
		form = create();
		((EditText) form.findViewById(R.id.title)).setText("点播课" + tag);
		((EditText) form.findViewById(R.id.resource_desc)).setText("三角形内角和");
		form.findViewById(R.id.fromlocal).performClick();
		ResourceJobsTest.pick(form, video);
		form.findViewById(R.id.commit).performClick();
		ResourceJobsTest.finished(form);
		Row vod = TestEnv.first(ListenRoutes.LESSONS, "title", "点播课" + tag);
		assertEquals(1, vod.num("type"));
		assertEquals(3000, BackendServer.get().files.get(vod.str("store_path")).length);

		// 点播 of a video already among my resources (从资源库)
		RequestParams upload = new RequestParams();
		upload.put("uploadFile", ResourceJobsTest.localFile("资源" + tag + ".mp4", 500));
		int resource = new JSONObject(TestEnv.call("commitUploadResource", upload)).getInt("id");
		form = create();
		((EditText) form.findViewById(R.id.title)).setText("资源课" + tag);
		((EditText) form.findViewById(R.id.resource_desc)).setText("勾股定理");
		form.findViewById(R.id.fromku).performClick();
		AlertDialog media = TestEnv.waitForDialog(null, "请选择上传的资源");
		ListView videos = media.getListView();
		// Clicks every dialog item whose res_name matches. The run's tag makes that one item.
		for (int i = 0; i < videos.getAdapter().getCount(); i++) {
			if (("资源" + tag + ".mp4").equals(((Resources) videos.getAdapter().getItem(i)).res_name)) {
				shadowOf(media).clickOnItem(i);
			}
		}
		media.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.commit).performClick();
		ResourceJobsTest.finished(form);
		assertEquals(resource, TestEnv.first(ListenRoutes.LESSONS, "title", "资源课" + tag).num("resource_id"));

		// all three under 我发布的听课
		shadowOf(screen).receiveResult(ResourceJobsTest.request, 1, null);
		tab.pager.setCurrentItem(1);
		BasePagerFragment mine = page(1);
		// The three lessons published above appear under 我发布的听课.
		TestEnv.listed(mine, 3);
		assertTrue(titles(mine).contains("直播课" + tag));
	}

	@Test
	public void j38_theLessonsIMayListenToByTheirAudience() throws Exception {
		String owner = TestEnv.newUser("贺老师", "pass38", TestEnv.newPhone());
		String chosen = TestEnv.newUser("听课乙", "pass38", TestEnv.newPhone());
		String other = TestEnv.newUser("听课丙", "pass38", TestEnv.newPhone());
		String tag = "38-" + System.nanoTime() % 100000;
		// signedIn yields the credentials used to call the backend directly, without going through
		// the app's screens.
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass38");
		// The third argument is the lesson's price (0 here) and the fourth its audience limits.
		// The first lesson is limited to the chosen user, the second is open to all.
		ListenRulesTest.live(by, "限定直播" + tag, 0, "1:1:" + chosen);
		ListenRulesTest.live(by, "公开直播" + tag, 0, "1:2:NOTLIMIT");

		openListen(chosen, "pass38");
		BasePagerFragment lessons = page(0);
		((EditText) lessons.getView().findViewById(R.id.et)).setText(tag);
		lessons.getView().findViewById(R.id.search).performClick();
		// The chosen user sees both lessons after searching for the tag.
		TestEnv.listed(lessons, 2);
		assertTrue(titles(lessons).contains("限定直播" + tag));

		openListen(other, "pass38");
		lessons = page(0);
		((EditText) lessons.getView().findViewById(R.id.et)).setText(tag);
		lessons.getView().findViewById(R.id.search).performClick();
		// Another user sees only the open lesson.
		TestEnv.listed(lessons, 1);
		assertEquals("公开直播" + tag, titles(lessons).get(0));
	}

	/**
	 * Clicks the list's row of that index (the pull-to-refresh list counts its header first).
	 */
	static void clickRow(BasePagerFragment list, int index) {
		ListView rows = list.listView.getRefreshableView();
		// The pull-to-refresh list puts its header at position 0, so data index 0 is clicked at
		// position 1.
		rows.performItemClick(null, index + 1, index + 1);
	}

	/**
	 * 听课 → 可听课列表, searched for the text, its only row tapped: the lesson's detail screen.
	 */
	static ShareListenDetailUI openLesson(String stag, String password, String text) throws Exception {
		openListen(stag, password);
		BasePagerFragment lessons = page(0);
		((EditText) lessons.getView().findViewById(R.id.et)).setText(text);
		lessons.getView().findViewById(R.id.search).performClick();
		// The search must leave exactly one row, the one then opened.
		TestEnv.listed(lessons, 1);
		clickRow(lessons, 0);
		return Robolectric.buildActivity(ShareListenDetailUI.class, TestEnv.started(ShareListenDetailUI.class)).setup()
				.get();
	}

	/**
	 * The player the screen started, with the app's own chat service bound to it (Robolectric hands
	 * a bound activity no binder of its own).
	 */
	static VedioUI player(Activity from, int lesson) throws Exception {
		Intent intent = TestEnv.started(VedioUI.class);
		// The service is created by hand, and its binder is built with the chat URL for this
		// lesson, for example ending in listenId=17 for lesson 17.
		WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
		IBinder binder = service.onBind(new Intent().putExtra("url",
				ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + lesson));
		// Registered before the player is built, so the player's bindService receives this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WebSocketService.class), binder);
		return Robolectric.buildActivity(VedioUI.class, intent).setup().get();
	}

	@Test
	public void j41_watchAPaidLiveCommentLikeAndPayByTheInterval() throws Exception {
		String owner = TestEnv.newUser("孔老师", "pass41", TestEnv.newPhone());
		String viewer = TestEnv.newUser("听课丁", "pass41", TestEnv.newPhone());
		String tag = "41-" + System.nanoTime() % 100000;
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass41");
		// A paid live (price 2) limited to the viewer, put on air so the viewer can join.
		final int id = ListenRulesTest.live(by, "付费直播" + tag, 2, "1:1:" + viewer);
		ListenRulesTest.goLive(by, id);

		// without money: the app's message
		WalletJobsTest.give(viewer, 1);
		ShareListenDetailUI detail = openLesson(viewer, "pass41", tag);
		// With too little in the account, the join button must only show the app's balance
		// message.
		TestEnv.clickAndWaitForToast(detail.findViewById(R.id.btn1), "您的账户余额不足");

		// with 5: the record, the stream, the player
		WalletJobsTest.give(viewer, 5);
		detail.findViewById(R.id.btn1).performClick();
		final VedioUI player = player(detail, id);
		// peek leaves the request in the queue, so it can be handed the player's result when
		// leaving.
		Intent started = shadowOf(detail).peekNextStartedActivityForResult().intent;
		// The stream name must begin with the push address for this lesson's id.
		assertTrue(started.getStringExtra("streamName").startsWith("rtmp://127.0.0.1/live/live" + id));
		// recorder.id defaults to 0 if the extra is missing, and a 0 id finds no record row owned
		// by the viewer.
		int record = started.getIntExtra("recorder.id", 0);
		assertEquals(viewer, TestEnv.first(ListenRoutes.RECORDS, "id", record).str("user_stag"));

		// a comment reaches the live chat and the list; a like once; the viewers
		((EditText) player.findViewById(R.id.input)).setText("讲得很清楚");
		player.findViewById(R.id.commit).performClick();
		final ListView comments = (ListView) player.findViewById(R.id.commends);
		// The comment is sent asynchronously. Waiting for one listed row makes sure it went out
		// before the stored row is read.
		TestEnv.idleUntil("the comment listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return comments.getAdapter().getCount() == 1;
			}
		});
		assertEquals("讲得很清楚", TestEnv.first(ListenRoutes.COMMENTS, "live_id", id).str("content"));
		assertEquals("观看人数:1", ((TextView) player.findViewById(R.id.counts)).getText().toString());
		player.findViewById(R.id.nice).performClick();
		// The first like must store a comment row with nice 1 before the second click is tried.
		TestEnv.idleUntil("the like stored", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(ListenRoutes.COMMENTS, "live_id", id, "nice", 1) != null;
			}
		});
		TestEnv.idleUntilAnswered();
		// A second like must not add a row, so exactly one nice row remains.
		player.findViewById(R.id.nice).performClick();
		TestEnv.idleUntilAnswered();
		// The table is read while holding the store's monitor.
		synchronized (BackendServer.get().store) {
			assertEquals(1, TestEnv.table(ListenRoutes.COMMENTS).where("live_id", id, "nice", 1).size());
		}

		// a billing tick: the viewer pays the owner 2 for the minute
		player.updateRecorde.sendEmptyMessage(1);
		final String paying = viewer;
		// The tick is done once the viewer's tokens read 3. The owner's tokens are then checked at
		// 2.
		TestEnv.idleUntil("the minute paid", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.user("user_stag", paying).dbl("tokens") == 3;
			}
		});
		assertEquals(2, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);

		// leaving: the time listened
		player.finish();
		// The finished player's result goes back to the detail screen, which then shows the time
		// listened: 1分0秒 for the single tick.
		shadowOf(detail).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		AlertDialog info = TestEnv.waitForDialog(null, "听课信息");
		assertEquals("本次观看时长：1分0秒", shadowOf(info).getMessage().toString());
	}

	@Test
	public void j41_theSecondsListenedToALiveCountOnPastTheFirst() throws Exception {
		String owner = TestEnv.newUser("池老师", "pass41", TestEnv.newPhone());
		String viewer = TestEnv.newUser("听课癸", "pass41", TestEnv.newPhone());
		String tag = "41-" + System.nanoTime() % 100000;
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass41");
		int id = ListenRulesTest.live(by, "免费直播" + tag, 0, "1:1:" + viewer);
		ListenRulesTest.goLive(by, id);
		ShareListenDetailUI detail = openLesson(viewer, "pass41", tag);
		detail.findViewById(R.id.btn1).performClick();
		VedioUI player = player(detail, id);
		// the first second after 播放 (the controller's play posts it): the next one is due
		player.handler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.handler.hasMessages(1));
	}

	@Test
	public void j41_aClosedPlayerLetsGoOfTheChatService() throws Exception {
		TestEnv.signIn(TestEnv.newUser("严老师", "pass41", TestEnv.newPhone()), "pass41");
		// Connections already bound before the player opens, compared after it is destroyed.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WebSocketService.class),
				service.onBind(new Intent().putExtra("url", ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + 0)));
		// noCommends and a file path open the player without a lesson. Going through pause, stop
		// and destroy must unbind the chat service.
		Robolectric.buildActivity(VedioUI.class, new Intent().putExtra("vediopath", "实录.mp4").putExtra("noCommends", true))
				.setup().pause().stop().destroy();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	/**
	 * 听课 → 我发布的听课 → my only lesson: its detail screen (ListenDetailUI).
	 */
	static ListenDetailUI openMine(String stag, String password) throws Exception {
		openListen(stag, password);
		tab.pager.setCurrentItem(1);
		BasePagerFragment mine = page(1);
		// The signed-in user has exactly one published lesson, and that row is opened.
		TestEnv.listed(mine, 1);
		clickRow(mine, 0);
		return ResourceJobsTest.build(ListenDetailUI.class, screen);
	}

	@Test
	public void j40_myLessonsSortedBySubject() throws Exception {
		String me = TestEnv.newUser("温老师", "pass40", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(me, "pass40");
		// Two lessons with different subjects, inserted directly so only the order is under test.
		for (String subject : new String[] { "化学", "语文" }) {
			TestEnv.post("insertListenLesson.html", by, "listenLesson.type", "2", "listenLesson.title", subject + "课",
					"listenLesson.subject", subject, "listenLesson.time", PublicActivityJobsTest.time(1));
		}
		openListen(me, "pass40");
		tab.pager.setCurrentItem(1);
		BasePagerFragment mine = page(1);
		TestEnv.listed(mine, 2);

		// 排序: 学科 (descending, the default), 搜索
		((Spinner) ((ViewGroup) mine.getView().findViewById(R.id.order_file)).getChildAt(0)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		mine.getView().findViewById(R.id.search).performClick();
		TestEnv.idleUntilAnswered();
		// With the default descending order, 语文课 comes before 化学课.
		assertEquals("[语文课, 化学课]", titles(mine).toString());
	}

	@Test
	public void j40_myLiveItsAudienceTitleGoingLiveAndItsStatistics() throws Exception {
		String me = TestEnv.newUser("钟老师", "pass40", TestEnv.newPhone());
		String first = TestEnv.newUser("听课戊", "pass40", TestEnv.newPhone());
		String second = TestEnv.newUser("听课己", "pass40", TestEnv.newPhone());
		String tag = "40-" + System.nanoTime() % 100000;
		String[] by = PublicActivityJobsTest.signedIn(me, "pass40");
		// A free live limited to the first person, so the audience manager starts with one row.
		final int id = new JSONObject(TestEnv.post("insertListenLesson.html", by, "listenLesson.type", "2",
				"listenLesson.title", "公开课" + tag, "listenLesson.time", PublicActivityJobsTest.time(0),
				"listenLesson.is_free", "0", "liveLimits", "1:1:" + first)).getInt("id");
		ListenDetailUI detail = openMine(me, "pass40");

		// 观众管理: the chosen person, one more added, the first taken out
		detail.findViewById(R.id.btn5).performClick();
		AudienceRangeManageUI audience = Robolectric.buildActivity(AudienceRangeManageUI.class,
				TestEnv.started(AudienceRangeManageUI.class)).setup().get();
		final BasePagerFragment listed = (BasePagerFragment) audience.getSupportFragmentManager()
				.findFragmentById(R.id.manage_list);
		// The first person is listed; after pickPerson, the second as well.
		TestEnv.listed(listed, 1);
		pickPerson(audience, second);
		TestEnv.listed(listed, 2);
		ListView rows = listed.listView.getRefreshableView();
		// Position 1 is the first data row behind the header, so the first person is deleted. The
		// stored limit then holds only the second.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.delete).performClick();
		confirm();
		TestEnv.listed(listed, 1);
		assertEquals(second, TestEnv.first(ListenRoutes.LESSONS, "id", id).str("limitString"));

		// 修改: a new title
		detail.findViewById(R.id.btn4).performClick();
		// The edit button shows the dialog as the latest one, and its title field is filled before
		// confirming.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.title)).setText("新公开课" + tag);
		confirm();
		// After the edit, the detail screen finishes, so the lesson is opened again from the list
		// below.
		ResourceJobsTest.finished(detail);
		assertEquals("新公开课" + tag, TestEnv.first(ListenRoutes.LESSONS, "id", id).str("title"));

		// 直播: the push address, a camera, the publisher goes live
		clickRow(page(1), 0);
		detail = ResourceJobsTest.build(ListenDetailUI.class, screen);
		detail.findViewById(R.id.btn3).performClick();
		// Passing the edit dialog makes the wait find a newer dialog, the camera chooser.
		AlertDialog cameras = TestEnv.waitForDialog(edit, "选择摄像头");
		shadowOf(cameras).clickOnItem(0);
		ShadowActivity.IntentForResult toPublish = shadowOf(detail).getNextStartedActivityForResult();
		assertTrue(toPublish.intent.getStringExtra("streamName").startsWith("rtmp://127.0.0.1/live/live" + id));
		PublishActivity publisher = Robolectric.buildActivity(PublishActivity.class, toPublish.intent).setup().get();
		// Building the publisher starts the stream. The lesson row turns to listen_state 1 once it
		// is on air.
		TestEnv.idleUntil("the live started", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(ListenRoutes.LESSONS, "id", id).num("listen_state") == 1;
			}
		});

		// the second person watches a minute (J41's calls)
		String[] watching = PublicActivityJobsTest.signedIn(second, "pass40");
		int record = new JSONObject(TestEnv.post("insertListenRecordInfo.html", watching, "id", "" + id))
				.getInt("listenRecordId");
		ListenRulesTest.tick(watching, id, record);

		// 结束直播: the statistics
		publisher.findViewById(R.id.end).performClick();
		confirm();
		answer(detail, toPublish, publisher);
		AlertDialog stats = TestEnv.waitForDialog(cameras, "直播信息");
		assertEquals("被观看时长：1分0秒\n观看人数：1", shadowOf(stats).getMessage().toString());
		assertEquals(2, TestEnv.first(ListenRoutes.LESSONS, "id", id).num("listen_state"));
	}

	@Test
	public void j40_restartingWithAPriceThatIsNoNumberIsRefused() throws Exception {
		String me = TestEnv.newUser("鲁老师", "pass40", TestEnv.newPhone());
		String[] by = PublicActivityJobsTest.signedIn(me, "pass40");
		// A live with no audience limits, put on air and then ended, so the detail screen's third
		// button offers to restart it.
		int id = ListenRulesTest.live(by, "已结束的课", 0, "");
		ListenRulesTest.goLive(by, id);
		TestEnv.post("liveConfig/destroyLiveStream", by, "liveId", "" + id);
		ListenDetailUI detail = openMine(me, "pass40");
		detail.findViewById(R.id.btn3).performClick(); // 重启直播
		AlertDialog restart = TestEnv.waitForDialog(null, "重启直播");
		((TextView) restart.findViewById(R.id.livetime)).setText(PublicActivityJobsTest.time(1).substring(0, 16));
		((EditText) restart.findViewById(R.id.price)).setText("5元");
		confirm();
		assertEquals("请设置付费金额", ShadowToast.getTextOfLatestToast());
		assertEquals(ListenRoutes.ENDED, TestEnv.first(ListenRoutes.LESSONS, "id", id).num("listen_state"));
	}

	/**
	 * A microphone whose read takes half a second, as a real one does while its buffer fills; the
	 * latch opens at the first read. ShadowAudioRecord.clearSource() puts the default back.
	 */
	static CountDownLatch slowMicrophone() {
		// The latch opens at the first read, so the caller knows the audio thread is reading.
		final CountDownLatch reading = new CountDownLatch(1);
		// The source is set globally for ShadowAudioRecord and stays until clearSource. This is
		// why the callers reset it in finally.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				reading.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, so a reader told to stop can see the interrupt
					// after the sleep.
					Thread.currentThread().interrupt();
				}
				// Each read claims a full buffer, so the reading loop never sees a short or failed
				// read.
				return sizeInShorts;
			}
		});
		return reading;
	}

	/**
	 * The live screen's audio thread, the one reading the microphone.
	 */
	static Thread audioThread(Activity live) throws Exception {
		// getDeclaredField searches only the activity's own class, so the field must be declared
		// on PublishActivity or LiveImmediatelyActivity itself.
		Field audioThread = live.getClass().getDeclaredField("audioThread");
		audioThread.setAccessible(true);
		return (Thread) audioThread.get(live);
	}

	@Test
	public void j40_pausedAndResumedAtOnceTheLiveReadsTheMicrophoneOnce() throws Exception {
		CountDownLatch reading = slowMicrophone();
		try {
			ActivityController<PublishActivity> live = Robolectric.buildActivity(PublishActivity.class,
					new Intent().putExtra("streamName", "rtmp://127.0.0.1/live/live0")).setup();
			// Waits up to ten seconds for the first read, so the captured thread is the one
			// holding the microphone.
			assertTrue(reading.await(10, TimeUnit.SECONDS));
			Thread first = audioThread(live.get());
			// Pausing and resuming at once starts a new reader. The old one must stop reading.
			live.pause().resume();
			// the first reader has ended and let the microphone go
			first.join(3000);
			assertFalse(first.isAlive());
			live.pause().stop().destroy();
		} finally {
			// Clearing the source even when an assertion fails keeps the slow microphone out of
			// later tests.
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void j42_myListeningRecordsTheirTimeAndDeleting() throws Exception {
		String owner = TestEnv.newUser("纪老师", "pass42", TestEnv.newPhone());
		String me = TestEnv.newUser("听课庚", "pass42", TestEnv.newPhone());
		String tag = "42-" + System.nanoTime() % 100000;
		String[] by = PublicActivityJobsTest.signedIn(owner, "pass42");
		int id = ListenRulesTest.live(by, "听过的课" + tag, 0, "1:1:" + me);
		ListenRulesTest.goLive(by, id);
		String[] watching = PublicActivityJobsTest.signedIn(me, "pass42");
		// Two viewings of one tick each. The record's total then reads 2分0秒, and its details list
		// two rows.
		for (int i = 0; i < 2; i++) {
			int record = new JSONObject(TestEnv.post("insertListenRecordInfo.html", watching, "id", "" + id))
					.getInt("listenRecordId");
			ListenRulesTest.tick(watching, id, record);
		}

		openListen(me, "pass42");
		tab.pager.setCurrentItem(2);
		BasePagerFragment records = page(2);
		TestEnv.listed(records, 1);
		clickRow(records, 0);
		ListenRecordDetailUI detail = ResourceJobsTest.build(ListenRecordDetailUI.class, screen);
		LinearLayout total = (LinearLayout) detail.findViewById(R.id.create_time);
		assertEquals("2分0秒", ((TextView) total.getChildAt(1)).getText().toString());

		// 详情: both viewings
		detail.findViewById(R.id.btn3).performClick();
		AlertDialog viewings = TestEnv.waitForDialog(null, "听课记录详情");
		assertEquals(2, ((ListView) shadowOf(viewings).getView()).getAdapter().getCount());

		// 删除
		detail.findViewById(R.id.btn1).performClick();
		confirm();
		ResourceJobsTest.finished(detail);
		TestEnv.waitForToast("删除成功");
		// Deleting marks the record with is_delete -1 instead of removing the row, and the
		// reloaded list shows none.
		assertEquals(-1, TestEnv.first(ListenRoutes.RECORDS, "listen_lesson_id", id).num("is_delete"));
		records.reLoad();
		TestEnv.listed(records, 0);

		// a video watched for 95 s: 听课 from the record plays it again, then shows the time
		int resource = ResourceJobsTest.upload(by, "实录" + tag + ".mp4", 200);
		// A video lesson (type 1) on an uploaded resource, for a record that replays it.
		int video = new JSONObject(TestEnv.post("insertListenLesson.html", by, "listenLesson.type", "1",
				"listenLesson.title", "点播课" + tag, "listenLesson.resource_id", "" + resource)).getInt("id");
		// (the app's session now: signing in on the app ended the other phone's)
		int record = new JSONObject(TestEnv.call("insertListenRecordInfo.html", new RequestParams("id", video)))
				.getInt("listenRecordId");
		// updat_record_type 2 with a time of 95 seconds closes the record. The dialog later shows
		// 95 s as 1分35秒.
		RequestParams end = new RequestParams("id", video, "updat_record_type", 2, "listenRecordInfo.id", record);
		end.put("listenRecordInfo.time", 95);
		TestEnv.call("trafficRealTimeBillingBenefitSharing", end);
		records.reLoad();
		TestEnv.listed(records, 1);
		clickRow(records, 0);
		detail = ResourceJobsTest.build(ListenRecordDetailUI.class, screen);
		TestEnv.idleUntilAnswered();
		// The latest dialog before the replay, so the wait below finds the one the replay's result
		// brings.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn2).performClick();
		Intent played = TestEnv.started(VedioUI.class);
		assertTrue(played.getStringExtra("vediopath").endsWith("实录" + tag + ".mp4"));
		// Result code 5 is handed back as the player's return, and the time dialog follows.
		shadowOf(detail).receiveResult(played, 5, null);
		AlertDialog time = TestEnv.waitForDialog(before, "提示");
		assertEquals("本次观看时长：1分35秒", shadowOf(time).getMessage().toString());
	}

	@Test
	public void j43_goLiveAtOnceOthersSeeItLiveThenEndIt() throws Exception {
		String me = TestEnv.newUser("苗老师", "pass43", TestEnv.newPhone());
		String viewer = TestEnv.newUser("听课辛", "pass43", TestEnv.newPhone());
		// Final, because the anonymous conditions below read it.
		final String tag = "43-" + System.nanoTime() % 100000;
		// another teacher's live, ended; a third's, booked for later
		String[] ended = PublicActivityJobsTest.signedIn(TestEnv.newUser("贾老师", "pass43", TestEnv.newPhone()), "pass43");
		int over = ListenRulesTest.live(ended, "已结束" + tag, 0, "");
		ListenRulesTest.goLive(ended, over);
		TestEnv.post("liveConfig/destroyLiveStream", ended, "liveId", "" + over);
		ListenRulesTest.live(PublicActivityJobsTest.signedInElsewhere(), "预约直播" + tag, 0, "");
		LiveActivity lives = openLives(me, "pass43");
		ContentBaseFragment tabs = (ContentBaseFragment) lives.getSupportFragmentManager().findFragmentById(R.id.live_tabs);
		tabs.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) tabs.getView().findViewById(R.id.content);
		// The last child of the tab bar's content opens LiveImmediatelyActivity.
		content.getChildAt(content.getChildCount() - 1).performClick();
		LiveImmediatelyActivity live = Robolectric.buildActivity(LiveImmediatelyActivity.class,
				TestEnv.started(LiveImmediatelyActivity.class)).setup().get();
		((EditText) live.findViewById(R.id.title)).setText("现场直播" + tag);
		live.findViewById(R.id.sure).performClick();
		TestEnv.idleUntil("the live on air", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				Row lesson = TestEnv.first(ListenRoutes.LESSONS, "title", "现场直播" + tag);
				return lesson != null && lesson.num("listen_state") == 1;
			}
		});
		final Row lesson = TestEnv.first(ListenRoutes.LESSONS, "title", "现场直播" + tag);
		assertEquals(me, lesson.str("create_user_stag"));

		// 我的直播 lists it
		BasePagerFragment mine = (BasePagerFragment) tabs.adapter.getItem(1);
		// The page loaded before the live existed, so it is reloaded to list it.
		mine.reLoad();
		TestEnv.listed(mine, 1);

		// another user's 正在直播 lists all three, 直播中 only on the live on air
		LiveActivity others = openLives(viewer, "pass43");
		final BasePagerFragment onAir = (BasePagerFragment) ((ContentBaseFragment) others.getSupportFragmentManager()
				.findFragmentById(R.id.live_tabs)).adapter.getItem(0);
		// liveTag returns View.VISIBLE (0), INVISIBLE (4) or GONE (8) for a listed row and -1 for
		// a missing one, so all three are listed once each result is at least 0.
		TestEnv.idleUntil("the lives listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return liveTag(onAir, "现场直播" + tag) >= 0 && liveTag(onAir, "已结束" + tag) >= 0
						&& liveTag(onAir, "预约直播" + tag) >= 0;
			}
		});
		assertEquals(View.VISIBLE, liveTag(onAir, "现场直播" + tag));
		assertEquals(View.INVISIBLE, liveTag(onAir, "已结束" + tag));
		assertEquals(View.INVISIBLE, liveTag(onAir, "预约直播" + tag));

		// 结束直播 (on the publisher's phone, signed in again)
		TestEnv.signIn(me, "pass43");
		live.findViewById(R.id.end).performClick();
		confirm();
		ResourceJobsTest.finished(live);
		TestEnv.idleUntil("the live ended", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(ListenRoutes.LESSONS, "id", lesson.id()).num("listen_state") == 2;
			}
		});
	}

	@Test
	public void j43_pausedAndPlayedAtOnceTheLiveReadsTheMicrophoneOnce() throws Exception {
		CountDownLatch reading = slowMicrophone();
		try {
			ActivityController<LiveImmediatelyActivity> live = Robolectric.buildActivity(LiveImmediatelyActivity.class)
					.setup();
			// The control button starts the stream and the microphone reader. Clicking it twice
			// more pauses and plays it again.
			live.get().findViewById(R.id.control).performClick();
			assertTrue(reading.await(10, TimeUnit.SECONDS));
			Thread first = audioThread(live.get());
			live.get().findViewById(R.id.control).performClick(); // 暂停
			live.get().findViewById(R.id.control).performClick(); // 播放
			// the first reader has ended and let the microphone go
			first.join(3000);
			assertFalse(first.isAlive());
			live.pause().stop().destroy();
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void j43_aLiveLeftSendsNoMoreKeepAlives() throws Exception {
		ActivityController<LiveImmediatelyActivity> live = Robolectric.buildActivity(LiveImmediatelyActivity.class)
				.setup();
		// Playing schedules the keep-alive. After destroy, the check_live4server handler must have
		// no message 1 left queued.
		live.get().findViewById(R.id.control).performClick(); // 播放
		live.pause().stop().destroy();
		Field keepAlive = LiveImmediatelyActivity.class.getDeclaredField("check_live4server");
		keepAlive.setAccessible(true);
		assertFalse(((Handler) keepAlive.get(live.get())).hasMessages(1));
	}

	/**
	 * The visibility of the 直播中 tag on the list's row of that title, -1 when no row has it (the
	 * fragment keeps its rows in a list of its own: read them from the list view).
	 */
	static int liveTag(BasePagerFragment list, String title) {
		ListView rows = list.listView.getRefreshableView();
		// Checks for a null adapter on each pass, since a list not yet loaded has none. Without a
		// row of that title, the loop ends and -1 is returned.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			if (row instanceof ListenLessons && title.equals(((ListenLessons) row).title)) {
				// The row's view is rendered through the adapter, so the tag's visibility is what
				// the list would show.
				return rows.getAdapter().getView(i, null, rows).findViewById(R.id.tag).getVisibility();
			}
		}
		return -1;
	}

	/**
	 * Signs in, 发现 → 现场直播 (LiveActivity).
	 */
	static LiveActivity openLives(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		// The second grid on tab 1, whose item 0 starts LiveActivity.
		GridView others = (GridView) TestEnv.tab(main, 1).findViewById(R.id.others);
		others.performItemClick(null, 0, 0);
		LiveActivity lives = Robolectric.buildActivity(LiveActivity.class, TestEnv.started(LiveActivity.class)).setup().get();
		TestEnv.idleUntilAnswered();
		return lives;
	}

	@Test
	public void j44_shareALessonToAPersonWhoThenSeesItAndUnshare() throws Exception {
		String me = TestEnv.newUser("叶老师", "pass44", TestEnv.newPhone());
		String friend = TestEnv.newUser("听课壬", "pass44", TestEnv.newPhone());
		String tag = "44-" + System.nanoTime() % 100000;
		String[] by = PublicActivityJobsTest.signedIn(me, "pass44");
		// A free live limited to its owner, so the friend sees it only once it is shared.
		final int id = ListenRulesTest.live(by, "内部直播" + tag, 0, "1:1:" + me);

		ListenDetailUI detail = openMine(me, "pass44");
		detail.findViewById(R.id.btn2).performClick();
		ShareDetailUI share = Robolectric.buildActivity(ShareDetailUI.class, TestEnv.started(ShareDetailUI.class)).setup()
				.get();
		TestEnv.idleUntilAnswered();
		BasePagerFragment persons = (BasePagerFragment) share.adapter.getItem(0);
		((EditText) persons.getView().findViewById(R.id.et)).setText(friend);
		persons.getView().findViewById(R.id.search).performClick();
		TestEnv.listed(persons, 1);
		ListView rows = persons.listView.getRefreshableView();
		// Position 1 is the found person behind the header. Its update button opens the price
		// dialog.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.updata).performClick();
		AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) price.findViewById(R.id.rg2)).check(R.id.unfree);
		((EditText) price.findViewById(R.id.setprice)).setText("3");
		confirm();
		TestEnv.idleUntil("the share stored", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(ListenRoutes.SHARES, "listen_lesson_id", id) != null;
			}
		});
		Row stored = TestEnv.first(ListenRoutes.SHARES, "listen_lesson_id", id);
		assertEquals(friend, stored.str("share_obj"));
		assertEquals(3, stored.dbl("tokens"), 0.001);
		// the list reloads the shares (the search's row has no id)
		final BasePagerFragment shares = persons;
		final int storedId = stored.id();
		TestEnv.idleUntil("the reloaded share", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shares.list.size() == 1
						&& ((ShareListenInfo.ShareListenLessonList) shares.list.get(0)).id == storedId;
			}
		});

		// the friend sees it at that price
		String[] theirs = PublicActivityJobsTest.signedIn(friend, "pass44");
		JSONObject list = new JSONObject(TestEnv.post("selectListenLessonList.html", theirs, "page.defaultString", tag));
		// The friend's lesson list, filtered by the tag, shows the lesson at the shared price of
		// 3.
		assertEquals(3, list.getJSONArray("listenLessons").getJSONObject(0).getDouble("tokens"), 0.001);

		// unshare: gone for the friend
		rows = persons.listView.getRefreshableView();
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.delete).performClick();
		confirm();
		TestEnv.listed(persons, 0);
		list = new JSONObject(TestEnv.post("selectListenLessonList.html", theirs, "page.defaultString", tag));
		// After unsharing, the friend's filtered list counts no lessons.
		assertEquals(0, list.getInt("nums"));
	}
}
