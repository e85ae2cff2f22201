package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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
	 * 发现 → 视频会议, once the app signed in to the live service.
	 */
	static LiveMainActivity meetings(AppCenterUI main) throws Exception {
		((AdapterView<?>) TestEnv.tab(main, 1).findViewById(R.id.others)).performItemClick(null, 2, 2);
		final LiveMainActivity meetings = MessagesJobsTest.open(LiveMainActivity.class);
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
		return ((TextView) row.findViewById(id)).getText().toString();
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
}
