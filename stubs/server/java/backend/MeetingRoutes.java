/*
 * Stand-in for the app's backend (which can't be had): video meetings (视频会议). A meeting is a
 * listen lesson of type 3 (a row of ListenRoutes' "listenLessons"): create_user_stag the host,
 * live_code the meeting's password, time its start ("yyyy-MM-dd HH:mm:ss"), preview_count its
 * length in half-hour slots, school_type the invited friends (JSON of sokeNo/displayName);
 * listen_state 0 booked, 1 on, 2 ended or cancelled.
 * The platform has a number of meeting rooms at once (setting "meetingSettings": rooms, viewers a
 * room takes, code the application code the app sends). checkType3UnusedTime answers for today and
 * the six days after it the rooms still free in each of the day's 48 half-hour slots (0 for a slot
 * that is over); a new meeting is refused "9" when one of its slots has no room left and "8" with
 * another application code (refusal, asked by ListenRoutes' insertListenLesson). /liveConfig/type3config
 * answers the viewers a room takes for the password of a meeting ("0" for no meeting's password). The host's
 * keep-alive /updateLiveState (every few seconds, also from the lives of ListenRoutes) puts the
 * lesson on and notes the time; resetType3State (the host pauses the meeting) puts it back to booked.
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MeetingRoutes implements Router.Routes {

	public static final int MEETING = 3;
	static final String SETTINGS = "meetingSettings";
	static final long SLOT = 30 * 60 * 1000L;

	private final BackendServer server;

	public MeetingRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "checkType3UnusedTime", "liveConfig/type3config", "updateLiveState", "resetType3State");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		Row lesson = lessons(server.store).get(request.intParam("id", 0));
		if (lesson != null && (!lesson.is("create_user_stag", user) || lesson.num("is_delete") == -1)) {
			lesson = null;
		}
		switch (name) {
		case "checkType3UnusedTime":
			return Answer.ok("liveLimits", Answer.GSON.toJson(freeRooms(server.store)));
		case "liveConfig/type3config":
			return Answer.json(String.valueOf(meetingWith(request.param("returnString", "")) ? settings(server.store).num("viewers") : 0));
		case "updateLiveState":
			if (lesson == null || lesson.num("listen_state") == ListenRoutes.ENDED) {
				return Answer.state("2");
			}
			lesson.put("listen_state", ListenRoutes.LIVE_NOW);
			lesson.put("live_time", BackendServer.now());
			return Answer.ok();
		default:
			if (lesson == null || lesson.num("type") != MEETING || lesson.num("listen_state") == ListenRoutes.ENDED) {
				return Answer.state("2");
			}
			lesson.put("listen_state", ListenRoutes.NOT_STARTED);
			return Answer.ok();
		}
	}

	static Table lessons(Store store) {
		return store.table(ListenRoutes.LESSONS);
	}

	/**
	 * The setting's one row: rooms (meetings at once), viewers (a room takes), code (the application
	 * code).
	 */
	static Row settings(Store store) {
		Row settings = store.table(SETTINGS).first();
		return settings != null ? settings : Row.of("rooms", 3, "viewers", 8, "code", "belrador");
	}

	private boolean meetingWith(String code) {
		for (Row lesson : lessons(server.store).where("type", MEETING)) {
			if (code.length() > 0 && code.equals(lesson.str("live_code")) && lesson.num("is_delete") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows of 48 half-hour slots for today and the next six days: the rooms still free, 0 for a slot
	 * that is over.
	 */
	static int[][] freeRooms(Store store) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long now = System.currentTimeMillis();
		int rooms = settings(store).num("rooms");
		int[][] free = new int[7][48];
		for (int d = 0; d < 7; d++) {
			for (int s = 0; s < 48; s++) {
				long start = day.getTimeInMillis() + s * SLOT;
				free[d][s] = start + SLOT <= now ? 0 : Math.max(0, rooms - taken(store, start, start + SLOT));
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return free;
	}

	/**
	 * The meetings booked or on between the two times.
	 */
	static int taken(Store store, long from, long to) {
		int taken = 0;
		for (Row lesson : lessons(store).where("type", MEETING)) {
			long start = start(lesson.str("time"));
			if (lesson.num("listen_state") != ListenRoutes.ENDED && lesson.num("is_delete") != -1 && start < to
					&& start + Math.max(1, lesson.num("preview_count")) * SLOT > from) {
				taken++;
			}
		}
		return taken;
	}

	/**
	 * Why a new meeting (its fields given) can't be booked: "8" another application code, "9" a slot
	 * of it with no room left; null when it can.
	 */
	public static String refusal(Store store, Request request, Row meeting) {
		if (!settings(store).str("code").equals(request.param("code"))) {
			return "8";
		}
		long start = start(meeting.str("time"));
		for (int s = 0; s < Math.max(1, meeting.num("preview_count")); s++) {
			if (start < 0 || taken(store, start + s * SLOT, start + (s + 1) * SLOT) >= settings(store).num("rooms")) {
				return "9";
			}
		}
		return null;
	}

	/**
	 * A meeting's start in milliseconds ("T" or a space between date and time), -1 when unreadable.
	 */
	static long start(String time) {
		try {
			return time == null ? -1 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time.replace('T', ' ')).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
}
