package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.InputStream;

/**
 * The Class SH2000Manager.
 */
public class SH2000Manager extends PeripheralDevice {
	
	/** The Constant MARGIN_WIDTH_IN_PIXELS. */
	public static final int MARGIN_WIDTH_IN_PIXELS = 20;
	
	/** The loop size. */
	public static final int loopSize = 1000;
	
	/** The Constant SLEEP_PER_LINE. */
	private static final int SLEEP_PER_LINE = 83;
	
	/** The ETX. */
	private final String ETX = "\r\n";
	
	/** The SH2000 max chars per line. */
	private final int SH2000_MAX_CHARS_PER_LINE = 32;
	
	/** The Constant PRINTABLE_WIDTH_IN_PIXELS. */
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	
	/** The write sleep time. */
	private int writeSleepTime = 150;

	/**
	 * Instantiates a new sH2000 manager.
	 *
	 * @param context the context
	 * @param address the address
	 * @param pdl the pdl
	 * @param verbose the verbose
	 * @param deviceIndex the device index
	 */
	public SH2000Manager(Context context, String address, PeripheralDeviceListener pdl, boolean verbose, int deviceIndex) {
		_deviceAddress = address;
		_pdl = pdl;
		_verbose = verbose;
	
		_context = context;
	}

	/**
	 * Enable msr.
	 *
	 * @return true, if successful
	 */
	protected boolean enableMSR() {
		boolean result = false;
		
		if (Globals.DEBUG)
			Log.d(getClass().getName(),"enableMSR()");
		
		if (_isConnected)
		{
			try
			{
				byte[] myData = new byte[1];
				myData[0] = 0x06;
				if (writeData(myData))
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				if (Globals.DEBUG)
					e.printStackTrace();
				
				Globals.logMessage(_context, "Enable MSR Error: " + e.getMessage());
			}
		}
		return result;		
	}

	/**
	 * Disable msr.
	 */
	protected void disableMSR() {
		// Intentionally left blank

	}

