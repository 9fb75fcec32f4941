package com.synetro.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synetro.android.R;

/**
 * Shows one web page (extra "webview_url": FAQ, licenses, privacy policy, terms of use, invitation
 * help) inside the app. Links open in the same view; the title follows the page's title; Back goes
 * back through the visited pages, then closes the screen, and Up closes it at once.
 */
public class WebViewActivity extends Activity {

	public static final String WEBVIEW_URL = "webview_url";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (title != null && !title.isEmpty()) {
					setTitle(title);
				}
			}
		});

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getIntent().getStringExtra(WEBVIEW_URL);
			if (url != null) {
				webView.loadUrl(url);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
