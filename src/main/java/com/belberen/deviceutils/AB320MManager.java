package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.belberen.base.R;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.InputStream;

/**
 * Bluetooth receipt printer ("320m"/"zr60sp", device index 8) with a 384 dot line. Text is sent
 * as is; graphics come as the 1-bit BMP files that MonochromeBitmapUtil builds (logos
 * "*monoc", signatures) and are printed as ESC/POS raster images (GS v 0).
 */
public class AB320MManager extends PeripheralDevice {

	/** Dots per printed line; the monochrome padding centres narrower images on it. */
	private static final int MONOCHROME_MAX_WIDTH = 384;

	private static final int MAX_CHARS_PER_LINE = 32;

	private static final int SLEEP_PER_LINE = 83;

	/** How long waitForPrinterResponse waits for the status byte. */
	private static final int RESPONSE_TIMEOUT_MS = 3000;

	public AB320MManager(Context context, String address, PeripheralDeviceListener pdl, boolean verbose, int deviceIndex) {
		_deviceAddress = address;
		_pdl = pdl;
		_verbose = verbose;
		_context = context;
	}

	/**
	 * Printer only: the listener thread has nothing to read.
	 */
	@Override
	protected boolean listenForData() {
		return true;
	}

	/**
	 * Asks for the printer status (DLE EOT 1) and waits until the printer answers it, so a graphic
	 * is not sent while the printer is still busy with what came before. Gives up after
	 * RESPONSE_TIMEOUT_MS.
	 */
	@Override
	public void waitForPrinterResponse() {
		if (!_isConnected)
			return;
		try {
			while (inputStream.available() > 0)
				inputStream.read();
			writeData(new byte[] {0x10, 0x04, 0x01});
			for (int waited = 0; waited < RESPONSE_TIMEOUT_MS; waited += 10) {
				if (inputStream.available() > 0) {
					int status = inputStream.read();
					if (Globals.DEBUG)
						Log.d(getClass().getName(), "printer status = " + status);
					return;
				}
				Utils.Sleep(10);
			}
			Globals.logMessage(_context, "No printer response");
		} catch (Exception e) {
			Globals.logMessage(_context, "waitForPrinterResponse Error: " + e.getMessage());
		}
	}

	/**
	 * Left padding, in pixels, that centres an image of pWidth pixels on the printed line.
	 */
	@Override
	public int getMonochromePadding(int pWidth) {
		return pWidth >= MONOCHROME_MAX_WIDTH ? 0 : (MONOCHROME_MAX_WIDTH - pWidth) / 2;
	}

	@Override
	public void print(String data) {
		if (_isConnected) {
			try {
				byte[] bytes;
				try {
					bytes = data.getBytes("windows-1252");
				} catch (Exception e) {
					bytes = data.getBytes();
				}
				writeData(bytes);
				Thread.sleep(data.split("\n").length * SLEEP_PER_LINE);
			} catch (Exception e) {
				e.printStackTrace();
				Globals.logMessage(_context, e.getMessage());
			}
		}
	}

	/**
	 * bmp is a whole 1-bit BMP file; its header gives the size, so width and height are not used
	 * (callers pass 0). BMP rows run bottom to top and are padded to four bytes; raster rows run top
	 * to bottom, one bit per dot, 1 = print. The colour table decides which bit value is dark.
	 */
	@Override
	public void printGraphic(byte[] bmp, int width, int height) {
		if (!isConnected() || bmp == null || bmp.length < 62)
			return;
		int offset = readDWORD(bmp, 10);
		int pixelWidth = readDWORD(bmp, 18);
		int rows = readDWORD(bmp, 22);
		int bmpRowBytes = ((pixelWidth + 31) / 32) * 4;
		int rasterRowBytes = (pixelWidth + 7) / 8;
		// colour table entries at 54 and 58 (blue, green, red, 0): print the bit whose colour is darker
		boolean oneIsDark = brightness(bmp, 58) < brightness(bmp, 54);

		byte[] raster = new byte[8 + rasterRowBytes * rows];
		byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) (rasterRowBytes % 256), (byte) (rasterRowBytes / 256),
				(byte) (rows % 256), (byte) (rows / 256)};
		System.arraycopy(header, 0, raster, 0, header.length);
		for (int row = 0; row < rows; row++) {
			int from = offset + (rows - 1 - row) * bmpRowBytes;
			for (int i = 0; i < rasterRowBytes; i++) {
				byte b = bmp[from + i];
				if (!oneIsDark)
					b = (byte) ~b;
				// dots past the image width stay blank
				if (i == rasterRowBytes - 1 && pixelWidth % 8 != 0)
					b &= (byte) (0xFF << (8 - pixelWidth % 8));
				raster[8 + row * rasterRowBytes + i] = b;
			}
		}
		try {
			writeData(raster, 0, raster.length);
			Thread.sleep((long) (SLEEP_PER_LINE * Math.ceil(rows / 8.0)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int readDWORD(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	private static int brightness(byte[] b, int at) {
		return (b[at] & 0xFF) + (b[at + 1] & 0xFF) + (b[at + 2] & 0xFF);
	}

	/**
	 * Converts the logos to the monochrome BMP files ("*monoc") that DeviceUtils.loadReceiptLogos
	 * loads for this printer, and stores their widths.
	 */
	@Override
	public void preparePrintBytes() {
		InputStream logoStream = null;
		try {
			logoStream = _context.openFileInput("merchantp_raw.png");
			DeviceUtils.merchantMonocLogo = prepareLogo(BitmapFactory.decodeStream(logoStream), "merchantpmonoc", "MerchantLogoWidth");
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting merchant logo images for AB320MManager - " + e.getMessage());
		} finally {
			try { logoStream.close(); } catch (Exception e) {}
		}
		logoStream = null;
		try {
			logoStream = _context.openFileInput("resellp_raw.png");
			DeviceUtils.resellerMonocLogo = prepareLogo(BitmapFactory.decodeStream(logoStream), "resellpmonoc", "ResellerLogoWidth");
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting reseller logo images for AB320MManager - " + e.getMessage());
		} finally {
			try { logoStream.close(); } catch (Exception e) {}
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
				options.inScaled = false;
			Bitmap logo = BitmapFactory.decodeResource(_context.getResources(), R.drawable.poweredbylogo, options);
			DeviceUtils.poweredByMonocLogo = prepareLogo(logo, "poweredbylogomonoc", "PoweredByLogoWidth");
		} catch (Exception e) {
			Globals.logMessage(_context, "Error converting poweredby images for AB320MManager - " + e.getMessage());
		}
	}

	/**
	 * Returns null, and writes nothing, when there is no logo.
	 */
	private byte[] prepareLogo(Bitmap logo, String fileName, String widthSetting) {
		if (logo == null)
			return null;
		byte[] bytes = Utils.convertLogo2MonochromeBytes(logo);
		Utils.writeBytesToFile(_context, bytes, fileName);
		Globals.updateSetting(_context, widthSetting, bytes.length / logo.getHeight() + "");
		return bytes;
	}

	@Override
	public int getCharsPerLine() {
		return MAX_CHARS_PER_LINE;
	}

	@Override
	public int getDeviceIndex() {
		return 8;
	}

	@Override
	public int getConnectionType() {
		return 0;
	}

	@Override
	public boolean isPrinterCapable() {
		return true;
	}
}
