/*
 * Shows either the login trace or the general trace from Globals, chosen by the login extra, and
 * offers a Clear Trace item only for the general trace.
 */
package com.belberen.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belberen.utils.Globals;

public class TraceActivity extends TextActivity{
	private boolean isLogin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.Trace);
		
		// The base onCreate has already shown the text extra or the placeholder; the trace text
		// replaces it below.
		if(getIntent().getExtras()!=null)
			isLogin = getIntent().getExtras().getBoolean("login");

		String trace = isLogin? Globals.getLoginTrace(this) : Globals.getTrace(this);

		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(trace);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if(!isLogin)
			menu.add(0, 0, 0, mRes.getString(R.string.Clear_Trace));

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Id 0 here is the Clear Trace item; this override replaces the base class print handling.
		case 0:
			Globals.clearTrace(this);
			((TextView)findViewById(R.id.text)).setText("");
			return true;
		}

		return false;
	}
}
