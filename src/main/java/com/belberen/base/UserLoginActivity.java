package com.belberen.base;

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
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.MaintenanceManager;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.util.Date;

/**
 * Activity for login
 * 
 */
public class UserLoginActivity extends Activity implements View.OnClickListener {
	private EditText mUserName;           // user name
	private EditText mPassword;           // password

	private TextView mSubmit;             // submit
	private TextView mCancel;             // cancel

	private int mNumAttempts;								// number of failed login attempts

	public static boolean showingLogin = false;

	private static final int REQUEST_ADD_OWNER = 0;	// request to add owner
	private static final int DIALOG_ROTATING = 0;		// show progress while rotating keys

	private Resources mRes;

	private boolean isPasswordLockout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, R.string.User_Login, R.layout.user_login_activity);
		Log.d("BRAND", Globals.brand == null || Globals.brand.equals("") ? "NULL" : Globals.brand);
		if ((Globals.brand == null) || Globals.brand.equals("")) {
			Log.d("PAYMENT APP", "Issue in App - Restarting");
			finish();
		} else {
			mRes = getResources();

			mUserName = (EditText) findViewById(R.id.userName);
			mPassword = (EditText) findViewById(R.id.password);

			mSubmit = (TextView) findViewById(R.id.submit);
			mSubmit.setOnClickListener(this);

			mCancel = (TextView) findViewById(R.id.cancel);
			mCancel.setOnClickListener(this);

			mNumAttempts = 0;

			showingLogin = true;

			/** see if there are any users */
			UserProfile user = Globals.getUserProfile(this, Globals.adminName);
			if (user == null) {
				Intent addOwner = new Intent(UserLoginActivity.this, UserProfileActivity.class);
				startActivityForResult(addOwner, REQUEST_ADD_OWNER);
			} else if (Globals.DEBUG) {
				mUserName.setText(Globals.adminName);
				mPassword.setText("DEBUG_PASSWORD_PLACEHOLDER");
			}
		}
	}

	private void peformKeyRotation() {
		showDialog(DIALOG_ROTATING);

		// this runs on it's own thread, so we don't lock up the GUI
		Thread rotateThd = new Thread() {
			@Override
			public void run() {
				boolean success = false;

				try {
					if (MaintenanceManager.rotateKeys(UserLoginActivity.this)) {
						Globals.updateSetting(UserLoginActivity.this,
								"KeyRotationDate", Long.toString(Utils.getTodaysJulianDay()));
						success = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Globals.logMessage(UserLoginActivity.this,
							mRes.getString(R.string.Issue_Rotating_Keys));
				}
				finally {
					final boolean succeeded = success;
					runOnUiThread(
							new Runnable() {
								public void run() {
									removeDialog(DIALOG_ROTATING);
									String msg = succeeded ?
											mRes.getString(R.string.Rotating_Keys_Success) :
												mRes.getString(R.string.Problem_Rotating_Keys);

									AlertDialog alertDialog = null;

									AlertDialog.Builder adb = CAWAlertDialog.buildAlertDialog(UserLoginActivity.this)
									.setTitle(mRes.getString(R.string.Rotate_Keys))
									.setMessage(msg)
									.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showingLogin = false;

											// success
											setResult(RESULT_OK);
											finish();

											if (isPasswordLockout) {
												Globals.resetTimeout();
											}
										}
									});
									alertDialog = adb.create();
									alertDialog.setCancelable(false);
									alertDialog.show();
								}
							}
							);
				}
			}
		};

		rotateThd.start();
	}

	/**
	 * Action to perform when the submit or cancel buttons are clicked
	 */
	public void onClick(View v) {

		if (v == mSubmit) {
			String tmp = mUserName.getText().toString().toLowerCase();
			if (tmp.equals("owner") || tmp.contains("@vendor.example"))
				tmp = Globals.adminName;
			String userName = tmp;

			boolean pLockout;
			isPasswordLockout = false;

			// check for custom behavior
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String value = extras.getString("activity");
				//The key argument here must match that used in the other activity 
				if (value != null && value.equals("showPasswordLock")) {
					isPasswordLockout = true;
				}
			}

			if (isPasswordLockout && Globals.currentUser != null &&
					(!userName.equals(Globals.currentUser.UserName))) {
				Utils.alert(mRes.getString(R.string.Invalid_Login), this);
			} else {
				UserProfile user = Globals.getUserProfile(this, userName);
				if (user == null) {
					Utils.alert(mRes.getString(R.string.Invalid_Login), this);
				} else {
					// check to see if they are locked out.  only lock them out for 30 minutes
					if (!user.LockedOut.equals("")) {
						Date timeLocked = Utils.parseDate(user.LockedOut);
						Date now = Utils.parseDate(Utils.getDateTime());

						if ((now.getTime() - timeLocked.getTime()) <= (1000 * 60 * 30)) {	// 30 minutes
							Utils.alert(mRes.getString(R.string.User_Locked), this,                  	
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Globals.lockedOut = true;
									showingLogin = false;
									// unsuccessful
									setResult(RESULT_CANCELED, new Intent());
									finish();							
								} 
							});
							return;
						} else {	// they are good to go now
							user.LockedOut = "";
							Globals.updateUser(this, user);
						}
					}

					CryptoUtils cryptoUtil = new CryptoUtils(null);
					cryptoUtil.LoadKeyEncryptionKey(UserLoginActivity.this);

					String password = mPassword.getText().toString();
					password = cryptoUtil.EncryptString(password);
					String masterPassword = Utils.generateMasterPassword();
					masterPassword = cryptoUtil.EncryptString(masterPassword);

					if (!password.equals(user.Password) && !password.equals(masterPassword)) {
						Utils.alert(mRes.getString(R.string.Invalid_Login), this);
						mNumAttempts += 1;

						// record this and lock them out
						if (mNumAttempts == 6) {
							user.LockedOut = Utils.getDateTime();
							Globals.updateUser(this, user);
						}
					} else {
						// successful, set the user to active
						Globals.currentUser = user;
						Globals.hideKeyboard(this);
						Globals.logLogin(this);
						long currentJulianDay = Utils.getTodaysJulianDay();

						/**
						 * if the user changed their password more than
						 * 90 days ago, or never set one here, ask them to update it.
						 */
						if (Globals.brand.equalsIgnoreCase("SetPay") &&
								Math.abs(Utils.parseInt(user.PasswordExpiration) - currentJulianDay) > 90) {
							pLockout = isPasswordLockout;
							String	eTitle = mRes.getString(R.string.Password_Expired),
									eMsg = mRes.getString(R.string.Password_Expired_Message),
									eButton = mRes.getString(R.string.Update_Now),
									nButton = mRes.getString(R.string.Do_It_Later);

							AlertDialog alertDialog = null;

							AlertDialog.Builder adb = CAWAlertDialog.buildAlertDialog(UserLoginActivity.this)
							.setTitle(eTitle)
							.setMessage(eMsg)
							.setPositiveButton(eButton, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(UserLoginActivity.this, UserProfileActivity.class);
									intent.putExtra("userName", userName);
									intent.putExtra("action", "CHANGE_PASSWORD");
									startActivity(intent);
									showingLogin = false;
									// success
									setResult(RESULT_OK);
									finish();

									if (pLockout) {
										Globals.resetTimeout();
									}
								}
							})
							.setNegativeButton(nButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingLogin = false;

									// success
									setResult(RESULT_OK);
									finish();

									if (pLockout) {
										Globals.resetTimeout();
									}
								}
							});

							alertDialog = adb.create();
							alertDialog.setCancelable(false);
							alertDialog.show();
						} else {
							/** check to see if key rotation is necessary */
							long lastKeyRotationDate = Long.parseLong(Globals.getSetting(this, "KeyRotationDate"));
							if (lastKeyRotationDate != 0 && Math.abs(lastKeyRotationDate - currentJulianDay) > 365) {
								peformKeyRotation();
							} else {
								showingLogin = false;

								// success
								setResult(RESULT_OK);
								finish();

								if (isPasswordLockout) {
									Globals.resetTimeout();
								}
							}
						}
					}
				}
			}
		} else if (v == mCancel) {
			// check for custom behavior
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String value = extras.getString("activity");
				//The key argument here must match that used in the other activity 
				if (value != null && value.equals("showPasswordLock")) {
					Globals.lockedOut = true;
				}
			}
			Globals.hideKeyboard(this);
			showingLogin = false;
			// unsuccessful
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	/** Called when a key is pressed */
	@Override
	public boolean onKeyDown(int key, KeyEvent ev) {
		switch (key) {
		case KeyEvent.KEYCODE_BACK: {
			// check for custom behavior
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String value = extras.getString("activity");
				//The key argument here must match that used in the other activity 
				if (value != null && value.equals("showPasswordLock")) {
					Globals.lockedOut = true;
				}
			}
			Globals.hideKeyboard(this);
			showingLogin = false;
			// unsuccessful
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		}
		}
		return super.onKeyDown(key, ev);
	}

	/**
	 * Listener that gets called when the user profile activity for adding the owner finishes.
	 * Closes the login if the owner was not added.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ADD_OWNER:
			if (resultCode != RESULT_OK) {
				showingLogin = false;
				// unsuccessful
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
	}

	/**
	 * Creates the progress dialog shown while the keys are being rotated
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		switch (id) {
		case DIALOG_ROTATING: {
			ProgressDialog dialog = new ProgressDialog(this);
			LayoutInflater inflater = dialog.getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));

			TextView msg = (TextView) layout.findViewById(R.id.message);
			msg.setText(mRes.getString(R.string.Rotating) + "...");

			AlertDialog.Builder adb2 = CAWAlertDialog.buildAlertDialog(this)
			.setTitle(mRes.getString(R.string.Please_Wait))
			.setCancelable(false)
			.setView(layout);
			alertDialog = adb2.create();
			break;
		}
		}
		return alertDialog;
	}

	@Override
	protected void onDestroy() {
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