	/**
	 * Listen for data.
	 *
	 * @return true, if successful
	 */
	protected boolean listenForData() {
		boolean bResult = true;

		try {
			while (inputStream.available() > 0) {
				// Clear out the reader
				inputStream.read();
			}

			while (!stopListening) {
				byte[] magstripeData = getbytes(10);

				if (magstripeData != null) {
					String magstripeDataString = new String(magstripeData);
					if (magstripeDataString.indexOf(ETX) != -1) {

						String tmpSwipeData = magstripeDataString.substring(0, magstripeDataString.indexOf(ETX));

						String swipeData = "";
						int length = tmpSwipeData.length();

						// Loop through the data to remove the '\0'
						for (int i = 0; i < length; i++) {
							if (tmpSwipeData.charAt(i) != '\u0000')
								swipeData = swipeData + tmpSwipeData.charAt(i);
						}

						if (Globals.DEBUG)
							Log.d(getClass().getName(), "data = " + swipeData);

						if (Globals.DEBUG)
							Log.d(getClass().getName(), "dataAvailable");

						new CreditCardUtils();
						CreditCardUtils.TrackInfo trackInformation = new CreditCardUtils.TrackInfo();
						trackInformation.parseTrackData(swipeData);
						String cardNumber = trackInformation.cardNumber;
						String expDate = trackInformation.expDate;

						if (cardNumber.equals("") || expDate.equals("")) {
							Globals.logMessage(_context, "Bad Track Data");
							return false;
						} else {
							if (_pdl != null) {
								bResult = _pdl.dataAvailable(trackInformation, this);
								return bResult;
							}
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Swipe Parsing Error");
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Customized method to read wait for incoming data
	 *
	 * @param timeout the timeout
	 * @return byte[]
	 */
	private synchronized byte[] getbytes(int timeout)
	{
		byte[] bTempBuffer = new byte[256];
		int iNumBytes = 0;
		byte[] bReturn;
		
		try
		{		
			int tempCount = 0;
			while (true)
			{					
				if (inputStream.available()>0)
				{
					byte tempInput = (byte)inputStream.read();
					if (tempInput != -1) // If he has data, read it in
					{
						if (iNumBytes >= bTempBuffer.length)
						{
							return null;
						}
						bTempBuffer[iNumBytes++] = tempInput;
						
						String swipeData = new String(bTempBuffer);
						if (Globals.DEBUG) 
							Log.d(getClass().getName(), "tempString = " + swipeData);

						if(swipeData.indexOf(ETX)>-1) // Found end of string.
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
				else
				{
					tempCount++;
					if (tempCount > timeout)
					{
						return null;
					}
					
					Utils.Sleep(10);
				}
			}
		} 
		catch (Exception ex) 
		{
			if (Globals.DEBUG)
				System.out.println("ex in getbytes()="+ex.toString());
			ex.printStackTrace();
			Utils.Sleep(10 * timeout);
			return null;
		}

		if(iNumBytes>0) // If he hasnt read anything, just return a null (error)
		{
			bReturn = new byte[iNumBytes];
			System.arraycopy(bTempBuffer, 0, bReturn, 0, iNumBytes);
			return bReturn;
		}

		return null;
	}
	
	public synchronized boolean isE2ECapable() {
		return false;
	}

	/**
	 * Intentionally left blank.
	 */
	public synchronized void getSerialNumberFromPeripheral() {
	

	}

	/**
	 * Prints the.
	 *
	 * @param data the data
	 */
	@Override
	public void print(String data) {
		if (_isConnected) {
			long sleepPerf = writeSleepTime;

			try {
				String[] strArray = data.split("\n");

				sleepPerf = strArray.length * SLEEP_PER_LINE;
			} catch (Exception e) {
			}
			
			writeData(new byte[] {0x1b, 0x74, 0x10});

			try {
				if (Globals.DEBUG)
					Log.d(getClass().getName(), "printing...");
				
				byte[] bytes;
				try {
					bytes = data.getBytes("windows-1252"); // windows-1252 or
															// ISO-8859-1
				} catch (Exception e) {
					bytes = data.getBytes();
				}
				writeData(bytes);

				if (Globals.DEBUG)
					System.out.println(ByteConvert.buf2String("text print", data.getBytes()));

				Thread.sleep(sleepPerf);
			} catch (Exception e) {
				e.printStackTrace();
				Globals.logMessage(_context, e.getMessage());
			}
		}
	}


	@Override
	public void printGraphic(byte[] graphic, int width,int height) {
		if (isConnected()) {
			
			byte[] header = new byte[] { 0x1D, 0x76, 0x30, 0x30, (byte) (width%256), (byte) (width/256), (byte) (height%256), (byte)(height/256) };
			byte[] totalData = new byte[header.length + graphic.length];
			System.arraycopy(  header, 0, totalData, 0, header.length );
			System.arraycopy(  graphic, 0, totalData, header.length, graphic.length );
			try {
				writeData(totalData, 0, totalData.length);
				Thread.sleep( (long)(SLEEP_PER_LINE * Math.ceil(height/8.0)) );
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	public int getCharsPerLine() {
		return SH2000_MAX_CHARS_PER_LINE;
	}

	@Override
	public void printBarcode(String data) {
		
	}
	
	@Override
	public int getDeviceIndex() {
		return 7;
	}
	
	@Override
	public int getConnectionType() {
		return 0;
	}

	@Override
	public boolean isMsrCapable() {
		return true;
	}

	@Override
	public boolean isPrinterCapable() {
		return true;
	}
	
	@Override
	public boolean isTaxiMeterCapable() {
		return false;
	}

	@Override
	public String getE2ETransactionKeyScheme() {
		return null;
	}

	@Override
	public String getE2EAlgorithm() {
		return null;
	}

	
	public void preparePrintBytes()
	{
		InputStream logoStream = null;
		Bitmap logo;
		byte[] bImgBytes;
		
		try {
			
			String fileName = "merchantp";
			logoStream = _context.openFileInput(fileName + "_raw.png");
	        logo=BitmapFactory.decodeStream(logoStream);
			
			if (logo != null) {				
				bImgBytes = Utils.convertLogo2Byte(logo);
				Utils.writeBytesToFile(_context, bImgBytes, "merchantp");
				DeviceUtils.merchantLogo = bImgBytes;
				Globals.updateSetting(_context, "MerchantLogoWidth", bImgBytes.length/logo.getHeight()+"");
			}
			
		} catch (Exception exception) {
			Globals.logMessage(_context, "Error converting merchant logo images for SH2000Manager - " + exception.getMessage());
		} finally {
			try {
				logoStream.close();
			} catch (Exception e1) {
			}
		}
		
		logoStream = null;
		
		try {
			String fileName = "resellp";
			logoStream = _context.openFileInput(fileName + "_raw.png");
	        logo=BitmapFactory.decodeStream(logoStream);
			
			if (logo != null) {
				bImgBytes = Utils.convertLogo2Byte(logo);

				Utils.writeBytesToFile(_context, bImgBytes, "resellp");
				DeviceUtils.resellerLogo = bImgBytes;
				Globals.updateSetting(_context, "ResellerLogoWidth", bImgBytes.length/logo.getHeight()+"");
			}
		} catch (Exception exception) {
			Globals.logMessage(_context, "Error converting reseller logo images for SH2000Manager - " + exception.getMessage());
		} finally {
			try {
				logoStream.close();
			} catch (Exception e1) {
			}
		}
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
			{
				options.inScaled = false;
			}
			logo = BitmapFactory.decodeResource(_context.getResources(), R.drawable.poweredbylogo, options);
			
			bImgBytes = Utils.convertLogo2Byte(logo);

			Utils.writeBytesToFile(_context, bImgBytes, "poweredbylogo");
			DeviceUtils.poweredByLogo = bImgBytes;
			Globals.updateSetting(_context, "PoweredByLogoWidth", bImgBytes.length/logo.getHeight()+"");
		}
		catch (Exception e) 
		{
			Globals.logMessage(_context, "Error converting poweredby images for SH2000Manager - " + e.getMessage());
		}
	}
}
