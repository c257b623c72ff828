/*
 * Shows the printer and card swiper stored in settings and lets the user add one over Bluetooth,
 * USB or audio jack, or remove one. A tap on a row starts an add flow when the row reads None;
 * otherwise it offers removal. The add flows run through showDialogs, which builds the choice and
 * progress dialogs, connects on a background thread, and posts the device back to the UI thread
 * for finishAddingDevice. mSelectedDevice and mConfigureDeviceType carry the pending device and
 * its role across dialogs, threads and callbacks, and init() redraws both rows from settings after
 * each change. The options menu toggles Bluetooth settings and starts key-injection or config
 * updates, whose results arrive in onActivityResult.
 */
package com.renredor.mobilepaymentsapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.CAWAlertDialog;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.deviceutils.UpdatePeripheralActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers as the click listener for both device rows and as a Bluetooth state listener, which is
 * used only while waiting for the adapter to switch on.
 */
public class PeripheralDevicesActivity extends CustomActivity implements View.OnClickListener, BluetoothStateListener {

	static final String TAG = PeripheralDevicesActivity.class.getName();
	
	/**
	 * Labels for the source picker; its click handler matches on these strings rather than on
	 * position, so the list can leave out Audio Jack without shifting the other choices.
	 */
	private static final String BLUETOOTH_TEXT = "Bluetooth";
	private static final String AUDIOJACK_TEXT = "Audio Jack";
	private static final String USB_TEXT = "Usb";
	
	/**
	 * Role codes stored in mConfigureDeviceType and passed to showRemoveDeviceDialog; any other
	 * value would match neither branch in finishAddingDevice.
	 */
	private static final int DEVICETYPE_PRINTER = 0;
	private static final int DEVICETYPE_SWIPER = 1;

	//menu options
	private static final int MENU_SUPPORTED_PRINTERS = 0;
	/**
	 * Item ids that onPrepareOptionsMenu adds and onOptionsItemSelected switches on, so the two
	 * must stay in step and the values must stay distinct.
	 */
	private static final int MENU_BT_CONNECT_TYPE = 1;
	private static final int MENU_PERFORM_RKI = 2;
	private static final int MENU_PERFORM_CONFIG_UPDATE = 3;
	private static final int MENU_AUTO_RECONNECT = 4;
	
	//dialogs
	private static final int DIALOG_PERIPHERAL_SOURCES = 0;
	/**
	 * Ids understood by showDialogs; each id selects one case that builds or shows a dialog or
	 * starts a connection.
	 */
	private static final int DIALOG_ENABLE_BLUETOOTH = 1;
	private static final int DIALOG_CONNECTING = 2;
	private static final int DIALOG_ADDNEW_BLUETOOTH = 3;
	private static final int DIALOG_ADDNEW_USB = 4;
	private static final int DIALOG_ADDNEW_AUDIOJACK = 5;
	private static final int DIALOG_SET_AS_OTHER = 6;
	
	/**
	 * These views also act as state: onClick reads the name text to choose between add and remove,
	 * and the Bluetooth and USB pickers compare the address text to reject a device that is
	 * already in that role.
	 */
	protected TextView mPrinterAddress, mPrinterName;
	protected TextView mSwiperAddress, mSwiperName;
	protected LinearLayout mPrinterLayout, mSwiperLayout;
	protected Resources mRes;
	
	/**
	 * dismissDialogs closes whichever of the source, enable-Bluetooth, connecting, Bluetooth-list
	 * and set-as-other dialogs are showing; the enable and connecting dialogs are built once and
	 * reused.
	 */
	private AlertDialog mDialogPeripheralSources, mDialogEnableBT, mDialogConnecting, mDialogAddNewBluetooth, mDialogAddNewUsb, mDialogSetAsOther;
	private AlertDialog mDialogAddNewAudioJack;
	/**
	 * The device being configured. Background connect threads write it and UI-thread code reads
	 * it, and it is set back to null once its role assignment is done, rejected or declined.
	 */
	private PeripheralDevice mSelectedDevice;
	/**
	 * Role chosen by the last row tap; finishAddingDevice and the set-as-other prompt read it to
	 * decide which role to assign first.
	 */
	private int mConfigureDeviceType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar(R.string.Peripheral_Devices, R.layout.peripheral_devices_activity);
		mRes = getResources();
		mPrinterLayout = (LinearLayout)findViewById(R.id.printerDeviceLayout);
		mPrinterLayout.setOnClickListener(this);
		mSwiperLayout = (LinearLayout)findViewById(R.id.swiperDeviceLayout);
		mSwiperLayout.setOnClickListener(this);
		mPrinterAddress = (TextView)findViewById(R.id.printerAddress);
		mPrinterName = (TextView)findViewById(R.id.printerName);
		mSwiperAddress = (TextView)findViewById(R.id.swiperAddress);
		mSwiperName = (TextView)findViewById(R.id.swiperName);
		
