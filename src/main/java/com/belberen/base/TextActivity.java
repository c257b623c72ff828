/*
 * Displays a block of text passed in the intent extras, with an optional title and an optional
 * Print menu item. Both onCreate forms inflate the same layout and then call loadBundleData; the
 * two-argument form lets a subclass supply the title resource. The menu is rebuilt each time it is
 * prepared, so the print item appears only while the caller enabled it and a printer is connected.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class TextActivity extends CustomActivity
{
	protected Resources mRes;
	// indicates whether the print menu item is offered
	boolean printMenu;

	private static final int MENU_PRINT = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, 0, R.layout.text_activity, true);
		mRes = getResources();
		loadBundleData();

	}

	/**
	 * Calls the parent onCreate directly, not the one-argument form above, so the layout is set
	 * once, with actTitle as its title.
	 */
	public void onCreate(Bundle savedInstanceState, int actTitle)
	{
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, actTitle, R.layout.text_activity, true);
		mRes = getResources();
		loadBundleData();

	}

	private void loadBundleData()
	{
		// Placeholder shown when no text extra is given.
		String text = "***** " + mRes.getString(R.string.Empty) + " *****";

		Bundle extras = getIntent().getExtras();
		printMenu = false;

		if (extras != null)
		{
			String value = extras.getString("text");
			String title = extras.getString("title");
			Boolean print = extras.getBoolean("print");

			if (value != null)
				text = value;
			if (title != null)
			{
				// If the layout has no title view, the title goes to the activity's window title
				// instead.
				if (((TextView) findViewById(R.id.title)) != null)
				{
					((TextView) findViewById(R.id.title)).setText(title);
				} else
				{
					setTitle(title);
				}
			}
			if (print != null)
				printMenu = print.booleanValue();
		}

		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(text);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if (printMenu && DeviceUtils.isPrinterConnected())
		{
			menu.add(0, MENU_PRINT, 0, mRes.getString(R.string.Print));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_PRINT:
			PeripheralDevice printer = DeviceUtils.getPrinter();
			// With no printer available the item does nothing but still counts as handled.
			if (printer != null)
			{
				TextView textView = (TextView) findViewById(R.id.text);
				String data = textView.getText().toString();

				data = Utils.FormatLongMessageForPrinting(data);
				data = data + "\n \n";

				Utils.printData(this, data);
			}
			return true;
		}

		return false;
	}
}
