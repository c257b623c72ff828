package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;

/**
 * Menu of cash Sale, Refund and Back. Sale and refund each check their own permission bit before
 * opening CashTransactionActivity.
 */
public class CashTransactionsActivity extends CustomListActivity
{
	/**
	 * These values must match the order of the _options array, because list positions are switched
	 * on directly.
	 */
	private final int SALE = 0;
	private final int REFUND = 1;
	private final int BACK = 2;
	
	private final static int REQUEST_PROCESS_TRANSACTION = 0;
	private final static int REQUEST_SALE_LOGIN = 1;
	private final static int REQUEST_REFUND_LOGIN = 2;
	
	private int transactionType; // Sale or Refund
	private UserProfile oldUser; // Used to store the current user if elevated privileges are needed
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.Cash_Transactions);
		
		Resources res = getResources();
		
		CustomIconifiedText[] _options = new CustomIconifiedText[]
		{ new CustomIconifiedText(mRes.getString(R.string.Sale), null),
		  new CustomIconifiedText(mRes.getString(R.string.Refund), null),
		  new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)) };
        CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
        
        setListAdapter(itla);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		int securityMask = Globals.currentUser.SecurityMask;
		
    	switch (position) 
    	{
	        // Sale
	        case SALE:
	        {
	        	// CashTransactionActivity titles 1 as Sale and any other value as Return.
	        	transactionType = 1;
	    		        	
	        	// Bit 0x20 gates sales, and bit 0x10 gates refunds below.
	        	if ((securityMask & 0x20) != 0) // user has required security clearance
	        		processTransaction();	        	
	        	else // user needs elevated privileges -- prompt for login
	        	{
	        		// Save the current user in case of elevated privileges
	        		oldUser = Globals.currentUser;
					startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_SALE_LOGIN);
	        	}
	        	
	        	break;
	        }
                
            // Refund
            case REFUND:
            {
            	transactionType = 6;
            	
            	if ((securityMask & 0x10) != 0) // user has required security clearance
	        		processTransaction();	        	
	        	else // user needs elevated privileges -- prompt for login
	        	{
	        		// Save the current user in case of elevated privileges
	        		oldUser = Globals.currentUser;
					startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_REFUND_LOGIN);
	        	}
            	
                break;
            }
            
            // Back
            case BACK:
            {
                finish();                
                
                break;
            }            
        }
	}
	
	private void processTransaction()
	{
        Intent myIntent = new Intent(this, CashTransactionActivity.class);
        myIntent.putExtras(getIntent());
        myIntent.putExtra("transactionType", transactionType);
        startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("com.belberen.belberen", "cash transaction results");
		// Read after any login activity has returned, so for the login requests this is the mask
		// of the user who just signed in.
		int securityMask = Globals.currentUser.SecurityMask;
		
		switch (requestCode)
    	{
            case REQUEST_PROCESS_TRANSACTION:
            {
            	// Return the user to the saved user in case of elevated privileges
				if (oldUser != null)
				{
					// Restores the original user after a transaction that needed another user's
					// login.
					Globals.currentUser = oldUser;
					oldUser = null;
				}
				if (getIntent().getBooleanExtra("isExternal", false)) {
					setResult(resultCode, data);
					finish();
				}
				
            	break;
            }
            
            case REQUEST_SALE_LOGIN:
            {
            	// A failed or cancelled login leaves oldUser set and opens nothing.
            	if (resultCode == RESULT_OK)
            	{
            		if ((securityMask & 0x20) != 0) // user has required security clearance
        	        	processTransaction();	        	
            		else // credentials are insufficient; return to the saved user.
            		{
            			Globals.currentUser = oldUser;
            			oldUser = null;
            		}
            	}
            		
            	break;
            }
            
            case REQUEST_REFUND_LOGIN:
            {
            	if (resultCode == RESULT_OK)
            	{
            		if ((securityMask & 0x10) != 0) // user has required security clearance
                		processTransaction();	        	
            		else // credentials are insufficient; return to the saved user.
            		{
            			Globals.currentUser = oldUser;
            			oldUser = null;
            		}
            	}
            	
            	break;
            }
    	}
	}
}
