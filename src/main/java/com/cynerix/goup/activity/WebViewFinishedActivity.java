package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynerix.goup.R;
import com.cynerix.goup.util.DLog;

/**
 * Shows the authorize page of a third-party cloud (extra "url"). When the page goes to the address
 * starting with extra "callbackURL", returns RESULT_OK with extra "code" (the query parameter "code");
 * otherwise (back, or no code) RESULT_CANCELED.
 */
public class WebViewFinishedActivity extends Activity {
	public static final String TAG = "WebViewFinishedActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_finished);
		setResult(RESULT_CANCELED, new Intent());

		final String callbackURL = getIntent().getStringExtra("callbackURL");
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (callbackURL == null || !url.startsWith(callbackURL)) {
					return false;
				}
				String code = Uri.parse(url).getQueryParameter("code");
				DLog.e(TAG, "callback, code:" + (code != null));
				if (code != null) {
					Intent data = new Intent();
					data.putExtra("code", code);
					setResult(RESULT_OK, data);
				}
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
