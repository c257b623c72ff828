/*
 * Runs a card-tender transaction screen that takes a card number typed by hand, a read from a
 * connected reader, or a read typed in by a keyboard-emulating reader through a swipe dialog.
 * Every read goes through setTransactionTrackInfo, which writes the required tracks into the
 * shared _transaction and only then sets _trackInfo. A non-null _trackInfo then drives the rest:
 * the layout masks and locks the card field and hides the CVV rows, validation and setup use the
 * read's number, and the card is marked present. Reader callbacks are accepted only between
 * onResume and onPause.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.utils.BaseTransactionActivity;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CreditCardUtils.TrackInfo;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.belberen.utils.Utils;

public class PrivateTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener {

    /**
     * Typed-number field; once a read is accepted it shows that read's number (masked when
     * encrypted) and is disabled, and the read's number is used instead of its contents.
     */
    private CardNumberEditText _cardNumber;
    /**
     * Spinner positions are used as indexes into SettingsConstants.CVVBypassReasons, so its
     * entries must stay in the same order as CVVBypassReasonsText.
     */
    private Spinner _cvvi;
    private EditText _cvv;
    /**
     * Null until a read passes setTransactionTrackInfo; non-null means card present and changes
     * layout, validation and setup.
     */
    private TrackInfo _trackInfo;
    /**
     * Made visible only when the configured swiper reports connection type 3 or 2; a tap opens the
     * swipe dialog.
     */
    private TextView mSwipeButton;
    
    /**
     * Ids for showDialog; onCreateDialog builds these two and hands any other id to the base
     * class.
     */
    private static final int DIALOG_ENTER_LAST_FOUR = 3;
    private static final int DIALOG_SWIPE = 4;
    private static final int MENU_TIP_RECEIPT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any extras are read so the transaction has its tender type however the screen
        // was opened.
        _transaction.setTenderType(5);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A read passed in by the launching component is applied before the fields are
            // inflated; setTransactionTrackInfo writes only _transaction and _trackInfo, so no
            // views are needed yet.
            TrackInfo trackInfo = extras.getParcelable("trackInfo");
            if (trackInfo != null) {
                setTransactionTrackInfo(trackInfo);
            }
        }
        addTenderSpecificFields(R.layout.private_transaction_fields);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with cancelSwipeListener in onPause, so reader data is delivered here only while
        // the screen is in the foreground.
        DeviceUtils.setSwipeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceUtils.cancelSwipeListener();
    }

    @Override
    protected void loadTenderSpecificVariables() {
        _cardNumber = (CardNumberEditText)findViewById(R.id.cardNumber);
        _cvvi = (Spinner)findViewById(R.id.cvvi);
        // Filled in CVVBypassReasonsText order, which makes position i match CVVBypassReasons[i]
        // in setup, validation and the selection listener.
        ArrayAdapter<CharSequence> adapter_cvvi = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_cvvi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _cvvi.setAdapter(adapter_cvvi);
        for (int i = 0; i < SettingsConstants.CVVBypassReasonsText.length; i++) {
            adapter_cvvi.add(mRes.getString(SettingsConstants.CVVBypassReasonsText[i]));
        }
        _cvvi.setOnItemSelectedListener(item_selected_listener);
        _cvv = (EditText)findViewById(R.id.cvv);
        mSwipeButton = (TextView)findViewById(R.id.swipeButton);
        mSwipeButton.setOnClickListener(mSwipeButtonListener);
        
        PeripheralDevice swiper = DeviceUtils.getSwiper();
        if (swiper != null) {
            // show option for keyboard emulation
            if (swiper.getConnectionType() == 3 ||
                    swiper.getConnectionType() == 2) {
                mSwipeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void doTenderSpecificLayout() {
        int cvvIndex = Globals.getSettingInt(this, "CVVIndex");

        ((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
        // Same as (CVVIndex is 0 or 1) and no read; e.g. a Charge with CVVIndex 2 and no read
        // takes neither branch and leaves both rows as they are.
        if (_transaction.getTransactionType().equals("Charge")
                && (((cvvIndex == 0) && (_trackInfo == null)) || ((cvvIndex == 1) && (_trackInfo == null)))) {
            ((View)_cvvi.getParent()).setVisibility(View.VISIBLE);
        } else if (_trackInfo != null) {
            ((View)_cvvi.getParent()).setVisibility(View.GONE);
            ((View)_cvv.getParent()).setVisibility(View.GONE);
        }
        if (_trackInfo != null) {
            // An encrypted read shows twelve asterisks plus its last four, e.g. last4 "1234" gives
            // "************1234"; an unencrypted read shows the full number.
            _cardNumber.setText(_trackInfo.encrypted ? "************" + _trackInfo.last4 : _trackInfo.cardNumber);
            _cardNumber.setEnabled(false);
            _cardNumber.setFocusable(false);
            // Called directly so the field runs its lost-focus handling on the new text even
            // though it never had focus.
            _cardNumber.onFocusChange(_cardNumber, false);
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Without extras there is no transaction type to title the screen, so the activity
            // closes.
            finish();
        } else {
            // getInt gives 0 when the key is missing, and 0 or any value outside 1 to 6 leaves the
            // title empty.
            int _transactionType = extras.getInt("transactionType");
            
            String title = "";
            switch (_transactionType) {
            case 1:
                title = mRes.getString(R.string.Charge);
                break;
            case 2:
                title = mRes.getString(R.string.Balance_Inquiry);
                break;
            case 3:
                title = mRes.getString(R.string.Refund);
                break;
            case 4:
                title = mRes.getString(R.string.Activate);
                break;
            case 5:
                title = mRes.getString(R.string.Add);
                break;
            case 6:
                title = mRes.getString(R.string.Deactivate);
                break;
            }
            
            // Uses the layout's own title view when there is one, and the window title otherwise.
            if ((TextView)findViewById(R.id.title) != null) {
                ((TextView)findViewById(R.id.title)).setText(title);
            } else {
                this.setTitle(title);
            }
        }
    }

    @Override
    protected void setupTenderSpecificTransaction() {
        String cardNumber = _cardNumber.getCardNumber();
        if (_trackInfo != null)
            cardNumber = _trackInfo.cardNumber;
        _transaction.setCardNumber(cardNumber);
        
        // "08" stays for encrypted reads; with no read, or an unencrypted read while the field
        // holds a number, the type comes from Utils.getCardTypeId on the field's number.
        _transaction.setCardType("08");
        if ((_trackInfo == null) || (!_trackInfo.encrypted && !_cardNumber.getCardNumber().equals(""))) {
            _transaction.setCardType(Utils.getCardTypeId(_cardNumber.getCardNumber()));
        }

        // Expiry is always sent as "0000" from this screen.
        _transaction.setExpDate("0000");
        
        // Only encrypted reads switch the transaction to E2E mode 1 and pass the reader's KSN.
        if ((_trackInfo != null) && (_trackInfo.encrypted)) {
            _transaction.setE2EMode(1);
            _transaction.setE2EKsn(_trackInfo.ksn);
        }

        if (_trackInfo != null) {
            _transaction.setCardPresent(true);
        } else {
            _transaction.setCardPresent(false);
        }
        
        // isShown is true only when the spinner and all its parents are visible, so the bypass
        // reason and CVV are set only when the row was displayed; otherwise neither is set here.
        if (_cvvi.isShown()) {
            _transaction.setCVVBypassReason((byte)SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()]);
            _transaction.setCVVCode(_cvv.getText().toString());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens, so the tip-receipt item appears only while a printer
        // is connected and the tip field is visible.
        menu.clear();
        if (DeviceUtils.isPrinterConnected() && _tipAmount.isShown()) {
            menu.add(0, MENU_TIP_RECEIPT, 0, mRes.getString(R.string.Print_Tip_Receipt));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_TIP_RECEIPT:
            printTipReceipt();
            return true;
        }
        // Unknown ids return false without calling the base class.
        return false;
    }
    
    /**
     * Fills _transaction through setup_transaction only after validateFields passes, then prints
     * from a new Transaction built from it.
     */
    public void printTipReceipt() {
        if (DeviceUtils.isPrinterConnected() && validateFields()) {
            setup_transaction();
            Transaction tran = new Transaction(_transaction);
            Utils.printTipReceipt(this, tran);
        }
    }

    @Override
    protected boolean validateTenderSpecificFields() {
        // Stays false unless the last branch runs; with EnterLastFour on, this returns false and
        // the dialog's OK button calls processSubmit itself after the digits match.
        boolean valid = false;
        String cardNumber = _cardNumber.getCardNumber();
        if (_trackInfo != null)
            cardNumber = _trackInfo.cardNumber;
        
        // Encrypted reads skip the number check; otherwise the read's or typed number must pass
        // Utils.isValidGiftCard.
        if ((_trackInfo != null && _trackInfo.encrypted) || Utils.isValidGiftCard(this, cardNumber)) {
            // Length is checked only when the selected bypass reason is 1, the reason that also
            // reveals the CVV field; "12" and "1234" are both rejected.
            if (_cvvi.isShown() && SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()] == 1
                    && _cvv.getText().toString().length() != 3) {
                    Utils.alert(mRes.getString(R.string.CVV_Must_Be_3_Digits), this);
                    _cvv.requestFocus();
            } else if (Globals.isSettingOn(this, "EnterLastFour")) {
                showDialog(DIALOG_ENTER_LAST_FOUR);
            } else {
                valid = true;
            }
        } else {
            Utils.alert(mRes.getString(R.string.Invalid_Card_Number), this);
            _cardNumber.requestFocus();
        }
        
        return valid;
    }

    @Override
    protected void onFinishedClick() {
        // Receipts and the external result use a new Transaction built from _transaction, with
        // sensitive data decrypted through CryptoUtils after the data encryption key is loaded.
        Transaction tran = new Transaction(_transaction);

        CryptoUtils cryptoUtils = new CryptoUtils(null);
        cryptoUtils.LoadDataEncryptionKey(this);
        cryptoUtils.DecryptSensitiveData(tran);

        DeviceUtils.loadReceiptLogos(this);

        Utils.printMerchantReceipt(this, tran);
        Utils.printCustomerReceipt(this, tran);
        Utils.emailCustomerReceipt(this, tran);

        // An external caller gets the transaction's string form under "transaction"; other callers
        // get only RESULT_OK.
        if (_isExternal) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("transaction", tran.toString());
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            setResult(Activity.RESULT_OK);
        }
        onClose();
    }

    private OnClickListener mSwipeButtonListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Goes through showDialog, which calls onCreateDialog to build the dialog.
            showDialog(DIALOG_SWIPE);
        }
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        LayoutInflater factory = LayoutInflater.from(this);
        switch (id) {
        case DIALOG_ENTER_LAST_FOUR:
            // Android caches the dialog this case returns, so it is built once per activity
            // instance and reused on later showDialog calls.
            final View textEntryView = factory.inflate(R.layout.dialog_enterlastfour, null);
            final EditText inputTxt = (EditText)textEntryView.findViewById(R.id.input);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            // The length filter stops input at four characters, matching the last-four comparison.
            inputTxt.setFilters(FilterArray);
            inputTxt.setText("");
            dialog = CAWAlertDialog.buildAlertDialog(this)
                .setTitle(mRes.getString(R.string.Enter_Last_Four_Digits))
                .setCancelable(false)
                .setView(textEntryView)
                .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String input = inputTxt.getText().toString();
                        String cardNumber = _cardNumber.getCardNumber();
                        // Takes the final four characters of the full number, e.g.
                        // "6035123456789012" gives "9012"; the number needs at least four
                        // characters.
                        String last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
                        if (input.equals(last4)) {
                            // Submission continues from here, because validateTenderSpecificFields
                            // returned false while this dialog was open.
                            processSubmit();
                        } else {
                            Utils.alert(mRes.getString(R.string.Last_4_Digits_Do_Not_Match), PrivateTransactionActivity.this);
                        }
                    }
                })
                .setNegativeButton(mRes.getString(R.string.Cancel), null)
                .create();
            break;

        case DIALOG_SWIPE:
            final View swipeView = factory.inflate(R.layout.dialog_swipeview, null);
            // The keyboard-emulating reader types its whole read into this box as key events.
            final EditText swipeText = (EditText)swipeView.findViewById(R.id.keyboardEmulationBox);
            swipeText.setText("");
            // dialog is left null for this id, so Android does not cache it and each
            // showDialog(DIALOG_SWIPE) builds and shows a fresh dialog from here.
            final AlertDialog swipeDialog = CAWAlertDialog.buildAlertDialog(this)
                .setTitle(null)
                .setView(swipeView)
                .setPositiveButton(mRes.getString(R.string.Cancel), null).create();
            swipeText.requestFocus();
            // An OnKeyListener runs before the EditText handles the key, so cardData holds the
            // text as it was before this key.
            swipeText.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, final int keyCode, final KeyEvent event) {
                    // Enter events are consumed so they add no newline; every other key returns
                    // false below and is inserted by the EditText.
                    boolean handled = true;
                    final String cardData = swipeText.getText().toString();
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Only Enter's key-up starts the check, so one press starts one timer.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            Thread t = new Thread() {
                                public void run() {
                                    try {
                                        // Waits 250 ms off the UI thread; if the text is unchanged
                                        // afterwards, the reader has stopped typing and the read
                                        // is taken as complete.
                                        Thread.sleep(250L);
                                    } catch (Exception e) {}
                                    // If more characters arrived during the wait, this thread does
                                    // nothing and a later key event starts another check.
                                    if (cardData.equals(swipeText.getText().toString())) {
                                        runOnUiThread(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                // The dialog is dismissed and the box cleared before
                                                // parsing, so a failed parse still leaves the screen
                                                // ready for another swipe.
                                                swipeDialog.dismiss();
                                                swipeText.setText("");
                                                String hexStr = cardData;
                                                CreditCardUtils utils = new CreditCardUtils();
                                                // The reader's raw text is converted first; null or
                                                // empty output means the read could not be used and
                                                // only a toast is shown.
                                                String parsedCardData = utils.parseIDTechUSBData(hexStr);
                                                
                                                if (parsedCardData == null || parsedCardData.equals("")) {
                                                    runOnUiThread(new Runnable() {
                                                        
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(PrivateTransactionActivity.this,
                                                                    mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    // Whether the read is parsed as encrypted follows
                                                    // the "E2EMode" setting being "1".
                                                    TrackInfo trackInfo = utils.ParseBelbeRenCardRead(parsedCardData,
                                                            Globals.getSetting(PrivateTransactionActivity.this, "E2EMode").equals("1"));
                                                    // The layout is redone only when the read was
                                                    // accepted, which masks the card field and hides the
                                                    // CVV rows.
                                                    if (setTransactionTrackInfo(trackInfo)) {
                                                        runOnUiThread(new Runnable() {
                                                            
                                                            @Override
                                                            public void run() {
                                                                doTenderSpecificLayout();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            t.start();
                        }
                    } else {
                        // Runs when a reader ends its read without Enter; the check uses the text
                        // before the current key.
                        int len = cardData.length();
                        // Three or more characters are needed before the last two are compared.
                        if (len > 2) {
                            // a complete read ends in "03" and contains a track end sentinel
                            if (cardData.substring(len - 2).equals("03") && cardData.indexOf("?") != -1) {
                                // Same 250 ms quiet-period check and parsing as the Enter path
                                // above.
                                Thread t = new Thread() {
                                    public void run() {
                                        try {
                                            Thread.sleep(250L);
                                        } catch (Exception e) {}
                                        if (cardData.equals(swipeText.getText().toString())) {
                                            runOnUiThread(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    swipeDialog.dismiss();
                                                    swipeText.setText("");
                                                    String hexStr = cardData;
                                                    CreditCardUtils utils = new CreditCardUtils();
                                                    String parsedCardData = utils.parseIDTechUSBData(hexStr);
                                                    
                                                    if (parsedCardData == null || parsedCardData.equals("")) {
                                                        runOnUiThread(new Runnable() {
                                                            
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(PrivateTransactionActivity.this,
                                                                        mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    } else {
                                                        TrackInfo trackInfo = utils.ParseBelbeRenCardRead(parsedCardData,
                                                                Globals.getSetting(PrivateTransactionActivity.this, "E2EMode").equals("1"));
                                                        if (setTransactionTrackInfo(trackInfo)) {
                                                            runOnUiThread(new Runnable() {
                                                                
                                                                @Override
                                                                public void run() {
                                                                    doTenderSpecificLayout();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                t.start();
                            }
                        }
                        // Returning false lets the EditText insert the typed character.
                        handled = false;
                    }
                    
                    return handled;
                }
            });
            // Shown here because this case returns null to showDialog, which then shows nothing
            // itself.
            swipeDialog.show();
            break;

        default:
            // Any other id, including ones used by the base class, is built by the base class.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Returns true only when the tracks required by "SwipeOption" were stored and _trackInfo was
     * set; a null read returns false with no alert, and a rejected read keeps the previous
     * _trackInfo.
     */
    private boolean setTransactionTrackInfo(final TrackInfo track_info) {
        boolean success = false;
        if (track_info != null) {
            // Debug output logs only track lengths, never track contents.
            if (Globals.DEBUG) {
                Log.d(this.getClass().getName(), "parsed card:");
                Log.d(this.getClass().getName(), "track 1 length: " + (track_info.track1Data != null ? track_info.track1Data.length() : 0));
                Log.d(this.getClass().getName(), "track 2 length: " + (track_info.track2Data != null ? track_info.track2Data.length() : 0));
            }
            
            int swipeOption = Globals.getSettingInt(this, "SwipeOption");
            // Option 0 needs track 2, option 1 needs track 1, and option 2 prefers track 2 and
            // falls back to track 1; any other value stores no track yet still accepts the read.
            if (swipeOption == 0) {
                if (track_info.track2Data.equals("")) {
                    Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), PrivateTransactionActivity.this);
                    return success;
                } else {
                    _transaction.setTrack2Data(track_info.track2Data);
                }
            } else if (swipeOption == 1) {
                if (track_info.track1Data.equals("")) {
                    Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), PrivateTransactionActivity.this);
                    return success;
                } else {
                    _transaction.setTrack1Data(track_info.track1Data);
                }
            } else if (swipeOption == 2) {
                // Track 2 is written before it is checked; e.g. with track 2 "" and track 1
                // filled, both are written and the read is accepted, and if both are empty both
                // empty values are written before the alert.
                _transaction.setTrack2Data(track_info.track2Data);
                if (track_info.track2Data.equals("")) {
                    _transaction.setTrack1Data(track_info.track1Data);
                    if (track_info.track1Data.equals("")) {
                        Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), PrivateTransactionActivity.this);
                        return success;
                    }
                }
            }
            // Set only after the checks pass, so layout and setup never see a rejected read.
            _trackInfo = track_info;
            success = true;
        }
        return success;
    }
    
    @Override
    public boolean dataAvailable(final TrackInfo trackData, final PeripheralDevice device) {
        if (Globals.DEBUG)
            Log.d("PrivateTransaction", "PrivateTransaction dataAvailable");
        
        if (DeviceUtils.isSetAsSwiper(device)) {
            // Reads flagged as needing encryption get only a toast and are not stored.
            if (trackData.isEncryptRequired()) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast.makeText(PrivateTransactionActivity.this,
                                mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                if (device instanceof UnimagAudiojackReader && trackData.connectStatus.length() > 0) {
                    ;   // connected status only; just ignore
                } else {
                    if (setTransactionTrackInfo(trackData)) {
                        // runOnUiThread runs the layout at once on the UI thread or queues it
                        // there when the callback arrives on another thread.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                doTenderSpecificLayout();
                            }
                        });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This screen works only with track data, so the EMV, PIN and device-state callbacks below do
     * nothing.
     */
    @Override
    public void emvCardInserted() {
    }

    @Override
    public void emvCardRemoved() {
    }

    @Override
    public void emvDataAvailable(EMVData emvData) {
    }

    @Override
    public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode) {
    }

    @Override
    public void emvPINSessionStarted() {
    }
    
    @Override
    public void configFileVersionsAvailable(int filesToUpdateMask) {
    }
    
    @Override
    public void p2peStateAvailable(PeripheralDevice.P2PEState state) {
    }
    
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean handled = true;
        
        switch (keyCode) {
        // Back goes through onClose instead of the default finish and is reported as handled.
        case KeyEvent.KEYCODE_BACK:
            onClose();
            break;
        
        default:
            // Other keys get the base class's handling and result.
            handled = super.onKeyDown(keyCode, ev);
            break;
        }
        
        return handled;
    }
    
    @Override
    protected void onSaveTenderSpecificInstanceState(Bundle outState) {
        // The read, the full number and the field's shown text are saved separately because the
        // field may show a masked number.
        outState.putSerializable("_trackInfo", _trackInfo);
        outState.putString("_fullCardNumber", _cardNumber.getCardNumber());
        outState.putString("_cardNumber", _cardNumber.getText().toString());
        // The enabled flag and row visibilities are saved so restore can bring back the locked
        // field and hidden rows.
        outState.putBoolean("_cardNumberEnabled", _cardNumber.isEnabled());
        outState.putInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility());
        
        outState.putInt("_cvvi", _cvvi.getSelectedItemPosition());
        outState.putInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility());
        outState.putString("_cvv", _cvv.getText().toString());
        outState.putInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility());
    }
    
    @Override
    protected void onRestoreTenderSpecificInstanceState(Bundle inState) {
        // Each value falls back to the current widget state when its key is missing.
        _trackInfo = (TrackInfo)inState.getSerializable("_trackInfo");
        _cardNumber.setFullCardNumber(inState.getString("_fullCardNumber"));
        String string = inState.getString("_cardNumber");
        _cardNumber.setText(string != null ? string : "");
        _cardNumber.setEnabled(inState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
        // Focusable is taken from the saved enabled flag, matching the layout, which disables both
        // together.
        _cardNumber.setFocusable(inState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
        ((View)_cardNumber.getParent()).setVisibility(inState.getInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility()));
        
        _cvvi.setSelection(inState.getInt("_cvvi", _cvvi.getSelectedItemPosition()));
        ((View)_cvvi.getParent()).setVisibility(inState.getInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility()));
        string = inState.getString("_cvv");
        _cvv.setText(string != null ? string : "");
        ((View)_cvv.getParent()).setVisibility(inState.getInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility()));
    }

    /**
     * Reasons -1, 0, 2 and 9 hide and clear the CVV, so setup then sends an empty CVV; reason 1
     * shows it and moves focus there; any other reason leaves the field as it is.
     */
    private OnItemSelectedListener item_selected_listener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The listener is set only on _cvvi, so this check always passes here.
            if (parent.equals(_cvvi)) {
                switch (SettingsConstants.CVVBypassReasons[position]) {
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
                }
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

}
