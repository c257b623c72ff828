/*
 * Shows a web form, taken from the "url" extra, in a JavaScript-enabled WebView and inspects the
 * URL of every finished page. A URL containing "DONE" ends the form. If its ResponseCode is 1,
 * upgrade URLs lead to registration with the license key and phone number, and services or
 * processorinfo URLs lead to feature-update processing. Any other DONE page simply finishes.
 * Whatever result the started screen returns becomes this activity's result before it finishes.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.FeatureUpdateProcessingDialogActivity;
import com.belberen.utils.Globals;

public class WebProcessActivity extends CustomActivity {

  private WebView mWebView;
  /**
   * Query markers searched for in the finishing URL; each value starts right after its marker.
   */
  private static final String RESPONSETAG = "ResponseCode=";
  private static final String LICENSEKEY = "LicenseKey=";
  private static final String PHONENUMBER = "PhoneNumber=";

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Globals.setCustomTheme(this, R.string.Upgrade, R.layout.upgrade_webprocess_activity);

    // check extras
    String url = null;
    String title = null;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      url = extras.getString("url");
      title = extras.getString("title");
    }
    // Without a url extra there is nothing to load, so the activity finishes at once.
    if (extras != null && url != null) {
      if (title != null) {
        // Uses the layout's title view when there is one, otherwise the window title.
        if ((TextView) findViewById(R.id.title) != null) {
          ((TextView) findViewById(R.id.title)).setText(title);
        }
        else {
          setTitle(title);
        }
      }

      if (Globals.DEBUG)
        Log.d(this.getClass().getName(), "url = " + url);

      mWebView = (WebView) findViewById(R.id.webview);
      mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      mWebView.getSettings().setJavaScriptEnabled(true);
      CustomWebViewClient webViewClient = new CustomWebViewClient();
      mWebView.setWebViewClient(webViewClient);

      mWebView.loadUrl(url);

    }
    else {
      if (Globals.DEBUG)
        Log.d(this.getClass().getName(), "sent intent extras missing");
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both child screens use request code 0; their result code is passed through unchanged.
    setResult(resultCode);
    finish();
  }

  private class CustomWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (Globals.DEBUG) {
        Log.d(this.getClass().getName(), "onPageFinished");
        Log.d(this.getClass().getName(), "url = " + url);
      }
      // a page url containing DONE indicates that we are finished with this form
      if (url.indexOf("DONE") != -1) {
        int responseIndex = url.indexOf(RESPONSETAG);
        if (responseIndex != -1) {
          // Only the first character after the tag is read, so "ResponseCode=10" counts as "1".
          String responseCode = url.substring(responseIndex + RESPONSETAG.length());
          responseCode = responseCode.substring(0, 1);
          if (responseCode.equals("1") == true) {
            // "upgrade" is tested first and without regard to case, so a URL also containing
            // "services" still goes to processUpgrade.
            if (url.toLowerCase().indexOf("upgrade") != -1) {
              processUpgrade(url);
              return;
            }
            if (url.toLowerCase().indexOf("services") != -1
                || url.toLowerCase().indexOf("processorinfo") != -1) {
              processUpdate();
              return;
            }
          }
        }
        // DONE pages that start no follow-up screen finish without setting a result.
        finish();
      }
    }

    private void processUpgrade(String theUrl) {
      int licenseIndex = theUrl.indexOf(LICENSEKEY);
      int phoneIndex = theUrl.indexOf(PHONENUMBER);
      // If either marker is missing, registration is skipped and the activity ends.
      if (licenseIndex == -1 || phoneIndex == -1) {
        finish();
        return;
      }
      String tempstring = theUrl.substring(licenseIndex + LICENSEKEY.length());
      // The license runs up to the next "&", and the phone number runs to the end of the URL:
      // "LicenseKey=AB12&PhoneNumber=123" gives "AB12" and "123".
      String license = tempstring.substring(0, tempstring.indexOf("&"));
      String phone = theUrl.substring(phoneIndex + PHONENUMBER.length());

      Intent intent = new Intent(WebProcessActivity.this, RegistrationActivity.class);
      intent.putExtra("license", license);
      intent.putExtra("phone", phone);
      startActivityForResult(intent, 0);
    }

    private void processUpdate() {
      startActivityForResult(new Intent(WebProcessActivity.this,
          FeatureUpdateProcessingDialogActivity.class), 0);
    }

  }
}
