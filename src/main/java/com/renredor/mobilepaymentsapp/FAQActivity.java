/*
 * Opens a screen whose WebView loads one fixed help page, with built-in zoom controls,
 * inside-overlay scrollbars and JavaScript enabled; the screen has no other controls.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class FAQActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.faq_webview);

		WebView web = (WebView) findViewById(R.id.faqWebView);
        web.getSettings().setBuiltInZoomControls(true);
        web.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl("https://payments.example/ayuda/#FAQ");
        
	}
}
