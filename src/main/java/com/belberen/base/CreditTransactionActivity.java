/*
 * Runs one card-payment screen. Card data can come from keyed entry, a keyboard-emulation swipe
 * dialog, an attached reader through the PeripheralDeviceListener callbacks, NFC tags read in
 * onNewIntent, or a chip read driven by startEMVTransaction and emvDataAvailable. Each read goes
 * through setTransactionTrackInfo and processTrackData, which store _trackInfo and re-run
 * doTenderSpecificLayout so that settings decide which AVS, CVV, card-present and purchase-card
 * rows show. validateTenderSpecificFields either returns true or opens a dialog whose handler
 * later calls processSubmit itself, and setupTenderSpecificTransaction copies the visible fields
 * into _transaction. Flags shared across all these callbacks (_isEMV, _isPinTransaction,
 * fallBackMode, emvState, _cancelPeripheralListener) decide which step comes next.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.nfc.MCContactless;
import com.belberen.nfc.NFCUtils;
import com.belberen.nfc.VisaContactless;
import com.belberen.utils.BaseTransactionActivity;
import com.belberen.utils.Bin;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.belberen.utils.Utils;

/**
 * Credit card transaction screen: manual entry, swipe, NFC, PIN debit and EMV.
 */
public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener {
	/**
	 * Form views bound in loadTenderSpecificVariables. Most rows are shown or hidden through their
	 * parent view, so isShown() checks on these views decide which values
	 * setupTenderSpecificTransaction copies.
	 */
	private EditText _nameOnCard;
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
	private TextView mProgressDialogTextView;
	
	/**
	 * Card data from the last accepted swipe, NFC read or chip read. Only setTransactionTrackInfo
	 * assigns a non-null value, and processTrackData sets it back to null when a chip card is
	 * swiped outside fallback.
	 */
	private CreditCardUtils.TrackInfo _trackInfo = null;
	private PINData _pinData = null;	//store the ksn and pin block here.
	/**
	 * True when the card must go through PIN entry. Set by accountSelection or the account dialogs
	 * and cleared for chip data; it triggers startPinEntryProcess during validation and skips
	 * signature capture in onFinishedClick.
	 */
	private boolean _isPinTransaction = false;
	/**
	 * True while the card is handled as a chip card. It hides the keyed-card rows, makes
	 * validation start or confirm the chip flow, and changes what the reader is told on close.
	 */
	private boolean _isEMV = false;
	/**
	 * Raw chip data from emvDataAvailable. Empty means the chip flow has produced nothing yet,
	 * which makes validateTenderSpecificFields call startEMVTransaction instead of checking
	 * fields.
	 */
	private String _emvData = "";
	/**
	 * BIN record for the current card number, looked up through Utils.getBin. It is consulted for
	 * RBM rules such as account selection, expiry, customer number and the last-four prompt.
	 */
	Bin _bin = null;
	/**
	 * Set when the chip reports PERFORM_FALLBACK. It lets a swiped chip card through
	 * processTrackData, stops emvCardRemoved from closing the screen, and is sent as the fall-back
	 * indicator.
	 */
	boolean fallBackMode = false;
	
	/**
	 * Ids for showDialog and onCreateDialog; any id not matched there goes to the base class, so
	 * these ids must stay distinct from each other.
	 */
	private static final int WAITING_FOR_PIN = 6;
	private static final int DIALOG_EMV_PROCESSING = 7;
	private static final int DIALOG_ASK_PINDEBIT = 8;
	private static final int DIALOG_EMV_CONTINUE_PROCESSING = 9;
	private static final int DIALOG_ASK_CUSTOMER_NUMBER = 10;
	
	private static final int MENU_TIP_RECEIPT = 0;
	
	/**
	 * Request code for SignatureCaptureActivity, checked first in onActivityResult. It shares the
	 * value 0 with MENU_TIP_RECEIPT, which belongs to the separate space of menu item ids.
	 */
	private static final int REQUEST_SIGNATURE_ACTIVITY = 0;
	
	private static final int DIALOG_ENTER_LAST_FOUR = 3;
	private static final int DIALOG_SWIPE = 4;
	private static final int DIALOG_RBM_ACCOUNT_TYPE = 5;
	
	/**
	 * onPause detaches the reader listener only while this is true. It is set false when chip data
	 * is pending or after fallback, so the reader keeps reporting to this activity while another
	 * screen is in front, and set true again before closing.
	 */
	private boolean _cancelPeripheralListener = true;
	
	/**
	 * Created in onCreate, so its posts run on the main thread; dataAvailable uses it for reader
	 * connection status.
	 */
	private Handler mUnimagHandler;
	
	/**
	 * Foreground NFC dispatch setup, built in onCreate only when an adapter exists and the card
	 * did not already come by NFC. onResume uses it and onPause turns dispatch off.
	 */
	private String[][] mTechLists;
	private PendingIntent mNFCPendingIntent;
	private IntentFilter[] mFilters;
	
	/**
	 * Makes the online-authorisation confirmation appear only once; after Yes, the next validation
	 * pass falls through to the normal checks.
	 */
	private boolean _confirmationDisplayed = false;
	
	/**
	 * RBM account type code. onCreate takes it from the transaction or defaults it to "00", and
	 * the account dialog replaces it with the chosen entry.
	 */
	String _accountType;
	
	private View.OnClickListener mSwipeButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the keyboard-emulation swipe dialog, which onCreateDialog builds anew each
			// time.
			showDialog(DIALOG_SWIPE);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checked_change_listener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The same listener serves both check boxes, so the source view picks the branch.
			if(buttonView.equals(_cardPresent)) {
				int avsIndex = Globals.getSettingInt(CreditTransactionActivity.this, "AVSIndex");
				int cvvIndex = Globals.getSettingInt(CreditTransactionActivity.this, "CVVIndex");
				
				// Returns never toggle the AVS or CVV rows here, matching doTenderSpecificLayout,
				// which also skips AVS for returns.
				if (!_transaction.getTransactionType().equals("Return"))
				{
					// AVSIndex 2 means address and zip are not required when the card is present.
					// The text is cleared on every toggle, so a hidden row holds no stale entry if
					// it is shown again.
					if(avsIndex == 2) {
						((View)_address.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
						_address.setText("");
						
						((View)_zipCode.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
						_zipCode.setText("");
					}
					
					// CVVIndex 1 omits CVV when the card is present. The spinner goes back to
					// position 0 and the CVV text is cleared.
					if(cvvIndex == 1) {
						((View)_cvvi.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
						_cvvi.setSelection(0);
						
						((View)_cvv.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
						_cvv.setText("");
					}
				}
			} else if(buttonView.equals(_taxExempt)) {
				// Tax exempt hides both tax rows. Unchecking restores the amount row, and restores
				// the percent row only when a positive percent was set: "8.25" shows it, while ""
				// or "0" keeps it hidden.
				if(_taxExempt.isChecked()) {
					((View)_taxAmount.getParent()).setVisibility(View.GONE);
					((View)_taxPercent.getParent()).setVisibility(View.GONE);
				} else {
					((View)_taxAmount.getParent()).setVisibility(View.VISIBLE);
					String taxPercent = _taxPercent.getText().toString();
					// The empty test comes first because parseDouble("") throws
					// NumberFormatException.
					if(!taxPercent.equals("") && Double.parseDouble(taxPercent) > 0)
						((View)_taxPercent.getParent()).setVisibility(View.VISIBLE);
				}
				// Totals are recomputed after every toggle so the grand total follows the tax
				// change.
				calculateAmounts(_taxAmount);
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner position is mapped through CVVBypassReasons, whose order must match
			// CVVBypassReasonsText, the array used to fill the spinner.
			if(parent.equals(_cvvi)) {
				switch(SettingsConstants.CVVBypassReasons[position])
				{
					// Codes -1, 0, 2 and 9 hide and clear the CVV box. Code 1 shows it and moves
					// focus there, and validation then checks its length. Other codes leave the
					// box as it is.
					case -1:
					case 0:
					case 2:
					case 9:
						((View)_cvv.getParent()).setVisibility(View.GONE);
						_cvv.setText("");
						break;
					case 1:
						((View)_cvv.getParent()).setVisibility(View.VISIBLE);
						_cvv.requestFocus();
						break;
					default:
						break;
				}
			}
		}

		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here on the main thread so that later posts from reader callbacks run there.
		mUnimagHandler = new Handler();
		
		// Tender type 4 is set on every transaction made from this screen before any card data is
		// applied.
		_transaction.setTenderType(4);
		
		// RBM Specific
		// keep the account type if the transaction already has one
		if (_transaction.getBankAccountType().length() > 0)
		{
			_accountType = _transaction.getBankAccountType();
		}
		
		// Extras may carry a card read before this screen opened: "trackInfo" holds the parsed
		// card and "isNfc" says how it was read.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			CreditCardUtils.TrackInfo trackInfo = (CreditCardUtils.TrackInfo)extras.getParcelable("trackInfo");
			/*
			 * Callers may pass track data in with the "trackInfo" extra.
			 */
			if (trackInfo != null)
			{
				// A chip TrackInfo only marks the screen as EMV. Its track data is not stored
				// here, and card details arrive later through emvDataAvailable.
				if (trackInfo.isEmv())
				{
					_isEMV = true;
				}
				else
				{
					// setTransactionTrackInfo can reject the data (encryption required or missing
					// tracks). In that case _trackInfo stays null and the account selection below
					// is skipped.
					setTransactionTrackInfo(trackInfo);
					
					// NFC sets reader type "1" with input method 2, otherwise "0" with 1;
					// processTrackData writes the same pairs.
					isNFC = extras.getBoolean("isNfc", false);
					if(isNFC)
					{
						_transaction.setCardReaderType("1");
						_transaction.setCardInputMethod(2);
					}
					else
					{
						_transaction.setCardReaderType("0");
						_transaction.setCardInputMethod(1);
					}
				}
			}
		}

		// Fields are added before the account selection below, because those steps change the
		// views of this layout.
		addTenderSpecificFields(R.layout.credit_transaction_fields);
		
		// No foreground dispatch is set up when the card already came by NFC; onNewIntent would
		// ignore such tags anyway.
		if(NFCUtils.mNFCAdapter != null && !isNFC) {
			// FLAG_ACTIVITY_SINGLE_TOP makes a tag found while this screen is in front come back
			// to this instance through onNewIntent.
			mNFCPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
	        try {
	            ndef.addDataType("*/*");    /* Handles all MIME based dispatches. */
	        } catch (IntentFilter.MalformedMimeTypeException e) {
	            throw new RuntimeException("fail", e);
	        }
	        mFilters = new IntentFilter[] {
	                ndef,
	        };

	        // Each inner array is one alternative, so a tag exposing any of NfcA, NfcB or IsoDep
	        // is delivered.
	        mTechLists = new String[][] { 
	        		new String[] { NfcA.class.getName() },
	        		new String[] { NfcB.class.getName() },
	        		new String[] { IsoDep.class.getName()}
	        		
			};
		}
		
		// RBM chip cards skip account selection here; emvDataAvailable runs rbm_accountSelection
		// once online authorisation is needed.
		if(!(_isEMV && Globals.brand.equals("RBM")))
		{
			PeripheralDevice swiper = DeviceUtils.getSwiper();
			// Account selection only applies to an accepted swipe on a PIN-capable swiper that did
			// not come by NFC.
			if(_trackInfo != null && swiper != null && swiper.isPINCapable() && !isNFC)
			{
				if(Globals.brand.equals("RBM"))
				{
					rbm_accountSelection();
				}
				else
					accountSelection();
			}
		}
			// Runs on every path, so a null or empty account type becomes "00" even while an
			// account dialog is still waiting for a choice.
			if (_accountType == null || _accountType.length() == 0)
				_accountType = "00";		//<--- default RBM account type
	}

	/**
	 * Precondition: _trackInfo is set. A third service-code digit of 0, 3 or 5 goes straight to
	 * PIN entry; for example, "220" sets _isPinTransaction. Anything else, such as "201" or a code
	 * shorter than three characters, asks the user to choose credit or debit.
	 */
	private void accountSelection(){
		if (_trackInfo.serviceCode!= null && _trackInfo.serviceCode .length() >= 3 && (_trackInfo.serviceCode.charAt(2) == '0' || _trackInfo.serviceCode.charAt(2) == '3' || _trackInfo.serviceCode.charAt(2) == '5')){
			_isPinTransaction = true; //next step will prompt for pin.
			
		}else{
			showDialog(DIALOG_ASK_PINDEBIT);
		}
	}

	/**
	 * Looks up the BIN and applies the layout for an account type that is already known. It then
	 * either asks for the account type when the BIN allows it, or clears the type and lays out
	 * again.
	 */
	private void rbm_accountSelection(){
		// Precondition: _trackInfo is set.
		_bin = Utils.getBin(_trackInfo.cardNumber);
		if (_accountType != null && _accountType.length() > 0)
		{
			rbm_spefic_layout_processing(false); 
		}
		if(_bin.mCustomerAccountSelection)
		{
			// the account type dialog also decides whether PIN entry is needed
			showDialog(DIALOG_RBM_ACCOUNT_TYPE);
		}
		else
		{
			_accountType = "";
			rbm_spefic_layout_processing(false); 
		}
	}

	private void rbm_spefic_layout_processing(boolean isPinDebit)
	{
		// _bin is derived again from the card, so a value nulled by the account dialog is
		// refreshed here.
		if (_trackInfo != null)
		{
			_bin = Utils.getBin(_trackInfo.cardNumber);
		}
		
		// Use the last BIN entry for credit accounts on card type 11
		if(_bin != null && _bin.mCardTypeId.equals("11") && (_accountType.equals("10") || _accountType.equals("20")))
			_bin = new Bin(SettingsConstants.binsStr[SettingsConstants.binsStr.length - 1]);
        
		// _numPayments may be absent from the layout. For credit account types the payments box is
		// shown empty for the user to fill; otherwise it is hidden and fixed at "1".
		if(_numPayments != null)
		{
			if(Utils.isCreditAccountType_RBM(_accountType))
			{
		        ((View)_numPayments.getParent()).setVisibility(View.VISIBLE);
		        _numPayments.setText("");	//<-- Need it to ask user for input for cuotas
			}
			else
			{
		        ((View)_numPayments.getParent()).setVisibility(View.GONE);
		        _numPayments.setText("1");
			}
		}
		
		// enable customer number entry for RBM
		if ((_bin == null && (Globals.getSettingInt(this, "CustomerNumberPrompt") == 0)) ||
			((_bin != null) && _bin.mAskForCustomerNumber))
		{
	        ((View)_customerNumber.getParent()).setVisibility(View.VISIBLE);
		}
		else
		{
	        ((View)_customerNumber.getParent()).setVisibility(View.GONE);
		}
		
		// Once chip data exists the amount fields are frozen, since startEMVTransaction already
		// sent the sale amount to the reader.
		if (_emvData != null && _emvData.length() > 0)
		{
			_saleAmount.setEnabled(false);
			_saleAmount.setFocusable(false);
			
			_taxAmount.setEnabled(false);
			_taxAmount.setFocusable(false);
			
			_taxedAmount.setEnabled(false);
			_taxedAmount.setFocusable(false);
			
			_taxPercent.setEnabled(false);
			_taxPercent.setFocusable(false);
		}
		
		// The button reads Continue while a chip or PIN step is still to come; the account dialog
		// and the online-auth path set it back to Submit.
		if(_isEMV || _isPinTransaction)
		{
			TextView button = (TextView)findViewById(R.id.submit);
			button.setText(mRes.getString(R.string.Continue));
		}
	}
	
	@Override
	protected void onResume()
	{
		// Registers as the reader listener every time the screen returns, since onPause may have
		// cancelled it.
		super.onResume();
		DeviceUtils.setSwipeListener(this);
		// Dispatch is only enabled when onCreate built the pending intent.
		if(NFCUtils.mNFCAdapter != null && mNFCPendingIntent != null) {
		    NFCUtils.mNFCAdapter.enableForegroundDispatch(this, mNFCPendingIntent, mFilters, mTechLists);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Skipped while chip data is pending or after fallback, so the reader stays attached
		// across the pause.
		if (_cancelPeripheralListener){
			Log.d(CreditTransactionActivity.class.getName(), "onPause CancelSwipeListener");
			DeviceUtils.cancelSwipeListener();
		}
		
		// Android requires foreground dispatch to be turned off before the activity pauses, so
		// this runs whatever the flag says.
		if(NFCUtils.mNFCAdapter != null)
		    NFCUtils.mNFCAdapter.disableForegroundDispatch(this);
	}
	
    /**
     * True once a card was read by NFC, either from the "isNfc" extra or in processTrackData. It
     * blocks further tag intents and account selection.
     */
    private boolean isNFC;
    @Override
    public void onNewIntent(Intent intent) {
    	// One NFC card per screen: later tags are dropped.
    	if(isNFC) {
    		if(Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "Ignoring NFC Intent");
    		return;
    	}
    	final Intent _intent = intent;
    	// Tag reads run off the main thread because IsoDep connect and transceive block. Results
    	// reach the screen through dataAvailable, whose UI work is posted back to the main thread.
    	new Thread() {
    		public void run() {
    	    	String log = "";
    	        Tag tagFromIntent = (Tag) _intent.getParcelableExtra("android.nfc.extra.TAG");
    			
    	        // IsoDep.get returns null for tags without IsoDep; connect then throws, and the
    	        // catch records the error in the log.
    	        IsoDep isoDep = IsoDep.get(tagFromIntent);
    	        
    	        try {
        	    	log = "Connecting...";
    	        	isoDep.connect();
    				if(isoDep.isConnected()) {
    					log += "\n\nconnected!!!!";
    					log += "\n\nReading MC";
    					// The MasterCard application is selected first. A reply containing "6a 82"
    					// is treated, as the log text says, as not found, and the Visa application
    					// is tried instead.
    					byte[] buf = isoDep.transceive(NFCUtils.SELECT_MC_AID);
    					// The match below relies on buf2String writing the bytes as lower-case hex
    					// separated by spaces.
    					String b2s = ByteConvert.buf2String("", buf);
    					log += "\n\nSELECT: " + b2s;
    					
    					if(ByteConvert.buf2String("", buf).contains("6a 82")) {
    						log += "\n\nMC not found, reading VISA";
    						buf = isoDep.transceive(NFCUtils.SELECT_VISA_AID);
    						b2s = ByteConvert.buf2String("", buf);
    	    				log += "\n\n" + b2s;
    	    	    			    	    				
    						log = readVisa(isoDep, log);
    	    				
    					} else {
    						log = readMasterCard(isoDep, log);
    					}
    				} else {
    					log += "\n\nNO GOOD!!";
    				}
    				
    				// Closed here on success and again in finally, where close errors are ignored.
    				isoDep.close();
    	        } catch(Exception ex) {
    	        	log += "\nCaught Exception\n" + ex.getMessage();
    	        	ex.printStackTrace();
    	        } finally {
    	        	try {
    	        		if(isoDep != null)
    	        			isoDep.close();
    	        	} catch(Exception closeEx) {}
    	        }
    			
    			// The log string is only for debugging; the card data was already handed over
    			// inside readVisa or readMasterCard.
    			if(Globals.DEBUG) Log.d("NFCTEST", log);
    		}
    	}.start();
    }

    /**
     * Sends commands in this order: processing options, then read record (tag 70 holds its data),
     * then the checksum command (tag 77), then the dynamic CVC step on mc. The track string is
     * parsed into a TrackInfo and passed to dataAvailable with a null device, which
     * processTrackData treats as an NFC read. Any failure is logged and no card data is delivered.
     */
    private String readMasterCard(IsoDep isoDep, String log) {
    	try {
    		MCContactless mc = new MCContactless();
        	byte[] buf = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS);
        	String b2s = ByteConvert.buf2String("", buf);
        	
			log += "\n\nPROCESSING: " + b2s;
			
			buf = isoDep.transceive(NFCUtils.READ_RECORD);
			b2s = ByteConvert.buf2String("", buf);
			log += "\n\nREAD: " + b2s;
			
			// parseTLVData's result is looked up by tag text, so a missing tag gives null here.
			byte[] tag70 = (byte[]) Utils.parseTLVData(buf).get("70");
			
			mc.parseMessage(tag70);
			log += "\n\nPARSED: " + mc.getTracksString();
			
			buf = isoDep.transceive(NFCUtils.CHECKSUM);
			b2s = ByteConvert.buf2String("", buf);
			log += "\n\nCHECKSUM: " + b2s;
			
			byte[] tag77 = (byte[]) Utils.parseTLVData(buf).get("77");
			
			mc.parseMessage(tag77);
			
			mc.doDynamicCVC();

			CreditCardUtils.TrackInfo tracks = new CreditCardUtils.TrackInfo();
			tracks.parseTrackData(mc.getTracksString());
			
			// Called on the NFC thread; processTrackData posts its UI work with runOnUiThread.
			dataAvailable(tracks, null);
    	} catch(Exception ex) {
    		log += "\nCaught Exception\n" + ex.getMessage();
    		ex.printStackTrace();
    	}
    	return log;
	}

	/**
	 * Same flow as readMasterCard, but with the Visa processing-options command and no checksum or
	 * dynamic CVC step; the record under tag 70 alone supplies the tracks.
	 */
	private String readVisa(IsoDep isoDep, String log) {
		
	
		try {
			VisaContactless vc = new VisaContactless();
	    	byte[] buf = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS_VISA);
	    	String b2s = ByteConvert.buf2String("", buf);
			
	    	log += "\n\nPROCESSING: " + b2s;
			
			buf = isoDep.transceive(NFCUtils.READ_RECORD);
			b2s = ByteConvert.buf2String("", buf);
			log += "\n\nREAD: " + b2s;
			
			byte[] tag70 = (byte[]) Utils.parseTLVData(buf).get("70");
			vc.parseMessage(tag70);
			log += "\n\nPARSED: " + vc.getTracksString();
			
			CreditCardUtils.TrackInfo tracks = new CreditCardUtils.TrackInfo();
			tracks.parseTrackData(vc.getTracksString());
			
			dataAvailable(tracks, null);
		} catch(Exception ex) {
			log += "\nCaught Exception\n" + ex.getMessage();
			ex.printStackTrace();
		}
		return log;
	}

	/**
	 * Binds the form views and wires their listeners. For chip cards the name, number and expiry
	 * rows are hidden because the card data comes from the chip.
	 */
	@Override
	protected void loadTenderSpecificVariables() {
		_nameOnCard = (EditText)findViewById(R.id.nameOnCard);
		_cardNumber = (CardNumberEditText) findViewById(R.id.cardNumber);
		_expDate = (EditText) findViewById(R.id.expDate);
		_expLayout = (LinearLayout) findViewById(R.id.expLayout);
		if(_isEMV)
		{
	        ((View)_nameOnCard.getParent()).setVisibility(View.GONE);
	        ((View)_cardNumber.getParent()).setVisibility(View.GONE);
	        _expLayout.setVisibility(View.GONE);
		}
        _approvalCode = (EditText) findViewById(R.id.approvalCode);
		_cardPresent = (CheckBox) findViewById(R.id.cardPresent);
		// The card-present listener is only attached when AVS is supported, since only then does
		// the box drive the AVS and CVV rows.
		if(Globals.avsSupported)
			_cardPresent.setOnCheckedChangeListener(checked_change_listener);

	    _address       = (EditText)findViewById(R.id.address);
	    _zipCode	   = (EditText)findViewById(R.id.zipCode);
	    _city          = (EditText)findViewById(R.id.city);
	    _state          = (EditText)findViewById(R.id.state);
		_cvvi = (Spinner)findViewById(R.id.cvvi);
		ArrayAdapter<CharSequence> adapter_cvvi = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_cvvi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_cvvi.setAdapter(adapter_cvvi);
		// Spinner entries are added in CVVBypassReasonsText order and positions are later looked
		// up in CVVBypassReasons, so the two arrays must stay aligned.
		for (int i=0; i<SettingsConstants.CVVBypassReasonsText.length; i++)
		{
			adapter_cvvi.add(mRes.getString(SettingsConstants.CVVBypassReasonsText[i]));
		}
		_cvvi.setOnItemSelectedListener(item_selected_listener);
		_cvv           = (EditText)findViewById(R.id.cvv);
		_purchaseCode      = (EditText)findViewById(R.id.purchaseCode);
		_taxExempt = (CheckBox)findViewById(R.id.taxExempt);
		_taxExempt.setOnCheckedChangeListener(checked_change_listener);

		mSwipeButton = (TextView)findViewById(R.id.swipeButton);
		mSwipeButton.setOnClickListener(mSwipeButtonListener);
		
		// The manual swipe button appears only for swiper connection types 3 and 2; it opens
		// DIALOG_SWIPE.
		PeripheralDevice swiper = DeviceUtils.getSwiper();
		if(swiper != null) {
			if(swiper.getConnectionType() == 3 ||
			   swiper.getConnectionType() == 2) {
				mSwipeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Applies the settings to the form's rows. It is called again after a swipe, after a credit or
	 * debit choice and after an online-auth chip result, so each branch reads the current
	 * _trackInfo, _isEMV and checkbox state. Rows that are only ever made visible here (city,
	 * state, approval code, purchase code) stay visible once shown.
	 */
	@Override
	protected void doTenderSpecificLayout() {
		int avsIndex = Globals.getSettingInt(this, "AVSIndex");
		int cvvIndex = Globals.getSettingInt(this, "CVVIndex");
		int cardPresentIndex = Globals.getSettingInt(this, "CardPresentIndex");
		int nameCardNumIndex = Globals.getSettingInt(this, "DisplayNameAndNumber");
        int processor = Globals.getSettingInt(this, "Processor");
		boolean purchaseCard = Globals.isSettingOn(this, "PurchaseCardSupport");

        // Card present starts from the transaction's value; a swiped card overrides it below.
        _cardPresent.setChecked(_transaction.getCardPresent());
		if(Globals.avsSupported && !_transaction.getTransactionType().equals("Return")) {
    		switch(cardPresentIndex) { // 0=include, 1=omit if swiped, 2=omit always
				case 0:
					_cardPresent.setVisibility(View.VISIBLE);
					break;
				case 1:
					if(_trackInfo != null || _isEMV)
						_cardPresent.setVisibility(View.GONE);
					else
						_cardPresent.setVisibility(View.VISIBLE);
					break;
				case 2:
					_cardPresent.setVisibility(View.GONE);
					break;
			}
		}

        // Processor 18 adds the city and state rows for every transaction type except Void.
        if(!_transaction.getTransactionType().equals("Void") && processor == 18)
        {
            ((View)_city.getParent()).setVisibility(View.VISIBLE);
            ((View)_state.getParent()).setVisibility(View.VISIBLE);
        }

		if(_transaction.getTransactionType().equals("Force")) {
	        ((View)_approvalCode.getParent()).setVisibility(View.VISIBLE);
		}

		if(Globals.avsSupported && !_transaction.getTransactionType().equals("Return")) {
    		switch(avsIndex) { // 0=include, 1=do not require if swiped, 2=do not require if card present
				case 0:
			        ((View)_address.getParent()).setVisibility(View.VISIBLE);
			        ((View)_zipCode.getParent()).setVisibility(View.VISIBLE);
					break;
				case 1:
					if(_trackInfo != null || _isEMV) {
				        ((View)_address.getParent()).setVisibility(View.GONE);
				        ((View)_zipCode.getParent()).setVisibility(View.GONE);
					} else {
				        ((View)_address.getParent()).setVisibility(View.VISIBLE);
				        ((View)_zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					// Case 2 reads the box as it is at this moment; later toggles are handled by
					// checked_change_listener.
					if(_cardPresent.isChecked()) {
				        ((View)_address.getParent()).setVisibility(View.GONE);
				        ((View)_zipCode.getParent()).setVisibility(View.GONE);
					} else {
				        ((View)_address.getParent()).setVisibility(View.VISIBLE);
				        ((View)_zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					break;
			}
		}

		switch(cvvIndex) { //0=omit if swiped, 1=omit if card present
			case 0:
				if(_trackInfo != null || _isEMV)
					((View)_cvvi.getParent()).setVisibility(View.GONE);
				else
					((View)_cvvi.getParent()).setVisibility(View.VISIBLE);
				break;
			case 1:
				// Without AVS support the card-present box has no listener, so CVVIndex 1 leaves
				// the spinner row untouched.
				if(Globals.avsSupported)
				{
					if(_cardPresent.isChecked())
							((View)_cvvi.getParent()).setVisibility(View.GONE);
					else
						((View)_cvvi.getParent()).setVisibility(View.VISIBLE);
				}
				break;
		}

        // Purchase-card support shows the purchase code, a tax amount reset to zero, and the
        // tax-exempt box.
        if(purchaseCard)
        {
            ((View)_purchaseCode.getParent()).setVisibility(View.VISIBLE);
            ((View)_taxAmount.getParent()).setVisibility(View.VISIBLE);
            _taxAmount.setText(Utils.formatCurrency(0));
            _taxExempt.setVisibility(View.VISIBLE);
        }
        
        if(_trackInfo != null)
        {
        	// A DisplayNameAndNumber setting of 1 hides both name and number for swiped cards.
        	int nameVisible = View.VISIBLE;
        	int carVisible = View.VISIBLE;
        	if(nameCardNumIndex == 1){
        		nameVisible = View.GONE;
        		carVisible = View.GONE;
        	}
        	// A name containing "SUPPLIED/NOT", or an empty name, is blanked and its row hidden;
        	// otherwise the trimmed name is shown read-only.
        	if(_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT") || _trackInfo.name.equals("")){
        		nameVisible = View.GONE;
        		_trackInfo.name = "";
        		_nameOnCard.setText("");
        	}
        	if(!_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT"))
        		_nameOnCard.setText(_trackInfo.name.trim());
        	else
        		((View)_nameOnCard.getParent()).setVisibility(View.GONE);
        	_nameOnCard.setEnabled(false);
        	_nameOnCard.setFocusable(false);
        	((View)_nameOnCard.getParent()).setVisibility(nameVisible);
        	
        	((View)_cardNumber.getParent()).setVisibility(carVisible);
        	// Encrypted tracks show twelve asterisks followed by the last four, so last4 "1234"
        	// gives "************1234". The real number stays in _trackInfo, and that is what
        	// setup and validation use.
        	_cardNumber.setText(_trackInfo.encrypted ? "************" + _trackInfo.last4 : _trackInfo.cardNumber);
        	_cardNumber.setEnabled(false);
        	_cardNumber.setFocusable(false);
            _cardNumber.onFocusChange(_cardNumber, false);
        	
        	// The swiped expiry is stored in the field, but its row is hidden and the field
        	// locked.
        	_expDate.setText(_trackInfo.expDate);
        	_expDate.setEnabled(false);
            _expLayout.setVisibility(View.GONE);
        	_expDate.setFocusable(false);
        	
        	
        	// A swiped card is always marked present, and the box is locked.
        	_cardPresent.setChecked(true);
        	_cardPresent.setEnabled(false);
        	_cardPresent.setFocusable(false);
        }

		Bundle extras = getIntent().getExtras();
		// Without extras there is no transaction type for the title, so the screen closes.
		if (extras == null)
		{
			if(Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "Extras null in tender specific layout");
			finish();
		}
		else
		{
			// Type codes 1, 3, 4, 5, 6 and 8 pick a title; any other code leaves the title empty.
			int _transactionType = extras.getInt("transactionType");
	        
			String title = "";
			switch(_transactionType) {
				case 1:
					title = mRes.getString(R.string.Sale);
			        break;
				case 3:
					title = mRes.getString(R.string.Auth_Only);
			        break;
				case 4:
					title = mRes.getString(R.string.Force);
			        break; 
				case 5:
					title = mRes.getString(R.string.Void);
			        break;
				case 6:
					title = mRes.getString(R.string.Refund);
			        break;
				case 8:
					title = mRes.getString(R.string.Retry);
			        break;
			}
	
			// Uses a title view in the layout when one exists, else the window title.
			if ((TextView)findViewById(R.id.title) != null)
				((TextView)findViewById(R.id.title)).setText(title);
			else
				setTitle(title);

			// Same locking and button text as rbm_spefic_layout_processing, so a layout pass after
			// chip data keeps the amounts frozen.
			if (_emvData != null && _emvData.length() > 0)
			{
				_saleAmount.setEnabled(false);
				_saleAmount.setFocusable(false);
				
				_taxAmount.setEnabled(false);
				_taxAmount.setFocusable(false);
				
				_taxedAmount.setEnabled(false);
				_taxedAmount.setFocusable(false);
				
				_taxPercent.setEnabled(false);
				_taxPercent.setFocusable(false);
			}
			
			if(_isEMV || _isPinTransaction)
			{
				TextView button = (TextView)findViewById(R.id.submit);
				button.setText(mRes.getString(R.string.Continue));
			}
		}
	}
	
	@Override
	protected void setupTenderSpecificTransaction() {
		// Chip data is always copied, even when empty, so a keyed or swiped transaction carries no
		// old chip data.
		_transaction.setEMVRequestData(_emvData);
		// With chip data the reader must stay attached while the online request runs, because
		// onActivityResult later passes the host reply to continueEMVTransaction.
		if (_emvData.length() > 0)
			_cancelPeripheralListener = false;
		_transaction.setFullName(_nameOnCard.getText().toString());
		
		// use track data if card was swiped
		String cardNumber = _cardNumber.getCardNumber();
		// A swiped number takes precedence over the field, which may only hold a masked form.
		if(_trackInfo != null) {
			cardNumber = _trackInfo.cardNumber;
		}
		_transaction.setCardNumber(cardNumber);
		
		// Card type comes from the BIN of the final number. For RBM, card type 13 with account
		// type 10 or 20 is sent as 27.
		_bin = Utils.getBin(cardNumber);
		_transaction.setCardType(_bin.mCardTypeId);
		
		// fallBackMode gives "1", otherwise "0".
		_transaction.setEMVFallBackIndicator(fallBackMode ? "1" : "0"); //set the fall back indicator
		
		// set bank account type field for RBM
		if(Globals.brand.equals("RBM")){
			if (_bin.mCardTypeId.equals("13") && (_accountType.equals("10") || _accountType.equals("20")))
				_transaction.setCardType("27");
			_transaction.setBankAccountType(_accountType);
		}

		_transaction.setExpDate(_expDate.getText().toString());
		_transaction.setCardPresent(_cardPresent.isChecked());

		// Encrypted swipes send end-to-end mode 1 together with the reader's KSN.
		if(_trackInfo != null && _trackInfo.encrypted) {
			_transaction.setE2EMode(1);
			_transaction.setE2EKsn(_trackInfo.ksn);
		}
		
		// isShown is true only when the view and all its ancestors are visible, so values in
		// hidden rows are not copied.
		if (_address.isShown()) {
			_transaction.setAddress(_address.getText().toString());
			_transaction.setZipCode(_zipCode.getText().toString());
		}
		
		if(_city.isShown())
		{
			_transaction.setCity(_city.getText().toString());
			_transaction.setState(_state.getText().toString());
		}
		if (_cvvi.isShown()) {
			// The spinner position maps to the bypass code through CVVBypassReasons, and the code
			// is stored as a byte.
			_transaction.setCVVBypassReason((byte)SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()]);
			_transaction.setCVVCode(_cvv.getText().toString());
		}
		
		if(_approvalCode.isShown()) {
			_transaction.setOrigApprovalCode(_approvalCode.getText().toString());
		}
		
		if(_purchaseCode.isShown())
		{
			String code = _purchaseCode.getText().toString();
			// Purchase level 2 and tax exemption are only set when a purchase code was typed.
			if(code.length() > 0)
			{
				_transaction.setPurchaseLevel(2);
				_transaction.setPurchaseCode(code);
				_transaction.setTaxExempt(_taxExempt.isChecked());
			}
		}
		
		// PIN data from the keypad or from the chip supplies the KSN and the PIN block.
		if(_pinData != null)
		{
			_transaction.setKSN(_pinData.getKsn());
			_transaction.setPINBlock(_pinData.getPinBlock());
		}
	}

	/**
	 * Prints a tip receipt from the current form when a printer is connected. A zero grand total
	 * is refused with an alert, and focus moves to the sale amount.
	 */
	public void printTipReceipt()
    {
		if(DeviceUtils.isPrinterConnected())
    	{
    		if(_grandTotal.getText().toString().equals(Utils.formatCurrency(0)))
    		{
    			Utils.alert(mRes.getString(R.string.Invalid_Amount_Value), this);
    			_saleAmount.requestFocus();
    		}
    		else
    		{
    			try
    			{
    				// Any exception from setup or printing is only printed to the log; no alert is
    				// shown.
    				setup_transaction();
    	            Transaction tran = new Transaction(_transaction);
    	            
    	            Utils.printTipReceipt(this, tran);
    			}catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    }
	
	/**
	 * Returns true only when every check passes and no prompt is needed. False covers two cases: a
	 * failed check, after an alert, or a step that continues asynchronously (chip start, online
	 * confirmation, PIN entry, customer number or last four). The handlers of those dialogs
	 * validate again and call processSubmit themselves.
	 */
	@Override
	protected boolean validateTenderSpecificFields() {
		if(_isEMV)
		{
			// First submit of a chip card: there is no chip data yet, so the chip transaction
			// starts and nothing is submitted.
			if(_emvData.equals(""))
			{
				startEMVTransaction();
				return false;
			}
			// Online authorisation needs one confirmation. Trace: the first pass sets
			// _confirmationDisplayed and shows the dialog; Yes calls validateFields again, this
			// test now fails, input method becomes 3, and the normal checks below run.
			if(emvState == EMVData.EMVState.ONLINE_AUTH_REQUIRED && !_confirmationDisplayed)
			{
				_confirmationDisplayed = true;
				
				final String title = mRes.getString(R.string.Confirmation);
				final String msg = getConfimationMessage();
				
				CAWAlertDialog.buildAlertDialog(this, CAWAlertDialog.ALIGN_LEFT)
	    			.setTitle(title)
	    			.setMessage(msg)
	    			.setCancelable(false)
	    			.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					if (!validateFields())
	    						return;
	    					
	    					processSubmit();
	    				}
	    			})
	    			.setNegativeButton(mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		// No tells the reader to ask for card removal and closes the screen.
		            		DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
		            		finish();
		    			}
		            })
	    			.show();
				
				return false;
			} else
				_transaction.setCardInputMethod(3);
		}
		
		String cardNumber = _cardNumber.getCardNumber();
		// Asterisks in the field's number become '0' before validation; for a swiped card the
		// track number below replaces it.
		if(cardNumber != null)
			 cardNumber = cardNumber.replaceAll("\\*", "0");
		
		if(_trackInfo != null)
			cardNumber = _trackInfo.cardNumber;
		
		if(!Utils.isValidCreditCard(this, cardNumber))
		{
		
			Utils.alert(mRes.getString(R.string.Invalid_Card_Number), this);
			_cardNumber.requestFocus();
		}
		else
		{
			boolean expDateValid = true;
			// Non-RBM always checks the expiry date. RBM checks it only when the BIN requires it,
			// so _bin is looked up from the card number if not yet set.
			if(_bin == null)
				_bin = Utils.getBin(cardNumber);
			if(!Globals.brand.equals("RBM") || (Globals.brand.equals("RBM") && _bin.mExpirationDateRequired))
			{
				// Expiry is only checked when it is present and not masked. Chip reads set "****",
				// and an empty expiry passes.
				if (_expDate.getText().length() > 0 && _expDate.getText().charAt(0) != '*')
					expDateValid = Utils.isValidExpDate(_expDate.getText().toString());
			}
			if(!expDateValid)
			{
				Utils.alert(mRes.getString(R.string.Invalid_Exp_Date), this);
				_expDate.requestFocus();
			} else if(_isPinTransaction == true && _isEMV == false && !_transaction.getTransactionType().equals("Return") && _pinData == null){
				startPinEntryProcess();
			}else{
				if(_zipCode.isShown())
				{
					// Zip may be empty, 5 or 9 characters long: "12345" passes, "1234" fails.
					int zipCodeLength = _zipCode.getText().toString().length();
					if(zipCodeLength != 0 && zipCodeLength != 5 && zipCodeLength != 9)
					{
						Utils.alert(mRes.getString(R.string.Invalid_Zipcode), this);
						_zipCode.requestFocus();
						return false;
					}
				}
				
                // CVV length is only enforced for bypass code 1, the code that shows the CVV box.
                if (_cvvi.isShown() && 
                		(SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()] == 1)) {
                	
                	cardNumber = _cardNumber.getCardNumber();
                    String cvv = _cvv.getText().toString();
                
            		// A first digit of 4, 5 or 6 needs 3 CVV digits and a first digit of 3 needs
            		// 4, so "378..." with "123" fails. Any other first digit is rejected outright.
            		if(cardNumber.charAt(0) == '4' || cardNumber.charAt(0) == '5'|| cardNumber.charAt(0) == '6')
                	{
                		if(cvv.length() != 3)
              		{
              			Utils.alert(mRes.getString(R.string.CVV_Must_Be_3_Digits), this);
              			_cvv.requestFocus();
              			return false;
              		}
                	}else if(cardNumber.charAt(0) == '3')
                	{
                		if(cvv.length() != 4)
                		{
                			Utils.alert(mRes.getString(R.string.CVV_Must_Be_4_Digits), this);
                			_cvv.requestFocus();
                			return false;
                		}
                	}else
                	{
                		Utils.alert(mRes.getString(R.string.CVV_Not_Applicable), this);
                		return false;
                	}
                }
                
                // The approval code must be exactly 6 characters when its row is shown. This
                // branch and the tax-exempt one fall through to return false after their alerts.
                if (_approvalCode.isShown() && _approvalCode.getText().length() != 6)
	            {
	            	Utils.alert(mRes.getString(R.string.Approval_Code_Must_Be_6_Alphanumerics), this);
	    			_approvalCode.requestFocus();
	            }
                else if (_taxExempt.isShown() && _taxExempt.isChecked() && _purchaseCode.getText().toString().equals(""))
                {
					Utils.alert(mRes.getString(R.string.Purchase_Code_Must_Be_Entered), this);
				}
				else
				{
	                // check if customer number is required for RBM
	                if(Globals.brand.equals("RBM"))
	                {
	                	// When the BIN asks for a customer number and none was typed, the prompt
	                	// dialog fills it in and submits again.
	                	boolean customerNumberRequired = false;
	                	customerNumberRequired = _bin.mAskForCustomerNumber;
	                    
	                	if (customerNumberRequired && (_customerNumber.getText().length() == 0)) {
							showDialog(DIALOG_ASK_CUSTOMER_NUMBER);
		                	return false;
	                	}
	                }
	                
	                                    	
	                // EnterLastFour applies to other brands. For RBM it is replaced by the BIN
	                // rule, which is true only for a Sale with mVerifyLast4Digits.
	                boolean enterLast4Prompt =  Globals.isSettingOn(this, "EnterLastFour");
	                	
	                //RBM option - Check if card Number should be verified with last 4
	                if(Globals.brand.equals("RBM"))
	                {
	                	if (_transaction.getTransactionType().equals("Sale") && _bin.mVerifyLast4Digits)
	                	{
	                		enterLast4Prompt = true;
	                	}
	                	else // otherwise no last four prompt
	                	{
	                		enterLast4Prompt = false;
	                	}
	                }
	                  
	                if(enterLast4Prompt)
	                {
	                	// The dialog compares the typed digits and calls processSubmit on a match,
	                	// so false is returned here.
	                	showDialog(DIALOG_ENTER_LAST_FOUR);
	                }
	                else
	                {
	                	return true;
	                }
	            }
            }
        }
		return false;
	}

	@Override
	protected void onFinishedClick() {
		// This class sets shouldClearPending false after a missing host response or an online chip
		// decline, which keeps the pending record.
		if(shouldClearPending)
			Globals.clearPendingTransaction(this);
        // Response code "000" leads to signature capture unless a PIN was used, and the receipts
        // are then printed from onActivityResult. Otherwise the receipts are printed now and the
        // result is returned.
        if(_transaction.getResponseCode().equals("000")) {
        	Globals.hideKeyboard(this);
        
	        if(Globals.isSettingOn(this, "SignatureCapture") && !_isPinTransaction)
	        {
	        	Intent myIntent = new Intent();
				myIntent.setClass(this, SignatureCaptureActivity.class);
				myIntent.putExtra("ReferenceNumber", _transaction.getReferenceNumber());
				myIntent.putExtra("transactionHash", _transaction.getTransactionHash());
				myIntent.putExtra("transaction", _transaction.toString());
	        	startActivityForResult(myIntent, REQUEST_SIGNATURE_ACTIVITY);
	        } else {
	        	// Sensitive fields are decrypted on tran, the object built from _transaction,
	        	// before it is printed, e-mailed and returned.
	        	Transaction tran = new Transaction (_transaction);

	        	CryptoUtils cryptoUtils = new CryptoUtils(null);
	        	cryptoUtils.LoadDataEncryptionKey(this);
				cryptoUtils.DecryptSensitiveData(tran);
	        		
				DeviceUtils.loadReceiptLogos(this);
			  	Utils.printMerchantReceipt(this, tran);
			  	Utils.printCustomerReceipt(this, tran);
			  	Utils.emailCustomerReceipt(this, tran);
	
	            Intent resultIntent = new Intent();
	            resultIntent.putExtra("transaction", tran.toString());
				setResult(RESULT_OK, resultIntent);

				_cancelPeripheralListener = true;
				
				if(DeviceUtils.getSwiper() != null){
					// Chip readers are told to ask for card removal; other readers get an abort.
					if(_isEMV)
						DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					else
						DeviceUtils.getSwiper().sendAbortMessage();
				}
				
				onClose();
	        }
        } else {
        	// Other response codes still produce receipts. RESULT_OK with the transaction is only
        	// set in offline mode or for an "APRVD-OFFLNE" response.
        	Transaction tran = new Transaction (_transaction);
        	
        	CryptoUtils cryptoUtils = new CryptoUtils(null);
        	cryptoUtils.LoadDataEncryptionKey(this);
			cryptoUtils.DecryptSensitiveData(tran);
				
			DeviceUtils.loadReceiptLogos(this);
		  	Utils.printMerchantReceipt(this, tran);
		  	Utils.printCustomerReceipt(this, tran);
		  	Utils.emailCustomerReceipt(this, tran);
		  	
		  	if(Globals.isSettingOn(this, "Offline") || _transaction.getResponse().equals("APRVD-OFFLNE")){
		        Intent resultIntent = new Intent();
	            resultIntent.putExtra("transaction", tran.toString());
				setResult(RESULT_OK, resultIntent);
		  	}

            _cancelPeripheralListener = true;
            if (DeviceUtils.getSwiper() != null)
            	DeviceUtils.getSwiper().sendAbortMessage();
            onClose();
        }
	}
	
    /**
     * Activity caches the managed dialogs returned here, one per id. The swipe, credit-or-debit
     * and RBM account dialogs are shown directly and return null, so they are rebuilt on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        LayoutInflater factory = LayoutInflater.from(this);
        switch(id) {
        	case DIALOG_ENTER_LAST_FOUR:	
	            final View textEntryView = factory.inflate(R.layout.dialog_enterlastfour,
	            	    null);
	        	
	            final EditText inputTxt = (EditText) textEntryView.findViewById(R.id.input);
            
	            // At most four characters can be typed.
	            inputTxt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) } );
	            inputTxt.setText("");
	            return CAWAlertDialog.buildAlertDialog(this)
	            	.setTitle(mRes.getString(R.string.Enter_Last_Four_Digits))
	                .setCancelable(false)
	                .setView(textEntryView)
	                .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	String input = inputTxt.getText().toString();
	                    	String cardNumber = _cardNumber.getCardNumber();
	                		// Compares against the last four digits of the field's number; that
	                		// number must have at least four characters or substring throws.
	                		String last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
	                    	if(input.equals(last4))
	                    		processSubmit();
	                    	else
	                    		Utils.alert(mRes.getString(R.string.Last_4_Digits_Do_Not_Match), CreditTransactionActivity.this);
	                    }
	                })
	                .setNegativeButton(mRes.getString(R.string.Cancel), null)
	                .create();
        	case DIALOG_SWIPE:
        		final View swipeView = factory.inflate(R.layout.dialog_swipeview, null);
        		final EditText swipeText = (EditText)swipeView.findViewById(R.id.keyboardEmulationBox);
        		swipeText.setText("");
        		final AlertDialog swipeDialog = CAWAlertDialog.buildAlertDialog(this)
        			.setTitle(null)
        			.setView(swipeView)
        			.setPositiveButton(mRes.getString(R.string.Cancel), null)
        			.create();
        		swipeText.requestFocus();
        		swipeText.setOnKeyListener(new View.OnKeyListener() {
				
					// Card data arrives as key events. On Enter key-up, or when the text ends with
					// "03" and contains a '?', a thread waits 250 ms and only goes on if the text
					// has not changed, meaning input has stopped. If more keys arrived during the
					// wait, that thread does nothing and a later key starts another wait.
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean consumed = true;
						final String cardData = swipeText.getText().toString();
						if(keyCode == KeyEvent.KEYCODE_ENTER) {
							if(event.getAction() == KeyEvent.ACTION_UP) {
								new Thread() {
									public void run() {
										try {
											Thread.sleep(250);
										} catch(Exception ex){}
										if(cardData.equals(swipeText.getText().toString())) {
											runOnUiThread(new Runnable() {
												public void run() {
													swipeDialog.dismiss();
													swipeText.setText("");
													String cardData1 = cardData;
													// The second parser call builds a TrackInfo, told
													// whether the E2EMode setting is "1".
													// processTrackData then handles it as a non-NFC
													// swipe from this dialog.
													CreditCardUtils parser = new CreditCardUtils();
													cardData1 = parser.parseIDTechUSBData(cardData1);
													// A null or empty result from the USB parse step
													// means unreadable data, and only a toast is shown.
													if(cardData1 == null || cardData1.equals(""))
														runOnUiThread(new Runnable() {
															public void run() {
																Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
															}});
													else // the swipe goes on like a reader's
														processTrackData(parser.ParseBelbeRenCardRead(cardData1, Globals.getSetting(CreditTransactionActivity.this, "E2EMode").equals("1")), false, true);
												}});
										}
									}
								}.start();
							}
						} else {
							if(cardData.length() > 2 && cardData.substring(cardData.length() - 2).equals("03") && cardData.indexOf("?") != -1){
								new Thread() {
									public void run() {
										try {
											Thread.sleep(250);
										} catch(Exception ex){}
										if(cardData.equals(swipeText.getText().toString())) {
											runOnUiThread(new Runnable() {
												public void run() {
													swipeDialog.dismiss();
													swipeText.setText("");
													String cardData1 = cardData;
													CreditCardUtils parser = new CreditCardUtils();
													cardData1 = parser.parseIDTechUSBData(cardData1);
													if(cardData1 == null || cardData1.equals(""))
														runOnUiThread(new Runnable() {
															public void run() {
																Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
															}});
													else // the swipe goes on like a reader's
														processTrackData(parser.ParseBelbeRenCardRead(cardData1, Globals.getSetting(CreditTransactionActivity.this, "E2EMode").equals("1")), false, true);
												}});
										}
									}
								}.start();
							}
							// Other keys are not consumed so the characters still land in the text
							// box; Enter is always consumed.
							consumed = false;
						}
						
						return consumed;
					}
				});
        		swipeDialog.show();
        		// The dialog is shown directly, so null is returned.
        		dialog = null;
        		break;
        	case DIALOG_ASK_PINDEBIT:
				final CharSequence[] account_types = { "Credit", "Debit" };
				// Reader events are ignored while the user chooses; making a choice registers the
				// listener again.
				DeviceUtils.setSwipeListener(null);
				if(Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "Set Swipe Listener null(1): DIALOG_ASK_PINDEBIT");
				CAWAlertDialog.buildAlertDialog(this).setItems(account_types, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 1, Debit, makes this a PIN transaction, and the layout is then
						// applied again.
						_isPinTransaction = which == 1;
			        	doTenderSpecificLayout();
			        	DeviceUtils.cancelSwipeListener();
			        	DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the choice closes the screen; chip readers are first told to ask
					// for card removal.
					public void onCancel(DialogInterface dialog) {
						if(_isEMV) {
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						}
						finish();
					}
				}).create().show();
	            dialog = null;
				break;
        	case DIALOG_RBM_ACCOUNT_TYPE:
				dialog = null;
				String[] rbm_account_types_names;
				String[] rbm_account_types;
				// BIN card type 18 uses the cajacf lists and other types use the regular lists. In
				// each pair, names and codes must stay index-aligned.
				if (_bin != null && (_bin.mCardTypeId.equals("18")))
				{
					rbm_account_types = SettingsConstants.rbm_cajacf_account_types;
					rbm_account_types_names = SettingsConstants.rbm_cajacf_account_types_names;
				}
				else
				{
					rbm_account_types = SettingsConstants.rbm_regular_account_types;
					rbm_account_types_names = SettingsConstants.rbm_regular_account_types_names;
				}
				final String[] accountTypeNames = rbm_account_types_names;
				final String[] accountTypes = rbm_account_types;
				
				CAWAlertDialog.buildAlertDialog(this).setItems(rbm_account_types_names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Array equals compares identity, which works here because
						// accountTypeNames is the SettingsConstants array itself. PIN is required
						// for every entry of the cajacf list and for the first two entries of the
						// regular list; regular item 2, for example, needs no PIN.
						_isPinTransaction = !accountTypeNames.equals(SettingsConstants.rbm_regular_account_types_names) ||
											(which == 0) || (which == 1);

						// set global i.e. class variable for account type
						_accountType = accountTypes[which];
						
				        // reset _bin so it is looked up again for the new account type
				        _bin = null;
						
				        rbm_spefic_layout_processing(_isPinTransaction);
						TextView button = (TextView)findViewById(R.id.submit);
						// Submit replaces Continue once the account is chosen.
						button.setText(mRes.getString(R.string.Submit));
				        // Chip flows keep the current listener; swipes register it again.
				        if(!_isEMV)
				        {
				        	DeviceUtils.cancelSwipeListener();
				        	DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
				        }
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(_isEMV) {
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						}
						finish();
					}
				}).create().show();
				break;
        	case DIALOG_EMV_PROCESSING:
        		LayoutInflater layoutInflator = new ProgressDialog(this).getLayoutInflater();
    			View layout1 = layoutInflator.inflate(R.layout.custom_dialog,
    				(ViewGroup) findViewById(R.id.body));
    			mProgressDialogTextView = (TextView) layout1.findViewById(R.id.message);
    			// RBM credit account types skip the PIN wording. Because Activity caches managed
    			// dialogs, this text reflects the account type when the dialog was first created;
    			// emvPINSessionStarted may update it later.
    			String message = Utils.isCreditAccountType_RBM(_accountType) ? "" : mRes.getString(R.string.Waiting_For_Pin);
    			message += "\n" + mRes.getString(R.string.Processing_EMV_Transaction) + "...";
    			mProgressDialogTextView.setText(message);
    			// Cancel aborts the reader command, asks for card removal and closes the screen.
    			dialog = CAWAlertDialog.buildAlertDialog(this)
	    			.setTitle(mRes.getString(R.string.Please_Wait))
	    			.setCancelable(false)
	    			.setView(layout1)
	    			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					DeviceUtils.getSwiper().sendAbortCommand();
	    	            	DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
	    	            	finish();
	    				}
	    			}).create();
        		break;
        	// Shown while the host reply is handed to the reader; emvDataAvailable dismisses it on
        	// APPROVAL or DECLINE.
        	case DIALOG_EMV_CONTINUE_PROCESSING:
        		layoutInflator = new ProgressDialog(this).getLayoutInflater();
    			layout1 = layoutInflator.inflate(R.layout.custom_dialog,
    				(ViewGroup) findViewById(R.id.body));
    			mProgressDialogTextView = (TextView) layout1.findViewById(R.id.message);
    			message = mRes.getString(R.string.Processing_EMV_Transaction) + "...";
    			mProgressDialogTextView.setText(message);
    			dialog = CAWAlertDialog.buildAlertDialog(this)
	    			.setTitle(mRes.getString(R.string.Please_Wait))
	    			.setCancelable(false)
	    			.setView(layout1)
	    			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					DeviceUtils.getSwiper().sendAbortCommand();
	    	            	DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
	    	            	finish();
	    				}
	    			}).create();
        		break;
        	// Shown by startPinEntryProcess and dismissed in pinAvailable. Cancel aborts the
        	// keypad and closes the screen.
        	case WAITING_FOR_PIN:
        		layoutInflator = new ProgressDialog(this).getLayoutInflater();
    			layout1 = layoutInflator.inflate(R.layout.custom_dialog,
    				(ViewGroup) findViewById(R.id.body));
    			mProgressDialogTextView = (TextView) layout1.findViewById(R.id.message);
    			
    			mProgressDialogTextView.setText(mRes.getString(R.string.Waiting_For_Pin) + "...");
    			
    			dialog = CAWAlertDialog.buildAlertDialog(this)
	    			.setTitle(mRes.getString(R.string.Please_Wait))
	    			.setCancelable(false)
	    			.setView(layout1)
	    			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					DeviceUtils.getSwiper().sendAbortCommand();
	    	            	finish();
	    				}
	    			}).create();
        		break;
        	case DIALOG_ASK_CUSTOMER_NUMBER:
	            final View customerEntryView = factory.inflate(R.layout.dialog_ask_customer_number,
	            	    null);
	        	
	            final EditText customerEntryTxt = (EditText) customerEntryView.findViewById(R.id.input);
            
           	    // Input is limited to four characters. An empty entry raises an alert, and the
           	    // dialog closes without submitting.
           	    customerEntryTxt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) } );
           	    customerEntryTxt.setText("");
	            return CAWAlertDialog.buildAlertDialog(this)
	            	.setTitle(mRes.getString(R.string.Customer_Number_Prompt))
	                .setCancelable(false)
	                .setView(customerEntryView)
	                .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	String input = customerEntryTxt.getText().toString();
	                		if (input.length() > 0) {
	                			_customerNumber.setText(input);
	                			// The typed number goes into the customer field, and the full
	                			// validation runs again before processSubmit.
	                			if (validateFields())
	                				processSubmit();
	                		}
	                		else {
	                			Utils.alert(mRes.getString(R.string.Customer_Number_Required), CreditTransactionActivity.this);
	                		}
	                    }
	                })
	                .setNegativeButton(mRes.getString(R.string.Cancel), null)
	                .create();
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
    }
    
    /**
     * Returns true and stores _trackInfo only when the data is accepted. Cards that need an
     * encrypted swiper are refused with a toast posted to the main thread, since this can run on
     * reader or NFC threads. The SwipeOption setting decides which tracks go into _transaction.
     */
    private boolean setTransactionTrackInfo(CreditCardUtils.TrackInfo track_info) {
    	boolean success = false;
    	if(track_info != null) {
	        if(Globals.DEBUG) {
	        	Log.d(getClass().getName(), "parsed card:");
	        	Log.d(getClass().getName(), "masked track 2: " + track_info.maskedTrack2);
	        }
	        if(track_info.encryptRequired) {
	        	runOnUiThread(new Runnable() {
					public void run() {
	        			Toast.makeText(CreditTransactionActivity.this,
	        					mRes.getString(R.string.An_encrypted_swiper_is_required),
	        					Toast.LENGTH_SHORT).show();
	        		}
	        	});
	        } else {
	        	int swipeOption = Globals.getSettingInt(this, "SwipeOption");
	    		// Option 0 needs track 2 and option 1 needs track 1; a missing required track
	    		// raises an alert and returns false.
	    		if(swipeOption == 0) {
	    			if(track_info.track2Data.equals("")) {
	    				Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
	    				return success;
	    			} else
	    				_transaction.setTrack2Data(track_info.track2Data);
	    		} else if(swipeOption == 1) {
	    			if(track_info.track1Data.equals("")) {
	    				Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
	    				return success;
	    			} else {
	    				_transaction.setTrack1Data(track_info.track1Data);
	    			}
	    		} else if(swipeOption == 2) {
	    			_transaction.setTrack2Data(track_info.track2Data);
	    			if(track_info.track2Data.equals("")) {
	    				_transaction.setTrack1Data(track_info.track1Data);
	        			if(track_info.track1Data.equals("")) {
	        				Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
	        				return success;
	        			}
	    			}
	    		}
	    		
	    		_trackInfo = track_info;
	        	success = true;
	        }
    	}
    	return success;
    }

	/**
	 * Accepts data from a null device (the NFC reads in this class) or from the device set as
	 * swiper. Connection status reports from the audio-jack reader return false without
	 * processing, and CONNECTED registers this listener again after 500 ms. Anything else goes to
	 * processTrackData, where a null device means NFC.
	 */
	@Override
	public boolean dataAvailable(final CreditCardUtils.TrackInfo trackData, PeripheralDevice device) {
		boolean processed = false;
		if (device == null || DeviceUtils.isSetAsSwiper(device))
		{
			if(trackData.isEncryptRequired()) {
	        	runOnUiThread(new Runnable() {
					public void run() {
	        			Toast.makeText(CreditTransactionActivity.this,
	        					mRes.getString(R.string.An_encrypted_swiper_is_required),
	        					Toast.LENGTH_SHORT).show();
	        		}
	        	});
			} else {
				if(device instanceof UnimagAudiojackReader)
				{
					if(Globals.DEBUG) Log.d("DEBUG", "device is instanceof UnimagAudiojackReader: " + trackData);
					if(trackData.connectStatus.equals("CONNECTING")) {
						mUnimagHandler.post(new Runnable() {
							public void run() {
							}
						});
						return processed;
					} else if(trackData.connectStatus.equals("DISCONNECTED")) {
						mUnimagHandler.post(new Runnable() {
							public void run() {
							}
						});
						return processed;
					} else if(trackData.connectStatus.equals("MSR_ENABLED")) {
						mUnimagHandler.post(new Runnable() {
							public void run() {
							}
						});
						return processed;
					} else if(trackData.connectStatus.equals("CONNECTED")) {
						if(Globals.DEBUG) Log.d("DEBUG", "setting swipe listener from CONNECTED");
						mUnimagHandler.postDelayed(new Runnable() {
							public void run() {
								DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
							}
						}, 500);
						return processed;
					}
				}
				processed = processTrackData(trackData, device == null, false);
			}
		}
		return processed;
	}

	/**
	 * Records how the card was read; if setTransactionTrackInfo then accepts the data, the rest
	 * runs on the main thread. A chip card swiped outside fallback is refused and _trackInfo
	 * cleared. Otherwise the layout is redone, account selection runs on PIN-capable readers, and
	 * the reader gets an abort command. Returns false only when the track data was rejected.
	 */
	private boolean processTrackData(final CreditCardUtils.TrackInfo trackData, boolean isNFC, boolean isIDTech) {
		boolean success = true;
		
		this.isNFC = isNFC;
		if(isNFC)
		{
			_transaction.setCardReaderType("1");
			_transaction.setCardInputMethod(2);
		}
		else
		{
			_transaction.setCardReaderType("0");
			_transaction.setCardInputMethod(1);
		}
		
		new CreditCardUtils();
	    if(setTransactionTrackInfo(trackData)) {
	    	// Chip data and a PIN from an earlier attempt must not travel with the new card.
	    	_emvData = "";
	    	_pinData = null;

	    	runOnUiThread(new Runnable() {
    			public void run() {
    					/*
    					 * A service code starting with "2" or "6" means the card has a chip.
    					 * If such a card was swiped on a chip capable device, tell the user
    					 * to use the chip reader and reset the swipe listener.
    					 */
	    				if (!fallBackMode && 
	    					DeviceUtils.getSwiper().isChipCapable() && 
	    					_trackInfo.serviceCode.length() > 0 && 
	    					(_trackInfo.serviceCode.charAt(0) == '2' || _trackInfo.serviceCode.charAt(0) == '6'))
	    				{
	    					DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Chip_Card_Use_Swiper));
	    					// Create and show an alert dialog box.
	    					CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
	    						.setMessage(mRes.getString(R.string.Chip_Card_Use_Swiper))
	    						.setCancelable(false)
	    						.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								DeviceUtils.cancelSwipeListener();
	    					        	DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
	    					        	}
	    						})
	    						.show();
	    					// The swiped data is dropped so the card is not used until it is
	    					// inserted.
	    					_trackInfo = null;
	    				} else {
	    		    		doTenderSpecificLayout();
		    		        if(_trackInfo != null && DeviceUtils.getSwiper().isPINCapable()){
		    		        	if (!_transaction.getTransactionType().equals("Return")) {
				            		//only show account selection (credit, debit) 
				            		if(Globals.brand.equals("RBM"))
	    						    {
	    						    	rbm_accountSelection();	//RBM prompts different questions in debit mode
	    						    }
	    						    else
	    						    	accountSelection();
						        }
						        else { // returns only need the BIN
				            		// Returns only need the BIN, with no account or PIN prompt.
				            		_bin = Utils.getBin(_trackInfo.cardNumber);
		    		        	}
		    		        }
	    			        // The abort command is sent after the data is handled; for brands
	    			        // other than RBM the listener is also registered again here.
	    			        DeviceUtils.getSwiper().sendAbortCommand();
	    			        
	    		        	if(!Globals.brand.equals("RBM")){
	    	        			DeviceUtils.cancelSwipeListener();
	    	        			DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
	    			       }
	    				}
    				}
    			});
		}else
			success = false;
		return success;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt on every open, so the tip receipt item appears only while a printer
        // is connected and the tip row is shown.
        menu.clear();
        if(DeviceUtils.isPrinterConnected() && _tipAmount.isShown())      
	        menu.add(0, MENU_TIP_RECEIPT, 0, mRes.getString(R.string.Print_Tip_Receipt));
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case MENU_TIP_RECEIPT:
				printTipReceipt();
	            break;
			default:
				handled = false;
				break; 
		}
		return handled;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Signature result: any returned transaction string is loaded into tran. RESULT_OK adds
        // the signature image to the merchant receipt; any other result prints it without one.
        if(requestCode == REQUEST_SIGNATURE_ACTIVITY) {
        	Transaction tran = new Transaction (_transaction);
        	if(data != null) {
	        	String transString = data.getStringExtra("transaction");
				if(transString != null)
					tran.loadString(transString);
        	}

        	CryptoUtils cryptoUtils = new CryptoUtils(null);
        	cryptoUtils.LoadDataEncryptionKey(this);
			cryptoUtils.DecryptSensitiveData(tran);
				
			DeviceUtils.loadReceiptLogos(this);
	        if(resultCode == RESULT_OK) {
	        	byte[] signature = null;
	        	int width = 0, height = 0;
	        	if(data != null) {
		        	signature = data.getByteArrayExtra("signature");
		        	width = data.getIntExtra("width", 0);
		        	height = data.getIntExtra("height", 0);
	        	}
	        	Utils.printMerchantReceipt(this, tran, signature, width, height);
			} else {
				Utils.printMerchantReceipt(this, tran);
			}
	        
	        Utils.printCustomerReceipt(this, tran);
		  	Utils.emailCustomerReceipt(this, tran);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("transaction", tran.toString());
			setResult(RESULT_OK, resultIntent);
			
            _cancelPeripheralListener = true;
            onClose();
        } else if(requestCode == REQUEST_PROCESS_EMV_TRANSACTION){
        	
        	// Result of online processing for a chip card. With a response, the host data is
        	// converted from hex and passed to the reader through continueEMVTransaction, and the
        	// final APPROVAL or DECLINE then arrives in emvDataAvailable. Without a response the
        	// pending record is kept and the message is shown on reader and screen; OK then
        	// finishes through the base handler with RESULT_CANCELED.
        	if (data!=null)
        	{
        		Bundle extras = data.getExtras();
        		if (extras != null)
        		{
    	        	String tranString = extras.getString("transaction");
    				
    				if(tranString != null)
    					_transaction.loadString(tranString);
        		}

        		
	        	if(!_transaction.isNoResponse()) {
	        		runOnUiThread(new Runnable() {
						public void run() {
							showDialog(DIALOG_EMV_CONTINUE_PROCESSING);
						}
		        	});
	        		
	        		DeviceUtils.getSwiper().continueEMVTransaction(new EMVOnlineAuthResponse((byte) 1, hexStringToByteArray(_transaction.getEMVResponseData())));
	        		
	        	} else {
	        		String responseMessage = _transaction.getResponse();
	        		
	        		shouldClearPending = false;

	        		DeviceUtils.getSwiper().sendTextMessage(responseMessage);
	        		
	        		// Create an alert dialog box.
		        	CAWAlertDialog.buildAlertDialog(this)
		    			.setMessage(responseMessage)
		    			.setCancelable(false)
		    			.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    					if(_isEMV)
		    						DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
	    			            DeviceUtils.getSwiper().sendIdleMessage();
	    			            _cancelPeripheralListener = true;
	    			            CreditTransactionActivity.super.onActivityResult(100, RESULT_CANCELED, null);	    			    
		    				}
		    			}).create().show();
		        	
	        	}
        	}
        } else {
        	// Returns abort the reader, when there is one, before the base class handles the result.
        	if(_transaction.getTransactionType().equals("Return") && DeviceUtils.getSwiper() != null)
        		DeviceUtils.getSwiper().sendAbortMessage();
        	super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Turns upper-case hex text into bytes, two characters per byte: "0A1F" gives {0x0A, 0x1F}.
	 * Null or empty input gives null. Characters outside 0-9A-F, lower case included, give -1,
	 * whose low four bits are 0xF. An odd length makes charAt(i + 1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = null;
		if(s != null && s.length() > 0) {
		    int len = s.length();
		    b = new byte[len / 2];
		    String HexChars = "0123456789ABCDEF";
		    for (int i = 0; i < s.length(); i += 2) {
		        b[i / 2] = (byte) ((HexChars.indexOf(s.charAt(i)) & 0xF) << 4);
		        b[i / 2] |= HexChars.indexOf(s.charAt(i + 1)) & 0xF;
		    }
		}
	    return b;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean handled = true;
		// Back always closes the screen and marks the listener for release; chip readers are first
		// told to ask for card removal and go idle.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			_cancelPeripheralListener = true;
			if(_isEMV)
			{
				if(DeviceUtils.getSwiper() != null){
					DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					DeviceUtils.getSwiper().sendIdleMessage();
				}
			}
			onClose();
		} else {
			handled = super.onKeyDown(keyCode, ev);
		}
		return handled;
	}
	
	/**
	 * Saves each field's text, enabled state and row visibility so a recreated screen looks the
	 * same. The full card number is kept apart from the displayed text, which may be masked.
	 */
	@Override
	protected void onSaveTenderSpecificInstanceState(Bundle outState) {
		outState.putSerializable("_trackInfo", _trackInfo);
		
		outState.putString("_nameOnCard", _nameOnCard.getText().toString());
		outState.putBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled());
		outState.putInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility());
		
		outState.putString("_fullCardNumber", _cardNumber.getCardNumber());
		outState.putString("_cardNumber", _cardNumber.getText().toString());
		outState.putBoolean("_cardNumberEnabled", _cardNumber.isEnabled());
		outState.putInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility());
		
		outState.putString("_expDate", _expDate.getText().toString());
		outState.putBoolean("_expDateEnabled",  _expDate.isEnabled());
		
		outState.putString("_approvalCode", _approvalCode.getText().toString());
		outState.putInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility());
		
		outState.putBoolean("_cardPresent", _cardPresent.isChecked());
		outState.putBoolean("_cardPresentEnabled", _cardPresent.isEnabled());
		outState.putInt("_cardPresentVisibility", _cardPresent.getVisibility());
		
		outState.putString("_address", _address.getText().toString());
		outState.putInt("_addressVisibility", ((View)_address.getParent()).getVisibility());
		
		outState.putString("_zipCode", _zipCode.getText().toString());
		outState.putInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility());
		
		outState.putInt("_cvvi", _cvvi.getSelectedItemPosition());
		outState.putInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility());
		
		outState.putString("_cvv", _cvv.getText().toString());
		outState.putInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility());
		
		outState.putString("_purchaseCode", _purchaseCode.getText().toString());
		outState.putInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility());
		
		outState.putBoolean("_taxExempt", _taxExempt.isChecked());
		outState.putInt("_taxExemptVisibility", _taxExempt.getVisibility());
	}
	
	@Override
	protected void onRestoreTenderSpecificInstanceState(Bundle inState) {
		// Missing keys fall back to the view's current state, and focusable always mirrors the
		// saved enabled flag.
		_trackInfo = (CreditCardUtils.TrackInfo) inState.getSerializable("_trackInfo");
		
		String nameText = inState.getString("_nameOnCard");
		_nameOnCard.setText(nameText == null ? "" : nameText);
		_nameOnCard.setEnabled(inState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		_nameOnCard.setFocusable(inState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		((View)_nameOnCard.getParent()).setVisibility(inState.getInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility()));
		
		_cardNumber.setFullCardNumber(inState.getString("_fullCardNumber"));
		String cardNumberText = inState.getString("_cardNumber");
		_cardNumber.setText(cardNumberText == null ? "" : cardNumberText );
		_cardNumber.setEnabled(inState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		_cardNumber.setFocusable(inState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		((View)_cardNumber.getParent()).setVisibility(inState.getInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility()));
		
		String expDateText = inState.getString("_expDate");
		_expDate.setText(expDateText == null ? "" : expDateText);
		_expDate.setEnabled(inState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		_expDate.setFocusable(inState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		
		String approvalCodeText = inState.getString("_approvalCode");
		_approvalCode.setText(approvalCodeText == null ? "" : approvalCodeText);
		((View)_approvalCode.getParent()).setVisibility(inState.getInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility()));
		
		_cardPresent.setChecked(inState.getBoolean("_cardPresent", _cardPresent.isChecked()));
		_cardPresent.setEnabled(inState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setFocusable(inState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setVisibility(inState.getInt("_cardPresentVisibility", _cardPresent.getVisibility()));
		
		String addressText = inState.getString("_address");
		_address.setText(addressText == null ? "" : addressText);
		((View)_address.getParent()).setVisibility(inState.getInt("_addressVisibility", ((View)_address.getParent()).getVisibility()));
		
		String zipCodeText = inState.getString("_zipCode");
		_zipCode.setText(zipCodeText == null ? "" : zipCodeText);
		((View)_zipCode.getParent()).setVisibility(inState.getInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility()));
		
		_cvvi.setSelection(inState.getInt("_cvvi", _cvvi.getSelectedItemPosition()));
		((View)_cvvi.getParent()).setVisibility(inState.getInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility()));
		
		String cvvText = inState.getString("_cvv");
		_cvv.setText(cvvText == null ? "" : cvvText);
		((View)_cvv.getParent()).setVisibility(inState.getInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility()));
		
		String purchaseCodeText = inState.getString("_purchaseCode");
		_purchaseCode.setText(purchaseCodeText == null ? "" : purchaseCodeText);
		((View)_purchaseCode.getParent()).setVisibility(inState.getInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility()));
		
		_taxExempt.setChecked(inState.getBoolean("_taxExempt", _taxExempt.isChecked()));
		_taxExempt.setVisibility(inState.getInt("_taxExemptVisibility", _taxExempt.getVisibility()));
	}
	
	 /**
	  * Drops the decimal point and parses the rest, so "12.50" gives 1250. The result equals cents
	  * only when there are two decimals, and text that does not parse, such as "" or "1,200.00",
	  * gives 0.
	  */
	 private int convertAmountToInt(String amount){
		 String decimalRemoved = amount.replace(".", "");
		 int result = 0;
		 try{
			 result = Integer.parseInt(decimalRemoved);
		 }catch(Exception e){
			 
		 }
		 return result;
	 }
	 
	 /**
	  * Enabled states saved by startPinEntryProcess and restored by pinAvailable when PIN entry
	  * ends without data.
	  */
	 private boolean saleAmounttEnabled;
	 private boolean taxPercentEnabled;
	 private boolean taxAmountEnabled;
	 private boolean taxedAmountEnabled;
	 private boolean tipPercentEnabled;
	 private boolean tipAmounttEnabled;
	 
	/**
	 * Does nothing without a PIN-capable swiper. Otherwise it freezes the amounts and the submit
	 * button, sends the sale amount and masked track 2 to the keypad, and shows WAITING_FOR_PIN;
	 * pinAvailable undoes the freeze.
	 */
	private void startPinEntryProcess(){
		if(DeviceUtils.getSwiper() != null && DeviceUtils.getSwiper().isPINCapable())
		{	
			
			int amount = convertAmountToInt(_saleAmount.getText().toString());

			saleAmounttEnabled = _saleAmount.isEnabled();
			taxPercentEnabled = _taxPercent.isEnabled();
			taxAmountEnabled = _taxAmount.isEnabled();
			taxedAmountEnabled = _taxedAmount.isEnabled();
			tipPercentEnabled = _tipPercent.isEnabled();
			tipAmounttEnabled = _tipAmount.isEnabled();			
			
			_saleAmount.setEnabled(false);
			_taxPercent.setEnabled(false);
			_taxAmount.setEnabled(false);
			_taxedAmount.setEnabled(false);
			_tipPercent.setEnabled(false);
			_tipAmount.setEnabled(false);
			TextView button = (TextView)findViewById(R.id.submit);
			button.setEnabled(false);
			
			DeviceUtils.getSwiper().enablePIN(amount, _trackInfo.maskedTrack2);
			showDialog(WAITING_FOR_PIN);
		}
	}
	
	/**
	 * Builds the confirmation text from _trackInfo.last4 and the amount fields, so _trackInfo must
	 * be set. RBM uses Spanish labels, adds the receipt number for returns and the number of
	 * payments for credit sales. Other brands list Card#, Sale, then Tax and Tip when non-empty
	 * and not "0", then Total, e.g. "Card#: xxx1234", "Sale: $10.00", "Total: $10.00" on separate
	 * lines, followed by the are-you-sure text.
	 */
	private String getConfimationMessage(){
		String msg = "";
		//format transaction information
		if(Globals.brand.equals("RBM"))
    	{
			Globals.getSettingInt(this, "TaxPromptTextIndex");
			if (_transaction.getTransactionType().equals("Return"))
				msg = "Recibo: " + _transaction.getInvoiceNum() + "\r\n";							//Receipt #, only for Return transaction
			
			msg +=	"Tarjeta: xxx" + _trackInfo.last4 + "\r\n" +
					"Monto Base: $" + _saleAmount.getText().toString() + "\r\n";
					if( _tipAmount.getText().toString().length() > 0 && !_tipAmount.getText().toString().equals("0"))
						msg += "Propina: $" + _tipAmount.getText().toString() + "\r\n";
					msg += "TOTAL: $" + _grandTotal.getText().toString() + "\r\n"; 
			
			if (Utils.isCreditAccountType_RBM(_accountType) && _transaction.getTransactionType().equals("Sale")){
				String vCuotas = "1";
				if (_numPayments != null)
					vCuotas = _numPayments.getText().toString();				//Number of Payment
				msg += "Cuotas: " + vCuotas + "\r\n";
			}
			
			msg += mRes.getString(R.string.Are_You_Sure);
		}
		else
		{
			msg = "Card#: xxx" + _trackInfo.last4 + "\r\n" +
					"Sale: $" + _saleAmount.getText().toString() + "\r\n";
			if(_taxAmount.getText().length() > 0 && !_taxAmount.getText().toString().equals("0"))
				msg += "Tax: $" + _taxAmount.getText().toString() + "\r\n";
			if(_tipAmount.getText().length() > 0 && !_tipAmount.getText().toString().equals("0"))
				msg += "Tip: $" + _tipAmount.getText().toString() + "\r\n";
			msg += "Total: $" + 
				_grandTotal.getText().toString() + "\r\n";
			msg += mRes.getString(R.string.Are_You_Sure);
		}
		return msg;
	}

	/**
	 * Reader callback after PIN entry; UI work is posted to the main thread. Non-null PIN data
	 * shows the confirmation, whose Yes runs validation again, now past the PIN step, and submits.
	 * Null PIN data restores the amount fields and closes the screen. In both cases the reader is
	 * aborted and the listener registered again.
	 */
	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode) {
		_pinData = pinData;
		
		if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_SUCCESS) {
			
		}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_FAILED) {
			
		}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_CANCELLED_OR_TIMED_OUT){
			
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				TextView submitButton = (TextView)findViewById(R.id.submit);
				submitButton.setEnabled(true);
				
				// Matches the showDialog call in startPinEntryProcess.
				dismissDialog(WAITING_FOR_PIN);
				
			    if (_pinData != null)
			    {
			    	boolean isReturn = _transaction.getTransactionType().equals("Return");
					String title = isReturn ? mRes.getString(R.string.Return_Confirmation) : mRes.getString(R.string.Confirmation);
					String	msg = getConfimationMessage();
					
					CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this, CAWAlertDialog.ALIGN_LEFT)
		    			.setTitle(title)
		    			.setMessage(msg)
		    			.setCancelable(false)
		    			.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    					if (!validateFields())
		    						return;
		
		    					processSubmit();
		    				}
		    			})
		    			.setNegativeButton(mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int whichButton) {
			            		if(_isEMV) {
			            			DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
			            		}
			            		finish();
			    			}
			            })
		    			.show();
			    }
			    
			    else {	//pinData == null: PIN entry was cancelled or timed out
			    	_saleAmount.setEnabled(saleAmounttEnabled);
			    	_taxPercent.setEnabled(taxPercentEnabled);
			    	_taxAmount.setEnabled(taxAmountEnabled);
			    	_taxedAmount.setEnabled(taxedAmountEnabled);
			    	_tipPercent.setEnabled(tipPercentEnabled);
			    	_tipAmount.setEnabled(tipAmounttEnabled);
			    	
			    	finish();
			    }
			    
			    DeviceUtils.getSwiper().sendAbortMessage();
			    DeviceUtils.cancelSwipeListener();
        		DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
			}
		});	
	}
	
	/**
	 * Called on submit when there is no chip data, and on card insertion. Sends the sale amount,
	 * as converted by convertAmountToInt, and the option flags to the reader, then marks the
	 * screen as chip, hides the keyed-card rows and shows the processing dialog on the main
	 * thread.
	 */
	public void startEMVTransaction() {
		DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
		int amount = convertAmountToInt(_saleAmount.getText().toString());

		// returns are started with option flag 0x20
		int cvmOptions = 0;
		if (_transaction.getTransactionType().equals("Return"))
			cvmOptions |= 0x20;
		
		DeviceUtils.getSwiper().startEMVTransaction(amount, (byte) cvmOptions);
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				_isEMV = true;
				((View)_nameOnCard.getParent()).setVisibility(View.GONE);
		        ((View)_cardNumber.getParent()).setVisibility(View.GONE);
		        _expLayout.setVisibility(View.GONE);
		        
		        showDialog(DIALOG_EMV_PROCESSING);
			}
		});
	}

	/**
	 * An inserted card starts the chip flow straight away.
	 */
	@Override
	public void emvCardInserted() {
		if(Globals.DEBUG) Log.d(CreditTransactionsActivity.class.getName(), "EMV Card Inserted");
		startEMVTransaction();
	}

	@Override
	public void configFileVersionsAvailable(int filesToUpdateMask) {
	}
	
	@Override
	public void emvCardRemoved()
	{
		// Removing the card ends a chip transaction and closes the screen, except in fallback,
		// where the card is to be swiped instead.
		if(!fallBackMode && _isEMV)
		{
			if(Globals.DEBUG) Log.d(CreditTransactionsActivity.class.getName(), "EMV Card Removed");
			DeviceUtils.getSwiper().sendAbortCommand();
			finish();
		}
	}

	@Override
	public void p2peStateAvailable(PeripheralDevice.P2PEState state) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void emvPINSessionStarted() {
		// Switches the progress text to the PIN prompt. mProgressDialogTextView belongs to
		// whichever progress dialog was built last, and may still be null.
		runOnUiThread(new Runnable() {
			public void run() {
				if(mProgressDialogTextView != null)
	    			mProgressDialogTextView.setText(mRes.getString(R.string.Waiting_For_Pin) + "...");
			}
    	});
	}
	
	/**
	 * emvState is the latest chip state and previousEMVState the one before it. APPROVAL or
	 * DECLINE after ONLINE_AUTH_REQUIRED shows the host response and finishes through the base
	 * result handler; the same state without an online step closes directly.
	 */
	private EMVData.EMVState previousEMVState = EMVData.EMVState.NONE;
	private EMVData.EMVState emvState = EMVData.EMVState.NONE;
	
	/**
	 * Reader callback with chip results. Card data is stored through setTransactionTrackInfo, then
	 * returns and sales part ways: returns drop the chip flag and show a confirmation, while sales
	 * keep the raw chip data and PIN and act on emvState on the main thread.
	 */
	@Override
	public void emvDataAvailable(final EMVData emvData) {
		if(Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "emvDataAvailable called with EMVState: " + (emvData == null ? "null" : emvData.getEMVState()));
		
    	if(emvData != null) {
    		setTransactionTrackInfo(emvData.getTrackInfo());
    		
        	String cn = "";
        	if(_trackInfo != null)
        		cn = _trackInfo.cardNumber;
        	final String finalCardNumber = cn;
        	if (_transaction.getTransactionType().equals("Return"))
        	{
        		// Returns go on as a non-chip transaction with input method 3, so validation does
        		// not re-enter the chip flow.
        		_isEMV = false;
        		runOnUiThread(new Runnable() {
		    		public void run() {
		    			// 'F' characters in the chip card number are shown as '0'.
		    			_cardNumber.setText(finalCardNumber.replace('F', '0'));
		    			((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
		    			_cardNumber.setEnabled(false);
		    			
	            		_expDate.setText("****");
		    			_expDate.setEnabled(false);
		    			
		    			_bin = Utils.getBin(finalCardNumber);
		    			dismissDialog(DIALOG_EMV_PROCESSING);
		    			
		    			boolean isReturn = _transaction.getTransactionType().equals("Return");
						String title = isReturn ? mRes.getString(R.string.Return_Confirmation) : mRes.getString(R.string.Confirmation);
						String	msg = getConfimationMessage();
						
						CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
			    			.setTitle(title)
			    			.setMessage(msg)
			    			.setCancelable(false)
			    			.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int whichButton) {
			    					_transaction.setCardInputMethod(3);
			    					if (!validateFields())
			    						return;
			    			
			    					processSubmit();
			    				}
			    			})
			    			.setNegativeButton(mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int whichButton) {
		    			            DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
				            		finish();
				    			}
				            })
			    			.show();		    			
		    		}
		    	});
        	}else{
        		_emvData = emvData.getRawEMVData();
        		_pinData = emvData.getPinData();
        		// The PIN from the chip session is already in _pinData, so validation must not
        		// start keypad PIN entry.
        		_isPinTransaction = false;
        		emvState = emvData.getEMVState();
        	
	        	
	    		runOnUiThread(new Runnable() {
		    		public void run() {
		    			_cardNumber.setText(finalCardNumber.replace('F', '0'));
		    			
		    			// processor 16 treats a repeated online auth as approved
		    			if(Globals.getSettingInt(CreditTransactionActivity.this, "Processor") == 16 &&
		    					previousEMVState == EMVData.EMVState.ONLINE_AUTH_REQUIRED)
		    			{
		    				emvState = EMVData.EMVState.APPROVAL;
		    			}
		    			
		    			// APPROVAL after an online request shows the host response with the
		    			// approval code and the AVS and CVV texts; an approval without an online
		    			// step closes at once.
		    			if(emvState == EMVData.EMVState.APPROVAL) {
		    				try {
		    					// dismissDialog throws when the dialog was never shown, which is
		    					// the case when APPROVAL comes without an online step, so the
		    					// error is ignored.
		    					dismissDialog(DIALOG_EMV_CONTINUE_PROCESSING);
			    			} catch(Exception ex) {}
		    				if(previousEMVState == EMVData.EMVState.ONLINE_AUTH_REQUIRED) {
		    					String responseMessage = _transaction.getResponse();
		    					// Response codes "000" and "094" get the approval code appended.
		    					if(_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
			        				responseMessage += ": " + _transaction.getApprovalCode();
		    					if(_transaction.getAVSResponse() != 0)
			        			{
			        				responseMessage += Globals.NEWLINE;
				    				responseMessage += "AVS Resp: " + _transaction.getAVSResponseText();
			        			}
				        		if(_transaction.getCVVResponse() != 0)
			        			{
			        				responseMessage += Globals.NEWLINE;
				    				responseMessage += "CVV Resp: " + _transaction.getCVVResponseText();
			        			}
			        			
			        			DeviceUtils.getSwiper().sendTextMessage(responseMessage);
				        		
		        				// Create and show an alert dialog box.
			        			CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
					    			.setMessage(responseMessage)
					    			.setCancelable(false)
					    			.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int whichButton) {
		    			            		DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
		    			            		DeviceUtils.getSwiper().sendIdleMessage();
		    			            		previousEMVState = emvState;
							    			_cancelPeripheralListener = true;
							    			CreditTransactionActivity.super.onActivityResult(100, RESULT_CANCELED, null);
					    				}
					    			}).create().show();
		    				} else {
			    				DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
			    				DeviceUtils.getSwiper().sendIdleMessage();
			    				previousEMVState = emvState;
				    			_cancelPeripheralListener = true;
			    				onClose();
		    				}
		    			} else if(emvState == EMVData.EMVState.ONLINE_AUTH_REQUIRED) {			    			
		    				// The card must stay in while online authorisation runs. The layout is
		    				// redone (RBM runs its account selection), and the block at the end
		    				// shows the card for confirmation.
		    				DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));

			        		previousEMVState = emvState;
			        		
			        		if(Globals.brand.equals("RBM")){
			        			rbm_accountSelection();	//RBM prompts different questions, which pin is only one of them
			        		} else {
			        			doTenderSpecificLayout();
			        		}
		    			} else if(emvState == EMVData.EMVState.DECLINE) {
		    				try {
		    					dismissDialog(DIALOG_EMV_CONTINUE_PROCESSING);
			    			} catch(Exception ex) {}
		    				// A decline is recorded as response code "FFF" with the declined text
		    				// before either path reports it.
		    				_transaction.setResponse(mRes.getString(R.string.EMV_Card_Declined));
		    				_transaction.setResponseCode("FFF");
		    				if(previousEMVState == EMVData.EMVState.ONLINE_AUTH_REQUIRED) {
		    					// After an online request the pending record is kept.
		    					shouldClearPending = false;

		    					String responseMessage = _transaction.getResponse();
		    					if(_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
		        					responseMessage += ": " + _transaction.getApprovalCode();
		    					if(_transaction.getAVSResponse() != 0)
			        			{
			        				responseMessage += Globals.NEWLINE;
				    				responseMessage += "AVS Resp: " + _transaction.getAVSResponseText();
			        			}
				        		if(_transaction.getCVVResponse() != 0)
			        			{
			        				responseMessage += Globals.NEWLINE;
				    				responseMessage += "CVV Resp: " + _transaction.getCVVResponseText();
			        			}
				        		DeviceUtils.getSwiper().sendTextMessage(responseMessage);
				        		
		        				// Create and show an alert dialog box.
			        			CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
					    			.setMessage(responseMessage)
					    			.setCancelable(false)
					    			.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int whichButton) {
		    			            		DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
		    			            		DeviceUtils.getSwiper().sendIdleMessage();
		    			            		previousEMVState = emvState;
							    			_cancelPeripheralListener = true;
							    			CreditTransactionActivity.super.onActivityResult(100, RESULT_CANCELED, null);
							    			
					    				}
					    			}).create().show();
		    				} else {
			    				DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
			    				DeviceUtils.getSwiper().sendIdleMessage();
			    				previousEMVState = emvState;
				    			_cancelPeripheralListener = true;
			    				onClose();
		    				}
		    			} else if(emvState == EMVData.EMVState.PERFORM_FALLBACK) {
		    				previousEMVState = emvState;
		    				// Fallback lets the next swipe of this chip card through
		    				// processTrackData and keeps the listener across pauses.
		    				fallBackMode = true;
		    				_isEMV = false;
		    				dismissDialog(DIALOG_EMV_PROCESSING);
		    				DeviceUtils.cancelSwipeListener();
		        			DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
		        			DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
		        			_cancelPeripheralListener = false;
		        			CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
				    			.setMessage(mRes.getString(R.string.Use_Card_Reader))
				    			.setPositiveButton(mRes.getString(R.string.Ok), null)
				    			.show();
		    			} else if(emvState == EMVData.EMVState.USER_CANCELLED) {
		    				DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
		    				previousEMVState = emvState;
		    				finish();
		    			} else if(emvState == EMVData.EMVState.ERROR_OCCURRED) {
		    				// For RBM, an error after online authorisation shows a reversal
		    				// message when a pending transaction is still stored.
		    				if(Globals.brand.equalsIgnoreCase("RBM") && previousEMVState == EMVData.EMVState.ONLINE_AUTH_REQUIRED) {
		    					if(Globals.getPendingTransaction(CreditTransactionActivity.this) != null) {
		    						DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Transaction_Reversed));
		    					}
		    					previousEMVState = emvState;
		    					finish();
		    				} else {
		    					DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
		    					previousEMVState = emvState;
		    					finish();
		    				}
		    			}
		    			
		    			// Online authorisation shows the masked card read-only with a "****"
		    			// expiry, which validation skips, and sets the button to Submit for the
		    			// confirmation pass.
		    			if(emvState == EMVData.EMVState.ONLINE_AUTH_REQUIRED)
					    {
				    		((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
			    			_cardNumber.setEnabled(false);
			    			
		            		_expDate.setText("****");
			    			_expDate.setEnabled(false);
			    			
			    			_bin = Utils.getBin(finalCardNumber);
				    		dismissDialog(DIALOG_EMV_PROCESSING);
				    		TextView button = (TextView)findViewById(R.id.submit);
							button.setText(mRes.getString(R.string.Submit));
					    }
		    		}
		    	});
	    	}
        } else {
        	// Null chip data only raises a notice; no state is changed.
        	runOnUiThread(new Runnable() {
	    		public void run() {
	    			CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
	        			.setTitle("EMV Data NULL")
	        			.setPositiveButton(mRes.getString(R.string.Ok), null)
	        			.show();
	    		}
        	});
        }
	}

	/**
	 * The remaining reader callbacks need no action on this screen.
	 */
	@Override
	public void emvBackPressed() {
		
	}

	@Override
	public void emvAcceptPressed() {
		
	}

	@Override
	public void emvCancelPressed() {
		
	}

	@Override
	public void emvCardFallBack() {
		
	}
}
