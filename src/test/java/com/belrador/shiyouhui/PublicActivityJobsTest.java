package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.activity.PublicActivities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The public activity jobs J59–J62, each through the app's own screens against the backend
 * stand-in; the detail page (phoneOpenActivity) is read and its forms sent as the app's WebView
 * would, with the session cookie the app gives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PublicActivityJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j59_browseSearchFilterByTypeAndOpenTheDetailPage() throws Exception {
		String tag = "J59" + TestEnv.newPhone();
		String[] creator = signedInElsewhere();
		launch(creator, "春游" + tag, "outdoor", 0);
		int lecture = launch(creator, "讲座" + tag, "meeting", 0);

		String stag = TestEnv.newUser("周老师", "pass59", TestEnv.newPhone());
		MyActivitiesUI activities = openActivities(stag, "pass59");
		final PublicActivities all = (PublicActivities) activities.adapter.pagers1[0];
		View page = all.getView();
		final GridView types = (GridView) all.popupWindow.getContentView().findViewById(R.id.infos);
		TestEnv.idleUntil("the activity types", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return types.getAdapter().getCount() == 1 + TestEnv.table("openActivityTypes").size();
			}
		});
		EditText search = (EditText) page.findViewById(R.id.search_string);
		search.requestFocus();
		search.setText(tag);
		page.findViewById(R.id.to_do).performClick();
		waitForRows(all, 2);

		search.requestFocus();
		types.performItemClick(null, 1, 1);
		assertEquals("会议与展览", ((com.belrador.shiyouhui.bean.PublicActivityTypes.Type) types.getAdapter().getItem(1)).name);
		page.findViewById(R.id.to_do).performClick();
		waitForRows(all, 1);
		PublicActInfoList.OpenActivities shown = (PublicActInfoList.OpenActivities) all.list.get(0);
		assertEquals("讲座" + tag, shown.activityTitle);
		assertEquals("会议与展览", shown.activityType.name);

		row(all, 0).performClick();
		String html = detail(TestEnv.started(URLPreviewUI.class));
		assertTrue(html.contains("讲座" + tag));
		assertTrue(html.contains("会议与展览"));
		assertTrue(html.contains("<form id=\"sign\""));
		assertEquals(lecture, shown.id);
	}

	/**
	 * A session of another phone, signed in as a new user.
	 */
	static String[] signedInElsewhere() throws Exception {
		String stag = TestEnv.newUser("吴老师", "pass00", TestEnv.newPhone());
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", "pass00");
		return session;
	}

	static String time(int days) {
		return LocalDateTime.now().plusDays(days).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Launches an activity as CreatePublicActivityUI sends it (sign-up open from now, the activity
	 * in ten days); returns its id.
	 */
	static int launch(String[] session, String title, String type, int limit) throws Exception {
		return new JSONObject(TestEnv.post("activity/openActivity/launch", session, "openActivity.activityTitle", title,
				"openActivity.activityOrganizer", "0", "openActivity.startTime", time(10), "openActivity.endTime",
				time(11), "openActivity.phone", "13912345678", "openActivity.address", "北京市北京市海淀区学院路1号",
				"openActivity.picAddress", "upload/openActivity/type/" + type + ".png", "openActivity.signStartTime",
				time(0).replace(" ", "T"), "openActivity.signEndTime", time(9).replace(" ", "T"),
				"openActivity.signAttrs", "[{\"name\":\"姓名\",\"type\":\"text\"},{\"name\":\"电话\",\"type\":\"text\"}]",
				"openActivity.activityType", type, "openActivity.signLimitNum", limit > 0 ? "" + limit : "",
				"openActivity.activityRecommend", "<p>" + title + "</p>", "openActivity.isPhone", "1")).getInt("id");
	}

	/**
	 * Signs in and opens Mine → 活动.
	 */
	static MyActivitiesUI openActivities(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		TestEnv.tab(main, 2).findViewById(R.id.activites).performClick();
		return Robolectric.buildActivity(MyActivitiesUI.class, TestEnv.started(MyActivitiesUI.class)).setup().get();
	}

	static void waitForRows(final BasePagerFragment<?> page, final int rows) throws Exception {
		TestEnv.idleUntil(rows + " rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return page.list.size() == rows && (rows > 0 || page.noDataView.getVisibility() == View.VISIBLE);
			}
		});
	}

	/**
	 * The list's row at that position, as its adapter makes it.
	 */
	static View row(BasePagerFragment<?> page, int position) {
		ListView list = page.listView.getRefreshableView();
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	/**
	 * The page URLPreviewUI shows for that intent, fetched as its WebView does (its address and the
	 * cookie the screen set for it).
	 */
	static String detail(Intent intent) throws Exception {
		URLPreviewUI preview = Robolectric.buildActivity(URLPreviewUI.class, intent).setup().get();
		String url = shadowOf((WebView) preview.findViewById(R.id.wv)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(TestEnv.baseUrl() + "phoneOpenActivity?id="));
		return fetch(url, null);
	}

	/**
	 * A page by GET, or a form by POST (form given), with the WebView's cookie for the server.
	 */
	static String fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/**
	 * Sends the page's form of that id as the WebView does: its hidden fields and the values typed
	 * into its text fields in order; returns the page that comes back.
	 */
	static String submit(String html, String formId, String... typed) throws Exception {
		Matcher form = Pattern.compile("<form id=\"" + formId + "\" method=\"post\" action=\"([^\"]*)\">(.*?)</form>")
				.matcher(html);
		assertTrue("no form " + formId + " in " + html, form.find());
		Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"( value=\"([^\"]*)\")?>").matcher(form.group(2));
		List<String> fields = new ArrayList<String>();
		int next = 0;
		while (input.find()) {
			String value = "hidden".equals(input.group(1)) ? input.group(4) : typed[next++];
			fields.add(input.group(2) + "=" + java.net.URLEncoder.encode(value, "UTF-8"));
		}
		return fetch(TestEnv.baseUrl() + form.group(1).substring(1), android.text.TextUtils.join("&", fields));
	}
}
