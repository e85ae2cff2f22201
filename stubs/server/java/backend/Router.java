/*
 * Stand-in for the app's backend (which can't be had): the one router. "X", "X.html", "X.action"
 * and "/X" name the same route; a path that is no route is a stored file served back, and a file
 * it doesn't hold answers {"state":"2"}, which the app takes for "missing". Part of the backend
 * stand-in in stubs/server.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Router implements HttpHandler {

	public interface Route {
		Answer handle(Request request) throws Exception;
	}

	/**
	 * A group of routes written as code, told which of its names was called.
	 */
	public interface Routes {
		Answer handle(String name, Request request) throws Exception;
	}

	private final BackendServer server;
	private final Map<String, Route> routes = new HashMap<String, Route>();

	public Router(BackendServer server) {
		this.server = server;
	}

	public void add(String name, Route route) {
		routes.put(key(name), route);
	}

	public void add(final Routes group, String... names) {
		for (final String name : names) {
			add(name, new Route() {
				@Override
				public Answer handle(Request request) throws Exception {
					return group.handle(name, request);
				}
			});
		}
	}

	/**
	 * "/userLogin.html?x=1" gives "userLogin".
	 */
	public static String key(String path) {
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith(".html")) {
			path = path.substring(0, path.length() - 5);
		} else if (path.endsWith(".action")) {
			path = path.substring(0, path.length() - 7);
		}
		return path;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			Answer answer;
			String route = "?";
			try {
				Request request = Request.parse(exchange, server.sessions);
				route = key(request.path);
				synchronized (server.store) {
					answer = dispatch(route, request);
				}
			} catch (Exception e) {
				BackendServer.log("error in " + route + ": " + e);
				e.printStackTrace();
				answer = Answer.error(500);
			}
			BackendServer.log(exchange.getRequestMethod() + " " + route + " " + answer.status);
			if (answer.sessionCookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", Sessions.COOKIE + "=" + answer.sessionCookie + "; Path=/");
			}
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer.body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private Answer dispatch(String route, Request request) throws Exception {
		Route handler = routes.get(route);
		if (handler != null) {
			return handler.handle(request);
		}
		byte[] file = server.files.get(request.path);
		if (file != null) {
			return Answer.bytes(file, FileStore.contentType(request.path));
		}
		if (request.path.startsWith("upload/") || request.path.startsWith("download/")
				|| route.lastIndexOf('.') > route.lastIndexOf('/')) {
			return Answer.state("2");
		}
		BackendServer.log("no route " + route);
		return Answer.error(404);
	}
}
