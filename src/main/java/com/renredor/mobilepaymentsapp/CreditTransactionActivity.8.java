package com.renredor.mobilepaymentsapp;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.MiuraManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardCommon;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;
import java.util.Vector;

public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener,
    BluetoothStateListener, ComponentCallbacks

{
  /*
   * Static objects
   */
  public static boolean _isCardInserted = false;
  public static boolean _isCardRemoved = false;

  private CardNumberEditText _cardNumber;
  private EditText _expDate;
  private Context mContext;

  private boolean _isEMV                 = false;
  private boolean isInsertShowing        = false;
  private boolean isSwipeShowing         = false;
  private boolean submitSwipe            = false;
  private SPAlertDialog SPAlertBroadCastRecieverDialog;

  public boolean _isReturn = false;
  private boolean isSignatureRequired = false;

  private EditText mSetPayNote;

  /**
   * EMV data of the current card; cleared when the activity is recreated.
   */
  private String _emvData = "";

  /**
   * Used to detect if the swipe is a fallback swipe
   */
  boolean fallBackMode = false;

  /**
   * Set when the activity is to be recreated once the card is removed.
   */
  boolean recreateOnRemove = false;

  /**
   * When set, the home-as-up state of the action bar is refreshed in determineActionBarTheme().
   */
  private boolean isResumeDABT = false;
  private boolean _confirmationDisplayed = false;

  boolean isAutoReconnect = false;

  /* ******************************************************************************************
   * *********************************************************************************************
   * ********************   Transaction TYPE SELECTION TABS  ****************************
   * *******************************************************************************************
   * ******************************************************************************************
   */
  public void transactionTypeSelectionTabs(View view)
  {
    View saleHint = null;
    View returnHint = null;
    ActionBar actionBar = getSupportActionBar();
    TextView saleBttn = (TextView)findViewById(R.id.submit);
    
    try {
      saleHint = (View)findViewById(R.id.saleSelectedIndicator);
      returnHint = (View)findViewById(R.id.returnSelectedIndicator);
    } catch (Exception e) {
    }
    
    if (view.getId() == R.id.spain_sale_bttn) // Sale Tab is Clicked
    {
      _isReturn = false;
      // Switching tabs always clears the entered amount.
      _saleAmount.setText(Utils.formatCurrency(0));
      // Type code 1 is used for the Sale tab and code 6 for Return. reLauncher() resets to code 1
      // to match the Sale tab.
      _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(1));
      saleHint.setVisibility(View.VISIBLE);
      returnHint.setVisibility(View.INVISIBLE);
      saleBttn.setText(mRes.getString(R.string.Continue));
      
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.blue_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.icon_sup));
      
      if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
      }

      setTaxesVisibility(true);
    } else if (view.getId() == R.id.spain_return_bttn) // Return Tab is Clicked
    {
      _isReturn = true;
      _saleAmount.setText(Utils.formatCurrency(0));
      _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(6));
      saleHint.setVisibility(View.INVISIBLE);
      returnHint.setVisibility(View.VISIBLE);
      saleBttn.setText(mRes.getString(R.string.Return_Bttn));
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.purple_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.return_icon));
      if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_purple_background));
      }
      setTaxesVisibility(false);
    }
  }

  @Override
  protected void determineActionBarTheme()
  {

    ActionBar bar = getSupportActionBar();

    // Normal backgrounds apply only when HostNameIndex is 0 and test-mode banners are set to "1".
    // Every other combination shows the test-mode banner and mustard indicators.
    if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
      bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
      Utils.setBackground(findViewById(R.id.saleSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_actionbar_blue)));
      Utils.setBackground(findViewById(R.id.returnSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_royal_purple)));
    } else {
      bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.test_mode_banner));
      Utils.setBackground(findViewById(R.id.saleSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_test_mode_mustard)));
      Utils.setBackground(findViewById(R.id.returnSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_test_mode_mustard)));
    }

    TextView saleBttn = (TextView)findViewById(R.id.submit);

    // Selecting the Sale tab resets the amount to zero and the type to sale. This is skipped when
    // launched through an intent, so values passed in survive.
    if (saleBttn != null && !_isLaunchedThroughIntent) {
      Button saleTabBttn = (Button)findViewById(R.id.spain_sale_bttn);
      transactionTypeSelectionTabs(saleTabBttn);
    }

    if (isResumeDABT) {
      bar.setDisplayHomeAsUpEnabled(true);
      // Toggling home-as-up on and then off makes the action bar refresh that state. It ends
      // disabled.
      bar.setDisplayHomeAsUpEnabled(false);
      isResumeDABT = false;
    }

  }

  /* *******************************************************************************************
   * ********************* APPROVED TRANSACTION DIALOG ****************************************
   * *******************************************************************************************
   */
  private void approvedTransactionDialog(final Transaction tran, final boolean signatureCaptured, final Intent data, CreditTransactionActivity obj)
  {
    // The orientation is locked to portrait while the result dialog is shown.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    String responseMessage = tran.getResponse();

    PeripheralDevice swiper = DeviceUtils.getSwiper();
    if (swiper != null && swiper.isConnected()) {
      // The device display gets the bare response text, before the approval code and AVS/CVV lines
      // are appended below.
      swiper.sendTextMessage(responseMessage);
    }

    // The approval code is appended only for response codes "000" and "094".
    if (tran.getResponseCode().equals("000") || tran.getResponseCode().equals("094")) {
      responseMessage = responseMessage + ": " + tran.getApprovalCode();
    }
    // '\0' means there is no AVS response, so the line is omitted. The same rule applies to CVV
    // below.
    if (_transaction.getAVSResponse() != '\0') {
      responseMessage = responseMessage + Globals.NEWLINE + "AVS Resp: " + tran.getAVSResponseText();
    }
    if (_transaction.getCVVResponse() != '\0') {
      responseMessage = responseMessage + Globals.NEWLINE + "CVV Resp: " + tran.getCVVResponseText();
    }

    // Hand the result back to the launching app
    if (_isLaunchedThroughIntent) {
      String cardNumber = tran.getCardNumber();
      // A card number shorter than four characters yields an empty "last4".
      String last4 = cardNumber.length() >= 4 ? cardNumber.substring(cardNumber.length() - 4) : "";
      Intent resultIntent = new Intent();
      Bundle extras = new Bundle();
      extras.putString("last4", last4);
      extras.putString("cardHolderName", tran.getFullName());
      extras.putString("responseCode", tran.getResponseCode());
      extras.putString("caTransactionId", tran.getTransactionId());
      extras.putString("referenceNumber", tran.getReferenceNumber());
      extras.putString("approvalCode", tran.getApprovalCode());
      extras.putString("authorizedAmt", tran.getAuthorizedAmount());
      resultIntent.putExtras(extras);
      setResult(RESULT_OK, resultIntent);
    }

    int receiptOptions = 0;
    // The selected receipt options live as a bit mask at index 0: 2 is mail, 4 is SMS and 8 is
    // print. A Vector is used because the anonymous listeners cannot reassign a captured local.
    // Each tap XORs its bit, so the same button toggles it. For example, 0 becomes 4 after SMS, 12
    // after print, and 8 after SMS again.
    final Vector<Integer> bytes = new Vector<>();
    bytes.add(receiptOptions);

    final SPAlertDialog dialog = new SPAlertDialog(this);
    dialog.buildAlertDialog(4, _isReturn, false);
    dialog.hideHeaders(true, false);
    dialog.setMessage(responseMessage);
    
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      dialog.disbaleSMSOption();
    }

    dialog.setSMSOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        runOnUiThread(new Runnable() {
          public void run() {
            int temp = bytes.get(0);
            temp = temp ^ 4;
            dialog.setSelectedReceiptOption(4, temp);
            // add(0, ...) inserts rather than replaces, so the Vector grows with every tap. Index
            // 0 still always holds the latest mask.
            bytes.add(0, temp);
          }
        });
      }
    });
    dialog.setMailOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        int temp = bytes.get(0);
        temp = temp ^ 2;
        dialog.setSelectedReceiptOption(2, temp);
        bytes.add(0, temp);

      }
    });
    dialog.setPrintOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        if (!DeviceUtils.isPrinterConnected()) {
          SPAlertDialog noPrinterDialog = new SPAlertDialog(CreditTransactionActivity.this);
          noPrinterDialog.buildAlertDialog(1, false, true);
          noPrinterDialog.setTitle(mRes.getString(R.string.error_defualt));
          noPrinterDialog.setMessage(mRes.getString(R.string.error_no_printer));
          noPrinterDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
          noPrinterDialog.show();
        } else {
          int temp = bytes.get(0);
          temp = temp ^ 8;
          dialog.setSelectedReceiptOption(8, temp);
          bytes.add(0, temp);
        }
      }
    });

    dialog.setRcptAcceptOnCickListener(mRes.getString(R.string.Yes), new View.OnClickListener() {
      public void onClick(View v)
      {
        // With no option selected, the dialog stays open and only a toast is shown.
        if (bytes.get(0) != 0) {
          receiptOptionSelected(bytes.get(0), tran, signatureCaptured, data);
          dialog.dismiss();
        } else {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(CreditTransactionActivity.this, "Select an option", Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    });

    dialog.setRcptCancelOnCickListener(mRes.getString(R.string.No), new View.OnClickListener() {
      public void onClick(View v)
      {
        dialog.dismiss();
        boolean isReturn = false;
        // checking for the waitRemoveCard state
        if (!_isEMV && _isReturn && _isCardInserted) {
          isReturn = true;
        }

        // Declining receipts resets straight away unless a card was swiped or a return card is
        // still inserted. In those cases the remove-card animation may be shown first.
        reCreateActivity(!submitSwipe || isReturn);
      }
    });
    dialog.show();
  }

  /**
   * Handles options chosen on approved transaction dialog
   * 
   * @param optionsSelected - Options flags
   * @param tran
   * @param signatureCaptured
   * @param data
   */
  protected void receiptOptionSelected(int optionsSelected, final Transaction tran, boolean signatureCaptured, Intent data)
  {
    // Print is handled first and its bit is cleared. If print was the only choice, the mask is now
    // 0 and the screen is reset here.
    if ((optionsSelected & 8) != 0) {
      DeviceUtils.loadReceiptLogos(this);
      if (signatureCaptured) {
        byte[] signature = null;
        int width = 0;
        int height = 0;
        if (data != null) {
          signature = data.getByteArrayExtra("signature");
          width = data.getIntExtra("width", 0);
          height = data.getIntExtra("height", 0);
        }
        Utils.printMerchantReceipt(this, tran, signature, width, height);
      } else {
        Utils.printMerchantReceipt(this, tran);
      }
      Utils.printCustomerReceipt(this, tran);
      
      optionsSelected = optionsSelected ^ 8;
      if (optionsSelected == 0)
        reCreateActivity(shouldDialogDisplay());

    }
    // SMS takes priority over mail. The remaining bits travel on in "receiptOptions", so for a
    // mask of 14 the receipts are printed, then SMS is sent with 2 passed on.
    if ((optionsSelected & 4) != 0) {
      if (data == null) {
        data = new Intent();
      }
      data.putExtra("transaction", tran.toString());
      data.putExtra("isSMS", true);
      optionsSelected = optionsSelected ^ 4;
      data.putExtra("receiptOptions", optionsSelected);
      Utils.generateSMSEMailReceipts(this, this, data);

    } else if ((optionsSelected & 2) != 0) {
      if (data == null) {
        data = new Intent();
      }
      data.putExtra("transaction", tran.toString());
      data.putExtra("isSMS", false);
      optionsSelected = optionsSelected ^ 2;
      data.putExtra("receiptOptions", optionsSelected);
      Utils.generateSMSEMailReceipts(this, this, data);
    }

  }

  /**
   * Starts recreation of the activity.
   * 
   */
  public void handleMessage(Message msg)
  {
    reCreateActivity(_isEMV);
  }

  /*********************************************************************************************************
   * 
   * @param showDialog
   *          -> Boolean
   * 
   *          -> Whether the remove card animation may be shown before the fields are reset
   * 
   *******************************************************************************************************/
  public void reCreateActivity(final boolean showDialog)
  {
    Log.d("CRASHFINDER", "recreateactivity");
    // All field and dialog changes happen on the UI thread, so this may be called from device or
    // message callbacks.
    runOnUiThread(new Runnable() {
      public void run()

      {
        _emvData = "";
        dismissAllDialogs();

        if (_isCardInserted) {
          try {
            PeripheralDevice device = DeviceUtils.getSwiper();
            if (device != null && device.isConnected())
              device.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
          } catch (Exception e) {
          }

        }

        // In a return transaction the card can still be inserted while _isEMV is false;
        // the card animation is shown in that case too
        boolean isReturn = false;
        if (_isEMV == false && _isReturn && _isCardInserted) {
          isReturn = true;
        }

        // show the card animation and wait for the card to be removed
        if ((_isEMV || isReturn == true) && showDialog) {
          _cardNumber.setText("");
          _expDate.setText("");
          ((View)_cardNumber.getParent()).setVisibility(View.GONE);
          if (_isCardRemoved) {
            reCreateActivity(false);
          } else {
            showCardAnimation(3);
            recreateOnRemove = true;
          }
        } else {
          // After any reset, _isEMV is true again, whatever the previous card was.
          _isEMV = true;
          reLauncher();
        }

      }
    });
  };

  /*
   * reLauncher() : Relaunch the activity and initialise the Transaction fields with the empty value
   */
  private void reLauncher()
  {
    if (_isLaunchedThroughIntent) {
      exitApp();
    }
    Log.d("CRASHFINDER", "relauncher");
    // The swipe listener is cancelled and then registered again, so this activity is the only
    // listener after a reset.
    DeviceUtils.cancelSwipeListener();
    DeviceUtils.setSwipeListener(this);
    PeripheralDevice swiper = DeviceUtils.getSwiper();
    // A Miura reader has its pending command aborted and returns to idle. Its armed-swipe state is
    // also cleared, so the next card starts fresh.
    if (swiper != null && swiper instanceof MiuraManager) {
      swiper.sendAbortCommand();
      swiper.sendIdleMessage();
      ((MiuraManager)swiper).resetArmCardSwipeState();
    }

    isSignatureRequired = false;
    submitSwipe = false;

    _transaction = new Transaction();
    // Each new transaction takes its id from the stored SequenceNumber.
    _transaction.setTransactionId("" + Globals.getSettingInt(this, "SequenceNumber"));
    _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(1));
    _transaction.setTenderType(4);

    setTransFieldsVisibility(true);

    mSetPayNote.setText("");
    _saleAmount.setEnabled(true);
    _saleAmount.setFocusable(true);
    fallBackMode = false;

    if (Globals.DEBUG) {
      // In debug builds, every reset raises the prefilled amount by 0.01, so consecutive test
      // transactions differ.
      debugAmount += .01;
      _saleAmount.setText("" + debugAmount);
    } else {
      _saleAmount.setText(Utils.formatCurrency("0.00"));
    }
    _saleAmount.requestFocus();
    _saleAmount.setFocusableInTouchMode(true);

    _cardNumber.setText("");

    recreateOnRemove = false;
    isInsertShowing = false;
    isSwipeShowing = false;

    _confirmationDisplayed = false;

    if (_isReturn) {
      ActionBar actionBar = getSupportActionBar();
      TextView saleBttn = (TextView)findViewById(R.id.submit);
      saleBttn.setText(mRes.getString(R.string.Continue));
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.blue_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.icon_sup));
    }

    // The transaction type is reset to sale
    _isReturn = false;


    // Show the Tax data on the transaction
    boolean enabledTaxes = Globals.isSettingOn(this, "TaxPrompt");
    if (enabledTaxes) {
      String taxPercent;
      taxPercent = _SPTaxes.get(_taxSelector.getSelectedItemPosition()).getTaxPercent();
      try {
        int taxPercentInCents = (int)(Math.round(Double.parseDouble(taxPercent) * (int)Math.pow(10, Globals.numberOfDecimals)));
      } catch (Exception e) {
        Globals.logMessage(this, mRes.getString(R.string.Invalid_Tax_Percent));
        e.printStackTrace();
      }
      _taxPercent.setText(Utils.formatCurrency(taxPercent));
      _taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount()));

      // TaxPromptTextIndex selects the label from taxChoicesText. It must be a valid index into
      // that array.
      int index = Globals.getSettingInt(this, "TaxPromptTextIndex");
      ((TextView)findViewById(R.id.taxAmountLbl)).setText(SettingsConstants.taxChoicesText[index]);
    }

    try {
      ((View)_cardNumber.getParent()).setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }

    _expDate.setText("");
    
    // The Sale tab is shown as selected
    try {
      findViewById(R.id.saleSelectedIndicator).setVisibility(View.VISIBLE);
      findViewById(R.id.returnSelectedIndicator).setVisibility(View.INVISIBLE);

      hideCardAnimation();
    } catch (Exception e) {
      
    }

  }

  /**
   * Synchronized, so overlapping calls do not both detach the listener before the background
   * thread starts.
   */
  private synchronized void connectAllDevices()
  {
    
    PeripheralDevice swiper = DeviceUtils.getSwiper();
    if (swiper != null) {
      // The listener is detached before reconnecting, so no device events reach this activity
      // mid-connect.
      DeviceUtils.getSwiper().setPeripheralDeviceListener(null);
    }
    
    // The Handler is bound to the calling thread's Looper. This method must be called on a Looper
    // thread, and refreshBTNofication() runs there.
    final Handler handler = new Handler();
        
        // Connecting runs off the calling thread because it waits on peripheral devices.
        new Thread() {
          public void run()
          {
            if (Globals.DEBUG) {
              Log.d("DEBUG", "connecting all devices");
            }
            
            
            try {
              DeviceUtils.connectAllPeripheralDevices(CreditTransactionActivity.this, CreditTransactionActivity.this, false);
              
              // This uses the swiper captured before connecting, so listening starts only if a
              // swiper existed beforehand.
              if (swiper != null) {
                DeviceUtils.getSwiper().startListeningForData();
              }
              
              // This block runs only when the BluetoothAutoReconnect setting is 0.
              if (!(Globals.getSettingInt(Globals.context, "BluetoothAutoReconnect") != 0)) {
                SPAlertBroadCastRecieverDialog = new SPAlertDialog(mContext);
                SPAlertBroadCastRecieverDialog.registerDialogRequestIntentFilter(CreditTransactionActivity.this);
                if (DeviceUtils.getSwiper() != null && DeviceUtils.getSwiper().isConnected()) {
                  DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
                }
                
                DeviceUtils.startAutoReconnect(CreditTransactionActivity.this, CreditTransactionActivity.this, false);
                // This flag stops the peripheral update below from running a second time.
                isAutoReconnect = true;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            
            PeripheralDevice swiper = DeviceUtils.getSwiper();
            if (DeviceUtils.getSwiper() != null && swiper.isConnected() && !isAutoReconnect) {
              DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
            }

            
            // The notification refresh waits 3000 ms after the connect attempt, whether or not it
            // succeeded.
            handler.postDelayed(new Runnable() {
              public void run()
              {
                refreshBTNofication();
              }
            }, 3000);

            
          }

        }.start();

  }


}
