/*
 * Socket facade built from an EclairBluetoothDevice. It holds whatever socket the device produced.
 * If that socket is null, connect and close are no-ops and the stream getters return null, so
 * callers must check for null streams.
 */
package com.belberen.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EclairBluetoothSocket extends VersionedBluetoothSocket {
    BluetoothSocket bluetoothSocket;
    
    /**
     * Only an EclairBluetoothDevice is accepted; any other subclass fails the cast.
     */
    public EclairBluetoothSocket(Context context, VersionedBluetoothDevice versionedBluetoothDevice) {
    	this.bluetoothSocket =
    		((EclairBluetoothDevice) versionedBluetoothDevice)
    		.getBluetoothSocket(context);
    }   

    public void connect() throws IOException { 
    	if (bluetoothSocket != null) {
    		bluetoothSocket.connect();
    	}
    }

	public InputStream getInputStream() throws IOException {
		return bluetoothSocket != null ? bluetoothSocket.getInputStream() : null;
	}

	public OutputStream getOutputStream() throws IOException {
		return bluetoothSocket != null ? bluetoothSocket.getOutputStream() : null;
	}

	public void close() throws IOException {
		if (bluetoothSocket != null) {
			bluetoothSocket.close();
		}
	}

}
