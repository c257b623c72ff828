package com.belberen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.EmailReceiptActivity;
import com.belberen.base.PopupsActivity;
import com.belberen.base.R;
import com.belberen.base.WebProcessActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PrintQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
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

public class Utils {

	static StringResult stringResult;
	static IntResult intResult;
	
	static public class StringResult {
		public boolean status;
		public String  value;
		public StringResult (boolean status, String value) {
			this.status = status;
			this.value  = value;
		}
	}

	static public class IntResult {
		public boolean status;
		public int     value;
		public IntResult (boolean status, int value) {
			this.status = status;
			this.value  = value;
		}
	}

	
	private static int sslAttempts = 0;
	private static int logoMargin = 0;

	private Utils() {
	}

    /**
     * Utility string tokenizer
     * 
     * @param sourceStr String to tokenize
     * @param token     Delimiter tokenizing string
     * @return		    Array of String
     */
    
	public static String[] split(String sourceStr, String token) {
		Vector<String> tokens = new Vector<String>();
		int epos;
		epos = sourceStr.indexOf(token);

		while (sourceStr.length() > 0) {
			if (epos == -1) {
				tokens.addElement(sourceStr.substring(0));
				sourceStr = "";
			} else {
				tokens.addElement(sourceStr.substring(0, epos));
				sourceStr = sourceStr.substring(epos + token.length());
			}
			epos = sourceStr.indexOf(token);

		} // while
		String[] _tokens = new String[tokens.size()];
		tokens.copyInto(_tokens);
		return _tokens;

	}

	/**
	 * Encode given string
	 * 
	 * @param strURL	String to encode
	 * @return			Encoded String
	 */
	public static String encodeStr(String strURL) {
		String encodedParam = URLEncoder.encode(strURL);
		return encodedParam;

	}

	/**
	 * Returns last index of <i>sub_str</i> in <i>str</i>
	 * 
	 * @param str
	 *            great string
	 * @param sub_str
	 *            lesser String
	 * @return Last index
	 */
	public static int lastIndexOf(final String str, final String sub_str) {
		String buffer = str;
		int start = -1;
		start = buffer.indexOf(sub_str);

		int temp = start;
		if (start == -1)
			return start;

		while (temp != -1) {
			temp = buffer.indexOf(sub_str, start + sub_str.length());
			if (temp != -1) {
				start = temp;
			}
		}

		return start;
	}

	/**
	 * Returns "True" or "False" when given a boolean value
	 * 
	 * @param b
	 *            Boolean value to convert
	 * @return String equivalent of <i>b</i>
	 */
	public static String booleanToString(boolean b) {
		if (b)
			return "True";
		else
			return "False";
	}

	/**
	 * Returns true or false when given a String
	 * 
	 * @return Boolean value of <i>booleanString</i>
	 */
	public static boolean stringToBoolean(String booleanString) {
		boolean returnValue = false;

		if (booleanString.toLowerCase().equals("true"))
			returnValue = true;
		else if (booleanString.toLowerCase().equals("false"))
			returnValue = false;
		else
			throw new IllegalArgumentException(booleanString
					+ " must be either true or false");

		return returnValue;
	}

	/**
	 * Extract Card Holder Name
	 * 
	 * @param track_data
	 *            Card track data
	 * @param track_number
	 *            Track number
	 * @return Card Holder Name
	 */

	public static String extractCardHolderName(String track_data,
			short track_number) {

		String cardHolderName = "";

		if (track_number == 2)
			return cardHolderName;

		int start = track_data.indexOf("^") + "^".length();
		int end = track_data.indexOf("^", start);

		if (start != -1 && end != -1) {
			cardHolderName = track_data.substring(start, end);
		}

		return cardHolderName;
	}

	/**
	 * Extract card number from track data
	 * 
	 * @param track_data
	 *            Track data
	 * @param track_number
	 *            Track number
	 * @return Card number
	 */
	public static String extractCardNumber(String track_data, short track_number) {
		int start = -1;
		int end = -1;

		if (track_number == 1) {
			start = 2;
			end = track_data.indexOf("^");
		} else if (track_number == 2) {
			start = 1;
			end = track_data.indexOf("=");
		}

		String cardNumber = "";
		if (end != -1) {
			cardNumber = track_data.substring(start, end);
		}
		return cardNumber;
	}

	/**
	 * Extract expiration date from track data
	 * 
	 * @param track_data
	 *            Track data
	 * @param track_number
	 *            Track number
	 * @return expiration date
	 */
	public static String extractExpirationDate(String track_data,
			short track_number) {

		int start = -1;
		String expirationDate = null;

		if (track_number == 1) {
			start = Utils.lastIndexOf(track_data, "^") + "^".length();
		} else if (track_number == 2) {
			start = track_data.indexOf("=") + "=".length();
		}

		expirationDate = track_data.substring(start, start + 4);

		// swap YYMM to MMYY
		expirationDate = expirationDate.substring(2)
				+ expirationDate.substring(0, 2);
		return expirationDate;
	}

	/**
	 * Format passed amount to correct number of decimal places.
	 * 
	 * @param amountInt
	 *            The amount to format.
	 * @return AmountInt with the correct number of decimal places.
	 */
	public static String formatCurrency(int amountInt) {
		int numberOfDecimals = Globals.numberOfDecimals;

		boolean isNegative = (amountInt < 0);
		String amountString;
		int amountLength = 0;

		if (isNegative) {
			amountInt = -amountInt;
		}

		amountString = "" + amountInt;
		amountLength = amountString.length();

		int amountDecimals = numberOfDecimals - amountLength;

		if (amountLength <= numberOfDecimals) {
			amountString = "0."
					+ (amountLength < numberOfDecimals ? String.format(
							"%0" + amountDecimals + "d", 0) + amountString
							: amountString);
		} else {
			amountString = amountString.substring(0, amountLength
					- numberOfDecimals)
					+ "."
					+ amountString.substring(amountLength - numberOfDecimals);
		}

		amountString = (isNegative ? "-" : "") + amountString;
		return amountString;
	}

	/**
	 * Format passed amount to show thousand separator comma.
	 *
	 * @param amountInt
	 *            The amount to format.
	 * @return AmountInt with the correct number of decimal places.
	 */
	public static String formatCurrency_thousands(int amountInt) {
		String currencyStr = formatCurrency(amountInt);

		String _right, _left;
		_left = "";
		_right = currencyStr.substring(currencyStr.indexOf("."));
		String _sign = currencyStr.startsWith("-") ? "-" : "";
		currencyStr = currencyStr.substring(_sign.length(), currencyStr.indexOf("."));

		int count = 0;
		for (int i = currencyStr.length() - 1; i >= 0; i--) {
			if (count == 3) {
				_left = "," + _left;
				count = 0;
			}
			count++;
			_left = currencyStr.charAt(i) + _left;
		}

		currencyStr = _sign + _left + _right;
		return currencyStr;

	}

	/**
	 * Format passed amount to correct number of decimal places.
	 * 
	 * @param amt
	 *            The amount to format.
	 * @return Amt with the correct number of decimal places.
	 */
	public static String formatCurrency(String amt) {
		int numberOfDecimals = Globals.numberOfDecimals;

		if (amt.equals(""))
			amt = "0";

		double valueBeforeRound = Double.parseDouble(amt.toString())
				* ((int) Math.pow(10.0, numberOfDecimals));
		int newVal = (int) Math.round(valueBeforeRound);
		return formatCurrency(newVal);
	}

	/**
	 * Format passed amount to show thousand separator comma.
	 *
	 * @param amt
	 *            The amount to format.
	 * @return AmountInt with the correct number of decimal places.
	 */
	public static String formatCurrency_thousands(String amt) {
		int numberOfDecimals = Globals.numberOfDecimals;

		if (amt.equals(""))
			amt = "0";

		double valueBeforeRound = Double.parseDouble(amt.toString())
				* ((int) Math.pow(10.0, numberOfDecimals));
		int newVal = (int) Math.round(valueBeforeRound);
		return formatCurrency_thousands(newVal);
	}

	/**
	 * de-Format passed amount.
	 * 
	 * @param amt
	 *            The amount to de-format.
	 * @return Integer value (pennies)
	 */
	public static int parseCurrency(String amt) {
		amt = amt.replaceAll(",", "");
		int position = amt.indexOf(".");
		if (position == -1) {
			amt += ".00";
			position = amt.indexOf(".");
		} else if (amt.substring(position).length() == 1) {
			amt += "00";
		} else if (amt.substring(position).length() == 2) {
			amt += "0";
		} else if (amt.substring(position).length() > 2) {
			amt = amt.substring(0, position + 3);
		}

		StringBuffer sb = new StringBuffer(amt);
		sb.deleteCharAt(position);
		amt = new String(sb);
		int amountInt = Integer.parseInt(amt);
		return amountInt;
	}

	/**
	 * Format summary information with given 8 character width fields and right
	 * justify the details Utility function used in generating receipts.
	 * 
	 * @param label
	 *            Field label
	 * @param contents
	 *            Field contents
	 * @return Formatted string
	 */
	public static String formatSummary(String label, String contents) {
		String _label = "";
		String _contents = "";

		int fieldSize = 8;

		if (label.length() > fieldSize)
			label = label.substring(0, fieldSize);

		if (contents.length() > fieldSize)
			contents = contents.substring(0, fieldSize);

		for (int i = label.length(); i < fieldSize; i++) {
			_label += " ";
		}

		for (int i = contents.length(); i < fieldSize; i++) {
			_contents += " ";
		}

		label += _label;
		contents = _contents + contents;

		return label + contents;
	}

	/**
	 * This method formats the given label in the left the give contents in the
	 * right aligned field of fieldSize
	 * 
	 * @param label
	 *            Label
	 * @param contents
	 *            Content to be right aligned
	 * @return Formatted string
	 */
	public static String formatLabelContentPair(String label, String contents,
			int fieldSize) {
		// this is input field width, used to format receipt
		if (fieldSize < (label.length() + contents.length() + 1)) {
			String _contents = "";
			// contents right aligned on the next line
			for (int i = contents.length(); i < fieldSize; i++) {
				_contents += " ";
			}

			return label + "\n" + _contents + contents + "\n";
		} else {
			String _left = " ";
			String _right = "";
			for (int i = contents.length(); i < fieldSize - label.length() - 1; i++) {
				_right += " ";
			}

			return label + _left + _right + contents + "\n";

		}
	}

