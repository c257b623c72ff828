/*
 * Settings screen for optional transaction prompts: clerk number, customer and invoice numbers,
 * tax and tips. onCreate reads each stored setting into a checkbox, spinner or text field, and
 * attaches listeners only after the initial values are set, so loading does not trigger the
 * dependency rules. While the user edits, the listeners keep dependent controls consistent. Save
 * writes every control back through saveSettings and closes the screen, while cancel closes it
 * without writing. Boolean settings are stored inverted: "0" means checked and "1" means
 * unchecked.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.AmountEditText;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

public class OptionalPromptsActivity extends CustomActivity {
	private CheckBox clerkNumberPrompt;
	private Spinner clerkNumberText;
	private EditText clerkNumber;

	private CheckBox enableQuickbooksIntegration;
	private CheckBox customerNumberPrompt;
	private CheckBox invoiceNumberPrompt;
	private Spinner invoiceNumberText;

	private CheckBox taxPrompt;
	private Spinner taxText;
	private CheckBox automaticTaxCalculation;
	private AmountEditText taxPercent;

	private CheckBox tipPrompt;
	private Spinner tipEntryMode;
	private AmountEditText tipPercent;
	private CheckBox tipReceipt;

	/**
	 * One listener is shared by all checkboxes and picks its rule by comparing buttonView with
	 * each field. Calls to setChecked inside it can fire it again for another box. For example,
	 * unchecking taxPrompt unchecks automaticTaxCalculation, which then zeroes and disables
	 * taxPercent.
	 */
	private CompoundButton.OnCheckedChangeListener checked_change_listener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A tip receipt is allowed only when tips are prompted and entry mode is at position
			// 0. Otherwise the box is disabled and cleared, so a disabled box is not saved as
			// checked.
			if (buttonView == tipPrompt) {
				tipReceipt.setEnabled(tipPrompt.isChecked() && 
						tipEntryMode.getSelectedItemPosition() == 0);
				if (!tipPrompt.isChecked() || tipEntryMode.getSelectedItemPosition() != 0) {
					tipReceipt.setChecked(false);
				}
				
			} else if (buttonView == enableQuickbooksIntegration) {
				// Turning the integration on forces both number prompts on, because it needs them.
				if (isChecked) {
					customerNumberPrompt.setChecked(true);
					invoiceNumberPrompt.setChecked(true);
				}
				
			} else if (buttonView == customerNumberPrompt || buttonView == invoiceNumberPrompt) {
				// Turning off either number prompt while the integration is on is undone after a
				// warning. The re-check fires this branch again with isChecked true, which does
				// nothing, so it does not loop.
				if (!isChecked && enableQuickbooksIntegration.isChecked()) {
					Utils.alert(getResources().getString(R.string.QB_On_Warning), OptionalPromptsActivity.this);
					customerNumberPrompt.setChecked(true);
					invoiceNumberPrompt.setChecked(true);
				}
			} else if (buttonView == taxPrompt) {
				if (!isChecked) {
					automaticTaxCalculation.setEnabled(false);
					automaticTaxCalculation.setChecked(false);
				} else {
					automaticTaxCalculation.setEnabled(true);
				}
			} else if (buttonView == automaticTaxCalculation) {
				// With automatic calculation off, the percent is reset to a formatted zero before
				// the field is locked, so a stale rate is not saved.
				if (!isChecked) {
					taxPercent.setText(Utils.formatCurrency(0));
					taxPercent.setEnabled(false);
				} else {
					taxPercent.setEnabled(true);
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Repeats the tip receipt rule from the checkbox listener, because changing the entry
			// mode can also make a receipt invalid.
			if (parent == tipEntryMode) {						
				tipReceipt.setEnabled(tipPrompt.isChecked() && 
						tipEntryMode.getSelectedItemPosition() == 0);
				if (!tipPrompt.isChecked() || tipEntryMode.getSelectedItemPosition() != 0) {
					tipReceipt.setChecked(false);
				}				
			}	    		    	
		}
		
		public void onNothingSelected(AdapterView<?> adapter) { }
	};

	private View.OnClickListener submit_listener = new View.OnClickListener() {
		// The settings are written before finish, so they are stored even though the screen closes
		// at once.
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

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Globals.setCustomTheme(this, R.string.Optional_Prompts, R.layout.optional_prompts_activity);
		Resources mRes = getResources();		
		
		clerkNumberPrompt = (CheckBox) findViewById(R.id.clerkNumberPrompt);
		int valueInt = Globals.getSettingInt(this, "ClerkNumberPrompt");
		// Stored "0" means the prompt is on, so any other value, including "1", leaves the box
		// unchecked.
		clerkNumberPrompt.setChecked(valueInt == 0);

		valueInt = Globals.getSettingInt(this, "ClerkNumberPromptTextIndex");
		clerkNumberText = (Spinner) findViewById(R.id.clerkNumberText);
		ArrayAdapter<CharSequence> adapter_clerkNumberText = new ArrayAdapter<CharSequence>(this, 
				android.R.layout.simple_spinner_item);
		adapter_clerkNumberText.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		clerkNumberText.setAdapter(adapter_clerkNumberText);
		for (int i = 0; i < SettingsConstants.clerkNumberChoicesText.length; i++) {
			adapter_clerkNumberText.add(mRes.getString(SettingsConstants.clerkNumberChoicesText[i]));
		}
		// The stored index selects a spinner position, so the order of
		// SettingsConstants.clerkNumberChoicesText must stay stable between save and load.
		clerkNumberText.setSelection(valueInt);	

		clerkNumber = (EditText) findViewById(R.id.clerkNumber);
		clerkNumber.setText(Globals.getSetting(this, "ClerkNumberPromptDefaultValue"));
		
		enableQuickbooksIntegration = (CheckBox) findViewById(R.id.enableQuickbooksIntegration);
		valueInt = Globals.getSettingInt(this, "QuickbooksIntegration");
		enableQuickbooksIntegration.setChecked(valueInt == 0);
		// The listener is attached after setChecked, so loading a stored state does not force the
		// number prompts on.
		enableQuickbooksIntegration.setOnCheckedChangeListener(checked_change_listener);
		
		customerNumberPrompt = (CheckBox) findViewById(R.id.customerNumberPrompt);
		valueInt = Globals.getSettingInt(this, "CustomerNumberPrompt");
		customerNumberPrompt.setChecked(valueInt == 0);
		customerNumberPrompt.setOnCheckedChangeListener(checked_change_listener);
		
		invoiceNumberPrompt = (CheckBox) findViewById(R.id.invoiceNumberPrompt);
		valueInt = Globals.getSettingInt(this, "InvoiceNumberPrompt");
		invoiceNumberPrompt.setChecked(valueInt == 0);
		invoiceNumberPrompt.setOnCheckedChangeListener(checked_change_listener);

		valueInt = Globals.getSettingInt(this, "InvoiceNumberPromptTextIndex");
		invoiceNumberText = (Spinner) findViewById(R.id.invoiceNumberText);
		ArrayAdapter<CharSequence> adapter_invoiceNumberText = new ArrayAdapter<CharSequence>(this, 
				android.R.layout.simple_spinner_item);
		adapter_invoiceNumberText.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		invoiceNumberText.setAdapter(adapter_invoiceNumberText);
		for (int i = 0; i < SettingsConstants.invoiceNumberChoicesText.length; i++) {
			adapter_invoiceNumberText.add(mRes.getString(SettingsConstants.invoiceNumberChoicesText[i]));
		}
		invoiceNumberText.setSelection(valueInt);
		
		taxPrompt = (CheckBox) findViewById(R.id.taxPrompt);
		// The tax text spinner is set up and shown only for this brand. For any other brand
		// taxText stays null, and saveSettings repeats the same check before reading it.
		if (Globals.brand.equals("RBM")) {
			valueInt = Globals.getSettingInt(this, "TaxPromptTextIndex");
			taxText = (Spinner) findViewById(R.id.taxText);
			ArrayAdapter<CharSequence> adapter_taxText = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			adapter_taxText.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			taxText.setAdapter(adapter_taxText);
			for (int i = 0; i < SettingsConstants.taxChoicesText.length; i++) {
				adapter_taxText.add(mRes.getString(SettingsConstants.taxChoicesText[i]));
			}
			taxText.setSelection(valueInt);
			((View) taxText.getParent()).setVisibility(View.VISIBLE);
		}
		
		valueInt = Globals.getSettingInt(this, "TaxPrompt");
		taxPrompt.setChecked(valueInt == 0);
		taxPrompt.setOnCheckedChangeListener(checked_change_listener);
		
		automaticTaxCalculation = (CheckBox) findViewById(R.id.automaticTaxCalculation);
		// Automatic calculation can be chosen only when the tax prompt is on. The same rule is
		// enforced later by the taxPrompt branch of the listener.
		automaticTaxCalculation.setEnabled(taxPrompt.isChecked());
		String taxPercentStr = Globals.getSetting(this, "TaxPercent");
		// Any nonzero percent, such as "8.25", turns automatic calculation on. "" and SetPay's
		// list of rates ("4%`4.00`DEFAULT~...") read as 0, as in the transaction screens.
		if (Utils.parseDouble(taxPercentStr) != 0) {
			automaticTaxCalculation.setChecked(true);
		}
		automaticTaxCalculation.setOnCheckedChangeListener(checked_change_listener);
		
		taxPercent = (AmountEditText) findViewById(R.id.taxPercent);
		// The stored text is parsed and reformatted. For example, "8.25" becomes 8.25 and then a
		// formatted amount, while an empty or list-style value shows as zero.
		taxPercent.setText(Utils.formatCurrency("" + Utils.parseDouble(taxPercentStr)));
		taxPercent.setEnabled(automaticTaxCalculation.isChecked());
		
		tipPrompt = (CheckBox) findViewById(R.id.tipPrompt);
		valueInt = Globals.getSettingInt(this, "TipPrompt");
		tipPrompt.setChecked(valueInt == 0);
		
		valueInt = Globals.getSettingInt(this, "TipEntryModeIndex");
		// The listener is attached after the stored state is applied, but before tipEntryMode is
		// looked up. It reads tipEntryMode only when the box changes later, by which time the
		// field is set.
		tipPrompt.setOnCheckedChangeListener(checked_change_listener);
		tipEntryMode = (Spinner) findViewById(R.id.tipEntryMode);
		ArrayAdapter<CharSequence> adapter_tipEntryMode = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_tipEntryMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tipEntryMode.setAdapter(adapter_tipEntryMode);
		for (int i = 0; i < SettingsConstants.TipEntryModeChoicesText.length; i++) {
			adapter_tipEntryMode.add(mRes.getString(SettingsConstants.TipEntryModeChoicesText[i]));
		}
		tipEntryMode.setSelection(valueInt);
		tipEntryMode.setOnItemSelectedListener(item_selected_listener);
		
		tipPercent = (AmountEditText) findViewById(R.id.tipPercent);
		tipPercent.setText(Globals.getSetting(this, "TipPercent"));
		
		tipReceipt = (CheckBox) findViewById(R.id.tipReceipt);
		valueInt = Globals.getSettingInt(this, "TipReceipt");
		tipReceipt.setChecked(valueInt == 0);
		// Only the enabled state is derived here, from the loaded tip prompt and entry mode. The
		// checked state comes straight from the stored setting.
		tipReceipt.setEnabled(tipPrompt.isChecked() && tipEntryMode.getSelectedItemPosition() == 0);

		TextView saveButton = (TextView) findViewById(R.id.save);
		saveButton.setOnClickListener(submit_listener);
		TextView cancelButton = (TextView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancel_listener);
		
		// Keeps the soft keyboard hidden when the screen opens, even though the screen contains
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	/**
	 * Writes every control back under the same keys onCreate reads. Checkboxes are inverted to "0"
	 * or "1", and spinners are stored as position indexes.
	 */
	private void saveSettings() {
		int valueInt;
		String valueString;

		valueInt = (clerkNumberPrompt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "ClerkNumberPrompt", "" + valueInt);
		
		valueInt = clerkNumberText.getSelectedItemPosition();
		Globals.updateSetting(this, "ClerkNumberPromptTextIndex", "" + valueInt);
		
		valueString = clerkNumber.getText().toString();
		Globals.updateSetting(this, "ClerkNumberPromptDefaultValue", valueString);
		
		valueInt = (enableQuickbooksIntegration.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "QuickbooksIntegration", "" + valueInt);
		
		valueInt = (customerNumberPrompt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "CustomerNumberPrompt", "" + valueInt);
		
		valueInt = (invoiceNumberPrompt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "InvoiceNumberPrompt", "" + valueInt);
		
		valueInt = invoiceNumberText.getSelectedItemPosition();
		Globals.updateSetting(this, "InvoiceNumberPromptTextIndex", "" + valueInt);
		
		valueInt = (taxPrompt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "TaxPrompt", "" + valueInt);
		
		// taxText exists only when the brand check in onCreate ran, so reading it without this
		// check would fail for other brands.
		if (Globals.brand.equals("RBM")) {
			valueInt = taxText.getSelectedItemPosition();
			Globals.updateSetting(this, "TaxPromptTextIndex", "" + valueInt);
		}
		
		valueString = taxPercent.getText().toString();
		// SetPay's list of rates is kept; its own tax screen edits it.
		if (!Globals.getSetting(this, "TaxPercent").contains("`"))
			Globals.updateSetting(this, "TaxPercent", valueString);
		
		valueInt = (tipPrompt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "TipPrompt", "" + valueInt);
		
		valueInt = tipEntryMode.getSelectedItemPosition();
		Globals.updateSetting(this, "TipEntryModeIndex", "" + valueInt);
		
		// The tip percent is stored as typed, without the parse and reformat applied to the tax
		// percent.
		valueString = tipPercent.getText().toString();
		Globals.updateSetting(this, "TipPercent", valueString);		
		
		valueInt = (tipReceipt.isChecked()) ? 0 : 1;
		Globals.updateSetting(this, "TipReceipt", "" + valueInt);
	}

}
