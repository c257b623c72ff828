/*
 * Keeps the app's one printer and one swiper as static state, and builds, connects, swaps and
 * releases them from saved settings. connectAllPeripheralDevices and startAutoReconnect read the
 * saved address and connection type for each role, construct a device through the getNew*
 * factories and attach the caller's listener. savePeripheralDevices writes those settings back
 * from whatever is held. One object can fill both roles when the addresses match, so the
 * disconnect and remove paths compare references before disconnecting. USB access needs
 * initializeUSB first, which registers the permission receiver whose flag
 * getNewUSBPeripheralDevice polls; the held printer also gates receipt logo loading.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.belberen.utils.Globals;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.HashMap;

public class DeviceUtils {
	
	public static final String TAG = "DeviceUtils";
	
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	public static final int aRESELLER_MONOC_PADDING = 75;
	public static final int aMERCHANT_MONOC_PADDING = 125;
	public static final int aPOWERED_BY_MONOC_PADDING = 75;
	
	/**
	 * Both roles may refer to the same object when the swiper and printer share an address. The
	 * release methods compare references so a shared device is not disconnected twice or out from
	 * under the other role.
	 */
	private static PeripheralDevice mPrinter;
	private static PeripheralDevice mSwiper;
	
	private static UsbManager mManager;
	private static PendingIntent mUSBPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Written by mUsbReceiver on the thread that delivers broadcasts and read by the polling loop
	 * in getNewUSBPeripheralDevice on another thread, hence volatile.
	 */
	private static volatile boolean mPermissionApproved = false;
	
	/**
	 * Guards the receiver registration so cleanupUSB only unregisters after initializeUSB ran;
	 * getNewUSBPeripheralDevice checks it to initialize lazily.
	 */
	private static boolean mUSBInitialized = false;
	
	public static boolean isUSBInitialized() {
		return mUSBInitialized;
	}
	
	/**
	 * Must run before getAttachedUSBDevices or any permission request, since both use mManager and
	 * mUSBPermissionIntent, which stay null until this runs.
	 */
	public static void initializeUSB(Context context) {
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mUSBPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		mUSBInitialized = true;
	}
	
	/*
	 * Should be called within the OnDestroy() event
	 */
	public static void cleanupUSB(Context context) {
			try {
				// The flag is cleared before unregistering, so a failure there still leaves the
				// state marked uninitialized, and a second call does nothing.
				if( mUSBInitialized ) {
					mUSBInitialized = false;
					context.unregisterReceiver(mUsbReceiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Only ACTION_USB_PERMISSION is in the filter that initializeUSB registers, so the permission
	 * branch is the one that does work. A grant sets mPermissionApproved, which
	 * getNewUSBPeripheralDevice waits on.
	 */
	static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ) {
				// nothing to do on attach
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// nothing to do on detach
			}
			else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant that arrives without a device extra sets no flag, so the poller
                        // keeps waiting until it times out.
                        if(device != null){
                        	mPermissionApproved = true;
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
				}
			}
		}
	};
	
	/**
	 * Returns a display name only for the single vendor/product pair that
	 * getNewUSBPeripheralDevice also accepts; any other pair gives null, which
	 * getAttachedUSBDevices uses as its filter.
	 */
	private static String getKnownUSBDeviceName( int pVendor, int pProductID ) {
		String sDeviceName = null;
		if( pVendor == 2049 && pProductID == 2 ) {
			sDeviceName = "Magtek HID Swiper";
		}
		return sDeviceName;
	}
	
	/**
	 * @return Hashmap<key = Device Name String, USB Device UsbDevice>
	 */
	public static HashMap<String, UsbDevice> getAttachedUSBDevices( Context context ) {
		// Requires initializeUSB first, as mManager is null otherwise. Results are keyed by
		// display name, so two identical recognized devices collapse into one entry, the one
		// visited last. No devices, or none recognized, gives an empty map rather than null.
		HashMap<String, UsbDevice> results = new HashMap<String, UsbDevice>();
		HashMap<String, UsbDevice> deviceMap = mManager.getDeviceList();
		int count = deviceMap.size();
		if (count == 0) {
			Log.d("USB Utils", "No devices are connected!");
		} else {
			String[] keyNames = new String[count];
			deviceMap.keySet().toArray(keyNames);
			for (int i = 0; i < count; i++) {
				UsbDevice mDevice = deviceMap.get(keyNames[i]);
				int mVendorID = mDevice.getVendorId();
				int mProductID = mDevice.getProductId();
				String sKnownDeviceName = getKnownUSBDeviceName( mVendorID, mProductID );
				if( sKnownDeviceName != null ) {
					results.put(sKnownDeviceName, mDevice);
				}
			}
		}
		return results;
	}
	
	//////////////////////////////////////////////////////////////////
	////////////////////// Logo / Printing Methods ////////////////////
	//////////////////////////////////////////////////////////////////
	
	public static byte[] resellerLogo = null;
	/**
	 * Logo caches filled by loadReceiptLogos. Null means not loaded yet, so a failed or empty read
	 * is retried on the next call.
	 */
	public static byte[] merchantLogo = null;
	public static byte[] poweredByLogo = null;
	public static byte[] starMerchantLogo = null;
	public static byte[] resellerMonocLogo = null;
	public static byte[] merchantMonocLogo = null;
	public static byte[] poweredByMonocLogo = null;
	
	/**
	 * Loads each logo file from the app's private storage only while its field is null and only
	 * when a printer is held, sizing the buffer by available() on the freshly opened stream. A
	 * zero-length file leaves the field null. Merchant and reseller logos load only when the
	 * PrivateLabeling setting is on.
	 */
	public static void loadReceiptLogos( Context context ) {
		if (poweredByLogo == null) {
			try
			{
				if (DeviceUtils.getPrinter() != null)
				{
					FileInputStream fin = context.openFileInput("poweredbylogo");
					int available = fin.available();
					if (available > 0)
					{
						DeviceUtils.poweredByLogo = new byte[available];
						fin.read(DeviceUtils.poweredByLogo);
					}
					fin.close();
				}
			}
			catch (Exception ex)
			{
				Globals.logMessage(context, "Error loading powered by logo - " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		
		if( DeviceUtils.poweredByMonocLogo == null ) {
			try
			{
				if (DeviceUtils.getPrinter() != null)
				{
					FileInputStream fin = context.openFileInput("poweredbylogomonoc");
					int available = fin.available();
					if (available > 0)
					{
						DeviceUtils.poweredByMonocLogo = new byte[available];
						fin.read(DeviceUtils.poweredByMonocLogo);
					}
					fin.close();
				}
			}
			catch (Exception ex)
			{
				Globals.logMessage(context, "Error loading powered by monochrome logo - " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		
		if (Globals.isSettingOn(context, "PrivateLabeling")) {
			if (DeviceUtils.merchantLogo == null) {
				try
				{
					if (DeviceUtils.getPrinter() != null)
					{
						FileInputStream fin = context.openFileInput("merchantp");
						int available = fin.available();
						if (available > 0)
						{
							DeviceUtils.merchantLogo = new byte[available];
							fin.read(DeviceUtils.merchantLogo);
						}
						fin.close();
					}
				}
				catch (Exception ex)
				{
					Globals.logMessage(context, "Error loading merchant logo - " + ex.getMessage());
					// A missing merchant or reseller file still logs a message but skips the stack
					// trace; any other exception prints both.
					if( !(ex instanceof FileNotFoundException) ) {
						ex.printStackTrace();
					}
				}
			}
			
			if( DeviceUtils.merchantMonocLogo == null ) {
				try
				{
					if (DeviceUtils.getPrinter() != null)
					{
						FileInputStream fin = context.openFileInput("merchantpmonoc");
						int available = fin.available();
						if (available > 0)
						{
							DeviceUtils.merchantMonocLogo = new byte[available];
							fin.read(DeviceUtils.merchantMonocLogo);
						}
						fin.close();
					}
				}
				catch (Exception ex)
				{
					Globals.logMessage(context, "Error loading merchant monochrome logo - " + ex.getMessage());
					if( !(ex instanceof FileNotFoundException) ) {
						ex.printStackTrace();
					}
				}
			}
			
			if (DeviceUtils.resellerLogo == null) {
				try
				{
					if (DeviceUtils.getPrinter() != null)
					{
						FileInputStream fin = context.openFileInput("resellp");
						int available = fin.available();
						if (available > 0)
						{
							DeviceUtils.resellerLogo = new byte[available];
							fin.read(DeviceUtils.resellerLogo);
						}
						fin.close();
					}
				}
				catch (Exception ex)
				{
					Globals.logMessage(context, "Error loading reseller logo - " + ex.getMessage());
					if( !(ex instanceof FileNotFoundException) ) {
						ex.printStackTrace();
					}
				}
			}
			
			if( DeviceUtils.resellerMonocLogo == null ) {
				try
				{
					if (DeviceUtils.getPrinter() != null)
					{
						FileInputStream fin = context.openFileInput("resellpmonoc");
						int available = fin.available();
						if (available > 0)
						{
							DeviceUtils.resellerMonocLogo = new byte[available];
							fin.read(DeviceUtils.resellerMonocLogo);
						}
						fin.close();
					}
				}
				catch (Exception ex)
				{
					Globals.logMessage(context, "Error loading reseller monochrome logo - " + ex.getMessage());
					if( !(ex instanceof FileNotFoundException) ) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	////////////////////// Peripheral Device Methods ////////////////////
	//////////////////////////////////////////////////////////////////
	public static void startAutoReconnect( final Activity act, final PeripheralDeviceListener pdl, final boolean verbose )
	{
		if (Globals.DEBUG)
		{
			Log.d("DEBUG", "starting the reconenct methods ");
		}
		// Reuses the held printer when there is one, otherwise builds one from the saved address.
		// Only Bluetooth (type 0) starts a reconnect thread; USB (type 2) or any other type leaves
		// the printer unchanged. An empty address skips the printer entirely.
		String printerAddress = Globals.getSetting(act, "PrinterAddress");
		if (!printerAddress.equals(""))
		{
			switch (Globals.getSettingInt(act, "PrinterConnectionType"))
			{
				case 0: // Bluetooth
					DeviceUtils.mPrinter = getPrinter();
					if (DeviceUtils.mPrinter == null)
					{
						//if there's no peripheral device, create it with the given verbose flag
						DeviceUtils.mPrinter = getNewBTPeripheralDevice(act, printerAddress, pdl, verbose);
					}
					if (DeviceUtils.mPrinter != null){
						DeviceUtils.mPrinter.setPeripheralDeviceListener(pdl);
						DeviceUtils.mPrinter.runAutoReconnectThread(act);
					}
					break;
				case 2: // USB
					break;
			}
			
		}
		String swiperAddress = Globals.getSetting(act, "SwiperAddress");
		// When the saved addresses match, including when both are empty, the swiper becomes the
		// same object as the printer. Only its listener is set, so no second reconnect thread
		// starts.
		if (swiperAddress.equals(printerAddress))
		{
			if (Globals.DEBUG)
			{
				Log.d("DEBUG", "swiper is the same as printer");
			}
			DeviceUtils.mSwiper = DeviceUtils.mPrinter;
			if(DeviceUtils.mSwiper != null) {
				DeviceUtils.mSwiper.setPeripheralDeviceListener(pdl);
			}
		}
		else if (!swiperAddress.equals(""))
		{
			// Only Bluetooth swipers get a reconnect thread here; any other type leaves mSwiper as
			// it was.
			switch (Globals.getSettingInt(act, "SwiperConnectionType"))
			{
				case 0: // Bluetooth
					DeviceUtils.mSwiper = getSwiper();
					if (DeviceUtils.mSwiper == null)			
					{
						//if there's no peripheral device, create it with the given verbose flag
						DeviceUtils.mSwiper = getNewBTPeripheralDevice(act, swiperAddress, pdl, verbose);
					}
					if(DeviceUtils.mSwiper != null) {
						DeviceUtils.mSwiper.setPeripheralDeviceListener(pdl);
						DeviceUtils.mSwiper.runAutoReconnectThread(act);
					}
					break;
				case 2: // USB
					break;
			}
		}
	}
	
	/**
	 * Rebuilds both roles from saved settings and connects them, dropping to null any device whose
	 * connect() returns false. It blocks on connects, on USB permission and on the audio-jack
	 * wait. Calling it on the UI thread would stall that wait, since the reader is created by a
	 * runnable posted to that same thread.
	 */
	public static void connectAllPeripheralDevices( final Context context, final PeripheralDeviceListener pdl, final boolean verbose )
	{
		if (Globals.DEBUG)
		{
			Log.d("DEBUG", "connectAllPeripheralDevices");
		}
		String printerAddress = Globals.getSetting(context, "PrinterAddress");
		if (!printerAddress.equals(""))
		{
			// The address match only logs; a held printer is always disconnected and rebuilt.
			if( DeviceUtils.mPrinter != null ) {
				if( DeviceUtils.mPrinter.getDeviceAddress().equals(printerAddress) ) {
					if( Globals.DEBUG) {
						Log.d("DEBUG", "printer already set");
					}
				}
				DeviceUtils.mPrinter.disconnect();
				DeviceUtils.mPrinter = null;
			}
			if( DeviceUtils.mPrinter == null ) {
				switch (Globals.getSettingInt(context, "PrinterConnectionType")) {
					case 0: // Bluetooth
						DeviceUtils.mPrinter = getNewBTPeripheralDevice(context, printerAddress, pdl, verbose);
						if(DeviceUtils.mPrinter != null) {
							DeviceUtils.mPrinter.setPeripheralDeviceListener(pdl);
							if (!DeviceUtils.mPrinter.connect( ))
								DeviceUtils.mPrinter = null;
						}
						break;
					case 2: // USB
						break;
				}
			}
		}
		String swiperAddress = Globals.getSetting(context, "SwiperAddress");
		// Both addresses empty also takes this branch, giving the swiper whatever printer is held,
		// which may be null.
		if (swiperAddress.equals(printerAddress))
		{
			if (Globals.DEBUG)
			{
				Log.d("DEBUG", "swiper is the same as printer");
			}
			DeviceUtils.mSwiper = DeviceUtils.mPrinter;
			if(DeviceUtils.mSwiper != null) {
				DeviceUtils.mSwiper.setPeripheralDeviceListener(pdl);
			}
		}
		else if (!swiperAddress.equals(""))
		{
			// As with the printer, a held swiper is always disconnected and cleared before a new
			// one is built.
			if( DeviceUtils.mSwiper != null ) {
				if( DeviceUtils.mSwiper.getDeviceAddress().equals( swiperAddress )) {
					if( Globals.DEBUG ) {
						Log.d("DEBUG", "swiper already set");
					}
				}
				DeviceUtils.mSwiper.disconnect();
				DeviceUtils.mSwiper = null;
			}
			if( DeviceUtils.mSwiper == null ) {
				switch( Globals.getSettingInt(context, "SwiperConnectionType"))
				{
					case 0: // Bluetooth
						DeviceUtils.mSwiper = getNewBTPeripheralDevice(context, swiperAddress, pdl, verbose);
						break;
					case 1: // audio jack
						((Activity)context).runOnUiThread(new Runnable(){
							public void run(){
								DeviceUtils.mSwiper = new UnimagAudiojackReader(context.getApplicationContext(), pdl);
							}
						});
						
						// wait for the reader to be created on the UI thread
						int sleepCounter = 0;
						// Polls every 100 ms for up to 151 checks, about 15 seconds. On timeout
						// mSwiper stays null unless the posted runnable sets it after the loop
						// ends.
						while (sleepCounter <= 150) { //15 seconds
							if (DeviceUtils.mSwiper != null && DeviceUtils.mSwiper instanceof UnimagAudiojackReader) {
								break;
							}
							try {
								Thread.sleep(100);
							} catch (Exception ex){
							}
							sleepCounter++; 
						}
						break;
					case 2: // USB
						// For USB, the saved swiper address is the numeric UsbDevice id, so a
						// non-numeric value throws NumberFormatException.
						DeviceUtils.mSwiper = getNewUSBPeripheralDevice(context, Integer.parseInt( swiperAddress ), pdl);
						break;
					case 3: // USB keyboard emulation
						DeviceUtils.mSwiper = getNewUSBEmuPeripheralDevice( context, pdl );
						break;
				}
			}
			if(DeviceUtils.mSwiper != null) {
				DeviceUtils.mSwiper.setPeripheralDeviceListener(pdl);
				// Applies to every swiper type above, including the audio-jack reader, which
				// already got the listener in its constructor.
				if (!DeviceUtils.mSwiper.connect( ))
					DeviceUtils.mSwiper = null;
			}
		}
	}
	
	/**
	 * When one object holds both roles it is disconnected once, through the printer branch, and
	 * both fields end null.
	 */
	public static void disconnectAllPeripheralDevices( )
	{
		if( mPrinter != null ) {
			DeviceUtils.mPrinter.disconnect( );
			if (DeviceUtils.mPrinter == DeviceUtils.mSwiper){
				DeviceUtils.mSwiper = null;
			}
			DeviceUtils.mPrinter = null;
		}
		if( DeviceUtils.mSwiper != null) {
			DeviceUtils.mSwiper.disconnect( );
		}
		DeviceUtils.mSwiper = null;
	}
	
	public static void refreshAllPeripheralDevices(final Context context, final PeripheralDeviceListener _pdl )
	{
		// Runs the disconnect and reconnect on a new thread because connectAllPeripheralDevices
		// blocks; verbose is fixed to true. This method gives callers no signal when the thread
		// finishes.
		Thread t = new Thread() {
			public void run() {
				disconnectAllPeripheralDevices();
				connectAllPeripheralDevices(context, _pdl, true); 
			}
		};
		t.start();
	}
	
	//ONLY call this in a thread because it waits for the connection to happen
	public static PeripheralDevice connectBTPeripheralDevice(Context context, String btAddress, PeripheralDeviceListener pdl, boolean verbose )
	{
		if (Globals.DEBUG)
		{
			Log.d("DEBUG", "connectBTPeripheralDevice");
		}
		// Returns null both when no manager matches the Bluetooth name and when connect() fails,
		// so callers cannot tell the two cases apart.
		PeripheralDevice tempDevice = getNewBTPeripheralDevice(context, btAddress, pdl, verbose);
		if (tempDevice == null) {
			return null;
		} else {
			tempDevice.setPeripheralDeviceListener(pdl);
			if (!tempDevice.connect())
				return null;
		}
		
		return tempDevice;
	}
	
	//ONLY call this in a thread because it waits for the connection to happen
	@SuppressWarnings("deprecation")
	public static PeripheralDevice connectUSBPeripheralDevice(Context context, int deviceID, PeripheralDeviceListener pdl)
	{
		// Can block for about 30 seconds inside getNewUSBPeripheralDevice while USB permission is
		// pending.
		PeripheralDevice tempDevice = getNewUSBPeripheralDevice( context, deviceID, pdl );
		if (tempDevice == null) {
			return null;
		} else {
			tempDevice.setPeripheralDeviceListener(pdl);
			if (!tempDevice.connect())
				return null;
		}
		
		return tempDevice;
	}
	
	public static PeripheralDevice connectUSBEmuPeripheralDevice( Context context, PeripheralDeviceListener pdl )
	{
		// The emulation device is always created, so null here only means connect() returned
		// false.
		PeripheralDevice tempDevice = getNewUSBEmuPeripheralDevice( context, pdl );
		if (tempDevice == null) {
			return null;
		} else {
			tempDevice.setPeripheralDeviceListener(pdl);
			if (!tempDevice.connect())
				return null;
		}
		
		return tempDevice;
	}
	
	/**
	 * Finds the attached device with the given id. If it has the recognized vendor and product
	 * ids, it requests permission and then checks once a second, 30 times, for both the receiver's
	 * flag and UsbManager.hasPermission before building the HID swiper. An unknown id, a different
	 * device or no grant in time returns null.
	 */
	@SuppressWarnings("deprecation")
	public static PeripheralDevice getNewUSBPeripheralDevice(Context context, int deviceID, PeripheralDeviceListener pdl)
	{
		MagtekHIDSwiper temp = null;
		
		if( !mUSBInitialized ) {
			initializeUSB(context);
		}
		
		HashMap<String, UsbDevice> deviceMap = mManager.getDeviceList();
		int count = deviceMap.size();
		if (count == 0) {
			Log.d("USB Utils", "No devices are connected!");
		} else {
			String[] keyNames = new String[count];
			deviceMap.keySet().toArray(keyNames);
			for (int i = 0; i < count; i++) {
				UsbDevice mDevice = deviceMap.get(keyNames[i]);		
				if( mDevice.getDeviceId() == deviceID ) {
					
					int mVendorID = mDevice.getVendorId();
					int mProductID = mDevice.getProductId();
					
					if( mVendorID == 2049 && mProductID == 2 ) {
						// Cleared before the request so a grant recorded for an earlier request
						// cannot end this wait early.
						mPermissionApproved = false;
						mManager.requestPermission(mDevice, mUSBPermissionIntent);
						for( int ii = 0; ii < 30; ii++ ) { // 30 seconds
							if( mPermissionApproved && mManager.hasPermission(mDevice) ) {
								mPermissionApproved = false;
								temp = new MagtekHIDSwiper(context, mManager, mDevice);
								return temp;
							}
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		
		return temp;
	}
	
	public static PeripheralDevice getNewUSBEmuPeripheralDevice( Context context,  PeripheralDeviceListener pdl )
	{
		// Always returns a new instance, whatever is attached.
		USBKeyboardEmulationManager temp = new USBKeyboardEmulationManager( context, pdl, 0 );
		return temp;
	}

	/**
	 * Picks a manager class from the Bluetooth name the adapter reports for the address. The
	 * lowercased name is checked for each InternalNames entry from index 1 on, so index 0 is never
	 * matched, and the first contained entry decides. The loop stops at that match even when its
	 * index has no case, such as 1, giving null; a null name also gives null.
	 */
	public static PeripheralDevice getNewBTPeripheralDevice(Context context, String btAddress, PeripheralDeviceListener pdl, boolean verbose)
	{
		PeripheralDevice tempDevice = null;
		String deviceName = Globals.btAdapter.getRemoteDeviceName(btAddress);
		if (Globals.DEBUG) {
			Log.d(DeviceUtils.class.getName(), "getNewBTPeripheralDevice");
		}
		if (deviceName != null)
		{
			int count = PeripheralDevice.InternalNames.length;
			for (int i=1;i<count;i++){
				if (deviceName.toLowerCase().indexOf(PeripheralDevice.InternalNames[i]) >= 0)
				{
					if (Globals.DEBUG) {
						Log.d(DeviceUtils.class.getName(), "Found " + PeripheralDevice.InternalNames[i]);
					}
					// i is the index into PeripheralDevice.InternalNames
					switch(i){
						case 7:
						case 11:
						case 12:
							tempDevice = new SH2000Manager(context, btAddress, pdl, verbose, 0);
							break;
						case 8:
						case 9:
							tempDevice = new AB320MManager(context, btAddress, pdl, verbose, 0);
							break;
						case 16:
						case 17:
						case 18:
						case 19:
							tempDevice = new MiuraManager(context, btAddress, pdl, verbose, 0);
							break;
						case 5:
						case 6:
							tempDevice = new PulsarMeterManager(context, btAddress, pdl, verbose, 0);
							break;
						case 2:
							tempDevice = new PocketSpectrumManager(context, btAddress, pdl, verbose, 0);
							break;
						case 3:
							tempDevice = new WooSimManager(context, btAddress, pdl, verbose, 0);
							break;
						case 4:
							tempDevice = new BlueBambooP25Manager(context, btAddress, pdl, verbose, 0);
							break;
						case 10:
							tempDevice = new SMS400Manager(context, btAddress, pdl, verbose, 0);
							break;
						default:
							break;
					}
					break;
				}
			}//END for loop
		}
		else {// deviceName == null
			if (Globals.DEBUG) {
				Log.d(DeviceUtils.class.getName(), "deviceName is NULL");
			}
		}
		
		return tempDevice;
	}
	
	public static String getManufacturer() {
	    String manuf = "";
	    try {
	        // Reads Build.MANUFACTURER reflectively and lowercases it; any failure is printed and
	        // the empty string is returned.
	        Field field = Build.class.getDeclaredField("MANUFACTURER");
	        field.setAccessible(true);         
	        manuf = field.get(Build.class).toString().toLowerCase();             
	        System.out.println("manufacturerName: " + manuf);
	    } catch (Exception ex) {
	        System.err.println("getManufacturerName, got an exception during getting Field : " + ex.toString());
	    }
	    return manuf;
	}
	
	/**
	 * Reports every device as compatible; no check is made.
	 */
	public static boolean isUnimagCompatible(){
		return true;
	}
	
	public static String calcBarcodePrintChkChar13( String pRefNumber )
	{
		// Passes the first character as the tender and the rest as the reference. The two-argument
		// overload then drops the first character of that rest, so for 9123456789012 the digits
		// used are 9 followed by 23456789012.
		String sRet = calcBarcodePrintChkChar13( pRefNumber.substring( 0, 1 ), pRefNumber.substring( 1 ) );
		
		return sRet;
	}
	public static String calcBarcodePrintChkChar13( String pTender, String pRefNumber )
	{
		// Builds a 12-digit body from the tender plus the reference without its first character,
		// then appends one check digit. Digits at even indexes are summed, those at odd indexes
		// are summed and tripled, and the digit lifts the total to a multiple of 10. For
		// 123456789012, 26 + 3 × 22 = 92, so 8 is appended. Fewer than 12 characters throws
		// StringIndexOutOfBoundsException and a non-digit throws NumberFormatException.
		int nEven = 0, nOdd = 0, nLen = 6;
		
		// pRefNumber -- our ref #, Tender -- tender type
		// the first 12 digits are summed in even/odd positions to get the check character
		String sRet = pTender + pRefNumber.substring( 1 );
		for( int ii = 0; ii < nLen; ii++ )
		{
			nEven += Integer.valueOf( sRet.substring( ii * 2, (ii * 2) + 1 ) );
			nOdd += Integer.valueOf( sRet.substring( (ii * 2) + 1, (ii * 2) + 2 ) );
		}
		
		nOdd = nOdd * 3;
		// The outer modulo turns a total already divisible by 10 into check digit 0 instead of 10.
		sRet = sRet + ( (10 - (nEven + nOdd) % 10) % 10);    // calculate check character and append to barcode
		
		return sRet;
	}
	
	protected static void colorLog( String sMsg ) {
		// With testing fixed at false the body never runs, so nothing is logged.
		final boolean testing = false;
		if( testing ) {
			Log.d(TAG, sMsg );
			Log.e(TAG, sMsg );
			Log.i(TAG, sMsg );
			Log.v(TAG, sMsg );
			Log.w(TAG, sMsg );
		}
	}
	
	public static final int REQUEST_UPDATE_PERIPHERAL = 701;
	
	public static void doPeripheralUpdate( Activity activity ) {
		// Mask 3 requests both updates, unforced.
		doPeripheralUpdate( activity, 3, false ); // RKI and config
	}
	
	/*
	 * pUpdateMask.
	 * Specifies which updates should be attempted: 1 = RKI, 2 = config.
	 * 
	 * */
	public static void doPeripheralUpdate( Activity activity, int pUpdateMask, boolean pForce ) {
		int updateMask = pUpdateMask;
		try {
			PeripheralDevice client = DeviceUtils.getSwiper();
			
			// unless forced, let the swiper decide which updates it supports
			if (!Globals.peripheralConfigPerformed && !pForce) {
				client.setBootImage("ca.bmp");
	            if (client.isRKICapable())
	            	updateMask |= 1;
	            else
	            	updateMask &= ~1;
				
	            if (client.hasUpdatableConfig())
	            	updateMask |= 2;
	            else
	            	updateMask &= ~2;
			}
			
			// Each action selects the work UpdatePeripheralActivity does. The Globals flag for a
			// skipped update is set complete and the flags for requested ones are cleared. A mask
			// with neither bit, such as 4, still starts the activity, with no action set.
			if( updateMask != 0 ) {
				
				Intent intent = new Intent(activity, UpdatePeripheralActivity.class);
				
				intent.putExtra("force", pForce );
				
				if( ( updateMask & 3 ) == 3 ) { //if both
					Globals.isPeripheralConfigComplete = false;
	                Globals.isRKIComplete = false;
					intent.setAction("com.belberen.deviceutils.PERFORM_COMPLETE_UPDATE");
				}
				else if( (updateMask & 1) != 0 ) {
					Globals.isPeripheralConfigComplete = true;
	                Globals.isRKIComplete = false;
					intent.setAction("com.belberen.deviceutils.PERFORM_RKI");
				}
				else if( (updateMask & 2) != 0 ) {
					Globals.isPeripheralConfigComplete = false;
	                Globals.isRKIComplete = true;
					intent.setAction("com.belberen.deviceutils.PERFORM_CONFIG_UPDATE");
				}
				
		    	activity.startActivityForResult(intent, REQUEST_UPDATE_PERIPHERAL);
			}
			else {
				// Nothing to do, so both steps count as complete.
				Globals.isPeripheralConfigComplete = true;
            	Globals.isRKIComplete = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}	
	}

	/**
	 * Release the swiper if it exists.
	 */
	public static void removeSwiper() {
		// A swiper shared with the printer is not disconnected, so the printer stays connected.
		// The update flags are reset so the next doPeripheralUpdate takes capabilities from the
		// new swiper.
		if(mSwiper != null && mSwiper != mPrinter){
			mSwiper.disconnect();
		}
		mSwiper = null;
		Globals.isPeripheralConfigComplete = false;
        Globals.isRKIComplete = false;
        Globals.peripheralConfigPerformed = false;
	}
	
	/**
	 * Release the printer if it exists.
	 */
	public static void removePrinter() {
		// A printer shared with the swiper is likewise not disconnected, so the swiper keeps its
		// connection.
		if(mPrinter != null && mPrinter != mSwiper){
			mPrinter.disconnect();
		}
		mPrinter = null;
	}
	
	/**
	 * Set the printer to use.
	 */
	public static void setAsPrinter(PeripheralDevice pPrinter) {
		// Replaces the reference without disconnecting the previous printer.
		mPrinter = pPrinter;
		return;
	}
	
	/**
	 * Set the peripheral listener for the swiper.
	 * This must be called before startListeningForData method.
	 * @param listener  The listener offered back whenever data is available.
	 */
	public static void setSwipeListener(PeripheralDeviceListener listener) {
		if (Globals.DEBUG) {
			Log.d(DeviceUtils.class.getName(), "setSwipeListener");
		}
		// Does nothing when no swiper is held.
		PeripheralDevice tempSwiper = getSwiper();
		if(tempSwiper != null) {
			if (Globals.DEBUG) {
				Log.d(DeviceUtils.class.getName(), "not null");
			}
			tempSwiper.setPeripheralDeviceListener(listener);
			tempSwiper.startListeningForData();
		}
		else {
			if (Globals.DEBUG) {
				Log.d(DeviceUtils.class.getName(), "swiper is null");
			}
		}
	}
	
	/**
	 * Cancels the listener for data.
	 */
	public static void cancelSwipeListener() {
		if (Globals.DEBUG) {
			Log.d(DeviceUtils.class.getName(), "cancelSwipeListener");
		}
		PeripheralDevice tempSwiper = getSwiper();
		if(tempSwiper != null) {
			tempSwiper.setPeripheralDeviceListener(null);
			tempSwiper.stopListeningForData();
		}
	}
	
	/**
	 * Set the peripheral listener for the meter.
	 * This must be called before startListeningForData method.
	 * @param listener  The listener offered back whenever data is available.
	 */
	public static void setExternalListener(PeripheralDeviceListener listener) {
		if (Globals.DEBUG) {
			Log.d(DeviceUtils.class.getName(), "setExternalListener");
		}
		// The meter is whichever held device reports taxi-meter capability, checking the printer
		// first; with none, nothing happens.
		PeripheralDevice tempMeter = getTaxiMeter();
		if(tempMeter != null) {
			if (Globals.DEBUG) {
				Log.d(DeviceUtils.class.getName(), "not null");
			}
			tempMeter.setPeripheralDeviceListener(listener);
			tempMeter.startListeningForData();
		}
	}
	
	/**
	 * Cancels the listener for data.
	 */
	public static void cancelExternalListener() {
		if (Globals.DEBUG) {
			Log.d(DeviceUtils.class.getName(), "cancelExternalListener");
		}
		PeripheralDevice tempMeter = getTaxiMeter();
		if(tempMeter != null) {
			tempMeter.setPeripheralDeviceListener(null);
			tempMeter.stopListeningForData();
		}
	}
	
	/**
	 * Get the peripheral that is set for the printer.
	 * @return The printer that was set.
	 */
	public static PeripheralDevice getPrinter() {
		return mPrinter;
	}
	
	/**
	 * Get the peripheral that is set for the swiper.
	 * @return The swiper that was set.
	 */
	public static PeripheralDevice getSwiper() {
		return mSwiper;
	}
	
	/**
	 * Get the peripheral that is set for the external device.
	 * @return The external device that was set.
	 */
	public static PeripheralDevice getTaxiMeter() {
		// The printer wins when both roles can act as a meter; null when neither can.
		if (mPrinter != null && mPrinter.isTaxiMeterCapable())
			return mPrinter;
		return (mSwiper != null && mSwiper.isTaxiMeterCapable()) ? mSwiper : null;
	}
	/**
	 * Sets the given swiper to the swiper that is used to authorize.
	 */
	public static void setAsSwiper(PeripheralDevice pSwiper) {
		// Replaces the reference without disconnecting the previous swiper and without resetting
		// the update flags that removeSwiper clears.
		mSwiper = pSwiper;
	}
	
	/**
	 * Checks if the printer currently set has a connection.
	 * @return  True if the printer is connected.
	 */
	public static boolean isPrinterConnected(){
		PeripheralDevice printer = getPrinter();
		return printer == null ? false : printer.isConnected();
	}
	
	/**
	 * Checks if the swiper currently set has a connection.
	 * @return  True if the swiper is connected.
	 */
	public static boolean isSwiperConnected(){
		PeripheralDevice swiper = getSwiper();
		return swiper == null ? false : swiper.isConnected();
	}
	
	/**
	 * Checks if the external device currently set has a connection.
	 * @return  True if the external device is connected.
	 */
	public static boolean isTaxiMeterConnected(){
		PeripheralDevice meter = getTaxiMeter();
		return meter == null ? false : meter.isConnected();
	}
	
	/**
	 * Save the addresses, names, and connection types of each of the Peripheral Devices currently set.
	 */
	public static void savePeripheralDevices(Context context){
		// Writes each role's address, display name and connection type, or empty strings for an
		// empty role; connectAllPeripheralDevices and startAutoReconnect read these back. A shared
		// device is saved under both roles with the same address, so reconnecting shares it again.
		PeripheralDevice printer = getPrinter();
		if( printer != null){
			Globals.updateSetting(context, "PrinterAddress", printer.getDeviceAddress());
			// The name goes through getMaskedDeviceName, which throws on a null name.
			Globals.updateSetting(context, "PrinterName", getMaskedDeviceName(printer.getDeviceName()));
			Globals.updateSetting(context, "PrinterConnectionType", 
									String.valueOf(printer.getConnectionType()));
		}else{
			Globals.updateSetting(context, "PrinterAddress", "");
			Globals.updateSetting(context, "PrinterName", "");
			Globals.updateSetting(context, "PrinterConnectionType", "");
		}
		PeripheralDevice swiper = getSwiper();
		if( swiper != null){
			Globals.updateSetting(context, "SwiperAddress", swiper.getDeviceAddress());
			Globals.updateSetting(context, "SwiperName", getMaskedDeviceName(swiper.getDeviceName()));
			Globals.updateSetting(context, "SwiperConnectionType", 
									String.valueOf(swiper.getConnectionType()));
		}else{
			Globals.updateSetting(context, "SwiperAddress", "");
			Globals.updateSetting(context, "SwiperName", "");
			Globals.updateSetting(context, "SwiperConnectionType", "");
		}
		if( Globals.DEBUG ){
			Log.d(TAG, "PrinterAddress: " + Globals.getSetting(context, "PrinterAddress"));
			Log.d(TAG, "PrinterName: " + Globals.getSetting(context, "PrinterName"));
			Log.d(TAG, "PrinterConnectionType: " + Globals.getSetting(context, "PrinterConnectionType"));
			Log.d(TAG, "SwiperAddress: " + Globals.getSetting(context, "SwiperAddress"));
			Log.d(TAG, "SwiperrName: " + Globals.getSetting(context, "SwiperName"));
			Log.d(TAG, "SwiperConnectionType: " + Globals.getSetting(context, "SwiperConnectionType"));
		}
	}
	
	
	/**
	 * Return true if the given device is set as a printer.
	 * @param pDevice  The given device to check.
	 * @return  True if the given device is set as a printer.
	 */
	public static boolean isSetAsPrinter(PeripheralDevice pDevice) {
		// Two nulls count as not set; otherwise reference identity, not equals, decides.
		return (mPrinter == null && pDevice == null) ? false : mPrinter == pDevice;
	}
	
	/**
	 * Return true if the given device is set as a swiper.
	 * @param pDevice  The given device to check.
	 * @return  True if the given device is set as a swiper.
	 */
	public static boolean isSetAsSwiper(PeripheralDevice pDevice) {
		return (mSwiper == null && pDevice == null) ? false : mSwiper == pDevice;
	}
	
	/**
	 * Maps known device names to their product names; other names are returned unchanged.
	 */
	public static String getMaskedDeviceName(String pDeviceName) {
		// Substrings are tested against the lowercased name in order and the first match wins, so
		// a name containing both uv250s and p25 maps by uv250s. Names matching none come back
		// unchanged, and null throws NullPointerException.
		String deviceName = pDeviceName;
		String deviceNameLC = deviceName.toLowerCase();
		if (deviceNameLC.indexOf("uv250s") != -1) {
			deviceName = "Acme POS UV250S";
		}
		else if (deviceNameLC.indexOf("sh2000") != -1 ||
				deviceNameLC.indexOf("charge") != -1 ||
				deviceNameLC.indexOf("cj50sp") != -1) {
			deviceName = "Acme POS CJ50SP";
		}
		else if (deviceNameLC.indexOf("ab320m") != -1 ||
				deviceNameLC.indexOf("zr60sp") != -1) {
			deviceName = "Acme POS ZR60SP";
		}
		else if (deviceNameLC.indexOf("p25") != -1) {
			deviceName = "Acme POS BX10SP";
		}
		else if (deviceNameLC.indexOf("woosim") != -1) {
			deviceName = "Acme POS WX40SP";
		}
		return deviceName;
	}
}
