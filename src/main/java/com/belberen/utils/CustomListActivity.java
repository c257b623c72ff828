/*
 * Base list screen that joins the same inactivity timeout as CustomActivity and builds its layout
 * through Globals.setCustomTheme. On resume it refreshes the adapter and then closes when locked
 * out, shows the lock screen after a timeout, or else clears row selection; on destroy it releases
 * drawables.
 */
package com.belberen.utils;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belberen.base.R;
import com.belberen.base.UserLoginActivity;

/**
 * Parent of all ListActivity's used in the BelbeRen payment module
 * 
 */
public class CustomListActivity extends ListActivity {
	// local variables
	protected Resources mRes;

	@Override
	protected void onStart(){
		super.onStart();
		Globals.setTimeoutListener(this);
	}

	/**
	 * Subclasses call one of these overloads rather than onCreate(Bundle); this one passes
	 * hasActionBar as false.
	 */
	public void onCreate(Bundle savedInstanceState, int customTitleId) {
		onCreate(savedInstanceState, customTitleId, false);
	}

	public void onCreate(Bundle savedInstanceState, int titleRid, boolean hasActionBar) {
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, titleRid, R.layout.custom_list_activity, hasActionBar);

		mRes = this.getResources();
		// A zero cache color hint keeps the list from painting a solid color over the window
		// background while scrolling.
		getListView().setCacheColorHint(0);
	}
	
	@Override
	protected void onDestroy () {
        super.onDestroy();		
	    // Unbinding drawables and dropping the window background frees bitmap references before
	    // the garbage collection request.
	    Utils.unbindDrawables(findViewById(R.id.custom_list_baseLinearLayout));
	    final Window wind = this.getWindow();
		if (wind != null)
			wind.setBackgroundDrawable(null);
	    System.gc();
	}

	@Override
	public void onUserInteraction(){
		Globals.timeoutMinutes = 0;  
	}

	@Override
	protected void onPause()
	{
		getListView().invalidate();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.isApplicationAlive();
		// The cast assumes any adapter set on this list is a BaseAdapter.
		BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
		if (Globals.lockedOut){
			if (Globals.DEBUG) Log.d(this.getClass().getName(), "locked out!");
			CustomListActivity.this.finish();
		} else if (Globals.timedOut) {
			Globals.timedOut = false;
			Intent userLoginIntent = new Intent(this, UserLoginActivity.class);
			userLoginIntent.putExtra("activity", "showPasswordLock");
			this.startActivity(userLoginIntent);
		} else {
			// Only reached when neither locked out nor timed out; resets each visible row to its
			// unselected look.
			ListView myViews = getListView();			
			if (myViews != null) {
				int views = myViews.getChildCount();
				for(int i=0;i<views;i++)
					myViews.getChildAt(i).setSelected(false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawableResource(R.drawable.background);  // updates the drawable so that there is always a background
	}
}
