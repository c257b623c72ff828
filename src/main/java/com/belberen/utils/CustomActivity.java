/*
 * Ties each screen into a shared inactivity timeout: it registers itself with Globals on start,
 * zeroes Globals.timeoutMinutes on every user touch, and on resume either closes itself when
 * locked out or opens the login screen in password-lock mode after a timeout.
 */
package com.belberen.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.base.UserLoginActivity;

/**
 * Parent of all activities used in the BelbeRen payment module
 * 
 */
public class CustomActivity extends Activity {
	@Override
	protected void onStart(){
		super.onStart();
		Globals.setTimeoutListener(this);
	}

	@Override
	public void onUserInteraction(){
		Globals.timeoutMinutes = 0;  
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.isApplicationAlive();
		if (Globals.DEBUG) Log.d("TEST", "ON RESUME!!!!!!!!!!!!!");
		if (Globals.lockedOut){
			if (Globals.DEBUG) Log.d(this.getClass().getName(), "locked out!");
			finish();
		} else if (Globals.timedOut) {
			// Clear the flag before launching the lock screen so a later resume does not open a
			// second one.
			Globals.timedOut = false;
			Intent userLoginIntent = new Intent(this, UserLoginActivity.class);
			userLoginIntent.putExtra("activity", "showPasswordLock");
			this.startActivity(userLoginIntent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawableResource(R.drawable.background);  // updates the drawable so that there is always a background
	}
}
