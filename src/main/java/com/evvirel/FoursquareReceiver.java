/*
 * Runs a sign-in page in a WebView and, on success, passes the user's id, name and token to
 * AppSettings.tabFriends. Pages are loaded with JavaScript on and a bridge named HTMLOUT. After
 * each page finishes loading, onPageFinished sends the page's HTML to the bridge's showHTML.
 * showHTML acts only when onSignInPage, set from the URL in onPageStarted, is true and the HTML
 * contains oauth_token. It then pulls the fields out with field(), shows a success or failure
 * toast and finishes.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

public class FoursquareReceiver extends Activity {
	private WebView webView;
	private ProgressDialog mSpinner;
	// The HTMLOUT bridge, and whether the page now shown is on the app's own sign-in host
	private Object bridge;
	/**
	 * Written in onPageStarted and read in showHTML, which the WebView calls on its own bridge
	 * thread; volatile keeps each thread's view current.
	 */
	private volatile boolean onSignInPage;
	private String token, name, id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(MiscUtils.getIDLayout("register_4sqr"));
		
		// Stretches the window to fill the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes(); 
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
			
		mSpinner = new ProgressDialog(this);	
		
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mSpinner.setMessage(getResources().getString(MiscUtils.getIDString("loading")));
				
		webView = (WebView) findViewById(MiscUtils.getID("webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {		
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages of other hosts are loaded without the bridge
				if (MiscUtils.isSignInHost(url, AppSettings.urlFoursquareApp)) {
					view.addJavascriptInterface(bridge, "HTMLOUT");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.removeJavascriptInterface("HTMLOUT");
				}
				// Loads the URL here and returns true, so the bridge choice above applies to every
				// navigation the page starts.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				onSignInPage = MiscUtils.isSignInHost(url, AppSettings.urlFoursquareApp);
				
				if (!isFinishing()){
					mSpinner.show();
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the callback URL with a code is reached, the page is hidden while its HTML
				// is checked.
				if (url.contains("callback?code")){
					webView.setVisibility(View.GONE);
				} 
				if (!isFinishing()){
					if (mSpinner != null) {
						mSpinner.dismiss();
					}
					if (webView != null){
						// Sends the html element's innerHTML to showHTML after every finished
						// page.
						webView.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementsByTagName('html')[0].innerHTML);");
					}
				}
			}
		});
		
		class MyJavaScriptInterface
		{     
		    @SuppressWarnings("unused")
			public void showHTML(String html)
		    {
		    	if (onSignInPage && html.contains("oauth_token")){
					
					token = field(html, "oauth_token");
					name = field(html, "name");
					id = field(html, "id");
					
					// A missing field gives the failure toast; in both cases the spinner is
					// dismissed and the activity closes.
					if (id == null || name == null || token == null){
						Toast.makeText(FoursquareReceiver.this.getApplicationContext(), getResources().getString(MiscUtils.getIDString("login_fail")), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FoursquareReceiver.this.getApplicationContext(), getResources().getString(MiscUtils.getIDString("login_sucess")), Toast.LENGTH_SHORT).show();
						if (AppSettings.tabFriends != null){
							AppSettings.tabFriends.didLogInFoursquare(id, name, token);
						}
					}
					mSpinner.dismiss();
					finish();
				}
		    }
		}
		
		// Kept in a field so that shouldOverrideUrlLoading can attach the same bridge again.
		webView.addJavascriptInterface(bridge = new MyJavaScriptInterface(), "HTMLOUT");
		webView.loadUrl(AppSettings.urlFoursquareApp);
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setAllowFileAccess(false);
		
	}

	/** The value of the quoted field key ("key": "value") in html, or null when html has none. */
	private static String field(String html, String key) {
		// For key "id" and the text "id": "42", start points at the opening quote. key.length()+5
		// (7) skips quote, id, quote, colon, space and quote, and end is the next quote, so "42"
		// is returned. Only the first match counts, and only with exactly one space after the
		// colon.
		int start = html.indexOf("\"" + key + "\": \"");
		int end = start < 0 ? -1 : html.indexOf("\"", start + key.length() + 5);
		return end < 0 ? null : html.substring(start + key.length() + 5, end);
	}
}
