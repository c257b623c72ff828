/*
 * Stand-in for the SH2000 family of Bluetooth receipt printers with a card reader (names with
 * "sh2000", "charge" or "cj50sp"): prints what it gets (recorded), takes 0x06 as "enable the
 * reader", and sends a swiped card as its track text ending in CR LF.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class SH2000StandIn extends BluetoothStandIn {
    public SH2000StandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
        for (byte b : bytes)
            if (b == 0x06)
                arm();
    }

    /** Swipes a card; tracks without sentinels. */
    public void swipe(String track1, String track2) throws InterruptedException {
        sendCard(("%" + track1 + "?;" + track2 + "?\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
