package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.adapter.AuthAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.auth.PersonalAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.Row;

/**
 * The verification and referral jobs J100–J102, J104–J105, each through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VerificationJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j100_personalVerificationByPhoneFromTheFirstLoginDialog() throws Exception {
		final String phone = TestEnv.newPhone();
		String stag = TestEnv.newUser("冯老师", "pass100", phone);
		TestEnv.signIn(stag, "pass100");
		AlertDialog first = TestEnv.waitForDialog(null, null);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AuthUI auth = Robolectric.buildActivity(AuthUI.class, TestEnv.started(AuthUI.class)).setup().get();
		final PersonalAuth page = (PersonalAuth) ((AuthAdapter) auth.pager.getAdapter()).preparePagers[0];
		final View form = waitForShown(page, R.id.commit);

		((EditText) form.findViewById(R.id.real_name)).setText("冯静");
		((EditText) form.findViewById(R.id.email)).setText("f" + phone + "@example.com");
		assertEquals(phone, ((EditText) form.findViewById(R.id.phone)).getText().toString());
		pickFirstRegion(form);
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.checkCode), "验证码已发送，请注意查收");
		((EditText) form.findViewById(R.id.checkNum)).setText("000000".equals(BackendServer.smsCodeFor(phone)) ? "111111" : "000000");
		TestEnv.clickAndWaitForToast(form.findViewById(R.id.commit), "验证码错误");

		((EditText) form.findViewById(R.id.checkNum)).setText(BackendServer.smsCodeFor(phone));
		form.findViewById(R.id.commit).performClick();
		View summary = waitForShown(page, R.id.state);
		assertEquals("认证状态：认证通过", ((TextView) summary.findViewById(R.id.state)).getText().toString());
		assertEquals("真实姓名：冯静", ((TextView) summary.findViewById(R.id.real_name1)).getText().toString());
		assertEquals("立即去推荐，可获得更多收益", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Row stored = TestEnv.first("userAuths", "user_stag", stag);
		assertTrue(stored.is("states", "P") && stored.is("phone_no", phone));
		assertEquals("a", TestEnv.user("user_stag", stag).str("states"));
	}

	/**
	 * Waits until the page shows the view (of its form or its summary) that holds that id.
	 */
	static View waitForShown(final PersonalAuth page, final int id) throws Exception {
		TestEnv.idleUntil("the page with " + id, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return page.getView() != null && page.getView().findViewById(id) != null
						&& page.getView().findViewById(id).isShown();
			}
		});
		return page.getView();
	}

	/**
	 * Opens the region picker once its lists are loaded and takes its first entries.
	 */
	static void pickFirstRegion(View form) throws Exception {
		final TextView location = (TextView) form.findViewById(R.id.set_location);
		final View row = form.findViewById(R.id.local);
		TestEnv.idleUntil("the region picker", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				row.performClick();
				Dialog picker = ShadowDialog.getLatestDialog();
				return picker != null && picker.isShowing() && !(picker instanceof AlertDialog);
			}
		});
		findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		assertTrue(location.getText().length() > 0);
	}

	static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
