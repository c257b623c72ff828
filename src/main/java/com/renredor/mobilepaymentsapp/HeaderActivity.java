/*
 * Lets the user edit the five receipt header lines stored under HeaderLine1 to HeaderLine5.
 * onCreate limits every field to the printer's line width, loads the stored text and wires the
 * Save and Cancel buttons. saveSettings writes the five fields back under the same keys. Save
 * stores and then finishes the activity, while Cancel finishes without storing, dropping any
 * edits.
 */
package com.renredor.mobilepaymentsapp;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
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
		
		setupActionBar(R.string.Receipt_Header, R.layout.header_activity);

		// Without a printer the limit stays 24; with one it is the printer's characters per line,
		// e.g. a printer reporting 48 allows 48 characters.
		int maxChars = 24;
		if (DeviceUtils.getPrinter() != null) {
			maxChars = DeviceUtils.getPrinter().getCharsPerLine();
		}

		// Configure and load header line 1 data.
		line1 = (EditText) findViewById(R.id.line1Text);
		// Setting the length filter before loading the text means a stored header longer than the
		// limit is truncated on load, and Save then stores the truncated line.
		line1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line1.setText(Globals.getSetting(this,"HeaderLine1"));

		// Configure and load header line 2 data.
		line2 = (EditText) findViewById(R.id.line2Text);
		line2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line2.setText(Globals.getSetting(this,"HeaderLine2"));
		
		// Configure and load header line 3 data.
		line3 = (EditText) findViewById(R.id.line3Text);
		line3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line3.setText(Globals.getSetting(this,"HeaderLine3"));
		
		// Configure and load header line 4 data.
		line4 = (EditText) findViewById(R.id.line4Text);
		line4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line4.setText(Globals.getSetting(this,"HeaderLine4"));
		
		// Configure and load header line 5 data.
		line5 = (EditText) findViewById(R.id.line5Text);
		line5.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line5.setText(Globals.getSetting(this,"HeaderLine5"));
		
		// Configure save button.
		TextView saveButton = (TextView)findViewById(R.id.save);
		saveButton.setOnClickListener(submit_listener);

		// Configure cancel button.
		TextView cancelButton = (TextView)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancel_listener);
	}

	/** Save button onClick listener */
	private OnClickListener submit_listener = new OnClickListener() {
		public void onClick(View v) {
			saveSettings();

			finish();
		}
	};

	/** Cancel button onClick listener */
	private OnClickListener cancel_listener = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * All five lines are written on every save, so a field left empty writes an empty string for
	 * its key.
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
