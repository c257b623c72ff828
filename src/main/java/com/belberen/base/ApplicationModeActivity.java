/*
 * Lets the user pick the application mode from a spinner and stores the chosen position in the
 * "ApplicationModeIndex" setting. Save writes the setting and closes; cancel closes without
 * writing.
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

public class ApplicationModeActivity extends CustomActivity {

	private Spinner applicationMode;

	private int valueInt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.Application_Mode, R.layout.spinner_activity);

		Resources mRes = getResources();
		TextView lbl = (TextView) findViewById(R.id.lbl);
		lbl.setText(getResources().getString(R.string.App_Mode));

		// The stored index is preselected below, so it must lie between 0 and the number of
		// choices minus one.
		valueInt = Globals.getSettingInt(this, "ApplicationModeIndex");

		applicationMode = ((Spinner) findViewById(R.id.choices));
		ArrayAdapter<CharSequence> adapter_applicationMode = 
			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_applicationMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		applicationMode.setAdapter(adapter_applicationMode);
		for (int i=0; i<SettingsConstants.applicationModeChoicesText.length; i++) {
			adapter_applicationMode.add(mRes.getString(SettingsConstants.applicationModeChoicesText[i]));
		}
		// Called after the choices are added, so the position exists in the adapter.
		applicationMode.setSelection(valueInt);

		TextView button = (TextView) findViewById(R.id.save);
		button.setOnClickListener(submit_listener);

		TextView button1 = (TextView) findViewById(R.id.cancel);
		button1.setOnClickListener(cancel_listener);
	}


	private void saveSettings() {
		valueInt = applicationMode.getSelectedItemPosition();
		// Saved as text, so position 2 becomes "2".
		Globals.updateSetting(this, "ApplicationModeIndex", ""+valueInt);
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
