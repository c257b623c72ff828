package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.Globals;
import com.belberen.utils.LogsListActivity;
import com.belberen.utils.Transaction;
import com.belberen.utils.TransactionProcessingDialogActivity;
import com.belberen.utils.UserProfile;

/**
 * Lists the entries of "AuthOnly.dat" and offers a bulk "Capture All" that sends every listed
 * entry for processing in one step.
 */
public class AuthOnlyLogActivity extends LogsListActivity
{
	private final static int MENU_CAPTURE_ALL = 0;
	
	private final static int REQUEST_PROCESS_TRANSACTION = 0;
	private final static int REQUEST_PASSWORD = 1;
		
	/**
	 * Set only when a login was prompted. It is put back into Globals.currentUser when processing
	 * returns.
	 */
	private UserProfile oldUser; // Used to store the current user if elevated privileges are needed
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.Auth_Only_Logs, "AuthOnly.dat", true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt on every prepare, so the item appears or disappears as the offline state or the
		// list size changes.
		menu.clear();
		
		if (!isOffline && _transactions.size() > 0)
			menu.add(0, MENU_CAPTURE_ALL, 0, mRes.getString(R.string.Capture_All));		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int securityMask;
		
		switch (item.getItemId())
		{
			case MENU_CAPTURE_ALL:
			{
				if (!isOffline)
				{
					securityMask = Globals.currentUser.SecurityMask;
		        	
					// Users without bit 0x100 are sent to log in first. The same bit is checked
					// again when the login returns.
					if ((securityMask & 0x100) != 0) // user has required security clearance
						captureAll();
					else // user needs higher security clearance -- prompt for login
					{
						// Save the current user in case of elevated privileges
						oldUser = Globals.currentUser;
						// The login may replace Globals.currentUser. The result comes back as
						// REQUEST_PASSWORD.
						startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_PASSWORD);
					}
				}
					
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		
		return handled;
	}
	
	private void captureAll()
	{
    	// Relies on _listItemIds and _transactions being the same length and in the same order,
    	// because index i is read from both.
    	int count = _listItemIds.length;
    	String[] transactionStrings = new String[count];
    	Transaction transaction;
    	
    	for (int i = 0; i < count; i++)
    	{
    		transaction = _transactions.get(i);
    		// Each entry is switched to a capture before it is serialized, so the processing
    		// dialog receives capture requests rather than the stored authorizations.
    		transaction.setupAuthCapture(this);
    		transactionStrings[i] = transaction.toString();
    	}
        
    	Intent intent = new Intent(this, TransactionProcessingDialogActivity.class);
        intent.putExtra("transactions", transactionStrings);
        // The ids travel alongside the strings in the same order so each result can be matched
        // back to its entry.
        intent.putExtra("transactionIds", _listItemIds);
        startActivityForResult(intent, REQUEST_PROCESS_TRANSACTION);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		_selectedIndex = position;
		_selectedTransaction = _transactions.get(position);
		
		Intent myIntent = new Intent();
	  	myIntent.setClass(this, TransactionViewActivity.class);
	  	String _transactionString = _selectedTransaction.toString();
	  	myIntent.putExtra("transaction", _transactionString);
	  	myIntent.putExtra("transactionId", _listItemIds[position]);
	  	myIntent.putExtra("enablePrintMerchantCopy", true);
	  	myIntent.putExtra("enablePrintCustomerCopy", true);
	  	myIntent.putExtra("enableCapture", true);
	  	myIntent.putExtra("enableDelete", true);
	  	startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_PROCESS_TRANSACTION:
			{
				// Reloads after both capture-all and the single-entry view, since either can
				// change the stored entries.
				loadTransactions();
				
				// Return the user to the saved user in case of elevated privileges
				if (oldUser != null)
				{
					Globals.currentUser = oldUser;
					oldUser = null;
				}
				
				break;
			}			
			case REQUEST_PASSWORD:
			{
				// A cancelled or failed login does nothing. A login without the clearance bit
				// restores oldUser at once; otherwise oldUser stays set until a later
				// REQUEST_PROCESS_TRANSACTION result restores it.
				if (resultCode == RESULT_OK)
				{
					// Read after the login, so this is the newly signed-in user's mask.
					int securityMask = Globals.currentUser.SecurityMask;
		        	
					if ((securityMask & 0x100) != 0) // user has required security clearance
						captureAll();
					else
					{
						// credentials are insufficient; return to the saved user
						Globals.currentUser = oldUser;
						oldUser = null;
					}
				}
			}
		}
	}
}
