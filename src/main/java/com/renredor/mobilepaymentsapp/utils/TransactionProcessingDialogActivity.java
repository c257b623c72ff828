/*
 * Shows a cancellable progress dialog while one or more transactions passed in the launching
 * Intent are sent to a host on background threads, then returns the outcome to the caller.
 * onCreate reads either a single "transaction" or the parallel "transactions"/"transactionIds"
 * arrays. Each transaction goes through sendTransaction, which settles offline, demo, cash/check
 * and local-void cases locally and otherwise posts to the host with retries, then hands the reply
 * to a time-out reversal or to httpSessionCompleted. httpSessionCompleted parses the reply,
 * advances the stored sequence number, chooses a log file and saves, then posts DIALOG_FINISH to
 * mHandler so onCreateDialog can report back. Worker threads write mTransaction, mTransactionId,
 * mResponseMessage and the cancel flag, and the UI thread reads them later; a stored pending
 * transaction links a send to the inquiry that later settles it.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.CashUploadQueue;
import com.belberen.utils.CreditCardCommon;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.R;

/**
 * This is a dialog Activity that will send a transaction to the host, display a
 * screen to alert the user that a transaction is being processed, and display
 * the result of the transaction to the user before returning to the calling
 * Activity.
 *
 */
public class TransactionProcessingDialogActivity extends Activity {

    /**
     * Both strings are given to the same parser as real host replies. The demo path returns
     * NO_RESPONSE (code FE4) for large amounts. OFFLINE_RESPONSE is parsed into a transaction that
     * is stored offline, so the transaction carries code 000 and the offline text.
     */
    private static final String NO_RESPONSE = "<AC>" + "FE4" + "</AC><AD>No Response From Server</AD><AF></AF>";
    private static final String OFFLINE_RESPONSE = "<AC>" + "000" + "</AC><AD>APRVD-OFFLNE</AD><AF>OFFLNE</AF>";

    /**
     * The transaction now being processed. It is replaced for each item of a send-all, by a copy
     * of an unresolved pending transaction, or by the reversal copy once the host answers.
     */
    private Transaction mTransaction;
    /**
     * Row id of an existing stored record. When it is nonzero, saveTransaction updates that record
     * in place; when it is zero, it appends a new one.
     */
    private int mTransactionId;
    /**
     * The text shown to the user and echoed to the card reader. Save failures add lines to it.
     */
    private String mResponseMessage;
    /**
     * Assigned only on a fresh start, before any worker thread begins.
     */
    private Resources mRes;

    /**
     * DIALOG_FINISH and DIALOG_OFFLINE_SAVE serve both as mHandler message codes and as showDialog
     * ids. DIALOG_PROGRESS creates or re-shows the progress dialog, and DIALOG_PROGRESS_EXIT
     * dismisses it.
     */
    private static final int DIALOG_FINISH = 0;
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_OFFLINE_SAVE = 2;
    private static final int DIALOG_PROGRESS_EXIT = 3;

    /**
     * Created on the UI thread by a posted runnable. A worker thread can start before the dialog
     * exists, so every use from a worker checks for null first.
     */
    private SPAlertDialog processingDialog;

    /**
     * Read from the Intent, with getBoolean defaulting to false. When true, httpSessionCompleted
     * files approvals in CurrentDay.dat and everything else in FailedOffline.dat.
     */
    private boolean mIsOfflineTransaction;

    /**
     * Set only by the Cancel button. Once it is true, saveTransaction stores nothing and the
     * pending transaction is left in place. The value is returned to the caller as "user_cancel".
     */
    private boolean user_canceled_send_reversal = false;

    /**
     * True while a send-all loop runs. It suppresses the per-item result dialog and the offline
     * prompt, and it makes httpSessionCompleted print a receipt for each item. mSuccessCount
     * counts the replies with code 000.
     */
    private boolean mSendMultiple = false;
    private int mSuccessCount = 0;

