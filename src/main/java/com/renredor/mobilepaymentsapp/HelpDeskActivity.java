package com.renredor.mobilepaymentsapp;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.Globals;

/**
 * Edits the help desk names and phone numbers for card processing and for the terminal.
 */
public class HelpDeskActivity extends CustomActivity {

	private EditText cardProcessingName;
	private EditText cardProcessingPhone;
	private EditText terminalName;
	private EditText terminalPhone;
	/**
	 * Used only as scratch space inside saveSettings.
	 */
	private String valueString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar(R.string.Help_Desk_Info, R.layout.help_desk_activity);

		// Configure and load card processing help desk name data.
		cardProcessingName = (EditText) findViewById(R.id.cardProcessingName);
		// These fields have no length or format filter, so any text is accepted and stored as
		// typed.
		cardProcessingName.setText(Globals.getSetting(this,"CardProcHelpName"));

		// Configure and load card processing help desk phone data.
		cardProcessingPhone = (EditText) findViewById(R.id.cardProcessingPhone);
		cardProcessingPhone.setText(Globals.getSetting(this,"CardProcHelpNumber"));

		// Configure and load terminal name data.
		terminalName = (EditText) findViewById(R.id.terminalName);
		terminalName.setText(Globals.getSetting(this,"TermHelpName"));

		// Configure and load terminal phone data.
		terminalPhone = (EditText) findViewById(R.id.terminalPhone);
		terminalPhone.setText(Globals.getSetting(this,"TermHelpNumber"));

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
			// Values are saved before the screen closes. Cancel finishes without writing.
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

	/** Save the user provided text. */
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
