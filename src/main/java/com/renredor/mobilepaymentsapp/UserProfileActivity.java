/*
 * Adds a new user profile or edits an existing one, depending on whether the launching intent
 * carries a userName extra; with no extra and no admin profile stored yet, the screen is set up to
 * create the admin first. Save runs processSubmit, which checks the name and then calls
 * checkPasswords, which encrypts the password and, for edits, keeps four earlier passwords, before
 * Globals stores the profile. The permissions screen returns a new SecurityMask into the same
 * mUserProfile that is later saved. Leaving the first-admin setup by cancel or back sets
 * Globals.lockedOut, the flag onResume checks to close the screen.
 */
package com.renredor.mobilepaymentsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.PermissionsActivity;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

public class UserProfileActivity extends ActionBarActivity {
	
	/**
	 * The one profile object that the permissions result, clerk number, name and encrypted
	 * password are written into before Globals saves it.
	 */
	private UserProfile mUserProfile;
	private EditText mUserName;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mClerkNumber;
	private TextView mEditPermissions;
	private Resources mRes;
	/**
	 * True when a userName extra selected an existing profile; it makes processSubmit update
	 * instead of add, and it stops cancel or back from setting the lockout.
	 */
	private boolean isEditUser;
	
	/**
	 * Request code matched in onActivityResult to accept a mask from PermissionsActivity.
	 */
	private static final int REQUEST_SECURITY_PROFILE = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState)  {
    	int hostNameIndex = Globals.getSettingInt(this,"HostNameIndex");
    	super.onCreate(savedInstanceState);
    	setTheme(R.style.CustomThemeWithSupportActionBar);
    	ActionBar actionBar = getSupportActionBar();
	   	actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(false);
		determineActionBarTheme();
		actionBar.setIcon(getResources().getDrawable(R.drawable.icon_sup));	
		actionBar.setTitle(R.string.User_Profile);
        setContentView(R.layout.user_profile_activity);
    	mRes = getResources();
    	mUserName = (EditText) findViewById(R.id.userName);
    	mPassword = (EditText) findViewById(R.id.password);
    	mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
    	mClerkNumber = (EditText) findViewById(R.id.clerkNumber);
    	mEditPermissions = (TextView) findViewById(R.id.editPermissions);

    	// For the SetPay brand, the clerk number row (the field's parent view) and the permissions
    	// link are hidden.
    	if (Globals.brand.equalsIgnoreCase("SetPay")) {
    		((View) mClerkNumber.getParent()).setVisibility(View.GONE);
    		mEditPermissions.setVisibility(View.GONE);
    	}

		
    	isEditUser = false;
    	/* get Intent extras */
    	String userNameString = null;
    	String action = null;
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		userNameString = extras.getString("userName");
    		action = extras.getString("action");
    	}
    	/* see if adding a new user or editing an existing */
    	if (userNameString == null) {
    		// Adding: a blank profile, which is prefilled as the admin when no admin profile is
    		// stored yet, so the first user created is the admin.
    		mUserProfile = new UserProfile();
    		if (Globals.getUserProfile(this, Globals.adminName) == null) {
    			
    			mUserProfile.UserName = Globals.adminName;
    			// Integer.MAX_VALUE, so all 31 bits below the sign bit are set in the admin's
    			// mask.
    			mUserProfile.SecurityMask = 2147483647;

    			mUserName.setText(Globals.adminName);
    		}
    	} else {
    		isEditUser = true;
			// The name must match a stored profile, because user is dereferenced straight away.
			UserProfile user = Globals.getUserProfile(this, userNameString);
    		mUserProfile = user;
    		// The stored password is decrypted with the loaded key-encryption key so both password
    		// fields start filled; the name field is disabled so the edited profile keeps its
    		// name.
    		CryptoUtils cryptoUtil = new CryptoUtils(null);
        	cryptoUtil.LoadKeyEncryptionKey(this);
    		mUserName.setText(user.UserName);
    		mUserName.setEnabled(false);
    		mUserName.setFocusable(false);
    		mPassword.setText(cryptoUtil.DecryptString(user.Password));
    		mConfirmPassword.setText(cryptoUtil.DecryptString(user.Password));
    		mClerkNumber.setText(user.ClerkNumber);
    	}
    	
    	/* if adding the administrative name */
    	if (mUserProfile.UserName.equals(Globals.adminName)) {
    		mUserName.setEnabled(false);
    		mUserName.setFocusable(false);
    		if (Globals.DEBUG) {
        		mUserName.setText(Globals.adminName + "@vendor.example" );
    		}
    	}
    	
      	/* global click listeners instantiation for button controls */
    	TextView saveButton = (TextView) findViewById(R.id.save);
    	saveButton.setOnClickListener(submit_listener);
    	TextView cancelButton = (TextView) findViewById(R.id.cancel);
    	cancelButton.setOnClickListener(cancel_listener);
    	
    	/* if user and password change */
    	if (action != null) {
			// A password change hides the clerk number and permissions, leaving only the name and
			// password fields.
			if (action.equals("CHANGE_PASSWORD")) {
	    		((View) mClerkNumber.getParent()).setVisibility(View.GONE);
	    		mEditPermissions.setVisibility(View.GONE);
				
			}
		}
      	/* keep the soft keyboard hidden when the screen opens */
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Uses the test-mode banner background unless the host name index is 0 and the
     * toggleTestModeBanners setting is "1"; onResume calls it again so a changed setting shows on
     * return.
     */
    protected void determineActionBarTheme() {
      	ActionBar actionBar = getSupportActionBar();
	   	int hostNameIndex = Globals.getSettingInt(this,"HostNameIndex");
		if (!((hostNameIndex == 0) && (Globals.getSetting(this, "toggleTestModeBanners").equals("1")))) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.test_mode_banner));
		} else {	
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		}
    }
    
	/* register the timeout listener */
    @Override
    protected void onStart() {
    	super.onStart();
  		Globals.setTimeoutListener(this);
    }
    
	/* reset the inactivity timer on any interaction */
    @Override
    public void onUserInteraction () {
			// Any touch or key press resets the shared inactivity count to zero.
			Globals.timeoutMinutes = 0;
    }
    
 	/* once an admin exists: leave when locked out, ask for the password again after a timeout */
    @Override
    protected void onResume() {
    	super.onResume();
    	determineActionBarTheme();
    	/* check for presence of current user of the adminName value */
    	if (Globals.getUserProfile(this, Globals.adminName) != null) {
	    	if (Globals.lockedOut) {
	    		if (Globals.DEBUG)
	    			Log.d(this.getClass().getName(), "locked out!");
	    		finish();
	    	} else if (Globals.timedOut) {
	    		// The flag is cleared before the login screen is launched, so returning here does
	    		// not launch it a second time.
	    		Globals.timedOut = false;
				Intent intent = new Intent(this, UserLoginActivity.class);
				intent.putExtra("activity","showPasswordLock");
				startActivity(intent);
			}
	    }
    }
    
    /* launch the edit permissions screen */
    public void onViewEditPermissions(View view) {
    	Intent pad = new Intent(this, PermissionsActivity.class);
    	// PermissionsActivity gets isAdmin only for the admin profile, plus the current mask to
    	// start from.
    	if (mUserProfile.UserName.equals(Globals.adminName)) {
    		pad.putExtra("isAdmin", true);
    	}
    	pad.putExtra("securityMask", mUserProfile.SecurityMask);
		startActivityForResult(pad, REQUEST_SECURITY_PROFILE);
    }
	/* return from the edit permission screen retrieve the security mask from the data */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case REQUEST_SECURITY_PROFILE: {
    			if (resultCode == RESULT_OK) {
    				// A result without the extra keeps the current mask; a result other than
    				// RESULT_OK leaves the mask unchanged.
    				mUserProfile.SecurityMask = data.getIntExtra("securityMask", mUserProfile.SecurityMask);
    			}
    			break;
    		}
    	}
    }
    /* on confirm (submit) action on user profile check for correct data
     * and handles for each data element 
     */
    private void processSubmit() {
    	mUserProfile.ClerkNumber = mClerkNumber.getText().toString();
    	// The name is lowercased and, if it carries the debug domain suffix, cut at the first '@':
    	// "Clerk1" typed with that suffix is saved as "clerk1".
    	String temp = mUserName.getText().toString().toLowerCase();
    	if (temp.contains("@vendor.example")) {
    		int atIndex = temp.indexOf("@");
    		temp = temp.substring(0, atIndex);
    	}
    	/* handle add user processing */
    	if (!isEditUser) {
    		String userName = temp;
    		// Only the admin name is exempt from the six-character minimum: "clerk" (5 characters)
    		// is refused and "clerk1" is accepted.
    		if (!userName.equals(Globals.adminName) && userName.length() < 6) {
    			Utils.alert(mRes.getString(R.string.User_Name_Length_Warning), this);
    		} else {
    			mUserProfile.UserName = userName;
    			// checkPasswords(true) sets the encrypted password and expiration before the
    			// duplicate check, so a refused duplicate still leaves them on mUserProfile.
    			boolean canContinue = checkPasswords(true);
    			if (canContinue) {
    				// A name that is already stored is refused, not overwritten.
    				if (Globals.getUserProfile(this, mUserProfile.UserName) != null) {
    					Utils.alert(mRes.getString(R.string.User_Name_Already_Exists), this);
    				} else {
    					if (Globals.addNewUser(this, mUserProfile)) {
	    					// The screen closes with RESULT_OK only after the user dismisses the
	    					// success alert.
	    					Utils.alert(mRes.getString(R.string.New_User_Added), this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
					    			finish();
								}
							});
	    				} else {
	    					Utils.alert(mRes.getString(R.string.Adding_New_User_Issue), this);
	    				}
    				}
    			}
    		}
    	/* handle edit user processing */	
    	} else {
    		// For edits the name is not read from the field again; the profile keeps the name it
    		// was loaded with.
    		boolean canContinue = checkPasswords(false); 
    		if (canContinue) {
    			if (Globals.updateUser(this, mUserProfile)) {
    				// If the edited profile is the signed-in user, Globals.currentUser is replaced
    				// so the in-memory signed-in user matches what was saved.
    				if (Globals.currentUser != null && mUserProfile.UserName.equals(Globals.currentUser.UserName))
    					Globals.currentUser = mUserProfile;
	    			Utils.alert(mRes.getString(R.string.User_Updated), this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
			    			finish();
						}
					});
    			} else {
    				Utils.alert(mRes.getString(R.string.Updating_User_Issue), this);
	    			}
    		}
    	}
    }
    /* Validate the password entries and store the encrypted password */
    private boolean checkPasswords(boolean addUser) {
    	boolean result = false;
    	String pass = mPassword.getText().toString();
    	String cPass = mConfirmPassword.getText().toString();
		if (pass.equals(cPass)) {
			String userName = mUserName.getText().toString();
			// The password must pass Utils.validatePassword and must not contain the name field's
			// text, ignoring case: with the name "clerk1", "Xclerk1!" is refused.
			if ((Utils.validatePassword(pass)) && (!pass.toLowerCase().contains(userName.toLowerCase()))) {
	        	CryptoUtils cryptoUtil = new CryptoUtils(null);
	        	cryptoUtil.LoadKeyEncryptionKey(this);
				// The password is encrypted first because the history slots hold encrypted strings
				// and are compared as such; a match needs EncryptString to give the same output
				// for the same input.
				String encryptedPass = cryptoUtil.EncryptString(pass);
				if (addUser) {
	    			mUserProfile.Password = encryptedPass;
	    			updatePasswordExpiration();
	    			result = true;
				} else {
					// Entering the current password again passes without changing the history or
					// the expiration.
					if (encryptedPass.equals(mUserProfile.Password)) {
						result = true;
					} else if (encryptedPass.equals(mUserProfile.Password1) ||
		    					encryptedPass.equals(mUserProfile.Password2) ||
		    					encryptedPass.equals(mUserProfile.Password3) ||
		    					encryptedPass.equals(mUserProfile.Password4)) {
	    				// A password matching one of the four previous ones is refused, and the
	    				// profile is left unchanged.
	    				Utils.alert(mRes.getString(R.string.Password_Recent_Warning), this);
					} else {
						// A new password shifts the history by one place and drops the old
						// Password4: with A as the current password and B, C, D, E as Password1 to
						// Password4, entering F leaves F, A, B, C, D.
						mUserProfile.Password4 = mUserProfile.Password3;
						mUserProfile.Password3 = mUserProfile.Password2;
						mUserProfile.Password2 = mUserProfile.Password1;
						mUserProfile.Password1 = mUserProfile.Password;
		    			mUserProfile.Password = encryptedPass;
		    			updatePasswordExpiration();
		    			result = true;
					}
				}
			} else {
				Utils.alert(mRes.getString(R.string.Password_Does_Not_Meet_Requirements)
						+ "\n" + mRes.getString(R.string.Password_Policy_Message), this);
			}
		} else {
			Utils.alert(mRes.getString(R.string.Passwords_Do_Not_Match), this);
		}
    	return result;
    }
    
    /**
     * Stores today's Julian day number as text in PasswordExpiration; if Utils throws, the error
     * is logged and "0" is stored instead.
     */
    private void updatePasswordExpiration() {
    	String dateString;
		try {
		    dateString = Long.toString(Utils.getTodaysJulianDay());	
		}	
		catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			Globals.logMessage(this, e.getMessage());
			dateString="0";
		}
		mUserProfile.PasswordExpiration = dateString;
    }
    
    private View.OnClickListener submit_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	processSubmit();
        }
	};    
	
	private View.OnClickListener cancel_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Cancelling the first-admin setup sets the lockout flag before closing; cancelling an
        	// edit of the admin does not.
        	if (mUserProfile.UserName.equals(Globals.adminName) && !isEditUser )
    			Globals.lockedOut = true;
        	finish();
        }
	};
    
    public void showPasswordPolicy(View v) {
    	AlertDialog dlg = CAWAlertDialog.buildAlertDialog(this)
    		.setTitle(mRes.getString(R.string.Password_Policy))
    		.setMessage(mRes.getString(R.string.Password_Policy_Message))
    		.create();
    	dlg.show();
    }

    /* Enforce not returning to login activity by tapping return button */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back during the first-admin setup sets the lockout the same way cancel does; the key
    	// still goes on to the default handling, which closes the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mUserProfile.UserName.equals(Globals.adminName) && !isEditUser)
    			Globals.lockedOut = true;
    	}
		return super.onKeyDown(keyCode, event);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
	}
}
