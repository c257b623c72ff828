/*
 * Drives a Bluetooth receipt printer with a card stripe reader through the inherited input stream
 * and writeData. Outgoing frames are built by Transfer, and replies are read by getbytes, which
 * returns one frame from 0xC0 through 0xC1. Text printing, the serial-number query and raster
 * printing all follow the same exchange: discard one pending frame, do the ENQ handshake, send the
 * data with resends on NAK, then send EOT. Each step runs only if the step before it succeeded.
 * Card reading is enableMSR followed by listenForData, which parses track frames and hands them to
 * the PeripheralDeviceListener. preparePrintBytes converts logo images into printer bytes and
 * caches them in DeviceUtils, in files and in width settings.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.InputStream;

public class BlueBambooP25Manager extends PeripheralDevice {
	/**
	 * Value returned by getCharsPerLine.
	 */
	public static final int BLUE_BAMBOO_MAX_CHARS_PER_LINE = 24;
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	public static final int MARGIN_WIDTH_IN_PIXELS = 20;
		
	/**
	 * Upper bound on the raster bytes sent per printGraphic chunk. Each chunk holds as many whole
	 * rows as fit in this size.
	 */
	public static final int loopSize = 1800;

    /**
     * Returns false when not connected. An unregistered install only runs the ENQ handshake and
     * returns its result. A registered one writes an "H" frame with a two-space body and returns
     * true only if that write succeeded; exceptions are logged and give false.
     */
    protected synchronized boolean enableMSR() {
    	if (!_isConnected) return false;
    	
		if (!FeatureManager.isRegistered(_context)) {
			return sendENQ();
		} else {
			try { 
				byte[] senddata = Transfer.createSendData(null, "H", 2, "  ", -1);
				
				if (writeData(senddata)) {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Globals.logMessage(_context, "Enable MSR Error: " + ex.getMessage());
			}
		}
		
		return false; 
	}
    
    /**
     * Returns true only when stopListening ends the loop. Once a relevant frame arrives, the
     * method returns false, or the listener's answer, so it reports at most one swipe per call.
     */
    protected boolean listenForData() {
		try { 		
			// flush the input stream
			while (inputStream.available() > 0) {
				inputStream.read();
			}
		
			while (!stopListening) {
				// A null frame (no complete frame within about 50 idle polls) just repeats the
				// loop, which lets stopListening be checked again.
				byte[] dataBuffer = getbytes(50);
				
				if (dataBuffer != null) {
					// Only frames whose byte 1 is 0x48 or 0x90 are parsed as track data. 0x15 ends
					// the call as a bad swipe, and other frames are skipped.
					if ((dataBuffer[1] == 0x48) || (dataBuffer[1] == (byte) 0x90)) {
						String ret = Transfer.parseData(dataBuffer);

						if (ret != null && ret.trim().length() != 0) {
							CreditCardUtils utils = new CreditCardUtils();
							// The E2E flag is true only when the E2EMode setting is exactly "1".
							CreditCardUtils.TrackInfo trackInfo = 
								utils.ParseBelbeRenCardRead(ret, Globals.getSetting(_context, "E2EMode").equals("1"));
							
							// Track data that needs encryption goes straight to the listener,
							// unvalidated. The method returns false whatever the listener answers.
							if (trackInfo != null && trackInfo.isEncryptRequired()) {
					    		if (_pdl != null) {
					    			_pdl.dataAvailable(trackInfo, this);
					    		}
					    		
					    		return false;
							} else if (trackInfo == null) {
                 				trackInfo = utils.ParseStandardCardRead(ret);
							}
							
							// A read is accepted if it has a card number or a last-four value, and
							// a non-empty expiry. For example, an empty cardNumber with last4
							// "1234" passes only if expDate is not "".
							if ((trackInfo.cardNumber.equals("") && trackInfo.last4.equals("")) || trackInfo.expDate.equals("")) {
								Globals.logMessage(_context, "Bad Track Data");
								return false;
							}
							
							if (_pdl != null) {
								return _pdl.dataAvailable(trackInfo, this);
							}
						}
						
						// Reached when the parsed string is empty or no listener is set.
						return false;
	                } else if (dataBuffer[1] == (byte)0x15) {
	                	Globals.logMessage(_context, "NACK - Bad Swipe");
	                	return false;
	                }
				}
			}
			
			return true;
		} catch (Exception ex) {
			Globals.logMessage(_context, "Swipe Parsing Error");
		}
		
		return false;
	}
    
    protected void disableMSR() {
    	// does nothing
	}
    
    /**
	 * Reads one frame (from 0xC0 through 0xC1) from the bluetooth stream,
	 * waiting 10 ms per empty poll; returns null once timeout polls pass.
	 */
	private synchronized byte[] getbytes(int timeout) {
		byte[] buffer = null; 
		
		try {
			byte databyte;
			int i = 0;

			byte[] tmpbuf = new byte[256];

			int count = 0;
			
			// Bytes before the 0xC0 start marker are discarded. Every empty poll adds to count, so
			// timeout 50 gives up on the 51st empty poll, after roughly half a second of 10 ms
			// sleeps.
			while (true) {
				if (inputStream.available() > 0) {
					databyte = (byte) inputStream.read();
					
					if (databyte == (byte) 0xC0) {
						tmpbuf[i++] = databyte;
						break;
					}
				} else {
					++count;
					if (count > timeout) {
						return null;
					}
					
					Utils.Sleep(10);
				} 					
			}
			
			// The idle counter restarts for the frame body, so a frame can take up to twice the
			// timeout in idle polls. The counter does not reset when a byte arrives.
			count = 0;
			
			while (true) {
				if (inputStream.available() > 0) {
					databyte = (byte) inputStream.read();
					
					tmpbuf[i++] = databyte;
					
					if (databyte == (byte) 0xC1) {
						break;
					}
				} else {
					++count;
					if (count > timeout) {
						return null;
					}
					
					Utils.Sleep(10);
				} 					
			}
			
			// The array keeps both markers, so index 1 is the first byte after 0xC0. That is the
			// byte the response checks in this class test.
			if (i > 0) {
				buffer = new byte[i];
				System.arraycopy(tmpbuf, 0, buffer, 0, i);
			} else {
				if (Globals.DEBUG) {
					Log.d(getClass().getName(), "len = 0!");
				}
			}
		} catch (Exception ex) {
			if (Globals.DEBUG) {
				System.out.println("ex in getbytes()=" + ex.toString());
				ex.printStackTrace();
			}
			buffer = null;
		}
		
		return buffer;
	}
	
	/**
	 * FEET Protocol enquire - sends an ENQ off to the device and sends it
	 * again until an ACK is received or a read times out.
	 */
	private boolean sendENQ() {		
		// Byte 1 equal to 6 ends the handshake with true. Any other reply sends ENQ again, so each
		// round waits up to 200 idle polls (about 2 s) for the next reply.
		writeData(Frame.FRAME_ENQ_COMMAND);
		
		byte[] response = getbytes(200);
	
		if (response != null) {
			do {
				if (response[1] == 6) {
					return true;	
				} else {
					writeData(Frame.FRAME_ENQ_COMMAND);
				}

				response = getbytes(200);
			} while (response != null);
		}
		
		return false;
	}
	
	/**
	 * Never resends. It reads frames, each allowed up to 2000 idle polls (about 20 s), until one
	 * has byte 1 equal to 3, which gives true, or until a read times out, which gives false.
	 */
	private boolean sendEOT() {
		writeData(Frame.FRAME_EOT_COMMAND);
		
		byte[] response = getbytes(2000);
			
		if (response != null) {
			do {
				if (response[1] == 3) {
					return true;
				}
				
				response = getbytes(2000);
			} while (response != null);
		}
		
		return false;
	}

	/**
	 * FEET protocol send data - sends out the data and waits for an ACK,
	 * resending the data whenever a NAK is received, until a read times out.
	 * 
	 * @param senddata
	 */
	private boolean sendData(byte[] senddata) {
		// Byte 1 equal to 0x04 returns true, and 0x15 writes the same bytes again. Any other reply
		// is read past without a resend.
		writeData(senddata, 0, senddata.length);
		
		byte[] response = getbytes(200);
		
		if (response != null) {
			if (senddata[8] == 0x44) {
				byte b = response[1];
			}
			
			do {
				if (response[1] == 0x04) {
					return true;
				} else if (response[1] == (byte) 0x15) {
					writeData(senddata, 0, senddata.length);
				}
				
				response = getbytes(200);					
			} while (response != null);
		}
		
		return false;
	}
	
    public synchronized boolean isE2ECapable() {
    	return true;
    }
    
    /**
     * Does nothing when disconnected or when the SerialNumbers setting is empty. Otherwise it asks
     * the printer for its serial and keeps the connection only if that serial appears in the
     * setting.
     */
    public synchronized void getSerialNumberFromPeripheral() {	
    	if (!_isConnected) return;

    	String serialNumbers = Globals.getSetting(_context, "SerialNumbers");
    	
    	if (serialNumbers.equals("")) return;
    	
		try {
			if (Globals.DEBUG) {
				Log.d(getClass().getName(), "getting serial#...");
			}
		
			byte[] serialNumberCmd = new byte[] {0x1D, 'I', 'D'};
		
			// The three command bytes travel in a "D" frame, the same frame type used for printed
			// text.
			byte[] sendata = Transfer.createSendData(null, "D", serialNumberCmd.length, new String(serialNumberCmd), -1);
			System.out.println(ByteConvert.buf2String("getting serial#", sendata));
			
			// Discards at most one waiting frame, so a stale frame is not taken as the reply to
			// the coming ENQ.
			getbytes(200);
			
			if (!sendENQ()) {
				return;
			}
			
			if (!sendData(sendata)) {
				return;
			}
			
			byte[] recvdata = getbytes(200);
				
			// When byte 7 is 0x5F, the serial is the 18 bytes starting at offset 8, so the reply
			// must be at least 26 bytes long. A shorter one makes arraycopy throw, and the catch
			// logs it.
			if (recvdata.length > 8 && recvdata[7] == 0x5F) {
				byte[] serialbuffer = new byte[18];
				
				System.arraycopy(recvdata, 8, serialbuffer, 0, serialbuffer.length);
				
				_serialNumber = new String(serialbuffer);
				
			}
			
			// The match is a substring test on the whole setting string; for example, serial
			// "AB12" matches "XAB12,CD34". A match ends the session with EOT, while an empty or
			// unlisted serial disconnects.
			if (serialNumbers.equals("") || (!_serialNumber.equals("") && serialNumbers.contains(_serialNumber))) {
				sendEOT();	
			} else {
				disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Globals.logMessage(_context, ex.getMessage());
		}
	}
    
    /**
     * Sends the whole string as one "D" frame whose length is s.length(). A failed handshake or
     * data step returns silently, and exceptions are logged.
     */
    public synchronized void print(String s) {
    	if (!_isConnected) return;
    	
		try {
			if (Globals.DEBUG) {
				Log.d(getClass().getName(), "printing...");
			}
		
			byte[] sendata = Transfer.createSendData(null, "D", s.length(), s, -1);
			
			if (Globals.DEBUG) {
				System.out.println(ByteConvert.buf2String("text print", sendata));
			}
			
			// Drops one pending frame before the handshake so that sendENQ's first read answers
			// its own enquiry.
			getbytes(200);		
			if (!sendENQ()) {
				return;
			}
					
			if (!sendData(sendata)) {
				return;
			}
			
			sendEOT();	
		} catch (Exception ex) {
			ex.printStackTrace();
			Globals.logMessage(_context, ex.getMessage());
		}
	}
    
    /**
     * Sends the raster in chunks of linesPerPass rows, each chunk with its own ENQ, data and EOT
     * exchange. A failed step abandons the rest of the image, but an exception in one chunk is
     * only logged and the next chunk is still sent.
     */
    public void printGraphic(byte[] data, int bytesPerLine, int lineCount) {
    	if (!isConnected()) return;

		int i = 0;
		// Whole rows that fit in loopSize. For example, 50 bytes per row gives 36 rows, so each
		// chunk is 1800 bytes.
		int linesPerPass = loopSize/bytesPerLine;
		byte[] subRasterBytes = new byte[bytesPerLine * linesPerPass];
		
		if (Globals.DEBUG) {
			System.err.println("Printing graphic, size = " + data.length);
		}
		
		// The strict comparison leaves the last chunk to the code after the loop, so that chunk is
		// never empty for non-empty data. With 1800-byte chunks, 4000 bytes send two chunks here
		// and 400 bytes (8 rows) afterwards. 3600 bytes send one chunk here and a full 1800-byte
		// chunk afterwards.
		while((i+1) * (linesPerPass) * (bytesPerLine) < data.length) {
			System.arraycopy(data, i * linesPerPass * bytesPerLine, subRasterBytes, 0, linesPerPass * bytesPerLine);
			
			Utils.dumpBytes(BlueBambooP25Manager.class.getName(), subRasterBytes);
			
			try {
				// The header is three command bytes followed by the row width and row count, each
				// cast to one byte.
				byte[] commandHeader = {0x1B, 0x58, 0x31,
						(byte) bytesPerLine, (byte)linesPerPass};

				// ISO-8859-1 maps each byte to exactly one char, so the raster bytes pass through
				// the String unchanged.
				byte[] sendata = Transfer.createSendData(commandHeader, "D", subRasterBytes.length, new String(subRasterBytes,0, subRasterBytes.length, "ISO-8859-1"), 2);
						
				getbytes(200);
				
				if (!sendENQ()) {
					return;
				}				
				if (!sendData(sendata)) {
					return;
				}
				
				if (!sendEOT()) {
					return;
				}
			} catch (Exception e) {
				Globals.logMessage(_context, "Print issue");
			}

			i++;
			
			if (Globals.DEBUG) {
				System.err.println("index = " + i);
			}
		}
		// The leftover covers the remaining rows. Their count, leftoverSize / bytesPerLine,
		// becomes the last header byte.
		int leftoverSize = data.length - i * linesPerPass * bytesPerLine;
		// Only the first leftoverSize bytes are overwritten, and only those are framed; the tail
		// of the buffer still holds the previous chunk.
		System.arraycopy(data, i * linesPerPass * bytesPerLine, subRasterBytes, 0, leftoverSize);
		
		Utils.dumpBytes(BlueBambooP25Manager.class.getName(), subRasterBytes);
		
		try {
			byte[] commandHeader = {0x1B, 0x58, 0x31,
					(byte) bytesPerLine, (byte)(leftoverSize / bytesPerLine)};

			byte[] sendata = Transfer.createSendData(commandHeader, "D",leftoverSize, new String(subRasterBytes,0, leftoverSize, "ISO-8859-1"), 2);
			
			getbytes(200);

			if (!sendENQ()) {
				return;
			}				
			if (!sendData(sendata)) {
				return;
			}
			
			if (!sendEOT()) {
				return;
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Print issue");
		}
    }
    
    /**
     * Only stores the collaborators; no connection is opened here.
     */
    public BlueBambooP25Manager(Context context,
			String deviceAddress,
			PeripheralDeviceListener pdl,
			boolean verbose,
			int connectionType) {
    	_deviceAddress = deviceAddress;
		_verbose = verbose;
		_pdl = pdl;
		_context = context;
    }
    
    public int getCharsPerLine() { return BLUE_BAMBOO_MAX_CHARS_PER_LINE; }
    
	public int getDeviceIndex() { return 4; }
	
	public int getConnectionType() { return 0; }

	public boolean isMsrCapable() { return true; }
	
	public boolean isPrinterCapable() { return true; }
	
	public boolean isTaxiMeterCapable() { return false; }
	
	public String getE2ETransactionKeyScheme() { return "0"; }
	
    public String getE2EAlgorithm() { return "0"; }

    public void printBarcode(String barcode) { }
    
	/**
	 * Converts up to three logos into printer bytes, storing each in DeviceUtils, in a file named
	 * after the logo and in a width setting. A failure on one logo is logged and does not stop the
	 * next.
	 */
	public void preparePrintBytes() {
		InputStream inputStream = null;
		
		/* convert the merchant logo if it exists */
		try {
			String fileName = "merchantp";
			// The source is the app-private file "merchantp_raw.png". If that file is missing,
			// openFileInput throws, the catch logs it and DeviceUtils.merchantLogo keeps its
			// previous value.
			inputStream = _context.openFileInput(fileName + "_raw.png");
						
			Bitmap image = BitmapFactory.decodeStream(inputStream);

			if (image != null) {
				byte[] convertedBytes = Utils.convertLogo2Byte(image);
				
				Utils.writeBytesToFile(_context, convertedBytes, fileName);
				
				DeviceUtils.merchantLogo = convertedBytes;
				
				// The stored width is converted bytes per image row. For example, 6000 bytes for a
				// 120-row image stores "50".
				Globals.updateSetting(_context, "MerchantLogoWidth", "" + (convertedBytes.length/ image.getHeight()));
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting merchant logo images for BlueBambooP25Manager - " + e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		// Cleared so that, if opening the reseller file fails, the next finally does not close the
		// merchant stream a second time.
		inputStream = null;
		
		/* convert the reseller logo if it exists */
		try {
			String fileName = "resellp";
			inputStream = _context.openFileInput(fileName + "_raw.png");
			
			Bitmap image = BitmapFactory.decodeStream(inputStream);
			
			if (image != null) {
				byte[] convertedBytes = Utils.convertLogo2Byte(image);
				
				Utils.writeBytesToFile(_context, convertedBytes, fileName);
				
				DeviceUtils.resellerLogo = convertedBytes;
				
				Globals.updateSetting(_context, "ResellerLogoWidth", "" + (convertedBytes.length/ image.getHeight()));
			}
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting reseller logo images for BlueBambooP25Manager - " + e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}

		try {
    		/* convert the powered by logo */
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turning off inScaled makes the resource decode at its own pixel size instead of
			// being scaled for screen density. This keeps the computed row width tied to the image
			// file.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
				options.inScaled = false;
			}
			
			Bitmap image = BitmapFactory.decodeResource(
					_context.getResources(), R.drawable.poweredbylogo, options);

			byte[] convertedBytes = Utils.convertLogo2Byte(image);
			
			Utils.writeBytesToFile(_context, convertedBytes, "poweredbylogo");
			
			DeviceUtils.poweredByLogo = convertedBytes;
			
			// Same bytes-per-row rule as the other logos, stored under PoweredByLogoWidth.
			Globals.updateSetting(_context, "PoweredByLogoWidth", "" + (convertedBytes.length/ image.getHeight()));
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting poweredby images for BlueBambooP25Manager - " + e.getMessage());
		}
	}
	
	
}
