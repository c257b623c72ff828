package com.belberen.bluetooth;

import android.os.Build;

import java.util.ArrayList;

public abstract class VersionedBluetoothAdapter {

	/**
	 * Factory method to get the appropriate implementation class
	 * @return New instance of this class
	 */
	public static VersionedBluetoothAdapter newInstance() {
		// Same switch as VersionedBluetoothDevice: each device generation casts Globals.btAdapter
		// to the adapter of its own generation.
		return Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR ?
				new CupcakeBluetoothAdapter() :
				new EclairBluetoothAdapter();
	}

	public abstract int getState();
	public abstract String getRemoteDeviceName(String deviceMacAddress);
	public abstract void cancelDiscovery();
	public abstract boolean isEnabled();
	public abstract void enable();
	public abstract ArrayList<String> getBondedDeviceNames();
}