    /**
     * The whole body runs only when savedInstanceState is null. A recreated Activity sends nothing
     * again and leaves mRes null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_activity);
        if ( savedInstanceState == null ) {
            // Not recreating Activity
            mRes = getResources();
            // Get Intent Data
            Bundle b = getIntent().getExtras();
            // Make sure the intent was sent correctly
            if ( b == null )
                errorInit();
            else {
                // The post defers dialog creation until after onCreate returns, so it runs on the
                // UI thread, possibly after the worker thread below has started.
                try {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (processingDialog == null) {
                                processingDialog = new SPAlertDialog(
                                        TransactionProcessingDialogActivity.this);
                                processingDialog.buildAlertDialog(5, false, false);
                                processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
                                processingDialog.setMessage("Processing");
                                setCancelListener();
                                if (!processingDialog.isShowing())
                                    processingDialog.show();
                            } else {
                                processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
                                processingDialog.setMessage("Processing");
                                if (!processingDialog.isShowing()) {
                                    setCancelListener();
                                    if (!processingDialog.isShowing()) {
                                        processingDialog.show();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // This flag is used later by httpSessionCompleted to pick the log file.
                mIsOfflineTransaction = b.getBoolean("isOfflineTransaction");

                String sentTransaction = b.getString("transaction");

                // A missing "transaction" extra selects send-all mode.
                if (sentTransaction == null) { // User is attempting a send all
                    // Get multiple transactions
                    final String[] sentTransactions = b.getStringArray("transactions");
                    if (sentTransactions == null) { // Check if transactions got sent
                        errorInit();
                        // The exit message is queued behind the runnable posted above. That
                        // runnable creates the progress dialog first, and this message then
                        // dismisses it while errorInit finishes the Activity.
                        mHandler.sendEmptyMessage(TransactionProcessingDialogActivity.DIALOG_PROGRESS_EXIT);
                    } else {
                        final int[] transactionIds = b.getIntArray("transactionIds"); // Get transaction ids
                        if (transactionIds == null) { // Check if transaction ids got sent
                            mHandler.sendEmptyMessage(TransactionProcessingDialogActivity.DIALOG_PROGRESS_EXIT);
                            errorInit();
                        } else { // Both variables OK
                            // Items are sent one after another on this single thread, because each
                            // sendTransaction call blocks on the network. transactionIds is
                            // indexed in parallel with sentTransactions, so it must be at least as
                            // long.
                            new Thread() {
                                public void run() {
                                    mSendMultiple = true;
                                    int N = sentTransactions.length;
                                    for (int i = 0; i < N; i++) {
                                        // A final copy of the loop index is needed for the
                                        // UI-thread runnable.
                                        final int x = i;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (processingDialog != null)
                                                    processingDialog.setMessage(
                                                            "Processing Transaction " + (x + 1) + " of " + N);
                                            }
                                        });
                                        // Every item carries the id of its stored record, so
                                        // saving its reply updates that record rather than adding
                                        // a new one.
                                        mTransactionId = transactionIds[i];
                                        mTransaction = new Transaction();
                                        mTransaction.loadString(sentTransactions[i]);
                                        sendTransaction();
                                        // sendSignature reads the response code that
                                        // sendTransaction just set, so it must run second.
                                        sendSignature();
                                    }

                                    // Example: with 5 items of which 3 answered 000, the message
                                    // reads "Approved: 3" and "Failed: 2". Declines and unanswered
                                    // items both count as failed.
                                    mResponseMessage = "Send All Completed\n"
                                            + "Approved: " + mSuccessCount + "\n"
                                            + "Failed: " + (N - mSuccessCount);
                                    mHandler.sendEmptyMessage(DIALOG_FINISH);
                                    return;
                                }
                            }.start();
                        }
                    }
                } else { // User is attempting to send a single transaction
                    // Get transaction string from Bundle
                    Log.d("com.chargeAnywere.chargeAnywere", "send signal");

                    // getInt returns 0 when the extra is absent, and a 0 id makes saveTransaction
                    // append a new record.
                    mTransactionId = b.getInt("transactionId");
                    Log.d("com.chargeAnywere.chargeAnywere", "transaction id" + mTransactionId);

                    mTransaction = new Transaction();
                    Log.d("com.chargeAnywere.chargeAnywere", "new transaction   ");

                    mTransaction.loadString(sentTransaction);
                    Log.d("com.chargeAnywere.chargeAnywere", "load  transaction string   ");

                    new Thread() {
                        @Override
                        public void run() {
                            // Inquiries skip both the pending check and the signature upload.
                            if (mTransaction.getTransactionType().equals("Inquiry"))
                                sendTransaction();
                            else {
                                // A false result means doPendingTransactionCheck has already
                                // replaced mTransaction with a copy of the unanswered pending
                                // transaction. The current transaction is not sent.
                                if (doPendingTransactionCheck()) {
                                    sendTransaction();
                                    Log.d("com.chargeAnywere.chargeAnywere", "sendTransaction   ");
                                    sendSignature();
                                    Log.d("com.chargeAnywere.chargeAnywere", "sendSignature   ");
                                } else {
                                    CryptoUtils cu = new CryptoUtils(null);
                                    Log.d("com.chargeAnywere.chargeAnywere", "new CryptoUtils  ");
                                    cu.LoadDataEncryptionKey(TransactionProcessingDialogActivity.this);
                                    Log.d("com.chargeAnywere.chargeAnywere", "LoadDataEncryptionKey  ");
                                    // The pending copy has its sensitive fields encrypted with the
                                    // loaded data key before onCreateDialog returns it to the
                                    // caller via toString().
                                    cu.EncryptSensitiveData(mTransaction);
                                    Log.d("com.chargeAnywere.chargeAnywere", "EncryptSensitiveData  ");
                                    mResponseMessage =
                                            getResources().getString(R.string.Communication_Failure);
                                    Log.d("com.chargeAnywere.chargeAnywere", "response  " + mResponseMessage);
                                    mHandler.sendEmptyMessage(DIALOG_FINISH);
                                    Log.d("com.chargeAnywere.chargeAnywere", "bye bye progress dialog  ");
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    // Fatal Error occured during activity initialization
    private void errorInit() {
        // No result is set before finish(), so the caller receives Android's default
        // RESULT_CANCELED.
        Globals.logMessage(this, "Processing Transaction Intent not sent correctly");
        finish();
    }

    /**
     * Returns true to let the current transaction proceed. Only the two brand values tested here
     * do any work; all other brands get true at once. It sends a blocking network request, so it
     * must run off the UI thread. Example: a pending Sale of 12.00 is resent as an Inquiry with
     * flag V, original type Sale and original total 12.00.
     */
    public boolean doPendingTransactionCheck() {
        boolean continueTransaction = true;

        // Check for pending transaction and send inquiry if needed
        if (Globals.brand.equals("RBM") || Globals.brand.equalsIgnoreCase("SetPay")) {
                Globals.getLastTransaction(this);
                Transaction pending = Globals.getPendingTransaction(this);
                if (pending != null) {
                    if (Globals.DEBUG)
                        Log.d(TransactionProcessingDialogActivity.class.getName(), "Reversing Transaction");

                    // The original type and total are copied before the type is overwritten, so
                    // the inquiry still describes what it settles.
                    pending.setOrigTransactionType(pending.getTransactionType());
                    pending.setOrigGrandTotal(pending.getGrandTotal());
                    pending.setTransactionType("Inquiry");
                    pending.setInquiryFlag("V");
                    pending.setDateAndTime(Utils.getDateTime());
                    String data = pending.getTaggedTransaction();
                    String address = Globals.getHostAddress(this);

                    // The tagged transaction is appended as the TransactionData query parameter of
                    // the host's gateway path over HTTPS.
                    data = "https://" + address + "/comsgate.asp?TransactionData=" + data;

                    String inqResponse = Utils.sendData(this, data);

                    String responseCode = Utils.getDataBetweenTags(inqResponse, "<AC>", "</AC>");
                    // An empty reply or code FE4 counts as no answer. This inquiry is sent once,
                    // with no retries.
                    if (inqResponse.equals("") || (responseCode.equals("FE4"))) {
                        // Pending inquiry got no response,
                        // keep the pending transaction and stop the current one
                        mTransaction = new Transaction(pending);
                        continueTransaction = false;
                    } else {
                        // Parse pending inquiry response,
                        // clear pending transaction unless there was no response
                        pending.parseHostResponse(inqResponse);
                        // The pending record is kept if the parsed reply still reports no
                        // response.
                        if (!pending.isNoResponse())
                            Globals.clearPendingTransaction(this);
                        // The inquiry uses up a sequence number, so the current transaction takes
                        // the next one, padded to 9 digits. Example: a setting of 41 becomes 42,
                        // and the id becomes "000000042".
                        Globals.updateSetting(getApplicationContext(), "SequenceNumber", (Globals.getSettingInt(this, "SequenceNumber") + 1) + "");
                        mTransaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(getApplicationContext(), "SequenceNumber")));
                    }
                }
        }
        return continueTransaction;
    }

    /**
     * Acts only on response codes 000 or 094, and only when both the transaction hash and the
     * reference number are non-empty. It loads the signature stored under the hash and submits it
     * under the reference number. The reply is only logged, so a failed upload leaves the
     * transaction result unchanged.
     */
    public void sendSignature() {
        // Check if signature needs to be sent
        if (mTransaction.getResponseCode().equals("000") ||
                mTransaction.getResponseCode().equals("094")) {
            String fileName = mTransaction.getTransactionHash();
            String token = mTransaction.getReferenceNumber();

            if (fileName != null && fileName.length() > 0
                    && token != null && token.length() > 0) {
                // Load signature file
                String imgString = SignatureUtils.loadSignature(
                        mTransaction.getTransactionHash());
                if (imgString != null && imgString.length() > 0) {
                    // Send signature
                    String sigResponse = SignatureUtils.submitSignature(this, token, imgString.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                    Log.d(getClass().getName(), "Signature Response: " + sigResponse);
                }
            }
        }
    }

    /**
     * Stamps a fresh date/time and transaction hash on every call, including the re-entry after an
     * FE2 reply. The cases are checked in this order: offline tender 4/5, demo mode, tender 2/3,
     * local void, then a real host send.
     */
    public void sendTransaction() {
        Log.d("com.chargeAnywere.chargeAnywere", "begin transaction");
        mTransaction.setDateAndTime(Utils.getDateTime());
        mTransaction.generateTransactionHash(TransactionProcessingDialogActivity.this);

        // The Offline setting wins over demo mode, so tender 4 or 5 with Offline on is approved
        // without contacting the host.
        if ((mTransaction.getTenderType() == 4 ||
                mTransaction.getTenderType() == 5) &&
                Globals.isSettingOn(this, "Offline")) {
            httpSessionCompleted(OFFLINE_RESPONSE);
        } else {
            // If we are in demo mode, get a fake response and move along
            if (Globals.getSetting(this, "ApplicationModeIndex").equals("1"))
                httpSessionCompleted(getDemoResponse());
            else {
                // This branch saves, bumps the sequence number and posts DIALOG_FINISH itself.
                // httpSessionCompleted is not reached, so the record is not sanitized.
                if (mTransaction.getTenderType() == 2 ||
                        mTransaction.getTenderType() == 3) {
                    // Check/Cash transactions are instantly approved
                    mResponseMessage = mRes.getString(R.string.Done);
                    mTransaction.setResponse("APPROVED-CASH");
                    mTransaction.setResponseCode("000");
                    saveTransaction("CurrentDay.dat");

                    // Check app to see if cash uploads are enabled
                    if (FeatureManager.isRegistered(TransactionProcessingDialogActivity.this)
                            && FeatureManager.isCashEnabled()) {
                        // Cash uploads are enabled
                        // Save to upload file and queue for upload
                        saveTransaction("CashUploads.dat");
                        // The upload goes both to CashUploads.dat and to the upload queue;
                        // CurrentDay.dat is written regardless.
                        CashUploadQueue.addCashUpload(TransactionProcessingDialogActivity.this, mTransaction);
                    }
                    // Increment transaction ID (sequence number)
                    Globals.updateSetting(this, "SequenceNumber", (Globals.getSettingInt(this, "SequenceNumber") + 1) + "");
                    mHandler.sendEmptyMessage(DIALOG_FINISH);
                } else if (mTransaction.getTransactionType().equals("L-Void")) {
                    // LocalVoid, we will not communicate with host, instead send response of "Voided"
                    saveTransaction("CurrentDay.dat");
                    // A local void neither advances the sequence number nor reaches
                    // httpSessionCompleted.
                    mResponseMessage = mRes.getString(R.string.Transaction_Voided);
                    mHandler.sendEmptyMessage(DIALOG_FINISH);
                } else {
                    // This is stored before the first send. It is cleared later on FE2, after an
                    // approved V inquiry, or when the result dialog opens unless there was no
                    // response. The user's Cancel blocks all three.
                    if ((mTransaction.getTenderType() == 4) &&
                            (mTransaction.getTransactionType().equals("Sale")
                                    || mTransaction.getTransactionType().equals("Auth Only")
                                    || mTransaction.getTransactionType().equals("Force")
                                    || mTransaction.getTransactionType().equals("Return"))) {
                        // Store as pending transaction until the host responds
                        Globals.storePendingTransaction(this, mTransaction);
                    }

                    // The version must be set before getTaggedTransaction so that it is included
                    // in the sent data.
                    mTransaction.setAppVersion(mRes.getString(R.string.appversion));
                    String data = mTransaction.getTaggedTransaction();

                    String address = Globals.getHostAddress(this);

                    // Verify that a transaction id was generated
                    String id = Utils.getDataBetweenTags(data, "<A>", "</A>");
                    // The id inside <A> should have 9 digits. A shorter one only shows a toast,
                    // posted to the UI thread as Toast requires, and the send still goes ahead.
                    if (id.length() < 9) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), mRes.getString(R.string.transaction_error_id), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // Starting from "" means that if sendData throws before returning, the finally
                    // block treats the attempt as unanswered.
                    String transResponse = "";

                    data = "https://" + address + "/comsgate.asp?TransactionData=" + data;
                    if (Globals.DEBUG)
                        Log.d("DEBUG", "URL: " + data);
                    try {
                        // Counts amount of times data has been sent to host if no response
                        // Limit send attempts based on "Transaction Retry Attempts:" in config
                        int transCount = 0;

                        // The first attempt happens outside the loop, and the loop counts only
                        // retries. Example: with TransactionRetryAttempts 2, at most 3 requests
                        // are sent; with 0 or less, exactly one.
                        transResponse = Utils.sendData(this, data);
                        if (Globals.DEBUG)
                            Log.d(getClass().getName(), "hostResponse = " + transResponse);

                        // Get response code -if "FE4" then retry
                        int maxRetry = Globals.getSettingInt(this, "TransactionRetryAttempts");
                        while (transCount < maxRetry) {
                            String responseCode = Utils.getDataBetweenTags(transResponse, "<AC>", "</AC>");
                            // The empty branch falls through to the retry below; any other reply
                            // ends the loop.
                            if (transResponse.equals("") || (responseCode.equals("FE4"))) {
                                // No response from host, retry
                            } else {
                                break;
                            }
                            transCount++;

                            // Declare final variable for use in handlers
                            final int retCount = transCount;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (processingDialog != null)
                                        processingDialog.setMessage(mRes.getString(R.string.No_Response) + ".\n"
                                                + "Retrying " + retCount + " of " + maxRetry);
                                }
                            });

                            // Before each resend, the <C> content of the request is replaced with
                            // "Retry".
                            data = Utils.replaceDataBetweenTags(data, "Retry", "<C>", "</C>");

                            transResponse = Utils.sendData(this, data);
                        }
                    } catch (Exception e) {
                        Globals.logMessage(this, e.toString());
                        e.printStackTrace();
                    } finally {
                        // This runs even when sending throws. The last reply, or "", decides
                        // between a time-out reversal and normal completion.
                        if (qualifiesForTimeOutReversal(transResponse))
                            sendTimeOutReversal(); // Time out occured, send reversal message
                        else // Time Out did not occur
                            httpSessionCompleted(transResponse);
                    }
                }
            }
        }
    }

    /**
     * An empty reply is treated as FE4. A reversal is required only for one brand value, tender
     * type 4, one of the four listed transaction types and code FE4. Example: a Return with reply
     * "" qualifies for that brand.
     */
    private boolean qualifiesForTimeOutReversal(String response) {
        boolean requiresTimeOutReversal = false;
        String responseCode = Utils.getDataBetweenTags(response, "<AC>", "</AC>");
        if (response.equals("")) responseCode = "FE4";

        String transType = mTransaction.getTransactionType();
        if (Globals.brand.equals("RBM")
                && responseCode.equals("FE4")
                && mTransaction.getTenderType() == 4
                && (transType.equals("Sale")
                || transType.equals("Auth Only")
                || transType.equals("Force")
                || transType.equals("Return"))) {
            requiresTimeOutReversal = true;
        }

        return requiresTimeOutReversal;
    }

    private void sendTimeOutReversal() {
        // The reversal is built on a copy, so mTransaction stays unchanged unless the host
        // answers.
        Transaction temp = new Transaction(mTransaction);
        temp.setTransactionType("Inquiry");
        temp.setInquiryFlag("V");
        temp.setOrigTransactionType(mTransaction.getTransactionType());
        temp.setOrigGrandTotal(mTransaction.getGrandTotal());
        temp.setDateAndTime(Utils.getDateTime());
        String data = temp.getTaggedTransaction();
        String address = Globals.getHostAddress(this);

        data = "https://" + address + "/comsgate.asp?TransactionData=" + data;
        if (Globals.DEBUG)
            Log.d("DEBUG", "URL: " + data);

        String transResponse = "";
        try{
            // Counts amount of times data has been sent to host if no response
            int transCount = 0;
            transResponse = Utils.sendData(TransactionProcessingDialogActivity.this, data);
            if (Globals.DEBUG)
                Log.d(getClass().getName(), "hostResponse = " + transResponse);
            // Get response code -if "FE4" then retry
            int maxRetry = 2;
            while (transCount < maxRetry) {
                String responseCode = Utils.getDataBetweenTags(transResponse, "<AC>", "</AC>");
                if (transResponse.equals("") || responseCode.equals("FE4")) {
                    // No response from host, retry
                } else {
                    // Completed
                    break;
                }
                transCount++;
                // Declare final variable for use in handlers
                final int retCount = transCount;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (processingDialog != null)
                            processingDialog.setMessage(mRes.getString(R.string.No_Response) + ".\n"
                                    + "Retrying " + retCount + " of " + maxRetry);
                    }
                });

                transResponse = Utils.sendData(this, data);
            }
        } catch (Exception e) {
            Globals.logMessage(this, e.toString());
            e.printStackTrace();
        } finally {
            // Once the host answers, the reply is parsed into the copy sent. With no answer it is
            // parsed into mTransaction.
            String responseCode = Utils.getDataBetweenTags(transResponse, "<AC>", "</AC>");
            if (!transResponse.equals("") && !responseCode.equals("FE4"))
                mTransaction = temp;
            // An empty reply is not parsed: httpSessionCompleted marks mTransaction FE4 by itself.
            httpSessionCompleted(transResponse);
        }
    }

    /**
     * Runs on the worker thread. On FE2 it corrects the id and resends through sendTransaction;
     * otherwise it builds mResponseMessage from the parsed reply, updates the sequence number,
     * settles reversals, and picks the file and sanitize flag. A single send ends in DIALOG_FINISH
     * or DIALOG_OFFLINE_SAVE; in send-all it saves and prints instead.
     */
    private void httpSessionCompleted(String transResponse) {
        if (!transResponse.equals("")) {
            if (Utils.getDataBetweenTags(transResponse, "<AC>", "</AC>").equals("FE2")) {
                // Host rejected the sequence number and sent the one to use
                // Clear any pending transactions if needed
                if(!user_canceled_send_reversal)
                    Globals.clearPendingTransaction(this);

                // On FE2 the <AF> field holds the sequence number the host expects.
                String updateTransactionId = Utils.getDataBetweenTags(transResponse, "<AF>", "</AF>");

                // Store the correct transaction id for use next time a transaction
                // is generated
                Globals.updateSetting(this, "SequenceNumber", updateTransactionId);

                // Version 1.0 and later versions store the Sequence Number differently
                if (!mTransaction.getVersion().equals("1.0")) {
                    // Overwrite the whole transaction ID
                    // (Sequence Number) with what the server told us to use
                    mTransaction.setTransactionId(Utils.leftPad(9, '0', updateTransactionId));
                } else {
                    // Version 1.0 needs to replace the last 3 digits of the sequence
                    // number with what the server told us to use
                    String transNumber = mTransaction.getTransactionId();
                    // The last three digits are replaced by the host's value. Example: "000000123"
                    // with <AF> "45" becomes "000000" + "045" = "000000045". The id must have at
                    // least 3 characters.
                    transNumber = transNumber.substring(0, transNumber.length() - 3);
                    transNumber += Utils.leftPad(3, '0', updateTransactionId);
                    mTransaction.setTransactionId(transNumber);
                }

                // Resend transaction with correct id
                sendTransaction();
                return;
            } else {
                mTransaction.parseHostResponse(transResponse);
                mResponseMessage = mTransaction.getResponse();
                // If the parsed response text is empty, the raw <AY> field is used instead.
                if (mResponseMessage.equals(""))
                    mResponseMessage = Utils.getDataBetweenTags(transResponse, "<AY>", "</AY>");

                // Example: a response "APPROVED" with approval code "A1B2C3" gives "APPROVED:
                // A1B2C3".
                if (mTransaction.getResponseCode().equals("000")
                        || mTransaction.getResponseCode().equals("094"))
                    mResponseMessage += ": " + mTransaction.getApprovalCode();

                // AVS and CVV text are added only when their codes are nonzero.
                if (mTransaction.getAVSResponse() != 0)
                    mResponseMessage += Globals.NEWLINE + "AVS Resp: " + mTransaction.getAVSResponseText();

                if (mTransaction.getCVVResponse() != 0)
                    mResponseMessage +=  Globals.NEWLINE + "CVV Resp: " + mTransaction.getCVVResponseText();

                //Do not increment sequence number if Void or Inquiry transaction
                if (!mTransaction.getTransactionType().equals("Void")
                        && !mTransaction.getTransactionType().equals("Inquiry"))
                    Globals.updateSetting(this, "SequenceNumber", (Globals.getSettingInt(this, "SequenceNumber") + 1) + "");

                //If pending reversal requested and completed, alert user
                if (mTransaction.getTransactionType().equals("Inquiry")
                        && mTransaction.getInquiryFlag().equals("V")
                        && mTransaction.getResponseCode().equals("000")) {
                    // The original is looked up in CurrentDay.dat by transaction id. For one brand
                    // value it is deleted; for the others, mTransactionId makes saveTransaction
                    // overwrite it with this reply retyped as Void.
                    mResponseMessage = mRes.getString(R.string.Transaction_Reversed);
                    int id = Globals.findTransaction(this, new Transaction(), mTransaction.getTransactionId(), "CurrentDay.dat");
                    if (id != -1) {
                        if (Globals.brand.equals("RBM")) {
                            // Locate and Delete the original transaction
                            Globals.deleteTransaction(this, id);
                        } else {
                            // Set var mTransactionID to update original transaction during call to saveTransaction()
                            mTransactionId = id;
                        }

                    }
                    if(!user_canceled_send_reversal)
                        Globals.clearPendingTransaction(this);
                }
            }
        } else {
            // An empty reply is recorded as code FE4 so the checks below see an unanswered
            // transaction.
            mResponseMessage = mRes.getString(R.string.No_Response);
            mTransaction.setResponseCode("FE4");
            mTransaction.setResponse(CreditCardCommon.getResponseText("FE4", "No Response From Server"));
        }
        if (mResponseMessage.equals(""))
            mResponseMessage = mRes.getString(R.string.No_Response);

        // Sanitizing is skipped for records written to FailedOffline.dat or Offline.dat, and for
        // any unanswered tender-4 transaction. Example: an approved online tender-4 Auth Only goes
        // to AuthOnly.dat and is sanitized, while an approved Sale goes to CurrentDay.dat.
        boolean sanitize = true;
        // Save to offline log, log transaction, or display decline dialog
        String fileName = "CurrentDay.dat";
        if (mIsOfflineTransaction) {
            if (mTransaction.getResponseCode().equals("000")) {
                // Transaction approved, save to history
            } else {
                // Transaction declined, save to failed offline log
                fileName = "FailedOffline.dat";
                sanitize = false;
            }
        } else if (mTransaction.getTenderType() == 4) {
            if (Globals.isSettingOn(this, "Offline")) {
                // Transaction overridden as offline
                fileName = "Offline.dat";
                sanitize = false;
            } else if (mTransaction.getResponseCode().equals("000")) {
                if (mTransaction.getTransactionType().equals("Auth Only")) {
                    // Transaction was approved, save to auth only file
                    fileName = "AuthOnly.dat";
                }  // Transaction was approved, so save to history
            } else if (mTransaction.isNoResponse()) {
                sanitize = false;
                // The offline choice is offered only for single sends that canSaveToOffline
                // allows. Setting 0 bumps the sequence number and returns before saving, leaving
                // the save to the dialog buttons. Setting 1 parses OFFLINE_RESPONSE, so the record
                // is stored with code 000. Any other value keeps CurrentDay.dat unsanitized.
                if (!mSendMultiple && mTransaction.canSaveToOffline()) {
                    switch (Globals.getSettingInt(this, "StoreOfflinePrompt")) {
                        case 0: // Ask if store to offline logs
                            Globals.updateSetting(this, "SequenceNumber", (Globals.getSettingInt(this, "SequenceNumber") + 1) + "");
                            mHandler.sendEmptyMessage(DIALOG_OFFLINE_SAVE);
                            // Cancel out so to not show immediate result
                            return;
                        case 1: // Always store to offline logs
                            Globals.updateSetting(this, "SequenceNumber", (Globals.getSettingInt(this, "SequenceNumber") + 1) + "");
                            mResponseMessage += " - Saved to Offline Logs";
                            mTransaction.parseHostResponse(OFFLINE_RESPONSE);
                            fileName = "Offline.dat";
                            break;
                        default: // Do not ask or save
                            break;
                    }
                }
            }
        }

        // Tender 5 with Offline on always ends up in Offline.dat, whatever was chosen above.
        if (mTransaction.getTenderType() == 5 && Globals.isSettingOn(this, "Offline")) {
            fileName = "Offline.dat";
            sanitize = false;
        }

        if (sanitize) mTransaction.sanitize();
        // In a single send, a Void is stored only when approved. In send-all every item is stored;
        // the copy for the receipt is taken before saving because saveTransaction can retype an
        // inquiry as Void.
        if (!mSendMultiple) {
            //only save void to offline or current if response 000
            if (!mTransaction.getTransactionType().equals("Void")
                    || mTransaction.getResponseCode().equals("000"))
                saveTransaction(fileName);
            mHandler.sendEmptyMessage(DIALOG_FINISH);
        } else {
            if (mTransaction.getResponseCode().equals("000"))
                mSuccessCount++;
            Transaction tran = new Transaction(mTransaction);
            saveTransaction(fileName);

            //add print on send all
            DeviceUtils.loadReceiptLogos(this);
            Utils.printCustomerReceiptNoHeaderTrailer(this, tran);
        }
    }

    /**
     * Stores nothing after the user pressed Cancel. For one brand value inquiries are never
     * stored; elsewhere an approved V inquiry is stored as a Void. A nonzero mTransactionId
     * updates that record, otherwise a new record is added, and either failure adds a line to
     * mResponseMessage. It is called from worker threads and from dialog buttons on the UI thread.
     */
    protected void saveTransaction(String fileName) {
        if(!user_canceled_send_reversal) {
            // Locate original transaction and change the transaction type to 'Void'
            if (mTransaction.getTransactionType().equals("Inquiry")) {
                // For RBM brand, 'Inquiry' transaction type does not have History record in the phone
                // So no need to save original as 'Void'
                if (Globals.brand.equals("RBM")) {
                    return;
                }

                if (mTransaction.getInquiryFlag().equalsIgnoreCase("v")
                        && mTransaction.getResponseCode().equals("000")) {
                    mTransaction.setTransactionType("Void");
                }
            }

            Globals.checkMaintenance(TransactionProcessingDialogActivity.this);
            if (mTransactionId != 0) {
                if (!Globals.updateTransaction(TransactionProcessingDialogActivity.this, mTransactionId, mTransaction, fileName)) {
                    mResponseMessage += Globals.NEWLINE + "Can Not Save Transaction";
                }
            } else {
                if (Globals.addNewTransaction(TransactionProcessingDialogActivity.this, mTransaction, fileName) < 0) {
                    mResponseMessage += Globals.NEWLINE + "Can Not Save Transaction";
                }
            }
        }
    }

    /**
     * This function provides a demo response of a transaction request.
     *
     * @return String this demo response of a transaction
     */
    private String getDemoResponse() {
        // The demo answer depends on the amount. Example: "5.00" or a null amount gives 000
        // APPROVED (VOIDED for a Void) with <AF> 000000; "50" gives FFE DECLINED; "150" gives
        // NO_RESPONSE, which is code FE4.
        String returnVal = "";
        String amount = mTransaction.getGrandTotal();
        if (amount == null || Utils.parseDouble(amount) < 10) {
            returnVal += "<AC>" + "000" + "</AC>";
            returnVal += "<AD>";
            if (mTransaction.getTransactionType().equals("Void"))
                returnVal += "VOIDED";
            else
                returnVal += "APPROVED";
            returnVal += "</AD>";
            returnVal += "<AF>";
            returnVal += "000000";
            returnVal += "</AF>";
        } else if (Utils.parseDouble(amount) < 100) {
            returnVal += "<AC>" + "FFE" + "</AC>";
            returnVal += "<AD>";
            returnVal += "DECLINED";
            returnVal += "</AD>";
            returnVal += "<AF>";
            returnVal += "</AF>";
        } else
            returnVal += NO_RESPONSE;
        return returnVal;
    }

    /**
     * This Handler provides a way to allow the sending of messages to itself
     * while it is running to change the contents of the UI.
     */
    private Handler mHandler = new Handler() {
        // The Handler is built during Activity construction, so it is bound to the main looper.
        // That is how worker threads reach the UI thread through its messages.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIALOG_FINISH:
                    TransactionProcessingDialogActivity.this.showDialog(DIALOG_FINISH);
                    break;
                case DIALOG_PROGRESS:
                    if (processingDialog == null) {
                        processingDialog = new SPAlertDialog(TransactionProcessingDialogActivity.this);
                        processingDialog.buildAlertDialog(5, false, false);
                        processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
                        processingDialog.setMessage("Processing");
                        setCancelListener();
                        if (!processingDialog.isShowing())
                            processingDialog.show();
                    } else {
                        processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
                        processingDialog.setMessage("Processing");
                        if (!processingDialog.isShowing()) {
                            setCancelListener();
                            if (!processingDialog.isShowing())
                                processingDialog.show();
                        }
                    }
                    break;
                case DIALOG_OFFLINE_SAVE:
                    TransactionProcessingDialogActivity.this.showDialog(DIALOG_OFFLINE_SAVE);
                    break;
                case DIALOG_PROGRESS_EXIT:
                    // Dismiss the progress dialog
                    try {
                        // The try also covers a processingDialog that was never created.
                        processingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            super.handleMessage(msg);

            return;
        }
    };

    /**
     * Builds the result and offline save dialogs, or returns the result
     * straight to the calling Activity when no dialog is needed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every path back to the caller sets RESULT_OK with "transaction"
        // (mTransaction.toString()) and "user_cancel".
        switch (id) {
            case DIALOG_FINISH:
                try {
                    mHandler.sendEmptyMessage(TransactionProcessingDialogActivity.DIALOG_PROGRESS_EXIT);
                } catch (Exception ex) {
                }

                // EMV transactions return at once: the pending record is not cleared, nothing is
                // echoed to the reader, and no message is shown.
                if (mTransaction.getEMVRequestData() != null && mTransaction.getEMVRequestData().length() > 0) {
                    Intent i = new Intent();
                    i.putExtra("transaction", mTransaction.toString());
                    i.putExtra("user_cancel", user_canceled_send_reversal);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                } else {
                    // Clear pending transaction unless there was no response from host or the
                    // user pressed Cancel
                    if (!mTransaction.isNoResponse() && !user_canceled_send_reversal)
                        Globals.clearPendingTransaction(this);

                    //Send CardReader same message so it can be printed
                    if (DeviceUtils.getSwiper() != null)
                        DeviceUtils.getSwiper().sendTextMessage(mResponseMessage);

                    //Approved transactions return without showing a dialog
                    if (mResponseMessage.toLowerCase().contains("approved")) {
                        Intent i = new Intent();
                        i.putExtra("transaction", mTransaction.toString());
                        i.putExtra("user_cancel", user_canceled_send_reversal);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    } else {
                        final SPAlertDialog dialog = new SPAlertDialog(this);
                        dialog.buildAlertDialog(1, false, true); //status icon
                        dialog.setTitle(mRes.getString(R.string.error_defualt));
                        dialog.setMessage(mResponseMessage);
                        dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.putExtra("transaction", mTransaction.toString());
                                i.putExtra("user_cancel", user_canceled_send_reversal);
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            }
                        });
                        dialog.show();
                    }
                }
                break;
            case DIALOG_PROGRESS:
                break;
            case DIALOG_OFFLINE_SAVE:
                //dismiss progress dialog
                mHandler.sendEmptyMessage(TransactionProcessingDialogActivity.DIALOG_PROGRESS_EXIT);

                final SPAlertDialog dialog = new SPAlertDialog(this);
                dialog.buildAlertDialog(3, false, true); //warning icon
                dialog.setTitle(mRes.getString(R.string.error_defualt));
                dialog.setMessage(mRes.getString(R.string.No_Response) + "\n" + mRes.getString(R.string.Save_to_Offline_Logs_Question));

                dialog.setAcceptOnCickListener(mRes.getString(R.string.Yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes stores the record as an offline approval in Offline.dat; No below
                        // stores it unchanged in CurrentDay.dat.
                        mTransaction.parseHostResponse(OFFLINE_RESPONSE);
                        saveTransaction("Offline.dat");
                        Intent i = new Intent();
                        i.putExtra("transaction", mTransaction.toString());
                        i.putExtra("user_cancel", user_canceled_send_reversal);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                });

                dialog.setCancelOnCickListener(mRes.getString(R.string.No), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveTransaction("CurrentDay.dat");
                        Intent i = new Intent();
                        i.putExtra("transaction", mTransaction.toString());
                        i.putExtra("user_cancel", user_canceled_send_reversal);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                });
                dialog.show();
                break;
        }
        // onCreateDialog builds and shows its own dialogs, so it returns null and the Activity
        // manages none itself.
        return null;
    }

    //Set Send Reversal listener for screen
    private void setCancelListener() {
        // Add listener to revert the screen state to normal transaction screen
        processingDialog.requestProgressDialogCancel(mRes.getString(R.string.Cancel),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel neither stops the worker thread nor the network send; the result
                        // is still returned. The flag only blocks saving and clearing the pending
                        // record from here on.
                        user_canceled_send_reversal = true;
                        // Close the dialog, everything else has been done
                        processingDialog.dismiss();
                    }
                });
    }
}
