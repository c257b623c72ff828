/*
 * Shows the transactions of one named store as a tappable list and opens a detail screen for the
 * row the user taps. Both onCreate paths set transactionsType first and then call init, which
 * calls loadTransactions, so the store name must be set before the first load. loadTransactions
 * fills _transactions and _listItemIds in the same order, and onListItemClick depends on that
 * shared index. The built rows go into the static _listItems before they are handed to a
 * LogsListAdapter.
 */
package com.belberen.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.base.R;
import com.belberen.base.TransactionViewActivity;

import java.util.Vector;

public class LogsListActivity extends CustomListActivity {
	/**
	 * Static, so every instance of this activity shares the last loaded rows; ids are per instance.
	 */
	protected static LogsListItem[] _listItems = null;
	/**
	 * Parallel to _transactions: the row at index i has store id _listItemIds[i], or the whole
	 * array is null when the store gave no ids.
	 */
	protected int[] _listItemIds = null;
	protected boolean isOffline;

	protected Vector<Transaction> _transactions = new Vector<Transaction>();
	protected Transaction _selectedTransaction = null;
	/**
	 * -1 means no row has been tapped yet.
	 */
	protected int _selectedIndex = -1;
	private String transactionsType;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This path passes 0 as the title and takes the real title from the intent extras below.
		super.onCreate(savedInstanceState, 0);
		
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String title = extras.getString("title");
			if (title != null) {
				// Uses the layout's own title view when it has one, and otherwise falls back to
				// the window title.
				if ((TextView) findViewById(R.id.title) != null)
					((TextView) findViewById(R.id.title)).setText(title);
				else
					setTitle(title);
			}
			// Store name later passed to Globals.getAllTransactions, which selects which
			// transactions are listed.
			transactionsType = extras.getString("transactionType");
		}

		init();
	}

	/**
	 * Same as the four-argument form with useActionBar set to false.
	 */
	public void onCreate(Bundle savedInstanceState, int title, String transType) {
		onCreate(savedInstanceState, title, transType, false);
	}

	public void onCreate(Bundle savedInstanceState, int title, String transType,
			boolean useActionBar) {
		
		super.onCreate(savedInstanceState, title, useActionBar);
		// Set before init because loadTransactions reads it right away.
		transactionsType = transType;

		init();
	}
	
	private void init() {
		// Read again on every init, so a changed setting is picked up when the screen is
		// recreated.
		isOffline = Globals.isSettingOn(this, "Offline");
		loadTransactions();
	}

	protected void loadTransactions() {
        // Drops the old selection and rows so a reload never mixes them with newly read ones.
        getListView().clearChoices();
		_transactions.removeAllElements();
		Globals.checkMaintenance(this);
		// Reset so that a null result in the filtered branch ends in an empty list through the
		// else below.
		_listItemIds = null;
		// The two offline stores skip the filter and are listed in full.
		if (Globals.brand.equals("RBM") && !transactionsType.equals("Offline.dat") && !transactionsType.equals("FailedOffline.dat")) {
			//For RBM, only approved transactions are shown, excluding tender type 4 sales with a zero settlement amount.
			Vector<Transaction> temp_transactions = new Vector<Transaction>();
			// The filled vector and the returned ids share one order, so index i refers to the
			// same transaction in both.
			int[] temp_listItemIds = Globals.getAllTransactions(this, temp_transactions, transactionsType);
			if (temp_listItemIds != null) {
				for (int i = 0; i < temp_listItemIds.length; i++) 
					if (temp_transactions.get(i).getResponseCode().equals("000") && 
							!(temp_transactions.get(i).getTenderType() == 4 && 
							  temp_transactions.get(i).getTransactionType().equals("Sale") &&
							  Double.parseDouble(temp_transactions.get(i).getSettlementAmount()) == (double) 0))
						_transactions.add(temp_transactions.get(i));
				// A second pass with the same test keeps ids aligned with the kept rows; for
				// example, if 3 of 5 rows pass, the array has 3 slots and count ends at 3.
				int count = 0;
				_listItemIds = new int[_transactions.size()];
				for (int i = 0; i < temp_listItemIds.length; i++) 
					if (temp_transactions.get(i).getResponseCode().equals("000") && 
							!(temp_transactions.get(i).getTenderType() == 4 && 
							  temp_transactions.get(i).getTransactionType().equals("Sale") &&
							  Double.parseDouble(temp_transactions.get(i).getSettlementAmount()) == (double) 0))
						_listItemIds[count++] = temp_listItemIds[i];
			}
		}
		else
			_listItemIds = Globals.getAllTransactions(this, _transactions, transactionsType);
		if (_listItemIds != null) {
			int N = _listItemIds.length;
			// Replaces the static array that every instance shares.
			_listItems = new LogsListItem[N];
			for (int i = 0; i < N; i++) {
				_listItems[i] = new LogsListItem(this, _transactions.get(i));
			}
			LogsListAdapter itla = new LogsListAdapter(this, _listItems);
			setListAdapter(itla);
			getListView().setTextFilterEnabled(true);
		} else
			setListAdapter(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes both _transactions and _listItemIds because loadTransactions keeps them
		// aligned.
		_selectedIndex = position;
		_selectedTransaction = _transactions.get(position);

		Intent myIntent = new Intent(this, TransactionViewActivity.class);
		// The detail screen gets the transaction as its string form, plus its store id.
		String _transactionString = _selectedTransaction.toString();
		myIntent.putExtra("transaction", _transactionString);
		myIntent.putExtra("transactionId", _listItemIds[position]);
		// These flags turn on the return, print and email actions on the detail screen.
		myIntent.putExtra("enableReturn", true);
		myIntent.putExtra("enablePrintMerchantCopy", true);
		myIntent.putExtra("enablePrintCustomerCopy", true);
		myIntent.putExtra("enableEmailCustomerCopy", true);
		startActivity(myIntent);
	}
}
