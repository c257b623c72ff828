/*
 * Forwards each call to the platform's default BluetoothAdapter, held from construction on.
 * EclairBluetoothDevice casts Globals.btAdapter to this class in order to look devices up by MAC
 * address. getBondedDeviceNames turns the bonded-device set into a list of strings.
 */
package com.belberen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class EclairBluetoothAdapter extends VersionedBluetoothAdapter {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
    public int getState() { return bluetoothAdapter.getState(); }
    
    /**
     * For a malformed MAC address, getRemoteDevice throws IllegalArgumentException and getName is
     * never called.
     */
    public String getRemoteDeviceName(String deviceMacAddress) {
    	return getRemoteDevice(deviceMacAddress).getName();
    }
	
	public BluetoothDevice getRemoteDevice(String deviceMacAddress) {
		return bluetoothAdapter.getRemoteDevice(deviceMacAddress);
	}
    
    public void cancelDiscovery() { bluetoothAdapter.cancelDiscovery(); }
    
    public boolean isEnabled() { return bluetoothAdapter.isEnabled(); }
    
    public void enable() { bluetoothAdapter.enable(); }

	/**
	 * Each entry is a device address, not its name, in the bonded set's iteration order. The list
	 * is empty when nothing is bonded.
	 */
	public ArrayList<String> getBondedDeviceNames() {
		ArrayList<String> deviceNames = new ArrayList<String> ();
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		BluetoothDevice btDevice;
		for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
			btDevice = iterator.next();
			deviceNames.add(btDevice.getAddress());
		}
		return deviceNames;
	}
}
