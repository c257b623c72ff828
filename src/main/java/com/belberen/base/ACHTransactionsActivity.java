/*
 * Menu for starting an ACH sale or a check conversion, gated by offline mode and the current
 * user's security mask. A permitted choice opens ACHTransactionActivity with the matching achType.
 * Otherwise the current user is kept in oldUser, a login screen is started, and the mask is
 * checked again when it returns. When the transaction screen returns, oldUser is put back as the
 * current user and, for external callers, its result is passed on.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

public class ACHTransactionsActivity extends CustomListActivity {
	/**
	 * List positions of the three rows built in onCreate, in the same order.
	 */
	private final int 
	SALE = 0, 
	ECHECK = 1,
	BACK = 2;
	
	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_SALE_LOGIN = 1;
	private static final int REQUEST_ECHECK_LOGIN = 2;
	
	private int achType;
	/**
	 * User active before a login prompt. It is restored after the transaction, or when the new
	 * login lacks the permission, and then cleared.
	 */
	private UserProfile oldUser;
	private boolean isOffline;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.ACHECheck_Transactions);

		Resources res = getResources();

		CustomIconifiedText[] _options = new CustomIconifiedText[] {
				new CustomIconifiedText (
						mRes.getString(R.string.Sale), null),
				new CustomIconifiedText (
						mRes.getString(R.string.Check_Conversion), null),
				new CustomIconifiedText (
						mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)),
		};
		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(
				this, _options);
		setListAdapter(itla);

		// Read once per creation, so a later change to the setting is not seen here.
		isOffline = Globals.isSettingOn(this, "Offline");
	}


	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		int mask = Globals.currentUser.SecurityMask;

		// In offline mode both transaction rows only show a warning; Back still works.
		if (isOffline && position != BACK)
		{
			Utils.alert(mRes.getString(R.string.Offline_Mode_ACH_Warning),
					this);
		} 
		else 
		{
			switch (position) 
			{
			case SALE:
				achType = 0;
				// The sale row tests a different mask bit from the check-conversion row below.
				if ((mask & 4) != 0) 
				{
					processTransaction();					
				} 
				else {
					oldUser = Globals.currentUser;
					// Start intent to get valid user
					startActivityForResult(
							new Intent(this, UserLoginActivity.class), 
							REQUEST_SALE_LOGIN);
				}
				break;

				
			case ECHECK:
				achType = 1;
				if ((mask & 2) != 0) {
					processTransaction();
					
				} else 
				{
					oldUser = Globals.currentUser;
					// Start intent to get valid user
					startActivityForResult(
							new Intent(this, UserLoginActivity.class), 
							REQUEST_ECHECK_LOGIN);
				}
				break;

			case BACK:
				finish();
				break;
			}
		}
	}


	private void processTransaction() 
	{
		Intent myIntent = new Intent(this, ACHTransactionActivity.class);
		// Forwards every extra of this screen's own intent, such as "isExternal", and then adds
		// the mode and the transaction type.
		myIntent.putExtras(getIntent());
		myIntent.putExtra("achType", achType);
		myIntent.putExtra("transactionType", 1);
		startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read when the result arrives, so after a login it reflects whichever user is current at
		// that point.
		int mask = Globals.currentUser.SecurityMask;
		
		switch(requestCode) 
		{
		case REQUEST_PROCESS_TRANSACTION:
			if (oldUser != null) {
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			// Only external launches pass the transaction result back and close this menu.
			if (getIntent().getBooleanExtra("isExternal", false)) {
				setResult(resultCode, data);
				finish();
			}
			break;
		case REQUEST_SALE_LOGIN:
			// A cancelled or failed login does nothing and leaves any saved oldUser in place.
			if (resultCode == RESULT_OK) 
			{
				if ((mask & 4) != 0) {
					processTransaction();
				} else if (oldUser != null) {
					Globals.currentUser = oldUser;
					oldUser = null;
				}
			}
			break;
		case REQUEST_ECHECK_LOGIN:
			if (resultCode == RESULT_OK) 
			{
				if ((mask & 2) != 0) {
					processTransaction();
				} else if (oldUser != null) {
					Globals.currentUser = oldUser;
					oldUser = null;
				}
			}
		default:
			return;
		}
	}
}
