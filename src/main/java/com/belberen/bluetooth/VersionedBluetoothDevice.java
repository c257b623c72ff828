package com.belberen.bluetooth;

import android.os.Build;

public abstract class VersionedBluetoothDevice {
	
	/**
	 * Factory method to get the appropriate implementation class
	 * @return New instance of this class
	 */
	public static VersionedBluetoothDevice newInstance(String deviceMacAddress) {
		// Build.VERSION.SDK is a string, hence the parse. Below Eclair the Cupcake classes are
		// used, and the matching adapter type must be in Globals.btAdapter.
		return Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR ?
				new CupcakeBluetoothDevice(deviceMacAddress) :
				new EclairBluetoothDevice(deviceMacAddress);
	}
	
	public abstract String getName();
	public abstract String getBluetoothClass();
}
