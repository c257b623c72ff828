/*
 * Stand-in for a MasterCard contactless card in mag-stripe mode: answers SELECT of its AID,
 * GET PROCESSING OPTIONS, READ RECORD (its tracks with the CVC3/UN/ATC position bitmaps) and
 * COMPUTE CRYPTOGRAPHIC CHECKSUM (CVC3 for both tracks and the transaction counter). Any other
 * AID is not found.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class MasterCardContactless extends ContactlessCard {
    public static final String AID = "A0000000041010";

    private int atc = 0x40;

    public MasterCardContactless(String pan, String name, String expiry) {
        super(pan, name, expiry);
    }

    @Override
    protected byte[] answer(byte[] apdu) {
        if (is(apdu, 0x00, 0xA4))
            return selected(apdu).equals(AID) ? concat(tlv(0x6F, tlv(0x84, hex(AID))), OK) : NOT_FOUND;
        if (is(apdu, 0x80, 0xA8))
            return concat(tlv(0x77, tlv(0x82, hex("0080")), tlv(0x94, hex("08010100"))), OK);
        if (is(apdu, 0x00, 0xB2)) {
            String track1 = "B" + pan + "^" + name + "^" + expiry + "101" + "0".repeat(62 - 10 - pan.length() - name.length());
            String track2 = pan + "D" + expiry + "101" + "0".repeat(37 - 8 - pan.length());
            return concat(tlv(0x70, tlv(0x9F6C, hex("0001")), tlv(0x56, track1.getBytes(StandardCharsets.US_ASCII)),
                    tlv(0x9F64, hex("03")), tlv(0x9F62, hex("000000380000")), tlv(0x9F63, hex("00000000E0E0")),
                    tlv(0x9F65, hex("000E")), tlv(0x9F66, hex("0E70")), tlv(0x9F6B, bcd(track2)), tlv(0x9F67, hex("03"))), OK);
        }
        if (is(apdu, 0x80, 0x2A)) {
            atc++;
            int sum = 0;
            for (byte b : apdu)
                sum = (sum * 31 + (b & 0xFF)) & 0xFFFF;
            int cvc3 = (sum ^ atc) % 1000;
            byte[] counter = {(byte) (atc >> 8), (byte) atc};
            byte[] value = {(byte) (cvc3 >> 8), (byte) cvc3};
            return concat(tlv(0x77, tlv(0x9F61, value), tlv(0x9F60, value), tlv(0x9F36, counter)), OK);
        }
        return UNKNOWN_COMMAND;
    }
}
