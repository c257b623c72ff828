package com.renredor.mobilepaymentsapp;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.Bin;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

/**
 * Credit tender screen. It fills the shared transaction from typed fields or reader data, checks
 * those fields before submit, and routes the host response to signature capture, an approval
 * dialog or an error path.
 */
public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener,BluetoothStateListener,ComponentCallbacks{
	private EditText _approvalCode;
	private EditText _city;

	private EditText _state;

	private EditText _zipCode;
	private EditText _address;

	private CheckBox _taxExempt;
	private EditText _purchaseCode;

	private Spinner _cvvi;
	private EditText _cvv;

	private EditText _expDate;
	private CardNumberEditText _cardNumber;
	private EditText _nameOnCard;
	private EditText mSetPayNote;

	private CheckBox _cardPresent;

	private Context mContext;
	
	private CreditCardUtils.TrackInfo _trackInfo = null;
	private PINData _pinData = null;

	private boolean _isPinTransaction = false;
	private boolean _isEMV = false;
	private boolean submitSwipe = false;

	public boolean _isReturn = false;
	String _accountType;
	
	private String _emvData = "";

	Bin _bin = null;
	boolean fallBackMode = false;
	
	private boolean isSignatureRequired = false; 
	public static boolean _isCardInserted = false;
	public static boolean _isCardRemoved = false;
	private boolean _cancelPeripheralListener = true;
	private boolean isTransProcessing;
	
	@Override
	protected void setupTenderSpecificTransaction() {
		// A non-empty EMV request means the reader is mid-exchange, so the peripheral listener is
		// marked to stay attached.
		_transaction.setEMVRequestData(_emvData);
        if (_emvData.length() > 0) {
        	_cancelPeripheralListener = false;
        }
        
    	_transaction.setFullName(_nameOnCard.getText().toString());
    	
    	// Track data from a swipe or reader overrides whatever number is typed in the field.
    	String cardNumber = _cardNumber.getCardNumber();
    	if(_trackInfo != null) {
    		cardNumber = _trackInfo.cardNumber;
    	}
    	
    	_transaction.setCardNumber(cardNumber);

    	_bin = Utils.getBin(cardNumber);
    	_transaction.setCardType(_bin.mCardTypeId);
        _transaction.setEMVFallBackIndicator(fallBackMode ? "1" : "0");
        
    	// Under the RBM brand, card type 13 with account type 10 or 20 is sent as card type 27,
    	// and the account type is always forwarded.
    	if(Globals.brand.equals("RBM")) {
    		if (_bin.mCardTypeId.equals("13") && (_accountType.equals("10") || _accountType.equals("20"))) {
    			_transaction.setCardType("27");
    		}
    		_transaction.setBankAccountType(_accountType);
    	}

    	_transaction.setExpDate(_expDate.getText().toString());

    	_transaction.setCardPresent(_cardPresent.isChecked());

		// E2E mode and its KSN are set only for encrypted track data. Plain track data or a typed
		// number leaves them unset.
		if (_trackInfo != null && _trackInfo.encrypted) {
			_transaction.setE2EMode(1);
			_transaction.setE2EKsn(_trackInfo.ksn);
		}

    	_transaction.setTransactionNote(mSetPayNote.getText().toString());

    	// Optional fields are read only while visible, so hidden fields never overwrite values
    	// already on the transaction.
    	if(_address.isShown()){
    		_transaction.setAddress(_address.getText().toString());
    		_transaction.setZipCode(_zipCode.getText().toString());
    	}

    	if(_city.isShown()){
    		_transaction.setCity(_city.getText().toString());
    		_transaction.setState(_state.getText().toString());
    	}

    	if(_cvvi.isShown()){
    		// The spinner position indexes CVVBypassReasons directly, so the spinner entries and
    		// that array must stay in the same order.
    		_transaction.setCVVBypassReason((byte)SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()]);
    		_transaction.setCVVCode(_cvv.getText().toString());
    	}

    	if(_approvalCode.isShown()){
    		_transaction.setOrigApprovalCode(_approvalCode.getText().toString());
    	}

    	// Purchase level 2 and the tax-exempt flag are sent only together with a non-empty
    	// purchase code.
    	if(_purchaseCode.isShown()){
    		String code = _purchaseCode.getText().toString();
    		if(code.length() > 0){
    			_transaction.setPurchaseLevel(2);
    			_transaction.setPurchaseCode(code);
    			_transaction.setTaxExempt(_taxExempt.isChecked());
    		}
    	}

    	// PIN block and KSN are attached only after PIN entry has produced data.
    	if(_pinData != null) {
			_transaction.setKSN(_pinData.getKsn());
			_transaction.setPINBlock(_pinData.getPinBlock());
    	}
	}


	/**
	 * Does nothing when no printer is connected. A zero total is caught by comparing against the
	 * formatted zero string, so both sides depend on the same currency formatting.
	 */
	public void printTipReceipt(){
		if (DeviceUtils.isPrinterConnected()) {
			if (_grandTotal.getText().toString().equals(Utils.formatCurrency(0))) {
				Utils.alert(mRes.getString(R.string.Invalid_Amount_Value), this);
				_saleAmount.requestFocus();
			} else {
				try {
					setup_transaction();
					Transaction tran = new Transaction(_transaction);
					Utils.printTipReceipt(this, tran);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected boolean validateTenderSpecificFields() {
		boolean validate = true;
		PeripheralDevice device = DeviceUtils.getSwiper();
		
		if( device != null && device.isConnected()) {
        	// A connected reader that has not finished RKI or peripheral configuration blocks the
        	// transaction.
        	if(device != null && !Globals.isRKIComplete && !Globals.peripheralConfigPerformed) {
        		Toast.makeText(mContext, mRes.getString(R.string.updating_emv_device), Toast.LENGTH_SHORT).show();
        		validate = false;
        	} else {
        		if(_isEMV) {
        			System.err.println(_isCardInserted +"  : "+ !_isCardInserted);
        			// With no card inserted, the reader is aborted and re-armed with this activity
        			// as listener, then the insert animation is shown. Submission waits for the
        			// card.
        			if(!_isCardInserted) {
        				// Abort any pending reader response and listen for the card again
        				PeripheralDevice swipi = DeviceUtils.getSwiper();
        				if(swipi != null){
        					DeviceUtils.getSwiper().sendAbortCommand();
        					DeviceUtils.getSwiper().setPeripheralDeviceListener(this);
        					DeviceUtils.cancelSwipeListener();
        					DeviceUtils.setSwipeListener(this);
        				}	
        				
        				showCardAnimation(1);// 1 - insert
        				isTransProcessing = true;
        				return false;
        			} else {
        				// The first pass with a card starts the EMV exchange and stops here. A
        				// later pass with EMV data present marks the input method as 3.
        				if(_emvData.equals("")) {
        					startEMVTransaction();
        					return false;
        				} else {
        					_transaction.setCardInputMethod(3);
        				}
        			}
        		}
        		
        		String cardNumber = _cardNumber.getCardNumber();
        		if(cardNumber != null){
        			// Masked digits become zeros before the validity check, e.g.
        			// "4111********1111" becomes "4111000000001111".
        			cardNumber = cardNumber.replaceAll("\\*", "0");
        		}
        		if(_trackInfo != null) {
        			cardNumber = _trackInfo.cardNumber;
        		}
        		
        		if(!Utils.isValidCreditCard(this, cardNumber)){
        			final SPAlertDialog dialog = new SPAlertDialog(this);
        			dialog.buildAlertDialog(1, _isReturn, true);
        			dialog.setTitle(mRes.getString(R.string.error_defualt));
        			dialog.setMessage(mRes.getString(R.string.Invalid_Card_Number));
        			dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(_isEMV)
								reCreateActivity(true);
							dialog.dismiss();
						}
					});
        			dialog.show();
        			_cardNumber.requestFocus();
        			validate = false;
        		} 
        		else {
        			boolean expDateValid = true;
        			// Expiry is checked for every brand except RBM, where it is checked only when
        			// the BIN requires it. An empty value or a masked value starting with '*' is
        			// accepted without checking.
        			if(!Globals.brand.equals("RBM") || (Globals.brand.equals("RBM") && _bin.mExpirationDateRequired)) {
        				if(_expDate.getText().length() > 0 && _expDate.getText().charAt(0) != '*')
        					expDateValid = Utils.isValidExpDate(_expDate.getText().toString());
        			}

        			if(!expDateValid) {
        				final SPAlertDialog dialog = new SPAlertDialog(this);
        				dialog.buildAlertDialog(1, _isReturn, true);
        				dialog.setTitle(mRes.getString(R.string.error_defualt));
        				dialog.setMessage(mRes.getString(R.string.Invalid_Exp_Date));
        				dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if(_isEMV)
									reCreateActivity(true);
								dialog.dismiss();
							}
						});
        				dialog.show();
        				_expDate.requestFocus();
        				validate = false;
        			}
        			else if(_isPinTransaction && !_isEMV && !_transaction.getTransactionType().equals("Return") && _pinData == null) {
        				// If a pin transaction needs to be preformed and this is not a return, prompt for PIN
        				startPinEntryProcess();
        				validate = false;
        			} else {
        				if(_zipCode.isShown()) {
        					int zipCodeLength = _zipCode.getText().toString().length();
        					// Only empty, 5-digit or 9-digit ZIP lengths pass.
        					if(zipCodeLength != 0 && zipCodeLength != 5 && zipCodeLength != 9) {
        						final SPAlertDialog dialog = new SPAlertDialog(this);
        						dialog.buildAlertDialog(1, _isReturn, true);
        						dialog.setTitle(mRes.getString(R.string.error_defualt));
        						dialog.setMessage(mRes.getString(R.string.Invalid_Zipcode));
        						dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        							@Override
        							public void onClick(View v) {
        								if(_isEMV)
        									reCreateActivity(true);
        								dialog.dismiss();
        							}
        						});
        						dialog.show();
        						_zipCode.requestFocus();
        						return false;
        					}
        				}

        				if(_cvvi.isShown()) {
        					// CVV length is enforced only when the selected bypass reason is 1.
        					// The length rule keys off the first digit of the typed number: 4, 5
        					// or 6 need 3 digits, 3 needs 4, and any other leading digit is
        					// rejected.
        					if(SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()] == 1) {
        						cardNumber = _cardNumber.getCardNumber();
        						String cvv = _cvv.getText().toString();

        						if(cardNumber.charAt(0) == '4' || cardNumber.charAt(0) == '5' || cardNumber.charAt(0) == '6') {
        							if(cvv.length() != 3) {
        								final SPAlertDialog dialog = new SPAlertDialog(this);
        								dialog.buildAlertDialog(1, _isReturn, true);
        								dialog.setTitle(mRes.getString(R.string.error_defualt));
        								dialog.setMessage(mRes.getString(R.string.CVV_Must_Be_3_Digits));
        								dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        									@Override
        									public void onClick(View v) {
        										if(_isEMV)
        											reCreateActivity(true);
        										dialog.dismiss();
        									}
        								});
        								dialog.show();
        								_cvv.requestFocus();
        								return false;
        							}
        						}
        						else if(cardNumber.charAt(0) == '3') {
        							if(cvv.length() != 4) {
        								final SPAlertDialog dialog = new SPAlertDialog(this);
        								dialog.buildAlertDialog(1, _isReturn, true);
        								dialog.setTitle(mRes.getString(R.string.error_defualt));
        								dialog.setMessage(mRes.getString(R.string.CVV_Must_Be_4_Digits));
        								dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        									@Override
        									public void onClick(View v) {
        										if(_isEMV)
        											reCreateActivity(true);
        										dialog.dismiss();
        									}
        								});
        								dialog.show();
        								_cvv.requestFocus();
        								return false;
        							}
        						} else {
        							final SPAlertDialog dialog = new SPAlertDialog(this);
        							dialog.buildAlertDialog(1, _isReturn, true);
        							dialog.setTitle(mRes.getString(R.string.error_defualt));
        							dialog.setMessage(mRes.getString(R.string.CVV_Not_Applicable));
        							dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        								@Override
        								public void onClick(View v) {
        									if(_isEMV)
        										reCreateActivity(true);
        									dialog.dismiss();
        								}
        							});
        							dialog.show();
        							return false;
        						}
        					}
        				}

        				// A visible approval code must be exactly 6 characters.
        				if(_approvalCode.isShown() && _approvalCode.getText().length() != 6) {
        						final SPAlertDialog dialog = new SPAlertDialog(this);
        						dialog.buildAlertDialog(1, _isReturn, true);
        						dialog.setTitle(mRes.getString(R.string.error_defualt));
        						dialog.setMessage(mRes.getString(R.string.Approval_Code_Must_Be_6_Alphanumerics));
        						dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Abort the pending EMV exchange on the reader
										if(_isEMV) {
											// Here OK aborts the reader exchange instead of
											// recreating the activity as the other error dialogs
											// do.
											PeripheralDevice swiper = DeviceUtils.getSwiper();
											if( swiper != null ) {
												swiper.sendAbortMessage();
												swiper.sendAbortCommand();
											}

										}
										dialog.dismiss();
									}
								});
        						dialog.show();
        						_approvalCode.requestFocus();
        						validate = false;
        				}

        				else if(_taxExempt.isShown() && _taxExempt.isChecked() && _purchaseCode.getText().toString().equals("")) {
        					final SPAlertDialog dialog = new SPAlertDialog(this);
        					dialog.buildAlertDialog(1, _isReturn, true);
        					dialog.setTitle(mRes.getString(R.string.error_defualt));
        					dialog.setMessage(mRes.getString(R.string.Purchase_Code_Must_Be_Entered));
        					dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Abort the pending EMV exchange on the reader
									if(_isEMV) {
										PeripheralDevice swiper = DeviceUtils.getSwiper();
										if( swiper != null ) {
											swiper.sendAbortMessage();
											swiper.sendAbortCommand();
										}	
									}
									dialog.dismiss();
								}
							});
        					dialog.show();
        					validate = false;
        				} else {

        					// RBM asks for a customer number or the last four digits based on BIN
        					// flags, the latter only on a Sale. Other brands ask for the last four
        					// digits only when the EnterLastFour setting is on.
        					if(Globals.brand.equals("RBM")) {
        						boolean customerNumberRequired = _bin.mAskForCustomerNumber;
        						if(customerNumberRequired && _customerNumber.getText().length() == 0){
        							showDialog(10);
        							return false;
        						}
        					}

        					if(Globals.brand.equals("RBM")) {
        						if(_transaction.getTransactionType().equals("Sale")) {
        							if(_bin.mVerifyLast4Digits) {
        								showDialog(3);
        								return false;
        							} 
        						} 
        					} else {
        						if(Globals.isSettingOn(this, "EnterLastFour")) {
        							showDialog(3);
        							return false;
        						}
        					}

        					validate = true; // validation completed
        				}
        			}
        		}
        	}
		} else {
			Toast.makeText(mContext, mRes.getString(R.string.connect_emv_device), Toast.LENGTH_SHORT).show();
			validate = false;
		}
		
		return validate;
	}
	
	@Override
	protected void onFinishedClick() {
	if(_userCanceled) {
			reCreateActivity(true);
			_userCanceled = false;
		}
		else if(_transaction.getResponseCode().equals("000")) {
			Globals.hideKeyboard(this);
			// Signature capture opens only when the setting is on and either the BIN required a
			// signature or the transaction was submitted from a swipe.
			if(Globals.isSettingOn(this, "SignatureCapture") && (isSignatureRequired || submitSwipe)) { 
				Intent myIntent = new Intent();
				myIntent.setClass(this, SignatureCaptureActivity.class);
				myIntent.putExtra("ReferenceNumber", _transaction.getReferenceNumber());
				myIntent.putExtra("transactionHash", _transaction.getTransactionHash());
				myIntent.putExtra("transaction", _transaction.toString());
				startActivityForResult(myIntent, 0);
			} else {
				Transaction tran = new Transaction(_transaction);
				CryptoUtils cryptoUtils = new CryptoUtils(null);
				cryptoUtils.LoadDataEncryptionKey(this);
				// Decryption runs on tran, which is what the approval dialog receives.
				cryptoUtils.DecryptSensitiveData(tran);

				approvedTransactionDialog(tran, false, null,this);
				if(!_isEMV) {
					_cancelPeripheralListener = true;
					if(DeviceUtils.getSwiper() != null) {
						if(_isEMV) {
							showCardAnimation(3);// 3 - remove
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						} else {
							DeviceUtils.getSwiper().sendAbortMessage();
						}
					}
				}
			}
		} else {
			Transaction tran = new Transaction(_transaction);
			CryptoUtils cryptoUtils = new CryptoUtils(null);
			cryptoUtils.LoadDataEncryptionKey(this);
			cryptoUtils.DecryptSensitiveData(tran);
			String responseMessage = tran.getResponse();

			// Response code 094 also shows the approval code.
			if(tran.getResponseCode().equals("094")) {
				responseMessage += ": " + tran.getApprovalCode();
			}
			// '\0' means the host returned no AVS or CVV result, so no line is added.
			if(tran.getAVSResponse() != '\0') {
				responseMessage += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
			} if(tran.getCVVResponse() != '\0') {
				responseMessage += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
			}
			// The same message is echoed to the reader display when one is connected.
			if(DeviceUtils.getSwiper() != null && DeviceUtils.getSwiper().isConnected()) {
				DeviceUtils.getSwiper().sendTextMessage(responseMessage);
			}

			// In offline mode, or on an offline approval, the result is handed back to the caller
			// instead of showing an error dialog.
			if(Globals.isSettingOn(this, "Offline") || _transaction.getResponse().equals("APRVD-OFFLNE")) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("transaction", tran.toString());
				setResult(RESULT_OK, resultIntent);
			} else {
				// A removed card or an EMV decline resets the screen without waiting for the user
				// to confirm.
				if(_isCardRemoved){
					reCreateActivity(false);
				}
				else if(_isEMV && responseMessage.toLowerCase().contains("decline")) {
					reCreateActivity(true);
				} else {
					final SPAlertDialog dialog = new SPAlertDialog(this);
					dialog.buildAlertDialog(1, _isReturn, false);
					dialog.setTitle(mRes.getString(R.string.transaction_error));
					dialog.setMessage(responseMessage);
					dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							reCreateActivity(true);
						}
					});
					dialog.show();
				}
			}
			// Every non-approved outcome releases the listener and clears the reader message.
			_cancelPeripheralListener = true;
			if(DeviceUtils.getSwiper() != null) {
				DeviceUtils.getSwiper().sendAbortMessage();
			}
		}
	
	}

}
