// Stand-in for android-websockets' com.codebutler.android_websockets.WebSocketClient, written from
// this app's callers; it hands the connection on to Java-WebSocket.
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A websocket client that reports to one Listener. The callbacks run on the connection's own
 * background thread, so callers post to the UI thread themselves.
 */
public class WebSocketClient {
	private final URI mURI;
	private final Listener mListener;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private volatile org.java_websocket.client.WebSocketClient mSocket;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mURI = uri;
		mListener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				mHeaders.put(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * Opens the connection in the background. While a connection is opening or open this does
	 * nothing; after a disconnect it opens a new one with the same URI, listener and headers.
	 */
	public void connect() {
		org.java_websocket.client.WebSocketClient socket = mSocket;
		if (socket != null && !socket.isClosing() && !socket.isClosed()) {
			return;
		}
		socket = new org.java_websocket.client.WebSocketClient(mURI, mHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				mListener.onError(ex);
			}
		};
		mSocket = socket;
		socket.connect();
	}

	/**
	 * Closes the connection without waiting; the listener's onDisconnect follows.
	 */
	public void disconnect() {
		if (mSocket != null) {
			mSocket.close();
		}
	}

	public void send(String data) {
		mSocket.send(data);
	}

	public void send(byte[] data) {
		mSocket.send(data);
	}

	public interface Listener {
		public void onConnect();

		public void onMessage(String message);

		public void onMessage(byte[] data);

		public void onDisconnect(int code, String reason);

		public void onError(Exception error);
	}
}
