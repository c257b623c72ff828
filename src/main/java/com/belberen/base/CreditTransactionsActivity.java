/*
 * Offers the credit transaction types and starts each one, after a login when the current user
 * lacks the matching SecurityMask bit. Sale, Auth Only, Force and Return go straight to
 * CreditTransactionActivity. Void first asks for a 9-digit transaction id, looks it up in the
 * current day's records and opens TransactionViewActivity on a match. A user replaced for a login
 * is kept in oldUser until the launched screen returns or the flow stops early, and for an
 * external launch the transaction screen's result is forwarded to the caller.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomIconifiedTextView;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

public class CreditTransactionsActivity extends CustomListActivity {

	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_TRANSACTIONID = 1;
	private static final int REQUEST_SALE_LOGIN = 2;
	private static final int REQUEST_AUTHONLY_LOGIN = 3;
	private static final int REQUEST_FORCE_LOGIN = 4;
	private static final int REQUEST_RETURN_LOGIN = 5;
	private static final int REQUEST_VOID_LOGIN = 6;

	private UserProfile oldUser;
	/**
	 * Filled by findTransaction and then read by the void checks in onActivityResult.
	 */
	private Transaction transaction;

	/**
	 * Set on each click before the permission check, so both processTransaction and the later
	 * login result know which flow to start.
	 */
	private int transactionType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Credit_Transactions);
		
		Resources res = getResources();	
		CustomIconifiedText _Sale = new CustomIconifiedText(mRes.getString(R.string.Sale), res.getDrawable(R.drawable.icon_sale));
		CustomIconifiedText _Auth_Only = new CustomIconifiedText(mRes.getString(R.string.Auth_Only), res.getDrawable(R.drawable.icon_auth));
		CustomIconifiedText _Force = new CustomIconifiedText(mRes.getString(R.string.Force), res.getDrawable(R.drawable.icon_force));
		CustomIconifiedText _Return = new CustomIconifiedText(mRes.getString(R.string.Return), res.getDrawable(R.drawable.icon_return));
		CustomIconifiedText _Void = new CustomIconifiedText(mRes.getString(R.string.Void), res.getDrawable(R.drawable.icon_void));
		CustomIconifiedText _Back = new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back));
		
		int optionCount = 0;
	 
		// The "RBM" brand gets only Sale and Back, so the array has 2 slots there and 6 otherwise;
		// optionCount must end exactly at that size.
		CustomIconifiedText[] _options = new CustomIconifiedText[Globals.brand.equals("RBM") ? 2 : 6];
		_options[optionCount++] = _Sale;
		
		if (!Globals.brand.equals("RBM")) {		
			_options[optionCount++] = _Auth_Only;
			_options[optionCount++] = _Force;
			_options[optionCount++] = _Return;
			_options[optionCount++] = _Void;
		}
		
		_options[optionCount++] = _Back;

		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
		setListAdapter(itla);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Items are matched by displayed text; the separate if blocks act as alternatives only
		// because the menu strings differ.
		String text = ((CustomIconifiedTextView) v).getText();
		int mask = Globals.currentUser.SecurityMask;
		boolean isOffline = Globals.isSettingOn(this, "Offline");
		if (text.equals(mRes.getString(R.string.Sale))) {
			// transaction type 1: sale; 0x800: sale permission bit
			transactionType = 1;
			if ((mask & 0x800) != 0) {
				processTransaction();
		    }
			else {
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_SALE_LOGIN);
		    }
		}
		if (text.equals(mRes.getString(R.string.Auth_Only))) {
			// In offline mode Auth Only and Void are refused with an alert before any permission
			// check or login.
			if (isOffline) {
				Utils.alert(mRes.getString(R.string.Offline_Mode_Auth_Only_Warning), this);
			} else {		
				// transaction type 3: auth only; 0x80: auth only permission bit
				transactionType = 3;
				if ((mask & 0x80) != 0)
					processTransaction();
				else {
					oldUser = Globals.currentUser;
					startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_AUTHONLY_LOGIN);
				}
			}
		}
		if (text.equals(mRes.getString(R.string.Force))) {			
			// transaction type 4: force; 0x100: force permission bit
			transactionType = 4;
			if ((mask & 0x100) != 0)
				processTransaction();
			else {
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_FORCE_LOGIN);
			}
		}
		if (text.equals(mRes.getString(R.string.Return))) {
			// transaction type 6: return; 0x400: return permission bit
			transactionType = 6;
			if ((mask & 0x400) != 0)
				processTransaction();
			else {
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_RETURN_LOGIN);
		    }
		}
		if (text.equals(mRes.getString(R.string.Void))) {
			if (isOffline) {
				Utils.alert(mRes.getString(R.string.Offline_Mode_Void_Warning), this);
			} else {
				// transaction type 5: void; 0x1000: void permission bit
				transactionType = 5;
				if ((mask & 0x1000) != 0)
					processTransaction();
				else {
					oldUser = Globals.currentUser;
					startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_VOID_LOGIN);
				}
			}
		}
		if (text.equals(mRes.getString(R.string.Back))) {
			finish();
		}
	}

	/**
	 * Starts from a copy of the incoming extras, so isExternal and any caller data reach the next
	 * screen.
	 */
	private void processTransaction() {
		Intent myIntent = new Intent(); 
		myIntent.putExtras(getIntent());
		switch (transactionType) {
			case 1:
			case 3:
			case 4:
			case 6:
				myIntent.setClass(this, CreditTransactionActivity.class);
				myIntent.putExtra("transactionType", transactionType);			
				startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
				break;
			// A void needs the original transaction, so InputActivity is opened for an id of
			// length 9. A type outside 1, 3, 4, 5 and 6 starts nothing.
			case 5:
				// void: ask for the transaction id first
				myIntent.setClass(this, InputActivity.class);
				myIntent.putExtra("title", mRes.getString(R.string.Transaction_Id));
				myIntent.putExtra("label", mRes.getString(R.string.Enter_Transaction_Id));
				myIntent.putExtra("type", 2);
				myIntent.putExtra("length", 9);
				startActivityForResult(myIntent, REQUEST_TRANSACTIONID);
				break;
		}
	}
		
	/**
	 * Runs Globals.checkMaintenance first, then fills a fresh transaction from "CurrentDay.dat"
	 * and returns its row id; onActivityResult treats -1 as not found.
	 */
	private int findTransaction(String transactionId) {
		Globals.checkMaintenance(this);
		transaction = new Transaction();
		return Globals.findTransaction(this, transaction, transactionId, "CurrentDay.dat");
	}

	/**
	 * Does nothing when no user was swapped, so every end of a flow can call it.
	 */
	private void restoreOldUser() {
		if (oldUser != null) {
			Globals.currentUser = oldUser;
			oldUser = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read from Globals.currentUser when the result arrives, not from the user who chose the
		// item.
		int mask = Globals.currentUser.SecurityMask;
		String transactionId;
		int rowId;
		// Stays false unless TransactionViewActivity is started; every other outcome of the id
		// entry restores the saved user at the end.
		boolean started = false;
		
		switch (requestCode) {
			case REQUEST_PROCESS_TRANSACTION:
				if (oldUser != null) {
					Globals.currentUser = oldUser;
					oldUser = null;
				}
				// Results from both CreditTransactionActivity and TransactionViewActivity arrive
				// under this code.
				if (getIntent().getBooleanExtra("isExternal", false)) {
					setResult(resultCode, data);
					finish();
				}
				break;
				
			case REQUEST_SALE_LOGIN:
				if (resultCode == RESULT_OK && (mask & 0x800) != 0)
					processTransaction();
				else
					restoreOldUser();
				break;
			case REQUEST_AUTHONLY_LOGIN:
				if (resultCode == RESULT_OK && (mask & 0x80) != 0)
					processTransaction();
				else
					restoreOldUser();
				break;
			case REQUEST_FORCE_LOGIN:
				if (resultCode == RESULT_OK && (mask & 0x100) != 0)
					processTransaction();
				else
					restoreOldUser();
				break;
			case REQUEST_RETURN_LOGIN:
				if (resultCode == RESULT_OK && (mask & 0x400) != 0)
					processTransaction();
				else
					restoreOldUser();
				break;
			case REQUEST_VOID_LOGIN:
				if (resultCode == RESULT_OK && (mask & 0x1000) != 0)
					processTransaction();
				else
					restoreOldUser();
				break;

			case REQUEST_TRANSACTIONID:
	    		if (resultCode == RESULT_OK) {
	    			// The entered id comes back as the result intent's action string. An empty id
	    			// does nothing, and an 8-character id such as 12345678 fails the length check
	    			// and raises an alert.
	    			transactionId = data.getAction();
	    			if (!(transactionId.equals(""))) {
	    				if (transactionId.length() != 9)
	    					Utils.alert(mRes.getString(R.string.Transaction_Id_Must_Be_9_Digits), this);
	    				else {
	    				    rowId = findTransaction(transactionId);
	    				    if (rowId == -1)
	    				    	Utils.alert(mRes.getString(R.string.Transaction_Not_Found), this);
	    				    else {
	    				    	String _transactionString;
	    				    	boolean proceed = false;
	    				    	// Only the void flow launches the id prompt. A void needs response
	    				    	// code "000" and canBeVoided to pass; any other type is decided by
	    				    	// canBeRetried.
	    				    	if (transactionType == 5) {
	    				    		if (!transaction.getResponseCode().equals("000"))
	    				    			Utils.alert(mRes.getString(R.string.Non_Approved_Void_Warning), this);
	    				    		else if (!transaction.canBeVoided(this))
        				    			Utils.alert(mRes.getString(R.string.Cannot_Void) + " " + transaction.getTransactionType() + " " + mRes.getString(R.string.Transaction) + "!", this);
	    				    		else
	    				    			proceed = true;
	    				    	} else if (!transaction.canBeRetried(this))
        				    		Utils.alert(mRes.getString(R.string.Cannot_Retry_Transaction), this);
	    				    	else
	    				    		proceed = true;
	    				    	if (proceed) {
	        				    	// Opened under REQUEST_PROCESS_TRANSACTION, so its return
	        				    	// restores the saved user and, for an external launch,
	        				    	// forwards the result just like a normal transaction.
	        				    	Intent myIntent = new Intent(this, TransactionViewActivity.class);
	        				    	_transactionString = transaction.toString();
	        				    	myIntent.putExtra("transaction", _transactionString);
	        				    	myIntent.putExtra("transactionId", rowId);
	        				    	myIntent.putExtra("enableRetry", true);
	        				    	myIntent.putExtra("enableVoid", true);
	        				    	myIntent.putExtra("enablePrintMerchantCopy", true);
	        				    	myIntent.putExtra("enablePrintCustomerCopy", true);
	        				    	myIntent.putExtra("enableEmailCustomerCopy", true);
	        				    	startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	        				    	started = true;
	        			    	}
	        			    }
	    				}
	    			}
	    		}
	    		// This check sits inside the id case, so it covers a cancelled prompt, an empty or
	    		// wrong-length id, a missing transaction and a refused void.
	    		if (!started)
	    			restoreOldUser();
		}
	}
    
}
