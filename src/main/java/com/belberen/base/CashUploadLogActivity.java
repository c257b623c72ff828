/*
 * Lists the transactions in CashUploads.dat through LogsListActivity. A Delete All option appears
 * while the list is non-empty. A tap opens the entry in TransactionViewActivity with only deletion
 * enabled. Each return from that screen reloads the list from the file.
 */
package com.belberen.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.Globals;
import com.belberen.utils.LogsListActivity;
import com.belberen.utils.Utils;

public class CashUploadLogActivity extends LogsListActivity
{
	/**
	 * Both constants are 0, but one is a menu item id and the other a request code, so they do not
	 * collide.
	 */
	private final static int MENU_DELETE_ALL = 0;
	private final static int REQUEST_PROCESS_TRANSACTION = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.Pending_Uploads, "CashUploads.dat", true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on every preparation, so Delete All shows only while _transactions
		// has entries.
		menu.clear();
		
		if (_transactions.size() > 0)
			menu.add(0, MENU_DELETE_ALL, 0, mRes.getString(R.string.Delete_All));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case MENU_DELETE_ALL:
			{
				deleteAllTransactions();
				
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		
		// Returning false leaves unhandled items to default processing.
		return handled;
	}
	
	private void deleteAllTransactions()
	{
		// Deletion runs only from the positive button; the negative button has a null listener and
		// just closes the dialog.
		CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Confirm_Delete))
			.setMessage(mRes.getString(R.string.Delete_All_Transactions))
			.setPositiveButton(mRes.getString(R.string.Delete), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					
					// Either outcome is reported, and the list is reloaded in both cases so it
					// matches the file after a failed delete.
					if (!Globals.deleteAllTransactions(CashUploadLogActivity.this, "CashUploads.dat"))
					{
						Utils.alert(getResources().getString(R.string.Delete_Transaction_Error), CashUploadLogActivity.this);
					}
					else
					{
						Utils.alert(getResources().getString(R.string.Transaction_Deleted_Successfully), CashUploadLogActivity.this);
					}
					loadTransactions();
				}
			})
		.setNegativeButton(mRes.getString(R.string.Cancel), null).create().show();
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		_selectedIndex = position;
		_selectedTransaction = _transactions.get(position);
		
		Intent myIntent = new Intent(this, TransactionViewActivity.class);
	  	myIntent.putExtra("transaction", _selectedTransaction.toString());
	  	// The id is taken from _listItemIds at the same position as the tapped transaction.
	  	myIntent.putExtra("transactionId", _listItemIds[position]);
	  	myIntent.putExtra("enableDelete", true);
	  	startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result code triggers a reload, since the viewer may have deleted the entry.
		switch (requestCode)
		{
			case REQUEST_PROCESS_TRANSACTION:
			{
				loadTransactions();
				break;
			}
		}
	}
}
