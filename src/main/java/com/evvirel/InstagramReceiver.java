/*
 * Signs in to Instagram inside a WebView that starts at AppSettings.urlInstagramApp. After each
 * page finishes loading, injected JavaScript passes the page's HTML to the HTMLOUT bridge. The
 * bridge acts only while onSignInPage is set and the HTML contains "access_token": it parses the
 * text as JSON, hands id, name and token to AppSettings.tabFriends, and closes the screen.
 * shouldOverrideUrlLoading adds or removes the bridge depending on the host being navigated to.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramReceiver extends Activity {
	private WebView webView;
	private ProgressDialog mSpinner;
	// The HTMLOUT bridge, and whether the page now shown is on the app's own sign-in host
	private Object bridge;
	/**
	 * This is volatile because onPageStarted writes it on the UI thread while the WebView calls
	 * showHTML on a different thread.
	 */
	private volatile boolean onSignInPage;
	private String token;
	private String name;
	private String id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MiscUtils.getIDLayout("register_4sqr"));
        
        // Set layout to system width and height
	    WindowManager.LayoutParams wmlp = getWindow().getAttributes();
	    wmlp.height = LayoutParams.FILL_PARENT;
	    wmlp.width = LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(wmlp);
		
		// The spinner is shown when each page starts loading and dismissed when it finishes or
		// once the bridge has handled the response.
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
				if (MiscUtils.isSignInHost(url, AppSettings.urlInstagramApp)) {
					view.addJavascriptInterface(bridge, "HTMLOUT");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.removeJavascriptInterface("HTMLOUT");
				}
				view.loadUrl(url);
				// Returning true after loading the URL by hand stops the WebView from loading it a
				// second time itself.
				return true;
			}
			
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            // The flag is reset at the start of every load, so showHTML judges the page now
	            // being shown.
	            onSignInPage = MiscUtils.isSignInHost(url, AppSettings.urlInstagramApp);
	            if (!InstagramReceiver.this.isFinishing()) {
	            	mSpinner.show();
	            }
	        }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the redirect URL carries "callback?code", the WebView is hidden so the raw
				// response text is not visible.
				if (url.contains("callback?code")) {
					webView.setVisibility(View.GONE);
				}
				
				if (!InstagramReceiver.this.isFinishing()) {
					if (mSpinner != null) {
						mSpinner.dismiss();
					}
					
					if (webView != null) {
						// This runs on every finished page and sends the inner HTML of the html
						// element to the bridge's showHTML.
						webView.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementsByTagName('html')[0].innerHTML);");
					}
				}
			}
		});

		class MyJavaScriptInterface {
			public void showHTML(String html) {
				// Page content holds the login response as JSON
				if (onSignInPage && html.contains("access_token")) {
					try {
						// Html.fromHtml strips tags and unescapes entities, leaving plain JSON
						// text; for example, &quot; becomes a double quote.
						JSONObject jObject = new JSONObject(new JSONTokener(Html.fromHtml(html).toString()));
						// access_token, user.full_name and user.id are all required; if any is
						// missing a JSONException leads to the failure toast.
						token = jObject.getString("access_token");
						JSONObject json = jObject.getJSONObject("user");
						name = json.getString("full_name");
						id = json.getString("id");
						Toast.makeText(getApplicationContext(), getResources().getString(MiscUtils.getIDString("login_sucess")), Toast.LENGTH_SHORT).show();
						if (AppSettings.tabFriends != null) {
							AppSettings.tabFriends.didLogInInstagram(id, name, token);
						}
					}
					catch (JSONException e) {
						Toast.makeText(getApplicationContext(), getResources().getString(MiscUtils.getIDString("login_fail")), Toast.LENGTH_SHORT).show();
					}
					// The spinner is dismissed and the screen finishes after both success and
					// failure.
					mSpinner.dismiss();
					finish();
				}
			}	
		}
		// The bridge is kept in a field so shouldOverrideUrlLoading can register the same object
		// again, and it is registered before the first page loads.
		webView.addJavascriptInterface(bridge = new MyJavaScriptInterface(), "HTMLOUT");
		
		// Send request
		webView.loadUrl(AppSettings.urlInstagramApp);
		// Deny webview access to the file system
		webView.getSettings().setAllowFileAccess(false);
	}
}
