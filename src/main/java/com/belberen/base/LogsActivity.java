/*
 * Shows the log menu and opens the screen for the chosen entry. onCreate builds the entries in
 * order: current day logs and archives first; then, only for a registered device, offline and
 * failed offline transactions plus auth only transactions when the brand is not RBM; and Back
 * last. onListItemClick maps a tapped row back to its screen by comparing the row text with the
 * same resource strings.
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

public class LogsActivity extends CustomListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Logs);

		// Used only for the Back icon; the labels come from mRes.
		Resources res = getResources();

		CustomIconifiedText _Current_Day_Logs = new CustomIconifiedText(mRes.getString(R.string.Current_Day_Logs), null);
		CustomIconifiedText _Archives = new CustomIconifiedText(mRes.getString(R.string.Archives), null);
		CustomIconifiedText _Offline_Transactions = new CustomIconifiedText(mRes.getString(R.string.Offline_Transactions), null);
		CustomIconifiedText _Failed_Offline_Transactions = new CustomIconifiedText(mRes.getString(R.string.Failed_Offline_Transactions), null);
		CustomIconifiedText _Auth_Only_Transactions = new CustomIconifiedText(mRes.getString(R.string.Auth_Only_Transactions), null);

		CustomIconifiedText _Back = new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back));

		CustomIconifiedText[] _options;

		if(FeatureManager.isRegistered(this)){
			// The array size must equal the number of entries added below: registered gives 6, or
			// 5 for RBM without the auth only entry, and unregistered gives 3, the two log entries
			// plus Back.
			_options = new CustomIconifiedText[Globals.brand.equals("RBM") ? 5 : 6];
		} else {
			_options = new CustomIconifiedText[3];
		}

		int option = 0;

		_options[option++] = _Current_Day_Logs;
		_options[option++] = _Archives;
		
		if(FeatureManager.isRegistered(this)){
			_options[option++] = _Offline_Transactions;
			_options[option++] = _Failed_Offline_Transactions;
			if (!Globals.brand.equals("RBM")) {
				_options[option++] = _Auth_Only_Transactions;
			}
		}
		_options[option++] = _Back;

		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
		setListAdapter(itla);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Rows are matched by their displayed text, so each label must differ from the others for
		// the right screen to open.
		String text = ((CustomIconifiedTextView) v).getText();

		Intent myIntent = new Intent();

		if(text.equals(mRes.getString(R.string.Current_Day_Logs))){

			myIntent.setClass(this, CurrentDayLogActivity.class);
			startActivity(myIntent);

		}else if(text.equals(mRes.getString(R.string.Archives))){

			myIntent.setClass(this, ArchivesActivity.class);
			// Archives is the only entry started for a result, with request code 0.
			startActivityForResult(myIntent, 0);

		}else if(text.equals(mRes.getString(R.string.Offline_Transactions))){

			myIntent.setClass(this, OfflineLogActivity.class);
			startActivity(myIntent);

		}else if(text.equals(mRes.getString(R.string.Failed_Offline_Transactions))){

			myIntent.setClass(this, FailedOfflineLogActivity.class);
			startActivity(myIntent);

		}else if(text.equals(mRes.getString(R.string.Auth_Only_Transactions))){

			myIntent.setClass(this, AuthOnlyLogActivity.class);
			startActivity(myIntent);

		}else if(text.equals(mRes.getString(R.string.Back))){

			// Back closes this menu without starting another screen.
			finish();

		}
	}
}
