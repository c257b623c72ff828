package com.renredor.mobilepaymentsapp;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.Bin;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.EMVData.EMVState;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

/**
 * Credit sale and return screen driven by card reader callbacks. EMV results arrive in
 * emvDataAvailable, and every UI change is posted with runOnUiThread.
 */
public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener, BluetoothStateListener, ComponentCallbacks {
    private CardNumberEditText _cardNumber;
    private EditText _expDate;

    private Context mContext;
    private SPAlertDialog processingDialog;
    private SPAlertDialog returnDialog;

    private CreditCardUtils.TrackInfo _trackInfo = null;
    private PINData _pinData = null;
    /**
     * State from the previous EMV callback. It tells an APPROVAL or DECLINE that follows online
     * authorisation apart from one the card decided alone.
     */
    private EMVState previousEMVState = EMVState.NONE;
    private EMVState emvState = EMVState.NONE;
    private boolean _isPinTransaction = false;
    private boolean _isEMV = false;
    private boolean isSwipeShowing = false;
    public boolean _isReturn = false;
    private String _emvData = "";
    Bin _bin = null;
    boolean fallBackMode = false;
    private boolean isSignatureRequired = false;
    /**
     * Set false while falling back to swipe, so the swipe listener stays registered, and set true
     * once the EMV flow ends.
     */
    private boolean _cancelPeripheralListener = true;
    @Override
    public void emvDataAvailable(final EMVData emvData) {
        if (Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "emvDataAvailable called with EMVState: " + ((emvData == null) ? "null" : emvData.getEMVState()));
        if (emvData != null) {
            emvState = emvData.getEMVState();
            setTransactionTrackInfo(emvData.getTrackInfo());
            // Captured before the runnables run. The card number is an empty string when no track
            // info was set.
            final String s = ((_trackInfo != null) ? _trackInfo.cardNumber : "");
            isSignatureRequired = emvData.isSignatureRequired();
            _transaction.setisPinEntered(emvData.isPinEntered());
            // Returns only fill in the card fields and ask for confirmation. Raw EMV and PIN data
            // are read only on the sale path.
            if (_transaction.getTransactionType().equals("Return")) {
                _isEMV = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Chip read failed, so switch to swipe. The swipe listener is cancelled
                        // and set again so that the swiped card reports to this activity.
                        if(emvState == EMVState.PERFORM_FALLBACK){
                            previousEMVState = emvState;
                            fallBackMode = true;
                            _isEMV = false;
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            DeviceUtils.cancelSwipeListener();
                            DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
                            }
                            stopCardAnimation();
                            showCardAnimation(0);
                            _cancelPeripheralListener = false;


                            SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this);
                            swipeDialog.buildAlertDialog(1, _isReturn, false);
                            swipeDialog.setTitle(mRes.getString(R.string.error_defualt));
                            swipeDialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
                            swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                            swipeDialog.show();
                            setTransFieldsVisibility(true);
                            return;
                        }else{
                            // Any 'F' in the card number becomes '0', e.g. "4111FFFF1111" becomes
                            // "411100001111".
                            _cardNumber.setText(s.replace('F', '0'));
                            if(!Globals.brand.equalsIgnoreCase("SetPay"))
                                ((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
                            _cardNumber.setEnabled(false);
                            // The expiry date comes from the card, so it is masked and locked.
                            _expDate.setText("****");
                            _expDate.setEnabled(false);
                            _bin = Utils.getBin(s);

                            // An animation failure must not stop the confirmation dialog from
                            // showing.
                            try{
                                hideCardAnimation();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            // Always true inside this branch, so the title is always the return
                            // confirmation.
                            boolean isReturn = _transaction.getTransactionType().equals("Return");
                            String title = isReturn ? mRes.getString(R.string.Return_Confirmation) : mRes
                                    .getString(R.string.Confirmation);
                            String confirmStr = getConfimationMessage()[0];

                            // One dialog is reused across callbacks. It is rebuilt each time and
                            // shown only if it is not already on screen.
                            if (returnDialog == null) {
                                returnDialog = new SPAlertDialog(CreditTransactionActivity.this);
                            }
                            returnDialog.buildAlertDialog(3, _isReturn, false);
                            returnDialog.setTitle(title);
                            returnDialog.setMessage(confirmStr);
                            returnDialog.setAcceptOnCickListener(mRes.getString(R.string.Ok),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            returnDialog.dismiss();
                                            // The transaction ID is assigned and the return
                                            // submitted only after the fields pass validation.
                                            if(validateFields()){
                                                String sequenceNum = Globals.getSetting(mContext, "SequenceNumber");
                                                // For versions other than "1.0" the ID is the
                                                // sequence number padded to 9 digits, e.g. "42"
                                                // gives "000000042". For "1.0" the last 3 characters
                                                // are replaced, e.g. "ABC123456" with "42" gives
                                                // "ABC123042". This throws if the existing ID is
                                                // shorter than 3 characters.
                                                if (!_transaction.getVersion().equals("1.0")) {
                                                    _transaction.setTransactionId(Utils.leftPad(9, '0', sequenceNum));
                                                } else {
                                                    String t_id = _transaction.getTransactionId();
                                                    t_id = t_id.substring(0, t_id.length() - 3);
                                                    t_id = t_id + Utils.leftPad(3, '0', sequenceNum);
                                                    _transaction.setTransactionId(t_id);
                                                }
                                                processSubmit();
                                            }
                                        }
                                    });
                            returnDialog.setCancelOnCickListener(mRes.getString(R.string.Cancel),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            returnDialog.dismiss();
                                            // Cancelling a return discards it by recreating the
                                            // activity.
                                            reCreateActivity(true);
                                        }
                                    });
                            if (!returnDialog.isShowing())
                                returnDialog.show();

                        }
                    }
                });



            } else {
                // Sale path: keep the raw EMV and PIN data for submission. The PIN flag always
                // starts false here.
                _emvData = emvData.getRawEMVData();
                _pinData = emvData.getPinData();
                _isPinTransaction = false;
                emvState = emvData.getEMVState();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _cardNumber.setText(s.replace('F', '0'));
                        // For processor 16, the callback after online authorisation is treated as
                        // an approval whatever state the reader reported.
                        if (Globals.getSettingInt(CreditTransactionActivity.this, "Processor") == 16 && previousEMVState == EMVState.ONLINE_AUTH_REQUIRED){
                            emvState = EMVState.APPROVAL;
                        }

                        if (emvState == EMVState.APPROVAL) {
                            try{
                                if ((processingDialog != null))
                                    processingDialog.dismiss();
                            }catch(Exception e){

                            }
                            // Approval after online authorisation ends the transaction through the
                            // base class handler, with request 100, result 0 and no Intent.
                            if (previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                String response = _transaction.getResponse();
                                if (_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
                                    response += ": " + _transaction.getApprovalCode();
                                if (_transaction.getAVSResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
                                }
                                if (_transaction.getCVVResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
                                }
                                // Saved before returning so the next callback sees the final
                                // state.
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                                CreditTransactionActivity.super.onActivityResult(100, 0, null);
                                return;
                            } else {
                                // Approved by the card without going online: prompt the customer
                                // to remove the card and put the reader back to idle.
                                showCardAnimation(3);
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null) {
                                    swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                    swiper.sendIdleMessage();
                                }
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                            }
                        } else if (emvState == EMVState.ONLINE_AUTH_REQUIRED) {
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
                            }
                            // Remembered so the callback after the host response counts as
                            // post-authorisation.
                            previousEMVState = emvState;
                            if (Globals.brand.equals("RBM"))
                                rbm_accountSelection();
                            else
                                doTenderSpecificLayout();
                        } else if (emvState == EMVState.DECLINE) {
                            try{
                                if ((processingDialog != null))
                                    processingDialog.dismiss();
                            }catch(Exception e){

                            }
                            _transaction.setResponse(mRes.getString(R.string.EMV_Card_Declined));
                            // "FFF" marks a decline reported by the card rather than by the host.
                            _transaction.setResponseCode("FFF");
                            if (previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                shouldClearPending = false;
                                String response = _transaction.getResponse();
                                if (_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
                                    response += ": " + _transaction.getApprovalCode();
                                if (_transaction.getAVSResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
                                }
                                if (_transaction.getCVVResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
                                }
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null && swiper.isConnected()) {
                                    swiper.sendTextMessage(response);
                                }
                                // After an online authorisation, the remove-card prompt and the
                                // transaction's end happen only when the user taps OK.
                                final SPAlertDialog declineDialog = new SPAlertDialog(CreditTransactionActivity.this);
                                declineDialog.buildAlertDialog(1, _isReturn, false);
                                declineDialog.setTitle(mRes.getString(R.string.error_defualt));
                                declineDialog.setMessage(response);
                                declineDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showCardAnimation(3);
                                        PeripheralDevice swiper = DeviceUtils.getSwiper();
                                        if (swiper != null) {
                                            swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                            swiper.sendIdleMessage();
                                        }
                                        previousEMVState = emvState;
                                        _cancelPeripheralListener = true;
                                        CreditTransactionActivity.super.onActivityResult(100, 0, null);
                                        declineDialog.dismiss();

                                    }
                                });
                                declineDialog.show();
                                return;
                            } else {
                                showCardAnimation(3);
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null) {

                                    swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                    swiper.sendIdleMessage();
                                }
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                            }
                        } else if (emvState == EMVState.PERFORM_FALLBACK) {
                            previousEMVState = emvState;
                            fallBackMode = true;
                            _isEMV = false;
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            DeviceUtils.cancelSwipeListener();
                            DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
                            }
                            stopCardAnimation();
                            _cancelPeripheralListener = false;
                            // When isSwipeShowing is true, no dialog or animation is started. The
                            // later ONLINE_AUTH_REQUIRED block does not run for this state either.
                            if(!isSwipeShowing){
                                SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this);
                                swipeDialog.buildAlertDialog(1, _isReturn, false);
                                swipeDialog.setTitle(mRes.getString(R.string.error_defualt));
                                swipeDialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
                                swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                                swipeDialog.show();

                                showCardAnimation(4);
                                return;
                            }

                        } else if (emvState == EMVState.USER_CANCELLED) {
                            previousEMVState = emvState;
                            reCreateActivity(true);
                            return;
                        } else if (emvState == EMVState.ERROR_OCCURRED) {
                            // The reversal message goes to the reader only when a pending
                            // transaction exists. Both branches then reset the screen the same
                            // way.
                            if (Globals.brand.equalsIgnoreCase("RBM") && previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                if(Globals.getPendingTransaction(CreditTransactionActivity.this) != null){
                                    PeripheralDevice swiper = DeviceUtils.getSwiper();
                                    if (swiper != null && swiper.isConnected()) {
                                        swiper.sendTextMessage(mRes.getString(R.string.Transaction_Reversed));
                                    }
                                }
                                previousEMVState = emvState;
                                reCreateActivity(true);
                                return;
                            } else  {
                                previousEMVState = emvState;
                                reCreateActivity(true);
                                return;
                            }
                        }

                        // Runs after the tender layout step above, for online authorisation only.
                        // It prepares the confirm step.
                        if (emvState == EMVState.ONLINE_AUTH_REQUIRED) {
                            // SetPay hides the card, expiry and total fields. Other brands show
                            // them masked and locked.
                            if(!Globals.brand.equalsIgnoreCase("SetPay")){
                                ((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
                                _cardNumber.setEnabled(false);
                                _expDate.setText("****");
                                _expDate.setEnabled(false);
                            }else{
                                ((View)_cardNumber.getParent()).setVisibility(View.GONE);
                                ((View)_expDate.getParent()).setVisibility(View.GONE);
                                ((View)_grandTotal.getParent()).setVisibility(View.GONE);
                            }
                            _bin = Utils.getBin(s);
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            TextView submitBttn = (TextView) findViewById(R.id.submit);
                            if(Globals.brand.equalsIgnoreCase("SetPay"))
                                submitBttn.setText(mRes.getString(R.string.continue_submit_bttn));
                            else
                                submitBttn.setText(mRes.getString(R.string.Submit));
                            showConfirmEmvTransaction();
                        }
                    }
                });
            }
        } else {
            // A null result only shows an alert. No EMV state or listener flag changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SPAlertDialog spAlertDialog = new SPAlertDialog(CreditTransactionActivity.this);
                    spAlertDialog.buildAlertDialog(1, _isReturn, false);
                    spAlertDialog.setTitle("EMV Data NULL");
                    spAlertDialog.hideHeaders(false,true);
                    spAlertDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                    spAlertDialog.show();
                }
            });
        }
    }

    /**
     * Required by PeripheralDeviceListener. P2PE state is not used here.
     */
    @Override
    public void p2peStateAvailable(PeripheralDevice.P2PEState p2PEState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops GPS updates when a Globals.gps instance exists.
        unregisterReceiver();

        if (Globals.gps != null)
            Globals.gps.disableUpdates();
    }

    /**
     * Required by the listener interface. Config file versions are ignored here.
     */
    @Override
    public void configFileVersionsAvailable(int selectedBitmap) {
    }
}
