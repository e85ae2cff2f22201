package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.LiveCreatActivity;
import com.belrador.shiyouhui.ui.activity.detail.MessageObservable;
import com.belrador.shiyouhui.ui.activity.live.InformFriendActivity;
import com.belrador.shiyouhui.ui.activity.live.LiveIssueActivity;
import com.belrador.shiyouhui.ui.activity.live.LiveSeeActivity;
import com.belrador.shiyouhui.ui.activity.live.SelectTimeActivity;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVCustomCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import backend.ListenRoutes;
import backend.Row;

/**
 * Video meetings (视频会议), J110–J113, from the launcher: sign in, 发现 → 视频会议 (LiveMainActivity),
 * then the meeting screens. The live video service is a stand-in: its login and room calls let the
 * app go on and show nothing; what the other side of a room sends comes to the listener the app
 * gives it (MessageObservable).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeetingJobsTest {

	static final String PASS = "pass00";

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		freshEventBus();
	}

	/**
	 * A fresh EventBus, as a new start of the app has: Robolectric empties the main looper between
	 * tests, and a delivery to the main thread it dropped (a chat frame of an earlier test's room)
	 * leaves the old bus waiting for it, handing the live screens no event any more.
	 */
	static void freshEventBus() throws Exception {
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * A day from today at that time, as SelectTimeActivity writes it ("yyyy-MM-dd HH:mm:00").
	 */
	static String day(int days, String time) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime()) + " " + time + ":00";
	}

	/**
	 * The start of the half-hour that is on now.
	 */
	static String now() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) < 30 ? 0 : 30);
		now.set(Calendar.SECOND, 0);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now.getTime());
	}

	/**
	 * A meeting booked on the host's phone as LiveIssueActivity books it; the answer.
	 */
	static String book(String[] host, String title, String password, String time, int slots) throws Exception {
		return TestEnv.post("insertListenLesson.html", host, "listenLesson.live_code", password, "choose_sr", "on",
				"code", "belrador", "listenLesson.grade", "", "listenLesson.is_free", "0", "listenLesson.school_type",
				"[]", "listenLesson.subject", "", "listenLesson.time", time, "listenLesson.preview_count", "" + slots,
				"listenLesson.title", title, "listenLesson.type", "3", "liveLimits", "1:2:NOTLIMIT", "uploadFile", "");
	}

	/**
	 * A meeting booked for now on the host's phone and put on by its keep-alive, as LiveCreatActivity
	 * does; its row.
	 */
	static Row on(String[] host, String title, String password) throws Exception {
		book(host, title, password, now(), 2);
		Row meeting = TestEnv.first("listenLessons", "title", title);
		TestEnv.post("updateLiveState", host, "id", "" + meeting.id());
		return meeting;
	}

	/**
	 * The host ends the meeting as LiveCreatActivity does.
	 */
	static void end(String[] host, Row meeting) throws Exception {
		TestEnv.post("updateListenLesson.html", host, "listenLesson.id", "" + meeting.id(), "listenLesson.listen_state",
				"2");
	}

	/**
	 * The last 视频会议 screen opened.
	 */
	static ActivityController<LiveMainActivity> shown;

	/**
	 * 发现 → 视频会议, once the app signed in to the live service.
	 */
	static LiveMainActivity meetings(AppCenterUI main) throws Exception {
		((AdapterView<?>) TestEnv.tab(main, 1).findViewById(R.id.others)).performItemClick(null, 2, 2);
		shown = Robolectric.buildActivity(LiveMainActivity.class, TestEnv.started(LiveMainActivity.class)).setup();
		final LiveMainActivity meetings = shown.get();
		TestEnv.idleUntil("the live service's login", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return meetings.init;
			}
		});
		return meetings;
	}

	/**
	 * The page of that tab (0 正在开会, 1 会议预告, 2 我的会议), chosen, once its list came.
	 */
	static Fragment page(LiveMainActivity meetings, int index) throws Exception {
		((TabLayout) meetings.findViewById(R.id.tablayout)).getTabAt(index).select();
		TestEnv.idleUntilAnswered();
		for (Fragment fragment : meetings.getSupportFragmentManager().getFragments()) {
			ViewGroup pager = (ViewGroup) meetings.findViewById(R.id.vp);
			if (fragment.getView() != null && fragment.getView().getParent() == pager
					&& fragment.getClass().getSimpleName().equals(new String[] { "LiveFragment", "OrderLiveFragment",
							"MeLiveFragment" }[index])) {
				return fragment;
			}
		}
		throw new AssertionError("no page " + index);
	}

	/**
	 * The row of the list showing that title (after a label in some lists), null when none.
	 */
	static View row(Fragment page, String title) {
		RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.rv_list);
		if (list.getVisibility() != View.VISIBLE) {
			return null;
		}
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.live_title);
			if (shown != null && shown.getText().toString().endsWith(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void j110_meetingsOnNowBookedAndMine() throws Exception {
		String other = TestEnv.newUser("冯老师", PASS, TestEnv.newPhone());
		String user = TestEnv.newUser("卫老师", PASS, TestEnv.newPhone());
		String[] otherPhone = MessagesJobsTest.phone(other, PASS);
		Row on = on(otherPhone, "周一例会" + other, "2468");
		book(MessagesJobsTest.phone(user, PASS), "教研组会议" + user, "1357", day(1, "09:00"), 2);

		LiveMainActivity meetings = meetings(TestEnv.signIn(user, PASS));
		assertEquals(user, ILiveLoginManager.getInstance().getMyUserId());
		assertTrue(TestEnv.first("liveSignatures", "user_stag", user) != null);
		Fragment live = page(meetings, 0);
		assertTrue(row(live, "周一例会" + other) != null);
		assertTrue(row(live, "教研组会议" + user) == null);
		Fragment booked = page(meetings, 1);
		assertTrue(row(booked, "教研组会议" + user) != null);
		assertTrue(row(booked, "周一例会" + other) == null);
		Fragment mine = page(meetings, 2);
		View row = row(mine, "教研组会议" + user);
		assertEquals("参会口令：1357", text(row, R.id.live_password));
		assertTrue(text(row, R.id.live_starttime).endsWith("09:00:00-10:00:00"));
		assertTrue(row(mine, "周一例会" + other) == null);
		assertEquals(View.GONE, meetings.findViewById(R.id.bar_right_button).getVisibility());
		end(otherPhone, on);
	}

	@Test
	public void j111_scheduleAMeetingInviteAFriendAndEditIt() throws Exception {
		String host = TestEnv.newUser("韩老师", PASS, TestEnv.newPhone());
		String friend = TestEnv.newUser("杨老师", PASS, TestEnv.newPhone());
		MessagesJobsTest.befriend(host, MessagesJobsTest.phone(host, PASS), friend, MessagesJobsTest.phone(friend, PASS));
		String title = "期末安排" + host;

		LiveMainActivity meetings = meetings(TestEnv.signIn(host, PASS));
		LiveIssueActivity issue = form(meetings, title, "8642");
		TestEnv.clickAndWaitForToast(issue.findViewById(R.id.issue_start), "您还未选择时间");

		// the day after tomorrow, 10:00 to 11:00: two free half-hours
		SelectTimeActivity time = times(issue, 2);
		RecyclerView slots = (RecyclerView) time.findViewById(R.id.select_rv);
		slot(slots, 6).performClick();
		slot(slots, 8).performClick();
		TestEnv.waitForToast("不是连续时间段的选择，请创建另一场会议");
		slot(slots, 7).performClick();
		time.findViewById(R.id.bar_right_button).performClick();
		assertTrue(time.isFinishing());
		assertEquals(day(2, "10:00").substring(5) + "-11:00:00", text(issue.findViewById(R.id.live_issue_time)));
		TestEnv.clickAndWaitForToast(issue.findViewById(R.id.issue_start), "您还未选择参会好友");

		assertEquals("完成(1)", text(invite(issue).findViewById(R.id.bar_right_button)));
		assertEquals("杨老师", text(issue.findViewById(R.id.live_tvfriend)));
		TestEnv.clickAndWaitForToast(issue.findViewById(R.id.issue_start), "成功");
		TestEnv.idleUntilAnswered();
		Row meeting = TestEnv.first("listenLessons", "title", title);
		assertEquals(day(2, "10:00"), meeting.str("time"));
		assertEquals(2, meeting.num("preview_count"));
		assertTrue(meeting.str("school_type").contains(friend));
		Row invitation = TestEnv.first("messages", "receiver_stag", friend, "sendor_stag", host, "kind", "mu");
		assertTrue(invitation.str("message_content").endsWith("开始一场视频会议现在邀请请参加，房间密码是：8642"));

		// 我的会议 (the page the app turns to) → 修改: the meeting is cancelled and booked again as changed
		View row = row(page(meetings, 2), title);
		row.findViewById(R.id.live_redact).performClick();
		press(TestEnv.waitForDialog(null, "提示"), AlertDialog.BUTTON_POSITIVE);
		final LiveIssueActivity edit = MessagesJobsTest.open(LiveIssueActivity.class);
		TestEnv.idleUntil("the meeting to edit", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "8642".equals(text(edit.findViewById(R.id.issue_password)));
			}
		});
		assertEquals("杨老师", text(edit.findViewById(R.id.live_tvfriend)));
		((EditText) edit.findViewById(R.id.issue_title)).setText(title + "（改）");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.issue_start), "成功");
		TestEnv.idleUntilAnswered();
		becomes(meeting.id(), 2);
		Row changed = TestEnv.first("listenLessons", "title", title + "（改）");
		assertEquals(day(2, "10:00"), changed.str("time"));
		assertTrue(changed.str("school_type").contains(friend));

		// the friend sees it under 会议预告
		assertTrue(row(page(meetings(TestEnv.signIn(friend, PASS)), 1), title + "（改）") != null);
	}

	@Test
	public void j112_hostAMeetingLetAGuestOnTheMicPauseAndEnd() throws Exception {
		String host = TestEnv.newUser("褚老师", PASS, TestEnv.newPhone());
		String guest = TestEnv.newUser("蒋老师", PASS, TestEnv.newPhone());
		String title = "开学例会" + host;
		book(MessagesJobsTest.phone(host, PASS), title, "1122", now(), 2);
		int meeting = TestEnv.first("listenLessons", "title", title).id();

		// 我的会议 → 开始 → 确定: the room is made, the keep-alive puts the meeting on
		LiveMainActivity meetings = meetings(TestEnv.signIn(host, PASS));
		ActivityController<LiveCreatActivity> started = host(meetings, title, meeting);
		LiveCreatActivity live = started.get();
		TestEnv.waitForToast("开启会议成功");
		assertEquals("参会口令：1122", text(live.findViewById(R.id.live_password)));
		becomes(meeting, 1);

		// the guest comes into the room (the chat socket of his phone): 邀请上麦 lists him
		WebSocketClient guestPhone = inRoom(MessagesJobsTest.phone(guest, PASS), meeting);
		RecyclerView guests = invitable(live, 1);
		assertEquals("蒋老师", text(slot(guests, 0), R.id.guest_name));
		live.findViewById(R.id.live_view).performClick();

		// he asks for the mic and is let on: 下麦 lists him
		command(2056, guest);
		AlertDialog asked = TestEnv.waitForDialog(null, "提示");
		assertEquals("观众“蒋老师”向您申请连麦，您是否同意？", String.valueOf(shadowOf(asked).getMessage()));
		press(asked, AlertDialog.BUTTON_POSITIVE);
		live.findViewById(R.id.live_linkcancle).performClick();
		assertEquals("蒋老师", text(slot(guests, 0), R.id.guest_name));
		assertEquals("下麦", text(slot(guests, 0), R.id.live_time));

		// 暂停会议: the meeting is booked again (resetType3State), the screen closes
		live.findViewById(R.id.live_quite).performClick();
		press(TestEnv.waitForDialog(asked, "提示"), AlertDialog.BUTTON_NEGATIVE);
		closed(live);
		assertEquals(0, TestEnv.first("listenLessons", "id", meeting).num("listen_state"));
		started.destroy();

		// started again, then 结束会议: ended, in no list
		live = host(meetings, title, meeting).get();
		becomes(meeting, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		live.findViewById(R.id.live_quite).performClick();
		press(TestEnv.waitForDialog(before, "提示"), AlertDialog.BUTTON_POSITIVE);
		closed(live);
		becomes(meeting, 2);
		shown.pause().stop().restart().start().resume();
		assertTrue(row(page(meetings, 2), title) == null);
		guestPhone.closeBlocking();
	}

	/**
	 * 我的会议 → the meeting's 开始 → 确定: the host's screen, with the app's chat service bound.
	 */
	static ActivityController<LiveCreatActivity> host(LiveMainActivity meetings, String title, int meeting) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(page(meetings, 2), title).findViewById(R.id.live_confirm).performClick();
		press(TestEnv.waitForDialog(before, "提示"), AlertDialog.BUTTON_POSITIVE);
		Intent intent = TestEnv.started(LiveCreatActivity.class);
		chat(meeting);
		return Robolectric.buildActivity(LiveCreatActivity.class, intent).setup();
	}

	/**
	 * Waits until the meeting's state is that one (the app's last call may just be on its way).
	 */
	static void becomes(final int meeting, final int state) throws Exception {
		TestEnv.idleUntil("the meeting's state " + state, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first(ListenRoutes.LESSONS, "id", meeting).num("listen_state") == state;
			}
		});
	}

	/**
	 * Waits until the screen closed and the calls it made are answered.
	 */
	static void closed(final Activity screen) throws Exception {
		TestEnv.idleUntil(screen.getClass().getSimpleName() + " to close", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return screen.isFinishing();
			}
		});
		TestEnv.idleUntilAnswered();
	}

	/**
	 * The app's chat service bound for the meeting's room (Robolectric hands a bound activity no
	 * binder of its own).
	 */
	static void chat(int meeting) {
		WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
		IBinder binder = service.onBind(new Intent().putExtra("url",
				ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + meeting));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WebSocketService.class), binder);
	}

	/**
	 * Another phone in the meeting's room: its chat socket, open.
	 */
	static WebSocketClient inRoom(String[] phone, int meeting) throws Exception {
		WebSocketClient socket = new WebSocketClient(new URI(ApiHttpClient.getWebSocketUrl("chatSocket?listenId=")
				+ meeting), Collections.singletonMap("Cookie", "JSESSIONID=" + phone[0])) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		assertTrue(socket.connectBlocking());
		return socket;
	}

	/**
	 * A custom command from the other side of the room (destId its sender), as the live service
	 * hands it to the listener the app gave it.
	 */
	static void command(int code, String from) {
		ILVCustomCmd cmd = new ILVCustomCmd();
		cmd.setCmd(code);
		cmd.setDestId(from);
		MessageObservable.getInstance().onNewCustomMsg(cmd, from, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j113_joinAsAViewerAskForTheMicAndLeave() throws Exception {
		String host = TestEnv.newUser("沈老师", PASS, TestEnv.newPhone());
		String viewer = TestEnv.newUser("韦老师", PASS, TestEnv.newPhone());
		String[] hostPhone = MessagesJobsTest.phone(host, PASS);
		String title = "家长会筹备" + host;
		Row meeting = on(hostPhone, title, "5566");

		// 正在开会 → the meeting → its password (a wrong one first)
		LiveMainActivity meetings = meetings(TestEnv.signIn(viewer, PASS));
		Fragment live = page(meetings, 0);
		row(live, title).performClick();
		password("0000");
		TestEnv.waitForToast("会议口令输入错误请重试");
		row(live, title).performClick();
		password("5566");
		Intent intent = TestEnv.started(LiveSeeActivity.class);
		assertEquals(8, intent.getIntExtra("canSeeNum", 0));
		chat(meeting.id());
		final LiveSeeActivity see = Robolectric.buildActivity(LiveSeeActivity.class, intent).setup().get();
		assertEquals("沈老师", text(see.findViewById(R.id.live_name)));

		// the host comes into the room's chat too: the room has space, the viewer joins, the viewing's record
		WebSocketClient hostRoom = inRoom(hostPhone, meeting.id());
		final String[] record = new String[1];
		TestEnv.idleUntil("the viewing's record", new TestEnv.Condition() {
			@Override
			public boolean holds() {
						Row row = TestEnv.first(ListenRoutes.RECORDS, "listen_lesson_id", meeting.id(), "user_stag", viewer);
				record[0] = row == null ? null : "" + row.id();
				return row != null;
			}
		});
		// the app keeps the record's id from that answer and closes the record by it on leaving
		TestEnv.idleUntilAnswered();

		// 申请连麦, again: waiting; the host agrees: on the mic
		see.findViewById(R.id.live_applylive).performClick();
		see.findViewById(R.id.live_applylive).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已经发送给主播申请，剩余等待"));
		command(2057, host);
		assertEquals("主播同意您的连麦申请", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		TestEnv.idleUntil("the viewer on the mic", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return see.findViewById(R.id.live_linkcancle).getVisibility() == View.VISIBLE
						&& see.findViewById(R.id.live_applylive).getVisibility() == View.GONE;
			}
		});

		// leaves: the record is closed by the billing call; a meeting costs the viewer (no money) nothing
		see.findViewById(R.id.live_quite).performClick();
		closed(see);
		final Row closed = TestEnv.first(ListenRoutes.RECORDS, "id", Integer.parseInt(record[0]));
		TestEnv.idleUntil("the viewing's end", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return closed.str("end_time") != null;
			}
		});
		assertEquals(0, closed.dbl("cost"), 0.001);
		assertEquals(0, TestEnv.user("user_stag", viewer).dbl("tokens"), 0.001);
		hostRoom.closeBlocking();
		end(hostPhone, meeting);
	}

	/**
	 * The meeting's password typed into the dialog the list shows, 确定.
	 */
	static void password(String password) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * 开会: the meeting's form with its title and password.
	 */
	static LiveIssueActivity form(LiveMainActivity meetings, String title, String password) throws Exception {
		meetings.findViewById(R.id.bar_right_button).performClick();
		LiveIssueActivity issue = MessagesJobsTest.open(LiveIssueActivity.class);
		((EditText) issue.findViewById(R.id.issue_title)).setText(title);
		((EditText) issue.findViewById(R.id.issue_password)).setText(password);
		return issue;
	}

	/**
	 * The form's 选择时间: the picker, turned to the day so many days from today.
	 */
	static SelectTimeActivity times(LiveIssueActivity issue, int days) throws Exception {
		issue.findViewById(R.id.live_select_time).performClick();
		SelectTimeActivity time = MessagesJobsTest.open(SelectTimeActivity.class);
		listed((RecyclerView) time.findViewById(R.id.select_rv));
		time.findViewById(R.id.select_date).performClick();
		AlertDialog dates = TestEnv.waitForDialog(null, "选择会议开播日期");
		dates.getListView().performItemClick(null, days, days);
		press(dates, AlertDialog.BUTTON_POSITIVE);
		return time;
	}

	/**
	 * The form's 参会好友: the first friend listed chosen, 完成.
	 */
	static InformFriendActivity invite(LiveIssueActivity issue) throws Exception {
		issue.findViewById(R.id.live_friend).performClick();
		InformFriendActivity friends = MessagesJobsTest.open(InformFriendActivity.class);
		slot(listed((RecyclerView) friends.findViewById(R.id.rv_list)), 0).performClick();
		friends.findViewById(R.id.bar_right_button).performClick();
		return friends;
	}

	/**
	 * 邀请上麦 tapped until its list shows that many guests (the room's audience comes by the chat
	 * socket).
	 */
	static RecyclerView invitable(LiveCreatActivity live, final int count) throws Exception {
		final View invite = live.findViewById(R.id.live_link);
		final RecyclerView guests = (RecyclerView) live.findViewById(R.id.live_rvlist);
		TestEnv.idleUntil(count + " guests to be invited", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				invite.performClick();
				return guests.getVisibility() == View.VISIBLE && guests.getAdapter().getItemCount() == count;
			}
		});
		return guests;
	}

	/**
	 * The list, once its rows came.
	 */
	static RecyclerView listed(final RecyclerView list) throws Exception {
		TestEnv.idleUntil("the rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
			}
		});
		return list;
	}

	/**
	 * The dialog's button pressed, and what it does done (a dialog hands its clicks on through the
	 * main looper).
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row of the list at that position, laid out.
	 */
	static View slot(RecyclerView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 6000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
