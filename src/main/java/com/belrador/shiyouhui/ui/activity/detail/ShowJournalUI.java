/*
 * Shows one journal in a WebView, or, when the shared GlobleContext type is 8, a LaPiaoFragment
 * list in its place. initBarTint builds the page URL from the id intent extra, sets up the WebView
 * and copies the app session into its cookies. onResume then loads that URL, and onPause blanks
 * the view. A JavaScript bridge named sokeapp exposes this activity while the page is on the
 * journal host over http or https, so the page can change the id and trigger the collection and
 * report requests. The title-bar share button fetches the journal's details, picks a cover image
 * and opens a one-key share sheet for the current id.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalDeatailInfo;
import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.activity.LaPiaoFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ShowJournalUI extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Journal id from the "id" intent extra, or -1 when the extra is absent. The page can
	 * overwrite it through the bridge, and the share, collection and report requests all send its
	 * current value.
	 */
	private int id;
	/**
	 * Absolute journal page URL, set in initBarTint. It is also the reference host for
	 * isJournalHost, which returns false while this is null.
	 */
	private String url;
	private WebView webView;
	private TextView back, forward;
	private RelativeLayout title_bar;
	/**
	 * Share text and the trailing content parameter of the share link. It starts as a single space
	 * and is not reassigned in this class.
	 */
	private String content = " ";
	/**
	 * True between onResume and onPause. While it is set, onPageFinished runs journalBgMusicClick
	 * a second time.
	 */
	private boolean isresume;
	private FrameLayout fl;
	private ListView lv;

	@Override
	public int getLayoutId() {
		id = getIntent().getIntExtra("id", -1);
		return R.layout.show_journal_ui;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("appcenter", "showjour------------");
		// type 8: show the vote-canvassing list instead of the journal page
		if (GlobleContext.getInstance().type == 8) {
			fl.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			LaPiaoFragment eva = new LaPiaoFragment();
			transaction
					.add(R.id.lapiao_lv, eva, LaPiaoFragment.class.getName());
			transaction.commit();
			// Clearing the flag means a later opening of this screen shows the journal page,
			// unless type is set to 8 again.
			GlobleContext.getInstance().type = 0;
		} else {
			fl.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up the title bar by child index: child 1 becomes the share icon (hidden in vote mode),
	 * and child 2 is shown and wired to onClick. Then the WebView is configured and cookies are
	 * synced for the page URL.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	protected void initBarTint() {
		TLog.log("id=" + id);
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if (GlobleContext.getInstance().type == 8) {
			((TextView) title_bar.getChildAt(0)).setText("拉票");
			title_bar.getChildAt(1).setVisibility(View.GONE);
		} else {
			((TextView) title_bar.getChildAt(0)).setText("日志详情");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);

		back = (TextView) findViewById(R.id.page_back);
		forward = (TextView) findViewById(R.id.page_forward);
		back.setOnClickListener(this);
		forward.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.wv);
		fl = (FrameLayout) findViewById(R.id.lapiao_lv);
		// Below API 19, images are held back during the first load and switched on again in
		// onPageFinished.
		if (Build.VERSION.SDK_INT >= 19) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			webView.getSettings().setLoadsImagesAutomatically(false);
		}
		// For an id of 42 the path is shareJournalDetail.html?id=42, resolved against the API
		// base. With no extra it becomes id=-1.
		url = ApiHttpClient.getAbsoluteApiUrl("shareJournalDetail.html?id=" + id);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(false);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 如果访问的页面中有可以开启window的javascript方法，则打开。
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);// 设置显示缩放按钮
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Re-enables image loading after the first page on devices below API 19, where it
				// was switched off up front.
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
				TLog.log("onPageFinished");
				// Script calls into the loaded page: the top bar is hidden, and the music toggle
				// runs once, or twice while isresume is set.
				webView.loadUrl("javascript:hideTop()");
				webView.loadUrl("javascript:journalBgMusicClick()");
				if (isresume) {
					webView.loadUrl("javascript:journalBgMusicClick()");
				}
				// The bridge follows the host of each finished page. It is added for the journal
				// host over http or https and removed otherwise.
				if (isJournalHost(url)) {
					webView.addJavascriptInterface(ShowJournalUI.this, "sokeapp");
				} else {
					webView.removeJavascriptInterface("sokeapp");
				}
				webView.loadUrl("javascript:getUrlParameter()");
				// The back/forward bar, two levels above the back button, is shown once there is
				// history. It is not hidden again here.
				if (webView.canGoBack() || webView.canGoForward()) {
					((View) back.getParent().getParent())
							.setVisibility(View.VISIBLE);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Updates the bridge before loading, then returns true after loading the URL
				// itself, so each link opens inside this WebView.
				if (isJournalHost(url)) {
					view.addJavascriptInterface(ShowJournalUI.this, "sokeapp");
				} else {
					view.removeJavascriptInterface("sokeapp");
				}
				view.loadUrl(url);

				return true;
			}

		});
		synCookies(this, url);
	}

	/**
	 * Compares a page URL against url: the hosts must match ignoring case, and the scheme must be
	 * http or https. A same-host page with scheme HTTPS passes. A page with another scheme, no
	 * host or a different host fails.
	 */
	private boolean isJournalHost(String pageUrl) {
		if (pageUrl == null || url == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri home = Uri.parse(url);
		String scheme = page.getScheme();
		String host = page.getHost();
		return host != null
				&& host.equalsIgnoreCase(home.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	/**
	 * Called from page script. The string must parse as an int, or Integer.valueOf throws
	 * NumberFormatException. The new id is used by later share, collection and report calls.
	 */
	@JavascriptInterface
	public void onClick(String result) {
		id = Integer.valueOf(result);
		TLog.log("result=" + result);
	}

	/**
	 * Clears session cookies, then sets JSESSIONID from ApiClientHelper.getSession() for the given
	 * URL and syncs, so WebView requests to it carry the app session. createInstance must run
	 * before CookieSyncManager.getInstance is used.
	 */
	public void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();// 移除
		cookieManager.setCookie(url, "JSESSIONID=" + ApiClientHelper.getSession());
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onResume() {
		// Reloads the journal URL on every resume, then calls WebView.onResume by reflection. Any
		// reflection failure is printed, and super.onResume still runs.
		try {
			isresume = true;
			// The bridge must be in place before the load that is meant to see it.
			if (isJournalHost(url)) {
				webView.addJavascriptInterface(this, "sokeapp");
			}
			webView.loadUrl(url);
			Method m = webView.getClass().getMethod("onResume");
			m.invoke(webView, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// If WebView.onPause cannot be found or invoked, the exception is printed and the two
		// steps after it are skipped, which leaves isresume true.
		try {
			Method m = webView.getClass().getMethod("onPause");
			m.invoke(webView, (Object[]) null);
			isresume = false;
			webView.loadUrl("");

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		TLog.log("id=" + id);

		// The right button starts the share flow. page_back and page_forward move through the
		// WebView history only when that direction exists.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			this.getJournalInfoById();
			break;
		case R.id.page_back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.page_forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		}
	}

	/**
	 * Fetches the journal by id and shares it when Utils.isOK accepts the response. Any exception
	 * while parsing or choosing the image shows the data-error toast instead.
	 */
	protected void getJournalInfoById() {
		SokeApi.loadData("selectJournalOnlyById",
				new RequestParams("id", id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								JournalDeatailInfo bean = GsonUtils.fromJson(
										responseBody, JournalDeatailInfo.class);

								JournalsInfoList.Journal journal = bean.journalTo;
								// Local cover-image URL, separate from the page url field.
								String url;
								// Without store_path, the cover is lable_phone_path, or the
								// default cover when that is empty too. With store_path, it is
								// picPath, or a built path when picPath is empty. For example,
								// file_path a, create_user_stag u1 and store_path c.jpg give
								// upload/commonUser/a/u1/journal/c.jpg.
								if (TextUtils.isEmpty(journal.store_path)) {
									if (TextUtils
											.isEmpty(journal.lable_phone_path)) {
										// 默认的封面
										url = ApiHttpClient
												.getAbsoluteApiUrl(JournalUtils.default_surface_img);
									} else {
										url = ApiHttpClient
												.getAbsoluteApiUrl(journal.lable_phone_path);
									}
								} else {
									if (TextUtils.isEmpty(journal.picPath)) {

										url = ApiHttpClient
												.getAbsoluteApiUrl("upload/commonUser/"
														+ journal.file_path
														+ "/"
														+ journal.create_user_stag
														+ "/journal/"
														+ journal.store_path);
									} else {
										url = ApiHttpClient
												.getAbsoluteApiUrl(journal.picPath);
									}
								}
								showShare(ShowJournalUI.this, id, url,
										journal.title,
										new PlatformActionListener() {

											@Override
											public void onError(
													Platform platform,
													int i, Throwable throwable) {
												TLog.log("onError="
														+ platform.getName());
												TLog.log("ErrorInfo="
														+ throwable
																.getMessage());
												ToastUtils.show("分享失败");
											}

											@Override
											public void onComplete(
													Platform platform,
													int i,
													HashMap<String, Object> hashMap) {
												ToastUtils.show("分享到"
														+ platform.getName()
														+ "成功");
												TLog.log("onComplete="
														+ platform.getName());
											}

											@Override
											public void onCancel(
													Platform platform, int i) {
												TLog.log("onCancel");
											}
										});
							} else {
								ToastUtils.show("数据错误");
							}
						} catch (Exception e) {
							ToastUtils.show("数据错误");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Called from page script with the current id as journal_id. Response state 1 is success and 2
	 * means already collected. Any other state, or JSON that fails to parse, counts as a failure.
	 */
	@JavascriptInterface
	public void collection() {
		SokeApi.loadData("insertCollectionJournal",
				new RequestParams("journal_id", id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(
									responseBody));
							String state = object.getString("state");
							if ("1".equals(state)) {
								ToastUtils.show("收藏成功");
							} else if ("2".equals(state)) {
								ToastUtils.show("您已收藏过该日志");
							} else {
								ToastUtils.show("收藏失败");
							}
						} catch (Exception e) {
							ToastUtils.show("收藏失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Same flow as collection, against insertReportJournal: state 1 is success and 2 means already
	 * reported. Any other state, or bad JSON, counts as a failure.
	 */
	@JavascriptInterface
	public void report() {

		SokeApi.loadData("insertReportJournal",
				new RequestParams("journal_id", id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(
									responseBody));
							String state = object.getString("state");
							if ("1".equals(state)) {
								ToastUtils.show("举报成功");
							} else if ("2".equals(state)) {
								ToastUtils.show("您已举报过该日志");
							} else {
								ToastUtils.show("举报失败");
							}
						} catch (Exception e) {
							ToastUtils.show("举报失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Builds the share link from the id, the URL-encoded title and content, and uses the cover URL
	 * from getJournalInfoById as the image. The one-argument URLEncoder.encode uses the platform
	 * default charset and turns spaces into +.
	 */
	private void showShare(Context context, int id, String url, String title,
			PlatformActionListener callback) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(true);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		String share_url = "http://www.share-site.example/shareIndex.html?type=6&id="
				+ id + "&title=" + URLEncoder.encode(title) + "&content="
				+ content;
		TLog.log("share_url=" + share_url);

		oks.setTitleUrl(share_url);
		oks.setText(content == null ? "" : content);
		oks.setImageUrl(url);
		oks.setUrl(share_url);
		oks.setSite(context.getString(R.string.app_name));
		// The result listener is attached only when one is given. The customize callback below
		// only logs.
		if (callback != null) {
			oks.setCallback(callback);
		}
		oks.setSiteUrl(share_url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform,
					Platform.ShareParams paramsToShare) {
				TLog.log("platform=" + platform.getName());
				TLog.log("paramsToShare=" + paramsToShare.getContentType());
			}
		});
		oks.show(context);
	}

}
