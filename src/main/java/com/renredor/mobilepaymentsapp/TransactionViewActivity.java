/*
 * Shows one stored payment transaction, passed in as a serialized string, and lets the operator
 * print, email or text its receipt or start follow-up work on it: send, capture, void, return,
 * retry or delete. onCreate decodes the transaction and the option flags from the launching intent
 * and fills the screen. The options menu and the button listeners decide which operations are
 * offered. Operations gated by a security-mask bit first open a login screen, keeping the previous
 * user in oldUser so it can be restored afterward. Processing results come back under
 * REQUEST_PROCESS_TRANSACTION, where the screen updates its copy of the transaction and offers
 * receipt choices.
 */
package com.renredor.mobilepaymentsapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.CAWAlertDialog;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AmountEditText;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.belberen.utils.UserProfile;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.TransactionProcessingDialogActivity;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * Detail screen for a single transaction. It holds the transaction in _transaction and mutates
 * that instance in place as operations are prepared.
 */
public class TransactionViewActivity extends CustomActivity 
{

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. The four login
	 * codes each name the operation to resume once the login screen returns.
	 */
	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_CAPTURE_LOGIN = 1;
	private static final int REQUEST_RETRY_LOGIN = 2;
	private static final int REQUEST_VOID_LOGIN = 3;
	private static final int REQUEST_RETURN_LOGIN = 4;
	public static final int REQUEST_RESTART_ACTIVITY = 5;
	/**
	 * Ids given to Menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected.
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
	private static final int MENU_SMS = 10;

	private TextView mNote;
	private TextView mDate;
	private TextView mTime;
	private TextView mAmount;
	private TextView mStatus;
	private TextView mTransactionNumber;
	private LinearLayout mMailBttn;
	private LinearLayout mPrintBttn;
	private LinearLayout mSMSBttn;
	private Activity mActivityRef;
	private Button mVoidBttn;
	
	private Context mContext;
	private Resources mRes;
	private TextView mViewInMap;
	private TextView mViewDetails;
	/**
	 * Formatted once in onCreate and reused by the details dialog, so both views show the same
	 * date and time.
	 */
	private String mFormattedDate;
	private String mFormattedTime;
	/**
	 * Feature switches read from the launching intent's extras; Bundle.getBoolean yields false for
	 * any key that is absent.
	 */
	boolean enablePrintMerchantCopy;
	boolean enablePrintCustomerCopy;
	boolean enableEmailCustomerCopy;
	boolean enableSend;
	boolean enableVoid;
	boolean enableRetry;
	boolean enableCapture;
	boolean enableDelete;
	boolean enableReturn;
	/**
	 * When true, void is never offered, and processTransaction forwards the flag to the processing
	 * screen.
	 */
	boolean isOfflineTransaction;
	/**
	 * User that was current before a permission login was started. It is put back into
	 * Globals.currentUser once the gated operation finishes or is declined, and then cleared.
	 */
	private UserProfile oldUser;
	/**
	 * Id of the stored record, used for deletion and passed to processing. It is 0 when the extra
	 * is missing, and getReturnAmount resets it to 0.
	 */
	private int _transactionId;
	private Transaction _transaction;
	private LinearLayout linearLayout;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setupActionBar(R.string.Transaction_View, R.layout.transaction_view_actitivty);  

		linearLayout = (LinearLayout)findViewById(R.id.transactionViewLinearLayout);
		
		mRes = getResources();
		mContext = this;
		mActivityRef = this;
		
