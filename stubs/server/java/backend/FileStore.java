/*
 * Stand-in for the app's backend (which can't be had): the files it received (avatars, uploads,
 * documents), kept in memory by the relative path the app later asks for, e.g.
 * "upload/commonUser/<file_path>/<user_stag>/portrait/<personPic>". Part of the backend stand-in
 * in stubs/server.
 */
package backend;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileStore {

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public void put(String path, byte[] data) {
		files.put(normalize(path), data);
	}

	public byte[] get(String path) {
		return files.get(normalize(path));
	}

	public boolean has(String path) {
		return files.containsKey(normalize(path));
	}

	public byte[] remove(String path) {
		return files.remove(normalize(path));
	}

	private static String normalize(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	public static String contentType(String path) {
		String name = path.toLowerCase(Locale.ROOT);
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".pdf")) {
			return "application/pdf";
		} else if (name.endsWith(".mp4")) {
			return "video/mp4";
		} else if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".txt") || name.endsWith(".json")) {
			return "text/plain;charset=UTF-8";
		} else if (name.endsWith(".html")) {
			return "text/html;charset=UTF-8";
		} else if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}
}
