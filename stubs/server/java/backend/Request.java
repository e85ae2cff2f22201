/*
 * Stand-in for the app's backend (which can't be had): one call from the app, its query, form
 * or multipart parameters merged (the Struts-style names "page.currentPage", "basicUser.pass_word"
 * kept as they are), the files it sent, its cookies and its session. Part of the backend stand-in
 * in stubs/server.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Request {

	/**
	 * A file part of a multipart body.
	 */
	public static class Upload {
		public String field;
		public String fileName;
		public String contentType;
		public byte[] data;
	}

	public final String method;
	/**
	 * The path without its leading slash and query, e.g. "userLogin.html" or "upload/a/b.png".
	 */
	public final String path;
	/**
	 * The Host header, "127.0.0.1:port".
	 */
	public final String host;
	public final Map<String, String> cookies = new LinkedHashMap<String, String>();
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	public final Map<String, List<Upload>> files = new LinkedHashMap<String, List<Upload>>();
	/**
	 * The session named by the JSESSIONID cookie, null when none.
	 */
	public Sessions.Session session;

	private Request(String method, String path, String host) {
		this.method = method;
		this.path = path;
		this.host = host;
	}

	public static Request parse(HttpExchange exchange, Sessions sessions) throws Exception {
		String path = exchange.getRequestURI().getRawPath();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		Request request = new Request(exchange.getRequestMethod(), decode(path.replace("+", "%2B")),
				exchange.getRequestHeaders().getFirst("Host"));
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String cookie : header.split(";")) {
					int eq = cookie.indexOf('=');
					if (eq > 0) {
						request.cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
					}
				}
			}
		}
		request.session = sessions.get(request.cookies.get(Sessions.COOKIE));
		request.addForm(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			request.addMultipart(body, type);
		} else if (body.length > 0) {
			request.addForm(new String(body, "UTF-8"));
		}
		return request;
	}

	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String param(String name, String defaultValue) {
		String value = param(name);
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	public int intParam(String name, int defaultValue) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	/**
	 * True when the parameter was sent and is not empty.
	 */
	public boolean has(String name) {
		String value = param(name);
		return value != null && value.length() > 0;
	}

	public Upload file(String field) {
		List<Upload> list = files.get(field);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The logged-in user's user_stag, null when the session has none or was replaced by a later
	 * login of the account.
	 */
	public String user() {
		return session == null ? null : session.activeUser();
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void addForm(String form) throws Exception {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				add(decode(pair), "");
			} else {
				add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String text) throws Exception {
		return URLDecoder.decode(text, "UTF-8");
	}

	private void addMultipart(byte[] body, String contentType) throws Exception {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length;
			if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') {
				break;
			}
			headStart += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
			int next = indexOf(body, delimiter, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, "UTF-8");
			int dataStart = headEnd + 4;
			int dataEnd = next - 2;
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerValue(head, "name");
			String fileName = headerValue(head, "filename");
			if (name != null) {
				if (fileName == null) {
					add(name, new String(data, "UTF-8"));
				} else {
					Upload upload = new Upload();
					upload.field = name;
					upload.fileName = fileName;
					upload.data = data;
					for (String line : head.split("\r\n")) {
						if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
							upload.contentType = line.substring(13).trim();
						}
					}
					List<Upload> list = files.get(name);
					if (list == null) {
						list = new ArrayList<Upload>();
						files.put(name, list);
					}
					list.add(upload);
				}
			}
			start = next;
		}
	}

	/**
	 * name="x" or filename="y" in a part's Content-Disposition.
	 */
	private static String headerValue(String head, String key) {
		String marker = " " + key + "=\"";
		int at = head.indexOf(marker);
		if (at < 0) {
			marker = ";" + key + "=\"";
			at = head.indexOf(marker);
		}
		if (at < 0) {
			return null;
		}
		int from = at + marker.length();
		int to = head.indexOf('"', from);
		return to < 0 ? null : head.substring(from, to);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
