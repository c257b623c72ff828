/*
 * Cash tender screen on BaseTransactionActivity. It sets tender type 2, adds the cash field layout
 * and titles the screen from the launching intent's transactionType. It needs no extra validation
 * or saved state. On finish it decrypts the transaction, loads receipt logos, prints merchant and
 * customer receipts, emails the customer copy and returns the result.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.BaseTransactionActivity;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.OnTextUpdateListener;
import com.belberen.utils.Utils;

public class CashTransactionActivity extends BaseTransactionActivity implements OnTextUpdateListener
{ 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		_transaction.setTenderType(2);
		addTenderSpecificFields(R.layout.cash_transaction_fields);
	}
	
	@Override
	protected void loadTenderSpecificVariables(){}

	@Override
	protected void doTenderSpecificLayout()
	{
		Bundle extras = getIntent().getExtras();
		
		// finish() does not end this method, so the title work sits in the else branch.
		if (extras == null)
			finish();
		else
		{
			// Set the title based on the transaction type
			String title;
			
			// Only 1 means Sale; any other value, including a missing extra (getInt gives 0),
			// titles the screen Return.
			if (extras.getInt("transactionType") == 1)
				title = mRes.getString(R.string.Sale);
			else
				title = mRes.getString(R.string.Return);
				
			// Uses the layout's own title view when present, otherwise the window title.
			if (((TextView)findViewById(R.id.title)) != null)
				((TextView)findViewById(R.id.title)).setText(title);
			else
				setTitle(title);
		}
	}
	
	@Override
	protected boolean validateTenderSpecificFields()
	{
		return true;		
	}
	
	@Override
	protected void setupTenderSpecificTransaction()
	{
		// Unregistered devices use the local sequence number as the transaction id
		if (!FeatureManager.isRegistered(this))
			_transaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(this, "SequenceNumber")));
	}
	
	@Override
	protected void onFinishedClick()
	{
		Globals.hideKeyboard(this);		
			
		// The key is loaded before decryption, and decryption and logo loading come before the
		// receipt calls that use the transaction.
		CryptoUtils cryptoUtils = new CryptoUtils(null);
		
		cryptoUtils.LoadDataEncryptionKey(this);
		cryptoUtils.DecryptSensitiveData(_transaction);
		DeviceUtils.loadReceiptLogos(this);
		// Print and email as necessary
		Utils.printMerchantReceipt(this, _transaction);
		Utils.printCustomerReceipt(this, _transaction);
		Utils.emailCustomerReceipt(this, _transaction);
		
		// External callers get the transaction serialized with toString under "transaction";
		// internal callers get RESULT_OK only.
		if (_isExternal)
		{
			Intent resultIntent = new Intent();
	    	
	    	resultIntent.putExtra("transaction", _transaction.toString());

	    	this.setResult(RESULT_OK, resultIntent);
		}
		else
			this.setResult(RESULT_OK);
		
		finish();
	}
	
	@Override
	protected void onSaveTenderSpecificInstanceState(Bundle outState) {}

	@Override	
	protected void onRestoreTenderSpecificInstanceState(Bundle inState) {}
}
