/*
 * Static helpers for a payments app: text and currency formatting for receipts and printers,
 * magnetic-track parsing, card checks against the BIN and card-type tables in SettingsConstants,
 * date and hex conversions, BER-TLV parsing, HTTP transfers, receipt printing and emailing,
 * packing bitmaps for printers, and log files. Card validation needs SettingsConstants.bins
 * loaded; isValidCreditCard goes through getCardType, which goes through getBin and mod10. Receipt
 * text goes through print, which queues it in PrintQueue only while DeviceUtils reports a
 * connected printer. getFileFromURL, getBitmapFromURL and sendData share the sslAttempts counter,
 * flipping the UseLocalCertWebtest setting and retrying on SSL errors. The selection and amount
 * dialogs hand back results through static fields written by their listeners, and the two bitmap
 * packers write the shared logoMargin.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belberen.base.EmailReceiptActivity;
import com.belberen.base.PopupsActivity;
import com.belberen.base.WebProcessActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PrintQueue;
import com.belberen.deviceutils.SH2000Manager;
import com.belberen.utils.AmountEditText;
import com.belberen.utils.Base64;
import com.belberen.utils.Bin;
import com.belberen.utils.CardType;
import com.belberen.utils.CustomHttpClient;
import com.belberen.utils.Globals;
import com.belberen.utils.ModalDialog;
import com.belberen.utils.MonochromeBitmapUtil;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.CreditTransactionActivity;
import com.renredor.mobilepaymentsapp.R;
import com.renredor.mobilepaymentsapp.TransactionViewActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/* Class with multiple utilities. */
public class Utils {

	/**
	 * Pairs a success flag with a text value; getSelectionString and getAmount return one, with
	 * status false meaning the list was cancelled or the Cancel button pressed.
	 */
	public static class StringResult {
		public boolean status;
		public String value;

		public StringResult(boolean status, String value) {
			this.status = status;
			this.value = value;
		}
	}

	/**
	 * Same pairing for an integer; getSelectionIndex returns status false with value -1 when the
	 * list is cancelled.
	 */
	public static class IntResult {
		public boolean status;
		public int value;

		public IntResult(boolean status, int value) {
			this.status = status;
			this.value = value;
		}
	}

	/**
	 * Holds the latest getSelectionIndex result: the dialog listener writes it and the method
	 * returns it, so every caller shares this one slot.
	 */
	static IntResult intResult;
	/**
	 * Holds the latest result of getSelectionString or getAmount, written by their listeners; all
	 * callers share this one slot.
	 */
	static StringResult stringResult;
	/**
	 * Counts SSLException retries across getFileFromURL, getBitmapFromURL and sendData; each
	 * retries only while the count is below 4 after incrementing it. The two download methods
	 * reset it on success, sendData whenever it reaches its final return.
	 */
	private static int sslAttempts = 0;
	/**
	 * Left margin in pixels, always a multiple of 8, last computed by convertLogo2Byte or
	 * convertSignature2Byte; each call overwrites it.
	 */
	private static int logoMargin = 0;
	public static String SetPayLogName = "";

	// Static utility class, not instantiable.
	private Utils() {
	}

