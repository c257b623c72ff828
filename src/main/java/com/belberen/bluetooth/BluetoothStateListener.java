/*
 * Callback that BluetoothReceiver calls with the adapter state after each state change.
 */
package com.belberen.bluetooth;

public interface BluetoothStateListener {
	public void onBluetoothStateChanged(int status);
}
