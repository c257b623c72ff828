/*
 * Collects a check number for a check tender and completes the transaction held in the shared
 * _transaction. onCreate marks the tender as a check and adds the check field layout. The
 * overridden hooks bind the field, set a Sale or Return title from the launching intent, require a
 * non-empty check number and copy it into _transaction. onFinishedClick decrypts the stored data,
 * prints and emails receipts, and closes the screen with a result only when the response code is
 * "000".
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.BaseTransactionActivity;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.OnTextUpdateListener;
import com.belberen.utils.Utils;

public class CheckTransactionActivity extends BaseTransactionActivity implements
		OnTextUpdateListener {
	
	/**
	 * Bound in loadTenderSpecificVariables; the validation and setup hooks read its text, so both
	 * depend on that binding having run first.
	 */
	private EditText checkNumber;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // tender type 3: check
        _transaction.setTenderType(3);
	    addTenderSpecificFields(R.layout.check_transaction_fields);
    }
    
	@Override
	protected void loadTenderSpecificVariables() {
		checkNumber = (EditText) this.findViewById(R.id.checkNum);
	}
	
    @Override
    protected void doTenderSpecificLayout() {
    	String title = "";
    	
       	Bundle extras = this.getIntent().getExtras();
        // Without extras there is no transaction type to show, so the screen closes and the title
        // stays empty.
        if (extras == null)
        	finish();
        else {
            // transaction type 1: sale
            if (extras.getInt("transactionType") == 1)
            	title = mRes.getString(R.string.Sale);
            else
            	title = mRes.getString(R.string.Return);
        	// Any transaction type other than 1 is titled Return. A layout that has a title view
        	// gets the text there; otherwise the window title is used.
        	if ((TextView) this.findViewById(R.id.title) != null)
        		((TextView) this.findViewById(R.id.title)).setText(title);
        	else
        		setTitle(title);
        }
    }
    
    @Override
	protected boolean validateTenderSpecificFields() {
    	boolean _retval = true;

    	// Only an exactly empty string fails; a value made of spaces passes.
    	if (checkNumber.getText().toString().equals("")) {
			Utils.alert(mRes.getString(R.string.Invalid_Check_Number), this);
			checkNumber.requestFocus();
			_retval = false;
		}
    	
		return _retval;
    }
           
	@Override
	protected void setupTenderSpecificTransaction() {
		// An unregistered install gets a locally built id and an approval, and the code "000" set
		// here lets the approval check in onFinishedClick pass so the screen closes.
		if (!FeatureManager.isRegistered(this)) {
			_transaction.setTransactionId("999" + (Utils.leftPad(6, '0', Globals.getSetting(this, "SequenceNumber"))));
			_transaction.setResponse("APPROVED-CASH");
			_transaction.setResponseCode("000");
		}
		
		_transaction.setCheckNumber(checkNumber.getText().toString());
	}
	
	@Override
	protected void onSaveTenderSpecificInstanceState(Bundle outState) {
		// do nothing
	}

	@Override
	protected void onRestoreTenderSpecificInstanceState(Bundle inState) {
		// do nothing
	}

	@Override
	protected void onFinishedClick() {
    	Globals.hideKeyboard(this);
		// Decryption runs before the receipt calls, and those calls read the same _transaction.
		CryptoUtils crypto = new CryptoUtils(null);
		crypto.LoadDataEncryptionKey(this);
		crypto.DecryptSensitiveData(_transaction);
		DeviceUtils.loadReceiptLogos(this);
		Utils.printMerchantReceipt(this, _transaction);
		Utils.printCustomerReceipt(this, _transaction);
		Utils.emailCustomerReceipt(this, _transaction);
		// On any other response code the activity stays open with no result set. An external
		// caller gets the transaction's string form in the "transaction" extra.
		if (_transaction.getResponseCode().equals("000")) {
			if (_isExternal) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("transaction", _transaction.toString());
				this.setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_OK);
			}
			finish();
		}
	}
}
