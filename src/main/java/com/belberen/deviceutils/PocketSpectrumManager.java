/*
 * Connector for the POCKET_SPECTRUM device index, a card reader and text printer that uses the
 * base class for connecting and for its threads. Printing writes each line straight to the socket
 * stream. Card reading is tracked only through the status field, which enableMSR and disableMSR
 * switch between pending and ready. Because listenForData returns true at once, the base listener
 * thread ends after its first pass.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.Globals;

public class PocketSpectrumManager extends PeripheralDevice {
    protected final int READY = 0;
    protected final int PRINT_PENDING = 1;
    protected final int CARD_READ_INIT = 2;
    protected final int CARD_READ_PENDING = 3;
    private int status = READY;

    public String text = "";
    private final int POCKET_PRINTER_MAX_CHARS_PER_LINE  = 32;

    StringBuffer cardData = new StringBuffer();

    // initialization
    public PocketSpectrumManager(Context context, String address,
                                 PeripheralDeviceListener pdl, boolean verboseEnabled,
                                 int desiredCharsPerLine) {
        // Only stores the arguments; the device stays disconnected until connect() is called.
        this._deviceAddress = address;
        this._pdl = pdl;
        this._verbose = verboseEnabled;
        this._context = context;
    }

    protected boolean listenForData() {

        return true;
    }

    // non-functional methods - cookie cutters

    public void dataSent() {
    }

    // utilities
    private void writeData(byte data) {
        synchronized (outputStream) {
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                Globals.logMessage(_context, "writeData Exception Occurred: "
                        + ex.toString() + " " + ex.getMessage());
            }
        }
    }

    // overrides
    protected synchronized boolean enableMSR() {

        boolean result = false;
        // Arms at most one read: a second call before disableMSR returns false because status is
        // already CARD_READ_PENDING, and nothing is armed while disconnected.
        if (_isConnected && status != CARD_READ_PENDING) {
            status = CARD_READ_PENDING;

                listenForData();
            result = true;
        }
        return result;
    }

    protected synchronized void disableMSR() {
        // Returning to READY lets the next enableMSR arm a read again.
        status = READY;
    }

    public synchronized boolean isE2ECapable() {
        // assume false unless overridden
        return false;
    }

    public synchronized void getSerialNumberFromPeripheral() {
    }

    public void print(String text) {
        try {
            // Each call prints one line ended by CR LF and encoded with the platform default
            // charset, then blocks the caller for 3 seconds.
            text += "\r\n";
            try {
                outputStream.write(text.getBytes());
                outputStream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                Globals.logMessage(_context, "print Exception Occurred: "
                        + ex.toString() + " " + ex.getMessage());
            }
            Thread.sleep(3000);
        } catch (Exception ex) {
            ex.printStackTrace();
            Globals.logMessage(_context, ex.getMessage());
        }
    }

    public int getCharsPerLine() {
        return POCKET_PRINTER_MAX_CHARS_PER_LINE   ;
    }

    public int getDeviceIndex() {
        return POCKET_SPECTRUM;
    }

    public int getConnectionType() {
        // 0 is CONNECTIONTYPE_BT.
        return 0;
    }

    public boolean isMsrCapable() {
        return true;
    }

    public boolean isPrinterCapable() {
        return true;
    }

    public boolean isTaxiMeterCapable() {
        return false;
    }

    public void printGraphic(byte[] printData, int pWidth, int pHeight) {

    }

    public String getE2ETransactionKeyScheme() {

        // Returns null rather than the base class's empty string, so callers must handle null.
        return null;
    }

    public String getE2EAlgorithm() {

        return null;
    }

    public void printBarcode(String mainMessage) {


    }

}
