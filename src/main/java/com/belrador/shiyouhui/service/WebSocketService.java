/*
 * A bound Android service that keeps one WebSocket connection. onBind takes the server address
 * from the intent's "url" extra, starts the socket and returns the binder. Callers use the binder
 * to send JSON or raw text, and each send also installs a message listener. Every incoming text
 * message is posted to EventBus as a LivePersonNumEvent and also passed to the current listener.
 * onUnbind disconnects the socket.
 */
package com.belrador.shiyouhui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.bean.WebSocketSendInfo;
import com.belrador.shiyouhui.eventbus.LivePersonNumEvent;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;

//WebSocket服务

public class WebSocketService extends Service {
	/**
	 * Created lazily on the first bind and reused afterwards; it stays null until onBind runs, so
	 * binder sends only work after a bind.
	 */
	private WebSocketClient client;
	private WebSocketBinder mBinder = new WebSocketBinder();
	private String url;

	public class WebSocketBinder extends Binder {
		/**
		 * Holds a single listener, and each sendInfo2Socket overload replaces it, so only the most
		 * recent caller receives messages.
		 */
		public OnMsgListener msgListener;

		// 向websocket发送消息
		public void sendInfo2Socket(WebSocketSendInfo info,
				OnMsgListener msgListener) {
			this.msgListener = msgListener;
			// The bean is serialized with GsonUtils and sent as one text frame.
			String json = GsonUtils.toJson(info);
			TLog.log("json=" + json);
			client.send(json);
		}

		// 直接发送字符串消息
		public void sendInfo2Socket(String info,
				OnMsgListener msgListener) {
			this.msgListener = msgListener;
			client.send(info);
	
		}
		// 仅设置listener
		public void sendInfo2Socket(OnMsgListener msgListener) {
			this.msgListener = msgListener;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {// 客户端与service取得联系
		// Read on every bind, but it only takes effect when the client is first built.
		url = intent.getStringExtra("url");
		Log.i("liveCrea", "onBind" + url);
		startWebsocket();
		return mBinder;
	}

	/**
	 * 开启websocket
	 */
	private void startWebsocket() {
		// The client is built only once, so a later bind with a different url keeps the old
		// address.
		if (client == null) {
			// The session id from ApiClientHelper goes into the handshake as a JSESSIONID cookie,
			// which ties the socket to the HTTP session.
			List<BasicNameValuePair> extraHeaders = Arrays.asList(
		    new BasicNameValuePair("Cookie", "JSESSIONID=" + ApiClientHelper.getSession())
		    );
			
			TLog.log("url="+url);
			
			client = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					Log.i("liveCrea", "onConnect");
					TLog.log("onConnect");
				}

				// 用eventbus 作更新
				@Override
				public void onMessage(String message) {
					Log.i("liveCrea", "message");
					// Each text message reaches both EventBus subscribers and the binder listener,
					// if one is set.
					EventBus.getDefault().post(new LivePersonNumEvent(message));
					if (mBinder.msgListener != null) {
						mBinder.msgListener.onMsgReceive(message);// 有更新
					}
				}

				@Override
				public void onMessage(byte[] data) {
					TLog.log("onMessage");
				}

				@Override
				public void onDisconnect(int code, String reason) {
					Log.i("liveCrea", "disconnected");
					TLog.log("onDisconnect");
					TLog.log("code="+code+"---reason="+reason);
				}

				@Override
				public void onError(Exception error) {
					Log.i("liveCrea", "error");
					TLog.log("reason="+error.getMessage());
				}
			}, extraHeaders);

		}
			// connect is called on every bind, including when the client already exists.
			client.connect();
		
	}

	// 使服务断开连接
	@Override
	public boolean onUnbind(Intent intent) {
		// The null check covers an unbind that happens before any client was built.
		if (client != null) {
			client.disconnect();
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// 回调
	public interface OnMsgListener {
		public void onMsgReceive(String msg);
	}
}
