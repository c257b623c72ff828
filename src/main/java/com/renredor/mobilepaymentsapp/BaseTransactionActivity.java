/*
 * Drives the shared form for entering a payment transaction. It reads a transaction or transaction
 * type from the launching intent, builds the amount, tax, tip and reference fields from settings,
 * and recalculates tax, tip, subtotal and grand total into the shared Transaction whenever a
 * watched field changes. On submit it checks the card device, the amounts and the limits, copies
 * the visible fields into the Transaction and hands it to the processing activity. It then clears
 * the pending transaction, or sends a reversal inquiry for it. Subclasses plug in at fixed points
 * through the abstract hooks: layout and variables through addTenderSpecificFields, validation at
 * the end of validateFields, transaction setup at the end of setup_transaction, and completion
 * through onFinishedClick.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.MiuraManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AmountEditText;
import com.belberen.utils.CreditCardCommon;
import com.belberen.utils.Globals;
import com.belberen.utils.NumberEditText;
import com.belberen.utils.OnTextUpdateListener;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import com.renredor.mobilepaymentsapp.utils.TransactionProcessingDialogActivity;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.util.Vector;

public abstract class BaseTransactionActivity extends CustomActivity implements OnTextUpdateListener
{

	/**
	 * Intent action that makes onCreate set the global brand, load card tables and tax defaults,
	 * and start the startup activity before building the form.
	 */
	protected static final String PERFORM_TRANSACTION = "com.renredor.mobilepaymentsapp.action.PERFORM_TRANSACTION";
	
	protected static final String AJR_TEST = "com.renredor.mobilepaymentsapp.action.AJR_TEST"; 
	/**
	 * Log tag built from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getName();

	protected static final int	DIALOG_TENDERSPECIFIC_START	= 3;

	protected Resources 										mRes;
	protected TextView taxpadVis;
	protected TextView taxpadInvis1;
	protected TextView taxpadInvis2;

	/**
	 * Request codes for startActivityForResult; processSubmit chooses between the first two
	 * depending on whether the transaction carries EMV request data, and a pending-transaction
	 * reversal uses the third.
	 */
	protected static final int	REQUEST_PROCESS_TRANSACTION	= 100;
	protected static final int	REQUEST_PROCESS_EMV_TRANSACTION	= 101;
	protected static final int REQUEST_REVERSE_TRANSACTION	= 102;

	/**
	 * Working transaction shared by every method here; calculateAmounts, setup_transaction and
	 * onActivityResult all write into it, and it is the payload sent to the processing activity.
	 */
	protected Transaction		_transaction;
	protected EditText			_customerNumber;
	protected EditText			_clerkNumber;
	protected EditText			_invoiceNumber;
	protected EditText			_numPayments;
	protected AmountEditText		_saleAmount;
	protected NumberEditText	_saleQuantity;
	protected EditText			_subTotal;
	protected AmountEditText		_tipAmount;
	protected AmountEditText		_tipPercent;
	protected Spinner			_pickTipPercent;
	protected Spinner			_taxSelector;
	protected AmountEditText		_taxAmount;
	protected AmountEditText		_taxPercent;
	protected AmountEditText		_taxedAmount;
	protected EditText 			_grandTotal;

	protected boolean			_testTransaction			= false;
	/**
	 * Price of one item in minor units (for example 1250 for 12.50 with two decimals), set only
	 * when the quantity prompt is on, so the sale field can show the per-item price while the
	 * total uses price times quantity.
	 */
	protected int				_singleSaleAmount			= 0;

	/**
	 * Set from the user_cancel extra returned by the processing activity; together with a
	 * no-response result it keeps the pending transaction from being cleared.
	 */
	protected boolean			_userCanceled;
	protected String			_last4ForReturn;
	
	/**
	 * True when the transaction arrived fully formed in the intent; the form is then read-only and
	 * onTextUpdated stops recalculating.
	 */
	protected boolean _isExternal = false;
	
	/**
	 * Sale amount written into the sale field when the global debug flag is on, replacing whatever
	 * doLayout put there.
	 */
	protected double debugAmount = 200.00;
	/**
	 * Reset to true after every processing result; it is lowered only for one result so that a
	 * transaction left without an answer stays pending and gets reversed.
	 */
	protected boolean shouldClearPending = true;

	/**
	 * Tax entries parsed from the TaxPercent setting, kept in the same order as the tax spinner's
	 * adapter so a spinner position indexes straight into this vector.
	 */
	protected Vector<SetPayTax> _SPTaxes;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Drops the saved bundle so super.onCreate and the setup below start from the launching
		// intent; saved field values return later through onRestoreInstanceState, which the
		// framework calls with its own copy of the bundle.
		if (savedInstanceState != null)
		{
			savedInstanceState = null;
		}
		//=intent check via action===========================
		System.out.println("0");
		// The brand and card tables are set before super.onCreate and before loadVariables and
		// doLayout read Globals.brand; the startup activity is started on top, and this activity
		// still finishes its own setup.
		if(PERFORM_TRANSACTION.equals(getIntent().getAction())){
			Globals.brand = "SetPay";
			 SettingsConstants.loadBins();
			 SettingsConstants.loadCardTypes();
			SetPayMain.seedTaxDefaults(this); // on an install where SetPay was never opened

			Intent startupClass = new Intent(BaseTransactionActivity.this, StartupActivity.class);
			
			
			startActivity(startupClass);
			
		}
		//====================================================
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.login_screen_background);
		
		setContentView(R.layout.new_design_base_transaction_activity);
		
		
		
		
		// The layout root must carry a tag, since its text is written to the log file and getTag()
		// returning null would throw here.
		View layoutDetails = findViewById(R.id.layoutDetails_BaseTrans);
		
		Utils.writeLogFile(this, Utils.SetPayLogName,
				"Base Trans Layout : " + layoutDetails.getTag().toString());
		
		
		mRes = getResources();

		_transaction = new Transaction();

		Bundle savedInstance = savedInstanceState;
		
		boolean isPrivate = false; 
		// With no extras the screen cannot build a transaction, so errorInit logs and closes it; a
		// transaction type of 0 is treated the same way.
		if (savedInstance == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras == null)
			{
				errorInit();
				return;
			}
			_isExternal = extras.getBoolean("isExternal");
			String sentTransaction = extras.getString("transaction");
			// A serialized transaction in the extras wins; otherwise only the type and an optional
			// sale amount are taken, and the private flag picks which type-name table turns the
			// number into the type string.
			if (sentTransaction != null)
			{
				_transaction.loadString(sentTransaction);
			} else
			{
				int transactionType = extras.getInt("transactionType");
				if (transactionType == 0)
				{
					errorInit();
					return;
				}
				isPrivate = extras.getBoolean("isPrivate");
				if (isPrivate)
				{
					_transaction.setTransactionType(CreditCardCommon.getPrivateTransactionTypeString(transactionType));
				} else
				{
					_transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(transactionType));
				}
				String sentAmount = extras.getString("saleAmount");
				if (sentAmount != null)
				{
					_transaction.setSaleAmount(sentAmount);
				}
			}
			// Transaction id is the SequenceNumber setting left-padded with zeros to nine
			// characters, so "42" becomes "000000042".
			String sequenceNumber = Utils.leftPad(9, '0', Globals.getSetting(this, "SequenceNumber"));
			_transaction.setTransactionId(sequenceNumber);
		} else
		{
			_transaction.loadString(savedInstance.getString("transaction"));
		}

		// Field references must be loaded before any layout method runs, because every layout path
		// reads and changes those views.
		loadVariables();

		if (_isExternal)
		{
			doExternalLayout();
		} else if (isPrivate)
		{
			doPrivateLayout();
		} else
		{
			doLayout();
		}
		// Passing the sale field makes calculateAmounts accept the call and fill subtotal and
		// grand total from the starting values.
		calculateAmounts(_saleAmount);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases drawables under the root layout and the window background so the bitmaps can be
		// freed after the screen closes.
		Utils.unbindDrawables(findViewById(R.id.base_relativeLayout));
		Window window = getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(null);
		}
		System.gc();
	}

	/**
	 * Shared exit for a badly formed launching intent; onCreate returns right after calling it, so
	 * no field is loaded.
	 */
	private void errorInit()
	{
		Log.d(TAG, "errorinit");
		Globals.logMessage(this, "Base Tranasction Intent not sent correctly");
		finish();
	}

	/**
	 * Inflates the subclass layout, which must have a LinearLayout root, and inserts it at
	 * position 0 of the main layout, above the shared fields; the subclass hooks run only after
	 * insertion so their findViewById calls can find the new views.
	 */
	protected void addTenderSpecificFields(int layout)
	{
		LinearLayout lay = (LinearLayout) LayoutInflater.from(this).inflate(layout, null);
	
		((LinearLayout) findViewById(R.id.mainLayout)).addView(lay, 0);
		
		loadTenderSpecificVariables();
		doTenderSpecificLayout();
	}

	/**
	 * Binds every shared view, registers this activity as the text-update listener on the editable
	 * amount fields, fills the tax and tip spinners, and wires the submit and cancel buttons; it
	 * sets no amounts, which is left to the layout methods.
	 */
	private void loadVariables()
	{
		// Customer Number and Invoice Number
		_customerNumber = (EditText) findViewById(R.id.customerNumber);
		// For this one brand, customer and invoice numbers are limited to numeric input.
		if (Globals.brand.equals("RBM"))
		{
			_customerNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		_clerkNumber = (EditText) findViewById(R.id.clerkNumber);
		_invoiceNumber = (EditText) findViewById(R.id.invoiceNumber);
		
		if (Globals.brand.equals("RBM"))
		{
			_invoiceNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// Sale Quantity
		_saleQuantity = (NumberEditText) findViewById(R.id.saleQuantity);
		_saleQuantity.setOnTextUpdateListener(this);

		// Sale Amount
		_saleAmount = (AmountEditText) findViewById(R.id.amount);
		_saleAmount.setOnTextUpdateListener(this);
		
		// Tax Amount
		_taxAmount = (AmountEditText) findViewById(R.id.taxAmount);
		_taxAmount.setOnTextUpdateListener(this);
		

		//=====================================================
		_taxSelector = (Spinner)findViewById(R.id.setpayTaxSelector);
		// Collapsed view of the tax spinner shows only the selected entry's percent, looked up in
		// _SPTaxes by position; the open drop-down uses the full labels added to the adapter
		// below.
		ArrayAdapter<CharSequence> adapter_tax = new ArrayAdapter<CharSequence>(this, R.layout.sp_spinnertxt_black) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	 LayoutInflater inflater=(LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	             View v=inflater.inflate(R.layout.sp_spinnertxt_black, null);
	             TextView t=(TextView)v.findViewById(android.R.id.text1);
	             SetPayTax tmp = _SPTaxes.get(position);
	            
	             StringBuffer s= new StringBuffer();
	             t.setText(tmp.getTaxPercent());
	            
	             return v;
	        }
		};
		adapter_tax.setDropDownViewResource(R.layout.sp_spinner_dropdown_item);
		
		if(_SPTaxes == null){
			_SPTaxes = new Vector<SetPayTax>();
		}
		SetPayTax temp = null;
		// Entries are separated by a tilde followed by any number of spaces, so "A~ B" gives two
		// entries; an empty setting still yields one entry, because String.split returns the whole
		// string when there is no match.
		String[] taxArr = Globals.getSetting(this, "TaxPercent").split(("~[ ]*"));
		for(int i = 0; i < taxArr.length; i++){
			temp = new SetPayTax();
			temp.loadFromString(taxArr[i]);
			_SPTaxes.add(temp);
			
			StringBuffer taxLabel = new StringBuffer();
			// Label is the tax name cut to five characters, then the percent, e.g. "Sales Tax" at
			// 8.25 becomes "Sales - 8.25%".
			taxLabel.append( temp.getTaxName().length() > 5 ? temp.getTaxName().substring(0,5) : temp.getTaxName() )
					.append(" - ")
					.append(temp.getTaxPercent())
					.append("%");
			adapter_tax.add(taxLabel.toString());
			
		}
		_taxSelector.setAdapter(adapter_tax);
		_taxSelector.setOnItemSelectedListener(item_selected_listener);
		
		taxpadInvis1 = (TextView) findViewById(R.id.taxpad_invisble1);
		taxpadInvis2 = (TextView) findViewById(R.id.taxpad_invisble2);
		taxpadVis = (TextView) findViewById(R.id.taxpad_visible);
		//=====================================================
		
		// Tax Percent
		_taxPercent = (AmountEditText) findViewById(R.id.taxPercent);
		_taxPercent.setOnTextUpdateListener(this);

		// Taxed Amount
		_taxedAmount = (AmountEditText) findViewById(R.id.taxedAmount);
		
		_subTotal = (EditText) findViewById(R.id.subTotal);
		
		// Tip Amount
		_tipAmount = (AmountEditText) findViewById(R.id.tipAmount);
		_tipAmount.setOnTextUpdateListener(this);

		// Tip Percent
		_tipPercent = (AmountEditText) findViewById(R.id.tipPercent);
		_tipPercent.setOnTextUpdateListener(this);

		// Pick Tip Percent
		_pickTipPercent = (Spinner) findViewById(R.id.pickTipPercent);
		ArrayAdapter<CharSequence> adapter_pickTipPercent = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		adapter_pickTipPercent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_pickTipPercent.setAdapter(adapter_pickTipPercent);
		// Tip choices are resource ids resolved to strings; their order must match the position
		// switch in item_selected_listener (5, 10, 15, 20 percent, then custom).
		for (int i = 0; i < SettingsConstants.PickTipChoicesText.length; ++i)
		{
			adapter_pickTipPercent.add(mRes.getString(SettingsConstants.PickTipChoicesText[i]));
		}

		// Grand Total
		_grandTotal = (EditText) findViewById(R.id.grandTotal);
		

		// RBM Fields
		if (Globals.brand.equals("RBM"))
		{
			// Payment count field is shown only for Sale transactions under this brand;
			// validateFields and setup_transaction use it whenever the reference is non-null.
			if (_transaction.getTransactionType().equals("Sale"))
			{
				_numPayments = (EditText) findViewById(R.id.paymentNum);
				((View) _numPayments.getParent()).setVisibility(View.VISIBLE);
				if (Globals.DEBUG)
					_numPayments.setText("2");
			}
		}

		TextView submitBttn = (TextView) findViewById(R.id.submit);
		// A non-zero host index selects a non-default host, and the submit button gets the
		// test-mode background as a visual cue.
		if (Globals.getSettingInt(this, "HostNameIndex") != 0)
		{
			Utils.setBackground(submitBttn, getResources().getDrawable(R.drawable.test_mode_selector));
		}
		submitBttn.setOnClickListener(submit_listener);

		TextView cancelBttn = (TextView) findViewById(R.id.cancel);
		cancelBttn.setOnClickListener(cancel_listener);
	}

	/**
	 * Re-runs the subclass layout and then the shared one; doLayout resets the sale, tip, subtotal
	 * and grand total texts, so anything entered is replaced.
	 */
	protected void refreshLayout()
	{
		doTenderSpecificLayout();
		doLayout();
	}

	/**
	 * Shows or hides each optional row from the prompt settings and fills default values; a row is
	 * controlled by its parent view, so label and field appear together.
	 */
	private void doLayout()
	{
		boolean saleQuantityOn = Globals.isSettingOn(this, "QuantityPrompt");
		boolean customerNumPromptOn = Globals.isSettingOn(this, "CustomerNumberPrompt");
		boolean clerkNumPromptOn = Globals.isSettingOn(this, "ClerkNumberPrompt");
		boolean invoiceNumPromptOn = Globals.isSettingOn(this, "InvoiceNumberPrompt");
		boolean taxPromptOn = Globals.isSettingOn(this, "TaxPrompt");
		boolean tipPromptOn = Globals.isSettingOn(this, "TipPrompt");

		int index;

		String transTypeString = _transaction.getTransactionType();
		// Returns and refunds never prompt for a tip, and prompt for tax only under the two brands
		// named here.
		if (transTypeString.equals("Return") || transTypeString.equals("Refund"))
		{
			if (!Globals.brand.equals("RBM") && !Globals.brand.equals("SetPay"))
			{
				taxPromptOn = false;
			}
			tipPromptOn = false;
		}

		// Customer Number
		if (customerNumPromptOn)
		{
			((View) _customerNumber.getParent()).setVisibility(View.VISIBLE);
		}

		// Clerk Number
		if (clerkNumPromptOn)
		{
			index = Globals.getSettingInt(this, "ClerkNumberPromptTextIndex");
			((TextView) findViewById(R.id.clerkNumberLbl)).setText(SettingsConstants.clerkNumberChoicesText[index]);
			// Clerk number defaults to the logged-in user's clerk number, falling back to the
			// ClerkNumberPromptDefaultValue setting when that is empty.
			if (!Globals.currentUser.ClerkNumber.equals(""))
			{
				_clerkNumber.setText(Globals.currentUser.ClerkNumber);
			} else
			{
				_clerkNumber.setText(Globals.getSetting(this, "ClerkNumberPromptDefaultValue"));
			}
			((View) _clerkNumber.getParent()).setVisibility(View.VISIBLE);
		} else
		{
			((View) _clerkNumber.getParent()).setVisibility(View.GONE);
		}

		// Invoice Number
		if (invoiceNumPromptOn)
		{
			index = Globals.getSettingInt(this, "InvoiceNumberPromptTextIndex");
			((TextView) findViewById(R.id.invoiceNumberLbl)).setText(SettingsConstants.invoiceNumberChoicesText[index]);
			((View) _invoiceNumber.getParent()).setVisibility(View.VISIBLE);
		} else
		{
			((View) _invoiceNumber.getParent()).setVisibility(View.GONE);
		}

       

		// An amount sent in the intent is shown formatted; otherwise the sale starts at zero with
		// quantity 1, and the quantity row is shown only for Sale or Charge with the quantity
		// prompt on.
		if (!_transaction.getSaleAmount().equals(""))
		{
			_saleAmount.setText(Utils.formatCurrency(_transaction.getSaleAmount()));
		} else
		{
			String saleAmount = Utils.formatCurrency(0);
			
			if (_transaction.getTransactionType().equals("Sale")
					|| _transaction.getTransactionType().equals("Charge"))
			{
				if (saleQuantityOn)
				{
					((View) _saleQuantity.getParent()).setVisibility(View.VISIBLE);
				}
			}
			_saleAmount.setText(Utils.formatCurrency(saleAmount));
			_saleQuantity.setText("1");
			
		}
		
		if(Globals.DEBUG) {
			_saleAmount.setText(debugAmount+"");
		}

		// Tax Amount

		if (taxPromptOn)
		{

			// The selected entry's percent is scaled to an integer only to test for zero, e.g.
			// "8.25" with two decimals gives 825; a parse failure leaves 0 and logs the
			// invalid-percent message.
			String taxPercent = _SPTaxes.get(_taxSelector.getSelectedItemPosition()).getTaxPercent();
			int taxPercentDouble = 0;
			try
			{
				taxPercentDouble = (int) Math.round(Double.parseDouble(taxPercent)
						* (int) Math.pow(10, Globals.numberOfDecimals));
			} catch (Exception ex)
			{
				Globals.logMessage(this, mRes.getString(R.string.Invalid_Tax_Percent));
				ex.printStackTrace();
			}

			// The visible tax pad and the two invisible ones swap roles, so the rows keep their
			// spacing whether or not the tax selector is shown.
			_taxSelector.setVisibility(View.VISIBLE);
			taxpadVis.setVisibility(View.VISIBLE);
			taxpadInvis1.setVisibility(View.GONE);
			taxpadInvis2.setVisibility(View.GONE);

			SetPayTax temp = _SPTaxes.get(_taxSelector.getSelectedItemPosition());
			_taxPercent.setText(Utils.formatCurrency(temp.getTaxPercent()));
			
			
			// A non-zero percent means the taxed amount is computed, so that field is locked.
			if (taxPercentDouble != 0)
			{
				_taxedAmount.setEnabled(false);
				_taxedAmount.setFocusable(false);
				
			}
			((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
			_taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount()));
			index = Globals.getSettingInt(this, "TaxPromptTextIndex");
			((TextView) findViewById(R.id.taxAmountLbl)).setText(SettingsConstants.taxChoicesText[index]);
			// When the sale amount came from the intent, the tax (and below, the taxed amount) is
			// shown but not editable.
			if (!_transaction.getSaleAmount().equals(""))
			{
				_taxAmount.setEnabled(false);
			}
			if (Globals.brand.equals("RBM"))
			{
				// Index 0 of TaxPromptTextIndex shows the taxed-amount row for this brand; indexes
				// 1 and 2 leave it as it is.
				int taxPromptTextIndex = Integer.parseInt(Globals.getSetting(this, "TaxPromptTextIndex"));
				switch (taxPromptTextIndex)
				{
				case 0: // Taxed Amount
					_taxedAmount.setText(Utils.formatCurrency(_transaction.getTaxedAmount()));
					((View) _taxedAmount.getParent()).setVisibility(View.VISIBLE);
					if (!_transaction.getSaleAmount().equals(""))
					{
						_taxedAmount.setEnabled(false);
					}
					break;
				case 1: // Tax Percent
					break;
				case 2: // Tax Amount
					break;
				}
			}

		} else
		{
			_taxSelector.setVisibility(View.GONE);
			taxpadVis.setVisibility(View.GONE);
			taxpadInvis1.setVisibility(View.INVISIBLE);
			taxpadInvis2.setVisibility(View.INVISIBLE);

			((View) _taxAmount.getParent()).setVisibility(View.GONE);
			((View) _taxedAmount.getParent()).setVisibility(View.GONE);
		}
		_subTotal.setText(Utils.formatCurrency(0));
		if(Globals.isSettingOn(this,"ShowSubtotal")){
			((View) _subTotal.getParent()).setVisibility(View.VISIBLE);
		}
		else{
			((View) _subTotal.getParent()).setVisibility(View.GONE);
		}

		// Tip Amount
		
		if (tipPromptOn)
		{
			// Tip entry mode 0 is a typed tip amount; 1 is an editable percent, 3 is a fixed
			// read-only percent, and 2 is a choice list; every non-zero mode disables the tip
			// amount field because it is computed from the percent.
			int tipEntryMode = Globals.getSettingInt(this, "TipEntryModeIndex");
			String tipPercent = Globals.getSetting(this, "TipPercent");
			if (tipEntryMode != 0)
			{
	
				((TextView) findViewById(R.id.tipPercentLbl)).setText(mRes.getString(R.string.Tip_Percent_Symbol));
				_tipPercent.setText(Utils.formatCurrency(tipPercent));
	
				if (tipEntryMode == 1)
				{
					((View) _tipPercent.getParent()).setVisibility(View.VISIBLE);
				} else if (tipEntryMode == 3)
				{
					_tipPercent.setEnabled(false);
					_tipPercent.setFocusable(false);
					((View) _tipPercent.getParent()).setVisibility(View.VISIBLE);
				} else if (tipEntryMode == 2) // Choose from List
				{
					((View) _pickTipPercent.getParent()).setVisibility(View.VISIBLE);
					_pickTipPercent.setOnItemSelectedListener(item_selected_listener);
					tipPercent = Utils.formatCurrency(10);
					
				}
				_tipAmount.setEnabled(false);

			}
			((View) _tipAmount.getParent()).setVisibility(View.VISIBLE);
			_tipAmount.setText(Utils.formatCurrency(0));
			
		} else
		{
			((View) _tipPercent.getParent()).setVisibility(View.GONE);	
			((View) _tipPercent.getParent()).setVisibility(View.GONE);
			((View) _pickTipPercent.getParent()).setVisibility(View.GONE);
			((View) _tipAmount.getParent()).setVisibility(View.GONE);
			
		}
		
		
		_grandTotal.setText(Utils.formatCurrency(0));
	}

	/**
	 * Shows the sale amount from the supplied transaction as read-only, and each optional value
	 * only when it is non-empty, also read-only; totals come from one calculateAmounts call, since
	 * later edits are ignored while _isExternal is set.
	 */
	private void doExternalLayout()
	{
		_saleAmount.setText(_transaction.getSaleAmount());
		_saleAmount.setEnabled(false);
		_saleAmount.setFocusable(false);
		
		if (!_transaction.getCustomerNum().equals(""))
		{
			((View) _customerNumber.getParent()).setVisibility(View.VISIBLE);
			_customerNumber.setText(_transaction.getCustomerNum());
			_customerNumber.setEnabled(false);
			_customerNumber.setFocusable(false);
		} else
		{
			((View) _customerNumber.getParent()).setVisibility(View.GONE);
		}
		if (!_transaction.getClerkNum().equals(""))
		{
			((View) _clerkNumber.getParent()).setVisibility(View.VISIBLE);
			_clerkNumber.setText(_transaction.getClerkNum());
			_clerkNumber.setEnabled(false);
			_clerkNumber.setFocusable(false);
		} else
		{
			((View) _clerkNumber.getParent()).setVisibility(View.GONE);
		}
		if (!_transaction.getInvoiceNum().equals(""))
		{
			((View) _invoiceNumber.getParent()).setVisibility(View.VISIBLE);
			_invoiceNumber.setText(_transaction.getInvoiceNum());
			_invoiceNumber.setEnabled(false);
			_invoiceNumber.setFocusable(false);
		} else
		{
			((View) _invoiceNumber.getParent()).setVisibility(View.GONE);
		}
		if (!_transaction.getTaxAmount().equals(""))
		{
			((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
			_taxAmount.setText(_transaction.getTaxAmount());
			_taxAmount.setEnabled(false);
			_taxAmount.setFocusable(false);
		} else
		{
			((View) _taxAmount.getParent()).setVisibility(View.GONE);
		}
		if (!_transaction.getTipAmount().equals(""))
		{
			((View) _tipAmount.getParent()).setVisibility(View.VISIBLE);
			_tipAmount.setText(_transaction.getTipAmount());
			_tipAmount.setEnabled(false);
		} else
		{
			((View) _tipAmount.getParent()).setVisibility(View.GONE);
		}
		calculateAmounts(_saleAmount);
	}

	/**
	 * Charge and Refund use the standard layout; BalanceInquiry and Deactivate carry no amount, so
	 * the sale, subtotal and total rows are hidden; any other type keeps the layout from the XML.
	 */
	private void doPrivateLayout()
	{
		
		if (_transaction.getTransactionType().equals("Charge") || _transaction.getTransactionType().equals("Refund"))
		{
			doLayout();
		} else if (_transaction.getTransactionType().equals("BalanceInquiry")
				|| _transaction.getTransactionType().equals("Deactivate"))
		{
			((View) _saleAmount.getParent()).setVisibility(View.GONE);
			((View) _subTotal.getParent()).setVisibility(View.GONE);
			((View) _grandTotal.getParent()).setVisibility(View.GONE);
		}
	}
	
	//****************************************************************
	private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener(){
		// Tax spinner: copies the chosen entry's percent into the percent field and recalculates.
		// Tip spinner: positions 0 to 3 set 5, 10, 15 or 20 percent and lock the tip amount;
		// position 4 zeros both and unlocks the amount for a custom tip, and calculateAmounts then
		// keeps the typed amount.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			if ( parent.equals(_taxSelector) ) 
			{
				_taxPercent.setText( _SPTaxes.get(position).getTaxPercent() );
				calculateAmounts( _taxSelector );
			}
			
			
			if ( parent.equals(_pickTipPercent) ) 
			{
				switch(position){
				case 0: //5%
					_tipPercent.setText(Utils.formatCurrency(5));
					_tipAmount.setEnabled(false);
					calculateAmounts(_tipPercent);
					break;
				case 1: //10%
					_tipPercent.setText(Utils.formatCurrency(10));
					_tipAmount.setEnabled(false);
					calculateAmounts(_tipPercent);
					break;
				case 2: //15%
					_tipPercent.setText(Utils.formatCurrency(15));
					_tipAmount.setEnabled(false);
					calculateAmounts(_tipPercent);
					break;
				case 3:	//20%
					_tipPercent.setText(Utils.formatCurrency(20));
					_tipAmount.setEnabled(false);
					calculateAmounts(_tipPercent);
					break;
				case 4: //Enter custom tip
					_tipPercent.setText(Utils.formatCurrency(0));
					_tipAmount.setText(Utils.formatCurrency(0));
					_tipAmount.setEnabled(true);
					calculateAmounts(_tipPercent);
					break;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	//****************************************************************
	@Override
	public void onTextUpdated(View v)
	{
		// External transactions keep their supplied amounts, so edits do not trigger a
		// recalculation.
		if (!_isExternal)
		{
			calculateAmounts(v);
		}
	}

	/**
	 * Recalculates sale, tax, subtotal, tip and grand total in that order, because each later
	 * figure reads what the earlier step stored in _transaction; calls for any view other than the
	 * listed amount fields and spinners do nothing.
	 */
	protected void calculateAmounts(View field)
	{
		if (field == _saleAmount || field == _saleQuantity || field == _taxAmount || field == _tipAmount
				|| field == _tipPercent || field == _taxPercent || field == _pickTipPercent || field == _taxSelector)
		{
			String saleAmount = _saleAmount.getText().toString();
			if (Globals.isSettingOn(this, "QuantityPrompt"))
			{
				// The sale text goes through Double.parseDouble here, so it must hold a plain
				// number. Example with two decimals: "12.50" gives 1250, and a quantity of 3 makes
				// the sale 3750 minor units.
				_singleSaleAmount = (int) Math.round(Double.parseDouble(saleAmount)
						* (int) Math.pow(10, Globals.numberOfDecimals));
				if (_saleQuantity.isShown())
				{
					saleAmount = Utils.formatCurrency(_singleSaleAmount
							* Integer.parseInt(_saleQuantity.getText().toString()));
				}
			}
			int saleAmountDouble = (int) Math.round(Utils.parseDouble(saleAmount)
					* (int) Math.pow(10, Globals.numberOfDecimals));

			_transaction.setSaleAmount(saleAmount);

			if (Globals.isSettingOn(this, "TaxPrompt"))
			{
				String taxPercent = _taxPercent.getText().toString();
				double taxPercentDouble = Utils.parseDouble(taxPercent) / 100.0;
				
				String taxAmount = Utils.formatCurrency(0);
				
				
				// A zero percent means the typed tax amount is used, except under the brand
				// excluded here, which always computes from the percent.
				if (taxPercentDouble == 0f && !Globals.brand.equalsIgnoreCase("SetPay"))
				{
					taxAmount = _taxAmount.getText().toString();
				} 
				else
				{
					if(!Globals.brand.equals("RBM")){
						// Tax is included in the sale amount
						taxPercentDouble = taxPercentDouble * 100.0;
						// Tax is taken out of a tax-inclusive sale: 1080 minor units at 8 percent
						// gives round(1080 * 8 / 108) = 80, and the taxed-amount field shows the
						// full sale.
						int taxAmountInt = (int) Math
								.round(saleAmountDouble * taxPercentDouble / (100.0 + taxPercentDouble));
						taxAmount = Utils.formatCurrency(taxAmountInt);
						_taxAmount.setText(taxAmount);
						
						String taxedAmount = Utils.formatCurrency(saleAmount);
						_taxedAmount.setText(taxedAmount);
						
					} else {
						// For this brand the net amount is sale / (1 + rate): 1080 at 8 percent
						// gives 1000 net and 80 tax, and the net goes into the taxed-amount field
						// only when TaxPromptTextIndex is 0.
						int taxedAmountInt = (int) Math.round(saleAmountDouble / (1f + taxPercentDouble));
						taxAmount = Utils.formatCurrency(saleAmountDouble - taxedAmountInt);
						_taxAmount.setText(taxAmount);
		
						String taxedAmount = Utils.formatCurrency(taxedAmountInt);
						int taxPromptTextIndex = Integer.parseInt(Globals.getSetting(this, "TaxPromptTextIndex"));
						switch (taxPromptTextIndex) {
						case 0: // Taxed Amount
							_taxedAmount.setText(taxedAmount);
							break;
						case 1: // Tax Percent
							break;
		
						case 2: // Tax Amount
							break;
						}
					}
				}
				_transaction.setTaxAmount(taxAmount);
			} else
			{
				_transaction.setTaxAmount("");
			}
			// Subtotal is derived before the tip and the grand total after it, so the tip can be
			// based on the stored sale and tax.
			_transaction.calculateSubTotal();

			if (_tipAmount.isShown())
			{
				String tipAmount = Utils.formatCurrency(0);
				int tipEntryMode = Globals.getSettingInt(this, "TipEntryModeIndex");
				
				if (tipEntryMode != 0)
				{
					String tipPercent = _tipPercent.getText().toString();
					Double tipPercentDouble = Utils.parseDouble(tipPercent);
					// Percents of 1 or more are divided by 100, so "15" becomes 0.15; smaller
					// values are used as fractions already, so "0.50" means half the base.
					if (tipPercentDouble >= 1f)
					{
						tipPercentDouble /= 100f;
					}
					// A zero percent keeps the typed tip, except when the percent field itself
					// triggered the call, as after choosing the custom tip, where the tip is
					// recomputed as zero.
					if (tipPercentDouble.doubleValue() == 0f && field != _tipPercent)
					{
						tipAmount = _tipAmount.getText().toString();
					} 
					else
					{
						int saleTotal;
						if (_transaction.getSaleAmount().equals(""))
						{
							saleTotal = 0;
						} else
						{
							saleTotal = (int) Math.round(Double.parseDouble(_transaction.getSaleAmount().toString())
									* (int) Math.pow(10, Globals.numberOfDecimals));
						}
						double taxAmount;
						if (Globals.taxIncludedInSaleAmount)
						{
							if (_transaction.getTaxAmount().equals(""))
							{
								taxAmount = 0;
							} else
							{
								taxAmount = (int) Math.round(Double.parseDouble(_transaction.getTaxAmount().toString())
										* (int) Math.pow(10, Globals.numberOfDecimals));
							}
							// When tax is included in the sale, the tip base leaves the tax out:
							// sale 1080, tax 80 and 15 percent give a tip of 150; the tax is
							// subtracted only when it is smaller than the sale.
							saleTotal = (int) ((saleTotal > taxAmount) ? saleTotal - taxAmount : saleTotal);
						}
						int tipAmountInt = (int) Math.round(saleTotal * tipPercentDouble.doubleValue());
						tipAmount = Utils.formatCurrency(tipAmountInt);
						_tipAmount.setText(tipAmount);
						_transaction.setTipAmount(tipAmount);
					}
				} else
				{
					tipAmount = _tipAmount.getText().toString();
				}
				_transaction.setTipAmount(tipAmount);
			}
			_transaction.calculateGrandTotal();

			// With quantity in use the sale field goes back to the per-item price, while the
			// transaction keeps price times quantity.
			_saleAmount.setText(Globals.isSettingOn(this, "QuantityPrompt") && _saleQuantity.isShown()
					? Utils.formatCurrency(_singleSaleAmount) : Utils.formatCurrency(_transaction.getSaleAmount()));
			if (_taxAmount.isShown())
			{
				_taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount()));
			}
			_subTotal.setText(Utils.formatCurrency(_transaction.getSubTotal()));
			_grandTotal.setText(Utils.formatCurrency(_transaction.getGrandTotal()));
			
		}
	}

	/**
	 * Runs checks in order and stops at the first failure with an alert or toast: device
	 * connected, a fresh recalculation, a non-zero total (except for balance inquiry and
	 * deactivate), the limits for the transaction type, reference numbers when the integration
	 * setting is on, a payment count, and finally the subclass checks.
	 */
	protected boolean validateFields()
	{
		PeripheralDevice device = DeviceUtils.getSwiper();
		if (device==null || !device.isConnected()) {
			Toast.makeText(this, mRes.getString(R.string.connect_emv_device), Toast.LENGTH_SHORT).show();
			return false;
		}

		calculateAmounts(_saleAmount);
		if (!_transaction.getTransactionType().equals("BalanceInquiry")
				&& !_transaction.getTransactionType().equals("Deactivate")
				&& _grandTotal.getText().toString().equals(Utils.formatCurrency(0)))
		{
			Utils.alert(mRes.getString(R.string.Invalid_Amount_Value), this);
			_saleAmount.requestFocus();
			
			return false;
		}

		if (Globals.brand.equals("RBM"))
		{
			// fall through
		}
		if (_transaction.getTransactionType().equals("Sale") || _transaction.getTransactionType().equals("Force")
				|| _transaction.getTransactionType().equals("Charge"))
		{
			// Limits come from settings scaled to minor units, e.g. a SaleHALO of "500" with two
			// decimals is 50000; a grand total of "612.00" (61200) is then rejected. A HALO of 0
			// turns off that check, while the min and max limits always apply.
			int returnHalo = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "SaleHALO"))
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			int minAmount  = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "trnasctionMinAmount"))
					* (int) Math.pow(10, Globals.numberOfDecimals));

			int maxAmount  = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "trnasctionMaxAmount"))
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			int maxSaleAmount = (int) Math.round(Double.parseDouble(_grandTotal.getText().toString())
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			if (returnHalo != 0 && maxSaleAmount > returnHalo)
			{
				Utils.alert(mRes.getString(R.string.Exceeded_Sale_Value),this);
				return false;
			}
			
			if( maxSaleAmount < minAmount ){
				Utils.alert(mRes.getString(R.string.under_trans_limit), this);
				return false;
			}
			
			if( maxSaleAmount > maxAmount ){
				Utils.alert(mRes.getString(R.string.exceed_trans_limit), this);
				return false;
			}

		} else if (_transaction.getTransactionType().equals("Return") || _transaction.getTransactionType().equals("Refund"))
		{
			int returnHalo = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "ReturnHALO"))
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			int minAmount  = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "trnasctionMinAmount"))
					* (int) Math.pow(10, Globals.numberOfDecimals));

			int maxAmount  = (int) Math.round(Double.parseDouble(Globals.getSetting(this, "trnasctionMaxAmount"))
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			int maxSaleAmount = (int) Math.round(Double.parseDouble(_grandTotal.getText().toString())
					* (int) Math.pow(10, Globals.numberOfDecimals));
			
			if (returnHalo != 0 && maxSaleAmount > returnHalo)
			{
				Utils.alert(mRes.getString(R.string.Exceeded_Return_Value),this);
				return false;
			}
			
			if( maxSaleAmount < minAmount ){
				Utils.alert(mRes.getString(R.string.under_trans_limit), this);
				return false;
			}
			
			if( maxSaleAmount > maxAmount ){
				Utils.alert(mRes.getString(R.string.exceed_trans_limit), this);
				return false;
			}
		}

		if (Globals.isSettingOn(this,"QuickbooksIntegration"))
		{
			// With the integration setting on, at least one of customer number and invoice number
			// must be filled in.
			if(_customerNumber == null || _invoiceNumber == null){
				Utils.alert(mRes.getString(R.string.QB_On_Warning), this);
				return false;
			}
			else if((_customerNumber.getText().toString().equals("")) && (_invoiceNumber.getText().toString().equals(""))){
				Utils.alert(mRes.getString(R.string.QB_Req_Warning), this);
				return false;
			}
			
		}
		
		// Only present for Sale under the numeric-input brand; an empty payment count blocks
		// submission.
		if (_numPayments != null && _numPayments.getText().toString().equals(""))
		{
			Utils.alert(mRes.getString(R.string.Enter_Number_Of_Payments), this);
			_numPayments.setFocusable(true);
			return false;
		}

		return validateTenderSpecificFields();
	}

	/**
	 * Copies the form into the transaction every time, but starts processing only when nothing is
	 * already running; isProcessing is cleared again in onActivityResult. EMV request data picks
	 * the EMV request code.
	 */
	protected void processSubmit()
	{
		setup_transaction();
		if (!isProcessing)
		{
			isProcessing = true;
			Intent intent = new Intent(this, TransactionProcessingDialogActivity.class);
			intent.putExtra("transaction", _transaction.toString());
			startActivityForResult(intent, 
					_transaction.getEMVRequestData() != null && _transaction.getEMVRequestData().length() > 0 ? 
							REQUEST_PROCESS_EMV_TRANSACTION : REQUEST_PROCESS_TRANSACTION);
		}
	}

	/**
	 * Copies only the fields currently shown into the transaction, so hidden prompts keep whatever
	 * the transaction already held, then stamps time, merchant, terminal and device ids and lets
	 * the subclass add its own data last.
	 */
	protected void setup_transaction()
	{
		_transaction.setDateAndTime(Utils.getDateTime());
		_transaction.setMerchantId(Globals.getSetting(this, "MerchantId"));
		_transaction.setTerminalId(Globals.getSetting(this, "TerminalId"));
		_transaction.setPosDevId(Globals.getSetting(this, "Identification"));
		if (_customerNumber.isShown())
		{
			_transaction.setCustomerNum(_customerNumber.getText().toString());
		}

		if (_clerkNumber.isShown())
		{
			_transaction.setClerkNum(_clerkNumber.getText().toString());
			_transaction.setClerkNumPrompt(Utils.getClerkNumberText(this,
					Globals.getSettingInt(this, "ClerkNumberPromptTextIndex")));
		}
		if (_invoiceNumber.isShown())
		{
			_transaction.setInvoiceNum(_invoiceNumber.getText().toString());
			_transaction.setInvoiceNumPrompt(Utils.getInvoiceNumberText(this,
					Globals.getSettingInt(this, "InvoiceNumberPromptTextIndex")));
		}
		if(_saleQuantity.isShown())
		{
			_transaction.setItemAmount(Globals.getSetting(this, "DefaultAmount"));
			_transaction.setItemQuantity(Integer.parseInt(_saleQuantity.getText().toString()));
		}

		_transaction.setSaleAmount(_saleAmount.getText().toString());
		if (_taxAmount.isShown())
		{
			_transaction.setTaxAmount(_taxAmount.getText().toString());
		}
		if (_taxedAmount.isShown()) // RBM Only
		{
			_transaction.setTaxedAmount(_taxedAmount.getText().toString());
		}
		_transaction.setSubTotal(_subTotal.getText().toString());
		
		_transaction.setGrandTotal(_grandTotal.getText().toString());

		// A Force completes an earlier authorization, so the original type is recorded as "Auth
		// Only" with the current total as the original amount.
		if (_transaction.getTransactionType().equals("Force"))
		{
			_transaction.setOrigTransactionType("Auth Only");
			_transaction.setOrigGrandTotal(_grandTotal.getText().toString());
		}

		if (Globals.isSettingOn(this, "Gps"))
		{
			_transaction.setLongitude(Globals.gps.getLongitude());
			_transaction.setLatitude(Globals.gps.getLatitude());
		}
		if (_numPayments != null)
		{
			// A payment count makes the transaction recurring, with frequency fixed at "1".
			_transaction.setRecurringNumberOfPayments(_numPayments.getText().toString());
			_transaction.setRecurringFrequency("1");
		}
		setupTenderSpecificTransaction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the processing result: loads the returned transaction, clears the stored pending
		// transaction unless it must be kept, and if one is still pending sends a reversal
		// inquiry, ending with onFinishedClick once nothing is left to reverse.
		switch (requestCode) {
		case REQUEST_PROCESS_TRANSACTION: {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String tranString = extras.getString("transaction");
					if (tranString != null) {
						_transaction.loadString(tranString);
					}
				}
				_userCanceled = data.getBooleanExtra("user_cancel", false);
			}

			if (Globals.brand.equals("RBM") || Globals.brand.equals("SetPay")) {
				// Under the two brands named here, a transaction with no response or cancelled by
				// the user stays pending, so the next step sends a reversal for it.
				if (_transaction != null && (_transaction.isNoResponse() || _userCanceled)) {
					shouldClearPending = false;
				}
			}

			if (shouldClearPending) {
				Globals.clearPendingTransaction(this);
			}
			shouldClearPending = true;
			Transaction pendingTransaction = Globals.getPendingTransaction(this);
			if (pendingTransaction != null) {
				if (Globals.DEBUG) {
					Log.d(BaseTransactionActivity.class.getName(), "Reversing Transaction");
				}
				Intent intent = new Intent(this, TransactionProcessingDialogActivity.class);
				// Original type and total are copied before the type is overwritten with
				// "Inquiry", so the reversal still carries what it reverses; flag "V" and a fresh
				// timestamp go with it.
				pendingTransaction.setOrigTransactionType(pendingTransaction.getTransactionType());
				pendingTransaction.setOrigGrandTotal(pendingTransaction.getGrandTotal());

				pendingTransaction.setTransactionType("Inquiry");
				pendingTransaction.setInquiryFlag("V");
				pendingTransaction.setDateAndTime(Utils.getDateTime());
				intent.putExtra("transaction", pendingTransaction.toString());
				startActivityForResult(intent, REQUEST_REVERSE_TRANSACTION);
			} else {
				onFinishedClick();
				isProcessing = false;
			}
			break;
		}
		// The reversal's own result is not examined; the screen finishes and accepts a new
		// submission.
		case REQUEST_REVERSE_TRANSACTION: {
			onFinishedClick();
			isProcessing = false;
			break;
		}
	}
	}

	/**
	 * Stops the swipe listener and closes the screen; result code 23 is set only when the activity
	 * was not launched through an intent.
	 */
	public void onClose()
	{
		Log.d(TAG, "onclose");
		DeviceUtils.cancelSwipeListener();
		if(!_isLaunchedThroughIntent)
			setResult(23);
		finish();
	}

	@Override 
	protected void onSaveInstanceState (Bundle outState)
	{
		// Saves the transaction plus each field's text, enabled flag and parent visibility so
		// onRestoreInstanceState can rebuild the form as the user left it; subclass state is
		// appended last.
		outState.putString("transaction", _transaction.toString());
		outState.putString("_customerNumber", _customerNumber.getText().toString());
		outState.putBoolean("_customerNumberEnabled", _customerNumber.isEnabled());
		outState.putInt("_customerNumberVisibility", ((View) _customerNumber.getParent()).getVisibility());
		outState.putString("_clerkNumber", _clerkNumber.getText().toString());
		outState.putBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled());
		outState.putInt("_clerkNumberVisibility", ((View) _clerkNumber.getParent()).getVisibility());
		outState.putString("_invoiceNumber", _invoiceNumber.getText().toString());
		outState.putBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled());
		outState.putInt("_invoiceNumberVisibility", ((View) _invoiceNumber.getParent()).getVisibility());
		outState.putString("_saleQuantity", _saleQuantity.getText().toString());
		outState.putInt("_saleQuantityVisibility", ((View) _saleQuantity.getParent()).getVisibility());
		// Only a positive per-item price is stored; on restore a missing key reads as 0.
		if (_singleSaleAmount > 0)
		{
			outState.putInt("_singleSaleAmount", _singleSaleAmount);
		}
		outState.putString("_saleAmount", _saleAmount.getText().toString());
		outState.putBoolean("_saleAmountEnabled", _saleAmount.isEnabled());
		outState.putString("_taxAmount", _taxAmount.getText().toString());
		outState.putBoolean("_taxAmountEnabled", _taxAmount.isEnabled());
		outState.putInt("_taxAmountVisibility", ((View) _taxAmount.getParent()).getVisibility());
		outState.putString("_taxPercent", _taxPercent.getText().toString());
		outState.putInt("_taxPercentVisibility", ((View) _taxPercent.getParent()).getVisibility());
		outState.putString("_subTotal",_subTotal.getText().toString());
		outState.putString("_tipAmount", _tipAmount.getText().toString());
		outState.putBoolean("_tipAmountEnabled", _tipAmount.isEnabled());
		outState.putInt("_tipAmountVisibility", ((View) _tipAmount.getParent()).getVisibility());
		outState.putString("_tipPercent", _tipPercent.getText().toString());
		outState.putBoolean("_tipPercentEnabled", _tipPercent.isEnabled());
		outState.putInt("_tipPercentVisibility", ((View) _tipPercent.getParent()).getVisibility());
		outState.putInt("_pickTipPercent", _pickTipPercent.getSelectedItemPosition());
		outState.putInt("_pickTipPercentVisibility", ((View) _pickTipPercent.getParent()).getVisibility());
		outState.putString("_grandTotal", _grandTotal.getText().toString());
		outState.putBoolean("_isExternal", _isExternal);
		onSaveTenderSpecificInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		if (inState != null)
		{
			// Each value falls back to the field's current state when its key is missing; the
			// saved enabled flag sets both enabled and focusable.
			_customerNumber.setText(inState.getString("_customerNumber") != null ? inState.getString("_customerNumber")
					: "");
			_customerNumber.setEnabled(inState.getBoolean("_customerNumberEnabled", _customerNumber.isEnabled()));
			_customerNumber.setFocusable(inState.getBoolean("_customerNumberEnabled", _customerNumber.isEnabled()));
			((View) _customerNumber.getParent()).setVisibility(inState.getInt("_customerNumberVisibility",
					((View) _customerNumber.getParent()).getVisibility()));
			_clerkNumber.setText(inState.getString("_clerkNumber") != null ? inState.getString("_clerkNumber") : "");
			_clerkNumber.setEnabled(inState.getBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled()));
			_clerkNumber.setFocusable(inState.getBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled()));
			((View) _clerkNumber.getParent()).setVisibility(inState.getInt("_clerkNumberVisibility",
					((View) _clerkNumber.getParent()).getVisibility()));
			_invoiceNumber.setText(inState.getString("_invoiceNumber") != null ? inState.getString("_invoiceNumber")
					: "");
			_invoiceNumber.setEnabled(inState.getBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled()));
			_invoiceNumber.setFocusable(inState.getBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled()));
			((View) _invoiceNumber.getParent()).setVisibility(inState.getInt("_invoiceNumberVisibility",
					((View) _invoiceNumber.getParent()).getVisibility()));
			_saleQuantity.setText(inState.getString("_saleQuantity") != null ? inState.getString("_saleQuantity") : "");
			((View) _saleQuantity.getParent()).setVisibility(inState.getInt("_saleQuantityVisibility",
					((View) _saleQuantity.getParent()).getVisibility()));
			_singleSaleAmount = inState.getInt("_singleSaleAmount");
			_saleAmount.setText(inState.getString("_saleAmount") != null ? inState.getString("_saleAmount") : "");
			_saleAmount.setEnabled(inState.getBoolean("_saleAmountEnabled", _saleAmount.isEnabled()));
			_saleAmount.setFocusable(inState.getBoolean("_saleAmountEnabled", _saleAmount.isEnabled()));
			_taxAmount.setText(inState.getString("_taxAmount") != null ? inState.getString("_taxAmount") : "");
			_taxAmount.setEnabled(inState.getBoolean("_taxAmountEnabled", _taxAmount.isEnabled()));
			_taxAmount.setFocusable(inState.getBoolean("_taxAmountEnabled", _taxAmount.isEnabled()));
			((View) _taxAmount.getParent()).setVisibility(inState.getInt("_taxAmountVisibility",
					((View) _taxAmount.getParent()).getVisibility()));
			_taxPercent.setText(inState.getString("_taxPercent") != null ? inState.getString("_taxPercent") : "");
			((View) _taxPercent.getParent()).setVisibility(inState.getInt("_taxPercentVisibility",
					((View) _taxPercent.getParent()).getVisibility()));
			_subTotal.setText(inState.getString("_subTotal") != null ? inState.getString("_subTotal") : "");
			_tipAmount.setText(inState.getString("_tipAmount") != null ? inState.getString("_tipAmount") : "");
			_tipAmount.setEnabled(inState.getBoolean("_tipAmountEnabled",_tipAmount.isEnabled()));
			_tipAmount.setFocusable(inState.getBoolean("_tipAmountEnabled", _tipAmount.isEnabled()));
			((View) _tipAmount.getParent()).setVisibility(inState.getInt("_tipAmountVisibility",
					((View) _tipAmount.getParent()).getVisibility()));
			_tipPercent.setText(inState.getString("_tipPercent") != null ? inState.getString("_tipPercent") : "");
			_tipPercent.setEnabled(inState.getBoolean("_tipPercentEnabled", _tipPercent.isEnabled()));
			_tipPercent.setFocusable(inState.getBoolean("_tipPercentEnabled", _tipPercent.isEnabled()));
			((View) _tipPercent.getParent()).setVisibility(inState.getInt("_tipPercentVisibility",
					((View) _tipPercent.getParent()).getVisibility()));
			_pickTipPercent.setSelection(inState.getInt("_pickTipPercent", _pickTipPercent.getSelectedItemPosition()));
			((View) _pickTipPercent.getParent()).setVisibility(inState.getInt("_pickTipPercentVisibility",
					((View) _pickTipPercent.getParent()).getVisibility()));
			_grandTotal.setText(inState.getString("_grandTotal") != null ? inState.getString("_grandTotal") : "");
			_isExternal = inState.getBoolean("_isExternal", _isExternal);
			onRestoreTenderSpecificInstanceState(inState);
		}
	}

	//=Listener ===============================================================
	protected boolean	isProcessing	= false;
	/**
	 * Submit runs the full validation and submits only when every check passes.
	 */
	private View.OnClickListener	submit_listener	= new View.OnClickListener()
													{
														public void onClick(View view)
														{
															if (validateFields())
															{
																processSubmit();
															}
														}
													};

	/**
	 * Cancel first sets RESULT_CANCELED, which onClose may replace with 23; for that one swiper
	 * type it also sends an abort command to the device before closing.
	 */
	private View.OnClickListener	cancel_listener	= new View.OnClickListener()
													{
														public void onClick(View view)
														{
															setResult(RESULT_CANCELED);
															if(DeviceUtils.getSwiper() instanceof MiuraManager) {
																DeviceUtils.getSwiper().sendAbortCommand();
															}
															onClose();
														}
													};

	//=ABSTRACT ==============================================================
	protected abstract void onSaveTenderSpecificInstanceState(Bundle outState);

	/**
	 * Restores the subclass fields saved by onSaveTenderSpecificInstanceState, at the end of the
	 * base restore.
	 */
	protected abstract void onRestoreTenderSpecificInstanceState(Bundle inState);

	/**
	 * Binds subclass views; called by addTenderSpecificFields after the subclass layout has been
	 * inserted.
	 */
	protected abstract void loadTenderSpecificVariables();

	/**
	 * Applies the subclass layout rules; called after the variables are loaded and again by
	 * refreshLayout.
	 */
	protected abstract void doTenderSpecificLayout();

	/**
	 * Subclass checks, run only after every base check has passed; its result is the result of
	 * validateFields.
	 */
	protected abstract boolean validateTenderSpecificFields();

	/**
	 * Adds subclass data to the transaction as the last step of setup_transaction, before it is
	 * sent.
	 */
	protected abstract void setupTenderSpecificTransaction();

	/**
	 * Called once processing and any reversal have finished, before isProcessing is cleared.
	 */
	protected abstract void onFinishedClick();
}
