/*
 * Stand-in for the vendor's uniMag audio-jack reader SDK, which no package registry serves.
 * Written from its callers in this project. It is the device side only: a test or launcher plays
 * the reader with the static hooks insertReader(), swipeCard(byte[]) and removeReader(), and each
 * listening reader object reports through its uniMagReaderMsg as the device would.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class uniMagReader {

	/** A swipe not made within this time after startSwipeCard is reported as a timeout. */
	public static final long SWIPE_TIMEOUT_MS = 20000;

	/** Real time between onReceiveMsgToConnect and onReceiveMsgConnected. */
	public static final long POWER_UP_MS = 500;

	private static boolean readerInserted = false;
	private static final ArrayList<uniMagReader> listening = new ArrayList<uniMagReader>();

	private final uniMagReaderMsg listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean poweringUp = false;
	private boolean connected = false;
	private boolean swipeRunning = false;

	private final Runnable swipeTimeout = new Runnable() {
		public void run() {
			synchronized (uniMagReader.class) {
				if (!swipeRunning)
					return;
				swipeRunning = false;
			}
			listener.onReceiveMsgTimeout("Swipe card timeout");
		}
	};

	public uniMagReader(uniMagReaderMsg listener, Context context) {
		this.listener = listener;
	}

	/** Plugs the reader into the audio jack: every listening reader object connects. */
	public static synchronized void insertReader() {
		readerInserted = true;
		for (uniMagReader reader : listening)
			reader.powerUp();
	}

	/** Unplugs the reader: connected reader objects report the disconnect. */
	public static synchronized void removeReader() {
		readerInserted = false;
		for (final uniMagReader reader : listening) {
			reader.poweringUp = false;
			if (reader.connected) {
				reader.connected = false;
				reader.stopSwipeCard();
				reader.handler.post(new Runnable() {
					public void run() { reader.listener.onReceiveMsgDisconnected(); }
				});
			}
		}
	}

	/**
	 * Swipes a card whose reader output is cardData. Returns false, and nothing is reported, when
	 * no connected reader object is waiting for a swipe.
	 */
	public static synchronized boolean swipeCard(final byte[] cardData) {
		boolean taken = false;
		for (final uniMagReader reader : listening) {
			if (reader.connected && reader.swipeRunning) {
				reader.stopSwipeCard();
				reader.handler.post(new Runnable() {
					public void run() {
						reader.listener.onReceiveMsgProcessingCardData();
						reader.listener.onReceiveMsgCardData((byte) 0, cardData.clone());
					}
				});
				taken = true;
			}
		}
		return taken;
	}

	/**
	 * Reports the reader found on the jack at once and, after POWER_UP_MS of real time (the reader
	 * powering up), connected.
	 */
	private void powerUp() {
		if (poweringUp || connected)
			return;
		poweringUp = true;
		handler.post(new Runnable() {
			public void run() { listener.onReceiveMsgToConnect(); }
		});
		new Thread() {
			public void run() {
				try {
					Thread.sleep(POWER_UP_MS);
				} catch (InterruptedException e) {
				}
				handler.post(new Runnable() {
					public void run() {
						synchronized (uniMagReader.class) {
							if (!poweringUp)
								return;
							poweringUp = false;
							connected = true;
						}
						listener.onReceiveMsgConnected();
					}
				});
			}
		}.start();
	}

	public void setVerboseLoggingEnable(boolean enable) {
	}

	/** Starts watching the audio jack; a reader already plugged in connects now. */
	public void registerListen() {
		synchronized (uniMagReader.class) {
			if (!listening.contains(this))
				listening.add(this);
			if (readerInserted)
				powerUp();
		}
	}

	public void unregisterListen() {
		synchronized (uniMagReader.class) {
			listening.remove(this);
		}
	}

	/** The stand-in has no audio settings to load, so the file is not read. */
	public void setXMLFileNameWithPath(String path) {
	}

	public void loadingConfigurationXMLFile(boolean update) {
	}

	public String getInfoManufacture() {
		return "stand-in";
	}

	public String getInfoModel() {
		return "uniMag stand-in";
	}

	public String getSDKVersionInfo() {
		return "stand-in";
	}

	/** Arms the reader for one swipe; does nothing while not connected. */
	public void startSwipeCard() {
		synchronized (uniMagReader.class) {
			if (!connected)
				return;
			swipeRunning = true;
		}
		handler.removeCallbacks(swipeTimeout);
		handler.post(new Runnable() {
			public void run() { listener.onReceiveMsgToSwipeCard(); }
		});
		handler.postDelayed(swipeTimeout, SWIPE_TIMEOUT_MS);
	}

	public void stopSwipeCard() {
		synchronized (uniMagReader.class) {
			swipeRunning = false;
		}
		handler.removeCallbacks(swipeTimeout);
	}

	public boolean isSwipeCardRunning() {
		synchronized (uniMagReader.class) {
			return swipeRunning;
		}
	}

	public void release() {
		unregisterListen();
		stopSwipeCard();
		synchronized (uniMagReader.class) {
			poweringUp = false;
			connected = false;
		}
	}
}
