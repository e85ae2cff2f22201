/*
 * Robolectric tests of the video-meeting rules. Each test first seeds users, friendships and
 * bookings through backend posts. It then drives the app's meeting screens and checks toasts,
 * dialogs and the stored lesson rows. The main looper is paused, so each screen step is followed
 * by a TestEnv wait that idles it until the expected toast, dialog or answer arrives.
 * MeetingJobsTest and MessagesJobsTest supply the shared steps: sessions, booking, opening the
 * host screen and room sockets. Every meeting title includes a stag returned by TestEnv.newUser,
 * so TestEnv.first by title finds this test's row in the shared store.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.detail.LiveCreatActivity;
import com.belrador.shiyouhui.ui.activity.live.InformFriendActivity;
import com.belrador.shiyouhui.ui.activity.live.LiveIssueActivity;
import com.belrador.shiyouhui.ui.activity.live.LiveSeeActivity;
import com.belrador.shiyouhui.ui.activity.live.SelectTimeActivity;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.ListenRoutes;
import backend.Row;

/**
 * The rules of video meetings: a half-hour whose rooms are all booked is taken, an ended meeting
 * can't be joined, only the host keeps a meeting on or pauses it, the host is asked only about an
 * applicant in the room, a fifth applicant refused leaves the four on the mic, an invite accepted
 * after the invite list was opened again still puts the guest on, a dismissed end/pause dialog
 * leaves the meeting on, a meeting opened after its end is ended. (Billing without balance: a
 * meeting is free, J113's viewer has no money.)
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeetingRulesTest {

	/**
	 * The same password the shared helpers sign in with, so sessions from MessagesJobsTest.phone
	 * work for users created here.
	 */
	private static final String PASS = MeetingJobsTest.PASS;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		MeetingJobsTest.freshEventBus();
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	@Test
	public void aTakenSlotIsRefused() throws Exception {
		String user = TestEnv.newUser("何老师", PASS, TestEnv.newPhone());
		String friend = TestEnv.newUser("吕老师", PASS, TestEnv.newPhone());
		// The user has a friend before the form's invite step runs.
		MessagesJobsTest.befriend(user, MessagesJobsTest.phone(user, PASS), friend, MessagesJobsTest.phone(friend, PASS));
		// the setting's three rooms booked six days on, 22:00–22:30
		List<String[]> hosts = new ArrayList<String[]>();
		// Each of the three hosts books one room at the same half-hour with a preview count of 1.
		// The titles 占用…0 to 占用…2 let the cancelling loop below find and end them.
		for (int i = 0; i < 3; i++) {
			hosts.add(MessagesJobsTest.phone(TestEnv.newUser("主持人", PASS, TestEnv.newPhone()), PASS));
			MeetingJobsTest.book(hosts.get(i), "占用" + user + i, "1", MeetingJobsTest.day(6, "22:00"), 1);
		}

		LiveMainActivity meetings = MeetingJobsTest.meetings(TestEnv.signIn(user, PASS));
		LiveIssueActivity issue = MeetingJobsTest.form(meetings, "年级会" + user, "3344");
		MeetingJobsTest.invite(issue);
		// Opens the time picker on the day six days on, the day filled above.
		SelectTimeActivity time = MeetingJobsTest.times(issue, 6);
		RecyclerView slots = (RecyclerView) time.findViewById(R.id.select_rv);
		// Picker rows are half-hours. In the next test row 6 confirms as 10:00–10:30, so rows
		// start at 07:00 and row 30 is 22:00, the half-hour booked in every room.
		View taken = MeetingJobsTest.slot(slots, 30);
		assertEquals(View.GONE, taken.getVisibility());
		// performClick fires the listener even on a GONE view. So this checks that a hidden taken
		// slot can't be chosen: confirming after tapping only it brings up the 提示 dialog.
		taken.performClick();
		time.findViewById(R.id.bar_right_button).performClick();
		AlertDialog nothing = TestEnv.waitForDialog(null, "提示");
		MeetingJobsTest.press(nothing, AlertDialog.BUTTON_NEGATIVE);
		// Row 31 is 22:30, still free at this point.
		MeetingJobsTest.slot(slots, 31).performClick();
		time.findViewById(R.id.bar_right_button).performClick();

		// 22:30 is booked full while the form is filled: refused, nothing stored
		for (int i = 0; i < 3; i++) {
			// Bookings 3 to 5 fill 22:30 in all three rooms after it was picked but before the
			// form is sent.
			MeetingJobsTest.book(hosts.get(i), "占用" + user + (i + 3), "1", MeetingJobsTest.day(6, "22:30"), 1);
		}
		TestEnv.clickAndWaitForToast(issue.findViewById(R.id.issue_start), "您所选择时间被占用,请重新选择");
		// Lets the refused post finish, so the lookup below sees the final store.
		TestEnv.idleUntilAnswered();
		assertTrue(TestEnv.first(ListenRoutes.LESSONS, "title", "年级会" + user) == null);
		assertEquals("{\"state\":\"8\"}", TestEnv.post("insertListenLesson.html", hosts.get(0), "code", "shiyouhui",
				"listenLesson.title", "别的申请码", "listenLesson.type", "3", "listenLesson.time",
				MeetingJobsTest.day(5, "08:00"), "listenLesson.preview_count", "1"));

		// cancelled, the half-hours are free again
		for (int i = 0; i < 6; i++) {
			// i % 3 matches each title to the host that booked it. Title 4, for example, came from
			// host 1 in the second loop (i = 1, 1 + 3 = 4).
			MeetingJobsTest.end(hosts.get(i % 3), TestEnv.first(ListenRoutes.LESSONS, "title", "占用" + user + i));
		}
		// Asked with no session. liveLimits holds a JSON array encoded as a string, hence the
		// second parse; row 6 is the booked day.
		JSONArray free = new JSONArray(new JSONObject(TestEnv.call("/checkType3UnusedTime", null)).getString("liveLimits"));
		// Columns count half-hours from midnight. That agrees with the picker starting 14
		// half-hours later at 07:00: row 30 + 14 = 44 is 22:00, and 45 is 22:30. Both are back to
		// 3 free rooms.
		assertEquals(3, free.getJSONArray(6).getInt(44));
		assertEquals(3, free.getJSONArray(6).getInt(45));
	}

	@Test
	public void aPickerLeftWithoutConfirmingChangesNothing() throws Exception {
		String user = TestEnv.newUser("施老师", PASS, TestEnv.newPhone());
		String friend = TestEnv.newUser("邹老师", PASS, TestEnv.newPhone());
		MessagesJobsTest.befriend(user, MessagesJobsTest.phone(user, PASS), friend, MessagesJobsTest.phone(friend, PASS));
		LiveMainActivity meetings = MeetingJobsTest.meetings(TestEnv.signIn(user, PASS));
		LiveIssueActivity issue = MeetingJobsTest.form(meetings, "教研会" + user, "2211");

		// a friend ticked, then the phone's back key: the next visit starts with none
		issue.findViewById(R.id.live_friend).performClick();
		// Row 0 of the friend list is ticked and then left by back without 完成. The reopened
		// picker's button must read plain 完成.
		InformFriendActivity friends = MessagesJobsTest.open(InformFriendActivity.class);
		MeetingJobsTest.slot(MeetingJobsTest.listed((RecyclerView) friends.findViewById(R.id.rv_list)), 0).performClick();
		friends.onBackPressed();
		assertTrue(friends.isFinishing());
		issue.findViewById(R.id.live_friend).performClick();
		friends = MessagesJobsTest.open(InformFriendActivity.class);
		assertEquals("完成", MeetingJobsTest.text(friends.findViewById(R.id.bar_right_button)));

		// another day tapped in the date dialog, then 取消: the day shown stays the one booked
		SelectTimeActivity time = MeetingJobsTest.times(issue, 3);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		time.findViewById(R.id.select_date).performClick();
		AlertDialog dates = TestEnv.waitForDialog(before, "选择会议开播日期");
		// Taps position 4 of the date list, a day other than the one times(issue, 3) opened on,
		// and never confirms it.
		dates.getListView().performItemClick(null, 4, 4);
		MeetingJobsTest.press(dates, AlertDialog.BUTTON_NEGATIVE);
		// After 取消, row 6 (10:00) is picked and confirmed. The form must show day 3 from 10:00 to
		// 10:30:00; substring(5) drops the first five characters of day's text.
		MeetingJobsTest.slot((RecyclerView) time.findViewById(R.id.select_rv), 6).performClick();
		time.findViewById(R.id.bar_right_button).performClick();
		assertEquals(MeetingJobsTest.day(3, "10:00").substring(5) + "-10:30:00",
				MeetingJobsTest.text(issue.findViewById(R.id.live_issue_time)));
	}

	@Test
	public void anEndedMeetingCantBeJoined() throws Exception {
		String host = TestEnv.newUser("孔老师", PASS, TestEnv.newPhone());
		String viewer = TestEnv.newUser("曹老师", PASS, TestEnv.newPhone());
		String[] hostPhone = MessagesJobsTest.phone(host, PASS);
		String title = "散会" + host;
		// A meeting that is already on, so it lists for other users.
		Row meeting = MeetingJobsTest.on(hostPhone, title, "7788");

		// listed while on; ended before the viewer taps it
		LiveMainActivity meetings = MeetingJobsTest.meetings(TestEnv.signIn(viewer, PASS));
		// The row is fetched while the meeting is listed and tapped after the host ended it, so
		// the tap reaches a meeting that is over.
		View row = MeetingJobsTest.row(MeetingJobsTest.page(meetings, 0), title);
		MeetingJobsTest.end(hostPhone, meeting);
		row.performClick();
		MeetingJobsTest.password("7788");
		// Robolectric does not launch activities, so the viewing screen is built by hand from the
		// intent the app started.
		Intent intent = TestEnv.started(LiveSeeActivity.class);
		MeetingJobsTest.chat(meeting.id());
		Robolectric.buildActivity(LiveSeeActivity.class, intent).setup();
		// The host's socket is opened in the room. The viewer must still get 服务器异常, and no RECORDS
		// row may exist for them.
		WebSocketClient other = MeetingJobsTest.inRoom(MessagesJobsTest.phone(host, PASS), meeting.id());
		TestEnv.waitForToast("服务器异常");
		assertTrue(TestEnv.first(ListenRoutes.RECORDS, "listen_lesson_id", meeting.id(), "user_stag", viewer) == null);
		other.closeBlocking();
	}

	@Test
	public void onlyTheHostKeepsAMeetingOnOrPausesIt() throws Exception {
		String host = TestEnv.newUser("严老师", PASS, TestEnv.newPhone());
		String[] hostPhone = MessagesJobsTest.phone(host, PASS);
		String[] otherPhone = MessagesJobsTest.phone(TestEnv.newUser("华老师", PASS, TestEnv.newPhone()), PASS);
		MeetingJobsTest.book(hostPhone, "例会" + host, "9900", MeetingJobsTest.now(), 1);
		Row meeting = TestEnv.first(ListenRoutes.LESSONS, "title", "例会" + host);
		// Posts take text fields, hence the id as a string.
		String id = "" + meeting.id();

		// The same Row is read after each post. A non-host gets state 2 and listen_state stays as
		// it was. The host gets 1 and the state moves: 0 to 1 on updateLiveState, 1 to 0 on
		// resetType3State.
		assertEquals("{\"state\":\"2\"}", TestEnv.post("updateLiveState", otherPhone, "id", id));
		assertEquals(0, meeting.num("listen_state"));
		assertEquals("{\"state\":\"1\"}", TestEnv.post("updateLiveState", hostPhone, "id", id));
		assertEquals(1, meeting.num("listen_state"));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("resetType3State", otherPhone, "id", id));
		assertEquals(1, meeting.num("listen_state"));
		assertEquals("{\"state\":\"1\"}", TestEnv.post("resetType3State", hostPhone, "id", id));
		assertEquals(0, meeting.num("listen_state"));
		// ended, the host's keep-alive no longer puts it on
		MeetingJobsTest.end(hostPhone, meeting);
		// Once ended, listen_state is 2, and the host's updateLiveState answers 2 without changing
		// it.
		assertEquals("{\"state\":\"2\"}", TestEnv.post("updateLiveState", hostPhone, "id", id));
		assertEquals(2, meeting.num("listen_state"));
	}

	@Test
	public void onlyAnApplicantInTheRoomIsAskedAboutAndTheOneAgreedToGoesOn() throws Exception {
		String host = TestEnv.newUser("柏老师", PASS, TestEnv.newPhone());
		String first = TestEnv.newUser("水老师", PASS, TestEnv.newPhone());
		String second = TestEnv.newUser("窦老师", PASS, TestEnv.newPhone());
		String title = "教研会" + host;
		ActivityController<LiveCreatActivity> started = hosting(host, title, "3344");
		int meeting = TestEnv.first(ListenRoutes.LESSONS, "title", title).id();
		LiveCreatActivity live = started.get();

		// one who is not in the room yet asks for the mic: nothing is asked
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Command 2056 is sent for a user with no socket in the room. The latest dialog is
		// compared by identity to show that none opened.
		MeetingJobsTest.command(2056, first);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);

		// both in the room, both ask before the host answers; he agrees to the first
		WebSocketClient firstPhone = MeetingJobsTest.inRoom(MessagesJobsTest.phone(first, PASS), meeting);
		WebSocketClient secondPhone = MeetingJobsTest.inRoom(MessagesJobsTest.phone(second, PASS), meeting);
		// Called once both sockets are in, with the number of viewers in the room.
		RecyclerView guests = MeetingJobsTest.invitable(live, 2);
		live.findViewById(R.id.live_view).performClick();
		MeetingJobsTest.command(2056, first);
		AlertDialog asked = TestEnv.waitForDialog(before, "提示");
		assertEquals("观众“水老师”向您申请连麦，您是否同意？", String.valueOf(shadowOf(asked).getMessage()));
		// The second request opens a newer dialog: waitForDialog waits past asked.
		MeetingJobsTest.command(2056, second);
		TestEnv.waitForDialog(asked, "提示");
		// The positive button is pressed on the first dialog while the second request is still
		// open, so only 水老师 may go on.
		MeetingJobsTest.press(asked, AlertDialog.BUTTON_POSITIVE);
		// The guest list is counted after live_linkcancle and must hold only the one agreed to.
		live.findViewById(R.id.live_linkcancle).performClick();
		assertEquals(1, guests.getAdapter().getItemCount());
		assertEquals("水老师", MeetingJobsTest.text(MeetingJobsTest.slot(guests, 0), R.id.guest_name));
		started.destroy();
		firstPhone.closeBlocking();
		secondPhone.closeBlocking();
	}

	@Test
	public void aFifthApplicantRefusedLeavesTheFourOnTheMic() throws Exception {
		String host = TestEnv.newUser("毕老师", PASS, TestEnv.newPhone());
		String title = "期中会" + host;
		ActivityController<LiveCreatActivity> started = hosting(host, title, "8899");
		int meeting = TestEnv.first(ListenRoutes.LESSONS, "title", title).id();
		LiveCreatActivity live = started.get();
		List<String> viewers = new ArrayList<String>();
		List<WebSocketClient> phones = new ArrayList<WebSocketClient>();
		for (String name : new String[] { "甘老师", "鲍老师", "卜老师", "邬老师", "房老师" }) {
			viewers.add(TestEnv.newUser(name, PASS, TestEnv.newPhone()));
			// Each viewer gets its own socket in the room, five in all.
			phones.add(MeetingJobsTest.inRoom(MessagesJobsTest.phone(viewers.get(viewers.size() - 1), PASS), meeting));
		}
		RecyclerView guests = MeetingJobsTest.invitable(live, 5);
		live.findViewById(R.id.live_view).performClick();

		// four ask and are let on; the fifth asks and is refused: the four stay on
		AlertDialog asked = null;
		// asked chains the waits: each one waits for a dialog newer than the last, so each answer
		// goes to that viewer's own request. i = 0 to 3 are agreed to and i = 4 is refused.
		for (int i = 0; i < 5; i++) {
			MeetingJobsTest.command(2056, viewers.get(i));
			asked = TestEnv.waitForDialog(asked, "提示");
			MeetingJobsTest.press(asked, i < 4 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		}
		live.findViewById(R.id.live_linkcancle).performClick();
		// Refusing the fifth drops no one: four stay on, and the first asker, 甘老师, is still at
		// slot 0.
		assertEquals(4, guests.getAdapter().getItemCount());
		assertEquals("甘老师", MeetingJobsTest.text(MeetingJobsTest.slot(guests, 0), R.id.guest_name));
		started.destroy();
		for (WebSocketClient phone : phones) {
			phone.closeBlocking();
		}
	}

	@Test
	public void anInviteAcceptedAfterTheListWasOpenedAgainPutsTheGuestOn() throws Exception {
		String host = TestEnv.newUser("云老师", PASS, TestEnv.newPhone());
		String guest = TestEnv.newUser("苏老师", PASS, TestEnv.newPhone());
		String title = "备课会" + host;
		ActivityController<LiveCreatActivity> started = hosting(host, title, "6688");
		int meeting = TestEnv.first(ListenRoutes.LESSONS, "title", title).id();
		LiveCreatActivity live = started.get();
		WebSocketClient guestPhone = MeetingJobsTest.inRoom(MessagesJobsTest.phone(guest, PASS), meeting);
		RecyclerView guests = MeetingJobsTest.invitable(live, 1);

		// invited; 邀请上麦 opened again and closed before he answers; he accepts
		MeetingJobsTest.slot(guests, 0).performClick();
		// Slot 0 has just been tapped to invite the guest. live_link and live_view then reopen and
		// close the list before the guest answers with command 1798.
		live.findViewById(R.id.live_link).performClick();
		live.findViewById(R.id.live_view).performClick();
		MeetingJobsTest.command(1798, guest);
		live.findViewById(R.id.live_linkcancle).performClick();
		// After live_linkcancle the invited guest must still be listed on.
		assertEquals("苏老师", MeetingJobsTest.text(MeetingJobsTest.slot(guests, 0), R.id.guest_name));
		started.destroy();
		guestPhone.closeBlocking();
	}

	@Test
	public void backThenTheDialogDismissedLeavesTheMeetingKeptOn() throws Exception {
		String host = TestEnv.newUser("章老师", PASS, TestEnv.newPhone());
		String title = "年级会" + host;
		ActivityController<LiveCreatActivity> started = hosting(host, title, "5577");
		Row meeting = TestEnv.first(ListenRoutes.LESSONS, "title", title);
		LiveCreatActivity live = started.get();
		MeetingJobsTest.becomes(meeting.id(), 1);
		TestEnv.idleUntilAnswered();

		// back, then the end/pause dialog dismissed: the clock and the keep-alive go on
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The back key reaches the activity through onKeyDown and opens the end/pause 提示 dialog.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// cancel() dismisses the dialog without pressing either button.
		TestEnv.waitForDialog(before, "提示").cancel();
		TextView clock = (TextView) live.findViewById(R.id.live_time);
		// The on-screen clock and the stored live_time are both blanked, so any text that
		// reappears was written after the dismissal.
		clock.setText("");
		meeting.put("live_time", "");
		// Nine seconds of main-looper time: within them both the timer and the keep-alive must
		// have written again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		TestEnv.idleUntilAnswered();
		assertTrue(clock.getText().length() > 0);
		assertTrue(meeting.str("live_time").length() > 0);
		started.destroy();
	}

	@Test
	public void aMeetingOpenedAfterItsEndIsEnded() throws Exception {
		String host = TestEnv.newUser("龚老师", PASS, TestEnv.newPhone());
		String title = "总结会" + host;
		// day(-1, …) gives yesterday at 08:00. The booking uses a preview count of 2 and code
		// 9911.
		String yesterday = MeetingJobsTest.day(-1, "08:00");
		MeetingJobsTest.book(MessagesJobsTest.phone(host, PASS), title, "9911", yesterday, 2);
		int meeting = TestEnv.first(ListenRoutes.LESSONS, "title", title).id();
		MeetingJobsTest.meetings(TestEnv.signIn(host, PASS));

		// the host's screen opened with the meeting (as 我的会议's 开始 opens it) after its end: ended
		MeetingJobsTest.chat(meeting);
		// Built directly with the extras creatId, time, preview_count and password set to the
		// booked values.
		ActivityController<LiveCreatActivity> started = Robolectric.buildActivity(LiveCreatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveCreatActivity.class).putExtra("creatId", meeting)
						.putExtra("time", yesterday).putExtra("preview_count", 2).putExtra("password", "9911")).setup();
		// Opening the screen after the end must show 会议结束.
		assertEquals("会议结束", String.valueOf(shadowOf(TestEnv.waitForDialog(null, "提示")).getMessage()));
		// 2 is the listen_state an ended meeting shows in onlyTheHostKeepsAMeetingOnOrPausesIt.
		MeetingJobsTest.becomes(meeting, 2);
		started.destroy();
	}

	/**
	 * The host's meeting booked for now with two previews, opened from 我的会议 and started.
	 */
	private static ActivityController<LiveCreatActivity> hosting(String host, String title, String code)
			throws Exception {
		// Booked at the current time so it can be started at once.
		MeetingJobsTest.book(MessagesJobsTest.phone(host, PASS), title, code, MeetingJobsTest.now(), 2);
		ActivityController<LiveCreatActivity> started = MeetingJobsTest.host(MeetingJobsTest.meetings(
				TestEnv.signIn(host, PASS)), title, TestEnv.first(ListenRoutes.LESSONS, "title", title).id());
		// Waiting for 开启会议成功 means callers look up the row and send commands only once the meeting
		// is started.
		TestEnv.waitForToast("开启会议成功");
		return started;
	}
}
