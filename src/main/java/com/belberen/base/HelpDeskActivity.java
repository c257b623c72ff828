/*
 * Edits the help desk contacts: a name and phone number for card processing and another pair for
 * the terminal, kept as the settings CardProcHelpName, CardProcHelpNumber, TermHelpName and
 * TermHelpNumber. onCreate fills each field from its setting; save writes all four back via
 * saveSettings and closes the screen, and cancel closes without writing.
 */
package com.belberen.base;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;

public class HelpDeskActivity extends CustomActivity {

	private EditText cardProcessingName;
	private EditText cardProcessingPhone;
	private EditText terminalName;
	private EditText terminalPhone;
	/**
	 * Scratch holder reused by saveSettings for each field's text in turn; nothing reads it
	 * between saves.
	 */
	private String valueString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.Help_Desk_Info, R.layout.help_desk_activity);

		// Unlike the receipt header fields, no length filter is set on these fields here.
		cardProcessingName = (EditText) findViewById(R.id.cardProcessingName);
		cardProcessingName.setText(Globals.getSetting(this, "CardProcHelpName"));

		cardProcessingPhone = (EditText) findViewById(R.id.cardProcessingPhone);
		cardProcessingPhone.setText(Globals.getSetting(this, "CardProcHelpNumber"));

		terminalName = (EditText) findViewById(R.id.terminalName);
		terminalName.setText(Globals.getSetting(this, "TermHelpName"));

		terminalPhone = (EditText) findViewById(R.id.terminalPhone);
		terminalPhone.setText(Globals.getSetting(this, "TermHelpNumber"));

		TextView button = (TextView) findViewById(R.id.save);
		button.setOnClickListener(submit_listener);
		TextView button2 = (TextView) findViewById(R.id.cancel);
		button2.setOnClickListener(cancel_listener);
	}
   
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
	 
    /**
     * All four values are written, so an emptied field stores an empty string instead of keeping
     * the old value.
     */
    private void saveSettings() {
    	valueString = cardProcessingName.getText().toString();
    	Globals.updateSetting(this, "CardProcHelpName", valueString);    	
    	valueString = cardProcessingPhone.getText().toString();
    	Globals.updateSetting(this, "CardProcHelpNumber", valueString);
    	valueString = terminalName.getText().toString();
    	Globals.updateSetting(this, "TermHelpName", valueString);
    	valueString = terminalPhone.getText().toString();
    	Globals.updateSetting(this, "TermHelpNumber", valueString);
    }
}
