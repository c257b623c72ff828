package com.renredor.mobilepaymentsapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

/**
 * Shows the current time and GPS coordinates, refreshed about every msDelay (1000 ms).
 */
public class GPSActivity extends CustomActivity {

	private TextView time;
	private TextView latitude;
	private TextView longitude;
	private int msDelay = 1000;
	private Thread myThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar(R.string.GPS, R.layout.gps_activity);

		time = (TextView) findViewById(R.id.time_text);
		latitude = (TextView) findViewById(R.id.latitude_text);
		longitude = (TextView) findViewById(R.id.longitude_text);

		/** A background thread loops continuously to refresh the GPS coordinates. */
		myThread = new Thread() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					// Message 0 carries no data and just triggers one refresh.
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(msDelay);
					} catch (InterruptedException e) {
						// sleep clears the interrupt flag, so it is set again to make the while
						// condition end the loop.
						Thread.currentThread().interrupt();
					} 
				}
			}
		};
	}

	/** A handler updates the GPS coordinates after receiving a message. */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (Globals.DEBUG) { Log.d(getClass().getName(),"Setting GPS Coordinates"); }
			time.setText(Utils.getDateTime());
			latitude.setText(Globals.gps.getLatitude());
			longitude.setText(Globals.gps.getLongitude());
			super.handleMessage(msg);
		}
	};

	@Override 
	protected void onPause() {
		super.onPause();
		// Interrupting ends the refresh loop.
		myThread.interrupt();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause ends the refresh thread: each resume runs its loop on a new thread
		if (myThread.getState() != Thread.State.NEW)
			myThread = new Thread(myThread);
		myThread.start();
	}
}
