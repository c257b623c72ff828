/*
 * Builds the shared entry screen for a payment transaction. onCreate takes the Transaction from
 * the launching intent or from saved state, binds the common prompt and amount fields, and picks
 * an external, private or normal layout. Each edit to the quantity, amount, tax or tip fields goes
 * through onTextUpdated into calculateAmounts, which writes sale, tax, tip, subtotal and grand
 * total into the shared Transaction and back onto the screen. On submit, validateFields recomputes
 * and checks the totals, setup_transaction copies the visible fields and settings into the
 * Transaction, and processSubmit sends its string form to TransactionProcessingDialogActivity.
 * Subclasses add their own views, checks, fields, finish handling and saved state through the
 * abstract hooks, which this class calls at fixed points in that flow.
 */
package com.belberen.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.base.R;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.MiuraManager;

/********************************************************************************
* {@link BaseTransactionActivity}:  This is a base activity for a transaction.
*   This base activity contains all of the elements that are common for any
*   transaction to include: save instance state, on finish, validate fields, etc.
*
*********************************************************************************/
public abstract class BaseTransactionActivity extends CustomActivity implements OnTextUpdateListener {
    
    /*****************************************************************
    * Variables
    ******************************************************************/
    protected Transaction _transaction;
    /**
     * Request codes for startActivityForResult. processSubmit uses the second one when the
     * transaction carries EMV request data and the first one otherwise, and onActivityResult acts
     * only on the first.
     */
    protected static final int REQUEST_PROCESS_TRANSACTION = 100;
    protected static final int REQUEST_PROCESS_EMV_TRANSACTION = 101;
    
    // Views
    private Button SpainReturn;
    private Button SpainSale;
    protected EditText _customerNumber;
    protected EditText _clerkNumber;
    protected EditText _invoiceNumber;
    protected NumberEditText _saleQuantity;
    /**
     * Price of one item in integer minor units, derived from the DefaultAmount setting when the
     * quantity prompt is on. calculateAmounts multiplies it by the quantity. It stays 0 when no
     * quantity prompt is shown.
     */
    protected int _singleSaleAmount = 0;
    protected AmountEditText _saleAmount;
    protected AmountEditText _taxAmount;
    protected AmountEditText _taxPercent;
    protected AmountEditText _taxedAmount;
    protected EditText _subTotal;
    protected AmountEditText _tipAmount;
    protected AmountEditText _tipPercent;
    protected Spinner _pickTipPercent;
    protected EditText _grandTotal;
    protected EditText _numPayments;
    /**
     * True when the intent marks the transaction as external. The amounts then come from the sent
     * transaction and are locked, and onTextUpdated stops recalculating on edits.
     */
    protected boolean _isExternal = false;
        
    // Dialogs
    protected static final int DIALOG_TENDERSPECIFIC_START = 3;
    
    /**
     * Cached in onCreate before loadVariables, which needs it to fill the tip spinner with
     * strings.
     */
    protected Resources mRes;
    
    // Other
    protected boolean shouldClearPending = true;

    
    /*****************************************************************
    * Override Methods
    ******************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content view, so it must run before any findViewById below. Otherwise
        // loadVariables would get null views.
        Globals.setCustomTheme(this, R.string.Transaction, R.layout.base_transaction_activity, true);
        mRes = this.getResources();
        
        // A fresh Transaction is made on every creation. It is then filled either from the intent
        // or from saved state, so no values carry over from an earlier instance.
        _transaction = new Transaction();
        
        boolean isPrivate = false;
        // A first launch reads the intent, while a recreation reads the saved Bundle. Only a first
        // launch assigns a new transaction ID.
        if(savedInstanceState == null) {
            Bundle b = getIntent().getExtras();
            // Without extras there is no transaction type to work from, so the activity logs and
            // finishes, and the return skips the layout code that would touch unset data.
            if( b == null ) {
                errorInit();         
                return;
            }
            // A missing key reads as false, so only intents that set the flag get the external
            // layout.
            _isExternal = b.getBoolean("isExternal");
            String sentTransaction = b.getString("transaction");
            // A serialized transaction in the intent takes priority. Its type and amounts come
            // from that string, and the transactionType and isPrivate extras are ignored.
            if( sentTransaction != null ) {
                _transaction.loadString(sentTransaction);
            } else {
                // Initialize transaction: Cannot proceed without transaction type params
                int transactionType = b.getInt("transactionType");
                // getInt returns 0 when the key is missing, so a type of 0 means the caller sent
                // no type, and the screen is closed.
                if( transactionType == 0 ) {         
                    errorInit();
                    return;
                }
                // The private flag picks which type-string table maps the integer type. It also
                // routes layout to doPrivateLayout further down.
                isPrivate = b.getBoolean("isPrivate");
                if( isPrivate ) {
                    _transaction.setTransactionType(CreditCardCommon.getPrivateTransactionTypeString(transactionType));
                } else {
                    _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(transactionType));
                }
                // Sale amount may or may not be known at this point, but put it in if it is
                String sale_amount = b.getString("saleAmount");
                if( sale_amount != null ) {
                    _transaction.setSaleAmount(sale_amount);
                }
            }
            
            // Setup transaction ID for all transactions
            _transaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(this, "SequenceNumber")));
        } else {
            // On recreation the transaction is restored from saved state. _isExternal and the
            // private flag are restored here so the matching layout runs. The field contents are
            // restored later, in onRestoreInstanceState, which Android calls after onCreate.
            _transaction.loadString(savedInstanceState.getString("transaction"));
            // The saved flag wins; the value from the field initializer is only a fallback when
            // the key is absent.
            _isExternal = savedInstanceState.getBoolean("_isExternal", _isExternal);
            Bundle b = getIntent().getExtras();
            // Rebuilds the private flag the way the first-launch branch sets it: true only when
            // extras exist, carry no serialized transaction, and have isPrivate set.
            isPrivate = b != null && b.getString("transaction") == null && b.getBoolean("isPrivate");
        }
        
        // Set extra layout features depending on what type of transaction it is
        TextView transactionTypeLabel = (TextView) findViewById(R.id.title);
        // Layouts that have their own title view show the type there; otherwise the window title
        // is used.
        if( transactionTypeLabel != null ) {
            transactionTypeLabel.setText(_transaction.getTransactionType());
        } else {
            setTitle(_transaction.getTransactionType());
        }
        // Views must be bound and listeners attached before any layout method, since every layout
        // method writes to these fields.
        loadVariables();
        // External takes priority over private, and private over the normal layout. A private
        // transaction marked external therefore gets the external layout.
        if( _isExternal ) {
            doExternalLayout();
        } else {
            if( isPrivate ) {
                doPrivateLayout();
            } else {
                doLayout();
            }
        }
        
        // Calculate amounts for fields
        calculateAmounts(_saleAmount);
        
        // Keeps the keyboard closed when the screen opens, even when a text field takes focus
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// Releases drawables under the root layout and the window background so the view tree can
    	// be freed, then asks the runtime to collect.
    	Utils.unbindDrawables(findViewById(R.id.base_relativeLayout));
    	Window v = getWindow();
    	if( v != null )
    		v.setBackgroundDrawable(null);
    	System.gc();
    }
    
    /**
     * Logs and finishes the activity. The return here only leaves this method, so callers in
     * onCreate must return as well.
     */
    private void errorInit() {
        Globals.logMessage(this, "Base Tranasction Intent not sent correctly");         
        finish();
        return;
    }
    
