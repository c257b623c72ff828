package com.renredor.mobilepaymentsapp;

import android.content.ComponentCallbacks;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener, BluetoothStateListener, ComponentCallbacks
{	
	/**
	 * Static, so these flags are shared by all instances and keep their values when the activity
	 * is recreated.
	 */
	public static boolean _isCardInserted = false;
	public static boolean _isCardRemoved = false;
	String _accountType;
	private EditText _expDate;
	private Spinner 	_cvvi;
	private EditText _cvv;
	private CardNumberEditText _cardNumber;
	private EditText _nameOnCard;
	private EditText _address;
	private EditText _zipCode;

	private EditText _purchaseCode;
	private CheckBox _cardPresent;
	private CheckBox _taxExempt;
	// Storage class for track info of credit card
	private CreditCardUtils.TrackInfo _trackInfo = null;
	private EditText _approvalCode;
	private PINData _pinData = null;
	private LinearLayout _expLayout;

	
	private boolean _isEMV = false;
	private SPAlertDialog confirmEmvTransDialog;
	
	private SPAlertDialog processingDialog;
	private boolean saleAmounttEnabled;
	private boolean taxPercentEnabled;
	private boolean taxAmountEnabled;
	private boolean taxedAmountEnabled;
	private boolean tipPercentEnabled;
	private boolean tipAmounttEnabled;
	private Timer waitingForCustTImer;
	private TimerTask waitingForCustTask;
	private boolean isInsertShowing = false;
	public boolean _isReturn = false;
	boolean fallBackMode = false;
	boolean recreateOnRemove = false;
	private boolean _cancelPeripheralListener = true;


	/** Restores the card entry fields from the saved state */
	@Override
	protected void onRestoreTenderSpecificInstanceState(Bundle savedInstanceState)
	{
		//Restore Name
		_trackInfo = (CreditCardUtils.TrackInfo) savedInstanceState.getSerializable("_trackInfo");
		String value = savedInstanceState.getString("_nameOnCard");
		// A missing saved string clears the field rather than leaving earlier text.
		_nameOnCard.setText(((value == null) ? "" : value));
		// Focusable follows the same saved enabled flag. Each default is the widget's current
		// state, so a missing key leaves the widget unchanged.
		_nameOnCard.setEnabled(savedInstanceState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		_nameOnCard.setFocusable(savedInstanceState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		
		((View)_nameOnCard.getParent()).setVisibility(savedInstanceState.getInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility()));
		
		//Restore Card Number
		_cardNumber.setFullCardNumber(savedInstanceState.getString("_fullCardNumber"));
		value = savedInstanceState.getString("_cardNumber");
		_cardNumber.setText(((value == null) ? "" : value));
		_cardNumber.setEnabled(savedInstanceState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		_cardNumber.setFocusable(savedInstanceState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		
		((View)_cardNumber.getParent()).setVisibility(savedInstanceState.getInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility()));
		
		//Expiration Day 
		value = savedInstanceState.getString("_expDate");
		_expDate.setText(((value == null) ? "" : value));
		_expDate.setEnabled(savedInstanceState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		_expDate.setFocusable(savedInstanceState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		
		//Approval Code
		value = savedInstanceState.getString("_approvalCode");
		_approvalCode.setText(((value == null) ? "" : value));
		((View)_approvalCode.getParent()).setVisibility(savedInstanceState.getInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility()));
		
		// Card Present
		_cardPresent.setChecked(savedInstanceState.getBoolean("_cardPresent", _cardPresent.isChecked()));
		_cardPresent.setEnabled(savedInstanceState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setFocusable(savedInstanceState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setVisibility(savedInstanceState.getInt("_cardPresentVisibility", _cardPresent.getVisibility()));
		
		//Address
		value = savedInstanceState.getString("_address");
		_address.setText(((value == null) ? "" : value));
		((View)_address.getParent()).setVisibility(savedInstanceState.getInt("_addressVisibility", ((View)_address.getParent()).getVisibility()));
		
		//Zip Code
		value = savedInstanceState.getString("_zipCode");
		_zipCode.setText(((value == null) ? "" : value));
		((View)_zipCode.getParent()).setVisibility(savedInstanceState.getInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility()));
		
		//CVV indicator
		_cvvi.setSelection(savedInstanceState.getInt("_cvvi", _cvvi.getSelectedItemPosition()));
		((View)_cvvi.getParent()).setVisibility(savedInstanceState.getInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility()));
		
		//CVV
		value = savedInstanceState.getString("_cvv");
		_cvv.setText(((value == null) ? "" : value));
		((View)_cvv.getParent()).setVisibility(savedInstanceState.getInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility()));
		
		//PO Number
		value = savedInstanceState.getString("_purchaseCode");
		_purchaseCode.setText(((value == null) ? "" : value));
		((View)_purchaseCode.getParent()).setVisibility(savedInstanceState.getInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility()));
		
		//Tax Exemption
		_taxExempt.setChecked(savedInstanceState.getBoolean("_taxExempt", _taxExempt.isChecked()));
		_taxExempt.setVisibility(savedInstanceState.getInt("_taxExemptVisibility", _taxExempt.getVisibility()));
	}
	
	/**
	 * Strips every dot and parses the rest as minor units, so "12.50" becomes 1250. Empty text,
	 * non-digit text or a value above Integer.MAX_VALUE is caught and yields 0.
	 */
	private int convertAmountToInt(String amount){
		String stringAmount = amount.replace(".", "");
		int newAmount = 0;
		
		try {
			newAmount = Integer.parseInt(stringAmount);
		} catch (Exception e) {
		}
		
		return newAmount;
	}
	
	
	/**
	 * Does nothing unless a reader is attached and reports PIN capability. _trackInfo must already
	 * hold the masked track 2 sent to the reader.
	 */
	private void startPinEntryProcess(){
		if(DeviceUtils.getSwiper() != null)
		{
			if(DeviceUtils.getSwiper().isPINCapable()){
				int oldamount = convertAmountToInt(_saleAmount.getText().toString());
				// The enabled states are saved before the fields are disabled, so pinAvailable can
				// put them back when no PIN arrives.
				saleAmounttEnabled = _saleAmount.isEnabled();
				taxPercentEnabled = _taxSelector.isEnabled();
				taxAmountEnabled = _taxAmount.isEnabled();
				taxedAmountEnabled = _taxedAmount.isEnabled();
				tipPercentEnabled = _tipPercent.isEnabled();
				tipAmounttEnabled = _tipAmount.isEnabled();
				
				_saleAmount.setEnabled(false);
				_taxAmount.setEnabled(false);
				_taxedAmount.setEnabled(false);
				_tipPercent.setEnabled(false);
				_tipAmount.setEnabled(false);
				
				TextView submitButton = (TextView)findViewById(R.id.submit);
				submitButton.setEnabled(false);
				DeviceUtils.getSwiper().enablePIN(oldamount, _trackInfo.maskedTrack2);
				showDialog(6);
			}
		}
	}
	
	/**
	 * Returns two strings. Index 0 is the on-screen confirmation text. Index 1 is the reader
	 * display text, which only the SetPay branch fills; the others leave it empty. _trackInfo must
	 * be set, since last4 is read in every branch.
	 */
	private String[] getConfimationMessage()
	{
		String brand = Globals.brand;
		String Confimation_message = "";
		String ConfirmationEMVMessage = "";
		if (brand.equals("RBM")) { //RBM
			int settingInt = Globals.getSettingInt(this, "TaxPromptTextIndex");
			String Ref = "", Card ="xxx", MB = "Monto Base: $", Prop = "Propina: $", Total = "TOTAL: $";
			String Cuotas = "Cuotas: ", vCuotas = "1";
			
			if(_transaction.getTransactionType().equals("Return")){
				Ref = "Recibo: " + _transaction.getInvoiceNum() +"\r\n"; 
			}
				
			Confimation_message += Ref + "Tarjeta: " + Card + _trackInfo.last4+"\r\n";
			Confimation_message += MB + _saleAmount.getText().toString() + "\r\n";
			
			// A tip or tax line is added only when the field is non-empty and not exactly "0".
			if (_tipAmount.getText().toString().length() >0) {
				if(!_tipAmount.getText().toString().equals("0"))
					Confimation_message += Prop + _tipAmount.getText().toString() + "\r\n";
			}
				
			Confimation_message += Total+_grandTotal.getText().toString()+"\r\n";
			
			// The installments line appears only for credit-account sales; without a _numPayments
			// field it shows "1".
			if(Utils.isCreditAccountType_RBM(this._accountType) && _transaction.getTransactionType().equals("Sale")){
				if(_numPayments != null)
					vCuotas = _numPayments.getText().toString();
				Confimation_message += Cuotas + vCuotas +"\r\n";
			}
			
			Confimation_message += mRes.getString(R.string.Are_You_Sure);
			
		}else if (brand.equalsIgnoreCase("SetPay"))
		{
			String cardUse = "Card#: xxx"+_trackInfo.last4+"\r\n";
			String total = "Total:" + _grandTotal.getText().toString() + " \u20ac\r\n";
			cardUse += "Sale:" + _saleAmount.getText().toString() + " \u20ac\r\n";
			
			if (_taxAmount.getText().length() > 0){
				if(!_taxAmount.getText().toString().equals("0"))
					cardUse += "Tax:" + _taxAmount.getText().toString() +" \u20ac\r\n";
			}
			
			if (_tipAmount.getText().length() > 0){
				if(!_tipAmount.getText().toString().equals("0"))
					cardUse += "Tip:" + _tipAmount.getText().toString() +" \u20ac\r\n";
			}
			cardUse += total;
			Confimation_message += cardUse;
			String is = "NO";
			String ok = "SI";
	        cardUse = "Card#: xxx"+_trackInfo.last4+"\r";
	        total = "Total:" + _grandTotal.getText().toString() + " \u0080\r";
	        
	        cardUse += total + Utils.formatLabelContentPair(is, ok, 21);
	        
	        ConfirmationEMVMessage = cardUse;
			
		} else {
			Confimation_message = "Card#: xxx" + _trackInfo.last4 + "\r\n"
					+ "Sale: $" + _saleAmount.getText().toString() + "\r\n";
			if (_taxAmount.getText().length() > 0){
				if(!_taxAmount.getText().toString().equals("0"))
					Confimation_message += "Tax: $" + _taxAmount.getText().toString() + "\r\n";
			}
				
			if (_tipAmount.getText().length() > 0){
				if(!_tipAmount.getText().toString().equals("0"))
					Confimation_message += "Tip: $" + _tipAmount.getText().toString() + "\r\n";
			}
			
			Confimation_message += "Total: $" + _grandTotal.getText().toString() + "\r\n"
					+ mRes.getString(R.string.Are_You_Sure);
		}

		String[] msgs ={Confimation_message, ConfirmationEMVMessage};
		return msgs;
	}
	
	


	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode)
	{
		_pinData = pinData;
		// These status branches are empty; the outcome depends only on whether pinData is null.
		if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_SUCCESS)
		{

			}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_FAILED)
		{
		}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_CANCELLED_OR_TIMED_OUT)
		{

		}
		// The reader calls back off the UI thread, so view work is posted to it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideCardAnimation();
				
			}
		});

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView submitButton = (TextView)findViewById(R.id.submit);
				submitButton.setEnabled(true);
				
				if(_pinData != null)
				{
					boolean isReturn = _transaction.getTransactionType().equals("Return");
					String title = (isReturn) ? mRes.getString(R.string.Return_Confirmation) : mRes.getString(R.string.Confirmation);
					String msg = getConfimationMessage()[0];
					final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
					dialog.buildAlertDialog(3, _isReturn, false);
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog is dismissed even when validation fails, so nothing is
							// submitted and the user must start over.
							if(validateFields())
								processSubmit();
							dialog.dismiss();
						}
					});
					
					dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							showCardAnimation(3);
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
							reCreateActivity(true);
						}
					});
					dialog.show();
				}
				else
				{
					// With no PIN, the amount fields get back the states saved in
					// startPinEntryProcess before the activity is recreated.
					_saleAmount.setEnabled(saleAmounttEnabled);
					_taxSelector.setEnabled(taxPercentEnabled);
					_taxAmount.setEnabled(taxAmountEnabled);
					_taxedAmount.setEnabled(taxedAmountEnabled);
					_tipPercent.setEnabled(tipPercentEnabled);
					_tipAmount.setEnabled(tipAmounttEnabled);
					reCreateActivity(true);
				}
				
				// Both paths end by aborting the reader session and re-registering this activity
				// as the only swipe listener (cancel, then set).
				DeviceUtils.getSwiper().sendAbortMessage();
				DeviceUtils.cancelSwipeListener();
				DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
			}
		});
	}
	
	public void startEMVTransaction()
	{
		final PeripheralDevice device = DeviceUtils.getSwiper();
		if(device != null){
			device.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
		}
		
		// The reader takes the grand total in minor units; see convertAmountToInt.
		int newAmount = convertAmountToInt(_grandTotal.getText().toString());
		
		// 32 marks a refund, 0 a sale
		int tranType = 0;
		if(_transaction.getTransactionType().equals("Return")){
			tranType = 32;
		}
		if (device != null)
			device.startEMVTransaction(newAmount, (byte)tranType);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Manual entry rows are hidden because card data comes from the chip during an EMV
				// transaction.
				_isEMV = true;
				((View)_nameOnCard.getParent()).setVisibility(View.GONE);
				((View)_cardNumber.getParent()).setVisibility(View.GONE);
				_expLayout.setVisibility(View.GONE);
				showDialog(7);
			}
		});
	}

	//*********************  EMV listener methods 
	@Override
	public void emvCardFallBack()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceUtils.cancelSwipeListener();
				DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
				final PeripheralDevice device = DeviceUtils.getSwiper();
				if(device != null){
					device.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
				}
				// fallBackMode stops emvCardRemoved from recreating the activity or hiding the
				// animation while the card is swiped instead.
				_cancelPeripheralListener = false;
				fallBackMode = true;
				_isEMV = false;
				stopCardAnimation();
				showCardAnimation(0);
				
				final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
				dialog.buildAlertDialog(1, _isReturn, false);
				dialog.setTitle(mRes.getString(R.string.error_defualt));
				dialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
				dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
				dialog.show();
			}
		});
	}
	
	@Override
	public void emvCardInserted()
	{
	if (Globals.DEBUG)
		Log.d("MiruaRecieve","EMV Card Inserted");
		// The flags are set on the reader thread; only the view changes below are posted to the UI
		// thread.
		_isCardInserted = true;
		_isCardRemoved = false;
		_isEMV = true;
		
		System.err.println(_isCardInserted);
		
		try {
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((View)_cardNumber.getParent()).setVisibility(View.GONE);
					_cardNumber.setText("");
					_expDate.setText("");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(isInsertShowing)
			hideCardAnimation();
	}
	
	@Override
	public void emvCardRemoved()
	{
		if (Globals.DEBUG)
			Log.d("MiruaRecieve","EMV Card Removed");
		// stopReturnAnim must be computed before _isCardInserted is cleared below, because it
		// reads the value from before removal.
		boolean stopReturnAnim = false;
		
		if(!_isEMV && _isReturn && _isCardInserted){
			stopReturnAnim = true;
		}
		
		_isCardRemoved = true;
		_isCardInserted = false;
		
		// Acts only during a non-fallback EMV transaction, or on a return where a card was
		// inserted without EMV starting.
		if((!fallBackMode && _isEMV) || stopReturnAnim )
		{
			// Pulling the card while the customer confirmation is open ends the transaction and
			// recreates the activity, provided a reader is still attached.
			if(confirmEmvTransDialog != null)
			{
				if(confirmEmvTransDialog.isShowing())
				{
					confirmEmvTransDialog.dismiss();

					final PeripheralDevice device = DeviceUtils.getSwiper();
					if(device != null){
						reCreateActivity(false);
					}
				}
			}
			if(recreateOnRemove){
				reCreateActivity(false);
			}else{
				hideCardAnimation();
			}
		}	
	}
	
	@Override
	public void emvBackPressed()
	{
				
	}

	@Override
	public void emvAcceptPressed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(validateFields())
				{
					PeripheralDevice device = DeviceUtils.getSwiper();
					if(device != null){
						device.requestKeyboardStatus(false);
						device.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
					}
					// Expects confirmEmvTransDialog and the waiting timer to exist already; a null
					// here throws on the UI thread.
					if(confirmEmvTransDialog.isShowing())
						confirmEmvTransDialog.dismiss();
					// Cancelling stops the customer wait timeout from firing after submit; purge
					// drops the cancelled task from the timer queue.
					waitingForCustTask.cancel();
					waitingForCustTImer.purge();
					processSubmit();
				}
			}
		});
	}

	@Override
	public void emvCancelPressed()
	{
		// The reader prompt is sent straight from the callback thread; only the dialog and
		// recreation are posted to the UI thread.
		PeripheralDevice device = DeviceUtils.getSwiper();
		if(device != null){
			device.requestKeyboardStatus(false);
			device.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));	
			
		}
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The timer is cancelled only while the confirmation is showing, since it was
				// started together with it.
				if(confirmEmvTransDialog.isShowing()){
					waitingForCustTask.cancel();
					waitingForCustTImer.purge();
					
					confirmEmvTransDialog.dismiss();
				}
						
				reCreateActivity(true);
			}
		});
	}

	@Override
	public void emvPINSessionStarted()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The processing dialog may never have been created, hence the null check before
				// dismissing it.
				if(processingDialog != null){	
					if(processingDialog.isShowing()){
						processingDialog.dismiss();
					}
				}
				showCardAnimation(2);
			}
		});
	}


}
