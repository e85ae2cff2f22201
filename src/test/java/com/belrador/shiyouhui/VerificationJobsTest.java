package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.activity.detail.RecommendUI;
import com.belrador.shiyouhui.ui.activity.detail.RegistActivity;
import com.belrador.shiyouhui.ui.adapter.AuthAdapter;
import com.belrador.shiyouhui.bean.RecommendedListInfo;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.auth.PersonalAuth;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyRecommendList;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.MyReferee;
import com.belrador.shiyouhui.ui.fragment.detail.recommend.SecondRecommendList;
import com.belrador.shiyouhui.utils.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;
import backend.MessagesRoutes;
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

	@Test
	public void j104_whoRegistersThroughMyInviteLinkBecomesMyReferral() throws Exception {
		String stag = TestEnv.newUser("陈老师", "pass104", TestEnv.newPhone());
		RecommendUI recommend = openRecommend(TestEnv.signIn(stag, "pass104"));
		assertEquals("我的尚课号：" + stag, ((TextView) recommend.findViewById(R.id.soke_id)).getText().toString());
		String link = ((TextView) recommend.findViewById(R.id.recommend_link)).getText().toString();
		assertEquals(recommend.getString(R.string.recommend_url) + "?user_stag=" + stag, link);

		// a friend's phone, where no one has signed in, opens the link
		Application app = RuntimeEnvironment.getApplication();
		SharedUtils.putString(app, "username", "");
		SharedUtils.putString(app, "password", "");
		SokeApi.myCookieStore = null;
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(TestEnv.baseUrl() + link))).setup();
		Robolectric.buildActivity(LoginActiviy.class, TestEnv.started(LoginActiviy.class)).setup();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, TestEnv.started(RegistActivity.class)).setup().get();
		assertEquals(stag, ((EditText) regist.findViewById(R.id.recommend)).getText().toString());
		TestEnv.idleUntil("the captcha image", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ApiClientHelper.getSession() != null && BackendServer.captchaFor(ApiClientHelper.getSession()) != null;
			}
		});
		String phone = TestEnv.newPhone();
		((EditText) regist.findViewById(R.id.user)).setText("褚老师");
		((EditText) regist.findViewById(R.id.phone_num)).setText(phone);
		((EditText) regist.findViewById(R.id.pwd_first)).setText("pass1041");
		((EditText) regist.findViewById(R.id.pwd_second)).setText("pass1041");
		((CheckBox) regist.findViewById(R.id.agree)).setChecked(true);
		((EditText) regist.findViewById(R.id.piccheck)).setText(BackendServer.captchaFor(ApiClientHelper.getSession()));
		regist.findViewById(R.id.regist).performClick();
		TestEnv.waitForDialog(null, "注册成功");
		assertEquals(stag, TestEnv.user("phone", phone).str("recommendor_id"));
	}

	@Test
	public void j105_myReferrerAndMyDirectAndIndirectReferrals() throws Exception {
		final String a = TestEnv.newUser("卫老师", "pass105", TestEnv.newPhone());
		String b = TestEnv.newUser("蒋老师", "pass105", TestEnv.newPhone());
		String c = TestEnv.newUser("沈老师", "pass105", TestEnv.newPhone(), b);
		RecommendUI recommend = openRecommend(TestEnv.signIn(b, "pass105"));
		final View referee = page(recommend, MyReferee.class).getView();
		TestEnv.idleUntil("the search for a referrer", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return referee.findViewById(R.id.searche_sokeid) != null && referee.findViewById(R.id.searche_sokeid).isShown();
			}
		});
		((EditText) referee.findViewById(R.id.searche_sokeid)).setText(a);
		referee.findViewById(R.id.to_search).performClick();
		TestEnv.idleUntil("the referrer found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return referee.findViewById(R.id.sure).isShown();
			}
		});
		assertEquals("昵称：卫老师", ((TextView) referee.findViewById(R.id.nick)).getText().toString());
		referee.findViewById(R.id.sure).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForDialog(warning, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("my referrer shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !referee.findViewById(R.id.searche_sokeid).isShown() && referee.findViewById(R.id.recommmend_info).isShown()
						&& ("尚课号：" + a).equals(((TextView) referee.findViewById(R.id.soke_id)).getText().toString());
			}
		});
		assertEquals(a, TestEnv.user("user_stag", b).str("recommendor_id"));
		assertTrue(MessagesRoutes.areFriends(BackendServer.get().store, a, b) && MessagesRoutes.areFriends(BackendServer.get().store, b, a));

		recommend = openRecommend(TestEnv.signIn(a, "pass105"));
		ViewPager pager = (ViewPager) recommend.findViewById(R.id.contentPager);
		pager.setCurrentItem(2);
		assertEquals(b, referrals(page(recommend, MyRecommendList.class), 1).get(0).user_stag);
		pager.setCurrentItem(3);
		assertEquals(c, referrals(page(recommend, SecondRecommendList.class), 1).get(0).user_stag);
	}

	static RecommendUI openRecommend(AppCenterUI main) throws Exception {
		TestEnv.tab(main, 2).findViewById(R.id.recommend).performClick();
		RecommendUI recommend = Robolectric.buildActivity(RecommendUI.class, TestEnv.started(RecommendUI.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return recommend;
	}

	/**
	 * The pager's page of that class, made.
	 */
	static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * The referrals a list page shows, once it shows that many.
	 */
	@SuppressWarnings("unchecked")
	static List<RecommendedListInfo.BasicUser> referrals(final BasePagerFragment page, final int count) throws Exception {
		TestEnv.idleUntil(count + " referrals", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return page.list.size() == count && page.listView.getRefreshableView().getAdapter() != null
						&& page.listView.getRefreshableView().getAdapter().getCount() >= count;
			}
		});
		return page.list;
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
