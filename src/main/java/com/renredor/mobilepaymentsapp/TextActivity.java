/*
 * Shows text passed in the launching Intent's extras "text", "title" and "print". When printing
 * was requested and a printer is connected, it also offers a menu item that prints the displayed
 * text. Both onCreate variants set up the layout and mRes before loadBundleData, which needs both.
 */
package com.renredor.mobilepaymentsapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.Utils;

public class TextActivity extends CustomActivity {
	
	private static final int MENU_PRINT = 0;
	protected Resources mRes;
	
	boolean printMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setupActionBar(R.string.app_name,R.layout.text_activity);
	
		mRes = this.getResources();
		loadBundleData();
	}
	
	/**
	 * This overload lets a caller choose the action-bar title; the system lifecycle only calls the
	 * one-argument version.
	 */
	public void onCreate(Bundle savedInstanceState, int actTitle) {
		super.onCreate(savedInstanceState);
		setupActionBar(actTitle,R.layout.text_activity);
		mRes = this.getResources();
		loadBundleData();
	}
	
	private void loadBundleData() {
		//Load data
		String text = "***** " + mRes.getString(R.string.Empty) + " *****";
		Bundle myBundle = getIntent().getExtras();
		printMenu = false;
		
		if (myBundle != null) {
			String text1 = myBundle.getString("text");
			String title = myBundle.getString("title");
			// getBoolean yields false for a missing key, so printing stays off unless it is
			// requested.
			Boolean print = myBundle.getBoolean("print");
			if (text1 != null) {
				text = text1;
			}
			
			if (title != null) {
				// A title view in the layout is preferred; without one the window title is set
				// instead.
				if((TextView) findViewById(R.id.title) != null) ((TextView)findViewById(R.id.title)).setText(title);
				else this.setTitle(title);
			}
			
			if (print != null) printMenu = print;
		}
			
		//Assign data to views
		TextView tv = (TextView)findViewById(R.id.text);
		tv.setText(text);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is rebuilt each time it is prepared, so the print item follows the current
		// printer connection.
		menu.clear();
		
		// Add the print option when a printer is connected
		if (printMenu  && DeviceUtils.isPrinterConnected()) {
			menu.add(0, MENU_PRINT, 0, mRes.getString(R.string.Print));
		}

    	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PRINT:
			PeripheralDevice device = DeviceUtils.getPrinter();
			// With no printer found the item is still reported as handled, but nothing is printed.
			if (device != null) {
				TextView tv = (TextView)findViewById(R.id.text);
				String receiptText = tv.getText().toString();				
				receiptText = Utils.FormatLongMessageForPrinting(receiptText);
				// Trailing blank lines after the printed text
				receiptText = receiptText + "\n \n";
				Utils.printData(this, receiptText);
			}
			return(true);
		}

		return(false);
	}
}
