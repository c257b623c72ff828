package com.renredor.mobilepaymentsapp;

import android.app.PendingIntent;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.nfc.MCContactless;
import com.belberen.nfc.NFCUtils;
import com.belberen.nfc.VisaContactless;
import com.belberen.utils.Bin;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.util.Timer;

public class CreditTransactionActivity extends BaseTransactionActivity implements 
			PeripheralDeviceListener,BluetoothStateListener,ComponentCallbacks {
	String _accountType;
	private EditText  _nameOnCard;
	private CardNumberEditText _cardNumber;
	private EditText _expDate;
	private LinearLayout _expLayout;
	private EditText _approvalCode;
	private CheckBox _cardPresent;
	private EditText _address;
	private EditText _zipCode;
	private EditText _city;
	private EditText _state;
	private Spinner _cvvi;
	private EditText _cvv;
	private EditText _purchaseCode;
	private CheckBox _taxExempt;
	
	private TextView mSwipeButton;
	
	private CreditCardUtils.TrackInfo _trackInfo = null;
	
	private boolean _isPinTransaction = false;
	private boolean _isEMV = false;
	private String _emvData = "";
	Bin _bin = null;

	private Timer btTimer;
	
	// Used for NFC
	private boolean isNFC;
	private PendingIntent mNFCPendingIntent; 
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	
	private Context mContext;
	
	private boolean _cancelPeripheralListener = true;
	private final String Tag = getClass().getName();
	
	private View.OnClickListener mSwipeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(4);
		}
	};
	
	/**
	 * _bin is only refreshed when track data exists; otherwise the previous bin is kept.
	 */
	private void rbm_spefic_layout_processing( boolean isPinDebit ) {

		//RBM Specific layout handling
			if( _trackInfo != null )
				_bin = Utils.getBin(_trackInfo.cardNumber);
			// A bin with card type "11" under account type "10" or "20" is replaced by the last
			// entry of binsStr, so the customer-number check below uses that entry's flags.
			if( (_bin != null) && (_bin.mCardTypeId.equals("11") ) &&
				( _accountType.equals("10") || _accountType.equals("20") ) ) {
				_bin = new Bin( SettingsConstants.binsStr[SettingsConstants.binsStr.length-1] );
			}
			// Account types that are not RBM credit hide the payment count and force it to "1".
			if( _numPayments != null){
				if( Utils.isCreditAccountType_RBM(_accountType) ){
					((View)_numPayments.getParent()).setVisibility(View.VISIBLE);
					_numPayments.setText("");
					}
				else {
					((View)_numPayments.getParent()).setVisibility(View.GONE);
					_numPayments.setText("1");
				}
			}
			// The customer number shows when there is no bin and CustomerNumberPrompt is 0, or
			// when the bin asks for it.
			if ((_bin == null && Globals.getSettingInt(this, "CustomerNumberPrompt") == 0) || (_bin != null && _bin.mAskForCustomerNumber)){
				((View) _customerNumber.getParent()).setVisibility(View.VISIBLE);
			}
			else {
				((View) _customerNumber.getParent()).setVisibility(View.GONE);
			}
					 
			// Once EMV data exists, the amounts and tax choice can no longer be edited.
			if (_emvData!=null && _emvData.length()>0)
			{
				_saleAmount.setEnabled(false);
				_saleAmount.setFocusable(false);				
				_taxAmount.setEnabled(false);
				_taxAmount.setFocusable(false);
				
				_taxedAmount.setEnabled(false);
				_taxedAmount.setFocusable(false);
				
				_taxSelector.setEnabled(false);
				_taxSelector.setFocusable(false);
				
			}
			
			if (_isEMV || _isPinTransaction) {
				TextView button = (TextView) findViewById(R.id.submit);
				button.setText(mRes.getString(R.string.Continue));
			}
	}

	@Override	
	protected void onResume() {
		System.out.println("onresume");
		if (_isLaunchedThroughIntent)
		{
			// An unregistered app called from outside returns responseCode "FEC" to the caller and
			// closes at once.
			if (!FeatureManager.isRegistered(this))
			{
				System.out.println("bad case");
				Intent resultIntent = new Intent();
				
				Bundle b = new Bundle();
				b.putString("responseCode", "FEC");
				resultIntent.putExtras(b);
			     setResult(RESULT_OK, resultIntent); // return in case this was a external call
				onClose();
				return;
			}
			String swiperAddress = Globals.getSetting(this, "SwiperAddress");
			// Reconnects only when a swiper address is stored and the swiper is not connected.
			if (swiperAddress.length() > 0 && !DeviceUtils.isSwiperConnected())
			{
				connectAllDevices();
			}
		}
		
		// Set before super.onResume() so it is already true while that runs.
		isResumeDABT = true;
		super.onResume();
		determineActionBarTheme();
		
		_saleAmount.setFocusableInTouchMode(true);
		_saleAmount.requestFocus();
		
		DeviceUtils.setSwipeListener(this);
		registerReceiver();
		// Foreground dispatch is enabled here and disabled in onPause, as Android requires while
		// the activity is in front.
		if (NFCUtils.mNFCAdapter !=  null && mNFCPendingIntent != null)
		{
			NFCUtils.mNFCAdapter.enableForegroundDispatch(this, mNFCPendingIntent, mFilters, mTechLists);
		}
		refreshBTNofication();
		
		if (Globals.updateTaxes)
		{
			_SPTaxes.clear();
			// Entries are split on "~" plus any following spaces, so "A~ B" gives ["A", "B"]. An
			// empty setting still yields one entry.
			String[] taxArr = Globals.getSetting(this, "TaxPercent").split("~[ ]*");
			ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) _taxSelector.getAdapter();
			adapter.clear();
			// _SPTaxes and the adapter are rebuilt in the same order, so spinner position i
			// matches _SPTaxes.get(i).
			for (int i = 0; i < taxArr.length; i++) {
				SetPayTax temp = new SetPayTax();
				temp.loadFromString(taxArr[i]);
				_SPTaxes.add(temp);
				StringBuffer str = new StringBuffer();
				// Names are cut to 5 characters, so "Provincial" at 7 shows as "Provi - 7%".
				str.append(temp.getTaxName().length() > 5 ? temp.getTaxName().substring(0, 5)
						: temp.getTaxName()).append(" - ").append(temp.getTaxPercent()).append("%");
				adapter.add(str.toString());
			}
			_taxSelector.setAdapter(adapter);
			// Clearing the flag means the list is rebuilt once per settings change, not on every
			// resume.
			Globals.updateTaxes = false;
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		// Clearing _cancelPeripheralListener keeps the swipe listener alive across a pause.
		if (_cancelPeripheralListener)
		{
			Log.d(CreditTransactionActivity.class.getName(), "onPause CancelSwipeListener");
			DeviceUtils.cancelSwipeListener();
		}
		if (btTimer != null)
		{
			btTimer.cancel();
		}
		// A cancelled Timer cannot schedule again, so the reference is dropped and a new one is
		// needed.
		btTimer = null;
		if (NFCUtils.mNFCAdapter != null)
		{
			NFCUtils.mNFCAdapter.disableForegroundDispatch(this);
		}

	}
	
	// When a NFC tap occurs, this callback method is called.
	@Override
	public void onNewIntent(Intent intent) {
		// While isNFC is true every tap is dropped, not queued.
		if (isNFC)
		{
			if (Globals.DEBUG)
			{
				Log.d(CreditTransactionActivity.class.getName(), "Ignoring NFC Intent");
			}
		}
		else
		{
			final Intent _intent = intent;
            // IsoDep I/O blocks, so the tap is read on a worker thread rather than the main
            // thread.
            new Thread() { public void run() {
    			String log = "";
				// IsoDep.get returns null for tags without IsoDep, so connect() then throws and
				// the catch below only logs it.
				Tag tagFromIntent = (Tag) _intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				IsoDep isoDep = IsoDep.get(tagFromIntent);
				try {
	    			log = "Connecting...";
					isoDep.connect();
					byte[] retVal;
					if (isoDep.isConnected())
					{
						log += "\n\nconnected!!!!";
						log += "\n\nReading MC";
						// attempt to read the MC
						retVal = isoDep.transceive(NFCUtils.SELECT_MC_AID);
						log += "\n\nSELECT: " + ByteConvert.buf2String("", retVal);
						// The response is compared as text, so this relies on the format
						// buf2String produces; status 6A82 is the ISO 7816 "file or application
						// not found" reply, and only that reply switches to the Visa path.
						if (ByteConvert.buf2String("", retVal).contains("6a 82"))
						{
							log += "\n\nMC not found, reading VISA";
							// it's probably a VISA
							retVal = isoDep.transceive(NFCUtils.SELECT_VISA_AID);
							log += "\n\n" + ByteConvert.buf2String("", retVal);
							log = readVisa(isoDep, log);
						}
						else 
						{
							// MC found, proceed with reading MC
							log = readMasterCard(isoDep, log);
						}
					} 
					else 
					{
						log += "\n\nNO GOOD!!";
					}
					isoDep.close();
				} catch (Exception e) {
					log += "\nCaught Exception\n" + e.getMessage();
					e.printStackTrace();
				}
				if (Globals.DEBUG)
				{
					Log.d("NFCTEST", log);
				}
    		}
		  }.start();
		}
	}
	
	/**
	 * Order matters: processing options, then the read record (template 70), then the checksum
	 * reply (template 77), and only then doDynamicCVC. Any exception is logged and dataAvailable
	 * is skipped, so a failed read leaves the form untouched.
	 */
	private String readMasterCard(IsoDep isoDep, String log) {
		byte[] retVal;
		try {
			MCContactless mc = new MCContactless();
			retVal = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS);
			log += "\n\nPROCESSING: " + ByteConvert.buf2String("", retVal);
			retVal = isoDep.transceive(NFCUtils.READ_RECORD);
			log += "\n\nREAD: " + ByteConvert.buf2String("", retVal);
			mc.parseMessage((byte[])Utils.parseTLVData(retVal).get("70"));
			log += "\n\nPARSED: " + mc.getTracksString();
			retVal = isoDep.transceive(NFCUtils.CHECKSUM);
			log += "\n\nCHECKSUM: " + ByteConvert.buf2String("", retVal);
			mc.parseMessage((byte[])Utils.parseTLVData(retVal).get("77"));
			
			mc.doDynamicCVC();
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.parseTrackData(mc.getTracksString());
			dataAvailable(trackInfo, null);
		} catch (Exception e) {
			log += "\nCaught Exception\n" + e.getMessage();
			e.printStackTrace();
		}
		
		return log;
	}

	/**
	 * Same flow as readMasterCard but with the Visa processing options and no checksum or dynamic
	 * CVC step.
	 */
	private String readVisa(IsoDep isoDep, String log) {
		byte[] retVal;
		try {
			VisaContactless vc = new VisaContactless();
			retVal = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS_VISA);
			log += "\n\nPROCESSING: " + ByteConvert.buf2String("", retVal);
			retVal = isoDep.transceive(NFCUtils.READ_RECORD);
			log += "\n\nREAD: " + ByteConvert.buf2String("", retVal);
			vc.parseMessage((byte[])Utils.parseTLVData(retVal).get("70"));
			log += "\n\nPARSED: " + vc.getTracksString();
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.parseTrackData(vc.getTracksString());
			dataAvailable(trackInfo, null);
		} catch (Exception e) {
			log += "\nCaught Exception\n" + e.getMessage();
			e.printStackTrace();
		}
		return log;
	}
	
	private boolean isResumeDABT = false;
	@Override
	protected void loadTenderSpecificVariables() {
		_nameOnCard = (EditText) findViewById(R.id.nameOnCard);
		_cardNumber = (CardNumberEditText) findViewById(R.id.cardNumber);
		_expDate = (EditText) findViewById(R.id.expDate);
		_expLayout = (LinearLayout) findViewById(R.id.expLayout);
		if (_isEMV)
		{
			((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			((View) _cardNumber.getParent()).setVisibility(View.GONE);
			_expLayout.setVisibility(View.GONE);
		}
		_approvalCode = (EditText) findViewById(R.id.approvalCode);
		_cardPresent = (CheckBox) findViewById(R.id.cardPresent);
		if(Globals.avsSupported)
			_cardPresent.setOnCheckedChangeListener(checked_change_listener);
		_address = (EditText) findViewById(R.id.address);
		_zipCode = (EditText) findViewById(R.id.zipCode);
		
		_city = (EditText) findViewById(R.id.city);
		_state = (EditText) findViewById(R.id.state);
		
		_cvvi = (Spinner) findViewById(R.id.cvvi);
		ArrayAdapter<CharSequence> adapter_cvvi = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);  
		adapter_cvvi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_cvvi.setAdapter(adapter_cvvi);
		// Adapter entries follow CVVBypassReasonsText order, so spinner position i maps to entry
		// i.
		for(int i=0;i<SettingsConstants.CVVBypassReasonsText.length;i++)
		{
			adapter_cvvi.add(mRes.getString( SettingsConstants.CVVBypassReasonsText[i] ));
		}
		_cvvi.setOnItemSelectedListener(item_selected_listener);
		_cvv = (EditText) findViewById(R.id.cvv);
		_purchaseCode = (EditText) findViewById(R.id.purchaseCode);
		_taxExempt = (CheckBox) findViewById(R.id.taxExempt);
		_taxExempt.setOnCheckedChangeListener(checked_change_listener);
		
		mSwipeButton = (TextView) findViewById(R.id.swipeButton);
		mSwipeButton.setOnClickListener(mSwipeButtonListener);
		
		PeripheralDevice swiper = DeviceUtils.getSwiper();
		// The swipe button appears only for swiper connection types 3 and 2.
		if (swiper != null && (swiper.getConnectionType() == 3 || 
							   swiper.getConnectionType() == 2)) 
		{
			mSwipeButton.setVisibility(View.VISIBLE);
		}
		View tag = findViewById(R.id.layoutDetails_Credit);
		// The layout's tag must be set; a null tag makes toString() throw.
		Utils.writeLogFile(mContext, Utils.SetPayLogName, "Credit : " + tag.getTag().toString());
		
		Utils.writeCurrentLogCat(mContext,Utils.SetPayLogName);
	}
	
	@Override
	protected void doTenderSpecificLayout() {
		int avsIndex = Globals.getSettingInt(this, "AVSIndex");
		int cvvIndex = Globals.getSettingInt(this, "CVVIndex");
		int cardPresentIndex = Globals.getSettingInt(this, "CardPresentIndex");
		int nameCardNumIndex = Globals.getSettingInt(this, "DisplayNameAndNumber");
		int processor = Globals.getSettingInt(this, "Processor");
		boolean purchaseCard = Globals.isSettingOn(this, "PurchaseCardSupport");
		
		// Must run before the switches below, since AVS index 2 and CVV index 1 read
		// _cardPresent.isChecked().
		_cardPresent.setChecked(_transaction.getCardPresent());
		if (Globals.avsSupported && !_transaction.getTransactionType().equals("Return"))
		{
			// 0 always shows, 1 shows only for keyed entry (no track data, not EMV), 2 hides;
			// other values leave visibility as it was. Returns skip this.
			switch (cardPresentIndex)
			{
				case 0:
					_cardPresent.setVisibility(View.VISIBLE);
					break;
				case 1:
					if (_trackInfo == null && !_isEMV)
						_cardPresent.setVisibility(View.VISIBLE);
					else
						_cardPresent.setVisibility(View.GONE);
					break;
				case 2:
					_cardPresent.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		if (!_transaction.getTransactionType().equals("Void") && processor == 18)
		{
			((View) _city.getParent()).setVisibility(View.VISIBLE);
			((View) _state.getParent()).setVisibility(View.VISIBLE);
		}
		if (_transaction.getTransactionType().equals("Force"))
		{
			((View) _approvalCode.getParent()).setVisibility(View.VISIBLE);
		}
		if (Globals.avsSupported && !_transaction.getTransactionType().equals("Return"))
		{
			// Same 0/1 meaning as card present; 2 hides the address when the card is marked
			// present.
			switch (avsIndex)
			{
				case 0:
					((View) _address.getParent()).setVisibility(View.VISIBLE);
					((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					break;
				case 1:
					if (_trackInfo == null && !_isEMV)
					{
						((View) _address.getParent()).setVisibility(View.VISIBLE);
						((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					else
					{
						((View) _address.getParent()).setVisibility(View.GONE);
						((View) _zipCode.getParent()).setVisibility(View.GONE);
					}
					break;
				case 2:
					if (_cardPresent.isChecked())
					{
						((View) _address.getParent()).setVisibility(View.GONE);
						((View) _zipCode.getParent()).setVisibility(View.GONE);
					}
					else
					{
						((View) _address.getParent()).setVisibility(View.VISIBLE);
						((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
		// 0 shows the bypass reason only for keyed entry; 1 follows the card-present box and
		// applies only when AVS is supported.
		switch (cvvIndex)
		{
			case 0:
				if (_trackInfo == null && !_isEMV)
					((View) _cvvi.getParent()).setVisibility(View.VISIBLE);
				else
					((View) _cvvi.getParent()).setVisibility(View.GONE);
				break;
			case 1:
				if (Globals.avsSupported)
				{
					if (_cardPresent.isChecked())
						((View) _cvvi.getParent()).setVisibility(View.GONE);
					else
						((View) _cvvi.getParent()).setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
		if (purchaseCard)
		{
			((View) _purchaseCode.getParent()).setVisibility(View.VISIBLE);
			((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
			_taxAmount.setText(Utils.formatCurrency(0));
			_taxExempt.setVisibility(View.VISIBLE);
		}
		
		// Card data came from a reader: show it read-only
		if (_trackInfo != null)
		{
			int nameVisible = View.VISIBLE;
			int carVisible = View.VISIBLE;
			if (nameCardNumIndex == 1)
			{
				nameVisible = View.GONE;
				carVisible = View.GONE;
			}
			// A "SUPPLIED/NOT" or empty name is cleared and its field hidden.
			if (_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT") || _trackInfo.name.equals(""))
			{
				nameVisible = View.GONE;
				_trackInfo.name = "";
				_nameOnCard.setText("");
			}
			if (!_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT"))
				_nameOnCard.setText(_trackInfo.name.trim());
			else
				((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			_nameOnCard.setEnabled(false);
			_nameOnCard.setFocusable(false);
			((View) _nameOnCard.getParent()).setVisibility(nameVisible);
			((View) _cardNumber.getParent()).setVisibility(carVisible);
			// Encrypted data shows 12 asterisks and the last four, e.g. "************1234".
			_cardNumber.setText(_trackInfo.encrypted ? "************" + _trackInfo.last4 : _trackInfo.cardNumber);
			_cardNumber.setEnabled(false);
			_cardNumber.setFocusable(false);
			// Runs the field's unfocused handling as though focus had just left.
			_cardNumber.onFocusChange(_cardNumber, false);
			_expDate.setText(_trackInfo.expDate);
			_expDate.setEnabled(false);
			_expLayout.setVisibility(View.GONE);
			_expDate.setFocusable(false);
			// Reader data always counts as card present and the box is locked.
			_cardPresent.setChecked(true);
			_cardPresent.setEnabled(false);
			_cardPresent.setFocusable(false);
		}
		
		Bundle extras = getIntent().getExtras();
		// Without extras the activity is recreated and the EMV lock and brand layout below never
		// run.
		if (extras == null)
		{
			if (Globals.DEBUG)
				Log.d(CreditTransactionActivity.class.getName(), "Extras null in tender specific layout");
			reCreateActivity(true);
			return;
		}
		switch (extras.getInt("transactionType"))
		{
			case 1:
				mRes.getString(R.string.Sale);
				try {
					findViewById(R.id.saleSelectedIndicator).setVisibility(View.VISIBLE);
					findViewById(R.id.returnSelectedIndicator).setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					// indicators may be missing from this layout
				}
				break;
			case 3:
				mRes.getString(R.string.Auth_Only);
				break;
			case 4:
				mRes.getString(R.string.Force);
				break;
			case 5:
				mRes.getString(R.string.Void);
				break;
			case 6:
				mRes.getString(R.string.Refund);
				try {
					findViewById(R.id.saleSelectedIndicator).setVisibility(View.INVISIBLE);
					findViewById(R.id.returnSelectedIndicator).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					// indicators may be missing from this layout
				}
				break;
			case 8:
				mRes.getString(R.string.Retry);
				break;
			default:
				break;
		}
		
		if (_emvData!=null && _emvData.length()>0)
		{
			_saleAmount.setEnabled(false);
			_saleAmount.setFocusable(false);
			_taxAmount.setEnabled(false);
			_taxAmount.setFocusable(false);
			_taxedAmount.setEnabled(false);
			_taxedAmount.setFocusable(false);
			_taxSelector.setEnabled(false);
			_taxSelector.setFocusable(false);
		}
		
		// EMV and PIN transactions relabel submit as Continue.
		if (_isEMV || _isPinTransaction)
		{
			TextView button = (TextView) findViewById(R.id.submit);
			if (Globals.brand.equalsIgnoreCase("SetPay"))
				button.setText(mRes.getString(R.string.continue_submit_bttn));
			else
				button.setText(mRes.getString(R.string.Continue));
		}
		
		// SetPay brand shows a reduced form
		if (Globals.brand.equalsIgnoreCase("SetPay"))
		{
			((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			// This runs last, so the SetPay layout overrides every visibility set above; the card
			// number stays visible only for non-EMV entry.
			if (_isEMV)
				((View) _cardNumber.getParent()).setVisibility(View.GONE);
			else
				((View) _cardNumber.getParent()).setVisibility(View.VISIBLE);
			((View) _expDate.getParent()).setVisibility(View.GONE);
			_cardPresent.setVisibility(View.GONE);
			((View) _address.getParent()).setVisibility(View.GONE);
			((View) _zipCode.getParent()).setVisibility(View.GONE);
			((View) _city.getParent()).setVisibility(View.GONE);
			((View) _state.getParent()).setVisibility(View.GONE);
			((View) _cvvi.getParent()).setVisibility(View.GONE);
			((View) _cvv.getParent()).setVisibility(View.GONE);
			((View) _purchaseCode.getParent()).setVisibility(View.GONE);
			((View) _grandTotal.getParent()).setVisibility(View.GONE);
		}
	}
}
