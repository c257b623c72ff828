/*
 * Stand-in for a contactless payment card tapped on the phone's NFC reader under Robolectric: a
 * tag with ISO-DEP whose APDUs reach the card (see StandInIsoDep). Subclasses answer the
 * commands of one card brand with their card's records. No issuer keys are held: a card's
 * cryptographic checksum here is a plain function of the reader's data and the transaction
 * counter, not the issuer's cryptogram.
 */
package standin;

import android.nfc.Tag;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public abstract class ContactlessCard {
    private static final Map<String, ContactlessCard> inField = new HashMap<>();
    private static int serial;

    protected static final byte[] OK = {(byte) 0x90, 0x00};
    protected static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    protected static final byte[] UNKNOWN_COMMAND = {0x6D, 0x00};

    private final byte[] id = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, (byte) ++serial};
    protected final String pan;
    protected final String name;
    protected final String expiry; // YYMM

    protected ContactlessCard(String pan, String name, String expiry) {
        this.pan = pan;
        this.name = name;
        this.expiry = expiry;
    }

    /** The tag the phone sees when the card is tapped. */
    public Tag tap() {
        synchronized (inField) {
            inField.put(key(id), this);
        }
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[] {3 /* ISO-DEP */}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, System.currentTimeMillis()));
    }

    static ContactlessCard forTag(Tag tag) {
        synchronized (inField) {
            return inField.get(key(tag.getId()));
        }
    }

    private static String key(byte[] id) {
        StringBuilder s = new StringBuilder();
        for (byte b : id)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    /** The card's response to a command APDU, status word included. */
    protected abstract byte[] answer(byte[] apdu);

    protected static boolean is(byte[] apdu, int cla, int ins) {
        return apdu.length >= 2 && (apdu[0] & 0xFF) == cla && (apdu[1] & 0xFF) == ins;
    }

    /** The AID named by a SELECT command. */
    protected static String selected(byte[] apdu) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < (apdu[4] & 0xFF); i++)
            s.append(String.format("%02X", apdu[5 + i]));
        return s.toString();
    }

    /** BER-TLV: tag bytes, length, value. */
    protected static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values)
            value.writeBytes(v);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF)
            out.write(tag >> 8);
        out.write(tag & 0xFF);
        if (value.size() > 0x7F)
            out.write(0x81);
        out.write(value.size());
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    /** Packed BCD digits; 'D' is the track 2 field separator, an odd count is padded with F. */
    protected static byte[] bcd(String digits) {
        if (digits.length() % 2 != 0)
            digits += "F";
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    protected static byte[] hex(String hex) {
        return bcd(hex);
    }
}