	// Splits up the line into components using the specified delimiter.
	// Works like java.util.StringTokenizer.
	public static String[] split(String line, String delimiter) {
		// Unlike StringTokenizer, empty pieces between adjacent delimiters are kept, while a
		// trailing delimiter adds no empty last piece and an empty line gives an empty array.
		// Trace split("a,,b,", ","): pieces "a", "", "b", then the workspace is empty and the loop
		// stops. The delimiter must be non-empty, since indexOf("") is 0 and the workspace would
		// never shrink.
		Vector<String> vector = new Vector<String>();
		String workspace = line;
		int index = workspace.indexOf(delimiter);
		while (workspace.length() > 0) {
			if (index == -1) {
				vector.addElement(workspace.substring(0));
				workspace = "";
			} else {
				vector.addElement(workspace.substring(0, index));
				// Skips the whole delimiter, not one character, so multi-character delimiters
				// work.
				workspace = workspace.substring(index + delimiter.length());
			}
			index = workspace.indexOf(delimiter);
		}

		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	// Returns the index of the last occurrence of searchFor in line, or -1.
	public static int lastIndexOf(String line, String searchFor) {
		// Each search resumes just past the previous match, so matches never overlap: for "aaa"
		// and "aa" this returns 0, where String.lastIndexOf gives 1. Returns -1 when there is no
		// match at all.
		int index = line.indexOf(searchFor);
		int temp = index;

		if (index != -1) {
			while (temp != -1) {
				temp = line.indexOf(searchFor, index + searchFor.length());
				if (temp != -1) {
					index = temp;
				}
			}
			return index;
		} else {
			return index;
		}
	}

	public static String booleanToString(boolean value) {
		return (value ? "True" : "False");
	}

	public static boolean stringToBoolean(String value) {
		boolean result;
		// Comparison ignores case, so "TRUE" and "True" both give true; any other text throws
		// IllegalArgumentException and a null value throws NullPointerException.
		if (value.toLowerCase().equals("true")) {
			result = true;
		} else if (value.toLowerCase().equals("false")) {
			result = false;
		} else {
			throw new IllegalArgumentException(value + " must be either true or false");
		}

		return result;
	}

	// Given trackData in string format and a trackNumber, this
	// function will extract the card holder's name.  For example:
	// for track 1: %B1234567812345670^PUBLIC/JOHN        ^99011200000000111110000000?, 1 is
	// passed for trackNumber and PUBLIC/JOHN is returned
	// for track 2: ;1234567812345670=99011200000000111111?, 2 is
	// passed for trackNumber and an empty string is returned
	public static String extractCardHolderName(String trackData, short trackNumber) {
		String name;

		// Track 2 carries no name field, so it yields an empty string; every other trackNumber is
		// read as track 1.
		if (trackNumber == 2) {
			name = "";
		} else {
			// The name runs from just after the first '^' to the next '^'. The text is not
			// trimmed, so padding spaces inside the field stay in the result; without a second '^'
			// the result is empty.
			int nameStart = trackData.indexOf("^") + "^".length();
			int nameEnd = trackData.indexOf("^", nameStart);
			if (nameStart != -1 && nameEnd != -1) {
				name = trackData.substring(nameStart, nameEnd);
			} else {
				name = "";
			}
		}

		return name;
	}

	// Given trackData in string format and a trackNumber, this
	// function will extract the card number.  For example:
	// for track 1: %B1234567812345670^PUBLIC/JOHN        ^99011200000000111110000000?, 1 is
	// passed for trackNumber; 1234567812345670 is returned
	// for track 2: ;1234567812345670=99011200000000111111?, 2 is
	// passed for trackNumber; 1234567812345670 is returned
	public static String extractCardNumber(String trackData, short trackNumber) {
		int cardNumberStart = -1;
		int cardNumberEnd = -1;

		// Track 1 starts with the two-character "%B" sentinel and ends the number at '^'; track 2
		// starts with ';' and ends it at '='.
		if (trackNumber == 1) {
			cardNumberStart = "%B".length();
			cardNumberEnd = trackData.indexOf("^");
		} else if (trackNumber == 2) {
			cardNumberStart = ";".length();
			cardNumberEnd = trackData.indexOf("=");
		}

		// No terminator found, or a trackNumber other than 1 or 2, gives an empty string.
		return cardNumberEnd == -1 ? "" : trackData.substring(cardNumberStart,
				cardNumberEnd);
	}

	// Given trackData in string format and a trackNumber, this
	// function will extract the expiration date as MMYY.  For example:
	// for track 1: %B1234567812345670^PUBLIC/JOHN        ^99011200000000111110000000?, 1 is
	// passed for trackNumber and 0199 is returned
	// for track 2: ;1234567812345670=99011200000000111111?, 2 is
	// passed for trackNumber and 0199 is returned
	public static String extractExpirationDate(String trackData, short trackNumber) {
		int expirationDateStart = -1;

		// Track 1 takes the date right after the last '^' (found with lastIndexOf above), track 2
		// right after '='.
		if (trackNumber == 1) {
			expirationDateStart = lastIndexOf(trackData, "^") + "^".length();
		} else if (trackNumber == 2) {
			expirationDateStart = trackData.indexOf("=") + "=".length();
		}

		// Four characters are read as YYMM and the halves swapped, so digits ABCD come back as
		// CDAB in MMYY order; the track must hold at least four characters after the separator or
		// substring throws.
		String result = trackData.substring(expirationDateStart,
				expirationDateStart + 4);
		return result.substring(2) + result.substring(0, 2);
	}

	// Converts an integer representing a currency value (in PENNIES
	// in the U.S.) to a string formatted as currency.  This function 
	// adjusts properly for prepending zeroes.
	//		e.g. 2 -> 0.02; 8993 -> 89.93
	public static String formatCurrency(int amountInt) {
		// The decimal count comes from Globals.numberOfDecimals; the digits of the absolute value
		// are split that many places from the right and the sign is added back at the end.
		int numberOfDecimals = Globals.numberOfDecimals;
		boolean negative = (amountInt < 0);
		// Trace -8993 with two decimals: the value becomes 8993, is formatted as "89.93", and "-"
		// is prefixed to give "-89.93".
		amountInt = negative ? amountInt * (-1) : amountInt;
		String amount = new String(amountInt + "");
		String amount1;
		int numberOfZeros = numberOfDecimals - amount.length();

		// With no more digits than decimals the value is below one, so the digits are left-padded
		// with zeros after "0.". Trace 5 with two decimals: numberOfZeros is 1, "%01d" of 0 is
		// "0", giving "0.05".
		if (amount.length() <= numberOfDecimals) {

			amount1 = (new StringBuilder("0.")).append(
					((amount.length() < numberOfDecimals) ? (String.format(
							"%0" + numberOfZeros + "d", 0) + amount) : amount))
					.toString();
		} else {
			amount1 = amount.substring(0, amount.length() - numberOfDecimals)
					+ "."
					+ amount.substring(amount.length() - numberOfDecimals);
		}

		return (new StringBuilder(String.valueOf(negative ? "-" : ""))
				.append(amount1)).toString();
	}

	// Converts an integer representing a currency value (in PENNIES
	// in the U.S.) to a string formatted as currency with thousands.  This function 
	// adjusts properly for prepending zeroes and puts a comma
	// each 3 digits.
	//		e.g. 2 -> 0.02; 8993 -> 89.93; 745332 -> 7,453.32
	public static String formatCurrency_thousands(int amountInt) {
	  // Formats with formatCurrency first, then regroups only the integer part; the fraction from
	  // the '.' onward and any leading '-' are set aside and reattached.
	  String amount = formatCurrency(amountInt);

	  String _right = amount.substring(amount.indexOf("."));
	  String _sign = amount.startsWith("-") ? "-" : "";
	  amount = amount.substring(_sign.length(), amount.indexOf("."));
	  
	  String _left = "";
	  int count = 0;  
	  // Walks the digits right to left and inserts a comma before every fourth digit. Trace
	  // 745332: formatCurrency gives "7453.32", the loop builds "3", "53", "453", then ",453" and
	  // "7,453", and the result is "7,453.32".
	  for (int i = amount.length() - 1; i >= 0; i--) {
		  if (count == 3) {
			  _left = "," + _left;
			  count = 0;
		  }
		  count++;
		  _left = (new StringBuilder(String.valueOf(amount.charAt(i)))
		  	.append(_left)).toString();
	  }
	
	  return _sign + _left + _right;
	}

	// Converts a double-formatted floating point string to pennies and
	// then formats it correctly for currency, so that floating point
	// rounding errors are mitigated.
	// NOTE: You must take care to ensure the amt parameter is indeed a
	// double-formatted floating point string... there's no good way 
	// to catch this error
	//		e.g. 2.13 -> 2.13; 8.9337 -> 8.93
	public static String formatCurrency(String amt) {
		int numberOfDecimals = Globals.numberOfDecimals;
		// The text is parsed as a double, scaled by ten to the number of decimals and rounded to
		// the nearest unit before formatting. Trace "8.9337" with two decimals: 893.37 rounds to
		// 893, shown as "8.93". An empty string counts as zero; other non-numeric text throws
		// NumberFormatException.
		int newVal = (int) Math.round(Double
				.parseDouble(((amt.equals("")) ? "0" : amt).toString())
				* (int) Math.pow(10.0, numberOfDecimals));
		return formatCurrency(newVal);
	}

	// Converts a double-formatted floating point string to pennies and
	// then formats it correctly for currency with thousands, so that
	// floating point rounding errors are mitigated.
	// NOTE: You must take care to ensure the amt parameter is indeed a
	// double-formatted floating point string... there's no good way 
	// to catch this error
	//		e.g. 2.13 -> 2.13; 8.9337 -> 8.93; 9963.1 -> 9,963.10
	public static String formatCurrency_thousands(String amt) {
	  	int numberOfDecimals = Globals.numberOfDecimals;
	  // Same scaling and rounding as formatCurrency(String); "9963.1" becomes 996310 and then
	  // "9,963.10".
	  int newVal = (int) Math.round(Double
			  .parseDouble(((amt.equals("")) ? "0" : amt).toString())
			  * (int) Math.pow(10.0, numberOfDecimals));
		return formatCurrency_thousands(newVal);
	}	

	// Converts a formatted currency string to an integer representing the
	// value as PENNIES.  You must take care to ensure that the passed in
	// string is valid... there's no real way to catch epically
	// wrong user-provided string format that might wreak havoc later
	public static int parseCurrency(String amt) {
		// Commas are dropped and the text forced to exactly two decimals before the point is
		// removed, so the result is in hundredths whatever Globals.numberOfDecimals holds.
		String amt1 = amt.replaceAll(",", "");
		int pos = amt1.indexOf(".");
		// Trace: "12" becomes "12.00" and 1200; "1234.5" becomes "1234.50" and 123450; "3.456" is
		// cut, not rounded, to "3.45" and 345.
		if (pos == -1) {
			amt1 += ".00";
			pos = amt1.indexOf(".");
		} else if (amt1.substring(pos).length() == 1) {
			amt1 += "00";
		} else if (amt1.substring(pos).length() == 2) {
			amt1 += "0";
		} else if (amt1.substring(pos).length() > 2) {
			amt1 = amt1.substring(0, pos + 3);
		}

		StringBuffer sb = new StringBuffer(amt1);
		sb.deleteCharAt(pos);
		String amt2 = new String(sb);
		// Anything left that is not an integer, such as a currency symbol or a second point, makes
		// Integer.parseInt throw NumberFormatException.
		int amountInt = Integer.parseInt(amt2);
		return amountInt;
	}

	// Lines up a "label" and "contents" string.  If either is larger
	// than its 8-character field, it is truncated to fit into the field.
	// Spaces are injected between label and contents so that the formatted
	// string would look like this:
	//		label_____contents
	// where _ = space
	public static String formatSummary(String label, String contents) {
		// The result is always 16 characters: label left-aligned in the first eight, contents
		// right-aligned in the last eight. Trace "Tip" and "1.00": "Tip" plus five spaces, then
		// four spaces plus "1.00".
		String labelPad = "";
		String contentsPad = "";

		if (label.length() > 8) {
			label = label.substring(0, 8);
		}

		if (contents.length() > 8) {
			contents = contents.substring(0, 8);
		}

		for (int i = label.length(); i < 8; i++) {
			labelPad += " ";
		}

		for (int i = contents.length(); i < 8; i++) {
			contentsPad += " ";
		}

		return label + labelPad + contentsPad + contents;
	}

	// Lines up a "label" and "contents" string.  If contents and label
	// exceed the field width, then a new line is inserted.  Spaces are
	// injected between label and contents so that the formatted string
	// would look like this:
	//		label_____contents
	// where _ = space
	public static String formatLabelContentPair(String label, String contents, int fieldWidth) {
		String labelPad = " ";
		String contentsPad = "";
		// Width left for the contents after the label and one separating space.
		int lineRemaining = fieldWidth - (label.length() + 1);
		
		// When label and contents cannot share a line, the label stands alone and the contents
		// follow on the next line right-aligned to fieldWidth; this form has no trailing newline.
		if ((label.length() + contents.length()) > (fieldWidth - 1)) {
			for (int i = contents.length(); i < fieldWidth; i++) {
			  	contentsPad += " ";
			}
			return label + "\n" + contentsPad + contents;
		}
		
		// Single-line form: contents are right-aligned so the line is exactly fieldWidth wide,
		// then a newline. Trace label "Total", contents "9.99", width 20: lineRemaining is 14, ten
		// pad spaces are added, giving 20 characters plus "\n".
		for (int i = contents.length(); i < lineRemaining; i++) {
			contentsPad += " ";
		}

		return label + labelPad + contentsPad + contents + "\n";
	}

	// Same as Utils.formatSummary() with 16-character fields.
	public static String formatReceipt(String label, String contents) {
		// The result is 32 characters wide; a longer label or contents is cut at 16 characters,
		// not wrapped.
		String labelPad = "";
		String contentsPad = "";

		if (label.length() > 16) {
			label = label.substring(0, 16);
		}

		if (contents.length() > 16) {
			contents = contents.substring(0, 16);
		}

		for (int i = label.length(); i < 16; i++) {
			labelPad += " ";
		}

		for (int i = contents.length(); i < 16; i++) {
			contentsPad += " ";
		}

		return label + labelPad + contentsPad + contents;
	}

	// Given a 12-digit, un-seperated IP address, formats it to look
	// like a normal XXX.XXX.XXX.XXX IP address
	public static String formatIPAddress(String ipAddr) {
		StringBuffer result = new StringBuffer();
		if (ipAddr.length() < 12) {
			return "";
		}

		result.append(ipAddr.substring(0, 3));
		result.append(".");
		result.append(ipAddr.substring(3, 6));
		result.append(".");
		result.append(ipAddr.substring(6, 9));
		result.append(".");
		result.append(ipAddr.substring(9));

		return result.toString();
	}

	// Given a license key of at least 12 digits, formats it to look
	// like a normal XXXX-XXXX-XXXX or XXXX-XXXX-XXXXXXXX license key
	public static String formatLicenseKey(String key) {
		StringBuffer result = new StringBuffer();
		// Keys under 12 characters give an empty string; the third group takes the rest, so 12
		// characters give a 4-4-4 key and 16 give 4-4-8.
		if (key.length() < 12) {
			return "";
		}

		result.append(key.substring(0, 4));
		result.append("-");
		result.append(key.substring(4, 8));
		result.append("-");
		result.append(key.substring(8));

		return result.toString();
	}

	// Given date and time bytes, returns a formatted date/time
	// (data[1]/data[0]/data[3] data[5]:data[6]:data[7]).  Leading zeroes
	// are added if necessary.
	public static String formatDateTime(byte[] data) {
		// Reads bytes 1, 0, 3, 5, 6 and 7, so the array must hold at least eight; bytes 2 and 4
		// are not used. Values below ten get a leading zero, so 7 prints as "07".
		StringBuffer result = new StringBuffer();
		result.append(data[1] >= 10 ? "" + data[1] : "0" + data[1]);
		result.append("/");
		result.append(data[0] >= 10 ? "" + data[0] : "0" + data[0]);
		result.append("/");
		result.append(data[3] >= 10 ? "" + data[3] : "0" + data[3]);
		result.append(" ");
		result.append(data[5] >= 10 ? "" + data[5] : "0" + data[5]);
		result.append(":");
		result.append(data[6] >= 10 ? "" + data[6] : "0" + data[6]);
		result.append(":");
		result.append(data[7] >= 10 ? "" + data[7] : "0" + data[7]);

		return result.toString();
	}

	/* Used to format the version 1 transaction ID. */
	public static String formatVersion1TransactionId(byte[] data, int sequenceNumber) {
		// Concatenates bytes 1, 0 and 3 as two-digit fields with no separators, then the sequence
		// number left-padded to three digits; leftPad never truncates, so sequence 7 adds "007"
		// but 1234 adds all four digits.
		StringBuffer result = new StringBuffer();
		result.append(data[1] >= 10 ? "" + data[1] : "0" + data[1]);
		result.append(data[0] >= 10 ? "" + data[0] : "0" + data[0]);
		result.append(data[3] >= 10 ? "" + data[3] : "0" + data[3]);
		result.append(leftPad(3, '0',Integer.toString(sequenceNumber)));
		return result.toString();
	}

	/* Centers the given text string within a requested field length.  If the
	 * text string larger than the requested field length, then the string is
	 * truncated at the requested field length.
	 */
	public static String centerText(String text, int fieldWidth) {
		StringBuffer result = new StringBuffer();
		// Only leading spaces are added, never trailing ones. Trace "ABC" in width 10: 10/2 - 3/2
		// = 4 spaces, then "ABC", seven characters in all. For text longer than the field the
		// offset is zero or negative, so no spaces are added and the text is cut to fieldWidth.
		int centerPos = (fieldWidth / 2) - (text.length() / 2);
		for (int i = 0; i < centerPos; i++) {
			result.append(" ");
		}
		if (text.length() > fieldWidth) {
			result.append(text.substring(0, fieldWidth));
		} else {
			result.append(text);
		}
		
		return result.toString();
	}

	// Pads the beginning of string "base" with "padChar" characters
	// up to a total of "length" characters.
	// Example: leftPad(6, 'a', "bbb") => "aaabbb".
	public static String leftPad(int length, char padChar, String base) {
		StringBuffer buf = new StringBuffer();
		// When base already has length characters or more the loop never runs and base comes back
		// unchanged, never truncated.
		for (int i = 0; i < (length - base.length()); i++) {
			buf.append(padChar);
		}
		buf.append(base);
		return buf.toString();
	}

	// Pads the end of string "base" with "padChar" characters
	// up to a total of "length" characters.
	// Example: rightPad(6, 'a', "bbb") => "bbbaaa".
	public static String rightPad(int length, char padChar, String base) {
		StringBuffer buf = new StringBuffer(base);
		// Like leftPad, a base of length characters or more is returned as it is.
		for (int i = 0; i < (length - base.length()); i++) {
			buf.append(padChar);
		}
		return buf.toString();
	}

	// Extracts the data between the specified start and end tags.
	public static String getDataBetweenTags(String src, String startTag,
			String endTag) {
		// Uses the first start tag and the first end tag after it, so repeated tags are not
		// paired: "<a>x</a><a>y</a>" with "<a>" and "</a>" gives "x". A missing start or end tag
		// gives an empty string.
		int start = src.indexOf(startTag);
		if (start == -1) {
			return "";
		} else {
			int end = src.indexOf(endTag, start + startTag.length());
			if ((start != -1) && (end != -1)) {
				return src.substring(start + startTag.length(), end);
			} else {
				return "";
			}
		}
	}

	public static String replaceDataBetweenTags(String src, String newData,
			String startTag, String endTag) {
		// Finds the first tagged section the same way as getDataBetweenTags, then swaps the first
		// occurrence of start tag, old data and end tag for the version with newData; with either
		// tag missing the source comes back unchanged.
		int start = src.indexOf(startTag);

		if (start != -1) {
			int end = src.indexOf(endTag, start + startTag.length());
			if (end != -1) {
				String oldData = src.substring(start + startTag.length(), end);
				src = src.replaceFirst(startTag + oldData + endTag, startTag + newData + endTag);
			}
		}

		return src;
	}

	/* Gets the corresponding value for the specified clerk number choice. */
	public static String getClerkNumberText(Context context, int index) {
		// The index picks a string resource id from SettingsConstants.clerkNumberChoicesText; an
		// index outside that array throws ArrayIndexOutOfBoundsException.
		return context.getResources().getString(SettingsConstants.clerkNumberChoicesText[index]);
	}

	/* Gets the corresponding value for the specified invoice number choice. */
	public static String getInvoiceNumberText(Context context, int index) {
		// Same lookup against SettingsConstants.invoiceNumberChoicesText, with the same bounds
		// rule.
		return context.getResources().getString(SettingsConstants.invoiceNumberChoicesText[index]);
	}

	// Validates the given 'cardNumber' using MOD 10 algorithm.
	// Return true if valid, otherwise returns false.
	public static boolean mod10(String cardNumber) {

		// Luhn check: digits are read from the right, every second one is doubled and the two
		// decimal digits of the product added (a doubled 8 is 16, adding 1 and 6), the rest added
		// as they are. Trace "18": 8 adds 8, 1 doubles to 2, sum 10, divisible by 10, so valid. A
		// non-digit makes parseInt throw; an empty string sums to 0 and passes.
		int len = cardNumber.length();
		int sum = 0;

		for (int i = 1; i <= len; i++) {
			if (i % 2 == 0) {
				int temp = Integer.parseInt("" + cardNumber.charAt(len - i));

				temp *= 2;
				sum += temp / 10;
				sum += temp % 10;
			} else {
				sum += Integer.parseInt("" + cardNumber.charAt(len - i));
			}
		}

		return (sum % 10 == 0);
	}

	// Gets the corresponding entry from the BIN table for the given
	// card number.
	public static Bin getBin(String cardNumber) {
		// check if this is an encypted card (we cannot check mod10 keys)
		boolean encypted = (cardNumber.indexOf('*') >= 0);

		/*
		 * Replace asterisks with 0's so that we don't have to check for the
		 * possibility of asterisks whenever we check for a match within the
		 * for-loop.
		 */
		String s = cardNumber.replaceAll("\\*", "0");

		// Scans SettingsConstants.bins in table order and returns the first entry whose range,
		// length and Luhn rule all match; null when none does.
		for (int i = 0; i < SettingsConstants.bins.length; i++) {
			Bin bin = SettingsConstants.bins[i];

			// Determine the needed substring from the passed card number based
			// on the length we need.
			int binLen = bin.mStart.length();
			// Only as many leading digits as the entry's start value has are compared, so the card
			// number must be at least that long or substring throws.
			String tempCardNumber = s.substring(0, binLen);

			// compareTo is lexicographic, which equals numeric order here because both sides have
			// the same length. Trace start "400000", end "499999": a card beginning "412345" falls
			// inside.
			if (tempCardNumber.compareTo(bin.mStart) >= 0
					&& tempCardNumber.compareTo(bin.mEnd) <= 0) {
				/*
				 * Check the card number length. If len in the bin is 0, then we
				 * know to ignore it.
				 */
				if ((bin.mLen == 0) || (s.length() == bin.mLen)) {
					// Check mod 10 in the bin. If it's not supposed to be
					// checked, then we know to ignore it.
					if (encypted || !bin.mMod10 || mod10(s)) {
						return bin;
					}
				}
			}
		}

		return null;
	}

	// Gets the corresponding card type from the CARD_TYPE table for
	// the given card number.
	public static CardType getCardType(String cardNumber) {

		// Without a loaded BIN table, and when no entry matches, the shared UNDEFINED_CARD_TYPE
		// object is returned, so callers can test identity as isValidCreditCard does.
		if (SettingsConstants.bins == null) {
			return SettingsConstants.UNDEFINED_CARD_TYPE;
		}

		// Determine if the passed card number is valid.

		Bin bin = getBin(cardNumber);

		if (bin == null) {
			return SettingsConstants.UNDEFINED_CARD_TYPE;
		} else {
			// The matched entry's card type id is looked up in SettingsConstants.cardTypes.
			return SettingsConstants.cardTypes.get(bin.mCardTypeId);
		}
	}

	// Gets the corresponding card type id from the CARD_TYPE table
	// for the given card number.
	public static String getCardTypeId(String cardNumber) {
		// For an unmatched number this is the id of UNDEFINED_CARD_TYPE.
		CardType cardType = getCardType(cardNumber);
		return cardType.mId;
	}

	// Determines if the specified 'cardNumber' is a valid
	// credit card number for the current settings.
	public static boolean isValidCreditCard(Context context, String cardNumber) {
		boolean valid = true;

		// The mode setting is parsed with Integer.parseInt, so a missing or non-numeric value
		// throws NumberFormatException.
		int mode = Integer
				.parseInt(Globals.getSetting(context, "ApplicationModeIndex"));

		// Mode 2 accepts any number. Otherwise a number needs at least 12 characters and a
		// matching BIN entry; the Luhn check applies only when that entry asks for it.
		if (mode == 2) {
			// No card checks in this application mode
			valid = true;
		} else if (cardNumber.length() < 12) {
			valid = false;
		} else if (SettingsConstants.bins == null) {
			valid = false;
		} else {
			CardType cardType = Utils.getCardType(cardNumber);

			valid = (cardType != SettingsConstants.UNDEFINED_CARD_TYPE);
		}

		return valid;
	}

	// Determines if the specified 'cardNumber' is a valid
	// gift card number for the current settings.
	public static boolean isValidGiftCard(Context context, String cardNumber) {
		boolean valid;

		// Mode 2 again skips all checks; otherwise 12 to 16 characters and a passing Luhn check
		// are required, with no BIN lookup.
		int mode = Integer
				.parseInt(Globals.getSetting(context, "ApplicationModeIndex"));

		if (mode == 2) {
			valid = true;
		} else {
			int len = cardNumber.length();

			valid = (len >= 12) && (len <= 16);

			if (valid) {
				valid = Utils.mod10(cardNumber);
			}
		}

		return valid;
	}

	// Determines if the specified expiration date is valid.
	//
	// This assumes that the specified expiration date contains only the
	// MMYY values.
	//
	// This also assumes that a 2-digit years is always greater than
	// or equal to 10 and therefore, does not support years prior
	// to 10. This also means that year 2010 and 2110 will be treated
	// the same.
	public static boolean isValidExpDate(String expDate) {
		boolean valid = false;
		// Anything other than exactly four characters is invalid.
		if (expDate.length() == 4) {
			// The RBM brand accepts any 4-character expiration date
			if (Globals.brand.equals("RBM")) {
				valid = true;
			} else {
				// Month and year are parsed as MMYY; non-digits throw NumberFormatException.
				int month = Integer.parseInt(expDate.substring(0, 2));
				int year = Integer.parseInt(expDate.substring(2, 4));

				Calendar calendar = Calendar.getInstance();
				// The current year is cut to two digits by subtracting 2000, and Calendar months
				// are zero-based, hence the +1.
				int calYear = calendar.get(Calendar.YEAR) - 2000;
				int calMonth = calendar.get(Calendar.MONTH) + 1;

				// Valid when the month is 1 to 12 and the card year is later than this year, or
				// equals it with a month not before the current one, so a card stays valid through
				// its expiry month.
				if (month >= 1 && month <= 12 && year >= calYear) {
					valid = (month >= calMonth || year > calYear);
				}
			}

		}
		return valid;
	}

	// Gets the long name of the card type with the given id
	// from the CARD_TYPE table.
	public static String getCardTypeLongName(String cardTypeId) {
		// Id "00" is answered directly without a table lookup.
		return cardTypeId.equals("00") ? "UNDEFINED" : SettingsConstants.cardTypes
				.get(cardTypeId).mLongName;
	}

	// Gets the short name of the card type with the given id
	// from the CARD_TYPE table.
	public static String getCardTypeShortName(String cardTypeId) {
		// Id "00" is answered directly, as in getCardTypeLongName.
		return cardTypeId.equals("00") ? "UN" : SettingsConstants.cardTypes
				.get(cardTypeId).mShortName;
	}

	// Gets the current date and time as a formatted string.
	public static String getDateTime() {
		// Two-digit year and 24-hour clock in the device's default time zone; parseDate reads this
		// same layout back.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	// Gets the date and time as a formatted string.
	public static String getDateTime(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return dateFormat.format(date);
	}	

	// Gets the current date as a formatted string.
	public static String getDate() {
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Parse MM/DD/YY HH:MM:SS into date object
	public static Date parseDate(String dateTime) {
		// Returns null on any failure, such as a missing time part, since every exception is
		// swallowed.
		Date date = null;

		try {
			// Expects "MM/dd/yy HH:mm:ss" with a single space and the same separators getDateTime
			// writes.
			String[] parts = split(dateTime, " ");

			String date1 = parts[0];
			String time = parts[1];

			// Starts from the current time, so fields not set below, such as milliseconds, keep
			// the clock's values.
			Calendar calendar = Calendar.getInstance();

			parts = split(date1, "/");

			// Calendar months are zero-based and two-digit years are placed in 2000 to 2099.
			calendar.set(Calendar.MONTH, Integer.parseInt(parts[0]) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[1]));
			calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(parts[2]));

			parts = split(time, ":");

			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(parts[2]));

			date = calendar.getTime();
		} catch (Exception e) {
		}

		return date;
	}

