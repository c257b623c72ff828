/*
 * Drives a USB HID magnetic stripe reader as a PeripheralDevice that reads cards but does not
 * print. connect finds a HID interface with subclass and protocol 0, opens and claims it, and
 * keeps its interrupt IN endpoint. listenForData then queues one read on that endpoint, waits for
 * it and hands the bytes to parseData. parseData cuts out the text between the track sentinels,
 * parses it into CreditCardUtils.TrackInfo and passes it to the registered data listener.
 * disconnect releases the claimed interface and closes the connection these calls share.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.belberen.utils.CreditCardUtils;

import java.nio.ByteBuffer;

public class MagtekHIDSwiper extends PeripheralDevice {
    private final static String TAG = "MagtekHIDSwiper";
    public final static String DEVICE_NAME = "Magtek HID Swiper";

    protected Context mContext;
    protected UsbManager mManager;
    protected UsbDevice mDevice;
    protected UsbInterface mInterface;
    protected UsbEndpoint mEndpointIn;
    protected UsbEndpoint mEndpointOut;
    protected UsbDeviceConnection mDeviceConnection;

    protected ByteBuffer mSendBuffer;
    protected ByteBuffer mReceiveBuffer;

    public MagtekHIDSwiper(Context context, UsbManager manager, UsbDevice device) {
        mContext = context;
        mManager = manager;
        mDevice = device;
    }

    @Override
    public boolean connect() {
        UsbInterface intf;

        int count = mDevice.getInterfaceCount();
        // A device with no interfaces fails at once.
        if(count == 0) return false;

        for(int i=0; i<count; i++) {
            intf = mDevice.getInterface(i);
            if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && intf.getInterfaceProtocol() == 0
                    && intf.getInterfaceSubclass() == 0) {
                Log.d(TAG, "setting interface");
                // If a connection is already open, it is released and closed before the device is
                // opened again.
                if(mDeviceConnection != null) {
                    if(mInterface != null) {
                        mDeviceConnection.releaseInterface(mInterface);
                        mInterface = null;
                    }
                    mDeviceConnection.close();
                    mDeviceConnection = null;
                }

                if (mDevice == null || intf == null) return false;
                UsbDeviceConnection connection = mManager.openDevice(mDevice);
                // If the device cannot be opened, the loop moves on to the next matching
                // interface.
                if (connection != null) {
                    // The claim is first tried without force, then with force so that a kernel
                    // driver holding the interface is detached.
                    if (connection.claimInterface(intf, false) || connection.claimInterface(intf, true)) {
                        mDeviceConnection = connection;
                        mInterface = intf;

                        // Get endpoints
                        UsbEndpoint endp;
                        int endpoints = mInterface.getEndpointCount();
                        for (int j = 0; j < endpoints; j++) {
                            endp = mInterface.getEndpoint(j);
                            // Only the first interrupt IN endpoint is kept, and mEndpointOut is
                            // cleared, since reads are the only traffic.
                            if(endp.getDirection() == UsbConstants.USB_DIR_IN
                                    && endp.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                mEndpointIn = endp;
                                mEndpointOut = null;
                                break;
                            }
                        }
                        // On success the connection stays open and owned by this object until
                        // disconnect.
                        if(mEndpointIn != null || mEndpointOut != null) {
                            _deviceName = MagtekHIDSwiper.DEVICE_NAME;
                            _isConnected = true;
                            return true;
                        }
                    } else {
                        // A refused claim closes the connection just opened and ends the search
                        // instead of trying later interfaces.
                        connection.close();
                        return false;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void disconnect() {
        if(mDeviceConnection != null) {
            if(mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mDeviceConnection.close();
            mDeviceConnection = null;
            // super.disconnect runs only when a connection was open, so a second call does
            // nothing.
            super.disconnect();
        }
    }

    @Override
    public String getDeviceAddress() {
        // Valid only while mDevice is set.
        return "" + mDevice.getDeviceId();
    }

    @Override
    public int getDeviceIndex() {
        return 13;
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    @Override
    protected boolean enableMSR() {
        return true;
    }

    @Override
    protected void disableMSR() {
    }

    @Override
    public void preparePrintBytes() {
        // Nothing required
    }

    @Override
    public void print(String data) {
        // Print commands not applicable
    }

    @Override
    public void printBarcode(String data) {
        // Print commands not applicable
    }

    @Override
    public void printGraphic(byte[] data, int widthInBits, int byteWidthPadded) {
        // Print commands not applicable
    }

    @Override
    public int getCharsPerLine() {
        return 0;
    }

    @Override
    protected boolean listenForData() {
        // Without an IN endpoint from connect, nothing is read and false is returned.
        if(mEndpointIn != null) {
            // A fresh 500-byte buffer is used for each read, and the whole array, including unused
            // zero bytes after the report, goes to parseData.
            mReceiveBuffer = ByteBuffer.allocate(500);

            UsbRequest request = new UsbRequest();
            request.initialize(mDeviceConnection, mEndpointIn);
            request.setClientData("Receive Request");
            request.queue(mReceiveBuffer, mReceiveBuffer.capacity());

            // requestWait blocks until any queued request on this connection completes. The
            // client-data tag confirms that the returned request is this receive.
            UsbRequest r = mDeviceConnection.requestWait();
            request.close();
            if (r != null) {
                Log.d(TAG, "Got request back");
                if (((String) r.getClientData()).equals("Receive Request")) {
                    return parseData(new String(mReceiveBuffer.array()).getBytes());
                }
            } else {
                Log.e(TAG, "requestWait failed, exiting");
            }
        }

        return false;
    }

    private String getTrack1(String dataString) {
        String result;
        // Track 1 runs from the first '%' through the first '?', inclusive, so "%B1^A?;2=3?" gives
        // "%B1^A?". Either sentinel missing yields an empty string.
        int _1s = dataString.indexOf("%");
        if(_1s == -1) result = "";
        else {
            int _1e = dataString.indexOf("?");
            if(_1e == -1) result = "";
            else {
                Log.d(TAG, "1s " + _1s + " 1e " + _1e);
                result = dataString.substring(_1s, _1e + 1);
            }
        }

        return result;
    }

    private String getTrack2(String dataString) {
        String result;
        // Track 2 runs from the first ';' through the last '?', so "%B1^A?;2=3?" gives ";2=3?".
        int _2s = dataString.indexOf(";");
        if(_2s == -1) result = "";
        else {
            int _2e = dataString.lastIndexOf("?");
            if(_2e == -1) result = "";
            else {
                Log.d(TAG, "2s " + _2s + " 2e " + _2e);
                result = dataString.substring(_2s, _2e + 1);
            }
        }

        return result;
    }

    protected boolean parseData(byte[] data) {
        String result;

        String dataString = new String(data);
        Log.d(TAG, "dataString length: " + dataString.length());

        // Both tracks are joined into one string before parsing, so a card with only one readable
        // track still gives a non-empty result.
        result = getTrack1(dataString) + getTrack2(dataString);
        CreditCardUtils.TrackInfo track = new CreditCardUtils.TrackInfo();
        track.parseTrackData(result);

        Log.d(TAG, "result length: " + result.length());
        // Parsing happens before this check, but an empty result returns false without notifying
        // the listener.
        if(result.equals("")) return false;

        if(_pdl != null) _pdl.dataAvailable(track, this);

        return true;
    }

    @Override
    public boolean isMsrCapable() {
        return true;
    }

    @Override
    public boolean isPrinterCapable() {
        return false;
    }

    @Override
    public boolean isTaxiMeterCapable() {
        return false;
    }

    @Override
    public boolean isE2ECapable() {
        return true;
    }

    @Override
    public void getSerialNumberFromPeripheral() {
        // Nothing required
    }

    @Override
    public String getE2ETransactionKeyScheme() {
        return null;
    }

    @Override
    public String getE2EAlgorithm() {
        return null;
    }
}
