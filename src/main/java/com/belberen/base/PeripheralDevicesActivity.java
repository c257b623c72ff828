/*
 * Lets the user assign a receipt printer and a card swiper, connect them over Bluetooth, USB or
 * the audio jack, save the choice through DeviceUtils, and remove them again. A tap on a row
 * either opens a removal prompt or starts an add flow. Printers always go through Bluetooth, while
 * swipers first pick a source. showDialogs dispatches every step and first closes any tracked
 * dialog; connection work runs on worker threads and posts finishAddingDevice back to the UI
 * thread. mSelectedDevice and mConfigureDeviceType carry state across these dialogs and threads,
 * and init rereads saved settings to refresh the labels after each change.
 */
package com.belberen.base;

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

import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.deviceutils.UpdatePeripheralActivity;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements BluetoothStateListener so that addBluetoothDevice can wait for the adapter to turn on
 * before listing paired devices.
 */
public class PeripheralDevicesActivity extends CustomActivity implements View.OnClickListener, BluetoothStateListener {
	static final String TAG = PeripheralDevicesActivity.class.getName();
	/**
	 * Dialogs kept in fields so dismissDialogs can close them; the enable-Bluetooth and connecting
	 * dialogs are built once and reused, the others are rebuilt on each request.
	 */
	private AlertDialog mDialogPeripheralSources, mDialogAddNewBluetooth, mDialogAddNewUsb, mDialogConnecting, mDialogEnableBT;
	private AlertDialog mDialogAddNewAudioJack, mDialogSetAsOther;
	/**
	 * Device being added; written by the UI thread and by connection threads, null when no add is
	 * pending, and kept only while the set-as-other prompt is open.
	 */
	private PeripheralDevice mSelectedDevice;
	protected Resources mRes;
	/**
	 * Role being configured, DEVICETYPE_PRINTER or DEVICETYPE_SWIPER; set in onClick before an add
	 * flow starts and read by finishAddingDevice and the dialog titles.
	 */
	private int mConfigureDeviceType;
	/**
	 * These values 0 and 1 are also used as bare literals in showRemoveDeviceDialog and in the
	 * set-as-other title, so they must stay in step.
	 */
	static final private int DEVICETYPE_PRINTER = 0;
	static final private int DEVICETYPE_SWIPER = 1;
	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	static final private int MENU_BT_CONNECT_TYPE = 1;
	static final private int MENU_PERFORM_RKI = 2;
	static final private int MENU_PERFORM_CONFIG_UPDATE = 3;
	static final private int MENU_SUPPORTED_PRINTERS = 0;
	/**
	 * Dialog ids accepted by showDialogs.
	 */
	static final private int DIALOG_PERIPHERAL_SOURCES = 0;
	static final private int DIALOG_ENABLE_BLUETOOTH = 1;
    static final private int DIALOG_CONNECTING = 2;
    static final private int DIALOG_ADDNEW_BLUETOOTH = 3;
    static final private int DIALOG_ADDNEW_USB = 4;
	static final private int DIALOG_ADDNEW_AUDIOJACK = 5;
	static final private int DIALOG_SET_AS_OTHER = 6;
    
    protected LinearLayout mPrinterLayout;
    protected TextView mPrinterAddress;
    protected TextView mPrinterName;
    protected LinearLayout mSwiperLayout;
    protected TextView mSwiperAddress;
    protected TextView mSwiperName;
    /**
     * Source labels shown in the chooser; the click handler matches on these strings, so each
     * label also serves as the key for its source.
     */
    private final static String BLUETOOTH_TEXT = "Bluetooth";
	private final static String AUDIOJACK_TEXT = "Audio Jack";
    private final static String USB_TEXT = "Usb";
	    	    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the theme and content layout, which must happen before any findViewById call below.
		Globals.setCustomTheme(this, R.string.Peripheral_Devices, R.layout.peripheral_devices_activity, true);
		    	
		//Initialize class variables
		mRes = getResources();
		mPrinterLayout = (LinearLayout)findViewById(R.id.printerDeviceLayout);
		mPrinterLayout.setOnClickListener(this);
		mSwiperLayout = (LinearLayout)findViewById(R.id.swiperDeviceLayout);
		mSwiperLayout.setOnClickListener(this);
		
