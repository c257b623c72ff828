/*
 * Stand-in for a Visa contactless card: answers SELECT of its AID, GET PROCESSING OPTIONS and
 * READ RECORD (track 2 equivalent data and cardholder name). Any other AID is not found.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class VisaContactless extends ContactlessCard {
    public static final String AID = "A0000000031010";

    public VisaContactless(String pan, String name, String expiry) {
        super(pan, name, expiry);
    }

    @Override
    protected byte[] answer(byte[] apdu) {
        if (is(apdu, 0x00, 0xA4))
            return selected(apdu).equals(AID) ? concat(tlv(0x6F, tlv(0x84, hex(AID))), OK) : NOT_FOUND;
        if (is(apdu, 0x80, 0xA8))
            return concat(tlv(0x77, tlv(0x82, hex("0000")), tlv(0x94, hex("08010100"))), OK);
        if (is(apdu, 0x00, 0xB2))
            return concat(tlv(0x70, tlv(0x57, bcd(pan + "D" + expiry + "101" + "00000000")),
                    tlv(0x5F20, name.getBytes(StandardCharsets.US_ASCII))), OK);
        return UNKNOWN_COMMAND;
    }
}
