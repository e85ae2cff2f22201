/*
 * Checks three home rules through Robolectric with the main looper paused. A share link whose hash
 * the server rejects starts no screen, sharing an item the server lacks stores no share row, and
 * opening an unknown user's page shows an error toast. Each test begins with TestEnv.start() and
 * creates its users through JournalJobsTest.author. tearDown waits out calls still in flight so
 * their answers don't land in the next test.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonDetailToOtherUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.utils.SharedUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home rules: a share link whose hash the server doesn't know opens nothing, an item that
 * isn't there can't be shared, and an unknown user's page shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeRulesTest {

	/**
	 * The Robolectric application, which holds the stored sign-in and the queue of started
	 * activities.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		JournalJobsTest.settle();
	}

	@Test
	public void aLinkWithAnUnknownHashOpensNothing() throws Exception {
		String[] reader = JournalJobsTest.author("孙家长");
		// The stored username and password let the AppCenterUI that SplashActivity starts sign in
		// again on its own, as it must when opened from a link.
		SharedUtils.putString(app, "username", reader[0]);
		SharedUtils.putString(app, "password", "jpass1");
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.share-site.example/shareIndex.html?type=2&hash=nosuch")))
				.setup();
		// Robolectric only records the start that SplashActivity asks for, so the main screen is
		// built from that intent and can act on the link.
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		JournalJobsTest.settle();
		// The server itself answers state 2 for this hash, so the empty start queue checked next
		// follows from that answer.
		assertEquals("2", new JSONObject(TestEnv.call("getSharedInfo", new RequestParams("hash", "nosuch"))).getString("state"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// the share is dropped: the next main screen (after signing in again) stays open
		assertFalse(Robolectric.buildActivity(AppCenterUI.class).setup().get().isFinishing());
	}

	@Test
	public void anItemThatIsNotThereCannotBeShared() throws Exception {
		String[] owner = JournalJobsTest.author("柏老师");
		TestEnv.signIn(owner[0], "jpass1");
		ResourceList gone = new ResourceList();
		// An id with no row on the server, so sharing it can only fail.
		gone.id = 987654;
		gone.alias_name = "已删除的资源";
		SourcesDetailUI detail = Robolectric.buildActivity(SourcesDetailUI.class,
				new Intent().putExtra("itemInfo", gone).putExtra("mine", true)).setup().get();
		detail.findViewById(R.id.bar_right_button).performClick();
		// Confirms the share dialog that the right bar button opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForToast("服务器异常");
		// No shareMobiles row for the owner shows that the failed share stored nothing.
		assertNull(TestEnv.first("shareMobiles", "user_stag", owner[0]));
	}

	@Test
	public void anUnknownUsersPageShowsTheAppsMessage() throws Exception {
		String[] me = JournalJobsTest.author("窦老师");
		TestEnv.signIn(me[0], "jpass1");
		Robolectric.buildActivity(PersonDetailToOtherUI.class, new Intent().putExtra("user_stag", "no-such-user")).setup();
		TestEnv.waitForToast("数据错误");
		// Drains the main looper once the toast has appeared, so nothing queued by this screen is
		// left for the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
