package com.belrador.shiyouhui.ui.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiClientHelper;
import com.belrador.shiyouhui.api.ApiHttpClient;

/**
 * Shows a web page in a WebView: "content" is the address (a backend page such as
 * phoneOpenActivity?id=, an outside link, or a file:///android_asset page) and "title" the bar
 * title. Backend pages load under the app's login session; other hosts never get it.
 */
public class URLPreviewUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private WebView webView;
	private String url;

	@Override
	public int getLayoutId() {
		url = getIntent().getStringExtra("content");
		return R.layout.url_preview_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		String title = getIntent().getStringExtra("title");
		((TextView) title_bar.getChildAt(0)).setText(title == null ? "" : title);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.wv);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Links stay in this view instead of opening the system browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (url.startsWith(ApiHttpClient.getAbsoluteApiUrl(""))) {
			synCookies(url);
		}
		webView.loadUrl(url);
	}

	/**
	 * Sets the session cookie for the backend page's address, as ShowJournalUI does, so the page
	 * knows the signed-in user. With no session stored nothing is set.
	 */
	private void synCookies(String url) {
		String session = ApiClientHelper.getSession();
		if (session == null) {
			return;
		}
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "JSESSIONID=" + session);
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and leaves only from the first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
