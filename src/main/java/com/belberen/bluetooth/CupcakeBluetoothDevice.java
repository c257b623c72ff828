/*
 * Wraps one platform BluetoothDevice, looked up by MAC address or passed in directly.
 * CupcakeBluetoothSocket uses it as its source of an RFCOMM socket. getName and getBluetoothClass
 * return empty strings when no device could be looked up.
 */
package com.belberen.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belberen.utils.Globals;

import java.util.UUID;

public class CupcakeBluetoothDevice extends VersionedBluetoothDevice {
    BluetoothDevice bluetoothDevice;
    
    public CupcakeBluetoothDevice(String deviceMacAddress) {
    	// Globals.btAdapter must hold a CupcakeBluetoothAdapter for this cast to succeed. When it
    	// is null, bluetoothDevice stays null and the getters return "".
    	if (Globals.btAdapter != null) {
    		bluetoothDevice = ((CupcakeBluetoothAdapter) Globals.btAdapter).getRemoteDevice(deviceMacAddress); 
    	}
    }
    
    public CupcakeBluetoothDevice(BluetoothDevice bluetoothDevice) {
    	this.bluetoothDevice = bluetoothDevice;
    }
    
    public String getName() { return bluetoothDevice != null ? bluetoothDevice.getName(): ""; }
    
    public String getBluetoothClass() { return bluetoothDevice != null ? "" + bluetoothDevice.getBluetoothClass() : ""; }
    
    /**
     * Connects to the fixed service UUID. Any exception, including one caused by a null device, is
     * logged and turns into a null result, which CupcakeBluetoothSocket treats as "no socket".
     */
    public BluetoothSocket getBluetoothSocket(Context context) {
    	BluetoothSocket socket = null;
    	try {
    		socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    	} catch (Exception ex) {
    		Globals.logMessage(context, "Caught Exception getting BluetoothSocket...");
			ex.printStackTrace();
    	}    	
    	return socket;
    }
}
