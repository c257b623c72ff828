/*
 * Stand-in for the Pulsar Bluetooth taxi meter: sends a fare as an STX ... ETX framed message of
 * tagged fields (message code 1301 in tag 2) and records what the app sends back (its ACK, also
 * STX/ETX framed).
 */
package standin;

import java.nio.charset.StandardCharsets;

public class PulsarMeterStandIn extends BluetoothStandIn {
    public PulsarMeterStandIn(String name, String address) {
        super(name, address);
    }

    @Override
    protected void onReceived(byte[] bytes) {
    }

    /** Ends a trip: the meter sends its fare message, amount in cents. */
    public void endTrip(int cents) {
        send(("\u0002<2>1301</2><4>" + cents + "</4>\u0003").getBytes(StandardCharsets.US_ASCII));
    }
}
