/*
 * Wraps an audio-jack magnetic stripe reader from the uniMagReader library as a PeripheralDevice
 * and passes the library's callbacks on to the listener held in _pdl. The constructor first makes
 * sure the reader's XML configuration is on external storage, then registers this object for
 * callbacks and loads that file. The callbacks set connection state in magReaderConnecting and
 * _isConnected, and connect() polls those flags. enableMSR arms a swipe, and each card callback
 * parses the data and re-arms the reader unless the listener reports that it handled the data.
 */
package com.belberen.deviceutils;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UnimagAudiojackReader extends PeripheralDevice implements uniMagReaderMsg
{

	private static final String TAG = "UnimagAudiojackReader";
	/**
	 * Set by the to-connect callback and cleared by the connected, disconnected and timeout
	 * callbacks; volatile so the polling loop in connect() sees values written by the callbacks.
	 */
	private volatile boolean magReaderConnecting = false;
	protected Context mContext;
	private boolean gotData = false;

	private uniMagReader magReader;

	public UnimagAudiojackReader(Context mContext)
	{
		// With no listener, status updates are dropped and every swipe re-arms the reader.
		this(mContext, null);
	}

	public UnimagAudiojackReader(Context mContext, PeripheralDeviceListener deviceListener)
	{
		this.mContext = mContext;
		_pdl = deviceListener;
		// On an incompatible device magReader stays null, so enableMSR returns false,
		// isWaitingForSwipe returns false and disconnect skips the release.
		if (DeviceUtils.isUnimagCompatible())
		{
			// Must run before the reader loads its configuration below, because it writes the XML
			// file that setXMLFileNameWithPath points at.
			checkSDforUnimagXML(mContext);
			magReader = new uniMagReader(this, mContext);
			magReader.setVerboseLoggingEnable(false);
			// Starts callbacks into this object; disconnect() reverses this with unregisterListen
			// and release.
			magReader.registerListen();
			String uniMagxmlName = Environment.getExternalStorageDirectory().getPath();
			uniMagxmlName = uniMagxmlName + File.separator + "IDT_uniMagCfg.xml";
			magReader.setXMLFileNameWithPath(uniMagxmlName);
			magReader.loadingConfigurationXMLFile(false);
			if (Globals.DEBUG)
			{
				Log.d(TAG, "InfoManufacturer: " + magReader.getInfoManufacture());
				Log.d(TAG, "InfoModule: " + magReader.getInfoModel());
				Log.d(TAG, "SDKVersionInfo: " + magReader.getSDKVersionInfo());
			}
		}
	}

	/**
	 * Blocks the caller in two polling phases of 100 ms sleeps, each capped at 301 sleeps (about
	 * 30 s). The first waits for either flag, and the second waits for _isConnected. Returns false
	 * if the first phase ends with neither flag set, otherwise the final _isConnected; returns
	 * true at once if already connected.
	 */
	@Override
	public boolean connect()
	{
		if (!_isConnected)
		{
			int i = 0;
			while (!magReaderConnecting && !_isConnected)
			{
				try
				{
					Thread.sleep(100);
				} catch (Exception e)
				{
				}
				if (++i > 300)
				{
					break;
				}
			}

			if (magReaderConnecting == false && !_isConnected)
			{
				return false;
			}

			i = 0;
			while (!_isConnected)
			{
				try
				{
					Thread.sleep(100);
				} catch (Exception e)
				{
				}
				if (++i > 300)
				{
					break;
				}
			}

			return _isConnected;
		}
		return true;
	}

	@Override
	public void disconnect()
	{
		// Swipe capture is stopped while the reader is still registered, before it is unregistered
		// and released.
		stopListeningForData();
		_isConnected = false;
		System.gc();
		if (magReader != null)
		{
			magReader.unregisterListen();
			magReader.release();
		}
	}

	@Override
	public String getDeviceName()
	{
		return "CHARGE Anywhere UV250S";
	}

	@Override
	public String getDeviceAddress()
	{
		return "Audio Jack";
	}

	@Override
	public int getDeviceIndex()
	{
		return 14;
	}

	@Override
	public int getConnectionType()
	{
		return 1;
	}

	@Override
	public boolean isPrinterCapable()
	{
		return false;
	}

	@Override
	public boolean isMsrCapable()
	{
		return true;
	}

	@Override
	public boolean isTaxiMeterCapable()
	{
		return false;
	}

	@Override
	protected boolean enableMSR()
	{
		if (Globals.DEBUG)
		{
			Log.d(TAG, "enableMSR Unimag");
		}

		if (magReader != null)
		{
			if (Globals.DEBUG)
			{
				Log.d(TAG, "startSwipeCard");
			}
			magReader.startSwipeCard();
			// True means the swipe request was issued, not that a card was read; card data arrives
			// later through onReceiveMsgCardData.
			return true;
		} else
		{
			if (Globals.DEBUG)
			{
				Log.d(TAG, "magReader is null");
			}
			return false;
		}
	}

	@Override
	protected void disableMSR()
	{
		if (Globals.DEBUG)
		{
			Log.d(TAG, "disableMSR Unimag");
		}

		if (magReader != null)
		{
			if (Globals.DEBUG)
			{
				Log.d(TAG, "stopSwipeCard");
			}
			magReader.stopSwipeCard();
		} else
		{
			if (Globals.DEBUG)
			{
				Log.d(TAG, "magReader is null");
			}
		}
	}

	@Override
	public void print(String printString)
	{
	}

	@Override
	public void printGraphic(byte[] byteImg, int width, int height)
	{
	}

	@Override
	public int getCharsPerLine()
	{
		return 0;
	}

	@Override
	public void printBarcode(String arg0)
	{
	}

	@Override
	protected boolean listenForData()
	{
		return false;
	}

	public boolean isMagReaderConnecting()
	{
		return magReaderConnecting;
	}

	public boolean isWaitingForSwipe()
	{
		// False both when no reader was created and when no swipe is running.
		return magReader != null ? magReader.isSwipeCardRunning() : false;
	}

	@Override
	public void onReceiveMsgCardData(byte flagData, byte[] cardData)
	{
		if (Globals.DEBUG)
		{
			Log.d(TAG, "Got something (" + cardData.length + " bytes)");
		}

		gotData = true;
		// Masks the bit with value 4 of flagData; the result is only logged.
		byte flag = (byte) (flagData & 4);
		if (Globals.DEBUG)
		{
			Log.d("TEST", "flag=" + flag);
		}
		try
		{
			// The second argument is true only when the E2EMode setting is exactly "1".
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils().parseUnimagData(cardData,
					Globals.getSetting(mContext, "E2EMode").equals("1"));
			// Re-arming also happens when the listener's dataAvailable returns false.
			if (_pdl == null || !_pdl.dataAvailable(trackInfo, this))
			{
				// otherwise assume someone else is taking care of it
				startListeningForData();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// A parse or listener exception also re-arms the reader so the next swipe can still be
			// read.
			startListeningForData();
		}
	}

	@Override
	public void startListeningForData()
	{
		enableMSR();
	}

	@Override
	public void stopListeningForData()
	{
		disableMSR();
	}

	@Override
	public void onReceiveMsgConnected()
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got connected msg");
		}

		// Setting _isConnected ends both polling loops in connect().
		magReaderConnecting = false;
		_isConnected = true;
		if (_pdl != null)
		{
			// Status changes reach the listener through the same dataAvailable call as card data,
			// as a TrackInfo that carries only a connect-status string.
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.setConnectStatus("CONNECTED");
			_pdl.dataAvailable(trackInfo, this);
		}
	}

	@Override
	public void onReceiveMsgDisconnected()
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got diconnected msg");
		}

		magReaderConnecting = false;
		_isConnected = false;
		// Disarms swipe capture so no session stays active after the jack reports disconnection.
		stopListeningForData();

		if (_pdl != null)
		{
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.setConnectStatus("DISCONNECTED");
			_pdl.dataAvailable(trackInfo, this);
		}

	}

	@Override
	public void onReceiveMsgTimeout(String arg0)
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got timeout");
		}

		magReaderConnecting = false;
		// Re-arms capture after a timeout only while connected; otherwise the timeout just clears
		// the connecting flag.
		if (_isConnected)
			startListeningForData();
	}

	@Override
	public void onReceiveMsgToConnect()
	{
		// Lets connect() leave its first waiting loop and start waiting for the connected
		// callback.
		magReaderConnecting = true;
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got receivemsgtoconnect");
		}

		if (_pdl != null)
		{
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.setConnectStatus("CONNECTING");
			_pdl.dataAvailable(trackInfo, this);
		}

	}

	@Override
	public void onReceiveMsgToSwipeCard()
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got toswipecard");
		}

		if (_pdl != null)
		{
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.setConnectStatus("MSR_ENABLED");
			_pdl.dataAvailable(trackInfo, this);
		}
	}

	@Override
	public void onReceiveMsgSDCardDFailed(String arg0)
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got SDCardDFailed " + arg0);
		}
	}

	@Override
	public boolean getUserGrant(int arg0, String arg1)
	{
		// Grants request types 0, 1, 2 and 4 and refuses all others; arg1 is not read.
		switch (arg0)
		{
		case 0:
		case 1:
		case 2:
		case 4:
		{
			return true;
		}
		default:
		{
			return false;
		}
		}
	}

	@Override
	public void onReceiveMsgFailureInfo(int arg0, String arg1)
	{
		if (Globals.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got onReceiveMsgFailureInfo: " + arg0 + ": " + arg1);
		}
	}

	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0)
	{
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1, String arg2)
	{
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0)
	{
	}

	@Override
	public void onReceiveMsgCommandResult(int arg0, byte[] arg1)
	{
	}

	@Override
	public void onReceiveMsgProcessingCardData()
	{
	}

	/**
	 * Copies the asset IDT_uniMagCfg.xml to the external storage root when the file is missing. It
	 * also copies when the file exists and the ForceUnimagConfigUpdate setting is anything but
	 * "0", and it resets that setting to "0" first, so one forced update causes a single
	 * overwrite. An existing file with the setting at "0" is left untouched. Any exception is
	 * logged.
	 */
	private static void checkSDforUnimagXML(Context mContext)
	{
		try
		{
			if (Globals.DEBUG)
			{
				Log.d(TAG, "checking SD for unimag xml");
			}
			String uniMagxmlName = Environment.getExternalStorageDirectory().getPath();
			File saveFile = new File(uniMagxmlName, "IDT_uniMagCfg.xml");
			if (!saveFile.exists())
			{
				if (Globals.DEBUG)
				{
					Log.d(TAG, "does not exist, copying over to SD Card");
				}
				saveFile.createNewFile();
			} else
			{
				if (!Globals.getSetting(mContext, "ForceUnimagConfigUpdate").equals("0"))
				{
					Globals.updateSetting(mContext, "ForceUnimagConfigUpdate", "0");
				} else
				{
					return;
				}
			}

			OutputStream fout = new FileOutputStream(saveFile);
			InputStream fin = mContext.getAssets().open("IDT_uniMagCfg.xml");
			int size = fin.available();
			byte[] buffer = new byte[size];
			fin.read(buffer);
			fin.close();
			fout.write(buffer);
			fout.flush();
			fout.close();
		} catch (Exception e)
		{
			Globals.logMessage(mContext, "Issue copying unimag xml - " + e.getMessage());
			e.printStackTrace();
			// Deleting the possibly empty or partial file makes the next construction see it as
			// missing and copy it again.
			new File(Environment.getExternalStorageDirectory().getPath(), "IDT_uniMagCfg.xml").delete();
		}
	}

}
