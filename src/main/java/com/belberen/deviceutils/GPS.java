/*
 * Tracks the device position as latitude and longitude, kept both as doubles and as their
 * String.valueOf text. The constructor picks a mode from the "ApplicationModeIndex" setting. For
 * any value other than "1" it registers this object for GPS and network updates and seeds the
 * fields from a last known fix. For "1" it installs and enables a test provider and pushes one
 * fixed location into it. After that, onLocationChanged keeps the four fields in step until
 * disableUpdates unregisters the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.belberen.utils.Globals;

public class GPS implements LocationListener {
	private final static String TAG = GPS.class.getName();
	
	/**
	 * Name of the test provider used in the mock location mode
	 */
	private String MOCK_NAME = "mock_gps";

	/**
	 * Latitude From GPS
	 */
	public String latitude = "";

	/**
	 * Longitude From GPS
	 */
	public String longitude = "";

	/**
	 * Latitude From GPS in double
	 */
	public double latitudeValue = 0.0;

	/**
	 * Longitude From GPS in double
	 */
	public double longitudeValue = 0.0;

	/**
	 * Location Manager User
	 */
	private LocationManager lm;

	/**
	 * Constructor to automatically enable the GPS interface
	 * 
	 * @param mContext,
	 *            the Application Context
	 */
	public GPS(Context mContext) {
		try {
			lm = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			if (!Globals.getSetting(mContext, "ApplicationModeIndex").equals(
					"1")) {
				// Subscribe to real location updates and use the last known fix, GPS first
				Location loc = null;
				// Updates use a 0 ms interval and 0 m distance, so every fix is delivered. The GPS
				// last fix takes precedence, and the network one is read only when GPS gave none.
				if (lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
							0, this);
					loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lm.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0, this);
					if (loc == null) {
						loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				// With no last known fix the fields stay at "" and 0.0 until the first callback
				// arrives.
				if (loc != null) {
					latitudeValue = loc.getLatitude();
					longitudeValue = loc.getLongitude();
					latitude = String.valueOf(latitudeValue);
					longitude = String.valueOf(longitudeValue);
				}
			} else {
				
				// Check if already exists
				if (lm.getProvider(MOCK_NAME) == null) {
					lm.addTestProvider(MOCK_NAME, false, false, false, false,
							false, false, false, 0,
							0);
				}
				
				lm.setTestProviderEnabled(MOCK_NAME, true);
				
				lm.setTestProviderStatus(MOCK_NAME,
						LocationProvider.AVAILABLE, null, System.currentTimeMillis());
				
				lm.requestLocationUpdates(MOCK_NAME, 0, 0, this);
				
				Location mockLoc = new Location(MOCK_NAME);
				mockLoc.setLatitude(13.32d);
				mockLoc.setLongitude(13.32d);
				mockLoc.setAccuracy(1.0f);
				mockLoc.setTime(System.currentTimeMillis());
				// The elapsed realtime is set only on API 17 and later, where the setter exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mockLoc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				}
				
				// This branch never writes the fields directly; they change only if the pushed
				// location reaches onLocationChanged through the listener registered above.
				lm.setTestProviderLocation(MOCK_NAME, mockLoc);
			}
		} catch (Exception e) {
			// Any exception is only printed, so the object is still built, with every field not
			// yet reached left at its default.
			e.printStackTrace();
		}
	}

	/**
	 * Determines whether one Provider or the other is enabled.
	 * 
	 * @return boolean
	 */
	public boolean isGPSEnabled() {
		boolean bRet = false;
		try {
			if (lm != null) {
				// True when either provider is enabled; false when lm was never obtained or the
				// query throws.
				bRet = lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
		}
		return bRet;
	}

	public void disableUpdates() {
		// Removes this listener from every provider registered in the constructor, the test
		// provider included.
		lm.removeUpdates(this);
	}

	/**
	 * Called when GPS location has changed
	 */
	public void onLocationChanged(Location location) {
		// The number and the text are overwritten together, so a latitude of 13.32 becomes
		// "13.32".
		latitudeValue = location.getLatitude();
		longitudeValue = location.getLongitude();
		latitude = String.valueOf(latitudeValue);
		longitude = String.valueOf(longitudeValue);
	}

	public void onProviderDisabled(String arg0) {
		if (Globals.DEBUG) Log.d(getClass().getName(), "onProviderDisabled");

	}

	public void onProviderEnabled(String arg0) {
		if (Globals.DEBUG) Log.d(getClass().getName(), "onProviderEnabled");
	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		if (Globals.DEBUG) Log.d(getClass().getName(), "onStatusChanged");
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public double getLatitudeValue() {
		return latitudeValue;
	}

	public double getLongitudeValue() {
		return longitudeValue;
	}

}
