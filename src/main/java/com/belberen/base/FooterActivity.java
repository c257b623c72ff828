/*
 * Edits the five receipt footer lines stored as the settings TrailerLine1 to TrailerLine5. Each
 * field is capped at the printer's characters per line, or 24 when DeviceUtils has no printer.
 * Save writes all five fields back and closes; Cancel closes without writing anything.
 */
package com.belberen.base;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;

public class FooterActivity extends CustomActivity {
    private EditText line1;
    private EditText line2;
    private EditText line3;
    private EditText line4;
    private EditText line5;

    /**
     * Saves before finishing, so the settings are written while the fields still hold the user's
     * text.
     */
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
        Globals.setCustomTheme(this, R.string.Receipt_Footer, R.layout.footer_activity);

        // Get the value of the fixed font for the printer
        int maxChars = 24;

        // The printer's width replaces the default of 24 only when a printer object is present.
        if (DeviceUtils.getPrinter() != null) {
            maxChars = DeviceUtils.getPrinter().getCharsPerLine();
        }

        line1 = (EditText) findViewById(R.id.line1Text);
        // The length filter is set before setText. TextView applies its filters to set text too,
        // so a stored line longer than the current printer width shows cut down and would be saved
        // that way.
        line1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        line1.setText(Globals.getSetting(this, "TrailerLine1"));

        line2 = (EditText) findViewById(R.id.line2Text);
        line2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        line2.setText(Globals.getSetting(this, "TrailerLine2"));

        line3 = (EditText) findViewById(R.id.line3Text);
        line3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        line3.setText(Globals.getSetting(this, "TrailerLine3"));

        line4 = (EditText) findViewById(R.id.line4Text);
        line4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        line4.setText(Globals.getSetting(this, "TrailerLine4"));

        line5 = (EditText) findViewById(R.id.line5Text);
        line5.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        line5.setText(Globals.getSetting(this, "TrailerLine5"));

        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);
    }

    /**
     * Every line is written back as typed, empty lines included, whether or not it changed.
     */
    private void saveSettings() {
        String valueString = line1.getText().toString();
        Globals.updateSetting(this, "TrailerLine1", valueString);

        valueString = line2.getText().toString();
        Globals.updateSetting(this, "TrailerLine2", valueString);

        valueString = line3.getText().toString();
        Globals.updateSetting(this, "TrailerLine3", valueString);

        valueString = line4.getText().toString();
        Globals.updateSetting(this, "TrailerLine4", valueString);

        valueString = line5.getText().toString();
        Globals.updateSetting(this, "TrailerLine5", valueString);
    }
}
