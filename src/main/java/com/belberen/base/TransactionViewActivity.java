/*
 * Shows one stored transaction and the actions allowed on it. The transaction arrives in the
 * launching intent as a serialized string, and its fields are laid out as striped rows. An options
 * menu offers print, email, send, retry, void, capture, return, delete and map; each item depends
 * on boolean extras, settings, printer state and the transaction's own checks. Void, retry,
 * capture and return need a SecurityMask bit: without it, the current user is saved in oldUser and
 * a login activity runs, and onActivityResult checks the mask again before going on or putting
 * that user back. Send, void, retry, capture and non-RBM returns go through processTransaction; an
 * OK result reloads the transaction, prints and emails receipts, and finishes with RESULT_OK.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.AmountEditText;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.belberen.utils.TransactionProcessingDialogActivity;
import com.belberen.utils.TransactionViewLineItem;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.util.Vector;

public class TransactionViewActivity extends CustomActivity {

    /**
     * Menu item ids, also used as the switch keys in onOptionsItemSelected, so each must stay
     * distinct. MENU_VOID is added in two places, but one needs isOfflineTransaction true and the
     * other false, so at most one Void item appears.
     */
    private static final int MENU_PRINT_CUSTOMER_COPY = 0;
    private static final int MENU_PRINT_MERCHANT_COPY = 1;
    private static final int MENU_EMAIL_CUSTOMER_COPY = 2;
    private static final int MENU_SEND = 3;
    private static final int MENU_RETRY = 4;
    private static final int MENU_VOID = 5;
    private static final int MENU_CAPTURE = 6;
    private static final int MENU_DELETE = 7;
    private static final int MENU_MAPIT = 8;
    private static final int MENU_RETURN = 9;

    /**
     * Request codes for startActivityForResult. REQUEST_PROCESS_TRANSACTION is shared by the
     * processing dialog and the RBM return activity, so onActivityResult tells their results apart
     * by the returned transaction type.
     */
    private static final int REQUEST_PROCESS_TRANSACTION = 0;
    private static final int REQUEST_CAPTURE_LOGIN = 1;
    private static final int REQUEST_RETRY_LOGIN = 2;
    private static final int REQUEST_VOID_LOGIN = 3;
    private static final int REQUEST_RETURN_LOGIN = 4;

    private LinearLayout linearLayout;
    private Resources mRes;
    /**
     * The transaction shown and acted on. Handlers change it in place (prepVoid, prepRetry,
     * capture or return setup) before processTransaction serializes it again.
     */
    private Transaction _transaction;
    /**
     * Record id from the caller. 0 means the transaction did not come from the database, which
     * turns Delete off; getReturnAmount also sets it back to 0 before sending a return.
     */
    private int _transactionId;
    /**
     * The user who was current before a login was started for a missing permission. It is set just
     * before UserLoginActivity starts, then copied back into Globals.currentUser and cleared once
     * the gated action begins or is refused.
     */
    private UserProfile oldUser;
    /**
     * Copied from the launching intent's extras. A missing extra reads as false, so the caller
     * must switch on each action it wants offered.
     */
    boolean enablePrintCustomerCopy, enablePrintMerchantCopy,
            enableEmailCustomerCopy, enableSend, enableVoid, enableRetry,
            enableCapture, enableDelete, enableReturn;
    /**
     * Decides which Void branch appears in the menu, makes voids use type "L-Void" and is passed
     * on to the processing activity.
     */
    boolean isOfflineTransaction;

    @Override

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Installs the layout, so it must run before the findViewById calls below.
        Globals.setCustomTheme(this, R.string.Transaction_View, R.layout.transaction_view_activity, true);
        linearLayout = (LinearLayout) findViewById(R.id.transactionViewLinearLayout);

        mRes = getResources();

        // With no extras, or no "transaction" extra, nothing is loaded or displayed.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String tranString = bundle.getString("transaction");
            if (tranString != null) {
                _transaction = new Transaction();
                _transaction.loadString(tranString);
                _transactionId = bundle.getInt("transactionId");

                // A non-positive icon id means there is no icon, and the title image stays as the
                // layout defines it.
                int imageID = _transaction.getTenderTypeIconId();
                if (imageID > 0) {
                    try {
                        ((ImageView) findViewById(R.id.titleIcon)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.titleIcon)).setImageResource(imageID);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }

                imageID = _transaction.getStatusIconId();
                if (imageID > 0) {
                    try {
                        ((ImageView) findViewById(R.id.titleIcon_Overlay)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.titleIcon_Overlay)).setImageResource(imageID);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }

                // Android colors are ARGB, so both row colors are white at low alpha. Even rows
                // (0, 2, 4, ...) get alpha 0x30 and odd rows get the fainter 0x15, which gives a
                // striped list.
                Vector<TransactionViewLineItem> transactionViewFields = _transaction.generateTransactionViewFields(this);
                // Each row fills the layout's width and is only as tall as its content.
                ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View v;
                int max = transactionViewFields.size();
                for (int ii = 0; ii < max; ++ii) {
                    v = transactionViewFields.get(ii);
                    if ((ii % 2) == 0)
                        v.setBackgroundColor(0x30FFFFFF);
                    else
                        v.setBackgroundColor(0x15FFFFFF);

                    linearLayout.addView(v, l);
                }

                // Each flag reads as false when the caller did not put it in the bundle.
                enablePrintMerchantCopy = bundle.getBoolean("enablePrintMerchantCopy");
                enablePrintCustomerCopy = bundle.getBoolean("enablePrintCustomerCopy");
                enableEmailCustomerCopy = bundle.getBoolean("enableEmailCustomerCopy");
                enableSend = bundle.getBoolean("enableSend");
                enableVoid = bundle.getBoolean("enableVoid");
                enableRetry = bundle.getBoolean("enableRetry");
                enableCapture = bundle.getBoolean("enableCapture");
                enableDelete = bundle.getBoolean("enableDelete");
                enableReturn = bundle.getBoolean("enableReturn");
                isOfflineTransaction = bundle.getBoolean("isOfflineTransaction");

                // The transaction is not coming from the database
                // so as a precaution, we disable the Delete menu option
                if (_transactionId == 0)
                    enableDelete = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is about to be shown, so the menu is cleared and rebuilt to
        // match current settings and printer state without adding duplicate items.
        menu.clear();
        // Both print items need a connected printer in addition to their own flags.
        if (DeviceUtils.isPrinterConnected()) {
            if (enablePrintMerchantCopy) {
                menu.add(0, MENU_PRINT_MERCHANT_COPY, 0, mRes.getString(R.string.Print_Merchant_Copy));
            }
            if (enablePrintCustomerCopy) {
                menu.add(0, MENU_PRINT_CUSTOMER_COPY, 0, mRes.getString(R.string.Print_Customer_Copy));
            }
        }
        // Emailing needs both the caller's flag and the EmailCustomerReceipt setting.
        if (enableEmailCustomerCopy && Globals.isSettingOn(this, "EmailCustomerReceipt")) {
            menu.add(0, MENU_EMAIL_CUSTOMER_COPY, 0, mRes.getString(R.string.Email_Customer_Copy));
        }

        // When the Offline setting is on, every item in this block is hidden. Only an
        // offline-transaction void, delete and map can still appear.
        if (!Globals.isSettingOn(this, "Offline")) {
            if (enableSend) {
                menu.add(0, MENU_SEND, 0, mRes.getString(R.string.Send_Transaction));
            }
            if (enableRetry && _transaction.canBeRetried(this)) {
                menu.add(0, MENU_RETRY, 0, mRes.getString(R.string.Retry_Transaction));
            }
            if (!isOfflineTransaction && enableVoid && _transaction.canBeVoided(this)) {
                menu.add(0, MENU_VOID, 0, mRes.getString(R.string.Void_Transaction));
            }
            // Capture is offered only for transactions whose type is exactly "Auth Only".
            if (enableCapture && _transaction.getTransactionType().equals("Auth Only")) {
                menu.add(0, MENU_CAPTURE, 0, mRes.getString(R.string.Capture_Transaction));
            }
            if (enableReturn && _transaction.canBeReturned(this)) {
                menu.add(0, MENU_RETURN, 0, mRes.getString(R.string.Return_Transaction));
            }
        }
        // A void of an offline transaction ignores the Offline setting and does not consult
        // canBeVoided.
        if (isOfflineTransaction && enableVoid) {
            menu.add(0, MENU_VOID, 0, mRes.getString(R.string.Void_Transaction));
        }
        if (enableDelete) {
            menu.add(0, MENU_DELETE, 0, mRes.getString(R.string.Delete_Transaction));
        }
        // Map It appears only when both coordinate strings are non-empty.
        String lat = _transaction.getLatitude();
        String lng = _transaction.getLongitude();

        if (lat.length() > 0 && lng.length() > 0) {
            menu.add(0, MENU_MAPIT, 0, mRes.getString(R.string.Map_It));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The mask is read when the item is picked. The Void dialog's listener uses this captured
        // value later, not the mask at the time the button is pressed.
        final int mask = Globals.currentUser.SecurityMask;

        switch (item.getItemId()) {
            case MENU_DELETE: {
                // Delete asks for confirmation first.
                CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Confirm_Delete)).setMessage(mRes.getString(R.string.Delete_This_Transaction)).setPositiveButton(mRes.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // On success the activity returns RESULT_OK and closes, so the caller
                        // knows the record is gone. On failure it stays open with an error alert.
                        if (!Globals.deleteTransaction(TransactionViewActivity.this, _transactionId))
                            Utils.alert(getResources().getString(R.string.Delete_Transaction_Error), TransactionViewActivity.this);
                        else {
                            Utils.alert(getResources().getString(R.string.Transaction_Deleted_Successfully), TransactionViewActivity.this);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }).setNegativeButton(mRes.getString(R.string.Cancel), null).create().show();
                break;
            }

            case MENU_PRINT_CUSTOMER_COPY: {
                DeviceUtils.loadReceiptLogos(this);
                // Prints from a new Transaction built from _transaction rather than from
                // _transaction itself.
                Transaction tran = new Transaction(_transaction);
                Utils.printCustomerReceipt(this, tran, true);
                break;
            }
            case MENU_PRINT_MERCHANT_COPY: {
                DeviceUtils.loadReceiptLogos(TransactionViewActivity.this);
                Transaction tran = new Transaction(_transaction);
                Utils.printMerchantReceipt(this, tran, true);
                break;
            }
            case MENU_EMAIL_CUSTOMER_COPY: {
                Transaction tran = new Transaction(_transaction);
                Utils.emailCustomerReceipt(this, tran);
                break;
            }
            case MENU_SEND: {
                processTransaction();
                break;
            }
            case MENU_VOID: {
                // Void asks for confirmation first. Bit 0x1000 of the mask lets the current user
                // void without another login.
                CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Confirm_Void)).setMessage(mRes.getString(R.string.Void_This_Transaction)).setPositiveButton(mRes.getString(R.string.Void), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if ((mask & 0x1000) != 0)
                            voidTransaction();
                        else {
                            // The current user is saved so it can be restored when the login
                            // result comes back.
                            oldUser = Globals.currentUser;
                            startActivityForResult(new Intent(TransactionViewActivity.this, UserLoginActivity.class), REQUEST_VOID_LOGIN);
                        }
                    }
                }).setNegativeButton(mRes.getString(R.string.Cancel), null).create().show();
                break;
            }
            case MENU_RETRY: {
                // Bit 0x200 lets the current user retry directly; otherwise a login is required
                // first.
                if ((mask & 0x200) != 0)
                    retryTransaction();
                else {
                    oldUser = Globals.currentUser;
                    startActivityForResult(new Intent(TransactionViewActivity.this, UserLoginActivity.class), REQUEST_RETRY_LOGIN);
                }
                break;
            }
            case MENU_CAPTURE: {
                // Bit 0x100 lets the current user capture directly; the amount dialog opens either
                // now or after a successful login.
                if ((mask & 0x100) != 0)
                    getFinalAmount();
                else {
                    oldUser = Globals.currentUser;
                    startActivityForResult(new Intent(TransactionViewActivity.this, UserLoginActivity.class), REQUEST_CAPTURE_LOGIN);
                }
                break;
            }
            case MENU_MAPIT: {
                try {
                    // Builds a geo URI such as "geo:45.5,-73.6". If no app can handle it,
                    // startActivity throws, which is caught here and reported with a short toast.
                    Uri uri = Uri.parse("geo:" + _transaction.getLatitude() + "," + _transaction.getLongitude());
                    if (Globals.DEBUG) Log.d(this.getClass().getName(), "Launching Google Maps with Uri: (" + uri + ")");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception ie) {
                    ie.printStackTrace();
                    Toast.makeText(this, mRes.getString(R.string.Maps_Launch_Issue), Toast.LENGTH_SHORT).show();

                }
                break;
            }
            case MENU_RETURN: {
                // Bit 0x400 lets the current user start a return directly.
                if ((mask & 0x400) != 0) {
                    startReturn();
                } else {
                    oldUser = Globals.currentUser;
                    startActivityForResult(new Intent(TransactionViewActivity.this, UserLoginActivity.class), REQUEST_RETURN_LOGIN);
                }
                break;
            }
            default:
                // Returning false leaves unknown item ids to the framework.
                return false;
        }
        return true;
    }

    /**
     * Sends _transaction in serialized form together with its record id. The offline flag is added
     * only when it is true. The result comes back under REQUEST_PROCESS_TRANSACTION.
     */
    private void processTransaction() {
        Intent intent = new Intent(TransactionViewActivity.this, TransactionProcessingDialogActivity.class);
        intent.putExtra("transaction", _transaction.toString());
        intent.putExtra("transactionId", _transactionId);
        if (isOfflineTransaction)
            intent.putExtra("isOfflineTransaction", true);
        startActivityForResult(intent, REQUEST_PROCESS_TRANSACTION);
    }

    private void voidTransaction() {
        // The offline type "L-Void" is set after prepVoid, so it is the type that gets sent.
        _transaction.prepVoid();
        if (isOfflineTransaction)
            _transaction.setTransactionType("L-Void");

        processTransaction();
    }

    private void retryTransaction() {
        // prepRetry readies the transaction in place before it is sent again.
        _transaction.prepRetry();
        processTransaction();
    }

    private void startReturn() {
        // For the RBM brand, a return is built on a new Transaction: empty hash, type "Return", a
        // no-response placeholder and code "FE4". It is handed to CreditTransactionActivity with
        // transactionType 6, and _transaction itself is not changed here. Other brands ask for the
        // return amount.
        if (Globals.brand.equals("RBM")) {
            Intent i = new Intent();
            i.putExtra("transactionType", 6);
            Transaction tran = new Transaction(_transaction);
            tran.setTransactionHash("");
            tran.setTransactionType("Return");
            tran.setResponse(getResources().getString(R.string.CA_NO_RESPONSE_FROM_SERVER));
            tran.setResponseCode("FE4");
            i.putExtra("transaction", tran.toString());
            i.setClass(this, CreditTransactionActivity.class);
            startActivityForResult(i, REQUEST_PROCESS_TRANSACTION);
        } else {
            getReturnAmount();
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read when the result arrives, so the checks below apply to whoever is
        // Globals.currentUser after the login activity returns, not to the user who opened the
        // menu.
        final int mask = Globals.currentUser.SecurityMask;
        switch (requestCode) {
            // If the login succeeded and the bit is set, the action goes on and oldUser is
            // restored later along that path. On a cancel, or when the new user also lacks the
            // bit, the saved user is put back at once.
            case REQUEST_VOID_LOGIN:
                if (resultCode == RESULT_OK && (mask & 0x1000) != 0)
                    voidTransaction();
                else if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }
                break;

            case REQUEST_RETURN_LOGIN:
                if (resultCode == RESULT_OK && (mask & 0x400) != 0)
                    startReturn();
                else if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }
                break;

            case REQUEST_RETRY_LOGIN:
                if (resultCode == RESULT_OK && (mask & 0x200) != 0)
                    retryTransaction();
                else if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }
                break;

            case REQUEST_CAPTURE_LOGIN:
                if (resultCode == RESULT_OK && (mask & 0x100) != 0)
                    getFinalAmount();
                else if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }
                break;

            case REQUEST_PROCESS_TRANSACTION:

                // The saved user is restored after processing, whether it succeeded or not, so a
                // login used for void or retry lasts only for that one send.
                if (oldUser != null) {
                    Globals.currentUser = oldUser;
                    oldUser = null;
                }

                // Only an OK result closes the view. A cancelled or failed processing run leaves
                // the transaction on screen.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            String tranString = bundle.getString("transaction");
                            if (tranString != null) {

                                Transaction tranReturn = new Transaction();
                                tranReturn.loadString(tranString);
                                // An approved RBM return (response code "000") does not replace
                                // the shown transaction. The original is looked up by id in
                                // CurrentDay.dat and saved back with settlement amount "0"; an
                                // index of -1 means no match, and nothing is written.
                                if (Globals.brand.equals("RBM") && tranReturn.getTransactionType().equals("Return")){
                                        if (tranReturn.getResponseCode().equals("000")) {
                                     
                                        int index = Globals.findTransaction(TransactionViewActivity.this, new Transaction(), _transaction.getTransactionId(), "CurrentDay.dat");

                                        _transaction.setSettlementAmount("0");
                                        if (index != -1) {
                                            Globals.updateTransaction(TransactionViewActivity.this, index, _transaction, "CurrentDay.dat");
                                        }
                                    } 
                                }

                                else{
                                  
                                    // Any other result replaces _transaction with the processed
                                    // version. Decryption is applied to tran, a new Transaction
                                    // built from it, and tran is what the receipts and email use.
                                    _transaction.loadString(tranString);

                                    Transaction tran = new Transaction(_transaction);
                                    CryptoUtils cryptoUtils = new CryptoUtils(null);
                                    cryptoUtils.LoadDataEncryptionKey(this);
                                    cryptoUtils.DecryptSensitiveData(tran);

                                    DeviceUtils.loadReceiptLogos(TransactionViewActivity.this);

                                    // Print both merchant and customer receipt.
                                    Utils.printMerchantReceipt(TransactionViewActivity.this, tran);
                                    Utils.printCustomerReceipt(TransactionViewActivity.this, tran);

                                    // Email customer receipt.
                                    Utils.emailCustomerReceipt(this, tran);

                                }

                                
                                 
                            }
                        }
                    }
                    // Reached for every OK result, including one with no data or no transaction
                    // string, so the caller always learns that processing completed.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * The saved user is put back before the dialog opens, so the login only authorizes the capture
     * and the capture itself is sent under the original user.
     */
    private void getFinalAmount() {
        if (oldUser != null) {
            Globals.currentUser = oldUser;
            oldUser = null;
        }
        LayoutInflater factory = LayoutInflater.from(TransactionViewActivity.this);
        final View textEntryView = factory.inflate(R.layout.dialog_enterprice, null);

        final AmountEditText priceView = (AmountEditText) textEntryView.findViewById(R.id.price_amount);
        // The amount field starts at the authorized grand total, and the user may change it.
        priceView.setText(Utils.formatCurrency(_transaction.getGrandTotal()));

        AlertDialog ad = CAWAlertDialog.buildAlertDialog(TransactionViewActivity.this).setIcon(_transaction.getTenderTypeIconId()).setTitle(mRes.getString(R.string.Auth_Capture)).setView(textEntryView).setNegativeButton(mRes.getString(R.string.Cancel), null).setPositiveButton(mRes.getString(R.string.Capture), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String finalAmount = priceView.getText().toString();
                // A SaleHALO of 0 means no limit. Otherwise it is compared with the amount in
                // minor units, so "50.00" with two decimals allows up to 50.00.
                int saleHalo = (int) Math.round(Double.parseDouble(Globals.getSetting(TransactionViewActivity.this, "SaleHALO")) * (int)Math.pow(10, Globals.numberOfDecimals));
                // Converts the entered text to minor units, e.g. "12.34" with numberOfDecimals 2
                // gives round(12.34 * 100) = 1234. Text that does not parse as a number gives 0,
                // which is refused as an invalid amount.
                final int grandTotal = (int) Math.round(Utils.parseDouble(finalAmount) * (int)Math.pow(10, Globals.numberOfDecimals));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example with two decimals and SaleHALO "50.00", so saleHalo is 5000:
                        // entering "60.00" gives 6000, which is over the limit and shows an alert;
                        // "0.00" gives 0, which shows the invalid-amount toast; "40.00" gives 4000
                        // and goes ahead.
                        if (grandTotal <= 0)
                            Toast.makeText(TransactionViewActivity.this, mRes.getString(R.string.Invalid_Amount), Toast.LENGTH_SHORT).show();
                        else if (saleHalo == 0 || grandTotal <= saleHalo) {
                            // The capture is set up with the text exactly as typed, not with the
                            // rounded grandTotal.
                            _transaction.setupAuthCapture(TransactionViewActivity.this, finalAmount);
                            // When the Gps setting is "0", the current coordinates from
                            // Globals.gps are stamped on the transaction before it is sent.
                            if (Globals.getSetting(TransactionViewActivity.this, "Gps").equals("0")) {
                                _transaction.setLongitude(Globals.gps.getLongitude());
                                _transaction.setLatitude(Globals.gps.getLatitude());
                            }

                            processTransaction();
                        } else
                            Utils.alert(mRes.getString(R.string.You_Have_Exceeded_Allowed_Sale_Value), TransactionViewActivity.this);
                    }
                });
            }
        }).create();
        ad.show();
    }

    /**
     * Same flow as getFinalAmount, but checked against ReturnHALO, and the existing transaction is
     * rewritten into a return.
     */
    private void getReturnAmount() {
        if (oldUser != null) {
            Globals.currentUser = oldUser;
            oldUser = null;
        }
        LayoutInflater factory = LayoutInflater.from(TransactionViewActivity.this);
        final View textEntryView = factory.inflate(R.layout.dialog_enterprice, null);

        final AmountEditText priceView = (AmountEditText) textEntryView.findViewById(R.id.price_amount);
        priceView.setText(Utils.formatCurrency(_transaction.getGrandTotal()));

        AlertDialog ad = CAWAlertDialog.buildAlertDialog(TransactionViewActivity.this).setIcon(_transaction.getTenderTypeIconId()).setTitle(mRes.getString(R.string.Return)).setView(textEntryView).setNegativeButton(mRes.getString(R.string.Cancel), null).setPositiveButton(mRes.getString(R.string.Return), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String finalAmount = priceView.getText().toString();
                // A ReturnHALO of 0 means no limit; otherwise it is compared in minor units, like SaleHALO.
                int returnHalo = (int) Math.round(Double.parseDouble(Globals.getSetting(TransactionViewActivity.this, "ReturnHALO")) * (int)Math.pow(10, Globals.numberOfDecimals));
                final int grandTotal = (int) Math.round(Utils.parseDouble(finalAmount) * (int)Math.pow(10, Globals.numberOfDecimals));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (grandTotal <= 0)
                            Toast.makeText(TransactionViewActivity.this, mRes.getString(R.string.Invalid_Amount), Toast.LENGTH_SHORT).show();
                        else if (returnHalo == 0 || grandTotal <= returnHalo) {
                            // The new id is the SequenceNumber setting left-padded to nine
                            // characters, so "123" becomes "000000123". Tax, cash back and tip are
                            // zeroed, the sale amount becomes the typed text, and the approval is
                            // cleared. The response is set to the no-response placeholder with
                            // code "FE4" until the server replies.
                            _transaction.setTransactionType("Return");
                            _transaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(TransactionViewActivity.this, "SequenceNumber")));
                            _transaction.setTaxAmount(Utils.formatCurrency(0));
                            _transaction.setCashBackAmount(Utils.formatCurrency(0));
                            _transaction.setTipAmount(Utils.formatCurrency(0));
                            _transaction.setSaleAmount(finalAmount);
                            _transaction.setApprovalCode("");
                            _transaction.setResponse(getResources().getString(R.string.CA_NO_RESPONSE_FROM_SERVER));
                            _transaction.setResponseCode("FE4");
                            if (Globals.getSetting(TransactionViewActivity.this, "Gps").equals("0")) {
                                _transaction.setLongitude(Globals.gps.getLongitude());
                                _transaction.setLatitude(Globals.gps.getLatitude());
                            }

                            // The return is sent with record id 0, the same value onCreate treats
                            // as "not from the database".
                            _transactionId = 0;
                            processTransaction();
                        } else {
                            Utils.alert(mRes.getString(R.string.You_Have_Exceeded_Allowed_Return_Value), TransactionViewActivity.this);
                        }
                    }
                });
            }
        }).create();
        ad.show();
    }
}