	/**
	 * Format summary information with given 16 character width fields and right
	 * justify the details.
	 * 
	 * Utility function used in generating receipts.
	 * 
	 * @param label
	 *            Field label
	 * @param contents
	 *            Field contents
	 * @return Formatted string
	 */
	public static String formatReceipt(String label, String contents) {
		String _label = "";
		String _contents = "";

		int fieldSize = 16;

		if (label.length() > fieldSize)
			label = label.substring(0, fieldSize);

		if (contents.length() > fieldSize)
			contents = contents.substring(0, fieldSize);

		for (int i = label.length(); i < fieldSize; i++) {
			_label += " ";
		}

		for (int i = contents.length(); i < fieldSize; i++) {
			_contents += " ";
		}

		label += _label;
		contents = _contents + contents;

		return label + contents;

	}

	/**
	 * Format IP Address
	 * 
	 * @param ipAddress
	 *            IP Address
	 * @return Formatted String
	 */
	public static String formatIPAddress(String ipAddress) {
		StringBuffer sb = new StringBuffer();
		if (ipAddress.length() < 12)
			return "";
		sb.append(ipAddress.substring(0, 3));
		sb.append(".");
		sb.append(ipAddress.substring(3, 6));
		sb.append(".");
		sb.append(ipAddress.substring(6, 9));
		sb.append(".");
		sb.append(ipAddress.substring(9));
		return sb.toString();
	}

	/**
	 * Format License Key
	 * 
	 * @param licenseKey
	 *            License Key
	 * @return Formatted String
	 */
	public static String formatLicenseKey(String licenseKey) {
		StringBuffer sb = new StringBuffer();
		if (licenseKey.length() < 12)
			return "";
		sb.append(licenseKey.substring(0, 4));
		sb.append("-");
		sb.append(licenseKey.substring(4, 8));
		sb.append("-");
		sb.append(licenseKey.substring(8));
		return sb.toString();
	}
	

	/**
	 * Format Date Time
	 * 
	 * @param dateTime			unimag unit data date and time
	 * @return Formatted String
	 */
	public static String formatDateTime(byte[] dateTime) {
		StringBuffer sb = new StringBuffer();
		
		sb.append((dateTime[1] >= 10) ? ""+dateTime[1]:"0"+dateTime[1]);
		sb.append("/");
		sb.append((dateTime[0] >= 10) ? ""+dateTime[0]:"0"+dateTime[0]);
		sb.append("/");
		sb.append((dateTime[3] >= 10) ? ""+dateTime[3]:"0"+dateTime[3]);
		sb.append(" ");
		sb.append((dateTime[5] >= 10) ? ""+dateTime[5]:"0"+dateTime[5]);
		sb.append(":");
		sb.append((dateTime[6] >= 10) ? ""+dateTime[6]:"0"+dateTime[6]);
		sb.append(":");
		sb.append((dateTime[7] >= 10) ? ""+dateTime[7]:"0"+dateTime[7]);

		return sb.toString();
	}
	
	/**
	 * Format Transaction Id for Version 1 (pre version 3) Readers.
	 * 
	 * @param dateTime			unimag unit data date and time
	 * @return Formatted String
	 */
	public static String formatVersion1TransactionId(byte[] dateTime, int transCount) {
		StringBuffer sb = new StringBuffer();
		
		sb.append((dateTime[1] >= 10) ? ""+dateTime[1]:"0"+dateTime[1]);
		sb.append((dateTime[0] >= 10) ? ""+dateTime[0]:"0"+dateTime[0]);
		sb.append((dateTime[3] >= 10) ? ""+dateTime[3]:"0"+dateTime[3]);
		sb.append(leftPad(3,'0',Integer.toString(transCount)));

		return sb.toString();
	}
	
