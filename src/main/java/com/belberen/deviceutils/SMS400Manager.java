/*
 * Drives a serial peripheral that both reads magnetic stripe cards and prints. Card reading is
 * armed by enableMSR. Then listenForData drains stale input and calls getbytes, which frames a
 * reply between the 0x02 and 0x03 bytes, before handing parsed track data to the listener. Text
 * goes out through print and images through printGraphic, which first puts the printer into page
 * mode via modifyPageLayout; the shared isInPageMode flag makes the next print call leave page
 * mode first. Nearly every command write is followed by a writeSleepTime pause, and
 * preparePrintBytes converts stored logo images into printer bytes ahead of printing.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.InputStream;

public class SMS400Manager extends PeripheralDevice
{
	/**
	 * Upper bound on bytes per image chunk in printGraphic; a chunk holds as many whole rows as
	 * fit, so a 48-byte row gives 1000 / 48 = 20 rows, or 960 bytes.
	 */
	public static final int loopSize = 1000;

    private final byte STX = (byte) 0x02;
    private final byte ETX = (byte) 0x03;
    private final String WOOSIM_INIT_CARD_READ = "";
    private final String WOOSIM_STOP_CARD_READ = "";
    private final String WOOSIM_CARD_READ_HEADER = "";
    private final int WOOSIM_MAX_CHARS_PER_LINE = 42;
    /**
     * Set by modifyPageLayout and cleared by print, which sends the leave-page-mode sequence
     * before any text while this is true.
     */
    private boolean isInPageMode = false;
    /**
     * Milliseconds to pause after most device writes; printGraphic waits twice this after each
     * full image chunk.
     */
    private int writeSleepTime = 150;
    
    /**
     * Printer line width in pixels, used both as the page-mode width and to center narrow logos in
     * printGraphic.
     */
    public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
    public static final int MARGIN_WIDTH_IN_PIXELS = 20;
	
	public SMS400Manager(Context context, String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int socketType)
	{
        _deviceAddress = deviceAddress;
        _pdl = pdl;
        _verbose = verbose;
        _context = context;
	}

	
	/* #################################### MSR Functions #################################### */
	
	@Override
	protected boolean enableMSR()
	{
        // Stays false unless connected and the chosen command write reports success; registered
        // installs send the card-read start string, others a single byte instead.
        boolean rv = false;
        if (_isConnected)
        {
        	if (FeatureManager.isRegistered(_context))
        	{
        		String str = WOOSIM_INIT_CARD_READ;
                if (writeData(str.getBytes()))
                {
                    rv = true;
                }
        	}
        	else
        	{
        		try
        		{
        			if (writeData(new byte[] {6}))
        				rv = true;
        		}
        		catch (Exception ex)
        		{
                    if (Globals.DEBUG)
                        ex.printStackTrace();
        			Globals.logMessage(_context, "Enable MSR Error: " + ex.getMessage());
        		}
        	}
        }
        return(rv);
	}
	
	@Override
	protected void disableMSR()
	{
		if (_isConnected)
		{
			String str = WOOSIM_STOP_CARD_READ;
			writeData(str.getBytes());
            try
            {
                // Pause after the stop command so a following write is not sent straight after it.
                Thread.sleep(writeSleepTime);
            } catch (InterruptedException e)
            {
                if (Globals.DEBUG)
                    e.printStackTrace();
            }
        }
	}
	
	@Override
	protected boolean listenForData()
	{		
		try 
		{
            boolean rv = true;
            // Discards bytes already waiting so leftovers from an earlier exchange are not parsed
            // as this swipe.
            while (inputStream.available() > 0)
            {
                inputStream.read();
            }
            int headerLength = WOOSIM_CARD_READ_HEADER.length();
                                       
			// Each pass waits about 100 ms for a frame (10 ticks of 10 ms); a null frame just
			// loops again until stopListening is set.
			while (!stopListening)
			{
				byte[] msrCardData = getbytes(10);
				if (msrCardData != null)
                {
					String dataString = new String(msrCardData);
					if (dataString.indexOf("") != -1 && dataString.indexOf("") != -1)
	    			{			    
		    			dataString = dataString.substring(headerLength, dataString.indexOf(""));
		    			String data = "";
		    			// Removes NUL characters so the track parser sees only the card text.
		    			for (int i = 0; i < dataString.length(); i++) 
		    			{
							if (dataString.charAt(i) != '\0')
							{
								data += dataString.charAt(i);
							}
						}
		    			
		    			if (Globals.DEBUG)
		    			{
			    			Log.d(getClass().getName(), "data = " + data);
		    				Log.d(getClass().getName(), "dataAvailable");
		    			}

			    		new CreditCardUtils();
			    		CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			    		trackInfo.parseTrackData(data);
			    		// A swipe counts only if both card number and expiry were parsed;
			    		// otherwise the method logs and returns false, which ends listening.
			    		if (!trackInfo.cardNumber.equals("") && !trackInfo.expDate.equals(""))
			    		{
			    			if (_pdl != null)
			    			{
			    				// The listener's answer becomes the result, and the loop ends
			    				// after the first accepted swipe either way.
			    				if (!_pdl.dataAvailable(trackInfo, this))
			    				{
			    					rv = false;
			    				}
			    				return(rv);
							}
			    			else
			    			{
			    				return(false);
			    			}
			    		}
	                    else
			    		{
	                        Globals.logMessage(_context, "Bad Track Data");
			    			return(false);
			    		}
					}
	    		}
			}
            return(rv);
		}
		catch (Exception e) 
    	{
            // Any exception, including stream errors, ends listening with false after a log entry.
            Globals.logMessage(_context, "Swipe Parsing Error");
        }
        return(false);
	}

	/**
	 * Reads one frame: bytes before 0x02 are discarded, then bytes from 0x02 through 0x03
	 * inclusive are collected and returned as a trimmed copy. The timeout counts idle 10 ms
	 * sleeps, so 10 allows about 100 ms of silence; the counter resets when 0x02 arrives but not
	 * per byte after it, so the whole frame shares one budget. Returns null on timeout or error.
	 */
	private synchronized byte[] getbytes(int timeout)
	{
		try
		{
			// Holds at most 256 bytes; a longer frame throws and ends in the catch block,
			// returning null.
			byte[] readBytes = new byte[256];
			int readIndex = 0;
			int timeoutCounter = 0;

			while (true)
			{
				if (inputStream.available() > 0)
				{
					byte bb = (byte) inputStream.read();
					if (bb == (byte) 0x02)
					{
						readBytes[readIndex++] = (byte) 0x02;
						timeoutCounter = 0;

						while (true)
						{
							if (inputStream.available() > 0)
							{
								bb = (byte) inputStream.read();
								if (bb == -1)
									break;
								
								readBytes[readIndex++] = bb;

								if (bb == (byte) 0x03)
									break;
							}
							else
							{
								if (++timeoutCounter > timeout)
									return null;
								Utils.Sleep(10);
							}
						}
						break;
					}
				}
				else
				{
					if (++timeoutCounter > timeout)
						return null;
					Utils.Sleep(10);
				}
			}

			if (readIndex > 0)
			{
				byte[] returnData = new byte[readIndex];
				System.arraycopy(readBytes, 0, returnData, 0, readIndex);
				return(returnData);
			}
			return null;
		}
		catch (Exception ex)
		{
			if (Globals.DEBUG)
				System.out.println("ex in getbytes()=" + ex.toString());
			ex.printStackTrace();
			// Backs off 10 * timeout ms (100 ms for the listener's call) before returning null, so
			// a failing stream is not polled in a tight loop.
			Utils.Sleep(10 * timeout);
			return null;
		}
	}
	
	@Override
	public synchronized boolean isE2ECapable()
	{
		return(false);
	}
	
	@Override
	public synchronized void getSerialNumberFromPeripheral()
	{
	}
	
	/* #################################### Printer Functions #################################### */
	
	@Override
	public String getE2ETransactionKeyScheme()
	{
		return(null);
	}
	
	@Override
    public String getE2EAlgorithm()
	{
		return(null);
	}

	@Override
	public void print(String str)
	{
		if (_isConnected)
		{
			try 
			{
                if (Globals.DEBUG)
                    Log.d(getClass().getName(), "printing...");
                // A preceding printGraphic leaves the printer in page mode; it is switched out
                // once here and the flag cleared so later prints skip this step.
                if (isInPageMode) 
                {
                    byte[] raw = {0x1b, 0x53};
                    if (Globals.DEBUG)
                        Log.d(getClass().getName(), "switching out of page mode");
                    writeData(raw);
                    isInPageMode = false;
                    Thread.sleep(writeSleepTime);
                }
                writeData(str.getBytes());
                Thread.sleep(writeSleepTime);
			} 
			catch (Exception e) 
			{
				if (Globals.DEBUG)
				{
					e.printStackTrace();
				}
				// Write or sleep failures are logged, not rethrown, so callers cannot tell that a
				// print failed.
				Globals.logMessage(_context, e.getMessage());
			}
		}
	}
	
    /**
     * Converts the logo images into the printer's graphic bytes and stores them.
     */
    @Override
    public void preparePrintBytes()
    {
        InputStream is = null;
        try
        {
        	// Get the merchant logo image
            String sourceMerchantFilename = "merchantp";
            is = _context.openFileInput(sourceMerchantFilename + "_raw.png");
            Bitmap bm = BitmapFactory.decodeStream(is);
            if (bm != null)
            {
            	byte[] bytes = Utils.convertLogo2Byte(bm);
                // Bytes per image row, e.g. 1200 bytes for a 50-pixel-high logo gives 24; it is
                // stored as text in settings.
                int logoWidth = bytes.length / bm.getHeight();

                Utils.writeBytesToFile(_context, bytes, sourceMerchantFilename);

                DeviceUtils.merchantLogo = bytes;
                Globals.updateSetting(_context, "MerchantLogoWidth", "" + logoWidth);
            }
        } 
        catch (Exception e)
        {
            Globals.logMessage(_context, "Error converting merchant logo images for BlueBambooP25Manager - " + e.getMessage());
        }
        finally
        {
            // is stays null when openFileInput throws; the resulting exception from close is
            // swallowed along with any other close error.
            try { is.close(); } catch (Exception e){}
        }
        is = null;
        
        // Each logo is converted in its own try block, so a missing merchant file does not stop
        // the reseller or powered-by logo.
        try
        {
        	// Get the reseller logo image
            String sourceResellerFilename = "resellp";
            is = _context.openFileInput(sourceResellerFilename + "_raw.png");
            Bitmap bm = BitmapFactory.decodeStream(is);
            if (bm != null)
            {
            	byte[] bytes = Utils.convertLogo2Byte(bm);

            int logoWidth = bytes.length / bm.getHeight();

                Utils.writeBytesToFile(_context, bytes, sourceResellerFilename);
                
                DeviceUtils.resellerLogo = bytes;
                Globals.updateSetting(_context, "ResellerLogoWidth", "" + logoWidth);
            }
        } 
        catch (Exception e)
        {
            Globals.logMessage(_context, "Error converting reseller logo images for BlueBambooP25Manager - " + e.getMessage());
        }
        finally
        {
            try { is.close(); } catch (Exception e){}
        }
        
        try
        {
        	// Get the powered-by logo image
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Turns off density scaling so the bundled drawable keeps its pixel size before
        	// conversion.
        	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
        		options.inScaled = false;
            Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), R.drawable.poweredbylogo, options);
        	byte[] bytes = Utils.convertLogo2Byte(bm);
            int logoWidth = bytes.length / bm.getHeight();

            Utils.writeBytesToFile(_context, bytes, "poweredbylogo");

            DeviceUtils.poweredByLogo = bytes;
            Globals.updateSetting(_context, "PoweredByLogoWidth", "" + logoWidth);
    	} 
    	catch (Exception e)
    	{
    		Globals.logMessage(_context, "Error converting poweredby images for BlueBambooP25Manager - " + e.getMessage());
    	}
    }
    
    @Override
    public void printBarcode(String cardNumber){
    }
    
    @Override
    public void printGraphic(byte[] bLogo, int wlogo, int hlogo)
    {
    	if (isConnected()) 
    	{
            int i = 0;
            // Rows per chunk, so wlogo must be positive; e.g. wlogo 48 gives 20 rows, 960 bytes
            // per chunk.
            int wlines = loopSize / wlogo;
            byte[] dataByte = new byte[wlines * wlogo];
            // Logos under 25 bytes (200 pixels) wide are centered: wlogo 20 is 160 pixels, (405 -
            // 160) / 2 - 20 = 102; wider ones start at 0. Height rounds hlogo up past the next
            // multiple of 8 and adds 8, so 100 gives 4 + 100 + 8 = 112, and 96 gives 8 + 96 + 8 =
            // 112.
            if (wlogo < 25)
            {
            	modifyPageLayout(((PRINTABLE_WIDTH_IN_PIXELS - (wlogo  * 8)) / 2) - MARGIN_WIDTH_IN_PIXELS, 0, PRINTABLE_WIDTH_IN_PIXELS, (8 - (hlogo % 8)) + hlogo + 8);
            }
            else
            {
            	modifyPageLayout(0, 0, PRINTABLE_WIDTH_IN_PIXELS, (8 - (hlogo % 8)) + hlogo + 8);
            }
            try 
			{
				Thread.sleep(writeSleepTime);
			} 
            catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
            // Sends full chunks only while a later chunk still starts before the end; the last
            // piece, full or partial, always goes out after the loop. With 2400 bytes and 960-byte
            // chunks, two chunks go here and 480 bytes (10 rows) go after.
            while (((i + 1) * wlines * wlogo) < bLogo.length) 
            {
                System.arraycopy(bLogo, i * wlines * wlogo, dataByte, 0, wlines * wlogo);
                // Chunk header carries the row width in bytes and the row count, each as a single
                // byte.
                byte[] prefix = {0x1b, 0x58, 0x34, (byte) wlogo, (byte) wlines};
                byte[] toWrite = new byte[prefix.length + dataByte.length];
                System.arraycopy(prefix, 0, toWrite, 0, prefix.length);
                System.arraycopy(dataByte, 0, toWrite, prefix.length, dataByte.length);
                try 
                {
                    writeData(toWrite, 0, toWrite.length);
                    Thread.sleep(writeSleepTime * 2);
                } 
                catch (Exception e) 
                {
                    if (Globals.DEBUG)
                        e.printStackTrace();
                }
                i++;
            }
            // For non-empty bLogo, end is between 1 and a full chunk, and its row count is sent as
            // end / wlogo.
            int end = bLogo.length - i * wlines * wlogo;
            System.err.println("end = " + end);
            System.arraycopy(bLogo, i * wlines * wlogo, dataByte, 0, end );
            byte[] prefix = {0x1b, 0x58, 0x34, (byte) wlogo, (byte) (end / wlogo)};
            byte[] toWrite = new byte[prefix.length + end];
            System.arraycopy(prefix, 0, toWrite, 0, prefix.length);
            System.arraycopy(dataByte, 0, toWrite, prefix.length, end);
            try 
            {
            	writeData(toWrite, 0, toWrite.length);
            	Thread.sleep(writeSleepTime);
            } 
            catch (Exception e) 
            {
                if (Globals.DEBUG)
                    e.printStackTrace();
            }
            try
            {
                String feed = "";
                writeData(feed.getBytes(), 0, feed.getBytes().length);
				Thread.sleep(writeSleepTime);
                // Ends with a feed write and a two-byte command; isInPageMode stays true, so the
                // next print call leaves page mode first.
                writeData(new byte[] {0x1b, 0x40}, 0, 2);
                Thread.sleep(writeSleepTime);
            }
            catch (Exception e)
            {
                if (Globals.DEBUG)
                    e.printStackTrace();
            }
        }
    }
    
    /**
     * Switches the printer into page mode, then sends origin, width and height, negative origins
     * clamped to zero, each split into low then high byte; e.g. width 405 goes out as 149, 1. Sets
     * isInPageMode even if a write failed.
     */
    private void modifyPageLayout(int start_x, int start_y, int page_width, int page_height)
    {
        if (start_x < 0)
            start_x = 0;
        if (start_y < 0)
            start_y = 0;
        byte[] pageMode = {0x1b, 0x57, (byte) (start_x % 256), (byte)(start_x / 256),
                (byte) (start_y % 256), (byte) (start_y / 256), (byte) (page_width % 256),
                (byte) (page_width / 256), (byte) (page_height % 256), (byte) (page_height / 256)};
        try 
        {
            writeData(new byte[] {0x1b, 0x4c});
            Thread.sleep(writeSleepTime);
            writeData(pageMode);
            Thread.sleep(writeSleepTime);
        } 
        catch (Exception e) 
        {
            if (Globals.DEBUG)
                e.printStackTrace();
        }
        isInPageMode = true;
    }

    @Override
    public int getCharsPerLine()
    {
    	return (WOOSIM_MAX_CHARS_PER_LINE);
    }

    @Override
    public int getDeviceIndex()
    {
    	return(10);
    }
    
    @Override
    public int getConnectionType()
    {
    	return(0);
    }

	@Override
	public boolean isMsrCapable()
	{
		return(true);
	}

	@Override
	public boolean isPrinterCapable()
	{
		return(true);
	}

	@Override
	public boolean isTaxiMeterCapable()
	{
		return(false);
	}
}
