package com.belberen.nfc;

import android.nfc.NfcAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers for reading contactless cards: command APDUs, a small TLV parser, response status
 * checks and bit-position lookup.
 */
public class NFCUtils {
    public static NfcAdapter mNFCAdapter = null;

    public static final byte[] GET_PROCESSING_OPTIONS = new byte[]{(byte)0x80, (byte)0xa8, 0x00, 0x00, (byte)0x02, (byte)0x83, 0x00, 0x00};

    public static final byte[] GET_PROCESSING_OPTIONS_VISA = new byte[]{(byte)0x80, (byte)0xa8, 0x00, 0x00, (byte)0x04, (byte)0x83, (byte)0x02, (byte)0x80, 0x00, 0x00};
    public static final byte[] SELECT_MC_AID = new byte[] { 0x00, (byte) 0xa4, 0x04, 0x00, 0x07,
                (byte) 0xa0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10, 0x00 };
    public static final byte[] SELECT_MAESTRO_AID = new byte[] { 0x00, (byte) 0xa4, 0x04, 0x00, 0x07,
                (byte) 0xa0, 0x00, 0x00, 0x00, 0x04, 0x30, 0x60, 0x00 };
    public static final byte[] SELECT_VISA_AID = new byte[] { 0x00, (byte) 0xa4, 0x04, 0x00, 0x07,
                (byte) 0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x00 };
    public static final byte[] READ_RECORD = new byte[] { 0x00, (byte) 0xb2, 0x01, 0x0c, 0x00 };
    public static final byte[] CHECKSUM = new byte[] { (byte) 0x80, 0x2a, (byte) 0x8e, (byte) 0x80,
        0x04, 0x00, 0x00, 0x00, (byte) 0x99, 0x00 };
    
    public static final byte[] TRACK2_TAG = new byte[] { (byte) 0x9f, 0x6b };


    /**
     * One parsed tag-length-value item; tag holds one or two bytes and value holds only the data
     * bytes.
     */
    public static class TLVRecord {
        public byte tag[];
        public byte value[];
        
        public int recordLength()
        {
            // The +1 counts a single length byte, so this is the stride to the next record only
            // when the length fits in one byte. Example: tag 9F 6B with 19 value bytes spans 2 +
            // 19 + 1 = 22 bytes.
            return tag.length + value.length + 1;
        }
    }
    
    
    /****** Utility functions ******/


    public static String  parseByteData(byte[] result) {
        // The scan stops at the first byte equal to 0x56 anywhere in the buffer and does not
        // follow TLV structure. A zero length gives "", and so does any exception, including
        // reaching the end without finding 0x56. Example: a length byte of 3 yields a 5-byte
        // result.
        String out;
        byte[] array1 = null, array2;
        int idx = 0, idx2;

        // Scan for the track 1 tag 0x56 and wrap its value in '%' ... '?' sentinels
        
        try {
            while (true) {
                if (result[idx++] == 0x56) {
                    // 0x56 is the track 1 data tag, followed by a length byte

                    idx2 = result[idx++];
                    // The two extra slots hold the '%' and '?' sentinels around the copied value.
                    array2 = new byte[idx2 + 2];

                    if (idx2 > 0) {
                        array2[0] = '%';
                        System.arraycopy(result, idx, array2, 1, idx2);
                        array2[array2.length - 1] = '?';
                     } else
                        array2 = null;

                    break;
                }
            }
            array1 = array2;

        } catch (Exception exception) {
        }

        if (array1 != null)
            out = new String(array1);
        else
            out = "";
        return out;
    }


    public static int byteToUnsigned(byte b) {
        // Masking drops sign extension so bytes map to 0..255. For example, (byte)0x9F becomes 159
        // instead of -97.
        return b & 0xff;
    }

