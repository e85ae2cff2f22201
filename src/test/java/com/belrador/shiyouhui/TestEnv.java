package com.belrador.shiyouhui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.AppConfig;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.Row;
import backend.Table;

/**
 * What the tests share: the backend stand-in started once on a free 127.0.0.1 port, the app's
 * api_base_url setting pointed at it, running the main looper until an answer arrived, signing in
 * through the login screen, waiting for toasts and dialogs, reading the server's store, and the
 * real TabHost for the main screen.
 */
public class TestEnv {

	/**
	 * Robolectric's own TabHost shadow puts the tab indicators into the TabHost instead of its
	 * TabWidget, where AppCenterUI looks for its unread badge; with this shadow, which implements
	 * nothing, TabHost runs its real code (and its TabSpec, with RealTabSpec). Both are named in
	 * robolectric.properties, for every test and the start command.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static final long TIMEOUT_MS = 30000;

	private static int port;
	private static int phones;
	private static Calls lastCalls;

	/**
	 * The app's HTTP client makes one call at a time here, so its answers come in the order it
	 * asked (a search's answer after the list's first load, a second check after the first), and
	 * counts the calls not yet answered: a call is counted until its answer is posted to the main
	 * looper.
	 */
	static class Calls extends ThreadPoolExecutor {
		final AtomicInteger pending = new AtomicInteger();

		Calls() {
			super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		public void execute(Runnable call) {
			pending.incrementAndGet();
			super.execute(call);
		}

		@Override
		protected void afterExecute(Runnable call, Throwable thrown) {
			pending.decrementAndGet();
		}
	}

	/**
	 * Call before each test: the app of the test talks to the server, with no session cookie yet.
	 */
	public static void start() throws Exception {
		if (lastCalls != null) {
			// the calls the last test left in flight answer now, not in the middle of this one; their
			// answers reach that test's screens, which are gone: what those throw is not this test's
			try {
				idleUntilAnswered(lastCalls);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		port = BackendServer.start(0);
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication()).set(AppConfig.CONF_API_BASE_URL, baseUrl());
		SokeApi.myCookieStore = null;
		lastCalls = new Calls();
		ApiHttpClient.client.setThreadPool(lastCalls);
	}

	public static String baseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	/**
	 * Runs the main looper (the app's answers arrive there from the HTTP threads) until the
	 * condition holds; fails after 30 s.
	 */
	public static void idleUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Runs the main looper until no call of the app's HTTP client is under way and the answers
	 * they posted to the main looper are handled, including the calls those answers made.
	 */
	public static void idleUntilAnswered() throws Exception {
		idleUntilAnswered(lastCalls);
	}

	private static void idleUntilAnswered(final Calls calls) throws Exception {
		idleUntil("the app's calls to be answered", new Condition() {
			@Override
			public boolean holds() {
				if (calls.pending.get() > 0) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idle();
				return calls.pending.get() == 0;
			}
		});
	}

	/**
	 * Waits until the paged list fragment holds that many rows.
	 */
	public static void listed(final BasePagerFragment<?> list, final int rows) throws Exception {
		idleUntil(rows + " rows on " + list.getClass().getSimpleName(), new Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == rows;
			}
		});
	}

