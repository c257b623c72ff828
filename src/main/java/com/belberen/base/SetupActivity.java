/*
 * Shows the setup menu as a list and opens the chosen settings screen. Registered installs get
 * seven rows. Otherwise the Transaction Settings row is left out, giving six rows. A click on the
 * last row (Back) finishes the activity. Any other position is first mapped back to the registered
 * layout and then switched on the position constants. "Show All Settings" opens TextActivity with
 * the full settings text and the extras "text", "title" and "print".
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;

public class SetupActivity extends CustomListActivity {
	/**
	 * These constants are row positions in the registered layout. Clicks in the shorter layout are
	 * shifted to match them before the switch.
	 */
	private final int OPTIONALPROMPTS = 0;
	private final int TRANSACTIONSETTINGS = 1;
	private final int PERIPHERALDEVICES = 2;
	private final int RECEIPTOPTIONS = 3;
	private final int ADVANCED = 4;
	private final int SHOWALLSETTINGS = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Setup);
        
    	Resources res = getResources();

    	CustomIconifiedTextListAdapter setupAdapter;
    	// Registration is checked again in onListItemClick, and the position mapping there depends
    	// on both checks agreeing.
    	if (FeatureManager.isRegistered(this)) {
    	    CustomIconifiedText[] setupOptions = {
			    new CustomIconifiedText(mRes.getString(R.string.Optional_Prompts), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Transaction_Settings), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Peripheral_Devices), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Receipt_Options), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Advanced), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Show_All_Settings), null), 
			    new CustomIconifiedText(mRes.getString(R.string.Back), 
				    res.getDrawable(R.drawable.icon_back))};			
    	    setupAdapter = new CustomIconifiedTextListAdapter(this, setupOptions);
    	} else {
    	    CustomIconifiedText[] setupOptions = {
    			    new CustomIconifiedText(mRes.getString(R.string.Optional_Prompts), null), 
    			    new CustomIconifiedText(mRes.getString(R.string.Peripheral_Devices), null), 
    			    new CustomIconifiedText(mRes.getString(R.string.Receipt_Options), null), 
    			    new CustomIconifiedText(mRes.getString(R.string.Advanced), null), 
    			    new CustomIconifiedText(mRes.getString(R.string.Show_All_Settings), null), 
    			    new CustomIconifiedText(mRes.getString(R.string.Back), 
    				    res.getDrawable(R.drawable.icon_back))};			
        	    setupAdapter = new CustomIconifiedTextListAdapter(this, setupOptions);
    	}
		setListAdapter(setupAdapter);
	}
	
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
    	// Back is the last row in both layouts, so it is caught by count before any remapping.
    	if ((position == (lv.getCount() - 1))) {
    		//finished action
    		finish();
    	} else {
        	if (!FeatureManager.isRegistered(this)) {
        		// In the six-row layout, every row after Optional Prompts moves up one place.
        		// Adding 1 restores the registered index. For example, position 1 (Peripheral
        		// Devices) becomes 2, which is PERIPHERALDEVICES. Position 0 needs no shift.
        		if (position > 0) {
        			position += 1;
        		}
        	}
            final Intent i = new Intent();
            String settings;
        	
	        // A position outside 0 to 5 matches no case and does nothing.
	        switch (position) {
		        case OPTIONALPROMPTS:
		        	i.setClass(this, OptionalPromptsActivity.class);
		    		startActivity(i);
		        	break;
		        case TRANSACTIONSETTINGS:
					i.setClass(this, TransactionSettingsActivity.class);
					startActivity(i);
		        	break;
		        case PERIPHERALDEVICES:
					i.setClass(this, PeripheralDevicesActivity.class);
					startActivity(i);
		        	break;
		        case RECEIPTOPTIONS:
					i.setClass(this, ReceiptOptionsActivity.class);
					startActivity(i);
		        	break;
		        case ADVANCED:
					i.setClass(this, AdvancedActivity.class);
					startActivity(i);
		        	break;
		        case SHOWALLSETTINGS:
		        	// The settings text is built at click time, so it reflects the current values.
		        	settings = Globals.getAllSettings(this);
		        	i.setClass(this, TextActivity.class);
		        	i.putExtra("text", settings);
		        	i.putExtra("title", mRes.getString(R.string.All_Settings));
		        	i.putExtra("print", true);
		        	startActivity(i);
					break;
	        }
    	}
    }	         

}
