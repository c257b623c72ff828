/*
 * Loads the email receipt settings into checkboxes, text fields and a method spinner, and writes
 * them all back when Save is pressed; Cancel finishes without saving. Both checkbox settings are
 * stored inverted, with 0 meaning checked and 1 meaning unchecked. The decline-receipt box is
 * hidden except for the "RBM" brand, yet it is saved for every brand. Unregistered installs are
 * offered only the first email method.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

/**
 * Used to display and set email options
 */
public class EmailOptionsActivity extends CustomActivity {
  private CheckBox emailCustomerReceipt;
  private CheckBox emailDeclineReceipt;
  private EditText emailFrom;
  private EditText emailSubject;
  private Spinner emailMethod;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Globals.setCustomTheme(this, R.string.Email_Options, R.layout.email_options_activity);
    Resources mRes = getResources();

    int valueInt = Globals.getSettingInt(this, "EmailCustomerReceipt");
    emailCustomerReceipt = (CheckBox) findViewById(R.id.emailCustomerReceipt);
    // A stored 0 checks the box; any other value leaves it unchecked.
    emailCustomerReceipt.setChecked(valueInt == 0 ? true : false);

    valueInt = Globals.getSettingInt(this, "EmailDeclineReceipt");
    emailDeclineReceipt = (CheckBox) findViewById(R.id.emailDeclineReceipt);
    emailDeclineReceipt.setChecked(valueInt == 0 ? true : false);
    // Hiding the box does not skip it in saveSettings, so its current state is still written back.
    if (!Globals.brand.equals("RBM")) {
      emailDeclineReceipt.setVisibility(View.GONE);
    }

    emailFrom = (EditText) findViewById(R.id.email_from);
    emailFrom.setText(Globals.getSetting(this, "EmailFromDefault"));

    emailSubject = (EditText) findViewById(R.id.email_subject);
    emailSubject.setText(Globals.getSetting(this, "EmailReceiptSubject"));

    emailMethod = (Spinner) findViewById(R.id.emailMethod);
    ArrayAdapter<CharSequence> adapter_emailMethod = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    adapter_emailMethod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    emailMethod.setAdapter(adapter_emailMethod);

    // Registered installs list every method and restore the stored index. Otherwise only the first
    // entry exists, so the saved index becomes 0.
    if (FeatureManager.isRegistered(this)) {
      for (int i = 0; i < SettingsConstants.EmailMethodsText.length; i++) {
        adapter_emailMethod.add(mRes.getString(SettingsConstants.EmailMethodsText[i]));
      }
      emailMethod.setSelection(Globals.getSettingInt(this, "EmailMethodIndex"));
    }
    else {
      adapter_emailMethod.add(mRes.getString(SettingsConstants.EmailMethodsText[0]));
    }

    TextView button = (TextView) findViewById(R.id.save);
    button.setOnClickListener(submit_listener);
    TextView button2 = (TextView) findViewById(R.id.cancel);
    button2.setOnClickListener(cancel_listener);

    // Hides the soft keyboard when the screen opens.
    Globals.hideKeyboard(this);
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

  private void saveSettings() {
    // Mirrors the load mapping: checked is stored as "0" and unchecked as "1".
    int valueInt = emailCustomerReceipt.isChecked() ? 0 : 1;
    Globals.updateSetting(this, "EmailCustomerReceipt", "" + valueInt);

    valueInt = emailDeclineReceipt.isChecked() ? 0 : 1;
    Globals.updateSetting(this, "EmailDeclineReceipt", "" + valueInt);

    Globals.updateSetting(this, "EmailFromDefault", emailFrom.getText().toString());

    Globals.updateSetting(this, "EmailReceiptSubject", emailSubject.getText().toString());
    
    // The spinner position is stored as a string and read back by getSettingInt on the next load.
    Globals.updateSetting(this, "EmailMethodIndex", "" + emailMethod.getSelectedItemPosition());
  }
}
