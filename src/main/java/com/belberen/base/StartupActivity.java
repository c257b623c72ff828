package com.belberen.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.GPS;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends Activity {
	/**
	 * Both the registration and demo-expired screens are started with this code, so
	 * onActivityResult treats their results the same way.
	 */
	private static final int REQUEST_REGISTRATION = 0;
	private static final int REQUEST_INITIAL_REG = 1;
	
	/**
	 * The timer and its task run setup() once on a background thread; onKeyDown and onDestroy
	 * cancel the timer so setup() cannot run after the activity is closed.
	 */
	private Timer setupTimer = new Timer();
	private TimerTask setupTask = new TimerTask() {
		public void run() {
			setup();
			// Cancelling the task after its single run keeps it from firing again.
			this.cancel();
		}
	};
	

	/**
	 * Compares two dotted version strings part by part as numbers. A missing or non-numeric part
	 * counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = versionPart(x, i);
			int q = versionPart(y, i);
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);
        
        Globals.initSettings(this);
        
	    Globals.setCustomTheme(this,R.string.apptitle, R.layout.startup_activity);
	    
	    // A PrivateLabeling value of 0 shows the splash and also lengthens the timer delay at the
	    // end of onCreate.
	    int pLabeling = Globals.getSettingInt(this, "PrivateLabeling");
	    if(pLabeling==0){
		    runOnUiThread(new Runnable() {
				public void run() {
					try{
						Bitmap sp = null;
						String[] files = fileList();
						
						// For the SetPay brand no stored image is read, so sp stays null and the
						// splash ImageView gets no bitmap.
						if(!Globals.brand.equalsIgnoreCase("SetPay")) {
							// "resellsp" is read only if it exists in the app's private files,
							// which avoids a FileNotFoundException from openFileInput.
							if(files!=null && Arrays.asList(files).contains("resellsp")){
								FileInputStream inputStream = openFileInput("resellsp");
								sp = BitmapFactory.decodeStream(inputStream);
								inputStream.close();
							}
						}
						ImageView img = (ImageView) findViewById(R.id.splashImage);
						img.setImageBitmap(sp);
						img.setVisibility(View.VISIBLE);
						(findViewById(R.id.progress_large)).setVisibility(View.GONE);
						((RelativeLayout)findViewById(R.id.startupBackground)).setBackgroundColor(Color.TRANSPARENT);
				    }catch(Exception e){
				    	e.printStackTrace();
				    }
				}
		   });	
	    }
		   
		String oldVersion = Globals.getSetting(this, "AppGrade").split(":")[0];	   
		int result=compareVersions("2.0.0.30", oldVersion);
		Log.d("com.belberen.belberen","update comparsion based check result value is:"+result);	
	    
	    Log.d("com.belberen.belberen","2.0.0.30");
	    Log.d("com.belberen.belberen",""+oldVersion);
	    
	    if(compareVersions("2.0.0.30", oldVersion) > 0)
	    {
	    	String fileName="merchantp";
	    	
	    	String fileToDeleteRaw=fileName+"_raw.png";
	    	String fileToDelete=fileName+".png";
	    	// Each deleteFile call has its own try so one failure does not skip the remaining
	    	// files; a missing file only makes deleteFile return false.
	    	try{
				deleteFile(fileToDeleteRaw);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	try{		 
				deleteFile(fileToDelete);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	// Clearing the in-memory logo and setting its width to 0 keeps the app from using the
	    	// image just deleted.
	    	DeviceUtils.merchantLogo = null;
			Globals.updateSetting(this, "MerchantLogoWidth", "0");
			
			Log.d("com.belberen.belberen","merchantLogo"+DeviceUtils.merchantLogo );	    	
			Log.d("com.belberen.belberen","merchantLogo width"+Globals.getSetting(this, "MerchantLogoWidth" ));

			
			// The same two-file deletion is repeated for the mono merchant logo and for both
			// reseller logos.
			fileName="merchantpmonoc";
	    	fileToDeleteRaw=fileName+"_raw.png";
	    	fileToDelete=fileName+".png";
	    	try{
				deleteFile(fileToDeleteRaw);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	try{		 
				deleteFile(fileToDelete);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	DeviceUtils.merchantLogo = null;
			Globals.updateSetting(this, "MerchantLogoWidth", "0");
			
			fileName="resellp";
	    	fileToDeleteRaw=fileName+"_raw.png";
	    	fileToDelete=fileName+".png";
	    	try{
				deleteFile(fileToDeleteRaw);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	try{		 
				deleteFile(fileToDelete);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	
	    	DeviceUtils.resellerLogo = null;
			Globals.updateSetting(this, "ResellerLogoWidth", "0");
			
			Log.d("com.belberen.belberen","resellerLogo"+DeviceUtils.resellerLogo );	    	
			Log.d("com.belberen.belberen","resellerLogo width"+Globals.getSetting(this, "ResellerLogoWidth" ));

			fileName="resellpmonoc";
	    	fileToDeleteRaw=fileName+"_raw.png";
	    	fileToDelete=fileName+".png";
	    	try{
				deleteFile(fileToDeleteRaw);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	try{		 
				deleteFile(fileToDelete);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	
	    	DeviceUtils.resellerLogo = null;
			Globals.updateSetting(this, "ResellerLogoWidth", "0");
		   
	    	Log.d("com.belberen.belberen","merchantLogo"+DeviceUtils.merchantLogo );	    	
			Log.d("com.belberen.belberen","merchantLogo width"+Globals.getSetting(this, "MerchantLogoWidth" ));
			Log.d("com.belberen.belberen","resellerLogo"+DeviceUtils.resellerLogo );	    	
			Log.d("com.belberen.belberen","resellerLogo width"+Globals.getSetting(this, "ResellerLogoWidth" ));
	    }
	    
	    if (   (Globals.isSettingOn(StartupActivity.this, "PrivateLabeling"))
        		&& (!Globals.brand.equals("RBM")) && (Globals.getSetting(StartupActivity.this,"LicenseKey").matches("\\w{4}-\\w{4}-\\w{4}"))) {
	    		// This repeats the version check from the logo cleanup, so the image download only
	    		// follows a cleanup.
	    		if(compareVersions("2.0.0.30", oldVersion) > 0)
	    		{
	    			final String channelCompanyId = Globals.getSetting(StartupActivity.this, "ChannelCompanyId");
			    	// The download and printer work run off the UI thread. AppGrade is raised to
			    	// the current version only after the images download and a printer-capable
			    	// device is found, so otherwise the cleanup and download repeat on the next
			    	// launch.
			    	new Thread(){
			    		public void run() {
			    			Context tmpContext = StartupActivity.this;
			    	   		boolean moveForward = Utils.downloadPrivateLabelImages(StartupActivity.this,channelCompanyId);	    			
			    	   		if(moveForward){
	    			
			    	   			//Generating Text Bytes for reprint later
			    	   			String Address="";
			    	   			PeripheralDevice peri = null;
			    	   			
			    	   			//Creating PeripheralDevice object for the configured printer
			    	   			Address = Globals.getSetting(tmpContext,"PrinterAddress");
						    	
			    	   			// An empty PrinterAddress means no printer is set up, so no
			    	   			// peripheral is created and AppGrade stays old.
			    	   			if(!Address.equals("")){			    		
			    	   				try {
			    	   					peri = DeviceUtils.getNewBTPeripheralDevice(tmpContext, Address,null, false);
						    	    	} catch (Exception e) {
						    	    		e.printStackTrace();
						    	    	}
			    	   			}
						    	
			    	   			//Checking peri
			    	   			if(peri!=null){
					    			if(peri!=null && peri.isPrinterCapable()){
					    				//Generate Text bytes
					    				Log.d("com.belberen.belberen","generate btyes for "+peri.getDeviceName());
					    				// The print bytes are prepared here so later reprints can
					    				// use them.
					    				peri.preparePrintBytes();
					    				//After bytes generated setting to the current app version
					    				Globals.updateSetting(tmpContext, "AppGrade", tmpContext.getResources().getString(R.string.appversion));
					    			}
					    		}
			    	   		}
	    					
			    	   		Log.d("com.belberen.belberen","merchantLogo"+DeviceUtils.merchantLogo );	    	
			    			Log.d("com.belberen.belberen","merchantLogo width"+Globals.getSetting(tmpContext, "MerchantLogoWidth" ));
			    			Log.d("com.belberen.belberen","resellerLogo"+DeviceUtils.resellerLogo );	    	
			    			Log.d("com.belberen.belberen","resellerLogo width"+Globals.getSetting(tmpContext, "ResellerLogoWidth" ));
			    	   		
			    		}
			    	}.start();
	    		}	    		
	    	}
		else if ((!Globals.isSettingOn(StartupActivity.this, "PrivateLabeling")) 
					&& (!Globals.brand.equals("RBM"))&& (Globals.getSetting(StartupActivity.this,"LicenseKey").matches("\\w{4}-\\w{4}-\\w{4}"))) {
			// Without private labeling there are no images to fetch, so the current version is
			// recorded at once.
			Globals.updateSetting(StartupActivity.this, "AppGrade", getResources().getString(R.string.appversion));
	    }
	          
	    // setup() starts 1000 ms after onCreate, plus 2000 ms more while the splash is shown.
	    setupTimer.schedule(setupTask,  pLabeling==0 ? 3000 : 1000);
	}

	/**
	 * Runs on the timer thread. Bluetooth setup is posted to the UI thread, while Globals.init and
	 * finishSetup() run on the calling thread.
	 */
	private void setup() {	
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// A density of 1.0 or less leaves Globals.screenDensity at whatever value it
					// already had.
					if(dm.density > 1.0){
						Globals.screenDensity = dm.density;
					}
					Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
					Globals.bluetoothReceiver = new BluetoothReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
					filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
					filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
					filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
					// The receiver is registered on the application context, not on this activity,
					// so it stays registered after this activity finishes.
					getApplicationContext().registerReceiver(Globals.bluetoothReceiver, filter);
				}
				catch (Exception e) {
					e.printStackTrace();
					Globals.logMessage(StartupActivity.this, "Error initializing Bluetooth Receiver");
					Globals.logMessage(StartupActivity.this, e.getMessage());
				}
			}
		});

		
		// If Globals.init fails, a database-corruption alert is shown; its click handler calls
		// init again on a new thread and continues with finishSetup() whatever the second init
		// returns.
		if (!Globals.init(this)) {
			runOnUiThread( new Runnable() {
				public void run() {
					Utils.alert(getResources().getString(R.string.DBCorruptionMessage), StartupActivity.this, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	new Thread() {
			            		public void run() {
			            			Globals.init(StartupActivity.this);
			            			finishSetup();
			            		}
			            	}.start();
			            }
			        });
				}
			});
		}
		else {
			finishSetup();
		}
	}
	
	/**
	 * Reached from the timer thread, or from a worker thread started by the alert's click handler. GPS is
	 * created on the UI thread either way.
	 */
	private void finishSetup() {
        runOnUiThread(new Runnable(){
			public void run() {
				// GPS is created only when the "Gps" setting is on.
				if (Globals.isSettingOn(StartupActivity.this, "Gps")) {
					Globals.gps = new GPS(StartupActivity.this);
				}
			}        	
        });
        
        int pLabeling = Globals.getSettingInt(StartupActivity.this, "PrivateLabeling");
	    // This is the same splash as in onCreate, except the SetPay check also skips the 2000 ms
	    // sleep.
	    if(pLabeling==0 && !Globals.brand.equalsIgnoreCase("SetPay")){
		    runOnUiThread(new Runnable() {
				public void run() {
					try{
						Bitmap sp = null;
						String[] files = fileList();
						
						if(files!=null && Arrays.asList(files).contains("resellsp")){
							FileInputStream inputStream = openFileInput("resellsp");
							sp = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
						}
						
						ImageView img = (ImageView) findViewById(R.id.splashImage);
						img.setImageBitmap(sp);
						img.setVisibility(View.VISIBLE);
						(findViewById(R.id.progress_large)).setVisibility(View.GONE);
						((RelativeLayout)findViewById(R.id.startupBackground)).setBackgroundColor(Color.TRANSPARENT);
				    }catch(Exception e){
				    	e.printStackTrace();
				    }
				}
		   });	
        	// The sleep blocks the timer or worker thread, not the UI thread, so the splash stays
        	// visible while the method waits.
        	Utils.Sleep(2000);
	    }
        
		if (!FeatureManager.isRegistered(this)) {
			// An unregistered user gets a fresh, empty UserProfile before either branch runs.
			Globals.currentUser = new UserProfile();
			//Registration is only started when the profile name is empty and the brand is not SetPay
			if (!Globals.getSetting(this, "ProfileName").equals("")
					|| Globals.brand.equalsIgnoreCase("SetPay")) {
				setResult(RESULT_OK);
				finish();
			} else {
				Intent intent = new Intent(this, RegistrationActivity.class);
				startActivityForResult(intent, REQUEST_REGISTRATION);
			}
		}
		else {
			String demoEx = Globals.getSetting(this, "DemoExpiration");
			// An empty DemoExpiration means no demo limit. Otherwise the stored number is compared
			// with Utils.getTodaysJulianDay(), and the demo stays valid through that day, e.g.
			// 2460000 ≥ 2459990 finishes normally.
			if (demoEx.equals("") || Long.parseLong(demoEx) >= Utils.getTodaysJulianDay()) {
				finish();
			}
			else {
				Intent intent = new Intent(this, DemoExpiredActivity.class);
				startActivityForResult(intent, REQUEST_REGISTRATION);
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(getClass().getName(), "onResume");
		super.onResume();
		
		// A global lockout closes this screen whenever it comes back to the foreground.
		if (Globals.lockedOut) {
			if (Globals.DEBUG) Log.d(getClass().getName(), "locked out!");
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Cancelling the timer first stops setup() from starting registration after the user
			// has backed out.
			setupTimer.cancel();
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		}
		
		return super.onKeyDown(keyCode, ev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the registration screen, with freemium enabled and ProfileName
		// still empty, can lead to the initial-registration screen; every other result is passed
		// back to the caller.
		if (requestCode == REQUEST_REGISTRATION 
				&& !Globals.FREEMIUM_DISABLED
				&& resultCode == RESULT_OK
				&& Globals.getSetting(this, "ProfileName").equals("")) 
		{
			// If registration did not take effect, the initial-registration screen is started. Its
			// result returns with REQUEST_INITIAL_REG, which falls to the final else and is passed
			// back.
			if (!FeatureManager.isRegistered(this)) {
				Intent intent = new Intent(this, InitialRegistrationActivity.class);
				startActivityForResult(intent, REQUEST_INITIAL_REG);
			}
			else {
				setResult(resultCode, data);
				finish();	
			}
		}
		else {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The window background is set again after each configuration change.
		getWindow().setBackgroundDrawableResource(R.drawable.background);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(getClass().getName(), "destory");
		setupTimer.cancel();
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
