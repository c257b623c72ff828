/*
 * Lets a user create an account or edit an existing one (name, password, clerk number), with the
 * security mask edited on a separate permissions screen. onCreate picks the mode from the
 * "userName" extra. Without it a new user is created, and if no admin profile is stored yet the
 * form becomes admin setup with every mask bit set. With it the stored profile is loaded and its
 * password decrypted into both fields. Save runs processSubmit, which validates and encrypts
 * through checkPasswords and then stores through Globals.addNewUser or Globals.updateUser. Cancel
 * or Back during admin setup sets the shared Globals.lockedOut flag, which onResume checks along
 * with Globals.timedOut.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

public class UserProfileActivity extends Activity {

  /**
   * Request code that onActivityResult uses to recognise the permissions screen's reply.
   */
  private static final int REQUEST_SECURITY_PROFILE = 0;

  private EditText mUserName;
  private EditText mPassword;
  private EditText mConfirmPassword;
  private EditText mClerkNumber;
  private TextView mEditPermissions;
  private UserProfile mUserProfile;
  /**
   * True only when a "userName" extra was supplied; it selects the update path in processSubmit
   * and exempts Cancel and Back from the lockout rule.
   */
  private boolean isEditUser;
  private Resources mRes;

  private View.OnClickListener submit_listener = new View.OnClickListener() {
    public void onClick(View v) {
      processSubmit();
    }
  };

  private View.OnClickListener cancel_listener = new View.OnClickListener() {
    public void onClick(View v) {
      if (mUserProfile.UserName.equals(Globals.adminName) && !isEditUser) {
        // must set a user name while logging in the first time, canceling
        // now will terminate the app
        Globals.lockedOut = true;
      }
      finish();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Globals.setCustomTheme(this, R.string.User_Profile, R.layout.user_profile_activity);

    mRes = getResources();
    mUserName = (EditText) findViewById(R.id.userName);
    mPassword = (EditText) findViewById(R.id.password);
    mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
    mClerkNumber = (EditText) findViewById(R.id.clerkNumber);
    mEditPermissions = (TextView) findViewById(R.id.editPermissions);

    // For this brand the clerk number and permissions stay hidden but still take up their layout
    // space, because INVISIBLE is used rather than GONE.
    if( Globals.brand.equalsIgnoreCase("SetPay") ) {
      mClerkNumber.setVisibility(View.INVISIBLE);
      mEditPermissions.setVisibility(View.INVISIBLE);
    }
    
    isEditUser = false;
    String userNameString = null;
    String action = null;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      userNameString = extras.getString("userName");
      action = extras.getString("action");
    }

    if (userNameString == null) {
      // new user
      mUserProfile = new UserProfile();
      // The form becomes admin setup only when no admin profile is stored yet; otherwise the name
      // field stays empty and editable.
      if( Globals.getUserProfile(this, Globals.adminName) == null ) {
        // first login ever
        mUserProfile.UserName = Globals.adminName;
        // 0x7FFFFFFF sets all 31 non-sign bits of the mask, so the first admin starts with every
        // permission.
        mUserProfile.SecurityMask = 0x7FFFFFFF;
        mUserName.setText(Globals.adminName);
      }
    }
    else {
      // edit existing user
      isEditUser = true;

      UserProfile user = Globals.getUserProfile(this, userNameString);
      mUserProfile = user;

      // The key-encryption key is loaded before decrypting. An unchanged password then re-encrypts
      // in checkPasswords to the stored value and is accepted as is.
      CryptoUtils cryptoUtil = new CryptoUtils(null);
      cryptoUtil.LoadKeyEncryptionKey(this);

      mUserName.setText(user.UserName);
      mUserName.setEnabled(false);
      mUserName.setFocusable(false);
      mPassword.setText(cryptoUtil.DecryptString(user.Password));
      mConfirmPassword.setText(cryptoUtil.DecryptString(user.Password));
      mClerkNumber.setText(user.ClerkNumber);
    }

    // This covers both admin setup and editing the admin, so the admin name can never be changed
    // on this screen.
    if (mUserProfile.UserName.equals(Globals.adminName)) {
      mUserName.setEnabled(false);
      mUserName.setFocusable(false);
    }

    TextView button = (TextView) findViewById(R.id.save);
    button.setOnClickListener(submit_listener);
    button = (TextView) findViewById(R.id.cancel);
    button.setOnClickListener(cancel_listener);

    if (action != null && action.equals("CHANGE_PASSWORD")) {
      // Hiding Clerk Number textField
      View n = (View) mClerkNumber.getParent();
      n.setVisibility(View.GONE);
      
      // Hiding the edit permissions
      mEditPermissions.setVisibility(View.GONE);
    }
    
    // keep the soft keyboard hidden when the screen opens
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Globals.setTimeoutListener(this);
  }

  @Override
  public void onUserInteraction() {
    // Any touch or key press resets the shared idle-minute counter.
    Globals.timeoutMinutes = 0;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // While no admin exists yet, the lockout and timeout checks are skipped so the setup form
    // stays open.
    if( Globals.getUserProfile(this, Globals.adminName) != null ) {
      // not first log in ever
      if (Globals.lockedOut) {
        if (Globals.DEBUG) {
          Log.d(this.getClass().getName(), "locked out!");
        }
        finish();
      }
      else if (Globals.timedOut) {
        Globals.timedOut = false; // only want one, since we're starting another activity
        Intent intent = new Intent(this, UserLoginActivity.class);
        intent.putExtra("activity", "showPasswordLock");
        startActivity(intent); // no result needed from the lock screen
      }
    }
  }

  public void onViewEditPermissions(View view) {
    Intent intent = new Intent(this, PermissionsActivity.class);
    // "isAdmin" is added only for the admin account. The current mask is always sent so the
    // permissions screen starts from it.
    if (mUserProfile.UserName.equals(Globals.adminName)) {
      intent.putExtra("isAdmin", true);
    }
    intent.putExtra("securityMask", mUserProfile.SecurityMask);
    startActivityForResult(intent, REQUEST_SECURITY_PROFILE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {

    case REQUEST_SECURITY_PROFILE:
      if (resultCode == RESULT_OK) {
        // The mask is replaced only on RESULT_OK, falling back to the current value if the extra
        // is absent. It stays in memory until Save stores the profile.
        mUserProfile.SecurityMask = data.getIntExtra("securityMask", mUserProfile.SecurityMask);
      }
      break;
    }
  }

  private void processSubmit() {
    // The clerk number is copied first so both the add and the update paths store it.
    mUserProfile.ClerkNumber = mClerkNumber.getText().toString();
    if (isEditUser) {

      // user changed password
      if (checkPasswords(false)) {
        if (Globals.updateUser(this, mUserProfile)) {
          // When the edited account is the logged-in one, the session profile is swapped so the
          // new password and mask take effect at once.
          if (mUserProfile.UserName.equals(Globals.currentUser.UserName)) {
            Globals.currentUser = mUserProfile;
          }

          // The activity returns RESULT_OK and finishes only after the user dismisses the
          // confirmation.
          Utils.alert(mRes.getString(R.string.User_Updated), this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              setResult(RESULT_OK);
              finish();
            }
          });
        }
        else {
          Utils.alert(mRes.getString(R.string.Updating_User_Issue), this);
        }
      }
    }
    else {

      // new user
      String userName = mUserName.getText().toString().toLowerCase();

      // Only the admin name is exempt from the six-character minimum: "bob" is rejected,
      // "bobsmith" passes.
      if(! userName.equals(Globals.adminName)) {
        if (userName.length() < 6) {
          Utils.alert(mRes.getString(R.string.User_Name_Length_Warning), this);
          return;
        }
      }

      mUserProfile.UserName = userName;
      if (checkPasswords(true)) {
        // The duplicate-name check runs only after the password checks pass, so a bad password is
        // reported first.
        if (Globals.getUserProfile(this, mUserProfile.UserName) != null) {
          Utils.alert(mRes.getString(R.string.User_Name_Already_Exists), this);
        }
        else {
          if (Globals.addNewUser(this, mUserProfile)) {
            Utils.alert(mRes.getString(R.string.New_User_Added), this, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
              }
            });
          }
          else {
            Utils.alert(mRes.getString(R.string.Adding_New_User_Issue), this);
          }
        }
      }
    }
  }

  /**
   * Returns true only when both fields match, Utils.validatePassword accepts the text, and the
   * text does not contain the user name. On success it records the encrypted password, and every
   * failure shows an alert and returns false.
   */
  private boolean checkPasswords(boolean addUser) {
    boolean result = false;
    String pass = mPassword.getText().toString();
    String cPass = mConfirmPassword.getText().toString();
    if (!pass.equals(cPass)) {
      Utils.alert(mRes.getString(R.string.Passwords_Do_Not_Match), this);
    }
    else {

      // check password strength
      String userName = mUserName.getText().toString();
      // Both sides are lowercased, so user "jsmith01" with password "XJSmith01!" is rejected
      // because "xjsmith01!" contains "jsmith01".
      if (Utils.validatePassword(pass) && (pass.toLowerCase().contains(userName.toLowerCase()) == false)) {

        CryptoUtils cryptoUtil = new CryptoUtils(null);
        cryptoUtil.LoadKeyEncryptionKey(this);
        String encryptedPass = cryptoUtil.EncryptString(pass);

        if (addUser) {
          result = true;
          mUserProfile.Password = encryptedPass;
          updatePasswordExpiration();
        }
        else {

          // Passwords are compared in encrypted form. An unchanged password is accepted without
          // touching the history or the expiration.
          if (encryptedPass.equals(mUserProfile.Password)) {
            result = true;
          }
          else if (    (encryptedPass.equals(mUserProfile.Password1) == false) 
                    && (encryptedPass.equals(mUserProfile.Password2) == false)
                    && (encryptedPass.equals(mUserProfile.Password3) == false) 
                    && (encryptedPass.equals(mUserProfile.Password4) == false)) {
            // A new password must differ from the four previous ones, and the history then shifts
            // down by one. Current A with history B,C,D,E and new F becomes F with A,B,C,D, so E
            // is dropped.
            result = true;
            mUserProfile.Password4 = mUserProfile.Password3;
            mUserProfile.Password3 = mUserProfile.Password2;
            mUserProfile.Password2 = mUserProfile.Password1;
            mUserProfile.Password1 = mUserProfile.Password;
            mUserProfile.Password = encryptedPass;
            updatePasswordExpiration();
          }
          else {
            Utils.alert(mRes.getString(R.string.Password_Recent_Warning), this);
          }
        }
      }
      else {
        Utils.alert(mRes.getString(R.string.Password_Does_Not_Meet_Requirements), this);
      }
    }

    return result;
  }

  /**
   * Stores today's Julian day number as a string. If that throws, the error is printed and logged
   * and "0" is stored instead.
   */
  private void updatePasswordExpiration() {
    String dateString = null;
    try {
      dateString = Long.toString(Utils.getTodaysJulianDay());
    }
    catch (Exception e) {
      System.out.println("Exception: " + e.getMessage());
      Globals.logMessage(this, e.getMessage());
      dateString = "0";
    }

    mUserProfile.PasswordExpiration = dateString;
  }

  public void showPasswordPolicy(View v) {
    AlertDialog alert = CAWAlertDialog.buildAlertDialog(this)
      .setTitle(mRes.getString(R.string.Password_Policy))
      .setMessage(mRes.getString(R.string.Password_Policy_Message))
      .create();
    alert.show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent ev) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (mUserProfile.UserName.equals(Globals.adminName) && !isEditUser) {
        // must set a user name while logging in the first time, canceling
        // now will terminate the app
        Globals.lockedOut = true;
      }
    }
    // After the lockout flag is set, the key still goes to super so normal Back handling
    // continues.
    return super.onKeyDown(keyCode, ev);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the background drawable whenever a configuration change reaches this activity.
    getWindow().setBackgroundDrawableResource(R.drawable.background);
  }
}
