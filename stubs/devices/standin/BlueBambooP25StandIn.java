/*
 * Stand-in for the BlueBamboo P25 Bluetooth receipt printer with a card reader. It speaks the
 * printer's framing, C0 type length(4 hex) flag 5F body C1 (0xC0, 0xC1, 0x7D in the body sent as
 * 0x7D, byte ^ 0x20): it answers ENQ with ACK (which also enables the reader), a data frame with
 * 0x04 and EOT with 0x03, prints the data frames it gets (recorded), takes an "H" command frame as
 * "enable the reader", and sends a swiped card as a 0x48 frame of 0x02-separated fields: clear
 * flag 0, KSN, track 1, track 2, track 3, last 4, name, expiry (YYMM), service code.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BlueBambooP25StandIn extends BluetoothStandIn {
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public BlueBambooP25StandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
        for (byte b : bytes) {
            if (b == (byte) 0xC0)
                frame.reset();
            frame.write(b);
            if (b == (byte) 0xC1 && frame.size() >= 9)
                answer(frame.toByteArray());
        }
    }

    private void answer(byte[] f) {
        switch (f[1]) {
            case 0x05: // ENQ
                send(frame((byte) 0x06, new byte[0]));
                arm();
                break;
            case 0x04: // EOT
                send(frame((byte) 0x03, new byte[0]));
                break;
            case 0x02: // command frame: the command character opens the body
                if (f[8] == 'H')
                    arm();
                else
                    send(frame((byte) 0x04, new byte[0]));
                break;
            default:
                break;
        }
    }

    /** Swipes a card; tracks without sentinels, expiry as YYMM. */
    public void swipe(String track1, String track2, String name, String expiry) throws InterruptedException {
        String pan = track2.substring(0, track2.indexOf('='));
        String read = String.join("\u0002", "0", "", "%" + track1 + "?", ";" + track2 + "?", "",
                pan.substring(pan.length() - 4), name, expiry, track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8));
        sendCard(frame((byte) 0x48, read.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static byte[] frame(byte type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        out.write(type);
        out.writeBytes(String.format("%04X", body.length).getBytes(StandardCharsets.US_ASCII));
        out.write(0xFF);
        out.write(0x5F);
        for (byte b : body) {
            if (b == (byte) 0xC0 || b == (byte) 0xC1 || b == 0x7D) {
                out.write(0x7D);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.write(0xC1);
        return out.toByteArray();
    }
}