    /*****************************************************************
    * Non-Override Methods (defined in subclass)
    ******************************************************************/
    protected void addTenderSpecificFields(int resourceId) {
        // Inflated with no parent and then added by hand, so the root LinearLayout of resourceId
        // keeps its own size settings once it is placed in mainLayout.
        LinearLayout additionalContainer = (LinearLayout) LayoutInflater.from(this).inflate(resourceId, null);
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        // Index 0 puts the tender-specific block above every shared field in mainLayout.
        layout.addView(additionalContainer, 0);
        // Loading runs before layout so the subclass layout code finds its views already bound.
        loadTenderSpecificVariables();
        doTenderSpecificLayout();
    }
    
    /**
     * Binds every shared view and wires listeners. It runs before any layout choice, so all fields
     * exist, whether or not they end up visible.
     */
    private void loadVariables() {
        _customerNumber = (EditText)findViewById(R.id.customerNumber);
        // For the RBM brand the customer and invoice fields accept digits only.
        if( Globals.brand.equals("RBM") ) {
            _customerNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        
        _clerkNumber = (EditText)findViewById(R.id.clerkNumber);
        
        _invoiceNumber = (EditText)findViewById(R.id.invoiceNumber);
        if( Globals.brand.equals("RBM") ) {
            _invoiceNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        
        _saleQuantity = (NumberEditText) findViewById(R.id.saleQuantity);
        // Each field that registers this activity as listener sends its edits to onTextUpdated and
        // from there to calculateAmounts.
        _saleQuantity.setOnTextUpdateListener(this);
        
        _saleAmount = (AmountEditText)findViewById(R.id.amount);
        _saleAmount.setOnTextUpdateListener(this);
        
        _taxAmount = (AmountEditText)findViewById(R.id.taxAmount);
        _taxAmount.setOnTextUpdateListener(this);
        
        _taxPercent = (AmountEditText) findViewById(R.id.taxPercent);
        _taxPercent.setOnTextUpdateListener(this);
        
        _taxedAmount = (AmountEditText)findViewById(R.id.taxedAmount);
        
        _subTotal = (EditText)findViewById(R.id.subTotal);
        
        _tipAmount = (AmountEditText)findViewById(R.id.tipAmount);
        _tipAmount.setOnTextUpdateListener(this);
        
        _tipPercent = (AmountEditText)findViewById(R.id.tipPercent);
        _tipPercent.setOnTextUpdateListener(this);
        
        _pickTipPercent = (Spinner) findViewById(R.id.pickTipPercent);
        // Spinner entries are loaded in the order of PickTipChoicesText. item_selected_listener
        // maps positions 0 to 4 by that same order.
        ArrayAdapter<CharSequence> adapter_pickTipPercent = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_pickTipPercent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _pickTipPercent.setAdapter(adapter_pickTipPercent);
        for( int i = 0; i < SettingsConstants.PickTipChoicesText.length; i++ ) { 
            adapter_pickTipPercent.add(mRes.getString(SettingsConstants.PickTipChoicesText[i])); 
        }
        
        _grandTotal = (EditText)findViewById(R.id.grandTotal);
        
        // _numPayments is bound only for an RBM Sale and stays null otherwise. validateFields and
        // setup_transaction use that null to skip the payment count.
        if( (Globals.brand.equals("RBM")) && 
        		(_transaction.getTransactionType().equals("Sale") ) ) {
            _numPayments = (EditText)findViewById(R.id.paymentNum);
            View parent = ((View)_numPayments.getParent());
            parent.setVisibility(View.VISIBLE);
            
            // In debug builds the payment count is prefilled with 2.
            if( Globals.DEBUG ) {
                _numPayments.setText("2");
            }
        }
        
        // Submit and cancel are bound here for all layouts, including external and private.
        TextView submit_button = (TextView)findViewById(R.id.submit);
        submit_button.setOnClickListener(submit_listener);        
        TextView cancel_button = (TextView)findViewById(R.id.cancel);
        cancel_button.setOnClickListener(cancel_listener);
    }
    
    private void doLayout() {
        // Each prompt is shown only when its setting is on. The views start out hidden in the
        // layout, since this method only ever sets VISIBLE.
        boolean visQuantity = Globals.isSettingOn(this, "QuantityPrompt");
        boolean visCustomerNum = Globals.isSettingOn(this, "CustomerNumberPrompt");
        boolean visClerkNum = Globals.isSettingOn(this, "ClerkNumberPrompt");
        boolean visInvoiceNum = Globals.isSettingOn(this, "InvoiceNumberPrompt");
        boolean visTax = Globals.isSettingOn(this, "TaxPrompt");
        boolean visTip = Globals.isSettingOn(this, "TipPrompt");

        String transTypeString = _transaction.getTransactionType();
        // Returns and refunds never show a tip prompt, and they show tax only for the RBM brand.
        if( transTypeString.equals("Return") ||
            transTypeString.equals("Refund")) {
            
            if( !Globals.brand.equals("RBM") ) {
                visTax = false;
            }
            visTip = false;
        }
        
        if( visCustomerNum ) {
            ((View)_customerNumber.getParent()).setVisibility(View.VISIBLE);
        }
        
        if( visClerkNum ) {
            // The label text comes from clerkNumberChoicesText at the configured index, so the
            // setting must hold a valid index into that array.
            int prompt_index = Globals.getSettingInt(this, "ClerkNumberPromptTextIndex");
            ((TextView)findViewById(R.id.clerkNumberLbl)).setText(SettingsConstants.clerkNumberChoicesText[prompt_index]);
            // A clerk number on the signed-in user takes priority over the configured default.
            if( !Globals.currentUser.ClerkNumber.equals("") ) {
                _clerkNumber.setText(Globals.currentUser.ClerkNumber);
            } else {
                _clerkNumber.setText(Globals.getSetting(this, "ClerkNumberPromptDefaultValue"));
            }
            ((View)_clerkNumber.getParent()).setVisibility(View.VISIBLE);
        }
        
        if( visInvoiceNum ) {
            int prompt_index = Globals.getSettingInt(this, "InvoiceNumberPromptTextIndex");
            ((TextView)findViewById(R.id.invoiceNumberLbl)).setText(SettingsConstants.invoiceNumberChoicesText[prompt_index]);
            ((View)_invoiceNumber.getParent()).setVisibility(View.VISIBLE);
        }
        
        // A sale amount sent in the intent is locked, so the user cannot change what the caller
        // fixed.
        if( !_transaction.getSaleAmount().equals("") ) {
            _saleAmount.setEnabled(false);
            _saleAmount.setFocusable(false);
            _saleAmount.setText(Utils.formatCurrency(_transaction.getSaleAmount()));
        } else {
            String default_amount;
            default_amount = Utils.formatCurrency(0);
            if( _transaction.getTransactionType().equals("Sale") ||
                _transaction.getTransactionType().equals("Charge") ) {
                // Only Sale and Charge start from the DefaultAmount setting. Every other type
                // starts at a formatted zero.
                default_amount = Globals.getSetting(this, "DefaultAmount");
                if( visQuantity ) {
                    // With the quantity prompt, the default amount becomes a per-item price in
                    // minor units. With numberOfDecimals 2, "2.50" gives round(2.50 × 100) = 250.
                    // The amount field is locked because calculateAmounts derives it from quantity
                    // × price.
                    _singleSaleAmount = (int)Math.round(Double.parseDouble(default_amount) * (int)Math.pow(10, Globals.numberOfDecimals));
                    ((View)_saleQuantity.getParent()).setVisibility(View.VISIBLE);
                    _saleQuantity.setText("1");
                    _saleAmount.setEnabled(false);
                    _saleAmount.setFocusable(false);
                }
            }
            _saleAmount.setText(Utils.formatCurrency(default_amount));
        }
        // In debug builds the sale amount is forced to 200.00, overriding whatever was set above.
        if( Globals.DEBUG ) {
            _saleAmount.setText("200.00");
        }
        
        if( visTax ) {
            String tax_percent = Globals.getSetting(this, "TaxPercent");
            int tax_percent_number = 0;
            // A TaxPercent that does not parse is logged and leaves the number at 0, so the screen
            // falls back to tax entered by hand.
            try {
                tax_percent_number = (int)Math.round(Double.parseDouble(tax_percent) * (int)Math.pow(10, Globals.numberOfDecimals));
            } catch (Exception ex) {
                Globals.logMessage(this, mRes.getString(R.string.Invalid_Tax_Percent));
                ex.printStackTrace();
            }
            
            // A non-zero percent means tax is computed, so the tax and taxed-amount fields are
            // locked and the percent is shown.
            if( tax_percent_number != 0 ) {
                ((View)_taxPercent.getParent()).setVisibility(View.VISIBLE);
                _taxPercent.setText(Utils.formatCurrency(tax_percent));
                _taxAmount.setEnabled(false);
                _taxAmount.setFocusable(false);
                _taxedAmount.setEnabled(false);
                _taxedAmount.setFocusable(false);
            }
            
            ((View)_taxAmount.getParent()).setVisibility(View.VISIBLE);
            // The tax row is shown whether the percent is zero or not. With a zero percent the tax
            // field stays editable, and calculateAmounts keeps what the user types.
            _taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount()));
            int index = Globals.getSettingInt(this, "TaxPromptTextIndex");
            TextView taxLabel = (TextView) findViewById(R.id.taxAmountLbl);
            taxLabel.setText(SettingsConstants.taxChoicesText[index]);
            // A preset sale amount also locks the tax field, so amounts passed in stay fixed.
            if( !_transaction.getSaleAmount().equals("") ) {
                _taxAmount.setEnabled(false);
            }
            
            // Only the RBM brand with TaxPromptTextIndex 0 shows the taxed-amount row, which holds
            // the amount before tax.
            if(Globals.brand.equals("RBM")) {
                int taxPromptTextIndex = Integer.parseInt(Globals.getSetting(this, "TaxPromptTextIndex"));
                if(taxPromptTextIndex == 0) {
                    _taxedAmount.setText(Utils.formatCurrency(_transaction.getTaxedAmount()));
                    ((View)_taxedAmount.getParent()).setVisibility(View.VISIBLE);
                    
                    if( !_transaction.getSaleAmount().equals("") ) {
                        _taxedAmount.setEnabled(false);
                    }
                }
            }
        }
        
        // The subtotal is always set to zero here. Its row is shown only when the ShowSubtotal
        // setting is on.
        _subTotal.setText(Utils.formatCurrency(0));
        if( Globals.isSettingOn(this, "ShowSubtotal") ) {
            ((View)_subTotal.getParent()).setVisibility(View.VISIBLE);
        }
        
        if( visTip ) {
            // Tip mode 0 shows only an editable tip amount. Modes 1 and 3 show the percent field,
            // editable in mode 1 and locked in mode 3. Mode 2 shows the preset spinner. Every
            // non-zero mode locks the tip amount because calculateAmounts computes it.
            int tip_prompt_index = Globals.getSettingInt(this, "TipEntryModeIndex");
            String default_tip_percent = Globals.getSetting(this, "TipPercent");
            if( tip_prompt_index != 0 ) {
                ((TextView)findViewById(R.id.tipPercentLbl)).setText(mRes.getString(R.string.Tip_Percent_Symbol));
                _tipPercent.setText(Utils.formatCurrency(default_tip_percent));
                // The percent field is filled from the TipPercent setting before the mode branch,
                // so modes 1 and 3 start from the configured default.
                if( tip_prompt_index == 1 ) {
                    ((View)_tipPercent.getParent()).setVisibility(View.VISIBLE);
                } else if( tip_prompt_index == 3 ) {
                    _tipPercent.setEnabled(false);
                    _tipPercent.setFocusable(false);
                    ((View)_tipPercent.getParent()).setVisibility(View.VISIBLE);
                } else if( tip_prompt_index == 2 ) {
                    ((View)_pickTipPercent.getParent()).setVisibility(View.VISIBLE);
                    _pickTipPercent.setOnItemSelectedListener(item_selected_listener);
                    default_tip_percent = Utils.formatCurrency(10);
                }
                // In percent modes the tip amount is always computed, so it is locked against
                // direct edits.
                _tipAmount.setEnabled(false);
            }
            ((View)_tipAmount.getParent()).setVisibility(View.VISIBLE);
            _tipAmount.setText(Utils.formatCurrency(0));
        }

        // Starts at zero; onCreate calls calculateAmounts right after layout, which fills in the
        // real total.
        _grandTotal.setText(Utils.formatCurrency(0));
    }
    
