/*
 * Lists the transactions stored in Offline.dat through LogsListActivity and lets them be resent.
 * The Send All menu item appears only when online and the list is non-empty. It serializes every
 * listed transaction, stamping the current GPS position when the Gps setting is on, and passes
 * them with their ids to TransactionProcessingDialogActivity. Tapping one entry opens
 * TransactionViewActivity with send, void, print and email enabled. Any returning activity result
 * reloads the list.
 */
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

public class OfflineLogActivity extends LogsListActivity {

        private static final int
                MENU_SEND_ALL = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Offline_Logs, "Offline.dat", true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare, so it follows the current offline state and list
		// size.
		menu.clear();
		
		
		if (!this.isOffline && _transactions.size() > 0)
		{
			menu.add(0, MENU_SEND_ALL, 0, mRes.getString(R.string.Send_All));
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
      
	  boolean result = false;
	  
	  switch (item.getItemId()) {
	    case MENU_SEND_ALL:
	      
	      if (!this.isOffline)
	      {
        	SendAllOffLines();      
	      }
	      result = true;
	      break;
	  }
	  return result;
	}
	
	
	private void SendAllOffLines()
	{
		boolean gpsEnabled = Globals.isSettingOn(this, "Gps");
		
		// The count comes from _listItemIds while the items come from _transactions, so both must
		// have the same length and order. Index i pairs transaction i with id i in the extras.
		int N = _listItemIds.length;

		String[] transactionStrings = new String[N];
		
		for (int i=0; i<N; i++)
		{
			final Transaction transaction = _transactions.get(i);

			// if GPS is on then get the current location and update the transaction object
			if (gpsEnabled)
			{
			  // Globals.gps is read only when the Gps setting is on, which requires it to have
			  // been created already.
			  transaction.setLongitude(Globals.gps.getLongitude());
				transaction.setLatitude(Globals.gps.getLatitude());
			}
			
			transactionStrings[i] = transaction.toString();
		}
		
		Intent intent = new Intent(this,TransactionProcessingDialogActivity.class);
		intent.putExtra("transactions", transactionStrings);
		intent.putExtra("transactionIds", _listItemIds);
		intent.putExtra("isOfflineTransaction", true);
		startActivityForResult(intent,0);
	}

	
    @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
      _selectedIndex = position;
      // These fields are shared with the base class and record which entry is being viewed.
      _selectedTransaction = _transactions.get(position);

      // if GPS is on then get the current location and update the transaction object
      if (Globals.isSettingOn(this, "Gps"))
      {
        _selectedTransaction.setLongitude(Globals.gps.getLongitude());
        _selectedTransaction.setLatitude(Globals.gps.getLatitude());
      }

      Intent myIntent = new Intent();
      myIntent.setClass(this,TransactionViewActivity.class);
      myIntent.putExtra("transaction", _selectedTransaction.toString());
      myIntent.putExtra("transactionId", _listItemIds[position]);
      myIntent.putExtra("enableSend", true);
      myIntent.putExtra("enableVoid", true);
      myIntent.putExtra("enablePrintMerchantCopy", true);
      myIntent.putExtra("enablePrintCustomerCopy", true);
      myIntent.putExtra("enableEmailCustomerCopy", true);
      myIntent.putExtra("isOfflineTransaction", true);
      startActivityForResult(myIntent,0);
  }
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      // Reloads whatever the request or result code is, including a cancelled result, so sent or
      // voided entries drop out of the list.
      loadTransactions();
    }

}
