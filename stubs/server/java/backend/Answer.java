/*
 * Stand-in for the app's backend (which can't be had): the answer to one call, mostly compact
 * JSON in the envelope the app reads (a string "state", "1" for success). Part of the backend
 * stand-in in stubs/server.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

public class Answer {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public int status = 200;
	public String contentType;
	public byte[] body;
	/**
	 * A session to name in a Set-Cookie header.
	 */
	public String sessionCookie;

	public Answer(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Answer json(Object value) {
		return text(GSON.toJson(value), "application/json;charset=UTF-8");
	}

	/**
	 * {"state":"<state>"}, e.g. exactly {"state":"2"} for a file that isn't there.
	 */
	public static Answer state(String state) {
		return json(Row.of("state", state));
	}

	/**
	 * {"state":"1", ...the pairs}.
	 */
	public static Answer ok(Object... pairs) {
		Row row = Row.of("state", "1");
		row.putAll(Row.of(pairs));
		return json(row);
	}

	/**
	 * {"state":"0"}: no user is logged in on this session.
	 */
	public static Answer notLoggedIn() {
		return state("0");
	}

	public static Answer text(String text, String contentType) {
		try {
			return new Answer(200, contentType, text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The plain body "Error!" that lists and many callers take for a failed call.
	 */
	public static Answer error(int status) {
		Answer answer = text("Error!", "text/plain;charset=UTF-8");
		answer.status = status;
		return answer;
	}

	public static Answer bytes(byte[] data, String contentType) {
		return new Answer(200, contentType, data);
	}

	public Answer cookie(Sessions.Session session) {
		sessionCookie = session.id;
		return this;
	}
}
