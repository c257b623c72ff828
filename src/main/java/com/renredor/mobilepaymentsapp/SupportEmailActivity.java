/*
 * Collects a name, an optional email and an issue description, builds an HTML report of them plus
 * the app version and device details, and sends it through an email script on the configured host.
 * A Send click checks the input on the UI thread, then encodes the report in three layers: HTML
 * with numeric character references, then Base64, then URL encoding. It shows a wait dialog and
 * runs the HTTP request on a background thread. The response is posted back to the UI thread,
 * where httpSessionCompleted dismisses that same pDialog and shows the outcome.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.utils.Base64;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;

import java.net.URLEncoder;

public class SupportEmailActivity extends Activity {

	EditText mName, mEmail, mIssueDescription;
	SPAlertDialog pDialog;
	Activity activity;
	TextView mSendBttn, mCancelBttn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_email_layout);
		activity = this;
		mSendBttn = (TextView) findViewById(R.id.send);
		mCancelBttn = (TextView) findViewById(R.id.cancel);

		mSendBttn.setOnClickListener(listener);
		mCancelBttn.setOnClickListener(listener);
		mName = (EditText) findViewById(R.id.name);
		// The name is pre-filled, so the empty-name check only fails if the user clears the field.
		mName.setText("default");

		mEmail = (EditText) findViewById(R.id.email);
		mIssueDescription = (EditText) findViewById(R.id.issue_discription);
	}

	/**
	 * One listener serves both buttons and tells them apart by comparing the clicked view with the
	 * stored button references.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v == mSendBttn) {
				String to;
				String bcc;
				String subj;
				String from;
				String body;

				String toEmail;

				// Debug builds use fixed sender and recipients; release builds take the sender
				// from the stored "lastUserSignedIn" setting, which may be null.
				if (Globals.DEBUG) {
					toEmail = "default@test.com";
					to = "developer@vendor.example";
					bcc = "developer@vendor.example";
				} else {
					toEmail = Globals.getSetting(SupportEmailActivity.this, "lastUserSignedIn");
					to = "support@company.example";
					bcc = "reviewer@vendor.example,developer@vendor.example";
				}

				// A typed email is the sender; without one the stored sign-in name is used.
				if (mEmail.getText().length() > 0)
					toEmail = mEmail.getText().toString();

				if (mName.getText().toString().equals("")) {
					Toast.makeText(activity, activity.getString(R.string.invalid_name_entry), Toast.LENGTH_SHORT).show();
				} else {
					// A sender without exactly one '@' (as isValidEmailAddress judges it) gets a
					// fixed domain appended, so a bare user name becomes a full address; a null
					// sender falls back to a fixed default address.
					if (toEmail != null && !isValidEmailAddress(toEmail)) {
						toEmail = toEmail + "@" + "company.example";
					} else if (toEmail == null) {
						toEmail = "default@company.example";
					}
					from = toEmail;

					subj = "SetPay Support Request";

					if (mIssueDescription.getText().toString().equals("")) {
						Toast.makeText(activity, activity.getString(R.string.invalid_issue_discription_entry), Toast.LENGTH_SHORT).show();
					} else {
						String htmlText = getHTMLSupportEmail();
						// Narrowing each char to one byte keeps all content, because htmlEncoder
						// has already turned every char above 0x7F into an ASCII reference.
						char sample[] = htmlText.toCharArray();

						byte[] enArray = new byte[sample.length];

						for (int i = 0; i < enArray.length; i++)
							enArray[i] = (byte) sample[i];

						char[] base64 = Base64.encode(enArray, sample.length);
						StringBuffer stringBuf = new StringBuffer();
						stringBuf.append(base64);
						// URL encoding keeps the Base64 characters '+', '/' and '=' from being
						// read as query-string syntax.
						body = URLEncoder.encode(stringBuf.toString());
						pDialog = new SPAlertDialog(activity);
						pDialog.buildAlertDialog(5, false, false);
						pDialog.setTitle(activity.getString(R.string.Please_Wait));
						pDialog.setMessage("Processing");
						pDialog.show();
						// The request runs off the UI thread, and its result comes back through
						// runOnUiThread because httpSessionCompleted works with dialogs.
						new Thread() {
							public void run() {
								String queryString = "";
								queryString += "from=";
								queryString += from;
								queryString += "&to=";
								queryString += to;
								queryString += "&bcc=";
								queryString += bcc;
								queryString += "&subject=";
								queryString += subj;

								queryString += "&body=";
								queryString += body;
								queryString += "&html=TRUE";

								queryString += "&base64=TRUE";
								String IPADDRESS = Globals.getHostAddress(activity);
								String scriptURL = "https://" + IPADDRESS + "/scripts/email.aspx?" + queryString;

								System.err.println(scriptURL);

								final String hostResponse = Utils.sendData(activity, scriptURL);

								runOnUiThread(new Runnable() {
									public void run() {
										httpSessionCompleted(hostResponse);
									}
								});
							}
						}.start();
					}
				}

			} else if (v == mCancelBttn) {
				finish();
			}

		}
	};

	/**
	 * Builds the report as an HTML table. The name and issue description are escaped with
	 * TextUtils.htmlEncode, while the version, Build fields and the "Identification" setting go in
	 * as they are. The whole page then passes through htmlEncoder, so the returned string is pure
	 * ASCII.
	 */
	private String getHTMLSupportEmail() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		StringBuffer buff = new StringBuffer();

		buff.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		buff.append("<html>");
		buff.append("<body>");

		buff.append("<table align=\"center\" style=\"margin-top: 100px\">");

		buff.append("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

		buff.append("<tr><td>" + activity.getString(R.string.Name_Colon) + "</td><td></td><td align=left>" + TextUtils.htmlEncode(mName.getText().toString())
				+ "</td></tr>");
		buff.append("<tr><td></td><td></td><td align=left></td></tr>");

		buff.append("<tr><td> SetPay MPos Ver: </td><td></td><td align=right>" + version + "</td></tr>");

		buff.append("<tr><td>Android OS: </td><td></td><td align=right>" + android.os.Build.VERSION.RELEASE + "</td></tr>");
		buff.append("<tr><td>MAKE: </td><td></td><td align=right>" + android.os.Build.MANUFACTURER + "</td></tr>");
		buff.append("<tr><td>MODEL: </td><td></td><td align=right>" + android.os.Build.MODEL + "</td></tr>");
		buff.append("<tr><td>Device: </td><td></td><td align=right>" + android.os.Build.DEVICE + "</td></tr>");
		buff.append("<tr><td>ID: </td><td></td><td align=right>" + android.os.Build.ID + "</td></tr>");
		buff.append("<tr><td>Product: </td><td></td><td align=right>" + android.os.Build.PRODUCT + "</td></tr>");
		buff.append("<tr><td>Brand: </td><td></td><td align=right>" + android.os.Build.BRAND + "</td></tr>");
		buff.append("<tr><td>Hardware: </td><td></td><td align=right>" + android.os.Build.HARDWARE + "</td></tr>");

		// Reading the serial inside a try means a failure only drops the serial row; a null or
		// empty serial drops it too.
		try {
			String temp = android.os.Build.SERIAL;
			if (temp != null && !temp.equals("")) {
				buff.append("<tr><td>Serial: </td><td></td><td align=right>" + temp + "</td></tr>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		buff.append("<tr><td>" + "nIdentification: " + "</td><td></td><td align=right>" + Globals.getSetting(activity, "Identification") + "</td></tr>");
		buff.append("<tr><td></td><td></td><td align=left></td></tr>");
		buff.append("<tr><td></td><td></td><td align=left></td></tr>");

		buff.append("<tr><td valign=top>" + activity.getString(R.string.support_email_hint_issue_description) + ": </td><td></td><td align=left>"
				+ TextUtils.htmlEncode(mIssueDescription.getText().toString()) + "</td></tr>");

		buff.append("<tr><td> </td><td></td><td align=right> </td></tr>");

		buff.append("<table>");
		buff.append("</body>");
		buff.append("</html>");

		return htmlEncoder(buff.toString());
	}

	/**
	 * Copies ASCII chars unchanged and replaces each non-ASCII code point with a decimal numeric
	 * character reference.
	 */
	private String htmlEncoder(String text) {

		int index;

		StringBuffer result = new StringBuffer();
		for (index = 0; index < text.length(); ++index) {
			// Any bit above bit 7 means the char is beyond ASCII, e.g. 'é' (0xE9) becomes
			// "&#233;". A surrogate pair yields one reference for its whole code point.
			if ((text.charAt(index) & 0xFF80) != 0) { // Non-ASCII character
				int codePoint = Character.codePointAt(text, index);
				result.append("&#" + codePoint + ";");
				// For a surrogate pair charCount is 2, so index moves one extra step and the low
				// surrogate, already included in the reference, is not visited again.
				index += Character.charCount(codePoint) - 1;
			} else {
				result.append(text.charAt(index));
			}
		}
		return result.toString();
	}

	private boolean isValidEmailAddress(String strEmail) {
		boolean valid = false;
		if (strEmail.length() < 3)
			return false;
		int emailIdx = strEmail.indexOf("@");
		if (emailIdx != -1 && strEmail.indexOf("@", emailIdx + 1) == -1)
			valid = true;
		return valid;
	}

	/*
	 * Method to handle the response of the HTTP Transaction from host
	 */
	public void httpSessionCompleted(final String hostResponse) {

		// Closes the wait dialog opened by the Send click before the result dialog appears.
		pDialog.dismiss();

		final SPAlertDialog dialog = new SPAlertDialog(activity);
		dialog.hideHeaders(true, false);

		if (Globals.DEBUG) {
			Log.d(getClass().getName(), "hostResponse = " + hostResponse);
		}

		// A response whose leading status character is "1" counts as success.
		if (hostResponse.startsWith("1")) {

			dialog.buildAlertDialog(2, false, false);
			dialog.setMessage(activity.getString(R.string.support_email_sent_successful));
			dialog.setSingleOnCickListener(activity.getString(R.string.Ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// After a successful send, OK also closes the activity.
					SupportEmailActivity.this.finish();
				}
			});
			dialog.show();

		} else {
			// On failure the leading status char is dropped when at least two chars remain, so
			// "0Timeout" is shown as "Timeout"; a one-char response is shown unchanged.
			String message = hostResponse;
			if (message.length() >= 2)
				message = message.substring(1);
			dialog.buildAlertDialog(1, false, false);
			dialog.setMessage(activity.getString(R.string.Sending_Failed) + ": " + message);
			dialog.setSingleOnCickListener(activity.getString(R.string.Ok), null);
			dialog.show();
		}
	}
}
