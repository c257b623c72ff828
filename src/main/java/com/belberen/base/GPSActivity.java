/*
 * Shows the current time and GPS latitude and longitude, refreshed about once a second. A
 * background thread posts an empty message to a Handler and then sleeps; the Handler's
 * handleMessage reads Utils.getDateTime and Globals.gps and sets the three text views. onPause
 * interrupts the thread and onResume starts a new one, so updates run only while the activity is
 * in the foreground.
 */
package com.belberen.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class GPSActivity extends CustomActivity {
    private int msDelay = 1000; // delay for 1 sec.

    private TextView time;
    private TextView latitude;
    private TextView longitude;
    private Thread myThread;

    /**
     * Created with no Looper argument while the activity is constructed, so handleMessage runs on
     * that thread's Looper and can touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Globals.DEBUG) {
                Log.d(this.getClass().getName(), "Setting GPS Coordinates");
            }
            time.setText(Utils.getDateTime());
            // Reads Globals.gps on every tick, so it uses whichever GPS object is current at that
            // moment.
            latitude.setText(Globals.gps.getLatitude());
            longitude.setText(Globals.gps.getLongitude());
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setCustomTheme(this, R.string.GPS, R.layout.gps_activity);

        time = (TextView) findViewById(R.id.time_text);

        latitude = (TextView) findViewById(R.id.latitude_text);
        longitude = (TextView) findViewById(R.id.longitude_text);

        myThread = new Thread() {
            @Override
            public void run() {
                // The loop tests the interrupt flag of the thread actually running it, which lets
                // onPause stop it with interrupt.
                while (!Thread.currentThread().isInterrupted()) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(msDelay);
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the flag, so it is set again here;
                        // otherwise an interrupt during sleep would be lost and the loop would
                        // keep posting.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the posting loop; onResume starts it again.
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
