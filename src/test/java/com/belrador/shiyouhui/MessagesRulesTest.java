/*
 * Checks the friend and mailbox rules by mixing direct posts to server routes with taps on the
 * app's screens, then reading back the stored rows and JSON replies. Each test makes its own users
 * and posts any setup (a friend request, messages) straight to the routes with the session array
 * from MessagesJobsTest.phone. It then signs one user in and acts on screen or through
 * TestEnv.call as that user. With the main looper paused, each screen step is followed by a
 * TestEnv wait before rows are read, and tearDown drains pending answers before the next test
 * starts.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MyFriendsUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.fragment.detail.friends.MyRequest;
import com.belrador.shiyouhui.ui.fragment.detail.msg.ReceiveMsg;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.Row;

/**
 * The friends and mailbox rules the jobs rest on, seen through the app: refusing a request, a
 * request made once either way, accepting only a waiting request, only the receiver moving its
 * messages, no message without a receiver or text, the inbox paged with the unread count.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessagesRulesTest {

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
	 * A refusal must leave no friendship row in either direction, yet keep the request message,
	 * whose r_box becomes gone.
	 */
	@Test
	public void refusingAFriendRequestLeavesNeitherAFriend() throws Exception {
		String asker = TestEnv.newUser("孔老师", "rule01", TestEnv.newPhone());
		String me = TestEnv.newUser("曹老师", "rule01", TestEnv.newPhone());
		// The request is posted straight to the route as the asker, so the refusal is the only
		// step taken on screen.
		TestEnv.post("insertFriendInfo.html", MessagesJobsTest.phone(asker, "rule01"), "friendInfo.friend_stag", me);

		SendMsgUI message = MessagesJobsTest.openNewest(TestEnv.signIn(me, "rule01"), "同意");
		// The label is checked first so that the click on btn2 can only be the refusal, never the
		// acceptance.
		assertEquals("拒绝", ((TextView) message.findViewById(R.id.btn2)).getText().toString());
		message.findViewById(R.id.btn2).performClick();
		// The tables are read only once SendMsgUI has finished, so the app has acted on the click
		// before the checks run.
		MessagesJobsTest.waitUntilFinished(message);
		assertNull(TestEnv.first("friends", "user_stag", asker, "friend_stag", me));
		assertNull(TestEnv.first("friends", "user_stag", me, "friend_stag", asker));
		assertEquals("gone", TestEnv.first("messages", "receiver_stag", me, "sendor_stag", asker).str("r_box"));
	}

	/**
	 * Repeats and self-requests each answer state 2, and the one who was asked cannot ask back
	 * while the first request still waits.
	 */
	@Test
	public void aFriendRequestIsMadeOnceEitherWay() throws Exception {
		String asker = TestEnv.newUser("严老师", "rule02", TestEnv.newPhone());
		String me = TestEnv.newUser("华老师", "rule02", TestEnv.newPhone());
		String[] askerPhone = MessagesJobsTest.phone(asker, "rule02");
		TestEnv.post("insertFriendInfo.html", askerPhone, "friendInfo.friend_stag", me);
		// The same request a second time is refused with state 2, and so is the next post, which
		// names the asker as their own friend.
		assertEquals("{\"state\":\"2\"}", TestEnv.post("insertFriendInfo.html", askerPhone, "friendInfo.friend_stag", me));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("insertFriendInfo.html", askerPhone, "friendInfo.friend_stag",
				asker));

		// asking back the one who asked is refused: their request waits to be answered
		MessagesJobsTest.askFriend(TestEnv.signIn(me, "rule02"), asker, "添加失败");
		// The refused ask-back made no friendship row.
		assertNull(TestEnv.first("friends", "user_stag", me, "friend_stag", asker));
		synchronized (backend.BackendServer.get().store) {
			// Exactly one message from asker to me, the first request: neither repeat stored
			// another.
			assertEquals(1, TestEnv.table("messages").where("receiver_stag", me, "sendor_stag", asker).size());
			// Nothing the other way either, so the refused ask-back stored no message.
			assertEquals(0, TestEnv.table("messages").where("receiver_stag", asker, "sendor_stag", me).size());
		}
	}

	/**
	 * A request withdrawn after the list was shown can no longer be accepted from the row that is
	 * still showing.
	 */
	@Test
	public void onlyAWaitingRequestIsAccepted() throws Exception {
		String asker = TestEnv.newUser("金老师", "rule03", TestEnv.newPhone());
		String me = TestEnv.newUser("魏老师", "rule03", TestEnv.newPhone());
		String[] askerPhone = MessagesJobsTest.phone(asker, "rule03");
		TestEnv.post("insertFriendInfo.html", askerPhone, "friendInfo.friend_stag", me);
		AppCenterUI main = TestEnv.signIn(me, "rule03");
		Intent[] request = new Intent[1];
		NewFriendUI hub = MessagesJobsTest.friendsHub(main);
		hub.findViewById(R.id.friend_requests).performClick();
		MyRequest requests = MessagesJobsTest.page(MessagesJobsTest.openForResult(hub, MyFriendsUI.class, request),
				MyRequest.class);
		// Waits until the request list shows its one row.
		TestEnv.listed(requests, 1);

		// the asker takes the request back before it is accepted
		TestEnv.post("deleteFriendInfo.html", askerPhone, "friendInfo.friend_stag", me);
		// The adapter view at position 1 is the request's row, behind the list's single header
		// view, and it is built from the data loaded before the withdrawal.
		ListView rows = requests.listView.getRefreshableView();
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("同意", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		// Tapping the stale 同意 must give the toast 操作失败.
		TestEnv.clickAndWaitForToast(row.findViewById(R.id.tv1), "操作失败");
		// No friendship follows; after it, friendStatus with -1 for asker, who is no friend, is
		// refused with state 2.
		assertNull(TestEnv.first("friends", "user_stag", me, "friend_stag", asker));
		// and only a friend goes on the blacklist
		assertEquals("{\"state\":\"2\"}", TestEnv.call("updateFriendInfo.html", friendStatus(asker, "-1")));
	}

	/**
	 * Builds the form for updateFriendInfo.html, sent as the signed-in user; friendStatus(asker,
	 * "-1") asks to put asker on the blacklist.
	 */
	private static RequestParams friendStatus(String friend, String status) {
		RequestParams params = new RequestParams("friendInfo.friend_stag", friend);
		params.put("friendInfo.status", status);
		return params;
	}

	@Test
	public void onlyTheReceiverMovesItsMessagesAndAMessageNeedsAReceiverAndText() throws Exception {
		// Before anyone in this test signs in, the inbox route answers state 0.
		assertEquals("{\"state\":\"0\"}", TestEnv.call("receiveMsgForAndroid.html", null));
		String me = TestEnv.newUser("陶老师", "rule04", TestEnv.newPhone());
		String other = TestEnv.newUser("姜老师", "rule04", TestEnv.newPhone());
		String[] mine = MessagesJobsTest.phone(me, "rule04");
		// A receiver list ending in a comma that names the sender stores a memo to oneself; memo
		// keeps that row for the checks at the end.
		TestEnv.post("sendMessage.html", mine, "receiver_stag", me + ",", "message_content", "给自己的备忘");
		Row memo = TestEnv.first("messages", "receiver_stag", me, "message_content", "给自己的备忘");
		// A text of one space counts as no text, and the next post names an unknown receiver: both
		// answer state 2, and nothing reaches other.
		assertEquals("{\"state\":\"2\"}", TestEnv.post("sendMessage.html", mine, "receiver_stag", other,
				"message_content", " "));
		assertEquals("{\"state\":\"2\"}", TestEnv.post("sendMessage.html", mine, "receiver_stag", "nobody,",
				"message_content", "有内容"));
		assertNull(TestEnv.first("messages", "receiver_stag", other, "sendor_stag", me));

		// From here on every call is made as other, who neither sent nor received the memo.
		TestEnv.signIn(other, "rule04");
		RequestParams params = new RequestParams("objectString", memo.id());
		params.put("type", "D");
		// Deleting someone else's message (type D) answers state 2 with statues false.
		assertEquals("{\"state\":\"2\",\"statues\":false}", TestEnv.call("deleteMsg.html", params));
		// The read request's answer is not checked; the last two lines show that it, like the join
		// request below, left the memo untouched.
		TestEnv.call("readMessage.html?objectId=" + memo.id() + "&type=rr", null);
		assertEquals("{\"state\":\"2\"}", TestEnv.call("requestForJoinOrgMessage.html", new RequestParams("objectId",
				memo.id())));
		// The memo is still in box in and still unread (N).
		assertEquals("in", memo.str("r_box"));
		assertEquals("N", memo.str("states"));
	}

	/**
	 * Twelve messages from one sender are used to check the unread count, the page size of 10 and
	 * the newest-first order.
	 */
	@Test
	public void theInboxPagesTenAtATimeAndReadingLowersTheUnreadCount() throws Exception {
		String me = TestEnv.newUser("戚老师", "rule05", TestEnv.newPhone());
		String[] sender = MessagesJobsTest.phone(TestEnv.newUser("谢老师", "rule05", TestEnv.newPhone()), "rule05");
		for (int i = 1; i <= 12; i++) {
			// Sends 通知1 to 通知12 in that order, so 通知12 is the newest.
			TestEnv.post("sendMessage.html", sender, "receiver_stag", me, "message_content", "通知" + i);
		}
		AppCenterUI main = TestEnv.signIn(me, "rule05");
		RequestParams poll = new RequestParams("searchType", "u");
		// getUnReadMsgNums with searchType u counts all twelve as unread.
		assertEquals(12, new JSONObject(TestEnv.call("getUnReadMsgNums.html", poll)).getInt("nums"));

		SendMsgUI newest = MessagesJobsTest.openNewest(main, null);
		// Opening the newest message shows 通知12, the last one sent.
		assertEquals("通知12", ((TextView) newest.findViewById(R.id.msg_rec)).getText().toString());
		ReceiveMsg inbox = MessagesJobsTest.page(main, ReceiveMsg.class);
		// The first page holds 10 of the 12, while getTotal_nums reports all 12.
		assertEquals(10, inbox.list.size());
		assertEquals(12, inbox.getTotal_nums());
		// Page 2 holds the other 2, and its item 1 is 通知1, so pages run newest first: page 1 runs
		// from 通知12 down to 通知3, and page 2 holds 通知2 then 通知1.
		JSONObject second = new JSONObject(TestEnv.call("receiveMsgForAndroid.html",
				new RequestParams("page.currentPage", 2)));
		assertEquals(2, second.getJSONArray("messageInfoToList").length());
		assertEquals("通知1", second.getJSONArray("messageInfoToList").getJSONObject(1).getString("message_content"));
		// A separate final object lets the anonymous Condition use it.
		final RequestParams again = new RequestParams("searchType", "u");
		// Opening 通知12 marks it read through a call that may still be in flight, so the count is
		// polled until it reaches 11 instead of being checked once.
		TestEnv.idleUntil("the unread count to drop", new TestEnv.Condition() {
			@Override
			public boolean holds() throws Exception {
				return new JSONObject(TestEnv.call("getUnReadMsgNums.html", again)).getInt("nums") == 11;
			}
		});
		// The opened message's states column now reads Y.
		assertTrue(TestEnv.first("messages", "receiver_stag", me, "message_content", "通知12").is("states", "Y"));
	}

	/**
	 * For an org, the invitation list leaves out friends already in it, while the full friend list
	 * counts both.
	 */
	@Test
	public void theInvitationListHoldsTheFriendsNotInTheOrg() throws Exception {
		String me = TestEnv.newUser("邹老师", "rule06", TestEnv.newPhone());
		String member = TestEnv.newUser("喻老师", "rule06", TestEnv.newPhone());
		String outsider = TestEnv.newUser("柏老师", "rule06", TestEnv.newPhone());
		String[] mine = MessagesJobsTest.phone(me, "rule06");
		// Both member and outsider become friends of me; then member creates an org with join_type
		// 1 and, as its creator, is its member.
		MessagesJobsTest.befriend(me, mine, member, MessagesJobsTest.phone(member, "rule06"));
		MessagesJobsTest.befriend(me, mine, outsider, MessagesJobsTest.phone(outsider, "rule06"));
		int org = OrgJobsTest.newOrg(member, "rule06", "水磨小学" + member, 1);

		JSONObject all = new JSONObject(TestEnv.post("selectMyFriendInfo.html", mine));
		// The full list counts both friends.
		assertEquals(2, all.getInt("nums"));
		// With orgId given, only outsider is left.
		JSONObject invite = new JSONObject(TestEnv.post("selectFriendList.html", mine, "orgId", String.valueOf(org)));
		assertEquals(1, invite.getJSONArray("friendInfos").length());
		assertEquals(outsider, invite.getJSONArray("friendInfos").getJSONObject(0).getString("friend_stag"));
	}
}
