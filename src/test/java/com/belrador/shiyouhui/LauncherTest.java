/*
 * Checks that starting the app through its launcher intent leads to the login screen.
 * SplashActivity is built from that intent, and the login activity is then built from the intent
 * the splash recorded. The test passes when the user field, the password field and the login
 * button are all visible.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On a fresh install the launcher from the manifest opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test so the launch starts from the state TestEnv.start prepares.
		TestEnv.start();
	}

	@Test
	public void freshInstallOpensTheLoginScreen() throws Exception {
		// The launcher intent matches the one a home screen sends: ACTION_MAIN with
		// CATEGORY_LAUNCHER, limited to the app's package.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.belrador.shiyouhui");
		// setup() drives the splash screen through create, start and resume. Whatever it starts
		// next is only recorded by Robolectric, not run.
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// Robolectric never opens the next activity itself, so the intent the splash started for
		// LoginActiviy is taken from TestEnv and built by hand.
		Intent login = TestEnv.started(LoginActiviy.class);
		LoginActiviy activity = Robolectric.buildActivity(LoginActiviy.class, login).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
		assertTrue(activity.findViewById(R.id.login).isShown());
	}
}
