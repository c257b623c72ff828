/*
 * Base for non-list screens with the same support action bar setup and inactivity handling as the
 * list base. The theme is set before the content view, and the Action Bar background follows the
 * host and banner settings. Any user interaction resets the idle counter. On resume, unless the
 * screen was launched through an intent, it finishes when locked out or opens the password lock
 * after a timeout.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.belberen.utils.Globals;

//Base activity with the support Action Bar and timeout handling
public class CustomActivity extends ActionBarActivity {
	private final String Tag = getClass().getName();
	/**
	 * Subclasses set this to true to skip the lockout and timeout checks in onResume.
	 */
	protected boolean _isLaunchedThroughIntent = false;

	@Override
	protected void onStart() {
		super.onStart();		
		Globals.setTimeoutListener(this);
	}
	
	protected void setupActionBar(int titleId, int layoutId)
	{
		// Uses the default support action bar theme.
		setupActionBar(titleId, layoutId, R.style.CustomThemeWithSupportActionBar);
	}
	
    protected void setupActionBar(int titleId, int layoutId, int themeId)
    {
    	setTheme(themeId);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(false);
        
        determineActionBarTheme();
		
		bar.setIcon(getResources().getDrawable(R.drawable.icon_sup));

		bar.setTitle(titleId);		
		setContentView(layoutId);
    }
    
    protected void determineActionBarTheme()
    {
		ActionBar bar = getSupportActionBar();
		
		//Pick the Action Bar background from the host and banner settings
		if(Globals.getSettingInt(this, "HostNameIndex") == 0
				&& Globals.getSetting(this, "toggleTestModeBanners").equals("1"))
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		else
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.test_mode_banner)); 
    }

	 
    
	@Override
	public void onUserInteraction(){
		// Any touch or key input resets the shared idle counter to 0.
		Globals.timeoutMinutes = 0;
	}
	
	@Override 
    protected void onResume() {
        super.onResume();
        determineActionBarTheme();
        //Only run the lock checks on activities that are NOT launched from 
        //other intents
        if(!_isLaunchedThroughIntent)
        {
	        Globals.isApplicationAlive();
			
			if(Globals.DEBUG)
				Log.d(Tag, "ON RESUME!");
			
	    	if (Globals.lockedOut) {
	    		if (Globals.DEBUG)
	    			Log.d(getClass().getName(), "locked out!");
	    		finish();		
			} else if (Globals.timedOut) {
				// Cleared before the lock screen starts so it opens once per timeout.
				Globals.timedOut = false;
				Intent intent = new Intent(this,
						UserLoginActivity.class);
				intent.putExtra("activity", "showPasswordLock");
				startActivity(intent);
			}
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