	/**
	 * Center the title across a specific line width
	 * @params centerText - Title to be centered
	 * @params lineWidth - Desired line width
	 * @return String - given string with a lot of pad spaces at beginning
	 * Ex. lineWidth = 40  -> led the input string to be placed in center of receipt
	 */
	public static String centerText(String centerText, int lineWidth)
	{
		StringBuffer TitleStr = new StringBuffer();
		int numSpaces = (lineWidth/2) - (centerText.length()/2);
		
		for(int i=0; i<numSpaces; i++)
			TitleStr.append(" ");
		if(centerText.length() > lineWidth)
			TitleStr.append(centerText.substring(0,lineWidth));
		else
			TitleStr.append(centerText);
		return TitleStr.toString();
	}
	
	
	/**
	 * Accept base string and pad with <i>length</i> occurrences of
	 * <<i>padChar</i> on the left.
	 * 
	 * @param length
	 *            number of padding chars.
	 * @param padChar
	 *            Padded Character
	 * @param base
	 *            base string.
	 * @return padded string
	 */
	public static String leftPad(int length, char padChar, String base) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length - base.length(); i++) {
			buf.append(padChar);
		}
		buf.append(base);
		return buf.toString();
	}

	/**
	 * Accept base string and pad with <i>length</i> occurrences of
	 * <<i>padChar</i> on the right.
	 * 
	 * @param length
	 *            number of padding chars.
	 * @param padChar
	 *            Padded Character
	 * @param base
	 *            base string.
	 * @return padded string
	 */
	public static String rightPad(int length, char padChar, String base) {
		StringBuffer buf = new StringBuffer(base);
		for (int i = 0; i < length - base.length(); i++) {
			buf.append(padChar);
		}
		return buf.toString();
	}

	/**
	 * Extracts data between custom made tags.
	 * 
	 * @param data
	 *            data
	 * @param openTag
	 *            Open Tag
	 * @param closeTag
	 *            Closing Tag
	 * @return Data between tags, empty if tags are missing
	 */
	public static String getDataBetweenTags(String data, String openTag,
			String closeTag) {
		int start, end;
		start = data.indexOf(openTag);
		// first tag is missing
		if (start == -1)
			return "";
		end = data.indexOf(closeTag, start + openTag.length());
		// second tag is missing
		if (start == -1 || end == -1)
			return "";
		return data.substring(start + openTag.length(), end);
	}

	/**
	 * Replaces data between custom made tags.
	 * 
	 * @param data
	 *            String to be Replaced
	 * @param newData
	 *            New Data
	 * @param openTag
	 *            Open Tag
	 * @param closeTag
	 *            Closing Tag
	 * @return new Data
	 */
	public static String replaceDataBetweenTags(String data, String newData,
			String openTag, String closeTag) {

		int start, end;
		start = data.indexOf(openTag);
		// first tag is missing
		if (start == -1)
			return data;
		end = data.indexOf(closeTag, start + openTag.length());
		// second tag is missing
		if (start == -1 || end == -1)
			return data;

		String replaceString = openTag + newData + closeTag;

		data = data.substring(0, start) + replaceString + data.substring(end + closeTag.length());
		return data;
	}

	/**
	 * Get Text of Current Clerk Number from Array Index.
	 * 
	 * @param
	 * @return String Clerk Number
	 */
	public static String getClerkNumberText(Context context, int index) {
		return context.getResources().getString(
				SettingsConstants.clerkNumberChoicesText[index]);
	}

	/**
	 * Get Text of Current Invoice Number from Array Index.
	 * 
	 * @param
	 * @return String Invoice Number
	 */
	public static String getInvoiceNumberText(Context context, int index) {
		return context.getResources().getString(
				SettingsConstants.invoiceNumberChoicesText[index]);
	}

	/**
	 * Check is cardnumber is valid according to Mod 10
	 * 
	 * @param cardNumber
	 * @return true if cardnumber is valid, false otherwise.
	 */
	public static boolean mod10(String cardNumber) {
		int len = cardNumber.length();
		int sum = 0;
		for (int i = 1; i <= len; i++) {
			if (i % 2 == 0) {
				int temp = Integer
						.parseInt(String.format("%c", cardNumber.charAt(len - i))) * 2;
				sum += (temp / 10);
				sum += (temp % 10);
			} else
				sum += Integer.parseInt(String.format("%c",
						cardNumber.charAt(len - i)));
		}

		return (sum % 10) == 0;
	}

	/**
	 * Get Bin from passed card number, return null if the cardnumber does no
	 * match any of the configured bins.
	 * 
	 * @param cardNumber
	 * @return Bin
	 */
	public static Bin getBin(String cardNumber) {

		if (cardNumber == null || cardNumber.length() == 0)
			return null;

		boolean hasAsterisks = false;
		if (cardNumber.indexOf('*') >= 0) {
			hasAsterisks = true;
		}
		cardNumber = cardNumber.replaceAll("\\*", "0");

		for (int i = 0; i < SettingsConstants.bins.length; i++) {

			Bin bin = SettingsConstants.bins[i];
			int binLen = bin.mStart.length();
			String tempCardNumber = cardNumber.substring(0, binLen);

			if (tempCardNumber.compareTo(bin.mStart) >= 0
					&& tempCardNumber.compareTo(bin.mEnd) <= 0) {
				if (bin.mLen == 0 || cardNumber.length() == bin.mLen) {

					if (!hasAsterisks && bin.mMod10)
						if (!mod10(cardNumber))
							continue;

					return bin;
				}
			}
		}
		return null;
	}

	public static CardType getCardType(String cardNumber) {

		if (SettingsConstants.bins == null)
			return SettingsConstants.UNDEFINED_CARD_TYPE;

		Bin bin = getBin(cardNumber);
		if (bin == null)
			return SettingsConstants.UNDEFINED_CARD_TYPE;
		else
			return SettingsConstants.cardTypes.get(bin.mCardTypeId);
	}

	public static String getCardTypeId(String cardNumber) {

		CardType cardType = getCardType(cardNumber);

		return cardType.mId;

	}

	/**
	 * Check to see if the number is valid according to hardcoded bins, uses
	 * mod10 to check for valid Number.
	 * 
	 * @param cardNumber
	 *            Card Number or Gift Card Number
	 * @return boolean
	 */
	public static boolean isValidCreditCard(Context context, String cardNumber) {

		boolean isValid = true;

		// If Stand-In Mode, all cardnumbers are valid to allow testing.
		if (Integer.parseInt(Globals.getSetting(context,
				"ApplicationModeIndex")) == 2)
			return isValid;

		int len = cardNumber.length();
		if (len < 12) {
			isValid = false;
		} else if (SettingsConstants.bins == null) {
			isValid = false;
		} else {
			CardType cardType = getCardType(cardNumber);
			if (cardType == SettingsConstants.UNDEFINED_CARD_TYPE)
				isValid = false;
		}

		return isValid;
	}

	public static boolean isValidGiftCard(Context context, String cardNumber) {

		boolean isValid = true;

		// If Stand-In Mode, all cardnumbers are valid to allow testing.
		if (Integer.parseInt(Globals.getSetting(context,
				"ApplicationModeIndex")) == 2)
			return isValid;

		int len = cardNumber.length();
		if (!(len >= 12 && len <= 16)) {
			isValid = false;
			return isValid;
		} else if (!mod10(cardNumber))
			isValid = false;

		return isValid;
	}

	public static boolean isValidExpDate(String expDate) {

		boolean isValid = false;
		if (expDate.length() == 4) {
			if (Globals.brand.equals("RBM")){
				isValid = true;
			}
			else{
				int month = Integer.parseInt(expDate.substring(0, 2));
				int year = Integer.parseInt(expDate.substring(2, 4));
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR) - 2000;
				int currentMonth = c.get(Calendar.MONTH) + 1;

				if ((month >= 1 && month <= 12)
						&& (year >= currentYear && ((month >= currentMonth) || (year > currentYear)))) {
					isValid = true;
				}
			}

		}

		return isValid;
	}

	public static String getCardTypeLongName(String cardTypeId) {
		return cardTypeId.equals("00") ? "UNDEFINED" : SettingsConstants.cardTypes
				.get(cardTypeId).mLongName;
	}

	public static String getCardTypeShortName(String cardTypeId) {
		return cardTypeId.equals("00") ? "UN" : SettingsConstants.cardTypes
				.get(cardTypeId).mShortName;
	}

	/**
	 * Returns formatted date time in the following fomat MM/dd/yy HH:mm:ss.
	 * 
	 * @return The current date/time.
	 */
	public static String getDateTime() {

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		Date date = new Date();
		String res = dateFormat.format(date);
		return res;
	}

	/**
	 * Returns formatted date time in the following fomat MM/dd/yy HH:mm:ss.
	 * 
	 * @param date
	 *            The date to format.
	 * @return The formatted date/time.
	 */
	public static String getDateTime(Date date) {

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return dateFormat.format(date);
	}

	/**
	 * This fetches the date formatted as follows MM/dd/yy.
	 * 
	 * @return The Current date.
	 */
	public static String getDate() {

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		Date date = new Date();
		String res = dateFormat.format(date);
		return res;
	}

	/**
	 * This parses the date time string from the database and it returns the
	 * date.
	 * 
	 * @param dateTimeString
	 *            The date time string from the database.
	 * @return The parsed date.
	 */
	public static Date parseDate(String dateTimeString) {

    	Date dateTime = null;
    	try {
    		String temp[] = split(dateTimeString, " ");
    		String dateString = temp[0];
    		String timeString = temp[1];
    		Calendar calendar = Calendar.getInstance();

    		temp = split(dateString, "/");
    		calendar.set(Calendar.MONTH,        Integer.parseInt(temp[0]) - 1);
    		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(temp[1]));
    		calendar.set(Calendar.YEAR, 		2000 + Integer.parseInt(temp[2]));
    		temp = split(timeString, ":");
    		calendar.set(Calendar.HOUR_OF_DAY,  Integer.parseInt(temp[0]));
    		calendar.set(Calendar.MINUTE,       Integer.parseInt(temp[1]));
    		calendar.set(Calendar.SECOND,       Integer.parseInt(temp[2]));

    		dateTime = calendar.getTime();
    	}
    	catch (Exception ex) {
    		//  Date failed to parse.
    	}
		return dateTime;
	}

	/**
	 * This compares two dates and returns the difference in milliseconds.
	 * 
	 * @param date1
	 *            A date.
	 * @param date2
	 *            A date.
	 * @return The difference in milliseconds between the two dates.
	 */
	public static long CompareDates(Date date1, Date date2) {

		long diff = date1.getTime() - date2.getTime();
		return diff;
	}

	/**
	 * This compares two date strings and returns the difference in
	 * milliseconds.
	 * 
	 * @param dateString1
	 *            A date string.
	 * @param dateString2
	 *            A date string.
	 * @return The difference in milliseconds between the two dates.
	 */
	public static long CompareDates(String dateString1, String dateString2) {
		Date date1 = Utils.parseDate(dateString1);
		Date date2 = Utils.parseDate(dateString2);
		return CompareDates(date1, date2);
	}

	/**
	 * This compares two date time strings and returns true if the day, month
	 * and year are the same.
	 * 
	 * @param dateString1
	 *            A date string.
	 * @param dateString2
	 *            A date string.
	 * @return True if day, month year are the same.
	 */
	public static boolean isSameDay(String dateString1, String dateString2) {
		boolean result = false;

		String day1 = dateString1.substring(3, 5);
		String day2 = dateString2.substring(3, 5);

		if (day1.equals(day2)) {
			String month1 = dateString1.substring(0, 2);
			String month2 = dateString2.substring(0, 2);

			if (month1.equals(month2)) {
				String year1 = dateString1.substring(6);
				String year2 = dateString2.substring(6);
				if (year1.equals(year2)) {
					result = true;
				}
			}
		}

		return result;
	}

	private static boolean isAlpha(char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return true;
		} else if (ch >= 'A' && ch <= 'Z') {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isDigit(char ch) {
		if (ch >= '0' && ch <= '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This function verifies if the password passed follows the rule.
	 * 
	 * @param password
	 *            The password to verify.
	 * @return True if the password follows the rule.
	 */
	public static boolean validatePassword(String password) {

		boolean b_upper = false, b_lower = false, b_alpha = false, b_number = false;
		int N = password.length();
		if (N >= 8) {
			for (int i = 0; i < N; i++) {
				char ch = password.charAt(i);
				if (isAlpha(ch)) {
					b_alpha = true;
					if (ch >= 'A' && ch <= 'Z') {
						b_upper = true;
					}
					if (ch >= 'a' && ch <= 'z') {
						b_lower = true;
					}
				} else if (isDigit(ch)) {
					b_number = true;
				}
			}

			if (b_upper == true && b_lower == true && b_alpha == true
					&& b_number == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This function converts an array of bytes to a string which represents the
	 * hexadecimal value of the byte array.
	 * 
	 * @param b
	 *            An array of bytes to be converted to a string.
	 * @return A string representing the hexadecimal value of the byte array.
	 */
	public static String byteArrayToString(byte[] b) {
		char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(digits[((b[i]) & 0x00F0) >> 4]);
			sb.append(digits[(b[i]) & 0x000F]);
		}

		return sb.toString();
	}

	/**
	 * This function returns the julian day equivalent of today's date.
	 * 
	 * @return The julian day of today's date.
	 */
	public static long getTodaysJulianDay() {

		Calendar rightNow = Calendar.getInstance();
		int day = rightNow.get(Calendar.DAY_OF_MONTH);
		int month = rightNow.get(Calendar.MONTH) + 1;
		int year = rightNow.get(Calendar.YEAR);

		long julianDay = getJulianDay(month, day, year);
		return julianDay;
	}

	/**
	 * This function takes in day, month and year and returns the julian day
	 * equivalent.
	 * 
	 * @param month
	 *            The month.
	 * @param day
	 *            The day.
	 * @param year
	 *            The year.
	 * @return The julian day equivalent of the month, day year date.
	 */
	public static long getJulianDay(int month, int day, int year) {

		long a = (14L - month) / 12L;
		long y = year + 4800L - a;
		long m = month + 12L * a - 3L;
		long julianDay = day + (153L * (m) + 2L) / 5L + 365L * y + y / 4L
				- 32083L;

		return julianDay;
	}

	/**
	 * This geneates a password for special situations.
	 * 
	 * @return A password for special situations.
	 */
	public static String generateMasterPassword() {
		Calendar c;
		int day, month, year;
		StringBuffer sb = new StringBuffer();
		String result = "";
		try {
			// Get todays date info.
			c = Calendar.getInstance();
			day = c.get(Calendar.DAY_OF_MONTH);
			month = c.get(Calendar.MONTH) + 1;
			year = c.get(Calendar.YEAR) % 100;

			sb.append((month >= 10) ? "" + month : "0" + month);
			sb.append((day >= 10) ? "" + day : "0" + day);
			sb.append((year >= 10) ? "" + year : "0" + year);
		} catch (Exception ex) {
			return result;
		}

		long dd = Long.parseLong(sb.toString());
		dd = (dd % 9973);
		long d = (0xF1B7 ^ dd);

		// If d is longer than 6 digits, shift it down.
		if (d > 999999)
			d = d >> 2;

		result = leftPad(8, '0', "" + d);

		return result;
	}

	/**
	 * Remove specified character from String
	 * 
	 * @param str
	 *            Input string
	 * @param toRemove
	 *            Character to remove
	 * 
	 * @return String without every occurence of the character specified
	 */
	public static String removeChar(String str, char toRemove) {
		int length = str.length();
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			if (str.charAt(i) != toRemove)
				sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	public static void populateReceiptHeader(Context context,
			String companyName, String streetAddress1, String streetAddress2,
			String city, String state, String zip, String phone, int charsPerLine) {

		String company = companyName;
		String address1 = streetAddress1;
		String address2 = streetAddress2;
		String address3 = city;
		String address4 = phone;

		address3 += ", ";
		address3 += state;
		address3 += " ";
		address3 += zip;

		if (company.length() > charsPerLine)
			company = company.substring(0, charsPerLine);
		Globals.updateSetting(context, "HeaderLine1", company);

		if (address1.length() > charsPerLine)
			address1 = address1.substring(0, charsPerLine);
		Globals.updateSetting(context, "HeaderLine2", address1);

		if (address2.length() > charsPerLine)
			address2 = address2.substring(0, charsPerLine);
		Globals.updateSetting(context, "HeaderLine3", address2);

		if (address3.length() > charsPerLine)
			address3 = address3.substring(0, charsPerLine);
		Globals.updateSetting(context, "HeaderLine4", address3);

		if (address4.length() > charsPerLine)
			address4 = address4.substring(0, charsPerLine);
		Globals.updateSetting(context, "HeaderLine5", address4);
	}

	/**
	 * Sleeps for number milliseconds specified by the input parameter
	 * 
	 * @param duration
	 *            : Milliseconds of sleep
	 */
	public static void Sleep(int duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception e) {
		}
	}

	/**
	 * Brings up framework alert dialog with a single ok button.
	 * 
	 * @param message
	 *            : Alert message to display
	 * @param activity
	 *            : Activity
	 */
	public static void alert(final String message, final Activity activity) {
		alert(null, message, activity,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		);
	}
	
	/**
	 * Brings up framework alert dialog with a single ok button.
	 * 
	 * @param title
	 *            : Alert title to display
	 * @param message
	 *            : Alert message to display
	 * @param activity
	 *            : Activity
	 */
	public static void alert(final String title, final String message, final Activity activity) {
		alert(title, message, activity,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}
			);
	}

	/**
	 * Brings up framework alert dialog with a single ok button.
	 * 
	 * @param message
	 *            : Alert message to display
	 * @param activity
	 *            : Activity
	 * @param onClickListener
	 *            : onClick Listener function called on click.
	 */
	public static void alert(final String message, final Activity activity,
			final DialogInterface.OnClickListener onClickListener) {
		alert(null, message, activity, onClickListener);
	}
			
	/**
	 * Brings up framework alert dialog with a single ok button.
	 * 
	 * @param message
	 *            : Alert message to display
	 * @param activity
	 *            : Activity
	 * @param onClickListener
	 *            : onClick Listener function called on click.
	 */
	public static void alert(final String title, final String message, final Activity activity,
			final DialogInterface.OnClickListener onClickListener) {

		final Resources res = activity.getResources();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (title != null) {
					AlertDialog alert = CAWAlertDialog
							.buildAlertDialog(activity)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(res.getString(R.string.Ok),
									onClickListener).create();
					alert.show();
				}
				else {
					AlertDialog alert = CAWAlertDialog
							.buildAlertDialog(activity)
							.setMessage(message)
							.setPositiveButton(res.getString(R.string.Ok),
									onClickListener).create();
					alert.show();
				}
			}
		});

	}

public static boolean updateAJRFile(Context context)
{
	boolean blnSuccess = true;
	try {
		String dir = Environment.getExternalStorageDirectory().getPath();    
		File file = new File(dir, "IDT_uniMagCfg.xml");	
		
		if(!file.exists())
			file.createNewFile();
		
		byte[] dataFromNet = getFileFromURL(context.getApplicationContext(), "https://www.vendor.example/RemoteFiles/downloads/configs/IDT_uniMagCfg.xml");

		OutputStream fOut = new FileOutputStream(file);
		fOut.write(dataFromNet);
		fOut.flush();
		fOut.close();

		} catch (Exception e) {
			Globals.logMessage(context, "Issue downloading unimag xml - " + e.getMessage());
			e.printStackTrace();
			blnSuccess = false;
		}
	return blnSuccess;
}
	
	public static byte[] getFileFromURL(Context context, String strUrl)
	{
		HttpClient httpclient = new DefaultHttpClient();
		if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) &&
				Globals.getSetting(context, "HostNameIndex").equals("2") &&
				Globals.isSettingOn(context, "UseLocalCertWebtest"))
			{
				httpclient = new CustomHttpClient(context, R.raw.webtest);
			}
		HttpGet	httpGet	= null;
		try
		{
			httpGet	= new HttpGet(strUrl);
		}
		catch(Exception e)
		{
			Log.e("getBitmapFromURL", "Caught Exception", e);
			e.printStackTrace();
			return null;
		}

		if (httpGet != null)
		{
			InputStream in	= null;
			byte[] dataOut	= null;
			try
			{
				HttpResponse response	= httpclient.execute(httpGet);
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				in			= bufHttpEntity.getContent();

				int dataInSize = (int) bufHttpEntity.getContentLength();
				byte[] dataIn	= new byte[dataInSize];
				in.read(dataIn);

				dataOut = dataIn;
				sslAttempts = 0;
			}
			catch(Exception e)
			{
				if (e instanceof ClientProtocolException)
				{
					Log.e("getBitmapFromURL", "Http protocol error occured.", e);
				}
				else if (e instanceof IllegalStateException)
				{
					Log.e("getBitmapFromURL", "Could not get a HTTP response from the server.", e);
				}
				else if (e instanceof IOException)
				{
					Log.e("getBitmapFromURL", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
					
					if (e instanceof SSLException)
					{
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if (sslAttempts < 4 && Globals.getSetting(context, "HostNameIndex").equals("2")){
							if (Globals.isSettingOn(context, "UseLocalCertWebtest"))
								Globals.updateSetting(context, "UseLocalCertWebtest", "0");
							else
								Globals.updateSetting(context, "UseLocalCertWebtest", "1");
							dataOut = getFileFromURL(context, strUrl);
						}
					}
				}
				else
				{
					Log.e("getBitmapFromURL", "Caught Exception", e);
					e.printStackTrace();
				}
			}
			finally
			{
				try	{
					in.close();
				}
				catch(Exception e){
					if(Globals.DEBUG)
						e.printStackTrace();
				}
			}
			return dataOut;
		}

		return null;
	}
	
	
	public static Bitmap getBitmapFromURL(Context context, String strUrl)
	{
		HttpClient httpclient = new DefaultHttpClient();
		int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if ((nSdkVersion < 5) &&
			Globals.getSetting(context, "HostNameIndex").equals("2") &&
			Globals.isSettingOn(context, "UseLocalCertWebtest"))
		{
			httpclient = new CustomHttpClient(context, R.raw.webtest);
		}

		HttpGet	httpGet	= new HttpGet(strUrl);

		if (httpGet != null)
		{
			InputStream			in			= null;
			BitmapFactory.Options	opt			= new BitmapFactory.Options();
			if (nSdkVersion >= 5)
				opt.inScaled = false;

			Bitmap	out			= null;
			try
			{
				HttpResponse response	= httpclient.execute(httpGet);
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				in			= bufHttpEntity.getContent();
				out			= BitmapFactory.decodeStream(in, null, opt);

				in.close();
				sslAttempts = 0;
			}
			catch(Exception e)
			{
				if (e instanceof ClientProtocolException)
				{
					Log.e("getBitmapFromURL", "Http protocol error occured.", e);
				}
				else if (e instanceof IllegalStateException)
				{
					Log.e("getBitmapFromURL", "Could not get a HTTP response from the server.", e);
				}
				else if (e instanceof IOException)
				{
					Log.e("getBitmapFromURL", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
					
					if (e instanceof SSLException)
					{
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if (sslAttempts < 4 && Globals.getSetting(context, "HostNameIndex").equals("2")){
							if (Globals.isSettingOn(context, "UseLocalCertWebtest"))
								Globals.updateSetting(context, "UseLocalCertWebtest", "0");
							else
								Globals.updateSetting(context, "UseLocalCertWebtest", "1");
							out = getBitmapFromURL(context, strUrl);
						}
					}
				}
				else
				{
					Log.e("getBitmapFromURL", "Caught Exception", e);
					e.printStackTrace();
				}
			}
			return out;
		}

		return null;
	}

	/**
	 * This function accepts the passed url and opens over the web.
	 * 
	 * @param urlString
	 *            The url of the page to access.
	 * @return The contents of the page.
	 */
	public static String sendData(Context context, String urlString) {
		String defaultMime = "application/x-www-form-urlencoded";
		return sendData(context, urlString, defaultMime);	
	}
	
	public static String sendData(Context context, String urlString, String mime) {
        int timeoutConnection = 45 * 1000; // 45 seconds
        int timeoutSocket     = 45 * 1000;

      HttpParams httpParameters = new BasicHttpParams();
      // Set the timeout in milliseconds until a connection is established.
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      // Set the default socket timeout (SO_TIMEOUT) 
      // in milliseconds which is the timeout for waiting for data.
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
      HttpClient httpclient = new DefaultHttpClient(httpParameters);
		int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if ((nSdkVersion < 8) &&
			Globals.getSetting(context, "HostNameIndex").equals("2") &&
			Globals.isSettingOn(context, "UseLocalCertWebtest"))
		{
			httpclient = new CustomHttpClient(context, R.raw.webtest);
		}
		
		StringBuffer html = new StringBuffer();

		HttpPost httppost = new HttpPost(urlString.substring(0, urlString.indexOf("?")));
		if (httppost != null) {
			try {
				String data = urlString.substring(urlString.indexOf("?") + 1);
				
				httppost.setHeader("Content-Type", mime);
				httppost.setEntity(new StringEntity(data));

				// Execute HTTP Post Request
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "About to Execute");

				HttpResponse response = null;
				try {
					response            = httpclient.execute(httppost);
				} catch (SocketTimeoutException ste) {
					ste.printStackTrace();
					return "";
				}
				
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "After Execute");

				InputStream in = response.getEntity().getContent();
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "Got stream");
				int contentLength = (int) response.getEntity().getContentLength();
				if (contentLength < 0) {
					Log.e("", "The HTTP response is too long.");
				}
				byte[] bytes = new byte[256];
				if (Globals.DEBUG)
					Log.d("UTILS SEND", "About to read");
				while (true) {
					int read = in.read(bytes);
					if (-1 == read) {
						if (Globals.DEBUG)
							Log.d("UTILS SEND", "Done Reading");
						break;
					}
					if (Globals.DEBUG)
						Log.d("sendData", "reading inputstream");
					html.append(new String(bytes, 0, read));
				}

				in.close();

			} catch (Exception e) {
				if (e instanceof ClientProtocolException) {
					Log.e("sendData", "Http protocol error occured.", e);
				} else if (e instanceof IllegalStateException) {
					Log.e("sendData",
							"Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("sendData",
							"Could not establish a HTTP connection to the server or could not get a response properly from the server.",
							e);

					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
						sslAttempts++;
						if (sslAttempts < 4
								&& Globals.getSetting(context,
										"HostNameIndex").equals("2")) {
							if (Globals.isSettingOn(context,
									"UseLocalCertWebtest"))
								Globals.updateSetting(context,
										"UseLocalCertWebtest", "0");
							else
								Globals.updateSetting(context,
										"UseLocalCertWebtest", "1");
							return sendData(context, urlString, mime);
						}
					}
				} else {
					Log.e("sendData", "Caught Exception", e);
					e.printStackTrace();
				}
			}
		}
		sslAttempts = 0;

		return html.toString();

	}

	/**
	 * This function posts the passed image data to the given url.
	 * 
	 * @param urlString
	 *            The url of the page to access.
	 * @return The contents of the page.
	 */
	public static String sendImage(String urlString, byte[] imageData) {
		HttpClient httpclient = new DefaultHttpClient();

		StringBuffer html = new StringBuffer();

		HttpPost httppost = new HttpPost(urlString);
		if (httppost != null) {
			try {
				httppost.setHeader("Content-Type", "application/octet-stream");
				httppost.setEntity(new ByteArrayEntity(imageData));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				InputStream in = response.getEntity().getContent();
				int contentLength = (int) response.getEntity()
						.getContentLength();
				if (contentLength < 0) {
					Log.e("", "The HTTP response is too long.");
				}
				byte[] bytes = new byte[256];
				while (true) {
					int read = in.read(bytes);
					if (-1 == read) {
						break;
					}
					html.append(new String(bytes, 0, read));
				}
				in.close();

			} catch (ClientProtocolException cpe) {
				Log.e("sendImage", "Http protocol error occured.", cpe);
			} catch (IllegalStateException ise) {
				Log.e("sendImage", "Could not get a HTTP response from the server.", ise);
			} catch (IOException ioe) {
				Log.e("sendImage", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", ioe);
			}
		}
		return html.toString();

	}

	/**
	 * This function calls the internal print method and passes the output
	 * invoice data to be printed on external printer.
	 * 
	 * @param context
	 *            The application context.
	 * @param data
	 *            The receipt string to print.
	 */
	static synchronized public void print(Context context, String data) {
		if (!DeviceUtils.isPrinterConnected()) {
			if (!PrintQueue.isEmpty()) {
				Globals.logMessage(context, "No printer connected");
				PrintQueue.purgePrintQueue();
			}
		} else {
			PrintQueue.addPrintJob(context, data);
		}
	}


	static synchronized public void printGraphic(Context context, byte[] imageData, int width, int height) {
		
		if (imageData == null) // Something is wrong...
			return;
		
		if (!DeviceUtils.isPrinterConnected()) {
			if (!PrintQueue.isEmpty()) {
				Globals.logMessage(context, "No printer connected");
				PrintQueue.purgePrintQueue();
			}
		} else {
			PrintQueue.addPrintJob(context, imageData, width, height);
		}
	}

	/**
	 * This function calls the internal print method and passes the output
	 * invoice data to be printed on external printer.
	 * 
	 * @param context
	 *            The application context.
	 * @param data
	 *            The receipt string to print.
	 */
	public static void printData(Context context, String data) {
		print(context, data);
	}

	/**
	 * This function prints the receipts image companys logo.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static void printMerchantLogo(Context context) {
		int merchLogoWidth = Globals.getSettingInt(context, "MerchantLogoWidth");
		if (merchLogoWidth == 0)
			return;
		
		if (DeviceUtils.merchantMonocLogo == null && DeviceUtils.merchantLogo == null)
			return;
		
		if (DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())
			Utils.printGraphic(context, DeviceUtils.merchantMonocLogo, 0, 0);
		else if (DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex() && DeviceUtils.merchantLogo.length > 0) {
			Utils.printGraphic(context, DeviceUtils.merchantLogo, merchLogoWidth, DeviceUtils.merchantLogo.length / merchLogoWidth);
		}	
	}

	/**
	 * This function prints the receipts image resellers logo.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static void printResellerLogo(Context context) {
		int reselLogoWidth = Globals.getSettingInt(context, "ResellerLogoWidth");
		if (reselLogoWidth == 0)
			return;

		if (DeviceUtils.resellerMonocLogo == null && DeviceUtils.resellerLogo == null)
			return;
		
		if (DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())
			Utils.printGraphic(context, DeviceUtils.resellerMonocLogo, 0, 0);
		else if (DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex() && DeviceUtils.resellerLogo.length > 0){
			Utils.printGraphic(context, DeviceUtils.resellerLogo, reselLogoWidth, DeviceUtils.resellerLogo.length / reselLogoWidth);
		}
	}

	/**
	 * This function prints the receipts image powered-by logo.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static void printPoweredByLogo(Context context) {
		
		// The powered-by logo is not printed for the RBM brand.
		if(Globals.brand.equals("RBM"))
			return;		
		
		int poweredByLogoWidth = Globals.getSettingInt(context, "PoweredByLogoWidth");
		if (poweredByLogoWidth == 0)
			return;
		
		if (DeviceUtils.poweredByMonocLogo == null && DeviceUtils.poweredByLogo == null)
			return;
		
		if (DeviceUtils.getPrinter() != null && 8 == DeviceUtils.getPrinter().getDeviceIndex())
			Utils.printGraphic(context, DeviceUtils.poweredByMonocLogo, 0, 0);
		else if (DeviceUtils.getPrinter() != null && 8 != DeviceUtils.getPrinter().getDeviceIndex() && DeviceUtils.poweredByLogo.length > 0){
			Utils.printGraphic(context, DeviceUtils.poweredByLogo, poweredByLogoWidth, DeviceUtils.poweredByLogo.length / poweredByLogoWidth);
		}
	}
	
	public static void printMerchantReceipt(Context context, Transaction transaction) {

		printMerchantReceipt(context, transaction, false, null, 0, 0);
	}


	public static void printMerchantReceipt(Context context, Transaction transaction, byte[] signature, int width, int height) {

		printMerchantReceipt(context, transaction, false, signature, width, height);
	}


	public static void printMerchantReceipt(Context context, Transaction transaction, boolean forcePrint) {

		printMerchantReceipt(context, transaction, forcePrint, null, 0, 0);
	}
	/**
	 * Prints the merchant copy of the receipt, with the signature image if given.
	 * @param context
	 * @param transaction
	 * @param signatureBytes
	 * @param imgWidth
	 * @param imgHeight
	 */
	public static void printMerchantReceipt(Context context, Transaction transaction, boolean forcePrint, byte[] signatureBytes, int imgWidth, int imgHeight) {

		int copies;
		if (!forcePrint) {
			if (transaction.getResponseCode().equals("000"))
				copies = Globals.getSettingInt(context, "ApprovedCopiesIndex");
			else
				copies = Globals.getSettingInt(context, "DeclinedCopiesIndex");

			forcePrint = copies == 3 || copies == 1;
		}
		if (forcePrint) {
			Utils.printMerchantLogo(context);
			
			if (signatureBytes == null) {
				String receiptString = transaction.getMerchantReceipt(context);
				Utils.print(context, receiptString);
			} else {
				Utils.print(context, transaction.getFirstHalfMerchantReceipt(context));
				Utils.printGraphic(context, signatureBytes, imgWidth, imgHeight);
				Utils.print(context, transaction.getSecondHalfMerchantReceipt(context));
			}

			Utils.printResellerLogo(context);
			Utils.printPoweredByLogo(context);
			Utils.print(context, " \n \n \n");
		}
	}

	public static void printCustomerReceipt(Context context, Transaction transaction, boolean forcePrint) {
		
		boolean doPrint = forcePrint;
		int copies;
		if (forcePrint == false) {
			if (transaction.getResponseCode().equals("000"))
				copies = Globals.getSettingInt(context, "ApprovedCopiesIndex");
			else
				copies = Globals.getSettingInt(context, "DeclinedCopiesIndex");
			
			doPrint = copies == 3 || copies == 2;
		}

		if (doPrint) {
			if (DeviceUtils.isPrinterConnected()
					&& Globals.isSettingOn(context, "AskPrintCustomerReceipt")
					&& !forcePrint) {
				Resources mRes = context.getResources();
				ModalDialog dlg = new ModalDialog(context, mRes.getString(R.string.Print));
				boolean print = dlg.showConfirmDialog(context, mRes.getString(R.string.Print_Customer_Copy));
				if (!print)
					return;
			}

			Utils.printMerchantLogo(context);
			String receiptString = transaction.getCustomerReceipt(context);
			Utils.print(context, receiptString);

			Utils.printResellerLogo(context);
			Utils.printPoweredByLogo(context);
			Utils.print(context, " \n \n \n");
		}
	}
	
	
	public static void printCustomerReceipt(Context context, Transaction transaction) {
		printCustomerReceipt(context, transaction, false);
	}
	
	public static void printCustomerReceiptNoHeaderTrailer (Context context, Transaction transaction){
		String receiptString = transaction.getCustomerReceiptNoHeaderTrailer(context);
		Utils.print(context, receiptString);
	}
	
	public static void printTipReceipt (Context context, Transaction transaction){
		String receiptString = transaction.getTipReceipt(context);
		Utils.print(context, receiptString);
	}
	/**
	 * This function sends the emails receipt to the customer.
	 * 
	 * @param activity
	 *            The activity context.
	 */
	public static void emailCustomerReceipt(Activity activity,
			Transaction transaction) {
		if (Globals.isSettingOn(activity, "EmailCustomerReceipt")
				&& !Globals.isSettingOn(activity, "Offline")
				&& (transaction.getResponseCode().equals("000") || transaction
						.getResponseCode().equals("094"))) {

			if(Globals.getSettingInt(activity, "EmailMethodIndex") == 1){
				Intent emailintent  = new Intent(activity, EmailReceiptActivity.class);
				Resources res       = activity.getResources();
				
				char[] buffer = transaction.getCustomerReceipt_html(activity).toCharArray();
			    byte[] b = new byte[buffer.length];
			    for (int i = 0; i < b.length; i++) {
			      b[i] = (byte) buffer[i];
			    }
			    char[] receiptDataB64 = Base64.encode(b, buffer.length);
			StringBuffer stringBuf  = new StringBuffer();
			stringBuf.append(receiptDataB64);
			String rData= stringBuf.toString();						
			rData			= URLEncoder.encode(rData);
				
			emailintent.putExtra("title_id", Globals.getSetting(activity, "EmailReceiptSubject"));
				emailintent.putExtra("progressMessage", res.getString(R.string.Sending_Email));
				emailintent.putExtra("confirmationMessage", res.getString(R.string.Email_Sent));
				emailintent.putExtra("subject", res.getString(R.string.Receipt_Text));
				emailintent.putExtra("html", true);
				emailintent.putExtra("base64", true);
				emailintent.putExtra("receiptData", rData);
				activity.startActivity(emailintent);
				
				return;
			}

			String emailMessage = transaction.getCustomerReceipt(activity);
			String emailSubject = Globals.getSetting(activity,
					"EmailReceiptSubject");

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
			emailIntent.setType("text/plain");
			activity.startActivity(Intent.createChooser(emailIntent,
					"Send Receipt Using..."));
		}
	}

	/**
	 * Safe double parse of String
	 * 
	 * @param input
	 *            Double represented as String
	 * @return Parsed Double
	 */
	public static double parseDouble(String input) {
		double result = 0d;
		try {
			result = Double.parseDouble(input);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Safe integer parse of String
	 * 
	 * @param input
	 *            Integer represented as String
	 * @return Parsed Integer
	 */
	public static int parseInt(String input) {
		int result = 0;
		try {
			result = Integer.parseInt(input);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Progress Dialog with given message
	 * 
	 * @param messsage
	 *            Message to display
	 * @param activity
	 *            Activity
	 * @return ProgressDialog
	 */
	public static ProgressDialog getProgressDialog(String messsage,
			Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(messsage);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Format, long string to word wrapped lines for printing. This methods also
	 * preserves the explicit new lines in the message.
	 * 
	 * @param data
	 *            Data to format
	 * @return Data with word wrapped lines.
	 */
	public static String FormatLongMessageForPrinting(String data) {

		String res = "";
		String line1 = "";
		String line2 = "";
		String lastWord;
		int charPerLine = 24;

		if (DeviceUtils.getPrinter() != null) {
			charPerLine = DeviceUtils.getPrinter().getCharsPerLine();
		}

		StringTokenizer stNL = new StringTokenizer(data, Globals.NEWLINE);
		while (stNL.hasMoreElements()) {
			line1 = stNL.nextToken();
			if (line1.length() <= charPerLine)
				res += line1 + Globals.NEWLINE;
			else {
				StringTokenizer stSP = new StringTokenizer(line1, " ");
				while (stSP.hasMoreElements()) {
					lastWord = stSP.nextToken();
					if (line2.equals(""))
						line2 = lastWord;
					else if ((line2.length() + 1 + lastWord.length()) <= charPerLine)
						line2 += " " + lastWord;
					else {
						res += line2 + Globals.NEWLINE;
						line2 = lastWord;
					}
				}
				res += line2 + Globals.NEWLINE;
				line2 = "";
			}
		}
		return res;
	}

	/**
	 * Display Android Toast utility
	 * 
	 * @param activity
	 *            : Activity
	 * @param message
	 *            : message to display
	 * @param duration
	 *            : Android Toast.length duration
	 */
	public static void makeToast(Activity activity, String message, int duration) {
		Toast.makeText(activity, message, duration).show();
	}

	public static byte[] convertLogo2Byte(Bitmap BM){
		if(BM==null)
			return null;

		int w           = BM.getWidth();
		int h           = BM.getHeight();

		// Center on a 405 dot line, margin aligned down to a byte boundary
		logoMargin = (405-w)/2;
		if (logoMargin >= 0)
		{
			while (logoMargin%8 != 0) logoMargin--;
		}
		else
		{
			logoMargin = 0;
		}

		int[] data = new int[w];

		byte[] dd       = new byte[((logoMargin+w+7)/8)*h];

		for (int y=0;y<h;y++)
		{
			BM.getPixels(data, 0, w, 0, y, w, 1);
			for (int k = 0; k < logoMargin/8; k++) dd[((logoMargin+w+7)/8)*y+k] = 0;
			for (int x=0;x<w;x++)
			{
				if (data[x] != -1)
					dd[((logoMargin+w+7)/8)*y+((logoMargin+x)/8)] |= (1 << (7-(x%8)));
			}
		}

		return dd;
	}

	public static byte[] convertSignature2Byte(Bitmap BM){
		if(BM==null)
			return null;
		
		int w           = BM.getWidth();
		int h           = BM.getHeight();
		
		if(Globals.DEBUG)
			Log.d(Utils.class.getName(), "convertSignature2Byte w = " + w + " h = " + h);
		
		logoMargin = (405-w)/2;
		if (logoMargin >= 0)
		{
			while (logoMargin%8 != 0) logoMargin--;
		}
		else
		{
			logoMargin = 0;
		}
		
		if(Globals.DEBUG)
			Log.d(Utils.class.getName(), "logoMargin = " + logoMargin);

		int[] data = new int[w];
		byte[] dd       = new byte[((logoMargin+w+7)/8)*h];

		for (int y=0;y<h;y++)
		{
			BM.getPixels(data, 0, w, 0, y, w, 1);
			
			for (int k = 0; k < logoMargin/8; k++) dd[((logoMargin+w+7)/8)*y+k] = 0;
			
			for (int x=0;x<w;x++)
			{
				if (data[x] != Integer.MIN_VALUE)
					dd[((logoMargin+w+7)/8)*y+((logoMargin+x)/8)] |= (1 << (7-(x%8)));
			}
		}
	
		return dd;
	}
	
	public static void startUpgradeProcess(Activity activity, int activityForResultCode) {
		String mask = "";
		startUpgradeProcess(activity, activityForResultCode, mask);
	}


	/**
	 * Start Upgrade Process
	 * 
	 * @param activity	: Activity
	 */
	public static void startUpgradeProcess(Activity activity, int activityForResultCode, String mask) {
		String hardwareId  = "?HardwareId=" + Globals.hardwareId;
		String FeatuteMask = "&FeatureMask=" + mask;

		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra("url", "https://" + Globals.getHostAddress(activity)
				+ "/vendormanager/helpers/upgrade/default.aspx" + hardwareId + FeatuteMask);

		activity.startActivityForResult(i, activityForResultCode);
	}

	public static void getHardwareProcess(Activity activity, int activityForResultCode) {
		String hardwareId = "?HardwareId=" + Globals.hardwareId;

		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra("url", "https://" + Globals.getHostAddress(activity)
				+ "/vendormanager/helpers/hardware/default.aspx" + hardwareId);
		i.putExtra("title", "Get Hardware");
		activity.startActivityForResult(i, activityForResultCode);
	}
	
	public static void getServicesProcess(Activity activity, int activityForResultCode) {
		String FeatuteMask = "";
		getServicesProcess(activity, activityForResultCode, FeatuteMask);
	}

		
	public static void getServicesProcess(Activity activity, int activityForResultCode, String FeatuteMask) {
		String merchantId   = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId   = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String ident        = "&Identification=" + Globals.getSetting(activity, "Identification");
		FeatuteMask = "&FeatureMask=" + FeatuteMask;
		String hardwareId   = "&HardwareId=" + Globals.hardwareId;

		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra
		(
			"url",
			"https://" + Globals.getHostAddress(activity) 
			+ "/vendormanager/helpers/services/default.aspx" 
			+ merchantId + terminalId + ident 
			+ FeatuteMask 
			+ hardwareId
		);
		i.putExtra("title", "Get More Features");
		activity.startActivityForResult(i, activityForResultCode);
	}
	
	public static void getACHProcessorInfo(Activity activity, int activityForResultCode) {
		String merchantId   = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId   = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String ident        = "&Identification=" + Globals.getSetting(activity, "Identification");
		
		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra
		(
			"url",
			"https://" + Globals.getHostAddress(activity) 
			+"/vendormanager/helpers/ProcessorInfo/default.aspx" 
			+ merchantId + terminalId 
			+ ident + "&ProcessorMask=16"
		);
		i.putExtra("title", "ACH Processor Info");
		activity.startActivityForResult(i, activityForResultCode);
	} 
	
	public static void getCreditProcessorInfo(Activity activity, int activityForResultCode) {
		String merchantId   = "?MerchantId=" + Globals.getSetting(activity, "MerchantId");
		String terminalId   = "&TerminalId=" + Globals.getSetting(activity, "TerminalId");
		String ident        = "&Identification=" + Globals.getSetting(activity, "Identification");
		
		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra
		(
			"url",
			"https://" + Globals.getHostAddress(activity) 
			+"/vendormanager/helpers/ProcessorInfo/default.aspx" 
			+ merchantId + terminalId 
			+ ident + "&ProcessorMask=2"
		);
		i.putExtra("title", "Credit Processor Info");
		activity.startActivityForResult(i, activityForResultCode);
	} 
	
	public static void showMerchantAccountInfo(Activity activity, int activityForResultCode) {
		Intent i = new Intent(activity, WebProcessActivity.class);
		i.putExtra
		(
			"url",
			"https://" + Globals.getHostAddress(activity) 
			+"/vendormanager/helpers/Documents/ProcessorList.aspx"
		);
		i.putExtra("title", "Supported Processors");
		activity.startActivityForResult(i, activityForResultCode);
	}

	public static void showPopups(Activity activity, int activityForResultCode) {

		long lastDialogTime = Long.parseLong(Globals.getSetting(activity, "LastPopupTime"));
		long nowTime        = System.currentTimeMillis();

		long elapsedTime = nowTime - lastDialogTime;

		if (elapsedTime >= (15*60*1000)) // 15 minutes have elapsed since last message.
		{
			Globals.updateSetting(activity, "LastPopupTime", "" + System.currentTimeMillis());
			Intent intent = new Intent(activity, PopupsActivity.class);

			activity.startActivityForResult(intent, activityForResultCode);
		}
	}
	
	public static byte[] convertLogo2MonochromeBytes(Bitmap bitmap){
		// If the bitmap is narrower than the ZoneRich max width, center it with startPos
		int	ZONERICH_MONOCHROME_MAX_WIDTH = 384;
		int startPos				= bitmap.getWidth() >= ZONERICH_MONOCHROME_MAX_WIDTH ? 0 : (ZONERICH_MONOCHROME_MAX_WIDTH - bitmap.getWidth())/2;

		byte[] imageBytes           = MonochromeBitmapUtil.getMonochromeBitmapBytes(bitmap, startPos, false);
		
		return imageBytes;	
	}
	
	public static void writeBytesToFile(Context context, byte[] buff, String fileName) {
		
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(buff);
			fos.flush();
			fos.close();
		}
		catch(Exception e) {
			Globals.logMessage(context, "Error wrinting bytes - " + fileName + " - " + e.getMessage());
		}
	}
	
	public static boolean downloadPrivateLabelImages(Activity activity, String channelCompanyId) {
	
		Boolean success		= false;
		String	hostAddress	= Globals.getHostAddress(activity);
		String	baseUrl		= "https://" + hostAddress + "/RemoteFiles/downloads/privatelabel/Images/" + channelCompanyId + "/Blackberry/";
		System.err.println(baseUrl);
		try
		{
			String fileName = "merchantp";
			String fileRawName = fileName + "_raw.png";
			String theUrl = baseUrl + fileName + ".png";
			Bitmap bitmap = getBitmapFromURL(activity, theUrl);
			if(bitmap != null)
			{
				FileOutputStream outputStream = activity.openFileOutput(fileRawName, Context.MODE_PRIVATE);
				
				if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
					Globals.updateSetting(activity, "MerchantLogoWidth", "" + bitmap.getWidth());
				
				outputStream.flush();
				outputStream.close();
				success = true;

			}
		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving merchant logo images - " + e.getMessage());
		}
			
		try
		{
			String fileName = "resellp";
			String fileRawName = fileName + "_raw.png";
			String theUrl = baseUrl + fileName + ".png";
			Bitmap bitmap = getBitmapFromURL(activity, theUrl);
			if(bitmap != null)
			{
				FileOutputStream outputStream = activity.openFileOutput(fileRawName, Context.MODE_PRIVATE);

				if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
					Globals.updateSetting(activity, "ResellerLogoWidth", "" + bitmap.getWidth());

				outputStream.close();
				success = true;
			}
		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving reseller logo images - " + e.getMessage());
		}

		
		try
		{
			String splashPictureSize = "";
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			int portraitWidth = Math.min(display.getWidth(), display.getHeight());
			if(portraitWidth >= 480)
				splashPictureSize = "resellsp-480.png";
			else if(portraitWidth >= 320)
				splashPictureSize = "resellsp-320.png";
			
			String theUrl = baseUrl + splashPictureSize;
			Bitmap bitmap = getBitmapFromURL(activity, theUrl);
			if(bitmap != null)
			{
				FileOutputStream outputStream = activity.openFileOutput("resellsp", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);			
				outputStream.close();
				success = true;
			}

		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving splash logo images - " + e.getMessage());
		}

		if(DeviceUtils.getPrinter() != null)
			DeviceUtils.getPrinter().preparePrintBytes();
		
		return success;

	}
	
	public static byte[] createTLVElement(byte[] tag, byte Length, byte[] value) {
        byte[] dataBlock = null;

        if (tag != null && tag.length > 0 && Length >= 0) {
        	dataBlock = new byte[tag.length + 1 + Length];
        	System.arraycopy(tag, 0, dataBlock, 0, tag.length);
    		dataBlock[tag.length] = Length;
        	if (Length > 0) {
        		System.arraycopy(value, 0, dataBlock, (tag.length + 1), value.length);
        	}
        }

        return dataBlock;
    }

   	public static byte[] createTLVElement(byte[] tag, int length, byte[] value) {
        byte[] dataBlock = null;

        if (tag != null && tag.length > 0 && length >= 0) {
        	int lengthBytes = length > 255 ? 3 : (length >= 128 ? 2 : 1);
        	dataBlock = new byte[tag.length + lengthBytes + length];
        	System.arraycopy(tag, 0, dataBlock, 0, tag.length);
        	if (length > 127) {
        		if (length <= 255) {
        			lengthBytes = 2;
        			dataBlock[tag.length  ] = (byte) 0x81;
        			dataBlock[tag.length+1] = (byte) (length & 0xFF);
        		} else {
        			lengthBytes = 3;
        			dataBlock[tag.length  ] = (byte) 0x82;
        			dataBlock[tag.length+1] = (byte) ((length >> 8) & 0xFF);
        			dataBlock[tag.length+2] = (byte) (length & 0xFF);
        		}
        	} else {
        		lengthBytes = 1;
    			dataBlock[tag.length  ] = (byte) (length & 0xFF);
        	}
	
        	if (length > 0)
        		System.arraycopy(value, 0, dataBlock, (tag.length + lengthBytes), value.length);
        }
        return dataBlock;
    }

    public static void loadLogosFromResources(Activity activity) {

		InputStream inputStream = null;
		String fileName = null;
		FileOutputStream outputStream = null;
		
		// Merchant Logo
		try
		{
			fileName = "merchantp";
			String fileRawName = fileName + "_raw.png";
			
			inputStream = activity.getAssets().open(fileName + ".png") ;
		    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			if(bitmap != null)
			{
				Globals.updateSetting(activity, "MerchantLogoWidth", "" + bitmap.getWidth());
				outputStream = activity.openFileOutput(fileRawName, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				
				outputStream.close();
			}
		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving merchant logo images - " + e.getMessage());
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) { 
			}
			inputStream = null;
		}
		//Reseller Logo
		try
		{
				fileName = "resellp";
				String fileRawName = fileName + "_raw.png";
	
				inputStream = activity.getAssets().open(fileName + ".png") ;
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if(bitmap != null) {
					 Globals.updateSetting(activity, "ResellerLogoWidth", "" + bitmap.getWidth());
					outputStream = activity.openFileOutput(fileRawName, Context.MODE_PRIVATE);
					outputStream.close();
				}
		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving reseller logo images - " + e.getMessage());
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) { 
			}
			inputStream = null;
		}
		
		try
		{
			String splashPictureSize = "";
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			int portraitWidth = Math.min(display.getWidth(), display.getHeight());
			if(portraitWidth >= 480)
				splashPictureSize = "resellsp-480.png";
			else if(portraitWidth >= 320)
				splashPictureSize = "resellsp-320.png";
			
			String i_fileName = splashPictureSize;
			
			inputStream = activity.getAssets().open(i_fileName) ;
		    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			if(bitmap != null)
			{
				outputStream = activity.openFileOutput("resellsp", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);			
				outputStream.close();
			}
		}
		catch(Exception e)
		{
			Globals.logMessage(activity, "Error retrieving splash logo images - " + e.getMessage());
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) { 
			}
			inputStream = null;
		}
		
		
		// prepare byte arrays for printer if the printer requires logo byte arrays
		if(DeviceUtils.getPrinter() != null) {
			DeviceUtils.getPrinter().preparePrintBytes();
		}
		
	}

	
	
	public static int ToInt(String pValue) {
		int returnValue = 0;

		try {
			returnValue = Integer.parseInt(pValue);
		} catch (Exception ex) {
		}

		return returnValue;
	}

	public static double ToDouble(String pValue) {
		double returnValue = 0;

		try {
			returnValue = Double.parseDouble(pValue);
		} catch (Exception ex) {
		}

		return returnValue;
	}

	public static String Fill(String pData, char pFillChar, int pTotalSize,
			boolean pRightFill) {
		String returnValue = pData;
		int pDatalen = pData.length();

		for (int i = pDatalen; i < pTotalSize; i++) {
			if (pRightFill) {
				returnValue += pFillChar;
			} else {
				returnValue = pFillChar + returnValue;
			}
		}
		return returnValue;
	}
	
	public static String formatTextMultiLine(String strOriginal,int charPerLine,boolean centers){
		String formatted="";
		
		StringTokenizer st = new StringTokenizer(strOriginal, " ");
		
		String line="";
		String token="";
		
		while (st.hasMoreTokens()){				
			token=st.nextToken();
			if((line.length()+token.length()+1)>=charPerLine){
				if(line.length()==0){					
					formatted+=centers ? centerText(token, charPerLine):token;
					formatted+="\n";
				}else{
					formatted+=centers ? centerText(line, charPerLine):line;
					formatted+="\n";						
					
					line=token;					
				}				
			}
			else				
				line+=		(line.equals("") ? "":" ")		+token;			
		}
		if(line.length()!=0){
			formatted+=centers ? centerText(line, charPerLine):line;
			formatted+="\n";
		}
		return formatted;
	}
	
	public static String formatTextMultiLine_WordContinue(String strOriginal,int charPerLine){
		String formatted="";
		String line="";
		
		for (int i = 0; i < strOriginal.length( ); i++) {			
			if (line.length()==charPerLine-3 && strOriginal.charAt(i) == ' '  && i<strOriginal.length()-3 && strOriginal.charAt(i+2)!=' '){						
				formatted+=line;
				formatted+="\n";
				line="";
			}			
			else if (line.length()==charPerLine-2 && strOriginal.charAt(i) == ' '){						
				formatted+=line;
				formatted+="\n";
				line="";
			}
			else if(line.length()==charPerLine-1)
			{
				if(strOriginal.charAt(i) != ' '){
					formatted+=line;
					formatted+="-";
					formatted+="\n";					
					line=""+strOriginal.charAt(i);
				}else{
					formatted+=line;
					formatted+="\n";		
					line="";
				}				
			}
			else{				
				line+=strOriginal.charAt(i);				
			}		
		}		
		if(line.length()!=0){
			formatted+=line;
			formatted+="\n";
		}
		
		return formatted;
	}
	

	public static void unbindDrawables(View view) {
        if (view != null) {
        	if (view.getBackground() != null) {
        		view.getBackground().setCallback(null);
        	}

        	if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
        		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        			unbindDrawables(((ViewGroup) view).getChildAt(i));
        		}
        		((ViewGroup) view).removeAllViews();
        	}
        }
	}
    
    public static String byteArrayToHexString(byte[] data) {
    	StringBuffer result = new StringBuffer();
    	for (byte b : data)
    		result.append(String.format("%02X", b));
    	
    	return result.toString();
    }

    public static byte[] hexStringTobyteArray(String hexStr) {
    	byte[] bytes = new byte[hexStr.length() / 2];
    	for (int idx = 0; idx < hexStr.length(); idx += 2) {
    		bytes[idx / 2] = 
    			(byte) ((Character.digit(hexStr.charAt(idx ), 16) << 4) +
    					 Character.digit(hexStr.charAt(idx + 1), 16));
        }
    	
    	return bytes;
    }
    
    public static String hexStringToAscii(String hexStr) {
    	byte[] bytes = hexStringTobyteArray(hexStr);
    	StringBuffer result = new StringBuffer();
    	for (byte b : bytes)
    		result.append(String.format("%c", b));
    	
    	return result.toString();
    }
    
	public static Dictionary<String, byte[]> parseTLVData(byte[] dataList) {
    	Dictionary<String, byte[]> result = new Hashtable<String, byte[]>();

    	byte[] tag = null;
    	int length;
    	int lengthBytes;
    	byte[] value = null;

    	int idx = 0;
    	while(idx < dataList.length) {
    		if ((dataList[idx] & 0x1F) == 0x1F) {
    			tag = new byte[(dataList[idx+1] & 0xAF) >= 0xA0 ? 3 : 2];
    			System.arraycopy(dataList, idx, tag, 0, tag.length);
    			idx += tag.length;
    		} else {
    			tag = new byte[1];
    			System.arraycopy(dataList, idx, tag, 0, tag.length);
    			idx += tag.length;
        	}

    		length = dataList[idx++] & 0xFF;

    		boolean lenOver127 = (length & 0x80) == 0x80;
            lengthBytes = lenOver127 ? (length & 0x0F) : 1;
            if (lengthBytes > 1) {
            	length = 0;
            	for (int lenIdx = 0; lenIdx < lengthBytes; lenIdx++)
            		length |= (dataList[idx++] & 0xFF) << (8 * (lengthBytes - 1 - lenIdx));
            } else if (lenOver127) {
            	length = dataList[idx++] & 0xFF;
            }
            
            value = new byte[length];
            if (length > 0) {
	    		System.arraycopy(dataList, idx, value, 0, value.length);
	    		idx += value.length;
        	}

    		result.put(byteArrayToHexString(tag), value);
    	}
   	
    	return result;
    }

    public static ArrayList<byte[]> parseTLVDataAsArray(byte[] dataList) {
    	ArrayList<byte[]> result = new ArrayList<byte[]>();

    	byte[] tag = null;
    	int length;
    	int lengthBytes;
    	byte[] value = null;

    	int idx = 0;
    	while(idx < dataList.length) {
    		if ((dataList[idx] & 0x1F) == 0x1F) {
    			tag = new byte[(dataList[idx+1] & 0xAF) >= 0xA0 ? 3 : 2];
    			System.arraycopy(dataList, idx, tag, 0, tag.length);
    			idx += tag.length;
    		} else {
    			tag = new byte[1];
    			System.arraycopy(dataList, idx, tag, 0, tag.length);
    			idx += tag.length;
        	}

    		length = dataList[idx++];

    		boolean lenOver127 = (length & 0x80) == 0x80;
            lengthBytes = lenOver127 ? (length & 0x0F) : 1;
            if (lengthBytes > 1) {
            	length = 0;
            	for (int lenIdx = 0; lenIdx < lengthBytes; lenIdx++)
            		length |= (dataList[idx++] & 0xFF) << (8 * (lengthBytes - 1 - lenIdx));
            } else if (lenOver127) {
            	length = dataList[idx++] & 0xFF;
            }
            
            value = new byte[length];
            if (length > 0) {
	    		System.arraycopy(dataList, idx, value, 0, value.length);
	    		idx += value.length;
        	}

    		result.add(value);
    	}
    	
    	return result;
    }
    
	public static String extractStringFromTag(Dictionary<String, byte[]> emvTags, String tag) {
    	byte[] data = emvTags.get(tag);
    	StringBuffer result = new StringBuffer();
    	
    	if (data == null || data.length == 0)
    		return "";
    	
    	for (byte b : data)
    		result.append(String.format("%02X", b));
    	return result.toString();
    }
    
    public static StringResult getRBMAccountType(Context context, String title) {
		return null;
    }

    public static IntResult getRBMAccountTypeInt(Context context, String title) {
		return null;
    }
	
	public static StringResult getSelectionString(Context context, String title, final String[] stringList) {
		final ModalDialog dlg = new ModalDialog(context, title);
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);

		AlertDialog alertDialog = builder
			.setItems(
				stringList,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stringResult = new StringResult(true, stringList[which]);
						dlg.mQuitModal = true;
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stringResult = new StringResult(false, "");
						dlg.mQuitModal = true;
					}
				}
			)
			.create();

		dlg.showAlertDialog(alertDialog);
		return stringResult;
	}

	public static IntResult getSelectionIndex(Context context, String title, final String[] stringList) {
		final ModalDialog dlg = new ModalDialog(context, title);
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);

		AlertDialog alertDialog = builder
			.setItems(
				stringList,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						intResult = new IntResult(true, which);
						dlg.mQuitModal = true;
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						intResult = new IntResult(false, -1);
						dlg.mQuitModal = true;
						dlg.mQuitModal = true;
					}
				}
			)
			.create();

		dlg.showAlertDialog(alertDialog);
		return intResult;
	}
	
	public static StringResult getAmount(Context context, String title, String amount, Drawable icon){
		Resources mRes = context.getResources();

		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.dialog_enterprice, null);
		final AmountEditText priceView = ((AmountEditText) textEntryView.findViewById(R.id.price_amount));

		priceView.setText(Utils.formatCurrency(amount));
		
		final ModalDialog dlg = new ModalDialog(context, mRes.getString(R.string.Print));
		AlertDialog.Builder builder = dlg.prepareBuilder(context, title);
		AlertDialog alertDialog = builder
			.setIcon(icon)
			.setTitle(title)
			.setView(textEntryView)
			.setPositiveButton
			(
				mRes.getString(R.string.Capture),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stringResult = new StringResult(true, priceView.getText().toString());
						dlg.mQuitModal = true;
					}
				}
			)
			.setNegativeButton
			(
				mRes.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stringResult = new StringResult(false, "0");
						dlg.mQuitModal = true;
					}
				}
			)
			.create();
		dlg.showAlertDialog(alertDialog);       			
        
		return stringResult;

	}
	
	
	public static boolean isCreditAccountType_RBM(String accountType){
		return (
				accountType.equals("00")||
		        accountType.equals("30")||
		        accountType.equals("40")				
				);
	}
	
	public static boolean isStringInRangeInclusive(String startRange, String endRange, String value){
		if(value == null || startRange == null || endRange == null)
			return false;

		return (value.compareTo(startRange) >= 0 && value.compareTo(endRange) <= 0); 
	}

	public static boolean isCardInExceptionList(String cardNumber){
		boolean isException = false;

		if(cardNumber != null){

			//replace * with 0
			String cardNumber2 = cardNumber.replace('*', '0');
			
			if(cardNumber2.length() >= 10)
				cardNumber2 = cardNumber2.substring(0, 10);
			
			if(
				isStringInRangeInclusive("5704230000", "5704239999", cardNumber2) ||
				isStringInRangeInclusive("8810160000", "8810169999", cardNumber2) ||
				isStringInRangeInclusive("8800010000", "8800019999", cardNumber2) ||
				isStringInRangeInclusive("8800070000", "8800079999", cardNumber2) ||
				isStringInRangeInclusive("5903090000", "5903099999", cardNumber2) 
				)
			{
				isException = true;
			}
		}

		return isException;
	}
	
	public static byte[] concatByteArrays(byte[] array1, byte[] array2) {
		byte[] resultArray = null;
		if (array1 != null && array2 != null && array1.length > 0 && array2.length > 0) {
			resultArray = new byte[array1.length + array2.length];
			System.arraycopy(array1, 0, resultArray, 0, array1.length);
			System.arraycopy(array2, 0, resultArray, array1.length, array2.length);
		} else if (array1 != null && array1.length > 0) {
			resultArray = array1;
		} else if (array2 != null && array2.length > 0) {
			resultArray = array2;
		}

		return resultArray;
	}

	public static void dumpBytes(String tag, byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		StringBuffer chars = new StringBuffer();
		
		for (int idx = 0; idx < bytes.length; idx++) {
			if (idx % 8 == 0) {
				if (buf.length() > 0)
					Log.d(tag, "Bytes: " + buf.toString() + " " + chars.toString());
				
				buf = new StringBuffer();
				chars = new StringBuffer();
			}
			
			buf.append(String.format("%02X ", bytes[idx]));
			chars.append(String.format("%c", (char) bytes[idx]));
		}
		if (buf.length() > 0)
			Log.d(tag, "Bytes: " + buf.toString() + " " + chars.toString());
	}
	

	public static int getStatusCode(byte[] data){
		
		return getStatusCode(data, true);
		
	}
	

	public static int getStatusCode(byte[] data, boolean hasLRC) {
		int result = -1;
		
		int minLength = hasLRC ? 2 : 1;
		int highOrderOffset = hasLRC ? 3 : 2;
		int lowOrderOffset = hasLRC ? 2 : 1;
		if (data != null && data.length > minLength) {
			result = ((data[data.length - highOrderOffset] & 0xFF) << 8);
			result |= (data[data.length - lowOrderOffset]  & 0xFF);
		}
		
		return result;
	}
}
