/*
 * Stand-in for the app's backend (which can't be had): servlet-style sessions. A session is made
 * by the captcha image or by a login and named by the JSESSIONID cookie the app then sends on
 * every call (the upload socket sends it as "session"). Part of the backend stand-in in
 * stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {

	public static final String COOKIE = "JSESSIONID";

	public static class Session {

		public final String id;
		/**
		 * The logged-in user's user_stag, null before login and after logout.
		 */
		public String user;
		/**
		 * Set when the same account logged in from another session: the poll then answers
		 * state 2 here.
		 */
		public boolean replaced;
		/**
		 * The text of the last captcha image shown to this session.
		 */
		public String captcha;
		public final Map<String, Object> values = new HashMap<String, Object>();

		Session(String id) {
			this.id = id;
		}

		/**
		 * The user while this session is the account's current one.
		 */
		public String activeUser() {
			return replaced ? null : user;
		}
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public Session get(String id) {
		return id == null ? null : sessions.get(id);
	}

	public Session create() {
		Session session = new Session(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		sessions.put(session.id, session);
		return session;
	}

	/**
	 * Logs the user in on this session; every other session of the account is replaced.
	 */
	public void login(Session session, String userStag) {
		for (Session other : sessions.values()) {
			if (other != session && userStag.equals(other.user)) {
				other.replaced = true;
			}
		}
		session.user = userStag;
		session.replaced = false;
	}

	/**
	 * The sessions the account is logged in on now.
	 */
	public List<Session> of(String userStag) {
		List<Session> found = new ArrayList<Session>();
		for (Session session : sessions.values()) {
			if (userStag.equals(session.activeUser())) {
				found.add(session);
			}
		}
		return found;
	}
}
