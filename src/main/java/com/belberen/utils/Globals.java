package com.belberen.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.R;
import com.belberen.base.UserLoginActivity;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.GPS;
import com.belberen.deviceutils.PrintQueue;
import com.belberen.nfc.NFCUtils;

import java.util.Vector;

/**
 * Holds process-wide static state, plus thin wrappers that lazily create the settings store, local
 * database and logger. The timeout thread reads and writes timeoutMinutes, timeoutLimit,
 * timeoutListener and timedOut from a background thread.
 */
public class Globals {

	// Tag used for Android logging
	private static final String TAG = "Globals";
	public static String NEWLINE = "\n"; // the newline character is not
											// constant across OS's

	private static Settings settings;
	private static Logger logger = new Logger();
	/**
	 * Created by the first accessor that finds it null, using that caller's context. Later calls
	 * reuse it whatever context they pass. initSettings always replaces it.
	 */
	private static DBAdapter db = null;

	public static GPS gps;
	public static UserProfile currentUser = null;
	public static String hardwareId;
	public static boolean DEBUG = false;
	public static int numberOfDecimals = 2;

	public static boolean taxIncludedInSaleAmount = true;
	public static boolean avsSupported = true;
	public static String brand = "";
	public static String adminName = "admin";
	/**
	 * Used where no context is passed: deleteAllDatabases, resetTimeout and the timeout toast. It
	 * must be set before any of those run.
	 */
	public static Context context = null;
	public static float screenDensity = 1.0f;
	public static VersionedBluetoothAdapter btAdapter = null;
	public static BluetoothReceiver bluetoothReceiver = null;
	public static int bluetoothStatus = -1;
	public static int BT_SECURE_OFF = 0;
	public static int BT_SECURE_ON = 1;
	public static boolean isRKIComplete = true;
	public static boolean isPeripheralConfigComplete = true;
	public static boolean peripheralConfigPerformed = false;
	public static boolean isUpdatePeripheralComplete = false;
	public static boolean updateTaxes = true;
	public static boolean FREEMIUM_DISABLED = false;
	
	/**
	 * Checks if password lock screen is active
	 */
	public static boolean lockedOut = false;
	
	/**
	 * Checks if time is out
	 */
	public static boolean timedOut = false;
	
	/**
	 * The number of minutes before timed out
	 */
	public static int timeoutLimit = 15;
	
	/**
	 * The number of minutes elapsed since the timer was last reset
	 */
	public static int timeoutMinutes = 0;
	
	/**
	 * The Thread used to time out
	 */
	private static volatile Thread timeoutThread;

	/**
	 * the activity to callback to when the app times out
	 */
	public static Activity timeoutListener;

	/**
	 * Sets the theme and the content view of the activity.
	 * 
	 * @param act
	 *            The activity
	 * @param title
	 *            the title string resource. If this is 0 or less the title
	 *            will not be set on the activity
	 * @param contentLayout
	 *            the layout ID for the layout the activity should use
	 */
	public static void setCustomTheme(Activity act, int title,
			int contentLayout) {
		setCustomTheme(act, title, contentLayout, false);
	}

