package com.belberen.nfc;

import com.belberen.utils.Utils;

import java.util.ArrayList;
import java.util.Dictionary;

/**
 * Holds the dynamic CVC3 inputs read from card TLV data and writes the CVC3, ATC and UN digits
 * into the track 1 and track 2 images.
 */
public class MCContactless {

    /**
     * Sample READ RECORD response data.
     */
    public static byte[] readRecord = {(byte) (0x70), (byte) (0x7f), (byte) (0x9e), (byte) (0x9f), (byte) (0x6c), (byte) (0x2), (byte) (0x0), 
        (byte) (0x1), (byte) (0x56), (byte) (0x3e), (byte) (0x42), (byte) (0x35), (byte) (0x34), 
        (byte) (0x31), (byte) (0x33), (byte) (0x31), (byte) (0x32), (byte) (0x33), (byte) (0x34), (byte) (0x35), 
        (byte) (0x36), (byte) (0x37), (byte) (0x38), (byte) (0x34), (byte) (0x38), (byte) (0x30), (byte) (0x30), 
        (byte) (0x5e), (byte) (0x53), (byte) (0x55), (byte) (0x50), (byte) (0x50), (byte) (0x4c), (byte) (0x49), 
        (byte) (0x45), (byte) (0x44), (byte) (0x2f), (byte) (0x4e), (byte) (0x4f), (byte) (0x54), (byte) (0x5e), 
        (byte) (0x30), (byte) (0x39), (byte) (0x30), (byte) (0x36), (byte) (0x31), (byte) (0x30), (byte) (0x31), 
        (byte) (0x33), (byte) (0x33), (byte) (0x30), (byte) (0x30), (byte) (0x30), (byte) (0x33), (byte) (0x33), 
        (byte) (0x33), (byte) (0x30), (byte) (0x30), (byte) (0x30), (byte) (0x32), (byte) (0x32), (byte) (0x32), 
        (byte) (0x32), (byte) (0x32), (byte) (0x30), (byte) (0x30), (byte) (0x30), (byte) (0x31), (byte) (0x31), 
        (byte) (0x31), (byte) (0x31), (byte) (0x30), (byte) (0x9f), (byte) (0x64), (byte) (0x1), (byte) (0x3), 
        (byte) (0x9f), (byte) (0x62), (byte) (0x6), (byte) (0x0), (byte) (0x0), (byte) (0x0), (byte) (0x38), (byte) (0x0), (byte) (0x0),
        (byte) (0x9f), (byte) (0x63), (byte) (0x6), (byte) (0x0), (byte) (0x0), (byte) (0x0), (byte) (0x0), (byte) (0xe0), (byte) (0xe0),
        (byte) (0x9f), (byte) (0x65), (byte) (0x2), (byte) (0x0), (byte) (0xe), (byte) (0x9f), (byte) (0x66), (byte) (0x2), (byte) (0xe),
        (byte) (0x70), (byte) (0x9f), (byte) (0x6b), (byte) (0x13), (byte) (0x54),
        (byte) (0x13), (byte) (0x12), (byte) (0x34), (byte) (0x56), (byte) (0x78), (byte) (0x48), (byte) (0x0), (byte) (0xd0), (byte) (0x90), (byte) (0x61), (byte) (0x1), (byte) (0x90),
        (byte) (0x0), (byte) (0x99), (byte) (0x0), (byte) (0x0), (byte) (0x0), (byte) (0xf), (byte) (0x9f), (byte) (0x67), (byte) (0x1), (byte) (0x3), (byte) (0x90), (byte) (0x0), };
    public static byte[] cryptoResponse = {(byte) (0x77), (byte) (0xf), (byte) (0x9f), (byte) (0x61), (byte) (0x2)
	, (byte) (0xb8), (byte) (0x92), (byte) (0x9f), (byte) (0x60), (byte) (0x2), (byte) (0xfb), (byte) (0xc7),
	(byte) (0x9f), (byte) (0x36), (byte) (0x2), (byte) (0x0), (byte) (0x5e), (byte) (0x90), (byte) (0x0) };
    public byte[] ATC;        /*It's the atc sent by the card. Used in dynamic CVC3 replacement */
    public byte[] NATC_T1;    /*Number of positions to change into track 1 from ATC*/ 
    public byte[] NATC_T2;    /*Number of positions to change into track 2 from ATC*/
    //Bit masks of the UN and ATC positions.
    public byte[] PUNATC_T1;
    public byte[] PUNATC_T2;
    //Bit masks of the CVC3 positions.
    public byte[] PCVC3_T1;
    public byte[] PCVC3_T2;
    //CVC3 values from the card.
    public byte[] CVC3_T1;
    public byte[] CVC3_T2;
    //Track Values.
    public byte[] Track1;
    public byte[] Track2;