	// Return difference in milliseconds between two dates
	public static long CompareDates(java.util.Date date1, java.util.Date date2) {
		// Positive when date1 is later than date2.
		long diff = date1.getTime() - date2.getTime();
		return diff;
	}

	// Return difference in milliseconds between two date strings
	public static long CompareDates(String dateString1, String dateString2) {
		Date date1, date2;
		// parseDate returns null for a bad string, and CompareDates(Date, Date) then throws
		// NullPointerException.
		date1 = Utils.parseDate(dateString1);
		date2 = Utils.parseDate(dateString2);
		return CompareDates(date1, date2);
	}

	/* Return true if given date strings are for the same day. */
	public static boolean isSameDay(String dateString1, String dateString2) {
		boolean same = false;
		// Compares fixed positions of an MM/dd/yy string: day at 3-4, month at 0-1, then
		// everything from index 6 to the end. Both strings need at least six characters or
		// substring throws.
		String day1 = dateString1.substring(3, 5);
		String day2 = dateString2.substring(3, 5);
		if (day1.equals(day2)) {
			String month1 = dateString1.substring(0, 2);
			String month2 = dateString2.substring(0, 2);
			if (month1.equals(month2)) {
				String year1 = dateString1.substring(6);
				String year2 = dateString2.substring(6);
				if (year1.equals(year2)) {
					same = true;
				}
			}
		}
		return same;
	}
	
	/* Returns true if the specified character is a letter. */
	private static boolean isAlpha(char c) {
		// ASCII letters only; accented letters do not count.
		return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
	}
	
	/* Returns true if the specified character is a digit. */
	private static boolean isDigit(char c) {
		return (c >= '0') && (c <= '9');
	}
	
	/* Given a password, validates it according to the following guidelines:
	 * 
	 * - Must be at least 8 characters
	 * - At least one uppercase letter
	 * - At least one lowercase letter
	 * - At least one numeric
	 * 
	 * Returns true if the password meets the aforementioned rules; false otherwise
	 */
	public static boolean validatePassword(String password) {
		// Needs at least eight characters plus one ASCII uppercase letter, one lowercase letter
		// and one digit; other characters are allowed but count for nothing. Shorter passwords are
		// rejected without scanning, and alphaSeen is implied by the two case flags.
		boolean valid = false;
		
		boolean upperSeen, lowerSeen, alphaSeen, digitSeen;
		upperSeen = lowerSeen = alphaSeen = digitSeen = false;
		
		int N = password.length();
		if (N >= 8) {
			for (int i = 0; i < N; i++) {
				char c = password.charAt(i);
				if (isAlpha(c)) {
					alphaSeen = true;
					if (c >= 'A' && c <= 'Z') 	upperSeen = true;
					if (c >= 'a' && c <= 'z') 	lowerSeen = true;
				}
				else if (isDigit(c)) {
					digitSeen = true;
				}
			}

			if (upperSeen && lowerSeen && alphaSeen && digitSeen) {
				valid = true;
			}
		}

		return valid;
	}	

	// Converts a byte array to a string by converting each byte to an
	// 8-bit binary number represented as a Hex number
	public static String byteArrayToString(byte[] array) {
		// Each byte becomes two uppercase hex digits, high nibble first; masking before the shift
		// keeps negative bytes in range, so (byte)0xFF gives "FF" and {0x0A, 0x01} gives "0A01".
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < array.length; i++) {
			sb.append(hexDigits[(array[i] & 0xf0) >> 4]);
			sb.append(hexDigits[array[i] & 0xf]);
		}

