/*
 * Gives an ActionBarActivity a ListActivity-style API. It finds the ListView with id
 * android.R.id.list lazily, forwards its clicks to onListItemClick, and wraps setting and reading
 * the adapter. The onCreate overloads fall back to a default layout and theme, then set the theme,
 * action bar and content view before the list is first touched. Lifecycle hooks register the
 * timeout listener, reset the idle counter on user interaction, and on resume either finish when
 * locked out, open the password lock after a timeout, or refresh and deselect the rows.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

// List activity built on the support Action Bar
public class CustomActionBarListActivity extends ActionBarActivity {

    /**
     * Cached after the first lookup in getListView.
     */
    private ListView mListView;
    
    protected Resources   mRes;
    protected boolean isToggleTheme = false;

    protected ListView getListView() {
        // The first call finds the list and attaches the click forwarder, so the content view must
        // already be set (done in setupActionBar).
        if (mListView == null) {
            mListView = (ListView)findViewById(android.R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(mListView, view, position, id);
                }
            });
        }
        return mListView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        // Unwraps a header-wrapped adapter so callers get back the adapter they set.
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
    
	@Override
	protected void onStart() {
		super.onStart();	
		Globals.setTimeoutListener(this);		
	}
	
	public void onCreate(Bundle savedInstanceState, int title) {		
        // Uses the default list layout and the support action bar theme.
        onCreate(savedInstanceState, title, R.layout.custom_list_activity, R.style.CustomThemeWithSupportActionBar);
    }

    public void onCreate(Bundle savedInstanceState, int title, int layoutId) {
    	onCreate(savedInstanceState, title, layoutId, R.style.CustomThemeWithSupportActionBar);
    }
    
    public void onCreate(Bundle savedInstanceState, int title, int layoutId, int themeId) 
    {
        super.onCreate(savedInstanceState);        
        setupActionBar(title, layoutId, themeId);        
        mRes = getResources();
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }
    
    protected void setupActionBar(int titleId, int layoutId, int themeId)
    {
    	// The theme is applied before getSupportActionBar and setContentView so both use it.
    	setTheme(themeId);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(false);
        
        determineActionBarTheme();
		
		bar.setIcon(getResources().getDrawable(R.drawable.icon_sup));

		bar.setTitle(titleId);		
		setContentView(layoutId);
    }
    
    protected void determineActionBarTheme()
    {
		ActionBar bar = getSupportActionBar();
		// The normal background shows only when HostNameIndex is 0 and toggleTestModeBanners is
		// "1"; every other combination shows the test mode banner.
		if(Globals.getSettingInt(this, "HostNameIndex") == 0
				&& Globals.getSetting(this, "toggleTestModeBanners").equals("1"))
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		else
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.test_mode_banner)); 
		if(isToggleTheme)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
			isToggleTheme = false;
		}
    }
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Detaches drawables under the root layout when the screen is destroyed.
		Utils.unbindDrawables(findViewById(R.id.custom_list_baseLinearLayout));
		
		Window window = getWindow();
        if (window != null) { 
        	window.setBackgroundDrawable(null);
        	
		}
		System.gc();
	}
    
	@Override
	public void onUserInteraction(){
		// Any touch or key input resets the shared idle counter to 0.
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
        determineActionBarTheme();
        Globals.isApplicationAlive();
        //Refresh the list contents
    	BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
		if(baseAdapter != null)
	    	baseAdapter.notifyDataSetChanged();
        
    	if (Globals.lockedOut) {
    		if (Globals.DEBUG)
    			Log.d(getClass().getName(), "locked out!");
    		finish();		
		} else if (Globals.timedOut) {
			// Cleared before the lock screen starts so it opens once per timeout.
			Globals.timedOut = false;
			Intent intent = new Intent(this, UserLoginActivity.class);
			intent.putExtra("activity", "showPasswordLock");
			startActivity(intent);
		} else {
			//Clear the selected state of the rows
			ListView myViews = this.getListView();
	        if(myViews != null)
	        {
	        	// Only the row views currently on screen are cleared.
	        	int count = myViews.getChildCount();
				for(int i = 0; i < count ; i ++)
				{
					View child = myViews.getChildAt(i);
					child.setSelected(false);
				}
	        }
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		//Restore the window background
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		
	}
	
}
