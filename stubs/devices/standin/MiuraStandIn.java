/*
 * Stand-in for the Miura Bluetooth PIN pad and card reader: it reads the app's T=1 command
 * packets (NAD PCB LEN INF... LRC) and answers each with the plain status "90 00". It holds no
 * keys, files or configuration, so it reports nothing beyond that status.
 */
package standin;

import java.io.ByteArrayOutputStream;

public class MiuraStandIn extends BluetoothStandIn {
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

    public MiuraStandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
        for (byte b : bytes) {
            packet.write(b);
            byte[] p = packet.toByteArray();
            if (p.length >= 3 && p.length == (p[2] & 0xFF) + 4) {
                packet.reset();
                send(new byte[] {0x01, 0x00, 0x02, (byte) 0x90, 0x00, (byte) (0x01 ^ 0x02 ^ 0x90)});
            }
        }
    }
}
