/*
 * Turns magnetic-stripe reader output into CreditCardUtils.TrackInfo objects, or into a string of
 * fields separated by the character 0x02. Text input flows into TrackInfo.parseTrackData, which
 * cuts track 1 between '%' and '?' and track 2 between ';' and '?', then fills in card number,
 * name, expiry and service code. Byte and hex input is walked with a running position through
 * length and flag bytes, consuming each optional block in a fixed order; the masked tracks found
 * there are again parsed as text by parseTrackData. parseIDTechUSBData writes the nine-field
 * layout that ParseBelbeRenCardRead splits, so both must change together.
 */
package com.belberen.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds no fields, so each parse depends only on its arguments; formatUnimagData simply creates a
 * new instance to reach the instance parsers.
 */
public class CreditCardUtils {

	/**
	 * Never returns null: when no '%'…'?' or ';'…'?' section is found, the new TrackInfo keeps its
	 * empty-string defaults.
	 */
	public TrackInfo ParseStandardCardRead(String cardBuf) {
		if (Globals.DEBUG) Log.d("DEBUG", "ParseStandardCardRead");

		TrackInfo trackInfo = new TrackInfo();

		trackInfo.parseTrackData(cardBuf);

		return trackInfo;
	}

	/**
	 * Clear reads are re-parsed from their own track text, while encrypted reads keep every field
	 * exactly as sent. Any field count other than 9, 10 or 11 falls back to raw-track parsing, or
	 * to the ENCRYPT_REQUIRED marker when encryption is demanded.
	 */
	public TrackInfo ParseBelbeRenCardRead(String cardBuf, boolean encryptRequired) {
		if (Globals.DEBUG) Log.d("TEST","ParseBelbeRenCardRead encryptRequired "+encryptRequired);

		String[] separatedData = cardBuf.split(String.format("%c",0x02),-1);  // the -1 keeps trailing empty strings

		TrackInfo trackInfo = null;

		// Because of the -1 limit, eight separators give nine fields even when the service code is
		// empty. Ten fields add a full card number, and eleven also add a masked track 2.
		if (separatedData.length==9 || separatedData.length==10 || separatedData.length==11) {

			boolean encrypted=false;
			String ksn="";
			String track1Data ="";
			String track2Data ="";
			String track3Data ="";
			String last4="";
			String name = "";
			String expDate = "";
			String serviceCode="";
			String cardNumber = "";
			String maskedTrack2 = "";

			// Only the number 1 marks the read as encrypted; any other number means clear, and
			// non-numeric text throws NumberFormatException out of this method.
			encrypted = (Integer.parseInt(separatedData[0])==1) ? true : false;
			ksn = separatedData[1];
			track1Data = separatedData[2];
			track2Data = separatedData[3];
			track3Data = separatedData[4];
			last4 = separatedData[5];
			name = separatedData[6];
			expDate = separatedData[7];
			serviceCode = separatedData[8];
			// Starts as the last-4 field so that encrypted reads, which skip the track parsing
			// below, still carry a card number value; a tenth field replaces it.
			cardNumber = last4;
			if (separatedData.length >= 10) {
				cardNumber = separatedData[9];
			}
			if (separatedData.length >= 11) {
				maskedTrack2 = separatedData[10];
			}

			if (Globals.DEBUG) {
				Log.d("TEST","encrypted " + encrypted);
				Log.d("TEST","ksn " + ksn);
				Log.d("TEST","track1 length " + track1Data.length());
				Log.d("TEST","track2 length " + track2Data.length());
				Log.d("TEST","track3 length " + track3Data.length());
				Log.d("TEST","last4 " + last4);
			}

			// With both tracks empty the result is null, and this is checked before
			// encryptRequired, so callers get null rather than the ENCRYPT_REQUIRED marker in this
			// case.
			if (track1Data.equals("") && track2Data.equals("")) {
				trackInfo = null;
			} else {
				// Encrypted reads bypass this block, so their tracks, card number, name and expiry
				// are kept as sent, with no sentinel stripping and no expiry reordering.
				if (!encrypted) {

					// Clear data is refused when encryption is demanded: the caller receives empty
					// tracks, the marker text in name, and the flag set.
					if (encryptRequired) {
						if (Globals.DEBUG) Log.d("DEBUG", "Encrypt REquired, returning...");
						// The marker goes into the name argument and the encryptRequired flag.
						trackInfo = new TrackInfo("","","","","","ENCRYPT_REQUIRED");
						trackInfo.setEncryptRequired(true);
						return trackInfo;
					}

					if (!track1Data.equals("")) {
						// Sentinels are stripped first so that index 1 below skips only the format
						// character. Example: B1234 5678^NAME^2512101 gives card number 12345678,
						// name NAME, expiry 2512 and service code 101. At least seven characters
						// must follow the second '^', or substring throws.
						if(track1Data.startsWith("%")){
							track1Data = track1Data.substring(1);
						}
						if(track1Data.endsWith("?")){
							track1Data = track1Data.substring(0, track1Data.length()-1);
						}

						int nm = track1Data.indexOf("^", 0);
						int nm2 = track1Data.indexOf("^",nm+1);
						if (nm != -1 && nm2 != -1) {
							cardNumber = track1Data.substring(1,nm);
							cardNumber = Utils.removeChar(cardNumber, ' ');
							name = track1Data.substring(nm+1,nm2);
							expDate = track1Data.substring(nm2+1,nm2+1+4);
							serviceCode = track1Data.substring(nm2+1+4,nm2+1+4+3);
						}
					}

					// Track 2 is parsed after track 1 and overwrites its card number, expiry and
					// service code; the name stays from track 1. Example: 12345678=2512101 gives
					// 12345678, 2512 and 101. At least seven characters must follow '='.
					if (!track2Data.equals("")) {
						if(track2Data.startsWith(";")){
							track2Data = track2Data.substring(1);
						}
						if(track2Data.endsWith("?")){
							track2Data = track2Data.substring(0, track2Data.length()-1);
						}
						int nm = track2Data.indexOf("=",0);
						if (nm != -1) {
							cardNumber = track2Data.substring(0,nm);
							cardNumber = Utils.removeChar(cardNumber, ' ');
							expDate = track2Data.substring(nm+1,nm+1+4);
							serviceCode = track2Data.substring(nm+1+4,nm+1+4+3);
						}
					}
					// YYMM -> MMYY
					if (expDate.length()==4) {
						// Example: 2512 becomes 1225. An expiry of any other length is left
						// unchanged.
						expDate = expDate.substring(2,4)+expDate.substring(0,2);
					}
				}

				if (Globals.DEBUG) {
					Log.d("TEST","name " + name);
					Log.d("TEST","expDate " + expDate);
					Log.d("TEST","cardNumber length " + cardNumber.length());
				}

				// maskedTrack2 stays empty unless the eleventh field was present.
				trackInfo = new TrackInfo(track1Data,track2Data,cardNumber,expDate,serviceCode,name,ksn,last4,encrypted,maskedTrack2);
			}

		} else {
			if (Globals.DEBUG) Log.d("TEST","fail length check, " + separatedData.length + "     " + separatedData.toString());

			// Field counts outside 9 to 11 are treated as a raw track string such as %…?;…?,
			// unless encryption is demanded.
			if (encryptRequired) {
				trackInfo = new TrackInfo("","","","","","ENCRYPT_REQUIRED");
				trackInfo.setEncryptRequired(true);
			} else
				trackInfo = ParseStandardCardRead(cardBuf);
		}

		return trackInfo;
	}

