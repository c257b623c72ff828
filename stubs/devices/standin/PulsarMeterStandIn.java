/*
 * Stand-in for the Pulsar Bluetooth taxi meter: sends a fare as an STX ... ETX framed message of
 * tagged fields (message code 1301 in tag 2, the fare in the <AB> envelope with the merchant's
 * terminal and device ids the meter is set up with) and records what the app sends back (its ACK
 * and the sale's answer, also STX/ETX framed).
 */
package standin;

import java.nio.charset.StandardCharsets;

public class PulsarMeterStandIn extends BluetoothStandIn {
    private final String terminalId;
    private final String identification;

    /** A meter set up for the merchant's terminal id and device identification. */
    public PulsarMeterStandIn(String name, String address, String terminalId, String identification) {
        super(name, address);
        this.terminalId = terminalId;
        this.identification = identification;
    }

    @Override
    protected void onReceived(byte[] bytes) {
    }

    /** Ends a trip: the meter sends its fare message, amount in cents, for a sale. */
    public void endTrip(int cents) {
        send(("\u0002<2>1301</2><AB><BC>" + terminalId + "</BC><AP>" + identification + "</AP><C>Sale</C><T>"
                + String.format("%d.%02d", cents / 100, cents % 100) + "</T></AB>\u0003").getBytes(StandardCharsets.US_ASCII));
    }
}