    /**
     * Each value comes from the sent transaction and is locked. Fields whose value is empty are
     * hidden, so only what the caller supplied appears.
     */
    private void doExternalLayout() {
        _saleAmount.setText(_transaction.getSaleAmount());
        _saleAmount.setEnabled(false);
        _saleAmount.setFocusable(false);
        
        // Customer, clerk and invoice follow the same rule: show and lock when the transaction has
        // a value, and hide the row when it is empty.
        if( !_transaction.getCustomerNum().equals("") ) {
        	((View)_customerNumber.getParent()).setVisibility(View.VISIBLE);
            _customerNumber.setText(_transaction.getCustomerNum());
            _customerNumber.setEnabled(false);
            _customerNumber.setFocusable(false);
        } else {
        	((View)_customerNumber.getParent()).setVisibility(View.GONE);
        }
        
        if( !_transaction.getClerkNum().equals("") ) {
        	((View)_clerkNumber.getParent()).setVisibility(View.VISIBLE);
            _clerkNumber.setText(_transaction.getClerkNum());
            _clerkNumber.setEnabled(false);
            _clerkNumber.setFocusable(false);
        } else {
        	((View)_clerkNumber.getParent()).setVisibility(View.GONE);
        }
        
        if( !_transaction.getInvoiceNum().equals("") ) {
        	((View)_invoiceNumber.getParent()).setVisibility(View.VISIBLE);
            _invoiceNumber.setText(_transaction.getInvoiceNum());
            _invoiceNumber.setEnabled(false);
            _invoiceNumber.setFocusable(false);
        } else {
        	((View)_invoiceNumber.getParent()).setVisibility(View.GONE);
        }
        
        // A hidden tax row makes calculateAmounts skip the tax step and clear the tax amount,
        // because it checks isShown.
        if( !_transaction.getTaxAmount().equals("") ) {
        	((View)_taxAmount.getParent()).setVisibility(View.VISIBLE);
            _taxAmount.setText(_transaction.getTaxAmount());
            _taxAmount.setEnabled(false);
            _taxAmount.setFocusable(false);
        } else {
        	((View)_taxAmount.getParent()).setVisibility(View.GONE);
        }
        
        if( !_transaction.getTipAmount().equals("") ) {
        	((View)_tipAmount.getParent()).setVisibility(View.VISIBLE);
            _tipAmount.setText(_transaction.getTipAmount());
            _tipAmount.setEnabled(false);
        } else {
        	((View)_tipAmount.getParent()).setVisibility(View.GONE);
        }
        
        // Recalculation has to be called by hand here, because onTextUpdated ignores edits while
        // _isExternal is set.
        calculateAmounts(_saleAmount);
    }
    
