/*
 * Lets the user choose up to five tender types, one per spinner, and saves them as the five
 * TenderTypeNIndex settings read by TenderTypesActivity. All spinners share one adapter whose
 * position i holds the name at SettingsConstants.TenderTypeText[i], so a saved position is the
 * tender type and position 0 stands for an empty slot. One listener keeps choices unique by
 * resetting any other spinner showing the same item to position 0, and saveSettings packs the
 * nonzero choices to the front before writing them.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

public class TenderTypesConfigActivity extends CustomActivity
{
	private Spinner tenderTypes_1;
	private Spinner tenderTypes_2;
	private Spinner tenderTypes_3;
	private Spinner tenderTypes_4;
	private Spinner tenderTypes_5;
	/**
	 * Scratch holder for each setting while the spinners are set up; it carries no meaning after
	 * onCreate.
	 */
	private int valueInt;
	private Resources mRes;

	private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// Reset any duplicate items to none
			Spinner spinner = (Spinner) parent;

			// Items are compared by reference, which matches because every spinner draws its items
			// from the same adapter. Example: slot 1 shows Cash and the user picks Cash in slot 3,
			// so slot 1 falls back to position 0, the empty choice.
			if(spinner != tenderTypes_1 && spinner.getSelectedItem() == tenderTypes_1.getSelectedItem())
			{
				tenderTypes_1.setSelection(0);
			}

			if(spinner != tenderTypes_2 && spinner.getSelectedItem() == tenderTypes_2.getSelectedItem())
			{
				tenderTypes_2.setSelection(0);
			}

			if(spinner != tenderTypes_3 && spinner.getSelectedItem() == tenderTypes_3.getSelectedItem())
			{
				tenderTypes_3.setSelection(0);
			}

			if(spinner != tenderTypes_4 && spinner.getSelectedItem() == tenderTypes_4.getSelectedItem())
			{
				tenderTypes_4.setSelection(0);
			}

			if(spinner != tenderTypes_5 && spinner.getSelectedItem() == tenderTypes_5.getSelectedItem())
			{
				tenderTypes_5.setSelection(0);
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	private View.OnClickListener submit_listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			saveSettings();
		}
	};

	private View.OnClickListener cancel_listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, R.string.Tender_Types_Config, R.layout.tender_types_config_activity);
		mRes = getResources();

		// Shared list of tender type names for all spinners
		ArrayAdapter<CharSequence> adapter_tenderTypes = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_tenderTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Adding names in array order makes each spinner position equal the type value
		// TenderTypesActivity uses.
		for(int i=0; i < SettingsConstants.TenderTypeText.length; i++)
		{
			adapter_tenderTypes.add(mRes.getString(SettingsConstants.TenderTypeText[i]));
		}

		valueInt = Globals.getSettingInt(this, "TenderType1Index");
		tenderTypes_1 = (Spinner)findViewById(R.id.tenderType_1);
		tenderTypes_1.setAdapter(adapter_tenderTypes);
		// The saved value is used directly as a position, so stored settings have to stay within
		// the adapter's range.
		tenderTypes_1.setSelection(valueInt);
		tenderTypes_1.setOnItemSelectedListener(item_selected_listener);	

		valueInt = Globals.getSettingInt(this, "TenderType2Index");
		tenderTypes_2 = (Spinner)findViewById(R.id.tenderType_2);
		tenderTypes_2.setAdapter(adapter_tenderTypes);
		tenderTypes_2.setSelection(valueInt);
		tenderTypes_2.setOnItemSelectedListener(item_selected_listener);	

		valueInt = Globals.getSettingInt(this, "TenderType3Index");
		tenderTypes_3 = (Spinner)findViewById(R.id.tenderType_3);
		tenderTypes_3.setAdapter(adapter_tenderTypes);
		tenderTypes_3.setSelection(valueInt);
		tenderTypes_3.setOnItemSelectedListener(item_selected_listener);	

		valueInt = Globals.getSettingInt(this, "TenderType4Index");
		tenderTypes_4 = (Spinner)findViewById(R.id.tenderType_4);
		tenderTypes_4.setAdapter(adapter_tenderTypes);
		tenderTypes_4.setSelection(valueInt);
		tenderTypes_4.setOnItemSelectedListener(item_selected_listener);	

		valueInt = Globals.getSettingInt(this, "TenderType5Index");
		tenderTypes_5 = (Spinner)findViewById(R.id.tenderType_5);
		tenderTypes_5.setAdapter(adapter_tenderTypes);
		tenderTypes_5.setSelection(valueInt);
		tenderTypes_5.setOnItemSelectedListener(item_selected_listener);

		TextView saveButton = (TextView)findViewById(R.id.save);
		saveButton.setOnClickListener(submit_listener);

		TextView cancelButton = (TextView)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancel_listener);
	}

	private void saveSettings()
	{
		// Sized for the five spinners; if every spinner is at position 0 the packed first slot is
		// 0, a warning is shown, nothing is written and the screen stays open.
		int[] tenderValues = new int[5];
		int j = 0;
		
		// Each value goes into the next free slot and j steps back when it is 0, so nonzero
		// choices pack to the front in spinner order. Example: spinners 0, 2, 0, 4, 0 give
		// tenderValues 2, 4 with j ending at 2, and the loop below zeroes slots 2 to 4.
		tenderValues[j++] = tenderTypes_1.getSelectedItemPosition();
		if(tenderValues[ j-1 ] == 0)
			j--;

		tenderValues[j++] = tenderTypes_2.getSelectedItemPosition();
		if(tenderValues[ j-1 ] == 0)
			j--;
		
		tenderValues[j++] = tenderTypes_3.getSelectedItemPosition();
		if(tenderValues[ j-1 ] == 0)
			j--;
		
		tenderValues[j++] = tenderTypes_4.getSelectedItemPosition();
		if(tenderValues[ j-1 ] == 0)
			j--;
		
		tenderValues[j++] = tenderTypes_5.getSelectedItemPosition();
		if(tenderValues[ j-1 ] == 0)
			j--;
		
		// Zero the remaining tender types
		for(; j < 5; j++)
			tenderValues[j] = 0;
		
		// Require one tender
		if(tenderValues[0] == 0)
			Utils.alert(mRes.getString(R.string.Tender_Types_Warning), this);
		else
		{
			// Save tender type selections
			Globals.updateSetting(this, "TenderType1Index", Integer.toString(tenderValues[0]));
			Globals.updateSetting(this, "TenderType2Index", Integer.toString(tenderValues[1]));
			Globals.updateSetting(this, "TenderType3Index", Integer.toString(tenderValues[2]));
			Globals.updateSetting(this, "TenderType4Index", Integer.toString(tenderValues[3]));
			Globals.updateSetting(this, "TenderType5Index", Integer.toString(tenderValues[4]));
				
			// Closes only after all five settings are written, so a warning leaves the user on the
			// screen to fix the choices.
			finish();
		}
	}
}
