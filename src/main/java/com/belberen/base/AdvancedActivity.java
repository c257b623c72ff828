/*
 * Builds the advanced settings menu, whose rows depend on whether FeatureManager reports the app
 * registered and whether Globals.brand is "RBM". Because the set of rows varies, clicks are
 * dispatched by comparing the row's text with string resources rather than by position.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomIconifiedTextView;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.ProcessorInfo;

public class AdvancedActivity extends CustomListActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Advanced);

		Resources res = getResources();

		CustomIconifiedText _Network_Settings = new CustomIconifiedText (
				mRes.getString(R.string.Network_Settings), null);
		CustomIconifiedText _Application_Mode = new CustomIconifiedText (
				mRes.getString(R.string.Application_Mode), null);
		CustomIconifiedText _Config_Tender_Types = new CustomIconifiedText (
				mRes.getString(R.string.Config_Tender_Types), null);
		CustomIconifiedText _GPS = new CustomIconifiedText (
				mRes.getString(R.string.GPS), null);
		CustomIconifiedText _Processor_Info = new CustomIconifiedText (
				mRes.getString(R.string.Processor_Info), null);
		CustomIconifiedText _Back = new CustomIconifiedText (
				mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back));

		CustomIconifiedText[] _options;
		int optionCount = 0;
		if (FeatureManager.isRegistered(this)) {
			// The array size must equal the number of rows added below: 2 for "RBM" (GPS and Back)
			// and 6 otherwise. A mismatch would leave null slots or overflow the array.
			_options = new CustomIconifiedText[(Globals.brand.equals("RBM") ? 2 : 6)];
			if (!Globals.brand.equals("RBM")) {
				_options[optionCount++] = _Network_Settings;
				_options[optionCount++] = _Application_Mode;
				_options[optionCount++] = _Config_Tender_Types;
			}
			_options[optionCount++] = _GPS;
			if (!Globals.brand.equals("RBM")) {
				_options[optionCount++] = _Processor_Info;
			}
			_options[optionCount++] = _Back;
		} else {
			// Unregistered installs get 4 rows, without Application Mode and Processor Info.
			_options = new CustomIconifiedText[4];
			_options[optionCount++] = _Network_Settings;
			_options[optionCount++] = _Config_Tender_Types;
			_options[optionCount++] = _GPS;
			_options[optionCount++] = _Back;
		}

		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(
				this, _options);
		setListAdapter(itla);
	}


	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		Intent myIntent = new Intent();
		// Row text is matched against the same resource strings used to build the list, so the two
		// stay consistent as long as both use the same resource.
		String text = ((CustomIconifiedTextView) v).getText();
		if (text.equals(mRes.getString(R.string.Network_Settings))) {
			myIntent.setClass(this, NetworkSettingsActivity.class);
			startActivity(myIntent);
		} else if (text.equals(mRes.getString(R.string.Application_Mode))) {
			myIntent.setClass(this, ApplicationModeActivity.class);
			startActivity(myIntent);
		} else if (text.equals(mRes.getString(R.string.Config_Tender_Types))) {
			myIntent.setClass(this, TenderTypesConfigActivity.class);
			startActivity(myIntent);
		} else if (text.equals(mRes.getString(R.string.GPS))) {
			myIntent.setClass(this, GPSSettingsActivity.class);
			startActivity(myIntent);
		} else if (text.equals(mRes.getString(R.string.Processor_Info))) {
			// Processor info is shown by ProcessorInfo directly instead of through an Intent.
			ProcessorInfo.showTypeList(this);
		} else if (text.equals(mRes.getString(R.string.Back))) {
			finish();
		}

	}
}
