/*
 * Opens the privacy policy page in a full-screen web view with JavaScript enabled, loading it over
 * HTTPS from the host returned by Globals.getHostAddress. Links followed inside the page are
 * loaded into the same web view by CustomWebViewClient, which claims every navigation instead of
 * handing it to another app.
 */
package com.belberen.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belberen.utils.Globals;

public class PrivacyPolicyActivity extends Activity {
	
	private WebView mWebView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy_activity);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
        CustomWebViewClient webViewClient = new CustomWebViewClient();
        mWebView.setWebViewClient(webViewClient);
    	// load the PrivacyPolicy.html page
        mWebView.loadUrl("https://" + Globals.getHostAddress(this)
                + "/chargeanywheremanager/helpers/Documents/PrivacyPolicy.html");
	}
	
	
	private class CustomWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	if (Globals.DEBUG) Log.d(this.getClass().getName(), "override url = " + url);
    		view.loadUrl(url);
	        return true;
	    }
	}
	
}