		return sb.toString();
	}

	/* Return today's julian day. */
	public static long getTodaysJulianDay() {
		// Calendar months are zero-based, so one is added before calling getJulianDay.
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		return Utils.getJulianDay(month, day, year);
	}

	/* For a given day, month, and year, return the julian day. */
	public static long getJulianDay(int month, int day, int year) {
		// Integer division makes term1 1 for January and February and 0 otherwise, so the year is
		// counted from March and any leap day falls at its end.
		long term1 = (14 - month) / 12;
		long term2 = year + 4800 - term1;
		long term3 = month + 12 * term1 - 3;
		// (153 * term3 + 2) / 5 counts days from March to the start of the month (April gives 155
		// / 5 = 31), 365 * term2 + term2 / 4 counts whole years with a leap day every fourth one,
		// and a fixed offset is subtracted.
		long temp = day + (153 * term3 + 2) / 5 + 365 * term2 + term2 / 4 - 32083;
		return temp;
	}	

	// Generates a master password from the current date
	public static String generateMasterPassword() {
		// Builds MMddyy from today's date with two-digit fields, reads it as a number and takes it
		// modulo 9973, so the value is below 9973.
		StringBuffer dateString = new StringBuffer();
		String password = "";
		
		try {
			Calendar calendar = Calendar.getInstance();
	
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR) % 100;
	
			dateString.append(month >= 10 ? ("" + month) : ("0" + month));
			dateString.append(day >= 10 ? ("" + day) : ("0" + day));
			dateString.append(year >= 10 ? ("" + year) : ("0" + year));
		} catch (Exception e) {
			  	return password;
		}
		
		long result = Long.parseLong(dateString.toString()) % 9973L;
		// The reduced value is XORed with the fixed constant, and values above 999999 are shifted
		// right by two bits.
		result = 0xf1b7L ^ result;

		if (result > 999999) {
			result >>= 2;
		}
		
		// Padded with leading zeros to eight characters; every call on the same calendar day gives
		// the same result.
		password = Utils.leftPad(8, '0', "" + result);
		return password;
	}

	/* Removes the specified characters from the given string. */
	public static String removeChar(String s, char c) {
		// Drops every occurrence of c, so removing '-' from "12-34-5" gives "12345"; a string
		// without c comes back with the same content.
		int length = s.length();
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			if (s.charAt(i) == c) {
				continue;
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	// Prepares the text for all the header lines as well as the company name.
	// Each line is truncated to charsPerLine characters.
	public static void populateReceiptHeader(Context context, String companyName,
			String streetAddr, String streetAddr2, String city,
			String state, String zip, String phone, int charsPerLine) {
		String line1 = companyName;
		String line2 = streetAddr;
		String line3 = streetAddr2;
		String line4 = city;
		String line5 = phone;

		line4 += ", ";
		line4 += state;
		line4 += " ";
		line4 += zip;

		// Quick check to see if the text provided with each setting is too long
		// for the header. If it is too long, it will be truncated
		
		if (line1.length() > charsPerLine) {
			line1 = line1.substring(0, charsPerLine);
		}
		Globals.updateSetting(context, "HeaderLine1", line1);

		if (line2.length() > charsPerLine) {
			line2 = line2.substring(0, charsPerLine);
		}
		Globals.updateSetting(context, "HeaderLine2", line2);

		if (line3.length() > charsPerLine) {
			line3 = line3.substring(0, charsPerLine);
		}
		Globals.updateSetting(context, "HeaderLine3", line3);

		if (line4.length() > charsPerLine) {
			line4 = line4.substring(0, charsPerLine);
		}
		Globals.updateSetting(context, "HeaderLine4", line4);

		if (line5.length() > charsPerLine) {
			line5 = line5.substring(0, charsPerLine);
		}
		Globals.updateSetting(context, "HeaderLine5", line5);
	}

	// Sleeps for the given time, ignoring interruptions
	public static void Sleep(int milliseconds) {
		// Any exception, including InterruptedException, ends the sleep early and is ignored.
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		}
	}

	public static void alert(String message, final Activity activity) {
		// The default listener just cancels the dialog.
		Utils.alert(null, message, activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	public static void alert(String title, String message, final Activity activity) {
		Utils.alert(title, message, activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	public static void alert(String message, final Activity activity,
		final DialogInterface.OnClickListener listener) {
		Utils.alert(null, message, activity, listener);
	}

	public static void alert(final String title, final String message,
		final Activity activity, final DialogInterface.OnClickListener listener) {
		// Resources are read here, but the dialog is built and shown inside runOnUiThread, so
		// alert may be called from any thread; on the UI thread the runnable runs at once.
		final Resources res = activity.getResources();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				// A null title leaves the dialog untitled; the single OK button gets the caller's
				// listener.
				if (title != null) {
					alertDialog.setTitle(title);
				}
				alertDialog.setMessage(message);
				alertDialog.setButton(res.getString(R.string.Dialog_OK), listener);
				alertDialog.show();
			}
		});
	}

	// Downloads the card reader configuration file to external storage.
	public static boolean updateAJRFile(Context context) {
		// Any failure is logged and reported as false.
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File modelXMLFile = new File(path, "IDT_uniMagCfg.xml");
			if (!modelXMLFile.exists()) {
				modelXMLFile.createNewFile();
			}
			
			// A failed download gives null, which makes write throw and sends control to the
			// catch, so the method returns false.
			byte[] dataFromNet = Utils.getFileFromURL(context.getApplicationContext(),
					"https://www.globex.example/RemoteFiles/downloads/configs/IDT_uniMagCfg.xml");
			OutputStream fOut = new FileOutputStream(modelXMLFile);
			try {
				fOut.write(dataFromNet);
				fOut.flush();
			} finally {
				// close runs even when write fails.
				fOut.close();
			}
			return true;
		} catch (Exception e) {
			Globals.logMessage(context, "Issue downloading unimag xml - " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	// Downloads the contents of the given URL. Returns:
	//   - the downloaded bytes if they were obtained from the URL, or
	//   - null otherwise 
	public static byte[] getFileFromURL(Context context, String urlString) {
		HttpClient httpclient = new DefaultHttpClient();

		// The bundled-certificate client is used only below ECLAIR, on host index 2, with
		// UseLocalCertWebtest on; otherwise the default client stays.
		if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) && (Globals.getSetting(context, "HostNameIndex").equals("2")) && 
				(Globals.isSettingOn(context, "UseLocalCertWebtest"))) {
			// On the test host, use the certificate bundled with the app.
			httpclient = new CustomHttpClient(context, R.raw.webtest);
		}

		HttpGet request = null;
		try {
			// A malformed URL makes the HttpGet constructor throw; that is logged and null
			// returned.
			request = new HttpGet(urlString);
		} catch (Exception ex) {
			Log.e("getBitmapFromURL", "Caught Exception", ex);
			ex.printStackTrace();
			return null;
		}

		if (request != null) {
			HttpResponse response;
			InputStream instream = null;

			try {
				response = httpclient.execute(request);

				// BufferedHttpEntity reads the whole body into memory, so its content length is
				// known and sizes the buffer.
				BufferedHttpEntity buffEntity = new BufferedHttpEntity(response.getEntity());

				instream = buffEntity.getContent();
				int size = (int)buffEntity.getContentLength();
		    byte[] buffer = new byte[size];
				// A single read fills the buffer, and the bytes are returned as read.
				instream.read(buffer);

				// Success clears the shared SSL retry count.
				sslAttempts = 0;
				
				return buffer;
			}
			catch (Exception e) {
				if (e instanceof ClientProtocolException) {
					Log.e("getBitmapFromURL", "Http protocol error occured.", e);  
				} else if (e instanceof IllegalStateException) {
					Log.e("getBitmapFromURL", "Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("getBitmapFromURL", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);

					// On an SSLException against host index 2, UseLocalCertWebtest is flipped and
					// the download retried recursively; with the count shared with
					// getBitmapFromURL and sendData, at most three retries follow one another, and
					// after that, or on other hosts, null is returned.
					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if ((sslAttempts < 4) && (Globals.getSetting(context, "HostNameIndex").equals("2"))) {
							if (Globals.isSettingOn(context, "UseLocalCertWebtest")) {
								Globals.updateSetting(context, "UseLocalCertWebtest", "0");
							} else {
								Globals.updateSetting(context, "UseLocalCertWebtest", "1");
							}

							byte[] buffer = getFileFromURL(context, urlString);
							return buffer;
						}
					}
				} else {
					Log.e("getBitmapFromURL", "Caught Exception", e);
					e.printStackTrace();
				}
			} finally {
				try {
					// instream is still null when the request failed before the body was read; the
					// resulting exception is caught here.
					instream.close();
				} catch (Exception ex) {
					if (Globals.DEBUG)
						ex.printStackTrace();
				}
			}
		}
		return null;
	}	

	// Loads a bitmap from a URL using the given URI. Returns:
	//   - a valid bitmap if the bitmap was indeed obtained from the URI, or
	//   - null otherwise
	public static Bitmap getBitmapFromURL(Context context, String urlString) {
		HttpClient httpclient = new DefaultHttpClient();

		// SDK level 5 is ECLAIR; below it, on host index 2 with the setting on, the
		// bundled-certificate client is used.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if ((sdkVersion < 5) && (Globals.getSetting(context, "HostNameIndex").equals("2")) && 
				(Globals.isSettingOn(context, "UseLocalCertWebtest"))) {
			// On the test host, use the certificate bundled with the app.
			httpclient = new CustomHttpClient(context, R.raw.webtest);
		}
		
		HttpGet request = new HttpGet(urlString);
		
		if (request != null) {
			HttpResponse response;
			InputStream instream = null;

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			if (sdkVersion >= 5)
				bitmapOptions.inScaled = false;// Keep the original pixel size

			try {
				response = httpclient.execute(request);

				BufferedHttpEntity buffEntity = new BufferedHttpEntity(response.getEntity());

				instream = buffEntity.getContent();
				// decodeStream returns null when the body is not a decodable image, and that null
				// is returned.
				Bitmap bitmap = BitmapFactory.decodeStream(instream, null,
						bitmapOptions);

				instream.close();

				sslAttempts = 0;
				return bitmap;
			} catch (Exception e) {
				if (e instanceof ClientProtocolException) {
					Log.e("getBitmapFromURL", "Http protocol error occured.", e);  
				} else if (e instanceof IllegalStateException) {
					Log.e("getBitmapFromURL", "Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("getBitmapFromURL", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
				
					// Same certificate flip and recursive retry as getFileFromURL, sharing the
					// sslAttempts count.
					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if ((sslAttempts < 4) && (Globals.getSetting(context, "HostNameIndex").equals("2"))) {
							if (Globals.isSettingOn(context, "UseLocalCertWebtest")) {
								Globals.updateSetting(context, "UseLocalCertWebtest", "0");
							} else {
								Globals.updateSetting(context, "UseLocalCertWebtest", "1");
							}
							return getBitmapFromURL(context, urlString);
						}
					}

				} else {
					Log.e("getBitmapFromURL", "Caught Exception", e);
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// Uses HTTP to transmit a string to the specified URL
	public static String sendData(Context context, String urlString) {
		// Defaults the body type to form encoding, matching the query string that sendData posts
		// as the body.
		return Utils.sendData(context, urlString, "application/x-www-form-urlencoded"); 
	}

	// Uses HTTP to transmit a string to the specified URL
	public static String sendData(Context context, String urlString, String mimeType) {
		HttpParams httpParameters = new BasicHttpParams();
		// Connection and read timeouts of 45 seconds each, applied to the DefaultHttpClient built
		// from these params.
		int timeoutConnect = 45000;
		int timeoutSocket = 45000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnect);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
		// The bundled-certificate client is chosen only below SDK level 8, on host index 2 with
		// UseLocalCertWebtest on.
		if (sdkVersion < 8) { 
			if ((Globals.getSetting(context, "HostNameIndex").equals("2")) && 
					(Globals.isSettingOn(context, "UseLocalCertWebtest"))) {
				// On the test host, use the certificate bundled with the app.
				httpclient = new CustomHttpClient(context, R.raw.webtest);
			}
		}

		StringBuffer buffer = new StringBuffer();
		
		// The query part of the URL is posted as the request body
		HttpPost httppost = null;
		// The URL must contain '?': the part before it is the endpoint and the part after it the
		// body. Without one, substring(0, -1) throws StringIndexOutOfBoundsException to the
		// caller, outside the try. Trace "path?a=1&b=2": "a=1&b=2" is posted to "path".
		int index = urlString.indexOf("?");
		String url = urlString.substring(0, index);
		httppost = new HttpPost(url);

		if (httppost != null) {
			try {
				httppost.setHeader("Content-Type", mimeType);
				
				String data = urlString.substring(index + 1);
				StringEntity stringEntity = new StringEntity(data);
				
				httppost.setEntity(stringEntity);

				if (Globals.DEBUG)
					Log.d("UTILS SEND", "About to Execute");
				
				HttpResponse response;
				try {
					// A socket timeout returns an empty string at once, leaving sslAttempts
					// unchanged.
					response = httpclient.execute(httppost);
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
					return "";
				}
								
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "After Execute");
				
				InputStream inputStream = response.getEntity().getContent();
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "Got stream");
				try {
				
				int length = (int) response.getEntity().getContentLength();

				// A negative length only means the size is unknown; it is logged and reading
				// continues until end of stream.
				if (length < 0) {
					Log.e("", "The HTTP response is too long.");
				}

				byte[] data2 = new byte[256];
				int readCount = 0;

				if (Globals.DEBUG)
					Log.d("UTILS SEND", "About to read");
				
				while (-1 != (readCount = inputStream.read(data2))) {
					if (Globals.DEBUG)
						Log.d("sendData", "reading inputstream");
					// Each chunk of up to 256 bytes is decoded to text on its own with the
					// platform default charset.
					buffer.append(new String(data2, 0, readCount));
				}
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "Done Reading");
				} finally {
					// Closed even when reading fails; the failure then reaches the outer catch.
					inputStream.close();
				}

			} catch (Exception e) {
				if (e instanceof ClientProtocolException) {
					Log.e("sendData", "Http protocol error occured.", e);  
				} else if (e instanceof IllegalStateException) {
					Log.e("sendData", "Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("sendData", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);

					// Same certificate flip and recursive retry as the download methods; the
					// retry's result is returned directly.
					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if ((sslAttempts < 4) && (Globals.getSetting(context, "HostNameIndex").equals("2"))) {
							if (Globals.isSettingOn(context, "UseLocalCertWebtest")) {
								Globals.updateSetting(context, "UseLocalCertWebtest", "0");
							} else {
								Globals.updateSetting(context, "UseLocalCertWebtest", "1");
							}

							return sendData(context, urlString, mimeType); 						
						}
					}

				} else {
					Log.e("sendData", "Caught Exception", e);
					e.printStackTrace();
				}
			}
		}
		
		// Reached after success and after failures that are not retried, so the shared count
		// restarts at 0; a failed call returns whatever text was read, usually empty.
		sslAttempts = 0;
		
		return buffer.toString();
	}

	// Posts the given image bytes to a URL and returns the response.
	public static String sendImage(String urlString, byte[] byteArray) {

		// Plain client without timeouts or certificate switching; the bytes are posted with an
		// octet-stream type and the response text returned. Protocol, state and I/O errors are
		// logged and give whatever was read, usually an empty string.
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer buffer = new StringBuffer();

		HttpPost httppost = null;

		httppost = new HttpPost(urlString);


		if (httppost != null) {
			try {
				httppost.setHeader("Content-Type", "application/octet-stream");
				httppost.setEntity(new ByteArrayEntity(byteArray));

				HttpResponse response = httpclient.execute(httppost);

				InputStream inputStream = response.getEntity().getContent();
				int length = (int) response.getEntity().getContentLength();

				if (length < 0) {
					Log.e("", "The HTTP response is too long.");
				}

				byte[] data = new byte[256];
				int readCount = 0;
				while (-1 != (readCount = inputStream.read(data))) {
					buffer.append(new String(data, 0, readCount));
				}

				inputStream.close();
			} catch (ClientProtocolException cpe) {
				Log.e("sendImage", "Http protocol error occured.", cpe); 
			} catch (IllegalStateException ise) { 
				Log.e("sendImage", "Could not get a HTTP response from the server.", ise); 
			} catch (IOException ioe) {
				Log.e("sendImage", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", ioe); 
			} 
		}

		return buffer.toString();
	}

	public static synchronized void print(Context context, String data) {
		// With no printer connected the data is dropped and any queued jobs purged, logging only
		// when something was waiting; otherwise the text is added to PrintQueue. The method is
		// synchronized on Utils.class, so jobs from different threads are queued one at a time.
		if (DeviceUtils.isPrinterConnected() == false) {
			if (PrintQueue.isEmpty() == false) {
				Globals.logMessage(context, "No printer connected");
				PrintQueue.purgePrintQueue();
			}
			return;
		} 
		
		PrintQueue.addPrintJob(context, data);
	}
	
	public static synchronized void printGraphic(Context context, byte [] origData, int origWidth, int origHeight) {
		// Delegates to the Utils class of the shared utils package, under this class's lock.
		com.belberen.utils.Utils.printGraphic(context, origData, origWidth, origHeight);
	}

	/**
	 * Sends data to the printer queue.
	 */
	public static void printData(Context context, String data) {
		print(context, data);
	}

	public static void printMerchantLogo(Context context) {
		// A stored width of 0 means no logo and also keeps the height division below from dividing
		// by zero.
		int merchantWidth = Globals.getSettingInt(context, "MerchantLogoWidth");

		if (merchantWidth == 0 || (DeviceUtils.merchantMonocLogo == null && DeviceUtils.merchantLogo == null)) {
			return;
		}

		// Printer device index 8 takes the monochrome byte form with zero dimensions; any other
		// printer takes the other form, with height as byte count divided by the stored width
		// (4800 bytes at width 96 gives 50). With no printer nothing is printed.
		if ((DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())) {
			printGraphic(context, DeviceUtils.merchantMonocLogo, 0, 0);
		} else if ((DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex()) && DeviceUtils.merchantLogo.length > 0) {
			printGraphic(context, DeviceUtils.merchantLogo, merchantWidth, DeviceUtils.merchantLogo.length / merchantWidth);
		}
	}

	public static void printResellerLogo(Context context) {
		// Same selection as printMerchantLogo, using the reseller logo fields and
		// ResellerLogoWidth.
		int resellerWidth = Globals.getSettingInt(context, "ResellerLogoWidth");

		if (resellerWidth == 0 || (DeviceUtils.resellerMonocLogo == null && DeviceUtils.resellerLogo == null)) {
			return;
		}

		if ((DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())) {
			printGraphic(context, DeviceUtils.resellerMonocLogo, 0, 0);
		} else if ((DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex()) && DeviceUtils.resellerLogo.length > 0) {
			printGraphic(context, DeviceUtils.resellerLogo, resellerWidth, DeviceUtils.resellerLogo.length / resellerWidth);
		}
	}

	public static void printPoweredByLogo(Context context) {
		
		// Not printed for the RBM brand
		if (Globals.brand.equals("RBM")) return;
		
			// Same selection as printMerchantLogo with the powered-by fields and
			// PoweredByLogoWidth.
			int poweredbyWidth = Globals.getSettingInt(context, "PoweredByLogoWidth");

			if (poweredbyWidth == 0 || (DeviceUtils.poweredByMonocLogo == null && DeviceUtils.poweredByLogo == null)) {
				return;
			}

			if ((DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())) {
				printGraphic(context, DeviceUtils.poweredByMonocLogo, 0, 0);
			} else if ((DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex()) && DeviceUtils.poweredByLogo.length > 0) {
				printGraphic(context, DeviceUtils.poweredByLogo, poweredbyWidth, DeviceUtils.poweredByLogo.length / poweredbyWidth);
			}
	}

	/* Prints the merchant receipt. Signature is optional. */
	public static void printMerchantReceipt(Context context, Transaction transaction,
			boolean forcePrint, byte [] signature, int width, int height) {
		int value;
		boolean _forcePrint = forcePrint;
		// Unless forced, response code "000" selects ApprovedCopiesIndex and any other code
		// DeclinedCopiesIndex; values 1 and 3 print the merchant copy, while printCustomerReceipt
		// prints on 2 and 3.
		if (!_forcePrint) {
			if (transaction.getResponseCode().equals("000")) {
				value = Globals.getSettingInt(context, "ApprovedCopiesIndex");
			} else {
				value = Globals.getSettingInt(context, "DeclinedCopiesIndex");
			}

			_forcePrint = (value == 1 || value == 3);
		}

		if (_forcePrint) {
			// Order on paper: merchant logo, receipt text (split around the signature when one is
			// given), reseller logo, powered-by logo.
			Utils.printMerchantLogo(context);

			if (signature == null) {
				String merchantReceipt = transaction.getMerchantReceipt(context);
				Utils.print(context, merchantReceipt);
			} else {
				// Print merchant copy in two halves, with the signature in between
				Utils.print(context, transaction.getFirstHalfMerchantReceipt(context));
				// width and height describe the signature bytes and are passed on unchanged.
				Utils.printGraphic(context, signature, width, height);
				Utils.print(context, transaction.getSecondHalfMerchantReceipt(context));
			}

			Utils.printResellerLogo(context);
			Utils.printPoweredByLogo(context);
		}
	}

	/* Prints the merchant receipt. */
	public static void printMerchantReceipt(Context context, Transaction transaction, boolean forcePrint) {
		Utils.printMerchantReceipt(context, transaction, forcePrint, null, 0, 0);
	}
	
	public static void printMerchantReceipt(Context context, Transaction transaction, byte []signature, int width, int height) {
		// Signature variant that still follows the copy settings, since forcePrint is false.
		Utils.printMerchantReceipt(context, transaction, false, signature, width, height);
	}

	/* Prints the merchant receipt. */
	public static void printMerchantReceipt(Context context, Transaction transaction) {
		Utils.printMerchantReceipt(context, transaction, false);
	}

	/* Prints the customer receipt. */
	public static void printCustomerReceipt(Context context, Transaction transaction, boolean forcePrint) {
		int value;
		boolean _forcePrint = forcePrint;
		// Copy setting values 2 and 3 print the customer copy.
		if (!_forcePrint) {
			if (transaction.getResponseCode().equals("000")) {
				value = Globals.getSettingInt(context, "ApprovedCopiesIndex");
			} else {
				value = Globals.getSettingInt(context, "DeclinedCopiesIndex");
			}		
			
			_forcePrint = (value == 2 || value == 3);
		}
		
		if (_forcePrint) {
			// The prompt appears only when a printer is connected, AskPrintCustomerReceipt is on
			// and the caller did not force printing; declining returns before anything is printed.
			if (DeviceUtils.isPrinterConnected() && Globals.isSettingOn(context, "AskPrintCustomerReceipt") && !forcePrint) {
				Resources mRes = context.getResources();
				ModalDialog dlg = new ModalDialog(context, mRes.getString(R.string.Print));
				if (!dlg.showConfirmDialog(context, mRes.getString(R.string.Print_Customer_Copy))) {
					return;
				}
			}				
			Utils.printMerchantLogo(context);
			String customerReceipt = transaction.getCustomerReceipt(context);
				Utils.print(context, customerReceipt);
			Utils.printResellerLogo(context);
			Utils.printPoweredByLogo(context);
		}
	}

	/* Prints the customer receipt. */
	public static void printCustomerReceipt(Context context, Transaction transaction) {
		Utils.printCustomerReceipt(context, transaction, false);
	}

	/* Prints the customer receipt without header and trailer. */
	public static void printCustomerReceiptNoHeaderTrailer(Context context, Transaction transaction) {
		// Prints the text alone, with no logos and no copy-setting check.
		String customerReceipt = transaction.getCustomerReceiptNoHeaderTrailer(context);
		Utils.print(context, customerReceipt);
	}

	/* Prints the tip receipt. */
	public static void printTipReceipt(Context context, Transaction transaction) {
		// Prints the tip receipt text directly; copy settings and logos are not involved.
		String tipReceipt = transaction.getTipReceipt(context);
			Utils.print(context, tipReceipt);
	}

	// Used to send Email.
	public static void emailCustomerReceipt(Activity activity, Transaction transaction) {
		// Does nothing when receipt email is off or the app is offline.
		if ((Globals.isSettingOn(activity, "EmailCustomerReceipt")) && (!Globals.isSettingOn(activity, "Offline"))) {
			// Only response codes "000" and "094" are emailed; other codes show an error, and only
			// when the activity is a TransactionViewActivity.
			if (transaction.getResponseCode().equals("000") || transaction.getResponseCode().equals("094")) {
				
			
				// Method index 1 sends the HTML receipt through EmailReceiptActivity; any other
				// value hands plain text to a mail app.
				if (Globals.getSettingInt(activity, "EmailMethodIndex") == 1) {

					Intent emailIntent = new Intent(activity, EmailReceiptActivity.class);
					Resources res = activity.getResources();
					
					// Base64-encode the HTML receipt, one byte per character
					String htmlStr = transaction.getCustomerReceipt_html(activity);
					char[] buffer = htmlStr.toCharArray();
					// The cast keeps the low eight bits of each char.
					byte [] b = new byte[buffer.length];
					for (int i=0;i<b.length;i++) {
						b[i] = (byte)buffer[i];
					}

			        char[] receiptDataB64 = Base64.encode(b,buffer.length);

			        StringBuffer strBuf = new StringBuffer();
					strBuf.append(receiptDataB64);

					String encodedStr = strBuf.toString();

					// The one-argument URLEncoder.encode uses the platform default charset and
					// escapes the '+', '/' and '=' that Base64 text may contain.
					encodedStr = URLEncoder.encode(encodedStr);
					
					emailIntent.putExtra("title_id", Globals.getSetting(activity, "EmailReceiptSubject"));
					emailIntent.putExtra("progressMessage", res.getString(R.string.Sending_Email));
					emailIntent.putExtra("confirmationMessage", res.getString(R.string.Email_Sent));
					emailIntent.putExtra("subject",res.getString(R.string.Receipt_Text));
					emailIntent.putExtra("html", true);
					emailIntent.putExtra("base64", true);
					emailIntent.putExtra("receiptData", encodedStr);
										
					activity.startActivity(emailIntent);					
					return;
				}
						
				//assign the receipt eMail text to a String object
				String emailBody = transaction.getCustomerReceipt(activity);
			
				String emailSubject = Globals.getSetting(activity, "EmailReceiptSubject");

				// Send the plain text receipt through the user's mail app
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,emailSubject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
				emailIntent.setType("text/plain");
				// createChooser lets the user pick the mail app; the subject comes from the
				// EmailReceiptSubject setting.
				activity.startActivity(Intent.createChooser(emailIntent, "Send Receipt Using..."));
			} else {
				if (activity instanceof TransactionViewActivity) {
					((TransactionViewActivity) activity).displayErrorDialog(activity.getResources().getString(R.string.can_not_email_not_approved_trans));
				}
			}
		} 
	}

	
	
	public static boolean generateSMSEMailReceipts(final Activity activity, final Object obj, Intent dataIntent) {
		
		// The transaction is rebuilt from its string form in the "transaction" extra; isSMS
		// defaults to true when that extra is absent.
		final Transaction transaction = new Transaction();
		transaction.loadString(dataIntent.getStringExtra("transaction"));
		final int receiptOptions = dataIntent.getIntExtra("receiptOptions", 0);
		final boolean isSMS = dataIntent.getBooleanExtra("isSMS", true);
		
		// Offline, or with a code other than "000" or "094", nothing is sent: a
		// CreditTransactionActivity in obj is recreated, and a TransactionViewActivity gets an
		// error only in the non-approved case.
		if ((Globals.isSettingOn(activity, "Offline") == false)) {
			if (transaction.getResponseCode().equals("000") || transaction.getResponseCode().equals("094")) {				
				if (isSMS == true) {
					// SMS handling is handed to SmsNumberRunnable on the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							new SmsNumberRunnable(transaction, activity, obj, dataIntent).run();
						}
					});
				} else {
					// Email follows emailCustomerReceipt, but the screen is started for result
					// with a restart request code, and only when the activity is a
					// CreditTransactionActivity or TransactionViewActivity; for any other activity
					// no email screen opens.
					if (Globals.getSettingInt(activity, "EmailMethodIndex") == 1) {
	
						Intent emailIntent = new Intent(activity, EmailReceiptActivity.class);
						Resources res = activity.getResources();
	
						// Base64-encode the HTML receipt, one byte per character
						String htmlStr = transaction.getCustomerReceipt_html(activity);
						char[] buffer = htmlStr.toCharArray();
						byte [] b = new byte[buffer.length];
						for (int i=0;i<b.length;i++) {
							b[i] = (byte)buffer[i];
						}
	
						char[] receiptDataB64 = Base64.encode(b,buffer.length);
	
						StringBuffer strBuf = new StringBuffer();
						strBuf.append(receiptDataB64);
	
						// Here the Base64 text is passed without URL-encoding, and the subject
						// extra carries the EmailReceiptSubject setting.
						String encodedStr = strBuf.toString();
	
	
						emailIntent.putExtra("progressMessage", res.getString(R.string.Sending_Email));
						emailIntent.putExtra("confirmationMessage", res.getString(R.string.Email_Sent));
						emailIntent.putExtra("subject", Globals.getSetting(activity, "EmailReceiptSubject"));
						emailIntent.putExtra("html", true);
						emailIntent.putExtra("base64", true);
						emailIntent.putExtra("receiptData", encodedStr);					
												
						if (activity instanceof CreditTransactionActivity) {
							activity.startActivityForResult(emailIntent,CreditTransactionActivity.RESTART_ACTIVITY);
						} else if (activity instanceof TransactionViewActivity) {
							activity.startActivityForResult(emailIntent,TransactionViewActivity.REQUEST_RESTART_ACTIVITY);
						}
	
						return true;					
					}
				
					//assign the receipt eMail text to a String object
					String emailBody = transaction.getCustomerReceipt(activity);
				
					String emailSubject = Globals.getSetting(activity, "EmailReceiptSubject");
				
					// Send the plain text receipt through the user's mail app
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,emailSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
					emailIntent.setType("text/plain");
					emailIntent.putExtra("recieptOptions", receiptOptions);
					if (activity instanceof CreditTransactionActivity) {
						activity.startActivityForResult(Intent.createChooser(emailIntent, "Send Receipt Using..."),CreditTransactionActivity.RESTART_ACTIVITY);
					} else if (activity instanceof TransactionViewActivity) {
						activity.startActivityForResult(Intent.createChooser(emailIntent, "Send Receipt Using..."),TransactionViewActivity.REQUEST_RESTART_ACTIVITY);				
					}
				}
			} else {
				if (obj instanceof CreditTransactionActivity) {
					((CreditTransactionActivity) obj).reCreateActivity(((CreditTransactionActivity) obj).shouldDialogDisplay());
				} else if (obj instanceof TransactionViewActivity) {
					((TransactionViewActivity) obj).displayErrorDialog(activity.getResources().getString(R.string.can_not_sms_not_approved_trans));
				}
			}
		} else if (obj instanceof CreditTransactionActivity) {
			((CreditTransactionActivity) obj).reCreateActivity(((CreditTransactionActivity) obj).shouldDialogDisplay());
		}
		// Every path returns true.
		return true;
	}
	
	/**
	 * Any parse failure, including a null string, gives 0.
	 */
	public static double parseDouble(String str) {
		double dbl = 0;
		try {
			dbl = Double.parseDouble(str);
		} catch (Exception e) {
		}

		return dbl;
	}

	/**
	 * Neither cancelable by the user nor indeterminate; the caller shows and dismisses it.
	 */
	public static ProgressDialog getProgressDialog(String messsage, Activity activity) {
	    ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setMessage(messsage);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Formats a long string with spaces and new lines for printing.
	 * Accepts a long string and return a new string with lines wrapped
	 * at the printer's characters per line.
	 */
	public static String FormatLongMessageForPrinting(String data) {
		String res = "";
		String line1  = "";
		String line2 = "";
		// 24 characters per line unless a printer reports its own width.
		int charPerLine = 24;
		
		if (DeviceUtils.getPrinter() != null) {
			charPerLine = DeviceUtils.getPrinter().getCharsPerLine();
		}
			
		// StringTokenizer treats each character of Globals.NEWLINE as a delimiter and skips empty
		// tokens, so blank lines disappear.
		StringTokenizer stNL = new StringTokenizer(data, Globals.NEWLINE);
		
		while (stNL.hasMoreElements()) {
			line1 = stNL.nextToken();
			
			// Lines that fit are kept as they are.
			if (line1.length() <= charPerLine) {
				res += line1 + Globals.NEWLINE;
				continue;
			}

			StringTokenizer stSP = new StringTokenizer(line1, " ");
			
			while (stSP.hasMoreElements()) {
				String word = stSP.nextToken();

				if (line2.equals("")) {
					line2 = word;
					continue;
				}
				
				// Greedy wrap: a word joins while line, space and word fit; a word longer than the
				// width stays unbroken on its own line. Trace width 10, "aaaa bbbb cccc": "aaaa
				// bbbb" is nine characters, adding "cccc" would make 14, so it starts the next
				// line.
				if (line2.length() + 1 + word.length() <= charPerLine) {
					line2 += " " + word;
				} else {
					res += line2 + Globals.NEWLINE;
					line2 = word;
				}
			}

			// Emits the last partial line and clears it before the next input line.
			res += line2 + Globals.NEWLINE;
			line2 = "";
		}
		return res;
	}

	/* Displays a quick temporary toast. */
	public static void makeToast(Activity activity, String message, int duration) {
		Toast.makeText(activity, message, duration).show();
	}

	/**
	 * Packs a bitmap into one bit per pixel, most significant bit first, in rows of (width +
	 * margin + 7) / 8 bytes, with a left margin centring it in 405 pixels. A null bitmap gives
	 * null.
	 */
	public static byte[] convertLogo2Byte(Bitmap src) {
		byte[] dst = null;

		if (src == null) {
			dst = null;
		} else {
			int width = src.getWidth();
			int height = src.getHeight();

			// logo margin should be multiple of 8
			logoMargin = (405 - width) / 2 ;
			if (logoMargin >= 0) {
				while ((logoMargin % 8) != 0) {
					logoMargin--;
				}
			} else {
				logoMargin = 0;
			}
			
			int[] argbData = new int[width];

			dst = new byte[((width + logoMargin + 7)/8) * height];

			for (int y = 0; y < height; y++) {
				src.getPixels(argbData, 0, width, 0, y, width, 1);
				
				//Put some margin at the beginning
				for (int k = 0; k < logoMargin / 8; k++) {
					dst[((width + logoMargin + 7)/8) * y + k] = 0;
				}

				for (int x = 0; x < width; x++) {
					// An int of -1 is 0xFFFFFFFF, opaque white, which stays unset; every other
					// pixel is set.
					if (argbData[x] == -1) {
						continue;
					}

					// Because the margin is a multiple of 8, bit position x % 8 matches the
					// pixel's place within its byte. Trace margin 96, x 0: byte 12 of the row, bit
					// 7.
					dst[((width + logoMargin + 7)/8) * y + (logoMargin + x) / 8] |= 1 << (7 - (x % 8));
				}
			}
		}

		return dst;
	}
	
	/**
	 * Same packing and margin as convertLogo2Byte, but only pixels whose value equals
	 * Integer.MIN_VALUE stay unset; all others, white included, are set.
	 */
	public static byte[] convertSignature2Byte(Bitmap src) {
		byte[] dst = null;

		if (src == null) {
			dst = null;
		} else {
			int width = src.getWidth();
			int height = src.getHeight();

			if (Globals.DEBUG) Log.d(Utils.class.getName(), "convertSignature2Byte w = " + width + " h = " + height);
			
			// logo margin should be multiple of 8
			logoMargin = (405 - width) / 2 ;
			if (logoMargin >= 0) {
				while ((logoMargin % 8) != 0) {
					logoMargin--;
				}
			} else {
				logoMargin = 0;
			}
			
			if (Globals.DEBUG) Log.d(Utils.class.getName(), "logoMargin = " + logoMargin);
						
			int[] argbData = new int[width];

			dst = new byte[((width + logoMargin + 7)/8) * height];

			for (int y = 0; y < height; y++) {
				src.getPixels(argbData, 0, width, 0, y, width, 1);
				
				//Put some margin at the beginning
				for (int k = 0; k < logoMargin / 8; k++) {
					dst[((width + logoMargin + 7)/8) * y + k] = 0;
				}

				for (int x = 0; x < width; x++) {
					if (argbData[x] == Integer.MIN_VALUE) {
						continue;
					}

					dst[((width + logoMargin + 7)/8) * y + (logoMargin + x) / 8] |= 1 << (7 - (x % 8));
				}
			}
		}

		return dst;
	}
	
	/**
	 * Uses an empty feature mask.
	 */
	public static void startUpgradeProcess(Activity activity, int resultCode) {
		Utils.startUpgradeProcess(activity, resultCode, "");
	}
	
	/**
	 * Opens the upgrade helper page on the configured host in WebProcessActivity with the hardware
	 * id and feature mask as query values; resultCode is the request code the caller's
	 * onActivityResult will see.
	 */
	public static void startUpgradeProcess(Activity activity, int resultCode, String mask) {		
		String hardwareId = "?HardwareId=" + Globals.hardwareId;		
		String featureMask = "&FeatureMask=" + mask;
		
		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/upgrade/default.aspx" + hardwareId + featureMask);
		activity.startActivityForResult(intent, resultCode);				
	}

	/**
	 * Opens the hardware helper page with only the hardware id.
	 */
	public static void getHardwareProcess(Activity activity, int resultCode) {
		String hardwareId = "?HardwareId=" + Globals.hardwareId;
		
		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/hardware/default.aspx" + hardwareId);
		intent.putExtra("title","Get Hardware");
		activity.startActivityForResult(intent, resultCode);				
	}

	public static void getServicesProcess(Activity activity, int resultCode) {
		getServicesProcess(activity, resultCode, "");
	}
	
	/**
	 * The query carries MerchantId, TerminalId and Identification from settings, then the feature
	 * mask and hardware id.
	 */
	public static void getServicesProcess(Activity activity, int resultCode, String mask) {
		String merchantId = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String identification = "&Identification=" + Globals.getSetting(activity, "Identification");
		String featureMask = "&FeatureMask=" + mask;
		String hardwareId = "&HardwareId=" + Globals.hardwareId;

		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/services/default.aspx" + merchantId + terminalId + identification + featureMask + hardwareId);
		intent.putExtra("title","Get More Features");
		activity.startActivityForResult(intent, resultCode);
	}

	/**
	 * Same account query as getServicesProcess without mask or hardware id, plus a fixed
	 * ProcessorMask; getCreditProcessorInfo differs only in that mask value and the title.
	 */
	public static void getACHProcessorInfo(Activity activity, int resultCode) {
		String merchantId = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String identification = "&Identification=" + Globals.getSetting(activity, "Identification");
		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/ProcessorInfo/default.aspx" + merchantId + terminalId + identification + "&ProcessorMask=16");
		intent.putExtra("title","ACH Processor Info");
		activity.startActivityForResult(intent, resultCode);
	}

	public static void getCreditProcessorInfo(Activity activity, int resultCode) {
		String merchantId = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String identification = "&Identification=" + Globals.getSetting(activity, "Identification");
		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/ProcessorInfo/default.aspx" + merchantId + terminalId + identification + "&ProcessorMask=2");
		intent.putExtra("title","Credit Processor Info");
		activity.startActivityForResult(intent, resultCode);
	}

	/**
	 * Opens the processor list page; no account values are sent.
	 */
	public static void showMerchantAccountInfo(Activity activity, int resultCode) {
		Intent intent = new Intent(activity, WebProcessActivity.class);
		intent.putExtra("url","https://" + Globals.getHostAddress(activity) + "/globexmanager/helpers/Documents/ProcessorList.aspx");
		intent.putExtra("title","Supported Processors");
		activity.startActivityForResult(intent, resultCode);
	}

	public static void showPopups(Activity activity, int resultCode) {
		// Show the popups as long as 15 minutes have passed
		long lastTime = Long.parseLong(Globals.getSetting(activity, "LastPopupTime"));
		if (System.currentTimeMillis() - lastTime >= 900000L) {				
			Globals.updateSetting(activity, "LastPopupTime", "" + System.currentTimeMillis());
			activity.startActivityForResult(new Intent(activity, PopupsActivity.class), resultCode);
		}
	}
	
	public static byte [] convertLogo2MonochromeBytes(Bitmap pBitmap){
		// Narrower bitmaps get half the spare width as their offset: width 300 gives (384 - 300) /
		// 2 = 42; bitmaps 384 wide or more get 0.
		int ZONERICH_MONOCHROME_MAX_WIDTH = 384;
		byte[] imageBytes = MonochromeBitmapUtil.getMonochromeBitmapBytes(pBitmap, (pBitmap.getWidth() >= ZONERICH_MONOCHROME_MAX_WIDTH) ? 0 : (ZONERICH_MONOCHROME_MAX_WIDTH - pBitmap.getWidth())/2, false);
		return imageBytes;
	}
	
	public static void writeBytesToFile(Context context, byte [] bytes, String fileName) {
    try {
      // MODE_PRIVATE replaces any existing file of that name in the app's files directory;
      // failures are only logged.
      FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      outputStream.write(bytes);
      outputStream.flush();
      outputStream.close();
    } catch (Exception ex) {
      Globals.logMessage(context, "Error wrinting bytes - " + fileName + " - " + ex.getMessage());
    }		
	}
	
	/**
	 * Fetches merchant logo, reseller logo and splash image for channelCompanyId from the
	 * configured host; each fetch has its own try, so one failure does not stop the others.
	 * Returns true if any image was saved.
	 */
	public static boolean downloadPrivateLabelImages(Activity activity,
			String channelCompanyId) {
		Boolean retVal = false;
		Bitmap merchantLogo = null;
		Bitmap resellerLogo = null;
		Bitmap splashImage = null;
		String fileName;
		String fileRawName;
		FileOutputStream outputStream = null;
		String url;
		String hostAddress = Globals.getHostAddress(activity);
		String baseurl = "https://"
				+ hostAddress
				+ "/RemoteFiles/downloads/privatelabel/Images/"
				+ channelCompanyId + "/Blackberry/";
		System.err.println(baseurl);

		try {
			fileName = "merchantp";
			fileRawName = fileName + "_raw.png";
			url = baseurl + fileName + ".png";

			merchantLogo = Utils.getBitmapFromURL(activity, url);

			if (merchantLogo != null) {

				outputStream = activity.openFileOutput(fileRawName,
						Context.MODE_PRIVATE);

				// The width setting is updated only when PNG compression succeeds.
				if (merchantLogo.compress(Bitmap.CompressFormat.PNG, 100,
						outputStream)) {
					Globals.updateSetting(activity, "MerchantLogoWidth", ""
							+ merchantLogo.getWidth());
				}
				outputStream.flush();
				outputStream.close();
				retVal = true;
			}
		} catch (Exception e) {
			Globals.logMessage(activity, "Error retrieving merchant logo images - " + e.getMessage());
		}

		try {
			fileName = "resellp";
			fileRawName = fileName + "_raw.png";
			url = baseurl + fileName + ".png";

			resellerLogo = Utils.getBitmapFromURL(activity, url);

			if (resellerLogo != null) {

				outputStream = activity.openFileOutput(fileRawName,
						Context.MODE_PRIVATE);
				if (resellerLogo.compress(Bitmap.CompressFormat.PNG, 100,
						outputStream)) {
					Globals.updateSetting(activity, "ResellerLogoWidth", ""
							+ resellerLogo.getWidth());
				}
				outputStream.close();
				retVal = true;
			}

		} catch (Exception e) {
			Globals.logMessage(activity, "Error retrieving reseller logo images - " + e.getMessage());
		}

		try {
			fileName = "";

			Display display = activity.getWindowManager().getDefaultDisplay();

			// The shorter screen side picks the splash size; below 320 the file name stays empty
			// and the request goes to the folder path itself.
			int portraitWidth = Math.min(display.getWidth(), display.getHeight());
			if (portraitWidth >= 480) {
				fileName = "resellsp-480.png";
			} else if (portraitWidth >= 320) {
				fileName = "resellsp-320.png";
			}

			url = baseurl + fileName;

			splashImage = Utils.getBitmapFromURL(activity, url);

			if (splashImage != null) {

				outputStream = activity.openFileOutput("resellsp", Context.MODE_PRIVATE);
				splashImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
				retVal = true;
			}

		} catch (Exception e) {
			Globals.logMessage(activity, "Error retrieving splash logo images - " + e.getMessage());
		}

		// preparePrintBytes runs after all three attempts, whether or not any succeeded.
		if (DeviceUtils.getPrinter() != null) {
			DeviceUtils.getPrinter().preparePrintBytes();
		}
		return retVal;
	}

	/**
	 * Lays out tag bytes, one length byte, then the value. Trace a 2-byte tag with length 3: a
	 * 6-byte array whose index 2 holds 3. A null or empty tag, or a negative length, gives null;
	 * length is a signed byte, so at most 127.
	 */
	public static byte[] createTLVElement(byte[] tag, byte length, byte[] value) {
		byte[] result = null;

		if (tag != null && tag.length > 0 && length >= 0) {
			result = new byte[tag.length + 1 + length];
			System.arraycopy(tag, 0, result, 0, tag.length);
			result[tag.length] = length;
			// value must hold exactly length bytes: a longer array makes arraycopy throw, a
			// shorter one leaves trailing zeros.
			if (length > 0)
				System.arraycopy(value, 0, result, tag.length + 1, value.length);
		}

		return result;
	}

	 /**
	  * Asset counterpart of downloadPrivateLabelImages: reads merchantp.png, resellp.png and a
	  * splash PNG from the app's assets and stores them under the same private file names. Each
	  * block closes its own input stream in finally, and failures are only logged.
	  */
	 public static void loadLogosFromResources(Activity activity){
		 
			AssetManager assetMgr = null;
			InputStream inputStream = null;
			Bitmap logo = null;
			String fileName = "";
			String fileRawName = "";
			FileOutputStream outputStream = null;
			
			try {
				 fileName = "merchantp";
				  fileRawName = fileName + "_raw.png";

				assetMgr = activity.getAssets();
				inputStream = assetMgr.open(fileName + ".png");
				 logo = BitmapFactory.decodeStream(inputStream);

				if (logo != null) {     				
					
					// Unlike the download path, the width is saved before compressing.
					Globals.updateSetting(activity,"MerchantLogoWidth",""+logo.getWidth());
					outputStream = activity.openFileOutput(fileRawName,Context.MODE_PRIVATE);
					logo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.close();
					
				}

			} catch (Exception ex) {

				Globals.logMessage(activity, "Error retrieving merchant logo images - " + ex.getMessage());
				
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {

					}
				}

			}
			
			inputStream = null;
			logo = null;
			

			try {
				 fileName = "resellp";
				  fileRawName = fileName + "_raw.png";

				assetMgr = activity.getAssets();
				inputStream = assetMgr.open(fileName + ".png");
				 logo = BitmapFactory.decodeStream(inputStream);

				if (logo != null) {       				
					
					Globals.updateSetting(activity,"ResellerLogoWidth",""+logo.getWidth());
					outputStream = activity.openFileOutput(fileRawName, Context.MODE_PRIVATE);
					logo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.close();
				}

			} catch (Exception ex) {

				Globals.logMessage(activity, "Error retrieving reseller logo images - " + ex.getMessage());
					
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {

					}
				}

			}
			
			assetMgr = null;
			inputStream = null;
			logo = null;

			try {
				 fileName = "";

				 Display display = activity.getWindowManager().getDefaultDisplay();

				 // Same splash size choice as the download path; below 320 the asset name is just
				 // ".png".
				 int portraitWidth = Math.min(display.getWidth(), display.getHeight());
				 if (portraitWidth >= 480) {
				   fileName = "resellsp-480";
				 } else if (portraitWidth >= 320) {
				   fileName = "resellsp-320";
				 }					

				assetMgr = activity.getAssets();
				inputStream = assetMgr.open(fileName + ".png");
				 logo = BitmapFactory.decodeStream(inputStream);

				if (logo != null) {       				
					
					outputStream = activity.openFileOutput("resellsp", Context.MODE_PRIVATE);
					logo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.close();
				}

			} catch (Exception ex) {

				Globals.logMessage(activity, "Error retrieving splash logo images - " + ex.getMessage());
					
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {

					}
				}

			}
			
			inputStream = null;
			logo = null;
			
		 
		 // preparePrintBytes runs after all three blocks, whatever they did.
		 if (DeviceUtils.getPrinter() != null) {
			 DeviceUtils.getPrinter().preparePrintBytes();
		 }
					
	 }

	/**
	 * Returns 0 for null or non-integer text, so 0 also stands for failure.
	 */
	public static int ToInt(String pData) {
		int value = 0;
		try {
			value = Integer.parseInt(pData);
		} catch (Exception ex) {

		}
		return value;
	}
	
	/**
	 * Returns 0 for null or non-numeric text.
	 */
	public static double ToDouble(String pData) {
		double value = 0;
		try {
			value = Double.parseDouble(pData);
		} catch (Exception ex) {

		}
		return value;
	}
	
	/**
	 * Pads to pTotalSize on the right or left and never truncates. Trace ("7", '0', 3, false):
	 * "07", then "007".
	 */
	public static String Fill(String pData, char pFillChar, int pTotalSize, boolean pRightFill) {
		int i = 0;
		int pDatalen = pData.length();
		for (i = pDatalen; i < pTotalSize; i++) {
			if (pRightFill) pData = pData + pFillChar;
			else pData = pFillChar + pData;
		}
		return pData;
	}
	
	
	
	/**
	 * Greedy word wrap with optional centring through centerText; words are split on spaces only.
	 */
	public static String formatTextMultiLine(String text, int charsPerLine, boolean center) {
		String text_formatted = "";
		StringTokenizer st = new StringTokenizer(text, " ");
		String token;
		String line = "";
		
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			// A word joins only while line length plus word plus one stays below charsPerLine, so
			// lines end up at most charsPerLine - 1 wide. Trace width 10, "hello world": "hello"
			// fits (6 < 10), "world" gives 11, so "hello" is emitted and "world" starts the next
			// line.
			if ((line.length() + token.length() + 1) >= charsPerLine) {
				// A word too long for an empty line is emitted alone and the line stays empty.
				if (line.length() == 0) {
					text_formatted += center ? centerText(token, charsPerLine) : token;
					text_formatted += "\n";
					
				} else {
					// The flushed line is replaced by the current word, even if that word too
					// exceeds the width.
					text_formatted += center ?  centerText(line, charsPerLine) : line;
					text_formatted += "\n";
					line = token;
				}
				
			} else {
				line +=  (line.equals("") ? "" : " ") + token;
			}
		}
		
		// Every emitted line, the last included, ends in "\n".
		if (line.length() != 0) {
			text_formatted += center ? centerText(line, charsPerLine) : line;
			text_formatted += "\n";
		}
		
		return text_formatted;
	}
	
	/**
	 * Breaks text character by character, hyphenating words cut at the line end. Trace width 10,
	 * "abcdefghijk": at i 9 the line holds nine characters and 'j' is not a space, so "abcdefghi-"
	 * is emitted and 'j' starts the next line, giving "abcdefghi-\njk\n".
	 */
	public static String formatTextMultiLine_WordContinue(String text, int charsPerLine) {
		String text_formatted = "";
		String line = "";
		
		for (int i=0; i < text.length(); i++) {
			// Three short of the width, a space whose character two places ahead is not a space,
			// with more than three characters left, ends the line early and is dropped.
			if ((line.length() == (charsPerLine - 3)) && (text.charAt(i) == ' ') && (i < text.length() - 3) 
				&& (text.charAt(i + 2) != ' ')) {
				text_formatted += line;
				text_formatted += "\n";
				line = "";
				
			} else if ((line.length() == (charsPerLine - 2)) && (text.charAt(i) == ' ')) {
				text_formatted += line;
				text_formatted += "\n";
				line = "";
				
			} else if (line.length() == (charsPerLine - 1)) {
				if (text.charAt(i) != ' ') {
					text_formatted += line + "-";
					text_formatted += "\n";
					line = "" + text.charAt(i);
									
				} else {
					text_formatted += line;
					text_formatted += "\n";
					line = "";
				}
				
			} else {
				line += text.charAt(i);
			}
		}

		if (line.length() != 0) {
			text_formatted += line;
			text_formatted += "\n";
		}

		return text_formatted;
	}

	/**
	 * Clears background drawable callbacks through the whole view tree, then empties each
	 * ViewGroup; a null view is ignored. AdapterView is left out of recursion and removal because
	 * its removeAllViews throws UnsupportedOperationException.
	 */
	public static void unbindDrawables(View view) {
    if (view != null) {
      if (view.getBackground() != null) {
        view.getBackground().setCallback(null);
      }
      if ((view instanceof ViewGroup) && !(view instanceof AdapterView<?>)) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
           unbindDrawables(((ViewGroup) view).getChildAt(i));
        }
        ((ViewGroup) view).removeAllViews();
      }
    }
  }	  
  
  /**
   * Formatter maps a negative byte to its unsigned value, so (byte)0xFF gives "FF".
   */
  public static String byteArrayToHexString(byte[] data) {
    StringBuffer result = new StringBuffer();
    for (byte b : data)
      result.append(String.format("%02X", b));

    return result.toString();
  }
  
  /**
   * Reads two hex characters per byte, high nibble first; "0AFF" gives {0x0A, (byte)0xFF}. An
   * odd-length string makes charAt throw on the last pair, and Character.digit returns -1 for a
   * non-hex character.
   */
  public static byte[] hexStringTobyteArray(String hexString) {
  	  byte[] byteArray = new byte[hexString.length() / 2];
    for (int i = 0; i < hexString.length(); i += 2) {
        byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                             + Character.digit(hexString.charAt(i + 1), 16));
    }
    
    return byteArray;
  }  
   
  /**
   * Each byte is printed with %c; bytes 0x80 and above are negative, and Formatter throws
   * IllegalFormatCodePointException for them.
   */
  public static String hexStringToAscii(String hexString) {
  	byte[] array = hexStringTobyteArray(hexString);
  	
    StringBuffer result = new StringBuffer();
    for (byte b : array)
      result.append(String.format("%c", b));

    return result.toString();
  }
   
  /**
   * Walks BER-TLV data as tag, length, value, repeated. Values are stored under the tag's
   * uppercase hex, so a repeated tag keeps only its last value. Truncated or inconsistent input
   * stops the walk and returns the pairs read so far.
   */
  public static Dictionary<String, byte[]> parseTLVData(byte[] data) {
  	Dictionary<String, byte[]> result = new Hashtable<String, byte[]>();
  	
  	byte[] tag = null;
  	byte[] value = null;
  	int length = 0;
  	int idx = 0;
  	while (idx < data.length) {
  		// Low five bits all set mark a multi-byte tag; it takes three bytes when the second byte
  		// has both 0x80 and 0x20 set, otherwise two, since (b & 0xA0) >= 0xA0 holds only when both
  		// bits are set.
  		if ((data[idx] & (byte) 0x1F) == 0x1f) {
  			// Multi-byte tag: two or three bytes
  			if (idx + 1 >= data.length) {
  				break;
  			}
  			if ((data[idx+1] & 0xA0) >= 0xA0) {	
  				tag = new byte[3];
  			}
  			else {
  				tag = new byte[2];
  			}
  			if (tag.length > data.length - idx) {
  				break;
  			}
  			System.arraycopy(data, idx, tag, 0, tag.length);
  			idx += tag.length;
  		}
  		else {
  			// Read in the next byte
  			tag = new byte[1];
  			System.arraycopy(data, idx, tag, 0, tag.length);
  			idx += tag.length;
  		}
  		
  		// Get the length of the value
  		if (idx >= data.length) {
  			break;
  		}
  		// Short form: a first length byte below 0x80 is the length. Long form: its low nibble
  		// counts the length bytes that follow, read big-endian, so 82 01 2C gives 300.
  		length = data[idx++] & 0xFF;
  		boolean over127 = ((length & 0x80) == 0x80);

  		int lenBytes = over127 ? (length & 0xF) : 1;
  		if (lenBytes > 1) {
  			// The length is more than 127.  The next lenBytes bytes hold the length value
  			if (lenBytes > data.length - idx) {
  				break;
  			}
  			length = 0;
  			for (int i = 0; i < lenBytes; i++) {
  				length |= ((data[idx++] & 0xFF) << (8 * (lenBytes - 1 - i)));
    		}
   		}
  		else if (over127) {
  			// With 0x80 set and a count of 0 or 1, exactly one length byte follows: 81 C8 gives
  			// 200.
  			if (idx >= data.length) {
  				break;
  			}
  			length = data[idx++] & 0xFF;
  		}
  		// A length running past the end of data, or one that overflowed int to a negative value,
  		// stops the walk.
  		if (length < 0 || length > data.length - idx) {
  			break;
  		}
  		
  		if (length > 0) {
  			value = new byte[length];
  			System.arraycopy(data, idx, value, 0, value.length);
  			idx += value.length;
  		} else {
  			// Zero-length values are stored as empty arrays.
  			value = new byte[0];
  		}

  		// Trace 5A 02 12 34: key "5A", value {0x12, 0x34}.
  		result.put(Utils.byteArrayToHexString(tag), value);
  	}
  	
  	return result;
  }

  /**
   * Same walk as parseTLVData, but values are collected in order of appearance, tags are dropped
   * and repeated tags all stay.
   */
  public static ArrayList<byte[]> parseTLVDataAsArray(byte[] data) {

	  ArrayList<byte[]> result = new ArrayList<byte[]>();  	
  	byte[] tag = null;
  	byte[] value = null;
  	int length = 0;
  	int idx = 0;
  	while (idx < data.length) {
  		if ((data[idx] & 0x1F) == (byte) 0x1F) {
  			// Multi-byte tag: two or three bytes
  			if (idx + 1 >= data.length) {
  				break;
  			}
  			if ((data[idx+1] & 0xA0) >= 0xA0) {	
  				tag = new byte[3];
  			}
  			else {
  				tag = new byte[2];
  			}
  			if (tag.length > data.length - idx) {
  				break;
  			}
  			System.arraycopy(data, idx, tag, 0, tag.length);
  			idx += tag.length;
  		}
  		else {
  			// Read in the next byte
  			tag = new byte[1];
  			System.arraycopy(data, idx, tag, 0, tag.length);
  			idx += tag.length;
  		}
  		
  		// Get the length of the value
  		if (idx >= data.length) {
  			break;
  		}
  		// The length byte is not masked here, but the 0x80 test and the low-nibble count read the
  		// same bits, and bytes up to 0x7F give the same length either way.
  		length = data[idx++];
  		boolean over127 = ((length & 0x80) == 0x80);

  		int lenBytes = over127 ? (length & 0xF) : 1;
  		if (lenBytes > 1) {
  			// The length is more than 127.  The next lenBytes bytes hold the length value
  			if (lenBytes > data.length - idx) {
  				break;
  			}
  			length = 0;
  			for (int i = 0; i < lenBytes; i++) {
  				length |= ((data[idx++] & 0xFF) << (8 * (lenBytes - 1 - i)));
    		}
   		}
  		else if (over127) {
  			if (idx >= data.length) {
  				break;
  			}
  			length = data[idx++] & 0xFF;
  		}
  		if (length < 0 || length > data.length - idx) {
  			break;
  		}
  		
  		if (length > 0) {
  			value = new byte[length];
  			System.arraycopy(data, idx, value, 0, value.length);
  			idx += value.length;
  		}

  		result.add(value);
  	}
  	
  	return result;
  }
  
  /**
   * Returns the tag's value as uppercase hex, or an empty string when the tag is absent or its
   * value empty.
   */
  public static String extractStringFromTag(Dictionary<String, byte[]> emvTags, String tag) {
  	byte[] data = emvTags.get(tag);
  	
    StringBuffer result = new StringBuffer();
    if (data != null && data.length != 0) {
    	for (byte b : data)
      	result.append(String.format("%02X", b));
      
    	return result.toString();
    }
    else {
    	return "";
    }
  }
  
	/**
	 * Always returns null, so callers must handle a null result.
	 */
	public static IntResult getRBMAccountTypeInt(final Context context, String title) {		
		return null;
	}
	
	/**
	 * Always returns null, so callers must handle a null result.
	 */
	public static StringResult getRBMAccountType(final Context context, String title) {		
		return null;
	}
	
	/**
	 * Shows a list and returns the choice through the static stringResult: a tap stores (true,
	 * item), cancelling stores (false, ""), and both set mQuitModal on the ModalDialog. The value
	 * returned is whatever that shared field holds when showAlertDialog returns.
	 */
	public static StringResult getSelectionString(Context context, String title, final String[] stringList) {
		final ModalDialog dlg = new ModalDialog(context, title);
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);
		
		AlertDialog alertDialog = builder.setItems(stringList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				stringResult = new StringResult(true, stringList[which]);
				dlg.mQuitModal = true;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stringResult = new StringResult(false, "");
				dlg.mQuitModal = true;
			}
		}).create();
		
		dlg.showAlertDialog(alertDialog);		
		
		return stringResult;
	}	
	
	/**
	 * Index counterpart of getSelectionString: a tap stores (true, which) and cancel stores
	 * (false, -1) in the static intResult.
	 */
	public static IntResult getSelectionIndex(Context context, String title, final String[] stringList) {
		final ModalDialog dlg = new ModalDialog(context, title);
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);

		AlertDialog alertDialog = builder.setItems(stringList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				intResult = new IntResult(true, which);				
				dlg.mQuitModal = true;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				intResult = new IntResult(false, -1);
				dlg.mQuitModal = true;
				dlg.mQuitModal = true;
			}
		}).create();
		
		dlg.showAlertDialog(alertDialog);
		
		return intResult;
	}	
	
	/**
	 * Prefills the entry with formatCurrency(initialAmount), so initialAmount must be numeric or
	 * empty. Capture stores (true, entered text) and Cancel stores (false, "0") in the static
	 * stringResult, which is returned.
	 */
	public static StringResult getAmount(final Context context, String title, String initialAmount, Drawable icon) {
		Resources mRes = context.getResources();
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.dialog_enterprice, null);
		final AmountEditText priceView = (AmountEditText)textEntryView.findViewById(R.id.price_amount);

		priceView.setText(Utils.formatCurrency(initialAmount));
		
		ModalDialog dlg = new ModalDialog(context, mRes.getString(R.string.Print));
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);
		
		final ModalDialog _dlg = dlg;
		AlertDialog alertDialog = builder
			.setIcon(icon)
			.setTitle(title)
			.setView(textEntryView)
			.setPositiveButton(mRes.getString(R.string.Capture), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stringResult = new StringResult(true, priceView.getText().toString());
						_dlg.mQuitModal = true;
					}
				}).setNegativeButton(mRes.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stringResult = new StringResult(false, "0");
						_dlg.mQuitModal = true;
					}
				}).create();
					
		_dlg.showAlertDialog(alertDialog);		

		return stringResult;
	}	

	/**
	 * Account type codes "00", "30" and "40" count as credit; a null code throws
	 * NullPointerException.
	 */
	public static boolean isCreditAccountType_RBM(String accountType) {
		return (accountType.equals("00") || accountType.equals("30") || accountType.equals("40"));
	}
	
	/**
	 * Lexicographic bounds test, inclusive at both ends; any null argument gives false. With
	 * equal-length digit strings this matches numeric order.
	 */
	public static boolean isStringInRangeInclusive(String startRange, String endRange, String value) {
		return ((value != null) && (startRange != null) && (endRange != null) && (value.compareTo(startRange) >= 0) && (value.compareTo(endRange) <= 0));
	}
	
	/**
	 * Masked digits become '0' and only the first ten characters are compared against five fixed
	 * ranges; a null card is never in the list, and shorter strings are compared as they are.
	 */
	public static boolean isCardInExceptionList(String cardNumber) {
		boolean found = false;
		
		if (cardNumber != null) { 
			String s = cardNumber.replace('*', '0');
			if (s.length() >= 10) {
				s = s.substring(0, 10);
			}
			
			found = (Utils.isStringInRangeInclusive("5704230000", "5704239999", s) ||
					Utils.isStringInRangeInclusive("8810160000", "8810169999", s) ||
					Utils.isStringInRangeInclusive("8800010000", "8800019999", s) ||
					Utils.isStringInRangeInclusive("8800070000", "8800079999", s) ||
					Utils.isStringInRangeInclusive("5903090000", "5903099999", s));
		} 
		
		return found;
	}
	
	/**
	 * A new array is built only when both inputs are non-empty; when just one is, that same array
	 * object is returned rather than a copy, and null when neither is.
	 */
	public static byte[] concatByteArrays(byte[] first, byte[] second) {
		byte[] result = null;
		
		if ((first != null && second != null) && (first.length > 0 && second.length > 0)) {
			result = new byte[first.length + second.length];
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
		}
		else if (first != null && first.length > 0) {
			result = first;
		}
		else if (second != null && second.length > 0) {
			result = second;
		}
		
		return result;
	}
	
  /**
   * Logs eight bytes per line as hex plus the bytes cast to char. Full lines go under the
   * SH2000Manager class name, the last, possibly partial, line under tag.
   */
  public static void dumpBytes(String tag, byte[] bytes) {
  	StringBuffer buf = new StringBuffer();
  	StringBuffer chars = new StringBuffer();

  	for (int i = 0; i < bytes.length; i++) {
  		if (i % 8 == 0) {
  			if (buf.length() > 0) {
					Log.d(SH2000Manager.class.getName(), "Bytes: " + buf.toString() + " " + chars.toString());
  			}
  			buf = new StringBuffer();
  			chars = new StringBuffer();
  		}

  		buf.append(String.format("%02X ", bytes[i]));
			chars.append(String.format("%c", (char) bytes[i]));
  	}
  	
  	if (buf.length() > 0) {
			Log.d(tag, "Bytes: " + buf.toString() + " " + chars.toString());
  	}
  }	  
  
	@SuppressWarnings("deprecation")
  public static void setBackground(View view, Drawable backgroundDrawable) {
		// View.setBackground exists from API 16 (JELLY_BEAN); older levels use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(backgroundDrawable);
		} else {
			view.setBackground(backgroundDrawable);
		}
	}

	/**
	 * Appends the given output to the AcmeLog.txt log file,
	 * preceded by a timestamp.
	 */
	public static void writeLogFile(Context context, String output_str) { 

		// The existence check decides whether the header is written first; every call then appends
		// a newline, a MM/dd/yy HH:mm:ss timestamp, another newline and the text through
		// openFileOutput in append mode.
		File sdCard = Environment.getExternalStorageDirectory();
		 File files = new File(sdCard, "AcmeLog.txt");
		FileOutputStream fWritter = null;
		if (!files.exists()) {
			try {
				files.createNewFile();
				fWritter = context.openFileOutput(files.getName(), Context.MODE_APPEND); 
				String header = "*** Acme Logs ***";
				fWritter.write(header.getBytes());
				
				fWritter.flush();
				fWritter.close();
			} catch (IOException e) {
				e.printStackTrace();
				// When creating and heading the file fails, the entry is not written.
				return;
			}

		}
		try {
			
			fWritter = context.openFileOutput(files.getName(), Context.MODE_APPEND); 
				fWritter.write("\n".getBytes()); 
			 GregorianCalendar cal = new GregorianCalendar();
			 cal.setTimeInMillis(System.currentTimeMillis());
			
			 DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
			 fWritter.write(df.format(cal.getTime()).toString().getBytes());
			 fWritter.write("\n".getBytes()); 
			 fWritter.write(output_str.getBytes());
					
			fWritter.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				fWritter.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Flush LOGCAT
	 */
	public static void flushLogCat(){
		try {
			// logcat -c clears the device log buffer; the process is started and not waited for.
			Runtime.getRuntime().exec("logcat -c");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  Writes the current logcat output to the given log file on a background thread.
	 */
	public static void writeCurrentLogCat(final Context context, final String file_name){
	    // Runs on a new thread: logcat -d dumps the current buffer and exits, every line is
	    // collected after a marker header, and the text goes to the three-argument writeLogFile,
	    // which starts a thread of its own.
	    new Thread(new Runnable() {
	        public void run() {
	        	try {
					Process process = Runtime.getRuntime().exec("logcat -d");
					BufferedReader bufferedReader = new BufferedReader(
														new InputStreamReader(process.getInputStream()));	
					StringBuilder log=new StringBuilder();
					log.append("\n\n");
					log.append("******LogCat*****");
					String line;
					try {
						while ((line = bufferedReader.readLine()) != null) { 
						 	log.append(line).append("\n");
						}
					} finally {
						bufferedReader.close();
						process.destroy();
					}
					writeLogFile(context, file_name, log.toString());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }).start(); 
	}
	
	/**
	 *  Appends the given output to a log file on external storage on a background thread.
	 */
	public static void writeLogFile(final Context context, final String file_name, final String output_str){
	    // Each call writes on its own new thread, so entries from back-to-back calls may land in
	    // either order. The file sits in a folder under external storage, created if absent, and
	    // is opened in append mode; a new file gets a header line first.
	    new Thread(new Runnable() {
	        public void run() {
	            
	    		String directory_name = "Acme Logs";		            
	            String root = Environment.getExternalStorageDirectory().getPath();
	            String path = root + "/" + directory_name;	            		
				File folder = new File(path);				 
				if(!folder.exists()){
					folder.mkdir();  
				} 
					 
				File file = new File(folder, file_name);				                    
				
				FileOutputStream fWritter;
				boolean file_exist = file.exists();
				if (!file_exist) {
					try {
						file.createNewFile();	
											
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				try {
					
					fWritter = new FileOutputStream(file, true);
				
					if (!file_exist) {
						String header = "** Acme Logs ***";
						fWritter.write(header.getBytes());
					}
					
					fWritter.write("\n".getBytes());
					
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis(System.currentTimeMillis());

					DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
					fWritter.write(df.format(cal.getTime()).toString().getBytes());
					
					fWritter.write("\n".getBytes());
					fWritter.write(output_str.getBytes());
							
					fWritter.flush();
					fWritter.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }).start();
	}
	
}