	/**
	 * This method will parse a TLV encoded data and store the relevant data in this object.
	 * All relevant data field for Dynamic CVC3 will be available after this method call.
	 * @param msg
	 * @return boolean
	 */
	public boolean parseMessage(byte[] msg) {
		if (msg == null) {
			return false; //no-data
		}
		// Only tags present in msg overwrite a field, so values from earlier calls persist and
		// several responses can be parsed in turn. Returns true even when no tag is found; false
		// means only a null msg.
		Dictionary<String, byte[]> emvTags = Utils.parseTLVData(msg);
		if (emvTags.get("9F6B") != null) {
			Track2 = emvTags.get("9F6B");
		}
		if (emvTags.get("9F36") != null) {
			ATC = emvTags.get("9F36");
		}
		if (emvTags.get("9F60") != null) {
			CVC3_T1 = emvTags.get("9F60");
		}
		if (emvTags.get("9F61") != null) {
			CVC3_T2 = emvTags.get("9F61");
		}
		if (emvTags.get("9F64") != null) {
			NATC_T1 = emvTags.get("9F64");
		}
		if (emvTags.get("9F67") != null) {
			NATC_T2 = emvTags.get("9F67");
		}
		if (emvTags.get("9F62") != null) {
			PCVC3_T1 = emvTags.get("9F62");
		}
		if (emvTags.get("9F65") != null) {
			PCVC3_T2 = emvTags.get("9F65");
		}
		if (emvTags.get("9F63") != null) {
			PUNATC_T1 = emvTags.get("9F63");
		}
		if (emvTags.get("9F66") != null) {
			PUNATC_T2 = emvTags.get("9F66");
		}
		if (emvTags.get("56") != null) {
			Track1 = emvTags.get("56");
		}
		return true;
	}
	
	/**
	 * Interprets the bytes as an unsigned big-endian integer.
	 * @param bytes
	 * @return int
	 */
	private int byteArrayToInteger(byte[] bytes) {
		int i, result;
		// Only inputs of up to four bytes fit in an int, and a four-byte value with its top bit
		// set comes out negative. A null array throws.
		int numBytes = bytes.length;
		for (i = 0, result = 0; i < numBytes; i++) {
			result |= (NFCUtils.byteToUnsigned(bytes[i])) << (8 * ((numBytes-1-i)));
		}
		return result;
	}
	
