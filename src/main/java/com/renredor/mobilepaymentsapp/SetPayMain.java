/*
 * Acts as the launcher that chains the app's start-up screens. It sets the brand, names a fresh
 * log file, forces the labeling and receipt settings and seeds tax defaults, then sends an
 * unregistered install to registration and a registered one to user login. onActivityResult moves
 * the chain on by request code: registration leads to login, a successful login leads to the
 * startup screen, and that leads to the credit transaction screen. It finishes when registration
 * is missing, login fails or a child returns CLOSE_APP, and it keeps shared state in Globals and
 * the stored settings.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.belberen.base.ReportsActivity;
import com.belberen.base.RegistrationActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.UserProfile;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class SetPayMain extends Activity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to choose the
	 * next screen in the chain.
	 */
	private static final int	REQUEST_REGISTER				= 0;
	private static final int	REQUEST_PROCESS_TRANSACTION		= 1;
	private static final int	STANDARD_LAUNCH					= 2;
	private static final int	LOGIN_ADDNEWUSER				= 3;
	/**
	 * Result codes a child may return: CLOSE_APP ends this launcher from any step, and
	 * RETURN_BTRANS from the transaction screen ends it too.
	 */
	public static final int	CLOSE_APP	= -12;
	public static final int	RETURN_BTRANS	= 23;

	private int transactionType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Globals.brand = "SetPay";

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(System.currentTimeMillis()); 

		DateFormat format = new SimpleDateFormat("MM_dd_yy HH_mm_ss");

		Utils.flushLogCat();

		// Each launch builds its own log file name from the current time in the MM_dd_yy HH_mm_ss
		// pattern, so separate runs do not write to the same log.
		Utils.SetPayLogName = "SetPay_MainScreen_logs_" + format.format(gc.getTime()).toString() + ".txt";

		Globals.updateSetting(this, "PrivateLabeling", "0"); // "0" is on: the splash shows the SetPay logo
		Globals.updateSetting(this, "EmailCustomerReceipt", "0"); // "0" is on: the transaction view may mail receipts

		// Runs before the registration check, so the tax list is seeded even when the launcher
		// goes on to registration or closes.
		seedTaxDefaults(this);

		if(!FeatureManager.isRegistered(this))
		{
			Globals.currentUser = new UserProfile();

			// An empty ProfileName opens registration; a stored name on an unregistered install
			// makes the launcher report RESULT_OK and close without showing anything.
			if(Globals.getSetting(this, "ProfileName").equals(""))
			{
			    Intent myIntent = new Intent(this, RegistrationActivity.class);
				startActivityForResult(myIntent, REQUEST_REGISTER);
			}
			else
			{
				setResult(RESULT_OK);
				finish();
			}
		}
		else
		{
			if(!Globals.isSettingOn(this, "PrivateLabeling"))
				Globals.updateSetting(this, "PrivateLabeling", "0"); // "0" is on: the splash shows the SetPay logo

		    Intent i = new Intent(this, UserLoginActivity.class);
		    startActivityForResult(i, LOGIN_ADDNEWUSER);
		}
	}
	
	/** Seeds the tax list on the first start; external calls (BaseTransactionActivity) seed it too. */
	static void seedTaxDefaults(Context context) {
		/* code to update tax values/ tax name */
		int settingValue = Integer.parseInt(Globals.getSetting(context, "SetPayTaxDefaultChanged"));

		// The flag is parsed as an int, so a non-numeric value throws here; -1 resets TaxPercent
		// to four DEFAULT entries (0, 4, 10 and 21 percent), and then writing "2" keeps later
		// calls, including those from other screens, from resetting it again.
		if(settingValue == -1){
			new SetPayTax(Globals.getSetting(context, "TaxName"), Globals.getSetting(context, "TaxPercent"));
			Globals.updateSetting(context, "TaxPercent","0%`0`DEFAULT~4%`4.00`DEFAULT~10%`10.00`DEFAULT~21%`21.00`DEFAULT~") ;
			Globals.updateSetting(context, "SetPayTaxDefaultChanged", "2");
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		// Unknown ids return false so the platform can handle them.
		switch (item.getItemId())
		{
			case R.id.actionbar_device:
				startActivity(new Intent(SetPayMain.this, PeripheralDevicesActivity.class));
				break;
			case R.id.actionbar_transaction_list:
				startActivity(new Intent(SetPayMain.this, ReportsActivity.class));
				break;
			case R.id.actionbar_support:
                startActivity(new Intent(SetPayMain.this, com.belberen.base.SupportActivity.class));
				break;
			case R.id.actionbar_config:
				startActivity(new Intent(SetPayMain.this, ConfigureActivity.class));
					break;
			default:
				processed = false;
				break;
		}
		return (processed);
	}

	@Override	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(requestCode, resultCode, data);   	
    	
    	// finish() does not end this method, so it returns here after a child activity sends
    	// back CLOSE_APP.
    	if(resultCode == CLOSE_APP)
    	{
    		finish();
    		return;
    	}
    	   
		// Registration is checked again on every return, so any result other than CLOSE_APP still
		// closes the launcher when the install is not registered.
		if(!FeatureManager.isRegistered(this))
		{
			finish();
		}
		else
		{
			if(requestCode == REQUEST_REGISTER)
			{
				if(!Globals.isSettingOn(this, "PrivateLabeling"))
				{
					Globals.updateSetting(this, "PrivateLabeling", "0"); // "0" is on: the splash shows the SetPay logo
				}
				
			    Intent i = new Intent(this, UserLoginActivity.class);
			    startActivityForResult(i, LOGIN_ADDNEWUSER);
			}
			else if(requestCode == LOGIN_ADDNEWUSER)
			{	
				// Only RESULT_OK from login goes on to the startup screen; any other code closes
				// the launcher.
				if(resultCode == RESULT_OK) 
				{
					Intent i = new Intent(this, StartupActivity.class);
					startActivityForResult(i, STANDARD_LAUNCH);
				} 
				else
				{
					finish();
				} 
			}
	        else if(requestCode == STANDARD_LAUNCH || (requestCode == REQUEST_PROCESS_TRANSACTION && resultCode == RETURN_BTRANS)) 
	        {
   			 	Globals.timeoutLimit = com.belberen.utils.Utils.parseInt(Globals.getSetting(this, "loginTimeoutValue"));	
    			
		        // RETURN_BTRANS from the transaction screen ends the app. The startup screen's result
		        // opens the credit transaction screen.
		        if(requestCode == STANDARD_LAUNCH) 
		        {
		        	SettingsConstants.loadBins();
		    	    SettingsConstants.loadCardTypes();
		        	
		            Globals.lockedOut = false;
				
		            Intent myIntent = new Intent();
		            
		            transactionType = 1;
		            myIntent.setClass(this, CreditTransactionActivity.class);
					myIntent.putExtra("transactionType", transactionType);
		            // The credit screen gets the "ConnectDevices" action with transactionType 1,
		            // and its result comes back under REQUEST_PROCESS_TRANSACTION.
		            myIntent.setAction("ConnectDevices");
		            
		            startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
		        }
		        else
		        {
					finish();
		        }
	        }		    
		}
    }

	/**
	 * Connects every peripheral off the UI thread, then runs a peripheral update only if a swiper
	 * was found.
	 */
	private void connectAllDevices(){
		new Handler();

		Thread thread = new Thread(){
			@Override
			public void run() {

				if (Globals.DEBUG) Log.d("DEBUG", "connecting all devices");

				DeviceUtils.connectAllPeripheralDevices(SetPayMain.this, null, false);

				if(DeviceUtils.getSwiper() != null)
					DeviceUtils.doPeripheralUpdate(SetPayMain.this);
			}
		};

		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}	
}
