/*
 * Sends a signature to a server and keeps signature bytes in files named <id>.dat under a CA
 * folder in external storage. submitSignature reads two big-endian ints from the data and
 * Base64-encodes the whole array. It then builds a request string of tag-wrapped fields and hands
 * it to Utils.sendData, returning that call's result unchanged. saveSignature, loadSignature and
 * deleteSignature each build the same file path on their own and share no state, so a signature
 * saved under an id is read or removed by passing that same id.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belberen.utils.Base64;
import com.belberen.utils.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SignatureUtils {

    

	private SignatureUtils() 
	{ 
	}


	public static String submitSignature(Context context, String ReferenceNumber, byte[] myData)
	{


		// Combines bytes 16–19 into a big-endian int; each shift is masked because Java bytes are
		// signed, e.g. byte 0xE0 (-32) shifted by 0 gives 0xFFFFFFE0 and the 0xff mask leaves 224.
		// The array must hold at least 24 bytes or this throws.
		int x = ((myData[16]) << 24) & 0xff000000 | ((myData[17]) << 16) & 0x00ff0000 | ((myData[18]) << 8) & 0x0000ff00 | ((myData[19]) << 0) & 0x000000ff;
		// Same decoding, applied to bytes 20–23.
		int y = ((myData[20]) << 24) & 0xff000000 | ((myData[21]) << 16) & 0x00ff0000 | ((myData[22]) << 8) & 0x0000ff00 | ((myData[23]) << 0) & 0x000000ff;



		char[] c = Base64.encode(myData, myData.length);
		StringBuffer sb = new StringBuffer();
		sb.append(c);

		String b64Data = sb.toString();
		String serverURI = Globals.getHostAddress(context);

		StringBuffer sb2 = new StringBuffer();

		sb2.append("https://" + serverURI + "/chargeanywheremanager/Signature/SignatureCapture.asp?");
		sb2.append("<2>1317</2>");
		sb2.append("<BI>" + ReferenceNumber + "</BI>");
		sb2.append("<EA>2</EA>");
		sb2.append("<EB>" + b64Data + "</EB>");
		sb2.append("<EC>" + x+ "</EC>");
		sb2.append("<ED>" + y + "</ED>");

		System.err.println(sb2.toString());
		String response = Utils.sendData(context, sb2.toString());

		return response;


	}

	/**
	 * Returns false when the delete fails or throws. A missing file returns true.
	 */
	public static boolean deleteSignature(String signatureId)
	{
		boolean result = true;
		try
		{
			String root = Environment.getExternalStorageDirectory().getPath();
	
			File file = new File(root + File.separator  + "CA", signatureId + ".dat");
	
			if(file.exists())
				result = file.delete();
		}
		catch (Exception e)
		{

			if(Globals.DEBUG)
			{
				Log.d(SignatureUtils.class.getName(), "Delete Exception(" + e.getClass().getName() + "): " + e.getMessage());
			}
			result = false;
		}
		
		return result;
	}

	public static void saveSignature(String signatureId, byte[] imageData)
	{


		try
		{

			String root = Environment.getExternalStorageDirectory().getPath();

			File file = new File(root + File.separator  + "CA", signatureId + ".dat");
			File destinationDirectory = new File(root + File.separator  + "CA");

			// The folder is created before the file so that createNewFile and the output stream
			// can succeed on the first save.
			if(!destinationDirectory.exists())
			{
				destinationDirectory.mkdirs();
			}

			if (!file.exists())
			{
				file.createNewFile();
			}	


			// Opening the stream truncates an existing file, so a save replaces any earlier
			// signature stored under the same id.
			OutputStream fOut = new FileOutputStream(file);

			try
			{
				fOut.write(imageData);
				fOut.flush();
			}
			finally
			{
				fOut.close();
			}

		} catch (Exception e)
		{
			// Errors are only printed; the caller gets no result that tells it the save failed.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing or empty, or on any exception. Bytes are decoded as
	 * ISO-8859-1, one char per byte.
	 */
	public static String loadSignature(String signatureId)
	{

		String result = null;

		try
		{
			String root = Environment.getExternalStorageDirectory().getPath();
	
			File file = new File(root + File.separator  + "CA", signatureId + ".dat");
			byte[] buffer;
	
			if(!file.exists())
				return result;
			
			InputStream fIn = new FileInputStream(file);
			try
			{
				int size = fIn.available();//How much data there will be.
				buffer = new byte[size];
				
				fIn.read(buffer);
			}
			finally
			{
				fIn.close();
			}
	
			if(buffer == null || buffer.length == 0)
				return result;
	
			result = new String(buffer, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		catch (Exception e)
		{
			//Allow to return null string
		}

		return result;

	}


}
