/*
 * Builds a multipart request by hand and sends it over a plain socket. The text fields are encoded
 * into memory first, and only the length of each file part is summed, so Content-Length is known
 * before any file byte is read. The method then writes the headers, the fields, each file streamed
 * through a buffer with a CRLF after it, and the closing boundary. After that it parses the status
 * line, the headers and the body (by length, chunked or until close) with its own byte-level
 * readers.
 */
package com.belrador.shiyouhui.utils.pics2co;

import android.os.Handler;

import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.utils.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data POST of fields and files written straight onto a socket, so large files
 * stream from disk with their progress known. It runs on the caller's thread (a worker thread) and
 * reports to the handler: what 1 while sending, with arg1 of arg2 sent (arg1 * 100 / arg2 is the
 * percentage); what 2 with the answer's body as a String in obj; what 3 when the server answers
 * with an error status. A broken connection is thrown to the caller. The session cookie goes along
 * like on every other request.
 */
public class SocketHttpRequester {

	private static final int WHAT_PROGRESS = 1;

	private static final int WHAT_SUCCESS = 2;

	private static final int WHAT_FAILURE = 3;

	private static final String BOUNDARY = "---------------------------7da2137580612";

	private static final String CRLF = "\r\n";

	public static void post(String path, Map<String, String> params, List<FormFile[]> files, Handler handler)
			throws Exception {
		post(path, params, files, handler, null);
	}

	/**
	 * @param others more fields as "value=name"; a name may repeat, which params cannot hold
	 */
	public static void post(String path, Map<String, String> params, List<FormFile[]> files, Handler handler,
			List<String> others) throws Exception {
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				writeField(fields, entry.getKey(), entry.getValue());
			}
		}
		if (others != null) {
			for (String other : others) {
				// Splits at the last '=', so "a=b=id" sends the value "a=b" under the name "id".
				// An entry with no '=' makes substring(0, -1) throw.
				int split = other.lastIndexOf('=');
				writeField(fields, other.substring(split + 1), other.substring(0, split));
			}
		}
		long total = fields.size();
		if (files != null) {
			for (FormFile[] group : files) {
				for (FormFile file : group) {
					// The total must equal every byte written later: the fields, and for each file
					// its header, getLength() bytes and a CRLF, plus the end boundary. A file
					// whose stream yields a different count makes Content-Length wrong.
					total += fileHeader(file).length + file.getLength() + CRLF.length();
				}
			}
		}
		byte[] end = ("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8");
		total += end.length;

		URL url = new URL(path);
		// The socket is plain TCP with port 80 as the default, so no TLS is done even if the URL's
		// scheme asks for it.
		int port = url.getPort() == -1 ? 80 : url.getPort();
		Socket socket = new Socket(url.getHost(), port);
		try {
			OutputStream out = socket.getOutputStream();
			StringBuilder request = new StringBuilder();
			// getFile keeps the query string in the request target.
			request.append("POST ").append(url.getFile()).append(" HTTP/1.1").append(CRLF);
			request.append("Host: ").append(url.getHost()).append(":").append(port).append(CRLF);
			request.append("Accept: */*").append(CRLF);
			request.append("Accept-Language: zh-CN").append(CRLF);
			request.append("Content-Type: multipart/form-data; boundary=").append(BOUNDARY).append(CRLF);
			request.append("Content-Length: ").append(total).append(CRLF);
			request.append("Connection: close").append(CRLF);
			String session = SokeApi.myCookieStore == null ? null : ApiClientHelper.getSession();
			if (session != null) {
				request.append("Cookie: JSESSIONID=").append(session).append(CRLF);
			}
			request.append(CRLF);
			out.write(request.toString().getBytes("UTF-8"));

			// Counting starts after the fields, so progress already includes them. With 100 field
			// bytes of 1000 in total, the first file chunk reports at least 10.
			long sent = fields.size();
			out.write(fields.toByteArray());
			// Starting at -1 makes the first chunk always report. After that a message goes out
			// only when the whole percentage changes, with arg1 as the percent and arg2 as 100.
			int percent = -1;
			if (files != null) {
				byte[] buffer = new byte[8192];
				for (FormFile[] group : files) {
					for (FormFile file : group) {
						byte[] header = fileHeader(file);
						out.write(header);
						sent += header.length;
						InputStream in = file.openStream();
						try {
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
								sent += len;
								// sent is a long, so sent * 100 does not overflow for files over
								// 20 MB.
								int now = (int) (sent * 100 / total);
								if (now != percent) {
									percent = now;
									handler.sendMessage(handler.obtainMessage(WHAT_PROGRESS, percent, 100));
								}
							}
						} finally {
							in.close();
						}
						out.write(CRLF.getBytes("UTF-8"));
						sent += CRLF.length();
					}
				}
			}
			out.write(end);
			out.flush();

			InputStream in = socket.getInputStream();
			String statusLine = readLine(in);
			TLog.log("upload " + path + ": " + statusLine);
			// The status code is the second space-separated field: "HTTP/1.1 200 OK" gives 200.
			int status = Integer.parseInt(statusLine.split(" ")[1]);
			long contentLength = -1;
			boolean chunked = false;
			String line;
			// Headers end at the blank line. readLine also returns "" at end of stream, which ends
			// the loop too.
			while ((line = readLine(in)).length() > 0) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-length:")) {
					contentLength = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
				} else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
					chunked = true;
				}
			}
			// The body is read on every status, but it is handed to the handler only for 200.
			String body = new String(readBody(in, contentLength, chunked), "UTF-8");
			if (status == 200) {
				handler.sendMessage(handler.obtainMessage(WHAT_SUCCESS, body));
			} else {
				handler.sendEmptyMessage(WHAT_FAILURE);
			}
		} finally {
			socket.close();
		}
	}

	private static void writeField(ByteArrayOutputStream out, String name, String value) throws IOException {
		StringBuilder field = new StringBuilder();
		field.append("--").append(BOUNDARY).append(CRLF);
		field.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(CRLF);
		field.append(CRLF);
		field.append(value).append(CRLF);
		out.write(field.toString().getBytes("UTF-8"));
	}

	private static byte[] fileHeader(FormFile file) throws IOException {
		StringBuilder header = new StringBuilder();
		header.append("--").append(BOUNDARY).append(CRLF);
		header.append("Content-Disposition: form-data; name=\"").append(file.getParameterName())
				.append("\"; filename=\"").append(file.getFilname()).append("\"").append(CRLF);
		header.append("Content-Type: ").append(file.getContentType()).append(CRLF);
		header.append(CRLF);
		return header.toString().getBytes("UTF-8");
	}

	/**
	 * One header line without its line end.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time so that no body bytes are consumed while reading headers. It
		// stops at '\n', drops '\r' and returns what it has at end of stream.
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	private static byte[] readBody(InputStream in, long contentLength, boolean chunked) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (chunked) {
			long size;
			// Each chunk size is hex with any ";" extension dropped, so "1a;x" means 26 bytes. The
			// readLine after the copy eats the CRLF that ends the chunk, and a size of 0 ends the
			// body.
			while ((size = Long.parseLong(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				readLine(in);
			}
		} else if (contentLength >= 0) {
			copy(in, body, contentLength);
		} else {
			// With no length and no chunking, the body runs until the server closes, which the
			// request's Connection: close allows.
			copy(in, body, Long.MAX_VALUE);
		}
		return body.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buffer = new byte[8192];
		while (count > 0) {
			// Never asks for more than is left, and stops early at end of stream instead of
			// failing.
			int len = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (len == -1) {
				break;
			}
			out.write(buffer, 0, len);
			count -= len;
		}
	}
}
