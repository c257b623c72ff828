/*
 * Lists four receipt setting screens and opens the one that is tapped. The order of rows built in
 * onCreate must match the position constants tested in onListItemClick: headers, footers, print
 * options and email options at positions 0 to 3.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;

public class ReceiptOptionsActivity extends CustomActionBarListActivity {
	
	private final int HEADER = 0;
	private final int FOOTER = 1;
	private final int PRINT_OPTIONS = 2;
	private final int EMAIL_OPTIONS = 3;
	/**
	 * No row is built for this position, and its case only breaks.
	 */
	private final int EXIT = 4;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Receipt_Options);
		
		Resources res = getResources();

		CustomIconifiedText [] _options = new CustomIconifiedText[] {
				new CustomIconifiedText(res.getString(R.string.View_Edit_Headers), null),
				new CustomIconifiedText(res.getString(R.string.View_Edit_Footers), null),
				new CustomIconifiedText(res.getString(R.string.Print_Options), null),
				new CustomIconifiedText(res.getString(R.string.Email_Options), null)
		};
		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
	    this.setListAdapter(itla);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    	// A fresh Intent is built on each click, and only its target class differs between cases.
    	// This screen stays underneath the one started.
    	Intent myIntent = new Intent();

    	switch(position) {
	    	case HEADER:
	    		myIntent.setClass(this, HeaderActivity.class);
	    		this.startActivity(myIntent);
	    		break;
	    	case FOOTER:
	    		myIntent.setClass(this, FooterActivity.class);
	    		this.startActivity(myIntent);
	    		break;
	    	case PRINT_OPTIONS:
	    		myIntent.setClass(this, PrintOptionsActivity.class);
	    		this.startActivity(myIntent);
	    		break;
	    	case EMAIL_OPTIONS:
	    		myIntent.setClass(this, EmailOptionsActivity.class);
	    		this.startActivity(myIntent);
	    		break;
	    	case EXIT:
	    		break;
    	}
	}
}
