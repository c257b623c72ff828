/*
 * Shows a list of receipt settings screens: headers, footers, print options and email options.
 * Tapping an entry starts that screen without waiting for a result, and the last entry closes the
 * list.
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

public class ReceiptOptionsActivity extends CustomListActivity {
	
	/**
	 * List positions, which must match the order of the options array in onCreate. Being final and
	 * set from constants, they can serve as switch labels.
	 */
	private final int HEADER = 0, FOOTER = 1, PRINT_OPTIONS = 2, EMAIL_OPTIONS = 3, EXIT = 4;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Receipt_Options);
        
        Resources res = this.getResources();
        
        // Establish the list of options
        CustomIconifiedText[] _options = new CustomIconifiedText[] { 
        		new CustomIconifiedText(res.getString(R.string.View_Edit_Headers), null),
        		new CustomIconifiedText(res.getString(R.string.View_Edit_Footers), null),
        		new CustomIconifiedText(res.getString(R.string.Print_Options), null),
        		new CustomIconifiedText(res.getString(R.string.Email_Options), null),
        		new CustomIconifiedText(res.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)), };
        
        CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
        setListAdapter(itla); 
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// One intent is built per tap; each branch only sets the target class before starting it.
    	Intent myIntent = new Intent();
    	
        switch (position) {
        	
	    	case HEADER: {
	    		myIntent.setClass(this, HeaderActivity.class);
	    		this.startActivity(myIntent);
	    		break;
	    	}
	        case FOOTER: {
	        	myIntent.setClass(this, FooterActivity.class);
	    		this.startActivity(myIntent);
	        	break;
	        }
	        
	        case PRINT_OPTIONS: {
	        	myIntent.setClass(this, PrintOptionsActivity.class);
	        	this.startActivity(myIntent);
	        	break;
	        }
	        
	        case EMAIL_OPTIONS: {
	        	myIntent.setClass(this, EmailOptionsActivity.class);
	        	this.startActivity(myIntent);
	        	break;
	        }
	        
	        // Position 4 is the Back entry, so it closes this screen rather than opening another.
	        case EXIT: {
				finish();
				break;
			}
        }
    	            
    }
}