	/**
	 * Writes the CVC3, ATC and UN digits into the track data.
	 * @return boolean
	 */
	public boolean doDynamicCVC () {
		int cvc_size_t1 = PCVC3_T1.length * 8;
		int cvc_size_t2 = PCVC3_T2.length * 8;
		// The four mask arrays, plus CVC3_T1, CVC3_T2 and ATC, must all be non-null even when a
		// track is absent, or this method throws.
		ArrayList<Integer> cvc_pos_t1 = NFCUtils.findBitPositions(PCVC3_T1);
		ArrayList<Integer> cvc_pos_t2 = NFCUtils.findBitPositions(PCVC3_T2);
		ArrayList<Integer> un_pos_t1 = NFCUtils.findBitPositions(PUNATC_T1);
		ArrayList<Integer> un_pos_t2 = NFCUtils.findBitPositions(PUNATC_T2);
		int cvc_pos_t1_size = cvc_pos_t1.size();
		int cvc_pos_t2_size = cvc_pos_t2.size();
		int un_pos_t1_size = un_pos_t1.size();
		int un_pos_t2_size = un_pos_t2.size();		
		
		/*
		 * Number of ATC digits to place into track 1 (atc_size_t1) and track 2 (atc_size_t2).
		 */
		int atc_size_t1 = 0;int atc_size_t2 = 0;
		int nun_t1;int nun_t2;
		if(NATC_T1!=null)atc_size_t1 = byteArrayToInteger(NATC_T1);
		if(NATC_T2!=null)atc_size_t2 = byteArrayToInteger(NATC_T2);
		/*Number of positions within PUNATC not used by the ATC*/
		nun_t1 = (byte) (un_pos_t1_size - atc_size_t1);
		nun_t2 = (byte) (un_pos_t2_size - atc_size_t2);
		String CVC_str_t1 = "";
		String CVC_str_t2 = "";
		CVC_str_t1 = CVC_str_t1 + byteArrayToInteger(CVC3_T1);
		CVC_str_t2 = CVC_str_t2 + byteArrayToInteger(CVC3_T2);   
		
		String atc_str = "";
		atc_str = atc_str + byteArrayToInteger(ATC);
		String un_str = "99"; /* Unpredictable number digits.*/
		/*Check that every position lies within the track data before writing*/
		if (Track1 != null) {
			// Every check runs before any write, so a false return leaves both tracks unchanged.
			// ATC digits fill the first mask positions and UN digits fill the rest, so the ATC
			// count cannot exceed the number of positions.
			if (Track1.length == 0 || atc_size_t1 < 0 || atc_size_t1 > un_pos_t1_size) {
				return false;
			}
			// Only the positions actually written are checked. Unused trailing mask positions are
			// not.
			int un_used_t1 = atc_size_t1 + Math.max(nun_t1, 0);
			if (!trackOneIndicesValid(cvc_pos_t1, cvc_pos_t1_size, Track1.length)
					|| !trackOneIndicesValid(un_pos_t1, un_used_t1, Track1.length)) {
				return false;
			}
		}
		if (Track2 != null) {
			if (Track2.length == 0 || atc_size_t2 < 0 || atc_size_t2 > un_pos_t2_size) {
				return false;
			}
			int un_used_t2 = atc_size_t2 + Math.max(nun_t2, 0);
			if (!trackTwoIndicesValid(cvc_pos_t2, cvc_pos_t2_size, Track2.length)
					|| !trackTwoIndicesValid(un_pos_t2, un_used_t2, Track2.length)) {
				return false;
			}
		}
		/*Track 1*/
		if (Track1 != null) {
			// Digits are right-aligned onto the positions, and leading positions with no digit get
			// '0'. For example, a CVC3 of 123 over five positions writes "00123".
			for (int j = 0; j < cvc_pos_t1_size; j++) {
				int index = cvc_pos_t1_size - j;
				int newindex = CVC_str_t1.length()-index;
				byte uca;
				if (newindex < 0)
					uca = (byte) (0x30);
				else
					uca = (byte) CVC_str_t1.charAt(newindex);
				// Bit position p maps to index length - 48 + p. With a length of 76 and p = 3, the
				// index is 31.
				Track1[Track1.length - (0x30 - cvc_pos_t1.get(j))] = uca;
			}
			for (int k = 0; k < atc_size_t1; k++) {
				int index = atc_size_t1 - k;
				int newindex = atc_str.length()-index;
				byte ath;
				if (newindex < 0)
					ath = (byte) (0x30);
				else
					ath = (byte) atc_str.charAt(newindex);
				Track1[Track1.length - (0x30 - un_pos_t1.get(k))] = ath;
			}
			// un_str has only two characters, so any UN positions beyond the last two get '0'.
			for (int k = 0; k < nun_t1; k++) {
				int index = nun_t1 - k;
				int newindex = un_str.length()-index;
				byte unh;
				if (newindex < 0)
					unh = (byte) (0x30);
				else
					unh = (byte) un_str.charAt(newindex);
				Track1[Track1.length - (0x30 - un_pos_t1.get(atc_size_t1 + k))] = unh;
			}
			// Overwrites the last byte with the UN count as an ASCII digit. This is exact only for
			// counts 0..9.
			Track1[Track1.length - 1] = (byte) (nun_t1);
			Track1[Track1.length - 1] |= 0x30;
		}
		/*Track 2*/
		if (Track2 != null) {
			for (int j = 0; j < cvc_pos_t2_size; j++) {
				int index = cvc_pos_t2_size - j;
				int newindex = CVC_str_t2.length()-index;
				byte uca;
				if (newindex < 0)
					uca = (byte) (0x30);
				else
					uca = (byte) CVC_str_t2.charAt(newindex);
				// Track 2 holds two digits per byte. With p = 13, pos is 3, so the digit goes into
				// the high nibble of byte length - 2. With p = 16, it goes into the low nibble of
				// the last byte.
				int pos = 16 - cvc_pos_t2.get(j);
				uca = (byte) (uca & 0xf);
				if (pos % 2 != 0)
					uca = (byte) (uca << 4);
				// OR only sets bits, so the target nibble must already be zero for the digit to
				// land as written.
				Track2[Track2.length - (pos / 2) - 1] |= uca;
			}
			for (int k = 0; k < atc_size_t2; k++) {
				int index = atc_size_t2 - k;
				int newindex = atc_str.length()-index;
				byte ath;
				if (newindex < 0)
					ath = (byte) (0x30);
				else
					ath = (byte) atc_str.charAt(newindex);
				int pos = 16 - un_pos_t2.get(k);
				ath = (byte) (ath & 0xf);
				if (pos % 2 != 0)
					ath = (byte) (ath << 4);
				Track2[Track2.length - (pos / 2) - 1] |= ath;
			}
			for (int k = 0; k < nun_t2; k++) {
				int index = nun_t2 - k;
				int newindex = un_str.length()-index;
				byte unh;
				if (newindex < 0)
					unh = (byte) (0x30);
				else
					unh = (byte) un_str.charAt(newindex);
				int pos = 16 - un_pos_t2.get(atc_size_t2 + k);
				unh = (byte) (unh & 0xf);
				if (pos % 2 != 0)
					unh = (byte) (unh << 4);
				Track2[Track2.length - (pos / 2) - 1] |= unh;
			}
			// Only the low four bits of the UN count are kept, and they go into the high nibble of
			// the last byte.
			Track2[Track2.length - 1] |= (byte) ((nun_t2 & 0xf) << 4);
			return true;
		}
		return true;
	}
	
