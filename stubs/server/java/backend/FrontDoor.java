/*
 * Stand-in for the app's backend (which can't be had): its one public port. The app builds both
 * its HTTP and its websocket addresses from the one API base URL, so this port takes every
 * connection, looks at the first request's head and joins the connection to the HTTP server or,
 * for a websocket upgrade, to the websocket server, both listening privately on 127.0.0.1. Part of
 * the backend stand-in in stubs/server.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class FrontDoor {

	private final ServerSocket serverSocket;
	private final int httpPort;
	private final int socketPort;
	private final ExecutorService threads;

	public FrontDoor(int port, int httpPort, int socketPort, ExecutorService threads) throws IOException {
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		this.threads = threads;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		threads.execute(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket client = serverSocket.accept();
						threads.execute(new Runnable() {
							@Override
							public void run() {
								join(client);
							}
						});
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void join(final Socket client) {
		Socket target = null;
		try {
			InputStream in = client.getInputStream();
			byte[] head = readHead(in);
			String text = new String(head, "ISO-8859-1").toLowerCase(Locale.ROOT);
			boolean upgrade = text.contains("\nupgrade: websocket") || text.contains("\nupgrade:websocket");
			target = new Socket("127.0.0.1", upgrade ? socketPort : httpPort);
			final Socket to = target;
			to.getOutputStream().write(head);
			to.getOutputStream().flush();
			threads.execute(new Runnable() {
				@Override
				public void run() {
					pump(client, to);
				}
			});
			pump(to, client);
		} catch (IOException e) {
			close(client);
			close(target);
		}
	}

	/**
	 * Bytes up to and including the first blank line.
	 */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : (b == '\r' ? 1 : 0);
			if (matched == 4) {
				break;
			}
		}
		return head.toByteArray();
	}

	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
