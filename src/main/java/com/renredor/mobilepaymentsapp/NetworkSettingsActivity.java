/*
 * Lets the user pick the server host from a spinner whose rows come from
 * SettingsConstants.hostNamesText, preselected from the stored HostNameIndex setting. Save writes
 * the spinner position back to HostNameIndex and closes the screen; Cancel closes it without
 * writing.
 */
package com.renredor.mobilepaymentsapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

public class NetworkSettingsActivity extends ActionBarActivity {
    private Spinner host;

    private int valueInt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();

        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(false);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        bar.setIcon(getResources().getDrawable(R.drawable.icon_sup));

        setContentView(R.layout.spinner_activity);

        Resources mRes = this.getResources();

        ((TextView) findViewById(R.id.lbl)).setText("Host");
        // Stored index into hostNamesText, applied with setSelection once the adapter holds every
        // host name.
        valueInt = Globals.getSettingInt(this, "HostNameIndex");

        host = (Spinner) findViewById(R.id.choices);

        ArrayAdapter<CharSequence> adapter_host = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_host.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        host.setAdapter(adapter_host);

        for (int i = 0; i < SettingsConstants.hostNamesText.length; i++)
            adapter_host.add(mRes.getString(SettingsConstants.hostNamesText[i]));


        host.setSelection(valueInt);

        // The spinner is editable only when the launching intent carries "enabled" as true; with
        // no extras or no such key getBoolean gives false and the spinner stays locked.
        boolean enabled = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Boolean value = (Boolean) extras.getBoolean("enabled");
            if (value != null)
                enabled = (Boolean) value;
        }

        host.setEnabled(enabled);


        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);
    }

    private OnClickListener submit_listener = new OnClickListener() {
        public void onClick(View v) {
            saveSettings();

            finish();
        }
    };

    private OnClickListener cancel_listener = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private void saveSettings() {
        // The position is the index into hostNamesText, so it round-trips with the value read in
        // onCreate; for example the third host is stored as "2".
        valueInt = host.getSelectedItemPosition();
        Globals.updateSetting(this, "HostNameIndex", new StringBuilder().append(valueInt).toString());
    }
}