    private void doPrivateLayout() {
        // Charge and Refund use the normal layout. BalanceInquiry and Deactivate hide the amount
        // rows. Any other type keeps the views as the layout file sets them.
        if( _transaction.getTransactionType().equals("Charge") ||
            _transaction.getTransactionType().equals("Refund") ) {
            doLayout(); // Charge & Refund just get normal layout
        } else if( _transaction.getTransactionType().equals("BalanceInquiry") ||
                   _transaction.getTransactionType().equals("Deactivate") ) {
            // No amounts needed here
            View parent = ((View)_saleAmount.getParent());
            parent.setVisibility(View.GONE);
            parent = ((View)_subTotal.getParent());
            parent.setVisibility(View.GONE);
            parent = ((View)_grandTotal.getParent());
            parent.setVisibility(View.GONE);
        }
        
    }
    
    // Overidden method to calculate amounts
    @Override
    public void onTextUpdated(View v) {
        // External transactions keep their sent amounts, so field edits do not trigger a
        // recalculation.
        if( !_isExternal ) {
            calculateAmounts(v);
        }
    }
    
    /**
     * Recomputes every amount from the current field text and writes it both into _transaction and
     * back onto the screen. Listeners, the spinner, validateFields and onCreate all call it, with
     * the view that changed or with _saleAmount.
     */
    protected void calculateAmounts(View sentView) {
        
        // Throw out if not one of these views sent
        if( sentView != _saleAmount &&
            sentView != _saleQuantity &&
            sentView != _taxAmount &&
            sentView != _tipAmount &&
            sentView != _tipPercent &&
            sentView != _pickTipPercent) {
            // Calls from any other view, tax percent included, return here and leave the amounts
            // as they are.
            return;
        }
        String sale_amount = _saleAmount.getText().toString();
        // A visible quantity row overrides the typed amount with quantity × per-item price. With
        // price 250 and quantity 3, 750 is formatted. Text that is not an integer makes parseInt
        // throw here.
        if( _saleQuantity.isShown() ) {
            sale_amount = Utils.formatCurrency(_singleSaleAmount * Integer.parseInt(_saleQuantity.getText().toString()));
        }
        
        // The sale in integer minor units, used by the tax math. With numberOfDecimals 2, "10.80"
        // becomes round(10.80 × 100) = 1080.
        int sale_amount_num = (int)Math.round(Utils.parseDouble(sale_amount) * (int)Math.pow(10, Globals.numberOfDecimals));
        // The sale amount is stored before tax and tip, so the later steps read it back from the
        // transaction.
        _transaction.setSaleAmount(sale_amount);
        
        // Tax calculations
        if( _taxAmount.isShown() ) {
            // The setting is read on every call rather than from the percent field. A percent of 8
            // becomes 0.08.
            String tax_percent = Globals.getSetting(this, "TaxPercent");
            double tax_percent_number = Utils.parseDouble(tax_percent) / 100;
            String tax_amount = Utils.formatCurrency(0);
            
            // A zero percent means tax by hand: the typed tax amount is kept as it is.
            if(tax_percent_number != 0) {
                if (Globals.brand.equals("RBM")) {
                    // Taxed amount contains tax amount 
                    int taxed_amount_num = (int)Math.round(sale_amount_num / (1.0 + tax_percent_number));
                    // For the RBM brand the sale already includes tax. With a sale of 1080 and 8%,
                    // the taxed amount is round(1080 / 1.08) = 1000 and the tax is 1080 − 1000 =
                    // 80.
                    tax_amount = Utils.formatCurrency(sale_amount_num - taxed_amount_num);
                    _taxAmount.setText(tax_amount);
                    
                    String taxed_amount = Utils.formatCurrency(taxed_amount_num);
                    int taxPromptTextIndex = Integer.parseInt(Globals.getSetting(this, "TaxPromptTextIndex"));
                    if( taxPromptTextIndex == 0 ) {
                        _taxedAmount.setText(taxed_amount);
                    }
                } else {
                    // Tax amount is on top of sale amount
                    int tax_amount_num = (int)Math.round(sale_amount_num * tax_percent_number);
                    // For other brands tax is added on top: round(1000 × 0.08) = 80. The taxed
                    // amount equals the sale amount.
                    tax_amount = Utils.formatCurrency(tax_amount_num);
                    _taxAmount.setText(tax_amount);
                    
                    String taxed_amount = Utils.formatCurrency(sale_amount);
                    _taxedAmount.setText(taxed_amount);
                }
            } else {
                // Keeps the tax the user entered in the tax field.
                tax_amount = _taxAmount.getText().toString();
            }
            _transaction.setTaxAmount(tax_amount);
        } else {
            // A hidden tax row clears the tax on the transaction, so stale tax never reaches the
            // subtotal.
            _transaction.setTaxAmount("");
        }
        // The subtotal is worked out on the transaction after the sale and tax are set, and before
        // the tip is added.
        _transaction.calculateSubTotal();
        
        // Tip calculations
        if( _tipAmount.isShown() ) {
            // In tip mode 0 the tip is taken as typed. Every other mode computes it from the
            // percent field.
            int tip_prompt_index = Globals.getSettingInt(this, "TipEntryModeIndex");
            String tip_amount = Utils.formatCurrency(0);
            if( tip_prompt_index != 0 ) {
                String tip_percent_text = _tipPercent.getText().toString();
                Double tip_percent_number = Utils.parseDouble(tip_percent_text);
                // Values of 1 or more are read as whole percents and divided by 100, so 15 becomes
                // 0.15. Values below 1 are taken as fractions already, so 0.15 stays 0.15.
                if( tip_percent_number >= 1 ) {
                    tip_percent_number = tip_percent_number / 100;
                }
                // A zero percent keeps a tip typed by hand, unless the call came from the percent
                // field itself. That case comes from the spinner's manual choice, and it
                // recomputes to zero.
                if( tip_percent_number == 0 && !sentView.equals(_tipPercent)) {
                    tip_amount = _tipAmount.getText().toString();
                } else {
                    int sale_amount_without_tax_num = 0;
                    if( !_transaction.getSaleAmount().equals("") ) {
                    	sale_amount_without_tax_num = (int)Math.round(Double.parseDouble(_transaction.getSaleAmount().toString()) * ((int)Math.pow(10, Globals.numberOfDecimals)));
                    }
                    // When the global flag says tax is inside the sale amount, tax is removed
                    // before the tip is taken. The removal happens only when the sale exceeds the
                    // tax, so the base never goes negative.
                    if( Globals.taxIncludedInSaleAmount ) {
                        double tax_amount_num = 0;
                        if( !_transaction.getTaxAmount().equals("") ) {
                        	tax_amount_num = (int)Math.round(Double.parseDouble(_transaction.getTaxAmount().toString()) * ((int) Math.pow(10, Globals.numberOfDecimals)));
                        }
                        // With a sale of 1080 and a tax of 80, the tip base is 1000. With a sale
                        // of 50 and a tax of 80, the base stays 50.
                        sale_amount_without_tax_num = (int)( sale_amount_without_tax_num - (sale_amount_without_tax_num > tax_amount_num ? tax_amount_num : 0) );
                    }
                    
                    // Tip amount & percent independent of tax amount
                    int tip_amount_num = (int)Math.round(sale_amount_without_tax_num * tip_percent_number);
                    // With a base of 1000 and 0.15, the tip is round(150.0) = 150, which is
                    // formatted and shown.
                    tip_amount = Utils.formatCurrency(tip_amount_num);
                    _tipAmount.setText(tip_amount);
                            
                    _transaction.setTipAmount(tip_amount);
                }
            } else {
                tip_amount = _tipAmount.getText().toString();
            }
            // When the tip row is hidden, the transaction keeps the tip it already had; only tax
            // is cleared in that case.
            _transaction.setTipAmount(tip_amount);
        }        
        
        // Grand total
        _transaction.calculateGrandTotal();
        
        // Display
        _saleAmount.setText(Utils.formatCurrency(_transaction.getSaleAmount()));
        // The sale is reformatted, along with the tax when shown, so a computed value replaces
        // what was typed.
        if( _taxAmount.isShown() ) {
            _taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount())); // could have been calculated instead of user set value
        }
        _subTotal.setText(Utils.formatCurrency(_transaction.getSubTotal()));
        _grandTotal.setText(Utils.formatCurrency(_transaction.getGrandTotal()));
    }
    
    /**
     * Returns true only when every shared check passes and the subclass check also returns true.
     * Each failure shows an alert and returns false at once.
     */
    protected boolean validateFields() {
        boolean returnFlag = false;
        
        // Recalculate fields just to make sure they are okay
        calculateAmounts(_saleAmount);        
        // BalanceInquiry and Deactivate carry no amount, so they skip the zero-total check.
        if( !_transaction.getTransactionType().equals("BalanceInquiry") &&
            !_transaction.getTransactionType().equals("Deactivate") ) {
            // The check compares display text with a formatted zero. It relies on calculateAmounts
            // having just written the grand total in that same format.
            if( _grandTotal.getText().toString().equals(Utils.formatCurrency(0)) ) {
                Utils.alert(mRes.getString(R.string.Invalid_Amount_Value), this);
                _saleAmount.requestFocus();
                return returnFlag;
            }                
        }
        
        // Check to make sure Sale/Return amount is less than limits
        String sale_halo = null;
        String grandTotalAmountText = null;
        // Sale, Force and Charge are checked against SaleHALO, and Return and Refund against
        // ReturnHALO. Other types have no limit.
        if( _transaction.getTransactionType().equals("Sale")
        	|| _transaction.getTransactionType().equals("Force") 
        	|| _transaction.getTransactionType().equals("Charge")) {
            sale_halo = Globals.getSetting(this, "SaleHALO");
            grandTotalAmountText = _grandTotal.getText().toString();
            // Both values are scaled to minor units before the compare. With SaleHALO "500.00" and
            // a total of "512.00", 51200 > 50000 fails. A limit of 0 turns the check off.
            double saleHaloAmount = Double.parseDouble(sale_halo) * ((int)Math.pow(10, Globals.numberOfDecimals));
            int saleHalo = (int)Math.round(saleHaloAmount);
            double grandTotalAmount = Double.parseDouble(grandTotalAmountText) * ((int)Math.pow(10, Globals.numberOfDecimals));
            int grandTotal = (int)Math.round(grandTotalAmount);
            // A setting or total text that does not parse makes Double.parseDouble throw before
            // this compare.
            if( (saleHalo != 0) && (grandTotal > saleHalo) ) {
                Utils.alert(mRes.getString(R.string.Exceeded_Sale_Value), this);
                return returnFlag;
            }
        } else if( _transaction.getTransactionType().equals("Return") ||
                   _transaction.getTransactionType().equals("Refund") ) {
            sale_halo = Globals.getSetting(this, "ReturnHALO");
            grandTotalAmountText = _grandTotal.getText().toString();
            double returnHaloAmount = Double.parseDouble(sale_halo) * ((int)Math.pow(10, Globals.numberOfDecimals));
            int returnHalo = (int)Math.round(returnHaloAmount);
            double grandTotalAmount = Double.parseDouble(grandTotalAmountText) * ((int)Math.pow(10, Globals.numberOfDecimals));
            int grandTotal = (int)Math.round(grandTotalAmount);
            if( (returnHalo != 0) && (grandTotal > returnHalo) ) {
                Utils.alert(mRes.getString(R.string.Exceeded_Return_Value), this);
                return returnFlag;
            }
        }
        
        // Check QB requirement
        if( Globals.isSettingOn(this, "QuickbooksIntegration") ) {
        	// The customer and invoice number views may be missing here
        	if(_customerNumber == null || _invoiceNumber == null){
        		Utils.alert(mRes.getString(R.string.QB_On_Warning), this);
        		return false;
        	}
        	
            // With the integration setting on, at least one of the customer number or the invoice
            // number must be filled in.
            if( _customerNumber.getText().toString().equals("") &&
                _invoiceNumber.getText().toString().equals("") ) {
                Utils.alert(mRes.getString(R.string.QB_Req_Warning), this);
                return returnFlag;
            }                
        }
        
        // Check RBM number of payments
        if( _numPayments != null ) {
            // Only RBM Sale screens bind _numPayments; there the payment count is required.
            if( _numPayments.getText().toString().equals("") ) {
                Utils.alert(mRes.getString(R.string.Enter_Number_Of_Payments), this);
                _numPayments.setFocusable(true);
                return returnFlag;
            }
        }
        
        // Check additional validation need for specific sub activities
        returnFlag = validateTenderSpecificFields();
        
        // Reached only after every shared check passes, so the subclass result decides.
        return returnFlag;
    }
    
    /**
     * Maps spinner positions 0 to 3 to tip percents of 5, 10, 15 and 20. Each sets the percent
     * field, locks the tip amount and recomputes with _tipPercent as sender, so the zero-percent
     * rule in calculateAmounts does not keep an old tip.
     */
    private AdapterView.OnItemSelectedListener item_selected_listener =
        new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if( parent.equals(_pickTipPercent) ) {
                // Position 4 is the manual choice. It clears the percent and the tip and unlocks
                // the tip amount for typing; later typed tips survive because the sender is then
                // the tip field.
                switch(position) {
                    case 0:
                        _tipPercent.setText(Utils.formatCurrency(5));
                        _tipAmount.setEnabled(false);
                        calculateAmounts(_tipPercent);
                        break;
                    case 1:
                        _tipPercent.setText(Utils.formatCurrency(10));
                        _tipAmount.setEnabled(false);
                        calculateAmounts(_tipPercent);
                        break;
                    case 2:
                        _tipPercent.setText(Utils.formatCurrency(15));
                        _tipAmount.setEnabled(false);
                        calculateAmounts(_tipPercent);
                        break;
                    case 3:
                        _tipPercent.setText(Utils.formatCurrency(20));
                        _tipAmount.setEnabled(false);
                        calculateAmounts(_tipPercent);
                        break;
                    case 4:
                        // Tip amount entered by hand
                        _tipPercent.setText(Utils.formatCurrency(0));
                        // Zeroing the tip before the recompute makes the shown tip 0 until the
                        // user types one.
                        _tipAmount.setText(Utils.formatCurrency(0));
                        _tipAmount.setEnabled(true);
                        calculateAmounts(_tipPercent);
                        break;
                }
            }
        }                
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    /**
     * Guards against starting the processing activity twice. It is set in processSubmit and
     * cleared in onActivityResult once a REQUEST_PROCESS_TRANSACTION result is handled.
     */
    private boolean isProcessing = false;
    private View.OnClickListener submit_listener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission goes on only when validation passes, and validation recomputes the
                // amounts first.
                if( validateFields() ) {
                    processSubmit();
                }
            }
        };
    
    /**
     * Fills the transaction, then, unless a request is already running, starts
     * TransactionProcessingDialogActivity with the serialized transaction and waits for its
     * result.
     */
    protected void processSubmit() {
        // Runs before the isProcessing check, so a repeated tap refreshes the transaction fields
        // but does not start a second request.
        setup_transaction();
        if( !isProcessing ) {
            isProcessing = true;
            Intent i = new Intent(this, TransactionProcessingDialogActivity.class);
            i.putExtra("transaction", _transaction.toString());
            int request_code = REQUEST_PROCESS_TRANSACTION;
            // Non-empty EMV request data selects the EMV request code. Null or empty data keeps
            // the standard code.
            if( _transaction.getEMVRequestData() != null && _transaction.getEMVRequestData().length() > 0 ) {
                request_code = REQUEST_PROCESS_EMV_TRANSACTION;                
            }
            startActivityForResult(i, request_code);
        }
    }
    
    /**
     * Marks the result as cancelled and closes the screen. It first sends an abort to the swiper
     * when DeviceUtils reports a MiuraManager instance.
     */
    private View.OnClickListener cancel_listener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                if (DeviceUtils.getSwiper() instanceof MiuraManager)
                	DeviceUtils.getSwiper().sendAbortCommand();                
                onClose();
            }
        };
    
    /**
     * Copies the settings, the visible prompt fields and the displayed totals into _transaction,
     * then calls the subclass hook last, so subclasses can rely on, or overwrite, the shared
     * fields.
     */
    protected void setup_transaction() {
        _transaction.setDateAndTime(Utils.getDateTime());
        _transaction.setMerchantId(Globals.getSetting(this, "MerchantId"));
        _transaction.setTerminalId(Globals.getSetting(this, "TerminalId"));
        _transaction.setPosDevId(Globals.getSetting(this, "Identification"));
        
        // Setup prompts
        if( _customerNumber.isShown() ) {
            // Prompt values are copied only when their row is visible. Hidden prompts leave the
            // transaction fields as they were.
            _transaction.setCustomerNum(_customerNumber.getText().toString());
        }
        
        if( _clerkNumber.isShown() ) {
            _transaction.setClerkNum(_clerkNumber.getText().toString());
            _transaction.setClerkNumPrompt( 
                Utils.getClerkNumberText(
                    this, 
                    Globals.getSettingInt(this, "ClerkNumberPromptTextIndex") ));
        }
        
        if( _invoiceNumber.isShown() ) {
            _transaction.setInvoiceNum(_invoiceNumber.getText().toString());
            _transaction.setInvoiceNumPrompt( 
                Utils.getInvoiceNumberText(
                    this,
                    Globals.getSettingInt(this, "InvoiceNumberPromptTextIndex") ));
        }
        
        // Quantity prompt
        if( _saleQuantity.isShown() ) {
            // The item price is the DefaultAmount setting text, and the quantity must parse as an
            // integer.
            _transaction.setItemAmount(Globals.getSetting(this, "DefaultAmount"));
            _transaction.setItemQuantity(Integer.parseInt(_saleQuantity.getText().toString()));
        }
        
        // The amounts come from the displayed text, which calculateAmounts has just formatted
        // during validateFields.
        _transaction.setSaleAmount(_saleAmount.getText().toString());
        if( _taxAmount.isShown() ) {
            _transaction.setTaxAmount(_taxAmount.getText().toString());
        }
        
        if( _taxedAmount.isShown() ) {
            _transaction.setTaxedAmount(_taxedAmount.getText().toString());
        }
        
        _transaction.setSubTotal(_subTotal.getText().toString());
        _transaction.setGrandTotal(_grandTotal.getText().toString());  
        
        // If FORCE, need to save original transaction type & grand total
        if( _transaction.getTransactionType().equals("Force") ) {
            // A Force keeps an original type of "Auth Only" and its grand total as the original
            // total.
            _transaction.setOrigTransactionType("Auth Only");
            _transaction.setOrigGrandTotal(_grandTotal.getText().toString());  
        }
        
        // Set lat/long when GPS turned on
        if( Globals.isSettingOn(this, "Gps") ) {
            _transaction.setLongitude(Globals.gps.getLongitude());
            _transaction.setLatitude(Globals.gps.getLatitude());
        }
        
        // RBM: Recurring info
        if( _numPayments != null ) {
            // For RBM Sale screens the transaction is set up as recurring, using the entered
            // payment count and a frequency of "1".
            _transaction.setRecurringNumberOfPayments(_numPayments.getText().toString());
            _transaction.setRecurringFrequency("1");
        }
        
        // Per subclass:
        setupTenderSpecificTransaction();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only standard processing results are handled here. The returned transaction replaces the
        // local one when the result Intent carries one.
        if ( (requestCode == REQUEST_PROCESS_TRANSACTION)) {
            // Grab returned result from Transaction Dialog Activity if there is one
            if( data != null ) {
                Bundle b = data.getExtras();
                if( b != null ) {
                    String sentTransaction = b.getString("transaction");
                    if( sentTransaction != null ) {
                        _transaction.loadString(sentTransaction);
                    }
                }
            }
            // If RBM and no response, make sure not to clear pending tx 
            if( Globals.brand.equals("RBM") && _transaction != null && _transaction.isNoResponse() ) {
                // For the RBM brand, a transaction that got no response sets shouldClearPending to
                // false. It starts true, and this is the only place in this class that changes it.
                shouldClearPending = false;
            }
            // The subclass finish hook runs before isProcessing is cleared, so a submit made from
            // that hook is still blocked.
            onFinishedClick();  // Per subclass
            isProcessing = false;
        }
    }
    
    public void onClose() {
    	// Stops listening for card swipes before finishing, so the swiper does not keep delivering
    	// events to a closed screen.
    	DeviceUtils.cancelSwipeListener();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the transaction and the text, enabled state and row visibility of each shared
        // field. onCreate restores the transaction, and onRestoreInstanceState restores the views
        // with matching keys.
        outState.putString("transaction", _transaction.toString());
        outState.putString("_customerNumber", _customerNumber.getText().toString() );
        outState.putBoolean("_customerNumberEnabled", _customerNumber.isEnabled());
        outState.putInt("_customerNumberVisibility", ((View)_customerNumber.getParent()).getVisibility());
        outState.putString("_clerkNumber", _clerkNumber.getText().toString() );
        outState.putBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled());
        outState.putInt("_clerkNumberVisibility", ((View)_clerkNumber.getParent()).getVisibility());
        outState.putString("_invoiceNumber", _invoiceNumber.getText().toString() );
        outState.putBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled());
        outState.putInt("_invoiceNumberVisibility", ((View)_invoiceNumber.getParent()).getVisibility());
        
        outState.putString("_saleQuantity", _saleQuantity.getText().toString() );
        outState.putInt("_saleQuantityVisibility", ((View)_saleQuantity.getParent()).getVisibility());
        // Saved only when positive. On restore a missing key reads as 0, so the result is the
        // same.
        if( _singleSaleAmount > 0 ) {
            outState.putInt("_singleSaleAmount", _singleSaleAmount);
        }
        
        outState.putString("_saleAmount", _saleAmount.getText().toString() );
        outState.putBoolean("_saleAmountEnabled", _saleAmount.isEnabled());
        outState.putString("_taxAmount", _taxAmount.getText().toString() );
        outState.putBoolean("_taxAmountEnabled", _taxAmount.isEnabled());
        outState.putInt("_taxAmountVisibility", ((View)_taxAmount.getParent()).getVisibility());
        outState.putString("_taxPercent", _taxPercent.getText().toString() );
        outState.putInt("_taxPercentVisibility", ((View)_taxPercent.getParent()).getVisibility());
        outState.putString("_subTotal", _subTotal.getText().toString() );
        outState.putString("_tipAmount", _tipAmount.getText().toString() );
        outState.putBoolean("_tipAmountEnabled", _tipAmount.isEnabled());
        outState.putInt("_tipAmountVisibility", ((View)_tipAmount.getParent()).getVisibility());
        outState.putString("_tipPercent", _tipPercent.getText().toString() );
        outState.putBoolean("_tipPercentEnabled", _tipPercent.isEnabled());
        outState.putInt("_tipPercentVisibility", ((View)_tipPercent.getParent()).getVisibility());
        outState.putInt("_pickTipPercent", _pickTipPercent.getSelectedItemPosition() );
        outState.putInt("_pickTipPercentVisibility", ((View)_pickTipPercent.getParent()).getVisibility());
        outState.putString("_grandTotal", _grandTotal.getText().toString() );
        
        // Saved so that onCreate can pick the external layout again on recreation.
        outState.putBoolean("_isExternal", _isExternal);
        
        // Runs last, so subclass keys are written after the shared ones and can overwrite any key
        // of the same name.
        onSaveTenderSpecificInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Android calls this after onCreate, so the layout and first calculation have already run.
        // This method then replaces the text, enabled state and row visibility with the saved
        // values. Row visibility matters because calculateAmounts and setup_transaction check
        // isShown.
        if( inState == null ) {
            return;
        } else {
            String saved_value = inState.getString("_customerNumber");
            _customerNumber.setText( (saved_value!=null)?saved_value:"" );
            // The saved enabled flag sets focusability too, so a field locked before recreation
            // stays unfocusable. When a key is absent, the current state is kept.
            _customerNumber.setEnabled( inState.getBoolean("_customerNumberEnabled", _customerNumber.isEnabled()) );
            _customerNumber.setFocusable( inState.getBoolean("_customerNumberEnabled", _customerNumber.isEnabled()) );
            ((View)_customerNumber.getParent()).setVisibility( inState.getInt("_customerNumberVisibility", ((View)_customerNumber.getParent()).getVisibility()) );            
            saved_value = inState.getString("_clerkNumber");
            _clerkNumber.setText( (saved_value!=null)?saved_value:"" );
            _clerkNumber.setEnabled( inState.getBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled()) );
            _clerkNumber.setFocusable( inState.getBoolean("_clerkNumberEnabled", _clerkNumber.isEnabled()) );
            ((View)_clerkNumber.getParent()).setVisibility( inState.getInt("_clerkNumberVisibility", ((View)_clerkNumber.getParent()).getVisibility()) );
            saved_value = inState.getString("_invoiceNumber");
            _invoiceNumber.setText( (saved_value!=null)?saved_value:"" );
            _invoiceNumber.setEnabled( inState.getBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled()) );
            _invoiceNumber.setFocusable( inState.getBoolean("_invoiceNumberEnabled", _invoiceNumber.isEnabled()) );
            ((View)_invoiceNumber.getParent()).setVisibility( inState.getInt("_invoiceNumberVisibility", ((View)_invoiceNumber.getParent()).getVisibility()) );
            
            saved_value = inState.getString("_saleQuantity");
            _saleQuantity.setText( (saved_value!=null)?saved_value:"" );
            ((View)_saleQuantity.getParent()).setVisibility( inState.getInt("_saleQuantityVisibility", ((View)_saleQuantity.getParent()).getVisibility()) );
            // getInt returns 0 when nothing was saved, which matches the value the field has when
            // there is no quantity prompt.
            _singleSaleAmount = inState.getInt("_singleSaleAmount");
            
            saved_value = inState.getString("_saleAmount");
            _saleAmount.setText( (saved_value!=null)?saved_value:"" );
            _saleAmount.setEnabled( inState.getBoolean("_saleAmountEnabled", _saleAmount.isEnabled()) );
            _saleAmount.setFocusable( inState.getBoolean("_saleAmountEnabled", _saleAmount.isEnabled()) );
            saved_value = inState.getString("_taxAmount");
            _taxAmount.setText( (saved_value!=null)?saved_value:"" );
            _taxAmount.setEnabled( inState.getBoolean("_taxAmountEnabled", _taxAmount.isEnabled()) );
            _taxAmount.setFocusable( inState.getBoolean("_taxAmountEnabled", _taxAmount.isEnabled()) );
            ((View)_taxAmount.getParent()).setVisibility( inState.getInt("_taxAmountVisibility", ((View)_taxAmount.getParent()).getVisibility()) );
            saved_value = inState.getString("_taxPercent");
            _taxPercent.setText( (saved_value!=null)?saved_value:"" );
            ((View)_taxPercent.getParent()).setVisibility( inState.getInt("_taxPercentVisibility", ((View)_taxPercent.getParent()).getVisibility()) );
            saved_value = inState.getString("_subTotal");
            _subTotal.setText( (saved_value!=null)?saved_value:"" );
            saved_value = inState.getString("_tipAmount");
            _tipAmount.setText( (saved_value!=null)?saved_value:"" );
            _tipAmount.setEnabled( inState.getBoolean("_tipAmountEnabled", _tipAmount.isEnabled()) );
            _tipAmount.setFocusable( inState.getBoolean("_tipAmountEnabled", _tipAmount.isEnabled()) );
            ((View)_tipAmount.getParent()).setVisibility( inState.getInt("_tipAmountVisibility", ((View)_tipAmount.getParent()).getVisibility()) );
            saved_value = inState.getString("_tipPercent");
            _tipPercent.setText( (saved_value!=null)?saved_value:"" );
            _tipPercent.setEnabled( inState.getBoolean("_tipPercentEnabled", _tipPercent.isEnabled()) );
            _tipPercent.setFocusable( inState.getBoolean("_tipPercentEnabled", _tipPercent.isEnabled()) );
            ((View)_tipPercent.getParent()).setVisibility( inState.getInt("_tipPercentVisibility", ((View)_tipPercent.getParent()).getVisibility()) );
            // setSelection can make the spinner call item_selected_listener later, and that
            // recalculates the tip from the chosen preset.
            _pickTipPercent.setSelection(inState.getInt("_pickTipPercent", _pickTipPercent.getSelectedItemPosition()));
            ((View)_pickTipPercent.getParent()).setVisibility( inState.getInt("_pickTipPercentVisibility", ((View)_pickTipPercent.getParent()).getVisibility()) );
            saved_value = inState.getString("_grandTotal");
            _grandTotal.setText( (saved_value!=null)?saved_value:"" );
            
            // onCreate has already restored this flag from the same key, so this line sets it to
            // the same value.
            _isExternal = inState.getBoolean("_isExternal", _isExternal);
            
            // Subclass restore runs after the shared views are set, so it can rely on them.
            onRestoreTenderSpecificInstanceState(inState);
        }
    }
    
    /*****************************************************************
    * Abstract Methods (defined in subclass)
    ******************************************************************/
    protected abstract void loadTenderSpecificVariables();
    /**
     * Called from addTenderSpecificFields after loadTenderSpecificVariables, once the subclass
     * views exist.
     */
    protected abstract void doTenderSpecificLayout();
    /**
     * Last step of validateFields; its result is what validateFields returns once the shared
     * checks pass.
     */
    protected abstract boolean validateTenderSpecificFields();
    /**
     * Called from onActivityResult after a standard processing result, with _transaction already
     * replaced by the returned one if there was one.
     */
    protected abstract void onFinishedClick();
    protected abstract void setupTenderSpecificTransaction();    
    protected abstract void onSaveTenderSpecificInstanceState(Bundle outState);
    /**
     * Called at the end of onRestoreInstanceState with the same Bundle that
     * onSaveTenderSpecificInstanceState wrote to.
     */
    protected abstract void onRestoreTenderSpecificInstanceState(Bundle inState);
}