		mPrinterAddress = (TextView)findViewById(R.id.printerAddress);
		mPrinterName = (TextView)findViewById(R.id.printerName);
		mSwiperAddress = (TextView)findViewById(R.id.swiperAddress);
		mSwiperName = (TextView)findViewById(R.id.swiperName);
		// Without a registered feature the swiper row is hidden and only the printer can be
		// configured.
		if (!FeatureManager.isRegistered(this)) {
			mSwiperLayout.setVisibility(View.GONE);
		}
		// Fills the rows from the saved settings.
		init();
	}

	/**
	 * Reads the four saved settings and writes them into the row labels. The name labels double as
	 * state: onClick compares them with the None string to choose between adding and removing, so
	 * every save is followed by a call here.
	 */
	protected void init() {
		//Get values
		String printer = Globals.getSetting(this, "PrinterAddress");
		String printerName = Globals.getSetting(this, "PrinterName");
		String swiper = Globals.getSetting(this, "SwiperAddress");
		String swiperName = Globals.getSetting(this, "SwiperName");
		
		//Set values to UI
		mPrinterAddress.setText(printer);
		// An empty saved name shows None, which makes a tap on the row start an add.
		mPrinterName.setText(printerName.equals("") ? mRes.getString(R.string.None) : printerName);
		// A shared device shows once: with printer and swiper both at "00:11", the swiper row gets
		// a blank address and Same_As_Printer, so a tap on it opens removal instead of add. With
		// both addresses empty, the swiper shows None.
		if (!printer.equals("") && swiper.equals(printer)) {
			mSwiperAddress.setText("");
			mSwiperName.setText(mRes.getString(R.string.Same_As_Printer));
		}
		else {
			mSwiperAddress.setText(swiper);
			mSwiperName.setText(swiperName.equals("")  ? mRes.getString(R.string.None) : swiperName);
		}
	}
	
	/**
	 * type 0 is the printer and 1 the swiper, matching the DEVICETYPE constants; any other value
	 * keeps the printer title and removes nothing.
	 */
	private void showRemoveDeviceDialog(final int type) {
		String title = mRes.getString(R.string.Remove_Printer);
		if (type == 1) {
			title = mRes.getString(R.string.Remove_Swiper);
		}

		AlertDialog removeDeviceDialog;
		removeDeviceDialog = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(title)
				.setIcon(0)
				.setMessage(mRes.getString(R.string.Remove_This_Device))
				.setPositiveButton(mRes.getString(R.string.Remove), new DialogInterface.OnClickListener() {
					// After removal the list is saved and init resets the row to None, so the next
					// tap on it starts an add.
					public void onClick(DialogInterface dialog, int whichButton) {
						if (type == 0) {
							DeviceUtils.removePrinter();
						}
						else if (type == 1) {
							DeviceUtils.removeSwiper();
						}
						DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
						init();
					}
				})
				.setNegativeButton(mRes.getString(R.string.Cancel), null)
				.create();
		removeDeviceDialog.show();
	}
	
	
	/**
	 * Routes a row tap to add or remove, decided by whether the row's name label currently reads
	 * None.
	 */
	@Override
	public void onClick(View v) {
		if (v == mPrinterLayout) {
			if (mPrinterName.getText().toString().equals(mRes.getString(R.string.None))) {
				mConfigureDeviceType = DEVICETYPE_PRINTER;
				// Printers are added only over Bluetooth, so the source chooser is skipped.
				addBluetoothDevice();
			}
			else {
				showRemoveDeviceDialog(0);
			}
		}
		else if (v == mSwiperLayout) {
			if (mSwiperName.getText().toString().equals(mRes.getString(R.string.None))) {
				mConfigureDeviceType = DEVICETYPE_SWIPER;
				// Swipers may come from Bluetooth, USB or the audio jack, so the user picks a
				// source first.
				showDialogs(DIALOG_PERIPHERAL_SOURCES);
			}
			else {
				showRemoveDeviceDialog(1);
			}
		}
	}

	/**
	 * Called after addBluetoothDevice registered this listener and asked the adapter to turn on.
	 */
	@Override
	public void onBluetoothStateChanged(int state) {
		if (state == BluetoothAdapter.STATE_ON) {
			// Unregisters on the first STATE_ON, so the device list opens once per enable request;
			// other states are ignored.
			Globals.bluetoothReceiver.removeListener(this);
			// showDialogs touches views, so it is posted to the UI thread; it also closes the
			// waiting dialog.
			this.runOnUiThread(new Runnable() {
				public void run() {
					showDialogs(DIALOG_ADDNEW_BLUETOOTH);
				}
			});
		}
	}
	
	/**
	 * Opens the paired-device list now if Bluetooth is on; otherwise it waits for
	 * onBluetoothStateChanged to open it.
	 */
	private void addBluetoothDevice() {
		if (Globals.btAdapter.isEnabled()) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					showDialogs(DIALOG_ADDNEW_BLUETOOTH);
				}
			});
		}
		else {
			// The listener is registered before enable() so that a quick STATE_ON change is not
			// missed.
			Globals.bluetoothReceiver.addListener(this);
			// The waiting dialog cannot be cancelled; it stays until the STATE_ON callback
			// replaces it.
			showDialogs(DIALOG_ENABLE_BLUETOOTH);
			Globals.btAdapter.enable(); 
		}
	}
	
	private void addAudiojackDevice() {
		showDialogs(DIALOG_ADDNEW_AUDIOJACK);
	}

	private void addUsbDevice() {
		showDialogs(DIALOG_ADDNEW_USB);
	}
	
	/**
	 * Complete the handling of a connected device.
	 * Device types handled here: UNIMAG_AUDIOJACK, USB, BLUETOOTH
	 */
	private void finishAddingDevice() {
		// Closes the connecting dialog, then applies the selected device to the role in
		// mConfigureDeviceType, saves, and may chain to the set-as-other prompt.
		if (Globals.DEBUG) Log.d("TEST", "finishAddingDevice");
		dismissDialogs();
		if (mSelectedDevice != null) {
			String deviceName;
			// Only connection type 0 shows its name through getMaskedDeviceName; every other type
			// shows the raw name.
			if (mSelectedDevice.getConnectionType() == 0) {
				deviceName = DeviceUtils.getMaskedDeviceName(mSelectedDevice.getDeviceName());
			}
			else {
				deviceName = mSelectedDevice.getDeviceName();
			}
			// A device that cannot print is dropped before anything is saved, so the stored printer
			// stays as it was; it is disconnected unless it is the current swiper.
			if (mConfigureDeviceType == DEVICETYPE_PRINTER) {
				if (!mSelectedDevice.isPrinterCapable()) {
					Toast.makeText(this, mRes.getString(R.string.Device_Is_Not_Printer_Capable), Toast.LENGTH_SHORT).show();
					// A device that is already the swiper stays connected so the swiper keeps
					// working.
					if (mSelectedDevice != DeviceUtils.getSwiper())
						mSelectedDevice.disconnect();
					mSelectedDevice = null;
					return;
				}
				else {
					// The print bytes are prepared before the device is stored as printer.
					mSelectedDevice.preparePrintBytes();
				}

				// The old printer is removed only when its address differs; re-adding the same
				// address just sets it again.
				PeripheralDevice oldPrinter = DeviceUtils.getPrinter();
				if (oldPrinter != null && !oldPrinter.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress())) {
					DeviceUtils.removePrinter();
				}
				DeviceUtils.setAsPrinter(mSelectedDevice);
				mPrinterAddress.setText(mSelectedDevice.getDeviceAddress());
				mPrinterName.setText(deviceName);
				DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
				init();

				// A printer that can also read cards is offered as swiper; mSelectedDevice is kept
				// for that prompt.
				if (mSelectedDevice.isMsrCapable()) {
					showDialogs(DIALOG_SET_AS_OTHER);
				}
				else {
					// Just select the single device
					mSelectedDevice = null;
					DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
					init();
				}
			}
			else if (mConfigureDeviceType == DEVICETYPE_SWIPER) {
				if (Globals.DEBUG) Log.d("TEST", "device type swiper");
				// Unlike the printer branch, a rejected device is always disconnected, even if it
				// is the current printer.
				if (!mSelectedDevice.isMsrCapable()) {
					Toast.makeText(this, mRes.getString(R.string.Device_Is_Not_A_Swiper), Toast.LENGTH_SHORT).show();
					mSelectedDevice.disconnect();
					mSelectedDevice = null;
					return;
				}
				PeripheralDevice oldSwiper = DeviceUtils.getSwiper();
				// As with the printer, an old swiper at the same address is not removed first.
				if (oldSwiper != null && !oldSwiper.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress())) {
					DeviceUtils.removeSwiper();
				}
				if (Globals.DEBUG) Log.d("TEST", "Setting as swiper");
				DeviceUtils.setAsSwiper(mSelectedDevice);
				mSwiperAddress.setText(mSelectedDevice.getDeviceAddress());
				mSwiperName.setText(deviceName);
                DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
                init();

                // A swiper that can also print is offered as printer; otherwise the selection is
                // released at once.
                if (mSelectedDevice.isPrinterCapable()) {
                    showDialogs(DIALOG_SET_AS_OTHER);
                }
                else {
                    // Just select the single device
                    mSelectedDevice = null;
        			DeviceUtils.savePeripheralDevices(PeripheralDevicesActivity.this);
        			init();
                }
                
    			// Runs after every successful swiper add, whatever the user then answers in the
    			// set-as-other prompt.
    			DeviceUtils.doPeripheralUpdate(this);
            }

        	Toast.makeText(this, mRes.getString(R.string.Added) + " " + deviceName, Toast.LENGTH_SHORT).show();
        	// The selection survives only while the set-as-other prompt is open, since showDialogs
        	// sets mDialogSetAsOther to null whenever that prompt is skipped; the prompt's buttons
        	// clear it otherwise.
        	if (mDialogSetAsOther == null) {
        		mSelectedDevice = null;
        	}
		}
	}

    
	/**
	 * Closes whichever tracked dialogs are showing but keeps the objects, so the cached enable and
	 * connecting dialogs can be shown again.
	 */
	private void dismissDialogs() {
		if (mDialogPeripheralSources != null && mDialogPeripheralSources.isShowing()) {
			mDialogPeripheralSources.dismiss();
		}
		if (mDialogEnableBT != null && mDialogEnableBT.isShowing()) {
			mDialogEnableBT.dismiss();
		}
		if (mDialogConnecting != null && mDialogConnecting.isShowing()) {
			mDialogConnecting.dismiss();
		}
		if (mDialogAddNewBluetooth != null && mDialogAddNewBluetooth.isShowing()) {
			mDialogAddNewBluetooth.dismiss();
		}

		if (mDialogSetAsOther != null && mDialogSetAsOther.isShowing()) {
			mDialogSetAsOther.dismiss();
		}
	}
	
	
	/**
	 * Closes the tracked dialogs first so only one step shows at a time; some cases call back in
	 * here, as the audio jack case does to show the connecting dialog.
	 */
	private void showDialogs(int Dialog_ID){//Called whenever a dialog needs to be opened or reopened
		dismissDialogs();

		switch(Dialog_ID){
		case DIALOG_PERIPHERAL_SOURCES:
			final ArrayList<String> choiceList = new ArrayList<String>();
			choiceList.add(BLUETOOTH_TEXT);
			// Audio jack is listed only on compatible hardware, so list positions shift; this is
			// why the handler matches on label text and not on index.
			if (DeviceUtils.isUnimagCompatible()) {
				choiceList.add(AUDIOJACK_TEXT);
			}
			choiceList.add(USB_TEXT);
			mDialogPeripheralSources = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
			.setTitle(mRes.getString(R.string.Choose_Device_Type))
			.setAdapter(new DeviceAdapter(PeripheralDevicesActivity.this, choiceList),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (choiceList.get(which).equals(BLUETOOTH_TEXT)) {
						addBluetoothDevice();
					}
					else if (choiceList.get(which).equals(USB_TEXT)) {
						addUsbDevice();
					}
					else if (choiceList.get(which).equals(AUDIOJACK_TEXT)) {
						addAudiojackDevice();
					}
				}
			})
			.create();
			mDialogPeripheralSources.show();
			break;

		case DIALOG_ENABLE_BLUETOOTH:
			// Built only on the first request and reused on later ones.
			if (mDialogEnableBT == null) {
				// A throwaway ProgressDialog only supplies a LayoutInflater for the shared
				// custom_dialog layout.
				LayoutInflater layoutInflator = new ProgressDialog(PeripheralDevicesActivity.this).getLayoutInflater();
				View layout1 = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));
				TextView dialogTextView = (TextView)layout1.findViewById(R.id.message);
				dialogTextView.setText(mRes.getString(R.string.Enabling_Bluetooth) + "...");
				mDialogEnableBT = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(mRes.getString(R.string.Please_Wait))
				.setCancelable(false)
				.setView(layout1)
				.create();
			}
			mDialogEnableBT.show();
			break;

		case DIALOG_CONNECTING:
			if (Globals.DEBUG) Log.d(this.getClass().getName(), "showing dialogAddNew");
			// Cached like the enable dialog; the message colour is white under the holo dialog
			// theme preference and black under any other.
			if (mDialogConnecting == null) {
				LayoutInflater layoutInflator = new ProgressDialog(PeripheralDevicesActivity.this).getLayoutInflater();
				View layout1 = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));
				TextView dialogTextView = (TextView)layout1.findViewById(R.id.message);
				dialogTextView.setText(mRes.getString(R.string.Connecting_Device) + "...");
				CAWAlertDialog dialog = new CAWAlertDialog(this);
			 	dialogTextView.setTextColor(dialog.getThemePref().equals("theme_holo_dialog") ? Color.WHITE : Color.BLACK);
				mDialogConnecting = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(mRes.getString(R.string.Please_Wait))
				.setCancelable(false)
				.setView(layout1)
				.create();
			}
			mDialogConnecting.show();
			break;

			//would need to change this to check for what type of ID is saved
		case DIALOG_ADDNEW_BLUETOOTH:
			// Saved addresses are read when the list is built and captured by the click handler
			// below.
			final String swiperAddress = Globals.getSetting(this, "SwiperAddress");
			final String printAddress = Globals.getSetting(this, "PrinterAddress");
	
			// Each entry is compared with the stored address strings and passed to
			// connectBTPeripheralDevice, so the entries act as device keys.
			final ArrayList<String> newDevices = Globals.btAdapter.getBondedDeviceNames();
			final PeripheralDevicesActivity activity = this;
			mDialogAddNewBluetooth = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
			.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
			.setAdapter(new DeviceAdapter(PeripheralDevicesActivity.this, newDevices, true),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Check if device is already added as printer or swiper
					if ((mConfigureDeviceType == DEVICETYPE_PRINTER && mPrinterAddress.getText().toString().equals(newDevices.get(which))) ||
							(mConfigureDeviceType == DEVICETYPE_SWIPER && mSwiperAddress.getText().toString().equals(newDevices.get(which)))) {
						// Picking the device that already holds this role only shows a toast; no
						// new connection is made.
						Toast.makeText(activity, mRes.getString(R.string.Device_Already_Connected), Toast.LENGTH_SHORT).show();
					}
					else {
						mSelectedDevice = null;
						showDialogs(DIALOG_CONNECTING);
						//check if printer saved in device already exists, assign this as an existing printer 
						if(printAddress.equals(newDevices.get(which))){
							mSelectedDevice = DeviceUtils.getPrinter();
						}
						//check if swiper saved in device already exists, assign this as an existing swiper
						else if(swiperAddress.equals(newDevices.get(which))){
							mSelectedDevice = DeviceUtils.getSwiper();
						}
						// Connecting blocks, so it runs off the UI thread and posts either
						// finishAddingDevice or a failure alert back.
						new Thread() {
							@Override
							public void run() {
								if (mSelectedDevice == null) {
									mSelectedDevice = DeviceUtils.connectBTPeripheralDevice(activity, newDevices.get(which), null, false);
								}
								if (mSelectedDevice != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											finishAddingDevice();
										}
									});
								}
								else {
									runOnUiThread(new Runnable() {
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
			})
			.create();
			mDialogAddNewBluetooth.show();
			break;

		case DIALOG_ADDNEW_USB:
			// Before USB is initialised only the generic swiper is offered, and the click connects
			// it directly in the handler without a worker thread.
			if (!DeviceUtils.isUSBInitialized()) {
				final ArrayList<String> usbchoiceList = new ArrayList<String>();
				usbchoiceList.add(mRes.getString(R.string.Generic_USB_Swiper));
			    final PeripheralDevicesActivity activityPlus = this;
				mDialogAddNewUsb = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
				.setAdapter(new DeviceAdapter(PeripheralDevicesActivity.this, usbchoiceList),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSelectedDevice = DeviceUtils.connectUSBEmuPeripheralDevice(activityPlus, null);
						if (mSelectedDevice != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									finishAddingDevice();
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								public void run() {
									dismissDialogs();
									Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
								}
							});
						}
					}
				})
				.create();
				mDialogAddNewUsb.show();
			}
			else {
				// Index 0 is the generic swiper and the rest are attached device keys. With two
				// devices, N is 2 and the array is [Generic, key0, key1], in HashMap key order.
				final HashMap<String, UsbDevice> results = DeviceUtils.getAttachedUSBDevices(this);
				int N = results.size();
				final String [] usbChoices = new String[N + 1];
				usbChoices[0] = mRes.getString(R.string.Generic_USB_Swiper);
				if (N > 0) {
					String[] keyNames = new String[N];
					results.keySet().toArray(keyNames);
					for (int i = 0; i < N; i++) {
						usbChoices[i + 1] = keyNames[i];
					}
				}
			    final PeripheralDevicesActivity activityPlus = this;
				mDialogAddNewUsb = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(mRes.getString(R.string.Add_New) + " " + (mConfigureDeviceType == DEVICETYPE_PRINTER ? mRes.getString(R.string.Printer) : mRes.getString(R.string.Swiper)))
				.setItems(usbChoices, new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mSelectedDevice = DeviceUtils.connectUSBEmuPeripheralDevice(activityPlus, null);
							if (mSelectedDevice != null) {
								runOnUiThread(new Runnable() {
									public void run() {
										finishAddingDevice();
									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									public void run() {
										dismissDialogs();
										Utils.alert(mRes.getString(R.string.Connect_Unsuccessful), PeripheralDevicesActivity.this);
									}
								});
							}
						}
						else {
							//Check if device is already added as printer or swiper
							if ((mConfigureDeviceType == DEVICETYPE_PRINTER && mPrinterAddress.getText().toString().equals("" + results.get(usbChoices[which]).getDeviceId())) ||
									(mConfigureDeviceType == DEVICETYPE_SWIPER && mSwiperAddress.getText().toString().equals("" + results.get(usbChoices[which]).getDeviceId()))) {
								Toast.makeText(activityPlus, mRes.getString(R.string.Device_Already_Connected), Toast.LENGTH_SHORT).show();
								dismissDialogs();
								// Returns before connecting, so an existing device is not opened
								// twice.
								return;
							}

							showDialogs(DIALOG_CONNECTING);
							new Thread() {
								@Override
								public void run() {
									// The chosen key is mapped back to its UsbDevice and connected
									// by device id on the worker thread.
									mSelectedDevice = DeviceUtils.connectUSBPeripheralDevice(activityPlus, results.get(usbChoices[which]).getDeviceId(), null);
									if (mSelectedDevice != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												finishAddingDevice();
											}
										});
									}
									else {
										runOnUiThread(new Runnable() {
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
				})
				.create();
				mDialogAddNewUsb.show();
			}
			break;

		case DIALOG_ADDNEW_AUDIOJACK:
			// The connecting dialog is shown before the reader is created so it is visible while
			// the worker thread connects.
			showDialogs(DIALOG_CONNECTING);
			// Assigned before the thread starts so that run() sees a non-null device; it is built
			// with the application context.
			mSelectedDevice = new UnimagAudiojackReader(this.getApplicationContext());
			new Thread() {
				@Override
				public void run() {
					if(mSelectedDevice.connect()){
						if (Globals.DEBUG) Log.d("TEST", "Device connected");
						runOnUiThread(new Runnable() {
							public void run() {
								finishAddingDevice();
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							public void run() {
								// A failed reader is disconnected and dropped before the alert,
								// leaving no pending selection.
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
			// This dialog is rebuilt on each request. The prompt shows only if
			// the device does not already hold the other role, with addresses compared ignoring
			// case; otherwise the reference is dropped so finishAddingDevice releases the
			// selection.
			boolean showMessage = false;
			mDialogSetAsOther = null;
			if (mDialogSetAsOther == null) {
				String message = "";
				// Addresses ignore case here: adding printer "AA:BB" when the saved swiper is
				// "aa:bb" sets no message, so no prompt is shown.
				if (mConfigureDeviceType == DEVICETYPE_PRINTER && !mSelectedDevice.getDeviceAddress().equalsIgnoreCase(Globals.getSetting(this, "SwiperAddress"))) {
					message = mRes.getString(R.string.Also_Set_Swiper_Prompt);
					showMessage = true;
				}
				else if (mConfigureDeviceType == DEVICETYPE_SWIPER && !mSelectedDevice.getDeviceAddress().equalsIgnoreCase(Globals.getSetting(this, "PrinterAddress"))) {
					message = mRes.getString(R.string.Also_Set_Printer_Prompt);
					showMessage = true;
				}

			    final Context activity1 = this;
				mDialogSetAsOther = CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
				.setTitle(mRes.getString(R.string.Set_As) + " " + (mConfigureDeviceType == 0 ? mRes.getString(R.string.Swiper) : mRes.getString(R.string.Printer)))
				.setMessage(message)
				.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
					// Yes mirrors the main add path for the other role: an old holder at a
					// different address is removed, and the device is stored, saved and shown.
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mConfigureDeviceType == DEVICETYPE_PRINTER) {
							PeripheralDevice oldSwiper = DeviceUtils.getSwiper();
							if (oldSwiper != null && !oldSwiper.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress())) {
								DeviceUtils.removeSwiper();
							}

							DeviceUtils.setAsSwiper(mSelectedDevice);
							DeviceUtils.savePeripheralDevices(activity1);
							init();
							// Makes the new swiper go through the same peripheral update as a
							// swiper added directly.
							DeviceUtils.doPeripheralUpdate(PeripheralDevicesActivity.this);
							mSelectedDevice = null;
						}
						else if (mConfigureDeviceType == DEVICETYPE_SWIPER) {
							PeripheralDevice oldPrinter = DeviceUtils.getPrinter();
							if (oldPrinter != null && !oldPrinter.getDeviceAddress().equals(mSelectedDevice.getDeviceAddress())) {
								DeviceUtils.removePrinter();
							}

							DeviceUtils.setAsPrinter(mSelectedDevice);
							// Here preparePrintBytes runs after setAsPrinter, while the main
							// printer path runs it before.
							mSelectedDevice.preparePrintBytes();
							DeviceUtils.savePeripheralDevices(activity1);
							init();
							mSelectedDevice = null;
						}
					}
				})
				.setNegativeButton(mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
					// No drops the selection; the device stays in the single role it was added
					// for.
					public void onClick(DialogInterface dialog, int whichButton) {
						mSelectedDevice = null;
					}
				})
				.create();
			}

			if (showMessage) {
				mDialogSetAsOther.show();
			}
			else {
				// An unshown prompt is set to null so finishAddingDevice clears mSelectedDevice.
				mDialogSetAsOther = null;
			}
			break;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// The menu is cleared and rebuilt each time it opens, so its items always follow the
    	// current setting and swiper.
    	int bt_Secure_Con_Type = Globals.getSettingInt(this, "BluetoothSecureConnectionType");
    	// The label names the action: when the secure setting is BT_SECURE_OFF the item offers
    	// turning compatibility on, and off otherwise.
    	String startT = (bt_Secure_Con_Type == Globals.BT_SECURE_OFF) ? mRes.getString(R.string.BT_Compatibility_ON) : mRes.getString(R.string.BT_Compatibility_OFF);   	
    	menu.clear();
    	
    	// The SetPay brand hides both the printer list and the Bluetooth toggle.
    	if (!Globals.brand.equalsIgnoreCase("SetPay")) {
    		menu.add(Menu.NONE, MENU_SUPPORTED_PRINTERS, Menu.NONE, mRes.getString(R.string.Supported_Printers));
    		menu.add(Menu.NONE, MENU_BT_CONNECT_TYPE, Menu.NONE, startT);
    	}
    	
    	//Peripheral device menu items
    	PeripheralDevice swiper = DeviceUtils.getSwiper();
		// RKI and config update items appear only when a swiper is set and reports that
		// capability.
		if (swiper != null) {
			if (swiper.isRKICapable()) {
				menu.add(Menu.NONE, MENU_PERFORM_RKI, Menu.NONE, mRes.getString(R.string.Perform_RKI));
			}
			if (swiper.hasUpdatableConfig()) {
				menu.add(Menu.NONE, MENU_PERFORM_CONFIG_UPDATE, Menu.NONE, mRes.getString(R.string.Update_Device_Config));
			}
		}
    	return super.onPrepareOptionsMenu(menu);
    }
	
    
    @Override
    //Handles messages about what to do if the menu is clicked
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Unknown ids return false without reaching the superclass.
    	boolean handled = false;
    	switch (item.getItemId()) {
    	    case MENU_SUPPORTED_PRINTERS: {
		    	AlertDialog supportedPrinters = CAWAlertDialog.buildAlertDialog(this)
		    			.setTitle(mRes.getString(R.string.Supported_Printers))
		    			.setMessage("CHARGE Anywhere CJ50SP\nCHARGE Anywhere ZR60SP\nCHARGE Anywhere BX10SP\nCHARGE Anywhere WX40SP")
		    			.create();
		    	supportedPrinters.show();
				handled = true;
		    	break;
    	    }
            case MENU_BT_CONNECT_TYPE:
            	int bt_secure_con = Globals.getSettingInt(this, "BluetoothSecureConnectionType");
    			// Flips the setting: OFF becomes ON, and any other stored value becomes OFF. It is
    			// written as a string and read back as an int.
    			String newValue = (bt_secure_con == Globals.BT_SECURE_OFF) ? Integer.toString(Globals.BT_SECURE_ON) : Integer.toString(Globals.BT_SECURE_OFF);
    			Globals.updateSetting(this, "BluetoothSecureConnectionType", newValue);
    			handled = true;
    			break;
            case MENU_PERFORM_RKI:
        		// The integer passed to doPeripheralUpdate selects the update kind: 1 for RKI here
        		// and 2 for the config update.
        		DeviceUtils.doPeripheralUpdate(this, 1, true);
            	handled = true;
            	break;
            case MENU_PERFORM_CONFIG_UPDATE:
        		DeviceUtils.doPeripheralUpdate(this, 2, true);
            	handled = true;
            	break;
    	}
    	return handled;
    }
    
    @Override
    protected void onDestroy() {
    	// Unregisters in case Bluetooth never reached STATE_ON during an add flow, so the receiver
    	// does not keep this activity.
    	Globals.bluetoothReceiver.removeListener(this);
    	super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A REQUEST_UPDATE_PERIPHERAL result marks configuration as performed. Bit 2 of
    	// resultCode asks for the swiper to be reconnected.
    	if (requestCode == DeviceUtils.REQUEST_UPDATE_PERIPHERAL) {
			// Set to true first, then reset below when either completion flag is still false.
			Globals.peripheralConfigPerformed = true;
			if ((resultCode & UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED) != 0) {
    			PeripheralDevice swiper = DeviceUtils.getSwiper();
    			// The rebooted swiper is reconnected with its saved object.
    			swiper.connect();
			}
    		if (!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete) {
    			Globals.peripheralConfigPerformed = false;
    			// Retry runs doPeripheralUpdate again; Cancel leaves peripheralConfigPerformed
    			// false.
    			CAWAlertDialog.buildAlertDialog(PeripheralDevicesActivity.this)
    				.setTitle(mRes.getString(R.string.Peripheral_Device_Not_Configured))
    				.setPositiveButton(mRes.getString(R.string.Retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				    		DeviceUtils.doPeripheralUpdate(PeripheralDevicesActivity.this);
						}
    				})
    				.setNegativeButton(mRes.getString(R.string.Cancel), null)
    				.create().show();
    		}
    	}
    }
}
