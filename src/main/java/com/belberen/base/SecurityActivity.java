/*
 * Shows a security menu as an iconified list and routes each tapped row, by its position, to fraud
 * control, user management, the HALO screen, or back.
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

public class SecurityActivity extends CustomListActivity
{
	/**
	 * These values must match the row order of the _options array, since onListItemClick switches
	 * on position.
	 */
	private final int FRAUDCONTROL  = 0;
	private final int USERMANAGEMENT = 1;
	private final int HALO = 2;
	private final int BACK = 3;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.string.Security);
        Resources res = getResources();
        // Only the Back row has an icon; the others pass null.
        CustomIconifiedText _options[] = new CustomIconifiedText[] { new CustomIconifiedText(mRes.getString(R.string.Fraud_Control),null),
				new CustomIconifiedText(mRes.getString(R.string.User_Management),null), new CustomIconifiedText(mRes.getString(R.string.Halo),null),
        		new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)) };
         
        CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
        setListAdapter(itla);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	Intent myIntent = new Intent();
    	
        switch(position) 
        {
	        case FRAUDCONTROL:
	        	myIntent.setClass(this, FraudControlActivity.class); 
	        	this.startActivity(myIntent);
	        	break;
	        	
	        case USERMANAGEMENT:
	        	myIntent.setClass(this, UserManagementActivity.class); 
	        	this.startActivity(myIntent);
	        	break;
	        	
	        case HALO:
	        	myIntent.setClass(this, HaloActivity.class); 
	        	this.startActivity(myIntent);
	        	break;
	        	
	        // Back closes this screen with finish rather than starting an activity; any other
	        // position does nothing.
	        case BACK: 
	        	finish();
	        	break;
        }
    }
}
