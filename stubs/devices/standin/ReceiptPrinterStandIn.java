/*
 * Stand-in for a Bluetooth receipt printer without a card reader (the SMS400 "star", the AB320M
 * "320m"/"zr60sp", the PocketSpectrum "mps"): prints what it gets (recorded) and answers the
 * real-time status request DLE EOT n with a ready status byte.
 */
package standin;

public class ReceiptPrinterStandIn extends BluetoothStandIn {
    private byte previous, last;

    public ReceiptPrinterStandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
        for (byte b : bytes) {
            if (previous == 0x10 && last == 0x04)
                send(new byte[] {0x12});
            previous = last;
            last = b;
        }
    }
}
