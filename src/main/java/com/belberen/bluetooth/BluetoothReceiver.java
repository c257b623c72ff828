/*
 * Turns Bluetooth adapter state-change broadcasts into callbacks. Every other action is ignored.
 * For a state change it reads the current state, caches it in Globals.bluetoothStatus and passes
 * it to each listener added through addListener. removeListener and clearAll take listeners back
 * off the list.
 */
package com.belberen.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belberen.utils.Globals;

import java.util.ArrayList;

public class BluetoothReceiver extends BroadcastReceiver {
    public boolean waitForPairingRequest;
    private ArrayList<BluetoothStateListener> listeners;
    
    public BluetoothReceiver() {
    	this.waitForPairingRequest = false;
    	this.listeners = new ArrayList<BluetoothStateListener>();
    }
    
    public void addListener(BluetoothStateListener listener) {
    	this.listeners.add(listener);
    }
    
    public void removeListener(BluetoothStateListener listener) {
    	this.listeners.remove(listener);
    }
    
    public void clearAll() {
    	this.listeners.clear();
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
			return;
		}
		
		// The state is read from the Globals.btAdapter wrapper, not from the intent's extras. It
		// is cached before any listener runs, so listeners can also read Globals.bluetoothStatus.
		Globals.bluetoothStatus = Globals.btAdapter.getState();
		
		if (Globals.DEBUG) {
			Log.d("BLUETOOTH LOG", "bluetooth status = " + Globals.bluetoothStatus);
		}
				
		int N = listeners.size();
		if (N > 0) {
			// Listeners are called in the order they were added, on the thread that delivered the
			// broadcast.
			for (int i = 0; i < N; i++) {
				listeners.get(i).onBluetoothStateChanged(Globals.bluetoothStatus);
			}
			return;
		}

    }
	
}
