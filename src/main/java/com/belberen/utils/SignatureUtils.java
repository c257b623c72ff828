package com.belberen.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignatureUtils
{
	private SignatureUtils() {}

	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			return String.valueOf(value);
		}
	}

	public static String submitSignature(Context context, String confCode, String imageString)
	{
		String retVal = "";

		String address = "/chargeanywheremanager/Signature/SignatureCapture.asp?";

		// Reference Number
		address += "ReferenceNumber=" + encodeParam(confCode);

		// Image data
		address += "&Image=" + encodeParam(imageString);

		// Add in host information
		String hostAddress = Globals.getHostAddress(context);

		String server = "https://" + hostAddress + address;

		System.err.println(server);
		
		// Send the data and obtain the response
		retVal = Utils.sendData(context, server);

		return retVal;
	}
	
	public static boolean deleteSignature(String imageName)
	{
		boolean retVal = true;

		try {
			// Get the local storage path
			String path = Environment.getExternalStorageDirectory().getPath();

			// Build the signature file path
			File file = new File(path + File.separator + "CA",
					imageName + ".dat");

			if (file.exists() == true)
				retVal = file.delete();
		}
		catch (Exception ex) {
			// Failure is only logged in debug mode
			if (Globals.DEBUG == true) {
				Log.d(SignatureUtils.class.getName(),
						"Delete Exception(" + ex.getClass().getName() + "): "
								+ ex.getMessage());
			}
			retVal = false;
		}

		return retVal;
	}

	public static void saveSignature(String imageName, String imageString) 
	{
		try
		{
			// Get the local storage path
			String path = Environment.getExternalStorageDirectory().getPath();

			// Make sure the directory exists
			File file = new File(path + File.separator + "CA", imageName + ".dat");
			File filePath = new File(path + File.separator + "CA");
			if (filePath.exists() == false)
				filePath.mkdirs();

			// Create the file if needed
			if (file.exists() == false)
				file.createNewFile();

			// Open file for output
		    OutputStream fOut = new FileOutputStream(file);

		    try {
		        // Write the string to the file
		        fOut.write(imageString.getBytes());
		        fOut.flush();
		    }
		    finally {
		        fOut.close(); // do not forget to close the stream
		    }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String loadSignature(String imageName)
	{
		// Start with the assumption no signature exists
		String retVal = null;

		try
		{
			// Get the local storage path
			String path = Environment.getExternalStorageDirectory().getPath();

			// Build the signature file path
			File file = new File(path + File.separator + "CA",
					imageName + ".dat");
			if (file.exists() == true) {
				// Open the signature file
				InputStream fIn = new FileInputStream(file);

				// Get the length of the file and reserve space
				int size = fIn.available();
				byte[] buffer = new byte[size];

				// Read the contents
				try {
					fIn.read(buffer);
				}
				finally {
					fIn.close();
				}
				if (buffer != null && buffer.length > 0) {
					retVal = new String(buffer);
				}
			}
		}
		catch (Exception ex) {
			// Any failure leaves the result null
		}

		return retVal;
	}

}
