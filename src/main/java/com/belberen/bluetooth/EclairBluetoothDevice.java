/*
 * Wraps the platform BluetoothDevice found for a MAC address and creates the RFCOMM socket that
 * EclairBluetoothSocket uses. Which of the two socket-creation calls it uses depends on the
 * BluetoothSecureConnectionType setting. The name and class getters fall back to "" when the
 * lookup never happened.
 */
package com.belberen.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belberen.utils.Globals;

import java.util.UUID;

public class EclairBluetoothDevice extends VersionedBluetoothDevice {
    BluetoothDevice bluetoothDevice;
    
    public EclairBluetoothDevice(String deviceMacAddress) {
    	// Globals.btAdapter must be an EclairBluetoothAdapter for the cast to work. When it is
    	// null, the device stays null.
    	if (Globals.btAdapter != null) {
    		bluetoothDevice = ((EclairBluetoothAdapter) Globals.btAdapter).getRemoteDevice(deviceMacAddress); 
    	}
    }
    
    public String getName() { return bluetoothDevice != null ? bluetoothDevice.getName(): ""; }
    
    public String getBluetoothClass() { return bluetoothDevice != null ? "" + bluetoothDevice.getBluetoothClass() : ""; }
    
    public BluetoothSocket getBluetoothSocket(Context context) {
    	BluetoothSocket socket = null;
    	
    	try {
    		// If the setting equals Globals.BT_SECURE_ON, the insecure RFCOMM call is made; any
    		// other value uses the standard call. Both target the same fixed service UUID.
    		if (Globals.getSettingInt(context, "BluetoothSecureConnectionType") == Globals.BT_SECURE_ON) {
    			socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    		} else {
    			socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    		}
    	} catch (Exception ex) {
    		Globals.logMessage(context, "Caught Exception getting BluetoothSocket...");
			ex.printStackTrace();
    	}    	
    	return socket;
    }
}
