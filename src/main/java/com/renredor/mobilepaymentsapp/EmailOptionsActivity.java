/*
 * Shows the stored email receipt settings in a form and writes them back when Save is pressed.
 * onCreate reads each setting through Globals into two checkboxes, two text fields and a spinner,
 * then attaches the Save and Cancel listeners. saveSettings reads the same widgets and writes the
 * same keys, so it relies on onCreate having set every field first. Save writes all five settings
 * and closes the screen, while Cancel closes it without writing, which discards any edits.
 */
package com.renredor.mobilepaymentsapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

public class EmailOptionsActivity extends CustomActivity {

	private CheckBox emailCustomerReceipt;
	private CheckBox emailDeclineReceipt;
	private EditText emailFrom;
	private EditText emailSubject;
	private Spinner  emailMethod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar(R.string.Email_Options, R.layout.email_options_activity);
		Resources mRes = getResources();

		// Configure email customer copy receipt option.
		int valueInt = Globals.getSettingInt(this,"EmailCustomerReceipt");
		emailCustomerReceipt = (CheckBox) findViewById(R.id.emailCustomerReceipt);
		// The stored flag is read inverted: 0 means checked, so a stored "0" shows a ticked box
		// and any other value, such as 1 or 2, shows it clear.
		emailCustomerReceipt.setChecked(valueInt == 0 );

		// Configure email decline copy receipt option.
		valueInt = Globals.getSettingInt(this,"EmailDeclineReceipt");
		emailDeclineReceipt = (CheckBox) findViewById(R.id.emailDeclineReceipt);
		emailDeclineReceipt.setChecked(valueInt == 0 );

		// For any brand other than the one compared here the decline box is hidden, yet it is
		// still loaded and saved, so its stored value is written back as it was read.
		if (!Globals.brand.equals("RBM")){
			emailDeclineReceipt.setVisibility(View.GONE);
		}

		// Configure email from.
		emailFrom = (EditText) findViewById(R.id.email_from);
		emailFrom.setText(Globals.getSetting(this,"EmailFromDefault"));
		
		// Configure email subject.
		emailSubject = (EditText) findViewById(R.id.email_subject);
		emailSubject.setText(Globals.getSetting(this,"EmailReceiptSubject"));
		
		// Configure email method.
		emailMethod = (Spinner) findViewById(R.id.emailMethod);
		ArrayAdapter<CharSequence> adapter_emailMethod = new ArrayAdapter<CharSequence>(this, R.layout.sp_spinnertxt_black);
		adapter_emailMethod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		emailMethod.setAdapter(adapter_emailMethod);
		// Only the first email method is offered when the app is not registered.
		if (FeatureManager.isRegistered(this)) {
			for (int i = 0; i < SettingsConstants.EmailMethodsText.length; i++) {
				adapter_emailMethod.add(mRes.getString(SettingsConstants.EmailMethodsText[i]));	
			}
			// The saved index is restored only in the registered branch; with its single entry the
			// unregistered spinner stays at position 0, so saving then writes "0".
			int select = Globals.getSettingInt(this,"EmailMethodIndex");
			emailMethod.setSelection(select);
		}
		else {
			adapter_emailMethod.add(mRes.getString(SettingsConstants.EmailMethodsText[0]));			
		}
		
		// Configure save button.
		TextView saveButton = (TextView)findViewById(R.id.save);
		saveButton.setOnClickListener(submit_listener);

		// Configure cancel button.
		TextView cancelButton = (TextView)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancel_listener);

		Globals.hideKeyboard(this);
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

	/** Save the user provided options. */
	private void saveSettings() {
		// Checked is saved as 0 and unchecked as 1, matching the inverted reading in onCreate, so
		// opening and saving without edits keeps a stored 0 or 1 unchanged.
		int valueInt = emailCustomerReceipt.isChecked() ? 0 : 1;
		Globals.updateSetting(this, "EmailCustomerReceipt", String.valueOf(valueInt));
		valueInt = emailDeclineReceipt.isChecked() ? 0 : 1;
		Globals.updateSetting(this, "EmailDeclineReceipt", String.valueOf(valueInt));

		Globals.updateSetting(this, "EmailFromDefault", emailFrom.getText().toString());
		Globals.updateSetting(this, "EmailReceiptSubject", emailSubject.getText().toString());
		// The spinner position is stored as a decimal string, e.g. the third entry is written as
		// "2".
		Globals.updateSetting(this, "EmailMethodIndex", "" + emailMethod.getSelectedItemPosition());
	}
}
