/*
 * Signs a user into the payments app in one of two ways. If the last login is still within the
 * configured timeout, the last signed-in profile is reused without showing the form; otherwise the
 * typed credentials go to a payment host and the XML-style reply is read. Pressing submit first
 * checks whether the stored key rotation date is more than a year old; if so, keys are rotated on
 * a worker thread and, after the user confirms success, the login is submitted again. Network work
 * runs on background threads and hands results back through runOnUiThread, and the static
 * showingLogin flag is cleared on success, on back, on a failed owner request and on confirming
 * rotation.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.utils.Globals;
import com.belberen.utils.MaintenanceManager;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;

import java.net.URLEncoder;

public class UserLoginActivity extends Activity implements View.OnClickListener {

	// BEGIN PRIVATE SCOPE
	private Resources mRes;
	/**
	 * Kept so that anonymous inner classes and worker threads can use the activity as a context.
	 */
	private Activity mAct;
	private EditText mUserName;
	private EditText mPassword;
	private TextView mSubmit;

	// END PRIVATE SCOPE

	public static boolean showingLogin = false;

	private int mNumAttempts;

	/**
	 * Request code matched in onActivityResult; a non-OK result for it cancels the login.
	 */
	private static final int REQUEST_ADD_OWNER = 0;

	/**
	 * Dialog id for the key rotation wait dialog, shown with showDialog and removed with
	 * removeDialog once rotation ends.
	 */
	private static final int DIALOG_ROTATING = 0;
	/**
	 * Converts the timeout setting, stored in minutes, to milliseconds.
	 */
	private final int MS_IN_MIN = 60000;

	/**
	 * True when the activity was started with the "activity" extra set to "showPasswordLock"; it
	 * makes the success paths reset the timeout and makes the back key set Globals.lockedOut.
	 */
	private boolean isPasswordLockout = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login_activity);
		mAct = this;
		isPasswordLockout = "showPasswordLock".equals(getIntent().getStringExtra("activity"));
		// Both settings are parsed as longs, so they must hold numeric strings; a lastLoginTime of
		// -1 means no previous login is remembered.
		Long lastLogin = Long.parseLong(Globals.getSetting(this,
				"lastLoginTime"));

		Long timeout = Long.parseLong(Globals.getSetting(this,
				"loginTimeoutValue"));

		if (lastLogin != -1 && Globals.getUserProfile(this, Globals.getSetting(this, "lastUserSignedIn")) != null) {
			// Example: a timeout of 15 gives 15 * 60000 = 900000 ms, so a login 10 minutes ago
			// (600000 ms) is reused without showing the form.
			if ((System.currentTimeMillis() - lastLogin) <= (timeout * MS_IN_MIN)) {
				// treat this as a successful login
				String userName = Globals.getSetting(this,
						"lastUserSignedIn");
				UserProfile user = Globals.getUserProfile(this, userName);
				Globals.currentUser = user;
				try {
					// Keyboard errors are only printed, so they cannot stop the silent login.
					Globals.hideKeyboard(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Globals.logLogin(this);
				setResult(RESULT_OK);
				Globals.updateSetting(this, "lastUserSignedIn",
						userName);
				Globals.resetTimeout();

				// Storing the current time restarts the timeout window from now.
				Globals.updateSetting(this, "lastLoginTime",
						System.currentTimeMillis() + "");

				finish();
			}
		}

		Log.d("BRAND", ((Globals.brand == null || Globals.brand.equals("")) ? "NULL"
				: Globals.brand));

		// Without a brand the form is never set up and the activity closes.
		if (Globals.brand == null || Globals.brand.equals("")) {
			Log.d("MOBILE PAYMENTS", "Issue in App - Restarting");
			finish();
		} else {

			mRes = getResources();
			mUserName = (EditText) findViewById(R.id.userName);
			mPassword = (EditText) findViewById(R.id.password);
			mSubmit = (TextView) findViewById(R.id.submit);
			mSubmit.setOnClickListener(this);
			mNumAttempts = 0;

			showingLogin = true;
			// Prefills the last signed-in user name so only the password needs typing.
			mUserName.setText(Globals.getSetting(this, "lastUserSignedIn"));

			if (Globals.DEBUG) {
				mPassword.setText("DEBUG_PASSWORD_PLACEHOLDER");
			}
		}

	}

	private void peformKeyRotation() {
		// The wait dialog is shown on the UI thread before rotation starts on a worker thread.
		showDialog(DIALOG_ROTATING);

		new Thread() {

			public void run() {

				boolean success = false;
				try {
					// Only a true return from rotateKeys records today's Julian day as the new
					// rotation date, which keeps the next submit from rotating again.
					if (MaintenanceManager.rotateKeys(UserLoginActivity.this)) {
						Globals.updateSetting(UserLoginActivity.this, "KeyRotationDate",
								Long.toString(Utils.getTodaysJulianDay()));
						success = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Globals.logMessage(UserLoginActivity.this,
							mRes.getString(R.string.Issue_Rotating_Keys));
				} finally {
					// Copied into a final local so the UI runnable and the button listener can
					// read the outcome.
					final boolean successFlag = success;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							removeDialog(DIALOG_ROTATING);

							String msg;
							if (successFlag) {
								msg = mRes.getString(R.string.Rotating_Keys_Success);
							} else {
								msg = mRes.getString(R.string.Problem_Rotating_Keys);
							}

							AlertDialog ad = CAWAlertDialog
									.buildAlertDialog(UserLoginActivity.this)
									.setTitle(
											mRes.getString(R.string.Rotate_Keys))
									.setMessage(msg)
									.setPositiveButton(
											mRes.getString(R.string.Ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													showingLogin = false;

													// After a successful rotation the stored date is
													// today, so this call to onClick takes the normal
													// login branch instead of rotating again.
													if (successFlag)
														UserLoginActivity.this.onClick(mSubmit);

													if (isPasswordLockout)
														Globals.resetTimeout();
												}
											}).create();
							// Not cancelable, so the user must press OK, which is what triggers
							// the retried login.
							ad.setCancelable(false);
							ad.show();
						}
					});

				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {

			// Check if we need to perform key rotation
			long currentJulianDay = Utils.getTodaysJulianDay();
			long lastKeyRotationDate = Long.parseLong(
					Globals.getSetting(this, "KeyRotationDate"));

			// A stored date of 0 skips rotation; otherwise rotation runs when the dates differ by
			// more than 365 days, e.g. 2460400 - 2460000 = 400.
			if ((lastKeyRotationDate != 0)
					&& ((Math.abs(lastKeyRotationDate - currentJulianDay)) > 365)) {
				peformKeyRotation();
			} else { // no key rotation - do the normal stuff

				// Each value is URL encoded, and the pieces join into one query string: the first
				// starts with ? and the rest with &.
				final String userName = "?UserName="
						+ URLEncoder.encode(mUserName.getText().toString());
				final String password = "&Password="
						+ URLEncoder.encode(mPassword.getText().toString());
				final String merchantId = "&MerchantId="
						+ URLEncoder.encode(Globals.getSetting(mAct,
								"MerchantId"));
				final String terminalId = "&TerminalId="
						+ URLEncoder.encode(Globals.getSetting(mAct,
								"TerminalId"));
				final String identification = "&Identification="
						+ URLEncoder.encode(Globals.getSetting(mAct,
								"Identification"));
				String hostAddressList;

				// HostNameIndex 0 picks the first host; any other value picks the webtest host.
				if (Globals.getSettingInt(mAct,
						"HostNameIndex") == 0) {
					hostAddressList = "https://www.paymenthost.example/paymentmanager";
				} else {
					hostAddressList = "https://webtest.paymenthost.example/paymentmanager";
				}

				final String url = hostAddressList + "/loginFromClient.asp"
						+ userName + password + merchantId + terminalId
						+ identification;

				System.err.println(hostAddressList + "/loginFromClient.asp");

				// The request runs off the UI thread; httpSessionCompleted is called from this
				// worker thread and posts its UI work back.
				new Thread(new Runnable() {

					public void run() {
						final String hostResponse = Utils.sendData(mAct, url);

						httpSessionCompleted(hostResponse);

					}
				}).start();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent ev) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				Bundle extras = getIntent().getExtras();
				String value;
				if (extras != null) {
					value = extras.getString("activity");

					if (value != null) {
						// Leaving a password-lock screen with the back key marks the app as locked
						// out.
						if (value
								.equals("showPasswordLock"))
							Globals.lockedOut = true;
					}
				}
				Globals.hideKeyboard(this);

				showingLogin = false;
				// Tells the caller the login was abandoned.
				setResult(RESULT_CANCELED, new Intent());
				finish();

				break;
		}

		// The key event still reaches the superclass after finish.
		return super.onKeyDown(keyCode, ev);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_ADD_OWNER:
				// Any result other than RESULT_OK from the owner request closes the login as
				// cancelled.
				if (resultCode != RESULT_OK) {
					showingLogin = false;
					setResult(RESULT_CANCELED, new Intent());
					finish();
				}
				break;

		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog d = null;

		switch (id) {
			case DIALOG_ROTATING:
				// The ProgressDialog only supplies a layout inflater; the dialog actually returned
				// is an alert dialog built around the inflated custom layout.
				ProgressDialog pd = new ProgressDialog(this);
				LayoutInflater layoutInflator = pd.getLayoutInflater();
				View layout = layoutInflator.inflate(R.layout.custom_dialog,
						(ViewGroup) findViewById(R.id.body));

				TextView text = (TextView) layout.findViewById(R.id.message);
				text.setText(mRes.getString(R.string.Rotating) + "...");

				d = CAWAlertDialog.buildAlertDialog(this)
						.setTitle(mRes.getString(R.string.Please_Wait))
						.setCancelable(false).setView(layout).create();
				break;
			default:
		}
		// Unknown ids return null.
		return d;
	}

	public void httpSessionCompleted(String hostResponse) {

		// an empty response means the host did not answer
		if (!hostResponse.equals("")) {
			// The reply is scanned for the ResponseCode and ResponseText tags, and the code and
			// text are written to the log file before the UI reacts.
			final int respCode = Utils.parseInt(Utils.getDataBetweenTags(
					hostResponse, "<ResponseCode>", "</ResponseCode>"));
			final String respText = Utils.getDataBetweenTags(hostResponse,
					"<ResponseText>", "</ResponseText>");
			
			if (Globals.DEBUG) {
				System.out.println("HOSTRESPONSE: " + hostResponse);
			}
			String logMessage = "UserLoginActivity : "+ respCode+" - "+respText;
			com.renredor.mobilepaymentsapp.utils.Utils.writeLogFile(this, com.renredor.mobilepaymentsapp.utils.Utils.SetPayLogName, logMessage);
			runOnUiThread(new Runnable() {

				public void run() {

					// Code 0 is success, and codes 1 to 6 show the host's text in an error dialog.
					// Any other code shows nothing and leaves the form open.
					switch (respCode) {

					// on success we set the UserProfile
						case 0:

							showingLogin = false;

							String userName = mUserName.getText().toString();
							UserProfile user = Globals.getUserProfile(mAct,
									userName);

							// A user the host accepted but not stored locally is created with
							// SecurityMask Integer.MAX_VALUE, which sets every bit of the
							// non-negative int range. If adding the user fails, the form stays
							// open and no result is set.
							if (user == null) {
								user = new UserProfile();
								user.UserName = userName;
								user.SecurityMask = Integer.MAX_VALUE;

								if (!Globals.addNewUser(mAct, user)) {
									break;
								}
							}

							Globals.currentUser = user;
							Globals.logLogin(mAct);
							setResult(RESULT_OK);

							Globals.updateSetting(mAct, "lastUserSignedIn",
									mUserName.getText().toString());
							
							Globals.updateSetting(UserLoginActivity.this, "lastLoginTime",
									System.currentTimeMillis() + "");
						

							finish();

							// Runs after finish, so a password lock is lifted only on a real
							// login.
							if (isPasswordLockout)
								Globals.resetTimeout();

							break;

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:

							SPAlertDialog alertDialog = new SPAlertDialog(mAct);
					    	alertDialog.buildAlertDialog(1, false, true);
					    	alertDialog.setTitle(mRes.getString(R.string.error_defualt));
					    	alertDialog.setMessage(respText);
					    	alertDialog.setSingleOnCickListener(mRes.getString(R.string.Ok),null);
					    	alertDialog.show();
							break;

					}
				}
			});
		} else {
			// An empty reply is treated as no answer from the host: it is logged and reported as
			// "No Response From Server".
			runOnUiThread(new Runnable() {
				
				public void run() {
					
					// log result
					String logMessage = "UserLoginActivity : NO RESPONSE";
					com.renredor.mobilepaymentsapp.utils.Utils.writeLogFile(UserLoginActivity.this, com.renredor.mobilepaymentsapp.utils.Utils.SetPayLogName, logMessage);
					
					SPAlertDialog alertDialog = new SPAlertDialog(mAct);
			    	alertDialog.buildAlertDialog(1, false, true);
			    	alertDialog.setTitle(mRes.getString(R.string.error_defualt));
			    	alertDialog.setMessage("No Response From Server");
			    	alertDialog.setSingleOnCickListener(mRes.getString(R.string.Ok),null);
			    	alertDialog.show();
				}
			});
			
		}
	}

	@Override
	protected void onDestroy() {
		// These lifecycle callbacks only log the event before calling the superclass.
		Log.d(getClass().getName(), "destory");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.d(getClass().getName(), "pause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.d(getClass().getName(), "restart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(getClass().getName(), "resume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d(getClass().getName(), "start");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(getClass().getName(), "stop");
		super.onStop();
	}

}
