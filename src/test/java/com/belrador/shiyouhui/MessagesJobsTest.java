package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseAddFriendWay;
import com.belrador.shiyouhui.ui.activity.detail.FindPersonBySearchUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.msg.ReceiveMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Row;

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

	static <T extends Activity> T open(Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, TestEnv.started(screen)).setup().get();
	}

	/**
	 * The friends hub, from the 消息 tab's 好友 button.
	 */
	static NewFriendUI friendsHub(AppCenterUI main) throws Exception {
		TestEnv.tab(main, 0).findViewById(R.id.friend).performClick();
		return open(NewFriendUI.class);
	}

	/**
	 * Searches a person on FindPersonBySearchUI (hub, 添加, search) and asks them as a friend.
	 */
	static void askFriend(AppCenterUI main, String other) throws Exception {
		friendsHub(main).findViewById(R.id.bar_right_button).performClick();
		open(ChooseAddFriendWay.class).findViewById(R.id.by_search).performClick();
		FindPersonBySearchUI find = open(FindPersonBySearchUI.class);
		((EditText) find.findViewById(R.id.edit)).setText(other);
		find.findViewById(R.id.search).performClick();
		final ListView found = (ListView) find.findViewById(R.id.list);
		TestEnv.idleUntil("the person found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return found.getAdapter().getCount() == 2;
			}
		});
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		found.getAdapter().getView(1, null, found).performClick();
		AlertDialog confirm = TestEnv.waitForDialog(before, "提示");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("已提交申请");
	}

	/**
	 * The mailbox's page of that class (信箱 on the 消息 tab), once its list has loaded.
	 */
	@SuppressWarnings("unchecked")
	static <T extends BasePagerFragment<?>> T mailbox(AppCenterUI main, final Class<T> page) throws Exception {
		TestEnv.tab(main, 0).findViewById(R.id.right).performClick();
		final T[] found = (T[]) new BasePagerFragment[1];
		final AppCenterUI screen = main;
		TestEnv.idleUntil(page.getSimpleName(), new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
					if (page.isInstance(fragment) && ((BasePagerFragment<?>) fragment).listView != null) {
						found[0] = (T) fragment;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Opens the inbox's newest message on SendMsgUI, with its buttons set up.
	 */
	static SendMsgUI openNewest(AppCenterUI main, String label) throws Exception {
		final ReceiveMsg inbox = mailbox(main, ReceiveMsg.class);
		TestEnv.idleUntil("a message in the inbox", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return inbox.list.size() > 0;
			}
		});
		ListView rows = inbox.listView.getRefreshableView();
		rows.performItemClick(null, 1, 0);
		final SendMsgUI message = open(SendMsgUI.class);
		final Button agree = (Button) message.findViewById(R.id.btn1);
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

	@Test
	public void j18_findAPersonAndAskThemAsFriend() throws Exception {
		String me = TestEnv.newUser("冯老师", "pass18", TestEnv.newPhone());
		String other = TestEnv.newUser("陈老师", "pass18", TestEnv.newPhone());
		askFriend(TestEnv.signIn(me, "pass18"), other);

		Row asked = TestEnv.first("friends", "user_stag", me, "friend_stag", other);
		assertEquals(0, asked.num("status"));
		Row message = TestEnv.first("messages", "receiver_stag", other, "sendor_stag", me);
		assertEquals("好友申请", message.str("message_type"));
		assertEquals("friendApply", message.str("kind"));
	}

	@Test
	public void j21_acceptAFriendRequestReceivedAsAMessage() throws Exception {
		String me = TestEnv.newUser("褚老师", "pass21", TestEnv.newPhone());
		String other = TestEnv.newUser("卫老师", "pass21", TestEnv.newPhone());
		askFriend(TestEnv.signIn(me, "pass21"), other);

		AppCenterUI main = TestEnv.signIn(other, "pass21");
		SendMsgUI message = openNewest(main, "同意");
		message.findViewById(R.id.btn1).performClick();
		final SendMsgUI answered = message;
		TestEnv.idleUntil("the message to close", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return answered.isFinishing();
			}
		});
		assertEquals(1, TestEnv.first("friends", "user_stag", me, "friend_stag", other).num("status"));
		assertEquals(1, TestEnv.first("friends", "user_stag", other, "friend_stag", me).num("status"));
		Row handled = TestEnv.first("messages", "receiver_stag", other, "sendor_stag", me);
		assertEquals("gone", handled.str("r_box"));
		assertEquals("Y", handled.str("r_deal_states"));
	}
}
