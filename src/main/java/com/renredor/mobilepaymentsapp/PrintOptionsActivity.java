/*
 * Shows and edits three receipt printing settings: how many copies to print for approved
 * transactions, how many for declined ones, and whether to ask about printing a customer receipt.
 * onCreate reads each stored value through Globals.getSettingInt and places it in a spinner or a
 * checkbox. Save writes the widgets back through saveSettings and then closes the screen. Cancel
 * closes without writing, so no setting changes until Save is pressed.
 */
package com.renredor.mobilepaymentsapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

public class PrintOptionsActivity extends CustomActivity {
	
	private Spinner approvedCopies;
	private Spinner declinedCopies;
	private CheckBox askPrintCustomerReceipt;
	
	@Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setupActionBar(R.string.Print_Options, R.layout.print_options_activity);
        
        Resources mRes = getResources();
        
		// The stored value is a position in the choice list, not a copy count. It is applied only
		// after the adapter is filled, so that the position exists.
		int valueInt = Globals.getSettingInt(this, "ApprovedCopiesIndex");
        
		approvedCopies = (Spinner) findViewById(R.id.approved_choices);
		ArrayAdapter<CharSequence> adapter_approvedCopies = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_approvedCopies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		approvedCopies.setAdapter(adapter_approvedCopies);
		
		// Both spinners get the same choices in the order of
		// SettingsConstants.receiptCopiesChoicesText, so a stored index means the same choice for
		// approved and declined copies.
		for (int i = 0; i < SettingsConstants.receiptCopiesChoicesText.length; i++)
			adapter_approvedCopies.add (mRes.getString(SettingsConstants.receiptCopiesChoicesText[i]));
		
		approvedCopies.setSelection(valueInt);
		
		
		valueInt = Globals.getSettingInt(this, "DeclinedCopiesIndex");

		declinedCopies = (Spinner) findViewById(R.id.declined_choices);
		ArrayAdapter<CharSequence> adapter_declinedCopies = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_declinedCopies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		declinedCopies.setAdapter(adapter_declinedCopies);
		
		for (int i = 0; i < SettingsConstants.receiptCopiesChoicesText.length; i++)
			adapter_declinedCopies.add (mRes.getString(SettingsConstants.receiptCopiesChoicesText[i]));
		
		declinedCopies.setSelection(valueInt);
		
		askPrintCustomerReceipt = (CheckBox) findViewById(R.id.askPrintCustomerReceipt);
		valueInt = Globals.getSettingInt(this, "AskPrintCustomerReceipt");
		// The setting is inverted: a stored 0 means ask, so 0 checks the box and any other value
		// leaves it clear.
		askPrintCustomerReceipt.setChecked(valueInt==0);
		
		//Save
		TextView saveButton = (TextView) findViewById(R.id.save);
		saveButton.setOnClickListener(submit_listener);
		
		// Cancel. What happens when you press the Cancel button.
		TextView cancelButton = (TextView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancel_listener);
	}
	
	/**
	 * Writes each value as a decimal string. The spinner positions go back as the same indices
	 * that onCreate reads. The checkbox goes back inverted, so a checked box stores "0" and a
	 * clear one stores "1", which matches the reading in onCreate.
	 */
	private void saveSettings()
	{
		int valueInt = approvedCopies.getSelectedItemPosition();
		Globals.updateSetting(this, "ApprovedCopiesIndex", valueInt + "");
		
		valueInt = declinedCopies.getSelectedItemPosition();
		Globals.updateSetting(this, "DeclinedCopiesIndex", valueInt + "");
		
		valueInt = (askPrintCustomerReceipt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "AskPrintCustomerReceipt", valueInt + "");
	}
	
	private View.OnClickListener submit_listener = new View.OnClickListener() {
		public void onClick(View v) {
			
			saveSettings();
			
			finish();			
		}
	};
	
	private View.OnClickListener cancel_listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
}
