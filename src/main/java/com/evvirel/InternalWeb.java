package com.evvirel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirel.utils.MiscUtils;

/**
 * In-app page view for the network pages of friends and places and the message page; the page's
 * own links stay inside it.
 */
public class InternalWeb extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("internal_web"));
		WebView webView = (WebView) findViewById(MiscUtils.getID("webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks in this WebView instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		// The "url" extra is required.
		webView.loadUrl(getIntent().getExtras().getString("url"));
	}
}
