/*
 * Stand-in for io.rong.imkit.RongIM of the RongCloud IMKit, which can't be had here.
 * Plain stand-in: connect succeeds for the token the backend gives (the token is the user id);
 * providers and listeners are kept; chats open a placeholder screen; unread counts are 0;
 * creating a discussion answers success with a new id (the app then saves it with its backend),
 * though no message ever reaches its members.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class RongIM {

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface OnReceiveUnreadCountChangedListener {
		void onMessageIncreased(int count);
	}

	public interface LocationProvider {
		interface LocationCallback {
		}
	}

	private static final RongIM instance = new RongIM();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static Context context;
	private static String userId;
	private static UserInfoProvider userInfoProvider;
	private static GroupInfoProvider groupInfoProvider;
	private static RongIMClient.OnReceiveMessageListener receiveMessageListener;

	private OnReceiveUnreadCountChangedListener unreadCountListener;
	private Conversation.ConversationType[] unreadCountTypes;

	public static RongIM getInstance() {
		return instance;
	}

	public static void init(Context context) {
		RongIM.context = context.getApplicationContext();
	}

	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(token)) {
					callback.onTokenIncorrect();
				} else {
					userId = token;
					callback.onSuccess(userId);
				}
			}
		});
	}

	/**
	 * The flag is ignored and the provider is never asked here; IMKit asks it for names and
	 * portraits, caching answers when the flag is true.
	 */
	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
	}

	public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
		groupInfoProvider = provider;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
			Conversation.ConversationType... types) {
		this.unreadCountListener = listener;
		this.unreadCountTypes = types;
	}

	/** No message arrives without the IM service. */
	public int getTotalUnreadCount() {
		return 0;
	}

	/**
	 * Empty here; IMKit replaces its cached info for that user so its screens show the new name.
	 */
	public void refreshUserInfoCache(UserInfo userInfo) {
	}

	public void refreshGroupInfoCache(Group group) {
	}

	/**
	 * Name and member ids are ignored; IMKit sends them to its server to create the discussion.
	 */
	public void createDiscussion(String name, List<String> userIds,
			final RongIMClient.CreateDiscussionCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess("discussion" + UUID.randomUUID().toString().replace("-", ""));
			}
		});
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId,
			String title) {
		Intent intent = new Intent(context, ConversationPlaceholderActivity.class);
		intent.putExtra(ConversationPlaceholderActivity.EXTRA_TYPE, type.getName());
		intent.putExtra(ConversationPlaceholderActivity.EXTRA_TARGET_ID, targetId);
		intent.putExtra(ConversationPlaceholderActivity.EXTRA_TITLE, title);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