	/**
	 * Checks only the order of marker characters, not their content. Two shapes pass. In the
	 * first, '%', '^', '?' and '=' are all present, '=' comes after the first '?', and a second
	 * '?' follows. In the second, '%' is present and the index of '=' is lower than that of the
	 * first '?'. Example: %B1^N^2512?;1=2512? passes by the first shape. A null buffer throws
	 * inside the try and returns false.
	 */
	public boolean IsValidPocketPrinterCardRead(String cardBuf) {
		boolean valid=false;

		try {
			int start=0;
			int startOfTrack1 = cardBuf.indexOf("%",start);
			int startOfSubTrack = cardBuf.indexOf("^",start);
			int startOfSubTrack2 = cardBuf.indexOf("?",start);
			int startOfTrack2 = cardBuf.indexOf("=",start);
			int startOfTrack2Next=-1;
			if (startOfTrack2 > startOfSubTrack2) {
				if (startOfSubTrack2!=-1) {
					startOfTrack2Next = cardBuf.indexOf("?",startOfSubTrack2+1);
				}
			}

			if ( (startOfTrack1!=-1 && startOfSubTrack!=-1 && startOfSubTrack2!=-1 && startOfTrack2!=-1 && startOfTrack2Next!=-1)
				|| (startOfTrack1!=-1 && startOfTrack2 < startOfSubTrack2)) {
				valid=true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return valid;
	}

	/**
	 * Takes track 2 from between two '?' characters rather than after ';', so the ';' sentinel is
	 * not required. Returns null when neither track is found.
	 */
	public TrackInfo ParsePocketCardRead(String cardBuf) {
		TrackInfo trackInfo = null;

		String track1Data = Utils.getDataBetweenTags(cardBuf, "%", "?");
		int end=0;
		// Track 2 is searched from the first '?' at index 1 or later, which is the end of track 1;
		// with no such '?' the whole buffer is searched.
		if (cardBuf.indexOf("?",1)==-1)
			end=0;
		else
			end=cardBuf.indexOf("?",1);
		String track2Data = Utils.getDataBetweenTags(cardBuf.substring(end), "?", "?");

		// a "track 1" starting with a digit is really track 2 data
		if (track1Data.length()>10 && track1Data.charAt(0)!='B'
				&& track1Data.charAt(0)>=0x30 && track1Data.charAt(0) <=0x39) {
			// A digit-led block longer than 10 characters moves to track 2, so it goes through the
			// '=' parsing below instead of the '^' parsing.
			track2Data = track1Data;
			track1Data = "";
		}

		if (track1Data.equals("") && track2Data.equals("")) {
			trackInfo = null;
		} else {

			String cardNumber = "";
			String expDate = "";
			String serviceCode="";
			String name = "";

			if (!track1Data.equals("")) {
				int nm = track1Data.indexOf("^", 0);
				int nm2 = track1Data.indexOf("^",nm+1);
				if (nm != -1 && nm2 != -1) {
					// Index 1 skips the format character, as in ParseBelbeRenCardRead.
					cardNumber = track1Data.substring(1,nm);
					cardNumber = Utils.removeChar(cardNumber, ' ');
					name = track1Data.substring(nm+1,nm2);
					expDate = track1Data.substring(nm2+1,nm2+1+4);
					serviceCode = track1Data.substring(nm2+1+4,nm2+1+4+3);
				}
			}

			if (!track2Data.equals("")) {
				int nm = track2Data.indexOf("=",0);

				if (nm != -1) {
					// As in parseTrackData, values from track 2 overwrite those taken from track
					// 1.
					cardNumber = track2Data.substring(0,nm);
					cardNumber = Utils.removeChar(cardNumber, ' ');
					expDate = track2Data.substring(nm+1,nm+1+4);
					serviceCode = track2Data.substring(nm+1+4,nm+1+4+3);
				}
			}

			if (expDate.length()==4) {
				expDate = expDate.substring(2,4)+expDate.substring(0,2);
			}

			// The six-argument constructor leaves ksn and last4 null in this result.
			trackInfo = new TrackInfo(track1Data,track2Data,cardNumber,expDate,serviceCode,name);
		}
		return trackInfo;
	}

	/**
	 * Returns the pieces that follow each occurrence of the delimiter; text before the first delimiter is dropped.
	 */
	public static String[] Split(String value, String delimiter) {
		// Example: Split("x|a||b", "|") drops x and returns a, an empty string and b. A value
		// without the delimiter returns an empty array.
		Vector<String> nodes= new Vector<String>();
		int index = 0;
		// At each loop test index sits on a delimiter, so each pass takes the text from just past
		// it up to the next delimiter or the end.
		while((index = value.indexOf(delimiter, index)) != -1) {
			index = index + delimiter.length();
			int len = value.indexOf(delimiter, index);
			if (len == -1) {
				String s = value.substring(index);
				nodes.addElement(s);
				break;
			}
			else {
				String s = value.substring(index, len);
				nodes.addElement(s);
				index = len;
			}
		}

		// Copies the Vector into an array, keeping insertion order.
		String retVal[] = new String[nodes.size()];
		int i = 0;
		Enumeration<String> items = nodes.elements();
		while(items.hasMoreElements())
			retVal[i++] = items.nextElement();

		return (retVal);
	}

	/**
	 * Picks pieces by exact length only: 76 characters become track 1 and 37 become track 2. A
	 * later piece of the same length replaces an earlier one, and pieces of other lengths are
	 * ignored.
	 */
	public TrackInfo ParseWoosimCardRead(String cardBuf) {
		String[] separatedData;
		TrackInfo trackInfo = null;

		separatedData = Split(cardBuf, "\u001C");

		String track2Data = "";
		String track1Data = "";

		for (int i=0;i<separatedData.length;i++) {
			if (separatedData[i].length()!=0 ) {
				if (separatedData[i].length() == 76) {
					track1Data = separatedData[i];
				}
				if (separatedData[i].length() == 37) {
					track2Data = separatedData[i];
				}
			}
		}

		if (track1Data.equals("") && track2Data.equals("")) {
			trackInfo = null;
		} else {
			trackInfo = new TrackInfo();
			// Re-wraps the tracks in '%'/'?' and ';'/'?' so that parseTrackData can locate them
			// the same way as in a raw read.
			StringBuffer trackData = new StringBuffer();
			if (!track1Data.equals("")) {
				trackData.append("%");
				trackData.append(track1Data);
				trackData.append("?");
			}
			if (!track2Data.equals("")) {
				trackData.append(";");
				trackData.append(track2Data);
				trackData.append("?");
			}
			trackInfo.parseTrackData(trackData.toString());
		}
		return trackInfo;
	}

	/**
	 * Turns short or malformed input into null. Reads past the end throw IndexOutOfBoundsException
	 * subclasses. A length byte above 127 reads as a negative Java byte and can make a negative
	 * array size. Other exceptions, such as the one from a null array, still propagate.
	 */
	public TrackInfo parseUnimagData(byte[] cardData, boolean encryptRequired) {
		try {
			return readUnimagData(cardData, encryptRequired);
		} catch (IndexOutOfBoundsException e) {
			if (Globals.DEBUG) Log.d("DEBUG", "parseUnimagData: card data is shorter than its header states");
			return null;
		} catch (NegativeArraySizeException e) {
			if (Globals.DEBUG) Log.d("DEBUG", "parseUnimagData: card data has an invalid track length");
			return null;
		}
	}

	/**
	 * Byte 0 decides the path: 0x02 starts a structured record whose byte 3 selects one of two
	 * layouts, and any other first byte means plain track text.
	 */
	private TrackInfo readUnimagData(byte[] cardData, boolean encryptRequired) {
		if (Globals.DEBUG) Log.d("DEBUG", "parseUnimagData: length " + cardData.length);

		TrackInfo trackInfo = new TrackInfo();

		if (cardData[0] == 0x02) {
			if (Globals.DEBUG) Log.d("DEBUG", "cardEncodeType: " + (int) cardData[3]);

			// The (byte) cast is needed because Java bytes are signed: 0x80 as an int is 128,
			// which no byte equals.
			if (cardData[3] == (byte)0x80) {
				if (Globals.DEBUG) Log.d("DEBUG", "encodeType: 0x80");

				// "Status Int group 1";
				byte trackStatusInt = cardData[4];
				byte lengthTrack1Int = cardData[5];
				// encrypted lengths are padded to the 8-byte block size
				int lengthTrack1IntExt = (lengthTrack1Int%8==0) ? lengthTrack1Int : (lengthTrack1Int + (8-(lengthTrack1Int%8)));
				byte lengthTrack2Int = cardData[6];
				int lengthTrack2IntExt = (lengthTrack2Int%8==0) ? lengthTrack2Int : (lengthTrack2Int + (8-(lengthTrack2Int%8)));
				byte lengthTrack3Int = cardData[7];
				int lengthTrack3IntExt = (lengthTrack3Int%8==0) ? lengthTrack3Int : (lengthTrack3Int + (8-(lengthTrack3Int%8)));

				// "Status Int group 2";
				byte clear_maskedDataStatusInt = cardData[8];
				// Byte 8: bits 0x01, 0x02 and 0x04 flag masked tracks 1 to 3, and bit 0x80 flags a
				// 10-byte block that is skipped later.
				boolean clear_maskedDataStatusTrack1Availalbe = ((clear_maskedDataStatusInt&0x01) != 0) ? true : false;
				boolean clear_maskedDataStatusTrack2Availalbe = ((clear_maskedDataStatusInt&0x02) != 0) ? true : false;
				boolean clear_maskedDataStatusTrack3Availalbe = ((clear_maskedDataStatusInt&0x04) != 0) ? true : false;
				boolean serialNumberAvailable = ((clear_maskedDataStatusInt&0x80) != 0) ? true : false;

				// "Status Int group 3";
				byte encrypted_hashedDataStatusInt = cardData[9];
				// Byte 9 flags, lowest bit first: encrypted tracks 1 to 3, hashed tracks 1 to 3,
				// an 8-byte block and a 10-byte KSN.
				boolean encrypted_Track1Available = ((encrypted_hashedDataStatusInt&0x01) != 0) ? true : false;
				boolean encrypted_Track2Available = ((encrypted_hashedDataStatusInt&0x02) != 0) ? true : false;
				boolean encrypted_Track3Available = ((encrypted_hashedDataStatusInt&0x04) != 0) ? true : false;
				boolean hashed_Track1Available = ((encrypted_hashedDataStatusInt&0x08) != 0) ? true : false;
				boolean hashed_Track2Available = ((encrypted_hashedDataStatusInt&0x10) != 0) ? true : false;
				boolean hashed_Track3Available = ((encrypted_hashedDataStatusInt&0x20) != 0) ? true : false;
				boolean sessionId_Available = ((encrypted_hashedDataStatusInt&0x40) != 0) ? true : false;
				boolean ksn_Available = ((encrypted_hashedDataStatusInt&0x80) != 0) ? true : false;

				// Every block after the 10 header bytes is optional and unlabelled, so each one
				// below must be consumed in exactly this order; skipping or reordering one shifts
				// every later read.
				int position = 10;

				String maskedTrack1 = "";
				if (clear_maskedDataStatusTrack1Availalbe) {
					// "Track 1 Masked Data:" up to the end sentinel and LRC
					int len=0;
					// len counts the bytes up to the first 0x3F, then adds that byte and one more.
					// Example: if 0x3F is the 12th byte from position, len ends at 11 + 2 = 13.
					while (position < cardData.length-position) {
						if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
					}

					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					maskedTrack1 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils","maskedTrack1: " + maskedTrack1);
				}

				String maskedTrack2 = "";
				if (clear_maskedDataStatusTrack2Availalbe) {
					// "Track 2 Masked Data:"
					int len=0;
					// Same scan as track 1, but bounded by the end of the array; without a 0x3F it
					// takes every remaining byte.
					while (position+len < cardData.length) {
						if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
					}

					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					maskedTrack2 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils","maskedTrack2: " + maskedTrack2);
				}

				// The masked track 3 text is read only to advance position.
				if (clear_maskedDataStatusTrack3Availalbe) {
					// "Track 3 Masked Data:"
					int len=0;
					while (position < cardData.length-position) {
						if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
					}

					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					String maskedTrack3 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils",maskedTrack3);
				}

				String encryptedTrack1 = "";
				if (encrypted_Track1Available) {
					// Encrypted blocks use the padded lengths from the header and are converted by
					// ByteConvert.hexBytes2HexString.
					int len=lengthTrack1IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					encryptedTrack1 = ByteConvert.hexBytes2HexString(len,array1);
				}

				String encryptedTrack2 = "";
				if (encrypted_Track2Available) {
					int len=lengthTrack2IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					encryptedTrack2 = ByteConvert.hexBytes2HexString(len,array1);
				}

				// Track 3 and the blocks after it are read only to advance position; their
				// converted values are discarded.
				if (encrypted_Track3Available) {
					int len=lengthTrack3IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				// Fixed sizes apply from here on: 8 bytes for the block flagged 0x40, and 20 bytes
				// for each hashed track.
				if (sessionId_Available) {
					int len=8;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				if (hashed_Track1Available) {
					int len=20;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				if (hashed_Track2Available) {
					int len=20;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				if (hashed_Track3Available) {
					int len=20;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				// The 10-byte block flagged by bit 0x80 of byte 8 is skipped without being read,
				// so it gets no bounds check.
				if (serialNumberAvailable) {
					position+=10;
				}

				String ksn = "";
				if (ksn_Available) {
					int len=10;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ksn = ByteConvert.hexBytes2HexString(len,array1);
				}

				// At least three bytes must remain after the KSN; otherwise the read throws and
				// parseUnimagData returns null.
				byte statusInt2 = cardData[position]; position++;
				byte statusInt3 = cardData[position]; position++;
				byte statusInt4 = cardData[position];

				// Order matters here. parseTrackData fills card number, name, expiry and last 4
				// from the masked tracks, and also sets track1Data and track2Data to the masked
				// text. The encrypted hex must therefore be set afterwards to replace it.
				trackInfo.setEncrypted(true);
				trackInfo.setKsn(ksn);
				trackInfo.parseTrackData(maskedTrack1+maskedTrack2);
				trackInfo.setTrack1Data(encryptedTrack1);
				trackInfo.setTrack2Data(encryptedTrack2);
				trackInfo.setMaskedTrack2(maskedTrack2);

			} else if (cardData[3] == 0x00) {
				byte trackStatusInt = cardData[4];
				byte lengthTrack1Int = cardData[5];
				int lengthTrack1IntExt = lengthTrack1Int;
				byte lengthTrack2Int = cardData[6];
				int lengthTrack2IntExt = lengthTrack2Int;
				byte lengthTrack3Int = cardData[7];
				int lengthTrack3IntExt = lengthTrack3Int;

				int position = 8;

				String maskedTrack1 = "";
				if (lengthTrack1IntExt > 0) {
					int len=lengthTrack1IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					maskedTrack1 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils","maskedTrack1: " + maskedTrack1);
				}

				String maskedTrack2 = "";
				if (lengthTrack2IntExt > 0) {
					int len=lengthTrack2IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					maskedTrack2 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils","maskedTrack2: " + maskedTrack2);
				}

				String maskedTrack3 = "";
				if (lengthTrack3IntExt > 0) {
					int len=lengthTrack3IntExt;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					maskedTrack3 = new String(array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils",maskedTrack3);
				}

				// tracks 1 and 2 are encrypted together, padded to the 8-byte block size
				String encryptedTrackData = "";
				// Example: lengths 60 and 30 give 90 bytes; 90 % 8 = 2, so the block is padded to
				// 96.
				if (lengthTrack1IntExt + lengthTrack2IntExt > 0) {
					int len = lengthTrack1IntExt + lengthTrack2IntExt;
					if (len%8 != 0) {
						len += 8 - len%8;
					}
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					encryptedTrackData = ByteConvert.hexBytes2HexString(len,array1);

					if (Globals.DEBUG) Log.d("CreditCardUtils",maskedTrack3);
				}

				// A 20-byte block follows for each present track, placed after the combined cipher
				// block and before the KSN.
				if (lengthTrack1IntExt > 0) {
					int len=20;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				if (lengthTrack2IntExt > 0) {
					int len=20;
					byte[] array1 = new byte[len];
					System.arraycopy(cardData, position, array1, 0, len); position+=len;
					ByteConvert.hexBytes2HexString(len,array1);
				}

				// This layout always carries a 10-byte KSN, with no flag to test.
				int len=10;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				String ksn = ByteConvert.hexBytes2HexString(len,array1);

				byte statusInt2 = cardData[position]; position++;
				byte statusInt3 = cardData[position]; position++;
				byte statusInt4 = cardData[position];

				trackInfo.setEncrypted(true);
				trackInfo.setKsn(ksn);
				trackInfo.parseTrackData(maskedTrack1+maskedTrack2);
				// The single combined cipher block goes to each track field whose length is
				// positive, so when both tracks are present, track1Data and track2Data hold the
				// same hex.
				trackInfo.setTrack1Data((lengthTrack1Int>0) ? encryptedTrackData : "");
				if (lengthTrack2Int <= 0) {
					encryptedTrackData = "";
				}
				trackInfo.setTrack2Data(encryptedTrackData);
				trackInfo.setMaskedTrack2(maskedTrack2);

			} else {
				// The TrackInfo built above is dropped, and unknown encode types yield null.
				if (Globals.DEBUG) Log.d("DEBUG", "encodeType: is not supported");
				trackInfo = null;
			}
		} else if (encryptRequired) {
			// Only the flag is set here and all fields stay empty, unlike the ENCRYPT_REQUIRED
			// name marker that ParseBelbeRenCardRead uses.
			trackInfo.setEncryptRequired(true);
		} else {
			trackInfo.setEncrypted(false);
			// Raw bytes are decoded with the platform default charset before track parsing.
			trackInfo.parseTrackData(new String(cardData));
		}
		return trackInfo;
	}

	/**
	 * Maps short or malformed input to an empty string instead of throwing. This includes a card
	 * number under four characters, since String.substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String xparseUnimagData(String cardBuf, boolean encryptRequired) {
		try {
			return formatUnimagData(cardBuf, encryptRequired);
		} catch (IndexOutOfBoundsException e) {
			return "";
		} catch (NegativeArraySizeException e) {
			return "";
		}
	}

	/**
	 * Works like readUnimagData on hex text and returns fields joined by 0x02 instead of a
	 * TrackInfo. It checks only byte 0, then always reads the flag layout, taking the header
	 * fields one by one from position 4.
	 */
	private static String formatUnimagData(String cardBuf, boolean encryptRequired) {

		// Every later index is a byte offset into this decoded array, not into the hex text.
		byte[] cardData = ByteConvert.hexString2HexBytes(cardBuf);
		int position = 4;

		System.out.println("parseUnimagData: length " + cardData.length);

		StringBuffer buf = new StringBuffer();

		byte cardEncodeType = cardData[0];

		if (cardEncodeType == 0x02) {
			if (Globals.DEBUG) System.out.println("DEBUG ** encodeType: 0x80");

			// "Status Int group 1";
			byte trackStatusInt = cardData[position]; position++;
			byte lengthTrack1Int = cardData[position]; position++;
			int lengthTrack1IntExt = (lengthTrack1Int%8==0) ? lengthTrack1Int : (lengthTrack1Int + (8-(lengthTrack1Int%8)));

			byte lengthTrack2Int = cardData[position]; position++;
			int lengthTrack2IntExt =  (lengthTrack2Int%8==0) ? lengthTrack2Int : (lengthTrack2Int + (8-(lengthTrack2Int%8)));

			byte lengthTrack3Int = cardData[position]; position++;
			int lengthTrack3IntExt =  (lengthTrack3Int%8==0) ? lengthTrack3Int : (lengthTrack3Int + (8-(lengthTrack3Int%8)));

			// "Status Int group 2";
			byte clear_maskedDataStatusInt = cardData[position]; position++;
			boolean clear_maskedDataStatusTrack1Availalbe = ((clear_maskedDataStatusInt&0x01) != 0) ? true : false;
			boolean clear_maskedDataStatusTrack2Availalbe = ((clear_maskedDataStatusInt&0x02) != 0) ? true : false;
			boolean clear_maskedDataStatusTrack3Availalbe = ((clear_maskedDataStatusInt&0x04) != 0) ? true : false;
			boolean serialNumberAvailable = ((clear_maskedDataStatusInt&0x80) != 0) ? true : false;

			// "Status Int group 3";
			byte encrypted_hashedDataStatusInt = cardData[position]; position++;
			boolean encrypted_Track1Available = ((encrypted_hashedDataStatusInt&0x01) != 0) ? true : false;
			boolean encrypted_Track2Available = ((encrypted_hashedDataStatusInt&0x02) != 0) ? true : false;
			boolean encrypted_Track3Available = ((encrypted_hashedDataStatusInt&0x04) != 0) ? true : false;
			boolean hashed_Track1Available = ((encrypted_hashedDataStatusInt&0x08) != 0) ? true : false;
			boolean hashed_Track2Available = ((encrypted_hashedDataStatusInt&0x10) != 0) ? true : false;
			boolean hashed_Track3Available = ((encrypted_hashedDataStatusInt&0x20) != 0) ? true : false;
			boolean sessionId_Available = ((encrypted_hashedDataStatusInt&0x40) != 0) ? true : false;
			boolean ksn_Available = ((encrypted_hashedDataStatusInt&0x80) != 0) ? true : false;

			String maskedTrack1 = "";
			String maskedTrack2 = "";

			// A masked track is read only when its flag bit is set and its padded length is
			// nonzero, so a zero length byte turns the track off even with its bit set.
			if (clear_maskedDataStatusTrack1Availalbe && lengthTrack1IntExt != 0) {
				// "Track 1 Masked Data:";

				int len=0;

				while (position < cardData.length-position) {
					if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
				}

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				maskedTrack1 = new String(array1);

				if (Globals.DEBUG) System.out.println("CreditCardUtils**maskedTrack1: " + maskedTrack1);
			}

			if (clear_maskedDataStatusTrack2Availalbe && lengthTrack2IntExt != 0) {
				// "Track 2 Masked Data:";

				int len=0;

				while (position+len < cardData.length) {
					if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
				}

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				maskedTrack2 = new String(array1);

				if (Globals.DEBUG) System.out.println("CreditCardUtils***maskedTrack2: " + maskedTrack2);
			}

			if (clear_maskedDataStatusTrack3Availalbe && lengthTrack3IntExt != 0) {
				// "Track 3 Masked Data:";

				int len=0;

				while (position < cardData.length-position) {
					if (cardData[position+len] == 0x3F) { len+=2; break; } else { len++; }
				}

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				String maskedTrack3 = new String(array1);

				if (Globals.DEBUG) System.out.println("CreditCardUtils***" + maskedTrack3);
			}

			String encryptedTrack1 = "";

			if (encrypted_Track1Available) {
				int len=lengthTrack1IntExt;

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				String strTrackDataSingle = ByteConvert.hexBytes2HexString(len,array1);
				encryptedTrack1 = strTrackDataSingle;
			}

			String encryptedTrack2 = "";

			if (encrypted_Track2Available) {
				int len=lengthTrack2IntExt;

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				String strTrackDataSingle = ByteConvert.hexBytes2HexString(len,array1);
				encryptedTrack2 = strTrackDataSingle;
			}

			String encryptedTrack3 = "";

			// Unlike readUnimagData, this keeps the encrypted track 3 and writes it to the output.
			if (encrypted_Track3Available) {
				int len=lengthTrack3IntExt;

				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				encryptedTrack3 = ByteConvert.hexBytes2HexString(len,array1);
			}

			if (sessionId_Available) {
				int len=8;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				ByteConvert.hexBytes2HexString(len,array1);
			}

			if (hashed_Track1Available) {
				int len=20;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				ByteConvert.hexBytes2HexString(len,array1);
			}

			if (hashed_Track2Available) {
				int len=20;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				ByteConvert.hexBytes2HexString(len,array1);
			}

			if (hashed_Track3Available) {
				int len=20;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				ByteConvert.hexBytes2HexString(len,array1);
			}

			if (serialNumberAvailable) {
				position+=10;
			}

			String ksn = "";
			if (ksn_Available) {
				int len=10;
				byte[] array1 = new byte[len];
				System.arraycopy(cardData, position, array1, 0, len); position+=len;
				String strTrackDataSingle = ByteConvert.hexBytes2HexString(len,array1);
				ksn = strTrackDataSingle;
			}

			byte statusInt2 = cardData[position]; position++;
			byte statusInt3 = cardData[position]; position++;
			byte statusInt4 = cardData[position];

			// Eight fields: the flag 1, KSN, encrypted tracks 1 to 3, last 4, name and expiry.
			buf.append("1");
			buf.append(String.format("%c",0x02));

			buf.append(ksn);

			buf.append(String.format("%c",0x02));

			buf.append(encryptedTrack1);

			buf.append(String.format("%c",0x02));

			buf.append(encryptedTrack2);

			buf.append(String.format("%c",0x02));

			buf.append(encryptedTrack3);

			buf.append(String.format("%c",0x02));

			CreditCardUtils creditCardUtils = new CreditCardUtils();
			// Card number, name and expiry come from the masked tracks; substring needs a card
			// number of at least four characters.
			TrackInfo trackInfo = creditCardUtils.ParseStandardCardRead(maskedTrack1+maskedTrack2);

			buf.append(trackInfo.cardNumber.substring(trackInfo.cardNumber.length()-4));

			buf.append(String.format("%c",0x02));

			buf.append(trackInfo.name);

			buf.append(String.format("%c",0x02));

			buf.append(trackInfo.expDate);

		} else {
			// When the first byte is not 0x02 and encryption is demanded, the bare
			// ENCRYPT_REQUIRED text is returned.
			if (encryptRequired) {
				return "ENCRYPT_REQUIRED";
			} else {

				// Clear result: the flag 0, an empty KSN, the two tracks, then four empty fields.
				buf.append("0");
				buf.append(String.format("%c",0x02));

				buf.append("");

				buf.append(String.format("%c",0x02));

				CreditCardUtils creditCardUtils = new CreditCardUtils();
				// The hex input has already been decoded to bytes, so clear data must also arrive
				// hex-encoded.
				TrackInfo trackInfo = creditCardUtils.ParseStandardCardRead(new String(cardData));

				buf.append(trackInfo.track1Data);

				buf.append(String.format("%c",0x02));

				buf.append(trackInfo.track2Data);

				buf.append(String.format("%c",0x02));

				buf.append("");

				buf.append(String.format("%c",0x02));

				buf.append("");

				buf.append(String.format("%c",0x02));

				buf.append("");

				buf.append(String.format("%c",0x02));

				buf.append("");
			}
		}
		return buf.toString();
	}

	/**
	 * Builds 0x02-separated fields in the order ParseBelbeRenCardRead reads them: flag, KSN,
	 * track 1, track 2, track 3, last 4, name, expiry, service code. Input starting with '%', '?' or ';' is
	 * clear text; anything else is hex. Returns null for an unsupported encode type and "" on any
	 * exception, including empty input.
	 */
	public String parseIDTechUSBData(String cardBuf) {
		try {
			if (Globals.DEBUG) Log.d("TEST","HEX length: " + cardBuf.length());

			StringBuffer buf = new StringBuffer();

			char firstChar = cardBuf.charAt(0);

			if (firstChar == '%' || firstChar == '?' || firstChar == ';') {

				// The clear-text placeholders are single spaces, not empty strings, so the KSN and
				// the last five fields each hold one space.
				buf.append("0");
				buf.append(String.format("%c",0x02));

				buf.append(" ");

				buf.append(String.format("%c",0x02));

				// The tracks written are whatever parseTrackData stored; when no track is found
				// they stay empty strings.
				TrackInfo trackInfo = ParseStandardCardRead(cardBuf);

				buf.append(trackInfo.track1Data);

				buf.append(String.format("%c",0x02));

				if (Globals.DEBUG) Log.d("TEST","track1Data length " + trackInfo.track1Data.length());

				buf.append(trackInfo.track2Data);

				buf.append(String.format("%c",0x02));

				if (Globals.DEBUG) Log.d("TEST","track2Data length " + trackInfo.track2Data.length());

				buf.append(" ");

				buf.append(String.format("%c",0x02));

				buf.append(" ");

				buf.append(String.format("%c",0x02));

				buf.append(" ");

				buf.append(String.format("%c",0x02));

				buf.append(" ");

				buf.append(String.format("%c",0x02));
				buf.append(" ");

			} else {
				int pos = 0;
				// pos counts hex characters, two per byte. The first 16 characters are the 8
				// header bytes, with the encode type in byte 3 and the track 1 to 3 lengths in
				// bytes 5 to 7.
				byte[] array4 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,16)); pos+=16;

				byte cardEncodeType = array4[3];

				if (cardEncodeType==0x00) {
					byte trackStatusInt = array4[4];
					byte lengthTrack1Int = array4[5];
					int lengthTrack1IntExt = lengthTrack1Int;

					byte lengthTrack2Int = array4[6];
					int lengthTrack2IntExt =  lengthTrack2Int;

					byte lengthTrack3Int = array4[7];

					String maskedTrack1 = "";
					String maskedTrack2 = "";
					String maskedTrack3 = "";

					// Masked tracks may appear as literal text inside the hex buffer. When '%' is
					// present, track 1 runs from it through the next '?', and pos skips that '?'
					// and one more character. Example: '%' at 16 with the '?' 20 further gives
					// substring 16 to 37 and pos 38. Otherwise lengthTrack1Int bytes are decoded
					// from hex at pos.
					if (lengthTrack1Int>0) {
						int index = cardBuf.indexOf("%");
						if (index!=-1) {
							int index2 = cardBuf.substring(index).indexOf("?");
							maskedTrack1 = cardBuf.substring(index,index+index2+1);
							pos = index+index2+2;
						} else {
							byte[] array0 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+lengthTrack1Int*2));
							maskedTrack1 = new String(array0);
							pos+=lengthTrack1Int*2;
						}
					}

					if (lengthTrack2Int>0) {
						// Tracks 2 and 3 follow the same rule with ';' and '+' as start markers;
						// each search scans the whole buffer from its start, not from pos.
						int index = cardBuf.indexOf(";");
						if (index!=-1) {
							int index2 = cardBuf.substring(index).indexOf("?");
							maskedTrack2 = cardBuf.substring(index,index+index2+1);
							pos = index+index2+2;
						} else {
							byte[] array0 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+lengthTrack2Int*2));
							maskedTrack2 = new String(array0);
							pos+=lengthTrack2Int*2;
						}
					}

					if (lengthTrack3Int>0) {
						int index = cardBuf.indexOf("+");
						if (index!=-1) {
							int index2 = cardBuf.substring(index).indexOf("?");
							maskedTrack3 = cardBuf.substring(index,index+index2+1);
							pos = index+index2+2;
						} else {
							byte[] array0 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+lengthTrack3Int*2));
							maskedTrack3 = new String(array0);
							pos+=lengthTrack3Int*2;
						}
					}

					// tracks 1 and 2 are encrypted together, padded to the 8-byte block size
					String encryptedTrackData = "";
					// Example: lengths 60 and 30 pad to 96 bytes, which take 192 hex characters.
					if (lengthTrack1IntExt+lengthTrack2IntExt>0) {
						int len = lengthTrack1IntExt + lengthTrack2IntExt;
						if (len%8!=0) {
							len += 8-len%8;
						}

						byte[] array1 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+len*2));
						encryptedTrackData = ByteConvert.hexBytes2HexString(len,array1);

						pos+=len*2;
					}

					// skip the hashed tracks
					if (lengthTrack1Int>0) {
						int len = 20;
						// The discarded substring still throws when fewer than 40 characters
						// remain, which ends in the catch and returns an empty string.
						cardBuf.substring(pos,pos+len*2);
						pos+=len*2;
					}

					if (lengthTrack2Int>0) {
						int len = 20;
						cardBuf.substring(pos,pos+len*2);
						pos+=len*2;
					}

					// The KSN is kept as its 20 hex characters (10 bytes), without decoding.
					String ksn = cardBuf.substring(pos,pos+20);
					pos+=20;

					// At least three status bytes must follow, or the array2 indexing throws.
					byte[] array2 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos));
					byte statusInt2 = array2[0];
					byte statusInt3 = array2[1];
					byte statusInt4 = array2[2];

					StringBuffer buf2 = new StringBuffer();

					buf2.append("1");
					buf2.append(String.format("%c",0x02));

					buf2.append(ksn);

					buf2.append(String.format("%c",0x02));

					// Only one field gets the combined cipher: track 1 when present, otherwise
					// track 2. The track 3 field stays empty.
					buf2.append((lengthTrack1Int>0) ? encryptedTrackData : "");

					buf2.append(String.format("%c",0x02));

					buf2.append((lengthTrack1Int>0) ? "" : encryptedTrackData);

					buf2.append(String.format("%c",0x02));

					buf2.append("");

					buf2.append(String.format("%c",0x02));

					CreditCardUtils creditCardUtils = new CreditCardUtils();
					TrackInfo trackInfo = creditCardUtils.ParseStandardCardRead(maskedTrack1+maskedTrack2);

					// Last 4 needs a card number of four or more characters; otherwise the catch
					// returns an empty string.
					buf2.append(trackInfo.cardNumber.substring(trackInfo.cardNumber.length()-4));

					buf2.append(String.format("%c",0x02));

					buf2.append(trackInfo.name);

					buf2.append(String.format("%c",0x02));

					buf2.append(trackInfo.expDate);

					buf2.append(String.format("%c",0x02));
					buf2.append(trackInfo.serviceCode);

					return buf2.toString();

				} else if (cardEncodeType==(byte)0x80) {

					// "Status Int group 1";
					byte trackStatusInt = array4[4];

					byte lengthTrack1Int = array4[5];
					// In this layout each track is padded on its own (37 becomes 40), while the
					// 0x00 layout pads the sum of the lengths.
					int lengthTrack1IntExt = (lengthTrack1Int%8==0) ? lengthTrack1Int : (lengthTrack1Int + (8-(lengthTrack1Int%8)));

					if (Globals.DEBUG) Log.d("TEST","lengthTrack1Int " + lengthTrack1Int);
					if (Globals.DEBUG) Log.d("TEST","lengthTrack1IntExt " + lengthTrack1IntExt);

					byte lengthTrack2Int = array4[6];
					int lengthTrack2IntExt =  (lengthTrack2Int%8==0) ? lengthTrack2Int : (lengthTrack2Int + (8-(lengthTrack2Int%8)));

					if (Globals.DEBUG) Log.d("TEST","lengthTrack2Int " + lengthTrack2Int);
					if (Globals.DEBUG) Log.d("TEST","lengthTrack2IntExt " + lengthTrack2IntExt);

					byte lengthTrack3Int = array4[7];
					int lengthTrack3IntExt =  (lengthTrack3Int%8==0) ? lengthTrack3Int : (lengthTrack3Int + (8-(lengthTrack3Int%8)));

					if (Globals.DEBUG) Log.d("TEST","lengthTrack3Int " + lengthTrack3Int);
					if (Globals.DEBUG) Log.d("TEST","lengthTrack3IntExt " + lengthTrack3IntExt);

					String maskedTrack1 = "";
					String maskedTrack2 = "";
					String maskedTrack3 = "";

					if (lengthTrack1Int>0) {
						int index = cardBuf.indexOf("%");
						if (Globals.DEBUG) Log.d("TEST","startInd " + index);

						if (index!=-1) {
							int index2 = cardBuf.substring(index).indexOf("?");

							if (Globals.DEBUG) Log.d("TEST","endInd " + index2);

							maskedTrack1 = cardBuf.substring(index,index+index2+1);

							pos = index+index2+2;
						} else {
							byte[] array0 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+lengthTrack1Int*2));

							maskedTrack1 = new String(array0);

							pos+=lengthTrack1Int*2;
						}
					}

					if (Globals.DEBUG) Log.d("ME APP","maskedTrack1 " + maskedTrack1);

					if (lengthTrack2Int>0) {
						int index = cardBuf.indexOf(";");
						if (index!=-1) {
							int index2 = cardBuf.substring(index).indexOf("?");
							maskedTrack2 = cardBuf.substring(index,index+index2+1);
							pos = index+index2+2;
						} else {
							byte[] array0 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos,pos+lengthTrack2Int*2));
							maskedTrack2 = new String(array0); pos+=lengthTrack2Int*2;
						}
					}

					if (Globals.DEBUG) Log.d("ME APP","maskedTrack2 " + maskedTrack2);

					// Track 3 text is not kept. pos moves by the length once if a ';' follows pos,
					// and otherwise by twice the length, as hex.
					if (lengthTrack3Int>0) {
						int index = cardBuf.substring(pos).indexOf(";");

						if (index!=-1) {
							pos += lengthTrack3Int;
						} else {
							pos += lengthTrack3Int*2;
						}
					}

					if (Globals.DEBUG) Log.d("ME APP","maskedTrack3 " + maskedTrack3);

					String encryptedTrack1 = "";
					String encryptedTrack2 = "";
					String encryptedTrack3 = "";

					String hashedTrack1 = "";
					String hashedTrack2 = "";

					if (lengthTrack1IntExt>0) {
						int len = lengthTrack1IntExt;
						// Encrypted tracks are copied as hex text without decoding, two characters
						// per padded byte, so 40 bytes take 80 characters.
						encryptedTrack1 = cardBuf.substring(pos,pos+len*2);
						pos += len*2;
					}

					if (Globals.DEBUG) Log.d("ME APP","encryptedTrack1 " + encryptedTrack1);

					if (lengthTrack2IntExt>0) {
						int len = lengthTrack2IntExt;
						encryptedTrack2 = cardBuf.substring(pos,pos+len*2);
						pos += len*2;
					}

					if (Globals.DEBUG) Log.d("ME APP","encryptedTrack2 " + encryptedTrack2);

					if (Globals.DEBUG) Log.d("ME APP","encryptedTrack3 " + encryptedTrack3);

					// skip the hashed tracks
					if (lengthTrack1Int>0) {
						int len=20;
						cardBuf.substring(pos,pos+len*2);
						pos+=len*2;
					}

					if (Globals.DEBUG) Log.d("ME APP","hashedTrack1 " + hashedTrack1);

					if (lengthTrack2Int>0) {
						int len=20;
						cardBuf.substring(pos,pos+len*2);
						pos+=len*2;
					}

					if (Globals.DEBUG) Log.d("ME APP","hashedTrack2 " + hashedTrack2);

					// Twenty hex characters, kept verbatim as in the 0x00 layout.
					String ksn = cardBuf.substring(pos,pos+20);
					pos += 20;

					byte[] array2 = ByteConvert.hexString2HexBytes(cardBuf.substring(pos));
					byte statusInt2 = array2[0];
					byte statusInt3 = array2[1];
					byte statusInt4 = array2[2];

					StringBuffer buf2 = new StringBuffer();

					buf2.append("1");
					buf2.append(String.format("%c",0x02));

					buf2.append(ksn);

					buf2.append(String.format("%c",0x02));

					buf2.append(encryptedTrack1);

					buf2.append(String.format("%c",0x02));

					buf2.append(encryptedTrack2);

					buf2.append(String.format("%c",0x02));

					// encryptedTrack3 is never filled in this layout, so the track 3 field is
					// empty.
					buf2.append(encryptedTrack3);

					buf2.append(String.format("%c",0x02));

					TrackInfo trackInfo = ParseStandardCardRead(maskedTrack1+maskedTrack2);

					buf2.append(trackInfo.cardNumber.substring(trackInfo.cardNumber.length()-4));

					buf2.append(String.format("%c",0x02));

					buf2.append(trackInfo.name);

					buf2.append(String.format("%c",0x02));

					buf2.append(trackInfo.expDate);

					buf2.append(String.format("%c",0x02));
					buf2.append(trackInfo.serviceCode);

					return buf2.toString();
				} else {
					return null;
				}
			}
			// Only the clear-text branch reaches this line; both encoded branches return directly.
			return buf.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Carries one card read's fields between the parsers and their callers. All fields are public
	 * and are mirrored by getters and setters, and parseTrackData fills them from raw track text.
	 * Transfer through a Parcel keeps every field, while Java serialization keeps only seven
	 * strings.
	 */
	public static class TrackInfo implements Parcelable, Serializable {

		public String track1Data;
		public String track2Data;
		public String cardNumber;
		public String expDate;
		public String serviceCode;
		public String name;

		public String ksn;
		/**
		 * Set by the parsers to show whether the read carried encrypted tracks; parseTrackData
		 * does not change it.
		 */
		public boolean encrypted;
		/**
		 * Set together with the ENCRYPT_REQUIRED results when clear data was refused.
		 */
		public boolean encryptRequired;
		public boolean emv;

		/**
		 * parseTrackData fills this only when the card number is longer than four characters.
		 */
		public String last4;

		public String maskedTrack2;

		public String connectStatus;

		/**
		 * Every string starts empty so that parseTrackData can call length() on expDate and
		 * cardNumber without a null check.
		 */
		public TrackInfo() {
			this.track1Data = "";
			this.track2Data = "";
			this.cardNumber = "";
			this.expDate = "";
			this.serviceCode = "";
			this.name = "";
			ksn = "";
			last4 = "";
			maskedTrack2 = "";
			connectStatus = "";

			encrypted = false;
			encryptRequired = false;
			emv = false;
		}

		/**
		 * ksn and last4 are not assigned here, so they stay null; the Parcel constructor turns
		 * such nulls back into empty strings.
		 */
		public TrackInfo(String track1Data, String track2Data, String cardNumber, String expDate,
				String serviceCode, String name) {
			this.track1Data = track1Data;
			this.track2Data = track2Data;
			this.cardNumber = cardNumber;
			this.expDate = expDate;
			this.serviceCode = serviceCode;
			this.name = name;

			maskedTrack2 = "";
			connectStatus = "";

			encrypted = false;
			encryptRequired = false;
			emv = false;
		}

		public TrackInfo(String track1Data, String track2Data, String cardNumber, String expDate,
				String serviceCode, String name, String ksn, String last4, boolean encrypted) {
			this.track1Data = track1Data;
			this.track2Data = track2Data;
			this.cardNumber = cardNumber;
			this.expDate = expDate;
			this.name = name;
			this.serviceCode = serviceCode;
			this.ksn = ksn;
			this.last4 = last4;
			this.encrypted = encrypted;
			encryptRequired = false;
			emv = false;
			maskedTrack2 = "";
			connectStatus = "";
		}

		/**
		 * Delegates to the nine-argument form, then replaces the empty maskedTrack2 it set.
		 */
		public TrackInfo(String track1Data, String track2Data, String cardNumber, String expDate,
				String serviceCode, String name, String ksn, String last4, boolean encrypted, String maskedTrack2) {
			this(track1Data, track2Data, cardNumber, expDate, serviceCode, name, ksn, last4, encrypted);
			this.maskedTrack2 = maskedTrack2;
		}

		/**
		 * Updates fields only for the tracks it finds; with neither track present the object is
		 * left unchanged. The locals track1Data and track2Data shadow the fields, which are
		 * assigned only inside the checks.
		 */
		public void parseTrackData(String cardBuf) {
			String track1Data = Utils.getDataBetweenTags(cardBuf, "%", "?");
			int end=0;
			// The track 2 search starts at the first ';', skipping any track 1 text before it;
			// without a ';' the whole buffer is searched.
			if (cardBuf.indexOf(";")==-1)
				end=0;
			else
				end=cardBuf.indexOf(";");
			String track2Data = Utils.getDataBetweenTags(cardBuf.substring(end), ";", "?");

			if (!track1Data.equals("") || !track2Data.equals("")) {

				if (!track1Data.equals("")) {
					int nm = track1Data.indexOf("^", 0);
					int nm2 = track1Data.indexOf("^",nm+1);
					// Track 1 is stored even when it lacks two '^' characters, but then no card
					// fields come from it.
					this.track1Data = track1Data;
					if (nm != -1 && nm2 != -1) {
						cardNumber = track1Data.substring(1,nm);
						cardNumber = Utils.removeChar(cardNumber, ' ');
						name = track1Data.substring(nm+1,nm2);
						expDate = track1Data.substring(nm2+1,nm2+1+4);
						serviceCode = track1Data.substring(nm2+1+4,nm2+1+4+3);
					}
				}

				if (!track2Data.equals("")) {
					int nm = track2Data.indexOf("=",0);
					this.track2Data = track2Data;
					if (nm != -1) {
						// Track 2 is parsed last, so its card number, expiry and service code win
						// over track 1.
						cardNumber = track2Data.substring(0,nm);
						cardNumber = Utils.removeChar(cardNumber, ' ');
						expDate = track2Data.substring(nm+1,nm+1+4);
						serviceCode = track2Data.substring(nm+1+4,nm+1+4+3);
					}
				}

				if (expDate.length()==4) {
					expDate = expDate.substring(2,4)+expDate.substring(0,2);
				}
				// Example: 12345678 gives 5678. A card number of four characters or fewer leaves
				// last4 as it was.
				if (cardNumber.length()>4) {
					last4 = cardNumber.substring(cardNumber.length()-4);
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(new String[] {
				track1Data,
				track2Data,
				cardNumber,
				expDate,
				name,
				serviceCode,
				ksn,
				last4,
				maskedTrack2,
				connectStatus
			});
			dest.writeInt(encrypted ? 1 : 0);
			dest.writeInt(encryptRequired ? 1 : 0);
			dest.writeInt(emv ? 1 : 0);
		}

		/**
		 * Android looks up this static CREATOR field to rebuild TrackInfo objects from a Parcel.
		 */
		public static final Parcelable.Creator<TrackInfo> CREATOR = new Parcelable.Creator<TrackInfo>() {
			@Override
			public TrackInfo createFromParcel(Parcel in) {
				return new TrackInfo(in);
			}

			@Override
			public TrackInfo[] newArray(int size) {
				return new TrackInfo[size];
			}
		};

		public TrackInfo(Parcel source) {

			// The size must equal the ten strings that writeToParcel wrote.
			String[] data = new String[10];
			int idx=0;

			source.readStringArray(data); // inverse of writeToParcel
			track1Data = data[idx++];
			track2Data = data[idx++];
			cardNumber = data[idx++];
			expDate = data[idx++];
			name = data[idx++];
			serviceCode = data[idx++];
			ksn = data[idx++];
			last4 = data[idx++];
			maskedTrack2 = data[idx++];
			connectStatus = data[idx++];

			// Any value other than 1 reads as false.
			encrypted = source.readInt() == 1; // inverse of writeToParcel
			encryptRequired = source.readInt() == 1;
			emv = source.readInt() == 1;

			// Null strings, such as ksn and last4 from the six-argument constructor, become empty
			// strings, so readers can call methods on every field.
			if (track1Data==null) {
				track1Data = "";
			}
			if (track2Data==null) {
				track2Data = "";
			}

			if (cardNumber==null) {
				cardNumber = "";
			}

			if (expDate==null) {
				expDate = "";
			}
			if (name==null) {
				name = "";
			}

			if (serviceCode==null) {
				serviceCode="";
			}
			if (ksn==null) {
				ksn="";
			}
			if (last4==null) {
				last4 = "";
			}
			if (maskedTrack2==null) {
				maskedTrack2 = "";
			}
			if (connectStatus==null) {
				connectStatus="";
			}
		}

		/**
		 * Writes seven strings as UTF-16 chars, each ended by \r\n. ksn, last4, connectStatus and
		 * the three flags are not written, so after deserialization they are null or false,
		 * because Java does not run TrackInfo's constructors when deserializing it.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeChars(track1Data+"\r\n");
			out.writeChars(track2Data+"\r\n");
			out.writeChars(cardNumber+"\r\n");
			out.writeChars(expDate+"\r\n");
			out.writeChars(serviceCode+"\r\n");
			out.writeChars(name+"\r\n");
			out.writeChars(maskedTrack2+"\r\n");
		}

		/**
		 * Reads the seven lines in the same order that writeObject wrote them.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			track1Data = readCharLine(in);
			track2Data = readCharLine(in);
			cardNumber = readCharLine(in);
			expDate = readCharLine(in);
			serviceCode = readCharLine(in);
			name = readCharLine(in);
			maskedTrack2 = readCharLine(in);
		}

		/**
		 * Reads two-byte chars up to '\n' and drops one trailing '\r'; for example, A, B, \r, \n
		 * gives AB. Reaching the end of the stream before '\n' throws EOFException.
		 */
		private static String readCharLine(ObjectInputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			char c;
			while ((c = in.readChar()) != '\n') {
				line.append(c);
			}
			if (line.length() > 0 && line.charAt(line.length()-1) == '\r') {
				line.setLength(line.length()-1);
			}
			return line.toString();
		}

		public String getTrack1Data() {
			return track1Data;
		}

		public void setTrack1Data(String track1Data) {
			this.track1Data = track1Data;
		}

		public String getTrack2Data() {
			return track2Data;
		}

		public void setTrack2Data(String track2Data) {
			this.track2Data = track2Data;
		}

		public String getCardNumber() {
			return cardNumber;
		}

		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}

		public String getExpDate() {
			return expDate;
		}

		public void setExpDate(String expDate) {
			this.expDate = expDate;
		}

		public String getServiceCode() {
			return serviceCode;
		}

		public void setServiceCode(String serviceCode) {
			this.serviceCode = serviceCode;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getKsn() {
			return ksn;
		}

		public void setKsn(String ksn) {
			this.ksn = ksn;
		}

		public boolean isEncrypted() {
			return encrypted;
		}

		public void setEncrypted(boolean encrypted) {
			this.encrypted = encrypted;
		}

		public boolean isEncryptRequired() {
			return encryptRequired;
		}

		public void setEncryptRequired(boolean encryptRequired) {
			this.encryptRequired = encryptRequired;
		}

		public String getLast4() {
			return last4;
		}

		public void setLast4(String last4) {
			this.last4 = last4;
		}

		public String getMaskedTrack2() {
			return maskedTrack2;
		}

		public void setMaskedTrack2(String maskedTrack2) {
			this.maskedTrack2 = maskedTrack2;
		}

		public boolean isEmv() {
			return emv;
		}

		public void setEmv(boolean emv) {
			this.emv = emv;
		}

		public String getConnectStatus() {
			return connectStatus;
		}

		public void setConnectStatus(String connectStatus) {
			this.connectStatus = connectStatus;
		}
	}
}
