/*
 * Base class for Bluetooth-attached payment peripherals such as card readers, PIN pads and
 * printers: it owns the socket and its streams, a background data-listener thread and an
 * auto-reconnect thread, and forwards device events to a PeripheralDeviceListener. connect() opens
 * a socket to _deviceAddress and sets inputStream and outputStream, which writeData and isAlive
 * then use; disconnect() and disconnectAllowAutoReconnect() tear them down. Subclasses supply the
 * device index, the connection type and listenForData, and override whichever capability flags and
 * no-op hooks they support. The listener thread repeatedly calls enableMSR and then listenForData,
 * and the reconnect threads call connect() and restart listening once it succeeds. These threads
 * coordinate through _isConnected, _cancelReconnect and the thread-reference fields, which are
 * null while no thread is running.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.belberen.bluetooth.VersionedBluetoothDevice;
import com.belberen.bluetooth.VersionedBluetoothSocket;
import com.belberen.utils.EMVData;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PeripheralDevice {

    // Connection types
    public static final int CONNECTIONTYPE_BT = 0;
    public static final int CONNECTIONTYPE_AUDIOJACK = 1;
    public static final int CONNECTIONTYPE_USB = 2;
    public static final int CONNECTIONTYPE_USB_EMU = 3;
    public static final int CONNECTIONTYPE_WIFI_AD_HOC = 4;

    public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
    public static final int MARGIN_WIDTH_IN_PIXELS = 20;

    //Device identifiers
    public static final int NONE = 0;
    /**
     * Each identifier from 0 to 19 sits at the same position as its device in InternalNames, for
     * example POCKET_SPECTRUM 2 and InternalNames[2] "mps"; getDeviceIndex returns one of these
     * values.
     */
    public static final int POCKET_MERCHANT = 1;
    public static final int POCKET_SPECTRUM = 2;
    public static final int WOOSIM_PORTi_SC30 = 3;
    public static final int BLUEBAMBOO_P25M = 4;
    public static final int PULSAR_METER = 5;
    public static final int DESKTOP_METER = 6;
    public static final int TAXIMETER = 4;
    public static final int SH2000 = 7;
    public static final int AB320M = 8;
    public static final int ZR60SP = 9;
    public static final int SMS200 = 10;
    public static final int CHARGE = 11;
    public static final int CJ50SP = 12;
    public static final int MAGTEK_HID_SWIPER = 13;
    public static final int UNIMAG_AUDIO_SWIPER = 14;
    public static final int GENERIC_USB_SWIPER = 15;
    public static final int MIURA_DEVICE = 16;
    public static final int MIURA_RBM_DEVICE = 17;
    public static final int MIURA_CA_DEVICE = 18;
    public static final int MIURA_SETPAY_TPV_DEVICE = 19;

    // set once the enable-Bluetooth dialog broadcast has been sent
    public static boolean dBroadcastSent = false;

    // EMV Transaction types
    public static final byte EMV_TRANSACTION_TYPE_SALE = 0x00;
    public static final byte EMV_TRANSACTION_TYPE_RETURN = 0x20;

    //Internal names are used to reference devices within the code. If a new device is added, it must be added here.
    public static String[] InternalNames = {"None", "pocket merchant", "mps", "woosim", "p25", "pulsar", "bluedongooth", "sh2000", "320m", "zr60sp", "star", "charge", "cj50sp", "magtek", "unimag", "generic", "miura", "rbm mpos", "ca mpos", "setpay tpv"};

    /**
     * Stays empty unless a subclass assigns it; connect() calls getSerialNumberFromPeripheral
     * right after the socket opens.
     */
    protected String _serialNumber = "";

    /**
     * Non-null while a listener thread is registered; startListeningForData refuses to start
     * another while it is set, and the thread clears it on exit only if it is still the registered
     * one.
     */
    protected Thread _dataListenerThread = null;

    /**
     * The device, the socket and both streams are set by connect() and closed by
     * closeSocketQuietly and the disconnect methods; writeData and isAlive depend on the streams
     * being set.
     */
    protected VersionedBluetoothDevice _device;
    protected VersionedBluetoothSocket _socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;

    protected Context _context;
    protected boolean _verbose;

    /**
     * Volatile because connect, disconnect and isAlive write it on one thread while the reconnect
     * thread polls it through isConnected() on another.
     */
    protected volatile boolean _isConnected = false;

    protected String _deviceAddress;
    protected String _deviceName;

    protected AssetManager am = null;

    private static final String TAG = PeripheralDevice.class.getName();

    /**
     * Volatile so that a listener swapped in by setPeripheralDeviceListener is seen by whichever
     * thread later fires an event; while it is null, events are dropped.
     */
    protected volatile PeripheralDeviceListener _pdl;

    protected boolean _cancelRKI = false;

    /**
     * Shared by runAutoReconnectThread and startReconnectThread, so while one loop is running a
     * call to either method does nothing; disconnect() sets _cancelReconnect to end the current
     * loop after its present pass.
     */
    protected Thread _reconnectThread = null;
    protected boolean _cancelReconnect = false;

    private RKICompleteListener rkiCompleteListener;

    /**
     * Starts true, is set false by startListeningForData and true by stopListeningForData; this
     * class never reads it, so it stops a read only where a listenForData implementation checks
     * it.
     */
    protected volatile boolean stopListening = true;
    /**
     * While true, each pass of the auto-reconnect loop only sleeps 10 seconds and leaves Bluetooth
     * and the connection untouched.
     */
    public boolean reconnectSkip = false;

    public enum DeviceStatusCodes {
        NO_ERROR,
        CARD_SWIPE_SUCCESS,
        CARD_SWIPE_FAILED,
        PIN_ENTRY_SUCCESS,
        PIN_ENTRY_FAILED,
        PIN_ENTRY_CANCELLED_OR_TIMED_OUT
    }

    public enum P2PEState {
        UNINITIALIZED, PIN_READY, SRED_READY, PIN_AND_SRED_READY
    };

    public abstract int getConnectionType();

    public abstract int getDeviceIndex();

    public boolean isPINCapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isPrinterCapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isMsrCapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isTaxiMeterCapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isChipCapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isRKICapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public boolean isE2ECapable() {
        // assume false unless overridden, to be overridden by device specific
        // connector with true as needed
        return false;
    }

    public void preparePrintBytes() {
    }

    public boolean hasUpdatableConfig() {
        return false;
    }

    public void waitForPrinterResponse() {
    }

    public int getMonochromePadding(int pWidth) {
        return 0;
    }

    public void getSerialNumberFromPeripheral() {
    }

    public void print(String text) {
    }

    public void printBarcode(String text) {
    }

    public void printGraphic(byte[] printData, int deviceWidth,
                             int iBitmapWidth) {
    }

    public int getCharsPerLine() {
        return 0;
    }

    public String getE2ETransactionKeyScheme() {
        return "";
    }

    public String getE2EAlgorithm() {
        return "";
    }

    public boolean enablePIN(int amount, String clearTrackData) {
        return false;
    }

    public void performCompleteRKI(Activity context) {
        // called to do a complete RKI
    }

    public void sendAbortCommand() {
        // called to abort a transaction
    }

    public void sendAbortMessage() {
        // called to cancel a transaction
    }

    public void sendIdleMessage() {
        // called to tell peripheral there are no transactions in progress
    }

    public void setBootImage(String assetFileName) {
        // called to set the boot screen image on the peripheral device
    }

    public void sendTextMessage(String text) {
        // called to display a text message on the peripheral device
    }

    // handles the whole chip auth + the online pin if there is one
    public void startEMVTransaction(int preAuthAmount, byte transactionType) {
    }

    public void continueEMVTransaction(EMVOnlineAuthResponse authResponse) {
    }

    /**
     * Called repeatedly by the listener thread after enableMSR returns true: returning false asks
     * to be called again, returning true ends the thread; the thread also ends as soon as
     * enableMSR returns false.
     */
    protected abstract boolean listenForData();

    public boolean updateConfigFiles(Context context,
                                     int feasibilityConfigVersion) {
        return false;
    }

    protected boolean enableMSR() {
        // returns true if read port is open, it is ready to receive read
        // requests
        return false;
    }

    protected void disableMSR() {
        // cancels any read requests
    }

    public void resetDevice() {
        // method used to reset device if functionality was interrupted(in a
        // bad state)
    }

    public void checkP2PEStatus() {
    }

    public void checkConfigFiles() {
    }

    public void requestKeyboardStatus(boolean state) {
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public String getDeviceAddress() {
        return _deviceAddress;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    /**
     * Replaces any earlier RKI listener and starts the listener thread, which is a no-op if one is
     * already running.
     */
    public void addRKICompleteListener(RKICompleteListener rkiCompleteListener) {
        this.rkiCompleteListener = rkiCompleteListener;
        startListeningForData();
    }

    /**
     * Stops the listener thread first and then drops the listener, after which
     * fireRKICompletedListener does nothing.
     */
    public void removeRKICompleteListener() {
        stopListeningForData();
        this.rkiCompleteListener = null;
    }

    protected synchronized boolean writeData(byte[] theData) {
        return writeData(theData, 0, theData.length);
    }

    /**
     * Returns true only when both write and flush complete; an IOException is logged and reported
     * as false, never rethrown. Requires a connected device, because with outputStream null the
     * synchronized block throws a NullPointerException that is not caught.
     */
    protected synchronized boolean writeData(byte[] theData, int offset, int len) {
        boolean result = false;
        // Locks the stream as well as this object, so PocketSpectrumManager's single-byte
        // writeData, which locks only the stream, cannot interleave its bytes with a block write.
        synchronized (outputStream) {
            try {

                outputStream.write(theData, offset, len);
                outputStream.flush();
                result = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Globals.logMessage(_context, "writeData Exception("
                        + ioe.toString() + "): " + ioe.getMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts at most one background reader per device; calling again while a thread is registered
     * only logs and returns.
     */
    public void startListeningForData() {
        if (Globals.DEBUG)
            Log.d(this.getClass().getName(), "startListeningForData()");
        if (_dataListenerThread != null) {
            if (Globals.DEBUG)
                Log.d(this.getClass().getName(), "already listening");
            return;
        }
        // create a thread to listen for data
        if (Globals.DEBUG)
            Log.d(this.getClass().getName(), "starting new thread");
        // Cleared before the thread starts, so a listenForData that polls it sees the run as
        // active from its first pass.
        stopListening = false;
        _dataListenerThread = new Thread() {
            // Each pass first holds back while this device is the selected printer and print jobs
            // remain, then asks enableMSR to arm a read and listenForData to take data. The loop
            // repeats while arming succeeds and listenForData returns false.
            public void run() {
                // keeps listening while the reader accepts requests and no data has been handled
                do {
                    // Polls every 10 ms until PrintQueue is empty, so no read is armed while
                    // queued print data remains.
                    if (DeviceUtils.isSetAsPrinter(PeripheralDevice.this)) {
                        while (!PrintQueue.isEmpty()) {
                            Utils.Sleep(10);
                        }
                    }
                } while (enableMSR() && !listenForData());
                if (Globals.DEBUG)
                    Log.d(this.getClass().getName(), "Thread Exit");
                // Clears the field only if it still points at this thread, so when an old thread
                // exits late after a stop and a new start, it does not erase the new thread's
                // reference.
                if (_dataListenerThread == this)
                    _dataListenerThread = null;
            }
        };
        _dataListenerThread.start();
    }

    public void stopListeningForData() {
        if (Globals.DEBUG)
            Log.d(this.getClass().getName(), "stopListeningForData()");
        if (_dataListenerThread != null) {
            // stop listening
            stopListening = true;
            try {
                // Waits at most 1000 ms; the field is cleared below whether or not the thread has
                // finished.
                _dataListenerThread.join(1000);
            } catch (InterruptedException e) {
                Globals.logMessage(_context, "Error stopping MSR Thread");
            }
            _dataListenerThread = null;
            // Runs after the thread has stopped or the wait has expired, cancelling any pending
            // read request.
            disableMSR();
        }
    }

    /**
     * Opens a fresh socket to _deviceAddress and returns whether it succeeded. Any exception,
     * including one from getSerialNumberFromPeripheral, leaves the device marked disconnected with
     * the socket closed, so connect() can simply be called again.
     */
    public boolean connect() {
        boolean result = false;

        if (Globals.DEBUG)
            Log.d(PeripheralDevice.class.getName(), "connect");
        try {
            Globals.btAdapter.cancelDiscovery();
            _device = VersionedBluetoothDevice.newInstance(_deviceAddress);
            _deviceName = _device.getName();
            // Closes any socket and streams left from an earlier connection before the new socket
            // replaces them.
            closeSocketQuietly();
            _socket = VersionedBluetoothSocket.newInstance(_context, _device);
            _socket.connect();
            inputStream = _socket.getInputStream();
            outputStream = _socket.getOutputStream();
            // Marked connected before getSerialNumberFromPeripheral, so that hook already sees
            // isConnected() as true; if the hook throws, the catch below resets the flag.
            _isConnected = true;
            if (Globals.DEBUG)
                Log.d(PeripheralDevice.class.getName(), "connected");

            getSerialNumberFromPeripheral();
        } catch (Exception e) {
            if (Globals.DEBUG)
                Log.d(PeripheralDevice.class.getName(), "connect exception!");
            e.printStackTrace();
            Globals.logMessage(_context, e.toString());
            _isConnected = false;
            closeSocketQuietly();
        }
        result = _isConnected;

        return result;
    }

    /**
     * Keeps this device connected until disconnect() is called: while reconnectSkip is false, each
     * pass checks the link, asks for Bluetooth to be turned on if it is off, and reconnects when
     * needed. The activity is used both for the enable-dialog broadcast and for
     * DeviceUtils.doPeripheralUpdate.
     */
    public synchronized void runAutoReconnectThread(final Activity act) {

        if (_reconnectThread == null) {
            Log.d(TAG, "Starting Reconnect Thread");
            _reconnectThread = new Thread() {

                @Override
                public void run() {
                    // Reset here so a cancel left over from an earlier disconnect does not end the
                    // new loop straight away.
                    _cancelReconnect = false;
                    boolean bInitialConnect = false;
                    boolean isConnect;
                    do {

                        if (reconnectSkip) {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            isConnect = isConnected();
                            // The dialog broadcast goes out only while the static dBroadcastSent
                            // is false, and showEnableBTDialog then sets it, so one broadcast
                            // serves every device; enable() is requested on every pass that finds
                            // the adapter off.
                            if (!Globals.btAdapter.isEnabled()) {
                                //Show Dialog to inform user that the Bluetooth is trying to be enabled.
                                if (!dBroadcastSent) {
                                    showEnableBTDialog(act);
                                }
                                // issue Bluetooth reset
                                Globals.btAdapter.enable();
                            }

                            if (!isConnect) {
                                try {
                                    // Waits 6 seconds before each attempt, so a lost link is
                                    // retried about every 6 seconds plus the time connect() takes.
                                    Thread.sleep(6000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // bInitialConnect is true only after a successful attempt; on the
                                // next pass the device reads as connected, so the else branch
                                // restarts the listener thread, runs
                                // DeviceUtils.doPeripheralUpdate once and clears the flag.
                                bInitialConnect = connect();     // sets the flag if just reconnected
                            } else {
                                if (bInitialConnect) {     // if connected and previously had a disconnect status, reset the events
                                    startListeningForData();
                                    DeviceUtils.doPeripheralUpdate(act);
                                    bInitialConnect = false;
                                }
                                // Connected passes poll once per second, so a drop is noticed
                                // about a second after isConnected() turns false.
                                Utils.Sleep(1000);
                            }
                        }
                    } while (!_cancelReconnect);

                    // Clears the cancel flag and the thread reference so that a later call can
                    // start a new loop.
                    _cancelReconnect = false;
                    _reconnectThread = null;
                }
            };
            _reconnectThread.start();
        }
    }

    /**
     * Broadcasts the intent that asks the app to show its Bluetooth dialog, then sets the static
     * dBroadcastSent so the auto-reconnect loop does not send it again; nothing in this class
     * clears the flag.
     */
    private synchronized void showEnableBTDialog(Activity act) {
        if (Globals.DEBUG) {
            Log.d("DEBUG", "broadcast for dialog ");
        }
        Intent intent = new Intent("com.renredor.mobilepaymentsapp.utils.SPAlertDialog.requestProgressDialog");
        act.sendBroadcast(intent);
        dBroadcastSent = true;
    }

    /**
     * One-shot variant that tries connect() every 6 seconds until it succeeds or disconnect()
     * cancels, starts the listener thread only on success, and then exits without watching the
     * link. For example, two failed attempts followed by a success start listening after about 18
     * seconds plus connect time.
     */
    public synchronized void startReconnectThread() {

        if (_reconnectThread == null) {
            Log.d(TAG, "Starting Reconnect Thread");
            _reconnectThread = new Thread() {

                @Override
                public void run() {
                    _cancelReconnect = false;
                    boolean connectedResult = false;
                    do {
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        connectedResult = connect();
                    } while (!_cancelReconnect && !connectedResult);

                    if (connectedResult)
                        startListeningForData();

                    _cancelReconnect = false;
                    _reconnectThread = null;
                }
            };
            _reconnectThread.start();
        }
    }

    public PeripheralDeviceListener getPheripheralDeviceListener() {
        return _pdl;
    }

    public void setPeripheralDeviceListener(PeripheralDeviceListener pdl) {
        if (Globals.DEBUG) {
            if (pdl == null) {

                Log.d(this.getClass().getName(), "null");
            } else {
                Log.d(this.getClass().getName(), pdl.getClass().getName());
                Log.d(this.getClass().getName(), pdl.toString());
            }
        }
        _pdl = pdl;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    /**
     * Counts the link as alive when the input stream exists and enableMSR can arm a read, and
     * stores that answer in _isConnected. A false result therefore also makes isConnected() false,
     * which lets the auto-reconnect loop reconnect; with no input stream it returns false without
     * touching the flag.
     */
    public boolean isAlive() {
        boolean result = false;
        if (inputStream != null) {
            _isConnected = enableMSR();
            if (Globals.DEBUG)
                Log.d(this.getClass().getName(), "IS ALIVE is " + _isConnected);
            result = _isConnected;
        }
        return result;
    }

    /**
     * The reference is set to null only when close() succeeds or the stream was already null; if
     * close throws, the error is logged and the old stream stays assigned.
     */
    private void closeDataInputStream() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (Exception ex) {
            Globals.logMessage(_context, "close DataInputStream: "
                    + ex.getMessage());
        }
    }

    private void closeDataOutputStream() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            outputStream = null;
        } catch (Exception ex) {
            Globals.logMessage(_context, "close DataOutputStream: "
                    + ex.getMessage());
        }
    }

    /**
     * Closes both streams before the socket, and sets the socket to null even when close throws,
     * so connect() starts without an old socket.
     */
    private void closeSocketQuietly() {
        closeDataInputStream();
        closeDataOutputStream();
        try {
            if (_socket != null) {
                _socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _socket = null;
    }

    /**
     * Sets _cancelReconnect even when already disconnected, so a running reconnect loop ends after
     * its current pass; the teardown itself runs only while _isConnected is true.
     */
    public void disconnect() {
        _cancelReconnect = true;
        if (_isConnected) {
            stopListeningForData();
            closeDataInputStream();
            closeDataOutputStream();
            try {
                _socket.close();
                _socket = null;
            } catch (Exception e) {
                if (Globals.DEBUG)
                    Log.d(PeripheralDevice.class.getName(),
                            "disconnect exception!");
                e.printStackTrace();
            }
            _isConnected = false;
            System.gc();
        }
    }

    /**
     * Same teardown as disconnect() but leaves _cancelReconnect alone, so a running
     * runAutoReconnectThread loop sees isConnected() as false on its next pass and reconnects.
     */
    public void disconnectAllowAutoReconnect() {
        if (_isConnected) {
            stopListeningForData();
            closeDataInputStream();
            closeDataOutputStream();
            try {
                _socket.close();
                _socket = null;
            } catch (Exception e) {
                if (Globals.DEBUG)
                    Log.d(PeripheralDevice.class.getName(),
                            "disconnect exception!");
                e.printStackTrace();
            }
            _isConnected = false;
            System.gc();
        }
    }

    /**
     * Each fire helper forwards one event to the current PeripheralDeviceListener and silently
     * drops it when none is set.
     */
    protected void fireP2PEStatusListener(P2PEState state) {
        if (this._pdl != null) {
            this._pdl.p2peStateAvailable(state);
        }
    }

    protected void fireConfigFileVersionsAvailable(int filesToUpdateMask) {
        if (this._pdl != null) {
            this._pdl.configFileVersionsAvailable(filesToUpdateMask);
        }
    }

    /**
     * Reports to the separate RKICompleteListener registered by addRKICompleteListener, not to
     * _pdl.
     */
    protected void fireRKICompletedListener(boolean completedSuccessfully, String message) {
        if (rkiCompleteListener != null)
            rkiCompleteListener.RKICompleted(completedSuccessfully, message);
    }

    protected void fireEMVFallBack() {
        if (this._pdl != null) {
            this._pdl.emvCardFallBack();
        }
    }

    protected void fireEMVCardInserted() {
        if (this._pdl != null) {
            this._pdl.emvCardInserted();
        }
    }

    protected void fireEMVCardRemoved() {
        if (this._pdl != null) {
            this._pdl.emvCardRemoved();
        }
    }

    protected void fireBackPressed() {
        if (this._pdl != null) {
            this._pdl.emvBackPressed();
        }
    }

    protected void fireCancelPressed() {
        if (this._pdl != null) {
            this._pdl.emvCancelPressed();
        }
    }

    protected void fireAcceptPressed() {
        if (this._pdl != null) {
            this._pdl.emvAcceptPressed();
        }
    }

    /**
     * A null emvData is still forwarded; the debug log only guards its getEMVState call.
     */
    protected void fireEMVDataAvailable(EMVData emvData) {
        if (Globals.DEBUG)
            Log.d(PeripheralDevice.class.getName(), "fireEMVDataAvailable called with pdl: " + (this._pdl == null ? "null" : "not null"));

        if (this._pdl != null) {
            if (Globals.DEBUG)
                Log.d(PeripheralDevice.class.getName(), "fireEMVDataAvailable called with EMVState: " + (emvData == null ? "null" : emvData.getEMVState()));

            this._pdl.emvDataAvailable(emvData);
        }
    }

    protected void fireEMVPinSessionStarted() {
        if (this._pdl != null) {
            this._pdl.emvPINSessionStarted();
        }
    }
}
