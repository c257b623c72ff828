/*
 * Collects bank-account details for one ACH payment and passes them to the shared transaction flow
 * of BaseTransactionActivity through its tender-specific hooks. The "achType" extra picks the
 * mode. Mode 0 offers an optional recurring schedule. Mode 1 shows a check-number field and, once
 * the response code is "000", opens a check-capture screen instead of printing receipts.
 * loadTenderSpecificVariables must run before doTenderSpecificLayout, because the layout step uses
 * the views it binds. The effective date lives in mYear, mMonth and mDay, which the date picker,
 * the date label and the saved state all share.
 */
package com.belberen.base;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.BaseTransactionActivity;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

import java.util.Calendar;

public class ACHTransactionActivity extends BaseTransactionActivity {

	/**
	 * Request code for ECheckCaptureActivity; onActivityResult matches it to close this screen
	 * once capture returns.
	 */
	private static final int REQUEST_CAMERA = 0;

	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_DATE = 3;

	private int mYear;
	/**
	 * Zero-based month, as Calendar and DatePicker use it; updateDate adds 1 only for display.
	 */
	private int mMonth;
	private int mDay;

	private EditText _fullName;
	private EditText _checkNumber;
	private EditText _routingNumber;
	private EditText _accountNumber;
	private Spinner _accountType;
	private CheckBox _recurringPayment;
	private Spinner _frequency;
	private EditText _numPayments;
	private TextView _effectiveDate;
	/**
	 * Mode read from the "achType" extra; 0 and 1 change the layout, the title and what
	 * onFinishedClick does after success.
	 */
	private int _achType;