	private static boolean trackOneIndicesValid(ArrayList<Integer> positions, int count, int length) {
		for (int i = 0; i < count; i++) {
			int index = length - (0x30 - positions.get(i));
			if (index < 0 || index >= length) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean trackTwoIndicesValid(ArrayList<Integer> positions, int count, int length) {
		for (int i = 0; i < count; i++) {
			int pos = 16 - positions.get(i);
			int index = length - (pos / 2) - 1;
			if (index < 0 || index >= length) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Expands each byte into two ASCII digit characters (high nibble first).
	 * @param bytes
	 * @return String
	 */
	public String explodeTrack2(byte[] bytes) {
		StringBuffer str = new StringBuffer();
		int numBytes = bytes.length; 
		for (int i = 0; i < numBytes; i++) {
			// Nibbles 0xA..0xF become ':' through '?'; for example, 0x4D gives "4=".
			char highByte = (char) (((bytes[i] >> 4) & 0xf) | 0x30);
			char lowByte = (char) ((bytes[i] & 0xf) | 0x30);
			str.append(highByte);
			str.append(lowByte);
		} 
		return str.toString();
	}
	
	/**
	 * 
	 * @return String
	 */
	public String getTracksString() {
		// Track1 is decoded with the platform default charset. A null track on either side throws
		// here.
		String str = "%" + new String (Track1) + "?;" +
     	explodeTrack2(Track2) + "?";
		return str;
	}
	
}