	/**
	 * Waits until the app starts that activity and returns its intent; the activities started
	 * before it are passed over.
	 */
	public static Intent started(final Class<?> activity) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] found = new Intent[1];
		idleUntil(activity.getSimpleName() + " to start", new Condition() {
			@Override
			public boolean holds() {
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
					if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
						found[0] = intent;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * A phone number no account has yet.
	 */
	public static String newPhone() {
		phones++;
		// the count from 5000 up: no number holds a 尚课号 (1000xx), which a search by 尚课号 would also find
		return "1390" + String.format("%03d", System.currentTimeMillis() / 1000 % 1000) + (5000 + phones);
	}

	/**
	 * Registers an account on the server the way RegistActivity does (captcha, then
	 * userRegister) and returns its 尚课号.
	 */
	public static String newUser(String name, String password, String phone) throws Exception {
		return newUser(name, password, phone, "");
	}

	/**
	 * The same, registered with a referrer's 尚课号 (basicUser.recommendor_id).
	 */
	public static String newUser(String name, String password, String phone, String referrer) throws Exception {
		String[] session = new String[1];
		post("validateImg.html", session);
		JSONObject answer = new JSONObject(post("userRegister.html", session, "basicUser.pass_word", password,
				"confirm_password", password, "validCode", BackendServer.captchaFor(session[0]), "display_name", name,
				"phone", phone, "basicUser.recommendor_id", referrer));
		return answer.getString("user_stag");
	}

	/**
	 * A POST from outside the app (another phone): session[0] is the JSESSIONID sent and kept.
	 */
	public static String post(String path, String[] session, String... params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (session[0] != null) {
			connection.setRequestProperty("Cookie", "JSESSIONID=" + session[0]);
		}
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		String cookie = connection.getHeaderField("Set-Cookie");
		if (cookie != null && cookie.startsWith("JSESSIONID=")) {
			session[0] = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
		}
		return new String(read(connection.getInputStream()), "UTF-8");
	}

	/**
	 * Logs in on the login screen and opens the main screen it leads to, its first answers (the
	 * user's profile, the textbooks, the version, the first-login dialog) handled. The screen is
	 * the one shown after logging out ("out"): otherwise it logs in again at once with the account
	 * saved by an earlier sign-in, racing the one typed here.
	 */
	public static AppCenterUI signIn(String account, String password) throws Exception {
		Intent out = new Intent(RuntimeEnvironment.getApplication(), LoginActiviy.class).putExtra("out", true);
		LoginActiviy login = Robolectric.buildActivity(LoginActiviy.class, out).setup().get();
		((EditText) login.findViewById(R.id.user)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		AppCenterUI main = Robolectric.buildActivity(AppCenterUI.class, started(AppCenterUI.class)).setup().get();
		idleUntilAnswered();
		return main;
	}

	/**
	 * The main screen's tab (0 消息, 1 发现, 2 我的), shown.
	 */
	public static View tab(AppCenterUI main, int index) {
		((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragment(index).getView();
	}

	public static void clickAndWaitForToast(View view, final String text) throws Exception {
		final int shown = ShadowToast.shownToastCount();
		view.performClick();
		idleUntil("the toast " + text, new Condition() {
			@Override
			public boolean holds() {
				return ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	public static void waitForToast(final String text) throws Exception {
		idleUntil("the toast " + text, new Condition() {
			@Override
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * The dialog shown after the one given (with that title, when given).
	 */
	public static AlertDialog waitForDialog(final AlertDialog before, final String title) throws Exception {
		idleUntil("a dialog " + title, new Condition() {
			@Override
			public boolean holds() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog != before
						&& (title == null || title.equals(String.valueOf(shadowOf(dialog).getTitle())));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the view that opens the friend list (好友列表); once that many friends are listed,
	 * chooses them all and presses the dialog's positive button.
	 */
	public static void chooseFriends(View opener, final int count) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		opener.performClick();
		AlertDialog friends = waitForDialog(before, "好友列表");
		final ListView list = (ListView) friends.findViewById(R.id.invitefriends);
		idleUntil(count + " friends listed", new Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		for (int i = 0; i < count; i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.choose).performClick();
		}
		friends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next activity that one started for a result with that action.
	 */
	public static ShadowActivity.IntentForResult nextForResult(Activity activity, String action) {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (action.equals(next.intent.getAction())) {
				return next;
			}
		}
		throw new AssertionError("no " + action + " started");
	}

	/**
	 * A call through the app's own client (SokeApi, with its cookie store); returns the body.
	 */
	public static String call(String url, RequestParams params) throws Exception {
		final String[] body = new String[1];
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				body[0] = new String(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				body[0] = "failure " + statusCode;
			}
		});
		idleUntil("the answer to " + url, new Condition() {
			@Override
			public boolean holds() {
				return body[0] != null;
			}
		});
		return body[0];
	}

	/**
	 * A file the server serves (GET of its path).
	 */
	public static byte[] get(String path) throws Exception {
		return read(new URL(baseUrl() + path).openStream());
	}

	/**
	 * A collection of the server's store; read it inside synchronized (BackendServer.get().store).
	 */
	public static Table table(String name) {
		return BackendServer.get().store.table(name);
	}

	/**
	 * The first row of the collection whose fields equal the values, given in pairs.
	 */
	public static Row first(String table, Object... pairs) {
		synchronized (BackendServer.get().store) {
			return table(table).first(pairs);
		}
	}

	public static Row user(String field, String value) {
		return first("users", field, value);
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toByteArray();
	}
}
