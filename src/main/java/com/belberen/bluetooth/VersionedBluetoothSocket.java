package com.belberen.bluetooth;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class VersionedBluetoothSocket {

	/**
	 * Factory method to get the appropriate implementation class
	 * @return New instance of this class
	 */
	public static VersionedBluetoothSocket newInstance(Context context, VersionedBluetoothDevice versionedBluetoothDevice) {
		// The device must come from VersionedBluetoothDevice.newInstance, which uses the same switch.
		return Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR ?
				new CupcakeBluetoothSocket(context, versionedBluetoothDevice) :
				new EclairBluetoothSocket(context, versionedBluetoothDevice);
	}

	public abstract void connect() throws IOException;
	public abstract InputStream getInputStream() throws IOException;
	public abstract OutputStream getOutputStream() throws IOException;
	public abstract void close() throws IOException;
}