		//hide swiper if not registered
		if(!FeatureManager.isRegistered(this))
			mSwiperLayout.setVisibility(View.GONE);

		// Runs after every row view has been looked up, because init writes into those views.
		init();
	}

	@Override
	public void onDestroy() {
		// Detaches from the shared Bluetooth receiver. addBluetoothDevice may have registered this
		// activity while waiting for the adapter, and the receiver should not call back into a
		// destroyed screen.
		Globals.bluetoothReceiver.removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Redraws both rows from the four stored settings. An empty name shows the None string, which
	 * is exactly what onClick compares against to choose the add path.
	 */
	protected void init()
	{
		String printAddress = Globals.getSetting(this, "PrinterAddress");
		String printName = Globals.getSetting(this, "PrinterName");
		String swiperAddress = Globals.getSetting(this, "SwiperAddress");
		String swiperName = Globals.getSetting(this, "SwiperName");
		
		mPrinterAddress.setText(printAddress);
		mPrinterName.setText(printName.equals("") ? mRes.getString(R.string.None) : printName);

		
		//if swiper address is same as printer address, show same as printer for swiper
		if(printAddress.equals("") || !swiperAddress.equals(printAddress))
		{
			mSwiperAddress.setText(swiperAddress);
			mSwiperName.setText(swiperName.equals("") ? mRes.getString(R.string.None) : swiperName);
		}
		else
		{
			// The swiper name is then not None, so tapping the swiper row offers removal rather
			// than a new add.
			mSwiperAddress.setText("");
			mSwiperName.setText(mRes.getString(R.string.Same_As_Printer));
		}
		
	}
	
	/**
	 * Asks for confirmation before clearing the given role; the title names the printer or the
	 * swiper according to type.
	 */
	private void showRemoveDeviceDialog(final int type) 
	{
		String title = mRes.getString(R.string.Remove_Printer);
		if( type == DEVICETYPE_SWIPER )
		{
			title = mRes.getString(R.string.Remove_Swiper);
		}
		
		final AlertDialog removalDialog = 
			CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(title)
				.setIcon(0)
				.setMessage(mRes.getString(R.string.Remove_This_Device))
				.setPositiveButton(mRes.getString(R.string.Remove), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the role from DeviceUtils, persists the peripheral set, and has
						// init reread the settings so the row drops back to None.
						if(type == DEVICETYPE_PRINTER)
							DeviceUtils.removePrinter();
						else if(type == DEVICETYPE_SWIPER)
							DeviceUtils.removeSwiper();
						
						DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
						init();
					}
				})
				.setNegativeButton(mRes.getString(R.string.Cancel), null).create();
				removalDialog.show();
	}
	
	@Override
	public void onClick(View v) 
	{
		// The printer row goes straight to Bluetooth pairing, while the swiper row first offers
		// the source picker; both record the role before any dialog opens.
		if(v == mPrinterLayout)
		{
			String bondedPrinterName = mPrinterName.getText().toString();
			if(bondedPrinterName.equals(mRes.getString(R.string.None)))
			{
				mConfigureDeviceType = DEVICETYPE_PRINTER;
				addBluetoothDevice();
			}
			else
			{
				showRemoveDeviceDialog(DEVICETYPE_PRINTER);
			}
		}
		else if(v == mSwiperLayout)
		{
			String bondedSwiperName = mSwiperName.getText().toString();
			if(bondedSwiperName.equals(mRes.getString(R.string.None)))
			{
				mConfigureDeviceType = DEVICETYPE_SWIPER;
				showDialogs(DIALOG_PERIPHERAL_SOURCES);
			}
			else
			{
				showRemoveDeviceDialog(DEVICETYPE_SWIPER);
			}
		}
	}

	@Override
	public void onBluetoothStateChanged(int bluetoothState) {
		
		// Only the transition to on matters. The listener is removed first so that later toggles
		// do not reopen the list, and the dialog is posted to the UI thread because this
		// callback's thread is not fixed here.
		if(bluetoothState == BluetoothAdapter.STATE_ON)
		{
			Globals.bluetoothReceiver.removeListener(this);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showDialogs(DIALOG_ADDNEW_BLUETOOTH);
				}
			});
		}
		
	}

	/**
	 * If the adapter is already on, the device list opens at once. Otherwise the listener is
	 * registered before enable() is called, so the STATE_ON callback cannot be missed, and
	 * onBluetoothStateChanged then opens the list.
	 */
	private void addBluetoothDevice() 
	{
		if(Globals.btAdapter.isEnabled())
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showDialogs(DIALOG_ADDNEW_BLUETOOTH);
				}
			});
		}
		else
		{
			Globals.bluetoothReceiver.addListener(PeripheralDevicesActivity.this);
			showDialogs(DIALOG_ENABLE_BLUETOOTH);
			Globals.btAdapter.enable();
		}
	}
	
	private void addAudiojackDevice() 
	{
		showDialogs(DIALOG_ADDNEW_AUDIOJACK);
	}
	
	private void addUsbDevice() 
	{
			showDialogs(DIALOG_ADDNEW_USB);
	}

	
	/**
	 * Runs on the UI thread after a successful connection. It closes progress dialogs, checks that
	 * the device can serve the requested role, replaces any different device in that role,
	 * persists, and may prompt to assign the other role too.
	 */
	private void finishAddingDevice()
	{
		if(Globals.DEBUG) {
			Log.d("TEST", "finishAddingDevice");
		}
		
		dismissDialogs();
		if(mSelectedDevice != null)
		{
			String maskedDeviceName = null;
			// Connection type 0 gets its name through DeviceUtils.getMaskedDeviceName; every other
			// type shows the raw device name.
			if(mSelectedDevice.getConnectionType() == 0)
				maskedDeviceName = DeviceUtils.getMaskedDeviceName(mSelectedDevice.getDeviceName());			
			else
				maskedDeviceName = mSelectedDevice.getDeviceName();
			
			final String finalDeviceName = maskedDeviceName;
			
			if(mConfigureDeviceType == DEVICETYPE_PRINTER)
			{
				if(!mSelectedDevice.isPrinterCapable())
				{
					Toast.makeText(this, mRes.getString(R.string.Device_Is_Not_Printer_Capable), Toast.LENGTH_SHORT).show();
					// The Bluetooth flow can reuse the live swiper object when the user picks its
					// address for the printer role, so disconnecting that object would cut off the
					// working swiper.
					if(mSelectedDevice != DeviceUtils.getSwiper())
						mSelectedDevice.disconnect();
					mSelectedDevice = null;
					return;
				}
				
				//remove existing printer if address for selected printer is different
				mSelectedDevice.preparePrintBytes();
				PeripheralDevice existingPrinter = DeviceUtils.getPrinter();
				// The old printer is removed only when its address differs, so re-adding the same
				// device does not tear down its own entry.
				if(existingPrinter != null && !existingPrinter.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress()))
				{
					DeviceUtils.removePrinter();
				}

				DeviceUtils.setAsPrinter(mSelectedDevice);
				mPrinterAddress.setText(mSelectedDevice.getDeviceAddress());
				mPrinterName.setText(finalDeviceName);
				DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
				init();
				
				//set as swiper
				if(mSelectedDevice.isMsrCapable())
				{
					showDialogs(DIALOG_SET_AS_OTHER);
				}
				else
				{
					mSelectedDevice = null;
					DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
					init();
				}
				
				//start auto reconnect
				DeviceUtils.startAutoReconnect(this, null, false);
			}
			else if(mConfigureDeviceType == DEVICETYPE_SWIPER)
			{
				if(Globals.DEBUG) {
					Log.d("TEST", "device type swiper");
				}
				
				if(!mSelectedDevice.isMsrCapable())
				{
					Toast.makeText(this, mRes.getString(R.string.Device_Is_Not_A_Swiper), Toast.LENGTH_SHORT).show();
					// The swiper branch always disconnects a rejected device; unlike the printer
					// branch, it has no check for a shared object.
					mSelectedDevice.disconnect();
					mSelectedDevice = null;
					return;
				}
				
				//remove current swiper if address for selected swiper is different
				PeripheralDevice existingSwiper = DeviceUtils.getSwiper();
				// Same rule as for the printer: a swiper already at this address stays in place
				// instead of being removed and added again.
				if(existingSwiper != null && !existingSwiper.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress()))
				{
					DeviceUtils.removeSwiper();
				}

				if(Globals.DEBUG) {
					Log.d("TEST", "Setting as swiper");
				}
				DeviceUtils.setAsSwiper(mSelectedDevice);

				mSwiperAddress.setText(mSelectedDevice.getDeviceAddress());
				mSwiperName.setText(finalDeviceName);
				DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
				init();
				
				if(mSelectedDevice.isPrinterCapable())
				{
					showDialogs(DIALOG_SET_AS_OTHER);
				}
				else
				{
					mSelectedDevice = null;
					DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
					init();
				}
				
				//run peripheral update
				DeviceUtils.doPeripheralUpdate(this);
				
				//start auto reconnect
				DeviceUtils.startAutoReconnect(this, null, false);
			}
			
			// Shown after either successful role assignment; the early returns above skip it when
			// the device lacks the needed capability.
			Toast.makeText(this, mRes.getString(R.string.Added) + " " + finalDeviceName, Toast.LENGTH_SHORT).show();
			
			// free up the mSelectedDevice if there isn't a set alternate device dialog up
			if(mDialogSetAsOther == null)
				mSelectedDevice = null;
		}
	}
	
	/**
	 * Only dismisses dialogs; the objects are kept so the cached enable and connecting dialogs can
	 * be shown again. The USB list dialog is not in this set.
	 */
	private void dismissDialogs() 
	{
		if(mDialogPeripheralSources != null && mDialogPeripheralSources.isShowing())
			mDialogPeripheralSources.dismiss();
		if(mDialogEnableBT != null && mDialogEnableBT.isShowing())
			mDialogEnableBT.dismiss();
		if(mDialogConnecting != null && mDialogConnecting.isShowing())
			mDialogConnecting.dismiss();
		if(mDialogAddNewBluetooth != null && mDialogAddNewBluetooth.isShowing())
			mDialogAddNewBluetooth.dismiss();
		if(mDialogSetAsOther != null && mDialogSetAsOther.isShowing())
			mDialogSetAsOther.dismiss();
	}
	
	/**
	 * Calls dismissDialogs first, so opening the connecting dialog from a list handler also closes
	 * that list.
	 */
	private void showDialogs(int id)
	{
		dismissDialogs();
		
		switch(id)
		{
		case DIALOG_PERIPHERAL_SOURCES:
			// Audio Jack is offered only when DeviceUtils reports Unimag compatibility; Bluetooth
			// and USB are always listed.
			final ArrayList<String> choiceList = new ArrayList<String>();
			choiceList.add(BLUETOOTH_TEXT);
			if(DeviceUtils.isUnimagCompatible())
				choiceList.add(AUDIOJACK_TEXT);
			choiceList.add(USB_TEXT);
			
			mDialogPeripheralSources = 
					CAWAlertDialog.buildAlertDialog(this)
						.setTitle(mRes.getString(R.string.Choose_Device_Type))
						.setAdapter(new DeviceAdapter(this, choiceList), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							if(choiceList.get(which).equals(BLUETOOTH_TEXT))
								addBluetoothDevice();
							else if(choiceList.get(which).equals(USB_TEXT))
								addUsbDevice();
							else if(choiceList.get(which).equals(AUDIOJACK_TEXT))
								addAudiojackDevice();

						}
					}).create();
					mDialogPeripheralSources.show();
					break;
		case DIALOG_ENABLE_BLUETOOTH:
			
			// Built on first use and reused later, so the wait message is set only once.
			if(mDialogEnableBT == null)
			{
				// A temporary ProgressDialog is created only to supply a LayoutInflater for the
				// custom message layout.
				LayoutInflater layoutInflator = new ProgressDialog(this).getLayoutInflater();
			    View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
			    TextView dialogTextView = (TextView)layout.findViewById(R.id.message);
				dialogTextView.setText(mRes.getString(R.string.Enabling_Bluetooth) + "...");
				mDialogEnableBT = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false).setView(layout).create();	
			}
			mDialogEnableBT.show();
						
			break;
		case DIALOG_CONNECTING:
			if(Globals.DEBUG)
				Log.d(this.getClass().getName(), "showing dialogAddNew");
			if(mDialogConnecting == null)
			{
				LayoutInflater layoutInflator = new ProgressDialog(this).getLayoutInflater();
			    View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
			    TextView dialogTextView = (TextView)layout.findViewById(R.id.message);
				dialogTextView.setText(mRes.getString(R.string.Connecting_Device) + "...");
				// White text for the theme_holo_dialog preference and black for any other, so the
				// message stays readable on either dialog background.
				dialogTextView.setTextColor(new CAWAlertDialog(this).getThemePref().equals("theme_holo_dialog") ? Color.WHITE : Color.BLACK);	
				mDialogConnecting = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false).setView(layout).create();					
			}
			mDialogConnecting.show();
			break;
		case DIALOG_ADDNEW_BLUETOOTH:
		{
			/*
			 * get lists of bluetooth devices and show dialog for user to choose
			 */
			final String swiperAddress = Globals.getSetting(this, "SwiperAddress");
			final String printAddress = Globals.getSetting(this, "PrinterAddress");
			
			// Each entry is compared directly with the stored address text and passed to the
			// Bluetooth connect call.
			final ArrayList<String> newDevices = Globals.btAdapter.getBondedDeviceNames();
			final Context activity = this;
			mDialogAddNewBluetooth = 
					CAWAlertDialog.buildAlertDialog(this)
						.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
						.setAdapter(new DeviceAdapter(this, newDevices, true), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, final int which) {
								
								// Example: configuring the printer when the printer row shows
								// address X, tapping X shows Device_Already_Connected and makes no
								// connection.
								if (((mConfigureDeviceType == DEVICETYPE_PRINTER) && mPrinterAddress.getText().toString().equals(newDevices.get(which))) 
									|| ((mConfigureDeviceType == DEVICETYPE_SWIPER) && mSwiperAddress.getText().toString().equals(newDevices.get(which)))) 
								{
									Toast.makeText(activity, mRes.getString(R.string.Device_Already_Connected), Toast.LENGTH_SHORT).show();
									return;
								}

								showDialogs(DIALOG_CONNECTING);

								// Picking the address of the current printer or swiper reuses that
								// live object instead of opening a second connection to the same
								// hardware.
								mSelectedDevice = null;
								if(printAddress.equals(newDevices.get(which)))
								{
									mSelectedDevice = DeviceUtils.getPrinter();
								}
								else if(swiperAddress.equals(newDevices.get(which)))
								{
									mSelectedDevice = DeviceUtils.getSwiper();
								}
								
								/*
								 * run connection function in separate thread
								 */
								new Thread()
								{
									public void run()
									{
										// Connecting runs on this thread and only connects when no
										// existing object was reused; the outcome is posted back
										// to the UI thread in either case.
										if(mSelectedDevice == null)
										{
											mSelectedDevice = DeviceUtils.connectBTPeripheralDevice(activity, newDevices.get(which), null, false);
										}
										// Success hands off to finishAddingDevice. Failure closes
										// the progress dialog and alerts, leaving mSelectedDevice
										// null.
										if (mSelectedDevice != null)  
										{
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													finishAddingDevice();
												}
											});
										} 
										else
										{
											runOnUiThread(new Runnable(){
												
												@Override
												public void run() {
													dismissDialogs();
													Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
												}
											});
										}
									}
								}.start();
							}
							
						}).create();
					mDialogAddNewBluetooth.show();
					break;
		}
		case DIALOG_ADDNEW_USB:
			// When USB has not been initialized, only the generic emulation swiper is offered. Its
			// connect call runs directly in the click handler, with no thread or progress dialog.
			if(!DeviceUtils.isUSBInitialized())
			{
				//list only generic usb emulation
				final ArrayList<String> usbchoiceList = new ArrayList<String>();
				usbchoiceList.add(mRes.getString(R.string.Generic_USB_Swiper));
		
				mDialogAddNewUsb = CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
					.setAdapter(new DeviceAdapter(this, usbchoiceList), new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSelectedDevice = DeviceUtils.connectUSBEmuPeripheralDevice(PeripheralDevicesActivity.this, null);
							if(mSelectedDevice != null)
							{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										finishAddingDevice();
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable(){
									
									@Override
									public void run() {
										dismissDialogs();
										Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
									}
								});
							}
						}
					}
				).create();
				
				mDialogAddNewUsb.show();
			}
			else
			{
				// Slot 0 of usbChoices is always the generic swiper and slots 1 to n hold the
				// attached device names; for example, two attached devices give an array of length
				// 3.
				final HashMap<String, UsbDevice> results = DeviceUtils.getAttachedUSBDevices(this);
				final int deviceCount = results.size();
				final String[] usbChoices = new String[deviceCount + 1];
				usbChoices[0] = mRes.getString(R.string.Generic_USB_Swiper);
				if (deviceCount > 0) 
				{
					final String[] keyNames = new String[deviceCount];
					// Key order comes from the HashMap, but each pick is mapped back through
					// results.get(usbChoices[which]), so the order does not matter.
					results.keySet().toArray(keyNames);
					for(int num = 0; num < deviceCount; num++) 
					{
						usbChoices[num + 1] = keyNames[num];
					}
				}
	
				final Context activity = this;
				mDialogAddNewUsb = CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
					.setItems(usbChoices, new DialogInterface.OnClickListener() {
	
						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							//first item is the generic usb swiper
							if (which == 0) {
								// For usb emulation, connect is immediate
								mSelectedDevice = DeviceUtils.connectUSBEmuPeripheralDevice(PeripheralDevicesActivity.this, null);
								if(mSelectedDevice != null)
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											finishAddingDevice();
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable(){
										
										@Override
										public void run() {
											dismissDialogs();
											Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
										}
									});
								}
							} else {
								
								//check for same device being added as printer/swiper
								if((mConfigureDeviceType == DEVICETYPE_PRINTER && mPrinterAddress.getText().toString().equals(
										"" + results.get(usbChoices[which]).getDeviceId())) || (mConfigureDeviceType == DEVICETYPE_SWIPER && 
												mSwiperAddress.getText().toString().equals("" + results.get(usbChoices[which]).getDeviceId())))
								{
									// Reached when the row being configured already shows this
									// device's id as its address. The id is compared as text, so
									// id 1002 matches "1002", and the list is closed without
									// connecting.
									Toast.makeText(activity, mRes.getString(R.string.Device_Already_Connected), Toast.LENGTH_SHORT).show();
									dismissDialogs();
									return;
								}

								showDialogs(DIALOG_CONNECTING);
								
								//connect to the usb device
								new Thread()
								{
									public void run()
									{
										// Connects by USB device id off the UI thread; the result
										// is handled the same way as in the Bluetooth flow.
										mSelectedDevice = DeviceUtils.connectUSBPeripheralDevice(activity, results.get(usbChoices[which]).getDeviceId(), null);
										if (mSelectedDevice != null) 
										{
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													finishAddingDevice();
												}
											});
										} 
										else
										{
											runOnUiThread(new Runnable(){
												
												@Override
												public void run() {
													dismissDialogs();
													Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);								
												}
											});
										}
									}
								}.start();
							}
						}
					}
				).create();
				mDialogAddNewUsb.show();
			}
			break;
		case DIALOG_ADDNEW_AUDIOJACK:
			
			// The connecting dialog opens first, then a new reader is created and connected on a
			// background thread; there is no separate device picker for this source.
			showDialogs(DIALOG_CONNECTING);
			mSelectedDevice = new UnimagAudiojackReader(PeripheralDevicesActivity.this.getApplicationContext());
			
			new Thread() {
				
				@Override
				public void run() 
				{	

					if(mSelectedDevice.connect() == true)
					{
						if(Globals.DEBUG)
							Log.d("TEST", "Device connected");
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								finishAddingDevice();								
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable(){
							
							@Override
							public void run() {
								// On failure the reader object already exists, so it is
								// disconnected before being released, unlike the Bluetooth and USB
								// failure paths.
								mSelectedDevice.disconnect();
								dismissDialogs();
								
								mSelectedDevice = null;
								Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
							}
						});
					}
					
				}
			}.start();
			
			break;
		case DIALOG_SET_AS_OTHER:
			// showDialog records whether there is anything to ask, and the dialog is shown only in
			// that case.
			boolean showDialog = false;
			// Clearing the field first means the prompt is rebuilt on every call, so its message
			// and button handlers follow the current role and device.
			mDialogSetAsOther = null;
			if(mDialogSetAsOther == null)
			{
				String message = "";	
				
				//ask user if doubles as either printer or swiper
				if(mConfigureDeviceType == DEVICETYPE_PRINTER && !mSelectedDevice.getDeviceAddress().equalsIgnoreCase(Globals.getSetting(this, "SwiperAddress")))
				{
					message = mRes.getString(R.string.Also_Set_Swiper_Prompt);
					showDialog = true;
				}
				
				else if(mConfigureDeviceType == DEVICETYPE_SWIPER && !mSelectedDevice.getDeviceAddress().equalsIgnoreCase(Globals.getSetting(this, "PrinterAddress")))
				{
					message = mRes.getString(R.string.Also_Set_Printer_Prompt);
					showDialog = true;
				}

				// The dialog is built even when it will not be shown; the check below then
				// discards it.
				mDialogSetAsOther = 
						CAWAlertDialog.buildAlertDialog(this)
							.setTitle(mRes.getString(R.string.Set_As) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Swiper) : mRes.getString(R.string.Printer)))
							.setMessage(message)
							.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes assigns the other role with the same rule as
									// finishAddingDevice: a different existing device is removed,
									// the settings are saved and reread, and the pending device is
									// released.
									if (mConfigureDeviceType == DEVICETYPE_PRINTER) {
										PeripheralDevice existingSwiper = DeviceUtils
												.getSwiper();

										// remove old swiper, if there is one
										if (existingSwiper != null
												&& !existingSwiper.getDeviceAddress()
														.equals(mSelectedDevice
																.getDeviceAddress())) {
											DeviceUtils.removeSwiper();
										}

										DeviceUtils.setAsSwiper(mSelectedDevice);
										DeviceUtils
												.savePeripheralDevices(PeripheralDevicesActivity.this);
										init();
										// As in finishAddingDevice, a peripheral update follows
										// only when the device becomes the swiper.
										DeviceUtils.doPeripheralUpdate(PeripheralDevicesActivity.this);
										mSelectedDevice = null;
									} 
									else if (mConfigureDeviceType == DEVICETYPE_SWIPER)
									{
										PeripheralDevice existingPrinter = DeviceUtils.getPrinter();
										
										//remove old printer, if there is one
										if(existingPrinter != null && !existingPrinter.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress()))
										{
											DeviceUtils.removePrinter();
										}

										DeviceUtils.setAsPrinter(mSelectedDevice);
										mSelectedDevice.preparePrintBytes();
										DeviceUtils
												.savePeripheralDevices(PeripheralDevicesActivity.this);
										init();
										mSelectedDevice = null;
									}
								}
							})
							.setNegativeButton(mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// No keeps only the first role and releases the pending
									// device.
									mSelectedDevice = null;
								}
							}).create();
				}
				
				// Nulling the field when nothing was asked lets finishAddingDevice release
				// mSelectedDevice.
				if(showDialog)
				{
					mDialogSetAsOther.show();
				}
				else
				{
					mDialogSetAsOther = null;
				}
				
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		// For the brand value tested here the method returns false, so no menu items are shown.
		if (!Globals.brand.equalsIgnoreCase("setpay")) {
			String supportedPrinters = mRes.getString(R.string.Supported_Printers);
			String btConnType;
			// Each label depends on the current setting: an auto-reconnect setting of 1 shows the
			// off label and anything else shows the on label, and the Bluetooth item likewise
			// switches on BT_SECURE_OFF.
			String autoReconnect = mRes.getString(R.string.auto_reconnect_on);
			
			// Settings menu item display
			if (Globals.getSettingInt(this, "BluetoothSecureConnectionType") == Globals.BT_SECURE_OFF)
				btConnType = mRes.getString(R.string.BT_Compatibility_ON);
			else
				btConnType = mRes.getString(R.string.BT_Compatibility_OFF);
			
			if (Globals.getSettingInt(this, "BluetoothAutoReconnect") == 1)
				autoReconnect = mRes.getString(R.string.auto_reconnect_off);
			
			// The menu is cleared and rebuilt on every prepare, so its labels and items follow the
			// latest settings and swiper state.
			menu.clear();

			if (!Globals.brand.equalsIgnoreCase("SetPay")) {
				menu.add(Menu.NONE, MENU_SUPPORTED_PRINTERS, Menu.NONE,
						supportedPrinters);
				menu.add(Menu.NONE, MENU_BT_CONNECT_TYPE, Menu.NONE, btConnType);
			}
			menu.add(Menu.NONE, MENU_AUTO_RECONNECT, Menu.NONE, autoReconnect);
			
			// The key-injection and config items appear only while a swiper exists, is connected
			// and reports that capability.
			PeripheralDevice MagDevice = DeviceUtils
					.getSwiper();
			if (MagDevice != null && MagDevice.isConnected()) {
				if (MagDevice.isRKICapable())
					menu.add(Menu.NONE, MENU_PERFORM_RKI, Menu.NONE,
							mRes.getString(R.string.Perform_RKI));
				if (MagDevice.hasUpdatableConfig())
					menu.add(Menu.NONE, MENU_PERFORM_CONFIG_UPDATE, Menu.NONE,
							mRes.getString(R.string.Update_Device_Config));
			}

			return super.onPrepareOptionsMenu(menu);
		}
		
		return false;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_SUPPORTED_PRINTERS:
			// A fixed informational list; nothing is read from devices or settings.
			AlertDialog printersDialog = CAWAlertDialog
					.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Supported_Printers))
					.setMessage(
							"CHARGE Anywhere CJ50SP" + "\n"
									+ "CHARGE Anywhere ZR60SP" + "\n"
									+ "CHARGE Anywhere BX10SP" + "\n"
									+ "CHARGE Anywhere WX40SP").create();
			printersDialog.show();

			return true;
		case MENU_BT_CONNECT_TYPE:

			// Flips between the two values: BT_SECURE_OFF becomes BT_SECURE_ON, and any other
			// stored value becomes BT_SECURE_OFF.
			int currType = Globals
					.getSettingInt(this, "BluetoothSecureConnectionType");
			int newType = currType;

			if (currType == Globals.BT_SECURE_OFF) {
				newType = Globals.BT_SECURE_ON;
			} else {
				newType = Globals.BT_SECURE_OFF;
			}

			Globals.updateSetting(this, "BluetoothSecureConnectionType",
					Integer.toString(newType));

			return true;
		case MENU_PERFORM_RKI:
			DeviceUtils.doPeripheralUpdate(this,
					1, true);
			return true;
		case MENU_PERFORM_CONFIG_UPDATE:
			DeviceUtils.doPeripheralUpdate(this,
					2, true);
			return true;
		case MENU_AUTO_RECONNECT:
			// This case has no return, so false is returned after the dialog is handled.
			autoReconnectDialog();
		}

		return false;
	}
	
	
	/* *
	 * Ask the user if the automatic reconnect should be toggled on or off 
	 */
	private void autoReconnectDialog(){
		
		// If the automatic reconnect is disabled then re-enable it
		if (Globals.getSettingInt(this, "BluetoothAutoReconnect") == 0)
			Globals.updateSetting(this, "BluetoothAutoReconnect", Integer.toString(1));
		// Provide the user with a warning
		else {
			// Turning auto-reconnect on, from 0 to 1, happens at once; turning it off needs
			// confirmation in this dialog, and only OK writes 0.
			final SPAlertDialog autoReconnectDialog = new SPAlertDialog(this);
			autoReconnectDialog.buildAlertDialog(1, false, true);
			autoReconnectDialog.hideHeaders(true, false);
			autoReconnectDialog.setMessage(mRes.getString(R.string.auto_reconnect_warning_message));			
			autoReconnectDialog.requestButtonLayout(3);
			autoReconnectDialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					Globals.updateSetting(PeripheralDevicesActivity.this, "BluetoothAutoReconnect", Integer.toString(0));
					autoReconnectDialog.dismiss();					
				}
				
			});
			autoReconnectDialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), null);
			autoReconnectDialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the peripheral update request are handled; resultCode is tested as a
		// set of bit flags, not a single value.
		if (requestCode == DeviceUtils.REQUEST_UPDATE_PERIPHERAL) 
		{
			
			Globals.peripheralConfigPerformed = true;
			
			// When the reboot-complete flag is set, reconnectSkip is cleared on the current
			// swiper.
			if((resultCode & UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED) != 0)
			{
				final PeripheralDevice mtDevice = DeviceUtils.getSwiper();
				mtDevice.reconnectSkip = false;
			}
			// If either the key-injection or the config step is incomplete, the performed flag is
			// reset and a Retry button runs the peripheral update again.
			if(!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete)
			{
				Globals.peripheralConfigPerformed = false;
				AlertDialog peripheralDialog = 
					CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
						.setTitle(mRes.getString(R.string.Peripheral_Device_Not_Configured))
						.setPositiveButton(mRes.getString(R.string.Retry), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DeviceUtils.doPeripheralUpdate(PeripheralDevicesActivity.this);
							}
						})
						.setNegativeButton(mRes.getString(R.string.Cancel), null).create();
				peripheralDialog.show();
			}
		}
	}

}
