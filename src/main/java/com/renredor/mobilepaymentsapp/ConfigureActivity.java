/*
 * Shows a configuration menu whose entries depend on whether the app is registered, and guards the
 * Setup, Security, Maintenance and Feature Options screens behind bits of the current user's
 * SecurityMask. When the bit is set, the screen opens directly. Otherwise the activity saves the
 * current user in oldUser and opens UserLoginActivity with a login request code. onActivityResult
 * then checks the mask of whoever is now in Globals.currentUser and opens the screen with a paired
 * request code. When that screen returns, or the login fails, it puts oldUser back into
 * Globals.currentUser.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.base.BelbeRenBaseActivity;
import com.belberen.base.FeatureOptionsActivity;
import com.belberen.base.SecurityActivity;
import com.belberen.base.SetupActivity;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomIconifiedTextView;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.util.ArrayList;

public class ConfigureActivity extends CustomActionBarListActivity {
	
	/**
	 * Each guarded screen has a pair of codes: a login code whose result decides whether to open
	 * the screen, and a screen code whose result restores the saved user. Upgrade only triggers a
	 * menu reload.
	 */
	private static final int REQUEST_UPGRADE 			= 0;
	private static final int REQUEST_SECURITY_LOGIN 	= 1;
	private static final int REQUEST_MAINTENANCE_LOGIN 	= 2;
	private static final int REQUEST_FEATUREOPTIONS_LOGIN = 3;
	private static final int REQUEST_SECURITY 			= 4;
	private static final int REQUEST_MAINTENANCE 		= 5;
	private static final int REQUEST_FEATUREOPTIONS 	= 6;
	private static final int REQUEST_SETUP_LOGIN 		= 7;
	private static final int REQUEST_SETUP 				= 8;
	
	/**
	 * User who was active before a login prompt was shown; set just before UserLoginActivity
	 * starts, then restored and cleared to null when the login fails or the guarded screen
	 * returns.
	 */
	private UserProfile oldUser;
	
	private void addDarkLogo() {
	}

	
	/**
	 * Sets up the screen and loads the fields.
	 * @param savedInstanceState saved activity state
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Config);
		loadFields();
	}
	
	/**
	 * Clicks are matched by label text, so every string added here must be one that
	 * onListItemClick compares against; Back is always appended last with its icon.
	 */
	private void loadFields() {
        Resources res = getResources();
		ArrayList<String> items = new ArrayList<String>();
		
		if (!FeatureManager.isRegistered(this)) {
			//------- ITEMS SHOWN --IF NOT REGISTERED--	
			items.add(res.getString(R.string.Upgrade_App));
			items.add(res.getString(R.string.Get_Hardware));
			items.add(res.getString(R.string.Supported_Processors));
			items.add(res.getString(R.string.Setup));
		} else {
			//------- ITEMS SHOWN --IF REGISTERED--	
			items.add(res.getString(R.string.Feature_Options));
			items.add(res.getString(R.string.Setup));
			items.add(res.getString(R.string.Security));
			// The Peripheral Devices entry only exists for the "RBM" brand, so row positions
			// differ between brands.
			if (Globals.brand.equals("RBM"))
				items.add(res.getString(R.string.Peripheral_Devices));
			items.add(res.getString(R.string.Support));
			items.add(res.getString(R.string.Maintenance));
		}
		
        int N = items.size();
        // One extra slot for Back; for example, a registered non-RBM build has 5 items, so the
        // array holds 6 and Back sits at index 5.
        CustomIconifiedText[] _options = new CustomIconifiedText[N+1];
        
        for (int i = 0; i < N; ++i) {
        	_options[i] = new CustomIconifiedText(items.get(i), null);
        }
        
        _options[N] = new CustomIconifiedText(res.getString(R.string.Back), 
        		res.getDrawable(R.drawable.icon_back));
        CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
        setListAdapter(itla);
	}

	
	@Override 
	protected void onResume() {
        super.onResume();
    
        // Leaves the menu if the shared unregistered flag was set while another screen was in
        // front.
        if(BelbeRenBaseActivity.unregistered)
        	this.finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Text of the list item that was clicked
    	Intent myIntent = new Intent();
    	// Dispatch is by displayed text rather than position, because positions shift with
    	// registration state and brand.
    	String text = ((CustomIconifiedTextView)v).getText();
    	Resources res = getResources();
    	int mask;
    	    	
    	if (text.equals(res.getString(R.string.Supported_Processors))) {
    		Utils.showMerchantAccountInfo(this, -1);
    	}
    	else if (text.equals(res.getString(R.string.Setup))) {
    		mask = Globals.currentUser.SecurityMask;
    		// Setup needs bit 0x20000000; Security, Maintenance and Feature Options use 0x4000000,
    		// 0x8000000 and 0x10000000, and onActivityResult checks the same bits again.
    		if ((mask & 0x20000000) != 0)
    			startActivity(new Intent(this, SetupActivity.class));
    		else {
    			// Saved so it can be restored once the login fails or the opened screen returns.
    			oldUser = Globals.currentUser;
    			startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_SETUP_LOGIN);
    		}
    	}
    	else if (text.equals(res.getString(R.string.Security))) {
    		mask = Globals.currentUser.SecurityMask;
    		if ((mask & 0x4000000) != 0)
    			startActivity(new Intent(this, SecurityActivity.class));
    		else {
    			oldUser = Globals.currentUser;
    			startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_SECURITY_LOGIN);
    		}
    	}
    	else if (text.equals(res.getString(R.string.Support))) {
    		myIntent.setClass(this, com.belberen.base.SupportActivity.class);
    		startActivity(myIntent);
    	}
    	else if (text.equals(res.getString(R.string.Maintenance))) {
    		mask = Globals.currentUser.SecurityMask;
    		if ((mask & 0x8000000) != 0)
    			startActivity(new Intent(this, com.belberen.base.MaintenanceActivity.class));
    		else {
    			oldUser = Globals.currentUser;
    			startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_MAINTENANCE_LOGIN);
    		}
    	}
    	else if (text.equals(res.getString(R.string.Upgrade_App))) {
    		// Returns under REQUEST_UPGRADE, which reloads the menu so it matches the new
    		// registration state.
    		Utils.startUpgradeProcess(this, REQUEST_UPGRADE);
    	}
    	else if (text.equals(res.getString(R.string.Get_Hardware))) {
    		Utils.getHardwareProcess(this, -1);
    	}
    	else if (text.equals(res.getString(R.string.Feature_Options))) {
    		mask = Globals.currentUser.SecurityMask;
    		if ((mask & 0x10000000) != 0)
    			startActivity(new Intent(this, FeatureOptionsActivity.class));
    		else {
    			oldUser = Globals.currentUser;
    			startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_FEATUREOPTIONS_LOGIN);
    		}
    	}
    	else if (text.equals(res.getString(R.string.Peripheral_Devices))) {
			startActivity(new Intent(this, PeripheralDevicesActivity.class));
    	}
    	//Click for back
    	else if (text.equals(res.getString(R.string.Back))) {
    		this.finish();
    	}
    }
	
	// Opens the requested screen after a successful login and restores the previous user afterwards
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read after the login screen returns, so this is the mask of whoever is current now, not
		// of oldUser.
		int mask = Globals.currentUser.SecurityMask;
		switch(requestCode) {
		case REQUEST_UPGRADE:
			loadFields();	
			break;
		case REQUEST_MAINTENANCE_LOGIN:
			// Both a successful login and the Maintenance bit are needed; any other outcome puts
			// the previous user back.
			if ((resultCode == Activity.RESULT_OK)
					&& ((mask & 0x8000000) != 0)) {
				startActivityForResult(new Intent(ConfigureActivity.this, com.belberen.base.MaintenanceActivity.class), REQUEST_MAINTENANCE);
				// The timeout thread starts only if the saved user had no TimedLockout.
				if (!oldUser.TimedLockout)
					Globals.startTimeoutThread();
			} else if (oldUser != null) {
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_SECURITY_LOGIN:
			if ((resultCode == Activity.RESULT_OK)
					&& ((mask & 0x4000000) != 0)) {
				startActivityForResult(new Intent(ConfigureActivity.this, SecurityActivity.class), REQUEST_SECURITY);
				if (!oldUser.TimedLockout)
					Globals.startTimeoutThread();
			} else if (oldUser != null) {
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_FEATUREOPTIONS_LOGIN:
			if ((resultCode == Activity.RESULT_OK) 
					&& ((mask & 0x10000000) != 0)) {
				startActivityForResult(new Intent(ConfigureActivity.this, FeatureOptionsActivity.class), REQUEST_FEATUREOPTIONS);
				if (!oldUser.TimedLockout)
					Globals.startTimeoutThread();
			} else if (oldUser != null) {
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_SETUP_LOGIN:
			if ((resultCode == Activity.RESULT_OK)
					&& ((mask & 0x20000000) != 0)) {
				// Starting the screen for a result makes REQUEST_SETUP come back here, which is
				// where the saved user is restored.
				startActivityForResult(new Intent(this, SetupActivity.class), REQUEST_SETUP);
				if (!oldUser.TimedLockout)
					Globals.startTimeoutThread();
			} else if (oldUser != null) {
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		// The guarded screen has closed; these codes are only used on the login path, where
		// oldUser was saved first.
		case REQUEST_SECURITY:
		case REQUEST_MAINTENANCE:
		case REQUEST_FEATUREOPTIONS:
		case REQUEST_SETUP:
			if (oldUser != null) {
				// Stops the timeout thread only when the temporary user had TimedLockout and the
				// restored user did not, then hands control back to the previous user.
				if (Globals.currentUser.TimedLockout && !oldUser.TimedLockout)
					Globals.stopTimeoutThread();
				Globals.currentUser = oldUser;
				oldUser = null;
			}			
			break;
		}
	}

	
}
