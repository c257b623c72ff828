/*
 * Collects a first name, last name and email address and registers the device with the host. The
 * submit handler validates the fields, shows a wait dialog and starts a background thread that
 * sends an HTTPS GET request; the reply is posted back to the UI thread and passed to
 * httpSessionCompleted, which dismisses that dialog and reads the response code. A code of "1"
 * stores the profile name and contact details and finishes with RESULT_OK; any other code shows an
 * error and leaves the form open for another try. Back and cancel finish with RESULT_CANCELED.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.PhoneAccountManager;
import com.belberen.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InitialRegistrationActivity extends Activity {

	private EditText firstName;
	private EditText lastName;
	private EditText emailAddress;
	private TextView submit;
	private TextView cancel;
	/**
	 * Wait dialog shown during the request; httpSessionCompleted dismisses it, so it is assigned
	 * before the thread starts.
	 */
	private AlertDialog regDialog;
	private Resources mRes;
	/** Set in onDestroy, also when a rotation rebuilds the screen, so a late reply shows no dialog. */
	private boolean destroyed;
	/**
	 * The tags are matched in their entity-escaped form. For example, S_RESPONSECODE is
	 * "&lt;ResponseCode&gt;".
	 */
	public static final String START_TAG  = "&lt;";
	public static final String END_TAG    = "&gt;";
	public static final String S_LICENSEKEY = START_TAG + "LicenseKey" + END_TAG;
	public static final String E_LICENSEKEY = START_TAG + "/LicenseKey" + END_TAG;
	public static final String S_RESPONSECODE = START_TAG + "ResponseCode" + END_TAG;
	public static final String E_RESPONSECODE = START_TAG + "/ResponseCode" + END_TAG;
	public static final String S_RESPONSETEXT = START_TAG + "ResponseText" + END_TAG;
	public static final String E_RESPONSETEXT = START_TAG + "/ResponseText" + END_TAG;
	public static final String S_PHONENUMBER  = START_TAG + "PhoneNumber" + END_TAG;
	public static final String E_PHONENUMBER  = START_TAG + "/PhoneNumber" + END_TAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.apptitle, R.layout.initial_reg_activity);
		mRes = getResources();

		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(onClicklistener);

		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(onClicklistener);

		firstName = (EditText) findViewById(R.id.first_name);
		lastName = (EditText) findViewById(R.id.last_name);
		emailAddress = (EditText) findViewById(R.id.email_address);

		// Build.VERSION.SDK is a string, hence the parse; the account lookup runs only on API
		// level 5 (Eclair) and up, and fills the email field only when an account name is found.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ) {
			String name = PhoneAccountManager.getAccountName(this);
			if (name != null) {
				emailAddress.setText(name);
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private View.OnClickListener onClicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == submit) {

				final String firstNameString = firstName.getText().toString();
				final String lastNameString = lastName.getText().toString();
				final String emailString = emailAddress.getText().toString();

				// These two exact first names open the network settings or trace screen instead of
				// registering; they are tested before the empty-field checks, so the other fields
				// may be blank.
				if (firstNameString.equals("M2001M")) {
					Globals.hideKeyboard(InitialRegistrationActivity.this);
					Intent myIntent = new Intent(InitialRegistrationActivity.this, NetworkSettingsActivity.class);
					myIntent.putExtra("enabled", true);
					startActivity(myIntent);
				} else if (firstNameString.equals("TRACE")) {
					Globals.hideKeyboard(InitialRegistrationActivity.this);
					Intent myIntent = new Intent(InitialRegistrationActivity.this, TraceActivity.class);
					startActivity(myIntent);
				} else if (firstNameString.equals("")) {
					Utils.alert(mRes.getString(R.string.Please_Enter_First_Name), InitialRegistrationActivity.this);
				} else if (lastNameString.equals("")) {
					Utils.alert(mRes.getString(R.string.Please_Enter_Last_Name), InitialRegistrationActivity.this);
				} else if (emailString.equals("") || !isValidEmailAddress(emailString)) {
					Utils.alert(mRes.getString(R.string.Please_Enter_A_Valid_Email), InitialRegistrationActivity.this);
				} else {

					ProgressDialog progressDialog = new ProgressDialog(InitialRegistrationActivity.this);
					LayoutInflater layoutInflator = progressDialog.getLayoutInflater();  

					View layout1 = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));

					TextView message = (TextView)layout1.findViewById(R.id.message);
					message.setText(mRes.getString(R.string.Processing) + "...");

					// The dialog is cancelable, so the user can close it while the request runs;
					// the reply is still handled when it arrives.
					regDialog = CAWAlertDialog.buildAlertDialog(InitialRegistrationActivity.this)
					.setTitle(mRes.getString(R.string.Please_Wait))
					.setCancelable(true)
					.setView(layout1)
					.create(); 
					regDialog.show(); 

					// The field values were copied into final strings above, so the thread never
					// reads the views; only the reply goes back through runOnUiThread.
					final Context context = InitialRegistrationActivity.this;
					new Thread() {
						public void run() {

							String deviceStr = "HardwareId=" + Globals.hardwareId;
							String firstNameStr = "&FirstName=" + encodeParam(firstNameString);
							String lastNameStr = "&LastName=" + encodeParam(lastNameString);
							String emailAddressStr = "&EmailAddress=" + encodeParam(emailString);
							// Manufacturer and model are appended as they are, without the URL
							// encoding applied to the typed fields.
							String manufacturer = "&Manufacturer=" + DeviceUtils.getManufacturer();
							String modelNumber = "&ModelNumber=" + Build.MODEL;

							// With first name Ann, the query begins
							// "HardwareId=<id>&FirstName=Ann&LastName=...". The typed values are
							// URL-encoded, so "Lee & Co" is sent as "Lee+%26+Co".
							String data = deviceStr + firstNameStr + lastNameStr + emailAddressStr + 
							"&OperatingSystem=Android" + manufacturer + modelNumber; 

							String serverUrl = Globals.getHostAddress(context);
							String requestURL = "https://" + serverUrl + "/chargeanywheremanager/helpers/helpers.asmx/InitialRegistration?" + data;

							System.err.println(requestURL);

							// This call runs on the worker thread, off the UI thread;
							// httpSessionCompleted is posted back because it works with dialogs
							// and views.
							final String hostResponse = Utils.sendData(context, requestURL);

							runOnUiThread(new Runnable() {
								public void run() {
									httpSessionCompleted(hostResponse); 
								}
							}); 
						}
					}.start();
				}


			} else if (v == cancel) {
				setResult(RESULT_CANCELED, new Intent());
				finish();

			}
		}
	};

	/**
	 * Form-encodes a typed value for the query string, turning spaces into '+' and characters such
	 * as '&' into percent escapes, so a value cannot add its own parameters.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch only satisfies the checked exception.
			throw new RuntimeException(e);
		}
	}

	public void httpSessionCompleted(String hostResponse) {
		// A reply that comes after the screen was closed or rebuilt has no window for its dialogs.
		if (isFinishing() || destroyed)
			return;

		regDialog.dismiss();
		if (Globals.DEBUG) {
			Log.d(this.getClass().getName(), "hostResponse = " + hostResponse);
		}

		// The code is read from between the escaped ResponseCode tags; only the exact string "1"
		// counts as success, so "01" or " 1" goes to the error branch.
		String responseCode = Utils.getDataBetweenTags(hostResponse,S_RESPONSECODE,E_RESPONSECODE);

		if (responseCode.equals("1")) {
			CAWAlertDialog.buildAlertDialog(this)
			.setMessage(mRes.getString(R.string.Thank_You_For_Downloading))
			.setCancelable(false)
			.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The fields are read again when OK is tapped, instead of reusing the strings
					// sent in the request.
					final String firstNameString = firstName.getText().toString();
					final String lastNameString = lastName.getText().toString();
					final String emailString = emailAddress.getText().toString();

					// The email doubles as the profile name setting, and the full name is first
					// and last name joined by one space, so "Ann" and "Lee" give "Ann Lee".
					Globals.updateSetting(InitialRegistrationActivity.this, "ProfileName", emailString);	

					SharedPreferences settings = getSharedPreferences("ca_profileprefs", 0);
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putString("ca_profileprefs.contact.fullname", firstNameString + " " + lastNameString);
					prefEditor.putString("ca_profileprefs.contact.email", emailString);
					// commit writes the preferences synchronously, before setResult and finish
					// run.
					prefEditor.commit();

					Globals.hideKeyboard(InitialRegistrationActivity.this);
					setResult(RESULT_OK);
					finish();
				}
			})
			.create().show();

		} else {
			// This OK button has no listener, so the activity stays open with the entered values
			// for a retry.
			CAWAlertDialog.buildAlertDialog(this) 
			.setMessage(mRes.getString(R.string.Registration_Issue_Message))
			.setCancelable(false)
			.setPositiveButton(mRes.getString(R.string.Ok), null)
			.create().show();
		}
	}

	/**
	 * Back sets RESULT_CANCELED and finishes, and the key event is still passed on to super
	 * afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED, new Intent());
			this.finish();
			break;
		}

		return super.onKeyDown(keyCode, ev);
	}

	// Accepts any address containing exactly one '@'
	private boolean isValidEmailAddress(String emailAddress) {
		int atIndex = emailAddress.indexOf("@");
		if (atIndex != -1) {
			int atIndex2 = emailAddress.indexOf("@", atIndex + 1);
			return atIndex2 == -1;
		} else {
			return false;
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it opens the privacy policy screen.
	 */
	public void showPrivacyPolicy(View v) {
		Intent myIntent = new Intent(InitialRegistrationActivity.this, PrivacyPolicyActivity.class);
		startActivity(myIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
   	 super.onConfigurationChanged(newConfig);

         //reapply the window background after a configuration change
         getWindow().setBackgroundDrawableResource(R.drawable.background);
    }
}
