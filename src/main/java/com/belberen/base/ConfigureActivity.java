/*
 * Builds the configuration menu and routes each choice to its screen, gating Setup, Security,
 * Maintenance and Feature Options on bits of the current user's SecurityMask. An unregistered
 * install sees upgrade, hardware, processor info and Setup; a registered one sees the management
 * entries, with Peripheral Devices only for the "RBM" brand. When a bit is missing, the current
 * user is saved in oldUser and UserLoginActivity runs. onActivityResult then opens the target
 * screen for a result, starts the timeout thread when needed, and restores the saved user once
 * that screen returns.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomIconifiedTextView;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.util.ArrayList;

public class ConfigureActivity extends CustomListActivity {
	
	/**
	 * Each login step and each gated screen has its own code, so onActivityResult can tell a
	 * finished login from a finished screen; REQUEST_UPGRADE only leads to a menu rebuild.
	 */
	private static final int REQUEST_UPGRADE = 0;	
	private static final int REQUEST_SETUP_LOGIN = 7;
	private static final int REQUEST_SETUP = 8;
	private static final int REQUEST_SECURITY_LOGIN = 1;
	private static final int REQUEST_SECURITY = 4;
	private static final int REQUEST_MAINTENANCE_LOGIN = 2;
	private static final int REQUEST_MAINTENANCE = 5;
    private static final int REQUEST_FEATUREOPTIONS_LOGIN = 3;
	private static final int REQUEST_FEATUREOPTIONS = 6;

	/**
	 * User who was logged in before a permission login replaced Globals.currentUser; null when no
	 * swap is pending.
	 */
	private UserProfile oldUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.string.Config);
		
		loadFields();	
	}
	
	private void loadFields() {
		Resources res = getResources();
		CustomIconifiedText[] _options;

		ArrayList<String> items = new ArrayList<String>();
		
		// The item set depends on registration, which is why the menu is rebuilt after the upgrade
		// flow returns.
		if (!FeatureManager.isRegistered(this)) {
			items.add(res.getString(R.string.Upgrade_App));
			items.add(res.getString(R.string.Get_Hardware));
			items.add(res.getString(R.string.Supported_Processors));
			items.add(res.getString(R.string.Setup));
		} else {
            items.add(res.getString(R.string.Feature_Options));
            items.add(res.getString(R.string.Setup));
			items.add(res.getString(R.string.Security));
			if (Globals.brand.equals("RBM"))
				items.add(res.getString(R.string.Peripheral_Devices));
            items.add(res.getString(R.string.Support));
			items.add(res.getString(R.string.Maintenance));			
		}

		int count = items.size();		
		// One extra slot holds Back, which always comes last; a registered non-RBM install has
		// five items plus Back, six entries in all.
		_options = new CustomIconifiedText[count + 1];
		
		for (int i = 0; i < count; i++) {
            _options[i] = new CustomIconifiedText(items.get(i), null);   				
        }
		
		_options[count] = new CustomIconifiedText(res.getString(R.string.Back), res.getDrawable(R.drawable.icon_back));

		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
		setListAdapter(itla);		
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so the menu also closes when the flag was set while another
		// screen was on top.
		if (BelbeRenBaseActivity.unregistered)
			finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent myIntent = new Intent();
		// Items are matched by their displayed text rather than position, because the list changes
		// with registration and brand; if two menu strings were equal, the first matching branch
		// would win.
		String text = ((CustomIconifiedTextView) v).getText();
		Resources res = getResources();
		if (text.equals(res.getString(R.string.Supported_Processors))) {
			Utils.showMerchantAccountInfo(this, -1);
		} else if (text.equals(res.getString(R.string.Setup))) {
			int mask = Globals.currentUser.SecurityMask;
			// 0x20000000: setup permission bit
			if ((mask & 0x20000000) != 0) {
				myIntent = new Intent(this, SetupActivity.class);
				startActivity(myIntent);
			} else {
				// The current user is saved before the login so the result handler can put it back
				// once Setup closes or the login fails.
				oldUser = Globals.currentUser;
				myIntent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(myIntent, REQUEST_SETUP_LOGIN);								
			}				
		} else if (text.equals(res.getString(R.string.Security))) {
			int mask = Globals.currentUser.SecurityMask;
			// 0x4000000: security permission bit
			if ((mask & 0x4000000) != 0) {
				myIntent = new Intent(this, SecurityActivity.class);
				startActivity(myIntent);
			} else {
				oldUser = Globals.currentUser;
				myIntent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(myIntent, REQUEST_SECURITY_LOGIN);								
			}				
		} else if (text.equals(res.getString(R.string.Support))) {
			myIntent.setClass(this, SupportActivity.class);
			startActivity(myIntent);
		} else if (text.equals(res.getString(R.string.Maintenance))) {
			int mask = Globals.currentUser.SecurityMask;
			// 0x8000000: maintenance permission bit
			if ((mask & 0x8000000) != 0) {
				myIntent = new Intent(this, MaintenanceActivity.class);
				startActivity(myIntent);
			} else {
				oldUser = Globals.currentUser;
				myIntent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(myIntent, REQUEST_MAINTENANCE_LOGIN);								
			}				
		} else if (text.equals(res.getString(R.string.Upgrade_App))) {
			// The upgrade flow reports back under REQUEST_UPGRADE, which rebuilds the menu.
			Utils.startUpgradeProcess(this, REQUEST_UPGRADE);
		} else if (text.equals(res.getString(R.string.Get_Hardware))) {
			Utils.getHardwareProcess(this, -1);
		} else if (text.equals(res.getString(R.string.Feature_Options))) {
			int mask = Globals.currentUser.SecurityMask;
			// 0x10000000: feature options permission bit
			if ((mask & 0x10000000) != 0) {
				myIntent = new Intent(this, FeatureOptionsActivity.class);
				startActivity(myIntent);
			} else {
				oldUser = Globals.currentUser;
				myIntent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(myIntent, REQUEST_FEATUREOPTIONS_LOGIN);								
			}				
		} else if (text.equals(res.getString(R.string.Peripheral_Devices))) {
			myIntent = new Intent(this, PeripheralDevicesActivity.class);
			startActivity(myIntent);
		} else if (text.equals(res.getString(R.string.Back))) {
			finish();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Intent myIntent;
    	// Taken from Globals.currentUser when the result arrives, not from the user who picked the
    	// item.
    	int mask = Globals.currentUser.SecurityMask;
    	switch (requestCode) {
    		case REQUEST_UPGRADE:
    			// Registration may have changed during the upgrade, so the menu is rebuilt from
    			// the current state.
    			loadFields();
    			break;
        	case REQUEST_SETUP_LOGIN:
        		// The target is opened for a result so its return reaches the restore branch
        		// below. The timeout thread starts only when the saved user did not have
        		// TimedLockout. A cancelled login, or a user still missing the bit, restores the
        		// saved user and opens nothing.
        		if (resultCode == RESULT_OK && (mask & 0x20000000) != 0) {
        			myIntent = new Intent(this, SetupActivity.class);
        			startActivityForResult(myIntent, REQUEST_SETUP);
        			if (!oldUser.TimedLockout)
        				Globals.startTimeoutThread();
        		} else if (oldUser != null) {
        			Globals.currentUser = oldUser;
        			oldUser = null;
        		}
        		break;
        	case REQUEST_SETUP:
        	case REQUEST_SECURITY:
        	case REQUEST_MAINTENANCE:
        	case REQUEST_FEATUREOPTIONS:
        		if (oldUser != null) {
        			// Stops the timeout thread only in the case where the login could have started
        			// it: the temporary user has TimedLockout and the saved user does not. The
        			// saved user then becomes current again.
        			if (Globals.currentUser.TimedLockout && !oldUser.TimedLockout)
        				Globals.stopTimeoutThread();
        			Globals.currentUser = oldUser;
        			oldUser = null;
        		}
        		break;
    		case REQUEST_SECURITY_LOGIN:
        		// Same pattern as Setup, using the 0x4000000 bit and REQUEST_SECURITY for the
        		// opened screen.
        		if (resultCode == RESULT_OK && (mask & 0x4000000) != 0) {
        			myIntent = new Intent(this, SecurityActivity.class);
        			startActivityForResult(myIntent, REQUEST_SECURITY);
        			if (!oldUser.TimedLockout)
        				Globals.startTimeoutThread();
        		} else if (oldUser != null) {
        			Globals.currentUser = oldUser;
        			oldUser = null;
        		}
        		break;
    		case REQUEST_MAINTENANCE_LOGIN:
        		// Same pattern, using the 0x8000000 bit and REQUEST_MAINTENANCE.
        		if (resultCode == RESULT_OK && (mask & 0x8000000) != 0) {
        			myIntent = new Intent(this, MaintenanceActivity.class);
        			startActivityForResult(myIntent, REQUEST_MAINTENANCE);
        			if (!oldUser.TimedLockout)
        				Globals.startTimeoutThread();
        		} else if (oldUser != null) {
        			Globals.currentUser = oldUser;
        			oldUser = null;
        		}
        		break;
            case REQUEST_FEATUREOPTIONS_LOGIN:
                // Same pattern, using the 0x10000000 bit and REQUEST_FEATUREOPTIONS.
                if (resultCode == RESULT_OK && (mask & 0x10000000) != 0) {
                    myIntent = new Intent(this, FeatureOptionsActivity.class);
                    startActivityForResult(myIntent, REQUEST_FEATUREOPTIONS);
                    if (!oldUser.TimedLockout)
                        Globals.startTimeoutThread();
                } else if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }
                break;
    	}    	
    }
    
}
