/*
 * Stand-in for the WooSim Bluetooth receipt printer with a card reader: prints what it gets
 * (recorded), takes 0x06 or ESC 'M' 'E' as "enable the reader", and sends a swiped card as
 * STX "E11" FS track 1 (76 characters) FS track 2 (37 characters) FS ETX.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class WooSimStandIn extends BluetoothStandIn {
    public WooSimStandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.indexOf('\u0006') >= 0 || text.contains("\u001BME"))
            arm();
    }

    /** Swipes a card; tracks without sentinels, padded with spaces to the fixed field sizes. */
    public void swipe(String track1, String track2) throws InterruptedException {
        String read = "\u0002E11\u001C" + String.format("%-76s", track1) + "\u001C" + String.format("%-37s", track2)
                + "\u001C\u0003";
        sendCard(read.getBytes(StandardCharsets.ISO_8859_1));
    }
}
