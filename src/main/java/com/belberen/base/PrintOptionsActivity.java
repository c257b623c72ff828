/*
 * Shows a screen for receipt printing preferences: two spinners choose how many copies to print
 * for approved and for declined transactions, and a checkbox sets whether to ask about printing
 * the customer receipt. onCreate reads the three stored settings through Globals and shows them.
 * Save writes the current choices back through saveSettings and closes the screen, while Cancel
 * closes it without writing. The spinners save and restore their selected position, so each stored
 * copies value is an index into SettingsConstants.receiptCopiesChoicesText, not a copy count.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

public class PrintOptionsActivity extends CustomActivity {
		
	private Spinner approvedCopies;
	private Spinner declinedCopies;
	private CheckBox askPrintCustomerReceipt;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setCustomTheme(this, R.string.Print_Options, R.layout.print_options_activity);
        
        Resources mRes = this.getResources();
        
        // The stored index is read here but applied only after the adapter below is filled, so
        // setSelection points at an entry that already exists.
        int valueInt = Globals.getSettingInt(this, "ApprovedCopiesIndex");
        approvedCopies = (Spinner) findViewById(R.id.approved_choices);
        ArrayAdapter <CharSequence> adapter_approvedCopies = new ArrayAdapter <CharSequence> (this, android.R.layout.simple_spinner_item);
        adapter_approvedCopies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        approvedCopies.setAdapter(adapter_approvedCopies);
        int i;
        // Entries are added in array order, so a spinner position equals the array index that
        // saveSettings later stores.
        for (i = 0; i < SettingsConstants.receiptCopiesChoicesText.length; i++) {
        	adapter_approvedCopies.add(mRes.getString(SettingsConstants.receiptCopiesChoicesText[i]));
        }
        approvedCopies.setSelection(valueInt);
        
        valueInt = Globals.getSettingInt(this, "DeclinedCopiesIndex");
        declinedCopies = (Spinner) findViewById(R.id.declined_choices);
        ArrayAdapter <CharSequence> adapter_declinedCopies = new ArrayAdapter <CharSequence> (this, android.R.layout.simple_spinner_item);
        adapter_declinedCopies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        declinedCopies.setAdapter(adapter_declinedCopies);
        for (i = 0; i < SettingsConstants.receiptCopiesChoicesText.length; i++) {
        	adapter_declinedCopies.add(mRes.getString(SettingsConstants.receiptCopiesChoicesText[i]));
        }
        declinedCopies.setSelection(valueInt);
        
        askPrintCustomerReceipt = (CheckBox) findViewById(R.id.askPrintCustomerReceipt);
        valueInt = Globals.getSettingInt(this, "AskPrintCustomerReceipt");
        // The stored flag is inverted: 0 means ask, so 0 checks the box and any other value, such
        // as 1, leaves it unchecked.
        askPrintCustomerReceipt.setChecked(valueInt == 0 ? true : false);
        
        TextView saveButton = (TextView)findViewById(R.id.save);
        saveButton.setOnClickListener(submit_listener);
        TextView cancelButton = (TextView)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancel_listener);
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
	
	
	/**
	 * Each value is stored as a string. The checkbox mapping mirrors onCreate: checked saves "0",
	 * and reopening the screen reads 0 and checks the box again.
	 */
	private void saveSettings() {		
		int valueInt = approvedCopies.getSelectedItemPosition();
		Globals.updateSetting(this, "ApprovedCopiesIndex", String.valueOf(valueInt));
		valueInt = declinedCopies.getSelectedItemPosition();
		Globals.updateSetting(this, "DeclinedCopiesIndex", String.valueOf(valueInt));
		valueInt = askPrintCustomerReceipt.isChecked() ? 0 : 1;
		Globals.updateSetting(this, "AskPrintCustomerReceipt", String.valueOf(valueInt));
	}
}
