package com.belberen.nfc;

import com.belberen.utils.Utils;

import java.util.Dictionary;

/**
 * Builds magnetic-stripe style track 1 and track 2 strings from card TLV data.
 */
public class VisaContactless {
	public byte[] Track2EquivalentData = null; 
	public byte[] CardholderName = new byte[] {0x20, 0x2f } ;
	public byte[] Track1DiscretionaryData = null;

	public boolean parseMessage(byte[] message) {
		if(message == null)
			return false;
		
		// Only null input returns false. A message with none of these tags still returns true and
		// leaves the fields as they were.
		Dictionary<String,byte[]> parsedTags = Utils.parseTLVData(message);
		if(parsedTags.get("57") != null) {
			Track2EquivalentData = parsedTags.get("57");
		}
		if(parsedTags.get("5F20") != null) {
			CardholderName = parsedTags.get("5F20");
		}
		// This check runs after 5F20, so when both tags are present 9F1F wins.
		if(parsedTags.get("9F1F") != null) {
			CardholderName = parsedTags.get("9F1F");
		}		
		
		return true;
	}
	
	public String createTrack1() {
		StringBuffer buffer = new StringBuffer();
		String tmpTrack2;
		
		if(Track2EquivalentData == null)
			tmpTrack2 = "";
		else
			tmpTrack2 = explodeTrack2(Track2EquivalentData);
		
		// explodeTrack2 turns nibble D into '=' (0x0D | 0x30 = 0x3D), so this splits off the
		// account number. Anything other than exactly one '=' returns "".
		String[] split = tmpTrack2.split("=");
		if((split == null) || (split.length != 2))
			return "";
		
		// Ignoring a trailing '?', exactly 20 characters after '=' selects the longer layout. The
		// substrings below need at least 15 characters after '=' or they throw.
		boolean haveTrack2Key = false;
		if(split[1].endsWith("?"))
			haveTrack2Key = split[1].length() - 1 == 20;
		else
			haveTrack2Key = split[1].length() == 20;

		// Example: a 16-digit account number and a 2-byte name leave 49 - 16 - 2 = 31 characters.
		int maxDiscData = 49 - split[0].length() - CardholderName.length;
		buffer.append("%B");
		buffer.append(split[0]);
		buffer.append("^");
		buffer.append(new String(CardholderName));
		buffer.append("^");
		buffer.append(split[1].substring(0, 7));
		if(haveTrack2Key) {
			buffer.append(split[1].substring(7, 12));
		}
		String discData;
		if(Track1DiscretionaryData == null)
			discData = "";
		else
			discData = new String(Track1DiscretionaryData).substring(0, maxDiscData);
		buffer.append(discData);
		// The append order fixes the output layout, and the long layout reads the same offsets
		// shifted up by 5.
		if(haveTrack2Key) {
			buffer.append(split[1].charAt(19));
			buffer.append(split[1].substring(15, 17));
			buffer.append(split[1].substring(12, 15));
			buffer.append(split[1].substring(17, 19));
		}
		else {
			buffer.append(split[1].charAt(14));
			buffer.append(split[1].substring(10, 12));
			buffer.append(split[1].substring(7, 10));
			buffer.append(split[1].substring(12, 14));			
		}
		buffer.append("0000");	
		// ending sentinel
		buffer.append("?");
		
		return buffer.toString();
	}
	
	public String createTrack2() {
		StringBuffer buffer = new StringBuffer();
		String tmpTrack2;
		
		if(Track2EquivalentData == null)
			return "";
		
		tmpTrack2 = explodeTrack2(Track2EquivalentData);
		// ';' is the track 2 start sentinel.
		buffer.append(";");
		buffer.append(tmpTrack2);
		// add the end sentinel if it is missing
		if(!tmpTrack2.endsWith("?"))
			buffer.append("?");
		
		return buffer.toString();
	}
	
	public String explodeTrack2(byte[] data) {
		StringBuffer outData = new StringBuffer();
		for(byte element:data) {
			byte temp;
			
			// The shift sign-extends negative bytes, and the mask discards that. Example: 0xD1
			// gives nibble 0x0D, printed as '=', then '1'. Nibble F prints as '?', which
			// createTrack2 checks to avoid a second end sentinel.
			temp = (byte)(element >> 4);
			outData.append((char)((temp & 0x0f)|0x30));
			outData.append((char)((element & 0x0f) | 0x30));
		}
		return outData.toString();
	}
	
	public String getTracksString() {
		return createTrack1()+createTrack2();
	}
}