	/**
	 * Shows or hides the recurring block as the box is ticked. This also decides which of those
	 * fields the later isShown checks validate and copy.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				findViewById(R.id.recurringFields).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.recurringFields).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Stores the picked date and refreshes the label; the picker's month is zero-based like
	 * mMonth.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDate();
			}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_transaction.setTenderType(1);
		addTenderSpecificFields(R.layout.ach_transaction_fields);
	}

	@Override
	protected void loadTenderSpecificVariables() {
		_fullName = (EditText) findViewById(R.id.fullName);
		_checkNumber = (EditText) findViewById(R.id.checkNum);
		_routingNumber = (EditText) findViewById(R.id.routingNum);
		_accountNumber = (EditText) findViewById(R.id.accountNum);

		// The account type list is filled from SettingsConstants.ACHAccountTypes in order, so the
		// position sent in setupTenderSpecificTransaction is an index into that array.
		_accountType = ((Spinner) findViewById(R.id.accountType));
		ArrayAdapter<CharSequence> adapter_accountType = 
			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_accountType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_accountType.setAdapter(adapter_accountType);
		for (int i=0; i<SettingsConstants.ACHAccountTypes.length; i++) {
			adapter_accountType.add(mRes.getString(SettingsConstants.ACHAccountTypes[i]));
		}

		_recurringPayment = (CheckBox) findViewById(R.id.enableRecurring);
		_recurringPayment.setOnCheckedChangeListener(checkChangeListener);

		// Frequency entries follow SettingsConstants.ACHFrequencyText order, so the selected
		// position sent later indexes that array.
		_frequency = ((Spinner) findViewById(R.id.frequency));
		ArrayAdapter<CharSequence> adapter_frequency = 
			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_frequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_frequency.setAdapter(adapter_frequency);
		for (int i=0; i<SettingsConstants.ACHFrequencyText.length; i++) {
			adapter_frequency.add(mRes.getString(SettingsConstants.ACHFrequencyText[i]));
		}

		_numPayments = (EditText) findViewById(R.id.paymentNum);
		_effectiveDate = (TextView) findViewById(R.id.effectiveDate);

	}

	@Override
	protected void doTenderSpecificLayout() {
		Bundle extras = getIntent().getExtras();
		// Without extras no mode is known, so the screen closes at once.
		if (extras==null){
			finish();
		}
		else {
			_achType = extras.getInt("achType");
			String title = "";
			// Any achType other than 0 or 1 leaves both optional parts hidden and the title empty.
			if (_achType == 0) {
				_recurringPayment.setVisibility(View.VISIBLE);
				title = mRes.getString(R.string.ACH_Sale);
			} else if (_achType == 1) {
				((View)_checkNumber.getParent()).setVisibility(View.VISIBLE);
				title = mRes.getString(R.string.Check_Conversion);
			}

			// Uses the layout's own title view when it has one, otherwise the window title.
			if ((TextView)findViewById(R.id.title)!=null) {
				((TextView)findViewById(R.id.title)).setText(title);
			} else {
				setTitle(title);
			}

			// The effective date starts as today's date.
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			updateDate();
		}
	}

	private void updateDate() {
		// Builds month/day/year without zero padding; for mMonth 11 and mDay 3 the label starts
		// "12/3/", followed by the year.
		_effectiveDate.setText(
			new StringBuilder()
				// Month is 0 based so add 1
				.append(mMonth + 1).append("/")
				.append(mDay).append("/")
				.append(mYear));
	}

	/**
	 * Opens the date picker through the managed dialog mechanism, which calls onCreateDialog the
	 * first time and onPrepareDialog on every show.
	 */
	public void changeDate(View v) {
		showDialog(DIALOG_DATE);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_DATE:
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DATE:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;	
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first problem, showing an alert and
	 * focusing that field; it returns true only when every check passes.
	 */
	@Override
	protected boolean validateTenderSpecificFields() {
		boolean result = false;
		if (_fullName.getText().toString().equals("")) {
			Utils.alert(mRes.getString(R.string.Invalid_Name),
					this);
			_fullName.requestFocus();
		} else {
			String routingNum = _routingNumber.getText().toString();
			// Routing numbers shorter than 9 characters fail, for example "12345678". Nine or more
			// characters pass, with no upper limit here.
			if (routingNum.equals("") || (routingNum.length() < 9)) {
				Utils.alert(mRes.getString(R.string.Invalid_Routing_Number),
						this);
				_routingNumber.requestFocus();
			} else if (_accountNumber.getText().toString().equals("")) {
				Utils.alert(mRes.getString(R.string.Invalid_Account_Number),
						this);
				_accountNumber.requestFocus();
			} else if (_checkNumber.isShown() &&
					_checkNumber.getText().toString().equals("")) {
				Utils.alert(mRes.getString(R.string.Invalid_Check_Number),
						this);
				_checkNumber.requestFocus();
			} else if (_numPayments.isShown() &&
					_numPayments.getText().toString().equals("")) {
				Utils.alert(mRes.getString(R.string.Invalid_Number_Of_Payments),
						this);
				_numPayments.requestFocus();
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void setupTenderSpecificTransaction() {
		_transaction.setFullName(_fullName.getText().toString());
		_transaction.setBankRoutingNumber(_routingNumber.getText().toString());
		_transaction.setBankAccountNumber(_accountNumber.getText().toString());
		// Stores the spinner position as text, so the second entry gives "1".
		_transaction.setBankAccountType(
				""+_accountType.getSelectedItemPosition());
		// Fields hidden in the current mode are left unset on the transaction.
		if (_checkNumber.isShown()) {
			_transaction.setCheckNumber(_checkNumber.getText().toString());
		}
		if (_frequency.isShown()) {
			_transaction.setRecurringFrequency(
					""+_frequency.getSelectedItemPosition());
		}
		if (_numPayments.isShown()) {
			_transaction.setRecurringNumberOfPayments(_numPayments.getText().toString());
		}
		if (_effectiveDate.isShown()) {
			_transaction.setRecurringEffectiveDate(_effectiveDate.getText().toString());
		}
	}

	@Override
	protected void onFinishedClick() {

		// Nothing happens unless the response code is "000".
		if (_transaction.getResponseCode().equals("000")) {
			Globals.hideKeyboard(this);

			// External callers receive the transaction's string form under "transaction"; other
			// callers get only RESULT_OK.
			if (_isExternal) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("transaction", _transaction.toString());
				setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_OK);
			}

			if (_achType == 1) {
				// Start the check capture activity
				Intent intent = new Intent(this, ECheckCaptureActivity.class);
				intent.putExtra("ReferenceNumber", _transaction.getReferenceNumber());
				// Activity finishes in onActivityResult()
				startActivityForResult(intent, REQUEST_CAMERA);
			} else {
				// Decrypts the sensitive fields of _transaction before the receipt calls, which
				// read the same object.
				CryptoUtils cryptoUtils = new CryptoUtils(null);
				cryptoUtils.LoadDataEncryptionKey(this);
				cryptoUtils.DecryptSensitiveData(_transaction);
				
				DeviceUtils.loadReceiptLogos(this);
				Utils.printMerchantReceipt(this, _transaction);		
				Utils.printCustomerReceipt(this, _transaction);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode) {
		// Closes whatever result code the capture screen returns.
		case REQUEST_CAMERA:
			// The result set in onFinishedClick is kept for the caller.
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onSaveTenderSpecificInstanceState(Bundle outState) {
		// Each key here must match the one read in onRestoreTenderSpecificInstanceState.
		outState.putString("_routingNumber", _routingNumber.getText().toString());
		outState.putString("_accountNumber", _accountNumber.getText().toString());
		outState.putInt("_accountType", _accountType.getSelectedItemPosition());
		outState.putBoolean("_recurringPayment", _recurringPayment.isChecked());
		outState.putInt("_frequency", _frequency.getSelectedItemPosition());
		outState.putString("_numPayments", _numPayments.getText().toString());
		outState.putString("_effectiveDate", _effectiveDate.getText().toString());
		// The date parts are saved as well as the label, so the picker reopens on the restored
		// date.
		outState.putInt("_mYear", mYear);
		outState.putInt("_mMonth", mMonth);
		outState.putInt("_mDay", mDay);
	}

	@Override
	protected void onRestoreTenderSpecificInstanceState(Bundle inState) {
		_routingNumber.setText(inState.getString("_routingNumber"));
		_accountNumber.setText(inState.getString("_accountNumber"));
		_accountType.setSelection(inState.getInt("_accountType"));
		// setChecked fires checkChangeListener when the state changes, so a restored tick shows
		// the recurring section again.
		_recurringPayment.setChecked(inState.getBoolean("_recurringPayment"));
		_frequency.setSelection(inState.getInt("_frequency"));
		_numPayments.setText(inState.getString("_numPayments"));
		_effectiveDate.setText(inState.getString("_effectiveDate"));
		mYear = inState.getInt("_mYear");
		mMonth = inState.getInt("_mMonth");
		mDay = inState.getInt("_mDay");
	}
}
