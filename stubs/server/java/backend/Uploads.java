/*
 * Stand-in for the app's backend (which can't be had): the resumable chunked upload of large
 * files (resources, lesson videos). checkUploadFile (md5, uploadFileFileName, size) answers the
 * bytes already held ("endSize"), a "code" and the websocket "host"; the app connects there,
 * sends the code, then chunks, each answered "ok"; after the last one the server answers "over"
 * and closes with "stream close". The finished file stays in the file store at the upload's
 * "path" until a commit call (commitUploadResource, insertListenLesson...) takes it by its code.
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Uploads {

	public static final String TABLE = "uploads";

	/**
	 * One upload socket: its user and, once it sent it, the upload's code.
	 */
	static class Channel {
		final String user;
		String code;

		Channel(String user) {
			this.user = user;
		}
	}

	private final BackendServer server;
	/**
	 * Bytes received so far by upload code.
	 */
	private final Map<String, ByteArrayOutputStream> received = new HashMap<String, ByteArrayOutputStream>();
	/**
	 * The codes a socket is sending now.
	 */
	private final Map<String, Channel> busy = new HashMap<String, Channel>();

	public Uploads(BackendServer server) {
		this.server = server;
	}

	public void register(Router router) {
		router.add("checkUploadFile", new Router.Route() {
			@Override
			public Answer handle(Request request) {
				return check(request);
			}
		});
	}

	private Answer check(Request request) {
		String user = request.user();
		if (user == null) {
			return Answer.notLoggedIn();
		}
		String md5 = request.param("md5");
		String name = request.param("uploadFileFileName");
		long size = request.intParam("size", 0);
		if (md5 == null || name == null || size <= 0) {
			return Answer.state("2");
		}
		Table uploads = server.store.table(TABLE);
		Row upload = uploads.first("user_stag", user, "md5", md5, "size", size, "fileName", name);
		if (upload == null) {
			String code = UUID.randomUUID().toString().replace("-", "");
			upload = uploads.insert(Row.of("code", code, "user_stag", user, "md5", md5, "fileName", name,
					"size", size, "received", 0, "done", 0, "path", "upload/temp/" + code + "/" + name));
		} else if (busy.containsKey(upload.str("code"))) {
			return Answer.state("4");
		}
		return Answer.ok("endSize", upload.num("received"), "code", upload.str("code"),
				"host", "ws://" + request.host + "/uploadSocket");
	}

	/**
	 * The upload of that code, once all its bytes arrived; null while it is incomplete.
	 */
	public Row finished(String code) {
		Row upload = server.store.table(TABLE).first("code", code);
		return upload != null && upload.num("done") == 1 ? upload : null;
	}

	boolean attach(Channel channel, String code) {
		Row upload = server.store.table(TABLE).first("code", code);
		if (upload == null || busy.containsKey(code) || (channel.user != null && !upload.is("user_stag", channel.user))) {
			return false;
		}
		channel.code = code;
		busy.put(code, channel);
		if (!received.containsKey(code)) {
			received.put(code, new ByteArrayOutputStream());
		}
		return true;
	}

	void detach(Channel channel) {
		if (channel.code != null && busy.get(channel.code) == channel) {
			busy.remove(channel.code);
		}
	}

	/**
	 * Adds a chunk; true when the file is complete.
	 */
	boolean append(Channel channel, byte[] chunk) {
		if (channel.code == null) {
			return false;
		}
		Row upload = server.store.table(TABLE).first("code", channel.code);
		ByteArrayOutputStream bytes = received.get(channel.code);
		bytes.write(chunk, 0, chunk.length);
		upload.put("received", bytes.size());
		if (bytes.size() >= upload.num("size")) {
			server.files.put(upload.str("path"), bytes.toByteArray());
			received.remove(channel.code);
			upload.put("done", 1);
			return true;
		}
		return false;
	}
}
