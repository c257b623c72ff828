/*
 * Turns GPS use on or off by storing the "Gps" setting and starting or stopping the shared
 * Globals.gps object. The setting uses 0 for on and 1 for off. Saving also applies the change at
 * once: a new GPS object is created when the box is checked, and the existing one is stopped and
 * set to null when it is not.
 */
package com.belberen.base;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belberen.deviceutils.GPS;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;

public class GPSSettingsActivity extends CustomActivity {

    private CheckBox enableGPS;

    private int valueInt;

    private View.OnClickListener submit_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSettings();
            finish();
        }
    };

    private View.OnClickListener cancel_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setCustomTheme(this, R.string.GPS_Settings, R.layout.gps_settings_activity);

        enableGPS = (CheckBox) findViewById(R.id.enableGPS);

        // Read through getSettingInt; 0 means enabled, matching the encoding written by
        // saveSettings.
        valueInt = Globals.getSettingInt(this, "Gps");
        enableGPS.setChecked(valueInt == 0);

        TextView button = (TextView) findViewById(R.id.submit);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);
    }

    private void saveSettings() {
        // Writes 0 when checked and 1 when not, the encoding that Globals.isSettingOn(this, "Gps")
        // is tested against elsewhere.
        valueInt = ((enableGPS.isChecked()) ? 0 : 1);
        Globals.updateSetting(this, "Gps", new StringBuilder().append(valueInt).toString());

        // Global process to turn on the gps
        if (enableGPS.isChecked()) {
            // Stop any existing GPS object before it is replaced
            if (Globals.gps != null) {
                // Saving with the box already on still stops the old object and builds a new one.
                Globals.gps.disableUpdates();
            }
            // Retrieve a GPS Object to start retrieving the data
            Globals.gps = new GPS(this);
        } else {
            if (Globals.gps != null) {
                // Disable the data update
                Globals.gps.disableUpdates();
                // Clearing the global as well as stopping it leaves null as the state for GPS off.
                Globals.gps = null;
            }
        }

    }

}