		// The views and fields below are set only when the extras carry a "transaction" string.
		// Otherwise _transaction stays null.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{	
			String value = extras.getString("transaction");
			if (value != null)
			{
				_transaction = new Transaction();
				_transaction.loadString(value);
				_transactionId = extras.getInt("transactionId");
				
				// An icon id of 0 or less means there is no icon, so the title icon views stay in
				// their layout default state.
				int iconId = _transaction.getTenderTypeIconId();
				if (iconId > 0)
				{
					ImageView titleIcon = (ImageView)findViewById(R.id.titleIcon);
					if (titleIcon != null)
					{
						titleIcon.setVisibility(View.VISIBLE);
						titleIcon.setImageResource(iconId);
					}
				}
				iconId = _transaction.getStatusIconId();
				if (iconId > 0)
				{
					ImageView titleIcon = (ImageView)findViewById(R.id.titleIcon_Overlay);
					if (titleIcon != null)
					{
						titleIcon.setVisibility(View.VISIBLE);
						titleIcon.setImageResource(iconId);
					}
				}
				
				mNote = (TextView)findViewById(R.id.cencepto);
				mDate = (TextView)findViewById(R.id.date);
				mTime = (TextView)findViewById(R.id.time);
				mAmount = (TextView)findViewById(R.id.amount);
				mStatus = (TextView)findViewById(R.id.status);
				mTransactionNumber = (TextView)findViewById(R.id.transactionNumber);
				mViewInMap = ((TextView)findViewById(R.id.viewInMapTxtBttn));
				mViewInMap.setOnClickListener(textClickListener);
				mViewDetails = ((TextView)findViewById(R.id.viewDetailsTxtBttn));
				mViewDetails.setOnClickListener(textClickListener);

				mMailBttn = (LinearLayout)findViewById(R.id.setpayAlertMailLayout);
				mMailBttn.setOnClickListener(receiptOptListener);

				
				mSMSBttn = (LinearLayout)findViewById(R.id.setpayAlertSMSLayout);
				// On devices without telephony, the SMS option is greyed and made non-interactive
				// instead of getting a listener.
				if(mActivityRef.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				{
					mSMSBttn.setOnClickListener(receiptOptListener);
				}
				else
				{
					Utils.setBackground(mSMSBttn,mRes.getDrawable(R.drawable.reciept_option_unavailable));
					mSMSBttn.setEnabled(false);	
					mSMSBttn.setFocusable(false);
					mSMSBttn.setFocusableInTouchMode(false);
				}
				mPrintBttn = (LinearLayout)findViewById(R.id.setpayAlertPrintLayout);
				mPrintBttn.setOnClickListener(receiptOptListener);
				mVoidBttn = (Button)findViewById(R.id.setPayVoid);
				mVoidBttn.setOnClickListener(receiptOptListener);	

				RelativeLayout layoutParent = (RelativeLayout)findViewById(R.id.layoutParent);
				layoutParent.setBackgroundColor(mRes.getColor(R.color.setpay_actionbar_blue));

				// A nonzero HostNameIndex setting gives the void button a different background.
				if(Globals.getSettingInt(TransactionViewActivity.this, "HostNameIndex") != 0)
				{
					Utils.setBackground(mVoidBttn, mRes.getDrawable(R.drawable.test_mode_selector));	
				}
                                
				
				// Starts at the current time, so if the stored date does not match "MM/dd/yy
				// HH:mm:ss", the screen shows now instead. A stored time of 14:05:09 is shown as
				// "14:05h".
				Calendar cal = Calendar.getInstance();
				try{
					SimpleDateFormat  sFormatter = new SimpleDateFormat ("MM/dd/yy HH:mm:ss");
					cal.setTime(sFormatter.parse(_transaction.getDateAndTime()));
				}catch(ParseException e){
					e.printStackTrace();
				}

				SimpleDateFormat dateFormatter = new SimpleDateFormat(mRes.getString(R.string.set_pay_date_format));
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

				mFormattedDate = dateFormatter.format(cal.getTime());
				mDate.setText(mFormattedDate);

				mFormattedTime = timeFormatter.format(cal.getTime());
				mTime.setText(mFormattedTime+"h");

				String currencySymbol = mRes.getString(R.string.set_pay_currency_symbol);
				// The currency symbol is appended after the formatted amount rather than placed
				// before it.
				mAmount.setText(Utils.formatCurrency(_transaction.getGrandTotal())+currencySymbol);
				mStatus.setText(_transaction.getResponse());
				mTransactionNumber.setText(_transaction.getTransactionId());
				mNote.setText(_transaction.getTransactionNote());
				
				enablePrintMerchantCopy = extras.getBoolean("enablePrintMerchantCopy");
				enablePrintCustomerCopy = extras.getBoolean("enablePrintCustomerCopy");
				enableEmailCustomerCopy = extras.getBoolean("enableEmailCustomerCopy");
				enableSend = extras.getBoolean("enableSend");
				enableVoid = extras.getBoolean("enableVoid");
				// Retry is not read from the extras. It is set false here, so onPrepareOptionsMenu
				// adds no retry item.
				enableRetry = false;
				enableCapture = extras.getBoolean("enableCapture");
				enableDelete = extras.getBoolean("enableDelete");
				enableReturn = extras.getBoolean("enableReturn");
				isOfflineTransaction = extras.getBoolean("isOfflineTransaction");
				
				// A transaction without a stored record id cannot be deleted, whatever the extras
				// say.
				if (_transactionId == 0)
					enableDelete = false;

			}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Void, Return and Refund records get the large overlay label drawn by displayVoidedText.
		if(_transaction.getTransactionType().equals("Refund") || _transaction.getTransactionType().equals("Return") || _transaction.getTransactionType().equals("Void"))
		{
			displayVoidedText(_transaction.getTransactionType());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt from scratch on every prepare call, so it reflects the current flags
		// and transaction state.
		menu.clear();
		// While the app-wide "Offline" setting is on, only Delete can appear, because every other
		// item needs the processor.
		if (!Globals.isSettingOn(this, "Offline")) 
		{
			if (enableSend)
				menu.add(0, MENU_SEND, 0, mRes.getString(R.string.Send_Transaction));
			if (enableRetry && _transaction.canBeRetried(this))
				menu.add(0, MENU_RETRY, 0, mRes.getString(R.string.Retry_Transaction));
			// Void needs an online transaction, the enable flag and the transaction's own
			// eligibility, and it is not offered for the "SetPay" brand.
			if (!isOfflineTransaction && enableVoid && _transaction.canBeVoided(this) && !Globals.brand.equalsIgnoreCase("SetPay"))
				menu.add(0, MENU_VOID, 0, mRes.getString(R.string.Void_Transaction));
			// Capture applies only to transactions whose type is exactly "Auth Only".
			if (enableCapture && _transaction.getTransactionType().equals("Auth Only"))
				menu.add(0, MENU_CAPTURE, 0, mRes.getString(R.string.Capture_Transaction));
			if (enableReturn && _transaction.canBeReturned(this))
				menu.add(0, MENU_RETURN, 0, mRes.getString(R.string.Return_Transaction));
		}
		if (enableDelete)
			menu.add(0, MENU_DELETE, 0, mRes.getString(R.string.Delete_Transaction));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// SecurityMask bits gate the operations: 0x100 capture, 0x200 retry, 0x400 return, and
		// 0x1000 void (checked in the void button handler).
		int mask = Globals.currentUser.SecurityMask;

		switch (item.getItemId()) 
		{
		case android.R.id.home:
			finish();
			return true;
		case MENU_SEND:
			processTransaction();
			return true;
		case MENU_CAPTURE:
			// When the user lacks the bit, the current user is saved and a login screen is opened.
			// onActivityResult re-checks the bit against whoever is current then, and proceeds or
			// restores the saved user.
			if ((mask & 0x100) == 0)
			{
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_CAPTURE_LOGIN);
			}
			else
				getFinalAmount();
			return true;
		case MENU_RETRY:
			if ((mask & 0x200) == 0)
			{
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_RETRY_LOGIN);
			}
			else
				retryTransaction();
			return true;
		case MENU_DELETE:
			// Deletion asks for confirmation first. On success the screen finishes with RESULT_OK;
			// on failure it stays open and shows an alert.
			CAWAlertDialog.buildAlertDialog(this)
			.setTitle(mRes.getString(R.string.Confirm_Delete))
			.setMessage(mRes.getString(R.string.Delete_This_Transaction))
			.setPositiveButton(mRes.getString(R.string.Delete), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					if (!Globals.deleteTransaction(TransactionViewActivity.this, _transactionId))
						Utils.alert(getResources().getString(R.string.Delete_Transaction_Error), TransactionViewActivity.this);
					else
					{
						Utils.alert(getResources().getString(R.string.Transaction_Deleted_Successfully), TransactionViewActivity.this);
						setResult(RESULT_OK);
						finish();
					}
				}
			})
			.setNegativeButton(mRes.getString(R.string.Cancel), null)
			.create().show();
			return true;
		case MENU_RETURN:
			if ((mask & 0x400) == 0)
			{
				oldUser = Globals.currentUser;
				startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_RETURN_LOGIN);
			}
			else
				startReturn();
			return true;
		default:
			return false;
		}
	}
	
	private void startReturn()
	{
		// For the "RBM" brand, a return is handed to the credit transaction screen as a copy. That
		// leaves _transaction untouched until the result arrives. Other brands ask for a return
		// amount here.
		if(Globals.brand.equals("RBM"))
		{
			Intent myIntent = new Intent();
			myIntent.putExtra("transactionType", 6);
			Transaction transaction = new Transaction(_transaction);
			// The copy is preset as a Return with an empty hash, a no-response message and code
			// "FE4" before it is sent on.
			transaction.setTransactionHash("");
			transaction.setTransactionType("Return");
			transaction.setResponse(getResources().getString(R.string.CA_NO_RESPONSE_FROM_SERVER));
			transaction.setResponseCode("FE4");
			myIntent.putExtra("transaction", transaction.toString());
			myIntent.setClass(TransactionViewActivity.this, CreditTransactionActivity.class);
			TransactionViewActivity.this.startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);
		}
		else
			getReturnAmount();
	}
	
	private void processTransaction()
	{
	// re-process transaction
		Intent myIntent = new Intent(this, TransactionProcessingDialogActivity.class);
		myIntent.putExtra("transaction", _transaction.toString());
		myIntent.putExtra("transactionId", _transactionId);
		// The offline key is added only when true, so the receiver sees it as absent for online
		// transactions.
		if (isOfflineTransaction)
			myIntent.putExtra("isOfflineTransaction", true);
		startActivityForResult(myIntent, REQUEST_PROCESS_TRANSACTION);		
	}
	
	private void voidTransaction()
	{
		// prepVoid reshapes _transaction itself, so the screen's copy is already a void when
		// processing starts.
		_transaction.prepVoid();
		
		if(isOfflineTransaction)
		{
			_transaction.setTransactionType("L-Void");
		}
		
		processTransaction();
	}
	
	private void retryTransaction()
	{
		_transaction.prepRetry();	
		processTransaction();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Read when the result arrives, so after a login it reflects the user who just logged in.
		int mask = Globals.currentUser.SecurityMask;

		switch (requestCode)
		{
		case REQUEST_PROCESS_TRANSACTION:
		{
			// The user saved before a login is restored as soon as processing returns, whether or
			// not it succeeded.
			if (oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			if (resultCode == RESULT_OK && data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					String tranString = extras.getString("transaction");
					if (tranString != null)
					{
						Transaction tranReturn = new Transaction();
						tranReturn.loadString(tranString);
						
						// For an RBM return, the returned transaction is not loaded into this
						// screen and no receipt dialog appears. The break leaves the whole switch.
						if(Globals.brand.equals("RBM"))
						{
							if(tranReturn.getTransactionType().equals("Return"))
							{
								// On approval "000", the original record is looked up in
								// "CurrentDay.dat" by its transaction id. Its settlement amount is
								// set to "0", and the file is updated only if the lookup did not
								// return -1.
								if (tranReturn.getResponseCode().equals("000"))
								{ 									
									int id = Globals.findTransaction(this, new Transaction(), _transaction.getTransactionId(), "CurrentDay.dat");
									_transaction.setSettlementAmount("0");
									if (id != -1) 
										Globals.updateTransaction(this, id, _transaction, "CurrentDay.dat");
								}
								
								break;
							}
						}
						
						// The processed result replaces the screen's transaction. Decryption runs
						// on a copy, so _transaction keeps its stored form while the receipt uses
						// the decrypted data.
						_transaction.loadString(tranString);
						Transaction tran = new Transaction(_transaction);
						CryptoUtils cryptoUtils = new CryptoUtils(null);
						cryptoUtils.LoadDataEncryptionKey(this);
						cryptoUtils.DecryptSensitiveData(tran);

						DeviceUtils.loadReceiptLogos(TransactionViewActivity.this);

						transactionRecieptDialog(tran,data);
					}
				}
			}
			break;
		}
		case REQUEST_CAPTURE_LOGIN:
			// The login result is honoured only if the now-current user holds the capture bit.
			// Otherwise the previous user is put back. The three login cases below follow the same
			// pattern with their own bits.
			if (resultCode == RESULT_OK && (mask & 0x100) != 0)
				getFinalAmount();
			else if (oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_RETRY_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x200) != 0)
				retryTransaction();
			else if (oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_VOID_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x1000) != 0)
				voidTransaction();
			else if (oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		case REQUEST_RETURN_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x400) != 0)
				startReturn();
			else if (oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			break;
		// Used as a pass-through: when the started screen returns, this screen also finishes with
		// RESULT_OK.
		case REQUEST_RESTART_ACTIVITY:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Shows the processing outcome and lets the user toggle any mix of SMS, email and print
	 * receipts before confirming. The choices are accumulated as a bit mask and handed to
	 * receiptOptionSelected.
	 */
	private void transactionRecieptDialog(final Transaction tran, final Intent data)
	{
		// Locks the screen to portrait while the receipt dialog is up.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		String responseMessage = tran.getResponse();
		
		// The card reader shows the bare response text. The approval code, AVS and CVV details
		// below are added only to the dialog message.
		final PeripheralDevice swiper = DeviceUtils.getSwiper();

		// Show something indicating the result of the transaction.
		if (swiper != null)
			swiper.sendTextMessage(responseMessage);
		// Approval codes are appended only for response codes "000" and "094".
		if (tran.getResponseCode().equals("000") || tran.getResponseCode().equals("094") )
			responseMessage += ": " + tran.getApprovalCode();

		if(_transaction.getAVSResponse() != 0)
			responseMessage += Globals.NEWLINE + "AVS Resp: " + tran.getAVSResponseText();

		if(_transaction.getCVVResponse() != 0)
			responseMessage += Globals.NEWLINE + "CVV Resp: " + tran.getCVVResponseText();
				
		// The Vector is used as a mutable holder that the listener classes can update, since they
		// can only capture final variables. Each toggle inserts the new mask at index 0, so get(0)
		// always returns the latest value.
		final Vector<Integer> bytes = new Vector<Integer>();
		final SPAlertDialog dialog = new SPAlertDialog(mContext);
		bytes.add(0);

			
		dialog.buildAlertDialog(4, false, false);
		dialog.hideHeaders(true, false);
		dialog.setMessage(responseMessage);
		
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			dialog.disbaleSMSOption();
		}

		// Receipt options are kept as bit flags: 2 = email, 4 = SMS, 8 = print.
		dialog.setSMSOnCickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{                                    
				((Activity) (mContext)).runOnUiThread(new Runnable() {
					public void run() {

						int opt = bytes.get(0);
						// XOR toggles the SMS bit: a mask of 2 (email) becomes 6 on the first tap
						// and returns to 2 on a second tap.
						opt ^= 4;
						
						dialog.setSelectedReceiptOption(4, opt);
						bytes.add(0, opt);

					}
				});
			}
		});
		
		dialog.setMailOnCickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				int opt = bytes.get(0);
				opt ^= 2;
				dialog.setSelectedReceiptOption(2, opt);
				bytes.add(0, opt);
			}
		});

		dialog.setPrintOnCickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Print can be toggled only while a printer is connected. Otherwise a one-button
				// error dialog is shown and the mask is left as it was.
				if(DeviceUtils.isPrinterConnected())
				{
					int opt = bytes.get(0);
					opt ^= 8;
					dialog.setSelectedReceiptOption(8, opt);
					bytes.add(0, opt);
				}
				else
				{
					SPAlertDialog noPrinterDialog = new SPAlertDialog(TransactionViewActivity.this);

					noPrinterDialog.buildAlertDialog(1, false, true);
					noPrinterDialog.hideHeaders(true, false);
					noPrinterDialog.setMessage(mRes.getString(R.string.error_no_printer));
					noPrinterDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
					noPrinterDialog.show();
				}
			}

		});

		dialog.setRcptAcceptOnCickListener(mRes.getString(R.string.Yes),new View.OnClickListener() {
			public void onClick(View v) {
				// Confirming with no option selected keeps the dialog open and shows a toast
				// instead.
				int opt = bytes.get(0);
				if (opt != 0)
				{
					receiptOptionSelected(bytes.get(0), tran, data);
					dialog.dismiss();
				}
				else
					((Activity) (mContext)).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Select an option", Toast.LENGTH_LONG).show();
						}
					});
			}
		});

		dialog.setRcptCancelOnCickListener(mRes.getString(R.string.No),new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		
	}

	/**
	 * Acts on the mask built in transactionRecieptDialog: 8 print, 4 SMS, 2 email. For example, 14
	 * prints both copies and drops to 6, then sends SMS and passes the remaining 2 on as
	 * "receiptOptions". A mask of 10 prints, then takes the email branch and passes 0.
	 */
	protected void receiptOptionSelected(int optionsSelected, final Transaction tran, final Intent data) 
	{
		
		if ((optionsSelected & 8) != 0)
		{

			DeviceUtils.loadReceiptLogos(mContext);
			Utils.printMerchantReceipt(this,tran);
			Utils.printCustomerReceipt(this,tran);
			// remove the print receipt option.
			optionsSelected ^= 8;
			// With print as the only choice, the method stops here, before the card-reader message
			// step.
			if (optionsSelected == 0)
				return;
		}

		if ((optionsSelected & 4) != 0)
		{
			Intent myIntent;

			// The processing result intent is reused when present, so its extras travel along with
			// the receipt request.
			if (data != null)
				myIntent = data;
			else
				myIntent = new Intent();

			myIntent.putExtra("transaction", tran.toString());
			myIntent.putExtra("isSMS", true);
			
			// remove the SMS receipt option.
			optionsSelected ^= 4;
			myIntent.putExtra("receiptOptions", optionsSelected);
			Utils.generateSMSEMailReceipts(mActivityRef, mActivityRef, myIntent);
		}
		else if ((optionsSelected & 2) != 0)
		{
			Intent myIntent;

			if (data != null)
				myIntent = data;
			else
				myIntent = new Intent();

			myIntent.putExtra("transaction", tran.toString());
			myIntent.putExtra("isSMS", false);
			
			// remove the email receipt option.
			optionsSelected ^= 2;
			myIntent.putExtra("receiptOptions", optionsSelected);
			Utils.generateSMSEMailReceipts(mActivityRef, mActivityRef, myIntent);
		}
		// Only after every option has been consumed does the card reader get told to remove the
		// card and go idle.
		if (optionsSelected == 0)
		{
			PeripheralDevice swiper = DeviceUtils.getSwiper();
			if (swiper != null)
			{
				swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
				swiper.sendIdleMessage();
			}
		}

	}
	
	private void getFinalAmount()
	{
		// Restores the pre-login user before prompting, since the permission check has already
		// passed.
		if (oldUser != null)
		{
			Globals.currentUser = oldUser;
			oldUser = null;
		}
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_enterprice, null);
		final AmountEditText priceView = (AmountEditText)textEntryView.findViewById(R.id.price_amount);
		// Prefilled with the authorised total, so the operator confirms or edits the final amount.
		priceView.setText(Utils.formatCurrency(_transaction.getGrandTotal()));
		AlertDialog alertDialog = CAWAlertDialog.buildAlertDialog(this)
			.setIcon(_transaction.getTenderTypeIconId())
			.setTitle(mRes.getString(R.string.Auth_Capture))
			.setView(textEntryView)
			.setNegativeButton(mRes.getString(R.string.Cancel), null)
			.setPositiveButton(mRes.getString(R.string.Capture), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					final String finalAmount = priceView.getText().toString();
					// An empty or non-numeric SaleHALO setting throws here.
					final int saleHalo = (int)Math.round(Double.parseDouble(Globals.getSetting(TransactionViewActivity.this, "SaleHALO")) *  ((int)Math.pow(10.0, Globals.numberOfDecimals))); 
					final int grandTotal = (int)Math.round(Utils.parseDouble(finalAmount) *  ((int)Math.pow(10.0, Globals.numberOfDecimals)));
		    				
					TransactionViewActivity.this.runOnUiThread(new Runnable()
					{
					 	public void run()
					 	{
					 		// A zero or negative amount is rejected first. A limit of 0 then means
					 		// no limit; otherwise the amount must not exceed it.
					 		if (grandTotal <= 0)
					 			Toast.makeText(TransactionViewActivity.this, mRes.getString(R.string.Invalid_Amount), Toast.LENGTH_SHORT).show();
					 		else if (saleHalo == 0 || grandTotal <= saleHalo)
					 		{
								_transaction.setupAuthCapture(TransactionViewActivity.this, finalAmount);		
								// process transaction...			
								if(Globals.getSetting(TransactionViewActivity.this, "Gps").equals("0"))
								{
									_transaction.setLongitude(Globals.gps.getLongitude());
									_transaction.setLatitude(Globals.gps.getLatitude());
								}
								processTransaction();
					 		}
					 		else
					 			Utils.alert(mRes.getString(R.string.You_Have_Exceeded_Allowed_Sale_Value), TransactionViewActivity.this);
					 	}
					});
				}
			})
			.create();
		alertDialog.show();
	}

	private void getReturnAmount()
	{
		if (oldUser != null)
		{
			Globals.currentUser = oldUser;
			oldUser = null;
		}
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_enterprice, null);
		final AmountEditText priceView = (AmountEditText)textEntryView.findViewById(R.id.price_amount);
		priceView.setText(Utils.formatCurrency(_transaction.getGrandTotal()));
		AlertDialog alertDialog = CAWAlertDialog.buildAlertDialog(this)
			.setIcon(_transaction.getTenderTypeIconId())
			.setTitle(mRes.getString(R.string.Return))
			.setView(textEntryView)
			.setNegativeButton(mRes.getString(R.string.Cancel), null)
			.setPositiveButton(mRes.getString(R.string.Return), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					final String finalAmount = priceView.getText().toString();
					// ReturnHALO follows the same rule as SaleHALO: it is compared in minor units,
					// and 0 means no limit.
					final int returnHalo = (int)Math.round(Double.parseDouble(Globals.getSetting(TransactionViewActivity.this, "ReturnHALO")) *  ((int)Math.pow(10.0, Globals.numberOfDecimals))); 
					final int grandTotal = (int)Math.round(Utils.parseDouble(finalAmount) *  ((int)Math.pow(10.0, Globals.numberOfDecimals)));
		    				
					TransactionViewActivity.this.runOnUiThread(new Runnable()
					{
					 	public void run()
					 	{
					 		if (grandTotal <= 0)
					 			Toast.makeText(TransactionViewActivity.this, mRes.getString(R.string.Invalid_Amount), Toast.LENGTH_SHORT).show();
					 		else if (returnHalo == 0 || grandTotal <= returnHalo)
					 		{	
								_transaction.setTransactionType("Return");
								// The return gets a new transaction id from the "SequenceNumber"
								// setting, left-padded with '0' to 9 characters, so "42" becomes
								// "000000042".
								_transaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(TransactionViewActivity.this, "SequenceNumber")));
								// Tax, cash-back and tip are zeroed and the sale amount becomes
								// the entered value. The approval code is cleared and the response
								// is preset to a no-response message with code "FE4".
								_transaction.setTaxAmount(Utils.formatCurrency(0));
								_transaction.setCashBackAmount(Utils.formatCurrency(0));	
								_transaction.setTipAmount(Utils.formatCurrency(0));	
								_transaction.setSaleAmount(finalAmount);
								_transaction.setApprovalCode("");
								_transaction.setResponse(getResources().getString(R.string.CA_NO_RESPONSE_FROM_SERVER));
				    			_transaction.setResponseCode("FE4");
				    			
				    			if(Globals.getSetting(TransactionViewActivity.this, "Gps").equals("0"))
								{
									_transaction.setLongitude(Globals.gps.getLongitude());
									_transaction.setLatitude(Globals.gps.getLatitude());
								}
				    			
				    			// processTransaction then sends 0 as the record id instead of the
				    			// original record's id.
				    			_transactionId = 0;
								processTransaction();
					 		}
					 		else
					 			Utils.alert(mRes.getString(R.string.You_Have_Exceeded_Allowed_Return_Value), TransactionViewActivity.this);
					 	}
					});
				}
			})
			.create();
		
		alertDialog.show();
	}
	
	View.OnClickListener textClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Both text buttons share this listener, which tells them apart by identity.
			if(v == mViewInMap)
			{
				String lat = _transaction.getLatitude();
				String lon = _transaction.getLongitude();

				// Opening the map requires both coordinates to be non-empty. Otherwise an error
				// dialog explains that map data is missing.
				if ((lat.length() > 0) && (lon.length() > 0))
				{
					Uri uri;
					try
					{
						// Builds a geo URI centred on the transaction's coordinates with a query
						// for the same point. String.format ignores arguments beyond the four
						// placeholders.
						uri = Uri.parse(String.format("geo:%s,%s?q=%s,%s",
								_transaction.getLatitude(),
								_transaction.getLongitude(),
								_transaction.getLatitude(),
								_transaction.getLongitude(),_transaction.getTransactionId()));

						if (Globals.DEBUG)
							Log.d(getClass().getName(), "Launching Google Maps with Uri: (" + uri + ")");
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(mapIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(TransactionViewActivity.this,mRes.getString(R.string.Maps_Launch_Issue), Toast.LENGTH_SHORT).show();
					}
				}
				else
					displayErrorDialog(mRes.getString(R.string.map_data_not_available));
			}
			else if(v == mViewDetails)
			{
				final SPAlertDialog dialog = new SPAlertDialog(mContext);
				dialog.buildAlertDialog(2, false, true);
								
				LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout detailedView 
				= (LinearLayout) layoutInflater.inflate(R.layout.transaction_view_details, null);
				
                // These locals shadow the same-named fields and refer to views in the freshly
                // inflated details layout, not the main screen.
                TextView mNote = (TextView)detailedView.findViewById(R.id.cencepto);
				TextView mDate = (TextView)detailedView.findViewById(R.id.date);
				TextView mTime = (TextView)detailedView.findViewById(R.id.time);
				TextView mAmount = (TextView)detailedView.findViewById(R.id.amount);
				TextView mStatus = (TextView)detailedView.findViewById(R.id.status);
				TextView mTransactionNumber = (TextView)detailedView.findViewById(R.id.transactionNumber);
				
				TextView mType = (TextView)detailedView.findViewById(R.id.transactionType);
				TextView mPresent = (TextView)detailedView.findViewById(R.id.cardPresent);
				
				TextView mCardNumber = (TextView)detailedView.findViewById(R.id.cardNumber);
				TextView mCardType = (TextView)detailedView.findViewById(R.id.cardType);
				
				TextView mTotal = (TextView)detailedView.findViewById(R.id.grandTotal);
				TextView mResponseCode = (TextView)detailedView.findViewById(R.id.responseCode);
				TextView mAuthCode = (TextView)detailedView.findViewById(R.id.approvalCode);
				
				
				mNote.setText(_transaction.getTransactionNote());
				mDate.setText(mFormattedDate);
				mTime.setText(mFormattedTime+"h");
				
				String currencySymbol = mRes.getString(R.string.set_pay_currency_symbol);
				mAmount.setText(Utils.formatCurrency(_transaction.getGrandTotal())+currencySymbol);
				mTotal.setText(Utils.formatCurrency(_transaction.getGrandTotal())+currencySymbol);
				mStatus.setText(_transaction.getResponse());
				String temp = _transaction.getTransactionId();
				// An empty transaction id or approval code is shown as "--".
				if (temp.equals(""))
					temp = "--";
				mTransactionNumber.setText(temp);
				
				mType.setText(_transaction.getTransactionType());
				mPresent.setText(_transaction.getCardPresent() ? mRes.getString(R.string.Yes) : mRes.getString(R.string.No));
				
				mCardNumber.setText(_transaction.getTruncatedCardNumber());
				mCardType.setText(Utils.getCardTypeLongName(_transaction.getCardType()));
				
				mResponseCode.setText(_transaction.getResponseCode());
				temp = _transaction.getApprovalCode();
				if (temp.equals(""))
					temp = "--";
				mAuthCode.setText(temp);
				
				dialog.insertView(detailedView, true, true);
				dialog.setMessage(mRes.getString(R.string.Transaction_View));			
				dialog.setSingleOnCickListener(mRes.getString(R.string.Ok),null);

				dialog.show();
				
			}
		}
	};
	
	private View.OnClickListener receiptOptListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Email is sent only when the intent enabled it and the "EmailCustomerReceipt" setting
			// is on. If the intent did not enable it, the tap does nothing.
			if(v == mMailBttn)
			{
				if(enableEmailCustomerCopy)
				{
					if (Globals.isSettingOn(mContext, "EmailCustomerReceipt"))
						{
							Transaction tran = new Transaction(_transaction);

							Utils.emailCustomerReceipt(mActivityRef, tran);
						}
					else
					{			
						TransactionViewActivity.this.displayErrorDialog("Email setting is not enabled");
					}
				}
			}
			else if(v == mSMSBttn)
			{
				// The SMS receipt is requested with no other options pending, so "receiptOptions"
				// is 0.
				Intent myIntent = new Intent();
				myIntent.putExtra("transaction", _transaction.toString());
				myIntent.putExtra("receiptOptions", 0);
				myIntent.putExtra("isSMS", true);
				Utils.generateSMSEMailReceipts(mActivityRef, mActivityRef, myIntent);
			}
			else if(v == mPrintBttn)
			{
				// print the receipt...
				if(DeviceUtils.isPrinterConnected())
				{
					final SPAlertDialog dialog = new SPAlertDialog(mContext);

					dialog.buildAlertDialog(3, false, true);
					dialog.setTitle(mRes.getString(R.string.Print_Options));
					dialog.setMessage(mRes.getString(R.string.Print));

					ArrayList<String> data = new ArrayList<String>();
					
					data.add(mRes.getString(R.string.Merchant_Only));
					data.add(mRes.getString(R.string.Customer_Copy));
					data.add(mRes.getString(R.string.Both));
					
					dialog.hideAllButtons();

					// Choosing a row dismisses the dialog and prints from a fresh copy of the
					// transaction: row 0 merchant copy, row 1 customer copy, row 2 both.
					ListView list = dialog.simpleListView(mContext, data, false, true);

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
						{
							switch(position)
							{
							case 0:
								dialog.dismiss();
								//Print the merchant receipt
								DeviceUtils.loadReceiptLogos(mContext);
								Transaction tran = new Transaction(_transaction);

								Utils.printMerchantReceipt(mContext, tran, true);

								break;
								
							case 1:		
								dialog.dismiss();
								DeviceUtils.loadReceiptLogos(mContext);
								final Transaction tranCust = new Transaction(_transaction);

								Utils.printCustomerReceipt(mContext, tranCust, true);

								break;
							case 2:
								dialog.dismiss();
								DeviceUtils.loadReceiptLogos(mContext);
								final Transaction tranMC = new Transaction(_transaction);

								Utils.printMerchantReceipt(mContext, tranMC, true);
								Utils.printCustomerReceipt(mContext, tranMC, true);

							}
						}
					});

					dialog.show();
				}
				else
				{
					TransactionViewActivity.this.displayErrorDialog(mRes.getString(R.string.error_no_printer));
				}
			
			}
			else if(v == mVoidBttn)
			{
				// The button repeats the menu's void checks except the brand test. An ineligible
				// transaction gets an error dialog instead of a confirmation.
				if(!isOfflineTransaction && enableVoid && _transaction.canBeVoided(mContext))
				{				
					final int mask = Globals.currentUser.SecurityMask;
					final SPAlertDialog dialog = new SPAlertDialog(mContext);
					dialog.buildAlertDialog(3, false, true);
					dialog.setTitle(mRes.getString(R.string.Confirm_Void));
					dialog.setMessage(mRes.getString(R.string.Void_This_Transaction));
					dialog.setAcceptOnCickListener(mRes.getString(R.string.Void), new View.OnClickListener()
					{
						public void onClick(View v) 
						{
					
							dialog.dismiss();
							// process transaction...						
							if ((mask & 0x1000) !=0)
							{
								voidTransaction();
							}
							else
							{
								oldUser = Globals.currentUser;
								startActivityForResult(new Intent(TransactionViewActivity.this, UserLoginActivity.class), REQUEST_VOID_LOGIN);
							}
						}
					});
					dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), null);
					dialog.show();
				}
				else
				{
					TransactionViewActivity.this.displayErrorDialog(mRes.getString(R.string.not_eligible_void));
				}
			
			}
		}
	};
	
	/**
	 * One-button error dialog with the default error title, used wherever this screen reports a
	 * problem.
	 */
	public void displayErrorDialog(final String errMessage)
	{
		final SPAlertDialog dialog = new SPAlertDialog(mContext);
		dialog.buildAlertDialog(1, false, true);
		dialog.setTitle(mRes.getString(R.string.error_defualt));
		dialog.setMessage(errMessage);
		dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
		dialog.show();
	}
	
	/**
	 * Overlays the cancellation type in large capitals across the transaction view. The size is
	 * computed after layout, since the view's height is 0 before then.
	 */
	public void displayVoidedText(final String cancellationType) //Void, Return or Refund
	{		
		final LinearLayout underlayLayout = (LinearLayout)findViewById(R.id.transactionViewLinearLayout);
		ViewTreeObserver observer = underlayLayout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() 
            {
            	TextView voidText = (TextView) findViewById(R.id.voided_text);
            	// Text size is one eighth of the laid-out height, so an 800-pixel tall view gives
            	// a size of 100, interpreted by setTextSize in scaled pixels.
            	int textHeight = underlayLayout.getHeight() / 8;
            	System.out.println("" + textHeight);
            	voidText.setTextSize((float) textHeight);
            	voidText.setText(cancellationType.toUpperCase());
            	voidText.setVisibility(View.VISIBLE);
            	
            	// The listener removes itself after the first layout pass, so the size is set once
            	// rather than on every later layout.
            	underlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            }
          }); 	          		   	
	}
}
