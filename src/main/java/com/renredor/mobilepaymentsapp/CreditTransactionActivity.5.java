package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belberen.base.CAWAlertDialog;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.Bin;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

public class CreditTransactionActivity extends BaseTransactionActivity
	implements PeripheralDeviceListener, BluetoothStateListener, ComponentCallbacks
{
    /**
     * These flags are static, so the card state survives activity recreation and is shared by
     * every instance.
     */
    public static boolean _isCardInserted = false;
    public static boolean _isCardRemoved = false;

    private Context mContext;

    private Boolean _editMenu;

    // basic credit card information
    private CreditCardUtils.TrackInfo _trackInfo = null;
    private CardNumberEditText _cardNumber;
    private EditText _nameOnCard;
    private EditText _expDate;

    // extended information capture
    private EditText _approvalCode;
    private CheckBox _cardPresent;
    private EditText _address;
    private EditText _zipCode;
    private EditText _cvv;
    private Spinner _cvvi;
    private EditText _purchaseCode;
    private CheckBox _taxExempt;


    // EMV cards
    private PINData _pinData = null;
    private boolean _isEMV = false;

    private LinearLayout cardAnimationLayout;
    private SPAlertDialog processingDialog;
    private SPAlertDialog SPAlertBroadCastRecieverDialog;
    private SPAlertDialog error_insert_swipe_Dialog;
    private boolean isInsertShowing = false;
    private boolean isSwipeShowing = false;
    private boolean submitSwipe = false;
    public boolean _isReturn = false;
    private boolean isNFC;


	private String _emvData = "";

    Bin _bin = null;

    boolean fallBackMode = false;
    
    private boolean _cancelPeripheralListener = true;

    /**
     * The runtime class name is used, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();
    
    private boolean processTrackData(CreditCardUtils.TrackInfo trackData, boolean isNFC, boolean isIDTech){
    	Log.d(TAG, "processTrackData");
    	
    	boolean returnVal = true;
    	this.isNFC = isNFC;
    	
    	// card input method: 2 = contactless, 1 = swiped
    	if(isNFC) {
    		// The reader type goes with the input method: "1" for contactless, "0" for swiped.
    		_transaction.setCardReaderType("1");
    		_transaction.setCardInputMethod(2);
    	}
    	else  {
    		_transaction.setCardReaderType("0");
    		_transaction.setCardInputMethod(1);
    	}
    	
        new CreditCardUtils();
        
        if (setTransactionTrackInfo(trackData))
        {
        	Log.d(TAG, "card in block1");
            _emvData = "";
            _pinData = null;

    		// Everything below touches views and dialogs, so it runs on the UI thread. The
    		// method's return value reflects only whether the track data was accepted, not the
    		// outcome of this block.
    		runOnUiThread(new Runnable() {

    			@Override
    			public void run() {

    				submitSwipe = false;
    				// chip cards (service code 2xx / 6xx) swiped on a chip-capable reader must be inserted
    				if(!fallBackMode  && DeviceUtils.getSwiper().isChipCapable() && _trackInfo.serviceCode.length() >0 && (_trackInfo.serviceCode.charAt(0)== '2' || _trackInfo.serviceCode.charAt(0)== '6'  )) {

    					((View)_cardNumber.getParent()).setVisibility(View.GONE);
    					PeripheralDevice swiper = DeviceUtils.getSwiper();
    					if(swiper != null && swiper.isConnected()) {
    						DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.insert_emv_card));
    					}
    					if(error_insert_swipe_Dialog == null) {
    						error_insert_swipe_Dialog = new SPAlertDialog(CreditTransactionActivity.this);
    						error_insert_swipe_Dialog.buildAlertDialog(1, _isReturn, false);
    					}
    					stopCardAnimation();
    					showCardAnimation(0);
    					error_insert_swipe_Dialog.setMessage(mRes.getString(R.string.insert_emv_card));
    					error_insert_swipe_Dialog.hideHeaders(true, false);
    					error_insert_swipe_Dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							DeviceUtils.cancelSwipeListener();
    							DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
    							error_insert_swipe_Dialog.dismiss();
    						}
    					});
    			    	error_insert_swipe_Dialog.show();
    			    	_trackInfo = null;
    				}
    				else {
    					// The reader must be told to stop its current read before the listener is
    					// re-registered, so the next swipe or insert starts a fresh read. RBM
    					// keeps its existing listener.
    					if(!fallBackMode  && _trackInfo.serviceCode.length() >0 && (_trackInfo.serviceCode.charAt(0)!= '2' || _trackInfo.serviceCode.charAt(0)!= '6' )) {
    						_isEMV = false;
    					}

    					doTenderSpecificLayout();
    					// The card number is filled in and submitSwipe set only for a non-EMV
    					// card, or while an insert or swipe prompt is showing. Otherwise the later
    					// auto-submit is skipped.
    					if(_isEMV == false || isSwipeShowing == true || isInsertShowing == true) 
    					{
    						_cardNumber.setText(_trackInfo.cardNumber);
    						if(Globals.DEBUG){
    							((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
    						}
    						submitSwipe = true;
    					}
    					Log.d(TAG, "submit swipe = "+submitSwipe);
    					if (_trackInfo != null)
    					{
    						if(DeviceUtils.getSwiper().isPINCapable()) {
    							// Returns skip account selection and only look up the BIN, which
    							// is kept in _bin.
    							if(!_transaction.getTransactionType().equals("Return")) {

    								if(Globals.brand.equals("RBM"))
    									rbm_accountSelection();
    								else if(!Globals.brand.equalsIgnoreCase("SetPay"))
    									accountSelection();
    							}
    							else {
    								_bin = Utils.getBin(_trackInfo.cardNumber);
    							}
    						}
    					}

    					PeripheralDevice swiper = DeviceUtils.getSwiper();
    					if(swiper!=null){
    						DeviceUtils.getSwiper().sendAbortCommand();
    					}

    					if(!Globals.brand.equals("RBM")){
    						DeviceUtils.cancelSwipeListener();
    						DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
    					}

    					// Automatic submission happens only when a prompt was showing. A sale goes
    					// through the confirmation dialog. A return skips confirmation and starts
    					// the EMV flow directly.
    					if (submitSwipe == true && (isInsertShowing == true || isSwipeShowing==true)){
    						if(_isReturn == false) {
    							Log.d(TAG, "card call confirm");
    							showConfirmEmvTransaction();
    						}
    						else {
    							if(processingDialog != null)
    								processingDialog.dismiss();
    							hideCardAnimation();
    							startEMVTransaction();
    						}
    					}
    					
    				}
    			}
    		});
    		
        }
        else
        {
            returnVal = false;
        }
        
        return returnVal;
    }	
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// onPrepareOptionsMenu runs every time the menu opens, so the menu is cleared first to
		// avoid duplicate items.
		menu.clear();
    	// A standalone launch always gets the menu. An intent launch gets it only when _editMenu
    	// is true.
    	if(!_isLaunchedThroughIntent || (_isLaunchedThroughIntent && _editMenu == true))
    	{
	        if(DeviceUtils.isPrinterConnected() && _tipAmount.isShown())
	        {
	            menu.add(Menu.NONE, 0, Menu.NONE,  mRes.getString(R.string.Print_Tip_Receipt));
	        }
    	
    		if(Globals.brand.equalsIgnoreCase("SetPay"))
    		{
				menu.add(0, 1, 0, mRes.getString(R.string.actionbar_devices));
				menu.add(0, 2, 0, mRes.getString(R.string.actionbar_transaction_list));
				menu.add(0, 3, 0, mRes.getString(R.string.actionbar_support));
				menu.add(0, 4, 0, mRes.getString(R.string.actionbar_config));
    		}
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret_val = true;
        
        // Item 0 is handled for every brand. Items 1 to 4 are added and handled only for SetPay,
        // and the IDs must match onPrepareOptionsMenu.
        switch (item.getItemId())
        {
            case 0: // print tip receipt
                printTipReceipt();
                break;
            default:
                ret_val = false;
                break;
        }
        
    	if(Globals.brand.equalsIgnoreCase("SetPay"))
    	{
    	    switch(item.getItemId())
    	    {
    	        case 4: // settings
    	    		Intent setpayConfigActivityIntent = new Intent(this, SetPayConfigActivity.class);
    	            startActivityForResult(setpayConfigActivityIntent, 69);
    	            ret_val = true;
    	            break;
    	        case 3: // support
    	    		Intent supportActivityIntent = new Intent(this, SupportActivity.class);
    	    		startActivity(supportActivityIntent);
    	            ret_val = true;
    	            break;	
    	        case 2: // transaction log
    	    		Intent currentDayLogActivityIntent = new Intent(this, CurrentDayLogActivity.class);
    	    		startActivity(currentDayLogActivityIntent);
    	            ret_val = true;
    	            break;  
    	        case 1: // devices
    		    	Intent peripInfoIntent = new Intent(this, PeripheralDevicesActivity.class);
    		        startActivity(peripInfoIntent);
    		        ret_val = true;
    		        break;
    	    }
    	}
    	
        return ret_val;
    }
    
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	Log.d("CRASHFINDER", "onacitivityResult req,res" + requestCode + ", " + resultCode );
    	// returned from the brand configuration screen
    	if(requestCode == 69) {
    		refreshLayout();
    		calculateAmounts(_saleAmount);
    	}
    	
    	// returned from the peripheral configuration
    	if(requestCode == 701) {
    		Log.d("CRASHFINDER", "onactivtyresult do peripheral updates" );
    		Globals.peripheralConfigPerformed = true;
    		// Bit 2 of the result code asks for all devices to reconnect. Without it, only the
    		// swipe listener is re-armed on this activity.
    		if((resultCode & 2) != 0) {
    			connectAllDevices();
    			DeviceUtils.getSwiper().reconnectSkip = false;
    		}
    		else {
    			DeviceUtils.cancelSwipeListener();
    			DeviceUtils.setSwipeListener(this);
    		}
    		// If RKI or peripheral configuration is still incomplete, the performed flag is reset
    		// and the user can retry the update.
    		if(!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete) {
    			
    			Globals.peripheralConfigPerformed = false;
    			final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
    			dialog.buildAlertDialog(1, _isReturn, false);
    			dialog.hideHeaders(true, false);
    			dialog.requestButtonLayout(3);
    			dialog.setMessage(mRes.getString(R.string.Peripheral_Device_Not_Configured));
    			dialog.setAcceptOnCickListener(mRes.getString(R.string.Retry), new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
    					dialog.dismiss();
    				}
    			});
    			dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), null);
    			dialog.show();

    		}
    	} else if (requestCode == 0) {
    		
    		// Work on a new Transaction built from _transaction. Response data and decryption are
    		// applied to this object, and it is what gets returned to the caller.
    		Transaction tran = new Transaction(_transaction);
    		
    		if (data != null) 
			{
    			String transString = data.getStringExtra("transaction");
    			
    			if (transString != null) tran.loadString(transString);
    			
    	            _isCardRemoved = data.getBooleanExtra("wasEmvCardRemoved", false);
    	            // A removed card clears the static inserted flag, so a later back press does
    	            // not ask for card removal.
    	            if (_isCardRemoved) _isCardInserted = false;
			}
    		
			// Sensitive fields are decrypted with the stored data key before the approval dialog
			// and the result intent use the transaction.
			CryptoUtils cu = new CryptoUtils(null);
    		cu.LoadDataEncryptionKey(this);
    		cu.DecryptSensitiveData(tran);
    		
    		approvedTransactionDialog(
    				tran, true, data, this);
   
		Intent resultIntent = new Intent();
		resultIntent.putExtra("transaction", tran.toString());
		setResult(Activity.RESULT_OK, resultIntent);
		_cancelPeripheralListener = true;
    	} 
    	else if ( requestCode == 99 )
        {
            reCreateActivity(shouldDialogDisplay());
            Globals.startTimeoutThread();
        }
        else if ( requestCode == 101 )
        {
       	// The user-cancel flag is true only when data is present and carries user_cancel=true.
       	_userCanceled = data != null && data.getBooleanExtra("user_cancel", false);

            if (data != null) 
            {
                Bundle temp = data.getExtras();
                
                if (temp != null)
                {
                    String tran = temp.getString("transaction");
                    
                    if (tran != null) 
                        _transaction.loadString(tran);
                }

                // A host response is passed back to the reader to finish the EMV transaction, with
                // the hex response data converted to bytes. With no response, the message is shown
                // on screen and on the reader, and base handling then runs as request 100
                // cancelled.
                if(!_transaction.isNoResponse()) 
                {
		        // showDialog must be posted to the UI thread, while the reader call below
		        // continues on this thread.
		        this.runOnUiThread(new Runnable() {
		    	
			    @Override
			    public void run() {
			        showDialog(9);
			    }});
     	
                	DeviceUtils.getSwiper().continueEMVTransaction(new EMVOnlineAuthResponse(
                			(byte) 1, hexStringToByteArray(_transaction.getEMVResponseData())));
            	
                }
                else
                {
                    String responseMessage = _transaction.getResponse();
                	shouldClearPending = false;
            	
    			    PeripheralDevice swiper = DeviceUtils.getSwiper();
    			
    			    if(swiper != null && swiper.isConnected()) {
    				    DeviceUtils.getSwiper().sendTextMessage(responseMessage);
    			    }
            	
		        CAWAlertDialog.buildAlertDialog(this)
                            .setMessage(responseMessage)
                            .setCancelable(false)
                            .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                	if(_isEMV == true) {
                                		showCardAnimation(3);
        							    PeripheralDevice swiper = DeviceUtils.getSwiper();
        							    if(swiper != null && swiper.isConnected()) {
        								    DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
        							    }
                                    }
                                	PeripheralDevice swiper = DeviceUtils.getSwiper();
    							    if(swiper != null) {
    								    DeviceUtils.getSwiper().sendIdleMessage();
    							    }
                            	
                                	_cancelPeripheralListener = true;
                                    // This is called after the user acknowledges the message, so
                                    // the cancel path runs only once the card prompt and idle
                                    // message have been sent.
                                    CreditTransactionActivity.super.onActivityResult( 100, Activity.RESULT_CANCELED, null);
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    	else 
    	{
    	    // For returns, the reader is aborted before the base class handles the result.
    	    if(_transaction.getTransactionType().equals("Return"))
    	    {
    	    	PeripheralDevice swiper = DeviceUtils.getSwiper();
    	    	if(swiper!=null)
    	    		swiper.sendAbortMessage();
    	    }
    	    super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	/**
	 * Each pair of hex characters becomes one byte, for example "1A2F" gives {0x1A, 0x2F}. Null or
	 * empty input returns null.
	 */
	public static byte[] hexStringToByteArray(String s) {

	    byte[] b = null;
	    if(s != null && s.length() > 0) {
	    	String HEXCHARS="0123456789ABCDEF";
	    	b = new byte[s.length() / 2];
	    	for (int i = 0; i < s.length(); i += 2) {
	    		b[i / 2] = (byte) ((HEXCHARS.indexOf(s.charAt(i)) & 0xF) << 4);
	    		b[i / 2] |= HEXCHARS.indexOf(s.charAt(i + 1)) & 0xF;
	    	}
	    	return b;
	    }
	    return b;
	}
    
    
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
    	boolean handled = false;
	    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
	    	_cancelPeripheralListener = true;
	    	
	    	// Back press is handled in three cases. During the card animation, the read is aborted
	    	// and the screen rebuilt, asking for card removal if a card is inserted. With manual
	    	// card entry visible, the read is aborted and the screen rebuilt. Otherwise the app
	    	// exits or offers sign-out.
	    	if(cardAnimationLayout.getVisibility() == View.VISIBLE) {
	    		Log.d("CRASHFINDER", "card animation back"   );
				PeripheralDevice swiper = DeviceUtils.getSwiper();
				if(swiper != null){
					DeviceUtils.getSwiper().sendAbortCommand();
				}
	    		
	    		reCreateActivity(_isCardInserted);
	    		if(swiper != null && _isCardInserted) {
					DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					DeviceUtils.getSwiper().sendIdleMessage();
				}
	    		
	    	} else if (_cardNumber.getVisibility() == View.VISIBLE && ((View)_cardNumber.getParent()).getVisibility() == View.VISIBLE) 
	    	{
				PeripheralDevice swiper = DeviceUtils.getSwiper();
				if(swiper != null){
					swiper.sendAbortCommand();
					swiper.sendIdleMessage();
				}

		    		reCreateActivity(false);
	    	}
	    	else {
		    	// Intent launches exit immediately, without the sign-out prompt.
		    	if (_isLaunchedThroughIntent)
		        {
		            if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		    		exitApp();
		    		return true;
		        }
	    		
		        SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
		        dialog.buildAlertDialog(3, _isReturn, true);
		        dialog.hideHeaders(false, true);		        
		        dialog.setTitle(mRes.getString(R.string.sign_out_question));
		        dialog.setAcceptOnCickListener(mRes.getString(R.string.sign_out_signout), new View.OnClickListener() {
		        	
					@Override
					public void onClick(View v) {
						// Sign out resets the last login time to -1. Exit leaves it unchanged.
						Globals.updateSetting(mContext,"lastLoginTime","-1");
						if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		        		exitApp();
					}
				});

		        dialog.setCancelOnCickListener(mRes.getString(R.string.sign_out_exit), new View.OnClickListener() {
		        	
					@Override
					public void onClick(View v) {
						if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		        		exitApp();
					}
				});

		        dialog.show();
	    	}

	    	handled = true;
    	}
    	else 
    	{
    		handled = super.onKeyDown(keyCode, ev);
    	}

    	return handled;
    }

	private void exitApp() {
		Log.d(TAG, "exitapp called");
		// Peripherals are disconnected before USB and global cleanup, and finish() comes last.
		DeviceUtils.disconnectAllPeripheralDevices();//Call Disconnect
		// Result -12 is set only for standalone launches. Intent callers keep any result already
		// set.
		if(!_isLaunchedThroughIntent)
			setResult(-12);
		disableBTIndicator();
		DeviceUtils.cleanupUSB(this);
		Globals.cleanup(this);
		onClose();
		finish();
	}
    
    protected void onSaveTenderSpecificInstanceState( Bundle out )
    {
        // The parent container's visibility is saved because visibility is toggled on the parent,
        // not on the field. The checkboxes store their own visibility.
        out.putSerializable("_trackInfo", _trackInfo);
        
        // card holder name
        out.putString("_nameOnCard", _nameOnCard.getText().toString());
        out.putBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled());
        out.putInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility());

        // card number
        out.putString("_fullCardNumber", _cardNumber.getCardNumber());
        out.putString("_cardNumber", _cardNumber.getText().toString());
        out.putBoolean("_cardNumberEnabled", _cardNumber.isEnabled());
        out.putInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility());

        // expiration date
        out.putString("_expDate", _expDate.getText().toString());
        out.putBoolean("_expDateEnabled", _expDate.isEnabled());

        // approval code
            out.putString("_approvalCode", _approvalCode.getText().toString());
        out.putInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility());

        // card present
        out.putBoolean("_cardPresent", _cardPresent.isChecked());
        out.putBoolean("_cardPresentEnabled", _cardPresent.isEnabled());
        out.putInt("_cardPresentVisibility", _cardPresent.getVisibility());

        //Address
        out.putString("_address", _address.getText().toString());
        out.putInt("_addressVisibility", ((View)_address.getParent()).getVisibility());

        // ZIP
        out.putString("_zipCode", _zipCode.getText().toString());
        out.putInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility());

        // CVVI
        out.putInt("_cvvi", _cvvi.getSelectedItemPosition());
        out.putInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility());

        // CVV
        out.putString("_cvv", _cvv.getText().toString());
        out.putInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility());

        //purchase code
        out.putString("_purchaseCode", _purchaseCode.getText().toString());
        out.putInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility());
        
        //taxExempt
        out.putBoolean("_taxExempt", _taxExempt.isChecked());
        out.putInt("_taxExemptVisibility", _taxExempt.getVisibility());
    }
}
