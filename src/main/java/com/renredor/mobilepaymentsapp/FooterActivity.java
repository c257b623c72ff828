/*
 * Lets the user edit the five receipt footer lines kept in the TrailerLine1 to TrailerLine5
 * settings. onCreate caps each field at the printer's line width, fills it from the stored setting
 * and attaches the Save and Cancel listeners. saveSettings writes the five fields back under the
 * same keys. Save writes and closes the screen, while Cancel closes it without writing anything.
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

public class FooterActivity extends CustomActivity {

	private EditText line1;
	private EditText line2;
	private EditText line3;
	private EditText line4;
	private EditText line5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar(R.string.Receipt_Footer, R.layout.footer_activity);

		// 24 is the limit used when no printer is available; otherwise the printer's characters
		// per line replace it, e.g. a printer reporting 32 allows 32 characters in each field.
		int maxChars = 24;
		if (DeviceUtils.getPrinter() != null) {
			maxChars = DeviceUtils.getPrinter().getCharsPerLine();
		}

		// Configure and load footer line 1 data.
		line1 = (EditText) findViewById(R.id.line1Text);
		// The filter is set before the text, so a stored line longer than the limit is cut to
		// maxChars when loaded and is then saved in that shortened form.
		line1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line1.setText(Globals.getSetting(this,"TrailerLine1"));

		// Configure and load footer line 2 data.
		line2 = (EditText) findViewById(R.id.line2Text);
		line2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line2.setText(Globals.getSetting(this,"TrailerLine2"));
		
		// Configure and load footer line 3 data.
		line3 = (EditText) findViewById(R.id.line3Text);
		line3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line3.setText(Globals.getSetting(this,"TrailerLine3"));
		
		// Configure and load footer line 4 data.
		line4 = (EditText) findViewById(R.id.line4Text);
		line4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line4.setText(Globals.getSetting(this,"TrailerLine4"));
		
		// Configure and load footer line 5 data.
		line5 = (EditText) findViewById(R.id.line5Text);
		line5.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
		line5.setText(Globals.getSetting(this,"TrailerLine5"));
		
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
	 * Every line is written on each save, including empty ones, so clearing a field writes an
	 * empty string for that key.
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
