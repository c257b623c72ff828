package com.belberen.deviceutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class WooSimManager extends PeripheralDevice{

	public static final int loopSize = 1000;

	public static final int CHAR_SET_USA = 0;
	
	public static final int CHAR_SET_SPAIN = 7;
	
	public static final int EAN13 = 67; // 'C'
	
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	
	public static final int MARGIN_WIDTH_IN_PIXELS = 20;
	public static final int DOT_WIDTH = 384;
	
	private static final byte ESC = 0x1B;      // '27'

	private static final byte FF = 0x0C;      // '12'
	
	private static final byte GS = 0x1D;      // '29'

	private static final byte TYPE = 'k';      // '107'

	private static final byte WIDTH = 'w';      // '119'

	private static final byte HEIGHT = 'h';      // '104'
	
	private static final byte[] CMD_PRT_DATA = {ESC, FF };
	
	private static final byte[] CMD_PAGE_MODE = {ESC, 'L'};
	private static final byte[] CMD_STANDARD_MODE = {ESC, 'S'};
	private static final byte[] CMD_FF = {FF};
	
	private static final byte[] CMD_ESCL = {ESC,'L'};
	private static final byte[] CMD_ESCR = {ESC,'R'};
	private static final byte[] CMD_ESCW = new byte[]{ESC,'W',0,0,0,0,100,2,0,1};
	private static final byte[] CMD_ESCO = new byte[]{ESC,'O',0x15,0,0,0};
	private static final byte[] CMD_SPAIN_CHARSET = new byte[]{(byte)ESC,(byte)'R',(byte)CHAR_SET_SPAIN};
	
	/** Barcode module width */
	private static final byte[] CMD_GSW_BARCODE = {29, 'w', 3};

	/** Barcode height in dots */
	private static final byte[] CMD_GSH_BARCODE = {29, 'h', 127};

	private final byte STX = 0x02;
	private final byte ETX = 0x03;
	private final String WOOSIM_INIT_CARD_READ = "\u001BME";
	private final String WOOSIM_STOP_CARD_READ = "\u0004";
	private final String WOOSIM_CARD_READ_HEADER = "\u0002E11\u001c";


	public WooSimManager(Context context, 
													String deviceAddress, 
													PeripheralDeviceListener pdl, 
													boolean verbose, 
													int type )
	{
	
		_deviceAddress = deviceAddress;
		_pdl = pdl;
		_verbose = verbose;
		_context = context;
		
	}
	
	private boolean isInPageMode = false;

	@Override
	protected boolean enableMSR()
	{
		if (_isConnected == false)
		{
			return false;
		}
		if(FeatureManager.isRegistered(_context)){
			Boolean blah = writeData(CMD_SPAIN_CHARSET);
			Log.d("MATT", blah ? "true" : "false");
			String cmd = WOOSIM_INIT_CARD_READ;
			return writeData(cmd.getBytes());
		}
		try
		{
			byte[] cmd = {6};
			return writeData(cmd);
		}
		catch (Exception e)
		{
			if(Globals.DEBUG)
				e.printStackTrace();
			Globals.logMessage(_context, "Enable MSR Error: " + e.getMessage());
		}
		return false;
	}
	
	private int writeSleepTime = 150;

	@Override
	protected void disableMSR()
	{
		if (_isConnected == false)
		{
			return;
		}
		String cmd = WOOSIM_STOP_CARD_READ;
		writeData(cmd.getBytes());
		try
		{
			Thread.sleep(writeSleepTime);
		}
		catch (InterruptedException e)
		{
			if(Globals.DEBUG)
				e.printStackTrace();
		}
	}

	@Override
	protected boolean listenForData()
	{
		boolean result = false;
		try
		{
			boolean keepGoing = true;
			while (inputStream.available() > 0)
			{
				inputStream.read();
			}
			while (keepGoing)
			{
				if (stopListening)
				{
					return true;
				}
				
				byte[] data = getbytes(10);
				if (data != null)
				{
					if(Globals.DEBUG)
					{
						Log.d(getClass().getName(), "dataAvailable");
					}
					
					// got the data, we need to return from here
					CreditCardUtils ccu = new CreditCardUtils();
					if (data[3] == '1')
					{
						// Woosim Swipe Device
						String wStr = new String(data, 0, data.length, "ASCII");
						
						CreditCardUtils.TrackInfo ti = ccu.ParseWoosimCardRead(wStr);
						if(ti.cardNumber.equals("") || ti.expDate.equals(""))
						{
							Globals.logMessage(_context, "Bad Track Data");
							keepGoing = false;
						} else {
							keepGoing = false;
							if(_pdl != null)
								result = _pdl.dataAvailable(ti, this);
						}
					}
					else
					{
						// UniMag Device
						CreditCardUtils.TrackInfo ti = ccu.parseUnimagData(data, false);
						keepGoing = false;
						if(_pdl != null)
							result = _pdl.dataAvailable(ti, this);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Globals.logMessage(_context, "Swipe Parsing Error");
		}
		return result;
	}

	private byte[] getbytes(int timeout)
	{
		byte[] retval = null;

		try
		{
			int pauseCnt = 0;
			boolean stable = false;
			while(!stable)
			{
				int av = inputStream.available();
				if (av > 0)
				{
					byte[] buffer = new byte[av];
					// Read from the InputStream
					inputStream.read(buffer);
					
					retval = Utils.concatByteArrays(retval, buffer);

					if (retval != null && retval.length > 3)
					{
						Log.d(getClass().getName(), "" + av); // debug

						if (retval[3] != '1')
						{
							byte[] blah = new byte[] {retval[2], retval[1]};
							int byteCountInTLE = Integer.parseInt(Utils.byteArrayToString(blah), 16);

							// complete once the announced length matches the received payload
							stable = byteCountInTLE == (retval.length - 6);
						}
					}
				}
				else
				{
					pauseCnt++;
					if (pauseCnt > timeout)
					{
						break;
					}
					Utils.Sleep(10);
				}
			}
		}
		catch (Exception ex)
		{
			if(Globals.DEBUG)
				System.out.println("ex in getbytes()=" + ex.toString());
			ex.printStackTrace();
			Utils.Sleep(10 * timeout);

			retval = null;
		}

		if (retval != null && retval.length > 0)
		{
			return retval;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void print(String s)
	{
		if (_isConnected == false)
		{
			return;
		}
		
		try
		{
			if(Globals.DEBUG)
				Log.d(getClass().getName(), "printing...");
			if (isInPageMode) {
				byte[] cmd = {ESC, 'S'};
				if(Globals.DEBUG)
					Log.d(getClass().getName(), "switching out of page mode");
				writeData(cmd);
				isInPageMode = false;
				Thread.sleep(writeSleepTime);
			}
			writeData(s.getBytes());
			Thread.sleep(writeSleepTime);
		}
		catch (Exception ex)
		{
			if(Globals.DEBUG)
				ex.printStackTrace();
			Globals.logMessage(_context, ex.getMessage());
		}
	}
	
	@Override
	public void printGraphic(byte[] imageData, int width, int height)
	{
		if(isConnected()) {
		  InputStream is = null;
			is = new ByteArrayInputStream(imageData);
			BitmapFactory.decodeStream(is);
			pirntBMPImage(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
		}
	}
	
	public void pirntBMPImage(Bitmap image, int width, int height) {
		if(image == null) {
			System.err.println("pirntBMPImage recieved a null bitmap");
			return;
		}
		
		byte[] data = WooSimManager.bmp2PrintableImage(DOT_WIDTH > width ? (DOT_WIDTH - width) / 2 : 0, 0, width, height , image);
		
		// send the print data
		writeData(WooSimManager.CMD_PAGE_MODE);
		writeData(data);
		writeData(WooSimManager.CMD_STANDARD_MODE);
	}	
	
	public void pirntBMPImage(Bitmap image) {
		if(image == null) {
			System.err.println("pirntBMPImage recieved a null bitmap");
			return;
		}
		
		int x = 0;
		int y = 0;
		int width = image.getWidth();
		int height = image.getHeight();
		
		x = DOT_WIDTH > width ? (DOT_WIDTH - width) / 2 : 0;
		y = 0;
		
		byte[] cmd_esc_w = {ESC, 'W', (byte) (x % 256), (byte) (x / 256), (byte) (y % 256), (byte) (y / 256),
							(byte) (width % 256), (byte) (width / 256), (byte) (height % 256), (byte) (height / 256)};
		
		byte[] data = WooSimManager.bmp2PrintableImage(x, y, width, height , image);
		
		// deallocate bitmap
		image.recycle();
		
		// send the print data
		writeData(WooSimManager.CMD_PAGE_MODE);
		writeData(data);
		writeData(WooSimManager.CMD_STANDARD_MODE);
	}	
	
	public static byte[] bmp2PrintableImage(int x, int y, int width, int height, Bitmap bmpImage) {
		if(width == 0 || height == 0) {
			// empty printing area
			Log.e("WoosimImage", "Printing area has invalid value");
			return null;
		}
		byte xl,xh,yl,yh,wl,wh,hl,hh;
		xl = (byte) (x & 0xff);
		xh = (byte) (x>>8 & 0xff);
		yl = (byte) (y & 0xff);
		yh = (byte) (y>>8 & 0xff);
		wl = (byte) (width & 0xff);
		wh = (byte) (width>>8 & 0xff);
		hl = (byte) (height & 0xff);
		hh = (byte) (height>>8 & 0xff);
		byte[] ESC_W = new byte[] {ESC,(byte)'W', xl,xh,yl,yh,wl,wh,hl,hh };
		ByteArrayBuffer baBuffer = new ByteArrayBuffer(1024);
		
		baBuffer.append(ESC_W, 0, ESC_W.length);

		byte[] x4Imgs = convertBMPtoX4image(bmpImage);
		
		int w = bmpImage.getWidth();
		int h = bmpImage.getHeight();
		
		int linebytes = w/8 + ( (w % 8 == 0) ? 0 : 1 );
		
		int t = 0;
		for(t=0; t<h/0xff; t++) {
			baBuffer.append((byte)0x18);
			byte[] ESC_X4 = new byte[] {ESC,(byte)'X','4', (byte)linebytes, (byte)0xff};
			baBuffer.append(ESC_X4, 0, ESC_X4.length);
			baBuffer.append(x4Imgs, linebytes*0xff*t, linebytes*0xff);
			baBuffer.append(CMD_PRT_DATA, 0, CMD_PRT_DATA.length);
		}

		if(h%0xff != 0) {
			baBuffer.append((byte)0x18);
			byte[] ESC_X4 = new byte[] {ESC,(byte)'X','4', (byte)linebytes, (byte)(h%0xff)};
			baBuffer.append(ESC_X4, 0, ESC_X4.length);
			baBuffer.append(x4Imgs, linebytes*0xff*t, linebytes*(h%0xff));
			baBuffer.append(CMD_PRT_DATA, 0, CMD_PRT_DATA.length);
		}

		return baBuffer.toByteArray();
	}
	
	private static byte[] convertBMPtoX4image(Bitmap bmpImage) {
		int w = bmpImage.getWidth();
		int h = bmpImage.getHeight();
		int linebytes = w/8 + ( (w % 8 == 0) ? 0 : 1 );
		
		int[] Pixels = new int[w*h];

		bmpImage.getPixels(Pixels, 0, w, 0, 0, w, h);

		byte[] X4Imgs = new byte[linebytes * h];
		
		//Converting the image data to X4 image form. 
		Arrays.fill(X4Imgs, (byte)0);
		for(int y=0; y<h; y++) {
			for(int x=0; x<w; x++) {
				int byte_count = x/8;
				int bit_count = x%8;
				int target_pixel = Pixels[y*w+x];
				int index = y*linebytes+byte_count;
				if(Color.red(target_pixel) < 224 && Color.green(target_pixel) < 224 && Color.blue(target_pixel) < 224) 
					X4Imgs[index] |= 1<<(7-bit_count);
			}
		}
		return X4Imgs;
	}	
	
	private void modifyPageLayout (int start_x, int start_y, int page_width, int page_height)
	{
		if (start_x < 0)
		{
			start_x = 0;
		}
		if (start_y < 0)
		{
			start_y = 0;
		}
		byte[] cmd  = {ESC, 'L'};
		byte[] data = {ESC,'W',(byte)(start_x%256), (byte)(start_x/256), (byte)(start_y%256), (byte)(start_y/256),
				(byte)(page_width%256), (byte)(page_width/256), (byte)(page_height%256), (byte)(page_height/256)};
		
		try
		{
			writeData(cmd);
			Thread.sleep(writeSleepTime);
			writeData(data);
			Thread.sleep(writeSleepTime);
		}
		catch (Exception ex)
		{
			if (Globals.DEBUG)
			{
				ex.printStackTrace();
			}
		}
		isInPageMode = true;
	}

	@Override
	public int getCharsPerLine() {
		return WOOSIM_MAX_CHARS_PER_LINE;
	}

	@Override
	public int getDeviceIndex() {
		return 3;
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
	public boolean isE2ECapable() {
		return true;
	}
	
	private final int WOOSIM_MAX_CHARS_PER_LINE = 42;
	
	@Override
	public void getSerialNumberFromPeripheral() {
		// do nothing
	}

	@Override
	public void performCompleteRKI(Activity _eVM) {
		// do nothing
	}

	@Override
	public void printBarcode(String upc) {
		
		String upcA = upc;
		int i = (upcA.length() == 13)?1:0;
		if(i==1)
		{
			String firstfit = upcA.substring(0,1);
			String lastfit = upcA.substring(1, 12);
			upcA = firstfit + lastfit;
		}
		
		//ESC L
		//ESC W xL xH yL yH dxL dxH dyL dyH
		//ESC O
		//GS w n
		//GS h n
		//GS k m n
		writeData(CMD_ESCL);
		writeData(CMD_ESCW);
		writeData(CMD_ESCO);
		writeData(CMD_GSW_BARCODE);
		writeData(CMD_GSH_BARCODE);
		byte[] cmd2 = new byte[]{29,'k',EAN13,(byte) upcA.length()};
		writeData(cmd2);
		
		byte[] upcB = upcA.getBytes();	
		writeData(upcB);	
		writeData(CMD_FF);	
	}
	
	@Override
	public void preparePrintBytes() {
		// re-save the raw merchant logo as PNG
		InputStream fis = null;

		try {
			String fileName = "merchantp";
			fis = _context.openFileInput(fileName + "_raw.png");
			Bitmap merchantLogoBMP = BitmapFactory.decodeStream(fis);

			if(merchantLogoBMP != null) {
				FileOutputStream fos = _context.openFileOutput(fileName, 0);
				merchantLogoBMP.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				DeviceUtils.merchantLogo = null;
				Globals.updateSetting(_context, "MerchantLogoWidth", "1");
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting merchant logo images for WooSimManager - " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					
				}
				fis = null;
			}
		}
		
		// re-save the raw reseller logo as PNG
		try {
			String fileName = "resellp";
			fis = _context.openFileInput(fileName + "_raw.png");
			Bitmap resellerLogoBMP = BitmapFactory.decodeStream(fis);

			if(resellerLogoBMP != null) {
				FileOutputStream fos = _context.openFileOutput(fileName, 0);
				resellerLogoBMP.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Globals.updateSetting(_context, "ResellerLogoWidth", "1");
				DeviceUtils.resellerLogo = null;
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting reseller logo images for WooSimManager - " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					
				}
				fis = null;
			}
		}
		
		// save the powered-by logo resource as PNG
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
				 options.inScaled = false;
			String fileName = "poweredbylogo";
			Bitmap poweredByLogoBMP = BitmapFactory.decodeResource(_context.getResources(), R.drawable.poweredbylogo, options);

			FileOutputStream fos = _context.openFileOutput(fileName, 0);
			poweredByLogoBMP.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			Globals.updateSetting(_context, "PoweredByLogoWidth", "1");
			DeviceUtils.poweredByLogo = null;
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting poweredby images for WooSimManager - " + e.getMessage());
		}
	}

	@Override
	public String getE2ETransactionKeyScheme() {
		return "1";
	}

	@Override
	public String getE2EAlgorithm() {
		return "1";
	}

	@Override
	public void startEMVTransaction(int iAmountInCents, byte transactionType) {
		// DO NOTHING
	}

	@Override
	public void continueEMVTransaction(EMVOnlineAuthResponse emvOnlineAuthResponse) {
		// DO NOTHING
		
	}
	
	@Override
	public void sendAbortMessage() {
		
	}
	
	@Override
	public void sendAbortCommand() {
		
	}
	
	@Override
	public void sendIdleMessage() {
		
	}
	
	@Override
	public void sendTextMessage(String strDisplay) {
		
	}
	
}
