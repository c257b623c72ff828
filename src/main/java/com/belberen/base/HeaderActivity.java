/*
 * Lets the user edit the five receipt header lines stored as the settings HeaderLine1 to
 * HeaderLine5. onCreate loads each stored value into its field and caps the field's length. The
 * save button writes all five fields back through saveSettings and closes the screen, while cancel
 * closes it without writing anything.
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

public class HeaderActivity extends CustomActivity {

	private EditText line1;
	private EditText line2;
	private EditText line3;
	private EditText line4;
	private EditText line5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.Receipt_Header, R.layout.header_activity);

		// 24 characters is the cap when no printer is available; with a printer reporting, say, 32
		// characters per line, each field accepts up to 32, so the field width matches the
		// printer's line width.
		int maxChars = 24;
		if (DeviceUtils.getPrinter() != null) {
			maxChars = DeviceUtils.getPrinter().getCharsPerLine();
		}

		line1 = (EditText) findViewById(R.id.line1Text);
		// setFilters replaces the field's filter list, so this length filter is the only filter on
		// each of the five fields.
		line1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
		line1.setText(Globals.getSetting(this, "HeaderLine1"));

		line2 = (EditText) findViewById(R.id.line2Text);
		line2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
		line2.setText(Globals.getSetting(this, "HeaderLine2"));

		line3 = (EditText) findViewById(R.id.line3Text);
		line3.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
		line3.setText(Globals.getSetting(this, "HeaderLine3"));

		line4 = (EditText) findViewById(R.id.line4Text);
		line4.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
		line4.setText(Globals.getSetting(this, "HeaderLine4"));

		line5 = (EditText) findViewById(R.id.line5Text);
		line5.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
		line5.setText(Globals.getSetting(this, "HeaderLine5"));

		TextView button = (TextView) findViewById(R.id.save);
		button.setOnClickListener(submit_listener);
		TextView button2 = (TextView) findViewById(R.id.cancel);
		button2.setOnClickListener(cancel_listener);
	}
   
	 private View.OnClickListener submit_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		 	
          	// The settings are written before finish; cancel skips this step, so edits made on
          	// this screen are discarded there.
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
	 
    /**
     * Every line is written, changed or not, so clearing a field stores an empty string for that
     * header line rather than keeping the old text.
     */
    private void saveSettings() {
    	String valueString = line1.getText().toString();
    	Globals.updateSetting(this, "HeaderLine1", valueString);
    	valueString = line2.getText().toString();
    	Globals.updateSetting(this, "HeaderLine2", valueString);
    	valueString = line3.getText().toString();
    	Globals.updateSetting(this, "HeaderLine3", valueString);
    	valueString = line4.getText().toString();
    	Globals.updateSetting(this, "HeaderLine4", valueString);
    	valueString = line5.getText().toString();
    	Globals.updateSetting(this, "HeaderLine5", valueString);
    }
}
