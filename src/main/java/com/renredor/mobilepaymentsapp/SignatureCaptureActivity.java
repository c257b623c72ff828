/*
 * Collects a customer signature for a transaction and returns it to the calling activity as
 * extras: the signature bytes, the bounded width and height, the caller's transaction string and
 * whether the EMV card was removed. Submit saves the signature locally, then takes one of two
 * routes. With no reference number, or with the Offline setting on, it finishes at once; otherwise
 * it shows a progress dialog and starts a worker thread that submits to the server. The worker
 * stores response and resultIntent in fields and then posts FINISH_DIALOG to handler, so the main
 * thread builds the result alert from those fields, and its OK button finishes only on success.
 * While the screen is open, the peripheral callbacks keep the card-removed flag current.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SignatureUtils;
import com.renredor.mobilepaymentsapp.utils.SignatureView;

public class SignatureCaptureActivity extends CustomActivity implements PeripheralDeviceListener {

    /**
     * Drawing surface: its isSigned result gates submission, and its byte arrays and bounded size
     * become the result extras.
     */
    private SignatureView signView;
    /**
     * Server reply, written by the worker thread before it posts FINISH_DIALOG and read in
     * onCreateDialog; a case-insensitive match with "OK" counts as success.
     */
    private String response;
    private static final int FINISH_DIALOG = 0;
    private static final int PROGRESS_DIALOG = 1;
    private static final int DIALOG_NOREF_NUMBER = 2;
    /**
     * Key passed to SignatureUtils.saveSignature; it stays null when the launching Intent has no
     * extras.
     */
    private String transactionHash;
    /**
     * Cached in onCreate; the listeners, the dialogs and the worker thread all read strings
     * through it, so it must be set before any of them runs.
     */
    private Resources mRes;

    /**
     * true if the card was removed at any time over the course of the activity.
     */
    private boolean emvCardRemoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.CustomTheme);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        determineActionBarTheme();
        Drawable d = getResources().getDrawable(R.drawable.icon_sup);
        actionBar.setIcon(d);
        actionBar.setDisplayShowTitleEnabled(false);

        mRes = getResources();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outmetrics = new DisplayMetrics();
        display.getMetrics(outmetrics);

        // set window background
        getWindow().setBackgroundDrawableResource(R.drawable.background);

        setContentView(R.layout.signature_activity);
        signView = (SignatureView) findViewById(R.id.signature_box);
        TextView submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(submit_listener);
        TextView clearButton = (TextView) findViewById(R.id.clear);
        clearButton.setOnClickListener(clear_listener);

        TextView cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancel_listener);

        // transactionHash is read once here, while ReferenceNumber and transaction are read from
        // the same Intent only when Submit is pressed.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	transactionHash = extras.getString("transactionHash");
        }
        // Registers this activity for the peripheral callbacks below, which keep emvCardRemoved
        // current; a signed Submit calls DeviceUtils.cancelSwipeListener before saving.
        DeviceUtils.setSwipeListener(this);
    }

    public void colorChanged(int color) {

    }

    @Override
    protected void onDestroy() {
        // when destroying the activity, try to clean up resources as best as we can
        super.onDestroy();
        
        Utils.unbindDrawables(findViewById(R.id.base_relativeLayout));
        
        // secondly try setting the background to null
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
        }
        System.gc();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time each id is shown, and later showDialog calls
        // reuse that dialog. The handler removes FINISH_DIALOG before showing it, so its success
        // message and flag below follow the latest response.
        Dialog dialog = null;
        switch (id) {
            case FINISH_DIALOG:
                // Both sides are upper-cased, so a response of "ok" or "Ok" also counts as
                // success. response must already be set here, and the worker assigns it in both of
                // its branches before posting the message.
                final boolean success = response.toUpperCase().equals("OK".toUpperCase());
                dialog = CAWAlertDialog.buildAlertDialog(this)
                        .setMessage(success ? mRes.getString(R.string.Signature_Was_Saved_Successfully)
                                : mRes.getString(R.string.Signature_Was_Not_Saved_Successfully))
                        .setCancelable(false)
                        .setPositiveButton(mRes.getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        
                                        // On failure nothing here sets a result or finishes, so
                                        // the activity stays open with the signature still drawn,
                                        // ready for another Submit or a Cancel.
                                        if (success) {
                                                // resultIntent is built by the worker thread
                                                // before it sends FINISH_DIALOG.
                                                if(resultIntent != null) {
                                                    resultIntent.putExtra(
                                                        "wasEmvCardRemoved",
                                                        emvCardRemoved);
                                                }
                                                SignatureCaptureActivity.this.setResult(
                                                    Activity.RESULT_OK,
                                                    resultIntent);
                                                SignatureCaptureActivity.this.finish();
                                            }
                                    }
                                }).create();
                break;
                
            case PROGRESS_DIALOG:
                // This ProgressDialog is never shown; it only supplies a LayoutInflater for the
                // custom_dialog layout that is placed in the alert below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                LayoutInflater inflater = progressDialog.getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_dialog,
                        (ViewGroup) findViewById(R.id.body));
                TextView dialogTextView = (TextView) layout.findViewById(
                    R.id.message);
                dialogTextView.setText(
                    mRes.getString(R.string.Processing_Signature)
                        + "...");
                // Not cancelable, so it stays up until the worker thread's finally block dismisses
                // it.
                dialog = CAWAlertDialog.buildAlertDialog(this)
                        .setTitle(mRes.getString(R.string.Please_Wait))
                        .setCancelable(false)
                        .setView(layout)
                        .create();
                break;
            case DIALOG_NOREF_NUMBER:                
                dialog = CAWAlertDialog.buildAlertDialog(this)
                        .setMessage(mRes.getString(R.string.No_Reference_Number_Supplied))
                        .setCancelable(false)
                        .setPositiveButton(mRes.getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Cancels with the launching Intent itself as the result
                                        // data, as cancel_listener does, adding only the
                                        // card-removed flag.
                                        Intent resultIntent = getIntent();
                                        resultIntent.putExtra(
                                            "wasEmvCardRemoved",
                                            emvCardRemoved);
                                        SignatureCaptureActivity.this.setResult(
                                            Activity.RESULT_CANCELED,
                                            resultIntent);
                                        SignatureCaptureActivity.this.finish();
                                    }
                                }).create();
                break;            
        }
        return dialog;
    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on that
     * thread and the worker reaches the result alert through it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // Case 0 is the value of FINISH_DIALOG, the only code the worker sends; any other code
            // goes straight to the superclass.
            case 0:
                removeDialog(FINISH_DIALOG);
                showDialog(FINISH_DIALOG);
                break;
            }

            super.handleMessage(msg);
        }

    };
    /**
     * Built either in the offline branch or on the worker thread, and read by the FINISH_DIALOG
     * button on the main thread after the message arrives.
     */
    private Intent resultIntent;

    private View.OnClickListener submit_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Context context = SignatureCaptureActivity.this;
            // Taken before the signed check; these bytes are what gets saved locally, while the
            // result extras use getByteArray instead.
            byte[] signature = signView.getSignatureBtyeArray();
            
            // An unsigned box only raises an alert: nothing is saved and the swipe listener stays
            // active.
            if (signView.isSigned() == false) {
                Utils.alert(mRes.getString(R.string.Please_Sign_Or_Press_Cancel),
                        SignatureCaptureActivity.this);
            }
            else {
                // turn off card swipe listener
                DeviceUtils.cancelSwipeListener();
                
                // save signature locally
                SignatureUtils.saveSignature(transactionHash,signature);
                
                // get reference number supplied by the caller
                Bundle extras = getIntent().getExtras();
                // Defaults to empty when the Intent has no extras or no ReferenceNumber entry,
                // which sends the flow into the local-only branch below.
                String vReferenceNumber = "";
                
                if (extras != null) {
                    final String value = extras.getString("ReferenceNumber");
                    if (value != null) {
                        vReferenceNumber = value;
                    }
                }
                
                // Either condition returns RESULT_OK at once with the signature extras and skips
                // the server. For example, ReferenceNumber "" with Offline off still takes this
                // branch, and so does any reference number when Offline is on.
                if (vReferenceNumber.equals("") || Globals.isSettingOn(SignatureCaptureActivity.this, "Offline")) {
                    resultIntent = new Intent();
                    resultIntent.putExtra("signature", signView.getByteArray());
                    resultIntent.putExtra("width", signView.getBoundedWidth());
                    resultIntent.putExtra("height", signView.getBoundedHeight());
                    
                    Intent intent = getIntent();
                    if(intent != null) {
                        resultIntent.putExtra(
                            "transaction",
                            intent.getStringExtra("transaction"));
                    }
                    resultIntent.putExtra(
                        "wasEmvCardRemoved",
                        emvCardRemoved);
                    SignatureCaptureActivity.this.setResult(
                        Activity.RESULT_OK,
                        resultIntent);
                    SignatureCaptureActivity.this.finish();
                }
                else {
                    // Puts up the non-cancelable progress alert before the worker starts, so the
                    // user cannot press Submit again while it runs.
                    showDialog(PROGRESS_DIALOG);
    
                    // spin off a new thread to process the signature request, return status then pass on an alert
                    new Thread() {
    
                        @Override
                        public void run() {
    
                            try
                            {
                                // ApplicationModeIndex 1 skips submission and treats the signature
                                // as accepted.
                                if (Globals.getSettingInt(context, "ApplicationModeIndex") == 1) {
                                    response = mRes.getString(R.string.Ok);
                                }
                                else {
                                    // Reads the reference number again from the Intent. If it is
                                    // empty, the worker shows DIALOG_NOREF_NUMBER on the main
                                    // thread and returns without setting response or resultIntent.
                                    Bundle extras = getIntent().getExtras();
                                    String vReferenceNumber = "";
                                    
                                    if (extras != null)
                                    {
                                        final String value = extras.getString("ReferenceNumber");
                                        if (value != null)
                                        {
                                            vReferenceNumber = value;
                                        }
                                    }
                                    
                                    if (vReferenceNumber.equals(""))
                                    {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(DIALOG_NOREF_NUMBER);
                                            }
                                        });
                                        
                                        return;
                                    }
                                    
                                    // Repeats the signed check inside the worker; an unsigned box
                                    // raises the same alert as the click handler and stops before
                                    // submission.
                                    if (signView.isSigned() == false) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.alert(mRes.getString(R.string.Please_Sign_Or_Press_Cancel),
                                                    SignatureCaptureActivity.this);
                                            }
                                        });
                                        
                                        return;
                                    } // end if (signView.isSigned() == false)
                                    
                                    // submit signature to server
                                    response = SignatureUtils.submitSignature(context, vReferenceNumber, signView.getSignatureBtyeArray());
                                }
                                
                                // return values from activity
                                resultIntent = new Intent();
                                // Unlike the offline branch, wasEmvCardRemoved is not put here;
                                // the FINISH_DIALOG button adds it when the user confirms, so a
                                // card removed while the alert is up is still reported.
                                resultIntent.putExtra("signature", signView.getByteArray());
                                resultIntent.putExtra("width", signView.getBoundedWidth());
                                resultIntent.putExtra("height", signView.getBoundedHeight());
                                Intent intent = getIntent();
                                
                                if (intent != null) {
                                    resultIntent.putExtra("transaction", intent.getStringExtra("transaction"));
                                }
                                
                                // Sent only after response and resultIntent are assigned, so the
                                // main thread sees both when it builds the alert and handles its
                                // button.
                                handler.sendEmptyMessage(FINISH_DIALOG);
                            }
                            catch (Exception ex) {
                                // A failed submission is only logged and no FINISH_DIALOG is
                                // posted, so after the progress alert closes the user stays on
                                // this screen.
                                Globals.logMessage(context, ex.toString());
                                ex.printStackTrace();                            
                            }
                            finally {
                                // Runs on every exit from the try block, including the early
                                // returns for a missing reference number or an unsigned box, so
                                // the progress alert is closed on those paths too.
                                dismissDialog(PROGRESS_DIALOG);                            
                            }
                            
                        }
    
                    }.start();
                }
            }
        }
    };

    private View.OnClickListener clear_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the drawing is reset; the card-removed flag and any signature already saved
            // locally are untouched.
            signView.clear();
        }
    };

    private View.OnClickListener cancel_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel returns the launching Intent as the result data, with the card-removed flag
            // and RESULT_CANCELED; no signature is saved on this path.
            Intent resultIntent = getIntent();
            resultIntent.putExtra("wasEmvCardRemoved",
                    emvCardRemoved);
            SignatureCaptureActivity.this.setResult(Activity.RESULT_CANCELED,
                    resultIntent);
            SignatureCaptureActivity.this.finish();
        }
    };    
    
    @Override
    public boolean dataAvailable(CreditCardUtils.TrackInfo data, PeripheralDevice pd) {
        // card swipes are ignored on this screen
        
        return false;
    }

    @Override
    public void pinAvailable(PINData clearTextPIN, PeripheralDevice.DeviceStatusCodes resultCode) {}

    @Override
    public void configFileVersionsAvailable(int newFileVersionsMask) {}
    
    @Override
    public void p2peStateAvailable(PeripheralDevice.P2PEState state) {}

    @Override
    public void emvBackPressed() {}

    @Override
    public void emvAcceptPressed() {}

    @Override
    public void emvCancelPressed() {}
    
    @Override
    public void emvCardFallBack() {}
    
    public void emvCardInserted() {
        // assume the user is re-inserting the card, so reset the flag
        this.emvCardRemoved = false;
    }

    public void emvCardRemoved() {
        // abort the card, otherwise it will appear as timed out in the
        // terminal's receipt
        DeviceUtils.getSwiper().sendAbortCommand();
        this.emvCardRemoved = true;
    }

    @Override
    public void emvDataAvailable(EMVData emvData) {
        //we can ignore this, it is not our problem
    }

    @Override
    public void emvPINSessionStarted() {
        //we can ignore this, it is not our problem
    }
}