    /**
     * Reads one record at i. Any tag not listed returns null, which both callers treat as end of
     * data, so records after an unknown tag are never read. mcC must be non-null whenever a tag
     * that stores into it appears.
     */
    public static TLVRecord parseMCTLV(byte[] data, int i, MCContactless mcC) {
        TLVRecord tlv = null;
        int tl;

        // Stops before the last two bytes, which goodRead expects to be the status word. Example:
        // with 10 bytes, i = 8 returns null.
        if(i >= data.length-2)
            return null;

        tlv = new TLVRecord();

        switch (byteToUnsigned(data[i++])) {
        default:
            return null;

        case 0x5f:
            // two-byte tag 5F xx

            switch (byteToUnsigned(data[i++])) {      
            default:
            	return null;
            
            case 0x2d:
                tlv.tag = new byte[] { 0x5f, 0x2d };
                tl = byteToUnsigned(data[i++]);
                // copyOfRange pads with zeros when i + tl runs past the array, so a short buffer
                // gives a zero-filled value rather than an exception. It still throws if i itself
                // lies beyond the end.
                tlv.value = Arrays.copyOfRange(data, i, i + tl);
                return tlv;
            }
            
        case 0x9f:
            // two-byte tag 9F xx

            switch (byteToUnsigned(data[i++])) {
            default:
            	return null;
               
                case 0x11:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x11 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;
                    
                case 0x12:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x12 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;

                case 0x36: // Application transaction counter
                    tlv.tag = new byte[] { (byte) 0x9f, 0x36 };
                    tl = byteToUnsigned(data[i++]);
                    // The field and tlv.value share one array, so changing either changes both.
                    tlv.value = mcC.ATC = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;

                case 0x38:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x38 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;

                case 0x60:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x60 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = mcC.CVC3_T1 = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;

                case 0x61: 
                    tlv.tag = new byte[] { (byte) 0x9f, 0x61 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = mcC.CVC3_T2 = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;
                    
                case 0x62:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x62 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = mcC.PCVC3_T1 = Arrays.copyOfRange(data, i, i + tl);
                    return tlv; 
                    
                case 0x63:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x63 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = mcC.PUNATC_T1 = Arrays.copyOfRange(data, i, i + tl);
                    return tlv; 
                    
                case 0x64: // Track 1 Number of ATC Digits
                    tlv.tag = new byte[] { (byte) 0x9f, 0x64 };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = mcC.NATC_T1 = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;
                    
                case 0x65: 
                     tlv.tag = new byte[] { (byte) 0x9f, 0x65 };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = mcC.PCVC3_T2 = Arrays.copyOfRange(data, i, i + tl);
                     return tlv;
                     
                 case 0x66:
                     tlv.tag = new byte[] { (byte) 0x9f, 0x66 };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = mcC.PUNATC_T2 = Arrays.copyOfRange(data, i, i + tl);
                     return tlv; 
                     
                 case 0x67: // Track 2 Number of ATC Digits
                     tlv.tag = new byte[] { (byte) 0x9f, 0x67 };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = mcC.NATC_T2 = Arrays.copyOfRange(data, i, i + tl);
                     return tlv;
                     
                 case 0x69:
                     tlv.tag = new byte[] { (byte) 0x9f, 0x69 };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = Arrays.copyOfRange(data, i, i + tl);
                     return tlv;
                    
                 case 0x6b: // Track2 string
                     tlv.tag = new byte[] { (byte) 0x9f, 0x6b };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = mcC.Track2 = Arrays.copyOfRange(data, i, i + tl);
                     return tlv;
                     
                 case 0x6c:
                     tlv.tag = new byte[] { (byte) 0x9f, 0x6c };
                     tl = byteToUnsigned(data[i++]);
                     tlv.value = Arrays.copyOfRange(data, i, i + tl);
                     return tlv;
                      
                case 0x6e:
                    tlv.tag = new byte[] { (byte) 0x9f, 0x6e };
                    tl = byteToUnsigned(data[i++]);
                    tlv.value = Arrays.copyOfRange(data, i, i + tl);
                    return tlv;
            }

        case 0x56:
            // Track 1 data
            tlv.tag = new byte[] { (byte) 0x56 };
            tl = byteToUnsigned(data[i++]);
            mcC.Track1 = tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
            
        case 0x4f:
            tlv.tag = new byte[] { (byte) 0x4f };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
            
        case 0x84:
            // df name
            tlv.tag = new byte[] { (byte) 0x84 };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
        
        case 0x50:
            tlv.tag = new byte[] { (byte) 0x50 };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
            
        case 0x82:
            // Application Interchange Profile (AIP)
            tlv.tag = new byte[] { (byte) 0x82 };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
        
        case 0x94: // Application Files Locator (Location of all files for whole application)
            tlv.tag = new byte[] { (byte) 0x94 };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
            
        case 0x87:
            // Application Priority Indicator
            tlv.tag = new byte[] { (byte) 0x87 };
            tl = byteToUnsigned(data[i++]);
            tlv.value = Arrays.copyOfRange(data, i, i + tl);
            return tlv;
            
        
        }
    }

    /**
     * Returns null unless the response ends in 90 00. Otherwise it returns an object filled from
     * the records parsed before the first unknown tag or exception.
     */
    public static MCContactless parseMCTrack(byte[] data) {
        if (!goodRead(data)) {
            return null;
        }

        TLVRecord tlv = null;
        int i = 1, ttl;
       
        // Byte 0 is not examined, and the length read here is not used.
        ttl = byteToUnsigned(data[i++]); // response length 

        // Byte 2 is skipped as well, so records start at index 3.
        ttl = data[i++]; // skipped, records start after it

        MCContactless mcC = new MCContactless();

        try {
            while (true) {

                // Each step advances by the record's full size, so a wrong recordLength misaligns
                // every following tag.
                tlv = parseMCTLV(data, i, mcC);
                if (tlv != null) {
                	i += tlv.recordLength();
                }
                else
                	break;
            }
        } catch (Exception exception) {
            // An exception ends the loop, but the partly filled object is still returned.
            Log.d("ERROR", exception.getMessage());
        }

        return mcC;
    }

    /**
     * Uses the same layout as parseMCTrack but fills the caller's mcC in place. On a bad status
     * word, mcC is left unchanged.
     */
    public static void parseCryptoChecksum(byte[] data, MCContactless mcC) {
        if (!goodRead(data)) {
            return;
        }

        TLVRecord tlv = null;
        int i = 1, ttl;
       
        ttl = byteToUnsigned(data[i++]); // response length 

        ttl = data[i++];

          try {
            while (true) {

                tlv = parseMCTLV(data, i, mcC);
                if (tlv != null) {
                    i += tlv.recordLength();
                }
                else
                    break;
            }
        } catch (Exception exception) {
            Log.d("ERROR", exception.getMessage());
        }
    }

    public static byte[] parseVisaTrack(byte[] data) {
        return null;
    }

    private static boolean goodRead(byte[] result) {
        // check for at least two bytes
        if (result == null || result.length < 2) {
            return false;
        }

        // status word 90 00 marks a successful response
        if (result[result.length - 2] == (byte) 0x90 && result[result.length - 1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    // positions of set bits, most significant bit of each byte first

    public static ArrayList<Integer> findBitPositions(byte[] bits) {
        // Positions are zero-based across the whole array. Example: {0x00, 0x41} gives [9, 15].
        // Null input returns null, and an empty array returns an empty list.
        ArrayList<Integer> positions;

        if (bits == null) {
            return null;
        }

        positions = new ArrayList<Integer>();
        int currentPos = 0;

        int len = bits.length;
        for (int i = 0; i < len; i++) {
            if (bits[i] == 0) {
                // A zero byte skips all eight positions at once.
                currentPos += 8;
            } else {
                // cycle through
                for(int j = 0; j < 8; j++) {
                    // Shift binds tighter than &, so bit (7 - j) of the byte is moved to 0x80 and
                    // tested there.
                    if ((byteToUnsigned(bits[i]) << j & 0x80) > 0) {

                        // add to arraylist
                        positions.add(currentPos);
                    }
                    currentPos++;
                }
            }
        }

        return positions;
    }
}
