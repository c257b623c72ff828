/*
 * Shows a spinner of host names and saves the chosen position as the HostNameIndex setting.
 * onCreate fills the spinner from SettingsConstants.hostNamesText and preselects the stored index.
 * The spinner is enabled only when the launching intent carries enabled set to true. Save writes
 * the position and closes the screen, and Cancel closes it without writing.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;

public class NetworkSettingsActivity extends CustomActivity {

  private Spinner host;
  private int valueInt;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Globals.setCustomTheme(this, R.string.Network_Settings, R.layout.spinner_activity);

    Resources mRes = getResources();

    ((TextView)findViewById(R.id.lbl)).setText("Host");

    // The stored index is passed to setSelection, so it has to fall within the range of
    // hostNamesText.
    valueInt = Globals.getSettingInt(this,"HostNameIndex");
    host = (Spinner)findViewById(R.id.choices);
    ArrayAdapter<CharSequence> adapter_host = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    adapter_host.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    host.setAdapter(adapter_host);
    for (int i=0; i<SettingsConstants.hostNamesText.length; i++)
    {
      adapter_host.add(mRes.getString(SettingsConstants.hostNamesText[i]));
    }

    host.setSelection(valueInt);

    boolean enabled = false;

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A missing key yields false, so the spinner stays disabled unless the caller explicitly
      // passes enabled as true.
      Boolean value = extras.getBoolean("enabled");
      if (value != null) {
        enabled = (Boolean)value;
      }
    }

    host.setEnabled(enabled);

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

  private void saveSettings()
  {
    valueInt = host.getSelectedItemPosition();
    // Stored as a string. The value is a position in hostNamesText, so reordering that array
    // changes which host an existing stored index refers to.
    Globals.updateSetting(this,"HostNameIndex",valueInt+"");
  }
}
