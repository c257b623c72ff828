package com.renredor.mobilepaymentsapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.CAWAlertDialog;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.utils.Bin;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener, BluetoothStateListener, ComponentCallbacks
{
	String _accountType;
	private CardNumberEditText _cardNumber; 
	private CreditCardUtils.TrackInfo _trackInfo = null;
	private boolean _isPinTransaction = false;
	private boolean _isEMV = false;
	private boolean isInsertShowing = false;
	private boolean isSwipeShowing = false;
	public boolean _isReturn = false;
	Bin _bin = null;
	
	private Handler mUnimagHandler;
	
	/**
	 * getClass() gives the runtime class name, which for a subclass is the subclass name.
	 */
	private final String TAG = this.getClass().getName();
	
	private SPAlertDialog DIALOG_ENTER_LAST_FOUR_Dialog;
	private SPAlertDialog DIALOG_ASK_CUSTOMER_NUMBER_Dialog;
	private SPAlertDialog DIALOG_ENABLING_BT_Dialog;
	private SPAlertDialog processingDialog;

	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		
		Dialog dialog = null;
		
		switch(id)
		{
			case 3:
	        	
				View textEntryView = factory.inflate(R.layout.dialog_enterlastfour, null);
				final EditText inputTxt = (EditText)textEntryView.findViewById(R.id.input);
				// Entry is capped at four characters, which matches the four digits it is compared
				// with.
				inputTxt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});
				inputTxt.setText("");
				
				DIALOG_ENTER_LAST_FOUR_Dialog = new SPAlertDialog(CreditTransactionActivity.this); 
				
				DIALOG_ENTER_LAST_FOUR_Dialog.buildAlertDialog(3, _isReturn, false);
				DIALOG_ENTER_LAST_FOUR_Dialog.setTitle(mRes.getString(R.string.Enter_Last_Four_Digits));
				DIALOG_ENTER_LAST_FOUR_Dialog.insertView(textEntryView,false,true);
				DIALOG_ENTER_LAST_FOUR_Dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
	                public void onClick(View v) {
	                	// The dialog closes before the check, so a mismatch shows the alert
	                	// without the entry dialog behind it.
	                	DIALOG_ENTER_LAST_FOUR_Dialog.dismiss();
	                	
	                	/* User typed in the last 4 digits */
	                	String input = inputTxt.getText().toString();
	                	
	                	/* Get the last 4 digits of the card number */
	                	String cardNumber = _cardNumber.getCardNumber();
	                	// The card number must hold at least four characters, or substring throws
	                	// before the comparison.
	                	String last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
	                	
	                	/* Compare */
	                	if(input.equals(last4)) {
	                		/* They match - process transaction */
	                		processSubmit();
	                	} else {
	                		/* They do not match - show an error alert */
	                		Utils.alert(mRes.getString(R.string.Last_4_Digits_Do_Not_Match),CreditTransactionActivity.this);
	                	}
	                }
	            }); 
				DIALOG_ENTER_LAST_FOUR_Dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener(){
					
	                public void onClick(View v) 
	                {
	                	DIALOG_ENTER_LAST_FOUR_Dialog.dismiss();
	                }
	            });
				
				DIALOG_ENTER_LAST_FOUR_Dialog.show();
					  
	            break;
			
	        case 4:
	        	
	        	View swipeView = factory.inflate(R.layout.dialog_swipeview, null);
				final EditText swipeText = (EditText)swipeView.findViewById(R.id.keyboardEmulationBox);
				swipeText.setText("");
				
				final SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this); 
				swipeDialog.buildAlertDialog(1, _isReturn, true);
				swipeDialog.setTitle(null);
				swipeDialog.insertView(swipeView, false, true);
				swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Cancel), null);
				// Focus goes to the hidden box so the reader's emulated keystrokes land in it.
				swipeText.requestFocus();
					swipeText.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					final String cardData = swipeText.getText().toString();
					
					boolean ret = true;
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (event.getAction() == KeyEvent.ACTION_UP)
						{
							new Thread(){
								public void run(){
									try{ Thread.sleep(250); } catch (Exception e){}
									// Each key press starts its own thread with a snapshot of the
									// text. Only the thread whose snapshot still equals the box
									// after 250 ms goes on, so the card data is handled once,
									// after the reader stops typing.
									if (cardData.equals(swipeText.getText().toString())){
										CreditTransactionActivity.this.runOnUiThread(new Runnable(){
											public void run(){
												swipeDialog.dismiss();
												swipeText.setText("");
												
												String hexStr = cardData;
												
								    			CreditCardUtils utils = new CreditCardUtils();
								    			String parsedCardStr = utils.parseIDTechUSBData(hexStr);
								    			
								    			if (parsedCardStr == null || parsedCardStr.equals("")) // Invalid track data found
								    			{
								    				CreditTransactionActivity.this.runOnUiThread(new Runnable(){
														public void run(){
								    						Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
														}
								    				});
								    			}
											}
										});
									}
								}
							}.start();
						}
					}
					else
					{
						int strLen = cardData.length();
						
						if (strLen > 2)
						{
							String endChars = cardData.substring(strLen - 2);
							// Besides Enter, text that ends in "03" and holds a "?" is taken as a
							// complete swipe. It needs more than two characters before the end is
							// checked.
							if (endChars.equals("03") && cardData.indexOf("?") != -1)
							{
								new Thread(){
									public void run(){
										try{ Thread.sleep(250); } catch (Exception e){}
										// Same settle check as the Enter path: act only if no more
										// characters arrived during the 250 ms wait.
										if (cardData.equals(swipeText.getText().toString())){
											CreditTransactionActivity.this.runOnUiThread(new Runnable(){
												public void run(){
													swipeDialog.dismiss();
													swipeText.setText("");
													
													String hexStr = cardData;
													
									    			CreditCardUtils utils = new CreditCardUtils();
									    			String parsedCardStr = utils.parseIDTechUSBData(hexStr);
									    			
									    			if (parsedCardStr == null || parsedCardStr.equals("")) // Invalid track data found
									    			{
									    				CreditTransactionActivity.this.runOnUiThread(new Runnable(){
															public void run(){
									    						Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
															}
									    				});
									    			}
												}
											});
										}
									}
								}.start();
								
							}
						}
						// Non-Enter keys are not consumed, so the character still reaches the box.
						// Enter events, both down and up, are consumed.
						ret = false; // didn't consume the event
					}
					return ret;
				}
			});
				
				swipeDialog.show();
	          break;
        case 5:
			final String[] account_types;
			final String[] account_types_names;
			
			// With no _bin known, the regular account types are offered.
			if(_bin != null && _bin.mCardTypeId.equals("18")) // cajacf card type, use its own account types
			{
				account_types = SettingsConstants.rbm_cajacf_account_types;
				account_types_names = SettingsConstants.rbm_cajacf_account_types_names;
			}
			else
			{
				account_types = SettingsConstants.rbm_regular_account_types;
				account_types_names = SettingsConstants.rbm_regular_account_types_names;
			}
			
			AlertDialog dlgAccountType = CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
			.setItems(account_types_names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// only the first two regular account types are non-PIN; every cajacf type is PIN
					_isPinTransaction = !account_types_names.equals(SettingsConstants.rbm_regular_account_types_names) || which == 0 || which == 1;
					
					_accountType = account_types[which];
					// Clearing _bin means the next time this dialog opens it offers the regular
					// account types, unless _bin is set again first.
					_bin = null;
					
					rbm_spefic_layout_processing(_isPinTransaction);
				    
				    TextView txv = (TextView) findViewById(R.id.submit);
				    txv.setText(mRes.getString(R.string.Submit));
					
				    // EMV transactions do not use the swipe listener. For the others it is
				    // cancelled and set again to leave a single registration.
				    if (! _isEMV) {
				    	DeviceUtils.cancelSwipeListener();
				    	DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling during EMV restarts the activity instead of leaving the card flow
					// half done.
					if (_isEMV) reCreateActivity(true);
				}
			})
			.create();
			dlgAccountType.show();
		        break;
	        case 8:
	        	// Swipes are ignored while credit or debit is being chosen. The listener is set
	        	// again only when an item is picked.
	        	DeviceUtils.setSwipeListener(null);
	        	if (Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "Set Swipe Listener null(1): DIALOG_ASK_PINDEBIT");
				final String[] account_types1 = {
						"Credit","Debit"
				};
				AlertDialog dlgAccountType1 = CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
				
				.setItems(account_types1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Index 1, Debit, is the PIN transaction, so the order of account_types1
						// matters.
						_isPinTransaction = which == 1;
						
						doTenderSpecificLayout();
						
					    // Cancel before setting, so that only this activity is listening.
					    DeviceUtils.cancelSwipeListener();
						DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog)
					{
						if (_isEMV) showCardAnimation(3);
						PeripheralDevice reader = DeviceUtils.getSwiper();
						if(reader != null && reader.isConnected())
						{
							/* Display "Please Remove Card" on the reader */
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						}
						// Cancel always restarts the activity. An EMV card first gets the
						// animation, and a connected reader is asked to show the remove-card text.
						reCreateActivity(true);
					}
				})
				.create();
				dlgAccountType1.show();
			
			break;
		    case 10:
		    	
		    	View customerEntryView = factory.inflate(R.layout.dialog_ask_customer_number, null);
				final EditText customerEntryTxt = (EditText)customerEntryView.findViewById(R.id.input);
				// The customer number is also capped at four characters. Empty input shows an
				// alert and does not submit.
				customerEntryTxt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});
				customerEntryTxt.setText("");
				
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog = new SPAlertDialog(CreditTransactionActivity.this); 
				
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.buildAlertDialog(3, _isReturn, false);
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setTitle(mRes.getString(R.string.Customer_Number_Prompt));
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.insertView(customerEntryView,false,true);
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
	                public void onClick(View v) {
	                	DIALOG_ASK_CUSTOMER_NUMBER_Dialog.dismiss();
	                	String input = customerEntryTxt.getText().toString();
	                	
	                	if(input.length() > 0)
	                	{
		                	_customerNumber.setText(input);
		                	// Submission also needs the other fields to pass validation.
		                	if(validateFields()) {
		                		processSubmit();
		                	}
	                	} else {
	                		Utils.alert(mRes.getString(R.string.Customer_Number_Required),CreditTransactionActivity.this);
	                	}
	                }
	            }); 
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener(){
	                public void onClick(View v) 
	                {
	                	DIALOG_ASK_CUSTOMER_NUMBER_Dialog.dismiss();
	                }
	            });
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.show();
			
		    break;
		    
		    case 6:
		    	if (processingDialog != null ){
		    		processingDialog.dismiss();
		    	}
		    	showCardAnimation(2);
		    	break;
		    
		    case 7:
		    	// Only RBM account types get the cancellable progress dialog. Others close any
		    	// open one and show animation 2.
		    	if(!Utils.isCreditAccountType_RBM(_accountType))// not an RBM account type: no progress dialog
		    	{
		    		if (processingDialog != null ){
		    			processingDialog.dismiss();
		    		}
		    		showCardAnimation(2);
		    	}
		    	else // RBM account type: show a cancellable progress dialog
		    	{
		    		// One processingDialog is reused and rebuilt on each request.
		    		if(processingDialog == null)
			    	{
		    			processingDialog = new SPAlertDialog(this);
			    	}
		    		processingDialog.buildAlertDialog(5, _isReturn, false);
		    		processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
			    	processingDialog.setMessage(mRes.getString(R.string.Processing_EMV_Transaction)+"...");
			    	processingDialog.requestProgressDialogCancel(mRes.getString(R.string.Cancel), new View.OnClickListener() {
		                public void onClick(View v) {
		                	// Cancel restarts the activity and then dismisses the dialog.
		                	reCreateActivity(false);
		                	processingDialog.dismiss();
		                }
		            });
			    	// This avoids a second show when this case runs while the dialog is already
			    	// up.
			    	if(!processingDialog.isShowing()) {
			    		processingDialog.show();
			    	}
		    	}
			    
			    break;
		    case 9:
		    	if(processingDialog == null)
		    	{
		    		processingDialog = new SPAlertDialog(this);
		    	}
		    	
		    	processingDialog.buildAlertDialog(5,_isReturn, false);
		    	processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
			    processingDialog.setMessage(mRes.getString(R.string.Processing_EMV_Transaction)+"...");
			    processingDialog.requestProgressDialogCancel(mRes.getString(R.string.Cancel), new View.OnClickListener() {
	                public void onClick(View v) {
	                	reCreateActivity(false);
	                	processingDialog.dismiss();
	                }
	            });
			    processingDialog.show();
			    
			    Log.d("ALERTDIALOG CALLER BUG ORGIN","show - 0");

			    break;
		    
		    case 11:
        
			// wait message while Bluetooth is being enabled
				DIALOG_ENABLING_BT_Dialog = new SPAlertDialog(CreditTransactionActivity.this);
				DIALOG_ENABLING_BT_Dialog.buildAlertDialog(5, _isReturn, false);
				DIALOG_ENABLING_BT_Dialog.setTitle(mRes.getString(R.string.Please_Wait));
				DIALOG_ENABLING_BT_Dialog.setMessage(mRes.getString(R.string.Enabling_Bluetooth)+"...");
				DIALOG_ENABLING_BT_Dialog.show();
					
				break;
			    
		    default:
				dialog = super.onCreateDialog(id);
	   }
	   // The custom cases show their own dialogs and return null, so the Activity keeps no cached
	   // dialog and each request builds a new one. Only the default case returns a managed dialog.
	   return dialog;
	}
	
	
	/**
	 * Returns false and leaves the _trackInfo field unchanged in three cases: null input, a card
	 * that needs an encrypted swiper, or a missing track that the SwipeOption setting requires. A
	 * SwipeOption other than 0, 1 or 2 sets no track but still returns true.
	 */
	private boolean setTransactionTrackInfo(CreditCardUtils.TrackInfo _trackInfo) {
		boolean ret = false;
		if (_trackInfo == null ) return ret;
		
		if (Globals.DEBUG){
			Log.d(this.getClass().getName(), "parsed card:");	
			Log.d(this.getClass().getName(), "masked track 2: " + _trackInfo.maskedTrack2);
		}
		
		if(_trackInfo.encryptRequired) {
			// The toast is posted to the UI thread so this method can run from any thread.
			runOnUiThread(new Runnable(){
    			public void run(){
    				Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
    			}
    		});
		} else {
			int swipeOption = Globals.getSettingInt(this, "SwipeOption");
			if(swipeOption == 0) { // track 2 only
				if (_trackInfo.track2Data.equals("")) {
					Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
					return ret;
				}
				_transaction.setTrack2Data(_trackInfo.track2Data);
			} else if(swipeOption == 1) { // track 1 only
				if (_trackInfo.track1Data.equals("")) {
					Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
					return ret;
				}
				_transaction.setTrack1Data(_trackInfo.track1Data);
			} else if(swipeOption == 2) { // track 2, falling back to track 1
				// Track 2 is set even when empty. If it is empty, track 1 is set as well and must
				// be present.
				_transaction.setTrack2Data(_trackInfo.track2Data);
				if (_trackInfo.track2Data.equals("")) { // no track 2 data, see if we have track 1
					_transaction.setTrack1Data(_trackInfo.track1Data);	
					if (_trackInfo.track1Data.equals("")) {
						Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
						return ret;
					}
				}
			}
			
			// The parameter shadows the field, so the field is written through this.
			this._trackInfo = _trackInfo;
			ret = true;
		}
		return ret;
	}	
	
	
	@Override
	public boolean dataAvailable(final CreditCardUtils.TrackInfo trackData, PeripheralDevice peripheralDevice)
	{
		boolean ret = false;
		
		// Data is taken only from no device or from the device set as swiper, and only while an
		// insert or swipe prompt is showing. Otherwise this returns false.
		if (peripheralDevice == null || DeviceUtils.isSetAsSwiper(peripheralDevice))
		{
			if (isInsertShowing || isSwipeShowing)
			{
				if (trackData.isEncryptRequired())
				{
					runOnUiThread(new Runnable(){
						public void run(){
			    			Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
						}
			    	});
				}
				else
				{
					// For this reader, connection status updates arrive here as track data. Each
					// status returns false without processing any card.
					if(peripheralDevice instanceof UnimagAudiojackReader)
					{
						if(Globals.DEBUG) Log.d("DEBUG", "device is instanceof UnimagAudiojackReader: "+trackData);
						if(trackData.connectStatus.equals("CONNECTING"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("DISCONNECTED"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("MSR_ENABLED"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("CONNECTED"))
						{
							if(Globals.DEBUG) Log.d("DEBUG", "setting swipe listener from CONNECTED");
							// On CONNECTED the swipe listener is registered again after 500 ms.
							mUnimagHandler.postDelayed(new Runnable(){ public void run(){
								DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
							}}, 500);
							return ret;
						}
					}					
					Log.d(TAG, "call processTrackData");
					// The first flag is true only when no device was given.
					ret = processTrackData(trackData,peripheralDevice == null, false);
				}
			}
		}
		return ret;
	}
	
}
