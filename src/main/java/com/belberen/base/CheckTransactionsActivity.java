/*
 * Shows a two-item menu that starts a check sale, asking for a login first when the current user
 * lacks the check permission bit. A missing permission stores the current user in _oldUser and
 * opens UserLoginActivity; the login result either launches CheckTransactionActivity or puts the
 * stored user back. When the transaction screen returns, the stored user is restored and, for an
 * external launch, its result is passed through to the caller.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;

public class CheckTransactionsActivity extends CustomListActivity {

	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_CHECK_LOGIN = 1;

	private UserProfile _oldUser;

	/**
	 * Positions in the options array built in onCreate; reordering that array means changing these
	 * values to match.
	 */
	private final int CHECK_AS_CASH = 0;
	private final int BACK = 1;

	private int transactionType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Check_Transactions);
		 
		CustomIconifiedText[] _options = {
				new CustomIconifiedText(mRes.getString(R.string.Enter_Check), null),
				new CustomIconifiedText(mRes.getString(R.string.Back), mRes.getDrawable(R.drawable.icon_back))
		};

		 CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
		 setListAdapter(itla);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int mask = Globals.currentUser.SecurityMask;

		switch (position) {
			case CHECK_AS_CASH: {
					// transaction type 1: sale
					transactionType = 1;
					// 0x200000: check-as-cash permission bit
					if ((mask & 0x200000) != 0)
						processTransaction();
					else {
						_oldUser = Globals.currentUser;
						startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_CHECK_LOGIN);
					}
			} break;
			
			case BACK:
				finish();
				break;
		}

	}

	private void processTransaction() {
		Intent myIntent = new Intent(this, CheckTransactionActivity.class);
		// Copies every incoming extra, including isExternal, before adding the type, so the
		// transaction screen sees what this menu was started with.
		myIntent.putExtras(getIntent());
		myIntent.putExtra("transactionType", transactionType);
		startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read from Globals.currentUser at the moment the result arrives, not from the user who
		// tapped the item.
		int mask = Globals.currentUser.SecurityMask;

		switch (requestCode) {
			case REQUEST_PROCESS_TRANSACTION:
				// A user swapped in for the login is kept for the whole transaction and is only
				// put back here.
				if (_oldUser != null) {
					Globals.currentUser = _oldUser;
					_oldUser = null;
				}
				if (getIntent().getBooleanExtra("isExternal", false)) {
					setResult(resultCode, data);
					finish();
				}
				break;
			case REQUEST_CHECK_LOGIN:
				// A cancelled login, or a user who still lacks the bit, restores the stored user
				// and starts nothing.
				if (resultCode == RESULT_OK && (mask & 0x200000) != 0)
					processTransaction();
				else if (_oldUser != null) {
					Globals.currentUser = _oldUser;
					_oldUser = null;
				}
				break;
		}
	}
	
}
