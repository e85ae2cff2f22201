/*
 * Stand-in for io.rong.imlib.RongIMClient of the RongCloud IMLib, which can't be had here.
 * Only the callback types and the error code the app uses.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

	public interface ConnectCallback {
		void onSuccess(String userId);

		void onError(ErrorCode errorCode);

		void onTokenIncorrect();
	}

	public interface CreateDiscussionCallback {
		void onSuccess(String discussionId);

		void onError(ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public enum ErrorCode {
		/** What every call that needs the IM service reports here. */
		IM_SERVICE_NOT_AVAILABLE("即时通讯服务在此不可用");

		private final String message;

		ErrorCode(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