	/**
	 * Sets the theme and the content view of the activity.
	 * 
	 * @param act
	 *            The activity
	 * @param title
	 *            the title string resource. If this is 0 or less the title
	 *            will not be set on the activity
	 * @param contentLayout
	 *            the layout ID for the layout the activity should use
	 * @param useActionBar
	 *            whether to use the action bar instead of a custom title
	 */
	public static void setCustomTheme(Activity act, int title,
			int contentLayout, boolean useActionBar) {
		// SetPay is matched ignoring case. This branch always applies an action-bar theme and
		// ignores both useActionBar and title.
		if (brand.equalsIgnoreCase("SetPay")) {

			// If in test mode, use test mode theme override

			if (getSettingInt(act, "HostNameIndex") == 0)
				act.setTheme(R.style.CustomThemeWithActionBar);
			else
				act.setTheme(R.style.SetPayTestModeCustomThemeWithActionBar);

			act.getWindow();
			act.setContentView(contentLayout);
		} else {

			// Disable actionbar mode for RBM
			if (brand.equals("RBM"))
				useActionBar = false;

			boolean isHoneyComb = false;
			// The action bar APIs used below need API level 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				isHoneyComb = true;
			}

			// requestWindowFeature must run before setContentView, because Android rejects window
			// features requested after content is added.
			if (!useActionBar || !isHoneyComb) {
				act.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			}

			Window window = act.getWindow();
			if (!brand.equals("SetPay")) {
				window.setBackgroundDrawableResource(R.drawable.background);
			} else {
				window.setBackgroundDrawableResource(R.drawable.textfield_default);
			}

			// The theme is set before setContentView so the inflated layout picks it up.
			if (useActionBar && isHoneyComb) {
				act.setTheme(R.style.CustomThemeWithActionBar);
			} else {
				act.setTheme(R.style.CustomTheme);
			}

			act.setContentView(contentLayout);

			if (useActionBar && isHoneyComb) {
				// A title of 0 or less is skipped, leaving the activity's default title.
				if (title > 0) {
					act.setTitle(act.getResources().getString(title));
				}
			} else {
				// The custom title layout can only be installed after setContentView, and only
				// because FEATURE_CUSTOM_TITLE was requested above.
				window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
				if (title > 0) {
					((TextView) act.findViewById(R.id.title)).setText(act.getResources().getString(title));
				}
			}

			if (useActionBar && isHoneyComb) {
				// Runs only on the path that set CustomThemeWithActionBar above.
				ActionBar actionBar = act.getActionBar();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.topbanner));
			}
		}
	}

	/**
	 * Hides the keyboard on the passed in activity. Since this is a static
	 * helper method an Activity needs to be passed in.
	 * 
	 * @param act
	 *            The activity
	 */
	public static void hideKeyboard(Activity act) {
		// The current layout must contain R.id.base_relativeLayout, or view is null and the next
		// calls throw.
		View view = act.findViewById(R.id.base_relativeLayout);
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder binder = view.getApplicationWindowToken();
		// The token is null while the view is not attached to a window, and then there is nothing
		// to hide.
		if (binder != null) {
			imm.hideSoftInputFromWindow(binder, 0);
		}
	}

	/**
	 * Generates a hardware ID for the device on which we are running and
	 * stores it in hardwareId
	 * 
	 * @param context
	 *            app context
	 */
	public static void generateHardwareId(Context context) {
		// getDeviceId can return null, for example on devices without telephony. Build.SERIAL is
		// then used, and ANDROID_ID only if reading the serial throws.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		hardwareId = manager.getDeviceId();

		if (hardwareId == null) {
			try {
				hardwareId = Build.SERIAL;
			} catch (Exception e) {
				e.printStackTrace();
				// Secure.ANDROID_ID will get unique id only for devices
				// which
				// don't have IMEI & work with phones & tablets.
				hardwareId = android.provider.Settings.Secure.getString(context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
		}

		if (Globals.DEBUG) {
			Log.d(TAG, "hardwareId = " + hardwareId);
		}
	}

	/**
	 * Initializes global settings, database & feature manager
	 * 
	 * @param context
	 */
	public static void initSettings(Activity context) {
		Globals.context = context.getApplicationContext();
		// generate a hardware ID for this device
		generateHardwareId(context);

		// Always builds fresh adapter and settings objects, replacing any created lazily earlier.
		// The masks are read only after settings exists; a missing or non-numeric value gives mask
		// 0.
		db = new DBAdapter(context);
		settings = new Settings(context);
		FeatureManager.setFeatureMask(context, Globals.getSettingInt(context, "FeatureMask"));
		ProcessorInfo.setProcessorInfoMask(context, Globals.getSettingInt(context, "ProcessorInfoMask"));
	}

	/**
	 * Clears cached settings, feature mask & processor info mask
	 * 
	 */
	public static void reInitSettings(Context context) {
		// settings must already exist. initSettings or any setting accessor creates it.
		settings.clearSettings();
		FeatureManager.setFeatureMask(context, 0);
		ProcessorInfo.setProcessorInfoMask(context, 0);
	}

	public static boolean init(Context context) {
		// Maintenance may throw SQLiteDatabaseCorruptException. Every other outcome returns true.
		checkMaintenance(context);

		// initialise NFC adapter
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && FeatureManager.isRegistered(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
			NFCUtils.mNFCAdapter = NfcAdapter.getDefaultAdapter(context);

		// uploads left pending by an earlier run are sent again
		if (CashUploadQueue.isEmpty())
			CashUploadQueue.loadTransactionsFromDb(context);
		return true;
	}

	public static void checkMaintenance(Context context) {
		if (Globals.DEBUG)
			Log.d(Globals.class.getName(), "checking maintenance...");

		String last = getSetting(context, "LastMaintenance");
		// On first run today's date is stored, so no maintenance runs on that first day.
		if (last.equals("")) {
			last = Utils.getDate();
			updateSetting(context, "LastMaintenance", last);
		}

		String today = Utils.getDate();
		if (!Utils.isSameDay(last, today)) {
			try {
				MaintenanceManager.runDailyMaintenance(context);
				logMessage(context, "Running Maintenance!" + Utils.getDateTime());
			} catch (Exception e) {
				if (Globals.DEBUG)
					Log.d(Globals.class.getClass().getName(), "Caught DB Exception!!!!");
				// Only a corrupt-database error reaches the caller. Any other failure is
				// swallowed, and the log line above is then not written.
				if (e instanceof SQLiteDatabaseCorruptException) {
					throw (SQLiteDatabaseCorruptException) e;
				}
			}
		}
	}

	public static void cleanup(Context context) {
		if (Globals.DEBUG)
			Log.d(Globals.class.getName(), "Cleaning up CHARGE Anywhere");

		PrintQueue.purgePrintQueue();
		CashUploadQueue.purgeCashUploadQueue();

		// Any exception here, including one from bluetoothReceiver being null, is logged and does
		// not prevent the timeout thread from being stopped below.
		try {
			DeviceUtils.disconnectAllPeripheralDevices();
			bluetoothReceiver.clearAll();
		} catch (Exception e) {
			logMessage(context, "Error closing bluetooth");
			logMessage(context, e.getMessage());
			if (DEBUG)
				Log.d(context.getClass().getName(), e.toString());
			e.printStackTrace();
		}

		stopTimeoutThread();
	}

	public static void deleteAllDatabases() {
		if (db == null) {
			// Uses the static context field, so that field must be set if no accessor has created
			// db yet.
			db = new DBAdapter(context);
		}
		db.deleteAllTables();
	}

	public static String getAllSettings(Context context) {
		if (settings == null) {
			settings = new Settings(context);
		}
		return settings.getAllSettings(context);
	}

	public static String getSetting(Context context, String setting) {
		if (settings == null) {
			settings = new Settings(context);
		}
		return settings.getSetting(setting);
	}

	/**
	 * Non-numeric values such as "abc" give 0. The parse error is only printed.
	 */
	public static int getSettingInt(Context context, String setting) {
		int s = 0;
		try {
			s = Integer.parseInt(getSetting(context, setting));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static boolean isSettingOn(Context context, String setting) {
		boolean b = false;
		try {
			if (Integer.parseInt(getSetting(context, setting)) == 0) {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	public static void updateSetting(Context context, String setting, String value) {
		if (settings == null) {
			settings = new Settings(context);
		}
		settings.updateSetting(setting, value);
	}

	public static void logMessage(Context context, String message) {
		if (logger == null) {
			logger = new Logger();
		}
		logger.logMessage(context, message);
	}

	public static void logLogin(Context context) {
		if (logger == null) {
			logger = new Logger();
		}
		logger.logLogin(context);
	}

	public static String getTrace(Context context) {
		if (logger == null) {
			logger = new Logger();
		}
		return logger.getTrace(context);
	}

	public static String getLoginTrace(Context context) {
		if (logger == null) {
			logger = new Logger();
		}
		return logger.getLoginTrace(context);
	}

	public static void clearTrace(Context context) {
		if (logger == null) {
			logger = new Logger();
		}
		logger.clearTrace(context);
	}

	public static void clearLoginTrace(Context context) {
		if (logger == null) {
			logger = new Logger();
		}
		logger.clearLoginTrace(context);
	}

	/**
	 * Returns the host address for the current host index
	 * 
	 * @return the host address for the current host index
	 */
	public static String getHostAddress(Context context) {
		// A non-numeric HostNameIndex selects entry 0. An index past the end of hostNames throws
		// ArrayIndexOutOfBoundsException.
		return SettingsConstants.hostNames[getSettingInt(context, "HostNameIndex")];
	}

	public static String[] getAllUserNames(Context context) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.getAllUserNames();
	}

	public static boolean addNewUser(Context context, UserProfile user) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.addNewUser(user);
	}

	public static boolean updateUser(Context context, UserProfile user) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.updateUser(user);
	}

	public static boolean deleteUser(Context context, long rowId) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.deleteUser(rowId);
	}

	/**
	 * Gets the user profile from the local database for this username
	 * 
	 * @param userName
	 *            the username to get the profile for
	 * @return the UserProfile object for this username
	 */
	public static UserProfile getUserProfile(Context context, String userName) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.getUserProfile(userName);
	}

	/**
	 * Gets all of the local transactions stored in the database that match the
	 * specified type and stores them in the Vector passed in.
	 * 
	 * @param trans
	 *            the Vector to store the transactions in
	 * @param transType
	 *            the transaction type we are looking for
	 * @return the int array returned by the database
	 */
	public static int[] getAllTransactions(Context context, Vector<Transaction> trans, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.getAllTransactions(context, trans, transType);
	}

	/**
	 * Gets all of the local transactions stored in the database that match the
	 * specified type and stores them in the Vector passed in.
	 * 
	 * @param context
	 *            The application context
	 * @param trans
	 *            the Vector to store the transactions in
	 * @param transType
	 *            the transaction type we are looking for
	 * @param crypto
	 *            the CryptoUtils object to use for decryption of transactions
	 * @return the int array returned by the database
	 */
	public static int[] getAllTransactions(Context context, Vector<Transaction> trans, String transType,
			CryptoUtils crypto) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.getAllTransactions(trans, transType, crypto);
	}

	public static Transaction getLastTransaction(Context context) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.getLastTransaction(context);
	}

	/**
	 * Deletes all of the signatures for transactions matching the specified
	 * type. Stops at the first signature that could not be deleted.
	 * 
	 * @param context
	 *            the application context
	 * @param transType
	 *            the type of transactions to delete the signatures for
	 * @return true if the signatures were successfuly deleted, false otherwise
	 */
	public static boolean deleteAllSignaturesForTransactions(Context context, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}

		boolean result = true;

		// retrieve all trans of type transType
		Vector<Transaction> trans = new Vector<Transaction>();
		db.getAllTransactions(context, trans, transType);

		// delete all signatures associated with the transactions, by looking up
		// their hashes
		for (Transaction tran : trans) {
			result = SignatureUtils.deleteSignature(tran.getTransactionHash());
			if (result == false) {
				break;
			}
		}

		return result;
	}

	public static boolean deleteAllTransactions(Context context, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.deleteAllTransactions(transType);
	}

	public static boolean deleteTransaction(Context context, long rowId) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.deleteTransaction(rowId);
	}

	public static boolean updateTransaction(Context context, long rowId, Transaction trans, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.updateTransaction(context, rowId, trans, transType);
	}

	public static int findTransaction(Context context, Transaction trans, String transId, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.findTransaction(context, trans, transId, transType);
	}

	public static boolean updateTransactionTypes(Context context, String oldTransType, String newTransType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.updateTransactionTypes(oldTransType, newTransType);
	}

	/**
	 * Inserts the transaction into the local transactions table with the
	 * specified transaction type
	 * 
	 * @param trans
	 *            transaction to add to the database
	 * @param transType
	 *            type of the transaction
	 * @return long id returned by the database for the added transaction
	 */
	public static long addNewTransaction(Context context, Transaction trans, String transType) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.addNewTransaction(context, trans, transType);
	}

	/**
	 * Inserts the transaction into the local transactions table with the
	 * specified transaction type
	 * 
	 * @param context
	 *            the application context
	 * @param trans
	 *            transaction to add to the database
	 * @param transType
	 *            type of the transaction
	 * @param crypto
	 *            The CryptoUtils object to use for encryption
	 * @return long id returned by the database for the added transaction
	 */
	public static long addNewTransaction(Context context, Transaction trans, String transType, CryptoUtils crypto) {
		if (db == null) {
			db = new DBAdapter(context);
		}
		return db.addNewTransaction(trans, transType, crypto);
	}

	
	public static void setTimeoutListener(Activity act){
		timeoutListener = act;
	}
	
	/**
	 * Resets the timer back to 0
	 */
	public static void resetTimeout(){
		// Stopping before starting keeps only one timeout thread counting. lastLoginTime is stored
		// as epoch milliseconds through the static context.
		timeoutMinutes = 0;
		updateSetting(context, "lastLoginTime", "" + System.currentTimeMillis());
		stopTimeoutThread();
		startTimeoutThread();
	}
	
	public static void startTimeoutThread(){
		// Counts whole minutes of sleep. With timeoutLimit 15 the timeout fires on the 15th tick,
		// about 15 minutes after start. Every path ends the thread after its first timeout, so
		// resetTimeout must start a new one. A thread still counting is stopped first.
		stopTimeoutThread();
		timeoutThread = new Thread(){
			@Override
			public void run(){
				try{
					while(true){
						if(Globals.DEBUG){
							Log.d("Globals", "Sleeping...");
						}
						// stopTimeoutThread interrupts this sleep. The InterruptedException is
						// caught below and ends the thread.
						sleep(60000);
						if(Globals.timeoutThread != this){
							break;
						}
						Globals.timeoutMinutes++;
						
						// timeoutLimit is read on every tick, so setTimeoutLimit affects a running
						// thread. A limit of 1 or less fires on the first tick.
						if(Globals.timeoutMinutes >= Globals.timeoutLimit){
							if(Globals.DEBUG){
								Log.d("Globals", "Time Out");
							}
							
							Globals.timeoutMinutes = 0;
							
							if(Globals.timeoutListener != null){
								if(Globals.DEBUG){
									Log.d("Globals", "Time Out Not Null");
								}
								// Only an activity with window focus gets the lock screen or the
								// SetPay exit. Otherwise timedOut is set instead.
								if(Globals.timeoutListener.hasWindowFocus()){
									if(Globals.DEBUG){
										Log.d("Globals", "Time Out Active");
									}
									
									// Kill SetPay after showing a notice
									
									if (brand.equalsIgnoreCase("SetPay"))
									{
										Globals.timeoutListener.setResult(-12);
										
										Globals.timeoutListener.runOnUiThread(new Runnable() { 
											public void run() { 
												Toast.makeText(Globals.context, Globals.context.getString(R.string.Logout_time_limit_exceeded), Toast.LENGTH_LONG).show(); 
										}
										});
										
										 // The process is killed 3 seconds later so the toast has
										 // time to show first.
										 Handler handler = new Handler(Looper.getMainLooper());
										 handler.postDelayed(new Runnable() {
										   public void run() {
												android.os.Process.killProcess(android.os.Process.myPid());
										   }
										 }, 3000);
										 return;
									}
									
									// This path leaves timedOut unchanged.
									Intent i = new Intent(timeoutListener, UserLoginActivity.class);
									i.putExtra("activity", "showPasswordLock");
									timeoutListener.startActivity(i);
									break;
								}
							}
							if(Globals.DEBUG){
								Log.d("Globals", "Time Out Not Active");
							}
							// Reached when there is no listener or the listener lacks window
							// focus.
							Globals.timedOut = true;
							break;
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		timeoutThread.start();
	}
	
	public static void stopTimeoutThread(){
		// Does nothing when no thread was started. Clearing the field lets resetTimeout start a
		// fresh thread.
		if(timeoutThread != null){
			if(timeoutThread.isAlive()){
				timeoutThread.interrupt();
			}
			timeoutThread = null;
		}
	}
	
	private static final String CA_PENDING_TRANSACTION = "ca_pending_transaction";
	private static final String PENDING_TRANSACTION_KEY = "pending_transaction_key";
	
	/**
	 * Only one pending transaction is kept, so storing another overwrites it. commit writes
	 * synchronously before returning. The toString output must be readable by
	 * Transaction.loadString in getPendingTransaction.
	 */
	public static void storePendingTransaction(Context context, Transaction trans){
		SharedPreferences prefs = context.getSharedPreferences(
				CA_PENDING_TRANSACTION, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PENDING_TRANSACTION_KEY, trans.toString());
		prefsEditor.commit();
	}
	
	public static Transaction getPendingTransaction(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences(CA_PENDING_TRANSACTION, Context.MODE_PRIVATE);

		// Null when nothing is stored, and the method then returns null.
		String transString = prefs.getString(PENDING_TRANSACTION_KEY, null);
		
		Transaction trans = null;
		
		if(transString != null){
			trans = new Transaction();
			trans.loadString(transString);
		}
		
		return trans;
	}
	
	public static void clearPendingTransaction(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				CA_PENDING_TRANSACTION, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Clears the whole preferences file, which holds only the pending transaction key.
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	public static void isApplicationAlive(){
		// Kills the process, without running cleanup, when no user is logged in.
		if(currentUser == null){
			killApplicationProcess();
		}
	}
	
	/**
	 * Kills the current application process
	 */
	public static void killApplicationProcess(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Sets the number of minutes before password lock screen is activated
	 */
	public static void setTimeoutLimit(int minutes){
		// No range check is made. A running timeout thread picks up the new value on its next
		// tick.
		timeoutLimit = minutes;
	}
}
