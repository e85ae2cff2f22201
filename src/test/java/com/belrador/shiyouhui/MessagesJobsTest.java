/*
 * Robolectric tests of the messages and friends screens, plus step helpers that other tests reuse,
 * such as MeetingRulesTest's sessions and friendships. Each test seeds users, messages and
 * friendships through backend posts, signs in, drives the screens by clicks, and checks list
 * adapters, toasts and the backend's stored rows. The main looper is paused, so screens the app
 * starts are built by hand from the intents it sent (open, openForResult). Results go back through
 * giveBack, and every wait polls through TestEnv.idleUntil. Pull-to-refresh list rows are
 * addressed by adapter position one past the item's index, position 0 being the header.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.MsgInfo;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.detail.AddConversationUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseAddFriendWay;
import com.belrador.shiyouhui.ui.activity.detail.FindFriendsUI;
import com.belrador.shiyouhui.ui.activity.detail.FindPersonBySearchUI;
import com.belrador.shiyouhui.ui.activity.detail.MyFriendsUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.SearchPersonUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.fragment.MessageFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.FriendMyJoinGroup;
import com.belrador.shiyouhui.ui.fragment.detail.friends.BlackList;
import com.belrador.shiyouhui.ui.fragment.detail.friends.MyRequest;
import com.belrador.shiyouhui.ui.fragment.detail.msg.DeleteMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.ReceiveMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.SendedMsg;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import backend.BackendServer;
import backend.Row;
import io.rong.imkit.ConversationPlaceholderActivity;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * The messages and friends jobs J15–J21, each through the app's own screens against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessagesJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * The answers to calls still in flight arrive in this test, not in the next one.
	 */
	@After
	public void tearDown() throws Exception {
		TestEnv.idleUntilAnswered();
	}

	/**
	 * Takes the intent TestEnv.started returns for that screen class and runs the activity through
	 * setup, so it comes back ready for clicks.
	 */
	static <T extends Activity> T open(Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, TestEnv.started(screen)).setup().get();
	}

	/**
	 * Logs the user in on another phone and returns its session.
	 */
	static String[] phone(String stag, String password) throws Exception {
		// The one-element array is handed to the login post and returned. Callers then pass it as
		// the session in later TestEnv.post calls.
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", password);
		return session;
	}

	/**
	 * Makes the two friends through the routes the app's screens call (a request, its acceptance).
	 */
	static void befriend(String one, String[] oneSession, String other, String[] otherSession) throws Exception {
		// Posted in order: the first user's request, then the other user's acceptance of it,
		// carrying flag 1.
		TestEnv.post("insertFriendInfo.html", oneSession, "friendInfo.friend_stag", other, "friendInfo.status", "1");
		TestEnv.post("updateFriendInfo.html", otherSession, "friendInfo.friend_stag", one, "friendInfo.status", "1",
				"flag", "1");
	}

	/**
	 * The activity that one started for a result, opened with the intent it was given (kept in
	 * request[0]).
	 */
	static <T extends Activity> T openForResult(Activity from, Class<T> screen, Intent[] request) {
		ShadowActivity.IntentForResult next;
		// Each call pops one recorded start, so intents for other screens met on the way are
		// dropped. A screen started for result twice needs two calls.
		while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (screen.getName().equals(next.intent.getComponent().getClassName())) {
				request[0] = next.intent;
				return Robolectric.buildActivity(screen, next.intent).setup().get();
			}
		}
		throw new AssertionError("no " + screen.getSimpleName() + " started");
	}

	/**
	 * Hands the result the screen finished with back to the one that started it.
	 */
	static void giveBack(Activity from, Intent request, Activity screen) {
		// A result is passed back only from a screen that has finished. The code and intent it set
		// go to the starter, and the idle runs the starter's work on the paused looper.
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForRows(String what, final AdapterView<?> list, final int count) throws Exception {
		TestEnv.idleUntil(what, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The adapter may be null before the first answer. The count is exact and includes
				// header and footer rows, as in the trash's 2 + 2 below.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	static void waitUntilFinished(final Activity screen) throws Exception {
		TestEnv.idleUntil(screen.getClass().getSimpleName() + " to close", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// isFinishing turns true as soon as finish() is called.
				return screen.isFinishing();
			}
		});
	}

	/**
	 * The friends hub, from the 消息 tab's 好友 button.
	 */
	static NewFriendUI friendsHub(AppCenterUI main) throws Exception {
		// Tab 0 is the 消息 tab; its 好友 button starts NewFriendUI, which is built here.
		TestEnv.tab(main, 0).findViewById(R.id.friend).performClick();
		return open(NewFriendUI.class);
	}

	/**
	 * Searches a person on FindPersonBySearchUI (hub, 添加, search) and taps them to ask them as a
	 * friend; returns the toast text expected by the caller once shown.
	 */
	static void askFriend(AppCenterUI main, String other, String toast) throws Exception {
		friendsHub(main).findViewById(R.id.bar_right_button).performClick();
		open(ChooseAddFriendWay.class).findViewById(R.id.by_search).performClick();
		FindPersonBySearchUI find = open(FindPersonBySearchUI.class);
		((EditText) find.findViewById(R.id.edit)).setText(other);
		find.findViewById(R.id.search).performClick();
		ListView found = (ListView) find.findViewById(R.id.list);
		// The search list must reach two adapter rows, and the row at position 1 is tapped.
		// Confirming its 提示 sends the request; j18 checks the result in the store.
		waitForRows("the person found", found, 2);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		found.getAdapter().getView(1, null, found).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast(toast);
	}

	static void askFriend(AppCenterUI main, String other) throws Exception {
		askFriend(main, other, "已提交申请");
	}

	/**
	 * The mailbox (信箱 on the 消息 tab).
	 */
	static MessageFragment mailbox(AppCenterUI main) throws Exception {
		// The right button shows the mailbox fragment, which is fetched once it has a view.
		TestEnv.tab(main, 0).findViewById(R.id.right).performClick();
		return page(main, MessageFragment.class);
	}

	/**
	 * The screen's fragment of that class, once it has its view.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(final android.support.v4.app.FragmentActivity screen, final Class<T> page)
			throws Exception {
		final Fragment[] found = new Fragment[1];
		TestEnv.idleUntil(page.getSimpleName(), new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Every fragment is scanned on each poll, and the last one of the class that has a
				// view is kept. Fragments not yet inflated are skipped until a later poll.
				for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
					if (page.isInstance(fragment) && fragment.getView() != null) {
						found[0] = fragment;
					}
				}
				return found[0] != null;
			}
		});
		// The unchecked cast holds because only page.isInstance matches were stored.
		return (T) found[0];
	}

	/**
	 * Opens the inbox's newest message on SendMsgUI (its answer buttons set up when label is given).
	 */
	static SendMsgUI openNewest(AppCenterUI main, String label) throws Exception {
		// Opens the mailbox first so the ReceiveMsg page exists.
		mailbox(main);
		final ReceiveMsg inbox = page(main, ReceiveMsg.class);
		TestEnv.idleUntil("the inbox", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return inbox.list.size() > 0;
			}
		});
		// Waits for at least one loaded message, then clicks position 1, the first row under the
		// header. j19 shows that row is the newest message.
		inbox.listView.getRefreshableView().performItemClick(null, 1, 0);
		final SendMsgUI message = open(SendMsgUI.class);
		final Button agree = (Button) message.findViewById(R.id.btn1);
		// With label null the buttons are neither awaited nor checked, and the screen is returned
		// as soon as it is built.
		if (label != null) {
			TestEnv.idleUntil("the answer buttons", new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return agree.getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(label, agree.getText().toString());
		}
		return message;
	}

	/**
	 * 收件人 on the write screen: the two teachers found by that name, those rows ticked, the choice given back.
	 */
	private static void pickRecipients(SendMsgUI write, String name, int... rows) throws Exception {
		write.findViewById(R.id.receiver).performClick();
		Intent[] pick = new Intent[1];
		// The picker is started for result, so the intent kept in pick is the one giveBack
		// answers.
		FindFriendsUI find = openForResult(write, FindFriendsUI.class, pick);
		((EditText) find.findViewById(R.id.info)).setText(name);
		find.findViewById(R.id.search).performClick();
		BasePagerFragment<?> found = page(find, FindFriendsUI.RecipientListFragment.class);
		// The search must list exactly two: the teachers sharing name's prefix. rows indexes that
		// list.
		TestEnv.listed(found, 2);
		tick(found, rows);
		found.getView().findViewById(R.id.bottom_btn).performClick();
		giveBack(write, pick[0], find);
	}

	/**
	 * Ticks the rows of a mailbox page and presses one of its buttons.
	 */
	static void tick(BasePagerFragment<?> box, int... rows) {
		ListView list = box.listView.getRefreshableView();
		for (int row : rows) {
			// row + 1 skips the header. getView builds a fresh row view on each call, and clicking
			// its check must be enough to tick that item.
			list.getAdapter().getView(row + 1, null, list).findViewById(R.id.check).performClick();
		}
	}

	@Test
	public void j15_messageTabConversationsUnreadCountAndNotification() throws Exception {
		String me = TestEnv.newUser("蒋老师", "pass15", TestEnv.newPhone());
		String other = TestEnv.newUser("沈老师", "pass15", TestEnv.newPhone());
		// Sent from the other user's session before sign-in, with a trailing comma after the stag
		// and type mu.
		TestEnv.post("sendMessage.html", phone(other, "pass15"), "receiver_stag", me + ",", "message_content", "周五教研",
				"type", "mu");

		final AppCenterUI main = TestEnv.signIn(me, "pass15");
		TestEnv.tab(main, 0);
		// The conversation list fragment appears asynchronously, so it is polled for. With no IM
		// conversations its view is a TextView reading 暂无会话, and tab 0's badge stays hidden.
		TestEnv.idleUntil("the conversation list", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return main.getSupportFragmentManager().findFragmentById(R.id.conversationlist) != null;
			}
		});
		ConversationListFragment conversations = (ConversationListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.conversationlist);
		assertEquals("暂无会话", ((TextView) conversations.getView()).getText().toString());
		View badge = ((FragmentTabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.unread_count);
		assertEquals(View.GONE, badge.getVisibility());
		// the count the session poll is answered with
		RequestParams poll = new RequestParams("receiver_stag", me);
		poll.put("searchType", "u");
		assertEquals(1, new JSONObject(TestEnv.call("getUnReadMsgNums.html", poll)).getInt("nums"));

		// a private message from the IM service reaches the listener GlobleContext registered
		Field registered = RongIM.class.getDeclaredField("receiveMessageListener");
		// receiveMessageListener is a static field of RongIM, so it is read by reflection with
		// get(null). Handing it a private message from the other user plays a delivery from the IM
		// service, and the listener must return true.
		registered.setAccessible(true);
		Message message = new Message();
		message.setConversationType(Conversation.ConversationType.PRIVATE);
		message.setTargetId(other);
		assertTrue(((RongIMClient.OnReceiveMessageListener) registered.get(null)).onReceived(message, 0));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 0 carries the sender's stag as its ticker. Sending its
		// contentIntent must start AppCenterUI.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(other, notification.tickerText.toString());
		notification.contentIntent.send();
		TestEnv.started(AppCenterUI.class);
	}

	@Test
	public void j16_privateChatAndADiscussionThatListsInTheFriendsHub() throws Exception {
		String me = TestEnv.newUser("韩老师", "pass16", TestEnv.newPhone());
		String friend = TestEnv.newUser("杨老师", "pass16", TestEnv.newPhone());
		befriend(me, phone(me, "pass16"), friend, phone(friend, "pass16"));
		AppCenterUI main = TestEnv.signIn(me, "pass16");
		View tab = TestEnv.tab(main, 0);

		// 私人聊天: the friend by 尚课号, then the IM's chat screen
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The bar button opens the 请选择 dialog: item 1 leads to the private chat here, and item 0
		// to group creation below.
		tab.findViewById(R.id.bar_right_button).performClick();
		AlertDialog choose = TestEnv.waitForDialog(before, "请选择");
		shadowOf(choose).clickOnItem(1);
		Intent[] request = new Intent[1];
		SearchPersonUI search = openForResult(main, SearchPersonUI.class, request);
		((EditText) search.findViewById(R.id.et)).setText(friend);
		search.findViewById(R.id.search).performClick();
		ListView people = (ListView) search.findViewById(R.id.listview);
		waitForRows("the friend", people, 1);
		// Tapping the single match closes the search screen. Once the result is back, main starts
		// the IM chat with the friend's stag and name.
		people.performItemClick(null, 0, 0);
		giveBack(main, request[0], search);
		Intent chat = TestEnv.started(ConversationPlaceholderActivity.class);
		assertEquals(friend, chat.getStringExtra("targetId"));
		assertEquals("杨老师", chat.getStringExtra("title"));

		// 创建群组: a title and a member found by 尚课号; the IM makes it, the app saves it
		before = ShadowAlertDialog.getLatestAlertDialog();
		// request is reused: openForResult overwrites request[0] with the new screen's intent.
		tab.findViewById(R.id.bar_right_button).performClick();
		shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(0);
		AddConversationUI add = openForResult(main, AddConversationUI.class, request);
		((EditText) add.findViewById(R.id.inset_title)).setText("语文教研群");
		((EditText) add.findViewById(R.id.et)).setText(friend);
		add.findViewById(R.id.search).performClick();
		ListView users = (ListView) add.findViewById(R.id.listview);
		waitForRows("the member found", users, 1);
		before = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the member opens 提示, whose positive button adds them. The idle lets that run
		// before the bar button creates the group.
		users.performItemClick(null, 0, 0);
		TestEnv.waitForDialog(before, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.bar_right_button).performClick();
		giveBack(main, request[0], add);
		// A final copy, because the anonymous Condition can read only final locals.
		final String stag = me;
		// The group is saved after asynchronous answers, so the chatGroups row is polled for. Its
		// member text must contain both stags.
		TestEnv.idleUntil("the discussion saved", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				Row group = TestEnv.first("chatGroups", "name", "语文教研群", "create_user_stag", stag);
				return group != null;
			}
		});
		Row group = TestEnv.first("chatGroups", "name", "语文教研群", "create_user_stag", me);
		assertTrue(group.str("group_name_information").contains(friend));
		assertTrue(group.str("group_name_information").contains(me));

		// the group lists in the friends hub (我的群组), and tapping it opens its chat
		friendsHub(main).findViewById(R.id.my_group).performClick();
		NewFriendGroupUI groups = open(NewFriendGroupUI.class);
		FriendMyJoinGroup joined = page(groups, FriendMyJoinGroup.class);
		final ExpandableListView list = (ExpandableListView) joined.getView().findViewById(R.id.list);
		// Flat position 1 is group 1's header only while group 0 is collapsed. Expansion waits for
		// its lists to arrive.
		list.performItemClick(null, 1, 0);
		TestEnv.idleUntil("my chat groups", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.isGroupExpanded(1);
			}
		});
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		list.getExpandableListAdapter().getChildView(1, 0, true, null, list).performClick();
		chat = TestEnv.started(ConversationPlaceholderActivity.class);
		// The chat opens on the group's identifier_id, with its name as the title.
		assertEquals(group.str("identifier_id"), chat.getStringExtra("targetId"));
		assertEquals("语文教研群", chat.getStringExtra("title"));
	}

	@Test
	public void j16_myPreparationGroupsOpenOnceOnTheFirstTapsOfTheirHeader() throws Exception {
		String me = TestEnv.newUser("卫老师", "pass16", TestEnv.newPhone());
		// One preparation group, 初二物理组, is made from my session.
		PreparationGroupJobsTest.group(phone(me, "pass16"), "初二物理组", 1);
		AppCenterUI main = TestEnv.signIn(me, "pass16");
		friendsHub(main).findViewById(R.id.my_group).performClick();
		FriendMyJoinGroup joined = page(open(NewFriendGroupUI.class), FriendMyJoinGroup.class);
		ExpandableListView list = (ExpandableListView) joined.getView().findViewById(R.id.list);
		// 备课组 tapped twice before its lists arrive
		list.performItemClick(null, 0, 0);
		// Tapping a header twice on a plain expandable list toggles it back. Here the list must
		// end up expanded with one child, not two.
		list.performItemClick(null, 0, 0);
		TestEnv.idleUntilAnswered();
		assertTrue(list.isGroupExpanded(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void j17_friendsRequestsAndTheBlacklistInTheFriendsHub() throws Exception {
		String me = TestEnv.newUser("朱老师", "pass17", TestEnv.newPhone());
		String friend = TestEnv.newUser("秦老师", "pass17", TestEnv.newPhone());
		String asker = TestEnv.newUser("尤老师", "pass17", TestEnv.newPhone());
		String[] mine = phone(me, "pass17");
		befriend(me, mine, friend, phone(friend, "pass17"));
		// A request from asker that me has not answered, listed later under 好友请求.
		TestEnv.post("insertFriendInfo.html", phone(asker, "pass17"), "friendInfo.friend_stag", me);
		AppCenterUI main = TestEnv.signIn(me, "pass17");

		NewFriendUI hub = friendsHub(main);
		ListView friends = (ListView) hub.findViewById(R.id.friends);
		waitForRows("my friend", friends, 1);
		// The row view is built once. The same view is clicked for 拉黑 later, after the list has
		// been used for other steps.
		View row = friends.getAdapter().getView(0, null, friends);
		assertEquals("尚课号：" + friend, ((TextView) row.findViewById(R.id.sokeid)).getText().toString());

		Intent[] request = new Intent[1];
		hub.findViewById(R.id.friend_requests).performClick();
		// MyFriendsUI is opened for result, and its MyRequest page must list only asker's request.
		MyRequest asked = page(openForResult(hub, MyFriendsUI.class, request), MyRequest.class);
		TestEnv.listed(asked, 1);
		assertEquals(asker, ((MyFriendInfo.FriendInfos) asked.list.get(0)).friend_stag);

		// 拉黑 moves the friend to the blacklist; 删除 there takes them off it, a friend again
		((TextView) row.findViewById(R.id.tv2)).performClick();
		// 拉黑 empties the friends list and sets the stored status to -1.
		waitForRows("the friend to leave", friends, 0);
		assertEquals(-1, TestEnv.first("friends", "user_stag", me, "friend_stag", friend).num("status"));
		hub.findViewById(R.id.black_list).performClick();
		MyFriendsUI black = openForResult(hub, MyFriendsUI.class, request);
		BlackList blacklist = page(black, BlackList.class);
		TestEnv.listed(blacklist, 1);
		ListView blackRows = blacklist.listView.getRefreshableView();
		// Position 1 skips the header. tv1 on the blacklist row brings the status back to 1.
		blackRows.getAdapter().getView(1, null, blackRows).findViewById(R.id.tv1).performClick();
		TestEnv.listed(blacklist, 0);
		assertEquals(1, TestEnv.first("friends", "user_stag", me, "friend_stag", friend).num("status"));
		// finish() is called by hand so giveBack's finishing check passes. The hub then lists the
		// friend again.
		black.finish();
		giveBack(hub, request[0], black);
		waitForRows("the friend back", friends, 1);
	}

	@Test
	public void j18_findAPersonAndAskThemAsFriend() throws Exception {
		String me = TestEnv.newUser("冯老师", "pass18", TestEnv.newPhone());
		String other = TestEnv.newUser("陈老师", "pass18", TestEnv.newPhone());
		askFriend(TestEnv.signIn(me, "pass18"), other);

		// Status 0 marks a request not yet accepted; j21 sees it become 1. The request also leaves
		// other a message of kind friendApply.
		Row asked = TestEnv.first("friends", "user_stag", me, "friend_stag", other);
		assertEquals(0, asked.num("status"));
		Row message = TestEnv.first("messages", "receiver_stag", other, "sendor_stag", me);
		assertEquals("好友申请", message.str("message_type"));
		assertEquals("friendApply", message.str("kind"));
	}

	@Test
	public void j19_mailboxReadDeleteRestoreAndEmptyTheTrash() throws Exception {
		String me = TestEnv.newUser("许老师", "pass19", TestEnv.newPhone());
		String[] sender = phone(TestEnv.newUser("何老师", "pass19", TestEnv.newPhone()), "pass19");
		TestEnv.post("sendMessage.html", sender, "receiver_stag", me, "message_content", "第一封");
		TestEnv.post("sendMessage.html", sender, "receiver_stag", me, "message_content", "第二封");
		// The Rows fetched now are read again after the screen actions to see their stored
		// changes.
		Row first = TestEnv.first("messages", "receiver_stag", me, "message_content", "第一封");
		Row second = TestEnv.first("messages", "receiver_stag", me, "message_content", "第二封");
		AppCenterUI main = TestEnv.signIn(me, "pass19");

		// reading the newest marks it read
		SendMsgUI read = openNewest(main, null);
		// The newest message, 第二封, opens first. Reading it sets states to Y on the list item and
		// the stored row, and leaves 第一封 at N.
		assertEquals("第二封", ((TextView) read.findViewById(R.id.msg_rec)).getText().toString());
		final ReceiveMsg inbox = page(main, ReceiveMsg.class);
		TestEnv.idleUntil("the message marked read", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "Y".equals(((MsgInfo.MessageInfoToList) inbox.list.get(0)).states);
			}
		});
		assertEquals("Y", second.str("states"));
		assertEquals("N", first.str("states"));

		// both to the trash
		tick(inbox, 0, 1);
		// Both rows are ticked, at adapter positions 1 and 2, and 删除 moves them to the trash.
		TestEnv.clickAndWaitForToast(inbox.getView().findViewById(R.id.btn3), "删除成功");
		assertEquals("trash", first.str("r_box"));
		assertEquals("trash", second.str("r_box"));

		// the trash: restore the first, delete the second for good
		MessageFragment mailbox = page(main, MessageFragment.class);
		// Pager page 2 is the trash. Its adapter holds the two messages plus a header and a
		// footer.
		mailbox.pager.setCurrentItem(2);
		DeleteMsg trash = page(main, DeleteMsg.class);
		waitForRows("the trash", trash.listView.getRefreshableView(), 2 + 2); // and header, footer
		// In the trash the older message is at row 1, so ticking 1 restores 第一封 to in.
		tick(trash, 1);
		TestEnv.clickAndWaitForToast(trash.getView().findViewById(R.id.btn4), "恢复成功");
		assertEquals("in", first.str("r_box"));
		// 第二封 is now the only row, at 0. Deleting it there asks in 提示 before r_box becomes gone.
		tick(trash, 0);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		trash.getView().findViewById(R.id.btn3).performClick();
		TestEnv.waitForDialog(before, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("删除成功");
		assertEquals("gone", second.str("r_box"));
	}

	/**
	 * 全选 ticks the whole page, the rows not yet drawn too, and 删除 moves them all to the trash.
	 */
	@Test
	public void j19_selectAllThenDeleteMovesTheWholeInboxPageToTheTrash() throws Exception {
		String me = TestEnv.newUser("顾老师", "pass19", TestEnv.newPhone());
		String[] sender = phone(TestEnv.newUser("邵老师", "pass19", TestEnv.newPhone()), "pass19");
		// Ten messages, more than the page first draws, so 全选 (btn1) must tick rows not yet laid
		// out.
		for (int i = 0; i < 10; i++) {
			TestEnv.post("sendMessage.html", sender, "receiver_stag", me, "message_content", "第" + i + "封");
		}
		AppCenterUI main = TestEnv.signIn(me, "pass19");
		mailbox(main);
		ReceiveMsg inbox = page(main, ReceiveMsg.class);
		TestEnv.listed(inbox, 10);
		// Idles before and after 全选 so the list's layout and the ticking both run before 删除.
		shadowOf(Looper.getMainLooper()).idle();
		inbox.getView().findViewById(R.id.btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestEnv.clickAndWaitForToast(inbox.getView().findViewById(R.id.btn3), "删除成功");
		// The count is taken while holding the store's monitor, so no write to the table
		// interleaves with the query.
		synchronized (BackendServer.get().store) {
			assertEquals(10, TestEnv.table("messages").where("receiver_stag", me, "r_box", "trash").size());
		}
	}

	@Test
	public void j20_writeAPrivateMessageToTwoRecipients() throws Exception {
		String me = TestEnv.newUser("吕老师", "pass20", TestEnv.newPhone());
		// The clock's last five digits make a fresh name prefix, so the search finds only these
		// two teachers. For example, 1234567890123 % 100000 = 90123 gives 施90123.
		String name = "施" + (System.currentTimeMillis() % 100000);
		String one = TestEnv.newUser(name + "甲", "pass20", TestEnv.newPhone());
		String two = TestEnv.newUser(name + "乙", "pass20", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(me, "pass20");
		MessageFragment mailbox = mailbox(main);
		mailbox.getView().findViewById(R.id.bar_right_button).performClick();
		Intent[] request = new Intent[1];
		SendMsgUI write = openForResult(main, SendMsgUI.class, request);
		((EditText) write.findViewById(R.id.msg_send)).setText("下周听课安排");
		// With no recipients, sending is refused with 没有选择收件人 even though the content is filled.
		TestEnv.clickAndWaitForToast(write.findViewById(R.id.btn1), "没有选择收件人");

		pickRecipients(write, name, 0, 1);
		// The receiver text is each picked name followed by a comma, in the order of the ticked
		// rows.
		assertEquals(name + "甲," + name + "乙,", ((TextView) write.findViewById(R.id.receiver)).getText().toString());

		((EditText) write.findViewById(R.id.msg_send)).setText("");
		// With recipients set, empty content is refused with its own toast; the text is then
		// restored and sent.
		TestEnv.clickAndWaitForToast(write.findViewById(R.id.btn1), "信息内容不能为空");
		((EditText) write.findViewById(R.id.msg_send)).setText("下周听课安排");
		write.findViewById(R.id.btn1).performClick();
		waitUntilFinished(write);
		assertNotNull(TestEnv.first("messages", "receiver_stag", one, "sendor_stag", me, "message_content", "下周听课安排"));
		assertNotNull(TestEnv.first("messages", "receiver_stag", two, "sendor_stag", me, "message_content", "下周听课安排"));

		// the sender's 发件箱 lists both
		mailbox.pager.setCurrentItem(1);
		SendedMsg sent = page(main, SendedMsg.class);
		// click2refresh reloads 发件箱, which must show one row per recipient.
		sent.click2refresh.performClick();
		TestEnv.listed(sent, 2);
		// and the first recipient finds it in the inbox
		SendMsgUI received = openNewest(TestEnv.signIn(one, "pass20"), "回复");
		// Signed in as the first recipient, with 回复 as the expected label on btn1.
		assertEquals("下周听课安排", ((TextView) received.findViewById(R.id.msg_rec)).getText().toString());
	}

	@Test
	public void j20_recipientsClearedByALongPressGetNothing() throws Exception {
		String me = TestEnv.newUser("严老师", "pass20", TestEnv.newPhone());
		String name = "华" + (System.currentTimeMillis() % 100000);
		String a = TestEnv.newUser(name + "甲", "pass20", TestEnv.newPhone());
		String b = TestEnv.newUser(name + "乙", "pass20", TestEnv.newPhone());
		AppCenterUI main = TestEnv.signIn(me, "pass20");
		mailbox(main).getView().findViewById(R.id.bar_right_button).performClick();
		SendMsgUI write = openForResult(main, SendMsgUI.class, new Intent[1]);
		((EditText) write.findViewById(R.id.msg_send)).setText("周三教研");
		String[] picked = new String[2];
		// Each pass picks one row of the search. After the first pick the receiver is long-pressed
		// and 确定 clears it, so only the second pick is sent.
		for (int row = 0; row < 2; row++) {
			// pick one found teacher; the first pick is then cleared by a long press → 确定
			pickRecipients(write, name, row);
			picked[row] = ((TextView) write.findViewById(R.id.receiver)).getText().toString();
			if (row == 0) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				write.findViewById(R.id.receiver).performLongClick();
				TestEnv.waitForDialog(before, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		// The order of the search rows is not assumed: the kept name may be 甲 or 乙, but it must
		// differ from the cleared one.
		assertTrue(picked[1], picked[1].matches(name + "[甲乙],") && !picked[1].equals(picked[0]));
		write.findViewById(R.id.btn1).performClick();
		waitUntilFinished(write);
		// keptA decides who must have the message and who must have none. For example, if
		// picked[1] is name + 乙, b gets it and a gets nothing.
		boolean keptA = picked[1].equals(name + "甲,");
		assertNotNull(TestEnv.first("messages", "receiver_stag", keptA ? a : b, "message_content", "周三教研"));
		assertEquals(null, TestEnv.first("messages", "receiver_stag", keptA ? b : a, "message_content", "周三教研"));
	}

	@Test
	public void j21_acceptAFriendRequestReceivedAsAMessage() throws Exception {
		String me = TestEnv.newUser("褚老师", "pass21", TestEnv.newPhone());
		String other = TestEnv.newUser("卫老师", "pass21", TestEnv.newPhone());
		askFriend(TestEnv.signIn(me, "pass21"), other);

		// The request from me reaches other as the newest message, with 同意 on btn1.
		SendMsgUI message = openNewest(TestEnv.signIn(other, "pass21"), "同意");
		message.findViewById(R.id.btn1).performClick();
		waitUntilFinished(message);
		// Agreeing makes both directions of the friendship status 1, moves the message to gone and
		// sets r_deal_states to Y.
		assertEquals(1, TestEnv.first("friends", "user_stag", me, "friend_stag", other).num("status"));
		assertEquals(1, TestEnv.first("friends", "user_stag", other, "friend_stag", me).num("status"));
		Row handled = TestEnv.first("messages", "receiver_stag", other, "sendor_stag", me);
		assertEquals("gone", handled.str("r_box"));
		assertEquals("Y", handled.str("r_deal_states"));
	}
}
