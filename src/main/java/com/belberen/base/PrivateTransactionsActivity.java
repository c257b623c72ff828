/*
 * Shows a menu of gift and loyalty card operations and starts PrivateTransactionActivity for the
 * chosen one, after making sure the current user holds that operation's permission bit. When the
 * bit is missing, the current user is saved in oldUser and a login screen is started for a request
 * code tied to the operation. onActivityResult then checks the mask again and either proceeds or
 * restores the saved user. transactionType carries the chosen operation from the click handler to
 * processTransaction, so it must be set before either launch path runs.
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
import com.belberen.utils.Utils;

public class PrivateTransactionsActivity extends CustomListActivity {

	
	/**
	 * List positions, which must match the order of the options array built in onCreate; they are
	 * not the transaction codes sent onward.
	 */
	private static final int CHARGE = 0;
	private static final int REFUND = 1;
	private static final int BALANCE = 2;
	private static final int ACTIVATE = 3;
	private static final int ADD = 4;
	private static final int DEACTIVATE = 5;
	private static final int BACK = 6;
	
	/**
	 * Request codes let onActivityResult tell which operation a login was for, so it knows which
	 * permission bit to check again afterwards.
	 */
	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_CHARGE_LOGIN = 1;
	private static final int REQUEST_REFUND_LOGIN = 2;
	private static final int REQUEST_BALANCE_LOGIN = 3;
	private static final int REQUEST_ACTIVATE_LOGIN = 4;
	private static final int REQUEST_ADD_LOGIN = 5;
	private static final int REQUEST_DEACTIVATE_LOGIN = 6;
	
	/**
	 * Code sent as the "transactionType" extra: 1 charge, 2 balance, 3 refund, 4 activate, 5 add
	 * value, 6 deactivate. For example, tapping Refund at position 1 sends 3.
	 */
	private int transactionType;
	/**
	 * Holds the user who was current before a login screen was started, so the global user can be
	 * put back; null when no switch is pending.
	 */
	private UserProfile oldUser;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Gift_Loyalty);
        
        CustomIconifiedText[] _options = new CustomIconifiedText[] { 
        		new CustomIconifiedText(mRes.getString(R.string.Charge), null),
        		new CustomIconifiedText(mRes.getString(R.string.Refund), null),
        		new CustomIconifiedText(mRes.getString(R.string.Balance_Inquiry), null),
        		new CustomIconifiedText(mRes.getString(R.string.Activate), null),
        		new CustomIconifiedText(mRes.getString(R.string.Add_Value), null),
        		new CustomIconifiedText(mRes.getString(R.string.Deactivate), null),
        		new CustomIconifiedText(mRes.getString(R.string.Back), getResources().getDrawable(R.drawable.icon_back)), };
        
        CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
        
        setListAdapter(itla); 
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	//Caching userMask
    	int mask = Globals.currentUser.SecurityMask;
    	// Charge and Refund ignore this flag; the other card operations show a warning and do
    	// nothing while offline.
    	boolean isOffline = Globals.isSettingOn(this, "Offline");
    	
    	// Each option checks the user's permission bit; without it the user must log in first
    	switch (position) {
    	
	    	case CHARGE: {
	    		transactionType = 1;
	    		if((mask & 0x20000) != 0) {
	    			processTransaction();
	    		} else {
	    			// Saved before the login screen starts, so the original user can be restored
	    			// later.
	    			oldUser = Globals.currentUser;
	    			Intent myIntent = new Intent(this, UserLoginActivity.class);
	    			startActivityForResult(myIntent, REQUEST_CHARGE_LOGIN);
	    		}
    			break;
    		}
    		
    		case REFUND: {
    			transactionType = 3;
    			if((mask & 0x80000) != 0) {
    				processTransaction();
        		} else {
        			oldUser = Globals.currentUser;
	    			Intent myIntent = new Intent(this, UserLoginActivity.class);
	    			startActivityForResult(myIntent, REQUEST_REFUND_LOGIN);
        		}
    			break;
    		}
    		
    		case BALANCE: {
    			if(isOffline) {
    				Utils.alert(mRes.getString(R.string.Balance_Inquiry_Warning), PrivateTransactionsActivity.this);
    			} else {
	    			transactionType = 2;
	    			if((mask & 0x10000) != 0) {
	    				processTransaction();
	    			} else {
	    				oldUser = Globals.currentUser;
		    			Intent myIntent = new Intent(this, UserLoginActivity.class);
		    			startActivityForResult(myIntent, REQUEST_BALANCE_LOGIN);
	    			}
    			}
    			break;
    		}
    		
    		case ACTIVATE: {
    			if(isOffline) {
    				Utils.alert(mRes.getString(R.string.Activate_Warning), PrivateTransactionsActivity.this);
    			} else {	
	    			transactionType = 4;
	    			if((mask & 0x4000) != 0) {
	    				processTransaction();
	    			} else {
	    				oldUser = Globals.currentUser;
		    			Intent myIntent = new Intent(this, UserLoginActivity.class);
		    			startActivityForResult(myIntent, REQUEST_ACTIVATE_LOGIN);
	    			}
    			}
    			break;
    		}
    		
    		case ADD: {
    			if(isOffline) {
    				Utils.alert(mRes.getString(R.string.Add_Warning), PrivateTransactionsActivity.this);
    			} else {	
	    			transactionType = 5;
	    			if((mask & 0x8000) != 0) {
	    				processTransaction();
	    			} else {
	    				oldUser = Globals.currentUser;
		    			Intent myIntent = new Intent(this, UserLoginActivity.class);
		    			startActivityForResult(myIntent, REQUEST_ADD_LOGIN);
	    			}
    			}
    			break;
    		}
    		
    		case DEACTIVATE: {
    			if(isOffline) {
    				Utils.alert(mRes.getString(R.string.Deactivate_Warning), PrivateTransactionsActivity.this);
    			} else {	
	    			transactionType = 6;
	    			if((mask & 0x40000) != 0) {
	    				processTransaction();
	    			} else {
	    				oldUser = Globals.currentUser;
		    			Intent myIntent = new Intent(this, UserLoginActivity.class);
		    			startActivityForResult(myIntent, REQUEST_DEACTIVATE_LOGIN);
	    			}
    			}
    			break;
    		}
    		
    		case BACK: {
    			finish();
    			break;
    		}
    	}
    }
    
    /**
     * Forwards every extra from the intent that started this menu, then adds the operation code
     * and a private flag.
     */
    private void processTransaction() {
    	
    	Intent myIntent = new Intent();
    	myIntent.putExtras(getIntent());
    	myIntent.putExtra("transactionType", transactionType);
    	myIntent.putExtra("isPrivate", true);		
		myIntent.setClass(this, PrivateTransactionActivity.class);
		startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
    }
    
   
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Read when the result arrives, so if the login screen replaced Globals.currentUser, this
    	// is the new user's mask.
    	int mask = Globals.currentUser.SecurityMask;
    	switch(requestCode) {
    	
	    	case REQUEST_PROCESS_TRANSACTION: {
	    		// Once the transaction screen returns, the user who was current before any login
	    		// for it is put back.
	    		if(oldUser != null) {
	    			// set the user back to the old user
	    			Globals.currentUser = oldUser;
	    			oldUser = null;
	    		}
	    		// When this menu was opened with "isExternal", the transaction's result code and
	    		// data go back to that caller and the menu closes; otherwise the menu stays open.
	    		if (getIntent().getBooleanExtra("isExternal", false)) {
	    			setResult(resultCode, data);
	    			finish();
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_CHARGE_LOGIN: {
	    		if(resultCode == RESULT_OK) {
	    			// The same bit as the Charge click checks. If the user now current still lacks
	    			// it, no transaction starts and the earlier user is restored. A result other
	    			// than RESULT_OK skips both steps.
	    			if((mask & 0x20000) != 0) {
		    			processTransaction();
		    		} else if(oldUser != null) {
		    			// set the user back to the old user
		    			Globals.currentUser = oldUser;
		    			oldUser = null;
		    		}
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_REFUND_LOGIN: {
	    		if(resultCode == RESULT_OK) {
    				if((mask & 0x80000) != 0) {
	    				processTransaction();
	    			} else if(oldUser != null) {
	    				Globals.currentUser = oldUser;
	    				oldUser = null;
	    			}
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_BALANCE_LOGIN: {
	    		if(resultCode == RESULT_OK) {
	    			if((mask & 0x10000) != 0) {
	    				processTransaction();
	    			} else if(oldUser != null) {
	    				Globals.currentUser = oldUser;
	    				oldUser = null;
	    			}
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_ACTIVATE_LOGIN: {
	    		if(resultCode == RESULT_OK) {
	    			if((mask & 0x4000) != 0) {
	    				processTransaction();
	    			} else if(oldUser != null) {
	    				Globals.currentUser = oldUser;
	    				oldUser = null;
	    			}
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_ADD_LOGIN: {
	    		if(resultCode == RESULT_OK) {
	    			if((mask & 0x8000) != 0) {
	    				processTransaction();
	    			} else if(oldUser != null) {
	    				Globals.currentUser = oldUser;
	    				oldUser = null;
	    			}
	    		}
	    		break;
	    	}
	    	
	    	case REQUEST_DEACTIVATE_LOGIN: {
	    		if(resultCode == RESULT_OK) {
	    			if((mask & 0x40000) != 0) {
	    				processTransaction();
	    			} else if(oldUser != null) {
	    				Globals.currentUser = oldUser;
	    				oldUser = null;
	    			}
	    		}
	    		break;
	    	}
    	}
    }
}
