/*
 * Stand-in for the app's backend (which can't be had): its websockets, behind the same public
 * port as HTTP (see FrontDoor).
 * - "chatSocket?listenId=<id>": the live room's presence. Whoever connects (named by the
 *   JSESSIONID cookie) joins the room, and every member is sent the room's state as
 *   {"isOk":true,"onLine":n,"listenId":"<id>","basicUsers":[...]} on each join and leave;
 *   pushMessage adds "listenLessonMessage" for a posted comment.
 * - "uploadSocket": the chunked upload that checkUploadFile opens (see Uploads).
 * Part of the backend stand-in in stubs/server.
 */
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class Sockets extends WebSocketServer {

	/**
	 * What a chat connection is: its room and its user (null when not logged in).
	 */
	static class ChatMember {
		String listenId;
		String user;
	}

	private final BackendServer server;
	private final Map<String, Set<WebSocket>> rooms = new HashMap<String, Set<WebSocket>>();
	private final CountDownLatch started = new CountDownLatch(1);

	public Sockets(BackendServer server) {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.server = server;
		setReuseAddr(true);
	}

	/**
	 * Starts and waits until the port is bound.
	 */
	public void startAndWait() throws InterruptedException {
		start();
		started.await();
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String descriptor = handshake.getResourceDescriptor();
		String path = Router.key(descriptor);
		Map<String, String> query = query(descriptor);
		Map<String, String> cookies = cookies(handshake.getFieldValue("Cookie"));
		if (path.endsWith("chatSocket")) {
			ChatMember member = new ChatMember();
			member.listenId = query.get("listenId");
			Sessions.Session session = server.sessions.get(cookies.get(Sessions.COOKIE));
			member.user = session == null ? null : session.activeUser();
			conn.setAttachment(member);
			synchronized (rooms) {
				Set<WebSocket> room = rooms.get(member.listenId);
				if (room == null) {
					room = new LinkedHashSet<WebSocket>();
					rooms.put(member.listenId, room);
				}
				room.add(conn);
			}
			pushMessage(member.listenId, null);
		} else if (path.endsWith("uploadSocket")) {
			Sessions.Session session = server.sessions.get(cookies.get("session"));
			conn.setAttachment(new Uploads.Channel(session == null ? null : session.activeUser()));
		} else {
			conn.close(1008, "no such socket");
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Object attachment = conn.getAttachment();
		if (attachment instanceof ChatMember) {
			String listenId = ((ChatMember) attachment).listenId;
			synchronized (rooms) {
				Set<WebSocket> room = rooms.get(listenId);
				if (room != null) {
					room.remove(conn);
				}
			}
			pushMessage(listenId, null);
		} else if (attachment instanceof Uploads.Channel) {
			synchronized (server.store) {
				server.uploads.detach((Uploads.Channel) attachment);
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Object attachment = conn.getAttachment();
		if (attachment instanceof Uploads.Channel) {
			synchronized (server.store) {
				if (!server.uploads.attach((Uploads.Channel) attachment, message.trim())) {
					conn.close(1008, "unknown code");
				}
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		Object attachment = conn.getAttachment();
		if (attachment instanceof Uploads.Channel) {
			byte[] chunk = new byte[message.remaining()];
			message.get(chunk);
			boolean complete;
			synchronized (server.store) {
				complete = server.uploads.append((Uploads.Channel) attachment, chunk);
			}
			if (complete) {
				conn.send("over");
				conn.close(1000, "stream close");
			} else {
				conn.send("ok");
			}
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		BackendServer.log("websocket error: " + ex);
	}

	/**
	 * Sends every member of the room its state: who is in it and, when message is not null, the
	 * comment just posted ({message, sendDate, sendUser}).
	 */
	public void pushMessage(String listenId, Row message) {
		List<WebSocket> members;
		synchronized (rooms) {
			Set<WebSocket> room = rooms.get(listenId);
			members = room == null ? new ArrayList<WebSocket>() : new ArrayList<WebSocket>(room);
		}
		List<Row> users = new ArrayList<Row>();
		Set<String> seen = new LinkedHashSet<String>();
		synchronized (server.store) {
			for (WebSocket member : members) {
				String user = ((ChatMember) member.getAttachment()).user;
				Row row = server.store.user(user);
				if (row != null && seen.add(user)) {
					users.add(Row.of("id", row.get("id"), "user_stag", user, "display_name", row.get("display_name"),
							"personPic", row.get("personPic"), "file_path", row.get("file_path"),
							"phone", row.get("phone"), "mail", row.get("mail")));
				}
			}
		}
		Row frame = Row.of("isOk", true, "onLine", members.size(), "listenId", listenId, "basicUsers", users);
		if (message != null) {
			frame.put("listenLessonMessage", message);
		}
		String text = Answer.GSON.toJson(frame);
		for (WebSocket member : members) {
			if (member.isOpen()) {
				member.send(text);
			}
		}
	}

	private static Map<String, String> query(String descriptor) {
		Map<String, String> values = new HashMap<String, String>();
		int at = descriptor.indexOf('?');
		if (at >= 0) {
			for (String pair : descriptor.substring(at + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return values;
	}

	private static Map<String, String> cookies(String header) {
		Map<String, String> values = new HashMap<String, String>();
		if (header != null) {
			for (String cookie : header.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0) {
					values.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
				}
			}
		}
		return values;
	}
}
